/*
 * Shows the applicant statuses of one job as a list and opens the CV list for the status the user
 * taps. onCreate parses the "statuses" array of the "json" extra into StatusItem rows, which
 * StatusListingAdapter draws. A tap stores the row index in the CvSession singleton, redraws so
 * that row is highlighted, and sends a GET for that status's CVs. The reply reaches
 * onRequestSucceeded, which passes it on to CVList. jobId is read in onCreate and is needed later
 * by both the request URL and the CVList intent.
 */
package ae.calvaza.gov.tdrajs.employer;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.network.ApiTask;
import ae.calvaza.gov.tdrajs.screens.Home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatusListing extends AppCompatActivity implements RequestListener {

    /**
     * Rows in the order of the JSON array; a tap position and an adapter position both index
     * straight into this list.
     */
    List<StatusItem> statuses = new ArrayList<StatusItem>();
    StatusListingAdapter adapter;
    ListView statusListView;
    Button backButton;
    ImageView homeButton;
    String jobId;
    String statusId;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Views inflated by this activity pass through ViewPump's inflation interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onRequestSucceeded(String responseString, int requestCode) {
        // 132 is the request code sent with the CV listing request below. Responses with any other
        // code are ignored.
        if (requestCode == 132) {
            Intent intent = new Intent(getApplicationContext(), CVList.class);
            // The response body goes on to CVList unparsed, together with the job id and a
            // "cv_listing" tag.
            intent.putExtra("json", responseString);
            intent.putExtra("job_id", jobId);
            intent.putExtra("tag", "cv_listing");
            startActivity(intent);
        }
    }

    /**
     * Failures are not reported, so a failed CV request leaves this screen as it was.
     */
    @Override
    public void onRequestFailed(int statusCode, int requestCode) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.status_listing);

        Bundle extras = getIntent().getExtras();
        String response = extras.getString("json");
        // jobId is stored in a field because the tap handler builds its URL from it after onCreate
        // has returned.
        jobId = getIntent().getExtras().getString("job_id");



        backButton = (Button) findViewById(R.id.Btnback);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        homeButton = (ImageView) findViewById(R.id.HomeBtn);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), Home.class);
                // CLEAR_TOP brings back an existing Home and drops the activities above it; this
                // screen is also finished explicitly.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                finish();
                startActivity(i);
            }
        });

        JSONObject obj = null;
        JSONArray jArray = null;
        // A JSONException, such as a missing key in one row, is only printed; rows added before
        // the failing one stay, so the list can be partial or empty.
        try {
            obj = new JSONObject(response);

            jArray = obj.getJSONArray("statuses");

            for (int i = 0; i < jArray.length(); i++) {
                JSONObject item = jArray.getJSONObject(i);
                String id = item.getString("id");
                String title = item.getString("status_title");
                String count = item.getString("count");

                statuses.add(new StatusItem(id, title, count));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        statusListView = (ListView) findViewById(R.id.JobStatuslistview);
        adapter = new StatusListingAdapter();
        statusListView.setAdapter(adapter);

        statusListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int pos, long id) {

                // The index is kept in the CvSession singleton, not in this activity, and getView
                // reads it from there to choose the highlighted row.
                CvSession.getInstance().selectedStageIndex = pos;

                adapter.notifyDataSetChanged();

                statusId = statuses.get(pos).getId();
                // Fetches page 0 (the first) of the CVs for the tapped status. The reply comes back through
                // onRequestSucceeded with code 132.
                new ApiTask().execute("/emp/job/applicants/cvs/listing/?jb_id=" + jobId + "&status_id=" + statusId + "&page=0", 132, StatusListing.this, "GET", null);

            }
        });
    }


    /**
     * Draws the outer statuses list. getItem and getItemId return placeholders, so callers look
     * rows up in statuses by position.
     */
    public class StatusListingAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return statuses.size();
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

            // A recycled view keeps the look of the row it showed before. For that reason every
            // widget below is set on each call, including the reset to the unselected look.
            View view = convertView;

            if (view == null) {
                LayoutInflater vi;
                vi = getLayoutInflater();
                // The English row layout is used when CvSession.isEnglish() is true and the Arabic
                // one otherwise.
                view = vi.inflate(CvSession.getInstance().isEnglish() ? R.layout.status_list_item : R.layout.ar_status_list_item, null);
            }
            TextView t = (TextView) view.findViewById(R.id.status_title);
            t.setText(statuses.get(position).getTitle());

            TextView c = (TextView) view.findViewById(R.id.status_count);
            c.setText(getResources().getString(R.string.status_count)+ ": " + statuses.get(position).getCount());

            ImageView checkedView = (ImageView) view.findViewById(R.id.list_left_side);
            checkedView.setVisibility(View.INVISIBLE);

            final ImageView rowArrow = (ImageView) view.findViewById(R.id.disclosure);
            rowArrow.setImageResource(CvSession.getInstance().language.equals("en")?R.drawable.modon_list_arrow:R.drawable.modon_list_arrow_arabic);
            rowArrow.setBackgroundColor(Color.WHITE);

            // Only the row at selectedStageIndex gets the hover arrow, the theme background and
            // the visible marker. For example, after a tap on row 2, rows 0 and 1 keep the
            // defaults set above.
            if (position == CvSession.getInstance().selectedStageIndex) {
                rowArrow.setImageResource(CvSession.getInstance().language.equals("en")?R.drawable.modon_list_hover:R.drawable.modon_list_hover_arabic);
                // The theme colour is read through the Home activity held in CvSession.
                rowArrow.setBackgroundColor(CvSession.getInstance().homeActivity.getResources().getColor(R.color.modon_theme_color));
                checkedView.setVisibility(View.VISIBLE);
            }

            return view;
        }

    }

    /**
     * One parsed status row. All three values stay strings exactly as the server sent them.
     */
    public class StatusItem {
        private String title;
        private String id;
        private String count;

        public StatusItem(String id, String title, String count) {
            this.id = id;
            this.title = title;
            this.count = count;
        }

        public String getCount() {
            return count;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }
    }


}
