/*
 * Shows the LinkedIn auth layout under a cancelable progress dialog, and otherwise does nothing:
 * onNewIntent and both request callbacks return without acting. attachBaseContext wraps the base
 * context with ViewPump, so view inflation goes through its interceptors.
 */
package ae.calvaza.gov.tdrajs.screens;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.callback.RequestListener;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class LinkedinActivity extends AppCompatActivity implements RequestListener {
    
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }	

	
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.linkedin_auth);
		// The last argument makes the dialog cancelable, so back closes it; no reference to it is
		// kept.
		ProgressDialog.show(this,"" ,"Loading contacts from LinkedIn...", false, true);
	}

	@Override
	protected void onNewIntent(Intent intent) {
	 
		return ;

	}



	@Override
	public void onRequestFailed(int statusCode, int requestCode) {
		return;
	}



	@Override
	public void onRequestSucceeded(String response, int requestCode) {
		
	}
	


	
}
