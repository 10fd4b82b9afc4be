/*
 * Base class for the app's Robolectric tests. Before each test it starts a PortalServer on a free
 * port, points HttpRequestTask.baseUrl at it and clears the static session and login state that
 * the app keeps between screens; after each test it stops the server. The app's requests run on
 * real threads, so tests move forward through waitFor, which drains the main looper and polls a
 * condition until a deadline. Robolectric only records the intents one screen starts, so launch,
 * nextStarted and clickAndLaunch follow the screen flow by hand, and the sign-in helpers build on
 * them. The other helpers read view text, type into fields, pick spinner rows and look up entries
 * in the server's state.
 */
package ae.calvaza.gov.tdrajs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ae.calvaza.gov.tdrajs.employer.EmpHome;
import ae.calvaza.gov.tdrajs.employer.EmpLogin;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.network.ApiRequests;
import ae.calvaza.gov.tdrajs.network.HttpRequestTask;
import ae.calvaza.gov.tdrajs.screens.Home;
import ae.calvaza.gov.tdrajs.screens.Login;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import portal.PortalServer;

/** Runs each test against a fresh stand-in portal server on 127.0.0.1, with the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTest {
    /**
     * A new server for every test, assigned in startPortal and stopped in stopPortal.
     */
    protected PortalServer server;

    static {
        // Android's URLConnection.getContent() hands back the stream for every type (ImageLoadTask relies on
        // it); the JDK under Robolectric would turn images into AWT image producers.
        try {
            // URLConnection accepts a content handler factory only once per JVM and throws Error
            // on a second call, which is caught below so that further test classes still load.
            URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
                @Override
                public Object getContent(URLConnection c) throws IOException {
                    // Every content type gets the raw input stream back, whatever its MIME type.
                    return c.getInputStream();
                }
            });
        } catch (Error alreadySet) {
            // set once per JVM
        }
    }

    @Before
    public void startPortal() throws Exception {
        // Port 0 lets the system pick a free port, and baseUrl reports the port actually bound.
        server = PortalServer.start(0);
        HttpRequestTask.baseUrl = server.baseUrl();
        // The CvSession singleton outlives a single test in the same JVM, so its pending request,
        // country list and language are cleared to keep one test's state from reaching the next.
        CvSession.getInstance().resetAll();
        CvSession.getInstance().pendingRequest = null;
        CvSession.getInstance().countryList = null;
        CvSession.getInstance().language = "en";
        // Home's static login and employer flags would also carry over between tests without this
        // reset.
        Home.setLoggedIn(false);
        Home.setEmployer(false);
    }

    @After
    public void stopPortal() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (requests finish on real threads). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Each wait gets a 15000 ms deadline measured from now.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Idling the main looper runs the callbacks that finished requests have posted before
            // the condition is checked.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // A short sleep gives worker threads time to finish without spinning the CPU.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps waiting until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        // fail throws an AssertionError that names the awaited event.
        fail("timed out waiting for " + what);
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // setup takes the activity through create, start, resume and visible; idling afterwards
        // runs anything those steps posted.
        T activity = controller.setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    protected static Intent intent(Class<?> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    /** The activity that the given one started last, or null. */
    protected static Intent nextStarted(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so a second call yields the one
        // after it, or null.
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of the given view in the screen's window. */
    protected static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Every non-empty text the view and its visible children show, in layout order. */
    protected static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not visible is skipped together with all its children, even children
        // marked visible.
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

    /** Starts the app as the launcher does: the activity that answers MAIN/LAUNCHER. */
    protected static Activity launchLauncher() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolves against the app's manifest, limited to this package by setPackage.
        ResolveInfo info = pm.resolveActivity(main, 0);
        assertNotNull("no launcher activity", info);
        Class<? extends Activity> type;
        try {
            // asSubclass throws ClassCastException if the resolved class is not an Activity.
            type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError("launcher activity " + info.activityInfo.name + " not found", e);
        }
        // setClassName makes the intent explicit, so the launched activity sees the same component
        // the system would use.
        return launch(type, main.setClassName(RuntimeEnvironment.getApplication(), info.activityInfo.name));
    }

    /** Lets frames run (layout, spinner selection callbacks), as on a device. */
    protected static void letFramesRun() {
        // Advances the looper clock by 100 ms and runs the delayed messages due within it.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Waits until the given screen has started another one and returns that intent. */
    protected static Intent waitForStartedIntent(Activity from) {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it found, because nextStarted
        // removes it and a second call would not return it.
        waitFor("a screen started by " + from.getClass().getSimpleName(), () -> (next[0] = nextStarted(from)) != null);
        return next[0];
    }

    /** Launches the screen the given one started (waiting for it), checking its class. */
    protected static <T extends Activity> T launchScreenStartedBy(Activity from, Class<T> type) {
        Intent next = waitForStartedIntent(from);
        // Fails with both class names if a different screen was started.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return launch(type, next);
    }

    /** Clicks the view (a tile, a button) and launches the screen that starts, checking its class. */
    protected static <T extends Activity> T clickAndLaunch(Activity from, int viewId, Class<T> type) {
        from.findViewById(viewId).performClick();
        return launchScreenStartedBy(from, type);
    }

    /**
     * Signs a job seeker in as the app's own login path does (Login handles POST /auth/session2/, code 0) and
     * returns the Home that Login opens.
     */
    protected static Home signInSeeker(String user) {
        Login login = launch(Login.class, intent(Login.class));
        // Calls the app's login request directly instead of filling in Login's fields.
        ApiRequests.login(login, user, "Passw0rd!", false);
        // Login finishes once sign-in succeeds, and by then it has recorded the intent for Home.
        waitFor("sign-in", login::isFinishing);
        return launch(Home.class, nextStarted(login));
    }

    /** As signInSeeker(user), with the app's preferred language ("en", "ar") set first. */
    protected static Home signInSeeker(String user, String language) {
        // commit writes synchronously, so the language is stored before Login reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("preferredLanguage", language).commit();
        return signInSeeker(user);
    }

    /** Types the user name and password into EmpLogin and taps its login button. */
    protected static void submitEmployerLogin(EmpLogin login, String username, String password) {
        typeInto(login, R.id.emp_name, username);
        typeInto(login, R.id.emp_password, password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    /**
     * Starts the app at Home (in Arabic: through its language tile), signs employer@example.com in on EmpLogin
     * and returns the EmpHome that EmpLogin opens.
     */
    protected static EmpHome signInEmployer(boolean arabic) {
        Activity home = launchLauncher();
        // Tapping the language tile switches the app to Arabic before the employer login screen
        // opens.
        if (arabic) home.findViewById(R.id.imgLang).performClick();
        EmpLogin login = launch(EmpLogin.class, intent(EmpLogin.class));
        submitEmployerLogin(login, "employer@example.com", "Passw0rd!");
        Intent[] next = new Intent[1];
        // Waits for both static flags and the started intent, so EmpHome is not launched before
        // the employer state is set.
        waitFor("sign-in", () -> Home.getLoggedIn() && Home.employer && (next[0] = nextStarted(login)) != null);
        assertEquals(EmpHome.class.getName(), next[0].getComponent().getClassName());
        return launch(EmpHome.class, next[0]);
    }

    /** The message of the dialog shown last, or null when there is none or it has no message. */
    protected static String latestDialogMessage() {
        Dialog shown = ShadowDialog.getLatestDialog();
        // android.R.id.message is the view in which an AlertDialog shows its message; dialogs
        // without that view give null.
        TextView message = shown == null ? null : shown.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    protected static void waitForToast(String text) {
        // The expected text is compared against the latest toast, so a null toast just keeps the
        // wait going.
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static void typeInto(Activity screen, int fieldId, String text) {
        ((EditText) screen.findViewById(fieldId)).setText(text);
    }

    /**
     * Picks the row shown as `label` in the screen's spinner, waiting for the row to be there, as a user does:
     * the selection listener runs after layout and gets the selected row's view.
     */
    protected static void selectSpinnerItem(Activity screen, int spinnerId, String label) {
        selectSpinnerItem((Spinner) screen.findViewById(spinnerId), label);
    }

    /**
     * Picks the row shown as `label`, waiting for the row to be there. Robolectric's Spinner.setSelection(int)
     * calls the listener at once with a null view (and layout calls it again); setSelection(int, false) is only
     * the platform's, so the listener runs once, from layout, with the row's view.
     */
    protected static void selectSpinnerItem(Spinner spinner, String label) {
        waitFor(label + " in spinner " + spinner.getId(), () -> spinnerPositionOf(spinner, label) >= 0);
        // The position is looked up again because the wait only checked it; passing false makes
        // the listener run once from layout.
        spinner.setSelection(spinnerPositionOf(spinner, label), false);
        // Lets layout run so the selection listener fires with the row's view.
        letFramesRun();
    }

    /** The position of the row that shows `label` (its text1, or the item's string), or -1. */
    protected static int spinnerPositionOf(Spinner spinner, String label) {
        // A null adapter ends the loop at once, giving -1.
        for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
            // Each row is built fresh; rows without a text1 view fall back to comparing the item's
            // string.
            View row = spinner.getAdapter().getView(i, null, spinner);
            TextView shown = row == null ? null : row.findViewById(android.R.id.text1);
            if (shown != null && shown.getText().toString().equals(label)) return i;
            if (String.valueOf(spinner.getAdapter().getItem(i)).equals(label)) return i;
        }
        return -1;
    }

    /** The entry of the stand-in portal's list whose `key` holds the number `value`, or null. */
    protected JsonObject serverEntry(String list, String key, int value) {
        for (JsonElement e : server.state.list(list)) {
            // Returns the first match; every entry must hold the key, since a missing key makes
            // get return null and getAsInt throw.
            if (e.getAsJsonObject().get(key).getAsInt() == value) return e.getAsJsonObject();
        }
        return null;
    }

    /** The entry of the stand-in portal's list whose `key` holds the text `value`, or null. */
    protected JsonObject serverEntry(String list, String key, String value) {
        for (JsonElement e : server.state.list(list)) {
            // Same lookup by text: the first entry whose value equals the given string, and every
            // entry must hold the key.
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) return e.getAsJsonObject();
        }
        return null;
    }
}
