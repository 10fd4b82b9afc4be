/*
 * Runs the sign-up screen: it fills the nationality, country and city spinners from server
 * replies, checks the typed fields, and posts them as a new user. onCreate applies the saved
 * locale, picks the English or Arabic layout, and starts the nationality fetch, plus a country
 * fetch unless the session already holds countries. Replies return through onRequestSucceeded,
 * keyed by request code: 29 fills nationalities, 27 countries, 28 cities for the chosen country,
 * and 26 is the registration itself. A country must be picked before cityData exists to turn a
 * city name into its code. After a successful registration the screen stores the reply, clears the
 * session and returns to Home.
 */
package ae.calvaza.gov.tdrajs.screens;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.callback.CvUrls;
import ae.calvaza.gov.tdrajs.callback.PreferencesWrapper;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.model.CityList;
import ae.calvaza.gov.tdrajs.model.CountryIndex;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.network.ApiRequests;
import ae.calvaza.gov.tdrajs.network.ApiTask;
import ae.calvaza.gov.tdrajs.util.ArabicTextShaper;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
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

public class RegisterNewUser extends AppCompatActivity implements RequestListener, View.OnClickListener{
	/**
	 * Parsed nationality reply. It is replaced on each code 29 reply and turns the chosen
	 * nationality name into its code.
	 */
	private CountryIndex nationalityData;
	/**
	 * City list for the most recently chosen country. It is rebuilt on every code 28 reply, so it
	 * is null until a country has been picked.
	 */
	private CityList cityData;
	private String selectedCountry;
	private String selectedCity;
	private Button submitButton;
	private ImageButton facebookButton;
	private ImageView cancelButton;
	/**
	 * Set only by the alternate registration button. It decides whether the language preference is
	 * posted and whether credentials are saved after success.
	 */
	private boolean facebookRegistration;
	private DatePickerHelper datePicker;
	/**
	 * Filled only when the date picker's OK control is pressed. They stay 0 until then, and
	 * submitForm sends them as they are.
	 */
	int birthDay, birthMonth, birthYear;

	private void showToast(String str){
		Toast.makeText(getBaseContext(), str, Toast.LENGTH_LONG).show();
	}

	/**
	 * Builds the form body and sends it as a POST with request code 26, so the reply lands in the
	 * code 26 branch of onRequestSucceeded. Every value goes in as a string, including the three
	 * birth date parts. Nothing here checks them, so callers must validate first.
	 */
	private void postNewUser(String email, String firstName, String familyName, String country, String city, String cityOther, String gender, int day, int month, int year, String nationality, String password, String pwConfirm, String langPref){
		Map<String, String> postData = new HashMap<String, String>();
		postData.put("from", "js");
		postData.put("othermail", email);
		postData.put("first_names", firstName);
		postData.put("last_name", familyName);
		postData.put("ha_country_code", country);
		postData.put("ha_city_input", city);
		postData.put("ha_city_input_text", cityOther);
		postData.put("gender", gender);
		postData.put("birthdate_day", Integer.toString(day));
		postData.put("birthdate_month",Integer.toString(month));
		postData.put("birthdate_year", Integer.toString(year));
		postData.put("citizen", nationality);
		postData.put("password", password);
		postData.put("password_confirm", pwConfirm);
		// The language key is added only when facebookRegistration is set. A normal sign-up omits
		// it even when a language was chosen.
		if (facebookRegistration)
			postData.put("user_lang_preference", langPref);
		postData.put("android_registration_id", CvUrls.registrationId);
		new ApiTask().execute("/register_new_user/", 26, this, "POST", postData);

	}

	/**
	 * Reads every field again once validateForm passes. It converts the names shown in the
	 * spinners into the codes the request carries, then hands everything to postNewUser.
	 */
	private void submitForm(){
		if(!validateForm())
			return;
		final String email = ((EditText)findViewById(R.id.reg_email)).getText().toString();
		final String firstName = ((EditText)findViewById(R.id.reg_first_name)).getText().toString();
		final String lastName = ((EditText)findViewById(R.id.reg_family_name)).getText().toString();
		// The country spinner shows names, and the session's country list maps the chosen name
		// back to its ISO code.
		final String country = CvSession.getInstance().countryList.getIsoForName(String.valueOf(((Spinner) findViewById(R.id.reg_country)).getSelectedItem()));
		final String city_other = ((EditText)findViewById(R.id.reg_city_other)).getText().toString();
		// A typed city wins: when the other-city text is filled, the spinner code is sent empty.
		// For example, typing "Springfield" gives city "" and ha_city_input_text "Springfield".
		// Otherwise the spinner's name is looked up in cityData.
		final String city = (city_other != null && !city_other.equals("") || ((Spinner) findViewById(R.id.reg_city)) == null || ((Spinner) findViewById(R.id.reg_city)).getSelectedItem() == null ? "" : cityData.getIsoForName(String.valueOf(((Spinner) findViewById(R.id.reg_city)).getSelectedItem())));
		final int genderId = ((RadioGroup)findViewById(R.id.reg_gender)).getCheckedRadioButtonId();
		// Maps the checked radio to "m" or "f". With nothing checked the group reports -1 and the
		// value is empty.
		final String gender = (genderId == R.id.radioMale ? "m" : (genderId == R.id.radioFemale ? "f" : ""));
		final String nationality = (findViewById(R.id.reg_nationality) == null || ((Spinner) findViewById(R.id.reg_nationality)).getSelectedItem() == null ? "" : nationalityData.getIsoForName(String.valueOf(((Spinner) findViewById(R.id.reg_nationality)).getSelectedItem())));
		final String password = ((EditText)findViewById(R.id.reg_password)).getText().toString();
		final String pwConfirm = ((EditText)findViewById(R.id.reg_password_confirm)).getText().toString();
		final String _langPref = (findViewById(R.id.reg_lang_pref) == null || ((Spinner) findViewById(R.id.reg_lang_pref)).getSelectedItem() == null ? "":String.valueOf(((Spinner) findViewById(R.id.reg_lang_pref)).getSelectedItem()));
		// Only the three listed spinner labels map to codes. Any other label, such as the prompt,
		// leaves the preference empty.
		String langPref = "";
		if (_langPref.equals("English"))
			langPref = "en";
		else if (_langPref.equals("Arabic"))
			langPref = "ar";
		else if (_langPref.equals("French"))
			langPref = "fr";
		// The birth date comes from the fields set by the date picker, not from the date text
		// view.
		postNewUser(email, firstName, lastName, country, city, city_other, gender, birthDay, birthMonth, birthYear, nationality, password, pwConfirm, langPref);
	}

	/**
	 * Reads preferredLanguage (default "en") into the session. It then makes that language the
	 * default locale and pushes it into the base context's resources, so strings and layouts
	 * resolve in that language.
	 */
	private void applyLocale(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		CvSession.getInstance().language = prefs.getString("preferredLanguage", "en");
		Locale locale = new Locale(CvSession.getInstance().language);
		Locale.setDefault(locale);
		Configuration config =  new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	}

	@Override
	protected void attachBaseContext(Context base) {
		// Wraps the context with ViewPump so view inflation for this activity passes through its
		// interceptors.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reapplied on every resume, so the stored language preference is read again each time the
		// screen returns to the front.
		applyLocale();
	}
	/**
	 * Returns true only when every check passes. On the first failure it shows one toast and
	 * returns false, so the user sees one message at a time.
	 */
	public boolean validateForm(){
		final String email = ((EditText)findViewById(R.id.reg_email)).getText().toString();
		final String firstName = ((EditText)findViewById(R.id.reg_first_name)).getText().toString();
		final String lastName = ((EditText)findViewById(R.id.reg_family_name)).getText().toString();
		final String country = CvSession.getInstance().countryList.getIsoForName(String.valueOf(((Spinner) findViewById(R.id.reg_country)).getSelectedItem()));
		final String city_other = ((EditText)findViewById(R.id.reg_city_other)).getText().toString();
		// The birth date is checked through the text that the date picker writes into cv_end_date.
		final String birthDate = ((TextView) findViewById(R.id.cv_end_date)).getText().toString();
		final String city = (city_other != null && !city_other.equals("") || ((Spinner) findViewById(R.id.reg_city)) == null || ((Spinner) findViewById(R.id.reg_city)).getSelectedItem() == null ? "" : cityData.getIsoForName(String.valueOf(((Spinner) findViewById(R.id.reg_city)).getSelectedItem())));

		final int genderId = ((RadioGroup)findViewById(R.id.reg_gender)).getCheckedRadioButtonId();
		// Makes the male radio able to take focus, including in touch mode.
		findViewById(R.id.radioMale).setFocusable(true);
		findViewById(R.id.radioMale).setFocusableInTouchMode(true);
		final Spinner citySpinner= (Spinner) findViewById(R.id.reg_city);
		if (citySpinner.getVisibility() != View.GONE)
			citySpinner.getSelectedItem().toString();

		final String nationality = (findViewById(R.id.reg_nationality) == null || ((Spinner) findViewById(R.id.reg_nationality)).getSelectedItem() == null ? "" : nationalityData.getIsoForName(String.valueOf(((Spinner) findViewById(R.id.reg_nationality)).getSelectedItem())));
		final String password = ((EditText)findViewById(R.id.reg_password)).getText().toString();
		final String pwConfirm = ((EditText)findViewById(R.id.reg_password_confirm)).getText().toString();
		final String _langPref = (findViewById(R.id.reg_lang_pref) == null || ((Spinner) findViewById(R.id.reg_lang_pref)).getSelectedItem() == null ? "":String.valueOf(((Spinner) findViewById(R.id.reg_lang_pref)).getSelectedItem()));
		String langPref = "";
		if (_langPref.equals("English"))
			langPref = "en";
		else if (_langPref.equals("Arabic"))
			langPref = "ar";
		else if (_langPref.equals("French"))
			langPref = "fr";
		
		// Each of these cases fails with the same generic message: a blank required field, no
		// gender, the language prompt still chosen, or a null country or nationality code.
		if (email.equals("") || firstName.equals("") || lastName.equals("") || password.equals("") || genderId == -1 || _langPref.equals("Language Preference") || country == null || birthDate.equals("") || nationality == null)
		{
			showToast("All fields are requried.");
			return false;
		}
		else
		{
			// While the city spinner is showing, a city code must have been resolved. When it is
			// gone, the typed city is used instead.
			if(findViewById(R.id.reg_city).getVisibility() != View.GONE && city == "")
			{
				showToast("All fields are requried.");
				return false;
			}
			
		}
		// The checks run in order, and only the first failing one sets the message.
		String error = "";
		if(email.length()>100)
			error = "Email address is too long";
		else if (!email.matches( "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+" ))
			error = "Please enter a valid email";
		else if(firstName.length() > 100)
			error = "First name allows 100 characters only";
		else if(!firstName.matches("[a-zA-Z]*"))
			error = "First name allows character only";
		else if (lastName.length() > 100)
			error= "Last name allows 100 characters only";
		else if(!lastName.matches("[a-zA-Z]*"))
			error = "Family name allows character only";
		else if (citySpinner.getSelectedItem().toString().equals("Select City"))
			error = "Please select your city";
        else if(citySpinner.getSelectedItem().toString().equals("Other") && (city_other.equals("") || city == null))
			error = "Please enter your city name";
		
		else if(citySpinner.getSelectedItem().toString().equals("Other") && city_other.length() > 100)
			error = "City name allows 100 characters only";
		else if(password.length() > 30 || password.length() < 8)
			error = "Password allow min 8 and max 30 characters";
		else if(!password.matches("((?=.*\\d)(?=.*[a-zA-Z])(?=.*[@#$%]).{8,30})"))
			error = "Password should contain atleast 1 character and 1 number.";
		else if (!password.equals(pwConfirm))
			error = "Password doesn't match";
			else{
			return true;
		}
		     showToast(error);
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Sets the locale before setContentView so the chosen layout inflates with the right
	 * resources. It then wires the click targets and starts the lookups that fill the spinners.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		applyLocale();
		// An English session gets reg_new_user, and any other language gets the Arabic layout.
		setContentView(CvSession.getInstance().isEnglish() ? R.layout.reg_new_user : R.layout.ar_reg_new_user);
		ArabicTextShaper.getTypeface(this);
		submitButton = (Button) findViewById(R.id.reg_btnSubmit);
		cancelButton = (ImageView) findViewById(R.id.reg_btnCancel);
		facebookButton = (ImageButton) findViewById(R.id.btnFacebookRegister);
		submitButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		facebookButton.setOnClickListener(this);
		findViewById(R.id.cv_end_date_button).setOnClickListener(this);
		findViewById(R.id.cv_end_date).setOnClickListener(this);
		// Moves focus from the family name field to the country spinner when the keyboard advances
		// to the next field.
		findViewById(R.id.reg_family_name).setNextFocusDownId(R.id.reg_country);
		// The activity is also passed in as a listener, and the helper's OK control is handled in
		// onClick.
		datePicker = new DatePickerHelper(this, this);
		//Populate nationality spinner
		new ApiTask().execute("/list/nationalities/", 29, this, "GET", null);

			// Countries already in the session are reused here. Otherwise they are fetched, and
			// the spinner is filled when that reply arrives under code 27.
			if (CvSession.getInstance().countryList == null || CvSession.getInstance().countryList.getNames().size() <= 0) {
				ApiRequests.getCountries(this, Boolean.TRUE);
			}
			else {
				//Populate country spinner with previously fetched data
				ArrayList<String> countries =  CvSession.getInstance().countryList.getNames();

				// Position 0 holds a prompt, which the selection listener ignores, so no city
				// lookup starts before a real choice.
				countries.add(0, ArabicTextShaper.shapeArabic(getString(R.string.select_country)));

				Spinner spinner = (Spinner)findViewById(R.id.reg_country);
				spinner.setFocusable(true);
				spinner.setFocusableInTouchMode(true);
				// Any focus change on the spinner asks the input method to hide a soft keyboard
				// that was shown implicitly.
				spinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						if (null != imm) {
							imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
						}
					}
				});
				ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item, countries);

				dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				spinner.setAdapter(dataAdapter);
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()  {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int pos, long id) {
						//invoke Cities end point
						if(pos == 0) return;
						// The chosen name is kept and sent to the city lookup, whose reply is
						// handled under code 28.
						String selectedCountry = parent.getItemAtPosition(pos).toString();
						RegisterNewUser.this.selectedCountry = selectedCountry;

						ApiRequests.getCitiesByCountry(RegisterNewUser.this, selectedCountry, Boolean.TRUE);
					}
					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}
				});
			}
	}

	/**
	 * No branch reacts to failed requests, so the screen stays as it was.
	 */
	@Override
	public void onRequestFailed(int statusCode, int requestCode) {

	}

	@Override
	public void onRequestSucceeded(String responseString, int requestType) {
		// Dispatches on the request code given when each call was made, since this one activity
		// receives every reply.
		switch (requestType) {
		// Repeats the country spinner setup from onCreate, now that the session's country list has
		// been filled.
		case 27: {
			//Populate country spinner
			ArrayList<String> countries =  CvSession.getInstance().countryList.getNames();
			countries.add(0, ArabicTextShaper.shapeArabic(getString(R.string.select_country)));

			Spinner spinner = (Spinner)findViewById(R.id.reg_country);
			spinner.setFocusable(true);
			spinner.setFocusableInTouchMode(true);
			spinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (null != imm) {
						imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
					}
				}
			});
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, countries);

			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			spinner.setAdapter(dataAdapter);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()  {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int pos, long id) {
					//invoke Cities end point
					if(pos == 0) return;
					String selectedCountry = parent.getItemAtPosition(pos).toString();
					RegisterNewUser.this.selectedCountry = selectedCountry;
					ApiRequests.getCitiesByCountry(RegisterNewUser.this, selectedCountry, Boolean.TRUE);
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {

				}
			}); 
		}
		break;
		// Rebuilds the city spinner for the new country. The spinner is shown again because an
		// earlier choice of the other-city entry may have hidden it.
		case 28: {
			//Populate city spinner
			if (findViewById(R.id.reg_city) != null && findViewById(R.id.reg_city).getVisibility() == View.GONE)
				findViewById(R.id.reg_city).setVisibility(View.VISIBLE);
			// An empty or unreadable reply gives an empty list, not the previous country's.
			cityData = new CityList(new JSONObject());
			// Without a usable body the list stays empty. A parse error is swallowed and also
			// leaves the empty list.
			if(responseString != null && responseString != "") {
				try {
					JSONObject jobj = new JSONObject(responseString);
					cityData = new CityList(jobj);
				} catch (JSONException e) {

				}
			}
			ArrayList<String> cities = cityData.getNames();

			// The list becomes the prompt, then the cities, then the other-city entry last. For
			// example, two cities give four items, with the other-city entry at position 3.
			cities.add(0, ArabicTextShaper.shapeArabic(getString(R.string.select_city)));
			cities.add(ArabicTextShaper.shapeArabic(getString(R.string.other_city_hint)));
			Spinner spinner = (Spinner)findViewById(R.id.reg_city);
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, cities);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(dataAdapter);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()  {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int pos, long id) {
					if(pos == 0) return;
					String selectedCity = parent.getItemAtPosition(pos).toString();
					RegisterNewUser.this.selectedCity = selectedCity;
					// Picking the other-city entry swaps the spinner for the free-text field. Any
					// other city hides the text field again.
					if(selectedCity.equalsIgnoreCase(ArabicTextShaper.shapeArabic(getString(R.string.other_city_hint)))) {
						RegisterNewUser.this.findViewById(R.id.reg_city_other).setVisibility(View.VISIBLE);
						RegisterNewUser.this.findViewById(R.id.reg_city_other).setFocusableInTouchMode(true);
						RegisterNewUser.this.findViewById(R.id.reg_city_other).setFocusable(true);
						RegisterNewUser.this.findViewById(R.id.reg_city_other).setOnFocusChangeListener(new View.OnFocusChangeListener() {
							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								// The keyboard is hidden when the free-text city field loses
								// focus.
								if(!hasFocus) {
									InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(RegisterNewUser.this.findViewById(R.id.reg_city_other).getWindowToken(), 0);
								}
							}
						});
						// With the spinner gone, validateForm skips the spinner city code and
						// takes the typed city instead.
						RegisterNewUser.this.findViewById(R.id.reg_city).setVisibility(View.GONE);
					}
					else {
						RegisterNewUser.this.findViewById(R.id.reg_city_other).setVisibility(View.GONE);
						RegisterNewUser.this.findViewById(R.id.reg_city).setVisibility(View.VISIBLE);
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {

				}
			});

		}
		break;
			 	// Registration succeeded: marks the user as logged in and keeps the whole reply
			 	// body under "code" in the "tra" preferences.
			 	case 26: {
					Home.setLoggedIn(Boolean.TRUE);
					getSharedPreferences("tra", MODE_PRIVATE).edit().putString("code", responseString).apply();
					SharedPreferences prefs = new PreferencesWrapper(this, this.getSharedPreferences(
					"SESSION_STATE", Context.MODE_PRIVATE));
					SharedPreferences.Editor editor = prefs.edit();
					// Credentials are saved only for a normal sign-up. commit writes them
					// synchronously before the session is reset.
					if(!facebookRegistration) {
						editor.putString("username", ((EditText)findViewById(R.id.reg_email)).getText().toString());
						editor.putString("password", ((EditText)findViewById(R.id.reg_password)).getText().toString());
					}
					editor.commit();
					// Session state and stored files are cleared before Home is started.
					CvSession.getInstance().resetAll();
					CvSession.getInstance().deleteStoredFiles(this);
					Intent intent = new Intent(this, Home.class);
					// CLEAR_TOP removes the activities above an existing Home in the task, this
					// screen included, when Home is brought back.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					this.startActivity(intent);
	     	    }
		break;
		// Fills the nationality spinner. A missing or unreadable body yields only the prompt item.
		case 29: {
			//Populate nationality spinner
			// An empty or unreadable reply gives an empty list.
			nationalityData = new CountryIndex(new JSONObject());
			if(responseString != null && responseString != "") {
				try {
					JSONObject jobj = new JSONObject(responseString);
					nationalityData = new CountryIndex(jobj);
				} catch (JSONException e) {

				}
			}
			ArrayList<String> nationalities = nationalityData.getNames();
			// Position 0 holds the nationality prompt, ahead of the names from the reply.
			nationalities.add(0,  ArabicTextShaper.shapeArabic(getString(R.string.nationality)));
			Spinner citizen = (Spinner)findViewById(R.id.reg_nationality);
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, nationalities);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			citizen.setAdapter(dataAdapter);
		}
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int responseCode,
			final Intent data) {
		// Only forwards to the superclass.
		super.onActivityResult(requestCode, responseCode, data);
	}

	/**
	 * Routes by view id every click registered in onCreate, plus the date picker's OK control.
	 */
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.reg_btnSubmit)
		{
			submitForm();
		}
		else if (v.getId() == R.id.reg_btnCancel)
		{
			finish();
		}
		else if (v.getId() == R.id.btnFacebookRegister)
		{
			// Hides the alternate registration button and its separator and shows a status label.
			// It also sets facebookRegistration, which later changes what is posted and saved.
			findViewById(R.id.imgOR).setVisibility(View.GONE);
			findViewById(R.id.btnFacebookRegister).setVisibility(View.GONE);
			((TextView)findViewById(R.id.txtFacebookFlag)).setText("Registering With Facebook");

			facebookRegistration = true;
		}
		else if((v.getId() == R.id.cv_end_date_button) || (v.getId() == R.id.cv_end_date))
		{
			// Hides the keyboard before opening the picker, which is anchored in reg_user_main and
			// targets cv_end_date.
			InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getRootView().getWindowToken(), 0);
			datePicker.show(R.id.reg_user_main, findViewById(R.id.cv_end_date));
		}
		else if(v.getId() == R.id.datepicker_control_ok)
		{
			TextView tvDatePicker = (TextView) datePicker.getTargetView();
			// Shows the date as year - month - day, for example "1990 - 5 - 12", and stores the
			// same three numbers for submission.
			tvDatePicker.setText(datePicker.getYear() + " - " + datePicker.getMonth() + " - " + datePicker.getDay());
			birthDay = datePicker.getDay();
			birthMonth = datePicker.getMonth();
			birthYear = datePicker.getYear();
			datePicker.dismiss();
		}
	}
}
