/*
 * Lists the user's saved job alerts and opens a search for the alert the user taps. setupScreen
 * shows alerts already held in the session or loaded from a file, then always requests
 * /jobs/alerts/ with request code 6. onRequestSucceeded parses the reply into CvSession.jobAlerts,
 * rebinds the list and saves it, or swaps in an empty-state layout when there are none. Each row's
 * tag is its position in that shared list, and onClick uses it to build the JobsList search.
 */
package ae.calvaza.gov.tdrajs.screens;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.model.SearchAlert;
import ae.calvaza.gov.tdrajs.network.ApiTask;
import ae.calvaza.gov.tdrajs.util.ArabicTextShaper;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobAlerts extends BaseActivity implements
		RequestListener, OnClickListener {
	private String requestBody = null;
	private String requestPath;
	private ListView alertList;
	/**
	 * Shared across all rows; getView reuses it as scratch space for the two caption labels.
	 */
	private TextView label;

	/**
	 * Called again on every configuration change, so it re-inflates the layout and fires a fresh
	 * request each time.
	 */
	private void setupScreen() {
		setContentView(R.layout.job_alerts);

		String title = getString(R.string.jobs_alerts);

		CvSession.setTextViewFont(titleView, title, typeface);

		alertList = findViewById(R.id.job_alert_list);

		ApiTask http = new ApiTask();

        // Show the stored alerts while the list is refreshed
        if (CvSession.getInstance().jobAlerts.size() <= 0) {
            // Uses 6, the same key that onRequestSucceeded saves under, since it passes the
            // request code 6 to saveToFile.
            CvSession.getInstance().loadFromFile(this, 6);
        }

		if (CvSession.getInstance().jobAlerts.size() > 0) {
			AlertAdapter alertAdapter = new AlertAdapter(this,
					android.R.layout.simple_list_item_1,
					CvSession.getInstance().jobAlerts);
			alertList.setAdapter(alertAdapter);
			// When stored alerts are already on screen, the refresh runs without a progress
			// indicator.
			http.showProgress = false;
		}

		requestPath = "/jobs/alerts/";
		http.execute(requestPath, 6, this, "GET", requestBody);
	}

	@Override
	public void onRequestFailed(int statusCode, int requestCode) {

	}

	/**
	 * Inflates the English or Arabic row layout with its matching disclosure image. The language
	 * is read only when a row is first created, so recycled rows keep the layout they were built
	 * with.
	 */
	class AlertAdapter extends ArrayAdapter<SearchAlert> {

		public AlertAdapter(Context context, int textViewResourceId,
				ArrayList<SearchAlert> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				if (CvSession.getInstance().isEnglish()) {
					view = inflater.inflate(R.layout.job_alerts_item, null);
					ImageView imgView = (ImageView) view
							.findViewById(R.id.disclosure);
					imgView.setImageResource(R.drawable.disclosure);
				} else {
					view = inflater.inflate(R.layout.ar_job_alerts_item, null);
					ImageView imgView = (ImageView) view
							.findViewById(R.id.ar_disclosure);
					imgView.setImageResource(R.drawable.ar_disclosure);
				}
			}

			label = (TextView) view
					.findViewById(R.id.job_alert_last_run_date_text);
			CvSession.setTextViewFont(label,
					getString(R.string.job_alert_last_run_date), typeface);

			label = (TextView) view.findViewById(R.id.job_alert_keyword_text);
			CvSession.setTextViewFont(label,
					getString(R.string.job_alert_keyword), typeface);

			TextView textView = (TextView) view.findViewById(R.id.alertName);
			TextView searchKey = (TextView) view.findViewById(R.id.searchKey);
			TextView newResults = (TextView) view.findViewById(R.id.newResults);
			TextView lastRunDate = (TextView) view.findViewById(R.id.lastRunDate);

			SearchAlert searchRequest = getItem(position);

			CvSession.setTextViewFont(textView, searchRequest.alertName, typeface);
			CvSession.setTextViewFont(searchKey, searchRequest.searchKey, typeface);
			CvSession.setTextViewFont(lastRunDate, searchRequest.lastRunDate, typeface);
			CvSession.setTextViewFont(newResults,
					Integer.toString(searchRequest.newResults), typeface);
			// Alerts with zero or fewer new results hide the count but keep its space, so rows
			// stay aligned.
			if (searchRequest.newResults <= 0) {
				newResults.setVisibility(View.INVISIBLE);
			} else {
				newResults.setVisibility(View.VISIBLE);
			}
			// The activity is the row click handler, and the tag carries the position that onClick
			// uses to index jobAlerts.
			view.setOnClickListener((OnClickListener) getContext());
			view.setTag(position);
			return view;
		}
	}

	/**
	 * The session list is replaced only when the response holds a jobAlerts array; alerts with ID
	 * 0 are dropped. If parsing throws partway through, the alerts added before the error stay in
	 * the list. An empty or unparsable reply falls back to the list already in memory.
	 */
	@Override
	public void onRequestSucceeded(String response, int requestCode) {

		System.out.println("JobAlerts JSON result " + response);
		if ((response != null && response != "")) {
			try {
				JSONObject jsonResponse = new JSONObject(response);
				if (jsonResponse.getJSONArray("jobAlerts") != null) {
					JSONArray searchArray = jsonResponse
							.getJSONArray("jobAlerts");
					int length = searchArray.length();
					CvSession.getInstance().jobAlerts = new ArrayList<SearchAlert>();
					for (int i = 0; i < length; i++) {
						SearchAlert alert = new SearchAlert(
								searchArray.getJSONObject(i));

						if (alert.alertID != 0) {
							CvSession.getInstance().jobAlerts.add(alert);
						}
					}
				}
			} catch (JSONException e) {
			}
		}
		if (CvSession.getInstance().jobAlerts != null
				&& CvSession.getInstance().jobAlerts.size() > 0) {
			AlertAdapter alertAdapter = new AlertAdapter(this,
					android.R.layout.simple_list_item_1,
					CvSession.getInstance().jobAlerts);

			this.alertList.setAdapter(alertAdapter);

			// Saved under the request code, which is 6 here, the key setupScreen loads from.
			CvSession.getInstance().saveToFile(this, requestCode);
		} else {
			// With no alerts, the whole screen becomes a message view, and its links are made
			// clickable through LinkMovementMethod.
			setContentView(R.layout.empty_layout);
			TextView messageView = (TextView) findViewById(R.id.diplayMessage);
			Typeface mTypeface = ArabicTextShaper.getTypeface(this);
			String text = getString(R.string.default_txt_job_alerts);
			CvSession.setTextViewFont(messageView, text, mTypeface);

			CharSequence shapedText = ArabicTextShaper.shapeArabic(text);
			messageView.setText(shapedText);
			messageView.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	/**
	 * Any view other than the back button is treated as an alert row. Its tag indexes the current
	 * jobAlerts list, so that list must be the one the adapter was built on.
	 */
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.backButton) {
			onclickbackBtn(view);
		} else {
			Intent intent = new Intent(this, JobsList.class);
			SearchAlert alert = CvSession.getInstance().jobAlerts
					.get((Integer) view.getTag());
			intent.putExtra("searchKey", alert.searchKey);
			intent.putExtra("regionIso", alert.region);
			intent.putExtra("logRecent", Boolean.FALSE);
			// The search is opened as a GET with request code 2, and it does not log a recent
			// search.
			intent.putExtra("request_code", 2);
			intent.putExtra("HTTP_METHOD", "GET");
			startActivity(intent);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		this.setupScreen();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setupScreen();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
}
