/*
 * Lets an employer edit their profile. onCreate reads a string map from the intent, fills the text
 * fields, the birth date spinners, a two-item gender spinner and the country spinners, and submit
 * validates the form and posts a field map. Picking a residence country requests that country's
 * cities, and onRequestSucceeded then either fills the city spinner or falls back to the free-text
 * city field. The fields nationality, residenceCountry, gender, city and isCityRequired carry
 * choices from the spinner listeners and callbacks into validate and submit. Country and city
 * names become codes only at submit time, through resolveCode.
 */
package ae.calvaza.gov.tdrajs.employer;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.model.CityList;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.network.ApiRequests;
import ae.calvaza.gov.tdrajs.network.ApiTask;
import ae.calvaza.gov.tdrajs.util.ArabicTextShaper;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Employer profile edit screen. Fields are prefilled from the "profile_data" map and posted back
 * to the profile update endpoint. Country and city lists are also handled in onRequestSucceeded.
 */
public class EditProfile extends AppCompatActivity implements RequestListener  {
    Spinner nationalitySpinner ;
    Spinner genderSpinner ;
    Spinner residenceCountrySpinner ;
    Spinner residenceCitySpinner ;
    Spinner birthMonthSpinner;
    Spinner birthDaySpinner;
    Spinner birthYearSpinner;

    /**
     * Comes from the "profile_data" intent extra and is keyed by numeric strings plus "City".
     * onCreate and both country setups read it without a null check, so the extra must be present.
     */
    HashMap<String,String> data ;

    /**
     * Spinner positions are indices into this list, so the adapter and the selection listener rely
     * on it keeping the same order.
     */
    List<GenderOption> genderOptions = new ArrayList<GenderOption>() ;
    /**
     * Holds a country display name, not a code. It starts from key "13" and changes only when a
     * non-placeholder entry is picked.
     */
    protected String nationality;
    protected String residenceCountry;
    /**
     * Set only by the gender spinner listener, to "m" or "f".
     */
    protected String gender ;
    /**
     * Built in the city-list callback from the response body. resolveCode reads it for city
     * lookups.
     */
    private CityList cityList;
    /**
     * Holds the city spinner's displayed text, which can be the placeholder or the other-city
     * label. It is reset to null when a country has no cities.
     */
    protected String city;
    Button submit;
    ImageView back;
    EditText fname ;
    EditText lname ;
    EditText contact_title;
    EditText ha_city_text ;
    EditText email;
    EditText area_code;
    EditText mobile_phone;

    LinearLayout citylayout;
    /**
     * Starts from key "8". It prefills the free-text city field and also preselects a city spinner
     * entry with the same text.
     */
    String otherCity;
    /**
     * True only while the city spinner is shown with a loaded list. validate then rejects the
     * "select city" placeholder.
     */
    Boolean isCityRequired = false ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        data = (HashMap<String,String>) getIntent().getSerializableExtra("profile_data");
        otherCity = data.get("8");
        nationality = data.get("13");
        residenceCountry = data.get("17");

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.edit_personal_information);

        citylayout = (LinearLayout) findViewById(R.id.citylayout) ;
        birthMonthSpinner = (Spinner) findViewById(R.id.birth_month);
        birthDaySpinner = (Spinner) findViewById(R.id.birth_day);
        birthYearSpinner = (Spinner) findViewById(R.id.birth_year);

        {

            // The current year is the upper bound of the year list.
            int y = Calendar.getInstance().get(Calendar.YEAR);

            List<String> arrayYears = new ArrayList<>();
            // Index 0 holds the "Year" placeholder. Years follow from 1970 to the current year in
            // steps of one, e.g. in 1973 the list is Year, 1970, 1971, 1972, 1973.
            arrayYears.add("Year");
            for( int i = 1970 ; i <= y ; i = i+1)
                arrayYears.add("" + i);

            // The stored date is split on spaces as day, month name, year, e.g. "5 March 1990"
            // gives "5", "March" and "1990". A part that is missing (an empty date) preselects
            // nothing.
            String dateOfBirth = data.get("14");
            String[] parts = dateOfBirth.split(" ");

            ArrayAdapter yearAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, arrayYears);
            yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            birthYearSpinner.setAdapter(yearAdapter);
            // With no year part, setSelection is not called and the spinner stays on its first
            // item, the "Year" placeholder.
            String b_year = parts.length > 2 ? parts[2] : null;
            if(b_year != null){
                int yearPosition = yearAdapter.getPosition(b_year);
                birthYearSpinner.setSelection(yearPosition);
            }

            // monthNumber turns the stored English month name into a number string, e.g. "March"
            // gives "3". That value only matches if R.array.arry_months holds number strings. An
            // empty or unknown name gives null, and then no month is preselected.
            String b_month = monthNumber(parts.length > 1 ? parts[1] : "");

            ArrayAdapter<CharSequence> monthAdapter = ArrayAdapter.createFromResource(this, R.array.arry_months, android.R.layout.simple_spinner_item);
            monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            birthMonthSpinner.setAdapter(monthAdapter);
            if(b_month != null){
                int monthPosition = monthAdapter.getPosition(b_month);
                birthMonthSpinner.setSelection(monthPosition);
            }

            ArrayAdapter<CharSequence> dayAdapter = ArrayAdapter.createFromResource(this, R.array.arry_days, android.R.layout.simple_spinner_item);
            dayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            birthDaySpinner.setAdapter(dayAdapter);
            // The first space-separated part is the day, e.g. "5". It is looked up as-is in the
            // arry_days resource.
            String b_day = parts[0];
            if (!b_day.equals(null)) {
                int dayPosition = dayAdapter.getPosition(b_day);
                birthDaySpinner.setSelection(dayPosition);
            }

        }

        submit = (Button)findViewById(R.id.btnSubmit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
             submit();
            }
        });

        back = (ImageView)findViewById(R.id.reg_btnCancel) ;
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The text fields are prefilled from map keys "11" (first name), "2" (last name), "16"
        // (title), "City" (free city text) and "9" (email).
        fname = (EditText) findViewById(R.id.fname);
        fname.setText(data.get("11"));

        lname = (EditText) findViewById(R.id.lname);
        lname.setText(data.get("2"));

        contact_title = (EditText) findViewById(R.id.contact_title);
        contact_title.setText(data.get("16"));

        ha_city_text = (EditText) findViewById(R.id.ha_city_text);
        ha_city_text.setText(data.get("City"));

        email = (EditText) findViewById(R.id.email);
        email.setText(data.get("9"));

        area_code = (EditText) findViewById(R.id.mobile_phone_area_code);
        mobile_phone = (EditText) findViewById(R.id.mobile_phone);
        try {
            // Key "10" holds the mobile number as area code, dash, number, e.g. "50-1234567" gives
            // "50" and "1234567". With no dash, reading index 1 throws after the area code is
            // already set, and the catch leaves the number empty. A null value is caught the same
            // way.
            String mob = data.get("10");
            String[] mobno = mob.split("-");

            area_code.setText(mobno[0]);

            mobile_phone.setText(mobno[1]);
        }catch (Exception ex){
            ex.printStackTrace();
        }

        nationalitySpinner = (Spinner)findViewById(R.id.nationality) ;
        genderSpinner = (Spinner)findViewById(R.id.gender) ;
        residenceCountrySpinner = (Spinner)findViewById(R.id.ha_country_code) ;
        residenceCitySpinner = (Spinner)findViewById(R.id.ha_city_code) ;

        // These codes are what submit sends as "gender". Their order fixes spinner positions 0 and
        // 1.
        genderOptions.add(new GenderOption("m","Male"));
        genderOptions.add(new GenderOption("f","Female"));

        GenderAdapter adapter = new GenderAdapter();
        genderSpinner.setAdapter(adapter);
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                gender = genderOptions.get(position).getCode();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // Runs last because it sets adapters on spinners that are looked up above.
        setupCountries() ;
    }

    /**
     * Uses the cached country list when it is present and not empty. Otherwise it requests the
     * list and leaves the spinners unset until that request succeeds.
     */
    private void setupCountries() {

        if(CvSession.getInstance().countryList != null && CvSession.getInstance().countryList.getNames().size() > 0){
            ArrayList<String> names = CvSession.getInstance().countryList.getNames() ;
            // Position 0 is a shaped placeholder. The listeners below skip position 0, so the
            // values prefilled from the intent map stay in place until the user picks a real
            // country.
            names.add(0 ,ArabicTextShaper.shapeArabic(getString(R.string.select_country))) ;

            // One adapter serves both the nationality and the residence spinner, so they show the
            // same list.
            ArrayAdapter countryAdapter = new ArrayAdapter(this ,android.R.layout.simple_spinner_item ,names );
            countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            nationalitySpinner.setAdapter(countryAdapter);

            // The stored nationality is preselected by matching its display name in the adapter.
            String nation=  data.get("13") ;
            if(nation != null){
                int p =  countryAdapter.getPosition(nation) ;
                nationalitySpinner.setSelection(p);
            }

            nationalitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                    // Returning here keeps the earlier nationality value instead of storing the
                    // placeholder text.
                    if(i == 0){
                        return;
                    }

                    String nationalityName = adapterView.getItemAtPosition(i).toString() ;
                    nationality = nationalityName ;
                }
                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            residenceCountrySpinner.setAdapter(countryAdapter);

            String res_country= data.get("17") ;
            if(res_country != null){
                int p =  countryAdapter.getPosition(res_country) ;
                residenceCountrySpinner.setSelection(p);
            }

            // Any non-placeholder selection, including the preselection made just above, stores
            // the name and requests that country's cities. The answer is handled in
            // onRequestSucceeded.
            residenceCountrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                    if(i == 0){
                        return;
                    }

                    String residenceName = adapterView.getItemAtPosition(i).toString() ;
                    residenceCountry = residenceName;
                    ApiRequests.getCitiesByCountry(EditProfile.this, residenceName, true);
                }
                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

        }
        else{
              // Case 27 of onRequestSucceeded repeats the setup above using the cached list.
              ApiRequests.getCountries(this, true);
        }
    }

    /**
     * Turns a display name into a code through the country list or cityList. A null name gives
     * null and an empty name gives "". submit uses the null result to detect that there is no city
     * code. City lookups need cityList to be loaded.
     */
    private String resolveCode(String name ,Boolean isCountry) {
        if(name != null){
            if(name.length() > 0){
                if(isCountry){
                    return CvSession.getInstance().countryList.getIsoForName(name) ;
                }
                else{
                    return cityList.getIsoForName(name) ;
                }
            }
            else{
                return "" ;
            }
        }
        else{
            return null ;
        }
    }

    /**
     * Returns the trimmed text, e.g. "  Ali " gives "Ali" and blank input gives "".
     */
    private String readField(EditText field){
        String text = field.getText().toString().trim();
        return  text.length() > 0 ? text : "";
    }

    /**
     * Validates, then posts the form. Request code 107 is the one onRequestSucceeded answers by
     * closing this screen.
     */
    private void submit(){

        // validate shows its own error dialog, so nothing is sent when it fails.
        if(validate()){

            // Without a resolvable city, the residence country code is sent with zero city parts
            String cityCode = resolveCode(this.city ,false) != null ? resolveCode(this.city ,false) : resolveCode(residenceCountry ,true) + ",0,0" ;

            Map<String ,String> map = new HashMap<>();
            map.put("fname" ,readField(fname));
            map.put("lname" ,readField(lname));
            map.put("nationality" ,resolveCode(nationality ,true));
            // The birth date is joined from the spinners' displayed items as year-month-day, e.g.
            // "1990-3-5" when they show "1990", "3" and "5".
            map.put("birthdate" ,birthYearSpinner.getSelectedItem().toString()+"-"+birthMonthSpinner.getSelectedItem().toString()+"-"+birthDaySpinner.getSelectedItem().toString());
            map.put("gender" ,gender);
            map.put("contact_title" ,readField(contact_title));
            // The value put under "ha_country_code" is the city code, or the country code with
            // ",0,0" appended.
            map.put("ha_country_code" ,cityCode);
            map.put("ha_city_text" ,readField(ha_city_text));
            map.put("email" ,readField(email));
            map.put("mob_phone_area_code" ,readField(area_code));
            map.put("mob_phone" ,readField(mobile_phone));

            // The response to request code 107 is what closes this screen.
            new ApiTask().execute("/emp/profile/update/",107,this,"POST",map);
        }
    }


    /**
     * Collects every failing check before showing them together. First name, last name and the
     * free-text city are not checked.
     */
    private boolean validate(){

        List<String> errors = new ArrayList<>();
        errors.clear() ;
        boolean valid = true ;

        if(nationality == null || nationality.equals("")){
            valid = false ;
            errors.add("Select Nationality") ;
        }
        if(gender.equals("") || gender == null){
            valid = false ;
            errors.add("Select Gender");
        }

        if(readField(contact_title).equals("") || readField(contact_title).length() == 0){
            valid = false ;
            errors.add("EnterTitle") ;
        }

        if(residenceCountry == null || residenceCountry.equals("")){
            valid = false ;
            errors.add("Select Residence Country") ;
        }

        if(readField(email).equals("") || readField(email).length() == 0){
            valid = false ;
            errors.add("Enter Email") ;
        }

        if(readField(area_code).equals("") || readField(area_code).length() == 0){
            valid = false ;
            errors.add("Enter Area code");
        }

        if(readField(mobile_phone).equals("") || readField(mobile_phone).length() == 0){
            valid = false ;
            errors.add("Enter Mobile number");
        }

        // The comparison works only because it builds the same shaped placeholder string that the
        // city-list callback inserts at position 0.
        if(isCityRequired && residenceCitySpinner.getSelectedItem().toString().equals(ArabicTextShaper.shapeArabic(getString(R.string.select_city)))){
            valid = false ;
            errors.add("Select City");
        }


        if(!valid){
            new ErrorDialog(EditProfile.this).showErrors(errors);
            return false ;
        }
        else{
            return true ;
        }
    }

    /**
     * Matches English month names exactly and is case-sensitive, e.g. "march" gives null.
     */
    public String monthNumber(String month){
        return month.equals("January") ? "1" : month.equals("February") ? "2" : month.equals("March") ? "3"
                : month.equals("April") ? "4" : month.equals("May") ? "5" : month.equals("June") ? "6"
                : month.equals("July") ? "7" : month.equals("August") ? "8" : month.equals("September") ? "9"
                : month.equals("October") ? "10" : month.equals("November") ? "11" : month.equals("December") ? "12"
                : null ;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so that layout inflation goes through its
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onRequestFailed(int statusCode, int requestCode) {

    }

    @Override
    public void onRequestSucceeded(String value, int requestCode) {
        // Requests are told apart by code: 27 builds the country spinners, 28 parses a JSON body
        // with a "cities" array, and 107 closes the screen.
        switch (requestCode){
            case 27:

                // Same setup as the cached branch of setupCountries, so a change to one should be
                // made in both. The cached country list must be set by the time this callback
                // runs.
                ArrayList<String> names = CvSession.getInstance().countryList.getNames() ;
                names.add(0 ,ArabicTextShaper.shapeArabic(getString(R.string.select_country))) ;

                ArrayAdapter countryAdapter = new ArrayAdapter(this ,android.R.layout.simple_spinner_item ,names );
                countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                nationalitySpinner.setAdapter(countryAdapter);

                String nation=  data.get("13") ;
                if(nation != null){
                    int p =  countryAdapter.getPosition(nation) ;
                    nationalitySpinner.setSelection(p);
                }

                nationalitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                        if(i == 0){
                            return;
                        }

                        String nationalityName = adapterView.getItemAtPosition(i).toString() ;
                        nationality = nationalityName ;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                residenceCountrySpinner.setAdapter(countryAdapter);

                String res_country= data.get("17") ;
                if(res_country != null){
                    int p =  countryAdapter.getPosition(res_country) ;
                    residenceCountrySpinner.setSelection(p);
                }

                residenceCountrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                        if(i == 0){
                            return;
                        }

                        String residenceName = adapterView.getItemAtPosition(i).toString() ;
                        residenceCountry = residenceName;
                        ApiRequests.getCitiesByCountry(EditProfile.this, residenceName, true);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                break;
            case 28:

                try {
                    // If the "cities" key is missing, the JSONException is caught at the end and
                    // the views stay as they were.
                    JSONObject c = new JSONObject(value);
                    JSONArray jCity = c.getJSONArray("cities");
                    // With no cities, the free-text field replaces the spinner, prefilled with the
                    // stored other-city text, no city selection is required, and a city picked
                    // for an earlier country is dropped.
                    if (jCity.length() == 0) {
                        citylayout.setVisibility(View.GONE);
                        ha_city_text.setVisibility(View.VISIBLE);
                        ha_city_text.setText(otherCity);
                        isCityRequired = false;
                        city = null;
                    } else {
                        citylayout.setVisibility(View.VISIBLE);
                        ha_city_text.setVisibility(View.GONE);
                        isCityRequired = true;

                        if (value != null && value != "") {
                            try {
                                JSONObject temp = new JSONObject(value);
                                cityList = new CityList(temp);
                            } catch (JSONException jex) {

                            }
                        }

                        ArrayList<String> cityNames = cityList.getNames();

                        if (cityNames.size() > 0) {
                            // The placeholder goes first and the other-city entry last, e.g.
                            // cities A and B give select-city, A, B, other-city.
                            cityNames.add(0, ArabicTextShaper.shapeArabic(getString(R.string.select_city)));
                            cityNames.add(ArabicTextShaper.shapeArabic(getString(R.string.other_city_hint)));
                            ArrayAdapter cityAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, cityNames);
                            cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            cityAdapter.notifyDataSetChanged();
                            residenceCitySpinner.setAdapter(cityAdapter);

                            // Preselects a spinner entry whose text equals the stored other-city
                            // value.
                            if (otherCity != null) {
                                int cityPosition = cityAdapter.getPosition(otherCity);
                                residenceCitySpinner.setSelection(cityPosition);
                            }

                            residenceCitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                    // Picking the other-city entry shows the free-text field
                                    // prefilled with otherCity. Any other entry hides it.
                                    city = adapterView.getItemAtPosition(i).toString();
                                    if (city.equals(ArabicTextShaper.shapeArabic(getString(R.string.other_city_hint)))) {
                                        ha_city_text.setVisibility(View.VISIBLE);
                                        ha_city_text.setText(otherCity);
                                    } else {
                                        ha_city_text.setVisibility(View.GONE);
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });
                        }else {
                            // Reached when the JSON array has entries but the parsed list has no
                            // names. The spinner row is then hidden.
                            citylayout.setVisibility(View.GONE);
                        }
                    }
                }catch (JSONException ex){
                    ex.printStackTrace();
                }

                break;
            // Request 107 is the profile update sent by submit.
            case 107:finish();
                break;

            default:break;
        }
    }


    /**
     * Pairs the code that submit sends with the label shown in the spinner.
     */
    public class GenderOption {

        String label;
        String code;
        public GenderOption(String code,String label){
            this.label = label ;
            this.code = code ;
        }
        public String getLabel() {
            return label;
        }
        public String getCode() {
            return code;
        }

    }

    /**
     * Draws the labels from genderOptions. getItem returns null, so the selection is read by
     * position into genderOptions, not through getSelectedItem.
     */
    public class GenderAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return genderOptions.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            if(view == null){
                LayoutInflater inflater = (LayoutInflater)EditProfile.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // A new row is inflated only when there is no recycled view to reuse.
                view = inflater.inflate(android.R.layout.simple_spinner_item ,null) ;
            }

            TextView lbl = (TextView) view.findViewById(android.R.id.text1) ;
            lbl.setText(genderOptions.get(i).getLabel());
            // Each row's TextView is tagged with its gender code.
            lbl.setTag(genderOptions.get(i).getCode());

            return view ;
        }

        @Override
        public View getDropDownView(int position, View view, ViewGroup parent) {

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) EditProfile.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);
            }

            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            textView.setText(genderOptions.get(position).getLabel());
            textView.setTag(genderOptions.get(position).getCode());
            return view;
        }
    }

}
