/*
 * Runs the employer sign-up screen. onCreate binds the form views for the session language,
 * prepares the wa and ha country spinners and asks the server for the option lists. Every server
 * reply comes back through onRequestSucceeded, which branches on the request code. Picking a
 * country records lastSpinnerId and requests that country's cities, and the city reply is attached
 * to whichever city spinner lastSpinnerId names. Option and city spinners report to this
 * activity's onItemSelected, which keeps ids and names in fields that submitRegistration later
 * reads, together with the text inputs, before it validates and posts them.
 */
package ae.calvaza.gov.tdrajs.employer;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.callback.CvUrls;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.employer.choice.CompanySizeChoice;
import ae.calvaza.gov.tdrajs.employer.choice.CompanyTypeChoice;
import ae.calvaza.gov.tdrajs.employer.choice.IndustryChoice;
import ae.calvaza.gov.tdrajs.employer.choice.HiringPlanChoice;
import ae.calvaza.gov.tdrajs.employer.choice.StartHiringChoice;
import ae.calvaza.gov.tdrajs.model.CityList;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.network.ApiRequests;
import ae.calvaza.gov.tdrajs.network.ApiTask;
import ae.calvaza.gov.tdrajs.screens.Home;
import ae.calvaza.gov.tdrajs.util.ArabicTextShaper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own request listener, as the submit button's click listener and as the item listener
 * for the option and city spinners, so every reply and selection ends up in this one object's
 * fields.
 */
public class Registration extends AppCompatActivity implements RequestListener, View.OnClickListener, AdapterView.OnItemSelectedListener {
    /**
     * Id of the country spinner touched most recently. It is set before the position-0 check, so
     * even choosing the placeholder row changes it. Case 28 compares it with R.id.ha_country and
     * R.id.wa_country to choose the city spinner, and while it is still 0 neither city spinner is
     * updated.
     */
    private int lastSpinnerId = 0;
    /**
     * Option ids from the five option spinners. Each stays 0 until onItemSelected parses a row
     * tag, and each is sent as a decimal string.
     */
    private int selectedCompanyType;
    private int selectedCorpType;
    private int selectedCorpSize;
    private int selectedCiInterest;
    private int selectedPurchaseDateRange;

    /**
     * Country and city names exactly as the spinners show them. They stay empty until a real row
     * is chosen, and resolveLocation turns an empty name into "".
     */
    protected String waCountryName = "";
    protected String waCityName = "";
    protected String haCountryName = "";
    protected String haCityName = "";

    /**
     * Wraps the base context with ViewPump so that views inflated for this activity pass through
     * its interceptors.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * cityList starts as a list built from an empty JSON object, so case 28 can read names before
     * any reply has parsed. waCityList and haCityList stay null until their own city spinner first
     * receives a reply, and they are the lists resolveLocation searches at submit.
     */
    private CityList cityList = new CityList(new JSONObject()), waCityList, haCityList;

    EditText usernameInput;
    EditText passwordInput;
    EditText confirmPasswordInput;
    EditText groupNameInput;
    EditText firstNameInput;
    EditText lastNameInput;
    EditText contactTitleInput;
    EditText haCityOtherInput;
    EditText phoneAreaCodeInput;
    EditText phoneNumberInput;
    EditText phoneExtensionInput;
    EditText faxAreaCodeInput;
    EditText faxNumberInput;
    EditText faxExtensionInput;
    EditText adminEmailInput;
    EditText adminEmailConfirmInput;
    Spinner companyTypeSpinner;
    Spinner corpTypeSpinner;
    Spinner corpSizeSpinner;
    Spinner waCountrySpinner;
    Spinner waCitySpinner;
    Spinner haCountrySpinner;
    Spinner haCitySpinner;
    Spinner ciInterestSpinner;
    Spinner purchaseDateRangeSpinner;
    Button submitButton;
    ImageView cancelButton;

    /**
     * Created in loadDynamicLists. Each loader parses one JSON array and supplies the inner
     * adapter class that its spinner uses.
     */
    private CompanyTypeChoice companyTypeLoader;
    private CompanySizeChoice companySizeLoader;
    private IndustryChoice industryLoader;
    private HiringPlanChoice hiringPlanLoader;
    private StartHiringChoice hiringStartLoader;

    /**
     * Builds the full parameter map and then sends it only if validateForm passes. Request code
     * 100 routes the reply to case 100 of onRequestSucceeded.
     */
    private void submitRegistration() {
        // Every field is read into the map before validation runs, so the reads happen even when
        // nothing is sent.
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("username", getTrimmedText(usernameInput));
        parameters.put("password", getTrimmedText(passwordInput));
        parameters.put("password_confirm", getTrimmedText(confirmPasswordInput));
        parameters.put("company_type", Integer.toString(selectedCompanyType));
        parameters.put("group_name", getTrimmedText(groupNameInput));
        parameters.put("corp_type", Integer.toString(selectedCorpType));
        parameters.put("corp_size", Integer.toString(selectedCorpSize));
        // Passing null makes resolveLocation look the name up in the session country list instead
        // of a city list.
        parameters.put("wa_country_code", resolveLocation(waCountryName, null));
        parameters.put("city_input", resolveLocation(waCityName, waCityList));
        parameters.put("first_names", getTrimmedText(firstNameInput));
        parameters.put("last_name", getTrimmedText(lastNameInput));
        parameters.put("contact_title", getTrimmedText(contactTitleInput));
        parameters.put("ha_country_code", resolveLocation(haCountryName, null));
        parameters.put("ha_city_input", resolveLocation(haCityName, haCityList));
        // The free-text city is sent whether or not its field has been made visible.
        parameters.put("ha_city_input_text", getTrimmedText(haCityOtherInput));
        parameters.put("ph_no_area_code", getTrimmedText(phoneAreaCodeInput));
        parameters.put("ph_no", getTrimmedText(phoneNumberInput));
        parameters.put("ph_no_ext", getTrimmedText(phoneExtensionInput));
        parameters.put("fax_no_area_code", getTrimmedText(faxAreaCodeInput));
        parameters.put("fax_no", getTrimmedText(faxNumberInput));
        parameters.put("fax_no_ext", getTrimmedText(faxExtensionInput));
        parameters.put("admin_email", getTrimmedText(adminEmailInput));
        parameters.put("othermail_confirmation", getTrimmedText(adminEmailConfirmInput));
        parameters.put("ci_interest", Integer.toString(selectedCiInterest));
        parameters.put("init_purchase_date_range", Integer.toString(selectedPurchaseDateRange));
        // device_token and blackberry_address are always blank. The registration id comes from a
        // static field on CvUrls.
        parameters.put("device_token", "");
        parameters.put("android_registration_id", CvUrls.registrationId);
        parameters.put("blackberry_address", "");

        // If validation fails, the map is discarded and no request goes out.
        if (validateForm()) {
            new ApiTask().execute(
                    "/emp/registration/", 100,
                    Registration.this, "POST",
                    parameters
            );
        }
    }

    /**
     * Runs every check without stopping at the first failure, so each bad field gets its marker in
     * one pass. It returns true only when the count is still 0.
     */
    private boolean validateForm() {
        int error_count = 0;

        if (getTrimmedText(usernameInput).length() == 0) {
            usernameInput.setError("Required");
            error_count++;
        } else if (!getTrimmedText(usernameInput).matches("^[a-z0-9_]{5,100}$")) {
            Toast.makeText(getApplicationContext(),
                    "The user name you have provided must contain characters that are numbers and letters only (with no spaces). Please modify your user name and check again.",
                    Toast.LENGTH_LONG).show();
            error_count++;
        }

        if (getTrimmedText(passwordInput).length() == 0) {
            passwordInput.setError("Required");
            error_count++;
        }

        if (getTrimmedText(confirmPasswordInput).length() == 0) {
            confirmPasswordInput.setError("Required");
            error_count++;
        }

        if (getTrimmedText(firstNameInput).length() == 0) {
            firstNameInput.setError("Required");
            error_count++;
        }

        if (getTrimmedText(lastNameInput).length() == 0) {
            lastNameInput.setError("Required");
            error_count++;
        }

        // Two empty password fields are equal, so an empty pair is counted only by the Required
        // checks above.
        if (!getTrimmedText(passwordInput).equals(getTrimmedText(confirmPasswordInput))) {
            passwordInput.setError("Password and Confirm Password should match");
            confirmPasswordInput.setError("Password and Confirm Password should match");
            error_count++;
        }

        // Only equality is checked, so two empty email fields pass and the email format is never
        // tested.
        if (!getTrimmedText(adminEmailInput).equals(getTrimmedText(adminEmailConfirmInput))) {
            adminEmailInput.setError("Admin Email should match");
            adminEmailConfirmInput.setError("Admin Email should match");
            error_count++;
        }

        // The star also matches the empty string, so an empty name is counted once, by the
        // Required check. Only ASCII letters pass, so a space or an accented letter is rejected.
        if (!getTrimmedText(firstNameInput).matches("[a-zA-Z]*")) {

            firstNameInput.setError("First name allows character only");
            error_count++;
        }
        if (!getTrimmedText(lastNameInput).matches("[a-zA-Z]*")) {

            lastNameInput.setError("Last name allows character only");
            error_count++;
        }

        // These checks add to the count but set no visible message. The short-circuit order
        // matters: getSelectedItem is reached only once the adapter has rows. The selection is
        // compared against the placeholder row as the spinner shows it, in the shown language.
        if (waCountrySpinner == null
                || waCountrySpinner.getAdapter() == null
                || waCountrySpinner.getAdapter().getCount() == 0
                || waCountrySpinner.getSelectedItem().toString().equals(ArabicTextShaper.shapeArabic(getString(R.string.select_country)))) {
            error_count++;
        }
        if (waCitySpinner == null
                || waCitySpinner.getAdapter() == null
                || waCitySpinner.getAdapter().getCount() == 0
                || waCitySpinner.getSelectedItem().toString().equals(ArabicTextShaper.shapeArabic(getString(R.string.select_city)))) {
            error_count++;
        }
        if (haCountrySpinner == null
                || haCountrySpinner.getAdapter() == null
                || haCountrySpinner.getAdapter().getCount() == 0
                || haCountrySpinner.getSelectedItem().toString().equals(ArabicTextShaper.shapeArabic(getString(R.string.select_country)))) {
            error_count++;
        }
        if (haCitySpinner == null
                || haCitySpinner.getAdapter() == null
                || haCitySpinner.getAdapter().getCount() == 0
                || haCitySpinner.getSelectedItem().toString().equals(ArabicTextShaper.shapeArabic(getString(R.string.select_city)))) {
            error_count++;
        }


        return error_count == 0;

    }

    /**
     * A failed request changes no field or spinner, and the user sees nothing from this method.
     */
    @Override
    public void onRequestFailed(int statusCode, int requestCode) {

    }

    /**
     * The loaders must exist before the reply under code 111 reaches parseDynamicLists. The single
     * GET names fourteen lists in its query string, and parseDynamicLists reads five of them.
     */
    private void loadDynamicLists() {
		companyTypeLoader = new CompanyTypeChoice();
        companySizeLoader = new CompanySizeChoice();
        industryLoader = new IndustryChoice();
        hiringPlanLoader = new HiringPlanChoice();
        hiringStartLoader = new StartHiringChoice();

        new ApiTask().execute(
                "/dynamic_list/?items_list="
                        + "company_type,"
                        + "company_size,"
                        + "company_industry,"
                        + "plan_to_hire,"
                        + "start_hiring_at,"
                        + "job_role,"
                        + "employment_status,"
                        + "employment_type,"
                        + "salary_range,"
                        + "job_manages_others,"
                        + "career_level,"
                        + "gender,"
                        + "degree,"
                        + "response_body",
                111,
                Registration.this,
                "GET",
                null
        );
    }

    /**
     * Reads five arrays from the reply's dynamicList object into five spinners. A missing key
     * throws JSONException, which leaves the spinners after it untouched, and case 111 catches it.
     * An empty array keeps the spinner's current adapter but still attaches the listener.
     */
    private void parseDynamicLists(String dataJson) throws JSONException {
        JSONObject appDataObject = new JSONObject(dataJson);
        JSONArray dynamicListOptions = null;
        List listItems = null;

        dynamicListOptions = appDataObject.getJSONObject("dynamicList").getJSONArray("company_type");
        if (dynamicListOptions.length() > 0) {
            listItems = this.companyTypeLoader.parseList(dynamicListOptions);
            companyTypeSpinner.setAdapter(this.companyTypeLoader.new CompanyTypeAdapter(listItems, this));
        }
        companyTypeSpinner.setOnItemSelectedListener(this);

        dynamicListOptions = appDataObject.getJSONObject("dynamicList").getJSONArray("company_size");
        if (dynamicListOptions.length() > 0) {
            listItems = this.companySizeLoader.parseList(dynamicListOptions);
            corpSizeSpinner.setAdapter(this.companySizeLoader.new CompanySizeAdapter(listItems, this));
        }
        corpSizeSpinner.setOnItemSelectedListener(this);

        // The industry list feeds the spinner with id corp_type, so the chosen industry is sent as
        // corp_type.
        dynamicListOptions = appDataObject.getJSONObject("dynamicList").getJSONArray("company_industry");
        if (dynamicListOptions.length() > 0) {
            listItems = this.industryLoader.parseList(dynamicListOptions);
            corpTypeSpinner.setAdapter(this.industryLoader.new IndustryAdapter(listItems, this));
        }
        corpTypeSpinner.setOnItemSelectedListener(this);

        // The plan_to_hire list feeds the ci_interest spinner, whose choice is sent as
        // ci_interest.
        dynamicListOptions = appDataObject.getJSONObject("dynamicList").getJSONArray("plan_to_hire");
        if (dynamicListOptions.length() > 0) {
            listItems = this.hiringPlanLoader.parseList(dynamicListOptions);
            ciInterestSpinner.setAdapter(this.hiringPlanLoader.new PlanAdapter(listItems, this));
        }
        ciInterestSpinner.setOnItemSelectedListener(this);

        // The start_hiring_at list feeds the init_purchase_date_range spinner.
        dynamicListOptions = appDataObject.getJSONObject("dynamicList").getJSONArray("start_hiring_at");
        if (dynamicListOptions.length() > 0) {
            listItems = this.hiringStartLoader.parseList(dynamicListOptions);
            purchaseDateRangeSpinner.setAdapter(this.hiringStartLoader.new StartHiringAdapter(listItems, this));
        }
        purchaseDateRangeSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Returns "" for an empty name and skips the lookup. Countries (cities == null) resolve against
     * the session's country list. Cities resolve against the list their own city spinner shows.
     */
    private String resolveLocation(String textValue, CityList cities) {
        if (textValue.length() > 0) {
            if (cities == null) return CvSession.getInstance().countryList.getIsoForName(textValue);
            return cities.getIsoForName(textValue);
        }

        return "";
    }

    /**
     * Returns the text with surrounding whitespace removed: "  Ali " becomes "Ali", and
     * whitespace-only input becomes an empty string, which the Required checks treat as missing.
     */
    private String getTrimmedText(EditText inputField) {
        String inputText = inputField.getText().toString().trim();
        if (inputText.length() > 0) return inputText;
        return "";
    }

    @Override
    public void onRequestSucceeded(String responseBody, int requestCode) {
        // Request codes other than the four handled here are ignored.
        switch (requestCode) {
            case 27:
                // Builds both country spinners from the session country list, with the
                // select-country placeholder at position 0.
                ArrayList<String> countryNames = CvSession.getInstance().countryList.getNames();
                countryNames.add(0, ArabicTextShaper.shapeArabic(getString(R.string.select_country)));

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(Registration.this, android.R.layout.simple_spinner_item, countryNames);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                waCountrySpinner.setAdapter(adapter);
                waCountrySpinner.setOnItemSelectedListener(
                        new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                                // Recorded before the placeholder check so that case 28 knows
                                // which city spinner to fill.
                                lastSpinnerId = waCountrySpinner.getId();
                                // Position 0 is the placeholder. Returning here sends no city
                                // request and keeps the previous waCountryName.
                                if (position == 0) return;

                                String selection = adapterView.getItemAtPosition(position).toString();
                                waCountryName = selection;

                                // Case 28 builds a city adapter from the reply and uses
                                // lastSpinnerId to pick the spinner that receives it.
                                ApiRequests.getCitiesByCountry(Registration.this, selection, true);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) { }
                        }
                );

                CvSession.getInstance().countryList.getNames().add(0,
                        ArabicTextShaper.shapeArabic(getString(R.string.select_country)));
                // The ha adapter is built on the same countryNames list object as the wa adapter,
                // so both spinners show one shared list.
                ArrayAdapter<String> haCountryAdapter = new ArrayAdapter<String>(Registration.this, android.R.layout.simple_spinner_item, countryNames);
                haCountryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                haCountrySpinner.setAdapter(haCountryAdapter);
                haCountrySpinner.setOnItemSelectedListener(
                        new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                                // Same routing rule as the wa listener above: set lastSpinnerId
                                // first, then ignore the placeholder.
                                lastSpinnerId = haCountrySpinner.getId();
                                if (position == 0) return;

                                String selection = adapterView.getItemAtPosition(position).toString();
                                haCountryName = selection;
                                ApiRequests.getCitiesByCountry(Registration.this, selection, true);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) { }
                        }
                );
                break;

            case 28:
                // On an empty body or a JSON error, cityList keeps its previous value, which is
                // an empty list before the first reply.
                if (responseBody != null && !responseBody.isEmpty()) {
                    try {
                        JSONObject responseJSONObject = new JSONObject(responseBody);
                        cityList = new CityList(responseJSONObject);
                    } catch (JSONException e) { }
                }

                // The placeholder goes first and the "other" row goes last. For a reply with
                // cities A and B the spinner shows [select city, A, B, other], and picking index 3
                // in the ha spinner reveals the free-text city field.
                ArrayList<String> cities = cityList.getNames();
                cities.add(0, ArabicTextShaper.shapeArabic(getString(R.string.select_city)));
                cities.add(ArabicTextShaper.shapeArabic(getString(R.string.other_city_hint)));
                ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(Registration.this, android.R.layout.simple_spinner_item, cities);
                cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                cityAdapter.notifyDataSetChanged();

                // Routing uses the country spinner touched last at the moment the reply is
                // handled, not the spinner that sent the request.
                if (lastSpinnerId == R.id.ha_country) {
                    haCitySpinner.setAdapter(cityAdapter);
                    // Stores the list that resolveLocation will search for haCityName at submit.
                    haCityList = cityList;
                    // Attaches this activity as listener so that onItemSelected records
                    // haCityName, and waCityName in the branch below.
                    haCitySpinner.setOnItemSelectedListener(this);
                }

                if (lastSpinnerId == R.id.wa_country) {
                    waCitySpinner.setAdapter(cityAdapter);
                    waCityList = cityList;
                    waCitySpinner.setOnItemSelectedListener(this);
                }
                break;

            case 100:
				// The body is not inspected: any successful reply under code 100 marks the user as
				// a logged-in employer on Home before EmpHome opens.
				Home.setEmployer(true);
				Home.setLoggedIn(true);
		
                startActivity(new Intent(this, EmpHome.class));
                // finish removes the registration screen, so going back from EmpHome does not
                // return to the form.
                finish();
                break;

            case 111:
                // An empty body is skipped. A JSON error is printed to standard output, and
                // spinners filled before the error keep their new adapters.
                if (responseBody != null && !responseBody.isEmpty()) {
                    try {
                        parseDynamicLists(responseBody);
                    } catch (JSONException e) {
                        System.out.print(e.getMessage());
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View button) {
        // Only the submit button uses this listener, because the cancel image sets its own.
        if (button.getId() == R.id.btnSubmit) submitRegistration();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any language other than "en" loads the Arabic layout, while the right-aligned password
        // fields below apply only to "ar".
        int layoutId = CvSession.getInstance().language.equals("en") ? R.layout.employer_registration : R.layout.ar_employer_reg;

		setContentView(layoutId);
        // Each id must exist in both layouts. Otherwise findViewById returns null, and the first
        // call on that field throws.
        usernameInput = ((EditText) findViewById(R.id.username));
        passwordInput = ((EditText) findViewById(R.id.password));
        confirmPasswordInput = ((EditText) findViewById(R.id.confirm_password));
        groupNameInput = ((EditText) findViewById(R.id.group_name));
        firstNameInput = ((EditText) findViewById(R.id.first_name));
        lastNameInput = ((EditText) findViewById(R.id.last_name));
        contactTitleInput = ((EditText) findViewById(R.id.contact_title));
        haCityOtherInput = ((EditText) findViewById(R.id.ha_city_other));
        phoneAreaCodeInput = ((EditText) findViewById(R.id.phone_number_area_code));
        phoneNumberInput = ((EditText) findViewById(R.id.phone_number));
        phoneExtensionInput = ((EditText) findViewById(R.id.phone_number_extension));
        faxAreaCodeInput = ((EditText) findViewById(R.id.fax_number_area_code));
        faxNumberInput = ((EditText) findViewById(R.id.fax_number));
        faxExtensionInput = ((EditText) findViewById(R.id.fax_number_extension));
        adminEmailInput = ((EditText) findViewById(R.id.admin_email));
        adminEmailConfirmInput = ((EditText) findViewById(R.id.admin_email_confirm));
        companyTypeSpinner = ((Spinner) findViewById(R.id.company_type));
        corpTypeSpinner = ((Spinner) findViewById(R.id.corp_type));
        corpSizeSpinner = ((Spinner) findViewById(R.id.corp_size));
        waCountrySpinner = ((Spinner) findViewById(R.id.wa_country));
        waCitySpinner = ((Spinner) findViewById(R.id.wa_city));
        haCountrySpinner = ((Spinner) findViewById(R.id.ha_country));
        haCitySpinner = ((Spinner) findViewById(R.id.ha_city));
        ciInterestSpinner = ((Spinner) findViewById(R.id.ci_interest));
        purchaseDateRangeSpinner = ((Spinner) findViewById(R.id.init_purchase_date_range));
        submitButton = ((Button) findViewById(R.id.btnSubmit));
        submitButton.setOnClickListener(this);
        cancelButton = (ImageView) findViewById(R.id.reg_btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if (CvSession.getInstance().language.equals("ar")) {
            // Right gravity is applied only to the two password fields.
            confirmPasswordInput.setGravity(Gravity.RIGHT);
            passwordInput.setGravity(Gravity.RIGHT);
        }

        // Each setup requests the countries when the session has none, and case 27 then fills both
        // spinners. The option lists load last and arrive separately under code 111.
        setupWaCountrySpinner();
        setupHaCountrySpinner();
        loadDynamicLists();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // Option spinners take their id from the selected row view's tag, which must be a String
        // holding an integer, or the cast or parseInt throws.
        switch (parent.getId()) {
            case R.id.company_type:
                String optionId = (String) view.getTag();
                selectedCompanyType = Integer.parseInt(optionId);
                break;
            case R.id.corp_type:
                optionId = (String) view.getTag();
                selectedCorpType = Integer.parseInt(optionId);
                break;
            case R.id.corp_size:
                optionId = (String) view.getTag();
                selectedCorpSize = Integer.parseInt(optionId);
                break;
            case R.id.ci_interest:
                optionId = (String) view.getTag();
                selectedCiInterest = Integer.parseInt(optionId);
                break;
            case R.id.init_purchase_date_range:
                optionId = (String) view.getTag();
                selectedPurchaseDateRange = Integer.parseInt(optionId);
                break;
            case R.id.wa_city:
                // Stores the row text as shown, including the placeholder or "other" rows, and
                // resolveLocation looks up exactly that text.
                waCityName = parent.getItemAtPosition(position).toString();
                break;
            case R.id.ha_city:
                haCityName = parent.getItemAtPosition(position).toString();
                // The free-text city field is shown when the chosen head-office city reads "other"
                // (in the shown language) in any letter case. It is never hidden again here.
                if (haCityName.equalsIgnoreCase(ArabicTextShaper.shapeArabic(getString(R.string.other_city_hint)))) haCityOtherInput.setVisibility(View.VISIBLE);
                break;
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) { }

    /**
     * With no cached country names, this method only requests them, and case 27 builds the adapter
     * later. Otherwise it builds the ha adapter now from the cached names.
     */
    private void setupHaCountrySpinner() {
        if (CvSession.getInstance().countryList == null
                || CvSession.getInstance().countryList.getNames().size() <= 0) {
            ApiRequests.getCountries(Registration.this, true);
        } else {
            ArrayList<String> countryNames = CvSession.getInstance().countryList.getNames();
            countryNames.add(0, ArabicTextShaper.shapeArabic(getString(R.string.select_country)));

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(Registration.this, android.R.layout.simple_spinner_item, countryNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            haCountrySpinner.setAdapter(adapter);
            haCountrySpinner.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                            // Set before the placeholder check, so case 28 sends the next city
                            // reply to the ha city spinner.
                            lastSpinnerId = haCountrySpinner.getId();
                            if (position == 0) return;

                            String selection = adapterView.getItemAtPosition(position).toString();
                            haCountryName = selection;
                            // A real country choice stores its shown name and requests that
                            // country's cities.
                            ApiRequests.getCitiesByCountry(Registration.this, selection, true);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) { }
                    }
            );
        }
    }

    /**
     * Builds the wa spinner from cached country names, or only requests the countries so that case
     * 27 builds it later.
     */
    private void setupWaCountrySpinner() {

        if (CvSession.getInstance().countryList == null
            || CvSession.getInstance().countryList.getNames().size() <= 0) {
            ApiRequests.getCountries(Registration.this, true);
        } else {
            ArrayList<String> countryNames = CvSession.getInstance().countryList.getNames();
            countryNames.add(0, ArabicTextShaper.shapeArabic(getString(R.string.select_country)));

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(Registration.this, android.R.layout.simple_spinner_item, countryNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            waCountrySpinner.setAdapter(adapter);
            waCountrySpinner.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                            // Set before the placeholder check, so case 28 sends the next city
                            // reply to the wa city spinner.
                            lastSpinnerId = waCountrySpinner.getId();
                            if (position == 0) return;

                            String selection = adapterView.getItemAtPosition(position).toString();
                            waCountryName = selection;

                            // A real country choice stores its shown name in waCountryName and
                            // requests that country's cities.
                            ApiRequests.getCitiesByCountry(Registration.this, selection, true);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) { }
                    }
            );
        }
    }
}
