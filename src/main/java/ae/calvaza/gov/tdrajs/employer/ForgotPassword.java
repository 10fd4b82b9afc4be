/*
 * Lets a user ask for a password reset by email. Submit posts the typed address to the
 * forgot-password endpoint through ApiTask, passing the activity as its RequestListener. Any
 * successful reply is shown as-is in an ErrorDialog, and failures change nothing on screen.
 */
package ae.calvaza.gov.tdrajs.employer;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.network.ApiTask;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

public class ForgotPassword extends AppCompatActivity implements RequestListener {

    EditText otherEmailField;
    Button submitButton;
    ImageView cancelButton;

    /**
     * Sends the email field's text as "otheremail". Whatever the server replies comes back through
     * onRequestSucceeded.
     */
    private void requestPasswordReset(){
        Map<String,String> params = new HashMap<>();
        params.put("otheremail", otherEmailField.getText().toString());
        ApiTask sendTask = new ApiTask();
        // The activity passes itself as listener with tag 108, but onRequestSucceeded shows the
        // reply whatever tag comes back.
        sendTask.execute("/auth/forgot-password/", 108, this, "POST", params);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so views inflated by this screen pass through its
        // interceptors.
        super.attachBaseContext(io.github.inflationx.viewpump.ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onRequestFailed(int statusCode, int tag) {

    }

    @Override
    public void onRequestSucceeded(String response, int tag) {
        // The server's response string is shown unparsed, so the message text is whatever the
        // endpoint returns.
        new ErrorDialog(this).showMessage(response);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password);

        otherEmailField = (EditText)findViewById(R.id.other_email);
        cancelButton = (ImageView)findViewById(R.id.reg_btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The cancel icon acts like the back key and closes this screen.
                ForgotPassword.this.onBackPressed();
            }
        });

        submitButton = (Button)findViewById(R.id.btnSubmit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                requestPasswordReset();
            }
        });


    }
}
