/*
 * Shows one job posting and lets the user apply to it. onCreate applies the saved language and
 * picks the English or Arabic layout. It renders the job at once if CvSession.jobsById already
 * holds it, then requests the full details. Replies come back through onRequestSucceeded, which
 * fills the description, skills, education and two label/value lists. Applying runs through
 * applyToJob, which may first pass through the questionnaire screen (request 11) or the CV picker
 * (request 17) and ends in applyToCv. The applyInProgress flag stays set for the whole of an apply
 * and is cleared by the reply, a failure or a cancelled picker, so a second tap cannot start a
 * parallel apply.
 */
package ae.calvaza.gov.tdrajs.screens;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.model.JobPosting;
import ae.calvaza.gov.tdrajs.network.ApiRequests;
import ae.calvaza.gov.tdrajs.network.ApiTask;
import ae.calvaza.gov.tdrajs.network.ImageLoadTask;
import ae.calvaza.gov.tdrajs.util.ArabicTextShaper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for one job posting, keyed by the "JobId" intent extra. As a RequestListener it gets
 * ApiTask results by request code. Code 17 is an apply; code 4 carries a "jobs" array with skills,
 * education and detail rows.
 */
public class JobDetail extends AppCompatActivity implements RequestListener, View.OnClickListener {

    TextView educationText;
    private PopupWindow popupWindow;
    View educationView;
    LinearLayout educationLayout;
    LinearLayout preferredCandidatesContainer;
    LinearLayout jobDetailContainer;
    private TextView titleText, jobSubtitle;
    private TextView descriptionHeading;
    private WebView descriptionWebView, skillsWebView;
    private CircleImageView companyImage;
    private JobPosting job;
    /**
     * Id from the "JobId" extra, 0 when missing. It is used for the detail, translation and
     * questionnaire requests.
     */
    private int jobId;
    private Button translateButton;
    /**
     * Set while an apply is under way, and applyToJob ignores taps while it is true. It is cleared
     * by onRequestSucceeded case 17, by onRequestFailed, or by onActivityResult when no apply
     * follows.
     */
    private Boolean applyInProgress = false;
    private Typeface typeface;
    ImageView backToHomeButton, backButton;
    ImageButton facebookShareButton, twitterShareButton;

    Button applyButton;

    /**
     * True while the translated description is shown. It flips on each tap of the translate button
     * and decides both the button label and the description's text alignment.
     */
    private boolean translated = false;

    /**
     * Set when the questionnaire screen returns RESULT_OK for request 11, so neither the apply
     * button nor a finished apply opens the questionnaire again.
     */
    private boolean questionnaireAnswered = false;
    /**
     * Raw questionnaireStatus string from the detail reply. The apply button compares it with "1"
     * before applying.
     */
    private String questionnaireStatus;

    public JobDetail() {
        new Handler();
    }


    @Override
    protected void onStart() {
        super.onStart();

    }


    /**
     * Posts cvid and jobid to /job/apply/ under request code 17. The result arrives in
     * onRequestSucceeded case 17, or in onRequestFailed on failure. job must be set before this
     * is called.
     */
    private void applyToCv(int cvId) {
        Map<String, String> params = new HashMap<>();
        params.put("cvid", Integer.toString(cvId));
        // job.jobID is sent rather than the jobId field, so the job object must already be loaded.
        params.put("jobid", Integer.toString(job.jobID));
        ApiTask applyJobTask = new ApiTask();
        applyJobTask.execute("/job/apply/", 17, this, "POST", params);
    }

    /**
     * Starts an apply for the loaded job. For an internal job it calls applyToCv directly when the
     * user has exactly one CV, and otherwise opens the MyCVs picker under request 17. An external
     * job shows a dialog whose OK opens job.ExternalUrl. A job already applied to only shows a
     * toast.
     */
    private void applyToJob() {
        // A tap while an apply is under way, or before the job has loaded, does nothing.
        if (applyInProgress || job == null) {
            return;
        }
        // Branches that hand off to another screen or request return before the reset at the end,
        // which leaves the flag set until that work reports back.
        applyInProgress = true;

        if (!job.alreadyApplied) {
            if (!job.IsExternal) {
                // No CV or several CVs: let the user pick one first
                if (CvSession.getInstance().cvs != null
                        && (CvSession.getInstance().cvs.size() == 0
                        || CvSession.getInstance().cvs.size() > 1)) {
                    Intent intent = new Intent(this, MyCVs.class);
                    intent.putExtra("request_code", 17);
                    intent.putExtra("jobDetailObj", job);
                    startActivityForResult(intent, 17);

                    return;
                }
                // Exactly one CV, so the apply goes ahead without asking. For example, a single CV
                // with cvID 9 posts cvid 9.
                applyToCv(CvSession.getInstance().cvs.get(0).cvID);
                return;


            } else {
                String msg = getString(R.string.msg_jobExternalJob);

                final AlertDialog.Builder builder = new AlertDialog.Builder(this);

                // The dialog's message text is placed afterwards on the dialog's own message view,
                // so it can be drawn in the screen typeface.
                builder.setMessage("");
                builder.setNegativeButton(getString(R.string.txt_Cancel), null);
                builder.setPositiveButton(getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(job.ExternalUrl));
                        startActivity(i);
                    }
                });
                AlertDialog dialog = builder.show();
                TextView tv = (TextView) dialog.findViewById(android.R.id.message);
                CvSession.setTextViewFont(tv, msg, typeface);


            }
        } else {
            Toast.makeText(getBaseContext(), getString(R.string.msg_jobAlreadyApplied), Toast.LENGTH_LONG).show();

        }
        // Only the external-job and already-applied branches reach this line. Both finish at once,
        // so the flag is cleared here.
        applyInProgress = false;
    }

    /**
     * Rebuilds jobDetailContainer from name/value items: one row per item with a nonempty value,
     * each followed by a 1-pixel grey separator. English rows show the bold name and then the
     * value. Other languages reverse that order and right-align the container. For example,
     * {"name":"Salary","value":"5000"} gives "Salary: 5000" in English.
     */
    private void showJobDetails(JSONArray data) {

        // Clearing first means a repeated detail reply replaces the rows instead of appending to
        // them.
        jobDetailContainer.removeAllViews();

        for (int i = 0; i < data.length(); i++) {
            try {
                JSONObject item = data.getJSONObject(i);
                String value = item.getString("value");

                // Items with an empty value get no row and no separator.
                if (value.equals("")) {
                    continue;
                }

                TextView nameTv = new TextView(JobDetail.this);
                nameTv.setTypeface(null, Typeface.BOLD);
                nameTv.setTextSize(16);
                nameTv.setTextColor(getResources().getColor(R.color.modon_btn_color));
                String name = item.getString("name") + ": ";
                nameTv.setText(name);


                TextView valueTv = new TextView(JobDetail.this);
                valueTv.setTextColor(getResources().getColor(R.color.modon_gray));
                valueTv.setTextSize(16);
                valueTv.setText(value);

                LinearLayout wrapper = new LinearLayout(JobDetail.this);

                if (CvSession.getInstance().language.equals("en")) {
                    wrapper.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    ));

                    wrapper.setOrientation(LinearLayout.HORIZONTAL);
                    wrapper.setPadding(0, 20, 0, 20);
                    wrapper.addView(nameTv);
                    wrapper.addView(valueTv);
                } else {
                    wrapper.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    ));
                    wrapper.setOrientation(LinearLayout.HORIZONTAL);
                    jobDetailContainer.setGravity(Gravity.RIGHT);

                    wrapper.setPadding(0, 20, 0, 20);
                    wrapper.addView(valueTv);
                    wrapper.addView(nameTv);
                }


                View separator = new View(JobDetail.this);
                separator.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                separator.setBackgroundColor(Color.parseColor("#B3B3B3"));

                jobDetailContainer.addView(wrapper);
                jobDetailContainer.addView(separator);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the same row layout as showJobDetails, but from the preferredCandidate array into
     * preferredCandidatesContainer.
     */
    private void renderPreferredCandidates(JSONArray data) {
        preferredCandidatesContainer.removeAllViews();
        for (int i = 0; i < data.length(); i++) {
            try {
                JSONObject item = data.getJSONObject(i);
                String value = item.getString("value");

                if (value.equals("")) {
                    continue;
                }

                TextView nameTv = new TextView(JobDetail.this);
                nameTv.setTypeface(null, Typeface.BOLD);
                nameTv.setTextSize(16);
                nameTv.setTextColor(getResources().getColor(R.color.modon_btn_color));
                String name = item.getString("name") + ": ";
                nameTv.setText(name);


                TextView valueTv = new TextView(JobDetail.this);
                valueTv.setTextColor(getResources().getColor(R.color.modon_gray));
                valueTv.setTextSize(16);
                valueTv.setText(value);

                LinearLayout wrapper = new LinearLayout(JobDetail.this);

                if (CvSession.getInstance().language.equals("en")) {
                    wrapper.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    ));

                    wrapper.setOrientation(LinearLayout.HORIZONTAL);
                    wrapper.setPadding(0, 20, 0, 20);
                    wrapper.addView(nameTv);
                    wrapper.addView(valueTv);
                } else {
                    wrapper.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    ));
                    wrapper.setOrientation(LinearLayout.HORIZONTAL);
                    preferredCandidatesContainer.setGravity(Gravity.RIGHT);

                    wrapper.setPadding(0, 20, 0, 20);
                    wrapper.addView(valueTv);
                    wrapper.addView(nameTv);
                }


                View separator = new View(JobDetail.this);
                separator.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                separator.setBackgroundColor(Color.parseColor("#B3B3B3"));

                preferredCandidatesContainer.addView(wrapper);
                preferredCandidatesContainer.addView(separator);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Reads "preferredLanguage" (default "en"), stores it in CvSession and makes it the default
     * locale for this context's resources. It must run before setContentView and getString in
     * onCreate, since both the layout choice and the strings depend on it.
     */
    private void applyLanguage() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String languageToLoad = preferences.getString("preferredLanguage", "en");
        CvSession.getInstance().language = languageToLoad;
        Locale locale = new Locale(CvSession.getInstance().language);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

    }

    /**
     * Fills the title, subtitle and description from job, which must be non-null. The subtitle is
     * the id with a "JB" prefix, so jobID 1234 shows "JB1234".
     */
    public void renderJob() {
        titleText.setText(job.jobTitle);
        jobSubtitle.setText("JB" + job.jobID);

        // The body aligns right only when a translation exists and is currently shown; otherwise
        // it aligns left.
        String html = "<!DOCTYPE html><html><head><style type=\"text/css\">\n" +
                "@font-face {\n" +
                "    font-family: MyFont;\n" +
                "    src: url(\"file:///android_asset/fonts/arial.ttf\")\n" +
                "}\n" +
                "body {\n" +
                "    font-family: MyFont;\n" +
                "    font-size: medium;\n" +
                "    text-align: justify;\n" +
                "}\n" +
                "</style></head><body style=\"text-align:" + ((job.hasTranslation && translated) ? "right" : "left") + "\">";

        // Loaded as UTF-8 text, not as a data URL, so non-ASCII text and '%' or '#' in the
        // description display as they are.
        descriptionWebView.loadDataWithBaseURL(null, (html + job.jobDescription + "</body>"), "text/html", "utf-8", null);

        if (job.companyLogo != "") {
            ImageLoadTask logoTask = new ImageLoadTask();
            logoTask.execute(job.companyLogo, companyImage, null, 4, this);

        }

        descriptionHeading.setVisibility(View.VISIBLE);
        View friendsLayout = findViewById(R.id.job_details_friends_layout);
        // Taps on this layout go to onClick, which has no case for its id and so only dismisses a
        // showing popup.
        friendsLayout.setOnClickListener(this);

    }

    /**
     * Wraps the skills HTML in a page body and loads it as UTF-8. The alignment stays left
     * whatever the language.
     */
    public void renderSkills(String skills) {
        String html = "<!DOCTYPE html><html><head></head><body style=\"text-align:" + "left" + "\">";
        skillsWebView.loadDataWithBaseURL(null, (html + skills + "</body >"), "text/html", "utf-8", null);
    }


    /**
     * Fetches the user's CVs only when logged in and the cached list is empty, so that applyToJob
     * can count them. It runs in onCreate and again in onResume.
     */
    private void loadCvsIfNeeded() {
        if (Home.getLoggedIn()) {
            if (CvSession.getInstance().cvs.size() == 0) {
                ApiRequests.getMyCvs(this, true);
            }

        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onRequestFailed(int error_code, int request_code) {

        System.out.println(" JobDetail : onRequestFailure error_code " + error_code + "request_code " + request_code);
        // Any failed request clears the flag, so the user can tap apply again.
        applyInProgress = false;
    }

    @Override
    public void onRequestSucceeded(String response, int request_code) {
        System.out.println("JobDetail onRequest Success " + response + " request_code " + request_code);

        switch (request_code) {
            case 17:
                // Marking the job as applied before renderJob means a later tap only shows the
                // already-applied toast.
                job.alreadyApplied = true;
                applyInProgress = false;
                Toast.makeText(getBaseContext(), "Job applied successfully", Toast.LENGTH_LONG).show();
                renderJob();



                // A questionnaireStatus of 1 opens the questionnaire after a successful apply,
                // unless it was answered before the apply.
                if (job.questionnaireStatus == 1 && !questionnaireAnswered)
                {
                    Intent questionnaireIntent = new Intent(this, Questionnaire.class);
                    questionnaireIntent.putExtra("jobId",job.jobID);
                    startActivity(questionnaireIntent);

                }
                // After a successful apply, drops the in-memory applied-jobs list and deletes the
                // app-private file named "7".
                CvSession.getInstance().appliedJobs.clear();
                deleteFile("7");

                break;
            case 4:
                // The job is re-read from jobsById. renderJob runs only when it is found with a
                // nonzero id.
                this.jobId = getIntent().getIntExtra("JobId", 0);
                if (CvSession.getInstance().jobsById.containsKey(this.jobId)) {
                    job = CvSession.getInstance().jobsById.get(this.jobId);
                }

                if (job != null && job.jobID != 0) {
                    renderJob();

                }
                try {
                    JSONObject dataObj = new JSONObject(response);
                    // A missing "jobs" key throws a JSONException, which is caught below. Any
                    // exception stops the rest of this block, so skills, education and the two
                    // lists keep whatever they showed before.
                    if (dataObj.getJSONArray("jobs") != null) {
                        JSONArray jobs = dataObj.getJSONArray("jobs");

                        // Only the first job of the first inner array is read, matching a shape
                        // like {"jobs":[[{...}]]}.
                        JSONObject jobObj = jobs.getJSONArray(0).getJSONObject(0);
                        String skills = jobObj.getString("jobSkills");
                        questionnaireStatus = jobObj.getString("questionnaireStatus");

                    renderSkills(skills);


                    String education = jobObj.getString("education");
                    // An empty education hides both its divider view and its layout. Nothing in
                    // this screen makes them visible again.
                    if (education.equals("")) {
                        educationView.setVisibility(View.GONE);
                        educationLayout.setVisibility(View.GONE);
                    } else {
                        educationText.setText(education);
                    }


                    showJobDetails(jobObj.getJSONArray("jobDetails"));
                    renderPreferredCandidates(jobObj.getJSONArray("preferredCandidate"));




                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                break;

            default:
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The questionnaire has finished, so it is recorded and the apply runs directly.
        if (requestCode == 11 && resultCode == RESULT_OK) {
            questionnaireAnswered = true;
            // applyToJob keeps the flag set while the apply it starts is under way.
            applyToJob();
            return;
        }
        if (requestCode == 46 && resultCode
                == RESULT_OK) {
            // Request 46 returns a message in "responseMsg", which is shown as a toast.
            String responseMsg = data.getStringExtra(
                    "responseMsg");
            Toast.makeText(getApplicationContext(), responseMsg, Toast.LENGTH_LONG).show();

            return;
        } else if (requestCode == 17) {
            if (resultCode == RESULT_OK) {
                // The picker returns the chosen CV id in "selectedCVid", and 0 is sent if that
                // extra is missing.
                applyToCv(data.getIntExtra("selectedCVid", 0));
                // The flag stays set until the apply's reply arrives.
                return;
            }
        }
        // Reached when the picker was cancelled or any other result arrives, so a later tap can
        // start a new apply.
        applyInProgress = false;


    }


    @Override
    public void onBackPressed() {
        // A showing popup is closed first and the back press is consumed; otherwise back
        // navigation proceeds as normal.
        if (popupWindow != null) {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
                return;
            }
        }
        super.onBackPressed();
    }


    @Override
    public void onClick(View v) {
        // Any click first closes a showing popup. The share buttons are routed here but match no
        // case, so for them nothing else happens.
        if (popupWindow != null) {

            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        }


        switch (v.getId()) {
            case R.id.btn_applyjob:
                // questionnaireStatus is null until the detail reply arrives, so before then the
                // apply goes ahead without the questionnaire check.
                if ("1".equals(questionnaireStatus) && !questionnaireAnswered)
                {
                    Intent questionnaireIntent = new Intent(this, Questionnaire.class);
                    questionnaireIntent.putExtra("jobId", jobId);
                    startActivityForResult(questionnaireIntent, 11);
                }
                else
                    {
                        applyToJob();
                    }
                break;

            case R.id.description_translate:

                // The label names the next action: after switching to the translation it offers
                // the original, and after switching back it offers the translation.
                String label = "";
                if (translated) {
                    label = getString(R.string.translate);
                    // Returning to the original re-requests the job details with refresh set.
                    ApiRequests.getJobDetails(JobDetail.this, jobId, true);

                } else {

                    label = getString(R.string.view_original);
                    ApiRequests.translateJob(JobDetail.this, jobId);
                }
                translated = !translated;
                CvSession.setButtonText(translateButton, label, typeface);
                break;

            case R.id.jobdetails_back:
                onBackPressed();
                break;

            case R.id.jobdetails_backtoHomeBtn:

                Intent homeIntent = new Intent(this, Home.class);
                // CLEAR_TOP returns to an existing Home instance on the back stack and closes the
                // screens above it.
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(homeIntent);
                break;



        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The language is applied first because isEnglish below and every getString call depend on
        // it.
        applyLanguage();
        if (CvSession.getInstance().isEnglish()) {
            setContentView(R.layout.job_detail);
        } else {
            setContentView(R.layout.ar_job_detail);
        }
        String title = getString(R.string.job_detail);
        typeface = ArabicTextShaper.getTypeface(this);

        CvSession.setTextViewFont((TextView) findViewById(R.id.job_detail_title), title, typeface);


        titleText = ((TextView) findViewById(R.id.jobTitle));
        jobSubtitle = (TextView) findViewById(R.id.jobRegionAndCompany);
        descriptionHeading = (TextView) findViewById(R.id.description_heading);


        skillsWebView = (WebView) findViewById(R.id.jobSkils);
        descriptionWebView = (WebView) findViewById(R.id.jobDescription);
        backToHomeButton = findViewById(R.id.jobdetails_backtoHomeBtn);

        companyImage = (CircleImageView) findViewById(R.id.companyImageUrl);
        companyImage.setVisibility(View.GONE);
        backButton = findViewById(R.id.jobdetails_back);


        educationText = findViewById(R.id.education);
        educationView = findViewById(R.id.education_view);
        educationLayout = findViewById(R.id.education_layout);



        preferredCandidatesContainer = findViewById(R.id.preferrd_candidates_container);
        jobDetailContainer = findViewById((R.id.job_detail_container));

        // The translate button is wired only in Arabic. In English it gets no listener and
        // translateButton stays null.
        if (CvSession.getInstance().isArabic()) {
            translateButton = (Button) findViewById(R.id.description_translate);
            translateButton.setOnClickListener(this);

            // On a fresh screen translated is false, so this shows the translate label.
            int labelId = translated ? R.string.view_original : R.string.translate;
            CvSession.setButtonText(translateButton, getString(labelId), typeface);
        }


        Intent intent = getIntent();
        int id = intent.getIntExtra("JobId", 0);
        this.jobId = id;


        // refresh_data is true only when the job is not in jobsById.
        boolean refresh_data = false;
        // A cached job renders at once. The request below still runs, so skills, education and the
        // lists get filled.
        if (CvSession.getInstance().jobsById.containsKey(this.jobId)) {
            job = CvSession.getInstance().jobsById.get(this.jobId);
            renderJob();
        } else {
            refresh_data = true;
        }


        // The detail request runs in both cases, with refresh_data passed through.
        ApiRequests.getJobDetails(this, id, refresh_data);

        loadCvsIfNeeded();
        facebookShareButton = (ImageButton) findViewById(R.id.share_facebook);
        twitterShareButton = (ImageButton) findViewById(R.id.twitter_share);

        applyButton = findViewById(R.id.btn_applyjob);

        backToHomeButton.setOnClickListener(this);
        facebookShareButton.setOnClickListener(this);
        twitterShareButton.setOnClickListener(this);
        applyButton.setOnClickListener(this);
        backButton.setOnClickListener(this);


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the saved language each time the screen comes back to the foreground, and
        // fetches CVs if the list is still empty.
        applyLanguage();
        loadCvsIfNeeded();
    }
}
