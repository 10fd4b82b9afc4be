package ae.calvaza.gov.tdrajs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ae.calvaza.gov.tdrajs.network.HttpRequestTask;
import ae.calvaza.gov.tdrajs.screens.Home;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/**
 * The README's start command: the launcher activity under Robolectric, pointed at the stand-in portal,
 * printing what it shows.
 */
public class StartApp extends PortalTest {

    static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    static Activity launchLauncher() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = pm.resolveActivity(main, 0);
        assertNotNull("no launcher activity", info);
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        return launch(type, main.setClassName(RuntimeEnvironment.getApplication(), info.activityInfo.name));
    }

    @Test
    public void launcherStartsHomeAndShowsItsTiles() throws Exception {
        Activity home = launchLauncher();
        assertEquals(Home.class, home.getClass());
        System.out.println("Portal: " + HttpRequestTask.baseUrl);
        System.out.println("Home shows: " + visibleTexts(home.getWindow().getDecorView()));
        for (int id : new int[] {R.id.job_applicationArea, R.id.personal_infoArea, R.id.job_searchArea,
                R.id.my_cvArea, R.id.notification_settingArea, R.id.loginArea, R.id.mailbox_Area}) {
            assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
        }
        assertEquals(home.getString(R.string.login), text(home.getWindow().getDecorView(), R.id.login_text));
    }
}
