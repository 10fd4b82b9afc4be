/*
 * Collects one work-experience entry for the CV held in the shared CvSession, then opens the
 * education step. initScreen applies the stored language, inflates the English or Arabic layout
 * and wires the click listeners. It fills the industry and job-role spinners and any saved values
 * through populateForm. The country list comes from the session cache or from a request answered
 * in onRequestSucceeded as code 27, and choosing a country requests its cities, answered as code
 * 28. Start and end dates are picked with DatePickerHelper, whose OK click sets the month and year
 * fields. The add-education button runs validateForm, then saveExperience writes the form into the
 * CvBuilder before CVAddEducation starts.
 */
package ae.calvaza.gov.tdrajs.screens;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.model.CityList;
import ae.calvaza.gov.tdrajs.model.CountryList;
import ae.calvaza.gov.tdrajs.model.CvBuilder;
import ae.calvaza.gov.tdrajs.model.CvItemsManager;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.network.ApiRequests;
import ae.calvaza.gov.tdrajs.util.DatePickerHelper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CVAddExperience extends AppCompatActivity implements RequestListener, View.OnClickListener {

    /**
     * Rebuilt on every initScreen call. Both date fields share it, and the view it was shown for
     * decides which month/year pair its OK click fills.
     */
    private DatePickerHelper datePicker;
    /**
     * Zero until a date is picked or restored from the session. startMonth and endMonth hold the
     * month (1-12): they are filled from the session's months and from datePicker.getMonth(), and
     * saveExperience passes them as the start and end months.
     */
    int startMonth, startYear, endMonth, endYear;

    /**
     * Names last chosen in the country and city spinners, ignoring the placeholder at position 0.
     * saveExperience reads the spinners directly rather than these fields.
     */
    private String selectedCountry, selectedCity;
    /**
     * Comes either from the session cache or from a code 27 response. saveExperience uses it to
     * turn the chosen country name into its ISO code.
     */
    private CountryList countryList;
    /**
     * Replaced by an empty list when the country placeholder is chosen or a code 28 response
     * cannot be parsed. Otherwise it is built from that response.
     */
    private CityList cityList;


    /**
     * Reads every form field and hands them to the session CvBuilder in a single setExperience
     * call. A date that was never picked or restored is passed as "0". A placeholder spinner
     * choice becomes an empty name, and that empty name is still looked up for an ISO code.
     */
    private void saveExperience() {
        CvBuilder cv = CvSession.getInstance().getCvBuilder();
        Spinner countrySpinner = (Spinner) findViewById(R.id.reg_country);
        Spinner citySpinner = (Spinner) findViewById(R.id.reg_city);
        String countryName = "", cityName = "";
        // Position 0 is the "select country" placeholder, so only a real choice produces a name.
        if (countrySpinner.getSelectedItemPosition() > 0)
            countryName = countrySpinner.getSelectedItem().toString();

        // A missing city spinner or its placeholder leaves cityName empty.
        if (citySpinner != null) {
            if (citySpinner.getSelectedItemPosition() > 0)
                cityName = citySpinner.getSelectedItem().toString();
        }


        String companyName = ((EditText) findViewById(R.id.cv_add_exp_company)).getText().toString();
        String industry = ((Spinner)findViewById(R.id.cv_add_exp_industry)).getSelectedItem().toString();
        String position = ((EditText)findViewById(R.id.cv_add_exp_position)).getText().toString();
        String workDescription = ((EditText)findViewById(R.id.cv_add_exp_work_desc)).getText().toString();
        String jobRole = ((Spinner) findViewById(R.id.cv_add_exp_jobrole)).getSelectedItem().toString();
        // An empty end-date label marks the job as current. The end month and year are still sent
        // with whatever they hold, which is zero unless picked or restored.
        boolean current = ((TextView)findViewById(R.id.cv_end_date)).getText().toString().equals("");

        // Example: start picked as month 3 of 2019 and no end date ever set gives start
        // "2019"/"3", end "0"/"0" and current true.
        cv.setExperience(Integer.toString(startYear),Integer.toString(startMonth), Integer.toString(endYear), Integer.toString(endMonth),
                countryList.getIsoForName(countryName), cityList.getIsoForName(cityName),countryName,cityName,companyName, industry, position, workDescription, jobRole, current);
    }

    private void showToast(String message) {
        Toast toast = Toast.makeText(getBaseContext(),message,Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Returns without changing anything until CvItemsManager has parsed the CV items. It is called
     * from initScreen and again when code 43 arrives. The placeholder is inserted at index 0 of
     * the list the manager returns.
     */
    private void populateForm() {
        CvItemsManager cvItemsManager = CvItemsManager.getInstance();
        if (!cvItemsManager.isParsed()) {
            return;
        }

        // populate Industries
        ArrayList industrylist = cvItemsManager.getIndustries();
        // validateForm detects "nothing chosen" by comparing the selection against this
        // placeholder text.
        industrylist.add(0, getString(R.string.industry));
        Spinner industrySpinner = (Spinner) findViewById(R.id.cv_add_exp_industry);
        ArrayAdapter industryArrayadapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, industrylist);
        industryArrayadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        industrySpinner.setAdapter(industryArrayadapter);

        // populate JobRoles
        ArrayList jobRoles = cvItemsManager.getJobRoles();
        jobRoles.add(0, getString(R.string.jobrole));
        Spinner jrSpinner = (Spinner) findViewById(R.id.cv_add_exp_jobrole);
        ArrayAdapter jrArrayadapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, jobRoles);
        jrArrayadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        jrSpinner.setAdapter(jrArrayadapter);

        // populate session items
        if (CvSession.getInstance().hasCvBuilder()) {
            CvBuilder cvForm = CvSession.getInstance().getCvBuilder();

            // Restores a previously saved experience so that returning to this screen shows the
            // earlier input.
            if (cvForm.experience != null) {

                // Null or empty saved values leave the field unchanged, which is zero on a first
                // visit.
                if (cvForm.experience.startMonth != null && !cvForm.experience.startMonth.equals(""))
                    startMonth = Integer.parseInt(cvForm.experience.startMonth);
                if (cvForm.experience.startYear != null && !cvForm.experience.startYear.equals(""))
                    startYear = Integer.parseInt(cvForm.experience.startYear);
                // End month and year are restored only for a finished job. A current job keeps
                // them at their previous values.
                if (!cvForm.experience.current) {
                    if (cvForm.experience.endMonth != null && !cvForm.experience.endMonth.equals(""))
                        endMonth = Integer.parseInt(cvForm.experience.endMonth);

                    if (cvForm.experience.endYear != null && !cvForm.experience.endYear.equals(""))
                        endYear = Integer.parseInt(cvForm.experience.endYear);
                }

                // The saved text is matched against the adapter's items to find the position to
                // select.
                if (!cvForm.experience.industry.equals("")) {
                    int pos = industryArrayadapter.getPosition(cvForm.experience.industry);
                    industrySpinner.setSelection(pos);
                }
                if (!cvForm.experience.jobRole.equals("")) {
                    int pos = jrArrayadapter.getPosition(cvForm.experience.jobRole);
                    jrSpinner.setSelection(pos);
                }

                ((TextView)findViewById(R.id.cv_start_date)).setText(datePicker.formatMonth(cvForm.experience.startMonth) + ", " + cvForm.experience.startYear);

                // An empty end-date label is what saveExperience later reads back as a current
                // job.
                if (cvForm.experience.current) {
                    ((TextView)findViewById(R.id.cv_end_date)).setText("");
                } else {

                    ((TextView)findViewById(R.id.cv_end_date)).setText(datePicker.formatMonth(cvForm.experience.endMonth) + ", " + cvForm.experience.endYear);
                }

                ((EditText) findViewById(R.id.cv_add_exp_company)).setText(cvForm.experience.companyName);
                ((EditText) findViewById(R.id.cv_add_exp_position)).setText(cvForm.experience.position);
                ((EditText) findViewById(R.id.cv_add_exp_work_desc)).setText(cvForm.experience.workDescription);


            }

        }

    }

    /**
     * Runs from onCreate and again on every configuration change. It rebuilds the whole view, so
     * listeners, the date picker and the spinners are all recreated, then refilled from the
     * session.
     */
    private void initScreen() {
        // get preferred language from shared preferences
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Falls back to "en" when no language preference has been stored.
        CvSession.getInstance().language = sharedPref.getString("preferredLanguage", "en");

        // switch locale
        Locale locale = new Locale(CvSession.getInstance().language);
        // The locale is changed before setContentView so that the inflated layout and the
        // getString calls resolve in the chosen language.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        setContentView(CvSession.getInstance().isEnglish() ? R.layout.cv_add_experience : R.layout.ar_cv_add_experience);

        findViewById(R.id.cv_start_date).setOnClickListener(this);
        findViewById(R.id.cv_end_date).setOnClickListener(this);
        findViewById(R.id.cv_start_date_button).setOnClickListener(this);
        findViewById(R.id.cv_end_date_button).setOnClickListener(this);

        findViewById(R.id.cv_cancel).setOnClickListener(this);
        findViewById(R.id.cv_add_education).setOnClickListener(this);
        findViewById(R.id.cv_back).setOnClickListener(this);

        // A new helper is created for each layout so that it works with the views just inflated.
        datePicker = new DatePickerHelper(CVAddExperience.this, this);

        // finish() does not end this method, so the country setup below still runs when the CV
        // items are not parsed.
        if (!CvItemsManager.getInstance().isParsed()) {
            this.finish();
        } else {
            populateForm();
        }

        // A non-empty country list cached in the session is reused. Otherwise it is fetched, and
        // case 27 of onRequestSucceeded builds the spinner.
        if (CvSession.getInstance().countryList != null && CvSession.getInstance().countryList.getNames().size() > 0) {
            countryList = CvSession.getInstance().countryList;
            ArrayList list = countryList.getNames();
            // Placeholder at index 0. validateForm rejects it, and the selection listener treats
            // position 0 as "no country".
            list.add(0, getString(R.string.select_country));
            Spinner spinner = (Spinner) findViewById(R.id.reg_country);

            ArrayAdapter arrayadapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, list);
            arrayadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(arrayadapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1,
                                           int position, long id) {
                    // Position 0 clears the city list and hides the city spinner and its
                    // separator. Any other position requests that country's cities, answered as
                    // code 28.
                    if (position != 0) {
                        String countryName = arg0.getItemAtPosition(position).toString();
                        selectedCountry = countryName;
                        ApiRequests.getCitiesByCountry(CVAddExperience.this, countryName, Boolean.TRUE);
                    } else {
                        cityList = new CityList(new JSONObject());
                        ((Spinner) findViewById(R.id.reg_city)).setVisibility(View.GONE);
                        findViewById(R.id.reg_city_separator).setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            // populate session items
            if (CvSession.getInstance().hasCvBuilder()) {
                CvBuilder cvForm = CvSession.getInstance().getCvBuilder();
                // The saved country name is stored in experience.province. Selecting it lets the
                // listener above request that country's cities.
                if (cvForm.experience != null && !cvForm.experience.province.equals("")) {
                    int pos = arrayadapter.getPosition(cvForm.experience.province);
                    spinner.setSelection(pos);
                }
            }

        } else {
            // The reply arrives in onRequestSucceeded as code 27, which builds the country
            // spinner.
            ApiRequests.getCountries(this, Boolean.TRUE);
        }

    }





    /**
     * Checks fields in a fixed order and toasts only the first failure, returning false. It
     * returns true when every check passes. Limits: company and position up to 100 characters,
     * description 1 to 4000. Example: a 101-character company name toasts the 100-character
     * message, and later fields are not checked.
     */
    public boolean validateForm (){
        String errMsg;
        int errCode = 0;

        TextView start_date = (TextView)findViewById(R.id.cv_start_date);
        TextView end_date = (TextView)findViewById(R.id.cv_end_date);
        Spinner country = (Spinner)findViewById(R.id.reg_country);
        EditText company = (EditText)findViewById(R.id.cv_add_exp_company);
        Spinner industry = (Spinner)findViewById(R.id.cv_add_exp_industry);
        Spinner jobrole = (Spinner)findViewById(R.id.cv_add_exp_jobrole);
        EditText position = (EditText) findViewById(R.id.cv_add_exp_position);
        EditText work_desc = (EditText) findViewById(R.id.cv_add_exp_work_desc);

        String startDate = start_date.getText().toString();
        String endDate = end_date.getText().toString();
        String countryName = String.valueOf(country.getSelectedItem());
        String companyName = company.getText().toString();
        String industryName = industry.getSelectedItem().toString();
        String jobroleName = jobrole.getSelectedItem().toString();
        String positionName = position.getText().toString();
        String workDesc = work_desc.getText().toString();


        if (startDate == null || startDate.equals("")) {
            errCode = R.string.ERROR_CV_START_DATE;
            errMsg = getString(errCode);


        } else if (endDate == null ) {
            errCode = R.string.ERROR_CV_END_DATE;
            errMsg = getString(errCode);


        } else if (country.getSelectedItem() == null || countryName.equalsIgnoreCase(getString(R.string.select_country))) {
            errCode = R.string.ERROR_CV_COUNTRY;
            errMsg = getString(errCode);


        } else if (companyName.equals("") || companyName == null) {
            errCode = R.string.ERROR_CV_COMPANY;
            errMsg = getString(errCode);

        } else if (companyName.length() > 100) {
            // Length-limit branches use fixed English text instead of a string resource, and
            // errCode stays 0.
            errMsg = "Company field allows maximum 100 characters";

        } else if (industryName.equalsIgnoreCase(getString(R.string.industry))) {
            errCode = R.string.ERROR_CV_INDUSTRY;
            errMsg = getString(errCode);
        } else if (jobroleName.equalsIgnoreCase(getString(R.string.jobrole))) {
            errCode = R.string.ERROR_CV_JOB_ROLE;
            errMsg = getString(errCode);
        } else if (positionName.equals("")|| positionName == null ) {
            errCode = R.string.ERROR_CV_POSITION;
            errMsg = getString(errCode);
        } else if (positionName.length() > 100) {
            errMsg = "Position field allows maximum 100 characters";

        } else
        if (workDesc == null || workDesc.equals("")) {
            errMsg = "Please enter Description";
        } else if (workDesc.length() > 4000) {
            errMsg = "Description field allows maximum 4000 characters";


        } else {
            return true;
        }


        // Reached by every failing branch, each of which has set errMsg.
        showToast(errMsg);
        return false;


    }


    /**
     * Wraps the base context with ViewPump so that views inflated by this activity pass through
     * its interceptors.
     */
    @Override
    protected void attachBaseContext (Context base){
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    /**
     * A failed request changes nothing on screen.
     */
    @Override
    public void onRequestFailed ( int statusCode, int requestCode){

    }

    /**
     * Dispatches replies by action code: 43 reruns populateForm, 27 builds the country spinner,
     * and 28 builds the city spinner.
     */
    @Override
    public void onRequestSucceeded (String output,int actionCode){
        Spinner spinner;

        switch (actionCode) {
            case 43: // CvItems Populated.
                populateForm();
                break;
            case 27: // Country list.
                // If output is empty or fails to parse, countryList is an empty list.
                countryList = new CountryList(new JSONObject());
                if (output != null && output != "") {
                    JSONObject countries = null;
                    try {
                        countries = new JSONObject(output);
                        countryList = new CountryList(countries);
                    } catch (JSONException e) {
                    }
                }

                // Builds the same spinner as the cached branch of initScreen, with the placeholder
                // at index 0.
                ArrayList list = countryList.getNames();
                list.add(0, getString(R.string.select_country));
                spinner = (Spinner) findViewById(R.id.reg_country);

                ArrayAdapter arrayadapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, list);
                arrayadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(arrayadapter);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1,
                                               int position, long id) {


                        // Same rule as in initScreen. Position 0 hides the city spinner, and any
                        // other position requests that country's cities.
                        if (position != 0) {
                            String countryName = arg0.getItemAtPosition(position).toString();
                            selectedCountry = countryName;
                            ApiRequests.getCitiesByCountry(CVAddExperience.this, countryName, Boolean.TRUE);
                        } else {
                            cityList = new CityList(new JSONObject());
                            ((Spinner) findViewById(R.id.reg_city)).setVisibility(View.GONE);
                            findViewById(R.id.reg_city_separator).setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });

                // populate session items
                if (!CvSession.getInstance().hasCvBuilder()) {
                    return;
                }
                CvBuilder cvForm = CvSession.getInstance().getCvBuilder();
                // Restores the saved country, which is stored in experience.province.
                if (cvForm.experience != null && !cvForm.experience.province.equals("")) {
                    int pos = arrayadapter.getPosition(cvForm.experience.province);
                    spinner.setSelection(pos);
                }
                break;

            case 28: // CityList
                // If output is empty or fails to parse, cityList is an empty list.
                cityList = new CityList(new JSONObject());
                if (output != null && output != "") {
                    try {
                        JSONObject cities = new JSONObject(output);
                        cityList = new CityList(cities);
                    } catch (JSONException e) {

                    }
                }

                list = cityList.getNames();
                spinner = (Spinner) findViewById(R.id.reg_city);
                // The spinner is hidden when there are no cities. The placeholder is still added,
                // so the adapter never ends up empty.
                if (list == null || list.size() == 0) {
                    spinner.setVisibility(View.GONE);
                    findViewById(R.id.reg_city_separator).setVisibility(View.GONE);
                } else {
                    spinner.setVisibility(View.VISIBLE);
                    findViewById(R.id.reg_city_separator).setVisibility(View.VISIBLE);
                }

                list.add(0, getString(R.string.select_city));
                arrayadapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, list);
                arrayadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(arrayadapter);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                        // The placeholder is ignored, so selectedCity keeps its previous value.
                        if (position == 0)
                            return;
                        String selectedItem = arg0.getItemAtPosition(position).toString();
                        selectedCity = selectedItem;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {

                    }
                });

                // populate session items
                if (!CvSession.getInstance().hasCvBuilder()) {
                    return;
                }
                cvForm = CvSession.getInstance().getCvBuilder();
                // The saved city name is stored in experience.cityText and matched against the new
                // items.
                if (cvForm.experience != null && !cvForm.experience.cityText.equals("")) {
                    int pos = arrayadapter.getPosition(cvForm.experience.cityText);
                    spinner.setSelection(pos);
                }
                break;



        }

    }

    /**
     * Branches that set an intent break to the shared startActivity at the end. Every other branch
     * returns early.
     */
    @Override
    public void onClick (View v){
        Intent intent;

        switch (v.getId()) {

            // Handles the date picker's OK click. The view it was shown for tells whether the
            // start or the end fields are updated.
            case R.id.datepicker_control_ok:
                // getTargetView is the TextView passed to show. The text becomes
                // "<month name>, <year>", for example with year 2021 it ends in ", 2021".
                TextView textView = (TextView)datePicker.getTargetView();
                textView.setText(datePicker.getMonthName() +", "+datePicker.getYear());

                // Stores the numeric month alongside the year. saveExperience sends these numbers,
                // not the label text.
                if (textView.getId() == R.id.cv_start_date) {
                    this.startMonth = datePicker.getMonth();
                    this.startYear = datePicker.getYear();
                } else if (textView.getId() == R.id.cv_end_date) {
                    this.endMonth = datePicker.getMonth();
                    this.endYear = datePicker.getYear();
                }
                datePicker.dismiss();
                return;


            case R.id.cv_start_date:
            case R.id.cv_start_date_button:
                // Hides the soft keyboard before the picker opens over the main container.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(findViewById(R.id.cv_add_exp_main).getWindowToken(), 0);
                datePicker.show(R.id.cv_add_exp_main, findViewById(R.id.cv_start_date));
                return;

            case R.id.cv_end_date:
            case R.id.cv_end_date_button:
                InputMethodManager imm2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm2.hideSoftInputFromWindow(findViewById(R.id.cv_add_exp_main).getWindowToken(), 0);
                datePicker.show(R.id.cv_add_exp_main, findViewById(R.id.cv_end_date));
                return;

            case R.id.cv_back:
                this.finish();
                return;

            // Discards the whole CV in progress. It finishes this screen and returns to MyCVs with
            // FLAG_ACTIVITY_CLEAR_TOP, which clears the activities above an existing MyCVs.
            case R.id.cv_cancel:
                CvSession.getInstance().clearCvBuilder();
                this.finish();
                intent = new Intent(this, MyCVs.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;


            // The form is saved into the CvBuilder only after validation passes, then the
            // education step opens.
            case R.id.cv_add_education:
                if (!validateForm())
                    return;

                saveExperience();
                intent = new Intent(this, CVAddEducation.class);
                break;

            default:
                return;
        }

        startActivity(intent);
    }

    /**
     * Recreates the views through initScreen, which refills them from the session rather than
     * keeping the previous views' input.
     */
    @Override
    public void onConfigurationChanged (Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        initScreen();
    }

    @Override
    public void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        initScreen();
    }

}
