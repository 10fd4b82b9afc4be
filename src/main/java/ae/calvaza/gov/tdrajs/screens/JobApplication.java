/*
 * Shows the user's job applications in a list with active and expired tabs. onCreate fills the
 * list from the shared CvSession.appliedJobs, loading it from file under request type 7 if it is
 * empty, and then always requests fresh data through ApiTask. onRequestSucceeded replaces the
 * session list with the parsed response, saves it, and redraws the active tab. Tab buttons and
 * every list row send their clicks to this activity's onClick. The jobs field holds the subset
 * currently displayed, and each row's view tag is its position in that subset.
 */
package ae.calvaza.gov.tdrajs.screens;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.model.JobPosting;
import ae.calvaza.gov.tdrajs.network.ApiTask;
import ae.calvaza.gov.tdrajs.util.ArabicTextShaper;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobApplication extends AppCompatActivity implements RequestListener, View.OnClickListener {

	/**
	 * Filtered subset behind the list; onClick indexes it with a row's tag, so it must match what
	 * the adapter shows.
	 */
	private ArrayList<JobPosting> jobs = new ArrayList<JobPosting>();
	private ListView jobListView;
	private AppliedJobsAdapter adapter;
	private Button activeButton, expiredButton;
	/**
	 * Passed as the query argument of the applications request; nothing here assigns it, so it
	 * stays null.
	 */
	private String query = null;
	private String applicationsPath;
	LinearLayout header;

	/**
	 * Job whose detail screen was opened last; onResume checks whether it is still in
	 * CvSession.appliedJobs.
	 */
	private JobPosting selectedJob = null;

	/**
	 * Wraps the base context with ViewPump so its view inflation interceptors apply to this
	 * activity's layouts.
	 */
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	@Override
	public void onRequestFailed(int statusCode, int requestCode) {

	}

	@Override
	public void onRequestSucceeded(String result, int requestType) {
		System.out.println("JobAlerts JSON result " + result);
		if (result != null && result != "") {
			try {
				// A missing jobsApplied key makes getJSONArray throw, and the empty catch absorbs
				// it, leaving the earlier session list untouched. A failure after the list is
				// replaced leaves it partly filled.
				JSONObject jsonObject = new JSONObject(result);
				if (jsonObject.getJSONArray("jobsApplied") != null) {
					JSONArray applied = jsonObject.getJSONArray("jobsApplied");
					CvSession.getInstance().appliedJobs = new ArrayList<JobPosting>();
					for (int i = 0; i < applied.length(); i++) {
						JobPosting job = new JobPosting(applied.getJSONObject(i));
						// Postings whose jobID is 0 are not kept.
						if (job.jobID != 0)
							CvSession.getInstance().appliedJobs.add(job);
					}
				}

			} catch (JSONException e) {
			}
		}

		if (CvSession.getInstance().appliedJobs != null && CvSession.getInstance().appliedJobs.size() > 0) {
			jobs = new ArrayList<JobPosting>();
			for (JobPosting aJob : CvSession.getInstance().appliedJobs) {
				// This is an exact-case match, while showActiveJobs lowercases the status before
				// comparing.
				if (aJob.jobStatus.equals("active")) {
					jobs.add(aJob);
				}
			}
			if (jobs != null && jobs.size() > 0) {
				adapter = new AppliedJobsAdapter(this,
					      android.R.layout.simple_list_item_1, jobs);
			    jobListView.setAdapter(adapter);
			}

			try {
				if(jobs == null || jobs.size() == 0)
				{
					
					findViewById(R.id.job_application_list).setVisibility(View.GONE);
					TextView empty = (TextView) findViewById(R.id.no_active_or_expired_jobs);
					empty.setVisibility(View.VISIBLE);
					empty.setText(getString(R.string.DEFAULT_TXT_NO_ACTIVE_JOBS_APPLICATIONS));
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Persists under the request type, 7 from onCreate, which is the slot loadFromFile
			// reads on the next launch.
			CvSession.getInstance().saveToFile(this, requestType);
		}
		// Rebuilds the active tab whatever the response held, so a reply arriving while the
		// expired tab is open switches back to active.
		showActiveJobs();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.job_app_list);

		ApiTask applicationsTask = new ApiTask();
		applicationsPath = "/jobs/applications/";
		jobListView = (ListView)findViewById(R.id.job_application_list);
		activeButton = (Button) findViewById(R.id.btn_activejob);
		expiredButton = (Button) findViewById(R.id.btn_expirejob);

		activeButton.setOnClickListener(this);
		expiredButton.setOnClickListener(this);

		// Must be assigned before showActiveJobs below, which colours this header.
		header = (LinearLayout) findViewById(R.id.job_app_header);

		// With an empty session list, cached applications saved under type 7 are read back from
		// file.
		if (CvSession.getInstance().appliedJobs.size() <= 0)
			CvSession.getInstance().loadFromFile(this, 7); // jobapplications

		if (CvSession.getInstance().appliedJobs.size() > 0) {
			showActiveJobs();
			// Cached rows are already on screen, so the background refresh runs without a progress
			// indicator.
			applicationsTask.showProgress = false;
		}
		// The request runs on every create, and its reply arrives in onRequestSucceeded with
		// requestType 7.
		applicationsTask.execute(applicationsPath, 7, this, "GET", query);
	}

	/**
	 * Highlights the active button, restores the expired button's plain drawable, and refills jobs
	 * with entries whose lowercased status is "active", so "Active" also matches. It then attaches
	 * a new adapter. If nothing matches, the list is hidden and the no-active message is shown
	 * instead.
	 */
	public void showActiveJobs() {
		activeButton.setBackgroundResource(R.drawable.modon_activejobs_hover);
		expiredButton.setBackgroundDrawable(null);
		expiredButton.setBackgroundResource(R.drawable.modon_expirejobs);
		expiredButton.setRotation(45);
		header.setBackgroundColor(Color.parseColor("#455560"));

		findViewById(R.id.job_application_list).setVisibility(View.VISIBLE);
		TextView empty = (TextView) findViewById(R.id.no_active_or_expired_jobs);
		empty.setText("");
		empty.setVisibility(View.GONE);

		jobs.clear();
		for (JobPosting aJob : CvSession.getInstance().appliedJobs) {
			if (aJob.jobStatus.toLowerCase().equals("active")) {
				jobs.add(aJob);
			}
		}

		if (jobs != null) {
			adapter = new AppliedJobsAdapter(this,
				      android.R.layout.simple_list_item_1, jobs);
		    jobListView.setAdapter(adapter);
		} else {
			adapter.setJobs(jobs);
		}

		CvSession.setTextViewText((TextView) findViewById(R.id.job_app_header_text), getString(R.string.active_job));
		
		if (jobs == null || jobs.size() == 0) {
			findViewById(R.id.job_application_list).setVisibility(View.GONE);
			TextView emptyText = (TextView) findViewById(R.id.no_active_or_expired_jobs);
			emptyText.setVisibility(View.VISIBLE);
			emptyText.setText(getString(R.string.DEFAULT_TXT_NO_ACTIVE_JOBS_APPLICATIONS));
		}
	}

	/**
	 * Mirror of showActiveJobs for statuses equal to "expired" after lowercasing, with its own
	 * header colour and empty message.
	 */
	public void showExpiredJobs() {
		findViewById(R.id.job_application_list).setVisibility(View.VISIBLE);
		TextView empty = (TextView) findViewById(R.id.no_active_or_expired_jobs);
		empty.setText("");

		expiredButton.setBackgroundResource(R.drawable.modon_expirejobs_hover);
		expiredButton.setRotation(45);
		activeButton.setBackgroundDrawable(null);
		activeButton.setBackgroundResource(R.drawable.modon_activejobs);
		header.setBackgroundColor(getResources().getColor(R.color.shaghlini));

		jobs.clear();
		for (JobPosting aJob : CvSession.getInstance().appliedJobs) {
			if (aJob.jobStatus.toLowerCase().equals("expired")) {
				jobs.add(aJob);
			}
		}

		if (jobs != null) {
			adapter = new AppliedJobsAdapter(this,
				      android.R.layout.simple_list_item_1, jobs);
		   jobListView.setAdapter(adapter);
		} else {
			adapter.setJobs(jobs);
		}

		CvSession.setTextViewText((TextView) findViewById(R.id.job_app_header_text), getString(R.string.expired_job));
		
		if (jobs == null || jobs.size() == 0) {
			findViewById(R.id.job_application_list).setVisibility(View.GONE);
			TextView emptyText = (TextView) findViewById(R.id.no_active_or_expired_jobs);
			emptyText.setVisibility(View.VISIBLE);
			emptyText.setText(getString(R.string.DEFAULT_TXT_NO_EXPIRED_JOBS_APPLICATIONS));
		}
	}


	@Override
	public void onClick(View v) {
		{
			// Rows carry no matching id, so their clicks fall through to default.
			switch (v.getId()) {
			case R.id.btn_activejob:
				showActiveJobs();
				break;

			case R.id.btn_expirejob:
				showExpiredJobs();
				break;

			// Back button clicks are ignored here.
			case R.id.backButton:
				break;
			default:
				{
					// The tag is the row position set in getView. For example, tapping the third
					// row gives 2, stores it as selectedApplicationIndex so the redraw highlights
					// that row, and opens details for jobs.get(2).
					int selectedIndex = (Integer) v.getTag();
					CvSession.getInstance().selectedApplicationIndex = selectedIndex;
					adapter.notifyDataSetChanged();
					Intent iJobDetail = new Intent(this, AppliedJobDetail.class);
					JobPosting job = jobs.get((Integer) v.getTag());
					iJobDetail.putExtra("appliedJobId", job.jobID);
					iJobDetail.putExtra("appliedDate", job.appliedDate);

					selectedJob = job;
					startActivity(iJobDetail);
					break;
				}
			}
		}
	}

	@Override
	protected void onResume() {
		// Runs when returning from the detail screen. If the selected job is no longer in the
		// session list, which is checked with equals, it is removed from the displayed list.
		if(selectedJob != null && !CvSession.getInstance().appliedJobs.contains(selectedJob))
		{
			jobs.remove(selectedJob);
			((AppliedJobsAdapter)jobListView.getAdapter()).notifyDataSetChanged();
			
			selectedJob = null;
			if(CvSession.getInstance().appliedJobs == null || CvSession.getInstance().appliedJobs.size()==0)
			{
				// Once the session has no applications at all, the whole layout is replaced with a
				// single message view.
				setContentView(R.layout.empty_layout);
				TextView messageView = (TextView)findViewById(R.id.diplayMessage);
				String message = getString(R.string.default_txt_job_applications);
				CvSession.setTextViewText(messageView, message);
				// The shaped text replaces what setTextViewText wrote just before.
				messageView.setText(ArabicTextShaper.shapeArabic(message));
			}
				
		}
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}


	/**
	 * Binds JobPosting entries to English or Arabic row layouts and marks the selected row.
	 */
	class AppliedJobsAdapter extends ArrayAdapter<JobPosting>
	{
		public AppliedJobsAdapter(Context context, int textViewResourceId, ArrayList<JobPosting> jobs) {
			super(context, textViewResourceId, jobs);
		}

		public void setJobs(ArrayList<JobPosting> newJobs) {
			// Assigns the enclosing activity's jobs field rather than the list this adapter was
			// built with, then triggers a redraw.
			jobs = newJobs;
			notifyDataSetChanged();
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			JobPosting job = getItem(position);
			if (convertView == null) {
				// The layout language is chosen only when a new view is inflated, and recycled
				// views are reused as they are.
				convertView = LayoutInflater.from(getContext()).inflate(
						CvSession.getInstance().isEnglish() ? R.layout.job_app_item : R.layout.ar_job_app_item, null);
			}
			
			TextView tv = (TextView)convertView.findViewById(R.id.job_app_item_applied_date);
			CvSession.setTextViewText(tv, getString(R.string.job_app_item_applied_date));
			
			TextView jobTitle = (TextView) convertView.findViewById(R.id.alertName);
			TextView companyAndRegion = (TextView) convertView.findViewById(R.id.searchKey);
			TextView appliedDate = (TextView) convertView.findViewById(R.id.lastRunDate);

			CvSession.setTextViewText(jobTitle, job.jobTitle);
			CvSession.setTextViewText(companyAndRegion, job.companyName + " - " + job.region);
			CvSession.setTextViewText(appliedDate, job.appliedDate);

			View dot = convertView.findViewById(R.id.jobapp_viewed);
			dot.setVisibility(View.GONE);
			
			// The cast requires the adapter's context to implement View.OnClickListener; the
			// activity passed in by this screen does.
			convertView.setOnClickListener((View.OnClickListener) getContext());
			convertView.setTag(position);
			
			ImageView leftMarker = (ImageView) convertView.findViewById(R.id.list_left_side);
			// The marker, arrow and background are reset on every bind, so a recycled view from
			// the highlighted row does not keep its highlight.
			leftMarker.setVisibility(View.GONE);

			ImageView img = (ImageView) convertView.findViewById(R.id.disclosure);
			img.setImageResource(CvSession.getInstance().language.equals("en") ? R.drawable.modon_list_arrow : R.drawable.modon_list_arrow_arabic);
			img.setBackgroundColor(Color.WHITE);

			// Only the row whose position equals selectedApplicationIndex gets the hover arrow,
			// the theme colour from homeActivity's resources, and the visible left marker.
			if (position == CvSession.getInstance().selectedApplicationIndex) {
				img.setImageResource(CvSession.getInstance().language.equals("en") ? R.drawable.modon_list_hover : R.drawable.modon_list_hover_arabic);
				img.setBackgroundColor(CvSession.getInstance().homeActivity.getResources().getColor(R.color.modon_theme_color));
				leftMarker.setVisibility(View.VISIBLE);
			}
			
			return convertView;
		}
	}

}
