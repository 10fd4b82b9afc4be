/*
 * Robolectric tests drive the employer screens against a server whose state the tests read and
 * edit directly through server.state. Each test signs in, launches activities, clicks views and
 * polls with waitFor until asynchronous loads land, then asserts on visible text, toasts, dialogs
 * and the stored jobs, applications and users. applicants reaches a job's stage screen through
 * JobDetail, dropOnStage replays a drag onto a stage row, stageCounts polls the shown counts, and
 * application finds a stored application. Static fields on StatusListingDragDrop and the country
 * cache on CvSession outlive a test, so they are reset before each one.
 */
package ae.calvaza.gov.tdrajs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.DragEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import ae.calvaza.gov.tdrajs.employer.*;
import ae.calvaza.gov.tdrajs.employer.choice.JobSummary;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.util.ArabicTextShaper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** The employer's jobs: home, my jobs, job detail, applicants, older lists, moving CVs, posting a job, profile. */
public class EmployerTest extends PortalTest {

    @Before
    public void clearEmployerScreensState() {
        StatusListingDragDrop.cvs.clear(); // static: outlives the screen
        // Also static, so a multiple-mode test that leaves it true would carry the mode into the
        // next test's applicants screen.
        StatusListingDragDrop.multipleCvMode = false;
        CvSession.getInstance().countryList = null; // countries cached in an earlier test's language
    }

    /**
     * Idles the main looper so posted UI updates are applied, then joins every visible text under
     * the decor view with " | ". Assertions search the result for runs such as "CV Inbox | 2 |
     * Shortlisted | 0", so the order of views in the layout matters.
     */
    private static String shows(Activity a) {
        ShadowLooper.idleMainLooper();
        return String.join(" | ", visibleTexts(a.getWindow().getDecorView()));
    }

    /**
     * Scans the server's applications for the first one with this job and CV. It returns the
     * stored object itself, so later reads see the server's changes, and null when no such pair
     * exists, which the move test uses to prove an application left a job.
     */
    private JsonObject application(int jobId, int cvId) {
        for (JsonElement e : server.state.list("applications")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("jobID").getAsInt() == jobId && a.get("cvID").getAsInt() == cvId) return a;
        }
        return null;
    }

    /**
     * Signs in in English, opens JobDetail with the job id as a string extra, taps the status
     * button to reach the stage screen and waits until the static CV list holds entries. A job
     * with no applicants in its first stage would never satisfy that wait.
     */
    private StatusListingDragDrop applicants(int jobId) throws Exception {
        signInEmployer(false);
        JobDetail detail = launch(JobDetail.class, intent(JobDetail.class).putExtra("job_id", String.valueOf(jobId)));
        StatusListingDragDrop screen = clickAndLaunch(detail, R.id.btnStatus, StatusListingDragDrop.class);
        waitFor("the CV inbox", () -> StatusListingDragDrop.cvs.size() > 0);
        return screen;
    }

    /** Drops the drag in progress on stage row `row` as the platform delivers it, and confirms. */
    private static void dropOnStage(ListView stages, int row) {
        // The row sees the start before the drop, in the order a real drag delivers them.
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP}) {
            // DragEvent has no public constructor; the object is built by reflection and only its
            // private action is set, so clip data and coordinates stay at their defaults.
            DragEvent event = ReflectionHelpers.callConstructor(DragEvent.class);
            ReflectionHelpers.setField(event, "mAction", action);
            // getChildAt counts laid-out rows, so row matches the adapter position only while the
            // stage list is not scrolled.
            stages.getChildAt(row).dispatchDragEvent(event);
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Builds a condition for waitFor: true only when each of the first counts.length stage rows is
     * laid out and shows exactly the given count, in order. Rows beyond the given counts are not
     * checked, so stageCounts(stages, "1", "1") passes whatever the third row says.
     */
    private static BooleanSupplier stageCounts(ListView stages, String... counts) {
        return () -> {
            for (int i = 0; i < counts.length; i++) {
                // A row not yet laid out yields false rather than an exception, so the poll simply
                // tries again.
                if (stages.getChildAt(i) == null || !counts[i].equals(text(stages.getChildAt(i), R.id.status_count))) return false;
            }
            return true;
        };
    }

    // 1. Employer home

    @Test
    public void employerHomeTilesOpenTheirSectionsInArabic() throws Exception {
        // The true argument signs in with the Arabic interface.
        EmpHome home = signInEmployer(true);
        // tiles and screens are parallel: the tile at index i must start the screen at index i.
        int[] tiles = {R.id.cv_searchArea, R.id.saved_cv_searchesArea, R.id.cv_folderArea, R.id.persnal_infoArea, R.id.my_jobsArea};
        Class<?>[] screens = {SearchCv.class, SavedSearches.class, FolderMainActivity.class, ViewProfile.class, MyJobsTabs.class};
        // Stops one short of the end: the last tile, My Jobs, is launched in full below so its
        // contents can be checked, while the others only check the class the started intent names.
        for (int i = 0; i < tiles.length - 1; i++) {
            home.findViewById(tiles[i]).performClick();
            assertEquals(screens[i].getName(), nextStarted(home).getComponent().getClassName());
        }
        MyJobsTabs myJobs = clickAndLaunch(home, R.id.my_jobsArea, MyJobsTabs.class);
        ExpandableListView list = myJobs.findViewById(R.id.lvExp);
        // One child in group 1, the shared jobs, shows the list has finished loading.
        waitFor("my jobs", () -> list.getExpandableListAdapter().getChildrenCount(1) == 1);
        // Passing the text as the message prints the whole screen if the Arabic headings and
        // counts, 9 own jobs and 1 shared, are not found.
        assertTrue(shows(myJobs), shows(myJobs).contains("وظائفي | 9 | الوظائف المشتركة | 1"));
    }

    // 2. My jobs

    @Test
    public void myJobsShowsOwnAndSharedJobsAndOpensTheEmployerJobDetail() throws Exception {
        EmpHome home = signInEmployer(false);
        MyJobsTabs myJobs = clickAndLaunch(home, R.id.my_jobsArea, MyJobsTabs.class);
        ExpandableListView list = myJobs.findViewById(R.id.lvExp);
        // Group 0 holds the employer's own nine jobs and group 1 the single shared job; both must
        // be loaded before expanding.
        waitFor("both folders", () -> list.getExpandableListAdapter().getChildrenCount(0) == 9
                && list.getExpandableListAdapter().getChildrenCount(1) == 1);
        // Expanding makes the own jobs' rows visible, so shows can read their titles and details.
        list.expandGroup(0);
        String shown = shows(myJobs);
        assertTrue(shown, shown.contains("My Jobs | 9 | Software Developer (.NET)"));
        assertTrue(shown, shown.contains("Senior Java Developer | Applicants: 2 | Status: active | Expires: 2030-12-31"));
        // Group 1 is still collapsed, so its child is read from the adapter rather than from the
        // screen.
        assertEquals("Logistics Coordinator", ((JobSummary) list.getExpandableListAdapter().getChild(1, 0)).getTitle());
        // Collapsing group 0 first keeps its nine jobs from sitting between the two headers, which
        // would make the tapped position an own job.
        list.collapseGroup(0);
        list.expandGroup(1);
        // Lets the list lay out the expanded group before its child view is fetched.
        ShadowLooper.idleMainLooper();
        list.performItemClick(list.getChildAt(2), 2, 0); // rows: My Jobs, Shared Jobs, its first job
        JobDetail detail = launchScreenStartedBy(myJobs, JobDetail.class);
        // Matching the title proves the detail screen loaded the shared job rather than one of the
        // own jobs.
        waitFor("the shared job", () -> "Logistics Coordinator".equals(text(detail.getWindow().getDecorView(), R.id.jobTitle)));
    }

    // 3. Job detail

    @Test
    public void jobDetailShowsTheJobAndActivatesItOnConfirmation() throws Exception {
        signInEmployer(false);
        // The job id travels as a string, "5", not as an int.
        JobDetail detail = launch(JobDetail.class, intent(JobDetail.class).putExtra("job_id", "5"));
        View root = detail.getWindow().getDecorView();
        // The heading and logo become visible only once the job's data is applied, so the text
        // checks below run after the load.
        waitFor("the job and its logo", () -> root.findViewById(R.id.description_heading).getVisibility() == View.VISIBLE
                && root.findViewById(R.id.companyImageUrl).getVisibility() == View.VISIBLE);
        assertEquals("HR Officer", text(root, R.id.jobTitle));
        assertEquals("JB5", text(root, R.id.jobRegionAndCompany));

        // The first confirmation is declined: the job must stay inactive on the server.
        root.findViewById(R.id.btnActivate).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs anything the negative answer queued before the stored status is checked.
        ShadowLooper.idleMainLooper();
        assertEquals("inactive", serverEntry("jobs", "jobID", 5).get("status").getAsString());
        root.findViewById(R.id.btnActivate).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("activation", () -> "Job is Activated".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("active", serverEntry("jobs", "jobID", 5).get("status").getAsString());
    }

    // 4. Applicants

    @Test
    public void applicantsShowStagesAndCountsAndADraggedCvMovesStage() throws Exception {
        // Job 1 starts with two CVs in its inbox and none in the other stages.
        StatusListingDragDrop screen = applicants(1);
        ListView stages = screen.findViewById(R.id.JobStatuslistview);
        ListView cvs = screen.findViewById(R.id.cv_list);
        String shown = shows(screen);
        assertTrue(shown, shown.contains("CV Inbox | 2 | Shortlisted | 0 | Technical test | 0"));
        // The first CV row's name, title, gender, age and a second applicant's name, with the
        // double space as the row renders it.
        assertTrue(shown, shown.contains("Rahul Menon | Java Developer | Male,  | 37 years old | Aisha Rahman"));

        // The long-click listener is called directly to start the drag on the first CV, which the
        // stored application shows is CV 4.
        cvs.getOnItemLongClickListener().onItemLongClick(cvs, cvs.getChildAt(0), 0, 0);
        // Row 1 is Shortlisted; the drop moves the dragged CV there after the dialog is confirmed.
        dropOnStage(stages, 1);
        waitFor("the counts to follow", stageCounts(stages, "1", "1"));
        assertEquals("CV moved to Shortlisted", ShadowToast.getTextOfLatestToast());
        // Stage id 1 is the Shortlisted row's stage, now stored on CV 4's application for job 1.
        assertEquals(1, application(1, 4).get("stageId").getAsInt());

        // Only CV 1 remains in the inbox once it reloads after the move.
        waitFor("the inbox to reload", () -> cvs.getChildCount() == 1);
        cvs.performItemClick(cvs.getChildAt(0), 0, 0);
        Intent cv = nextStarted(screen);
        assertEquals(CvDetail.class.getName(), cv.getComponent().getClassName());
        // Both ids reach CvDetail as string extras, the CV that remained and its job.
        assertEquals("1", cv.getStringExtra("cvid"));
        assertEquals("1", cv.getStringExtra("job_id"));
    }

    @Test
    public void inMultipleModeEveryCheckedCvMovesInOneDrop() throws Exception {
        JsonObject third = application(1, 4).deepCopy(); // a third applicant, listed last
        third.addProperty("cvID", 5);
        third.addProperty("appliedOn", "2020-01-01");
        // Added to the stored list before the screen opens, so the inbox holds three CVs.
        server.state.list("applications").add(third);
        StatusListingDragDrop screen = applicants(1);
        ListView stages = screen.findViewById(R.id.JobStatuslistview);
        ListView cvs = screen.findViewById(R.id.cv_list);
        // Switches the list into multiple mode, showing a checkbox per row; idling applies the
        // change before rows are read.
        screen.findViewById(R.id.multipleCv).performClick();
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 2; i++) cvs.getChildAt(i).findViewById(R.id.itemCheckBox).performClick();
        assertEquals("2 Cv's Selected", ShadowToast.getTextOfLatestToast());
        // The drag starts from a checked row, so the drop carries every checked CV, not just this
        // one.
        cvs.getOnItemLongClickListener().onItemLongClick(cvs, cvs.getChildAt(1), 1, 0);
        // Row 2 is Technical test.
        dropOnStage(stages, 2);
        waitFor("both CVs to move", stageCounts(stages, "1", "0", "2"));
        // Both checked rows were CVs 1 and 4, so CV 5 is the one left in the inbox.
        assertEquals(2, application(1, 1).get("stageId").getAsInt());
        assertEquals(2, application(1, 4).get("stageId").getAsInt());

        waitFor("the inbox to reload", () -> StatusListingDragDrop.cvs.size() == 1);
        screen.findViewById(R.id.multipleCv).performClick(); // the last drop's checks are gone
        ShadowLooper.idleMainLooper();
        cvs.getChildAt(0).findViewById(R.id.itemCheckBox).performClick();
        cvs.getOnItemLongClickListener().onItemLongClick(cvs, cvs.getChildAt(0), 0, 0);
        dropOnStage(stages, 1);
        // Inbox 0, Shortlisted 1, Technical test 2: only CV 5 moved, though the earlier drop had
        // checked two rows.
        waitFor("only the checked CV to move", stageCounts(stages, "0", "1", "2"));

        // Tapping a stage replaces the static CV list with that stage's CVs, here the two moved
        // earlier.
        stages.performItemClick(stages.getChildAt(2), 2, 0);
        waitFor("the technical test's CVs", () -> StatusListingDragDrop.cvs.size() == 2);
        screen.findViewById(R.id.multipleCv).performClick();
        ShadowLooper.idleMainLooper();
        cvs.getChildAt(1).findViewById(R.id.itemCheckBox).performClick(); // gone once another stage is tapped
        // Switching to Shortlisted loads its single CV; the check made under Technical test must
        // not travel with it.
        stages.performItemClick(stages.getChildAt(1), 1, 0);
        waitFor("the shortlisted CV", () -> StatusListingDragDrop.cvs.size() == 1);
        ShadowLooper.idleMainLooper();
        cvs.getChildAt(0).findViewById(R.id.itemCheckBox).performClick();
        cvs.getOnItemLongClickListener().onItemLongClick(cvs, cvs.getChildAt(0), 0, 0);
        dropOnStage(stages, 0);
        // Inbox 1, Shortlisted 0, Technical test still 2: the CV checked under the other stage did
        // not move.
        waitFor("only that stage's checked CV to move", stageCounts(stages, "1", "0", "2"));
    }

    @Test
    public void aStagePagesInItsCvsAsTheListScrolls() throws Exception {
        for (int n = 0; n < 10; n++) { // ten more applicants: 12 CVs in the inbox of JB1
            // Each copy clones CV 5 and CV 4's application, so every new CV is in job 1's inbox;
            // ids run from 100 to 109.
            JsonObject cv = serverEntry("cvs", "cvID", 5).deepCopy(), a = application(1, 4).deepCopy();
            cv.addProperty("cvID", 100 + n);
            a.addProperty("cvID", 100 + n);
            // n % 9 + 1 keeps the day between 1 and 9 so the date keeps two-digit form; n = 9
            // gives day 1 again, so dates repeat.
            a.addProperty("appliedOn", "2025-05-0" + (n % 9 + 1));
            server.state.list("cvs").add(cv);
            server.state.list("applications").add(a);
        }
        StatusListingDragDrop screen = applicants(1);
        ListView cvs = screen.findViewById(R.id.cv_list);
        // The first page holds 10 of the 12 CVs.
        assertEquals(10, StatusListingDragDrop.cvs.size());
        // Selecting the last loaded row asks for the next page, which brings the last two.
        cvs.setSelection(9);
        waitFor("the second page", () -> StatusListingDragDrop.cvs.size() == 12);
        cvs.setSelection(11);
        ShadowLooper.idleMainLooper();
        // Real time passes so a background request, if one were sent, could answer before the list
        // is checked again.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper(); // a part page ends the paging
        assertEquals(12, StatusListingDragDrop.cvs.size());
        // Twelve distinct ids show the second page did not repeat any CV of the first.
        assertEquals(12, StatusListingDragDrop.cvs.stream().map(CVList.CvItem::getCvId).distinct().count());

        ListView stages = screen.findViewById(R.id.JobStatuslistview);
        cvs.getOnItemLongClickListener().onItemLongClick(cvs, cvs.getChildAt(0), 0, 0);
        dropOnStage(stages, 1); // after a move the inbox pages from its start again
        // The inbox now holds 11 CVs, so its first page is 10 again.
        waitFor("the inbox's first page", () -> StatusListingDragDrop.cvs.size() == 10);
        cvs.setSelection(9);
        // The second page adds the single remaining CV.
        waitFor("the inbox's second page", () -> StatusListingDragDrop.cvs.size() == 11);
        stages.performItemClick(stages.getChildAt(0), 0, 0); // so does a tapped stage
        // Tapping the inbox row starts over at 10 rather than keeping the 11 already loaded.
        waitFor("the first page again", () -> StatusListingDragDrop.cvs.size() == 10);
        cvs.setSelection(9);
        waitFor("the second page again", () -> StatusListingDragDrop.cvs.size() == 11);
    }

    @Test
    public void applicantsOpenOnTheCvInboxWhereverItsRowIs() throws Exception {
        JsonArray stages = server.state.data.getAsJsonObject("stages").getAsJsonArray("1");
        // set returns the element it replaced, so the inner call puts row 1 at index 0 and hands
        // the old row 0 to the outer call, swapping the two.
        stages.set(1, stages.set(0, stages.get(1))); // CV Inbox (stage 0) in the second row
        StatusListingDragDrop screen = applicants(1);
        String shown = shows(screen);
        // The rows follow the server's order, yet the CV list still shows the inbox's CVs: the
        // screen finds the inbox by its stage id, not by its row.
        assertTrue(shown, shown.contains("Shortlisted | 0 | CV Inbox | 2 | Technical test | 0"));
        assertTrue(shown, shown.contains("Rahul Menon | Java Developer | Male,  | 37 years old | Aisha Rahman"));
    }

    @Test
    public void aRecycledCvRowShowsItsOwnCheck() throws Exception {
        StatusListingDragDrop screen = applicants(1);
        ListView cvs = screen.findViewById(R.id.cv_list);
        // The selection count is static; zeroing it makes the toast count only this test's checks.
        StatusListingDragDrop.selectedCount = 0;
        screen.findViewById(R.id.multipleCv).performClick();
        ShadowLooper.idleMainLooper();
        View row = cvs.getChildAt(0);
        row.findViewById(R.id.itemCheckBox).performClick();
        row = cvs.getAdapter().getView(1, row, cvs); // the list hands the first CV's row to the second, as on a scroll
        CheckBox check = row.findViewById(R.id.itemCheckBox);
        // The view last showed a checked CV but is now bound to another, so its checkbox must
        // follow the item, not the view.
        assertFalse(check.isChecked());
        check.performClick();
        // Two selected: the first CV's check survived its row being reused.
        assertEquals("2 Cv's Selected", ShadowToast.getTextOfLatestToast());
        // Binding position 0 into a fresh view shows it still checked.
        assertTrue(cvs.getAdapter().getView(0, null, cvs).<CheckBox>findViewById(R.id.itemCheckBox).isChecked());
    }

    // 5. Older applicant lists

    @Test
    public void olderApplicantListsOpenTheirCvsInCvList() throws Exception {
        signInEmployer(false);
        // The stage list reaches StatusListing as a JSON string extra, with ids and counts as
        // strings.
        String statuses = "{\"statuses\":[{\"id\":\"0\",\"status_title\":\"CV Inbox\",\"count\":\"2\"}]}";
        StatusListing listing = launch(StatusListing.class, intent(StatusListing.class).putExtra("json", statuses).putExtra("job_id", "1"));
        ListView rows = listing.findViewById(R.id.JobStatuslistview);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        // A one-element array lets the lambda store the intent, since a lambda can only capture
        // effectively final locals; waitFor polls until nextStarted returns one.
        Intent[] started = new Intent[1];
        waitFor("its CVs", () -> (started[0] = nextStarted(listing)) != null);
        String shown = shows(launch(CVList.class, started[0]));
        assertTrue(shown, shown.contains("Rahul Menon") && shown.contains("Aisha Rahman"));

        // CvListing is opened directly with a job and stage id, with no stage list before it; job
        // 10's CV is shown in CVList.
        CvListing orphan = launch(CvListing.class, intent(CvListing.class).putExtra("job_id", "10").putExtra("status_id", "0"));
        waitFor("its CVs", () -> (started[0] = nextStarted(orphan)) != null);
        assertTrue(shows(launch(CVList.class, started[0])).contains("Omar Haddad"));
    }

    // 6. Move a CV to another job, change its stage

    @Test
    public void cvDetailMovesTheCvToAnotherJobAndChangesItsStage() throws Exception {
        signInEmployer(false);
        // Every id is passed as a string extra, as CvDetail reads them.
        CvDetail cv = launch(CvDetail.class, intent(CvDetail.class).putExtra("cvid", "4").putExtra("icode", "1").putExtra("job_id", "1"));
        CvStageActivity stage = clickAndLaunch(cv, R.id.btn_cv_stage, CvStageActivity.class);
        selectSpinnerItem(stage, R.id.stages_list, "Interview");
        stage.findViewById(R.id.btn_ok).performClick();
        waitFor("the answer", () -> "CV moved to Interview".equals(latestDialogMessage()));
        // Stage id 3 is Interview, stored on CV 4's application for job 1.
        assertEquals(3, application(1, 4).get("stageId").getAsInt());

        MoveCvActivity move = clickAndLaunch(cv, R.id.btn_MoveCv, MoveCvActivity.class);
        selectSpinnerItem(move, R.id.jobs_list, "Android Developer"); // CV 4 is there already: the server refuses
        move.findViewById(R.id.btn_ok).performClick();
        // String.valueOf turns the message, a CharSequence, into a String, and yields "null"
        // instead of throwing while none is set.
        waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null && "This CV is already in JB2 Android Developer"
                .equals(String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        selectSpinnerItem(move, R.id.jobs_list, "Accountant");
        move.findViewById(R.id.btn_ok).performClick();
        waitFor("the answer", () -> "CV moved from JB1 Senior Java Developer to JB3 Accountant".equals(latestDialogMessage()));
        // The move removes the application under job 1 and creates one under job 3 at stage 0,
        // although CV 4 had reached Interview.
        assertNull(application(1, 4));
        assertEquals(0, application(3, 4).get("stageId").getAsInt());
    }

    // 7. Post a job

    private PostJob postJobForm(boolean arabic) throws Exception {
        signInEmployer(arabic);
        PostJob form = launch(PostJob.class, intent(PostJob.class));
        // Each list is loaded from the server; a known entry in each shows all three have arrived.
        // The location's name depends on the language.
        waitFor("its lists", () -> spinnerPositionOf(form.findViewById(R.id.job_role), "Data and Analytics") >= 0
                && spinnerPositionOf(form.findViewById(R.id.job_location), arabic ? "قطر" : "Qatar") >= 0
                && spinnerPositionOf(form.findViewById(R.id.questionnaire_select), "Developer screening") >= 0);
        return form;
    }

    @Test
    public void postingAJobAddsItToMyJobs() throws Exception {
        // Gives employer 10 questionnaire 2, which the chosen screening posts below.
        server.state.list("emp_questionnaires").add(JsonParser.parseString("{\"questionnaireId\": 2, \"employerId\": 10}"));
        PostJob form = postJobForm(false);
        typeInto(form, R.id.job_title, "Data Engineer");
        typeInto(form, R.id.job_description, "Build our data pipelines.");
        typeInto(form, R.id.jb_skills, "SQL, Python");
        selectSpinnerItem(form, R.id.job_location, "Qatar");
        selectSpinnerItem(form, R.id.job_catogory, "Information Technology");
        selectSpinnerItem(form, R.id.job_role, "Data and Analytics");
        selectSpinnerItem(form, R.id.job_number_of_vacancies, "3");
        selectSpinnerItem(form, R.id.jb_gender, "Female");
        selectSpinnerItem(form, R.id.questionnaire_select, "Project management screening");
        // The effect of this tap is checked through the posted autoResponse.
        form.findViewById(R.id.jb_auto_response_p).performClick();
        // The new job is appended, so its index is the list's size before the post.
        int before = server.state.list("jobs").size();
        form.findViewById(R.id.btnSubmit).performClick();
        waitFor("the post", () -> "Job Post Successfully".equals(ShadowToast.getTextOfLatestToast()));

        JsonObject job = server.state.list("jobs").get(before).getAsJsonObject();
        assertEquals("Data Engineer", job.get("jobTitle").getAsString());
        // The country is posted by its code, not by its shown name.
        assertEquals("QA", job.get("region").getAsString());
        assertEquals("Information Technology", job.get("industry").getAsString());
        String posted = job.toString();
        // Role, vacancies and gender travel as label and value pairs inside the job, so they are
        // checked in its serialized JSON.
        assertTrue(posted, posted.contains("\"Job role\",\"value\":\"Data and Analytics\"") && posted.contains("\"Vacancies\",\"value\":\"3\"")
                && posted.contains("\"Gender\",\"value\":\"Female\""));
        assertTrue(job.get("autoResponse").getAsString().startsWith("Thank you for applying."));
        assertEquals(2, job.get("questionnaireId").getAsInt());

        MyJobsTabs myJobs = launch(MyJobsTabs.class, intent(MyJobsTabs.class));
        ExpandableListView list = myJobs.findViewById(R.id.lvExp);
        waitFor("my jobs", () -> list.getExpandableListAdapter().getChildrenCount(0) == 10);
        // The new job is listed first among ten own jobs.
        assertEquals("Data Engineer", ((JobSummary) list.getExpandableListAdapter().getChild(0, 0)).getTitle());
    }

    @Test
    public void postJobChecksItsFormBeforeSendingInArabic() throws Exception {
        PostJob form = postJobForm(true);
        Spinner vacancies = form.findViewById(R.id.job_number_of_vacancies);
        // The vacancies list runs up to 100.
        assertEquals("100", vacancies.getItemAtPosition(vacancies.getCount() - 1));
        int before = server.state.list("jobs").size();
        form.findViewById(R.id.btnSubmit).performClick();
        // An empty form is refused with a toast and an error on the title field.
        assertEquals("All field required", ShadowToast.getTextOfLatestToast());
        assertNotNull(((EditText) form.findViewById(R.id.job_title)).getError());

        typeInto(form, R.id.job_title, "سائق");
        typeInto(form, R.id.jb_skills, "القيادة");
        // 4001 characters: a char array starts filled with '\0', which replace turns into 'x', one
        // over the 4000 limit.
        typeInto(form, R.id.job_description, new String(new char[4001]).replace('\0', 'x'));
        selectSpinnerItem(form, R.id.job_catogory, "Logistics and Transport");
        selectSpinnerItem(form, R.id.job_role, "Operations");
        form.findViewById(R.id.btnSubmit).performClick();
        // showedToast looks through all toasts shown, so it still passes if another toast followed
        // this one.
        assertTrue(ShadowToast.showedToast("Max 4000 character in Job description"));

        typeInto(form, R.id.job_description, "توصيل الطلبات");
        // Clearing toasts makes the next check see only the toast from this submit.
        ShadowToast.reset();
        form.findViewById(R.id.btnSubmit).performClick(); // the location is still the prompt row
        assertEquals("All field required", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper();
        // None of the refused submits added a job.
        assertEquals(before, server.state.list("jobs").size());

        selectSpinnerItem(form, R.id.job_location, "قطر");
        form.findViewById(R.id.btnSubmit).performClick();
        waitFor("the post", () -> "Job Post Successfully".equals(ShadowToast.getTextOfLatestToast()));
        // The Arabic name of Qatar still posts the code QA.
        assertEquals("QA", server.state.list("jobs").get(before).getAsJsonObject().get("region").getAsString());
        // A gender left untouched is posted as Any.
        assertTrue(server.state.list("jobs").get(before).toString().contains("\"Gender\",\"value\":\"Any\""));
    }

    @Test
    public void postJobSendsThePreselectedCategoryAndRole() throws Exception {
        PostJob form = postJobForm(false);
        typeInto(form, R.id.job_title, "Teller");
        typeInto(form, R.id.job_description, "Serve our branch customers.");
        typeInto(form, R.id.jb_skills, "Cash handling");
        selectSpinnerItem(form, R.id.job_location, "Qatar");
        int before = server.state.list("jobs").size();
        form.findViewById(R.id.btnSubmit).performClick();
        waitFor("the post", () -> "Job Post Successfully".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject job = server.state.list("jobs").get(before).getAsJsonObject();
        // Category and role were never chosen; the form posts the entries it had selected on load.
        assertEquals("Banking", job.get("industry").getAsString());
        assertTrue(job.toString(), job.toString().contains("\"Job role\",\"value\":\"Software Development\""));
    }

    @Test
    public void postJobWithoutItsCountriesSendsNothing() {
        server.stop(); // the country list never arrives
        // With the server stopped the form never gets its lists, and the toast reports the failed
        // request.
        PostJob form = launch(PostJob.class, intent(PostJob.class));
        waitForToast("Unable to get response from server.  Please try again.");
        form.findViewById(R.id.btnSubmit).performClick();
        // The submit is refused as incomplete, so nothing is sent.
        assertEquals("All field required", ShadowToast.getTextOfLatestToast());
    }

    // 8. Profile

    @Test
    public void profileShowsAndItsEditReadsBackChangedInArabic() throws Exception {
        EmpHome home = signInEmployer(true);
        home.findViewById(R.id.persnal_infoArea).performClick();
        // A controller is kept so the screen can be paused and resumed later, as on returning from
        // EditProfile.
        ActivityController<ViewProfile> shown = Robolectric.buildActivity(ViewProfile.class, nextStarted(home)).setup();
        View root = shown.get().getWindow().getDecorView();
        // The edit button becomes enabled once the profile has loaded.
        waitFor("the profile", () -> root.findViewById(R.id.vp_edit).isEnabled());
        assertEquals("Sara", text(root, R.id.vp_first_name));
        assertEquals("HR Manager", text(root, R.id.vp_contact_title));
        // The screen shows Arabic through ArabicTextShaper, so the expected text is shaped the
        // same way.
        assertEquals(ArabicTextShaper.shapeArabic("الإمارات العربية المتحدة"), text(root, R.id.vp_residence_country));
        assertEquals("Dubai", text(root, R.id.vp_city));

        root.findViewById(R.id.vp_edit).performClick();
        EditProfile edit = launchScreenStartedBy(shown.get(), EditProfile.class);
        typeInto(edit, R.id.contact_title, "Head of HR");
        selectSpinnerItem(edit, R.id.ha_country_code, "المملكة العربية السعودية");
        selectSpinnerItem(edit, R.id.ha_city_code, "Riyadh");
        // Picking the other-city entry, shaped as the spinner shows it, reveals the free-text city
        // field; Riyadh is then chosen again.
        selectSpinnerItem(edit, R.id.ha_city_code, ArabicTextShaper.shapeArabic(edit.getString(R.string.other_city_hint)));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.ha_city_text).getVisibility());
        selectSpinnerItem(edit, R.id.ha_city_code, "Riyadh");
        edit.findViewById(R.id.btnSubmit).performClick();
        // EditProfile finishes only after a successful save.
        waitFor("the save", edit::isFinishing);
        JsonObject me = serverEntry("users", "id", 10);
        assertEquals("SA", me.get("country").getAsString());
        // The birth date, never touched, is sent back unchanged.
        assertEquals("1985-04-10", me.get("birthdate").getAsString());

        shown.pause().resume(); // back from EditProfile: the profile reloads
        waitFor("the saved profile", () -> "Head of HR".equals(text(root, R.id.vp_contact_title)));
        assertEquals("Riyadh", text(root, R.id.vp_city));
    }

    @Test
    public void editProfileListsWhatIsMissingAndSendsNothing() throws Exception {
        signInEmployer(false);
        ViewProfile profile = launch(ViewProfile.class, intent(ViewProfile.class));
        waitFor("the profile", () -> profile.findViewById(R.id.vp_edit).isEnabled());
        EditProfile edit = clickAndLaunch(profile, R.id.vp_edit, EditProfile.class);
        // The prompt row means no city is chosen.
        selectSpinnerItem(edit, R.id.ha_city_code, edit.getString(R.string.select_city));
        // A single space counts as missing, as the error list below shows.
        for (int field : new int[] {R.id.contact_title, R.id.email, R.id.mobile_phone}) typeInto(edit, field, " ");
        edit.findViewById(R.id.btnSubmit).performClick();
        // One dialog lists every missing field, one per line, in the form's order.
        assertEquals("EnterTitle\nEnter Email\nEnter Mobile number\nSelect City", latestDialogMessage());
        ShadowLooper.idleMainLooper();
        assertFalse(edit.isFinishing());
        // The stored title is unchanged: nothing was sent.
        assertEquals("HR Manager", serverEntry("users", "id", 10).get("contactTitle").getAsString());

        typeInto(edit, R.id.contact_title, "Head of HR");
        typeInto(edit, R.id.email, "employer@example.com");
        typeInto(edit, R.id.mobile_phone, "3330000");
        edit.findViewById(R.id.btnSubmit).performClick(); // the city is still missing
        // Only the city is reported now.
        assertEquals("Select City", latestDialogMessage());
        ShadowLooper.idleMainLooper();
        assertFalse(edit.isFinishing());
        assertEquals("HR Manager", serverEntry("users", "id", 10).get("contactTitle").getAsString());
    }

    @Test
    public void editProfileOpensAProfileWithGapsAndSendsTheCountryChosenLast() throws Exception {
        // A country with no cities.
        server.state.list("countries").add(JsonParser.parseString("{\"name\": \"Yemen\", \"iso\": \"YE\"}")); // no cities
        // An empty stored birth date must not stop the edit screen from opening.
        serverEntry("users", "id", 10).addProperty("birthdate", "");
        signInEmployer(false);
        ViewProfile profile = launch(ViewProfile.class, intent(ViewProfile.class));
        waitFor("the profile", () -> profile.findViewById(R.id.vp_edit).isEnabled());
        profile.findViewById(R.id.vp_edit).performClick();
        Intent open = nextStarted(profile);
        @SuppressWarnings("unchecked")
        java.util.HashMap<String, String> data = (java.util.HashMap<String, String>) open.getSerializableExtra("profile_data");
        // The map arrives as the profile_data extra; removing entries before launching makes
        // EditProfile open with those fields absent.
        for (String key : new String[] {"10", "13", "8"}) data.remove(key); // no mobile, nationality or city
        EditProfile edit = launch(EditProfile.class, open.putExtra("profile_data", data));
        selectSpinnerItem(edit, R.id.ha_city_code, "Other");
        // Other reveals the free-text city field before Dubai is picked.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.ha_city_text).getVisibility());
        selectSpinnerItem(edit, R.id.ha_city_code, "Dubai");
        selectSpinnerItem(edit, R.id.nationality, "United Arab Emirates");
        selectSpinnerItem(edit, R.id.birth_year, "1985");
        selectSpinnerItem(edit, R.id.birth_month, "4");
        selectSpinnerItem(edit, R.id.birth_day, "10");
        typeInto(edit, R.id.mobile_phone_area_code, "04");
        typeInto(edit, R.id.mobile_phone, "3330000");

        selectSpinnerItem(edit, R.id.ha_country_code, "Yemen"); // after Dubai: the city goes with its country
        // A country with no cities hides the city row, so Dubai is dropped.
        waitFor("the free-text city", () -> edit.findViewById(R.id.citylayout).getVisibility() == View.GONE);
        edit.findViewById(R.id.btnSubmit).performClick();
        waitFor("the save", edit::isFinishing);
        JsonObject me = serverEntry("users", "id", 10);
        assertEquals("YE", me.get("country").getAsString());
        // The city is posted empty, not as Dubai, since the country changed after it was chosen.
        assertEquals("", me.get("city").getAsString());
        assertEquals("AE", me.get("nationality").getAsString());
        assertEquals("1985-04-10", me.get("birthdate").getAsString());
        // The area code and number are joined with a hyphen: "04" and "3330000" give "04-3330000".
        assertEquals("04-3330000", me.get("phone1").getAsString());
    }
}
