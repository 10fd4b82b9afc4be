/*
 * Shows three notification preferences as toggles and sends changes back when the user leaves.
 * onCreate loads the session under code 11, draws the toggles from CvSession.preferences and
 * starts a GET to /notifications/view/ with code 11. That reply replaces preferences with the
 * first notifications entry and redraws the toggles. Each toggle click writes the new state into
 * preferences and into a matching "true"/"false" string, and sets changed. When changed is set,
 * leaving through onBackPressed POSTs the three strings to /notifications/update/ with code 12,
 * and the code 12 reply saves the session under 11.
 */
package ae.calvaza.gov.tdrajs.screens;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.model.ActivityStats;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.network.ApiTask;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSetting extends AppCompatActivity implements RequestListener, View.OnClickListener {

    ToggleButton savedSearchToggle, contactsRevealedToggle, viewViewedToggle;
    ImageView backButton, homeButton;
    /**
     * Preference values held as the "true"/"false" strings that are sent as POST parameters.
     * refreshToggles or a click sets them, and they are null before either.
     */
    String jobSavedSearchesValue, contactsRevealedValue, cvViewedValue;
    /**
     * Any toggle click sets this, and the code here only ever sets it to true. So switching a
     * toggle on and then off again still sends an update.
     */
    boolean changed = false;

    /**
     * Copies preferences into both the toggles and the strings. When no preferences are loaded,
     * both are left as they were.
     */
    private void refreshToggles() {
        ActivityStats settings = CvSession.getInstance().preferences;
        if (settings != null) {

            cvViewedValue = settings.cvViewed ? "true" : "false";
            jobSavedSearchesValue = settings.jobSavedSearches ? "true" : "false";
            contactsRevealedValue = settings.cvContactsRevealed ? "true" : "false";

            savedSearchToggle.setChecked(settings.jobSavedSearches);
            contactsRevealedToggle.setChecked(settings.cvContactsRevealed);
            viewViewedToggle.setChecked(settings.cvViewed);
        }
    }

    /**
     * Calls the base back handling directly. Calling onBackPressed here would re-enter the
     * override and loop.
     */
    public void goBack() {
        super.onBackPressed();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onRequestFailed(int statusCode, int requestCode) {

    }

    @Override
    public void onRequestSucceeded(String response, int request_code) {
        switch (request_code) {
            // Reply to the update POST. The preferences were already changed in onClick, so only
            // the cache is written, under 11, where loadFromFile reads them at start.
            case 12:
                CvSession.getInstance().saveToFile(this, 11);
                break;
            case 11:
                try {
                    if (response != null && response != "") {
                        JSONObject result = new JSONObject(response);

                        if (result.getJSONArray("notifications") != null) {
                            JSONArray notificationsObj = result.getJSONArray("notifications");
                            // Only the first entry is used. An empty array makes getJSONObject(0)
                            // throw, which leaves the earlier preferences in place.
                            CvSession.getInstance().preferences = new ActivityStats(notificationsObj.getJSONObject(0));
                        }
                    }
                } catch (JSONException e) {
                    System.out.println("JobDetail JSONException: " + e.toString());
                }
                // This runs after a parse failure too, so the toggles show whatever preferences
                // now hold.
                refreshToggles();
                break;
        }
    }

    @Override
    public void onBackPressed() {

        System.out.println("Notification Setting back button pressed");
        // If no toggle was clicked since the screen opened, nothing is sent and the screen just
        // closes.
        if (changed) {
            ApiTask notificationSetting = new ApiTask();
            Map<String, String> params = new HashMap<String, String>();
            params.put("jobSavedSearches", jobSavedSearchesValue);
            params.put("cvContactsRevealed", contactsRevealedValue);
            params.put("cvViewed", cvViewedValue);
            notificationSetting.showProgress = false;
            notificationSetting.execute("/notifications/update/", 12, this, "POST", params);
        }
        // The screen closes right after starting the POST, without waiting for its reply.
        goBack();
    }

    @Override
    public void onClick(View v) {
        // Three separate checks compare the clicked view's id. A ToggleButton has already flipped
        // its state when the listener runs, so isChecked gives the new value.
        if (v.getId() == viewViewedToggle.getId()) {
            CvSession.getInstance().preferences.cvViewed = viewViewedToggle.isChecked();
            cvViewedValue = viewViewedToggle.isChecked() ? "true" : "false";
            changed = true;
        }
        if (v.getId() == savedSearchToggle.getId()) {
            CvSession.getInstance().preferences.jobSavedSearches = savedSearchToggle.isChecked();
            jobSavedSearchesValue = savedSearchToggle.isChecked() ? "true" : "false";
            changed = true;
        }
        if (v.getId() == contactsRevealedToggle.getId()) {
            CvSession.getInstance().preferences.cvContactsRevealed = contactsRevealedToggle.isChecked();
            contactsRevealedValue = contactsRevealedToggle.isChecked() ? "true" : "false";
            changed = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (CvSession.getInstance().isEnglish()) {
            setContentView(R.layout.notification_setting);
        } else {
            setContentView(R.layout.ar_notification_setting);
        }

        savedSearchToggle = findViewById(R.id.SavedSearchEmailAlerts);
        contactsRevealedToggle = findViewById(R.id.contact_revealed);
        viewViewedToggle = findViewById(R.id.view_viewed);

        savedSearchToggle.setOnClickListener(this);
        contactsRevealedToggle.setOnClickListener(this);
        viewViewedToggle.setOnClickListener(this);

        CvSession.getInstance().loadFromFile(this, 11);
        refreshToggles();
        ApiTask notification = new ApiTask();
        notification.showProgress = true;
        // The view request shows a progress indicator, unlike the update POST.
        notification.execute("/notifications/view/", 11, this, "GET", null);

        homeButton = findViewById(R.id.jobdetails_backtoHomeBtn);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent home = new Intent(NotificationSetting.this, Home.class);
                // CLEAR_TOP brings an existing Home forward and closes the activities above it.
                // This path does not go through onBackPressed, so toggle changes are not posted
                // from here.
                home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(home);
                finish();
            }
        });
        backButton = findViewById(R.id.jobdetails_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The on-screen back button goes through onBackPressed, so pending changes are
                // posted.
                onBackPressed();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key handling for platforms older than API level 5
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        // The key event is passed on to the base class whether or not it was handled above.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

}
