/*
 * Shows a paged list of job postings fetched from the server, either a keyword search (request
 * code 2, the default) or the list opened with code 1. onCreate reads the intent extras, builds
 * the search URL for code 2 and starts an ApiTask, whose reply comes back through
 * onRequestSucceeded or onRequestFailed. A successful reply appends postings to the jobs list, may
 * record the search once in the session, and then either shows the list with a load-more footer or
 * swaps in the empty view. The footer tap and onNearEnd call loadMoreJobs, which moves page
 * forward; a failure moves it back.
 */
package ae.calvaza.gov.tdrajs.screens;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.adapter.JobListAdapter;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.model.JobPosting;
import ae.calvaza.gov.tdrajs.model.SearchAlert;
import ae.calvaza.gov.tdrajs.network.ApiTask;
import ae.calvaza.gov.tdrajs.util.ArabicTextShaper;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobsList extends AppCompatActivity implements OnClickListener, JobListAdapter.LoadMoreListener, RequestListener
{
    /**
     * Grows across pages and is never cleared here; the adapter and, for code 1, the session hold
     * this same list object.
     */
    public ArrayList<JobPosting> jobs = new ArrayList<JobPosting>();
    JobListAdapter adapter;
    private ListView listView;
    View footerView;
    View emptyView;
    /**
     * Set from the "logRecent" extra; when false, the search is never added to the session's
     * recent searches.
     */
    private boolean logRecent = true;
    private String searchKey = "";
    private String region = "";
    private String requestUrl = "";
    /**
     * Stays null here and is passed to every ApiTask call as the last argument.
     */
    private String requestParams = null;
    private String httpMethod = "";
    /**
     * Read from the "request_code" extra and fixed after onCreate; it picks the URL building, the
     * near-end paging and the list that row taps read from.
     */
    public int requestCode = 0;
    /**
     * One-based page number; loadMoreJobs adds one before requesting and a failure subtracts one.
     */
    public int page = 1;
    /**
     * Compared with jobs.size() after each page to decide whether the load-more footer is shown.
     */
    public int totalResults = 0;
    TextView resultCountView;
    /**
     * Keeps each page's success from adding the same search to recent searches again.
     */
    boolean searchRecorded = false;

    /**
     * Builds the next-page URL, e.g. key=java&region=AE&page=3&per_page=10. It shows the footer
     * spinner, which makes further footer taps return early until the response or failure hides
     * it.
     */
    private void loadMoreJobs() {
        page += 1;

        requestUrl = "/jobs/search";
        // The key is URL-encoded with the platform default charset; region is appended as given.
        requestUrl += "?key=" + URLEncoder.encode(searchKey);
        requestUrl += "&region=" + region;
        requestUrl += "&page=" + page;
        requestUrl += "&per_page=" + "10";

        ApiTask apiTask = new ApiTask();
        apiTask.showProgress = false;
        // Request code 2 sends the reply into the shared branch of onRequestSucceeded, which
        // appends to jobs.
        apiTask.execute(requestUrl, 2, this, "GET", requestParams);
        ((ProgressBar) footerView.findViewById(R.id.progressMoreJobs)).setVisibility(View.VISIBLE);
    }

    @Override
    public void onNearEnd() {
        // Only searches page automatically near the end of the list.
        if (requestCode == 2) {
            loadMoreJobs();
        }
    }

    /**
     * Hides the footer spinner, which re-enables the tap-to-load handler for another try, and
     * steps the page back so that the try asks for the page that failed.
     */
    @Override
    public void onRequestFailed(int statusCode, int requestCode) {
        page -= 1;
        ((ProgressBar) footerView.findViewById(R.id.progressMoreJobs)).setVisibility(View.INVISIBLE);
    }

    /**
     * Request code 2 (search) and 1 (recommended jobs from a push) responses are handled alike.
     * The list, the footer and the empty view are all updated from here.
     */
    @Override
    public void onRequestSucceeded(String response, int requestCode) {
        if (requestCode == 2 || requestCode == 1) {
            if (response != null && response != "") {
                try {
                    JSONObject jObj = new JSONObject(response);

                    // process the total results
                    if (!jObj.isNull("searchCount")) {
                        // When searchCount is missing or null, the previous total is kept, which
                        // starts at 0.
                        totalResults = jObj.getInt("searchCount");
                    }
                    // For example, a count of 25 shows "25 " followed by the job_results_found
                    // string.
                    resultCountView.setText("" + totalResults + " " + getString(R.string.job_results_found));

                    // parse the individual items
                    JSONArray jsonArray = null;
                    // getJSONArray throws JSONException when jobPosts is missing, so the catch
                    // below skips the rest of the parsing, including the recent-search record.
                    if (jObj.getJSONArray("jobPosts") != null) {
                        jsonArray = jObj.getJSONArray("jobPosts");
                        JSONObject jobJSON;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jobJSON = jsonArray.getJSONObject(i);
                            // Empty objects in the array are skipped, so jobs.size() can end below
                            // the number of array entries.
                            if (jobJSON.length() > 0) {
                                jobs.add(new JobPosting(jobJSON));
                            }
                        }
                    }
                    // Recommended jobs are kept in the session, where the row tap looks them up.
                    if (requestCode == 1) {
                        // The session gets the same list reference, so postings appended from
                        // later pages show there too.
                        CvSession.getInstance().searchResults = jobs;
                    }
                    // log the search
                    if (logRecent && !searchKey.equals("") && !searchRecorded) {
                        SearchAlert searchAlert = new SearchAlert();
                        searchAlert.searchKey = searchKey;
                        searchAlert.region = region;
                        searchAlert.totalResults = totalResults;

                        CvSession.getInstance().recentSearches.add(searchAlert);
                        searchRecorded = true;
                    }
                } catch (final JSONException e) {

                }
            }
            System.out.println("jobsList size " + jobs.size());
            // Runs even when parsing failed, so a bad first reply with no jobs still leads to the
            // empty view.
            if (jobs != null && jobs.size() != 0) {
                // Removing first keeps the footer from being added a second time when another page
                // arrives.
                listView.removeFooterView(footerView);

                // For example, 10 loaded of 25 keeps the footer; at 25 of 25 it stays removed.
                if (jobs.size() < totalResults) {
                    // isSelectable false keeps the footer from acting as a list row; only its text
                    // view takes taps.
                    listView.addFooterView(footerView, null, false);
                    TextView tv = (TextView) footerView.findViewById(R.id.footerTextView);
                    ((ProgressBar) footerView.findViewById(R.id.progressMoreJobs)).setVisibility(View.INVISIBLE);
                    tv.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            // A visible spinner means a page request is still running, so a second
                            // tap would request the same page again.
                            if (footerView.findViewById(R.id.progressMoreJobs).getVisibility() == View.VISIBLE) {
                                return;
                            }
                            loadMoreJobs();
                        }
                    });
                }
                // The first page creates the adapter over the shared jobs list; later pages tell
                // the adapter, which already holds that list, that rows were added.
                if (page <= 1) {
                    adapter = new JobListAdapter(this, android.R.layout.simple_list_item_1, jobs);
                    listView.setAdapter(adapter);
                }
                else {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                // Replaces the whole layout, so the title and list are gone and the empty view's
                // own back button is wired below.
                setContentView(emptyView);
                TextView messageView = (TextView) this.emptyView.findViewById(R.id.diplayMessage);
                ImageView backButton = (ImageView) this.emptyView.findViewById(R.id.btnBack);
                backButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        onBackPressed();
                    }

                });
                messageView.setText(ArabicTextShaper.shapeArabic(this.getString(R.string.msg_noJobToDisplay)));
            }
        }
    }

    /**
     * The view tag holds the row position. Request code 1 looks the ID up in the session's
     * searchResults instead of jobs.
     */
    @Override
    public void onClick(View v) {
        /** Get the selected job */
        int position = (Integer) v.getTag();

        // The selected position is stored in the session before the adapter is told to redraw its
        // rows.
        CvSession.getInstance().selectedJobIndex = position;
        adapter.notifyDataSetChanged();

        Intent intent = new Intent(this, JobDetail.class);
        // The tag is read a second time for the lookup; JobDetail receives the posting's jobID
        // under "JobId".
        intent.putExtra("JobId", ((requestCode == 1)?CvSession.getInstance().searchResults : jobs).get((Integer) v.getTag()).jobID);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // With no extra, the screen acts as a search with code 2.
        requestCode = intent.getIntExtra("request_code", 2);

        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.jobs_list);
        // Footer and empty views are inflated once here and reused by every reply.
        footerView = View.inflate(this, R.layout.footer_layout, null);
        emptyView = View.inflate(this, R.layout.empty_layout, null);
        /** Initialize the textview - result count */
        resultCountView = (TextView) findViewById(R.id.title);

        ImageView back = (ImageView) this.findViewById(R.id.btnBack);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });
        listView = (ListView) findViewById(R.id.listview);

        ApiTask apiTask = new ApiTask();
        // A missing HTTP_METHOD extra leaves httpMethod null, and that value is passed to ApiTask.
        httpMethod = intent.getStringExtra("HTTP_METHOD");
        if (requestCode == 2) {
            if (intent.hasExtra("searchKey")) {
                searchKey = intent.getStringExtra("searchKey");
            }
            if (intent.hasExtra("regionIso")) {
                region = intent.getStringExtra("regionIso");
            }
            if (intent.hasExtra("page")) {
                // A page extra sets the starting page; without it the first request asks for page
                // 1.
                page = intent.getIntExtra("page", 1);
            }
            if (intent.hasExtra("logRecent")) {
                logRecent = intent.getBooleanExtra("logRecent", true);
            }
            requestUrl = "/jobs/search";
            requestUrl += "?key=" + URLEncoder.encode(searchKey);
            requestUrl += "&region=" + region;
            requestUrl += "&page=" + page;
            requestUrl += "&per_page=" + "10";
        }
        System.out.println("JOBLIST : request_url " + requestUrl);
        // For any code other than 2, requestUrl is still empty when it is passed here.
        apiTask.execute(requestUrl, requestCode, this, httpMethod, requestParams);
    }



    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onResume() {
        super.onResume();

        if (this.jobs != null && this.jobs.size() == 0) {

        }
    }
}
