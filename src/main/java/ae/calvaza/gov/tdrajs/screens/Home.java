/*
 * Builds the main dashboard: it picks an English or Arabic layout from the session language, wires
 * the tab areas and routes each tap to its screen, sending the user to Login first where a tab
 * needs a session. Login state lives in the static loggedIn and employer flags, shared by every
 * instance. onResume recomputes loggedIn from the "code" entry in the "tra" preferences. onCreate
 * may start a login with stored credentials, and that result comes back through the
 * RequestListener callbacks. Since every setupScreen call re-inflates the layout, views must be
 * found again afterwards, and the tab highlight is reapplied only after that rebuild.
 */
package ae.calvaza.gov.tdrajs.screens;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.activities.LoginWebView;
import ae.calvaza.gov.tdrajs.callback.PreferencesWrapper;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.employer.EmpHome;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.network.ApiRequests;
import ae.calvaza.gov.tdrajs.network.ApiTask;
import ae.calvaza.gov.tdrajs.util.ArabicTextShaper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Locale;

public class Home extends AppCompatActivity implements RequestListener,
        OnClickListener {
    LinearLayout mailboxArea;
    /**
     * Static, so one value covers all instances; it gates both whether empArea is shown and
     * whether its tap opens EmpHome.
     */
    public static boolean employer;
    /**
     * Static and boxed, so it survives recreating the activity; onResume overwrites it from the
     * stored token and a login success sets it to true.
     */
    private static Boolean loggedIn = false;
    LinearLayout empArea;
    LinearLayout jobApplicationArea;
    LinearLayout personalInfoArea;
    LinearLayout jobSearchArea;
    LinearLayout myCvArea;
    LinearLayout notificationSettingArea;
    LinearLayout loginArea;

    public static Boolean getLoggedIn() {
        return loggedIn;
    }

    public static void setEmployer(Boolean employer) {
        Home.employer = employer;
    }

    public static void setLoggedIn(Boolean loggedIn) {
        Home.loggedIn = loggedIn;
    }

    ImageView jobApplicationIcon;
    ImageView personalInfoIcon;
    ImageView jobSearchIcon;
    ImageView myCvIcon;
    ImageView notificationIcon;
    ImageView loginIcon;
	ImageView mailboxIcon;
    TextView loginText;

    /**
     * Must run after setContentView, because the layout was just re-inflated and the old view
     * references point at discarded views. It also rebinds mailboxArea to the mailbox_Area id,
     * which is the id onClick routes.
     */
    private void bindViews() {
        jobApplicationIcon = findViewById(R.id.job_application);
        personalInfoIcon = findViewById(R.id.personal_info);
        jobSearchIcon = findViewById(R.id.job_search);
        myCvIcon = findViewById(R.id.my_cv);
        notificationIcon = findViewById(R.id.notification_setting);
        loginIcon = findViewById(R.id.login);
        mailboxIcon = findViewById(R.id.iv_mailbox);
		loginText = findViewById(R.id.login_text);

        jobApplicationArea = findViewById(R.id.job_applicationArea);
        personalInfoArea = findViewById(R.id.personal_infoArea);
        jobSearchArea = findViewById(R.id.job_searchArea);
        myCvArea = findViewById(R.id.my_cvArea);
        notificationSettingArea = findViewById(R.id.notification_settingArea);
        loginArea = findViewById(R.id.loginArea);
        mailboxArea = findViewById(R.id.mailbox_Area);

        jobApplicationArea.setOnClickListener(this);
        mailboxArea.setOnClickListener(this);
        personalInfoArea.setOnClickListener(this);
        jobSearchArea.setOnClickListener(this);
        myCvArea.setOnClickListener(this);
        notificationSettingArea.setOnClickListener(this);
        loginArea.setOnClickListener(this);
        // The login label text is only set when logged out; when logged in, the layout's own text
        // stays as it is.
        if (!loggedIn) {
            loginText.setText(getResources().getString(R.string.login));
            loginIcon.setImageResource(R.drawable.modon_login_new2);
        } else {
            loginIcon.setImageResource(R.drawable.modon_login);
        }
    }

    /**
     * Restores the plain icon on every tab except the mailbox, so a mailbox highlight is cleared
     * only when the layout is rebuilt.
     */
    private void resetIcons() {
        jobApplicationIcon.setImageResource(R.drawable.modon_job_application);
        personalInfoIcon.setImageResource(R.drawable.modon_info);
        jobSearchIcon.setImageResource(R.drawable.modon_search);
        myCvIcon.setImageResource(R.drawable.modon_mycvs);
        notificationIcon.setImageResource(R.drawable.modon_notification);
        if (!loggedIn) {
            loginIcon.setImageResource(R.drawable.modon_login_new2);
        } else {
            loginIcon.setImageResource(R.drawable.modon_login);
        }
    }

    /**
     * Maps CvSession.lastTab to the highlighted icon: 0 job application, 1 personal info, 2
     * search, 3 CVs, 4 notifications, 5 login, 6 mailbox. Any other value highlights nothing. For
     * example, tapping My CV stores 3, and when the user returns, onResume rebuilds the screen and
     * this sets modon_mycv_on.
     */
    private void highlightTab() {
        if (CvSession.getInstance().lastTab == 0) {
            jobApplicationIcon.setImageResource(R.drawable.modon_job_app_on);
        } else if (CvSession.getInstance().lastTab == 1) {
            personalInfoIcon.setImageResource(R.drawable.modon_personal_info_on);
        } else if (CvSession.getInstance().lastTab == 2) {
            jobSearchIcon.setImageResource(R.drawable.modon_search_on);
        } else if (CvSession.getInstance().lastTab == 3) {
            myCvIcon.setImageResource(R.drawable.modon_mycv_on);
        } else if (CvSession.getInstance().lastTab == 4) {
            notificationIcon.setImageResource(R.drawable.modon_notification_on);
        } else if (CvSession.getInstance().lastTab == 5) {
            if (!loggedIn) {
                loginIcon.setImageResource(R.drawable.modon_logout_on_new2);
            } else {
                loginIcon.setImageResource(R.drawable.modon_logout_on);
            }
        } else if (CvSession.getInstance().lastTab == 6) {
			mailboxIcon.setImageResource(R.drawable.mailboxhover);

		}
    }

    /**
     * Rebuilds the whole screen and is called from onCreate, from onResume and after every
     * language toggle, so anything it creates is replaced on each call rather than added to.
     */
    private void setupScreen() {
        Typeface mTypeface;
        TextView textView;
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Sets the default locale and the resource configuration before inflating, so the strings
        // in the chosen layout resolve in the session language.
        Locale l = new Locale(CvSession.getInstance().language);
        Locale.setDefault(l);
        Configuration config = new Configuration();
        config.locale = l;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        if (CvSession.getInstance().isEnglish()) {
            setContentView(R.layout.modon_dashboard_two);
        } else {
            setContentView(R.layout.ar_modon_dashboard_two);
        }
        empArea = findViewById(R.id.empArea);
        // The employer area stays visible only for a logged-in employer; every other combination
        // hides it.
        if (!getLoggedIn() || !employer) {
            empArea.setVisibility(View.GONE);
        }
        // Wired here by the mailArea id, then overwritten in bindViews with the mailbox_Area view.
        mailboxArea = findViewById(R.id.mailArea);
        mailboxArea.setOnClickListener(this);



        mTypeface = ArabicTextShaper.getTypeface(this);
        textView = (TextView) findViewById(R.id.text_view_language);
        CvSession.setTextViewFont(textView, getString(R.string.alternate_language),mTypeface);

        ImageView languageImage = (ImageView) findViewById(R.id.imgLang);

        // Flips the language between "ar" and "en" (for example "ar" becomes "en"), stores it
        // under preferredLanguage so onCreate picks it up next launch, clears cached files, then
        // re-runs setupScreen to inflate the layout for the new language.
        languageImage.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {

                CvSession.getInstance().language = (CvSession.getInstance()
                        .isArabic()) ? "en" : "ar";

                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(Home.this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("preferredLanguage", CvSession.getInstance().language);
                editor.commit();

                CvSession.getInstance().clearCacheFiles(Home.this);

                setupScreen();
            }
        });
        // The language label and the flag image share the same toggle behaviour.
        textView.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {

                CvSession.getInstance().language = (CvSession.getInstance()
                        .isArabic()) ? "en" : "ar";

                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(Home.this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("preferredLanguage", CvSession.getInstance().language);
                editor.commit();

                CvSession.getInstance().clearCacheFiles(Home.this);

                setupScreen();
            }
        });

        // The label is drawn at 14sp in Arabic and at 15sp otherwise.
        textView.setTextSize((CvSession.getInstance().isArabic())?14f:15f);

        // Three cases: a logged-in employer opens EmpHome; a logged-in non-employer is logged out
        // and sent to the login web view with key "emp"; a logged-out user goes to Login with key
        // "emp".
        empArea.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                Intent intent = null;
                if (getLoggedIn() && employer) {
                    intent = new Intent(Home.this, EmpHome.class);
                } else if (getLoggedIn()) {
                    // Blanks the stored credentials and social tokens so onCreate will not log in
                    // again automatically with this account.
                    SharedPreferences sessionPrefs = getSharedPreferences
                            ("SESSION_STATE", MODE_PRIVATE);

                    SharedPreferences.Editor ed = sessionPrefs.edit();
                    ed.putString("username", "");
                    ed.putString("password", "");
                    ed.putString("FBAccessTokenKey", null);
                    ed. putLong("FBExpirationDateKey", 0);
                    ed.putString("TWAccessTokenKey", "");
                    ed.putString("TWAccessTokenSecret", "");
                    ed.commit();
                    CvSession.getInstance().resetAll();
                    CvSession.getInstance().deleteStoredFiles(Home.this);

                    (new ApiTask()).execute("/auth/logout/", 19,
                            Home.this, "GET", null);

                    // The logout request runs asynchronously with request code 19, and this screen
                    // opens without waiting for its result.
                    intent = new Intent(Home.this, LoginWebView.class);

                    intent.putExtra("key", "emp");
                } else {
                    intent = new Intent(Home.this, Login.class);
                    intent.putExtra("key", "emp");
                }
                startActivity(intent);
            }
        });

        bindViews();
    }

    /**
     * Opens Login with no extras; tab taps use this when there is no session.
     */
    public void openLogin() {
        Intent intent = new Intent(this, Login.class);
        startActivity(intent);
    }

    /**
     * Wraps the base context with ViewPump before anything is inflated, so its view interception
     * applies to every layout this activity inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Every failed request shows a dialog with the status code. Only the login request also clears
     * the stored token and session, so a failed automatic login leaves the user logged out.
     */
    @Override
    public void onRequestFailed(int statusCode, int requestCode) {

        Log.d("devTag-> Successfull", String.valueOf(statusCode));

        showDialog("Failure " + statusCode);

        // 321 is the login request
        if (requestCode == 321) {
            Toast.makeText(this,
                    "Failed to login!, Please try again later! Error code: " + statusCode, Toast.LENGTH_SHORT)
                    .show();

            getSharedPreferences("tra", MODE_PRIVATE).edit().clear()
                    .apply();

            CvSession.getInstance().resetAll();
            CvSession.getInstance().deleteStoredFiles(this);
        }
    }

    @Override
    public Context getApplicationContext() {
        return super.getApplicationContext();
    }

    /**
     * Only the login request changes loggedIn. After any success the employer area is hidden if
     * the flags no longer allow it, but it is never made visible again here; that happens on the
     * next setupScreen.
     */
    @Override
    public void onRequestSucceeded(String response, int requestCode) {
        // 321 is the login request
        if (requestCode == 321) {
            setLoggedIn(true);
        }
        if (!getLoggedIn() || !employer) {
            empArea.setVisibility(View.GONE);
        }
    }


    /**
     * Every tab except job search and login first checks the session and returns to Login when
     * there is none. Otherwise it records lastTab for highlightTab and starts the tab's screen.
     */
    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.job_applicationArea:
                if (!getLoggedIn()) {
                    openLogin();
                    return;
                }
                resetIcons();
                jobApplicationIcon.setImageResource(R.drawable.modon_job_app_on);
                CvSession.getInstance().lastTab = 0;

                intent = new Intent(getApplicationContext(), JobApplication.class);
                startActivity(intent);
                break;
            case R.id.personal_infoArea:
                if (!getLoggedIn()) {
                    openLogin();
                    return;
                }
                resetIcons();
                personalInfoIcon.setImageResource(R.drawable.modon_personal_info_on);
                CvSession.getInstance().lastTab = 1;
                intent = new Intent(getApplicationContext(), MyProfile.class);
                startActivity(intent);
                break;
            case R.id.job_searchArea:
                resetIcons();
                jobSearchIcon.setImageResource(R.drawable.modon_search_on);
                CvSession.getInstance().lastTab = 2;
                intent = new Intent(getApplicationContext(), JobSearch.class);
                startActivity(intent);
                break;
            case R.id.my_cvArea:
                if (!getLoggedIn()) {
                    openLogin();
                    return;
                }
                resetIcons();
                myCvIcon.setImageResource(R.drawable.modon_mycv_on);
                CvSession.getInstance().lastTab = 3;
                intent = new Intent(getApplicationContext(), MyCVs.class);
                startActivity(intent);
                break;
            case R.id.notification_settingArea:
                if (!getLoggedIn()) {
                    openLogin();
                    return;
                }
                resetIcons();
                notificationIcon.setImageResource(R.drawable.modon_notification_on);
                CvSession.getInstance().lastTab = 4;
                intent = new Intent(getApplicationContext(), NotificationSetting.class);
                startActivity(intent);
                break;
            case R.id.loginArea:
                resetIcons();
                // lastTab is set to 5 before the session check, so even a logged-out tap records
                // the login tab.
                CvSession.getInstance().lastTab = 5;
                if (!getLoggedIn()) {
                    openLogin();
                    return;
                }
                intent = new Intent(this, LoginWebView.class);
                intent.putExtra("key", "user");
                intent.putExtra("mode", "logout");

                // Logout order: clear the token prefs and the stored credentials, wipe the
                // in-memory session and stored files, send the logout request without a progress
                // dialog, then open the login web view in logout mode.
                getSharedPreferences("tra", MODE_PRIVATE).edit().clear()
                        .apply();
                getSharedPreferences("SESSION_STATE", MODE_PRIVATE).edit().putString("username", "")
                        .putString("password", "").apply();

                CvSession.getInstance().resetAll();
                CvSession.getInstance().deleteStoredFiles(this);

                ApiTask httpRequest = new ApiTask();
                httpRequest.showProgress = false;
                httpRequest.execute("/auth/logout/", 19, this, "GET", null);

                startActivity(intent);
                break;
            case R.id.mailbox_Area:
                if (!getLoggedIn()) {
                    openLogin();
                    return;
                }
                resetIcons();
                CvSession.getInstance().lastTab = 6;
                intent = new Intent(getApplicationContext(), Messages.class);
                startActivity(intent);
                break;

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The stored language must be applied before setupScreen inflates its layout. An automatic
     * login starts only when both stored credentials are non-empty and no session is active yet.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(Home.this);
        CvSession.getInstance().language = prefs.getString(
                "preferredLanguage", "en");

        Locale l = new Locale(CvSession.getInstance().language);
        Locale.setDefault(l);
        Configuration config = new Configuration();
        config.locale = l;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());


        // Credentials are read through PreferencesWrapper rather than the raw SESSION_STATE
        // preferences.
        SharedPreferences sharedPrefs = new PreferencesWrapper(this, getSharedPreferences
                ("SESSION_STATE", MODE_PRIVATE));
        String username = sharedPrefs.getString("username", "");
        String password = sharedPrefs.getString("password", "");

        // Log in again with the stored credentials
        if (username != null && !username.isEmpty() && password != null && !password.isEmpty() && !loggedIn) {
            ApiRequests.login(this, username, password, false);
        }

        // Registers this instance on the session so other code can reach the dashboard.
        CvSession.getInstance().homeActivity = this;
        setupScreen();
    }

    /**
     * A non-empty "code" token means logged in. The screen is then rebuilt so the employer area
     * and login icon match, and only after that is the last tab highlighted, because the rebuild
     * resets every icon.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences tokenSharedPrefs = getSharedPreferences("tra", MODE_PRIVATE);
        Home.setLoggedIn(!tokenSharedPrefs.getString("code", "").equals(""));
        setupScreen();
        highlightTab();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    /**
     * Shows a simple acknowledgement dialog titled "Response" that has only a dismiss button.
     */
    private void showDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setTitle("Response");
        builder.setNeutralButton("Ok", (dialog, which) -> dialog.dismiss());
        builder.create();
        builder.show();
    }

}
