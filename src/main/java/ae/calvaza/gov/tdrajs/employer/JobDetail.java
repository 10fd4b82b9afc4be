/*
 * Shows one job posting, found by the "job_id" string extra, and lets the employer activate it or
 * open its status board. loadJob draws a copy cached in CvSession.jobsById at once if there is
 * one, and asks ApiRequests.getJobDetails for the job either way. A tag-4 reply re-reads that
 * cache and redraws. Activation needs a Yes in a confirm dialog and then posts with tag 129. Views
 * must all be bound in onCreate before loadJob runs, because showJob writes to them.
 */
package ae.calvaza.gov.tdrajs.employer;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.model.JobPosting;
import ae.calvaza.gov.tdrajs.network.ApiRequests;
import ae.calvaza.gov.tdrajs.network.ApiTask;
import ae.calvaza.gov.tdrajs.network.ImageLoadTask;
import ae.calvaza.gov.tdrajs.screens.Home;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Map;

public class JobDetail extends AppCompatActivity implements RequestListener, View.OnClickListener {

    Button activateButton, statusButton;
    ImageView homeButton;
    private TextView jobTitleView, jobNumberView, descriptionHeading;
    private WebView descriptionWebView;
    private CircleImageView companyImage;

    private String jobId;
    private JobPosting job;

    /**
     * Both dialog buttons share this listener; only the positive (Yes) button starts activation,
     * and No just closes the dialog.
     */
    DialogInterface.OnClickListener activateConfirmListener =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == AlertDialog.BUTTON_POSITIVE) {
                        activateJob();

                    }
                }
            };

    private void loadJob(){
        // jobId must be a plain integer string; Integer.parseInt throws NumberFormatException
        // otherwise, e.g. for "JB42".
        int jobNumber = Integer.parseInt(jobId);
        // Passes false when a cached copy has just been drawn and true when nothing could be shown
        // yet.
        boolean mustReload = true;
        if(CvSession.getInstance().jobsById.containsKey(jobNumber)){
            job = CvSession.getInstance().jobsById.get(jobNumber);
            showJob();
            mustReload = false;
        }

        ApiRequests.getJobDetails(this, jobNumber, mustReload);
    }

    public void activateJob(){

        Map<String, String> params = new HashMap<>();
        params.put("job_id",jobId);

        ApiTask activateTask = new ApiTask();
        // The id goes both in the path and in the job_id field; jobId "42" gives
        // "/emp/job/activation/42/".
        String activateUrl = "/emp/job/activation/"+jobId+"/";
        activateTask.execute(activateUrl, 129, this, "POST", params);


    }

    public void showJob(){
        jobTitleView.setText(job.jobTitle);
        // The job number is shown with a "JB" prefix; jobID 42 is shown as "JB42".
        jobNumberView.setText("JB"+job.jobID);
        String pageStart = "<!DOCTYPE html><html><head></head><body style=\"text-align:left\">";
        String pageEnd = "</body>";
        // The trimmed description is wrapped in a minimal HTML body with left-aligned text, then
        // loaded as UTF-8 HTML with no base URL.
        String htmlDescription = pageStart + job.jobDescription.trim() + pageEnd;
        descriptionWebView.loadDataWithBaseURL(null, htmlDescription, "text/html", "utf-8", null);

        // load the Company Logo
        if(!"".equals(job.companyLogo)){
            new ImageLoadTask().execute(
                    job.companyLogo,
                    companyImage,
                    null,
                    4,
                    this);
        }

        // The description heading appears only once a job has been drawn.
        descriptionHeading.setVisibility(View.VISIBLE);

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(io.github.inflationx.viewpump.ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onRequestFailed(int statusCode, int tag) {

    }

    @Override
    public void onRequestSucceeded(String response, int tag) {
        // Tags: 129 is the activation reply, 4 the job-details reply, and 131 opens the status
        // listing with the raw JSON.
        switch(tag){
            case 129:
                Toast.makeText(getApplicationContext(), "Job is Activated", Toast.LENGTH_LONG).show();
                break;
            case 4:
                int jobNumber = Integer.parseInt(jobId);
                // The job is read again from CvSession.jobsById, not from response, and drawn only
                // if a job with a nonzero jobID is found; otherwise the screen stays as it was.
                if(CvSession.getInstance().jobsById.containsKey(jobNumber)){
                    job = CvSession.getInstance().jobsById.get(jobNumber);
                }
                if(job != null && job.jobID != 0){
                    showJob();
                }
                break;
            case 131:
                Intent jobstatus = new Intent(getApplicationContext(),StatusListing.class);
                jobstatus.putExtra("json",response);
                jobstatus.putExtra("job_id",jobId);
                startActivity(jobstatus);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emp_job_detail);

        // The launching intent must carry a "job_id" string extra; getExtras() returns null when
        // there are no extras at all.
        jobId = this.getIntent().getExtras().getString("job_id");
        activateButton = (Button) findViewById(R.id.btnActivate);
        homeButton  = (ImageView)findViewById(R.id.jobdetails_HomeBtn);

        jobTitleView              = (TextView)findViewById(R.id.jobTitle);
        jobNumberView             = (TextView)findViewById(R.id.jobRegionAndCompany);
        descriptionHeading        = (TextView)findViewById(R.id.description_heading);
        descriptionWebView        = (WebView)findViewById(R.id.jobDescription);
        companyImage              = (CircleImageView)findViewById(R.id.companyImageUrl);
        // The logo stays hidden until showJob has a logo URL to load.
        companyImage.setVisibility(View.GONE);
        statusButton = (Button)findViewById(R.id.btnStatus);

        activateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(JobDetail.this);
                alertBuilder.setMessage("Are you sure you want to activate the Job Post?");
                alertBuilder.setPositiveButton("Yes", activateConfirmListener);
                alertBuilder.setNegativeButton("No", activateConfirmListener);
                alertBuilder.show();

            }
        });

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent go_homeIntent = new Intent(getApplicationContext(), Home.class);
                // CLEAR_TOP reuses a Home already in the task and removes activities above it;
                // this screen finishes itself first.
                go_homeIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
                finish();
                startActivity(go_homeIntent );
            }
        });

        statusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent dragDropIntent = new Intent(getApplicationContext(),StatusListingDragDrop.class);
                dragDropIntent.putExtra("job_id",jobId);
                startActivity(dragDropIntent);

            }
        });

        // Runs last, after every view field is assigned, since a cached job is drawn straight
        // away.
        loadJob();
    }
}
