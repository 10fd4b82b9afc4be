/*
 * Shows a dashboard of six icons. A tap resets all six to their normal images, marks the tapped
 * one with its "on" image, and starts the matching screen. bindViews needs the layout set by
 * setContentView, since it looks the icons up in it. The login icon shows the logout "on" image
 * and opens JobApplication, the same screen as the job application icon.
 */
package ae.calvaza.gov.tdrajs.activities;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.screens.JobApplication;
import ae.calvaza.gov.tdrajs.screens.JobSearch;
import ae.calvaza.gov.tdrajs.screens.MyCVs;
import ae.calvaza.gov.tdrajs.screens.MyProfile;
import ae.calvaza.gov.tdrajs.screens.NotificationSetting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class ModonMain extends AppCompatActivity implements View.OnClickListener {

	@Override
	protected void attachBaseContext(Context newBase) {
		// ViewPump wraps the base context, so inflation in this activity passes through its
		// interceptors.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	/**
	 * These stay null until bindViews runs in onCreate.
	 */
	ImageView jobApplicationIcon, personalInfoIcon, jobSearchIcon, myCvIcon, notificationIcon, loginIcon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modon_dashboard_two);
		bindViews();
	}

	/**
	 * Each icon uses this activity as its click listener, so all taps reach onClick. If the layout
	 * lacks one of these ids, findViewById returns null and setting its listener throws.
	 */
	private void bindViews() {
		jobApplicationIcon = (ImageView) findViewById(R.id.job_application);
		personalInfoIcon = (ImageView) findViewById(R.id.personal_info);
		jobSearchIcon = (ImageView) findViewById(R.id.job_search);
		myCvIcon = (ImageView) findViewById(R.id.my_cv);
		notificationIcon = (ImageView) findViewById(R.id.notification_setting);
		loginIcon = (ImageView) findViewById(R.id.login);
		
		jobApplicationIcon.setOnClickListener(this);
		personalInfoIcon.setOnClickListener(this);
		jobSearchIcon.setOnClickListener(this);
		myCvIcon.setOnClickListener(this);
		notificationIcon.setOnClickListener(this);
		loginIcon.setOnClickListener(this);
	}

	/**
	 * Returning every icon to its normal image first means only one icon looks selected after a
	 * tap.
	 */
	private void resetIcons(){
		jobApplicationIcon.setImageResource(R.drawable.modon_job_application);
		personalInfoIcon.setImageResource(R.drawable.modon_info);
		jobSearchIcon.setImageResource(R.drawable.modon_search);
		myCvIcon.setImageResource(R.drawable.modon_mycvs);
		notificationIcon.setImageResource(R.drawable.modon_notification);
		loginIcon.setImageResource(R.drawable.modon_login);
	}
	
	@Override
	public void onClick(View v) {
		// Every case sets intent before the break, and the default case returns, so startActivity
		// never receives null.
		Intent intent = null;
		switch (v.getId()) {
		case R.id.job_application:
			resetIcons();
			jobApplicationIcon.setImageResource(R.drawable.modon_job_app_on);
			intent = new Intent(getApplicationContext(), JobApplication.class);
			break;
		case R.id.personal_info:
			resetIcons();
			personalInfoIcon.setImageResource(R.drawable.modon_personal_info_on);
			intent = new Intent(getApplicationContext(), MyProfile.class);
			break;
		case R.id.job_search:
			resetIcons();
			jobSearchIcon.setImageResource(R.drawable.modon_search_on);
			intent = new Intent(getApplicationContext(), JobSearch.class);
			break;
		case R.id.my_cv:
			resetIcons();
			myCvIcon.setImageResource(R.drawable.modon_mycv_on);
			intent = new Intent(getApplicationContext(), MyCVs.class);
			break;
		case R.id.notification_setting:
			resetIcons();
			notificationIcon.setImageResource(R.drawable.modon_notification_on);
			intent = new Intent(getApplicationContext(), NotificationSetting.class);
			break;
		case R.id.login:
			resetIcons();
			loginIcon.setImageResource(R.drawable.modon_logout_on);
			intent = new Intent(getApplicationContext(), JobApplication.class);
			break;
		default:
			return;
		}
		// The highlight stays after the new screen starts, because nothing resets it when the user
		// comes back.
		startActivity(intent);		
	}
}
