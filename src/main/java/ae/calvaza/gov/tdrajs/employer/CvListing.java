/*
 * Fetches the first page of CVs for one job and application status, then hands the reply to
 * CVList. onCreate reads job_id and status_id, shows them in a toast, and calls loadListing. The
 * GET reply arrives in onRequestSucceeded as tag 132. A failed request shows nothing.
 */
package ae.calvaza.gov.tdrajs.employer;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.network.ApiTask;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class CvListing extends AppCompatActivity implements RequestListener{
    String jobId;
    String statusId;

    private void loadListing()
    {
        ApiTask apiTask = new ApiTask();
        // Only page 0, the first, is requested. jobId and statusId are concatenated as they are, without
        // encoding.
        apiTask.execute("/emp/job/applicants/cvs/listing/?jb_id="+jobId+"&status_id="+statusId+"&page=0", 132, this, "GET", null);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onRequestFailed(int statusCode, int tag) {

    }

    @Override
    public void onRequestSucceeded(String json, int tag) {
        // Only tag 132 opens the list. The JSON is passed whole, unparsed, as the json extra.
        if(tag == 132)
        {
            //open the list
            Intent intent = new Intent(getApplicationContext(), CVList.class);
            intent.putExtra("json",json);
            intent.putExtra("tag","cv_listing");
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cv_listing);
        // Both extras are read without checks. A missing value is concatenated into the query
        // string as "null".
        jobId = getIntent().getExtras().getString("job_id");
        statusId = getIntent().getExtras().getString("status_id");

        Toast.makeText(getApplicationContext(),jobId +"     "+ statusId, Toast.LENGTH_LONG ).show();

        loadListing();
    }
}
