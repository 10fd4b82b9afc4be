/*
 * Shows the employer sign-in screen and posts the typed username, password and push registration
 * id to the session endpoint. The login button builds a form map and hands it to ApiTask with
 * request id 0 and this activity as the listener. The reply comes back through onRequestSucceeded,
 * which opens EmpHome, while a failed request is ignored. The cancel icon goes to Home and closes
 * this screen, and the forgot-password and registration buttons open their screens on top of it.
 */
package ae.calvaza.gov.tdrajs.employer;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.network.ApiTask;
import ae.calvaza.gov.tdrajs.screens.Home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.HashMap;
import java.util.Map;

public class EmpLogin extends AppCompatActivity implements RequestListener {

    Button forgotPasswordButton;
    Button loginButton;
    private EditText nameInput;
    ImageView cancelButton;
    private EditText passwordInput;
    Button registerButton;

    @Override
    protected void attachBaseContext(Context newBase) {
        // ViewPump wraps the base context here, before onCreate inflates any layout, so its
        // inflation interceptors apply to every view of this screen.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Failures are dropped: no message is shown and nothing changes, so the user stays on the
     * form.
     */
    @Override
    public void onRequestFailed(int statusCode, int requestCode) {
    }

    /**
     * Neither response nor requestCode is checked, so any reply delivered here opens EmpHome. That
     * includes the session request's id 0.
     */
    @Override
    public void onRequestSucceeded(String response, int requestCode) {
        // Login is not finished here, so it stays in the back stack below EmpHome.
        startActivity(new Intent(getApplicationContext(), EmpHome.class));
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emp_login);
        this.forgotPasswordButton = (Button) findViewById(R.id.btnforgotpassword);
        this.loginButton = (Button) findViewById(R.id.btnLogin);
        this.nameInput = (EditText) findViewById(R.id.emp_name);
        this.passwordInput = (EditText) findViewById(R.id.emp_password);
        this.registerButton = (Button) findViewById(R.id.btnReg);
        this.cancelButton = (ImageView) findViewById(R.id.btnCancel);
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent homeIntent = new Intent(EmpLogin.this.getApplicationContext(), Home.class);
                EmpLogin.this.startActivity(homeIntent);
                // Finishing removes the login screen, so Back from Home does not return here.
                EmpLogin.this.finish();
            }
        });
        this.forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startActivity(new Intent(EmpLogin.this.getApplicationContext(), ForgotPassword.class));
            }
        });
        this.registerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startActivity(new Intent(EmpLogin.this, Registration.class));
            }
        });
        this.loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // If the stored value is empty, GCMRegistrar.register is called, but this local is not read again.
                // The empty value is what gets posted as android_registration_id.
                String registrationId = com.google.android.gcm.GCMRegistrar.getRegistrationId(EmpLogin.this.getApplicationContext());
                if (registrationId.equals("")) {
                    com.google.android.gcm.GCMRegistrar.register(EmpLogin.this.getApplicationContext(), "YOUR_SENDER_ID");
                }
                // Values are taken exactly as typed, with no trimming or empty check, so blank
                // fields are posted as empty strings.
                String name = EmpLogin.this.nameInput.getText().toString();
                String password = EmpLogin.this.passwordInput.getText().toString();
                Map<String, String> data = new HashMap();
                data.put("username", name);
                data.put("password", password);
                data.put("android_registration_id", registrationId);
                // Request id 0 comes back to onRequestSucceeded above.
                new ApiTask().execute("/auth/session2/", 0, EmpLogin.this, "POST", data);
            }
        });
    }
}
