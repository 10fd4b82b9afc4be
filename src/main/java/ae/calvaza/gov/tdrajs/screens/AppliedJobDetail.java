/*
 * Displays one applied job from the session's cached list and lets the user withdraw the
 * application. setupViews picks the English or Arabic layout and finds the job by the appliedJobId
 * extra. It then fills the views, and it runs in onCreate and again on each configuration change.
 * The withdraw button carries the job id as its tag, and unapplyJob sends that id. The success
 * reply removes the job from the session list, saves the list and closes the screen.
 */
package ae.calvaza.gov.tdrajs.screens;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.model.JobPosting;
import ae.calvaza.gov.tdrajs.network.ApiTask;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Shows one applied job taken from the cached list in CvSession and lets the user withdraw it. The
 * reply to the withdraw request comes back through onRequestSucceeded with tag 22.
 */
public class AppliedJobDetail extends AppCompatActivity implements RequestListener {

    /**
     * Holds the shown job's id as its tag, which is set only when the job was found. Both the
     * click handler and the success reply read it.
     */
    ImageButton unapplyButton;
    /**
     * Stays null until setupViews finds a match, and it is not reset before a later search.
     */
    JobPosting job;
    int appliedJobId;
    TextView title;
    TextView regionCompany;
    TextView appliedOnDate;
    TextView jobAppliedOnText;
    TextView jobPostedOnText;
    TextView jobStatusText;
    TextView postedDateText;
    TextView otherAppCountText;
    TextView viewedAppText;
    TextView isAppViewedText;
    ImageView progressImage;

    /**
     * Looks up every view, sets every listener and fills the text again from a newly set layout,
     * so all of it must run each time the layout is replaced.
     */
    private void setupViews () {
        // The title bar is removed in onCreate, because a window feature can only be requested
        // before content is set, and this runs again after it is.
        if(!CvSession.getInstance().isEnglish()) setContentView(R.layout.ar_job_application_detail); else setContentView(R.layout.job_application_detail);

        // For detail window cancel button
        ImageView button = (ImageView) findViewById(R.id.reg_btnCancel);
        // Goes back to Home. CLEAR_TOP reuses a Home already in the task and closes the screens
        // above it, and finish closes this one in any case.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Home.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        // Becomes 0 when the intent has no such extra.
        appliedJobId = getIntent().getIntExtra("appliedJobId", 0);
        jobAppliedOnText = (TextView) findViewById(R.id.jobAppliedOnText);
        jobAppliedOnText.setText(getString(R.string.appliedOn));

        jobStatusText = (TextView) findViewById(R.id.jobStatusText);
        jobStatusText.setTypeface(null, Typeface.BOLD);
        jobStatusText.setText(getString(R.string.status));

        jobPostedOnText = (TextView) findViewById(R.id.jobPostedOnText);
        jobPostedOnText.setText(getString(R.string.postedOn));

        title = (TextView) findViewById(R.id.jobTitle);
        regionCompany = (TextView) findViewById(R.id.jobRegionAndCompany);
        postedDateText = (TextView) findViewById(R.id.job_posted_date);
        appliedOnDate = (TextView) findViewById(R.id.job_applied_date);
        otherAppCountText = (TextView) findViewById(R.id.job_other_app_count);
        viewedAppText = (TextView) findViewById(R.id.job_viewed_app);
        isAppViewedText = (TextView) findViewById(R.id.job_is_app_viewed);
        progressImage = (ImageView) findViewById(R.id.job_cv_rel_prog);


        unapplyButton = findViewById(R.id.btnUnApply);
        // The job id is read from the button's tag rather than from job, so a click works only
        // once the tag has been set below.
        unapplyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ImageButton deleteBtn = (ImageButton) v;
                Object tag = deleteBtn.getTag();

                unapplyJob((Integer) tag);
            }
        });

        // The loop has no break, so if the list holds the id twice the last entry wins. With no
        // match, job keeps whatever value it had before.
        for (int i = 0; i < CvSession.getInstance().appliedJobs.size(); i++) {
            if(CvSession.getInstance().appliedJobs.get(i).jobID == appliedJobId) {
                job = CvSession.getInstance().appliedJobs.get(i);
            }
        }

        if (job != null) {
            title.setText(job.jobTitle);
            regionCompany.setText(job.companyName + " - " + job.region);
            appliedOnDate.setText(job.appliedDate);
            postedDateText.setText(job.postedOnDate);

            int appCount = job.otherApplicationsCount;
            // A negative count leaves the layout's own text unchanged.
            if(appCount >= 0)
                otherAppCountText.setText(Integer.toString(appCount));

            int viewedApps = job.viewedApplications;
            if(viewedApps >= 0)
                viewedAppText.setText(Integer.toString(viewedApps));

            // Only one of the icon and the text is shown: the icon when the application was
            // viewed, otherwise the text.
            if(job.isMyApplicationViewed){
                isAppViewedText.setText("");
                isAppViewedText.setVisibility(View.GONE);
                findViewById(R.id.job_is_app_viewed_img).setVisibility(View.VISIBLE);

            }else{
                findViewById(R.id.job_is_app_viewed_img).setVisibility(View.GONE);
                isAppViewedText.setVisibility(View.VISIBLE);
                isAppViewedText.setText("Not Yet");
            }
            int relevance = job.cvRelevance;
            // See progressDrawable for how relevance maps to an image.
            progressImage.setImageResource(progressDrawable(relevance));

            unapplyButton.setTag(job.jobID);

        }
    }



    /**
     * Maps relevance 1 to 5 onto the image with the same number. Any other value, such as 0, a
     * negative value or anything above 5, falls back to progress_0. For example, 3 gives
     * progress_3 and 7 gives progress_0.
     */
    private int progressDrawable(int progress) {
        int drawable = R.drawable.progress_0;
        switch(progress) {
            case 1:
                drawable = R.drawable.progress_1;
                break;
            case 2:
                drawable = R.drawable.progress_2;
                break;
            case 3:
                drawable = R.drawable.progress_3;
                break;
            case 4:
                drawable = R.drawable.progress_4;
                break;
            case 5:
                drawable = R.drawable.progress_5;
                break;
        }
        return drawable;
    }


    /**
     * The request runs asynchronously, and 22 routes its reply to onRequestSucceeded. For example,
     * jobID 42 becomes "/job/unapply/?jobid=42".
     */
    public void unapplyJob(int jobID){
        ApiTask task = new ApiTask();
        String uri = "/job/unapply/?jobid=$job_id";
        uri = uri.replace("$job_id", String.valueOf(jobID));
        task.execute(uri, 22, this, "GET", null);
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so that views inflated here pass through its
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * A failed withdraw does nothing, so the job stays in the list and the screen stays open.
     */
    @Override
    public void onRequestFailed(int statusCode, int requestCode) {

    }

    @Override public void onRequestSucceeded(String items, int tag) {

        switch (tag) {

            case 22:
                // With a null or empty list nothing is removed and the screen stays open.
                if (CvSession.getInstance().appliedJobs != null
                        && CvSession.getInstance().appliedJobs.size() > 0) {
                    // Remove the unapplied job from the local list
                    for (JobPosting job : CvSession.getInstance().appliedJobs) {
                        // The job is matched by the tag set in setupViews. The loop breaks right
                        // after remove, so the for-each iterator is never advanced over the
                        // changed list, and the list is saved only when a match was removed.
                        if (job.jobID == (int)unapplyButton.getTag()) {
                            CvSession.getInstance().appliedJobs.remove(job);
                            CvSession.getInstance().saveToFile(this, 7);
                            break;
                        }
                    }

                    finish();
                    return;
                }
                break;
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // setContentView inside setupViews replaces the layout, so the lookup, text, tags and
        // listeners are all rebuilt for the new configuration.
        setupViews();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // To remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setupViews();
    }

    @Override protected void onStart() {
        super.onStart();

    }


}
