/*
 * Moves a CV, given by the "cvid" extra, into one of the employer's jobs. onCreate requests the
 * job list (GET, tag 142). The reply is parsed into JobItem entries and shown in a spinner whose
 * selection sets the jobId field. OK posts cvid and jb_id with tag 141, and the server's reply is
 * shown in an ErrorDialog. Nothing is sent until a job has been selected.
 */
package ae.calvaza.gov.tdrajs.employer;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.network.ApiTask;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoveCvActivity extends AppCompatActivity implements RequestListener{

    /**
     * cvId comes from the intent; jobId is written only by the spinner's selection listener.
     */
    public String cvId, jobId;
    Spinner jobsSpinner;
    Button okButton;
    /**
     * Entries are appended for each tag-142 reply and never cleared; the adapter reads this list
     * by position.
     */
    List<JobItem> jobs = new ArrayList<JobItem>();
    ImageView backButton;

    /**
     * jobId stays null until the spinner reports a selection, so OK sends nothing before the list
     * arrives or when the employer has no jobs.
     */
    public void moveCv(){

        Map<String, String> params = new HashMap<>();
        params.put("cvid",cvId);
        // Server field names: "cvid" carries the CV id and "jb_id" the chosen job id.
        params.put("jb_id",jobId);


        ApiTask moveCvTask = new ApiTask();
        moveCvTask.execute("/emp/cv/move-to-job", 141, this, "POST", params);
    }

    public void loadJobs(){
        ApiTask getJobsTask = new ApiTask();
        getJobsTask.execute("/emp/job/get-jobs-list/", 142, this, "GET", null);
    }


    /**
     * Reads jobs live by position; getItem returns null and getItemId 0, so the selection listener
     * looks jobs up in the list itself.
     */
    public class JobsAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return jobs.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Reuses convertView when given, otherwise inflates the platform spinner row, whose
            // TextView is android.R.id.text1.
            if(v == null){
                LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(android.R.layout.simple_spinner_item,null);
            }

            TextView text1 = (TextView) v.findViewById(android.R.id.text1);
            text1.setText(jobs.get(position).getTitle());
            return v;
        }
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if(v == null){
                LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
                // Drop-down rows use the platform drop-down layout but show the same job title.
                v = inflater.inflate(android.R.layout.simple_spinner_dropdown_item,null);
            }

            TextView text1 = (TextView) v.findViewById(android.R.id.text1);
            text1.setText(jobs.get(position).getTitle());
            return v;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onRequestFailed(int statusCode, int tag) {

    }

    @Override
    public void onRequestSucceeded(String response, int tag) {
        switch(tag){
            case 141:
                ErrorDialog mAlert = new ErrorDialog(MoveCvActivity.this);
                mAlert.showMessage(response);
            break;

            case 142:
                try {
                    String jobTitle="";
                    // This local jobId exists only inside the try block and shadows the field; the
                    // parse loop never touches the field.
                    String jobId="";
                    JSONObject parentObject = new JSONObject(response);
                    JSONArray jobsArray = parentObject.getJSONArray("jobs");
                    JSONObject jobObject;

                    // Each entry needs string "id" and "title"; a missing key throws, the loop
                    // stops there, and entries already added stay.
                    for(int i=0;i<jobsArray.length();i++){
                        jobObject = jobsArray.getJSONObject(i);
                        jobId = jobObject.getString("id");
                        jobTitle = jobObject.getString("title");
                        jobs.add(new JobItem(jobId,jobTitle));
                    }

                }catch(Exception ex){
                    ex.printStackTrace();
                }
                    // The adapter is set even after a parse error, so the spinner may show a
                    // partial or empty list.
                    JobsAdapter adapter = new JobsAdapter();
                    jobsSpinner.setAdapter(adapter);
                    jobsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Outside the try block this jobId is the activity field, so a
                            // selection arms the OK button.
                            jobId = jobs.get(position).getId();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.move_cv_activity);

        // The launching intent must carry a "cvid" string extra.
        cvId = this.getIntent().getExtras().getString("cvid");
        jobsSpinner = (Spinner)findViewById(R.id.jobs_list);
        okButton = (Button)findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null until a job is selected, so taps before the list loads or with no jobs send
                // nothing.
                if (jobId != null) {
                    moveCv();
                }
            }
        });

        backButton = (ImageView)findViewById(R.id.backtoHomeBtn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts EmpHome without finishing this screen.
                Intent go_home =new Intent(getApplicationContext(),EmpHome.class);
                startActivity(go_home);
            }
        });

        loadJobs();
    }

    /**
     * One spinner entry, holding the id and title strings read from the jobs JSON.
     */
    public class JobItem{
        public String id;
        public String title;

        public JobItem(String id, String title) {
            this.id = id;
            this.title = title;
        }
        public String getId(){
            return this.id;
        }
        public String getTitle(){
            return this.title;
        }

    }
}
