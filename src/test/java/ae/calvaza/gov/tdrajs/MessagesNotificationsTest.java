/*
 * Tests the job seeker's mailbox, e-mail alert settings and push notification handling end to end
 * against the PortalServer that PortalTest starts for each test. Most tests sign in with
 * signInSeeker, open screens by tapping Home tiles through clickAndLaunch, and wait for network
 * results with waitFor. They then check both the rendered views and what the server stored,
 * through serverEntry or server.state. The push tests drive GCMIntentService directly with
 * Robolectric and inspect the notification it posts, including the activity its pending intent
 * would open. The private helpers keep the repeated row, message and notification lookups in one
 * place.
 */
package ae.calvaza.gov.tdrajs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ToggleButton;

import ae.calvaza.gov.tdrajs.employer.EmpLogin;
import ae.calvaza.gov.tdrajs.model.ActivityStats;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.model.Message;
import ae.calvaza.gov.tdrajs.screens.Home;
import ae.calvaza.gov.tdrajs.screens.JobAlerts;
import ae.calvaza.gov.tdrajs.screens.JobsList;
import ae.calvaza.gov.tdrajs.screens.MessageDetail;
import ae.calvaza.gov.tdrajs.screens.MessageReply;
import ae.calvaza.gov.tdrajs.screens.Messages;
import ae.calvaza.gov.tdrajs.screens.MyCVs;
import ae.calvaza.gov.tdrajs.screens.NotificationSetting;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job seeker's mailbox, e-mail alert settings and push notifications, against the stand-in portal. */
public class MessagesNotificationsTest extends PortalTest {

    /**
     * Builds a fresh row view from the list's adapter instead of reading a laid-out child, so it
     * works before the ListView has measured anything; passing null as convertView means no
     * recycled view is reused.
     */
    private static View row(Activity messages, int position) {
        ListView list = messages.findViewById(R.id.messges_list);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Requires that the adapter gives each row a plain ColorDrawable background; any other
     * drawable makes the cast throw ClassCastException, which fails the test.
     */
    private static int background(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    /**
     * Opens MessageDetail straight from its message_id extra, skipping the inbox, and returns only
     * once the subject view is non-empty, that is, after the message load has been delivered on
     * the main looper.
     */
    private MessageDetail openMessage(String id) {
        MessageDetail detail = launch(MessageDetail.class, intent(MessageDetail.class).putExtra("message_id", id));
        waitFor("message", () -> text(detail.getWindow().getDecorView(), R.id.message_subject).length() > 0);
        return detail;
    }

    // ---------------------------------------------------------------- job 1: inbox and sent (Arabic)

    @Test
    public void mailboxTileListsInboxThenSentInArabic() {
        // The language is stored as a preference before sign-in, so labels such as the folder
        // heading come out in Arabic while the message data stays as the server holds it.
        Home home = signInSeeker("seeker@example.com", "ar");
        Messages messages = clickAndLaunch(home, R.id.mailbox_Area, Messages.class);
        ListView list = messages.findViewById(R.id.messges_list);
        // The adapter is set only when the inbox request has returned, so a null adapter means the
        // list is still loading.
        waitFor("inbox", () -> list.getAdapter() != null);
        View root = messages.getWindow().getDecorView();
        // The heading carries the number of inbox entries, which is three for this seeker on the
        // server.
        assertEquals("البريد الوارد (3)", text(root, R.id.message_count));
        View first = row(messages, 0);
        assertEquals("Interview invitation: Senior Java Developer", text(first, R.id.message_title));
        assertEquals("من: Sara Khalil (Calvaza Trading)", text(first, R.id.message_from));
        assertEquals("التاريخ: 2025-06-12 10:30", text(first, R.id.message_date));
        // The first message is unread and gets the message_unread colour, while the second is read
        // and stays white.
        assertEquals(messages.getResources().getColor(R.color.message_unread), background(first));
        assertEquals(messages.getResources().getColor(R.color.white), background(row(messages, 1)));

        messages.findViewById(R.id.btn_sent).performClick();
        // Switching folders sends a new request into the same ListView, so the wait on the
        // heading's prefix ensures the adapter read next already holds the sent folder.
        waitFor("sent", () -> text(root, R.id.message_count).startsWith("المرسل"));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Re: Application received: Logistics Coordinator", text(row(messages, 0), R.id.message_title));
    }

    // ---------------------------------------------------------------- job 2: read a message

    @Test
    public void inboxRowOpensTheMessageAndMarksItRead() {
        Home home = signInSeeker("seeker@example.com", "en");
        Messages messages = clickAndLaunch(home, R.id.mailbox_Area, Messages.class);
        ListView list = messages.findViewById(R.id.messges_list);
        waitFor("inbox", () -> list.getAdapter() != null);
        // The click passes the row view and position as the list would; the screen must then start
        // MessageDetail with the message's id as a string extra.
        list.performItemClick(row(messages, 0), 0, 0);
        Intent next = nextStarted(messages);
        assertEquals("1", next.getStringExtra("message_id"));
        // Robolectric only records the started intent, so the test launches it by hand.
        MessageDetail detail = launch(MessageDetail.class, next);
        waitFor("message", () -> text(detail.getWindow().getDecorView(), R.id.message_subject).length() > 0);

        View root = detail.getWindow().getDecorView();
        assertEquals("Interview invitation: Senior Java Developer", text(root, R.id.message_subject));
        assertEquals("Sara Khalil (Calvaza Trading)", text(root, R.id.message_from));
        assertEquals("2025-06-12 10:30", text(root, R.id.message_date));
        // The body is shown through WebView.loadDataWithBaseURL, and the shadow keeps the last
        // data passed, so the HTML text can be searched directly.
        assertTrue(shadowOf((WebView) detail.findViewById(R.id.message_body)).getLastLoadDataWithBaseURL().data.contains("Business Bay"));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_reply).getVisibility());
        // Opening the message must also tell the server that it was read.
        assertTrue(serverEntry("messages", "messageId", 1).get("read").getAsBoolean());
    }

    @Test
    public void replyIsOfferedOnlyWhereTheMessageAllowsIt() {
        signInSeeker("seeker@example.com", "en");
        // Message 2 forbids replies and message 4 belongs to the sent folder; both must remove the
        // button with GONE, not just hide it.
        assertEquals(View.GONE, openMessage("2").findViewById(R.id.btn_reply).getVisibility()); // replyAllowed false
        assertEquals(View.GONE, openMessage("4").findViewById(R.id.btn_reply).getVisibility()); // sent folder
    }

    @Test
    public void rowsMarkOnlyFlagFAsUnreadAndSkipBrokenEntries() throws Exception {
        // Three entries: 7 has read flag "F", 8 lacks the date, read and archive fields, and 9 has
        // read flag "t".
        JSONArray in = new JSONArray("[{\"messageId\":\"7\",\"messageSubject\":\"a\",\"sender\":\"s\",\"messageDate\":\"d\",\"read\":\"F\",\"is_archived\":\"0\"},"
                + "{\"messageId\":\"8\",\"messageSubject\":\"b\",\"sender\":\"s\"},"
                + "{\"messageId\":\"9\",\"messageSubject\":\"c\",\"sender\":\"s\",\"messageDate\":\"d\",\"read\":\"t\",\"is_archived\":\"0\"}]");
        // parseMessages drops entry 8 and keeps 7 and 9 in input order, which is why index 1 is
        // "9".
        java.util.List<Message> inbox = new Message().parseMessages(in);
        assertEquals(2, inbox.size());
        assertEquals("9", inbox.get(1).getId());
        // parseMessagesBasic with true keeps entry 8 at index 0 and leaves its read flag null
        // instead of failing.
        assertNull(new Message().parseMessagesBasic(in, true).get(0).getIsRead());

        signInSeeker("seeker@example.com", "en");
        // Messages is launched only to supply an outer instance for the inner MessageAdapter and a
        // parent list; its own inbox load plays no part in the checks.
        Messages messages = launch(Messages.class, intent(Messages.class));
        ListAdapter rows = messages.new MessageAdapter(inbox);
        ListView list = messages.findViewById(R.id.messges_list);
        // Only "F" counts as unread: entry 7 gets the unread colour, while entry 9 with "t" is
        // drawn as read.
        assertEquals(messages.getResources().getColor(R.color.message_unread), background(rows.getView(0, null, list)));
        assertEquals(messages.getResources().getColor(R.color.white), background(rows.getView(1, null, list)));
    }

    // ---------------------------------------------------------------- job 3: reply

    @Test
    public void replyShowsTheSubjectSendsAndLandsInSent() {
        signInSeeker("seeker@example.com", "en");
        MessageDetail detail = openMessage("1");
        MessageReply reply = clickAndLaunch(detail, R.id.btn_reply, MessageReply.class);
        // The reply screen shows the original subject in its text_personal_info view.
        assertEquals("Interview invitation: Senior Java Developer", text(reply.getWindow().getDecorView(), R.id.text_personal_info));

        ((EditText) reply.findViewById(R.id.message_body)).setText("Tuesday at 11:00 suits me.");
        reply.findViewById(R.id.btn_send).performClick();
        // The screen finishes only once the server has accepted the reply, so isFinishing marks
        // completion.
        waitFor("reply sent", reply::isFinishing);
        assertEquals("Your reply to Sara Khalil (Calvaza Trading) has been sent.", ShadowToast.getTextOfLatestToast().trim());
        // The reply is stored as message 6 in the sent folder, with "Re: " put before the original
        // subject.
        JsonObject sent = serverEntry("messages", "messageId", 6);
        assertEquals("sent", sent.get("folder").getAsString());
        assertEquals("Re: Interview invitation: Senior Java Developer", sent.get("messageSubject").getAsString());
        // The check uses contains rather than equals, so the stored body may hold more than the
        // typed text.
        assertTrue(sent.get("messageBody").getAsString().contains("Tuesday at 11:00 suits me."));
    }

    @Test
    public void emptyReplyIsRefusedAndTheScreenStays() {
        signInSeeker("seeker@example.com", "en");
        // The subject extra does not matter here, because the body is left empty.
        MessageReply reply = launch(MessageReply.class, intent(MessageReply.class)
                .putExtra("message_id", "1").putExtra("message_subject", "s"));
        reply.findViewById(R.id.btn_send).performClick();
        // The refusal is an alert dialog; String.valueOf turns a missing message into text so the
        // comparison cannot throw.
        waitFor("refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Please write a reply".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertFalse(reply.isFinishing());
        // No message 6 on the server shows that nothing was posted.
        assertNull(serverEntry("messages", "messageId", 6));
    }

    // ---------------------------------------------------------------- job 4: e-mail alert settings (Arabic)

    @Test
    public void changedToggleIsSentOnBackAndReadBackInArabic() {
        Home home = signInSeeker("seeker@example.com", "ar");
        NotificationSetting settings = clickAndLaunch(home, R.id.notification_settingArea, NotificationSetting.class);
        ToggleButton saved = settings.findViewById(R.id.SavedSearchEmailAlerts);
        ToggleButton revealed = settings.findViewById(R.id.contact_revealed);
        // The saved-search toggle is on at the server, so it turning checked marks the moment the
        // settings have loaded.
        waitFor("settings", saved::isChecked);
        assertFalse(revealed.isChecked());
        assertTrue(((ToggleButton) settings.findViewById(R.id.view_viewed)).isChecked());
        // An unchecked toggle shows its Arabic off label.
        assertEquals("إيقاف", revealed.getText().toString());

        revealed.performClick();
        // The change is sent only when the screen is left through its back button.
        settings.findViewById(R.id.jobdetails_back).performClick();
        // held is the live object inside the server's state, so polling it sees the update as soon
        // as the server applies it.
        JsonObject held = server.state.userById(1).getAsJsonObject("notifications");
        waitFor("update", () -> held.get("cvContactsRevealed").getAsBoolean());
        assertTrue(held.get("jobSavedSearches").getAsBoolean());
        // The screen also writes a local copy to an app file named "11", which the test waits for.
        waitFor("saved copy", () -> settings.getFileStreamPath("11").exists());
        // loadFromFile with 11 reads that same file back into CvSession.preferences.
        CvSession.getInstance().loadFromFile(settings, 11); // as the screen reads it at start
        ActivityStats copy = CvSession.getInstance().preferences;
        assertTrue(copy.cvContactsRevealed && copy.jobSavedSearches && copy.cvViewed);

        // Reopening from the same Home checks that the screen shows the value now held by the
        // server.
        NotificationSetting again = clickAndLaunch(home, R.id.notification_settingArea, NotificationSetting.class);
        ToggleButton revealedAgain = again.findViewById(R.id.contact_revealed);
        waitFor("read back", revealedAgain::isChecked);
    }

    @Test
    public void unchangedSettingsSendNothingOnBack() {
        Home home = signInSeeker("seeker@example.com", "en");
        NotificationSetting settings = clickAndLaunch(home, R.id.notification_settingArea, NotificationSetting.class);
        waitFor("settings", ((ToggleButton) settings.findViewById(R.id.view_viewed))::isChecked);
        JsonObject held = server.state.userById(1).getAsJsonObject("notifications");
        held.addProperty("cvViewed", false); // changed elsewhere meanwhile: a post from this screen would undo it
        // Calls onBackPressed directly, which takes the same exit path as the back button.
        settings.onBackPressed();
        NotificationSetting again = clickAndLaunch(home, R.id.notification_settingArea, NotificationSetting.class);
        ToggleButton saved = again.findViewById(R.id.SavedSearchEmailAlerts);
        waitFor("read back", saved::isChecked); // requests run one after another: any post came first
        // The screen shows the server's false, so the first screen posted nothing that would have
        // overwritten it.
        assertFalse(((ToggleButton) again.findViewById(R.id.view_viewed)).isChecked());
        assertFalse(held.get("cvViewed").getAsBoolean());
    }

    // ---------------------------------------------------------------- job 5: push notifications

    private static Intent push(String message) {
        // The text travels in the "message" extra; a null message leaves the extra out, which
        // exercises the missing-text path.
        Intent i = new Intent(GCMBaseIntentService.ACTION_MESSAGE);
        return message == null ? i : i.putExtra("message", message);
    }

    /** Runs the push service as the GCM stand-in does and returns the notification it posted, or null. */
    private static Notification deliver(Intent push) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing earlier notifications means a null result below can only come from this push
        // posting nothing.
        nm.cancelAll();
        // startCommand(0, 1) runs onStartCommand with no flags and start id 1, as the system would
        // for a first start.
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1).get();
        waitFor("push handled", shadowOf(service)::isStoppedBySelf); // IntentService stops itself after onHandleIntent
        // Looked up by the fixed id the service posts under; the result is null when nothing was
        // posted with it.
        return shadowOf(nm).getNotification(1234560);
    }

    private static String target(Notification n) {
        // Reads the intent saved inside the notification's PendingIntent and returns the class
        // name of the activity it targets.
        return shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void pushPostsANotificationThatOpensTheScreenItNames() {
        // A text about a saved job alert routes to JobAlerts.
        Notification n = deliver(push("You have a new Saved Job Alert: 3 new jobs"));
        assertEquals("You have a new Saved Job Alert: 3 new jobs", n.tickerText.toString());
        assertEquals(JobAlerts.class.getName(), target(n));
        assertTrue(shadowOf(n.contentIntent).isActivityIntent());
        // FLAG_AUTO_CANCEL makes the notification disappear once it is tapped.
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    @Test
    public void pushRoutesByPhraseInOrderAndIgnoresMissingText() {
        // This text mentions both a recommended job alert and a CV, yet it opens JobsList, so the
        // recommended-alert phrase is checked before the CV phrase.
        Notification rec = deliver(push("Recommended job alert (also your CV)"));
        assertEquals(JobsList.class.getName(), target(rec));
        // The intent carries request_code 1 and the GET method, so JobsList can load the
        // recommended list on its own.
        assertEquals(1, shadowOf(rec.contentIntent).getSavedIntent().getIntExtra("request_code", 0));
        assertEquals("GET", shadowOf(rec.contentIntent).getSavedIntent().getStringExtra("HTTP_METHOD"));
        JobsList jobs = launch(JobsList.class, shadowOf(rec.contentIntent).getSavedIntent());
        // Launching the saved intent as it is shows that it holds everything JobsList needs to
        // fetch results.
        waitFor("recommended jobs", () -> !jobs.jobs.isEmpty());
        assertEquals("23 results found", text(jobs, R.id.title));
        ((ListView) jobs.findViewById(R.id.listview)).getChildAt(0).performClick();
        assertEquals(22, nextStarted(jobs).getIntExtra("JobId", 0)); // the newest job
        // A text naming only the CV opens MyCVs, and any other text falls back to Home.
        assertEquals(MyCVs.class.getName(), target(deliver(push("An employer viewed YOUR CV"))));
        assertEquals(Home.class.getName(), target(deliver(push("Welcome back"))));
        // With no message extra, no notification is posted at all.
        assertNull(deliver(push(null)));
    }

    @Test
    public void registrationIdIsKeptAndEmployerLoginSendsIt() {
        // A registration intent carrying the id, as GCM delivers it to the service.
        Intent reg = new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra("registration_id", "reg-42");
        Robolectric.buildService(GCMIntentService.class, reg).create().startCommand(0, 1);
        Context app = RuntimeEnvironment.getApplication();
        // The service keeps the id in the "GCM" shared preferences under registrationId; the test
        // waits because saving may finish after startCommand returns.
        waitFor("registration", () -> "reg-42".equals(app.getSharedPreferences("GCM", 0).getString("registrationId", "")));
        // GCMRegistrar must read back the same stored id.
        assertEquals("reg-42", GCMRegistrar.getRegistrationId(app));

        EmpLogin login = launch(EmpLogin.class, intent(EmpLogin.class));
        submitEmployerLogin(login, "employer@example.com", "Passw0rd!");
        // Employer sign-in sends the stored id, and the server records it on user 10.
        waitFor("employer sign-in", () -> server.state.userById(10).has("androidRegistrationId"));
        assertEquals("reg-42", server.state.userById(10).get("androidRegistrationId").getAsString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()); // id known: no new registration
    }
}
