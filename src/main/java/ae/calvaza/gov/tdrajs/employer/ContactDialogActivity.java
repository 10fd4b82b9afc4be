/*
 * Lets an employer write a message about one CV and send it, optionally starting from a letter
 * template stored on the server. onCreate inflates the English or Arabic layout, puts a
 * placeholder entry first in the spinner list and requests the template titles. Each ApiTask
 * reports back through onRequestSucceeded or onRequestFailed with the numeric code it was started
 * with, and the switch there routes the reply. Picking a real template requests its subject and
 * body and writes them into the editable fields. Pressing done posts the current field text with
 * the CV id, and a successful reply appears in an alert whose OK button closes the screen.
 */
package ae.calvaza.gov.tdrajs.employer;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.network.ApiTask;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactDialogActivity extends AppCompatActivity implements RequestListener {
    EditText subjectInput;
    EditText messageInput;
    String cvId;
    String initialSubject;
    String initialBody;
    Spinner letterSpinner;
    /**
     * Shared by the adapter and the spinner listener: the placeholder added in onCreate sits at
     * index 0 and server entries follow in reply order, so a spinner position is also an index
     * into this list.
     */
    List<Letter> letters = new ArrayList<>();

    /**
     * Stretches the window to the full screen width and lets its height follow its content, and
     * keeps the screen open when the user touches outside it; copying the current attributes first
     * means only width and height change.
     */
    private void lockDialogSize(){
        setFinishOnTouchOutside(false);
        Window window = this.getWindow();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(window.getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    public void loadLetterList(){
        // Request code 139 must match the case in onRequestSucceeded that fills the spinner.
        new ApiTask().execute("/emp/letters/get", 139, ContactDialogActivity.this, "GET", null);

    }

    /**
     * Posts the chosen template id; the reply comes back under code 140 and replaces the subject
     * and message text.
     */
    public void loadLetter(String letterId){
        Map<String, String> params = new HashMap<>();
        params.put("letter_id", letterId);

        // Request code 140 must match the case in onRequestSucceeded that writes the template body
        // into the message field.
        new ApiTask().execute("/emp/letters/load/", 140, ContactDialogActivity.this, "POST", params);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onRequestFailed(int statusCode, int callBackCode) {
        // Only a failed send (code 137) shows an error; a failed title list or template load
        // leaves the spinner and fields as they were.
        if (callBackCode == 137)
        {
            ErrorDialog e = new ErrorDialog(this);
            e.showError("Message Not Send");
        }
    }

    @Override
    public void onRequestSucceeded(String response, int callBackCode) {
        switch (callBackCode){
            case 137:
                try {
                    JSONObject jsonRootObject = new JSONObject(response);

                    // The reply must hold a contact_cv array whose first object has a message
                    // string; that string may contain HTML, which Html.fromHtml turns into plain
                    // text for the alert.
                    JSONArray jsonArray = jsonRootObject.getJSONArray("contact_cv");
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    String message = jsonObject.getString("message");

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(Html.fromHtml(message).toString())
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                    builder.show();
                } catch (Exception e) {
                    // A reply that does not parse is only logged, so no alert appears and the
                    // screen stays open.
                    e.printStackTrace();
                }
                break;

            case 139:
                try {
                    JSONObject jsonRootObject = new JSONObject(response);
                    // If one entry lacks a key, parsing stops there, but entries added before it
                    // stay in the list.
                    JSONArray jsonArray = jsonRootObject.getJSONArray("letters_template");
                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String id = jsonObject.getString("letter_id");
                        String title = jsonObject.getString("letter_title");
                        letters.add(new Letter(id, title));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The adapter is attached even when parsing failed, in which case the spinner
                // shows only the placeholder.
                LetterAdapter adapter = new LetterAdapter();
                letterSpinner.setAdapter(adapter);
                letterSpinner.setOnItemSelectedListener(
                        new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                String letterId = letters.get(position).getId();
                                // "0" is the placeholder entry
                                if(!letterId.equals("0")){
                                    loadLetter(letterId);
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        }
                );
                break;

            case 140:
                try {
                    JSONObject jsonRootObject = new JSONObject(response);
                    JSONArray jsonArray = jsonRootObject.getJSONArray("letter");
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    String subject = jsonObject.getString("letter_sub");
                    String body = jsonObject.getString("letter_body");
                    subjectInput.setText(subject);
                    // letterBody keeps the raw HTML of the loaded template while the field shows
                    // it rendered; later typing in the field does not change letterBody.
                    letterBody = body;
                    messageInput.setText(Html.fromHtml(letterBody));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Raw HTML body of the most recently loaded template; null until a template has loaded.
     */
    public String letterBody;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before content is set, so this call comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        final CvSession cvSession = CvSession.getInstance();
        if(cvSession.isEnglish()) {
            setContentView(R.layout.contact);
        } else {
            setContentView(R.layout.ar_contact);
        }
        lockDialogSize();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        subjectInput = (EditText) findViewById(R.id.editTextSubject);
        messageInput = (EditText) findViewById(R.id.editTextMessage);
        letterSpinner = (Spinner) findViewById(R.id.letter);
        // Added before the title request so the placeholder stays at position 0, ahead of the
        // entries appended in the 139 reply.
        letters.add(new Letter("0", getResources().getString(R.string.select_letter)));
        loadLetterList();

        initialSubject = subjectInput.getText().toString();
        initialBody = messageInput.getText().toString();
        // The launching intent must carry the CV id under "cvid"; if the intent has no extras at
        // all, getExtras() returns null and this line throws.
        cvId = getIntent().getExtras().getString("cvid");

        Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();

            }
        });

        Button btnDone = (Button) findViewById(R.id.btn_done);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The body is read from the field at tap time, so edits made after loading a
                // template are sent, and the template's HTML markup is not.
                Map<String, String> params = new HashMap<>();
                params.put("cvid", cvId);
                params.put("subject", subjectInput.getText().toString());
                params.put("body", messageInput.getText().toString());

                new ApiTask().execute("/emp/cv/contact/", 137, ContactDialogActivity.this, "POST", params);
            }
        });

    }

    /**
     * Draws each entry of the letters list with the platform's simple spinner layouts; it reads
     * the list on every call, so the count covers whatever entries exist at that moment.
     */
    public class LetterAdapter extends BaseAdapter {

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            final View result;

            // A recycled row is reused as is and only its text is replaced, which avoids inflating
            // a new view each time the list scrolls.
            if (convertView == null) {
                LayoutInflater inflater =
                        (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                result = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);
            } else {
                result = convertView;
            }

            ((TextView) result.findViewById(android.R.id.text1)).setText(letters.get(position).getTitle());

            return result;
        }

        @Override
        public int getCount() {
            return letters.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View result;

            if (convertView == null) {
                LayoutInflater inflater =
                        (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                result = inflater.inflate(android.R.layout.simple_spinner_item, null);
            } else {
                result = convertView;
            }

            ((TextView) result.findViewById(android.R.id.text1)).setText(letters.get(position).getTitle());

            return result;
        }
    }

    /**
     * Pairs a template id with its display title; the id "0" marks the placeholder, which never
     * triggers a load.
     */
    public class Letter {
        public String id;
        public String title;

        public Letter(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }
    }

}
