/*
 * Runs the employer's job posting screen: onCreate binds the views, fills the spinners that need
 * no server data, and then starts three loads whose replies come back through onRequestSucceeded,
 * told apart by task code (27 countries, 111 choice lists, 123 questionnaires). A choice parser
 * turns each server list into an adapter, and onItemSelected copies the tag of each selected row
 * into an id field. On submit, submitJob reads the checkboxes and radio groups into int flags and
 * builds a string map from text fields, ids and flags. It posts the map as task 117 only when
 * validateForm passes. The id fields and selection counters carry state from the selection
 * callbacks to the submit path.
 */
package ae.calvaza.gov.tdrajs.employer;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.employer.choice.CareerLevelChoice;
import ae.calvaza.gov.tdrajs.employer.choice.CompanyIndustryChoice;
import ae.calvaza.gov.tdrajs.employer.choice.DegreeChoice;
import ae.calvaza.gov.tdrajs.employer.choice.EmploymentStatusChoice;
import ae.calvaza.gov.tdrajs.employer.choice.GenderChoice;
import ae.calvaza.gov.tdrajs.employer.choice.JobOptionChoice;
import ae.calvaza.gov.tdrajs.employer.choice.JobRoleChoice;
import ae.calvaza.gov.tdrajs.employer.choice.ManageOthersChoice;
import ae.calvaza.gov.tdrajs.employer.choice.QuestionnaireChoice;
import ae.calvaza.gov.tdrajs.employer.choice.ResponseOption;
import ae.calvaza.gov.tdrajs.employer.choice.SalaryRangeOption;
import ae.calvaza.gov.tdrajs.model.CityList;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.network.ApiRequests;
import ae.calvaza.gov.tdrajs.network.ApiTask;
import ae.calvaza.gov.tdrajs.screens.Home;
import ae.calvaza.gov.tdrajs.util.ArabicTextShaper;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Job posting form. Choice lists, questionnaires and countries come from requests whose replies
 * arrive through onRequestSucceeded. submitJob collects every field into a string map and posts it.
 */
public class PostJob extends AppCompatActivity implements RequestListener,View.OnClickListener,AdapterView.OnItemSelectedListener {
    /**
     * Each counter goes up once per selection callback for its spinner. Of these, only the
     * category and role counts are read anywhere, by validateForm.
     */
    private int optionSelections = 0;
    private int categorySelections = 0;
    private int timingSelections = 0;

    /**
     * Ids come from the tag of the selected row in onItemSelected. Each stays 0 until its spinner
     * reports a row, and submitJob sends it as a decimal string.
     */
    private int optionId = 0;
    private int categoryId = 0;
    private int timingId=0;
    private int roleSelections = 0;
    private int roleId = 0;
    private int salarySelections = 0;
    private int salaryId = 0;
    private int managesSelections = 0;
    private int managesOthersId = 0;
    private int levelSelections = 0;
    private int genderSelections = 0;
    /**
     * Holds the tag of the gender row last reported to onItemSelected, kept as text. It is null
     * until that callback runs, and submitJob puts it into the map as jb_gender either way.
     */
    private String genderValue;
    private int degreeSelections = 0;
    private int degreeId = 0;
    private int questionnaireId = 0;
    /**
     * Filter flags, 1 when the matching CheckedTextView is checked and 0 otherwise. readCheckboxes
     * refreshes them at the start of every submitJob.
     */
    private int industryChecked = 0;
    private int roleChecked = 0;
    private int residenceChecked = 0;
    private int genderChecked = 0;
    private int nationalityChecked = 0;
    private int degreeChecked = 0;
    private int ageChecked = 0;
    private int showContactChecked = 0;
    private int autoResponseChecked = 0;
    /**
     * Tag of the auto-response row last reported to onItemSelected. It stays null until that
     * spinner has an adapter and reports a row.
     */
    private String autoResponseBody;
    Spinner vacanciesSpinner;
    Spinner responseSpinner;
    EditText jobTitle;
    EditText jobDescription;
    Spinner categorySpinner;
    Spinner roleSpinner;
    Spinner timingSpinner;

    Spinner optionSpinner;
    Spinner salarySpinner;
    Spinner managesOthersSpinner;
    Spinner levelSpinner;

    Spinner yearSpinner;
    Spinner monthSpinner;
    Spinner daySpinner;

    Spinner residenceSpinner;
    EditText skills;
    EditText minExperience;
    EditText maxExperience;

    EditText education;

    Spinner genderSpinner;
    Spinner degreeSpinner;
    Spinner citizenSpinner;

    private CityList cityList;
    Spinner questionnaireSpinner;
    private QuestionnaireChoice questionnaireParser;

    /**
     * Created with the other parsers in loadDynamicLists before the request goes out, and used by
     * parseDynamicLists for the response_body object.
     */
    private ResponseOption responseParser;

    Button submitButton;
    /**
     * Name of the checked contact button, written by the contact radio listener in onCreate. It
     * starts as "", which matches no case there.
     */
    private String contactOptionValue = "";
    CheckedTextView industryCheck;
    CheckedTextView roleCheck;
    ImageView cancelImage;
    CheckedTextView residenceCheck;
    CheckedTextView genderCheck;
    CheckedTextView nationalityCheck;
    CheckedTextView degreeCheck;
    CheckedTextView ageCheck;
    CheckedTextView autoResponseCheck;
    CheckedTextView showContactCheck;
    Spinner locationSpinner;

    private CompanyIndustryChoice industryParser;
    private JobRoleChoice roleParser;
    private EmploymentStatusChoice statusParser;
    private JobOptionChoice typeParser;
    private SalaryRangeOption salaryParser;
    private ManageOthersChoice managesParser;
    private CareerLevelChoice levelParser;
    private GenderChoice genderParser;
    private DegreeChoice degreeParser;
    /**
     * Set by readRadioChoices to 0, 1 or 2 from the contact radio group. When nothing is checked,
     * it keeps the value it already had.
     */
    private int contactOption = 0;
    /**
     * Set by readRadioChoices to 2 through 5 from the attachment radio group. It is 0 until a
     * checked row has been read.
     */
    private int attachmentType = 0;

    RadioGroup contactRadioGroup;
    RadioGroup attachmentRadioGroup;

    Map<String, String> bundleMap = new HashMap<>();

    /**
     * Parses the reply to task 123. getJSONArray throws JSONException when the questionnaires key
     * is missing, and onRequestSucceeded catches and prints it. An empty array leaves the spinner
     * without an adapter, so no selection callback comes and questionnaireId stays 0.
     */
    private void loadQuestionnaires (String list) throws JSONException {
        JSONObject root = new JSONObject(list);
        JSONArray questionnaires = root.getJSONArray("questionnaires");
        if (questionnaires.length() > 0) {
            List<QuestionnaireChoice> parsedQuestionnaire = questionnaireParser.parseList(questionnaires);
            questionnaireSpinner.setAdapter(questionnaireParser.new Adapter(parsedQuestionnaire,this));
        }
        questionnaireSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Maps the checked button of each radio group to a number through an intermediate name.
     * getCheckedRadioButtonId returns -1 when no button is checked; no case then matches, and
     * contactOption or attachmentType keeps its earlier value. The contact listener in onCreate
     * clears the attachment group whenever an option other than the third is chosen.
     */
    private void readRadioChoices () {
        RadioGroup radioGroup = this.contactRadioGroup;

        int checked = radioGroup.getCheckedRadioButtonId();
        String radioResult = "";
        switch(checked) {
            case R.id.jb_submits_contact_option0:
                radioResult = "jb_submits_contact_option0";
                break;
            case R.id.jb_submits_contact_option1:
                radioResult = "jb_submits_contact_option1";
                break;
            case R.id.jb_submits_contact_option2:
                radioResult = "jb_submits_contact_option2";
                break;
        }

        if (radioResult  == "jb_submits_contact_option0") {
            contactOption = 0;
        } else if (radioResult == "jb_submits_contact_option1") {
            contactOption = 1;
        } else if (radioResult == "jb_submits_contact_option2") {
            contactOption = 2;
        }

        radioGroup = this.attachmentRadioGroup;
        checked = radioGroup.getCheckedRadioButtonId();
        // Reset before the second group so the contact group's name cannot carry over into the
        // attachment checks.
        radioResult = "";
        switch(checked) {
            case R.id.attachment_type_option2:
                radioResult = "attachment_type_option2";
                break;
            case R.id.attachment_type_option3:
                radioResult = "attachment_type_option3";
                break;
            case R.id.attachment_type_option4:
                radioResult = "attachment_type_option4";
                break;
            case R.id.attachment_type_option5:
                radioResult = "attachment_type_option5";
                break;
        }
        if (radioResult  == "attachment_type_option2") {
            attachmentType = 2;
        } else if (radioResult == "attachment_type_option3") {
            attachmentType = 3;
        } else if (radioResult == "attachment_type_option4") {
            attachmentType = 4;
        } else if (radioResult == "attachment_type_option5") {
            attachmentType = 5;
        }
    }

    /**
     * All ten parsers are created before the request, so parseDynamicLists finds them when the
     * task 111 reply arrives. items_list names fourteen lists, and parseDynamicLists reads ten of
     * them.
     */
    private void loadDynamicLists () {
        industryParser = new CompanyIndustryChoice();
        roleParser = new JobRoleChoice();
        statusParser = new EmploymentStatusChoice();
        typeParser = new JobOptionChoice();
        salaryParser = new SalaryRangeOption();
        managesParser = new ManageOthersChoice();
        levelParser = new CareerLevelChoice();
        genderParser = new GenderChoice();
        degreeParser = new DegreeChoice();
        responseParser = new ResponseOption();

        ApiTask actionTask = new ApiTask();
        actionTask.execute("/dynamic_list/?items_list=company_type,company_size,company_industry,plan_to_hire,start_hiring_at,job_role,employment_status,employment_type,salary_range,job_manages_others,career_level,gender,degree,response_body",
                111, PostJob.this, "GET", null);
    }

    /**
     * Fills ten spinners from the dynamicList object in the order below. A missing key makes
     * getJSONObject or getJSONArray throw, which ends the method, so every spinner after that
     * point keeps no adapter. An empty array skips the adapter, but the listener is still
     * attached.
     */
    private void parseDynamicLists(String list) throws JSONException {
        JSONObject root = new JSONObject(list);
        JSONArray industries = root.getJSONObject("dynamicList").getJSONArray("company_industry");
        if (industries.length() > 0) {
            List<CompanyIndustryChoice> parsedIndustries = this.industryParser.parseList(industries);
            categorySpinner.setAdapter(industryParser.new Adapter(parsedIndustries,this));
            // The loop does not stop at the first match, so if several rows are named Banking the
            // last one is selected. With no match, the spinner stays on row 0. Either way, a
            // selection callback then sets categoryId from the row's tag.
            for (int index = 0; index < parsedIndustries.size(); index ++) {
                if (parsedIndustries.get(index).getName().equals("Banking")) {
                    categorySpinner.setSelection(index);
                }
            }

        }
        categorySpinner.setOnItemSelectedListener(this);

        JSONArray roles = root.getJSONObject("dynamicList").getJSONArray("job_role");
        if (roles.length() > 0) {
            List<JobRoleChoice> parsedRoles = this.roleParser.parseList(roles);
            roleSpinner.setAdapter(roleParser.new Adapter(parsedRoles,this));


        }
        roleSpinner.setOnItemSelectedListener(this);

        JSONArray timings = root.getJSONObject("dynamicList").getJSONArray("employment_status");
        if (timings.length() > 0) {
            List<EmploymentStatusChoice> statuses = this.statusParser.parseList(timings);
            timingSpinner.setAdapter(this.statusParser.new Adapter(statuses,this));
        }
        timingSpinner.setOnItemSelectedListener(this);

        JSONArray options = root.getJSONObject("dynamicList").getJSONArray("employment_type");
        if (options.length() > 0) {
            List<JobOptionChoice> types = this.typeParser.parseList(options);
            optionSpinner.setAdapter(typeParser.new Adapter(types,this));
        }
        optionSpinner.setOnItemSelectedListener(this);

        JSONArray salaries = root.getJSONObject("dynamicList").getJSONArray("salary_range");
        if (salaries.length() > 0) {
            List<SalaryRangeOption> ranges = this.salaryParser.parseList(salaries);
            salarySpinner.setAdapter(salaryParser.new Adapter(ranges,this));
        }
        salarySpinner.setOnItemSelectedListener(this);

        JSONArray manages = root.getJSONObject("dynamicList").getJSONArray("job_manages_others");
        if (manages.length() > 0) {
            List<ManageOthersChoice> managesList = this.managesParser.parseList(manages);
            managesOthersSpinner.setAdapter(managesParser.new Adapter(managesList,this));
        }
        managesOthersSpinner.setOnItemSelectedListener(this);

        JSONArray careerLevels = root.getJSONObject("dynamicList").getJSONArray("career_level");
        if (careerLevels.length() > 0) {
            List<CareerLevelChoice> levels = this.levelParser.parseList(careerLevels);
            levelSpinner.setAdapter(levelParser.new Adapter(levels,this));
        }
        levelSpinner.setOnItemSelectedListener(this);

        JSONArray genders = root.getJSONObject("dynamicList").getJSONArray("gender");
        if (genders.length() > 0) {
            List<GenderChoice> genderList = this.genderParser.parseList(genders);
            genderSpinner.setAdapter(genderParser.new Adapter(genderList,this));
        }
        genderSpinner.setOnItemSelectedListener(this);

        JSONArray degrees = root.getJSONObject("dynamicList").getJSONArray("degree");
        if (degrees.length() > 0) {
            List<DegreeChoice> degreeList = this.degreeParser.parseList(degrees);
            degreeSpinner.setAdapter(degreeParser.new Adapter(degreeList,this));
        }
        degreeSpinner.setOnItemSelectedListener(this);

        // response_body is read as an object, not an array, so length here is the number of keys
        // and the object parser builds the list.
        JSONObject responses = root.getJSONObject("dynamicList").getJSONObject("response_body");
        if (responses.length() > 0) {
            List<ResponseOption> responsesList = this.responseParser.parseList(responses);
            responseSpinner.setAdapter(responseParser.new Adapter(responsesList,this));
        }
        responseSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Turns a selected display name into an ISO code. isCountry uses the session's country list,
     * otherwise cityList. An empty name yields "" without a lookup.
     */
    private String resolveValue (String selectedValue, Boolean isCountry) {
        if (selectedValue.length() > 0) {
            if (isCountry) {
                return CvSession.getInstance().countryList.getIsoForName(selectedValue);
            }
            return cityList.getIsoForName(selectedValue);
        }
        return "";
    }

    /**
     * The text is trimmed, so a field holding only spaces counts as empty in validateForm and is
     * sent as "".
     */
    private String textOf (EditText editText) {
        String output = editText.getText().toString().trim();
        if (output.length() > 0) return output;
        return "";
    }

    /**
     * Returns the selected row's text, or "" while the spinner has no adapter and so no row.
     */
    private String textOf (Spinner spinner) {
        Object selected = spinner.getSelectedItem();
        return selected == null ? "" : selected.toString();
    }

    private void setupLocationSpinners() {
        // When the session already holds countries, the three spinners are filled at once.
        // Otherwise the countries are requested, and the task-27 branch of onRequestSucceeded fills
        // them with the same steps. submitJob and validateForm read getSelectedItem on these
        // spinners, so they need an adapter before a submit.
        if (CvSession.getInstance().countryList != null && CvSession.getInstance().countryList.getNames().size() > 0) {
            ArrayList<String> countryNames = CvSession.getInstance().countryList.getNames();
            // The shaped prompt at index 0 is the default row. validateForm compares
            // locationSpinner's selection with the same shaped string to refuse it.
            countryNames.add(0, ArabicTextShaper.shapeArabic(getString(R.string.select_country)));
            ArrayAdapter<String> locationSpinnerAdapter = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_item,countryNames);
            locationSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            locationSpinner.setAdapter(locationSpinnerAdapter);

            ArrayList<String> residences = CvSession.getInstance().countryList.getNames();
            // validateForm does not check the residence and citizen prompts. If a prompt is left
            // selected, submitJob passes its text to resolveValue.
            residences.add(0, ArabicTextShaper.shapeArabic(getString(R.string.select_residence)));
            ArrayAdapter<String> residenceSpinnerAdapter = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_item,residences);
            residenceSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            residenceSpinner.setAdapter(residenceSpinnerAdapter);

            ArrayList<String> citizens = CvSession.getInstance().countryList.getNames();
            citizens.add(0, ArabicTextShaper.shapeArabic(getString(R.string.select_citizen)));
            ArrayAdapter<String> citizenSpinnerAdapter = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_item,citizens);
            citizenSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            citizenSpinner.setAdapter(citizenSpinnerAdapter);

            // This listener does nothing. The location is read only through getSelectedItem in
            // submitJob and validateForm, so onItemSelected never sees this spinner.
            locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

        } else {
            ApiRequests.getCountries(PostJob.this,true);
        }
    }

    /**
     * Called for every success callback with task 117. The reply text is not examined, and nothing
     * follows the toast.
     */
    private void showSubmitSuccess(String stringData) {
        Toast.makeText(getApplicationContext(), "Job Post Successfully", Toast.LENGTH_LONG).show();
    }

    /**
     * The parser is assigned before execute, so it exists when the task 123 reply reaches
     * loadQuestionnaires.
     */
    private void fetchQuestionnaires () {
        this.questionnaireParser = new QuestionnaireChoice();
        ApiTask actionTask = new ApiTask();
        actionTask.execute("/emp/questionnaires/listing/", 123, PostJob.this, "GET", null);
    }

    /**
     * Copies the nine CheckedTextView states into 1/0 flags. It runs at the start of submitJob, so
     * the flags match the boxes at the moment of submit.
     */
    private void readCheckboxes () {
        if (industryCheck.isChecked()) {
            industryChecked = 1;
        } else {
            industryChecked = 0;
        }
        if (roleCheck.isChecked()) {
            roleChecked = 1;
        } else {
            roleChecked = 0;
        }
        if (residenceCheck.isChecked()) {
            residenceChecked = 1;
        } else {
            residenceChecked = 0;
        }
        if (genderCheck.isChecked()) {
            genderChecked = 1;
        } else {
            genderChecked = 0;
        }
        if (nationalityCheck.isChecked()) {
            nationalityChecked = 1;
        } else {
            nationalityChecked = 0;
        }
        if (degreeCheck.isChecked()) {
            degreeChecked = 1;
        } else {
            degreeChecked = 0;
        }
        if (ageCheck.isChecked()) {
            ageChecked = 1;
        } else {
            ageChecked = 0;
        }
        if (autoResponseCheck.isChecked()) {
            autoResponseChecked = 1;
        } else {
            autoResponseChecked = 0;
        }
        if (showContactCheck.isChecked()) {
            showContactChecked = 1;
        } else {
            showContactChecked = 0;
        }
    }

    /**
     * Builds the whole map before validating, so every field is read even for a form that is then
     * refused. Only the task 117 request receives the map. The list-driven values come from the id
     * fields set by onItemSelected, not from the spinners at this point.
     */
    private void submitJob () {
        readCheckboxes();
        Map<String, String> bundleParams = new HashMap<>();
        bundleParams.put("job_title", textOf(jobTitle));
        bundleParams.put("job_description", textOf(jobDescription));
        // A country spinner without its adapter (the countries have not arrived) gives "", and
        // validateForm refuses the form.
        bundleParams.put("job_location", resolveValue(textOf(locationSpinner), true));
        bundleParams.put("job_category", Integer.toString(categoryId));

        bundleParams.put("jb_industry_as_filter_p", Integer.toString(industryChecked));
        bundleParams.put("job_role",Integer.toString(roleId));
        bundleParams.put("jb_role_as_filter_p", Integer.toString(roleChecked));
        // onCreate gives the date spinners adapters, so getSelectedItem is not null here. The year
        // spinner starts on its "Year" row, and validateForm does not check the date fields.
        bundleParams.put("jb_year",yearSpinner.getSelectedItem().toString());
        bundleParams.put("jb_month",monthSpinner.getSelectedItem().toString());
        bundleParams.put("jb_day",daySpinner.getSelectedItem().toString());

        bundleParams.put("job_timing",Integer.toString(timingId));
        bundleParams.put("job_option",Integer.toString(optionId));
        bundleParams.put("salary_range",Integer.toString(salaryId));  // sspinner

        bundleParams.put("job_manages_others",Integer.toString(managesOthersId));

        bundleParams.put("job_number_of_vacancies",vacanciesSpinner.getSelectedItem().toString()); // spinner 1 to 100

        bundleParams.put("jb_skills", textOf(skills));

        // Always sent as 1, whatever the level spinner holds. onCreate hides that spinner.
        bundleParams.put("job_level",Integer.toString(1)); // career level

        bundleParams.put("jb_min_work_experience", textOf(minExperience)); //not Mandatory
        bundleParams.put("jb_max_work_experience", textOf(maxExperience)); // not Mandatory
        bundleParams.put("jb_work_experience_as_filter_p","1");
        bundleParams.put("jb_residence_iso", resolveValue(textOf(residenceSpinner), true));
        bundleParams.put("jb_residence_iso_as_filter_p", Integer.toString(residenceChecked));
        // null until the gender spinner has reported a row. HashMap accepts a null value.
        bundleParams.put("jb_gender", genderValue);
        bundleParams.put("jb_gender_as_filter_p", Integer.toString(genderChecked));

        bundleParams.put("jb_citizen", resolveValue(textOf(citizenSpinner), true));
        bundleParams.put("nationality_as_filter_p",Integer.toString(nationalityChecked));
        bundleParams.put("jb_education",textOf(education));
        bundleParams.put("jb_min_educational_degree",Integer.toString(degreeId));
        bundleParams.put("jb_min_educational_degree_as_filter_p",Integer.toString(degreeChecked));
        // Both ages are sent as "0" while onCreate hides the age layout. ageChecked still follows
        // its checkbox.
        bundleParams.put("jb_min_age","0");
        bundleParams.put("jb_max_age","0");
        bundleParams.put("jb_age_as_filter_p",Integer.toString(ageChecked));
        bundleParams.put("jb_auto_response_p",Integer.toString(autoResponseChecked));
        bundleParams.put("auto_response_body",autoResponseBody);
        bundleParams.put("show_contact",Integer.toString(showContactChecked));
        // Has to run before jb_submits_contact and attachment_type are put into the map, which
        // read the fields it sets.
        readRadioChoices();
        bundleParams.put("jb_submits_contact",Integer.toString(contactOption));

        bundleParams.put("attachment_type",Integer.toString(attachmentType));
        bundleParams.put("questionnaire_select",Integer.toString(questionnaireId));

        // When validation fails, the EditTexts keep the errors validateForm set. This toast also
        // shows alongside the 4000-character toast when that check fails.
        if (validateForm()) {
            ApiTask actionTask = new ApiTask();
            actionTask.execute("/job/post/", 117, PostJob.this, "POST", bundleParams);
        } else {
            Toast.makeText(getApplicationContext(), "All field required", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Counts failed checks instead of stopping at the first, so every empty text field gets its
     * error in one pass. Example: with an empty title and empty skills and the rest valid,
     * invalidFields ends at 2 and the result is false. The location check sets no error on screen;
     * only the toast in submitJob reports it.
     */
    private boolean validateForm() {
        int invalidFields = 0;
        // validations happen here and once all required fields pass validation return true to submit else false

        if (textOf(jobTitle).length() == 0) {
            jobTitle.setError("Required");
            invalidFields += 1;
        }
        if (textOf(jobDescription).length() == 0) {
            jobDescription.setError("Required");
            invalidFields += 1;
        }
        // Measured after trimming, so a 4000-character description passes and 4001 characters
        // fail.
        if (textOf(jobDescription).length() > 4000) {
            Toast.makeText(getApplicationContext(), "Max 4000 character in Job description", Toast.LENGTH_LONG).show();
            invalidFields += 1;
        }
        if (textOf(skills).length() == 0) {
            skills.setError("Required");
            invalidFields += 1;
        }

        // Fails when the countries have not arrived (no adapter, so a null selection) or when the
        // prompt row is still selected. The prompt has to be shaped as in setupLocationSpinners
        // for the equals check to match.
        if (this.locationSpinner.getSelectedItem() == null || this.locationSpinner.getSelectedItem().toString().equals(ArabicTextShaper.shapeArabic(getString(R.string.select_country)))) {
            invalidFields += 1;
        }

        // Below two, not even the callback from attaching the adapter has arrived, so no id was
        // read (see onItemSelected). That first callback already holds a real row.
        if (this.categorySelections < 1) {
            invalidFields += 1;
        }
        if (this.roleSelections < 1) {
            invalidFields += 1;
        }
        return invalidFields == 0;
    }




    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump, so its inflation interceptors apply to the views
        // this activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Failures are dropped. The affected spinners then keep no adapter: after a country failure
     * validateForm sees a null location, and after a task 111 failure the category and role
     * counters stay 0, so the form is refused.
     */
    @Override
    public void onRequestFailed(int statusCode, int requestCode) {}

    @Override
    public void onRequestSucceeded(String response, int taskCode) {
        // country list has been fetched; rebuild the country spinners
        if (taskCode == 27) {
            // Repeats the adapter steps of setupLocationSpinners with the list the session now
            // holds. It reads countryList straight from CvSession, so the list must be there when
            // this branch runs.
            ArrayList<String> countryNames = CvSession.getInstance().countryList.getNames();
            countryNames.add(0, ArabicTextShaper.shapeArabic(getString(R.string.select_country)));
            ArrayAdapter<String> locationSpinnerAdapter = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_item,countryNames);
            locationSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            locationSpinner.setAdapter(locationSpinnerAdapter);

            ArrayList<String> residences = CvSession.getInstance().countryList.getNames();
            residences.add(0, ArabicTextShaper.shapeArabic(getString(R.string.select_residence)));
            ArrayAdapter<String> residenceSpinnerAdapter = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_item,residences);
            residenceSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            residenceSpinner.setAdapter(residenceSpinnerAdapter);

            ArrayList<String> citizens = CvSession.getInstance().countryList.getNames();
            citizens.add(0, ArabicTextShaper.shapeArabic(getString(R.string.select_citizen)));
            ArrayAdapter<String> citizenSpinnerAdapter = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_item,citizens);
            citizenSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            citizenSpinner.setAdapter(citizenSpinnerAdapter);

            locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } else if (taskCode == 111) {
            // A null reply returns before parsing and leaves every list spinner as it was.
            if (response == null || response == "") {
                return;
            }
            try {
                parseDynamicLists(response);
            } catch (JSONException err) {
                System.out.print(err.getMessage());
            }
        } else if (taskCode == 117) {
            showSubmitSuccess(response);
        } else if (taskCode == 123) {
            if (response == null || response == "") {
                return;
            }
            try {
                loadQuestionnaires (response);
            } catch (JSONException err) {
                System.out.print(err.getMessage());
            }
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the English layout when the session language is "en" and the Arabic one otherwise.
        // The language must not be null, since equals is called on it.
        setContentView(CvSession.getInstance().language.equals("en") ? R.layout.post_a_job : R.layout.ar_post_a_job);
        // Keeps the soft keyboard hidden when the window takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        jobTitle = findViewById(R.id.job_title);
        jobDescription = findViewById(R.id.job_description);
        vacanciesSpinner = findViewById(R.id.job_number_of_vacancies);
        skills = findViewById(R.id.jb_skills);
        minExperience = findViewById(R.id.jb_min_work_experience);
        maxExperience = findViewById(R.id.jb_max_work_experience);
        education = findViewById(R.id.jb_education);

        locationSpinner = findViewById(R.id.job_location);
        categorySpinner = findViewById(R.id.job_catogory);
        roleSpinner = findViewById(R.id.job_role);
        timingSpinner = findViewById(R.id.job_timing);

        optionSpinner = findViewById(R.id.job_option);
        salarySpinner = findViewById(R.id.salary_range);
        managesOthersSpinner = findViewById(R.id.job_manages_others);
        responseSpinner = findViewById(R.id.auto_response_body);

        questionnaireSpinner = findViewById(R.id.questionnaire_select);
        levelSpinner = findViewById(R.id.job_level);
        // Hidden, and submitJob sends job_level as 1 without reading it.
        levelSpinner.setVisibility(View.GONE);

        residenceSpinner =  findViewById(R.id.jb_residence_iso);
        genderSpinner =  findViewById(R.id.jb_gender);
        degreeSpinner =  findViewById(R.id.jb_min_educational_degree);
        monthSpinner =  findViewById(R.id.job_month);
        daySpinner =  findViewById(R.id.job_day);
        yearSpinner = findViewById(R.id.job_year);
        citizenSpinner =  findViewById(R.id.jb_citizen);

        industryCheck = findViewById(R.id.jb_industry_as_filter_p);
        roleCheck = findViewById(R.id.jb_role_as_filter_p);
        residenceCheck = findViewById(R.id.jb_residence_iso_as_filter_p);
        genderCheck = findViewById(R.id.jb_gender_as_filter_p);
        nationalityCheck = findViewById(R.id.nationality_as_filter_p);
        degreeCheck = findViewById(R.id.jb_min_educational_degree_as_filter_p);
        ageCheck = findViewById(R.id.jb_age_as_filter_p);
        autoResponseCheck = findViewById(R.id.jb_auto_response_p);

        showContactCheck = findViewById(R.id.show_contact1);
        cancelImage = findViewById(R.id.reg_btnCancel);

        List<String> vacancies = new ArrayList<String>();
        // Rows "1" to "100". Row 0, "1", is selected by default, so vacancies is never empty.
        for (int inx =1; inx <= 100; inx ++) {
            vacancies.add(Integer.toString(inx));
        }

        ArrayAdapter<String> dataAdapterVac = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, vacancies);
        dataAdapterVac.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vacanciesSpinner.setAdapter(dataAdapterVac);

        LinearLayout ageLayout = findViewById(R.id.age_layout);
        // The age inputs are hidden; submitJob sends both ages as "0".
        ageLayout.setVisibility(View.GONE);

        // CheckedTextView does not change its checked state on a click by itself, so each box
        // flips it in its own listener. readCheckboxes reads the result at submit.
        industryCheck.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        industryCheck.setChecked(!industryCheck.isChecked());
                    }
                }
        );
        roleCheck.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        roleCheck.setChecked(!roleCheck.isChecked());
                    }
                }
        );

        residenceCheck.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        residenceCheck.setChecked(!residenceCheck.isChecked());
                    }
                }
        );


        genderCheck.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        genderCheck.setChecked(!genderCheck.isChecked());
                    }
                }
        );


        nationalityCheck.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        nationalityCheck.setChecked(!nationalityCheck.isChecked());
                    }
                }
        );


        degreeCheck.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        degreeCheck.setChecked(!degreeCheck.isChecked());
                    }
                }
        );


        ageCheck.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        ageCheck.setChecked(!ageCheck.isChecked());
                    }
                }
        );


        autoResponseCheck.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        autoResponseCheck.setChecked(!autoResponseCheck.isChecked());
                    }
                }
        );

        showContactCheck.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        showContactCheck.setChecked(!showContactCheck.isChecked());
                    }
                }
        );



        contactRadioGroup = findViewById(R.id.jb_submits_contact);
        attachmentRadioGroup = findViewById(R.id.attachment_type);
        // Hidden until the third contact option is chosen; the radio listener below shows and
        // hides it.
        attachmentRadioGroup.setVisibility(View.GONE);

        cancelImage.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent =   new Intent(getApplicationContext(), Home.class);
                        // CLEAR_TOP brings an existing Home in the task forward and finishes the
                        // activities above it, this one included.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }
        );

        Button backBtn = findViewById(R.id.btn_take_picture);
        backBtn.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        onBackPressed();
                    }
                }
        );


        contactRadioGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Reads the group's checked id again instead of using checkedId.
                        // contactOptionValue starts as "", so the else branch runs until a button
                        // is checked.
                        int checkedButtonId =  contactRadioGroup.getCheckedRadioButtonId();
                        switch (checkedButtonId) {
                            case R.id.jb_submits_contact_option0:
                                contactOptionValue = "jb_submits_contact_option0";
                                break;
                            case R.id.jb_submits_contact_option1:
                                contactOptionValue = "jb_submits_contact_option1";
                                break;
                            case R.id.jb_submits_contact_option2:
                                contactOptionValue = "jb_submits_contact_option2";
                                break;
                        }

                        // Any option except the third hides the attachment group and clears its
                        // check. A later readRadioChoices then finds nothing checked there.
                        if (contactOptionValue.equals("jb_submits_contact_option2")) {
                            attachmentRadioGroup.setVisibility(View.VISIBLE);
                        } else {
                            attachmentRadioGroup.setVisibility(View.GONE);
                            attachmentRadioGroup.clearCheck();
                        }
                    }
                }
        );


        // Rows are "Year", then the current and next calendar year. With YEAR = Y, the list is
        // "Year", Y, Y+1, and "Year" is selected at first.
        int yearnow = Calendar.getInstance().get(Calendar.YEAR);
        List<String> years = new ArrayList<String>();
        years.add("Year");
        years.add(yearnow + "");
        years.add(yearnow +1 + "");
        ArrayAdapter<String> yearDataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, years);
        yearDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        yearSpinner.setAdapter(yearDataAdapter);

        ArrayAdapter<CharSequence> monthDataAdapter = ArrayAdapter.createFromResource(this,
                R.array.arry_months, android.R.layout.simple_spinner_item);
        monthDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        monthSpinner.setAdapter(monthDataAdapter);

        ArrayAdapter<CharSequence> dayDataAdapter = ArrayAdapter.createFromResource(this,
                R.array.arry_days, android.R.layout.simple_spinner_item);
        dayDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        daySpinner.setAdapter(dayDataAdapter);

        // The submit area and the submit button both lead to submitJob.
        LinearLayout submitBtn = (LinearLayout) findViewById(R.id.submit_area);
        submitBtn.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        submitJob();
                    }
                }
        );

        this.submitButton = findViewById(R.id.btnSubmit);
        this.submitButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        submitJob();
                    }
                }
        );
        // These run last. setupLocationSpinners writes straight into the spinner fields, and the
        // replies to the two requests reach them through onRequestSucceeded, so every view must be
        // bound first.
        setupLocationSpinners();
        loadDynamicLists();
        fetchQuestionnaires();
    }

    /**
     * Serves every spinner that took this activity as listener, and parent.getId picks the field
     * to update. Each row view must carry a String tag. The numeric cases parse it with
     * Integer.parseInt, which throws NumberFormatException on a non-numeric tag.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.job_catogory:
                String categoryItem = (String) view.getTag();
                this.categoryId = Integer.parseInt(categoryItem);
                // A Spinner also reports the selection it holds once an adapter is attached, and
                // setSelection in parseDynamicLists may add another call. So these counters count
                // callbacks, not user picks. validateForm needs category and role to reach at
                // least 1, the preselected row being a real choice.
                this.categorySelections += 1;
                break;
            case R.id.job_role:
                String jobRole = (String) view.getTag();
                this.roleId = Integer.parseInt(jobRole);
                this.roleSelections += 1;
                break;

            case R.id.job_timing:
                String timingType = (String) view.getTag();
                this.timingId = Integer.parseInt(timingType);
                this.timingSelections += 1;
                break;

            case R.id.job_option:
                String empOption = (String) view.getTag();
                this.optionId = Integer.parseInt(empOption);
                this.optionSelections += 1;
                break;

            case R.id.salary_range:
                String salaryOption = (String) view.getTag();
                this.salaryId = Integer.parseInt(salaryOption);
                this.salarySelections += 1;
                break;

            case R.id.job_manages_others:
                String manageOption = (String) view.getTag();
                this.managesOthersId = Integer.parseInt(manageOption);
                this.managesSelections += 1;
                break;

            case R.id.job_level:
                String levelOption = (String) view.getTag();
                Integer.parseInt(levelOption);
                this.levelSelections += 1;
                break;
            case R.id.jb_gender:
                String gender = (String) view.getTag();
                // Gender keeps the tag as text instead of parsing it, and submitJob sends it
                // unchanged.
                this.genderValue = gender;
                this.genderSelections += 1;
                break;

            case R.id.jb_min_educational_degree:
                String degree = (String) view.getTag();
                this.degreeId = Integer.parseInt(degree);
                this.degreeSelections += 1;
                break;

            case R.id.questionnaire_select:
                // The questionnaire and auto-response cases set their value without raising any
                // counter.
                this.questionnaireId = Integer.parseInt((String) view.getTag());
                break;

            case R.id.auto_response_body:
                String response = (String) view.getTag();
                // The row's tag text becomes the auto_response_body value that submitJob sends.
                this.autoResponseBody= response;
                break;
            default:
                break;

        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
