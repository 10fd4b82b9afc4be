/*
 * Collects the education step of a new CV, validates it, stores it in the session's CvBuilder and
 * posts the whole builder to the server. Degrees come from CvItemsManager, and the screen closes
 * at once if that manager has not parsed its data. Countries come from the session list or from
 * reply 27. Picking a country requests its cities, which arrive as reply 28 and fill a city
 * spinner whose last entry switches to a free-text city field. Submitting sends the request tagged
 * 42. Its success clears the builder and opens MyCVs, and its failure returns to Home.
 */
package ae.calvaza.gov.tdrajs.screens;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.model.CityList;
import ae.calvaza.gov.tdrajs.model.CvBuilder;
import ae.calvaza.gov.tdrajs.model.CvItemsManager;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.network.ApiRequests;
import ae.calvaza.gov.tdrajs.network.ApiTask;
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
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CVAddEducation
        extends AppCompatActivity
        implements RequestListener, View.OnClickListener {

    /**
     * Built in onCreate with this activity as its click listener, so its OK button arrives in
     * onClick as datepicker_control_ok.
     */
    private DatePickerHelper datePicker;

    /**
     * Replaced on each country selection: with an empty list for the placeholder row, or with the
     * parsed reply 28 otherwise. It stays null until one of these happens.
     */
    private CityList cityData;

    private String selectedCountry;
    /**
     * Used by the city listener to detect the "other" entry.
     */
    private String selectedCity;

    /**
     * These are set by the date picker's OK button, or from the session when a saved education
     * step is reopened, and stay 0 until then.
     */
    private int completionMonth;
    private int completionYear;

    /**
     * Reads the form into the CvBuilder. It should run only after validateForm has passed.
     */
    private void saveEducation() {
        CvBuilder builder = CvSession.getInstance().getCvBuilder();

        String cityName = "";
        String countryName = "";

        Spinner countrySpinner = findViewById(R.id.reg_country);
        Spinner citySpinner = findViewById(R.id.reg_city);
        EditText cityText = findViewById(R.id.reg_city_other);


        // With the placeholder country selected, both names stay empty. The city is taken from the
        // spinner first, when it is visible and past its placeholder, and otherwise from the
        // free-text field when that is visible.
        if (countrySpinner.getSelectedItemPosition() > 0) {
            countryName = countrySpinner.getSelectedItem().toString();

            if (citySpinner != null && citySpinner.getVisibility() == View.VISIBLE
                    && citySpinner.getSelectedItemPosition() > 0) {
                cityName = citySpinner.getSelectedItem().toString();
            } else if (cityText != null && cityText.getVisibility() == View.VISIBLE) {
                cityName = cityText.getText().toString();
            }
        }

        String institutionName =
                ((EditText) findViewById(R.id.cv_edu_institution)).getText().toString();
        String degreeName =
                ((Spinner) findViewById(R.id.cv_edu_degree)).getSelectedItem().toString();
        // A typed city has no ISO code in cityData, so its code becomes an empty string.
        String cityIso = cityData.getIsoForName(cityName);
        if (cityIso == null) {
            cityIso = "";
        }

        // Month and year go in as decimal strings; for example 3 and 2015 become "3" and "2015".
        builder.setEducation(degreeName,
                             institutionName,
                             Integer.toString(completionYear),
                             Integer.toString(completionMonth),
                             CvSession.getInstance().countryList.getIsoForName(countryName),
                             cityIso, countryName, cityName);
    }

    private void showError(String message) {
        Toast toast = Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Fills the degree spinner and, when a builder already holds education, restores its values.
     * Nothing happens until CvItemsManager has parsed its data.
     */
    private void populateForm() {
        CvItemsManager manager = CvItemsManager.getInstance();

        if (!manager.isParsed()) {
            return;
        }

        ArrayList<String> data = manager.getDegrees();
        // Index 0 is the placeholder that validateForm rejects.
        data.add(0, getString(R.string.edu_select_degree));
        Spinner spinner = findViewById(R.id.cv_edu_degree);
        ArrayAdapter adapter = new ArrayAdapter(this,
                                                android.R.layout.simple_spinner_item, data);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        if (CvSession.getInstance().hasCvBuilder()) {
            CvBuilder builder = CvSession.getInstance().getCvBuilder();
            CvBuilder.CvEducation education = builder.education;
            if (education != null) {
                if (!education.degreeCode.equals("")) {
                    // The degree is matched by its display text in the adapter.
                    spinner.setSelection(adapter.getPosition(builder.education.degreeCode));
                }
                TextView completionDate = findViewById(R.id.cv_completion_date);
                // The restored text shows the month number, while the picker's OK writes the month
                // name. Both forms only need to be non-empty for validation.
                completionDate.setText(builder.education.completionMonth
                                               + ", "
                                               + builder.education.completionYear);
                // Restores the numeric fields too, so that resubmitting without reopening the
                // picker keeps the saved date.
                completionMonth = Integer.parseInt(builder.education.completionMonth);
                completionYear = Integer.parseInt(builder.education.completionYear);

                EditText institutionText = findViewById(R.id.cv_edu_institution);
                institutionText.setText(builder.education.institution);
            }
        }
    }
    /**
     * Loads the preferred language, defaulting to "en", into the session and the resources. It
     * then sets the matching layout, so views and strings resolve in that language, and every
     * findViewById must come after it.
     */
    private void applyLanguage() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        CvSession.getInstance().language = prefs.getString("preferredLanguage", "en");
        Locale locale = new Locale(CvSession.getInstance().language);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        if(CvSession.getInstance().isEnglish())
            setContentView(R.layout.cv_add_education);
        else
            setContentView(R.layout.ar_cv_add_education);
    }

    /**
     * Checks the fields in a fixed order, shows a toast for the first failure only, and returns
     * false then. It returns true without any toast. For example, a 101-character institution
     * fails at the length check even when the country is missing.
     */
    public boolean validateForm() {
        Spinner countrySpinner = findViewById(R.id.reg_country);
        Spinner citySpinner = findViewById(R.id.reg_city);
        EditText cityText = findViewById(R.id.reg_city_other);
        String messageString = "";


        EditText institutionText = findViewById(R.id.cv_edu_institution);
        String institutionName = institutionText.getText().toString();
        String degreeName =
                ((Spinner) findViewById(R.id.cv_edu_degree)).getSelectedItem().toString();
        TextView completionDate = findViewById(R.id.cv_completion_date);

        if (degreeName.equals(getString(R.string.edu_select_degree))) {
            messageString = getString(R.string.ERROR_CV_DEGREE);
        }else if (institutionName == null || institutionName.equals("")) {
            messageString = getString(R.string.ERROR_CV_INSTITUTION);
        }else if (institutionName.length() > 100) {
            messageString = "Institution field allows 100 characters";
        } else if (completionDate.getText().toString().equals("")
                    || completionDate.getText().toString() == null) {
            messageString = getString(R.string.ERROR_CV_COMPLETION_DATE);
        } else if (countrySpinner.getSelectedItemPosition() == 0) {
            messageString = getString(R.string.ERROR_CV_COUNTRY);
        } else if ((citySpinner.getVisibility() != View.GONE
                    && citySpinner.getSelectedItemPosition() == 0)
                   || (cityText.getVisibility() != View.GONE
                       && (cityText.getText().toString().equals("")
                           || cityText.getText().toString() == null))) {
            messageString = getString(R.string.ERROR_CV_CITY);
        } else {
            return true;
        }
        showError(messageString);

        return false;
    }

    @Override protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
    /**
     * Only a failed CV submission (tag 42) is handled, by returning to Home. Failed country or
     * city requests leave the form as it is.
     */
    @Override
    public void onRequestFailed(int statusCode, int requestCode) {
        if (requestCode == 42) {
            Intent intent = new Intent(this, Home.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    public void onRequestSucceeded(String items, int tag) {
        switch (tag) {
            // This branch reads the session's country list and never uses items, which is why
            // onConfigurationChanged can call it with null.
            case 27:
                //Populate countries
                ArrayList<String> data = CvSession.getInstance().countryList.getNames();
                data.add(0, getString(R.string.select_country));
                Spinner countrySpinner = findViewById(R.id.reg_country);
                ArrayAdapter adapter = new ArrayAdapter(this,
                                                        android.R.layout.simple_spinner_item, data);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                countrySpinner.setAdapter(adapter);
                countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                        // The placeholder row hides and clears both city inputs and empties
                        // cityData, so saveEducation and validateForm see no city.
                        if (arg2 == 0) {
                            cityData = new CityList(new JSONObject());

                            Spinner spinner = findViewById(R.id.reg_city);
                            spinner.setVisibility(View.GONE);
                            findViewById(R.id.reg_city_separator).setVisibility(View.GONE);
                            EditText cityText = findViewById(R.id.reg_city_other);

                            if (cityText != null) {
                                cityText.setText("");
                                cityText.setVisibility(View.GONE);
                            }
                            return;
                        }
                        String country = arg0.getItemAtPosition(arg2).toString();
                        selectedCountry = country;
                        // The city list arrives later as reply 28.
                        ApiRequests.getCitiesByCountry(CVAddEducation.this, country, true);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });

                break;
            case 28:
                // A reply that is empty or cannot be parsed gives an empty list.
                cityData = new CityList(new JSONObject());
                if (items != null && items != "") {
                    try {
                        JSONObject jsonObj = new JSONObject(items);
                        cityData = new CityList(jsonObj);
                    } catch (JSONException ex) {

                    }
                }
                // The placeholder goes first and the "other" entry last; for example, cities A and
                // B give select, A, B, other. Each reply shows the spinner again and hides and
                // clears the free-text field.
                ArrayList<String> cities = cityData.getNames();
                Spinner citySpinner = findViewById(R.id.reg_city);
                citySpinner.setVisibility(View.VISIBLE);
                findViewById(R.id.reg_city_separator).setVisibility(View.VISIBLE);
                EditText cityText = findViewById(R.id.reg_city_other);

                if (cityText != null) {
                    cityText.setText("");
                    cityText.setVisibility(View.GONE);
                }
                cities.add(0, getString(R.string.select_city));
                cities.add(getString(R.string.other_city_hint));
                ArrayAdapter cityAdapter =
                        new ArrayAdapter(this, android.R.layout.simple_spinner_item, cities);
                cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                citySpinner.setAdapter(cityAdapter);
                citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                        // The placeholder row is ignored.
                        if (arg2 == 0) return;
                        String city = arg0.getItemAtPosition(arg2).toString();

                        selectedCity = city;
                        // The "other" entry is matched case-insensitively and swaps the spinner
                        // for the free-text field. Only a new city reply shows the spinner again.
                        if (selectedCity.equalsIgnoreCase(getString(R.string.other_city_hint))) {
                            findViewById(R.id.reg_city_other).setVisibility(View.VISIBLE);
                            findViewById(R.id.reg_city).setVisibility(View.GONE);
                        } else {
                            findViewById(R.id.reg_city_other).setVisibility(View.GONE);
                            findViewById(R.id.reg_city).setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
                break;
            case 42:
                // After a successful submission the builder is cleared, so the next CV starts
                // empty. CLEAR_TOP also closes this screen when MyCVs is already below it in the
                // task.
                CvSession.getInstance().clearCvBuilder();

                Intent intent = new Intent(this, MyCVs.class);
                intent.putExtra("new cv created", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case 43:
                // Lets reply 43 fill the degrees once CvItemsManager has parsed them.
                populateForm();
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.cv_completion_date_button:
                // Hides the keyboard first so it does not cover the picker. The date text is
                // passed as the target that OK writes into.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(findViewById(R.id.cv_add_edu_main).getWindowToken(), 0);
                datePicker.show(R.id.cv_add_edu_main,
                                      findViewById(R.id.cv_completion_date));
                break;
            case R.id.cv_submit:
                // The builder is updated only after validation passes, and its full JSON is posted
                // as cv_obj with a progress indicator. The reply comes back with tag 42.
                if (!validateForm()) {
                    return;
                }
                saveEducation();
                String json = CvSession.getInstance().getCvBuilder().toString();
                Map<String, String> params = new HashMap<>();
                params.put("cv_obj", json);

                ApiTask task = new ApiTask();
                task.showProgress = true;
                task.execute("/cv/create/", 42, this, "POST", params);

                break;

            case R.id.cv_cancel:
                // Drops the whole builder, including earlier steps, before going back to MyCVs.
                CvSession.getInstance().clearCvBuilder();
                finish();

                Intent intent = new Intent(this, MyCVs.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                break;

            case R.id.cv_back:
                // Closes this screen only and keeps the builder, so earlier steps keep their
                // entries.
                finish();
                break;

            case R.id.datepicker_control_ok:
                TextView tv = (TextView) datePicker.getTargetView();
                // The label shows the month name, while the fields keep the numeric month and year
                // that saveEducation sends.
                tv.setText(datePicker.getMonthName() + ", " + datePicker.getYear());

                completionMonth = datePicker.getMonth();
                completionYear = datePicker.getYear();

                datePicker.dismiss();
                break;
        }
    }
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyLanguage();
        // The fresh layout gets its listeners and degrees again, and its countries as in onCreate:
        // from the session's list, or from reply 27 while there is none.
        findViewById(R.id.cv_completion_date_button).setOnClickListener(this);
        findViewById(R.id.cv_submit).setOnClickListener(this);
        findViewById(R.id.cv_cancel).setOnClickListener(this);
        findViewById(R.id.cv_back).setOnClickListener(this);
        populateForm();
        if (CvSession.getInstance().countryList == null) {
            ApiRequests.getCountries(this, true);
        } else {
            onRequestSucceeded(null, 27);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyLanguage();
        findViewById(R.id.cv_completion_date_button).setOnClickListener(this);
        findViewById(R.id.cv_submit).setOnClickListener(this);
        findViewById(R.id.cv_cancel).setOnClickListener(this);
        findViewById(R.id.cv_back).setOnClickListener(this);

        // Created before any click can open the picker. Unlike the listeners, it is not rebuilt on
        // configuration change.
        datePicker = new DatePickerHelper(this, this);

        // Countries come from the session when it already has them, and otherwise from a request
        // whose reply 27 builds the same spinner.
        if (CvSession.getInstance().countryList == null) {
            ApiRequests.getCountries(this, true);
        } else {
            ArrayList<String> data = CvSession.getInstance().countryList.getNames();
            data.add(0, getString(R.string.select_country));
            Spinner country = findViewById(R.id.reg_country);
            ArrayAdapter adapter = new ArrayAdapter(this,
                                                    android.R.layout.simple_spinner_item, data);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            country.setAdapter(adapter);
            country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    if (arg2 == 0) {
                        cityData = new CityList(new JSONObject());

                        Spinner spinner = findViewById(R.id.reg_city);
                        spinner.setVisibility(View.GONE);
                        findViewById(R.id.reg_city_separator).setVisibility(View.GONE);
                        EditText cityText = findViewById(R.id.reg_city_other);

                        if (cityText != null) {
                            cityText.setText("");
                            cityText.setVisibility(View.GONE);
                        }
                        return;
                    }
                    String country = arg0.getItemAtPosition(arg2).toString();
                    selectedCountry = country;
                    ApiRequests.getCitiesByCountry(CVAddEducation.this, country, true);
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        }

        CvItemsManager manager = CvItemsManager.getInstance();
        // Without parsed degrees the form cannot be filled, so the screen closes.
        if (!manager.isParsed()) {
            finish();
        } else {
            populateForm();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
