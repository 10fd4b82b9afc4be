/*
 * Collects the dialing code, mobile number and visa status for the CV held in CvSession, then
 * opens CVTargetJob. onCreate applies the language and layout, wires the buttons, and requests the
 * country list when the session lacks one. It requests the CV items when they are not parsed yet.
 * The visa spinner is filled by populateVisaStatus right away or when code 43 arrives. The next
 * button validates the form, copies the three values into the CvBuilder and starts the target-job
 * screen.
 */
package ae.calvaza.gov.tdrajs.screens;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.model.CvBuilder;
import ae.calvaza.gov.tdrajs.model.CvItemsManager;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.network.ApiRequests;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Locale;

public class CVAddPersonalInfo extends AppCompatActivity implements RequestListener, View.OnClickListener {

    /**
     * Shows a long toast on the base context, used for validation errors.
     */
    private void showToast(String message) {
        Toast toast = Toast.makeText(getBaseContext(),message,Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Does nothing until CV items are parsed. It runs again from onRequestSucceeded when code 43
     * arrives.
     */
    private void populateVisaStatus() {
        CvItemsManager cvItemsManager = CvItemsManager.getInstance();

        if (!cvItemsManager.isParsed()) {
            return;
        }

        // populate visa statuses
        ArrayList visaStatus = cvItemsManager.getVisas();
        // validatePersonalInfo treats this placeholder at position 0 as "no visa status chosen".
        visaStatus.add(0, getString(R.string.select_visa_status));
        Spinner visaSpinner = (Spinner) findViewById(R.id.cv_per_visa);
        ArrayAdapter visaSpinnerAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, visaStatus);
        visaSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        visaSpinner.setAdapter(visaSpinnerAdapter);

        // populate session items
        if (CvSession.getInstance().hasCvBuilder()) {
            CvBuilder cvForm = CvSession.getInstance().getCvBuilder();

            // Saved values are restored only when they are neither null nor empty.
            if (cvForm.visaStatus != null && !cvForm.visaStatus.equals("")) {
                int pos = visaSpinnerAdapter.getPosition(cvForm.visaStatus);
                visaSpinner.setSelection(pos);
            }

            if (cvForm.countryCode != null && !cvForm.countryCode.equals("")) {
                 ((EditText) findViewById(R.id.cv_per_dialing_code)).setText(cvForm.countryCode);
            }

            if (cvForm.mobileNumber != null && !cvForm.mobileNumber.equals("")) {
                ((EditText) findViewById(R.id.cv_per_mobile)).setText(cvForm.mobileNumber);
            }
        }
    }

    /**
     * Sets only the language and the layout. Unlike the experience screen it wires no listeners,
     * so onCreate and onConfigurationChanged do that after each call.
     */
    private void initScreen() {
        // get preferred language from shared preferences
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        CvSession.getInstance().language = sharedPref.getString("preferredLanguage", "en");

        // switch locale
        Locale locale = new Locale(CvSession.getInstance().language);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        // Picks the English or the Arabic layout from the session language.
        setContentView(CvSession.getInstance().isEnglish() ? R.layout.cv_add_personal_info : R.layout.ar_cv_add_personal_info);
    }






    /**
     * Checks in a fixed order and toasts only the first failure. Both text fields are required,
     * the dialing code may be up to 10 characters and the mobile number up to 20. The limits count
     * characters, not digits. Example: a dialing code of 11 characters toasts "Country code allows
     * max 10 digits".
     */
    public boolean validatePersonalInfo (){
        EditText countryCode = (EditText) findViewById(R.id.cv_per_dialing_code);
        EditText mobileNumber = (EditText) findViewById(R.id.cv_per_mobile);
        Spinner visaStatus = (Spinner) findViewById(R.id.cv_per_visa);

        String countryCodeValue = countryCode.getText().toString();
        String mobileNumberValue = mobileNumber.getText().toString();
        String visaStatusValue = String.valueOf(visaStatus.getSelectedItem());

        String errMsg;
        int errCode = 0;


        if (countryCodeValue == null || countryCodeValue.equals("") || mobileNumberValue == null || mobileNumberValue.equals("")) {
            errMsg = "All fields are required";
        } else if (countryCodeValue.length() > 10) {
            errMsg = "Country code allows max 10 digits";
        } else if (mobileNumberValue.length() > 20) {
            errMsg = "Mobile number allows max 20 digits";

        } else if (visaStatus.getSelectedItem() == null || visaStatusValue.equalsIgnoreCase(getString(R.string.select_visa_status))) {
            errCode = R.string.ERROR_CV_VISA_STATUS;
            errMsg = getString(errCode);

        } else {
            // everything ok.
            return true;
        }


        showToast(errMsg);
        return false;
    }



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
     * Only code 43 is handled. The country-list reply requested in onCreate gets no handling here.
     */
    @Override
    public void onRequestSucceeded (String output,int actionCode){
        switch (actionCode) {
            case 43: // CvItems Populated.
                populateVisaStatus();
                break;
        }

    }

    @Override
    public void onClick (View v){

        Intent intent;

        switch (v.getId()) {
            // Discards the whole CV in progress and returns to MyCVs, clearing the activities
            // above it.
            case R.id.cv_cancel:
                CvSession.getInstance().clearCvBuilder();
                this.finish();
                intent = new Intent(CVAddPersonalInfo.this, MyCVs.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;
            case R.id.cv_back:
                this.finish();
                return;

            case R.id.cv_add_target_job:
                if (!validatePersonalInfo())
                    return;

                // Writes into the session CvBuilder only after validation passes.
                CvBuilder cv = CvSession.getInstance().getCvBuilder();
                cv.countryCode = ((EditText) findViewById(R.id.cv_per_dialing_code)).getText().toString();
                cv.mobileNumber = ((EditText) findViewById(R.id.cv_per_mobile)).getText().toString();
                cv.visaStatus = ((Spinner) findViewById(R.id.cv_per_visa)).getSelectedItem().toString();

                intent = new Intent(CVAddPersonalInfo.this, CVTargetJob.class);
                break;
            default:
                return;
        }
        startActivity(intent);
    }

    /**
     * The new layout comes with fresh views, so the listeners and the visa spinner must be set up
     * again after initScreen.
     */
    @Override
    public void onConfigurationChanged (Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        initScreen();
        findViewById(R.id.cv_add_target_job).setOnClickListener(this);
        findViewById(R.id.cv_cancel).setOnClickListener(this);
        findViewById(R.id.cv_back).setOnClickListener(this);
        populateVisaStatus();
    }

    @Override
    public void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        initScreen();

        findViewById(R.id.cv_add_target_job).setOnClickListener(this);
        findViewById(R.id.cv_cancel).setOnClickListener(this);
        findViewById(R.id.cv_back).setOnClickListener(this);

        // The country list is requested only when the session holds none or an empty one. This
        // screen's onRequestSucceeded acts only on code 43.
        if (CvSession.getInstance().countryList == null || CvSession.getInstance().countryList.getNames().size() <= 0) {
            ApiRequests.getCountries(CVAddPersonalInfo.this, Boolean.TRUE);
        }

        // When the CV items are missing they are fetched, and their arrival (code 43) fills the
        // visa spinner.
        if (!CvItemsManager.getInstance().isParsed()) {
            ApiRequests.getCvItems(CVAddPersonalInfo.this, Boolean.TRUE);
        } else {
            populateVisaStatus();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

    }
}
