/*
 * Signs the user in through UAE PASS. onCreate applies the saved language, marks the user logged
 * out and wires the buttons; the sign-in tap opens AuthDialogManager's dialog with the config from
 * UaePassConfig. A tracareer redirect that arrives through onNewIntent is handed to that same
 * manager. A received SSO token is sent to the server with request code 321; success stores the
 * reply, marks Home logged in, opens Home and finishes, while failure shows a server-error alert.
 */
package ae.calvaza.gov.tdrajs.screens;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.model.UaePassConfig;
import ae.calvaza.gov.tdrajs.network.ApiTask;
import ae.calvaza.gov.tdrajs.uaepass.AuthDialogManager;
import ae.calvaza.gov.tdrajs.util.ArabicTextShaper;

import uaepass.sdk.core.auth.model.request.AuthRequest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Locale;

public class Login extends AppCompatActivity implements RequestListener, OnClickListener {
    private ImageButton signInButton;
    private ImageButton signUpButton;

    public static String token;

    private void handleDeepLink(Intent intent) {
        // Only URIs with the tracareer scheme are forwarded, and the manager gets the full URI
        // string.
        if (intent != null && intent.getData() != null && "tracareer".equals(intent.getData().getScheme())) {
            AuthDialogManager dialogManager = AuthDialogManager.getInstance();
            dialogManager.forwardRedirect(intent.getDataString());
        }
    }

    private void startSsoSignIn() {
        AuthRequest authConfig = UaePassConfig.buildAuthConfig(this);

        AuthDialogManager dialogManager = AuthDialogManager.getInstance();
        // The callback gets either an error or a token; a non-null error takes priority.
        dialogManager.showDialog(this, authConfig, (response, error) -> {
            if (null != error) {
                showCancelMessage(error);
            } else {
                Log.d("Token", "SSO token received");
                ApiTask apiTask = new ApiTask();
                // The token is appended to the query as received.
                String apiResourceUrl = "/auth/sso_session/?sso_token=" + response;
                apiTask.execute(apiResourceUrl, 321, this, "GET", null);
            }
        });
    }

    private void showCancelMessage(String error) {
        String errorMessage = "";
        // Only these two cancel cases produce a message; any other error shows no toast.
        if (error.contains("access_denied") || error.contains("Authentication Process Canceled By User")) {
            errorMessage = getString(R.string.access_denied_user_cancelled_request);
        }

        if (!TextUtils.isEmpty(errorMessage)) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    @SuppressLint("StringFormatInvalid")
    public void onRequestFailed(int statusCode, int requestCode) {

        // Plain text replacement of %s, e.g. status 500 gives a message containing "500".
        String message = getString(R.string.server_error).replace("%s", String.valueOf(statusCode));
        CvSession.getInstance().showAlert(this, "", message, (dialog, which) -> dialog.dismiss());
        System.out.println("Login onRequestFailure " + statusCode);
    }

    @Override
    public void onRequestSucceeded(String response, int requestCode) {
        System.out.println("Login onRequestSuccess");
        // The logged-in flag is set before Home starts, so Home sees it on creation.
        Home.setLoggedIn(true);
        SharedPreferences prefs = getSharedPreferences("tra", MODE_PRIVATE);
        // The whole response body is stored under "code" in the private "tra" preferences.
        prefs.edit().putString("code", response).apply();

        Intent homeIntent = new Intent(this, Home.class);
        startActivity(homeIntent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back opens Home with CLEAR_TOP instead of only finishing this screen, and this activity
        // is not finished here.
        Intent homeIntent = new Intent(this, Home.class);
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(homeIntent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_signIn:
                startSsoSignIn();
                break;
        }
    }

    private void applyPreferredLanguage() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Falls back to "en" when no language was saved; the session keeps the code for later
        // checks such as the Arabic button swap.
        CvSession.getInstance().language = prefs.getString("preferredLanguage", "en");
        Locale locale = new Locale(CvSession.getInstance().language);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // Changes the process default Locale and the base context's resources, so strings looked
        // up later use the chosen language.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Runs before setContentView so the layout inflates with the chosen language, and again in
        // onResume so a change made on another screen applies on return.
        applyPreferredLanguage();
        ArabicTextShaper.getTypeface(this);

        // Each creation of this screen marks the user as logged out until a sign-in succeeds.
        Home.setLoggedIn(false);
        setContentView(R.layout.modon_login);

        signInButton = findViewById(R.id.btn_signIn);
        signUpButton = findViewById(R.id.btn_SignUp);

        // Arabic swaps both button backgrounds; this relies on applyPreferredLanguage having set
        // the language just above.
        if (CvSession.getInstance().language.equals("ar")) {
            signInButton.setBackground(getResources().getDrawable(R.drawable.ar_uae_pass_sign_in_button_background));
            signUpButton.setBackground(getResources().getDrawable(R.drawable.ar_uae_pass_sign_up_button_background));
        }

        signInButton.setOnClickListener(this);
        signUpButton.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Redirects that reach an already running instance come in here and are forwarded after
        // super.onNewIntent.
        handleDeepLink(intent);
        Log.d("OnNewIntent", intent.toString());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyPreferredLanguage();
    }
}
