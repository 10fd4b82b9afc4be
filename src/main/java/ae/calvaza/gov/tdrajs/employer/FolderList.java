/*
 * Copies one CV, identified by the "cvid" extra, either into a new folder named in the title field
 * or into an existing folder picked from a spinner. The radio group decides which of the two
 * inputs is enabled. Choosing the existing-folder option triggers a one-time folder-list request
 * (id 126), whose reply fills folders and the spinner. Each spinner row stores its folder id as
 * the view tag, and onItemSelected copies that tag into selectedFolderId, which Done then posts.
 * Both copy variants post to the same copy endpoint under id 127, and that reply shows the server
 * message and closes the screen.
 */
package ae.calvaza.gov.tdrajs.employer;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.network.ApiTask;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FolderList extends AppCompatActivity implements RequestListener, AdapterView.OnItemSelectedListener {

    ImageView backButton;
    Button doneButton;
    String newFolderTitle;
    String cvId;
    /**
     * Read by the adapter by position. After a 126 reply, index 0 is the "Select Folder" entry
     * with id "0", followed by default, custom and shared folders in that order.
     */
    List<SpinnerFolder> folders = new ArrayList();
    Spinner folderSpinner;
    RadioGroup copyTypeGroup;

    // true until the folder list has been requested
    private boolean foldersLoaded = true;
    /**
     * Null until the spinner reports a selection. The value "0" means the "Select Folder" entry,
     * and Done rejects both null and "0".
     */
    String selectedFolderId;
    EditText titleInput;

    /**
     * getItem returns null and getItemId returns 0, so the folder id reaches onItemSelected only
     * through the tag set on each row's TextView.
     */
    private class FolderSpinnerAdapter extends BaseAdapter {
        private FolderSpinnerAdapter() {
        }

        public int getCount() {
            return FolderList.this.folders.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused when one is passed in, and only its text and tag are
            // rewritten.
            if (convertView == null) {
                convertView = FolderList.this.getLayoutInflater().inflate(android.R.layout.simple_spinner_dropdown_item, null);
            }
            TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            textView.setText(FolderList.this.folders.get(position).getTitle());
            // The tag holds the folder id that onItemSelected later reads back from the selected
            // view.
            textView.setTag(FolderList.this.folders.get(position).getFolderId());
            return convertView;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = FolderList.this.getLayoutInflater().inflate(android.R.layout.simple_spinner_item, null);
            }
            TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            textView.setText(FolderList.this.folders.get(position).getTitle());
            textView.setTag(FolderList.this.folders.get(position).getFolderId());
            return convertView;
        }
    }

    public class SpinnerFolder {
        private String folderId;
        private String title;

        /**
         * The type and number arguments are accepted but not stored; only the id and title are
         * kept.
         */
        public SpinnerFolder(String type, String id, String title, String number) {
            this.folderId = id;
            this.title = title;
        }

        public String getFolderId() {
            return this.folderId;
        }

        public String getTitle() {
            return this.title;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onRequestFailed(int statusCode, int requestCode) {
    }

    private void loadFolders() {
        // The flag flips after the first request, so switching back to the existing-folder option
        // does not fetch again or append duplicate entries to folders.
        if (this.foldersLoaded) {
            new ApiTask().execute("/emp/folders/list/", 126, this, "POST", null);
            this.foldersLoaded = false;
        }
    }


    @Override
    public void onRequestSucceeded(String input, int requestCode) {
        String message;
        switch (requestCode) {
            case 126:
                // The "Select Folder" entry is added before parsing, so it stays at index 0 even
                // if the reply cannot be parsed.
                this.folders.add(new SpinnerFolder("Shared", "0", "Select Folder", "0"));
                try {
                    JSONArray folderArray;
                    int i;
                    JSONObject obj = new JSONObject(input);
                    // Expected shape:
                    // {"folders":[[{"default":[...],"custom":[...],"shared":[...]}]]}, where each
                    // entry has folder_id, title and count. The suffixes added below only change
                    // the displayed title.
                    JSONObject folderObj = obj.getJSONArray("folders").getJSONArray(0).getJSONObject(0);
                    JSONArray defaultFolders = folderObj.getJSONArray("default");
                    for (i = 0; i < defaultFolders.length(); i++) {
                        JSONObject folder = defaultFolders.getJSONObject(i);
                        this.folders.add(new SpinnerFolder("Default", folder.getString("folder_id"), folder.getString("title") + " (default)", folder.getString("count")));
                    }
                    folderArray = folderObj.getJSONArray("custom");
                    for (i = 0; i < folderArray.length(); i++) {
                        JSONObject cFolder = folderArray.getJSONObject(i);
                        this.folders.add(new SpinnerFolder("Custom", cFolder.getString("folder_id"), cFolder.getString("title") + " (custome)", cFolder.getString("count")));
                    }
                    folderArray = folderObj.getJSONArray("shared");
                    for (i = 0; i < folderArray.length(); i++) {
                        JSONObject sFolder = folderArray.getJSONObject(i);
                        this.folders.add(new SpinnerFolder("Shared", sFolder.getString("folder_id"), sFolder.getString("title") + " (shared)", sFolder.getString("count")));
                    }
                } catch (JSONException e) {
                    // A parse error partway through keeps the entries added so far, and the
                    // spinner still receives its adapter.
                    e.printStackTrace();
                }
                this.folderSpinner.setAdapter(new FolderSpinnerAdapter());
                this.folderSpinner.setOnItemSelectedListener(this);
                // the folder-list response also goes through the copy-result handling below
            case 127:
                try {
                    // The message is read from share_cv[0].message and passed through
                    // Html.fromHtml so markup is shown as plain text. A folder-list reply has no
                    // share_cv key, so it lands in the catch and the screen stays open.
                    message = new JSONObject(input).getJSONArray("share_cv").getJSONObject(0).getString("message");
                    Toast.makeText(this.getApplicationContext(), Html.fromHtml(message).toString(), Toast.LENGTH_LONG).show();
                    // The toast uses the application context, so it stays visible after this
                    // activity finishes.
                    this.finish();
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
            default:
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry an extras bundle with "cvid", because getExtras is
        // dereferenced directly.
        this.cvId = this.getIntent().getExtras().getString("cvid");

        setContentView(R.layout.folder_list);
        // Keeps the soft keyboard closed when the screen opens, even though the title field can
        // take focus.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        this.titleInput = (EditText) this.findViewById(R.id.edtTitle);
        this.doneButton = (Button) this.findViewById(R.id.btnDone);
        this.folderSpinner = (Spinner) this.findViewById(R.id.folders);
        this.copyTypeGroup = (RadioGroup) this.findViewById(R.id.copy_type);
        this.backButton = (ImageView) this.findViewById(R.id.jobdetails_back);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FolderList.this.onBackPressed();
            }
        });
        // Both inputs stay disabled until a radio option is checked, so the user must choose a
        // copy mode first.
        this.titleInput.setEnabled(false);
        this.folderSpinner.setEnabled(false);
        this.copyTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // If the checked id matches neither option, str stays empty and neither branch
                // below runs.
                String str = "";
                switch (FolderList.this.copyTypeGroup.getCheckedRadioButtonId()) {
                    case R.id.existing_folder:
                        str = "existing_folder";
                        break;
                    case R.id.newfolder:
                        str = "newfolder";
                        break;
                }
                if (str.equals("newfolder")) {
                    FolderList.this.titleInput.setEnabled(true);
                    FolderList.this.folderSpinner.setEnabled(false);
                }
                if (str.equals("existing_folder")) {
                    FolderList.this.folderSpinner.setEnabled(true);
                    FolderList.this.titleInput.setEnabled(false);
                    // The spinner is enabled before its data arrives. loadFolders sends the
                    // request only on the first call.
                    FolderList.this.loadFolders();
                }
            }
        });
        this.doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String type = "";
                switch (FolderList.this.copyTypeGroup.getCheckedRadioButtonId()) {
                    case R.id.existing_folder:
                        type = "existing_folder";
                        break;
                    case R.id.newfolder:
                        type = "newfolder";
                        break;
                }
                if (type.equals("newfolder")) {
                    // The title is trimmed, so a title made only of spaces counts as empty and
                    // gets the "Required" error.
                    FolderList.this.newFolderTitle = FolderList.this.titleInput.getText().toString().trim();
                    if (FolderList.this.newFolderTitle.length() == 0) {
                        FolderList.this.titleInput.setError("Required");
                    } else {
                        Map<String, String> postData = new HashMap();
                        postData.put("cvid", FolderList.this.cvId);
                        postData.put("folder_title", FolderList.this.newFolderTitle);
                        // The new-folder variant sends folder_title instead of folder_id, but uses
                        // the same endpoint and request id 127.
                        new ApiTask().execute("/emp/cv/copy/", 127, FolderList.this, "POST", postData);
                    }
                }
                if (type.equals("existing_folder")) {
                    // Null means no selection has been reported yet, and "0" is the "Select
                    // Folder" entry.
                    if (FolderList.this.selectedFolderId == null || FolderList.this.selectedFolderId.equals("0")) {
                        Toast.makeText(FolderList.this.getApplicationContext(), "Please Select Folder", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Map<String, String> postData = new HashMap();
                    postData.put("cvid", FolderList.this.cvId);
                    postData.put("folder_id", FolderList.this.selectedFolderId);
                    new ApiTask().execute("/emp/cv/copy/", 127, FolderList.this, "POST", postData);
                }
            }
        });
    }

    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // The id check limits selection updates to the folders spinner.
        if (adapterView.getId() == R.id.folders) {
            this.selectedFolderId = (String) view.getTag();
        }
    }

    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
