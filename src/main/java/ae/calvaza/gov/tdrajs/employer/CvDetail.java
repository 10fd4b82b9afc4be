/*
 * Loads one CV, renders it, and routes each user action to the server or to another screen.
 * onCreate reads the cvid and icode extras, wires the buttons and calls loadCv, whose reply (tag
 * 124) is rendered as HTML; links tapped in that page are fetched again with tag 148. The note,
 * tag and share actions each send their own ApiTask request, and their success cases close the
 * dialog held in noteDialog or tagDialog. The tag dialog depends on tags and tagNames, two
 * parallel lists filled by the get-tags reply (tag 5001). The contact, activities, move, stage and
 * copy buttons open other screens and pass cvid along.
 */
package ae.calvaza.gov.tdrajs.employer;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.activities.SlidingPanel;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.model.KeyValue;
import ae.calvaza.gov.tdrajs.network.ApiTask;
import ae.calvaza.gov.tdrajs.screens.Home;
import ae.calvaza.gov.tdrajs.util.CustomWebView;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen showing one CV as HTML in a web view, with actions to share it by email, copy it to a
 * folder, tag it, add a note, or change its stage. Network results come back through
 * onRequestSucceeded, keyed by the request tag number, and failures come back through
 * onRequestFailed.
 */
public class CvDetail extends AppCompatActivity implements RequestListener, OnClickListener {

    String cvId;
    String jobId;
    String icode;
    Button contactButton;
    Button activitiesButton;
    Button moveButton;
    Button stageButton;
    Button addTagButton;
    Button addNoteButton;
    /**
     * Read from the optional cvStage extra. When it is false, the stage button is hidden even if a
     * job id was passed.
     */
    private boolean cvStageEnabled;

    ImageView backHomeButton;
    private Animation showAnimation;
    private Animation hideAnimation;
    Button shareButton;
    Button copyButton;
    EditText emailField;
    private CustomWebView cvWebView;
    private String requestUrl = "";
    private SlidingPanel emailPanel;
    String emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@" + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    /**
     * Kept in fields so the 5002 and 4073 success cases can dismiss them. Each show call replaces
     * the field with a new dialog.
     */
    Dialog tagDialog=null;
    Dialog noteDialog=null;
    /**
     * Scratch holder for the tag being parsed in case 5001. After parsing it refers to the last
     * tag read.
     */
    KeyValue currentTag;
    /**
     * Parallel lists in which tagNames.get(i) is the name of tags.get(i). The add-tag handler
     * relies on this to turn matched names back into ids. tagNames also backs the tag dialog's
     * autocomplete adapter.
     */
    List<KeyValue> tags=new ArrayList<>();
    ArrayList<String> tagNames=new ArrayList<>();

    /**
     * icode is compared before any request, so it must be non-null. The value "0" only shows a
     * toast and sends nothing. Otherwise icode goes into the query string and, with cv_id, into
     * the POST body, and the reply comes back as tag 124.
     */
    private void loadCv() {
        Map<String, String> data = new HashMap<String, String>();
        data.put("cv_id", cvId);
        data.put("icode", icode);
        if(icode.equals("0")){
            Toast.makeText(getApplicationContext(), "icode=0", Toast.LENGTH_LONG).show();
        }else {
            requestUrl = "/cv/view/" + cvId + "/?icode=" + icode;
            ApiTask apiTask = new ApiTask();
            apiTask.execute(requestUrl, 124, this, "POST", data);
        }
    }

    //Add Note Popup Dialog
    public void showAddNoteDialog(){
        // Each call builds a new dialog and stores it in noteDialog. The add button leaves it
        // open, and the 4073 success case closes it.
        noteDialog=new Dialog(CvDetail.this);
        View noteView = View.inflate(CvDetail.this, R.layout.dialog_cvdetail_addnote, null);
        noteDialog.setContentView(noteView);
        final EditText noteInput = (EditText)noteView.findViewById(R.id.dedit);
        //Cancel Button
        noteView.findViewById(R.id.dcancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noteDialog.dismiss();
            }
        });

        //Add Button
        noteView.findViewById(R.id.dadd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApiTask task=new ApiTask();
                String noteText=noteInput.getText().toString();
                // Only an exactly empty note is rejected, so text made only of spaces is still
                // sent.
                if(noteText.equals("")){
                    noteInput.setError("Please enter a note.");
                }else{
                    try {
                        // The note travels in the query string, so it is URL-encoded as UTF-8; for
                        // example "a b&c" becomes "a+b%26c".
                        noteText= URLEncoder.encode(noteInput.getText().toString(),"utf-8");
                        task.execute("/emp/cv/add-note/" + cvId + "/?note=" + noteText, 4073, CvDetail.this, "GET", null);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

            }


        });

        noteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        noteDialog.show();
    }

    //add Tag popup Dialog
    public void showAddTagDialog(){
        // As with the note dialog, a new Dialog replaces tagDialog on each call, so the 5002 case
        // closes the latest one.
        tagDialog=new Dialog(CvDetail.this);
        View v = View.inflate(CvDetail.this, R.layout.dialog_cvdetail_addtag, null);
        tagDialog.setContentView(v);

        final MultiAutoCompleteTextView tagInput= (MultiAutoCompleteTextView) v.findViewById(R.id.dedit);
        // The tag list is requested before the adapter exists. Its reply (tag 5001) later refills
        // tags and tagNames, and the adapter below is built over that same tagNames list.
        ApiTask task=new ApiTask();
        task.execute("/emp/cv/get-tags/", 5001, CvDetail.this, "GET", null);

        ArrayAdapter<String> autoCompleteAdapter=new ArrayAdapter<String>(CvDetail.this,R.layout.custom_dropdown_menu,tagNames);
        tagInput.setAdapter(autoCompleteAdapter);
        // CommaTokenizer splits the input at commas and appends ", " after each chosen suggestion.
        // With a threshold of 1, suggestions appear after one typed character.
        tagInput.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        tagInput.setThreshold(1);

        tagInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a suggestion strips the trailing comma the tokenizer added and then
                // disables the field, so no more text can be typed after the first pick.
                tagInput.setText(trimTrailingComma(tagInput.getText().toString().trim()));
                tagInput.setEnabled(false);
            }
        });

        //Cancel Button
        v.findViewById(R.id.dcancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tagDialog.dismiss();
            }
        });

        //Add Button
        v.findViewById(R.id.dadd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: with tags (7,"Java") and (9,"Senior"), the input "Java, Senior," trims
                // to "Java, Senior" and splits into "Java" and " Senior". These match indexes 0
                // and 1, so the request sends tag_id=7,9.
                String selectedTagString=trimTrailingComma(tagInput.getText().toString().trim());
                List<Integer> selectedTagIds = new ArrayList<Integer>();
                String[] selectedNames = selectedTagString.split(",");
                for (String tagName : selectedNames) {
                    tagName=tagName.trim();
                    // Names must match exactly after trimming. A name not in tagNames adds
                    // nothing, and a name entered twice adds its index twice.
                    for (int i = 0; i < tagNames.size(); i++) {
                        if (tagNames.get(i).equals(tagName)) {
                            selectedTagIds.add(i);
                        }
                    }
                }
                String tagIdsString="";
                // The indexes come from tagNames but are looked up in tags. If the two lists
                // differ in length, the loop stops at the first bad index and the ids gathered so
                // far are still sent.
                try {
                    for(int i=0;i<selectedTagIds.size();i++){
                        tagIdsString+=tags.get(selectedTagIds.get(i)).getKey()+",";
                    }
                }catch (IndexOutOfBoundsException e){
                    e.printStackTrace();
                }
                ApiTask task = new ApiTask();
                // With no matching names, tag_id is sent with no value.
                task.execute("/emp/cv/add-tag/" + cvId + "/?tag_id=" + trimTrailingComma(tagIdsString), 5002, CvDetail.this, "GET", null);
            }
        });
        tagDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        tagDialog.show();
    }

    /**
     * Removes at most one trailing comma, so "a,b," becomes "a,b" and "a,," becomes "a,". Null and
     * empty input are returned unchanged.
     */
    public String trimTrailingComma(String source){
        if(source!=null && source.length()>0 && source.charAt(source.length()-1)==','){
            source=source.substring(0,source.length()-1);
        }
        return source;
    }

    /**
     * Wraps the base context with ViewPump before the activity uses it, so views inflated on this
     * screen pass through ViewPump.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onRequestFailed(int statusCode, int tag) {
        String error_msg="";
        // Only the note, add-tag and get-tags requests show a failure toast. Any other tag,
        // including the CV load (124), link fetch (148) and share (125), returns with no message.
        switch (tag) {
            case 4073:
                error_msg="Failed to add note";
                break;
            case 5002:
                error_msg="Failed to add tag";
                break;
            case 5001:
                error_msg="Cant get the tags!";
                break;
            default:
                return;
        }
        Toast.makeText(this, error_msg, Toast.LENGTH_LONG).show();

    }

    @Override
    public void onRequestSucceeded(String json, int tag) {
        // Dispatches on the tag number given to ApiTask.execute. A tag not listed here is ignored.
        switch (tag) {
            case 5001:
                try {
                    // Each response replaces tags and tagNames, which the dialog's adapter shows.
                    tags.clear();
                    tagNames.clear();
                    JSONArray array = new JSONArray(json);
                    // Each element must have id and tag_name. A JSONException stops parsing and
                    // keeps the tags read so far, but it skips the copy loop, so tagNames stays
                    // empty.
                    for(int i=0;i<array.length();i++){
                        currentTag=new KeyValue();
                        currentTag.setKey(array.getJSONObject(i).getString("id").trim());
                        currentTag.setValue(array.getJSONObject(i).getString("tag_name").trim());
                        tags.add(currentTag);
                    }
                    // Names are copied in the same order, which keeps tagNames index-aligned with
                    // tags.
                    for(int i=0;i<tags.size();i++){
                        String name=tags.get(i).getValue();
                        tagNames.add(name);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 5002:
                // tagDialog is set by showAddTagDialog, whose add button sent this request, so it
                // is non-null here.
                tagDialog.dismiss();
                tagDialog.hide();
                Toast.makeText(this,"Tags successfully added",Toast.LENGTH_LONG).show();
                break;
            case 4073:
                noteDialog.dismiss();
                noteDialog.hide();
                // Clearing tagNames also empties the list behind the tag dialog's adapter. The
                // next tag dialog fetches the names again.
                tagNames.clear();
                Toast.makeText(this,"Note added Successfully",Toast.LENGTH_LONG).show();
                break;
            // Reply to a link tapped in the CV page, sent by the WebViewClient installed in case
            // 124.
            case 148:
                try {
                    JSONObject cvData=new JSONObject(json);
                    // Parsed the same way as case 124. getString throws when cvID is missing,
                    // which skips loading the page.
                    JSONObject obj=cvData.getJSONArray("viewCV").getJSONObject(0);
                    obj.getString("cvID");
                    String convertedCV = obj.getString("cvHTML");
                    String summary = "<!DOCTYPE html><html><head></head><body style=\"text-align:left\">" + convertedCV + "</body>";
                    // Like case 124, this loads through loadDataWithBaseURL, which takes the HTML
                    // as it is; the same body wrapper is used.
                    cvWebView. loadDataWithBaseURL("fake-url", summary, "text/html; charset=UTF-8", "US-ASCII", null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 124:
                try {
                    JSONObject cvData=new JSONObject(json);
                    // The CV is the first element of the viewCV array. A missing array, an empty
                    // array, or a missing cvID or cvHTML throws JSONException, and nothing is
                    // shown.
                    JSONObject obj=cvData.getJSONArray("viewCV").getJSONObject(0);
                    obj.getString("cvID");
                    String convertedCV = obj.getString("cvHTML");
                    String summary = "<!DOCTYPE html><html><head></head><body style=\"text-align:left\">" + convertedCV + "</body>";
                    cvWebView.loadDataWithBaseURL(null, summary, "text/html", "utf-8", null);
                    // The client is installed after the first load. From then on, each page
                    // navigation is fetched through ApiTask with tag 148, and returning true stops
                    // the web view from navigating on its own.
                    cvWebView.setWebViewClient(new WebViewClient() {

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url){
                            ApiTask task = new ApiTask();
                            task.execute(url, 148, CvDetail.this, "GET", null);
                            return true;
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 125:
                try {
                    JSONObject cvData=new JSONObject(json);
                    // The message is the first share_cv element. Html.fromHtml turns any markup in
                    // it into plain text for the toast, and the email panel is left open.
                    JSONObject obj=cvData.getJSONArray("share_cv").getJSONObject(0);

                    obj.getString("status");
                    String message = obj.getString("message");
                    Toast.makeText(getApplicationContext(), Html.fromHtml(message).toString(), Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // dismiss menu first if it is showing
        if (emailPanel.isShown()) {
            // Hiding the panel consumes the back press, so the activity finishes only when the
            // panel is already hidden.
            emailPanel.setVisibility(View.GONE);
            emailPanel.startAnimation(hideAnimation);

        } else {
            finish();
        }
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cv_detail);
        shareButton = (Button) findViewById(R.id.btn_share);
        copyButton = (Button) findViewById(R.id.btnCv);
        cvWebView = (CustomWebView) findViewById(R.id.cvDetail_view);
        contactButton = (Button) findViewById(R.id.btn_contact);
        activitiesButton = (Button) findViewById(R.id.btn_activities);
        moveButton = (Button) findViewById(R.id.btn_MoveCv);
        stageButton = (Button) findViewById(R.id.btn_cv_stage);
        addTagButton=(Button)findViewById(R.id.btn_add_tag);
        addNoteButton=(Button)findViewById(R.id.btn_add_note);

        // Both extras are read without checks, so the starting intent must carry an extras bundle,
        // and icode must be present for loadCv.
        cvId = getIntent().getExtras().getString("cvid");
        icode=getIntent().getExtras().getString("icode");

        // The stage button is shown only for a non-null job_id. The cvStage check after it can
        // hide it again; for example, job_id "12" with cvStage false ends as GONE.
        if(getIntent().hasExtra("job_id"))
        {
            jobId = getIntent().getExtras().getString("job_id");
            if(jobId != null)
            {
                stageButton.setVisibility(View.VISIBLE);
            }

        }
        if(getIntent().getExtras().containsKey("cvStage"))
        {
            cvStageEnabled = getIntent().getBooleanExtra("cvStage", true);
            if(!cvStageEnabled){
                stageButton.setVisibility(View.GONE);
            }
        }

        backHomeButton=(ImageView)findViewById(R.id.backtoHomeBtn);

        emailPanel = (SlidingPanel) findViewById(R.id.popup_window_email_cv);
        // The email panel starts hidden. The show and hide animations are loaded once here and
        // reused by every toggle.
        emailPanel.setVisibility(View.GONE);
        showAnimation = AnimationUtils.loadAnimation(CvDetail.this, R.anim.popup_show);
        hideAnimation = AnimationUtils.loadAnimation(CvDetail.this, R.anim.popup_hide);

        emailField = (EditText) findViewById(R.id.editText1);
        Button doneButton = (Button) findViewById(R.id.btn_done);
        Button cancelButton = (Button) findViewById(R.id.btn_cancel);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailPanel.setVisibility(View.GONE);
                emailPanel.startAnimation(hideAnimation);
            }
        });

        contactButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CvDetail.this, ContactDialogActivity.class);
                intent.putExtra("cvid", cvId);
                startActivity(intent);
            }
        });

        activitiesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CvDetail.this, CvActivity.class);
                intent.putExtra("cvid", cvId);
                startActivity(intent);
            }
        });

        moveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CvDetail.this, MoveCvActivity.class);
                intent.putExtra("cvid", cvId);
                startActivity(intent);
            }
        });

        stageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // CvStageActivity reads both cvid and job_id from these extras to load the stages
                // and update this CV.
                Intent intent = new Intent(CvDetail.this, CvStageActivity.class);
                intent.putExtra("cvid", cvId);
                intent.putExtra("job_id", jobId);
                startActivity(intent);
            }
        });

        addTagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddTagDialog();
            }
        });

        addNoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddNoteDialog();
            }
        });




        doneButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // The request map is filled before validation. It is sent only when the trimmed
                // address is non-empty and matches emailPattern, and the reply returns as tag 125.
                Map<String, String> data = new HashMap<String, String>();
                String emailAddress = emailField.getText().toString().trim();
                data.put("cvid", cvId);
                data.put("email", emailAddress);
                data.put("icode", icode);

                if (emailAddress.length() == 0) {
                    emailField.setError("Require");
                } else if (!emailAddress.matches(emailPattern)) {
                    emailField.setError("Email not valid");
                } else {
                    ApiTask apiTask = new ApiTask();
                    apiTask.execute("/emp/cv/share/", 125, CvDetail.this, "POST", data);
                }
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                emailPanel.setVisibility(View.GONE);
                emailPanel.startAnimation(hideAnimation);
            }
        });
        backHomeButton.setOnClickListener(new OnClickListener() {//back to home activity
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), Home.class);
                startActivity(intent);
            }
        });

        // The CV starts loading once the action buttons are wired. Its result arrives later
        // through onRequestSucceeded.
        loadCv();

        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Share takes its hover background and copy loses its own; the copy listener does
                // the opposite. Pressing share toggles the email panel rather than sending
                // anything.
                shareButton.setBackgroundResource(R.drawable.sharehover);
                copyButton.setBackgroundResource(R.drawable.copycv);

                if (emailPanel.isShown()) {
                    emailPanel.setVisibility(View.GONE);
                    emailPanel.startAnimation(hideAnimation);
                } else {
                    emailPanel.setVisibility(View.VISIBLE);
                    emailPanel.startAnimation(showAnimation);
                }

            }
        });
        copyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                shareButton.setBackgroundResource(R.drawable.share);
                copyButton.setBackgroundResource(R.drawable.copycvhover);
                // The copy is handled on FolderList, which receives only the cvid.
                Intent intent = new Intent(getApplicationContext(), FolderList.class);
                intent.putExtra("cvid", cvId);
                startActivity(intent);
            }
        });
    }
}
