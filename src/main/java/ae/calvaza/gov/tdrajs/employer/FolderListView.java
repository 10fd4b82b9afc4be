/*
 * Lists the employer's CV folders as one flat list, with a header row before each kind, and opens
 * the CVs of a tapped folder. onCreate requests the folder list under id 126. The reply is
 * flattened into folders, with a header entry (id "-1") before each group, then sorted and bound
 * to FolderListAdapter. The adapter draws header entries as section titles and other entries as
 * rows showing type and CV count. Tapping a non-header row starts CvsListNew with that folder's
 * id, while a reply under id 133 hands its raw JSON to CVList.
 */
package ae.calvaza.gov.tdrajs.employer;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.network.ApiTask;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FolderListView extends AppCompatActivity implements RequestListener {

    ImageView backButton;
    ListView folderList;
    /**
     * Holds both header entries and folders. The adapter and the click listener index it by list
     * position, so its order is the on-screen order.
     */
    List<FolderEntry> folders = new ArrayList();
    String selectedFolderId;

    public class FolderEntry {
        private String count;
        private String folderId;
        private String title;
        private String type;

        public FolderEntry(String type, String id, String name, String number) {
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

    public class FolderTypeComparator implements Comparator<FolderEntry> {
        public int compare(FolderEntry detail1, FolderEntry detail2) {
            // Arguments are swapped, which sorts by type in descending string order. "Shared" >
            // "Default" > "Custom", so groups appear as Shared, then Default, then Custom.
            return detail2.getType().compareTo(detail1.getType());
        }
    }

    private class FolderListAdapter extends BaseAdapter {
        private FolderListAdapter() {
        }

        public int getViewTypeCount() {
            // The two types match getItemViewType: 0 for a header entry and 1 for a folder row.
            return 2;
        }

        // section headers carry the folder id "-1"
        public int getItemViewType(int position) {
            if (FolderListView.this.folders.get(position).folderId.equals("-1")) {
                return 0;
            }
            return 1;
        }

        public int getCount() {
            return FolderListView.this.folders.size();
        }

        public Object getItem(int i) {
            return null;
        }

        public long getItemId(int i) {
            return 0;
        }

        public View getView(int position, View view, ViewGroup parent) {
            // A fresh view is inflated on every call and the passed-in view is ignored, so rows of
            // the two types never mix.
            if (getItemViewType(position) == 0) {
                view = FolderListView.this.getLayoutInflater().inflate(R.layout.folder_view_header, null);
                ((TextView) view.findViewById(R.id.textView1)).setText(FolderListView.this.folders.get(position).getTitle());
            } else {
                // For a folder titled "Reports" of type Custom with count "12", the row shows
                // "Reports", " (Custom)" and "12 CVs".
                view = FolderListView.this.getLayoutInflater().inflate(R.layout.folder_list_view_item, null);
                ((TextView) view.findViewById(R.id.folder_title)).setText(FolderListView.this.folders.get(position).getTitle());
                ((TextView) view.findViewById(R.id.folder_type)).setText(" (" + FolderListView.this.folders.get(position).getType() + ")");
                ((TextView) view.findViewById(R.id.folder_count)).setText(FolderListView.this.folders.get(position).getCount() + " CVs");
            }
            return view;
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
        switch (requestCode) {
            case 126:
                try {
                    int i;
                    JSONArray folderArray;
                    JSONObject folderObj = new JSONObject(input).getJSONArray("folders").getJSONArray(0).getJSONObject(0);
                    JSONArray defaultFolders = folderObj.getJSONArray("default");
                    // Each header is added ahead of its group's folders. Its count "0" is never
                    // displayed because header rows show only the title.
                    this.folders.add(new FolderEntry("Default", "-1", "Default CV Folders", "0"));
                    for (i = 0; i < defaultFolders.length(); i++) {
                        JSONObject folder = defaultFolders.getJSONObject(i);
                        this.folders.add(new FolderEntry("Default", folder.getString("folder_id"), folder.getString("title"), folder.getString("count")));
                    }
                    this.folders.add(new FolderEntry("Custom", "-1", "Custom CV Folders", "0"));
                    folderArray = folderObj.getJSONArray("custom");
                    for (i = 0; i < folderArray.length(); i++) {
                        JSONObject cFolder = folderArray.getJSONObject(i);
                        this.folders.add(new FolderEntry("Custom", cFolder.getString("folder_id"), cFolder.getString("title"), cFolder.getString("count")));
                    }
                    this.folders.add(new FolderEntry("Shared", "-1", "Shared CV Folders", "0"));
                    folderArray = folderObj.getJSONArray("shared");
                    for (i = 0; i < folderArray.length(); i++) {
                        JSONObject sFolder = folderArray.getJSONObject(i);
                        this.folders.add(new FolderEntry("Shared", sFolder.getString("folder_id"), sFolder.getString("title"), sFolder.getString("count")));
                    }
                } catch (JSONException e) {
                    // Entries parsed before the error are kept, and the sort and adapter setup
                    // below still run on them.
                    e.printStackTrace();
                }
                // Collections.sort is stable, so each header keeps its place ahead of the folders
                // of its own type, which were added after it.
                Collections.sort(this.folders, new FolderTypeComparator());
                this.folderList.setAdapter(new FolderListAdapter());
                this.folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        // Tapping a header reads id "-1" and opens nothing.
                        FolderListView.this.selectedFolderId = FolderListView.this.folders.get(position).getId();
                        if (!FolderListView.this.selectedFolderId.equals("-1")) {
                            Intent intent = new Intent(FolderListView.this.getApplicationContext(), CvsListNew.class);
                            intent.putExtra("folder_id", FolderListView.this.selectedFolderId);
                            intent.putExtra("tag", "folder_list_view");
                            FolderListView.this.startActivity(intent);
                        }
                    }
                });
                return;
            case 133:
                Intent cvListIntent = new Intent(getApplicationContext(), CVList.class);
                // The reply string is passed on unparsed, and CVList reads it from the "json"
                // extra.
                cvListIntent.putExtra("json", input);
                cvListIntent.putExtra("tag", "folder_list_view");
                startActivity(cvListIntent);
                return;
            default:
                return;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.folder_list_view);
        this.folderList = (ListView) findViewById(R.id.Folderlistview);
        this.backButton = (ImageView) findViewById(R.id.jobdetails_back);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FolderListView.this.onBackPressed();
            }
        });
        // The request is sent on every creation. Each activity instance starts with an empty
        // folders list, so entries are not duplicated.
        loadFolders();
    }
}
