/*
 * Shows an activity styled as a panel fixed to the bottom of the screen, full width and as tall as
 * its layout, that closes only through its cancel button. It implements RequestListener with empty
 * callbacks, so request results passed to it have no effect. attachBaseContext wraps the context
 * with ViewPump so layout inflation runs through its interceptors.
 */
package ae.calvaza.gov.tdrajs.activities;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.callback.RequestListener;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class ActivityDialog extends AppCompatActivity implements RequestListener {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Gravity is set first and then copied into new params by copyFrom, so the bottom placement
     * survives when width and height are applied. Touches outside the window do not finish the
     * activity.
     */
    private void setupWindow() {
        setFinishOnTouchOutside(false);
        Window window = this.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        window.setAttributes(wlp);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);


    }

    @Override
    public void onRequestFailed(int statusCode, int requestCode) {

    }

    @Override
    public void onRequestSucceeded(String response, int requestCode) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before setContentView adds content; requesting it
        // afterwards throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.modon_activity_dialog);
        setupWindow();
        // The soft keyboard stays hidden when the panel opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
