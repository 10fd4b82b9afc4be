/*
 * Shows the shared session's recent searches as a list and returns the chosen one to the calling
 * activity. onCreate applies the saved language, then either binds SearchAdapter to CvSession's
 * recentSearches or switches to an empty layout. Each row stores its position as a tag, and
 * onClick uses that tag to read the same list entry and return its key and region with RESULT_OK.
 * Clearing the history empties the shared list in place and shows the empty layout. A fast
 * downward fling, routed through the GestureDetector, cancels and closes the screen.
 */
package ae.calvaza.gov.tdrajs.screens;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.model.SearchAlert;
import ae.calvaza.gov.tdrajs.util.ArabicTextShaper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Locale;

public class RecentSearches extends AppCompatActivity implements View.OnClickListener,
		GestureDetector.OnGestureListener {

	private ListView listView = null;
	private ImageButton clearButton = null;
	private ImageView gripperView = null;
	private GestureDetector gestureDetector;
	private Typeface typeface;

	/**
	 * Set only by showEmptyState and never reset; onClick relies on it to skip the tag lookup once
	 * no list rows back the screen.
	 */
	boolean showingEmptyState = false;

	/**
	 * Replaces the whole content view, so listView and clearButton then refer to views that are no
	 * longer displayed.
	 */
	private void showEmptyState() {
		showingEmptyState = true;
		setContentView(R.layout.empty_layout);
		TextView displayMessage = (TextView) findViewById(R.id.diplayMessage);
		String text = getString(R.string.txt_no_recent_searches);
		CvSession.setTextViewFont(displayMessage, text,typeface);
		displayMessage.setText(ArabicTextShaper.shapeArabic(text));
		gripperView = (ImageView) findViewById(R.id.gripper);
		gripperView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Reads "preferredLanguage" with a default of "en", then pushes it into the session, the JVM
	 * default locale and the base resources. onCreate calls it before setContentView so the layout
	 * inflates in that locale, and onResume calls it again to pick up a language changed
	 * elsewhere.
	 */
	private void applySavedLanguage() {
		SharedPreferences  settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		CvSession.getInstance().language=settings.getString("preferredLanguage", "en");
				
		Locale myLocale = new Locale(CvSession.getInstance().language);
		Locale.setDefault(myLocale);
		Configuration config = new Configuration();
		config.locale = myLocale;

		getBaseContext().getResources().updateConfiguration(config,
				getBaseContext().getResources().getDisplayMetrics());

	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
		// ViewPump must wrap the base context here, before any layout inflation, so it can
		// intercept the views this activity creates.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
		
	}

	@Override
	public void onClick(View v) {

		final int result = showingEmptyState ? RESULT_CANCELED : RESULT_OK;
		
			
		Intent i = new Intent();
		if(!showingEmptyState){
			// The tag is the adapter position. It indexes recentSearches directly because the
			// adapter is backed by that same list.
			int pos = (Integer) v.getTag();
			SearchAlert alert =CvSession.getInstance().recentSearches.get(pos);
			i.putExtra("searchKey", alert.searchKey);
			i.putExtra("regionIso",alert.region);
			
		}
		// When the activity is hosted inside a parent activity, the parent receives the result
		// instead.
		if (getParent() == null) {
			setResult(result, i);
		} else {
			getParent().setResult(result, i);
		}
		finish();

	}

	class SearchAdapter extends ArrayAdapter<SearchAlert> {
		public SearchAdapter(Context context, int textViewResourceId,
				ArrayList<SearchAlert> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Make sure we have a view to work with (may have been given one to
			// reuse).
			View sView = convertView;
			if (sView == null) {
				LayoutInflater vi = LayoutInflater.from(getContext());
				sView = vi.inflate(R.layout.recent_list_item, null);
			}

			TextView searchDetail = (TextView) sView
					.findViewById(R.id.searchDetail);
			TextView searchResults = (TextView) sView
					.findViewById(R.id.searchResults);
			SearchAlert alertObj = getItem(position);
			String searchKey = alertObj.searchKey,isoCode=alertObj.region;
			String searchText = "";
			// For example, key "x" with a null or "" region shows just "x", while a non-empty
			// region shows "x in " followed by the session's country name.
			if(isoCode!=null && !isoCode.equals(""))
				searchText = searchKey+" in "+CvSession.getInstance().getCountryName(alertObj.region);
			else
				searchText = searchKey;
			searchDetail.setText(searchText);
			searchResults.setText(alertObj.totalResults + " results");
			// The cast requires the adapter's context to implement OnClickListener; here it is
			// RecentSearches, so row taps reach the activity's onClick.
			sView.setOnClickListener((View.OnClickListener) getContext());
			// The tag is rewritten on every bind because a recycled convertView still carries the
			// position of its previous row.
			sView.setTag(position);

			return sView;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applySavedLanguage();
		typeface = ArabicTextShaper.getTypeface(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
			overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
		gestureDetector = new GestureDetector(this);
		setContentView(R.layout.recent_list);
		listView = (ListView) findViewById(R.id.listview);
		clearButton = (ImageButton) findViewById(R.id.btn_clearHistory);
		// A null or empty list returns before the adapter and the clear listener are attached.
		if (CvSession.getInstance().recentSearches == null || CvSession.getInstance().recentSearches.size() <= 0) {
			showEmptyState();
			return;
		}
		SearchAdapter adapter = new SearchAdapter(this,
				R.layout.recent_list_item, CvSession.getInstance().recentSearches);
		// Assign adapter to ListView
		listView.setAdapter(adapter);
		clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The list is cleared in place, and the adapter is backed by it, so any other code
				// reading recentSearches also sees it empty.
				CvSession.getInstance().recentSearches.clear();
				showEmptyState();
			}
		});
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// GestureDetector needs onDown to return true so that it keeps tracking the gesture and
		// can report onFling.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// a fast downward swipe closes the screen

		final int SWIPE_MIN_DISTANCE = 120;
		final int SWIPE_THRESHOLD_VELOCITY = 200;
		try {

			// A positive difference means downward movement. For example, 150 px down at 300 px/s
			// closes the screen, while 100 px down does not, however fast it is.
			if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
				Intent i = new Intent();
				if (getParent() == null) {
					setResult(RESULT_CANCELED, i);
				} else {
					getParent().setResult(RESULT_CANCELED, i);
				}
				finish();
			}

		} catch (Exception e) {
			// nothing
		}

		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	protected void onResume() {
		super.onResume();
		applySavedLanguage();
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only touches that reach the activity, and are not consumed by child views, are fed to
		// the detector.
		return gestureDetector.onTouchEvent(event);
	}
}
