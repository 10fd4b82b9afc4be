/*
 * Shows the user's CV totals (times viewed, times searched and a search ratio), all held in the
 * shared CvSession.cvTotals. onCreate picks the English or Arabic layout, sets the title and
 * labels, loads session data under code 10, starts a GET to /user/stats/ with code 10, and at once
 * draws any totals the session already holds. onRequestSucceeded then folds the reply's CV entries
 * into cvTotals. It looks the value views up again, redraws them and saves the session under the
 * same request code.
 */
package ae.calvaza.gov.tdrajs.screens;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.model.CvSummary;
import ae.calvaza.gov.tdrajs.network.ApiTask;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyStats extends BaseActivity implements RequestListener {

    TextView viewsCountText;
    TextView searchCountText;
    TextView searchRatioText;
    /**
     * Writes cvTotals into the three value views. Every caller checks that cvTotals is not null
     * before calling.
     */
    private void updateStats()
    {
        // The two counts use the whole-number pattern. The ratio keeps at most two decimals and
        // drops trailing zeros, so 0.456 shows as 0.46 and 2.5 shows as 2.5.
        DecimalFormat df = new DecimalFormat("#.##");
        DecimalFormat dfWhole = new DecimalFormat("#");
        CvSession.setTextViewFont(viewsCountText,dfWhole.format(CvSession.getInstance().cvTotals .numTimesCVViewed),typeface);
        CvSession.setTextViewFont(searchCountText,dfWhole.format(CvSession.getInstance().cvTotals .numTimesCVSearched),typeface);
        CvSession.setTextViewFont(searchRatioText ,df.format(CvSession.getInstance().cvTotals .cvSearchRatio),typeface);
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * A failed stats request changes nothing, so whatever totals onCreate drew stay on screen.
     */
    @Override
    public void onRequestFailed(int statusCode, int requestCode) {

    }

    @Override
    public void onRequestSucceeded(String response, int request_code) {

        try {
            if(response != null && response != "") {
                JSONObject result = new JSONObject(response);

                // getJSONArray throws JSONException when the CVs key is missing, and that lands in
                // the catch below.
                if (result.getJSONArray("CVs") != null) {
                    JSONArray cvArray = result.getJSONArray("CVs");
                    boolean firstKept = true;
                    for (int i = 0; i < cvArray.length(); i++) {
                        CvSummary cv = new CvSummary(cvArray.getJSONObject(i));
                        // Entries with cvID 0 are skipped and do not count as the first entry. For
                        // ids 0, 4 and 9, the entry with id 4 starts the totals.
                        if(cv.cvID != 0)
                        {
                            // The first entry kept replaces cvTotals with a new summary, and every
                            // later one is added to it. Two CVs viewed 3 and 5 times show 8.
                            if(firstKept) {
                                CvSession.getInstance().cvTotals = new CvSummary(cvArray.getJSONObject(i));
                                firstKept = false;
                            }
                            else
                            {
                                CvSession.getInstance().cvTotals.numTimesCVViewed+= cv.numTimesCVViewed;
                                CvSession.getInstance().cvTotals.numTimesCVSearched+= cv.numTimesCVSearched;
                                // The ratio is summed like the counts, so ratios 0.5 and 0.25 show
                                // as 0.75.
                                CvSession.getInstance().cvTotals.cvSearchRatio += cv.cvSearchRatio;
                            }
                        }
                    }
                }

            }
        } catch (JSONException e) {
            // A parse failure keeps the entries already summed, and that cvTotals is still shown
            // and saved below.
            System.out.println("JobDetail JSONException: " + e.toString());
        }

        // These lookups match onCreate and make sure the fields hold this layout's views before
        // updateStats writes to them.
        viewsCountText = findViewById(R.id.numberoftimesCVviewed);
        searchCountText = findViewById(R.id.numberoftimesCVsearched);
        searchRatioText = findViewById(R.id.cvsearch_ratio);

        // cvTotals is null only when no entry was kept now or earlier. In that case nothing is
        // drawn or saved.
        if(CvSession.getInstance().cvTotals != null  ) {
            updateStats();
            CvSession.getInstance().saveToFile(this, request_code);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (CvSession.getInstance().isEnglish()) {
            setContentView(R.layout.my_stats);
        } else {

            setContentView(R.layout.ar_my_stats);

        }
        String title = getString(R.string.my_stats);
        CvSession.setTextViewFont(titleView,title,typeface);

        ApiTask statsTask = new ApiTask();
        statsTask.showProgress = false;
        // Loading under code 10 happens before the request starts. The null check at the end of
        // onCreate then draws whatever totals the session holds while the reply is pending.
        CvSession.getInstance().loadFromFile(this, 10);
        statsTask.execute("/user/stats/", 10, this, "GET",null);

        viewsCountText = findViewById(R.id.numberoftimesCVviewed);
        searchCountText = findViewById(R.id.numberoftimesCVsearched);
        searchRatioText = findViewById(R.id.cvsearch_ratio);

        TextView viewsLabel = findViewById(R.id.my_stats_numOfTimesCvViewsText);
        TextView statsHeading = findViewById(R.id.my_stats_cv_statsText);
        TextView searchesLabel = findViewById(R.id.my_stats_numOfTimesCvSearchedText);
        TextView ratioLabel = findViewById(R.id.my_stats_cvSearchRatioText);

        CvSession.setTextViewFont(viewsLabel,getString(R.string.my_stats_numOfTimesCvViews),typeface);
        CvSession.setTextViewFont(statsHeading,getString(R.string.my_stats_cv_stats),typeface);
        CvSession.setTextViewFont(searchesLabel,getString(R.string.my_stats_numOfTimesCvSearched),typeface);
        CvSession.setTextViewFont(ratioLabel,getString(R.string.my_stats_cvSearchRatio),typeface);

        if(CvSession.getInstance().cvTotals != null  )
        {
            updateStats();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

}
