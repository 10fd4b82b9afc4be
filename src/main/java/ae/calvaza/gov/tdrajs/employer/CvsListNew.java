/*
 * Shows a paged list of CV summaries for an employer. The rows come from one of three server
 * queries chosen by the "tag" extra: a filtered CV search, a folder's contents, or a saved search
 * by agent id. onCreate reads the extras and sends the first page. Each response reaches
 * onRequestSucceeded, which appends the parsed CVs to the shared cvs list and then either builds
 * the adapter or refreshes it. A footer with a spinner lets the user ask for further pages through
 * loadNextPage, which resends the stored criteria with an incremented page, and tapping a row
 * opens CvDetail for that CV.
 */
package ae.calvaza.gov.tdrajs.employer;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.adapter.CvListAdapter;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.employer.CVList.CvItem;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.network.ApiTask;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CvsListNew extends AppCompatActivity implements RequestListener, View.OnClickListener, CvListAdapter.LoadMoreListener
{

    /**
     * Holds the CVs from every loaded page. The adapter is built over this same list, so appending
     * here and calling notifyDataSetChanged is enough to show new rows, and row tags index into
     * it.
     */
    List<CvItem> cvs = new ArrayList<CvItem>();
    /**
     * Page number sent with each request. It starts at 1 for the request from onCreate and is
     * incremented by loadNextPage before it builds its request, so page > 1 marks a follow-up
     * response.
     */
    public int page = 1;
    /**
     * Item count of the latest parsed response. It starts non-zero so the footer is kept until a
     * response actually returns an empty array.
     */
    int resultCount = 2;
    ImageView homeButton;
    /**
     * Selects the query type. It is set from the "tag" extra in onCreate and compared in both the
     * request and the response handlers.
     */
    String tag;
    ListView listView;
    /**
     * Inflated once in onCreate and installed as the whole content view when no CVs are loaded.
     */
    View noCvView;
    View footerView;
    CvListAdapter adapter;

    /**
     * Only hides the footer spinner, so the footer text accepts clicks again and another
     * loadNextPage can be tried; the list and the page counter are left unchanged.
     */
    @Override
    public void onRequestFailed(int statusCode, int requestCode) {
        // Hide progress spinner
        ProgressBar progressBar = (ProgressBar) footerView.findViewById(R.id.progressMoreJobs);
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Search criteria captured in onCreate for the search_cv tag and resent unchanged with every
     * later page.
     */
    String keyword;
    String keywordOperator;
    String residence;
    String nationality;
    String jobTitle;
    String jobTitleOperator;
    String gender;
    String specialNeeds;
    String folderId;
    String agentId;

    // Loads the next page of CVs
    private void loadNextPage() {
        // Incremented first so the request below asks for the next page; e.g. after the first page
        // (1), a footer click sends page 2.
        page++;
        String serverUrl = "/emp/cv/search/";
        if (tag.equals("search_cv")) {
            Map<String, String> params = new HashMap<>();

            params.put("keyword", keyword);
            params.put("keyword_operator", keywordOperator);
            params.put("residence", residence);
            params.put("nationality", nationality);
            params.put("jb_title", jobTitle);
            params.put("jb_title_operator", jobTitleOperator);
            params.put("gender", gender);
            params.put("special_needs", specialNeeds);
            params.put("page", Integer.toString(page));


            ApiTask apiTask = new ApiTask();
            // showProgress is cleared so that only the footer spinner signals loading for
            // follow-up pages.
            apiTask.showProgress = false;
            // Request code 118 is shared with the saved-search request; responses are told apart
            // by tag, not by this code.
            apiTask.execute(serverUrl, 118, this, "POST", params);

        } else if (tag.equals("folder_list_view")) {
            serverUrl = "/emp/folders/view/";
            HashMap<String, String> maps = new HashMap<>();
            maps.put("folder_id", folderId);
            maps.put("page", Integer.toString(page));
            ApiTask apiTask = new ApiTask();
            apiTask.showProgress = false;
            apiTask.execute(serverUrl, 133, this, "POST", maps);
        } else if (tag.equals("saved_searches")) {
            // agent_id is read from the intent again here instead of using the value stored by
            // onCreate.
            agentId = getIntent().getStringExtra("agent_id");
            Map<String, String> params = new HashMap<>();
            params.put("agent_id", agentId);
            params.put("page", Integer.toString(page));
            ApiTask apiTask = new ApiTask();
            apiTask.showProgress = false;
            apiTask.execute(serverUrl, 118, this, "POST", params);
        }
        // Show the progress spinner
        ProgressBar progressBar = (ProgressBar) footerView.findViewById(R.id.progressMoreJobs);
        // The spinner stays visible until onRequestFailed hides it. While it is visible, footer
        // clicks are ignored, so only one page request is in flight at a time.
        progressBar.setVisibility(View.VISIBLE);
    }


    /**
     * Called by the adapter as the list nears its end. The footer is only revealed once at least
     * 10 CVs are loaded, matching the condition under which it is attached.
     */
    @Override
    public void onNearEnd() {
        if (cvs.size() >= 10)
            footerView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context lets ViewPump intercept view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    public void onRequestSucceeded(String data, int requestCode) {


        try {
            JSONObject jsonObject = new JSONObject(data);
            JSONArray jsonArray = null;

            // The array key depends on the query type: CVs for searches and saved searches, folder
            // for folder contents, cvs for cv_listing.
            if (tag.equals("search_cv") || tag.equals("saved_searches")) {

                jsonArray = jsonObject.getJSONArray("CVs");
            } else if (tag.equals("folder_list_view")) {
                jsonArray = jsonObject.getJSONArray("folder");
            } else if (tag.equals("cv_listing")) {
                jsonArray = jsonObject.getJSONArray("cvs");
            }


            // If parsing fails before this point, resultCount keeps the value from the previous
            // response.
            resultCount = jsonArray.length();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                String cvId = object.getString("cv_id");
                String icode = object.getString("icode");
                String name = object.getString("name");
                String title = object.getString("cv_title");
                String gender = object.getString("gender");
                String age = object.getString("age");
                String photoUrl = object.getString("photo");
                // Every entry needs all seven string fields. A missing field throws and ends the
                // loop, leaving the earlier entries of this page already added.
                cvs.add(new CvItem(cvId, icode, name, title, gender, age, photoUrl));
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }

        // Only true when no page has yet yielded any CV; a later empty page leaves the earlier CVs
        // showing.
        if ((cvs == null) || (cvs.size() == 0)) {
            // Replaces the whole screen with noCvView, whose back button simply calls
            // onBackPressed.
            setContentView(noCvView);
            TextView noCVtextView = (TextView) noCvView.findViewById(R.id.diplayMessage);
            ImageView backButton = (ImageView) noCvView.findViewById(R.id.back);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
            noCVtextView.setText(getString(R.string.msg_noCVToDisplay));
        } else {

	    // Removing before adding keeps exactly one footer across repeated responses. Passing false
	    // to addFooterView makes the footer non-selectable as a list row.
	    listView.removeFooterView(footerView);
	    // Fewer than 10 CVs in total gets no footer, so, e.g., a first page of 7 results offers no
	    // way to load more.
	    if(cvs.size() >= 10) {
            	listView.addFooterView(footerView, null, false);
            	TextView footerTextView = (TextView) footerView.findViewById(R.id.footerTextView);
            	getString(R.string.footer_text);
            	// Hide progress spinner
            	ProgressBar progressBar = (ProgressBar) footerView.findViewById(R.id.progressMoreJobs);
            	// Hidden once the response is handled, which re-enables the click guard below.
            	progressBar.setVisibility(View.INVISIBLE);

            	footerTextView.setOnClickListener(new View.OnClickListener() {
                	@Override
                	public void onClick(View view) {
                    	// Ignore clicks while a page is still loading
                    	ProgressBar progressBar = (ProgressBar) footerView
                            	.findViewById(R.id.progressMoreJobs);
                    	if (progressBar.getVisibility() == View.VISIBLE) {
                        	return;
                    	}

                    	loadNextPage();
                	}
            	});
	    }
            // The first response creates the adapter over cvs. Later pages are already appended to
            // that list, so only a refresh is needed.
            if (page <= 1) {
                adapter = new CvListAdapter(this, android.R.layout.simple_list_item_1, (ArrayList<CvItem>) cvs);
                listView.setAdapter(adapter);
            } else {
                // refresh the listview
                adapter.notifyDataSetChanged();
            }

        }
        // An empty page ends paging: e.g. with 10 CVs loaded, a page-2 response of 0 items first
        // re-adds the footer above and then removes it here.
        if (resultCount == 0) {
            // Remove the footer listview
            listView.removeFooterView(footerView);
        }
    }

    /**
     * icode of the most recently tapped CV.
     */
    String selectedIcode;

    @Override
    public void onClick(View view) {
        // The clicked view's tag is cast to an int and used as the row's position in cvs.
        CvItem selectedItem = cvs.get((int) view.getTag());

        selectedIcode = selectedItem.getIcode();
        // An icode of "0" is rejected with a toast and nothing is opened.
        if (selectedIcode.equals("0")) {

            Toast.makeText(getApplicationContext(),
                    "Invalid icode: " + selectedIcode,
                    Toast.LENGTH_LONG).show();

        } else {
            // The position is stored in the CvSession singleton and the list is redrawn before
            // CvDetail opens with the CV's id and icode, with cvStage passed as false.
            CvSession.getInstance().selectedCvIndex = (int) view.getTag();
            adapter.notifyDataSetChanged();
            Intent intent = new Intent(this.getApplicationContext(), CvDetail.class);
            intent.putExtra("cvStage", false);
            intent.putExtra("cvid", selectedItem.getCvId());
            intent.putExtra("icode", selectedItem.getIcode());
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cv_list_new);

        homeButton = (ImageView) findViewById(R.id.CVdetails_backtoHomeBtn);

        // Prepare noCv View
        noCvView = View.inflate(this, R.layout.nocv_layout, null);
        // The footer starts hidden; onNearEnd makes it visible once the list holds enough CVs.
        footerView = View.inflate(this, R.layout.footer_layout, null);
		footerView.setVisibility(View.GONE);

        listView = (ListView) this.findViewById(R.id.CVlistview);

        //cv list type
        Bundle bundle = getIntent().getExtras();
        // The extras and the tag must be present, because every later branch compares tag without
        // a null check.
        tag = bundle.getString("tag");
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The home button opens EmpHome as a new activity rather than finishing this one.
                Intent intent = new Intent(getApplicationContext(), EmpHome.class);
                startActivity(intent);
            }
        });
        if (tag.equals("search_cv")) {
            Intent intent = getIntent();
            keyword = intent.getStringExtra("keyword");
            keywordOperator = intent.getStringExtra("keyword_operator");
            residence = intent.getStringExtra("residence");
            nationality = intent.getStringExtra("nationality");
            jobTitle = intent.getStringExtra("jb_title");
            jobTitleOperator = intent.getStringExtra("jb_title_operator");
            gender = intent.getStringExtra("gender");
            specialNeeds = intent.getStringExtra("special_needs");

            Map<String, String> params = new HashMap<>();

            params.put("keyword", keyword);
            params.put("keyword_operator", keywordOperator);
            params.put("residence", residence);
            params.put("nationality", nationality);
            params.put("jb_title", jobTitle);
            params.put("jb_title_operator", jobTitleOperator);
            params.put("gender", gender);
            params.put("special_needs", specialNeeds);
            params.put("page", Integer.toString(page));

            ApiTask apiTask = new ApiTask();
            // The first request keeps ApiTask's default showProgress, unlike the follow-up pages.
            apiTask.execute("/emp/cv/search/", 118, this, "POST", params);

        } else if (tag.equals("folder_list_view")) {
            folderId = getIntent().getStringExtra("folder_id");
            // A folder id of "-1" sends no request, so no response arrives and the list stays
            // empty without the no-CV screen.
            if (!folderId.equals("-1")) {
                HashMap<String, String> maps = new HashMap<>();
                maps.put("folder_id", folderId);
                maps.put("page", Integer.toString(page));
                ApiTask apiTask = new ApiTask();
                apiTask.execute("/emp/folders/view/", 133, this, "POST", maps);
            }
        } else if (tag.equals("saved_searches")) {
                // Saved searches reuse the CV search endpoint, sending only the agent id and the
                // page.
                agentId = getIntent().getStringExtra("agent_id");
                Map<String, String> params = new HashMap<>();
                params.put("agent_id", agentId);
                params.put("page", Integer.toString(page));
                ApiTask apiTask = new ApiTask();
                apiTask.execute("/emp/cv/search/", 118, this, "POST", params);
        }
    }
}
