/*
 * Fetches one CV's HTML from the server and shows it in a WebView. onCreate reads the id from the
 * intent and posts request 61. onRequestSucceeded takes the first element of the "viewCV" array
 * and loads its HTML. Any failure, including a missing id or a malformed reply, ends in the same
 * toast through onRequestFailed, and the screen stays open.
 */
package ae.calvaza.gov.tdrajs.screens;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.network.ApiTask;
import ae.calvaza.gov.tdrajs.util.ArabicTextShaper;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one of the user's CVs as the HTML the server renders. Started with the extra "cvID" (the
 * id as text, as MyCVs passes it); the reply to request 61 is {"viewCV":[{"cvID","cvHTML"}]}.
 */
public class ViewCV extends AppCompatActivity implements RequestListener {

    /**
     * Request code that both callbacks match; replies carrying other codes are ignored.
     */
    private static final int VIEW_CV = 61;

    private WebView cvView;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    public void onRequestFailed(int statusCode, int requestCode) {
        if (requestCode == VIEW_CV) {
            Toast.makeText(getBaseContext(), ArabicTextShaper.shapeArabic(getString(R.string.ns_err_view_cv)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestSucceeded(String response, int requestCode) {
        if (requestCode != VIEW_CV) {
            return;
        }
        try {
            // Only the first array element is used; an empty array or a missing key throws and
            // leads to the failure toast.
            JSONObject cv = new JSONObject(response).getJSONArray("viewCV").getJSONObject(0);
            // A null base URL and UTF-8 keep characters such as '#' and '%' in the HTML intact.
            cvView.loadDataWithBaseURL(null, cv.getString("cvHTML"), "text/html", "UTF-8", null);
        } catch (JSONException e) {
            e.printStackTrace();
            // onRequestFailed reads only requestCode, so the status passed here only selects the
            // same toast as a network failure.
            onRequestFailed(200, VIEW_CV);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(CvSession.getInstance().isEnglish() ? R.layout.view_cv : R.layout.ar_view_cv);

        CvSession.setTextViewFont((TextView) findViewById(R.id.view_cv_title),
                getString(R.string.ns_view_cv_title), ArabicTextShaper.getTypeface(this));
        findViewById(R.id.view_cv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        cvView = (WebView) findViewById(R.id.view_cv_web);

        // MyCVs passes the id as a String; a number is accepted as well.
        Object extra = getIntent().getExtras() != null ? getIntent().getExtras().get("cvID") : null;
        // Without an id no request is sent; the toast shows and the empty screen stays open.
        if (extra == null) {
            onRequestFailed(0, VIEW_CV);
            return;
        }
        // String.valueOf turns a numeric extra such as the Integer 7 into "7", the same text MyCVs
        // passes.
        String cvId = String.valueOf(extra);

        HashMap<String, String> params = new HashMap<String, String>();
        // The id goes both into the path and into the posted parameters.
        params.put("cv_id", cvId);
        params.put("icode", "");

        ApiTask apiTask = new ApiTask();
        apiTask.showProgress = true;
        apiTask.execute("/cv/view/" + cvId + "/", VIEW_CV, this, "POST", params);
    }
}
