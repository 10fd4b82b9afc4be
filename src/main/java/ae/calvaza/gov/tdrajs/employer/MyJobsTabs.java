/*
 * Lists the employer's jobs in an expandable list with two folders: their own jobs and jobs shared
 * with them. onCreate starts two GET requests, own jobs (tag 108) and shared only (tag 155), then
 * setupFolders builds the adapter over the live job lists. Each reply is parsed into the matching
 * list and the adapter is refreshed. Tapping a job opens JobDetail with its id. folderAdapter must
 * exist before any reply arrives, since every success calls notifyDataSetChanged on it.
 */
package ae.calvaza.gov.tdrajs.employer;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.employer.choice.JobSummary;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.network.ApiTask;
import ae.calvaza.gov.tdrajs.screens.Home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyJobsTabs extends AppCompatActivity implements RequestListener {

    List<String> folderNames;
    /**
     * Keyed by folder title; the values are the same list objects that parseJobs appends to, so
     * new jobs appear after a refresh.
     */
    HashMap<String, List<JobSummary>> jobsByFolder;
    List<JobSummary> myJobs = new ArrayList<JobSummary>();
    List<JobSummary> otherJobs = new ArrayList<JobSummary>();
    List<JobSummary> sharedJobs = new ArrayList<JobSummary>();
    ExpandableListView jobsListView;
    String selectedJobId;
    FolderAdapter folderAdapter ;

    private void loadMyJobs() {
        ApiTask myJobsTask = new ApiTask();
        myJobsTask.execute("/emp/job/myjobs/",108, this, "GET", null);
    }

    private void loadSharedJobs() {
        ApiTask sharedJobsTask = new ApiTask();
        // Progress is turned off for this second request; the my-jobs request keeps ApiTask's
        // default.
        sharedJobsTask.showProgress = false;
        sharedJobsTask.execute("/emp/job/myjobs/?shared_jobs_only=1",155, this, "GET", null);
    }

    /**
     * jobType 1 fills myJobs, 2 fills otherJobs, and any other value fills sharedJobs, e.g. 3 from
     * tag 155.
     */
    public void parseJobs(String response, int jobType) {

        JSONArray jobsArray = null;

        try {
            JSONObject baseObject = new JSONObject(response);
            jobsArray = baseObject.getJSONArray("jobs");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A missing, unparsable or empty "jobs" array leaves every list unchanged.
        if(jobsArray==null || jobsArray.length() <= 0 ) {
            return;
        }

        JSONObject jobObject;
        // parse json data
        for(int i=0;i< jobsArray.length();i++){
            // Each entry has its own try, so an entry missing any of the six fields is logged and
            // skipped while the rest still load.
            try{
                jobObject = jobsArray.getJSONObject(i);
                // Check Null String

                if(jobObject.getString("id") != null){
                    JobSummary job = new JobSummary(
                            jobObject.getString("id"),
                            jobObject.getString("title"),
                            jobObject.getString("applicantsCount"),
                            jobObject.getString("status"),
                            jobObject.getString("expiration"),
                            jobObject.getString("viewCount")
                    );
                    switch(jobType){
                        case 1:
                            myJobs.add(job);
                            break;
                        case 2:
                            otherJobs.add(job);
                            break;

                        default:
                            sharedJobs.add(job);
                            break;
                    }


                }
            } catch(JSONException ex){
                Log.d("mydebug","Employee:My Job error "+ex.getMessage());
            }
        }
    }

    // Setup Folders
    public void  setupFolders() {

        folderNames = new ArrayList<>();
        jobsByFolder = new HashMap<>();

        // Folder titles come from the Activity stored in CvSession.homeActivity, which must be set
        // before this screen opens.
        folderNames.add(CvSession.getInstance().homeActivity.getString(R.string.myJob_folder));
        folderNames.add(CvSession.getInstance().homeActivity.getString(R.string.sharedJob_folder));


        // Group 0 is myJobs and group 1 sharedJobs; otherJobs is not in any folder.
        jobsByFolder.put(folderNames.get(0), myJobs);
        jobsByFolder.put(folderNames.get(1), sharedJobs);


        folderAdapter = new FolderAdapter ( this, folderNames, jobsByFolder);
        jobsListView.setAdapter(folderAdapter);

        jobsListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View view, int group, int child, long l) {
                // Maps the tapped position back through folderNames; group 1, child 0 gives the
                // first shared job's id.
                selectedJobId = jobsByFolder.get(folderNames.get(group)).get(child).getId();
                Intent selectJobIntent = new Intent(getApplicationContext(), JobDetail.class);
                selectJobIntent.putExtra("job_id", selectedJobId);
                startActivity(selectJobIntent);
                return false;
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(io.github.inflationx.viewpump.ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onRequestFailed(int statusCode, int tag) {
        // Only tags 126 and 133 are logged; failures of the 108 and 155 job requests do nothing.
        switch(tag) {

            case 126:
                Log.d("key: ","Folder List Fail");
                break;

            case 133:
                Log.d("key: ","Folder view Fail ");
                break;
        }
    }

    @Override
    public void onRequestSucceeded(String response, int tag) {
        Log.d("key: ","Get Jobs List Successfully "+response);
        switch(tag) {
            case 108:
                // Load My Jobs
                parseJobs(response,1);
                break;

            case 155:

                parseJobs(response,3);
                break;

            // Opens CVList with the raw response and the "folder_list_view" tag.
            case 133:
                Log.d("key: ","Folder view Successfully "+response);
                Intent mylisting = new Intent(getApplicationContext(), CVList.class);
                mylisting.putExtra("json",response);
                mylisting.putExtra("tag","folder_list_view");
                startActivity(mylisting);
        }
        // The folders read the job lists live; this redraws them (and their counts) with the new jobs.
        folderAdapter.notifyDataSetChanged();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myjobs_tabs);

        jobsListView = (ExpandableListView)findViewById(R.id.lvExp);
        // Removes the divider drawable and leaves a 2-pixel gap between rows.
        jobsListView.setDivider(null);
        jobsListView.setDividerHeight(2);
        jobsListView.setGroupIndicator(null);
        loadMyJobs();
        loadSharedJobs();

        ImageView home = (ImageView) findViewById(R.id.home_back);
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent homeIntent = new Intent(MyJobsTabs.this, Home.class);
                // CLEAR_TOP reuses a Home already in the task; this screen then finishes.
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(homeIntent);
                finish();
            }
        });

        ImageView back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyJobsTabs.this.onBackPressed();
            }
        });

        jobsListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning false lets the list expand and collapse the group as usual.
                return false;
            }
        });

        // Runs after both requests start but within onCreate, so folderAdapter is in place for
        // their replies.
        setupFolders();
    }
}
