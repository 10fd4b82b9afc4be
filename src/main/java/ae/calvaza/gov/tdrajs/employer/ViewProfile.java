package ae.calvaza.gov.tdrajs.employer;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.network.ApiTask;
import ae.calvaza.gov.tdrajs.screens.Home;
import ae.calvaza.gov.tdrajs.util.ArabicTextShaper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the signed-in employer's personal information. Edit opens EditProfile with the same
 * "profile_data" map, and the profile is loaded again whenever this screen comes back.
 */
public class ViewProfile extends AppCompatActivity implements RequestListener {

    HashMap<String, String> profileData;
    Typeface typeface;
    Button editButton;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(CvSession.getInstance().isEnglish() ? R.layout.view_profile : R.layout.ar_view_profile);
        typeface = ArabicTextShaper.getTypeface(this);
        CvSession.setTextViewFont((TextView) findViewById(R.id.vp_title), getString(R.string.ch_personal_info), typeface);

        ((ImageView) findViewById(R.id.home_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ViewProfile.this, Home.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
        ((ImageView) findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        editButton = (Button) findViewById(R.id.vp_edit);
        CvSession.setButtonText(editButton, getString(R.string.ch_edit_profile), typeface);
        // Enabled once a profile has been shown, so EditProfile always gets a map.
        editButton.setEnabled(false);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ViewProfile.this, EditProfile.class);
                intent.putExtra("profile_data", profileData);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs after onCreate, so this is the first load as well as the reload after editing.
        new ApiTask().execute("/emp/profile/", 106, this, "GET", null);
    }

    /**
     * Keys as EditProfile reads them: "11" first name, "2" last name, "16" contact title, "13"
     * nationality, "14" date of birth, "17" residence country, "8" city, "City" free-text city,
     * "9" email, "10" mobile.
     */
    private void showProfile() {
        showField(R.id.vp_first_name, "11");
        showField(R.id.vp_last_name, "2");
        showField(R.id.vp_contact_title, "16");
        showField(R.id.vp_nationality, "13");
        showField(R.id.vp_birth_date, "14");
        showField(R.id.vp_residence_country, "17");
        showField(R.id.vp_city, "8");
        showField(R.id.vp_email, "9");
        showField(R.id.vp_mobile, "10");
        editButton.setEnabled(true);
    }

    private void showField(int viewId, String key) {
        String value = profileData.get(key);
        CvSession.setTextViewFont((TextView) findViewById(viewId), value == null ? "" : value, typeface);
    }

    @Override
    public void onRequestFailed(int statusCode, int requestCode) {
    }

    @Override
    public void onRequestSucceeded(String result, int tag) {
        if (tag != 106) {
            return;
        }
        try {
            JSONObject profile = new JSONObject(result).getJSONObject("profile_data");
            HashMap<String, String> data = new HashMap<String, String>();
            Iterator<String> keys = profile.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                data.put(key, profile.optString(key));
            }
            profileData = data;
            showProfile();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
