/*
 * Shows a list of CVs parsed from a JSON string passed in the launching intent, and loads more
 * pages as the user scrolls. onCreate reads the json, job_id and tag extras, and populateList
 * parses the first page and then either shows an empty-state view or binds CvAdapter to the
 * ListView. When the adapter draws a row within five of the end, it calls onRefresh. onRefresh
 * advances the page in SearchCv.queryParams, posts the search with request code 118 and shows a
 * footer spinner. onRequestSucceeded appends the parsed items to cvs and notifies the adapter, and
 * tapping a row records its index in CvSession and opens CvDetail.
 */
package ae.calvaza.gov.tdrajs.employer;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.listeners.RefreshListener;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.network.ApiTask;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CVList extends AppCompatActivity implements RefreshListener, RequestListener {

	/**
	 * Backing list for CvAdapter, filled by the first-page parse and extended by each later page,
	 * so a ListView position is always an index into this list.
	 */
	List<CvItem> cvs = new ArrayList<>();
	ListView listView;
	String selectedIcode;
	Context context = this;
	ImageView backButton;
	CvAdapter adapter;
	View emptyView;
	/**
	 * Chooses the JSON array key: "CVs" for search_cv and saved_searches, "folder" for
	 * folder_list_view, "cvs" for cv_listing. onCreate sets it before populateList runs, which
	 * needs it.
	 */
	String searchTag;
	String jobId;
	private int currentPage;
	/**
	 * Set from the first page's overall_count, and onRefresh stops requesting pages once cvs holds
	 * this many. If that key is missing it stays 0, so no further page is ever requested.
	 */
	private int totalCount;
	/**
	 * Row holding the progressMoreJobs spinner, attached under the list only while a page request
	 * is in flight.
	 */
	private View footerView;

	/**
	 * Parses the first page into cvs and then builds the screen. It must run after
	 * setContentView(R.layout.cv_list), because it looks up CVlistview in that layout.
	 */
	private void populateList(String json) {

		try {

			JSONObject jsonObject = new JSONObject(json);

			totalCount = jsonObject.getInt("overall_count");

      JSONArray jsonArray = null;
      if (searchTag.equals("search_cv") || searchTag.equals("saved_searches")) {
        jsonArray = jsonObject.getJSONArray("CVs");
      } else if (searchTag.equals("folder_list_view")) {
        jsonArray = jsonObject.getJSONArray("folder");
      } else if (searchTag.equals("cv_listing")) {
        jsonArray = jsonObject.getJSONArray("cvs");
      }

      for (int i = 0; i < jsonArray.length(); i++) {
        JSONObject object = jsonArray.getJSONObject(i);
        // Every key is required. A missing one throws JSONException, which stops parsing, but
        // items already added stay in cvs and are listed below.
        String cvId = object.getString("cv_id");
        String icode = object.getString("icode");
        String name = object.getString("name");
        String cvTitle = object.getString("cv_title");
        String gender = object.getString("gender");
				String age = object.getString("age");
        String photo = object.getString("photo");

        cvs.add(new CvItem(cvId, icode, name, cvTitle, gender, age, photo));

      }
		} catch (JSONException e) {
			e.printStackTrace();
		}
			// When nothing was parsed, the whole content view is swapped for the empty layout,
			// whose own back button simply goes back. The list, adapter and click handler are then
			// never set up.
			if (cvs == null || cvs.size() == 0) {
				setContentView(emptyView);
				TextView textView = (TextView) emptyView.findViewById(R.id.diplayMessage);

				ImageView emptyBackButton = (ImageView) emptyView.findViewById(R.id.back);

				emptyBackButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						onBackPressed();
					}
				});
				textView.setText(getString(R.string.msg_noCVToDisplay));
				return;
			}
			
			listView = (ListView) findViewById(R.id.CVlistview);
			adapter = new CvAdapter();
			listView.setAdapter(adapter);
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Storing the index and notifying the adapter makes getView redraw the rows,
					// so only the tapped row shows the highlight.
					CvSession.getInstance().selectedCvIndex = position;
					adapter.notifyDataSetChanged();

					selectedIcode = cvs.get(position).getIcode();
					// An icode of "0" only shows a toast and does not open the detail screen.
					if (selectedIcode.equals("0")) {
						Toast.makeText(getApplicationContext(), "Invalid icode: " + selectedIcode, Toast.LENGTH_LONG).show();
					} else {
						Intent myIntent = new Intent(getApplicationContext(), CvDetail.class);
						// CvDetail receives cvStage false plus this row's cv id and icode, and the
						// job id this list was opened with, which is null when that extra was
						// absent.
						myIntent.putExtra("cvStage", false);
						myIntent.putExtra("cvid", cvs.get(position).getCvId());
						myIntent.putExtra("icode", cvs.get(position).getIcode());
						myIntent.putExtra("job_id", jobId);

						startActivity(myIntent);
					}
				}
			});
	}

	/**
	 * Requests the next page only while fewer items are loaded than overall_count. The page is
	 * kept as a string in the shared SearchCv.queryParams, so that map must already hold a numeric
	 * "page". For example, "1" becomes "2", and the whole map is posted to /emp/cv/search/.
	 */
	@Override
	public void onRefresh() {


		if (cvs.size() < totalCount) {
			int page = Integer.parseInt(SearchCv.queryParams.get("page"));
			page += 1;
			currentPage = page;
			SearchCv.queryParams.put("page", String.valueOf(page));

			ApiTask apiTask = new ApiTask();
			// Progress is shown by the footer spinner instead of the task's own indicator.
			apiTask.showProgress = false;
			apiTask.execute("/emp/cv/search/", 118, CVList.this, "POST", SearchCv.queryParams);

			ProgressBar pb = (ProgressBar) this.footerView.findViewById(R.id.progressMoreJobs);
			pb.setVisibility(View.VISIBLE);

			// The footer spinner stays until onRequestSucceeded or onRequestFailed removes it.
			this.listView.addFooterView(footerView, null, false);
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
	}

	/**
	 * Only the footer spinner is removed, and queryParams keeps the page number that onRefresh
	 * already advanced.
	 */
	@Override
	public void onRequestFailed(int which, int requestCode) {
		this.listView.removeFooterView(footerView);
	}

	/**
	 * Appends one page from a code-118 response, using the same searchTag-to-key choice and the
	 * same required keys as populateList. overall_count is not read again here, so totalCount
	 * keeps its first-page value.
	 */
	@Override
	public void onRequestSucceeded(String response, int requestCode) {
		if (requestCode == 118) {

			try {
				JSONObject jsonObject = new JSONObject(response);

				JSONArray jsonArray = null;
				if (searchTag.equals("search_cv") || searchTag.equals("saved_searches")) {
					jsonArray = jsonObject.getJSONArray("CVs");
				} else if (searchTag.equals("folder_list_view")) {
					jsonArray = jsonObject.getJSONArray("folder");
				} else if (searchTag.equals("cv_listing")) {
					jsonArray = jsonObject.getJSONArray("cvs");
				}

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject object = jsonArray.getJSONObject(i);
          String cvId = object.getString("cv_id");
          String icode = object.getString("icode");
          String name = object.getString("name");
          String cvTitle = object.getString("cv_title");
          String gender = object.getString("gender");
          String age = object.getString("age");
          String photo = object.getString("photo");

          cvs.add(new CvItem(cvId, icode, name, cvTitle, gender, age, photo));
				}

				adapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The footer is removed whether or not parsing succeeded.
			this.listView.removeFooterView(footerView);
		}
	}


	/**
	 * Expects to be started with extras, since getExtras is used directly. The layout, footer and
	 * empty view are all prepared before populateList, which uses each of them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();

		String json = extras.getString("json");
		jobId = extras.getString("job_id");

		setContentView(R.layout.cv_list);

		backButton = (ImageView) findViewById(R.id.CVdetails_backtoHomeBtn);

		footerView = View.inflate(this, R.layout.footer_layout, null);

		emptyView = View.inflate(this, R.layout.nocv_layout, null);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The header back button starts EmpHome as a new activity rather than finishing
				// this one.
				Intent myIntent = new Intent(getApplicationContext(), EmpHome.class);
				startActivity(myIntent);
			}
		});
		
		searchTag = getIntent().getExtras().getString("tag");

		populateList(json);
	}

	/**
	 * Adapter over the outer cvs list that also drives paging, because drawing rows near the end
	 * triggers onRefresh.
	 */
	public class CvAdapter extends BaseAdapter {

		private RefreshListener loadMoreListener;
		/**
		 * List size at the last load-more call, so paging is requested once per size. For example,
		 * with 20 items, drawing row 15 calls onRefresh and stores 20, and rows 16 to 19 then
		 * trigger nothing until a new page changes the size.
		 */
		private int lastRequestedSize = 0;

		public CvAdapter() {
			// The enclosing activity is the listener, so load-more calls go to CVList.onRefresh.
			loadMoreListener = ((RefreshListener) context);
		}

		@Override
		public int getCount() {
			return cvs.size();
		}

		/**
		 * Rows read their data from cvs by position, so no item object or id is supplied.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {

      // This is used to find if we have more documents to load.
      if ((cvs.size() - i) <= 5 && this.lastRequestedSize != cvs.size()) {
        if (this.loadMoreListener != null) {
          this.loadMoreListener.onRefresh();
          this.lastRequestedSize = cvs.size();
        }
      }

      // The layout is chosen only when a row is first inflated: cv_list_item for "en" and the
      // Arabic layout for any other language. A recycled view keeps the layout it was inflated
      // with.
      if (view == null) {
      	int layoutId = R.layout.cv_list_item;
      	if (!CvSession.getInstance().language.equals("en")) {
      		layoutId = R.layout.ar_cv_list_item;
				}
				view = getLayoutInflater().inflate(layoutId, null);
      }

      ImageView userPhoto = (ImageView) view.findViewById(R.id.user_photo);
      // Picasso shows the placeholder photo until the image at the photo URL loads into the row.
      RequestCreator requestCreator = Picasso.with(getApplicationContext())
              .load(cvs.get(i).getPhoto());
      requestCreator.placeholder(R.drawable.photo);
      requestCreator.into(userPhoto);

			TextView name = (TextView) view.findViewById(R.id.name);
			name.setText(cvs.get(i).getName());

			TextView title = (TextView) view.findViewById(R.id.cv_title);
			title.setText(cvs.get(i).getTitle());

			TextView gender = (TextView) view.findViewById(R.id.gender);
			TextView age = (TextView) view.findViewById(R.id.age);
			gender.setText(cvs.get(i).getGender() + ", ");
			age.setText(cvs.get(i).getAge() + " years old");

			// Every row is first reset to the plain look, because a recycled view may still carry
			// another row's highlight.
			ImageView leftSide = (ImageView) view.findViewById(R.id.list_left_side);
			leftSide.setVisibility(View.INVISIBLE);
			
			ImageView disclosure = (ImageView) view.findViewById(R.id.disclosure);
			disclosure.setImageResource(CvSession.getInstance().language.equals("en") ? R.drawable.modon_list_arrow: R.drawable.modon_list_arrow_arabic);
			disclosure.setBackgroundColor(0xFFFFFFFF);
			
			// Only the row matching CvSession.selectedCvIndex gets the hover arrow, the
			// theme-colored background and the visible left bar.
			if (i == CvSession.getInstance().selectedCvIndex) {
				disclosure.setImageResource(CvSession.getInstance().language.equals("en") ? R.drawable.modon_list_hover: R.drawable.modon_list_hover_arabic);
				disclosure.setBackgroundColor(CvSession.getInstance().homeActivity.getResources().getColor(R.color.modon_theme_color));

				leftSide.setVisibility(View.VISIBLE);
			}
			
			return view;
		}
	}

	/**
	 * Holds one CV row's strings exactly as read from the JSON, with no setters.
	 */
	public static class CvItem {

		private String cvId;
		private String icode;
		private String name;
		private String title;
		private String gender;
		private String age;
    private String photo;

		public CvItem(String cvId, String icode, String name, String title, String gender, String age, String photo) {
			this.cvId = cvId;
			this.icode = icode;
			this.name = name;
			this.title = title;
			this.gender = gender;
			this.age = age;
      this.photo = photo;
		}

    public String getAge() {
      return age;
    }

    public String getCvId() {
      return cvId;
    }

    public String getTitle() {
      return title;
    }

    public String getGender() {
      return gender;
    }

    public String getIcode() {
      return icode;
    }

    public String getName() {
      return name;
    }

    public String getPhoto() {
      return photo;
    }
  }
}
