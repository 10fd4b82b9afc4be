/*
 * Receives push messages and turns each one into a status-bar notification whose tap opens a
 * screen picked from the message text, and saves the registration id. onMessage passes the
 * "message" extra to showNotification, which picks the target activity, wraps it in a
 * PendingIntent and posts it. onRegistered writes the id to the private "GCM" preferences.
 */
package ae.calvaza.gov.tdrajs;

import ae.calvaza.gov.tdrajs.screens.Home;
import ae.calvaza.gov.tdrajs.screens.JobAlerts;
import ae.calvaza.gov.tdrajs.screens.JobsList;
import ae.calvaza.gov.tdrajs.screens.MyCVs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onError(Context context, String errorId) {

    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        // Every message uses notification id 1234560, so a newer message replaces one still on
        // screen. If the "message" extra is absent, toLowerCase in showNotification throws, the
        // catch prints it, and nothing is shown.
        showNotification(context, 1234560, intent.getStringExtra("message"));

    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Handler handler = new Handler(context.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
            }
        };
        handler.post(myRunnable);

        // The id is saved under "registrationId"; commit() writes it before returning.
        SharedPreferences settings = getSharedPreferences("GCM", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("registrationId", registrationId);
        editor.commit();
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {

    }

    /**
     * Matching is on the lowercased text and the first test that hits wins, so "Your Saved Job
     * Alert has 3 new jobs" opens JobAlerts. A text containing both "recommended job alert" and
     * "your cv" opens JobsList. Text matching none of the three phrases opens Home.
     */
    private void showNotification(Context context, int notificationId, String message) {

        try {
            // Pick the screen to open from the message text
            Intent gcmIntent = new Intent(context, Home.class);

            if (message.toLowerCase().contains("recommended job alert")) {
                gcmIntent = new Intent(context, JobsList.class);
                // JobsList gets request code 1 and a GET method through these extras.
                gcmIntent.putExtra("request_code", 1);
                gcmIntent.putExtra("HTTP_METHOD", "GET");

            } else if (message.toLowerCase().contains("saved job alert")) {
                gcmIntent = new Intent(context, JobAlerts.class);

            } else if (message.toLowerCase().contains("your cv")) {
                gcmIntent = new Intent(context, MyCVs.class);

            }

            Notification notify = new Notification(R.drawable.icon, message, System.currentTimeMillis());

            // Tapping the notification starts gcmIntent through this PendingIntent, with request
            // code 0 and no flags.
            PendingIntent pendIntent = PendingIntent.getActivity(context, 0, gcmIntent, 0);
            notify.contentIntent = pendIntent;

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Hide the notification after its selected
            notify.flags |= Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(notificationId, notify);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
