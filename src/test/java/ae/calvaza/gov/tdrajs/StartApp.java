/*
 * Opens the app through its launcher activity and prints the portal address and the texts Home
 * shows. It fails unless the launcher lands on Home with all seven tiles visible and the login
 * tile labelled with the login string.
 */
package ae.calvaza.gov.tdrajs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import ae.calvaza.gov.tdrajs.network.HttpRequestTask;
import ae.calvaza.gov.tdrajs.screens.Home;

import org.junit.Test;

/**
 * The README's start command: the launcher activity under Robolectric, pointed at the stand-in portal,
 * printing what it shows.
 */
public class StartApp extends PortalTest {

    @Test
    public void launcherStartsHomeAndShowsItsTiles() throws Exception {
        Activity home = launchLauncher();
        assertEquals(Home.class, home.getClass());
        // The printed lines only inform; the assertions alone decide the result.
        System.out.println("Portal: " + HttpRequestTask.baseUrl);
        System.out.println("Home shows: " + visibleTexts(home.getWindow().getDecorView()));
        for (int id : new int[] {R.id.job_applicationArea, R.id.personal_infoArea, R.id.job_searchArea,
                R.id.my_cvArea, R.id.notification_settingArea, R.id.loginArea, R.id.mailbox_Area}) {
            assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
        }
        assertEquals(home.getString(R.string.login), text(home.getWindow().getDecorView(), R.id.login_text));
    }
}
