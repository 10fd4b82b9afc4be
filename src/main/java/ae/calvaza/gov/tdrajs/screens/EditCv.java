/*
 * Loads a CV and its option lists from the server, shows them in text inputs and spinners, and
 * submits the edited CV. onCreate binds views and listeners, then loadCvData sends the option
 * request (158) and the CV request (156). A successful 158 builds the spinner adapters and sends
 * the currency request (222). Spinner selections need both the CV and the currency list, so they
 * are made by whichever of 156 and 222 finishes second. Tapping update copies the inputs into
 * cvData, builds a JSON string and sends it with request 157; success shows a message and closes
 * the screen.
 */
package ae.calvaza.gov.tdrajs.screens;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.callback.CvUrls;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.model.CvDetails;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.model.FilterOptions;
import ae.calvaza.gov.tdrajs.network.ApiTask;
import ae.calvaza.gov.tdrajs.util.MonthYearPickerDialog;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for editing a CV. It loads the CV (request 156) and the option lists (158, then 222 for
 * currencies), and submits the edited CV with request 157. All responses come back to
 * onRequestSucceeded, keyed by those request codes.
 */
public class EditCv extends AppCompatActivity implements AdapterView.OnItemSelectedListener, RequestListener, View.OnClickListener {
    /**
     * Stays null until request 156 succeeds; fillFields, selectSpinnerValues and collectFields all
     * read or write it.
     */
    private CvDetails cvData;
    /**
     * Numeric ids taken from the chosen spinner items in onItemSelected; they stay 0 until a
     * selection arrives, and collectFields copies them into cvData.
     */
    private int careerLevelId = 0;
    private int visaId = 0;
    private int industryId = 0;
    private int jobRoleId = 0;
    private int degreeId = 0;
    private int salaryCurrencyId;
    /**
     * Location ids are kept as strings, unlike the numeric ids above, because onItemSelected
     * stores the option value without parsing it.
     */
    private String jobLocationId = "";
    private String experienceLocationId = "";
    private String educationLocationId = "";
    /**
     * Set only when the education location spinner reports a selection; buildCvJson sends it as
     * the education country, and it is null until then.
     */
    private String educationLocationName;
    private EditText mobileNumberInput;
    private EditText mobileCodeInput;
    private EditText jobTitleInput;
    private EditText lastJobSalaryInput;
    private EditText experienceStartDateInput;
    private EditText experienceEndDateInput;
    private EditText experienceCompanyInput;
    private EditText experiencePositionInput;
    private EditText experienceDescriptionInput;
    private EditText educationInstitutionInput;
    private EditText educationCompleteDateInput;
    private EditText educationMajorInput;
    private Button updateButton;
    private Spinner careerLevelSpinner;
    private Spinner jobLocationSpinner;
    private Spinner visaSpinner;
    private Spinner experienceLocationSpinner;
    private Spinner companyIndustrySpinner;
    private Spinner jobRoleSpinner;
    private Spinner educationLocationSpinner;
    private Spinner degreeSpinner;
    private Spinner salaryCurrencySpinner;

    /**
     * Option lists parsed from request 158; case 222 later replaces its job-roles list with the
     * currency options.
     */
    private FilterOptions cvItems;

    /**
     * Both requests report to onRequestSucceeded or onRequestFailed with their codes, and only a
     * failure of 156 closes the screen.
     */
    private void loadCvData() {
        ApiTask apiTask = new ApiTask();
        apiTask.showProgress = true;
        apiTask.execute("/cv/items/", 158, this, "GET", null);

        apiTask = new ApiTask();
        apiTask.showProgress = true;
        apiTask.execute("/cv/", 156, this, "GET", null);
    }

    /**
     * Must run before bindListeners and loadCvData, since both use the views found here.
     */
    private void bindViews() {
        mobileNumberInput = findViewById(R.id.et_mobileNumber);
        mobileCodeInput = findViewById(R.id.et_mobilecode);
        jobTitleInput = findViewById(R.id.et_jobTitle);
        lastJobSalaryInput = findViewById(R.id.et_lastJobSalary);
        experienceStartDateInput = findViewById(R.id.et_experienceSDate);
        // With no input type the soft keyboard does not open, so the field is filled only by the
        // picker below.
        experienceStartDateInput.setInputType(InputType.TYPE_NULL);
        experienceStartDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picked date is written as monthNumbers[month], a slash and the year;
                // buildCvJson later splits this text on the slash to get month and year.
                MonthYearPickerDialog pickerDialog = new MonthYearPickerDialog(EditCv.this);
                pickerDialog.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        ((EditText) view).setText(MonthYearPickerDialog.monthNumbers[month] + "/" + year);
                        pickerDialog.dismiss();
                    }
                });
                pickerDialog.hideToPresent();
                pickerDialog.show();
            }
        });
        experienceEndDateInput = findViewById(R.id.et_experienceEDate);
        experienceEndDateInput.setInputType(InputType.TYPE_NULL);
        experienceEndDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MonthYearPickerDialog pickerDialog = new MonthYearPickerDialog(EditCv.this);
                pickerDialog.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        ((EditText) view).setText(MonthYearPickerDialog.monthNumbers[month] + "/" + year);
                        pickerDialog.dismiss();
                    }
                });
                pickerDialog.hideToPresent();
                pickerDialog.show();
            }
        });
        experienceCompanyInput = findViewById(R.id.et_experienceCompanyName);
        experiencePositionInput = findViewById(R.id.et_experiencePosition);
        experienceDescriptionInput = findViewById(R.id.et_experienceWorkDescription);
        educationInstitutionInput = findViewById(R.id.et_educationInstitution);
        educationCompleteDateInput = findViewById(R.id.et_educationCompleteDate);
        educationCompleteDateInput.setInputType(InputType.TYPE_NULL);
        // Same picker flow as the two experience dates, written as a lambda.
        educationCompleteDateInput.setOnClickListener(view -> {
            MonthYearPickerDialog pickerDialog = new MonthYearPickerDialog(EditCv.this);
            pickerDialog.setOnDateSetListener((datePicker, year, month, dayOfMonth) -> {
                ((EditText) view).setText(MonthYearPickerDialog.monthNumbers[month] + "/" + year);
                pickerDialog.dismiss();
            });
            pickerDialog.hideToPresent();
            pickerDialog.show();
        });
        educationMajorInput = findViewById(R.id.et_educationMajor);
        updateButton = findViewById(R.id.btn_update);
        updateButton.setOnClickListener(this);
        careerLevelSpinner = findViewById(R.id.spnCareer_level);
        jobLocationSpinner = findViewById(R.id.spn_jobLocation);
        visaSpinner = findViewById(R.id.spn_visa);
        experienceLocationSpinner = findViewById(R.id.spn_experienceLocation);
        companyIndustrySpinner = findViewById(R.id.spn_experienceCompanyIndustry);
        jobRoleSpinner = findViewById(R.id.spn_experienceJobRole);
        educationLocationSpinner = findViewById(R.id.spn_educationLocation);
        degreeSpinner = findViewById(R.id.spn_educationDegree);
        salaryCurrencySpinner = findViewById(R.id.spnLastJobSalarycurrency);

        // For any language other than "en", eight spinners get the input drawable as background;
        // the salary currency spinner is not among them.
        if (!CvSession.getInstance().language.equals("en")) {
            careerLevelSpinner.setBackgroundResource(R.drawable.input);
            jobLocationSpinner.setBackgroundResource(R.drawable.input);
            visaSpinner.setBackgroundResource(R.drawable.input);
            experienceLocationSpinner.setBackgroundResource(R.drawable.input);
            companyIndustrySpinner.setBackgroundResource(R.drawable.input);
            jobRoleSpinner.setBackgroundResource(R.drawable.input);
            educationLocationSpinner.setBackgroundResource(R.drawable.input);
            degreeSpinner.setBackgroundResource(R.drawable.input);
        }

    }

    /**
     * Copies the loaded CV values into the text inputs; the spinners are handled separately by
     * selectSpinnerValues.
     */
    private void fillFields() {
        mobileNumberInput.setText(cvData.getPhoneNumber());
        mobileCodeInput.setText(cvData.getPhoneArea());
        jobTitleInput.setText(cvData.getCvTitle());
        lastJobSalaryInput.setText(cvData.getLastSalary());
        experienceStartDateInput.setText(cvData.getExperienceStart());
        experienceEndDateInput.setText(cvData.getExperienceEnd());
        experienceCompanyInput.setText(cvData.getCompanyName());
        experiencePositionInput.setText(cvData.getPosition());
        experienceDescriptionInput.setText(cvData.getDescription());
        educationInstitutionInput.setText(cvData.getInstitution());
        educationCompleteDateInput.setText(cvData.getEducationEnd());
        educationMajorInput.setText(cvData.getMajor());
    }

    /**
     * Each spinner is matched against the same list its adapter shows, so the returned index
     * points at the matching row. Values are converted with String.valueOf because some CV fields
     * are numbers, and a value with no match selects row 0.
     */
    private void selectSpinnerValues() {
        careerLevelSpinner.setSelection(indexOf(cvItems.getIndustries(), String.valueOf(cvData.getCareerLevel())));
        jobLocationSpinner.setSelection(indexOf(cvItems.getCourses(), String.valueOf(cvData.getTargetLocations())));
        visaSpinner.setSelection(indexOf(cvItems.getSkills(), String.valueOf(cvData.getVisaStatus())));
        experienceLocationSpinner.setSelection(indexOf(cvItems.getCourses(), String.valueOf(cvData.getExperienceLocation())));
        companyIndustrySpinner.setSelection(indexOf(cvItems.getLanguages(), String.valueOf(cvData.getIndustryId())));
        jobRoleSpinner.setSelection(indexOf(cvItems.getCertifications(), String.valueOf(cvData.getRolesList())));
        educationLocationSpinner.setSelection(indexOf(cvItems.getCourses(), String.valueOf(cvData.getEducationLocation())));
        degreeSpinner.setSelection(indexOf(cvItems.getCareerLevels(), String.valueOf(cvData.getDegreeId())));
        salaryCurrencySpinner.setSelection(indexOf(cvItems.getJobRoles(), String.valueOf(cvData.getSalaryCurrency())));

    }

    /**
     * One listener serves all nine spinners; onItemSelected tells them apart by view id.
     */
    private void bindListeners() {
        careerLevelSpinner.setOnItemSelectedListener(this);
        jobLocationSpinner.setOnItemSelectedListener(this);
        visaSpinner.setOnItemSelectedListener(this);
        experienceLocationSpinner.setOnItemSelectedListener(this);
        companyIndustrySpinner.setOnItemSelectedListener(this);
        jobRoleSpinner.setOnItemSelectedListener(this);
        educationLocationSpinner.setOnItemSelectedListener(this);
        degreeSpinner.setOnItemSelectedListener(this);
        salaryCurrencySpinner.setOnItemSelectedListener(this);
    }

    /**
     * Gives eight spinners their lists from cvItems; the salary currency spinner gets its adapter
     * later, in case 222, from the list that request returns.
     */
    private void setSpinnerAdapters() {
        careerLevelSpinner.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_item, cvItems.getIndustries()));
        jobLocationSpinner.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_item, cvItems.getCourses()));
        visaSpinner.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_item, cvItems.getSkills()));
        experienceLocationSpinner.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_item, cvItems.getCourses()));
        companyIndustrySpinner.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_item, cvItems.getLanguages()));
        jobRoleSpinner.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_item, cvItems.getCertifications()));
        educationLocationSpinner.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_item, cvItems.getCourses()));
        degreeSpinner.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_item, cvItems.getCareerLevels()));

        // Sent only after cvItems exists, so case 222 can store the currency list in it.
        ApiTask apiTask = new ApiTask();
        apiTask.showProgress = true;
        apiTask.execute("/user/profile/get-items/?section=trgt_job_salary_currency", 222, this, "GET", null);
    }

    /**
     * Compares values after trimming and ignoring case. For values "3" and "7", the value " 7"
     * gives 1. A value that matches nothing, such as "9", gives 0, the same result as a match on
     * the first row.
     */
    public int indexOf(ArrayList<FilterOptions.FilterOption> list, String value) {
        for (int i = 0; i < list.size(); i++) {
            FilterOptions.FilterOption option = list.get(i);
            if (option.getValue().trim().equalsIgnoreCase(value.trim()))
                return i;
        }
        return 0;
    }

    // Escapes a value so it can be placed inside a JSON string literal.
    private static String escapeJson(String value) {
        if (value == null)
            return null;
        // JSONObject.quote adds surrounding quotes and escapes the content; the substring drops
        // those two quotes. For a"b, quote gives "a\"b", and the result is a\"b.
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * Returns the CV as a JSON string, or an empty string when a date is missing or any step
     * throws; onClick treats the empty string as missing fields.
     */
    public String buildCvJson() {
        String cvJson;

        try {
            collectFields();
            // A date needs at least two slash-separated parts. "03/2019" splits into "03" and
            // "2019". An empty field splits into a single empty part, which fails the length
            // check.
            String[] experienceStart = cvData.getExperienceStart().split("/");
            if (experienceStart.length > 1) {
                String[] experienceEnd = cvData.getExperienceEnd().split("/");
                if (experienceEnd.length > 1) {
                    String[] educationEnd = cvData.getEducationEnd().split("/");
                    if (educationEnd.length > 1) {
                        cvJson = "{\"cvSections\":[{\"name\":\"contact\",\"fields\":[{\"name\":\"mobilePhone\",\"value\":{\"countryCode\":\"%s\",\"mobileNumber\":\"%s\"}}]},"
                                + "{\"name\":\"targetJob\",\"fields\":[{\"name\":\"title\",\"value\":\"%s\"},{\"name\":\"location\",\"value\":\"%s\"},{\"name\":\"careerLevel\",\"value\":\"%s\"},{\"name\":\"last_salary_value\",\"value\":\"%s\"},{\"name\":\"last_salary_currency\",\"value\":\"%s\"}]},"
                                + "{\"name\":\"personal\",\"fields\":[{\"name\":\"visa\",\"value\":\"%s\"},{\"name\":\"visa_expiry_date\",\"value\":\"%s\"}]},"
                                + "{\"name\":\"experience\",\"fields\":[{\"name\":\"startDate\",\"value\":{\"month\":\"%s\",\"year\":\"%s\"}},{\"name\":\"endDate\",\"value\":{\"month\":\"%s\",\"year\":\"%s\"}},{\"name\":\"location\",\"value\":{\"city\":\"%s\"}},{\"name\":\"companyName\",\"value\":\"%s\"},{\"name\":\"companyIndustry\",\"value\":\"%s\"},{\"name\":\"jobRole\",\"value\":\"%s\"},{\"name\":\"position\",\"value\":\"%s\"},{\"name\":\"workDescription\",\"value\":\"%s\"}]},"
                                + "{\"name\":\"education\",\"fields\":[{\"name\":\"institution\",\"value\":\"%s\"},{\"name\":\"location\",\"value\":{\"city\":\"%s\",\"country\":\"%s\"}},{\"name\":\"degree\",\"value\":\"%s\"},{\"name\":\"completionDate\",\"value\":{\"month\":\"%s\",\"year\":\"%s\"}},{\"name\":\"major\",\"value\":\"%s\"}]}]}";
                        // The 26 arguments fill the 26 %s slots in order. Text typed by the user
                        // goes through escapeJson, while ids are inserted as they are.
                        // visa_expiry_date is always an empty string. The education city gets the
                        // location id and the country gets its label. A null argument is formatted
                        // as the text null.
                        cvJson = String.format(cvJson, escapeJson(cvData.getPhoneArea()), escapeJson(cvData.getPhoneNumber()), escapeJson(cvData.getCvTitle()), cvData.getTargetLocations(), cvData.getCareerLevel(), escapeJson(cvData.getLastSalary()), cvData.getSalaryCurrency(),
                                cvData.getVisaStatus(), "", experienceStart[0], experienceStart[1], experienceEnd[0], experienceEnd[1], cvData.getExperienceLocation(), escapeJson(cvData.getCompanyName()), cvData.getIndustryId(),
                                cvData.getRolesList(), escapeJson(cvData.getPosition()), escapeJson(cvData.getDescription()), escapeJson(cvData.getInstitution()), cvData.getEducationLocation(), educationLocationName, cvData.getDegreeId(), educationEnd[0], educationEnd[1],
                                escapeJson(cvData.getMajor()));

                        return cvJson;
                    }
                    // Dates are checked in order: start, end, then education date. Only the first
                    // failing field gets an error mark before the empty string is returned.
                    educationCompleteDateInput.setError("Please enter date");
                } else
                    experienceEndDateInput.setError("Please enter date");
            } else
                experienceStartDateInput.setError("Please enter date");


        } catch (Exception e) {
            // Any exception is only printed, and control falls through to the empty-string return.
            // This includes a call made while cvData is still null, which makes collectFields
            // throw.
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Closes the screen when the user presses Ok, because the CV could not be loaded.
     */
    public void showFetchError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Couldn't fetch Data, please try again later.");
        builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.show();
    }

    /**
     * Requires cvData to be loaded. Text fields are trimmed, and the spinner ids come from the
     * fields that onItemSelected keeps, not from the spinners themselves.
     */
    public void collectFields() {
        cvData.setPhoneArea(mobileCodeInput.getText().toString().trim());
        cvData.setPhoneNumber(mobileNumberInput.getText().toString().trim());
        cvData.setCvTitle(jobTitleInput.getText().toString().trim());
        cvData.setLastSalary(lastJobSalaryInput.getText().toString().trim());
        cvData.setExperienceStart(experienceStartDateInput.getText().toString().trim());
        cvData.setExperienceEnd(experienceEndDateInput.getText().toString().trim());
        cvData.setCompanyName(experienceCompanyInput.getText().toString().trim());
        cvData.setPosition(experiencePositionInput.getText().toString().trim());
        cvData.setDescription(experienceDescriptionInput.getText().toString().trim());
        cvData.setInstitution(educationInstitutionInput.getText().toString().trim());
        cvData.setEducationEnd(educationCompleteDateInput.getText().toString().trim());
        cvData.setMajor(educationMajorInput.getText().toString().trim());
        // These ids reflect the last reported spinner selection, or their initial values if none
        // arrived.
        cvData.setCareerLevel(careerLevelId);
        cvData.setTargetLocations(jobLocationId);
        cvData.setVisaStatus(visaId);
        cvData.setExperienceLocation(experienceLocationId);
        cvData.setIndustryId(industryId);
        cvData.setRolesList(jobRoleId);
        cvData.setEducationLocation(educationLocationId);
        cvData.setDegreeId(degreeId);
        cvData.setSalaryCurrency(salaryCurrencyId);
    }

    @Override
    public void onRequestFailed(int statusCode, int requestCode) {
        // Failures of 157, 158 and 222 are ignored here, so the screen stays open without
        // feedback.
        if (requestCode == 156) {
            showFetchError();
        }
    }


    @Override
    public void onRequestSucceeded(String json, int requestCode) {
        switch (requestCode) {
            case 156:
                // A fresh CvDetails is filled from the response each time, replacing any earlier
                // cvData.
                cvData = new CvDetails();
                cvData.populateFromJson(json);
                fillFields();
                // When the currency list came first, the spinner selections wait for this.
                if (salaryCurrencySpinner.getAdapter() != null)
                    selectSpinnerValues();
                break;
            case 158:

                try {
                    // The option lists sit under "cvItemsList" and are mapped onto FilterOptions
                    // with Gson. If parsing fails, cvItems is not set, request 222 is never sent,
                    // and the spinners stay empty.
                    JSONObject options = new JSONObject(json);
                    String jsonData = options.getJSONObject("cvItemsList").toString();
                    com.google.gson.Gson gson = new com.google.gson.Gson();

                    cvItems = gson.fromJson(jsonData, FilterOptions.class);

                    // setSpinnerAdapters also sends request 222, so the currency request depends
                    // on this step succeeding.
                    if (cvItems != null) {
                        setSpinnerAdapters();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 157:
                // The edited CV was accepted, so the screen closes after the confirmation message.
                Toast.makeText(this, getResources().getString(R.string.editcvmessage), Toast.LENGTH_SHORT).show();
                finish();
                break;
            case 222: {
                ArrayList<FilterOptions.FilterOption> currency = new ArrayList<>();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    jsonObject = jsonObject.getJSONObject("profileItems");
                    JSONArray currencyResponse = jsonObject.getJSONArray("trgt_job_salary_currency");

                    for (int i = 0; i < currencyResponse.length(); i++) {
                        // Each currency entry takes its label from "text" and its value from "id",
                        // the same shape the other spinner lists use.
                        FilterOptions.FilterOption item = new FilterOptions().newFilterOption();
                        item.setLabel(currencyResponse.getJSONObject(i).getString("text"));
                        item.setValue(currencyResponse.getJSONObject(i).getString("id"));
                        currency.add(item);
                    }

                    // The job-roles list of cvItems now holds the currencies, and onItemSelected
                    // reads the currency spinner position from this same list.
                    cvItems.setJobRoles(currency);
                    salaryCurrencySpinner.setAdapter(new ArrayAdapter(EditCv.this, android.R.layout.simple_spinner_item, cvItems.getJobRoles()));
                    // Needs both the currency list just built and cvData from request 156; when
                    // 156 has not arrived yet, case 156 runs it.
                    if (cvData != null)
                        selectSpinnerValues();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // The built JSON is URL-encoded and placed with the CV id into CvUrls.cvEditUrlFormat. The
        // response returns as request 157.
        ApiTask apiTask = new ApiTask();
        apiTask.showProgress = true;
        try {

            String cvJson = buildCvJson();
            // An empty result means a date was missing or building failed, so nothing is sent.
            if (!cvJson.isEmpty())
                apiTask.execute(String.format(CvUrls.cvEditUrlFormat, URLEncoder.encode(cvJson, "UTF-8"), cvData.getCvId()), 157, this, "GET", null);
            else
                Toast.makeText(this, "Some fields are missing!", Toast.LENGTH_SHORT).show();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before bindViews looks up views, and listeners must be bound
        // before loadCvData fills the spinners.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_cv);
        bindViews();
        bindListeners();
        loadCvData();
        // The phone fields cannot be edited, but collectFields still reads them and buildCvJson
        // sends their loaded values.
        mobileNumberInput.setEnabled(false);
        mobileCodeInput.setEnabled(false);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Selection changes arrive here, including the ones selectSpinnerValues makes. Each
        // spinner's position indexes the same cvItems list its adapter uses. Numeric ids go
        // through Integer.parseInt, so a non-numeric value would throw here.
        switch (adapterView.getId()) {
            case R.id.spnCareer_level:
                careerLevelId = Integer.parseInt(cvItems.getIndustries().get(i).getValue());
                break;
            case R.id.spnLastJobSalarycurrency:
                salaryCurrencyId = Integer.parseInt(cvItems.getJobRoles().get(i).getValue());
                break;
            case R.id.spn_educationDegree:
                degreeId = Integer.parseInt(cvItems.getCareerLevels().get(i).getValue());
                break;
            case R.id.spn_educationLocation:
                // This is the only place that stores both the value and the label, because
                // buildCvJson sends both.
                educationLocationId = cvItems.getCourses().get(i).getValue();
                educationLocationName = cvItems.getCourses().get(i).getLabel();
                break;
            case R.id.spn_experienceCompanyIndustry:
                industryId=Integer.parseInt(cvItems.getLanguages().get(i).getValue());
                break;
            case R.id.spn_experienceJobRole:
                jobRoleId = Integer.parseInt(cvItems.getCertifications().get(i).getValue());
                break;
            case R.id.spn_visa:
                visaId = Integer.parseInt(cvItems.getSkills().get(i).getValue());
                break;
            case R.id.spn_experienceLocation:
                experienceLocationId = cvItems.getCourses().get(i).getValue();
                break;
            case R.id.spn_jobLocation:
                jobLocationId = cvItems.getCourses().get(i).getValue();
                break;
        }
    }

    /**
     * No selection leaves the stored ids unchanged.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
