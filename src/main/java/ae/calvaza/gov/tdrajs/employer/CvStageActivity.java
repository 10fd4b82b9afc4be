/*
 * Lets the user move one CV to another application stage of a job. onCreate reads cvid and job_id,
 * binds the spinner and confirm button, and then calls loadStages. Its reply (tag 144) fills
 * stages and installs the adapter and selection listener. The listener copies the chosen stage's
 * id into stageId, and the confirm button posts the job, stage and CV ids with tag 143. The
 * adapter and listener index the same stages list, so spinner position i is stages entry i.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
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

public class CvStageActivity extends AppCompatActivity implements RequestListener {

    Spinner stageSpinner;
    Button confirmButton;
    /**
     * Set only by the spinner's selection listener. It stays null until a selection is reported
     * and is sent as it is by submitStage.
     */
    public String stageId;
    public String jobId;
    public String cvId;
    ImageView backHomeButton;
    /**
     * Filled by the 144 reply and read by StageAdapter and the selection listener.
     */
    List<StageEntry> stages = new ArrayList<CvStageActivity.StageEntry>();


    /**
     * The job id goes in the POST body under jb_id, and the reply is handled as tag 144.
     */
    public void loadStages() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("jb_id", jobId);

        ApiTask apiTask = new ApiTask();
        apiTask.execute("/emp/job/application-stages/", 144, this, "POST", params);
    }

    /**
     * Sends the current stageId, which is still null if no selection has been reported yet. The
     * reply is handled as tag 143.
     */
    public void submitStage() {
        Map<String, String> data = new HashMap<String, String>();
        data.put("jb_id", jobId);
        data.put("stage_id", stageId);
        data.put("cvid", cvId);
        ApiTask apiTask = new ApiTask();
        apiTask.execute("/emp/cv/update-stage/", 143, this, "POST", data);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Failures of both requests are ignored, so the spinner stays empty if the stages never load.
     */
    @Override
    public void onRequestFailed(int statusCode, int tag) {

    }

    @Override
    public void onRequestSucceeded(String json, int tag) {
        switch (tag) {
            case 144:
                try {
                    JSONObject jsonParam = new JSONObject(json);
                    JSONArray array = jsonParam.getJSONArray("application_stages");
                    // Each stage_id and stage_title pair is appended to stages in response order,
                    // and stages is not cleared first. Any exception keeps the entries already
                    // read.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject stage = array.getJSONObject(i);
                        String id = stage.getString("stage_id");
                        String title = stage.getString("stage_title");
                        stages.add(new StageEntry(id, title));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The adapter is installed even when parsing failed; in that case it shows only
                // the entries read, possibly none.
                StageAdapter stageListAdapter = new StageAdapter();

                stageSpinner.setAdapter(stageListAdapter);

                stageSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        // The position maps straight to stages because the adapter reads the same
                        // list. getItem returns null, so the id cannot come from the adapter.
                        stageId = stages.get(position).getId();

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                break;
            case 143:
                try {
                    // The raw reply goes to ErrorDialog.showResponse. Any exception it throws is
                    // printed, and the screen stays open.
                    new ErrorDialog(this).showResponse(json);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.update_cv_stage);
        // Both extras come from the caller, such as CvDetail's stage button, and are read without
        // checks.
        cvId = getIntent().getExtras().getString("cvid");
        jobId = getIntent().getExtras().getString("job_id");
        stageSpinner = (Spinner) findViewById(R.id.stages_list);
        confirmButton = (Button) findViewById(R.id.btn_ok);
        confirmButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                submitStage();
            }
        });
        backHomeButton=(ImageView)findViewById(R.id.backtoHomeBtn);
        backHomeButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View view) {
                // Goes to EmpHome, not the Home screen that CvDetail's back button opens.
                Intent intent=new Intent(getApplicationContext(),EmpHome.class);
                startActivity(intent);
            }
        });


        // loadStages runs last, so stageSpinner is already bound when the 144 reply is handled.
        loadStages();
    }

    /**
     * One stage from the 144 reply: its server id and the title shown in the spinner.
     */
    public class StageEntry {
        public String stageId;
        public String stageTitle;

        public StageEntry(String id, String title) {
            this.stageId = id;
            this.stageTitle = title;
        }

        public String getId() {
            return this.stageId;
        }

        public String getTitle() {
            return this.stageTitle;
        }
    }

    /**
     * Spinner adapter over the outer stages list. getCount follows the list's size, while getItem
     * returns null and getItemId returns 0, so callers must work from the position.
     */
    public class StageAdapter extends BaseAdapter {


        @Override
        public int getCount() {

            return stages.size();
        }


        @Override
        public Object getItem(int position) {
            return null;
        }


        @Override
        public long getItemId(int position) {
            return 0;
        }


        /**
         * Dropdown rows use the platform dropdown item layout, and the closed spinner in getView
         * uses simple_spinner_item. Both reuse convertView when one is given and put the stage
         * title in text1.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);
            }
            TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
            tv.setText(stages.get(position).getTitle());
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(android.R.layout.simple_spinner_item, null);
            }
            TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
            tv.setText(stages.get(position).getTitle());

            return convertView;
        }

    }
}
