/*
 * Lists the user's CVs and offers actions on them: view, e-mail, refresh, create, and upload a
 * file picked from local folders. initScreen applies the saved language and builds the views. It
 * shows any CVs already in CvSession, loading them from file first when the session is empty, and
 * then asks ApiRequests.getMyCvs for the list. Replies come back through onRequestSucceeded keyed
 * by request code, and the static cvId together with selectedView carry the chosen CV from a row
 * tap to the later actions and replies. When started with request_code 17 the screen acts as a
 * picker and returns the tapped CV's id as its result.
 */
package ae.calvaza.gov.tdrajs.screens;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.activities.SlidingPanel;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.model.CvSummary;
import ae.calvaza.gov.tdrajs.network.ApiRequests;
import ae.calvaza.gov.tdrajs.network.ApiTask;
import ae.calvaza.gov.tdrajs.network.CvUploadTask;
import ae.calvaza.gov.tdrajs.util.ArabicTextShaper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class MyCVs extends AppCompatActivity implements RequestListener, FolderLayout.FolderListener, View.OnClickListener, View.OnTouchListener {
    private Typeface typeface;
    private String requestParams = null;
    private ListView cvListView;
    private LinearLayout contentLayout;
    private SlidingPanel popupPanel;
    private Animation hideAnimation;
    /**
     * Holds the row view last tapped in normal mode; a refresh reply (case 21) writes today's date
     * into this row's last-modified field.
     */
    private View selectedView;
    private FolderLayout folderLayout;

    /**
     * Defaults to 5 unless the starting intent supplies request_code; 17 switches to picker mode.
     * The value is also passed to CvSession.loadFromFile.
     */
    private int requestCode = 5;

    /**
     * Static, so shared by all instances. It is set from the first CV of the last list reply and
     * then from the row last tapped; the e-mail, refresh and view actions use it.
     */
    public static String cvId;

    /**
     * Set by onFileSelected and read only when the upload dialog's OK is pressed, so it always
     * holds the file most recently offered for upload.
     */
    private String uploadPath = "";

    private AlertDialog emailDialog;
    private String emailUrl;

    /**
     * The send button issues request 16. The dialog stays open until case 16 of onRequestSucceeded
     * dismisses it.
     */
    private void showEmailDialog() {

        LayoutInflater layoutInflater = this.getLayoutInflater();
        View dialogLayout = layoutInflater.inflate(R.layout.cv_email_dialog, null);
        final EditText text = dialogLayout.findViewById(R.id.et_input);
        Button btn_cancel = dialogLayout.findViewById(R.id.btn_cancel);
        Button btn_send = dialogLayout.findViewById(R.id.btn_send);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(ArabicTextShaper.shapeArabic( getString(R.string.cvMenu_emailCv)));
        builder.setMessage("Please enter email address");

        builder.setView(dialogLayout);

        // The lambda reads the emailDialog field, which is assigned below; this works because a
        // click can only happen after the dialog is shown.
        btn_cancel.setOnClickListener((View view) -> emailDialog.dismiss());

        btn_send.setOnClickListener((view) -> {

            ApiTask apiTask = new ApiTask();
            emailUrl = "/cv/sendmail?cvID=" + cvId;
            // The single-argument URLEncoder.encode uses the platform default charset; a space
            // becomes "+" and "&" becomes "%26", so the typed text cannot add extra query
            // parameters.
            emailUrl += "&email=" + URLEncoder.encode(text.getText().toString());
            apiTask.execute(emailUrl, 16, MyCVs.this, "GET", requestParams);

        });

        emailDialog = builder.create();
        emailDialog.show();

    }

    /**
     * Applies the saved language (default "en") before inflating the layout, so inflated strings
     * use it. Runs again on configuration changes, which re-creates every view and listener; the
     * create-first-CV listener is set after it, in onCreate and onConfigurationChanged.
     */
    private void initScreen() {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MyCVs.this);

        CvSession.getInstance().language = pref.getString("preferredLanguage", "en");
        Locale locale = new Locale(CvSession.getInstance().language);
        // The default locale and the resource configuration are both updated before
        // setContentView, so strings resolved during inflation come from the chosen language.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        MyCVs.this.getBaseContext().getResources().updateConfiguration(config,
                MyCVs.this.getBaseContext().getResources().getDisplayMetrics());

        setContentView(R.layout.mycv_list);

        TextView titleView = findViewById(R.id.cv_title);
        Typeface typeface = ArabicTextShaper.getTypeface(this);
        CvSession.setTextViewFont(titleView, getString(R.string.my_cv), typeface);

        contentLayout = findViewById(R.id.middleLayout);
        contentLayout.setOnTouchListener(this);
        cvListView = findViewById(R.id.cv_list);
        folderLayout = findViewById(R.id.localfolders);
        folderLayout.setListener(this);

        Intent intent = this.getIntent();

        if (intent.hasExtra("request_code")) {
            requestCode = intent.getIntExtra("request_code", 5);
        }

        boolean shouldRefresh = false;

        // opened to pick a CV for a job application
        if (requestCode == 17) {

            findViewById(R.id.mycv_upload).setVisibility(View.GONE);
            findViewById(R.id.mycv_backtoHomeBtn).setVisibility(View.GONE);
            findViewById(R.id.mycv_back).setVisibility(View.VISIBLE);
            String msg = ArabicTextShaper.shapeArabic(getString(R.string.msg_cvSelectForJob));
            Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
        }

        // Loads CVs from the local file only when the session holds none, so CVs already in memory
        // are shown without reading the file again.
        if (CvSession.getInstance().cvs.size() <= 0) {
            CvSession.getInstance().loadFromFile(this, requestCode);
        }

        // When CVs are available the list is shown immediately and the request below is sent with
        // shouldRefresh false; when none are available only the flag differs, set to true.
        if (CvSession.getInstance().cvs != null && CvSession.getInstance().cvs.size() > 0) {
            CvListAdapter adapter = new CvListAdapter(this, android.R.layout.simple_list_item_1, CvSession.getInstance().cvs);
            cvListView.setAdapter(adapter);
        } else {
            shouldRefresh = true;
        }

        ApiRequests.getMyCvs(this, shouldRefresh);

        findViewById(R.id.mycv_upload).setOnClickListener(this);
        findViewById(R.id.mycv_upload_file).setOnClickListener(this);
        findViewById(R.id.mycv_back).setOnClickListener(this);
        findViewById(R.id.mycv_backtoHomeBtn).setOnClickListener(this);

        popupPanel = findViewById(R.id.popup_window_mycv);
        popupPanel.setOnTouchListener(this);
        popupPanel.setVisibility(View.GONE);

        hideAnimation = AnimationUtils.
                loadAnimation(this, R.anim.popup_hide);

        setupButtons();

    }

    /**
     * Fills the "$cv_id" placeholder with the id, so id 42 gives "/cv/refresh/42/"; the reply
     * comes back as code 21.
     */
    public void refreshCv(int id) {

        ApiTask apiTask = new ApiTask();
        apiTask.execute("/cv/refresh/$cv_id/".replace("$cv_id", String.valueOf(id)), 21, this, "GET", requestParams);

    }

    public void setupButtons() {

        Button emailCv = findViewById(R.id.email_mycv);
        emailCv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEmailDialog();
            }
        });

        Button refreshCv = findViewById(R.id.refresh_mycv);
        refreshCv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cvId must hold a decimal integer; Integer.parseInt throws NumberFormatException
                // for null or non-numeric text.
                refreshCv(Integer.parseInt(cvId));
            }
        });

        Button viewCv = findViewById(R.id.view_mycv);
        viewCv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent viewCVIntent = new Intent(MyCVs.this, ViewCV.class);
                viewCVIntent.putExtra("cvID", cvId);

                startActivity(viewCVIntent);
            }
        });

        Button editCv = (Button) findViewById(R.id.edit_cv);
        editCv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String website = "https://jobs.example/en/mycvs/?cv_id=" + cvId;
                Uri url = Uri.parse(website);
                Intent intent = new Intent(MyCVs.this, EditCv.class);
                startActivity(intent);

            }
        });

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onRequestFailed(int statusCode, int tag) {

    }

    /**
     * Shows a dialog naming the folder that cannot be read; its OK button only closes the dialog.
     */
    @Override
    public void onFolderUnreadable(File file) {

        AlertDialog.Builder builder = new AlertDialog.Builder(MyCVs.this);
        builder.setIcon(R.drawable.icon);
        builder.setTitle("[" + file.getName() + "] folder can't be read!");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.show();

    }

    @Override
    public void onRequestSucceeded(String response, int tag) {

        System.out.println("MyCVs JSON result " + response);

        switch (tag) {

            // CV sent by e-mail
            case 16:

                // The dialog is dismissed only if it is still open, for example when Cancel was
                // not pressed before the reply arrived.
                if (emailDialog.isShowing()) {
                    emailDialog.dismiss();
                }

                Toast.makeText(getBaseContext(), "Email Sent Successfully", Toast.LENGTH_LONG).show();
                break;


            // CV refreshed
            case 21:


                // The new date is built on the device in year-month-day form with hyphens, not
                // read from the reply.
                TextView lastModified = (TextView) selectedView.findViewById(R.id.last_modified);
                lastModified.setText(DateFormat.format("yyyy-MM-dd", new Date()).toString());

                break;

            case 15:

                // Requests the CV list again with the refresh flag false.
                ApiRequests.getMyCvs(this, false);
                break;

            // CV list loaded
            case 5:


                try {
                    JSONObject jobj = new JSONObject(response);

                    // Takes the id of the first CV in the "CVs" array. A missing key or an empty
                    // array throws, the exception is caught, and cvId keeps its earlier value.
                    cvId = jobj.getJSONArray("CVs").getJSONObject(0).getString("cvID");

                } catch (Exception e) {
                    e.printStackTrace();
                }


                // The rows come from the session's cvs, not from the parsed reply.
                if (CvSession.getInstance().cvs != null && CvSession.getInstance().cvs.size() > 0) {
                    findViewById(R.id.cv_empty_layout).setVisibility(View.GONE);
                    cvListView.setVisibility(View.VISIBLE);
                    CvListAdapter adapter = new CvListAdapter(this, android.R.layout.simple_list_item_1, CvSession.getInstance().cvs);
                    cvListView.setAdapter(adapter);
                    // The list is saved only when it has rows; an empty list leaves the saved file
                    // as it was.
                    CvSession.getInstance().saveToFile(this, tag);
                } else {
                    // With no CVs the list is hidden and the empty layout shows two prompts, the
                    // second being the create_first_cv view that onCreate wires to onClick.
                    TextView t = (TextView) findViewById(R.id.diplayMessage);

                    findViewById(R.id.cv_empty_layout).setVisibility(View.VISIBLE);
                    cvListView.setVisibility(View.GONE);
                    CvSession.setTextViewFont(t, getString(R.string.msg_youHaveNotCreatedAnyCv), typeface);

                    t = (TextView) findViewById(R.id.create_first_cv);
                    CvSession.setTextViewFont(t, getString(R.string.msg_createNewCV), typeface);
                }
        }

    }

    @Override
    public void onBackPressed() {

        BackPressHandler.handle();

        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {

        // In picker mode this calls the superclass back handling directly, skipping this class's
        // onBackPressed override. Otherwise it swaps the folder view back to the list.
        if (view.getId() == R.id.mycv_back) {

            if (requestCode == 17) {

                super.onBackPressed();

            } else {

                findViewById(R.id.mycv_back).setVisibility(View.GONE);
                findViewById(R.id.mycv_upload).setVisibility(View.VISIBLE);
                findViewById(R.id.cv_list).setVisibility(View.VISIBLE);
                findViewById(R.id.localfolders).setVisibility(View.GONE);

                // The CV_UPLOADED extra is removed before reloading, so a positive value forces a
                // refreshed list only once per intent.
                if (getIntent().hasExtra("CV_UPLOADED") && getIntent().getExtras().getInt("CV_UPLOADED") > 0) {
                    getIntent().removeExtra("CV_UPLOADED");
                    ApiRequests.getMyCvs(this, true);
                }
            }

        } else if (view.getId() == R.id.mycv_upload_file) {

            // Swaps the CV list for the folder view, where a picked file is uploaded as a CV.
            findViewById(R.id.mycv_back).setVisibility(View.VISIBLE);
            findViewById(R.id.mycv_upload).setVisibility(View.GONE);
            findViewById(R.id.cv_list).setVisibility(View.GONE);
            findViewById(R.id.cv_empty_layout).setVisibility(View.GONE);
            findViewById(R.id.localfolders).setVisibility(View.VISIBLE);

        } else if (view.getId() == R.id.mycv_upload) {

            // At most five CVs are allowed: with five or more in the session the user gets an
            // error toast instead of the create screen.
            if (CvSession.getInstance().cvs.size() >= 5) {

                String msg = getString(R.string.err_cv_max_cv_reached);
                Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();

            } else {

                Intent intent = new Intent(this, CVAddPersonalInfo.class);
                startActivity(intent);
            }

        } else if (view.getId() == R.id.mycv_backtoHomeBtn) {

            Intent homeIntent = new Intent(this, Home.class);
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(homeIntent);

        } else if (view.getId() == R.id.create_first_cv) {

            Uri url = Uri.parse("https://jobs.example/en/new-cv/");
            Intent eIntent = new Intent(Intent.ACTION_VIEW, url);
            startActivity(eIntent);

        } else {

            // a CV row was tapped: in picker mode the chosen CV goes back to JobDetail
            switch (requestCode) {

                // The tag holds the row position set by CvListAdapter, and that position selects
                // the CV whose cvID goes back to the caller as "selectedCVid".
                case 17:

                    Intent picked = new Intent().putExtra("selectedCVid", CvSession.getInstance().cvs.get((Integer) view.getTag()).cvID);
                    setResult(RESULT_OK, picked);
                    finish();
                    break;


                case 5:

                    // In normal mode the tapped row and its id are remembered for the popup
                    // actions and for a later refresh reply, and the CV then opens in ViewCV.
                    int pos = (Integer) view.getTag();
                    CvSummary cv = CvSession.getInstance().cvs.get(pos);

                    selectedView = view;
                    cvId = String.valueOf(cv.cvID);

                    Intent intent = new Intent(this, ViewCV.class);
                    intent.putExtra("cvID", cvId);
                    startActivity(intent);
                    break;


            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        initScreen();

        // Only the presence of the "new cv created" extra matters; its value is not read.
        if (getIntent().hasExtra("new cv created")) {

            String msg = getString(R.string.MSG_CV_CREATE_SUCCESS);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(msg);
            builder.setPositiveButton(getString(R.string.txt_ok), null);
            builder.show();


        }

        // initScreen does not bind this view, so both onCreate and onConfigurationChanged attach
        // the listener after calling it.
        View emptyCv = findViewById(R.id.create_first_cv);
        emptyCv.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rebuilds the whole screen, which applies the language again and sends a new list
        // request.
        initScreen();
        findViewById(R.id.create_first_cv).setOnClickListener(this);
    }

    /**
     * A touch on the middle layout hides the popup panel and consumes the event; touches on the
     * panel itself return false, so normal handling continues.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean touchConsumed = false;
        switch (v.getId()) {

            case R.id.middleLayout:

                popupPanel.setVisibility(View.GONE);
                popupPanel.startAnimation(hideAnimation);
                touchConsumed = true;
                break;

            default:

        }

        return touchConsumed;
    }

    @Override
    public void onFileSelected(File file) {
        // Joins the folder's current path and the file name, so "/sdcard/Docs" and "cv.pdf" give
        // "/sdcard/Docs/cv.pdf".
        uploadPath = folderLayout.getCurrentPath() + "/" + file.getName();

        AlertDialog.Builder builder = new AlertDialog.Builder(MyCVs.this);
        builder.setIcon(R.drawable.icon);
        builder.setTitle("Upload CV? [" + file.getName() + "]");
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                new CvUploadTask(uploadPath).execute(MyCVs.this);
            }
        });

        builder.show();

    }

    /**
     * Built with the activity as its context, which is what allows getView to cast that context to
     * a click listener.
     */
    class CvListAdapter extends ArrayAdapter<CvSummary> {

        TextView t;

        public CvListAdapter(Context context, int textViewResourceId, ArrayList<CvSummary> objects) {
            super(context, textViewResourceId, objects);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vView = convertView;


            // A recycled row keeps its layout; new rows get the English or Arabic layout depending
            // on CvSession.isEnglish.
            if (vView == null) {
                LayoutInflater vi = LayoutInflater.from(getContext());

                int layoutId = CvSession.getInstance().isEnglish() ? R.layout.mycv_item : R.layout.ar_mycv_item;

                vView = vi.inflate(layoutId, null);
            }

            if (position == 0) {
                vView.setSelected(true);
            }

            // The four caption labels are set again on every bind using the typeface field.
            t = (TextView) vView.findViewById(R.id.cvlastModifiedText);
            CvSession.setTextViewFont(t, getString(R.string.cvlastModified), typeface);

            t = (TextView) vView.findViewById(R.id.cvApplicationsText);
            CvSession.setTextViewFont(t, getString(R.string.cvApplications), typeface);

            t = (TextView) vView.findViewById(R.id.cvViewsText);
            CvSession.setTextViewFont(t, getString(R.string.cvViews), typeface);

            t = (TextView) vView.findViewById(R.id.cvSearchesText);
            CvSession.setTextViewFont(t, getString(R.string.cvSearches), typeface);

            TextView title = (TextView) vView.findViewById(R.id.cv_title);
            TextView lastModified = (TextView) vView.findViewById(R.id.last_modified);
            TextView views = (TextView) vView.findViewById(R.id.cv_views);
            TextView searches = (TextView) vView.findViewById(R.id.cv_searches);
            TextView applications = (TextView) vView.findViewById(R.id.cv_applied_app);
            ImageView tick = (ImageView) vView.findViewById(R.id.default_tick);

            CvSummary cv = getItem(position);

            CvSession.setTextViewFont(title, cv.cvTitle, typeface);
            CvSession.setTextViewFont(lastModified, cv.lastUpdated, typeface);
            CvSession.setTextViewFont(views, Integer.toString(cv.timesViewed), typeface);
            CvSession.setTextViewFont(searches, Integer.toString(cv.timesSearched), typeface);
            CvSession.setTextViewFont(applications, Integer.toString(cv.numApplications), typeface);

            // The default tick image is cleared on every row.
            tick.setImageDrawable(null);
            // Row taps go to MyCVs.onClick, which reads the position from the tag set on the next
            // line to pick the CV from CvSession.
            vView.setOnClickListener((View.OnClickListener) getContext());
            vView.setTag(position);

            return vView;
        }
    }
}
