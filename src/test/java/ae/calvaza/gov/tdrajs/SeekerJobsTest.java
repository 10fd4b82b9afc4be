/*
 * Drives the job seeker's screens end to end under Robolectric against the portal test server that
 * PortalTest provides. Each test clicks a view, then launches the next screen from the intent the
 * click started (nextStarted plus launch), since Robolectric does not start activities itself.
 * waitFor polls until the server's reply has changed the views, and the record helper reads what
 * the server stored. Results from a started screen are handed back by hand through receiveResult.
 * Several tests point HttpRequestTask.baseUrl at an "offline/" prefix so that requests fail, and
 * restore it where a later request must succeed.
 */
package ae.calvaza.gov.tdrajs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ae.calvaza.gov.tdrajs.activities.LoginWebView;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.network.HttpRequestTask;
import ae.calvaza.gov.tdrajs.screens.AppliedJobDetail;
import ae.calvaza.gov.tdrajs.screens.Home;
import ae.calvaza.gov.tdrajs.screens.JobAlerts;
import ae.calvaza.gov.tdrajs.screens.JobApplication;
import ae.calvaza.gov.tdrajs.screens.JobDetail;
import ae.calvaza.gov.tdrajs.screens.JobSearch;
import ae.calvaza.gov.tdrajs.screens.JobsList;
import ae.calvaza.gov.tdrajs.screens.MyCVs;
import ae.calvaza.gov.tdrajs.screens.MyStats;
import ae.calvaza.gov.tdrajs.screens.Questionnaire;
import ae.calvaza.gov.tdrajs.screens.RecentSearches;
import ae.calvaza.gov.tdrajs.util.ArabicTextShaper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Job seeker: search, recent searches, job detail, apply, questionnaire, applications, alerts, stats. */
public class SeekerJobsTest extends PortalTest {

    /** A finger tap: touch events, so a disabled view does not click. */
    private static void tap(View v) {
        // The down and up share one time base 10 ms apart, so the view sees a short press at
        // (1,1), inside any view with a nonzero size, and reacts only if it is enabled.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        // A view posts its click to the main looper on the up event, so the looper must be idled
        // before the click's effects can be checked.
        ShadowLooper.idleMainLooper();
    }

    /**
     * An upward swipe sent to the whole activity: down at y 400, moves at 300 and 200, up at 100,
     * 20 ms apart, so the screen's own gesture handling decides what happens.
     */
    private static void flingUp(Activity a) {
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, actions[i], 100, 400 - 100 * i, 0));
    }

    /** Home's job search tile, then the keyword typed and the search area tapped. */
    private static JobSearch jobSearch(Activity home, String keyword) {
        // The tile click only records a started intent; launch then builds JobSearch from it, as
        // the system would.
        home.findViewById(R.id.job_searchArea).performClick();
        JobSearch search = launch(JobSearch.class, nextStarted(home));
        ((EditText) search.findViewById(R.id.find_job_text)).setText(keyword);
        // Goes through tap rather than performClick, so the empty-keyword test sees what a real
        // touch does.
        tap(search.findViewById(R.id.search_area));
        return search;
    }

    /** The JobsList `from` started, once its first page (or its empty view) is shown. */
    private static JobsList results(Activity from) {
        JobsList list = launch(JobsList.class, nextStarted(from));
        // The wait ends on either outcome, rows arrived or the empty view with id diplayMessage
        // was added, so both matching and no-match searches can use this helper.
        waitFor("search results", () -> !list.jobs.isEmpty() || list.findViewById(R.id.diplayMessage) != null);
        return list;
    }

    /** JobDetail as a JobsList row opens it, once the job's detail rows and the user's CVs are in. */
    private static JobDetail detail(int jobId) {
        JobDetail d = launch(JobDetail.class, intent(JobDetail.class).putExtra("JobId", jobId));
        // Signed out, the CV clause is true at once, so only the detail rows matter; signed in, it
        // also waits for CvSession's CV list, so apply tests start with the user's CVs already
        // known.
        waitFor("job detail", () -> ((ViewGroup) d.findViewById(R.id.job_detail_container)).getChildCount() > 0
                && (!Home.getLoggedIn() || !CvSession.getInstance().cvs.isEmpty()));
        return d;
    }

    private static String html(Activity a, int webViewId) {
        // The shadow keeps only the last loadDataWithBaseURL call; before any load it is null and
        // "" is returned, so contains checks inside waitFor stay false instead of throwing.
        ShadowWebView.LoadDataWithBaseURL load = Shadows.shadowOf((WebView) a.findViewById(webViewId)).getLastLoadDataWithBaseURL();
        return load == null ? "" : load.data;
    }

    /**
     * Returns the first object in the named server list whose userId and jobID both match, or
     * null, so callers can read a stored field or assert that nothing was stored.
     */
    private JsonObject record(String list, int userId, int jobId) {
        for (JsonElement e : server.state.list(list)) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("userId").getAsInt() == userId && o.get("jobID").getAsInt() == jobId) return o;
        }
        return null;
    }

    // 1. Search jobs
    @Test
    public void searchShowsTheCountAndPagesThroughAllResults() throws Exception {
        // 23 matches in pages of 10 come in three requests: 10, then 20, then 23 (10 + 10 + 3).
        JobsList list = results(jobSearch(launchLauncher(), "hiring"));
        ListView rows = list.findViewById(R.id.listview);
        assertEquals("23 results found", text(list, R.id.title));
        assertEquals(10, list.jobs.size());
        assertEquals(list.jobs.get(0).jobTitle, text(rows.getChildAt(0), R.id.jobTitle));
        // For these jobs the region-and-company line shows "JB" followed by the job's ID.
        assertEquals("JB" + list.jobs.get(0).jobID, text(rows.getChildAt(0), R.id.jobRegionAndCompany));

        // Selecting row 9 of the first 10 brings the end of the list into view, which triggers the
        // next page.
        rows.setSelection(9); // scrolling near the end fetches the next page
        waitFor("page 2", () -> list.jobs.size() == 20);
        // The footer counts in getCount, so the last position builds the footer view, holding the
        // load-more text.
        TextView loadMore = rows.getAdapter().getView(rows.getCount() - 1, null, rows).findViewById(R.id.footerTextView);
        assertEquals("Load more", loadMore.getText().toString());
        loadMore.performClick();
        waitFor("page 3", () -> list.jobs.size() == 23);
        // After the short third page the footer is removed, as no page is left to fetch.
        assertEquals(0, rows.getFooterViewsCount());
    }

    @Test
    public void aNextPageThatFailedIsAskedForAgainByTheFooter() throws Exception {
        JobsList list = results(jobSearch(launchLauncher(), "hiring"));
        ListView rows = list.findViewById(R.id.listview);
        View footer = rows.getAdapter().getView(rows.getCount() - 1, null, rows);
        // Requests under this prefix do not reach the portal's real paths, so the page-2 request
        // fails.
        HttpRequestTask.baseUrl = server.baseUrl() + "offline/"; // the portal cannot be reached for a moment
        footer.findViewById(R.id.footerTextView).performClick();
        // The footer's progress bar hiding marks the end of the request; the list must still hold
        // only the first 10 jobs.
        waitFor("page 2 to fail", () -> ((ProgressBar) footer.findViewById(R.id.progressMoreJobs)).getVisibility() != View.VISIBLE);
        assertEquals(10, list.jobs.size());

        // With the portal back, the same footer click must ask for page 2 again rather than skip
        // it.
        HttpRequestTask.baseUrl = server.baseUrl();
        footer.findViewById(R.id.footerTextView).performClick();
        waitFor("page 2", () -> list.jobs.size() == 20);
    }

    @Test
    public void anEmptyKeywordDoesNotSearchAndNoMatchShowsTheEmptyView() throws Exception {
        JobSearch search = jobSearch(launchLauncher(), "");
        // An empty keyword must start no results screen.
        assertNull(nextStarted(search));
        ((EditText) search.findViewById(R.id.find_job_text)).setText("zzzz");
        tap(search.findViewById(R.id.search_area));
        // "zzzz" matches nothing, so results returns as soon as the empty view exists.
        JobsList none = results(search);
        assertEquals(none.getString(R.string.msg_noJobToDisplay), text(none, R.id.diplayMessage));
        assertTrue(none.jobs.isEmpty());
    }

    // 2. Recent searches
    @Test
    public void aSearchMadeIsListedInRecentSearchesReopensAndClears() throws Exception {
        JobSearch search = jobSearch(launchLauncher(), "engineer");
        results(search);
        // The swipe on the search screen is what opens the recent-searches list.
        flingUp(search);
        Intent recentIntent = nextStarted(search);
        RecentSearches recent = launch(RecentSearches.class, recentIntent);
        View row = ((ListView) recent.findViewById(R.id.listview)).getChildAt(0);
        assertEquals("engineer", text(row, R.id.searchDetail));
        // The row keeps both the keyword and the count of results found for it.
        assertEquals("3 results", text(row, R.id.searchResults));

        // The row click only sets a result on RecentSearches; the next step delivers it, which
        // reruns that search from the search screen.
        row.performClick();
        Shadows.shadowOf(search).receiveResult(recentIntent, Shadows.shadowOf(recent).getResultCode(),
                Shadows.shadowOf(recent).getResultIntent());
        assertEquals(3, results(search).jobs.size());
        assertEquals(1, CvSession.getInstance().recentSearches.size()); // a search reopened is not listed twice

        flingUp(search);
        RecentSearches again = launch(RecentSearches.class, nextStarted(search));
        // Clearing replaces the list with the empty message and empties the shared CvSession
        // history as well.
        again.findViewById(R.id.btn_clearHistory).performClick();
        assertEquals(again.getString(R.string.txt_no_recent_searches), text(again, R.id.diplayMessage));
        assertTrue(CvSession.getInstance().recentSearches.isEmpty());
    }

    // 3. Job detail (in Arabic, with the translate button)
    @Test
    public void aRowOpensTheJobDetailAndArabicTranslatesItsDescription() throws Exception {
        Activity home = launchLauncher();
        // The language button switches the app to Arabic before the search.
        home.findViewById(R.id.imgLang).performClick();
        JobsList list = results(jobSearch(home, "android"));
        ((ListView) list.findViewById(R.id.listview)).getChildAt(0).performClick();
        // The tapped row's intent opens JobDetail for that job, here job 2.
        JobDetail d = launch(JobDetail.class, nextStarted(list));
        waitFor("job detail", () -> ((ViewGroup) d.findViewById(R.id.job_detail_container)).getChildCount() > 0);
        assertEquals("Android Developer", text(d, R.id.jobTitle));
        assertEquals("JB2", text(d, R.id.jobRegionAndCompany));
        assertTrue(html(d, R.id.jobDescription).contains("<b>Android Developer</b>"));
        assertTrue(html(d, R.id.jobSkils).contains("<li>Kotlin</li>"));
        assertEquals("Bachelor's degree in Computer Science", text(d, R.id.education));
        LinearLayout details = d.findViewById(R.id.job_detail_container);
        LinearLayout firstRow = (LinearLayout) details.getChildAt(0); // right to left: value, then name
        assertEquals("Information Technology", ((TextView) firstRow.getChildAt(0)).getText().toString());
        assertEquals("Industry: ", ((TextView) firstRow.getChildAt(1)).getText().toString());
        // The detail container holds two children for each of the five detail fields.
        assertEquals(2 * 5, details.getChildCount());
        assertEquals(2 * 3, ((ViewGroup) d.findViewById(R.id.preferrd_candidates_container)).getChildCount()); // empty value skipped
        // The logo loads on its own request, so its view is only waited for after the text rows.
        waitFor("company logo", () -> d.findViewById(R.id.companyImageUrl).getVisibility() == View.VISIBLE);

        TextView translate = d.findViewById(R.id.description_translate);
        // The first click loads the translated description, aligned right, and relabels the
        // button.
        translate.performClick();
        waitFor("translation", () -> html(d, R.id.jobDescription).contains("مطور أندرويد"));
        assertTrue(html(d, R.id.jobDescription).contains("text-align:right"));
        // In Arabic the screen shows shaped text, so the expected label is shaped the same way
        // before comparing.
        assertEquals(ArabicTextShaper.shapeArabic(d.getString(R.string.view_original)).toString(), translate.getText().toString());
        // The second click restores the original description and the original label.
        translate.performClick();
        waitFor("original", () -> html(d, R.id.jobDescription).contains("<b>Android Developer</b>"));
        assertEquals(ArabicTextShaper.shapeArabic(d.getString(R.string.translate)).toString(), translate.getText().toString());
    }

    // 4. Apply with one CV
    @Test
    public void applyingWithOneCvRecordsTheApplicationOnce() throws Exception {
        // signInSeeker returns the Home screen it ends on, which is used later to open the
        // applications list.
        Home home = signInSeeker("fatima.m@example.com");
        JobDetail d = detail(2);
        d.findViewById(R.id.btn_applyjob).performClick();
        d.findViewById(R.id.btn_applyjob).performClick(); // a second tap before the reply posts nothing
        waitForToast("Job applied successfully");
        // The stored application for user 3 and job 2 records the CV that was used.
        assertEquals(3, record("applications", 3, 2).get("cvID").getAsInt());

        d.findViewById(R.id.btn_applyjob).performClick();
        // Once applied, a further tap answers at once with a toast, with no request to wait for.
        assertEquals(d.getString(R.string.msg_jobAlreadyApplied), ShadowToast.getTextOfLatestToast());

        home.findViewById(R.id.job_applicationArea).performClick();
        JobApplication apps = launch(JobApplication.class, nextStarted(home));
        ListView rows = apps.findViewById(R.id.job_application_list);
        // Two rows: the user's earlier application and the new one, shown second.
        waitFor("applications", () -> rows.getChildCount() == 2);
        assertEquals("Android Developer", text(rows.getChildAt(1), R.id.alertName));
        for (Dialog shown : ShadowDialog.getShownDialogs()) { // the second tap posted no second apply
            TextView message = shown.findViewById(android.R.id.message);
            assertFalse(message != null && message.getText().toString().equals("already applied"));
        }
    }

    @Test
    public void applyAndTranslateBeforeTheJobHasLoadedDoNothing() throws Exception {
        signInSeeker("fatima.m@example.com", "ar");
        // Set before launch, so the job's details never arrive.
        HttpRequestTask.baseUrl = server.baseUrl() + "offline/"; // the job's details do not come
        JobDetail d = launch(JobDetail.class, intent(JobDetail.class).putExtra("JobId", 2));
        d.findViewById(R.id.btn_applyjob).performClick();
        d.findViewById(R.id.description_translate).performClick();
        // With no details loaded, apply starts no screen and translate changes nothing, and the
        // screen stays open.
        assertNull(nextStarted(d));
        assertFalse(d.isFinishing());
    }

    @Test
    public void severalCvsGoThroughThePickerAndAnExternalJobAsksFirst() throws Exception {
        signInSeeker("seeker@example.com");
        JobDetail d = detail(3);
        // With more than one CV, apply opens MyCVs as a picker instead of posting at once.
        d.findViewById(R.id.btn_applyjob).performClick();
        Intent pick = nextStarted(d);
        // The picker intent carries request_code 17, which the test pins.
        assertEquals(17, pick.getIntExtra("request_code", 0));
        MyCVs picker = launch(MyCVs.class, pick);
        ListView cvs = picker.findViewById(R.id.cv_list);
        waitFor("CV rows", () -> cvs.getChildCount() == 2);
        // Picking the second CV finishes the picker with that CV as its result.
        cvs.getChildAt(1).performClick();
        assertTrue(picker.isFinishing());
        // The picker's result is handed back by hand; JobDetail then posts the application with
        // the chosen CV.
        Shadows.shadowOf(d).receiveResult(pick, Shadows.shadowOf(picker).getResultCode(), Shadows.shadowOf(picker).getResultIntent());
        waitForToast("Job applied successfully");
        // User 1's application for job 3 stores the CV chosen in the picker.
        assertEquals(2, record("applications", 1, 3).get("cvID").getAsInt());

        // Job 18 is an external job: apply asks for confirmation before doing anything.
        JobDetail external = detail(18);
        external.findViewById(R.id.btn_applyjob).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(external.getString(R.string.msg_jobExternalJob),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Confirming posts its work to the looper, so the looper is idled before the browser
        // intent is read.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent browser = nextStarted(external);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://careers.desertbloom.example/jobs/18", browser.getDataString());
        // An external job opens the job's own page and records no application on the portal.
        assertNull(record("applications", 1, 18));
    }

    // 5. Questionnaire
    @Test
    public void questionnaireAnswersAreSentAndTheApplyContinues() throws Exception {
        signInSeeker("fatima.m@example.com");
        JobDetail d = detail(1);
        // Job 1 has a questionnaire, so apply opens it first instead of posting.
        d.findViewById(R.id.btn_applyjob).performClick();
        Intent ask = nextStarted(d);
        Questionnaire q = launch(Questionnaire.class, ask);
        ViewGroup form = q.findViewById(R.id.questionnaire_layout);
        // One block per question; in each block child 1 holds the answer controls.
        waitFor("questions", () -> form.getChildCount() == 3);
        ViewGroup radios = (ViewGroup) ((ViewGroup) form.getChildAt(0)).getChildAt(1);
        ViewGroup boxes = (ViewGroup) ((ViewGroup) form.getChildAt(1)).getChildAt(1);
        assertEquals("2 to 5 years", ((TextView) radios.getChildAt(1)).getText().toString());
        // The second radio option, "2 to 5 years", plus the first and third check boxes are
        // chosen.
        radios.getChildAt(1).performClick();
        boxes.getChildAt(0).performClick();
        boxes.getChildAt(2).performClick();
        ((EditText) ((ViewGroup) form.getChildAt(2)).getChildAt(1)).setText("A friendly team");
        q.findViewById(R.id.editSavebtn).performClick();
        waitFor("submit", q::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(q).getResultCode());
        // The answers go in question order: the radio sends one option id (2), the boxes an array
        // of option ids (4 and 6), the text field its string.
        assertEquals("[{\"questionId\":1,\"answer\":2},{\"questionId\":2,\"answer\":[4,6]},{\"questionId\":3,\"answer\":\"A friendly team\"}]",
                record("questionnaireAnswers", 3, 1).get("answers").toString());

        // The questionnaire's OK resumes the apply, with no data needed.
        Shadows.shadowOf(d).receiveResult(ask, Activity.RESULT_OK, null);
        waitForToast("Job applied successfully");
        assertNotNull(record("applications", 3, 1));
        assertNull(nextStarted(d)); // the questionnaire answered before the apply is not asked again
    }

    @Test
    public void aFailedSubmitSaysSoAndStays() throws Exception {
        // Launched signed out, directly with the job's id as the "jobId" extra.
        Questionnaire q = launch(Questionnaire.class, intent(Questionnaire.class).putExtra("jobId", 14));
        ViewGroup form = q.findViewById(R.id.questionnaire_layout);
        waitFor("questions", () -> form.getChildCount() == 2);
        q.findViewById(R.id.editSavebtn).performClick(); // signed out: the portal refuses
        waitForToast("Couldn't submit Questionnaire");
        assertFalse(q.isFinishing());
        // After a refused submit the screen stays open and starts the login web view.
        assertEquals(LoginWebView.class.getName(), nextStarted(q).getComponent().getClassName());
    }

    @Test
    public void saveBeforeTheQuestionsHaveComeSendsNothing() throws Exception {
        // The questions never arrive, so the form stays empty.
        HttpRequestTask.baseUrl = server.baseUrl() + "offline/"; // the questions do not come
        Questionnaire q = launch(Questionnaire.class, intent(Questionnaire.class).putExtra("jobId", 14));
        // Saving with no questions neither submits nor closes the screen.
        q.findViewById(R.id.editSavebtn).performClick();
        assertFalse(q.isFinishing());
        assertEquals(0, ((ViewGroup) q.findViewById(R.id.questionnaire_layout)).getChildCount());
    }

    // 6. My applications
    @Test
    public void applicationsListByTabOpenTheirDetailAndWithdraw() throws Exception {
        Home home = signInSeeker("seeker@example.com");
        home.findViewById(R.id.job_applicationArea).performClick();
        // The controller is kept so the list can later be paused and resumed, as happens when
        // another screen covers it.
        ActivityController<JobApplication> screen = Robolectric.buildActivity(JobApplication.class, nextStarted(home)).setup();
        JobApplication apps = screen.get();
        ListView rows = apps.findViewById(R.id.job_application_list);
        waitFor("applications", () -> rows.getChildCount() == 2);
        assertEquals("Senior Java Developer", text(rows.getChildAt(0), R.id.alertName));
        assertEquals("Calvaza Trading - United Arab Emirates", text(rows.getChildAt(0), R.id.searchKey));
        assertEquals("2025-06-11", text(rows.getChildAt(0), R.id.lastRunDate));
        // The expired tab reloads the list with only the expired application.
        apps.findViewById(R.id.btn_expirejob).performClick();
        waitFor("expired tab", () -> rows.getChildCount() == 1);
        assertEquals("Security Guard", text(rows.getChildAt(0), R.id.alertName));
        apps.findViewById(R.id.btn_activejob).performClick();
        waitFor("active tab", () -> rows.getChildCount() == 2);

        rows.getChildAt(0).performClick();
        AppliedJobDetail job = launch(AppliedJobDetail.class, nextStarted(apps));
        assertEquals("2025-06-10", text(job, R.id.job_posted_date));
        assertEquals("2025-06-11", text(job, R.id.job_applied_date));
        assertEquals("1", text(job, R.id.job_other_app_count));
        assertEquals("1", text(job, R.id.job_viewed_app));
        // Visible because the employer viewed this application; the unviewed case is checked at
        // the end.
        assertEquals(View.VISIBLE, job.findViewById(R.id.job_is_app_viewed_img).getVisibility());
        // The relevance image is matched by the drawable resource it was created from.
        assertEquals(R.drawable.progress_5, Shadows.shadowOf(((ImageView) job.findViewById(R.id.job_cv_rel_prog)).getDrawable()).getCreatedFromResId());
        job.onConfigurationChanged(job.getResources().getConfiguration()); // a handled rotation builds the screen again
        assertEquals("2025-06-10", text(job, R.id.job_posted_date));

        // The list is paused while the detail screen is on top; withdrawing then finishes the
        // detail screen.
        screen.pause();
        job.findViewById(R.id.btnUnApply).performClick();
        waitFor("withdrawn", job::isFinishing);
        assertNull(record("applications", 1, 1));
        // Resuming the list reloads it without the withdrawn job, leaving one row.
        screen.resume();
        waitFor("row removed", () -> rows.getChildCount() == 1);
        rows.getChildAt(0).performClick();
        AppliedJobDetail unseen = launch(AppliedJobDetail.class, nextStarted(apps));
        // An application not yet viewed shows "Not Yet" and hides the viewed image entirely.
        assertEquals("Not Yet", text(unseen, R.id.job_is_app_viewed));
        assertEquals(View.GONE, unseen.findViewById(R.id.job_is_app_viewed_img).getVisibility());
    }

    // 7. Job alerts
    @Test
    public void jobAlertsListTheUsersAlertsAndOpenTheirResults() throws Exception {
        signInSeeker("seeker@example.com");
        // Changed on the server before the screen loads, so the list reads the new date.
        serverEntry("alerts", "alertID", 2).addProperty("lastRunDate", "2099-01-01"); // no new results since
        JobAlerts alerts = launch(JobAlerts.class, intent(JobAlerts.class)); // as the "saved job alert" push opens it
        ListView rows = alerts.findViewById(R.id.job_alert_list);
        waitFor("alerts", () -> rows.getChildCount() == 2);
        assertEquals(alerts.getString(R.string.jobs_alerts), text(alerts, R.id.title));
        View first = rows.getChildAt(0);
        assertEquals("Java jobs in the UAE", text(first, R.id.alertName));
        assertEquals("java", text(first, R.id.searchKey));
        assertEquals("2025-06-09", text(first, R.id.lastRunDate));
        assertEquals("2", text(first, R.id.newResults));
        View second = rows.getAdapter().getView(1, null, rows);
        // No new results hides the count but keeps its space, as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, second.findViewById(R.id.newResults).getVisibility());
        // Reusing the second row for the first alert must make the count visible again, so the
        // adapter sets the visibility both ways.
        View recycled = rows.getAdapter().getView(0, second, rows); // the row scrolled out takes the first alert
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.newResults).getVisibility());

        // An alert's row runs that alert's saved search, limited to its region.
        first.performClick();
        JobsList list = results(alerts);
        assertEquals(3, list.jobs.size());
        for (int i = 0; i < 3; i++) assertEquals("United Arab Emirates", list.jobs.get(i).region);
        // Searches opened from an alert are not added to recent searches.
        assertTrue(CvSession.getInstance().recentSearches.isEmpty());
    }

    @Test
    public void noAlertsShowsTheDefaultTextInArabic() throws Exception {
        // A user with no alerts, switched to Arabic before the screen opens.
        signInSeeker("newbie@example.com").findViewById(R.id.imgLang).performClick();
        JobAlerts alerts = launch(JobAlerts.class, intent(JobAlerts.class));
        waitFor("empty view", () -> alerts.findViewById(R.id.diplayMessage) != null);
        assertEquals(ArabicTextShaper.shapeArabic(alerts.getString(R.string.default_txt_job_alerts)).toString(),
                text(alerts, R.id.diplayMessage));
        // (?s) lets the class match across line breaks, so this only requires one character from
        // that code-point range somewhere in the message.
        assertTrue(text(alerts, R.id.diplayMessage).matches("(?s).*[\\uFE70-\\uFEFF].*"));
    }

    // 8. My stats
    @Test
    public void myStatsSumsOverTheUsersCvs() throws Exception {
        signInSeeker("seeker@example.com");
        MyStats stats = launch(MyStats.class, intent(MyStats.class));
        // Waits for the viewed count, summed over the user's CVs; the other two values come in the
        // same reply.
        waitFor("stats", () -> text(stats, R.id.numberoftimesCVviewed).equals("17"));
        assertEquals("69", text(stats, R.id.numberoftimesCVsearched));
        // The search ratio is checked as the exact string the screen shows.
        assertEquals("0.45", text(stats, R.id.cvsearch_ratio));
    }
}
