/*
 * Drives the employer side of the app end to end against the fake server kept by PortalTest. It
 * covers CV search, saved searches, the CV detail actions (share, note, tag, contact, activities,
 * copy to folder) and the folder screens. Each test signs in, reaches screens by clicking and then
 * launching the activity the click started, and waits for replies with waitFor. It then checks the
 * rows shown and server.state, the records the server changed. SearchCv.queryParams, a static
 * field, holds the last search's parameters for the filter tests.
 */
package ae.calvaza.gov.tdrajs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import ae.calvaza.gov.tdrajs.employer.CVList;
import ae.calvaza.gov.tdrajs.employer.ContactDialogActivity;
import ae.calvaza.gov.tdrajs.employer.CopyCv;
import ae.calvaza.gov.tdrajs.employer.CvActivity;
import ae.calvaza.gov.tdrajs.employer.CvDetail;
import ae.calvaza.gov.tdrajs.employer.CvsListNew;
import ae.calvaza.gov.tdrajs.employer.EmpHome;
import ae.calvaza.gov.tdrajs.employer.FolderList;
import ae.calvaza.gov.tdrajs.employer.FolderListView;
import ae.calvaza.gov.tdrajs.employer.FolderMainActivity;
import ae.calvaza.gov.tdrajs.employer.SavedSearches;
import ae.calvaza.gov.tdrajs.employer.SearchCv;
import ae.calvaza.gov.tdrajs.employer.ShareCv;
import ae.calvaza.gov.tdrajs.model.CvSession;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Employer CV search, saved searches, CV actions and folders, signed in as employer@example.com. */
public class EmployerCvTest extends PortalTest {

    /** Clicks the view and launches the screen that starts, checking its class, then lets its frames run. */
    private static <T extends Activity> T clickLaunchAndSettle(Activity from, int viewId, Class<T> type) {
        T screen = clickAndLaunch(from, viewId, type);
        letFramesRun();
        return screen;
    }

    /** Launches the screen the given one started, checking its class, then lets its frames run. */
    private static <T extends Activity> T launchStartedAndSettle(Activity from, Class<T> type) {
        T screen = launchScreenStartedBy(from, type);
        letFramesRun();
        return screen;
    }

    /** The given text view of every row the list's adapter shows. */
    private static List<String> rows(AdapterView<?> list, int id) {
        List<String> out = new ArrayList<>();
        // getView with a null convertView builds a fresh row for every adapter position, so rows
        // scrolled out of sight are read too, unlike getChildAt.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Rows without the given view, such as footers, are skipped.
            if (row.findViewById(id) != null) out.add(text(row, id));
        }
        return out;
    }

    private static void waitRows(ListView list, int count) {
        // The check uses ">=" because a footer added to the list counts in the adapter too.
        waitFor(count + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() >= count);
        letFramesRun();
    }

    private SearchCv searchForm(EmpHome home) {
        SearchCv form = clickLaunchAndSettle(home, R.id.cv_searchArea, SearchCv.class);
        Spinner residence = form.findViewById(R.id.residence), operator = form.findViewById(R.id.jb_title_operator);
        // More than one residence entry means the countries have arrived beyond the first row, so
        // a search can send a real country.
        waitFor("the form's lists", () -> residence.getCount() > 1 && operator.getCount() > 0);
        letFramesRun();
        return form;
    }

    private CVList submit(SearchCv form) {
        form.findViewById(R.id.btnSubmit).performClick();
        return launchStartedAndSettle(form, CVList.class);
    }

    /** Searches for the keyword and opens the first CV found. */
    private CvDetail openCv(EmpHome home, String keyword) {
        SearchCv form = searchForm(home);
        ((EditText) form.findViewById(R.id.keyword)).setText(keyword);
        ListView list = submit(form).findViewById(R.id.CVlistview);
        // Only the first result row is opened, so the keyword must match the intended CV first.
        list.performItemClick(list.getChildAt(0), 0, 0);
        CvDetail cv = launchStartedAndSettle((Activity) list.getContext(), CvDetail.class);
        // The CV counts as ready once HTML has been loaded into its WebView with
        // loadDataWithBaseURL.
        waitFor("the CV", () -> shadowOf((WebView) cv.findViewById(R.id.cvDetail_view)).getLastLoadDataWithBaseURL() != null);
        return cv;
    }

    private int count(String key, String field, int value) {
        int n = 0;
        // Counts the records under key whose field equals value, e.g. folderCvs entries with cvID
        // 1.
        for (JsonElement e : server.state.list(key)) if (e.getAsJsonObject().get(field).getAsInt() == value) n++;
        return n;
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void searchShowsTheCvsFoundAndMorePagesOnScroll() {
        // false signs in with English as the session language.
        SearchCv form = searchForm(signInEmployer(false));
        assertEquals(3, ((Spinner) form.findViewById(R.id.gender)).getCount());
        assertEquals(3, ((Spinner) form.findViewById(R.id.special_needs)).getCount());
        CVList result = submit(form);
        ListView list = result.findViewById(R.id.CVlistview);
        // The first page holds ten CVs. Selecting row 9, the last, requests the next page, which
        // adds one, so the data rows without the footer become 11 and the page parameter is "2".
        assertEquals(10, list.getAdapter().getCount());
        View first = list.getChildAt(0);
        assertEquals("Java Developer", text(first, R.id.cv_title));
        assertEquals("Rahul Menon", text(first, R.id.name));
        assertEquals("Male, ", text(first, R.id.gender));
        assertTrue(text(first, R.id.age).endsWith(" years old"));
        list.setSelection(9);
        letFramesRun();
        waitFor("page 2", () -> list.getAdapter().getCount() - list.getFooterViewsCount() == 11);
        assertEquals("2", SearchCv.queryParams.get("page"));
    }

    @Test
    public void savedSearchOpensItsCvsPageByPage() {
        SavedSearches saved = clickLaunchAndSettle(signInEmployer(false), R.id.saved_cv_searchesArea, SavedSearches.class);
        ListView list = saved.findViewById(R.id.SaveSearcheslistview);
        waitRows(list, 3);
        // Row index 2 is the third saved search.
        assertEquals("Agent title: All candidates", rows(list, R.id.agentTitle).get(2));
        assertEquals("Frequency: Monthly", rows(list, R.id.frequency).get(2));
        list.performItemClick(list.getChildAt(2), 2, 0);
        CvsListNew cvs = launchStartedAndSettle(saved, CvsListNew.class);
        ListView found = cvs.findViewById(R.id.CVlistview);
        waitRows(found, 10);
        found.setSelection(9);
        letFramesRun();
        TextView more = cvs.findViewById(R.id.footerTextView);
        // The footer here is a "more" text the user taps. The first tap loads the eleventh CV; the
        // second finds no further page and removes the footer, leaving 11 adapter rows.
        assertTrue(more.isShown());
        more.performClick();
        waitFor("page 2", () -> found.getAdapter().getCount() - found.getFooterViewsCount() == 11);
        more.performClick();
        waitFor("the end", () -> found.getFooterViewsCount() == 0);
        assertEquals(11, found.getAdapter().getCount());
    }

    @Test
    public void cvDetailShowsTheCvAndLoadsItsLinks() {
        CvDetail cv = openCv(signInEmployer(false), "Aisha");
        WebView page = cv.findViewById(R.id.cvDetail_view);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Senior Java Developer"));
        // The regex keeps only the href of the link whose text starts with "Data Analyst"; it must
        // point at the local test server.
        String link = html.replaceFirst("(?s).*<li><a href=\"([^\"]+)\">Data Analyst.*", "$1");
        assertTrue(link, link.startsWith("http://127.0.0.1:"));
        // true means the app's WebViewClient handles the link itself; the test then waits for the
        // linked CV's HTML to replace the page in the same WebView.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
        waitFor("the linked CV", () -> shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<p>CV 2:"));
    }

    @Test
    public void shareSendsTheCvByEmail() {
        CvDetail cv = openCv(signInEmployer(false), "Aisha");
        cv.findViewById(R.id.btn_share).performClick();
        assertTrue(cv.findViewById(R.id.popup_window_email_cv).isShown());
        ((EditText) cv.findViewById(R.id.editText1)).setText("team@partner.example");
        cv.findViewById(R.id.btn_done).performClick();
        waitForToast("The CV of Aisha Rahman was sent to team@partner.example.");
        // Exactly one share record reaches the server.
        assertEquals(1, server.state.list("sharedCvs").size());
    }

    @Test
    public void noteAndTagShowInTheCvsActivities() {
        CvDetail cv = openCv(signInEmployer(false), "Aisha");
        cv.findViewById(R.id.btn_add_note).performClick();
        Dialog note = ShadowDialog.getLatestDialog();
        ((EditText) note.findViewById(R.id.dedit)).setText("Call back on Sunday");
        note.findViewById(R.id.dadd).performClick();
        waitForToast("Note added Successfully");
        cv.findViewById(R.id.btn_add_tag).performClick();
        Dialog tag = ShadowDialog.getLatestDialog();
        android.widget.AutoCompleteTextView tags = tag.findViewById(R.id.dedit);
        // The four existing tags must be loaded before typing, so the field has its suggestions.
        waitFor("the tag list", () -> tags.getAdapter().getCount() == 4);
        tags.setText("Senior");
        tag.findViewById(R.id.dadd).performClick();
        waitForToast("Tags successfully added");
        cv.findViewById(R.id.btn_add_tag).performClick(); // a second use: the tags are read again
        // This dialog stays open and is used at the end, after the activities screen has been
        // checked.
        Dialog again = ShadowDialog.getLatestDialog();
        CvActivity activities = clickLaunchAndSettle(cv, R.id.btn_activities, CvActivity.class);
        ListView list = activities.findViewById(R.id.ActivitiesList);
        waitFor("activities", () -> list.getAdapter() != null); // requests run in turn: the tags are in too
        activities.findViewById(R.id.note_tab).performClick();
        assertTrue(rows(list, R.id.txt).contains("Call back on Sunday"));
        activities.findViewById(R.id.tag_tab).performClick();
        assertTrue(rows(list, R.id.txt).contains("Senior"));

        ((EditText) again.findViewById(R.id.dedit)).setText("Java, Arabic speaker"); // CV 1 has Java already
        // Clearing toasts first makes waitForToast wait for a new toast rather than match the
        // identical one shown earlier.
        ShadowToast.reset();
        again.findViewById(R.id.dadd).performClick();
        waitForToast("Tags successfully added");
        // After a tag text is sent that repeats a tag the CV already has, tag_id 3 still has
        // exactly one cvTags entry.
        assertEquals(1, count("cvTags", "tag_id", 3));
    }

    @Test
    public void contactUsesALetterTemplateAndSendsTheMessage() {
        CvDetail cv = openCv(signInEmployer(false), "Aisha");
        ContactDialogActivity contact = clickLaunchAndSettle(cv, R.id.btn_contact, ContactDialogActivity.class);
        Spinner letters = contact.findViewById(R.id.letter);
        waitFor("the letters", () -> letters.getCount() == 4);
        // Index 1 picks a real letter; after the frames run, the template fills the subject and
        // the body.
        letters.setSelection(1, false);
        letFramesRun();
        EditText subject = contact.findViewById(R.id.editTextSubject), body = contact.findViewById(R.id.editTextMessage);
        waitFor("the template", () -> body.getText().toString().startsWith("Dear candidate,"));
        assertEquals("Interview invitation from Calvaza Trading", subject.getText().toString());
        contact.findViewById(R.id.btn_done).performClick();
        waitFor("the reply", () -> latestDialogMessage() != null && latestDialogMessage().startsWith("Your message"));
        assertEquals("Your message was sent to Aisha Rahman.", latestDialogMessage());
        // With an empty subject the send fails, and the failure shows as a dialog message.
        subject.setText("");
        contact.findViewById(R.id.btn_done).performClick();
        waitFor("the failure", () -> "Message Not Send".equals(latestDialogMessage()));
    }

    @Test
    public void activitiesListTheCvsHistoryInTabs() {
        // A note for the same CV, added before it is opened, with a later time than the existing
        // note, so it must be listed first.
        server.state.list("notes").add(JsonParser.parseString(
                "{\"note_id\": 3, \"cvID\": 4, \"employerId\": 10, \"actorId\": 10, \"note\": \"Free after 4 pm.\", \"dt\": \"2025-06-14 16:10\"}"));
        CvDetail cv = openCv(signInEmployer(false), "Rahul");
        CvActivity activities = clickLaunchAndSettle(cv, R.id.btn_activities, CvActivity.class);
        ListView list = activities.findViewById(R.id.ActivitiesList);
        waitFor("activities", () -> list.getAdapter() != null);
        // The default tab lists views and applications; each tab tapped below swaps the list's
        // rows.
        assertEquals(List.of("Viewed the CV", "Applied to JB1 Senior Java Developer", "Applied to JB2 Android Developer"),
                rows(list, R.id.txt));
        activities.findViewById(R.id.note_tab).performClick();
        assertEquals(List.of("Free after 4 pm.", "Good Android portfolio."), rows(list, R.id.txt));
        assertEquals(List.of("14/06/2025 16:10", "13/06/2025 08:30"), rows(list, R.id.dt)); // an afternoon time reads as one
        assertEquals(List.of("Sara Khalil", "Sara Khalil"), rows(list, R.id.anm));
        activities.findViewById(R.id.tag_tab).performClick();
        assertEquals(List.of("Immediate joiner"), rows(list, R.id.txt));
        activities.findViewById(R.id.msg_tab).performClick();
        assertEquals(List.of("Technical test: Senior Java Developer\nPlease complete the online test by Thursday."),
                rows(list, R.id.txt));
        activities.findViewById(R.id.all_tab).performClick();
        assertEquals(List.of("How many years of Java experience do you have?", "Why would you like to join Calvaza Trading?"),
                rows(list, R.id.txt));
    }

    @Test
    public void copyPutsTheCvInAnExistingOrNewFolder() {
        CvDetail cv = openCv(signInEmployer(false), "Aisha");
        FolderList folders = clickLaunchAndSettle(cv, R.id.btnCv, FolderList.class);
        folders.findViewById(R.id.existing_folder).performClick();
        Spinner spinner = folders.findViewById(R.id.folders);
        // Five entries in the folder spinner; index 3 is the folder the toast names.
        waitFor("the folders", () -> spinner.getCount() == 5);
        spinner.setSelection(3, false);
        letFramesRun();
        folders.findViewById(R.id.btnDone).performClick();
        waitForToast("The CV was copied to the folder Analysts.");
        // A successful copy finishes the FolderList screen.
        assertTrue(folders.isFinishing());
        // cvID 1 ends with 3 folderCvs entries, the new copy included.
        assertEquals(3, count("folderCvs", "cvID", 1));

        FolderList again = clickLaunchAndSettle(cv, R.id.btnCv, FolderList.class);
        again.findViewById(R.id.newfolder).performClick();
        ((EditText) again.findViewById(R.id.edtTitle)).setText("Shortlist June");
        again.findViewById(R.id.btnDone).performClick();
        waitForToast("The CV was copied to the folder Shortlist June.");
        // The new-folder path creates the folder, so employer 10 now owns 4.
        assertEquals(4, count("folders", "employerId", 10));
    }

    @Test
    public void foldersShowInGroupsAndOpenTheirCvs() {
        FolderMainActivity main = clickLaunchAndSettle(signInEmployer(false), R.id.cv_folderArea, FolderMainActivity.class);
        ExpandableListView groups = main.findViewById(R.id.lvExp);
        waitFor("the folders", () -> groups.getExpandableListAdapter() != null);
        assertEquals(3, groups.getExpandableListAdapter().getGroupCount());
        assertEquals("Logistics pool", groups.getExpandableListAdapter().getChildView(2, 0, true, null, groups)
                .<TextView>findViewById(R.id.row_child_title).getText().toString());
        groups.expandGroup(1);
        letFramesRun();
        // With only group 1 expanded, the flat positions are group 0, group 1, then its children,
        // so position 3 is group 1's second child.
        View analysts = groups.getChildAt(3);
        assertEquals("Analysts", text(analysts, R.id.row_child_title));
        assertEquals("2 CVs", text(analysts, R.id.row_child_detail));
        groups.performItemClick(analysts, 3, 0);
        CvsListNew cvs = launchStartedAndSettle(main, CvsListNew.class);
        ListView list = cvs.findViewById(R.id.CVlistview);
        waitRows(list, 2);
        assertEquals(List.of("Aisha Rahman", "Omar Haddad"), rows(list, R.id.name));

        FolderListView flat = launch(FolderListView.class, intent(FolderListView.class));
        ListView all = flat.findViewById(R.id.Folderlistview);
        // Seven adapter rows, but only four carry folder_title, and rows() skips the others.
        waitRows(all, 7);
        assertEquals(List.of("Logistics pool", "Favourites", "Java candidates", "Analysts"), rows(all, R.id.folder_title));
        all.performItemClick(all.getChildAt(1), 1, 0);
        // The tapped folder's id is passed on as the string extra folder_id.
        assertEquals("5", waitForStartedIntent(flat).getStringExtra("folder_id"));
    }

    @Test
    public void shareCvShowsItsLayoutInArabic() {
        // true signs in with Arabic as the session language.
        signInEmployer(true);
        ShareCv share = launch(ShareCv.class, intent(ShareCv.class));
        assertTrue(visibleTexts(share.getWindow().getDecorView()).contains("مشاركة السيرة الذاتية"));
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void formFieldsAreSentAsFiltersAndUntouchedListsAsEmpty() {
        SearchCv form = searchForm(signInEmployer(false));
        ((EditText) form.findViewById(R.id.jb_mobileNoCode)).setText("971");
        ((EditText) form.findViewById(R.id.jb_mobileNo)).setText(" 555550202 ");
        ((Spinner) form.findViewById(R.id.residence)).setSelection(1, false);
        letFramesRun();
        ListView list = submit(form).findViewById(R.id.CVlistview);
        // The code and the number are joined with "@", and the spaces around the number are
        // trimmed.
        assertEquals("971@555550202", SearchCv.queryParams.get("mobile_phone"));
        // Spinners left untouched are sent as empty values, while the chosen residence is sent as
        // a two-character value.
        assertEquals("", SearchCv.queryParams.get("nationality"));
        assertEquals("", SearchCv.queryParams.get("gender"));
        assertEquals(2, SearchCv.queryParams.get("residence").length());
        assertEquals(List.of("Rahul Menon"), rows(list, R.id.name));

        ((EditText) form.findViewById(R.id.jb_mobileNo)).setText("");
        ((EditText) form.findViewById(R.id.keyword)).setText("Java"); // Aisha Rahman and Rahul Menon
        selectSpinnerItem(form, R.id.gender, "Male");
        // The keyword matches two CVs, and the gender filter leaves one.
        assertEquals(List.of("Rahul Menon"), rows(submit(form).findViewById(R.id.CVlistview), R.id.name));
    }

    @Test
    public void noMatchShowsTheNoCvViewInArabic() {
        SearchCv form = searchForm(signInEmployer(true));
        assertEquals("ar", CvSession.getInstance().language);
        ((EditText) form.findViewById(R.id.keyword)).setText("astronaut");
        CVList result = submit(form);
        assertEquals("لا توجد سير ذاتية لعرضها.", text(result.getWindow().getDecorView(), R.id.diplayMessage));
        assertEquals("", SearchCv.queryParams.get("residence")); // the prompts stand for no country
        assertEquals("", SearchCv.queryParams.get("nationality"));
    }

    @Test
    public void searchTappedBeforeTheCountriesArriveSendsNoCountry() {
        signInEmployer(false);
        // Dropping the cached countries and holding every AsyncTask keeps the form's list requests
        // pending when Submit is tapped.
        CvSession.getInstance().countryList = null;
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add); // the form's requests have not returned yet
        SearchCv form = launch(SearchCv.class, intent(SearchCv.class));
        form.findViewById(R.id.btnSubmit).performClick();
        assertEquals("", SearchCv.queryParams.get("residence"));
        assertEquals("", SearchCv.queryParams.get("nationality"));
        // Restores the real executor, then runs the held tasks in order so the search reply can
        // reach the form.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        assertEquals(10, launchStartedAndSettle(form, CVList.class).<ListView>findViewById(R.id.CVlistview).getAdapter().getCount());
    }

    @Test
    public void cvListShowsTheCvsReadBeforeOneWithoutAPhoto() {
        SearchCv form = searchForm(signInEmployer(false));
        ((EditText) form.findViewById(R.id.keyword)).setText("Java"); // Aisha Rahman and Rahul Menon
        form.findViewById(R.id.btnSubmit).performClick();
        Intent found = waitForStartedIntent(form);
        // The search reply reaches CVList in the "json" extra. Removing the second CV's photo and
        // relaunching with the edited reply puts a row without a photo in the list.
        JsonObject reply = JsonParser.parseString(found.getStringExtra("json")).getAsJsonObject();
        JsonArray cvs = reply.getAsJsonArray("CVs");
        cvs.get(1).getAsJsonObject().remove("photo");
        CVList result = launch(CVList.class, found.putExtra("json", reply.toString()));
        letFramesRun();
        // Only the CV that comes before the one without a photo is listed.
        assertEquals(List.of(cvs.get(0).getAsJsonObject().get("name").getAsString()),
                rows(result.findViewById(R.id.CVlistview), R.id.name));
    }

    @Test
    public void specialNeedsAndOperatorsNarrowTheSearch() {
        SearchCv form = searchForm(signInEmployer(false));
        ((Spinner) form.findViewById(R.id.special_needs)).setSelection(1, false);
        ((EditText) form.findViewById(R.id.jb_title)).setText("coordinator receptionist");
        ((Spinner) form.findViewById(R.id.jb_title_operator)).setSelection(1, false);
        letFramesRun();
        ListView list = submit(form).findViewById(R.id.CVlistview);
        // Index 1 of special needs is sent as "1", while index 1 of the title operator is sent as
        // "2".
        assertEquals("1", SearchCv.queryParams.get("special_needs"));
        assertEquals("2", SearchCv.queryParams.get("jb_title_operator"));
        assertEquals(List.of("HR Coordinator", "Administrative Assistant"), rows(list, R.id.cv_title));
    }

    @Test
    public void invalidShareAddressIsRejectedBeforeSending() {
        CvDetail cv = openCv(signInEmployer(false), "Aisha");
        cv.findViewById(R.id.btn_share).performClick();
        EditText email = cv.findViewById(R.id.editText1);
        email.setText("team@partner");
        cv.findViewById(R.id.btn_done).performClick();
        // An address without a dot after the "@" fails the check, nothing is sent, and the error
        // shows on the field.
        assertEquals("Email not valid", email.getError().toString());
        // Back closes only the popup, and the CV screen stays open.
        cv.onBackPressed();
        assertFalse(cv.findViewById(R.id.popup_window_email_cv).isShown());
        assertFalse(cv.isFinishing());
    }

    @Test
    public void copyCvCopiesFromItsExtras() {
        signInEmployer(false);
        // CopyCv reads cv_id, key and folder_id from its intent; the same intent is launched
        // twice.
        Intent copy = intent(CopyCv.class).putExtra("cv_id", "4").putExtra("key", "list").putExtra("folder_id", "3");
        launch(CopyCv.class, copy);
        waitForToast("The CV was copied to the folder Analysts.");
        launch(CopyCv.class, copy);
        waitFor("the error", () -> "This CV is already in the folder Analysts".equals(latestDialogMessage()));
        // The repeated copy is refused, so cvID 4 keeps 2 folderCvs entries.
        assertEquals(2, count("folderCvs", "cvID", 4));
    }
}
