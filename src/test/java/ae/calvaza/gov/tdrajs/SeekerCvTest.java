/*
 * Exercises the job seeker's screens against the test server after sign-in: the CV list and its
 * actions, the CV page, file upload, the four-step CV wizard, the CV editor and the profile. Most
 * tests sign in on a Home launched first, open a screen by tapping its tile, and compare what the
 * views show with what the server stored. CvSession and CvItemsManager are shared instances that
 * outlive a single test. For that reason the @Before drops the kept countries, and several tests
 * preload or clear session state before opening a screen. Small helpers read rows, dialogs, toasts
 * and record fields into single strings, so one assertion can check several values.
 */
package ae.calvaza.gov.tdrajs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import ae.calvaza.gov.tdrajs.model.CvItemsManager;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.network.ApiRequests;
import ae.calvaza.gov.tdrajs.network.HttpRequestTask;
import ae.calvaza.gov.tdrajs.screens.CVAddEducation;
import ae.calvaza.gov.tdrajs.screens.CVAddExperience;
import ae.calvaza.gov.tdrajs.screens.CVAddPersonalInfo;
import ae.calvaza.gov.tdrajs.screens.CVTargetJob;
import ae.calvaza.gov.tdrajs.screens.EditCv;
import ae.calvaza.gov.tdrajs.screens.FolderLayout;
import ae.calvaza.gov.tdrajs.screens.Home;
import ae.calvaza.gov.tdrajs.screens.MyCVs;
import ae.calvaza.gov.tdrajs.screens.MyProfile;
import ae.calvaza.gov.tdrajs.screens.ViewCV;
import ae.calvaza.gov.tdrajs.util.ArabicTextShaper;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Job seeker: CVs (list, e-mail, refresh, view, upload, create, edit) and profile. */
public class SeekerCvTest extends PortalTest {

    /**
     * Supplies the folder and files that the upload test browses; JUnit removes it after each
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Countries are cached in the language they were fetched in; each test fetches its own. */
    @Before
    public void forgetCountries() {
        // With the field cleared, the next screen that needs countries fetches them again in the
        // current language.
        CvSession.getInstance().countryList = null;
    }

    /**
     * Unlike signInSeeker (which goes through Login and opens a new Home), signs in on a Home launched first, the
     * way Home's own re-login does (ApiRequests.login: POST /auth/session2/, code 0), then keeps what Login's
     * success path keeps: the "tra" code that Home.onResume reads. Returns that same Home.
     */
    private Home signInThroughHome(String username) {
        Home home = launch(Home.class, intent(Home.class));
        ApiRequests.login(home, username, "Passw0rd!", false);
        // The test waits for Home's logged-in flag rather than relying on the login call having
        // finished when it returns.
        waitFor("sign-in", () -> Home.getLoggedIn());
        home.getSharedPreferences("tra", 0).edit().putString("code", "signed in as " + username).apply();
        return home;
    }

    /**
     * Rows exist only after the list has laid them out, so this waits until there are more
     * children than position. For example, position 1 is the second CV.
     */
    private static View row(ListView list, int position) {
        waitFor("row " + position, () -> list.getChildCount() > position);
        return list.getChildAt(position);
    }

    /** What Home's language tile keeps: the screens read preferredLanguage. */
    private static void arabic() {
        // Sets the language in both places the code below reads it: the default preferences and
        // CvSession.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("preferredLanguage", "ar").apply();
        CvSession.getInstance().language = "ar";
    }

    /** Sets a month/year picker (month 0-11) and taps the given button. */
    private static void pickDate(View picker, int month, int year, int button) {
        ((NumberPicker) picker.findViewById(R.id.picker_month)).setValue(month);
        ((NumberPicker) picker.findViewById(R.id.picker_year)).setValue(year);
        // The button id differs by screen: datepicker_control_ok on the wizard pickers and btn_set
        // in the editor's dialog. For example, month 2 displays as "March" and month 5 is stored
        // as end_month 6.
        picker.findViewById(button).performClick();
    }

    /**
     * Looks through every dialog shown so far, because the latest one may be a different dialog. A
     * dialog matches only if it is still showing and its standard message view holds exactly the
     * given text.
     */
    private static boolean dialogSays(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView t = d.findViewById(android.R.id.message);
            if (d.isShowing() && t != null && message.equals(t.getText().toString())) return true;
        }
        return false;
    }

    /**
     * Clears earlier toasts so the returned text can only come from this check. It also asserts
     * that the check returned false, meaning the form was refused, and returns null if no toast
     * appeared.
     */
    private static String toastAfter(BooleanSupplier check) {
        ShadowToast.reset();
        assertFalse(check.getAsBoolean());
        return ShadowToast.getTextOfLatestToast();
    }

    private static String fields(JsonObject o, String... keys) {
        List<String> values = new ArrayList<>();
        for (String k : keys) values.add(o.get(k).getAsString());
        return String.join(" ", values);
    }

    private MyCVs myCvs(String username) {
        // Opens MyCVs from Home's CV tile. The screen counts as ready once the list has an adapter
        // or the empty layout is visible, which covers users with CVs and users without.
        MyCVs cvs = clickAndLaunch(signInThroughHome(username), R.id.my_cvArea, MyCVs.class);
        waitFor("the CV list", () -> ((ListView) cvs.findViewById(R.id.cv_list)).getAdapter() != null
                || cvs.findViewById(R.id.cv_empty_layout).getVisibility() == View.VISIBLE);
        return cvs;
    }

    @Test
    public void myCvsListsTheSeekersCvsAndTellsANewUserInArabicThatHeHasNone() {
        // The seeded seeker's first row shows the title, the last-modified date, and the view,
        // search and application counts.
        View first = row(myCvs("seeker@example.com").findViewById(R.id.cv_list), 0);
        assertEquals("Senior Java Developer", text(first, R.id.cv_title));
        assertEquals("2025-05-20", text(first, R.id.last_modified));
        assertEquals("14 52 3", text(first, R.id.cv_views) + " " + text(first, R.id.cv_searches) + " "
                + text(first, R.id.cv_applied_app));

        // The session's cached CVs are cleared so the new user's list is fetched rather than the
        // seeker's being reused.
        arabic();
        CvSession.getInstance().cvs.clear();
        MyCVs none = clickAndLaunch(signInThroughHome("newbie@example.com"), R.id.my_cvArea, MyCVs.class);
        waitFor("the empty view", () -> none.findViewById(R.id.cv_empty_layout).getVisibility() == View.VISIBLE);
        // The expected text goes through the same Arabic shaper, so both sides are compared in
        // shaped form.
        assertEquals(ArabicTextShaper.shapeArabic("لم تقم بإنشاء أي سيرة ذاتية بعد."), text(none, R.id.diplayMessage));
        assertEquals(View.GONE, none.findViewById(R.id.cv_list).getVisibility());

        none.onConfigurationChanged(none.getResources().getConfiguration()); // a handled rotation builds the screen again
        waitFor("the empty view again", () -> none.findViewById(R.id.cv_empty_layout).getVisibility() == View.VISIBLE);
        none.findViewById(R.id.create_first_cv).performClick();
        // For a user without CVs, the create button starts an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, nextStarted(none).getAction());
    }

    @Test
    public void emailingACvSendsItButNotToAnEmptyAddress() {
        MyCVs cvs = myCvs("seeker@example.com");
        // Sending with the address field empty shows a refusal dialog and records no e-mail on the
        // server.
        cvs.findViewById(R.id.email_mycv).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_send).performClick();
        waitFor("the refusal", () -> dialogSays("Please enter an e-mail address"));
        assertEquals(0, server.state.list("sentCvEmails").size());

        ((EditText) dialog.findViewById(R.id.et_input)).setText("friend@example.org");
        dialog.findViewById(R.id.btn_send).performClick();
        waitFor("the e-mail", () -> "Email Sent Successfully".equals(ShadowToast.getTextOfLatestToast()));
        // The server records the typed address with cvID 1, and the dialog closes after success.
        assertEquals("friend@example.org 1", fields(server.state.list("sentCvEmails").get(0).getAsJsonObject(), "email", "cvID"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void refreshingTheTappedCvShowsTodayInItsRow() {
        MyCVs cvs = myCvs("seeker@example.com");
        View second = row(cvs.findViewById(R.id.cv_list), 1);
        // Tapping the second row makes it the current CV, so refresh applies to it alone.
        second.performClick();
        cvs.findViewById(R.id.refresh_mycv).performClick();
        String today = LocalDate.now().toString();
        waitFor("today's date", () -> today.equals(text(second, R.id.last_modified)));
        // Only CV 2 gets today's date; CV 1 keeps its earlier date.
        assertEquals(today + " 2025-05-20", fields(serverEntry("cvs", "cvID", 2), "lastUpdated") + " "
                + fields(serverEntry("cvs", "cvID", 1), "lastUpdated"));
    }

    @Test
    public void tappingACvRowShowsThatCv() {
        MyCVs cvs = myCvs("seeker@example.com");
        // Tapping a row starts ViewCV for that CV. The page is HTML loaded into the WebView
        // through loadDataWithBaseURL, so its data is read from there.
        row(cvs.findViewById(R.id.cv_list), 1).performClick();
        ViewCV view = launchScreenStartedBy(cvs, ViewCV.class);
        WebView web = view.findViewById(R.id.view_cv_web);
        waitFor("the CV page", () -> Shadows.shadowOf(web).getLastLoadDataWithBaseURL() != null);
        String html = Shadows.shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h3>Data Analyst</h3>") && html.contains("Aisha Rahman"));
    }

    @Test
    public void uploadingAFileFromTheFolderBrowserAddsItAsACv() throws Exception {
        // The folder holds one text file and one subfolder, so the browser's listing order can be
        // checked.
        File folder = tmp.newFolder("docs");
        Files.write(new File(folder, "my_resume.txt").toPath(), "Aisha Rahman - Java, Spring".getBytes());
        new File(folder, "old").mkdir();
        MyCVs cvs = myCvs("seeker@example.com");
        FolderLayout browser = cvs.findViewById(R.id.localfolders);
        // The list is hidden while the browser is shown.
        cvs.findViewById(R.id.mycv_upload_file).performClick(); // the browser takes the list's place
        assertEquals(View.VISIBLE, browser.getVisibility());
        assertEquals(View.GONE, cvs.findViewById(R.id.cv_list).getVisibility());
        browser.setDirectory(folder.getPath());
        // The file list is the FolderLayout's second child. In it, the subfolder appears with a
        // trailing slash before the file.
        ListView files = (ListView) browser.getChildAt(1);
        assertEquals("old/ my_resume.txt", files.getAdapter().getItem(1) + " " + files.getAdapter().getItem(2));
        // Clicking position 2 picks my_resume.txt and opens a confirmation dialog whose positive
        // button starts the upload.
        files.performItemClick(null, 2, 2);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the upload", () -> "Your CV has been uploaded!".equals(ShadowToast.getTextOfLatestToast()));
        // Going back restores the list, which must then hold three CVs.
        cvs.findViewById(R.id.mycv_back).performClick();
        ListView list = cvs.findViewById(R.id.cv_list);
        waitFor("the new CV in the list", () -> list.getAdapter().getCount() == 3);
        // The new CV's title comes from the file name with the extension dropped and the
        // underscore shown as a space, so "my_resume.txt" becomes "my resume". The server keeps
        // the file's text in cvHTML under cvID 12.
        assertEquals("my resume", text(list.getAdapter().getView(2, null, list), R.id.cv_title));
        assertTrue(fields(serverEntry("cvs", "cvID", 12), "cvHTML").contains("Aisha Rahman - Java, Spring"));
    }

    @Test
    public void theWizardCreatesACvThatMyCvsThenShows() {
        MyCVs cvs = myCvs("newbie@example.com");
        CVAddPersonalInfo personal = clickAndLaunch(cvs, R.id.mycv_upload, CVAddPersonalInfo.class);
        typeInto(personal, R.id.cv_per_dialing_code, "971");
        typeInto(personal, R.id.cv_per_mobile, "529876543");
        selectSpinnerItem(personal, R.id.cv_per_visa, "Employment visa");

        // Each step's button opens the next one: personal info, target job, experience, education.
        CVTargetJob target = clickAndLaunch(personal, R.id.cv_add_target_job, CVTargetJob.class);
        typeInto(target, R.id.cv_target_title, "Operations Manager");
        selectSpinnerItem(target, R.id.cv_target_location, "Qatar");
        selectSpinnerItem(target, R.id.cv_target_career_level, "Management");
        selectSpinnerItem(target, R.id.cv_target_jobrole, "Operations");
        selectSpinnerItem(target, R.id.cv_target_industry, "Logistics and Transport");

        CVAddExperience exp = clickAndLaunch(target, R.id.cv_target_next, CVAddExperience.class);
        exp.findViewById(R.id.cv_start_date_button).performClick();
        // Month 2 with year 2019 shows as "March, 2019" and is later sent as start_month 3.
        pickDate(exp.findViewById(R.id.cv_add_exp_main), 2, 2019, R.id.datepicker_control_ok);
        assertEquals("March, 2019", text(exp, R.id.cv_start_date));
        selectSpinnerItem(exp, R.id.reg_country, "United Arab Emirates");
        selectSpinnerItem(exp, R.id.reg_city, "Dubai");
        typeInto(exp, R.id.cv_add_exp_company, "Gulf Freight");
        selectSpinnerItem(exp, R.id.cv_add_exp_industry, "Logistics and Transport");
        selectSpinnerItem(exp, R.id.cv_add_exp_jobrole, "Operations");
        typeInto(exp, R.id.cv_add_exp_position, "Shift Supervisor");
        typeInto(exp, R.id.cv_add_exp_work_desc, "Runs the night shift.");

        CVAddEducation edu = clickAndLaunch(exp, R.id.cv_add_education, CVAddEducation.class);
        selectSpinnerItem(edu, R.id.cv_edu_degree, "Diploma");
        typeInto(edu, R.id.cv_edu_institution, "Dubai Polytechnic");
        edu.findViewById(R.id.cv_completion_date_button).performClick();
        pickDate(edu.findViewById(R.id.cv_add_edu_main), 5, 2015, R.id.datepicker_control_ok);
        selectSpinnerItem(edu, R.id.reg_country, "United Arab Emirates");
        // Choosing "Other" reveals a free-text city field, and the typed name is sent as the
        // education's area.
        selectSpinnerItem(edu, R.id.reg_city, "Other");
        waitFor("the city field", () -> edu.findViewById(R.id.reg_city_other).getVisibility() == View.VISIBLE);
        typeInto(edu, R.id.reg_city_other, "Hatta");
        edu.findViewById(R.id.cv_submit).performClick();
        // Submitting the last step starts MyCVs, which then shows a success dialog and the new CV.
        waitFor("the created CV", () -> Shadows.shadowOf(edu).peekNextStartedActivity() != null);

        MyCVs after = launchScreenStartedBy(edu, MyCVs.class);
        assertTrue(dialogSays("Your CV has been created successfully."));
        ListView list = after.findViewById(R.id.cv_list);
        waitFor("the new CV", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("Operations Manager", text(row(list, 0), R.id.cv_title));

        JsonObject made = serverEntry("cvs", "cvID", 12);
        // userId 2 is the signed-in newbie. The dialing code and mobile number are joined with
        // "@", "Qatar" is sent as QA, and the visa status and career level are sent as numbers.
        assertEquals("2 971@529876543 QA 2 4", fields(made, "userId", "cell_phone", "trgt_locations", "visa_status", "career_level"));
        JsonObject job = made.getAsJsonArray("experiences").get(0).getAsJsonObject();
        // No end date was entered, so end_month and end_year are empty, which leaves the run of
        // spaces. The city "Dubai" is sent as AE-DU, and industry and role are sent as numbers.
        assertEquals("3 2019   AE-DU 4 10 Gulf Freight", fields(job, "start_month", "start_year", "end_month", "end_year",
                "city", "industry_id", "role_id", "company_name"));
        JsonObject school = made.getAsJsonArray("education").get(0).getAsJsonObject();
        // Diploma is sent as degree 2. Picker month 5 becomes end_month 6, the country is sent as
        // AE, and the typed city "Hatta" goes in area.
        assertEquals("Dubai Polytechnic 2 6 2015 AE Hatta", fields(school, "institution", "degree", "end_month", "end_year",
                "country", "area"));
    }

    @Test
    public void editingTheCvSavesTheFormAndTheCvReadsBackChanged() {
        MyCVs cvs = myCvs("seeker@example.com");
        // The editor opens on the seeker's CV, which the server keeps as cvID 1.
        EditCv edit = clickAndLaunch(cvs, R.id.edit_cv, EditCv.class);
        Spinner currency = edit.findViewById(R.id.spnLastJobSalarycurrency);
        // The form is treated as filled once the currency spinner has an adapter and the title
        // field is not empty.
        waitFor("the filled form", () -> currency.getAdapter() != null && !text(edit, R.id.et_jobTitle).isEmpty());
        assertEquals("Senior Java Developer", text(edit, R.id.et_jobTitle));
        // The first experience shown has a start date of 01/2020 and an end date of only "/",
        // meaning it has no month or year.
        assertEquals("Falcon Digital 01/2020 /", text(edit, R.id.et_experienceCompanyName) + " "
                + text(edit, R.id.et_experienceSDate) + " " + text(edit, R.id.et_experienceEDate));
        assertEquals("Mid career Bachelor's degree AED",
                ((Spinner) edit.findViewById(R.id.spnCareer_level)).getSelectedItem() + " "
                        + ((Spinner) edit.findViewById(R.id.spn_educationDegree)).getSelectedItem() + " "
                        + currency.getSelectedItem());

        // Saving the form exactly as loaded is refused. The save succeeds only after the title and
        // end date are entered below.
        edit.findViewById(R.id.btn_update).performClick();
        assertEquals("Some fields are missing!", ShadowToast.getTextOfLatestToast());

        typeInto(edit, R.id.et_jobTitle, "Lead Java Developer");
        edit.findViewById(R.id.et_experienceEDate).performClick();
        // The editor's end date is set in a dialog: month 5 and year 2024 show as "6/2024".
        pickDate(ShadowDialog.getLatestDialog().getWindow().getDecorView(), 5, 2024, R.id.btn_set);
        assertEquals("6/2024", text(edit, R.id.et_experienceEDate));
        edit.findViewById(R.id.btn_update).performClick();
        // The editor finishes itself once the server accepts the save.
        waitFor("the saved CV", edit::isFinishing);
        assertEquals("Your CV has been updated.", ShadowToast.getTextOfLatestToast());

        JsonObject saved = serverEntry("cvs", "cvID", 1);
        // Selections are stored as numbers: the loaded "Mid career" as 3, "AED" as 1 and
        // "Bachelor's degree" as 3. The edited end date lands on the server's second experience.
        assertEquals("Lead Java Developer 3 1", fields(saved, "title", "career_level", "salary_currency"));
        assertEquals("6 2024", fields(saved.getAsJsonArray("experiences").get(1).getAsJsonObject(), "end_month", "end_year"));
        assertEquals("3", fields(saved.getAsJsonArray("education").get(0).getAsJsonObject(), "degree"));
    }

    @Test
    public void editingACvWhosePhoneHasOnlyAnAreaCodeFillsTheForm() {
        // The phone holds an area code and "@" with nothing after it. The number field stays empty
        // while every other field still fills.
        serverEntry("cvs", "cvID", 1).addProperty("cell_phone", "971@");
        MyCVs cvs = myCvs("seeker@example.com");
        EditCv edit = clickAndLaunch(cvs, R.id.edit_cv, EditCv.class);
        waitFor("the filled form", () -> !text(edit, R.id.et_jobTitle).isEmpty());
        assertEquals("971||Senior Java Developer|Falcon Digital", text(edit, R.id.et_mobilecode) + "|"
                + text(edit, R.id.et_mobileNumber) + "|" + text(edit, R.id.et_jobTitle) + "|" + text(edit, R.id.et_experienceCompanyName));
    }

    @Test
    public void profileShowsTheUserAndSavesChangesWithThePicture() {
        MyProfile profile = clickAndLaunch(signInThroughHome("seeker@example.com"), R.id.personal_infoArea, MyProfile.class);
        // The wait also covers the picture, which is kept in the session's profile once it has
        // loaded.
        waitFor("the profile and picture", () -> "Aisha".equals(text(profile, R.id.profile_first_name))
                && CvSession.getInstance().profile.picture != null);
        assertEquals("Rahman +971501234567", text(profile, R.id.profile_last_name) + " " + text(profile, R.id.profile_phone1));

        typeInto(profile, R.id.profile_phone1, "+971500000001");
        typeInto(profile, R.id.profile_address2, "Tower 2, Dubai Marina");
        profile.findViewById(R.id.profile_save).performClick();
        JsonObject user = server.state.userById(1);
        waitFor("the saved profile", () -> "+971500000001".equals(user.get("phone1").getAsString()));
        assertEquals("Tower 2, Dubai Marina", fields(user, "addressLine2"));
        // The picture key saved on the user refers to an image the server now holds.
        assertTrue(server.state.images.containsKey(user.get("picture").getAsString()));
    }

    @Test
    public void profileSaveThatFailsSaysSo() {
        MyProfile profile = clickAndLaunch(signInThroughHome("seeker@example.com"), R.id.personal_infoArea, MyProfile.class);
        waitFor("the profile", () -> "Aisha".equals(text(profile, R.id.profile_first_name)));
        typeInto(profile, R.id.profile_email, "newbie@example.com"); // another user's address: the server refuses it
        profile.findViewById(R.id.profile_save).performClick();
        // A refused save and an unreachable server both end in the same toast.
        waitFor("the failure", () -> "Unable to upload your photo.  Please try again.".equals(ShadowToast.getTextOfLatestToast()));

        ShadowToast.reset();
        typeInto(profile, R.id.profile_email, "seeker@example.com");
        server.stop(); // the portal cannot be reached
        profile.findViewById(R.id.profile_save).performClick();
        waitFor("the failure", () -> "Unable to upload your photo.  Please try again.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void experienceStepListsTheCountriesAfterOneWithoutANameOrCode() {
        // Two incomplete entries are put first: one has only an iso code and the other only a
        // name.
        server.state.list("countries").asList().add(0, com.google.gson.JsonParser.parseString("{iso: 'XK'}"));
        server.state.list("countries").asList().add(0, com.google.gson.JsonParser.parseString("{name: 'Kosovo'}"));
        // Opening the personal-info step loads the CV items, and the experience step is opened
        // only after they are parsed.
        launch(CVAddPersonalInfo.class, intent(CVAddPersonalInfo.class));
        waitFor("CV items", () -> CvItemsManager.getInstance().isParsed());
        CVAddExperience exp = launch(CVAddExperience.class, intent(CVAddExperience.class));
        Spinner country = exp.findViewById(R.id.reg_country);
        selectSpinnerItem(country, "United Arab Emirates");
        selectSpinnerItem(exp, R.id.reg_city, "Dubai");
        // The spinner holds the prompt plus one row per server entry, incomplete ones included,
        // and "United Arab Emirates" and "Dubai" can still be chosen.
        assertEquals(server.state.list("countries").size() + 1, country.getCount()); // the prompt, then every country
    }

    @Test
    public void eachWizardStepRejectsMissingAndOverlongFields() {
        CVAddPersonalInfo personal = launch(CVAddPersonalInfo.class, intent(CVAddPersonalInfo.class));
        waitFor("visa statuses", () -> ((Spinner) personal.findViewById(R.id.cv_per_visa)).getCount() > 1);
        personal.onConfigurationChanged(personal.getResources().getConfiguration()); // a handled rotation builds the screen again
        // The visa list survives the rebuild.
        assertTrue(((Spinner) personal.findViewById(R.id.cv_per_visa)).getCount() > 1);
        ShadowToast.reset();
        // Tapping next with nothing filled gives the same toast that a direct validatePersonalInfo
        // call gives below.
        personal.findViewById(R.id.cv_add_target_job).performClick();
        assertEquals("All fields are required", ShadowToast.getTextOfLatestToast());
        assertEquals("All fields are required", toastAfter(personal::validatePersonalInfo));
        typeInto(personal, R.id.cv_per_dialing_code, "97100000000");
        typeInto(personal, R.id.cv_per_mobile, "123456789012345678901");
        // Input limits cut typed text: the dialing code to 10 characters and the mobile number to
        // 20.
        assertEquals("9710000000 12345678901234567890", text(personal, R.id.cv_per_dialing_code) + " "
                + text(personal, R.id.cv_per_mobile));
        // With the phone filled, validation moves on to the visa status.
        assertEquals(personal.getString(R.string.ERROR_CV_VISA_STATUS), toastAfter(personal::validatePersonalInfo));

        CVTargetJob target = launch(CVTargetJob.class, intent(CVTargetJob.class));
        assertEquals(target.getString(R.string.ns_err_target_title), toastAfter(target::validateForm));
        typeInto(target, R.id.cv_target_title, "x".repeat(101));
        // The title field keeps at most 100 characters, and validation then moves on to the
        // location.
        assertEquals(100, text(target, R.id.cv_target_title).length());
        assertEquals(target.getString(R.string.ns_err_target_location), toastAfter(target::validateForm));

        CVAddExperience exp = launch(CVAddExperience.class, intent(CVAddExperience.class));
        waitFor("countries", () -> ((Spinner) exp.findViewById(R.id.reg_country)).getCount() > 1);
        // Experience fields are checked in this order: start date, country, company, and finally
        // description. Setting the start date's text directly skips the picker.
        assertEquals(exp.getString(R.string.ERROR_CV_START_DATE), toastAfter(exp::validateForm));
        ((TextView) exp.findViewById(R.id.cv_start_date)).setText("May, 2020");
        assertEquals(exp.getString(R.string.ERROR_CV_COUNTRY), toastAfter(exp::validateForm));
        selectSpinnerItem(exp, R.id.reg_country, "Oman");
        assertEquals(exp.getString(R.string.ERROR_CV_COMPANY), toastAfter(exp::validateForm));
        typeInto(exp, R.id.cv_add_exp_company, "Acme");
        selectSpinnerItem(exp, R.id.cv_add_exp_industry, "Healthcare");
        selectSpinnerItem(exp, R.id.cv_add_exp_jobrole, "Sales");
        typeInto(exp, R.id.cv_add_exp_position, "Rep");
        // Only the description is still missing, and its message is plain text rather than a
        // string resource.
        assertEquals("Please enter Description", toastAfter(exp::validateForm));
    }

    @Test
    public void wizardStepsWhoseListsHaveNotComeAskForAChoice() throws Exception {
        launch(CVAddPersonalInfo.class, intent(CVAddPersonalInfo.class));
        waitFor("CV items", () -> CvItemsManager.getInstance().isParsed());
        CvSession.getInstance().countryList = null; // no countries kept
        HttpRequestTask.baseUrl = server.baseUrl() + "offline/"; // and lists asked for from here on do not come
        CVAddExperience exp = launch(CVAddExperience.class, intent(CVAddExperience.class));
        ((TextView) exp.findViewById(R.id.cv_start_date)).setText("May, 2020");
        // Without countries the country spinner offers no choice, so the country check fails even
        // though the date is set.
        assertEquals(exp.getString(R.string.ERROR_CV_COUNTRY), toastAfter(exp::validateForm));

        // Clearing CvItemsManager's static instance through reflection leaves the step with no
        // visa statuses.
        Field items = CvItemsManager.class.getDeclaredField("instance"); // no CV items loaded yet
        items.setAccessible(true);
        items.set(null, null);
        CVAddPersonalInfo personal = launch(CVAddPersonalInfo.class, intent(CVAddPersonalInfo.class));
        typeInto(personal, R.id.cv_per_dialing_code, "971");
        typeInto(personal, R.id.cv_per_mobile, "529876543");
        ShadowToast.reset();
        // With an area code and number typed but no visa status to choose, next is refused and no
        // step is started.
        personal.findViewById(R.id.cv_add_target_job).performClick();
        assertEquals(personal.getString(R.string.ERROR_CV_VISA_STATUS), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(personal));
    }

    @Test
    public void aReopenedEducationStepSavesTheCompletionDateItShows() {
        signInThroughHome("newbie@example.com");
        launch(CVAddPersonalInfo.class, intent(CVAddPersonalInfo.class));
        // Both the items and the countries must be loaded before the education screen fills its
        // spinners.
        waitFor("CV items and countries", () -> CvItemsManager.getInstance().isParsed()
                && CvSession.getInstance().countryList != null);
        // What the earlier steps and a first pass through this step left in the session.
        CvSession.getInstance().getCvBuilder().setTargetJob("Operations Manager", "Qatar", "Management", "Operations", "Logistics and Transport");
        // The builder already holds month "6" and year "2015". The reopened screen shows "6, 2015"
        // and submits those values, although only the city is entered again.
        CvSession.getInstance().getCvBuilder().setEducation("Diploma", "Dubai Polytechnic", "2015", "6", "AE", "", "United Arab Emirates", "Hatta");
        CVAddEducation edu = launch(CVAddEducation.class, intent(CVAddEducation.class));
        assertEquals("6, 2015", text(edu, R.id.cv_completion_date));
        selectSpinnerItem(edu, R.id.reg_country, "United Arab Emirates");
        selectSpinnerItem(edu, R.id.reg_city, "Other");
        waitFor("the city field", () -> edu.findViewById(R.id.reg_city_other).getVisibility() == View.VISIBLE);
        typeInto(edu, R.id.reg_city_other, "Hatta");
        edu.findViewById(R.id.cv_submit).performClick();
        // The created CV appears on the server as cvID 12.
        waitFor("the created CV", () -> serverEntry("cvs", "cvID", 12) != null);
        assertEquals("6 2015", fields(serverEntry("cvs", "cvID", 12).getAsJsonArray("education").get(0).getAsJsonObject(),
                "end_month", "end_year"));
    }

    @Test
    public void theArabicEducationStepAsksForADegreeAndATypedCity() {
        arabic();
        launch(CVAddPersonalInfo.class, intent(CVAddPersonalInfo.class));
        waitFor("CV items and countries", () -> CvItemsManager.getInstance().isParsed()
                && CvSession.getInstance().countryList != null);
        CVAddEducation edu = launch(CVAddEducation.class, intent(CVAddEducation.class));
        // In Arabic, the validation messages are Arabic and the degree is checked first.
        assertEquals("يرجى اختيار الدرجة العلمية.", toastAfter(edu::validateForm));
        edu.onConfigurationChanged(edu.getResources().getConfiguration()); // a handled rotation builds the screen again
        ShadowToast.reset();
        // After the rebuild, tapping submit runs the same degree check.
        edu.findViewById(R.id.cv_submit).performClick();
        assertEquals("يرجى اختيار الدرجة العلمية.", ShadowToast.getTextOfLatestToast());
        selectSpinnerItem(edu, R.id.cv_edu_degree, "Doctorate");
        assertEquals("يرجى إدخال اسم المؤسسة التعليمية.", toastAfter(edu::validateForm));
        typeInto(edu, R.id.cv_edu_institution, "جامعة الإمارات");
        ((TextView) edu.findViewById(R.id.cv_completion_date)).setText("June, 2010");
        selectSpinnerItem(edu, R.id.reg_country, "الإمارات العربية المتحدة");
        selectSpinnerItem(edu, R.id.reg_city, "أخرى");
        // "أخرى" is the Other row, and with its typed-city field still empty the city message is
        // shown.
        assertEquals("يرجى اختيار المدينة.", toastAfter(edu::validateForm));
    }

    @Test
    public void profileNeedsNamesAndAValidEmailBeforeSaving() {
        MyProfile profile = clickAndLaunch(signInThroughHome("seeker@example.com"), R.id.personal_infoArea, MyProfile.class);
        waitFor("the profile", () -> "Aisha".equals(text(profile, R.id.profile_first_name)));
        // A single space counts as a missing last name.
        typeInto(profile, R.id.profile_last_name, " ");
        profile.findViewById(R.id.profile_save).performClick();
        assertEquals(profile.getString(R.string.ns_err_name_required), ShadowToast.getTextOfLatestToast());
        typeInto(profile, R.id.profile_last_name, "Rahman");
        typeInto(profile, R.id.profile_email, "aisha@");
        profile.findViewById(R.id.profile_save).performClick();
        // "aisha@" fails the e-mail check, and the stored e-mail stays unchanged because no save
        // was sent.
        assertEquals(profile.getString(R.string.ns_err_email_required), ShadowToast.getTextOfLatestToast());
        assertEquals("seeker@example.com", fields(server.state.userById(1), "email"));
    }
}
