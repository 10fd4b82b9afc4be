/*
 * Shows the employer's CV folders in an expandable list with three groups (default, custom and
 * shared) and opens the CVs of a tapped folder. onCreate requests the folder list under id 126.
 * The reply fills three per-kind lists, which are stored in childFolders under group titles read
 * from string resources, then bound to ExpandableFolderAdapter. A child click finds the folder
 * through its group title and child position and starts CvsListNew with its id. The two image
 * buttons either return to Home, clearing activities above it, or act as the system back.
 */
package ae.calvaza.gov.tdrajs.employer;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.network.ApiTask;
import ae.calvaza.gov.tdrajs.screens.Home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FolderMainActivity extends AppCompatActivity implements RequestListener {
    List<GroupFolder> customFolders = new ArrayList();
    ExpandableFolderAdapter adapter;
    /**
     * Keyed by group title string. A child click maps groupPosition to a title through
     * groupTitles, then looks up the list.
     */
    HashMap<String, List<GroupFolder>> childFolders;
    List<GroupFolder> defaultFolders = new ArrayList();
    ExpandableListView expandableList;
    List<String> groupTitles;
    String selectedFolderId;
    List<GroupFolder> sharedFolders = new ArrayList();

    public class GroupFolder {
        private String count;
        private String folderId;
        private String title;
        private String type;

        public GroupFolder(String type, String id, String name, String number) {
            this.type = type;
            this.folderId = id;
            this.title = name;
            this.count = number;
        }

        public String getCount() {
            return this.count;
        }

        public String getType() {
            return this.type;
        }

        public String getId() {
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
        new ApiTask().execute("/emp/folders/list/", 126, this, "POST", null);
    }

    @Override
    public void onRequestSucceeded(String input, int requestCode) {
        Intent cvListIntent;
        switch (requestCode) {
            case 126:
                this.groupTitles = new ArrayList();
                this.childFolders = new HashMap();
                // Titles come from the home activity held by CvSession, not from this activity, so
                // that reference must be set when the reply arrives.
                this.groupTitles.add(CvSession.getInstance().homeActivity.getString(R.string.default_cv_folders));
                this.groupTitles.add(CvSession.getInstance().homeActivity.getString(R.string.custom_cv_folders));
                this.groupTitles.add(CvSession.getInstance().homeActivity.getString(R.string.shared_cv_folders));
                try {
                    int i;
                    JSONArray folderArray;
                    JSONObject folderObj = new JSONObject(input).getJSONArray("folders").getJSONArray(0).getJSONObject(0);
                    // This local JSON array shadows the defaultFolders field. The loop reads the
                    // local array and appends to this.defaultFolders.
                    JSONArray defaultFolders = folderObj.getJSONArray("default");
                    for (i = 0; i < defaultFolders.length(); i++) {
                        JSONObject folder = defaultFolders.getJSONObject(i);
                        // The three field lists are never cleared here, so a second 126 reply
                        // would append to them.
                        this.defaultFolders.add(new GroupFolder("Default", folder.getString("folder_id"), folder.getString("title"), folder.getString("count")));
                    }
                    folderArray = folderObj.getJSONArray("custom");
                    for (i = 0; i < folderArray.length(); i++) {
                        JSONObject cFolder = folderArray.getJSONObject(i);
                        this.customFolders.add(new GroupFolder("Custom", cFolder.getString("folder_id"), cFolder.getString("title"), cFolder.getString("count")));
                    }
                    folderArray = folderObj.getJSONArray("shared");
                    for (i = 0; i < folderArray.length(); i++) {
                        JSONObject sFolder = folderArray.getJSONObject(i);
                        this.sharedFolders.add(new GroupFolder("Shared", sFolder.getString("folder_id"), sFolder.getString("title"), sFolder.getString("count")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Titles at indices 0, 1 and 2 pair with the default, custom and shared lists. The
                // puts run even after a parse error, so a group can be partly filled or empty.
                this.childFolders.put(this.groupTitles.get(0), this.defaultFolders);
                this.childFolders.put(this.groupTitles.get(1), this.customFolders);
                this.childFolders.put(this.groupTitles.get(2), this.sharedFolders);
                this.adapter = new ExpandableFolderAdapter(this, this.groupTitles, this.childFolders);
                this.expandableList.setAdapter(this.adapter);
                this.expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                        FolderMainActivity.this.selectedFolderId = FolderMainActivity.this.childFolders.get(FolderMainActivity.this.groupTitles.get(groupPosition)).get(childPosition).getId();
                        Intent intent = new Intent(FolderMainActivity.this.getApplicationContext(), CvsListNew.class);
                        intent.putExtra("folder_id", FolderMainActivity.this.selectedFolderId);
                        intent.putExtra("tag", "folder_list_view");
                        FolderMainActivity.this.startActivity(intent);
                        // Returning false tells ExpandableListView the click was not consumed, so
                        // its default child-click handling still runs.
                        return false;
                    }
                });
                return;
            case 133:
                cvListIntent = new Intent(getApplicationContext(), CVList.class);
                cvListIntent.putExtra("json", input);
                cvListIntent.putExtra("tag", "folder_list_view");
                startActivity(cvListIntent);
                return;
            default:
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.f_activity_main);
        this.expandableList = (ExpandableListView) findViewById(R.id.lvExp);
        // No divider drawable, a 2-pixel gap between rows and no group arrow indicator.
        this.expandableList.setDivider(null);
        this.expandableList.setDividerHeight(2);
        this.expandableList.setGroupIndicator(null);
        loadFolders();
        ((ImageView) findViewById(R.id.home_back)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(FolderMainActivity.this, Home.class);
                // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing Home in the
                // task, and finish also removes this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                FolderMainActivity.this.startActivity(intent);
                FolderMainActivity.this.finish();
            }
        });
        ((ImageView) findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                FolderMainActivity.this.onBackPressed();
            }
        });
        this.expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning false leaves group expand and collapse to the list's default handling.
                return false;
            }
        });
    }
}
