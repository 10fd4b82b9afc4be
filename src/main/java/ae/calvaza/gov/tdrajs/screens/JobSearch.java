/*
 * Keyword entry screen for the job search. The search area stays disabled until the input holds
 * text, and tapping it opens JobsList with the keyword, an empty regionIso, request code 2 and
 * GET. An upward swipe anywhere opens RecentSearches for a result, and a returned "searchKey"
 * opens JobsList the same way. All touches go through a GestureDetector as well as normal view
 * dispatch.
 */
package ae.calvaza.gov.tdrajs.screens;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.util.ArabicTextShaper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class JobSearch extends AppCompatActivity implements RequestListener, GestureDetector.OnGestureListener {
    private GestureDetector gestureDetector;
    private LinearLayout searchArea;

    /**
     * Enables or disables the search area as a button. It starts disabled in onCreate and then
     * follows whether the input is empty.
     */
    private void setSearchEnabled(boolean enabled) {
        searchArea.setEnabled(enabled);
        searchArea.setClickable(enabled);

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }


    @Override
    public void onRequestFailed(int error_code, int request_code) {

    }

    /**
     * Every event is dispatched to the views first and then fed to the gesture detector, whose
     * result is returned. This way swipes are seen even over child views that consume touches.
     */
    public boolean dispatchTouchEvent(MotionEvent e) {
        super.dispatchTouchEvent(e);
        return gestureDetector.onTouchEvent(e);
    }

    @Override
    public void onRequestSucceeded(String response, int request_code) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any request code is accepted, but only RecentSearches is started for a result, under
        // code 0. data must carry a "searchKey" extra.
        if (resultCode == RESULT_OK) {

            Intent i = new Intent(JobSearch.this, JobsList.class);

            String key = (String) data.getExtras().get("searchKey");
            i.putExtra("searchKey", key);
            i.putExtra("regionIso", "");
            // Unlike the search-area tap, this path passes logRecent as false.
            i.putExtra("logRecent", Boolean.FALSE);
            i.putExtra("request_code", 2);
            i.putExtra("HTTP_METHOD", "GET");

            startActivity(i);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before setContentView because dispatchTouchEvent uses it for every touch.
        gestureDetector = new GestureDetector(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.modon_job_search);
        searchArea = (LinearLayout) findViewById(R.id.search_area);
        ImageView cancelButton = (ImageView) findViewById(R.id.reg_btnCancel);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Home.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Finishing before starting Home removes this screen from the back stack.
                JobSearch.this.finish();
                startActivity(intent);
            }
        });
        TextView textSearch = (TextView) findViewById(R.id.text_job_search);
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/HLL_light.TTF");
        textSearch.setTypeface(tf);
        EditText editJob = (EditText) findViewById(R.id.find_job_text);
        editJob.setTypeface(tf);
        final EditText searchInput = (EditText) findViewById(R.id.find_job_text);
        setSearchEnabled(false);
        searchInput.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                // For example, typing "a" enables the area, and deleting it again disables it.
                setSearchEnabled(!s.toString().isEmpty());
            }
        });
        String hint = getString(R.string.job_search_hint);
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        this.getWindow()
                .setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // The hint goes through ArabicTextShaper.shapeArabic before it is displayed.
        searchInput.setHint(ArabicTextShaper.shapeArabic(hint));
        searchArea.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The keyword is read at tap time, so it is whatever the input holds at that
                // moment.
                String keyword = searchInput.getText().toString();
                Intent intent = new Intent(JobSearch.this, JobsList.class);
                intent.putExtra("searchKey", keyword);
                intent.putExtra("regionIso", "");
                intent.putExtra("request_code", 2);
                intent.putExtra("HTTP_METHOD", "GET");
                startActivity(intent);
            }
        });
    }

    protected void onStart() {
        super.onStart();

    }

    public boolean onTouchEvent(MotionEvent e) {
        return gestureDetector.onTouchEvent(e);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }


    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {


        try {
            // An upward swipe opens the recent searches
            if (e1.getY() - e2.getY() > 120 && Math.abs(velocityY) > 200) {
                startActivityForResult(new Intent(JobSearch.this, RecentSearches.class), 0);
            }
        } catch (Exception e) {
        }
        // The fling is reported as handled whether or not it opened the list.
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        return true;
    }

}
