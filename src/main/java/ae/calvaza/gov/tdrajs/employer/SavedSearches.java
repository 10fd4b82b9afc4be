/*
 * Lists an employer's saved searches and opens the matching CV list when one is tapped. onCreate
 * sets the layout, wires the back and home buttons, inflates a spare no-results view, then calls
 * loadSavedSearches, which posts request code 130 with this activity as listener.
 * onRequestSucceeded parses the reply into savedSearches and then either swaps in the no-results
 * view or binds SavedSearchAdapter to the list. The selected row index lives in CvSession rather
 * than here, so the adapter's highlight and the click handler meet through that shared session
 * value.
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

public class SavedSearches extends AppCompatActivity implements RequestListener {

    ImageView backButton,homeButton;
    /**
     * Filled only by onRequestSucceeded; the adapter reads it directly, so getCount and getView
     * see whatever has been appended so far.
     */
    List<SavedSearch> savedSearches = new ArrayList<SavedSearch>();
    ListView listView;
    SavedSearchAdapter searchAdapter;
    /**
     * Agent id of the last tapped search, set just before it is passed to CvsListNew.
     */
    String agentId;
    /**
     * Inflated in onCreate but not attached; it becomes the whole content view only when the reply
     * yields no searches.
     */
    View noResultsView;

    /**
     * Holder for one entry of the saved_searches array, with the four strings copied from
     * agent_id, title, frequency and last_run.
     */
    public class SavedSearch {

        private String agentId;
        private String title;
        private String frequency;
        private String lastRun;

        public SavedSearch(String agentId, String title, String frequency, String lastRun) {
            this.agentId = agentId;
            this.title = title;
            this.frequency = frequency;
            this.lastRun = lastRun;
        }

        public String getAgentId() {
            return agentId;
        }

        public String getTitle() {
            return title;
        }

        public String getFrequency() {
            return frequency;
        }

        public String getLastRun() {
            return lastRun;
        }
    }

    /**
     * Adapter over the outer savedSearches list; getView reads entries by position itself instead
     * of going through getItem.
     */
    public class SavedSearchAdapter extends BaseAdapter {
        public SavedSearchAdapter() {
            super();
        }

        @Override
        public int getCount() {
            return savedSearches.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled row is reused as is; only a null view is inflated, choosing the English
            // or Arabic row layout from CvSession.language.
            View returnView  = view;
            if(view == null) {
                LayoutInflater inflator=getLayoutInflater();
                returnView  =  inflator.inflate(CvSession.getInstance().language.equals("en")? R.layout.save_searches_list_item : R.layout.ar_save_searches_list_item,null);
            }
            TextView agentTitle=(TextView)returnView.findViewById(R.id.agentTitle);
            // Each label is the localized caption, a colon and the value, e.g. a title of Sales
            // shows as the agent_title string followed by ': Sales'.
            agentTitle.setText(getResources().getString(R.string.agent_title)+": "+ savedSearches.get(i).getTitle());
            TextView frequency=(TextView)returnView.findViewById(R.id.frequency);
            frequency.setText(getResources().getString(R.string.frquency)+": "+ savedSearches.get(i).getFrequency());
            TextView lastRun=(TextView)returnView.findViewById(R.id.last_run);
            lastRun.setText(getResources().getString(R.string.last_run)+": "+ savedSearches.get(i).getLastRun());

            // Every row is first reset to the plain look (hidden left marker, arrow icon, white
            // background), because a recycled view may still carry the highlight from another
            // position.
            ImageView leftSide=(ImageView)returnView.findViewById(R.id.list_left_side);
            leftSide.setVisibility(View.INVISIBLE);

            ImageView img=(ImageView)returnView.findViewById(R.id.disclosure);
            img.setImageResource(CvSession.getInstance().language.equals("en")?R.drawable.modon_list_arrow: R.drawable.modon_list_arrow_arabic);
            img.setBackgroundColor(Color.WHITE);

            // Only the row whose index equals the session's selected index gets the hover icon,
            // the theme colour from the home activity's resources and the visible left marker.
            if(i == CvSession.getInstance().selectedSavedSearchIndex) {
                img.setImageResource(CvSession.getInstance().language.equals("en")?R.drawable.modon_list_hover: R.drawable.modon_list_hover_arabic);
                img.setBackgroundColor(CvSession.getInstance().homeActivity.getResources().getColor(R.color.modon_theme_color));
                leftSide.setVisibility(View.VISIBLE);
            }

            return returnView;
        }
    }

    /**
     * Starts the list request asynchronously; the reply comes back through onRequestSucceeded with
     * code 130, which must match the check there.
     */
    private void loadSavedSearches() {
        ApiTask searchListTask = new ApiTask();
        String url = "/emp/saved-search/list/";
        // ApiTask params, in order: path, the request code onRequestSucceeded checks, the listener,
        // the HTTP method, and the body (none here).
        Object[] taskParams = new Object[5];
        taskParams[0] = url;
        taskParams[1] = 130;
        taskParams[2] = this;
        taskParams[3] = "POST";
        taskParams[4] = null;
        searchListTask.execute(taskParams);
    }

    /**
     * Wraps the base context with ViewPump so views inflated by this activity pass through its
     * interceptors.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * A failed request changes nothing, so the screen keeps the layout set in onCreate and no
     * adapter is attached.
     */
    @Override
    public void onRequestFailed(int statusCode, int requestCode) {
        return;
    }

    /**
     * Ignores any code but 130. Entries are appended one by one, so if a later entry lacks a key
     * the JSONException stops the loop, while the entries before it stay and are still shown
     * below.
     */
    @Override
    public void onRequestSucceeded(String json, int code) {
        if (code == 130) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                JSONArray jsonArray = jsonObject.getJSONArray("saved_searches");

                for(int i =0; i< jsonArray.length(); i++) {
                    JSONObject searchObject = jsonArray.getJSONObject(i);
                    String agentId = searchObject.getString("agent_id");
                    String title = searchObject.getString("title");
                    String frequency = searchObject.getString("frequency");
                    String lastRun = searchObject.getString("last_run");
                    savedSearches.add(new SavedSearch(agentId, title, frequency, lastRun));
                }



            } catch (JSONException e) {
                e.printStackTrace();
            }
            // With nothing parsed, the no-results view replaces the whole content, so its own back
            // button has to be wired here; the list layout's buttons are no longer on screen.
            if (this.savedSearches == null || this.savedSearches.size() == 0) {
                setContentView(noResultsView);
                TextView messageDisplay = (TextView) noResultsView.findViewById(R.id.diplayMessage);

                TextView jobDetailTitle = (TextView) noResultsView.findViewById(R.id.job_detail_title);
                ImageView backButtonNoResults = (ImageView) noResultsView.findViewById(R.id.back);
                backButtonNoResults.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
                messageDisplay.setText(getString(R.string.msg_noSearchToDisplay));

            } else {

                // The list is found in the layout set in onCreate, which is still the content view
                // on this branch.
                listView = (ListView)findViewById(R.id.SaveSearcheslistview);
                searchAdapter = new SavedSearchAdapter();
                listView.setAdapter(searchAdapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                        // Storing the index in the session and notifying the adapter redraws the
                        // rows, so the tapped one is highlighted before the next screen opens.
                        CvSession.getInstance().selectedSavedSearchIndex = i;
                        searchAdapter.notifyDataSetChanged();

                        SavedSearches.this.agentId = savedSearches.get(i).getAgentId();

                        Intent expCvList = new Intent(getApplicationContext(),CvsListNew.class);
                        expCvList.putExtra("agent_id", SavedSearches.this.agentId);
                        expCvList.putExtra("tag", "saved_searches");
                        startActivity(expCvList);
                    }
                });

            }
        }
    }
    /**
     * Sets up the layout and buttons before starting the request, so the list and noResultsView
     * are both ready whenever the reply arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.saved_searches);
        backButton=(ImageView)findViewById(R.id.back);
        homeButton=(ImageView)findViewById(R.id.save_search_backtoHomeBtn);
        noResultsView = View.inflate(this, R.layout.nocv_layout, null);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // FLAG_ACTIVITY_CLEAR_TOP means that if Home is already in the task, it is brought to the
        // front and the activities above it are closed.
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent homeActivity = new Intent(getApplicationContext(), Home.class);
                homeActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(homeActivity);
            }
        });
        loadSavedSearches();
    }
}
