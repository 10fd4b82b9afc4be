/*
 * Checks the app's entry screens through PortalTest's launch helpers: the home screen's language
 * tile, the tiles that need a signed-in user, the ModonMain icon grid, and screens that no other
 * screen starts. Each click is checked by the class of the activity it starts or by what the
 * screen shows.
 */
package ae.calvaza.gov.tdrajs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import ae.calvaza.gov.tdrajs.activities.ActivityDialog;
import ae.calvaza.gov.tdrajs.activities.ModonMain;
import ae.calvaza.gov.tdrajs.employer.ShareCv;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.screens.JobApplication;
import ae.calvaza.gov.tdrajs.screens.JobSearch;
import ae.calvaza.gov.tdrajs.screens.LinkedinActivity;
import ae.calvaza.gov.tdrajs.screens.Login;
import ae.calvaza.gov.tdrajs.screens.MyCVs;
import ae.calvaza.gov.tdrajs.screens.MyProfile;
import ae.calvaza.gov.tdrajs.screens.NotificationSetting;

import org.junit.Test;

public class AppStartTest extends PortalTest {

    @Test
    public void languageTileSwitchesHomeToTheArabicDashboard() throws Exception {
        Activity home = launchLauncher();
        home.findViewById(R.id.imgLang).performClick();
        assertTrue(CvSession.getInstance().isArabic());
        assertNotNull(home.findViewById(R.id.job_searchArea));
        String shown = String.join(" ", visibleTexts(home.getWindow().getDecorView()));
        // At least one character from the Arabic Unicode blocks, including the presentation forms
        // that shaped text uses, must be visible; (?s) lets "." cross line breaks in the joined
        // texts.
        assertTrue(shown, shown.matches("(?s).*[\\u0600-\\u06FF\\uFE70-\\uFEFF].*"));
        // The English label must be gone too, not just Arabic text added.
        assertFalse(shown, shown.contains("Job Search"));
    }

    @Test
    public void gatedTilesAskForLoginWhileSignedOut() throws Exception {
        Activity home = launchLauncher();
        // While signed out, My CV leads to Login but Job search opens directly, which separates
        // gated tiles from open ones.
        home.findViewById(R.id.my_cvArea).performClick();
        assertEquals(Login.class.getName(), nextStarted(home).getComponent().getClassName());
        home.findViewById(R.id.job_searchArea).performClick();
        assertEquals(JobSearch.class.getName(), nextStarted(home).getComponent().getClassName());
    }

    @Test
    public void modonMainIconsOpenTheirScreens() {
        Activity main = launch(ModonMain.class, intent(ModonMain.class));
        // icons and screens are parallel arrays: icon i must start screens[i], and the login icon
        // is expected to start JobApplication.
        int[] icons = {R.id.job_application, R.id.personal_info, R.id.job_search, R.id.my_cv,
                R.id.notification_setting, R.id.login};
        Class<?>[] screens = {JobApplication.class, MyProfile.class, JobSearch.class, MyCVs.class,
                NotificationSetting.class, JobApplication.class};
        for (int i = 0; i < icons.length; i++) {
            main.findViewById(icons[i]).performClick();
            assertEquals(screens[i].getName(), nextStarted(main).getComponent().getClassName());
        }
    }

    @Test
    public void screensThatNothingStartsOpenWithTheirLayouts() {
        // These screens are launched directly, and the test only checks that each inflates its
        // layout or stays open.
        assertNotNull(launch(ActivityDialog.class, intent(ActivityDialog.class)).findViewById(R.id.btn_cancel));
        assertFalse(launch(LinkedinActivity.class, intent(LinkedinActivity.class)).isFinishing());
        assertFalse(launch(ShareCv.class, intent(ShareCv.class)).isFinishing());
    }
}
