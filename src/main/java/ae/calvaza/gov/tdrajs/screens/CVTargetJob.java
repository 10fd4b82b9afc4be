/*
 * Builds the target-job step from the CV items and the session. initScreen applies the saved
 * language, picks the English or Arabic layout and fills the form. populateForm fills the spinners
 * only once CvItemsManager has parsed the items; until then it waits for the code 43 reply
 * requested in onCreate. Next validates the form, saves the five values into the session's
 * CvBuilder and opens CVAddExperience. Cancel drops the builder, and Back just closes the screen.
 */
package ae.calvaza.gov.tdrajs.screens;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.model.CvBuilder;
import ae.calvaza.gov.tdrajs.model.CvItemsManager;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.network.ApiRequests;
import ae.calvaza.gov.tdrajs.util.ArabicTextShaper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Second step of the create-CV wizard: target job title, location, career level, job role and
 * industry. They are written to the session only when the user continues to CVAddExperience.
 * Spinners hold display names, with a prompt at index 0.
 */
public class CVTargetJob extends AppCompatActivity implements RequestListener, View.OnClickListener {

    private void showToast(String message) {
        Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
    }

    // A list absent from the CV items (null) gives a spinner with only the prompt.
    private ArrayAdapter fillSpinner(int spinnerId, ArrayList<String> items, int promptId) {
        if (items == null) {
            items = new ArrayList<String>();
        }
        // Real entries start at index 1, which is why validateForm rejects positions 0 and below.
        items.add(0, getString(promptId));
        // ArrayAdapter shows each item's toString, here the display names themselves.
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ((Spinner) findViewById(spinnerId)).setAdapter(adapter);
        // Returned so select can look up stored values in the same list.
        return adapter;
    }

    // An empty or unknown stored value leaves the spinner on its prompt.
    private void select(int spinnerId, ArrayAdapter adapter, String value) {
        if (value != null && !value.equals("")) {
            // getPosition compares with equals and gives -1 when nothing matches.
            int pos = adapter.getPosition(value);
            if (pos >= 0) {
                ((Spinner) findViewById(spinnerId)).setSelection(pos);
            }
        }
    }

    /**
     * Does nothing until CV items are parsed. It runs again from onRequestSucceeded when code 43
     * arrives.
     */
    private void populateForm() {
        CvItemsManager items = CvItemsManager.getInstance();
        if (!items.isParsed()) {
            return;
        }

        ArrayAdapter location = fillSpinner(R.id.cv_target_location, items.getTargetLocations(), R.string.ns_select_location);
        ArrayAdapter careerLevel = fillSpinner(R.id.cv_target_career_level, items.getCareerLevels(), R.string.ns_select_career_level);
        ArrayAdapter jobRole = fillSpinner(R.id.cv_target_jobrole, items.getJobRoles(), R.string.ns_select_job_role);
        ArrayAdapter industry = fillSpinner(R.id.cv_target_industry, items.getIndustries(), R.string.ns_select_industry);

        // If the session has no builder, or the builder has no target job yet, the form stays on
        // its prompts with an empty title.
        CvBuilder cv = CvSession.getInstance().hasCvBuilder() ? CvSession.getInstance().getCvBuilder() : null;
        if (cv != null && cv.targetJob != null) {
            ((EditText) findViewById(R.id.cv_target_title)).setText(cv.targetJob.title);
            // Stored values are the spinner texts saveTargetJob wrote, so they match entries as
            // long as the item lists are unchanged.
            select(R.id.cv_target_location, location, cv.targetJob.location);
            select(R.id.cv_target_career_level, careerLevel, cv.targetJob.careerLevel);
            select(R.id.cv_target_jobrole, jobRole, cv.targetJob.jobRole);
            select(R.id.cv_target_industry, industry, cv.targetJob.industry);
        }
    }

    private void initScreen() {
        // get preferred language from shared preferences
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Falls back to "en" when no language was ever saved.
        CvSession.getInstance().language = sharedPref.getString("preferredLanguage", "en");

        // switch locale before the layout and the prompts are read
        Locale locale = new Locale(CvSession.getInstance().language);
        // Both the default Locale and the resources' configuration are switched, so getString and
        // layout inflation below use the chosen language.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        // Both layouts must carry every id looked up in this class, or findViewById returns null.
        setContentView(CvSession.getInstance().isEnglish() ? R.layout.cv_target_job : R.layout.ar_cv_target_job);

        CvSession.setTextViewFont((TextView) findViewById(R.id.cv_target_header),
                getString(R.string.ns_target_job_header), ArabicTextShaper.getTypeface(this));

        // Listeners are set again each time, since initScreen builds new views on every
        // configuration change.
        findViewById(R.id.cv_target_next).setOnClickListener(this);
        findViewById(R.id.cv_cancel).setOnClickListener(this);
        findViewById(R.id.cv_back).setOnClickListener(this);

        // Runs after the views exist; it returns at once while the items are still loading.
        populateForm();
    }

    /**
     * Only the first failure is shown. The title is required (at most 100 characters) and every
     * spinner must be off its prompt.
     */
    public boolean validateForm() {
        // The title is trimmed before the checks, so "  Sales Manager  " counts as 13 characters
        // against the limit of 100.
        String title = ((EditText) findViewById(R.id.cv_target_title)).getText().toString().trim();
        String errMsg;

        if (title.equals("")) {
            errMsg = getString(R.string.ns_err_target_title);
        } else if (title.length() > 100) {
            errMsg = getString(R.string.ns_err_target_title_long);
        } else if (((Spinner) findViewById(R.id.cv_target_location)).getSelectedItemPosition() <= 0) {
            errMsg = getString(R.string.ns_err_target_location);
        } else if (((Spinner) findViewById(R.id.cv_target_career_level)).getSelectedItemPosition() <= 0) {
            errMsg = getString(R.string.ns_err_career_level);
        } else if (((Spinner) findViewById(R.id.cv_target_jobrole)).getSelectedItemPosition() <= 0) {
            errMsg = getString(R.string.ns_err_job_role);
        } else if (((Spinner) findViewById(R.id.cv_target_industry)).getSelectedItemPosition() <= 0) {
            errMsg = getString(R.string.ns_err_industry);
        } else {
            return true;
        }

        showToast(errMsg);
        return false;
    }

    private void saveTargetJob() {
        // Called only after validateForm passes, so every spinner has a real item selected. The
        // title is trimmed the same way as in validation.
        CvBuilder cv = CvSession.getInstance().getCvBuilder();
        cv.setTargetJob(((EditText) findViewById(R.id.cv_target_title)).getText().toString().trim(),
                ((Spinner) findViewById(R.id.cv_target_location)).getSelectedItem().toString(),
                ((Spinner) findViewById(R.id.cv_target_career_level)).getSelectedItem().toString(),
                ((Spinner) findViewById(R.id.cv_target_jobrole)).getSelectedItem().toString(),
                ((Spinner) findViewById(R.id.cv_target_industry)).getSelectedItem().toString());
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the context with ViewPump so layouts inflated by this screen go through its
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    public void onRequestFailed(int statusCode, int requestCode) {

    }

    @Override
    public void onRequestSucceeded(String output, int actionCode) {
        // Only code 43 matters here; any other code is ignored.
        switch (actionCode) {
            case 43: // CvItems Populated.
                populateForm();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;

        switch (v.getId()) {
            case R.id.cv_cancel:
                // The whole CV is discarded; CLEAR_TOP returns to the existing MyCVs.
                CvSession.getInstance().clearCvBuilder();
                this.finish();
                intent = new Intent(this, MyCVs.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;
            // Closes without saving, so values entered on this step since the last Next are
            // dropped.
            case R.id.cv_back:
                this.finish();
                return;
            case R.id.cv_target_next:
                // The save happens only after validation and before the intent is built, so the
                // session holds the target job before CVAddExperience starts.
                if (!validateForm())
                    return;
                saveTargetJob();
                intent = new Intent(this, CVAddExperience.class);
                break;
            default:
                return;
        }
        // Reached only by Cancel and Next; Back and unknown ids return earlier.
        startActivity(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the whole screen. The form is refilled from the session builder, not from the
        // views being replaced.
        initScreen();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Placed after super.onCreate but before initScreen calls setContentView, where the window
        // feature must already be requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        initScreen();

        // The items are normally parsed by CVAddPersonalInfo; if not, code 43 fills the form.
        if (!CvItemsManager.getInstance().isParsed()) {
            // Boolean.TRUE is unboxed into the showProgress argument, so the task's showProgress
            // flag is on.
            ApiRequests.getCvItems(this, Boolean.TRUE);
        }
    }
}
