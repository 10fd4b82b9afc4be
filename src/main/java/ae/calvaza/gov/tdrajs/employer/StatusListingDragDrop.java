/*
 * Shows a job's application stages next to the CVs of the selected stage, and moves CVs to another
 * stage when they are dragged onto a stage row. onCreate calls loadStages. Its reply (code 144)
 * builds the stage list and starts the first CV load (code 132), and later pages are requested as
 * PagingScrollListener reports full pages through onPagesAvailable. A long press starts a drag,
 * StatusDropListener confirms the drop, and updateStage sends the move (code 143), whose success
 * clears CV state and reloads the stages. cvs, multipleCvMode and selectedCount are static, so
 * they outlive an instance and are reset explicitly.
 */
package ae.calvaza.gov.tdrajs.employer;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.network.ApiTask;
import ae.calvaza.gov.tdrajs.listeners.PageLoadListener;
import ae.calvaza.gov.tdrajs.listeners.PagingScrollListener;
import ae.calvaza.gov.tdrajs.screens.Home;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatusListingDragDrop extends AppCompatActivity implements RequestListener, PageLoadListener {

    ListView stageListView;
    ListView cvListView;
    StageListAdapter stageAdapter;
    CvListAdapter cvAdapter;
    List<StageItem> stages = new ArrayList<StageItem>();
    /**
     * Holds the CVs from every page fetched so far, because each 132 reply appends to it. It is
     * cleared on a stage tap, on back, on refresh and after a move.
     */
    public static List<CVList.CvItem> cvs = new ArrayList<CVList.CvItem>();

    Button backButton;
    Button multipleCvButton;
    Button refreshButton;
    ImageView homeButton;
    String jobId;
    String statusId;
    PagingScrollListener scrollListener;
    /**
     * Index of the last page requested. The first load of a stage uses page 0, and
     * onPagesAvailable raises the index before each further request.
     */
    int pageNumber = 0;
    String icode;
    /**
     * Maps "pos" plus a row position to that row's CV id for every checked row. getView reads the
     * key back to restore the check on a recycled view.
     */
    Map<String, String> selectedPositions = new HashMap<>();
    /**
     * Used only for the selection toast text; it is reset in onPause and after a confirmed drop.
     */
    public static int selectedCount;
    public static Boolean multipleCvMode = false;
    public String targetStageId;
    /**
     * Holds a single id in single mode. In multiple mode it holds ids joined with commas,
     * including a trailing comma.
     */
    public String selectedCvIds;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onRequestFailed(int statusCode, int reqCode) {
        // Only a failed stage update produces a toast; failures of other request codes are silent.
        if (reqCode == 143) {
            Toast.makeText(getApplicationContext(), "REQ_CV_UPDATE_STAGE Fail", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPagesAvailable(int pageNumber, boolean isPartialPage) {
        // Only a full page leads to another request, which asks for 10 rows per page. For example,
        // with pageNumber at 1 the next request is page=2.
        if (!isPartialPage) {
            this.pageNumber++;

            new ApiTask().execute("/emp/job/applicants/cvs/listing/?jb_id=" + jobId + "&status_id=" + statusId + "&page=" + this.pageNumber + "&per_page=" + 10, 132, StatusListingDragDrop.this, "GET", null);


        }
    }

    @Override
    public void onRequestSucceeded(String responseString, int requestCode) {

        switch (requestCode) {
            case 132:
                JSONObject obj = null;
                JSONArray jArray = null;
                try {
                    obj = new JSONObject(responseString);

                    jArray = obj.getJSONArray("cvs");

                    // Each row is appended to cvs. A JSONException stops parsing at the failing
                    // row and keeps the rows added before it.
                    for (int i = 0; i < jArray.length(); i++) {

                        JSONObject item = jArray.getJSONObject(i);

                        String cvId = item.getString("cv_id");
                        String icode = item.getString("icode");
                        String name = item.getString("name");
                        String title = item.getString("cv_title");
                        String gender = item.getString("gender");
                        String age = item.getString("age");
                        String photo = item.getString("photo");


                        cvs.add(new CVList.CvItem(cvId, icode, name, title, gender, age, photo));

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Because cvs accumulates across pages, it is empty here only when the current
                // stage has given no rows at all.
                if (cvs != null && (cvs.size() != 0)) {

                    // While pageNumber is 0 or 1, a fresh adapter and a fresh PagingScrollListener
                    // are attached. Later pages only notify the adapter that is already bound.
                    if (pageNumber <= 1) {
                        bindCvAdapter();

                        scrollListener = new PagingScrollListener(this);

                        cvListView.setOnScrollListener(scrollListener);

                    } else {
                        cvAdapter.notifyDataSetChanged();
                    }

                    // These listeners are set again on every non-empty reply, and each new
                    // assignment replaces the previous one.
                    cvListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> av, View v, int pos, long id) {

                            CvSession.getInstance().selectedCvIndex = pos;
                            cvAdapter.notifyDataSetChanged();


                            // The tapped CV's icode is kept in the field; a value of "0" is
                            // refused before CvDetail is opened.
                            icode = cvs.get(pos).getIcode();

                            if (icode.equals("0")) {
                                //invalid icode
                                Toast.makeText(getApplicationContext(), "Invalid icode: " + icode, Toast.LENGTH_LONG).show();
                            } else {
                                Intent intent = new Intent(getApplicationContext(), CvDetail.class);
                                intent.putExtra("cvid", cvs.get(pos).getCvId());
                                intent.putExtra("icode", cvs.get(pos).getIcode());
                                intent.putExtra("job_id", jobId);
                                startActivity(intent);
                            }
                        }
                    });

                    cvListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                    cvListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {

                            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
                            // The drag carries no clip data and uses the pressed row as its
                            // shadow. The drop handler takes the ids to move from selectedCvIds
                            // instead of from the event.
                            Object object = cvListView.getItemAtPosition(position);
                            v.startDrag(null, shadowBuilder, object, 0);

                            // In single mode the pressed CV becomes the one to move. In multiple
                            // mode the drop handler rebuilds the ids from selectedPositions.
                            if (!multipleCvMode) {
                                selectedCvIds = cvs.get(position).getCvId();
                            }
                            return true;
                        }
                    });
                    // The CV list accepts every drag event but does nothing on a drop, so only
                    // stage rows act.
                    cvListView.setOnDragListener(new ConsumeDragListener());
                } else {
                    if (cvAdapter != null) {
                        cvAdapter.notifyDataSetChanged();
                    }
                    Toast.makeText(getApplicationContext(), "No CVs ", Toast.LENGTH_SHORT).show();
                }
                break;
            case 144:

                // The stage list is rebuilt from scratch on each 144 reply, including the reload
                // that follows a move.
                stages.clear();
                // Without a "cv inbox" stage the first CV load shows the first row.
                statusId = "0";

                JSONObject stagesReply = null;
                JSONArray stagesArray = null;
                try {
                    stagesReply = new JSONObject(responseString);

                    stagesArray = stagesReply.getJSONArray("application_stages");
                    for (int i = 0; i < stagesArray.length(); i++) {
                        JSONObject item = stagesArray.getJSONObject(i);
                        String id = item.getString("stage_id");
                        String title = item.getString("stage_title");
                        String count = item.getString("applicants_count");

                        stages.add(new StageItem(id, title, count));

                        // The stage titled "cv inbox" (compared case-insensitively) gives the row
                        // whose id the first CV load below takes.
                        if (title.toLowerCase().equals("cv inbox")) {
                            // Here statusId holds a list index, not a stage id; it is converted
                            // after the loop.
                            statusId = String.valueOf(i);
                        }

                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The views are looked up and a new adapter is set on every 144 reply, so
                // cvListView is null until the first reply arrives.
                stageListView = (ListView) findViewById(R.id.JobStatuslistview);
                cvListView = (ListView) findViewById(R.id.cv_list);

                stageAdapter = new StageListAdapter();
                stageListView.setAdapter(stageAdapter);

                stageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                        // Changing stage drops the loaded CVs, the page counter and the checked
                        // rows, so the 132 reply starts again from a fresh first page.
                        cvs.clear();
                        pageNumber = 0;
                        selectedPositions.clear();
                        CvSession.getInstance().selectedStageIndex = pos;

                        stageAdapter.notifyDataSetChanged();
                        statusId = stages.get(pos).getId();


                        new ApiTask().execute("/emp/job/applicants/cvs/listing/?jb_id=" + jobId + "&status_id=" + statusId + "&page=" + 0, 132, StatusListingDragDrop.this, "GET", null);
                    }
                });


                // Converts the chosen index into that row's stage id. For example, with "cv inbox"
                // at index 2, statusId goes from "2" to stages.get(2).getId().
                statusId = stages.get(Integer.parseInt(statusId)).getId();
                new ApiTask().execute("/emp/job/applicants/cvs/listing/?jb_id=" + jobId + "&status_id=" + statusId + "&page=" + 0, 132, StatusListingDragDrop.this, "GET", null);
                break;
            case 143:
                Toast.makeText(getApplicationContext(), responseString, Toast.LENGTH_SHORT).show();
                // A move changes which stage each CV is in, so the CVs, paging and checks are
                // reset and the stages are fetched again.
                cvs.clear();
                pageNumber = 0;
                selectedPositions.clear();
                cvAdapter.notifyDataSetChanged();
                loadStages();
                // Multiple mode is turned off and a new adapter is bound so that the checkboxes
                // are hidden.
                multipleCvMode = false;
                bindCvAdapter();
                break;
        }
    }

    /**
     * A new adapter redraws every row, for example to show or hide checkboxes after a mode switch.
     * Before the first 144 reply has found cvListView, this does nothing.
     */
    private void bindCvAdapter() {

        if (cvListView != null) {
            cvAdapter = new CvListAdapter();
            cvListView.setAdapter(cvAdapter);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.status_listing_dragdrop);

        jobId = getIntent().getExtras().getString("job_id");

        backButton = (Button) findViewById(R.id.Btnback);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        multipleCvButton = (Button) findViewById(R.id.multipleCv);

        multipleCvButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each press flips the mode, updates the button label and rebinds the adapter so
                // the checkbox visibility follows the new mode.
                if (multipleCvMode) {
                    multipleCvMode = false;
                    multipleCvButton.setText("Tap here to drag Multiple CV's");
                } else {
                    multipleCvMode = true;
                    multipleCvButton.setText("Tap here to drag a Single CV");
                }
                bindCvAdapter();
            }
        });


        homeButton = (ImageView) findViewById(R.id.HomeBtn);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), Home.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                finish();
                startActivity(i);
            }
        });

        refreshButton = (Button) findViewById(R.id.CvRefresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cvs.clear();
                stages.clear();

                // The same intent is started again, so the new instance reloads stages in
                // onCreate. cvs is cleared first because it is static and would otherwise carry
                // its rows over.
                StatusListingDragDrop.this.finish();

                // Restart current activity
                StatusListingDragDrop.this.startActivity(getIntent());
            }
        });
        loadStages();
    }

    @Override
    public void onBackPressed() {

        // The static cvs and multipleCvMode are reset so that the next instance does not start
        // with them.
        cvs.clear();
        multipleCvMode = false;
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        selectedCount = 0;
    }


    public void loadStages() {

        Map<String, String> params = new HashMap<String, String>();
        params.put("jb_id", jobId);

        // jb_id goes in the POST body, and the reply comes back through onRequestSucceeded with
        // code 144.
        AsyncTask<Object, Void, Boolean> task = new ApiTask();


        task.execute("/emp/job/application-stages/", 144, StatusListingDragDrop.this, "POST", params);
    }


    /**
     * Removes at most one trailing comma. For example, "12,15," becomes "12,15", while "12", ""
     * and null come back unchanged.
     */
    public String trimTrailingComma(String input) {
        String output = input;

        // if has at least one char
        if (output != null && output.length() > 0) {
            // if last char is `,`
            if (output.charAt(output.length() - 1) == ',') {
                // remove last char
                output = output.substring(0, output.length() - 1);
            }
        }

        return output;
    }

    public void updateStage() {

        Map<String, String> params = new HashMap<String, String>();
        params.put("jb_id", jobId);
        params.put("stage_id", targetStageId);
        params.put("cvid", selectedCvIds);
        // The ids go in the cvid query parameter with the trailing comma removed, and the reply
        // arrives with code 143.
        new ApiTask().execute("/emp/cv/update-stage/?jb_id=" + jobId + "&cvid=" + trimTrailingComma(selectedCvIds) + "&stage_id=" + targetStageId, 143, this, "GET", null);
    }


    /**
     * Draws the outer stages list and makes every row a drop target. getItem and getItemId return
     * placeholders.
     */
    public class StageListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return stages.size();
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

            View view = convertView;

            if (view == null) {
                LayoutInflater vi;
                vi = getLayoutInflater();
                view = vi.inflate(R.layout.status_list_item_new, null);
            }
            TextView t = (TextView) view.findViewById(R.id.status_title);
            t.setText(stages.get(position).getTitle());

            TextView c = (TextView) view.findViewById(R.id.status_count);
            c.setText(stages.get(position).getCount());


            // The listener is set again on each bind, so a recycled view targets the stage it now
            // shows.
            view.setOnDragListener(new StatusDropListener(position));

            // The selected stage is drawn black and the others white. selectedStageIndex is shared
            // with StatusListing.
            view.setBackgroundColor(position == CvSession.getInstance().selectedStageIndex ? CvSession.getInstance().homeActivity.getResources().getColor(R.color.black) : CvSession.getInstance().homeActivity.getResources().getColor(R.color.white));


            return view;
        }

    }

    public class CvListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return cvs.size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {

            View view = convertView;

            if (view == null) {
                LayoutInflater vi;
                vi = getLayoutInflater();
                view = vi.inflate(R.layout.cv_list_item_drag_drop, null);
            }

            ImageView profilePhoto = (ImageView) view.findViewById(R.id.user_photo);
            // Picasso loads the photo asynchronously and shows the placeholder until the image
            // arrives.
            RequestCreator request = Picasso.with(StatusListingDragDrop.this.getApplicationContext()).load(cvs.get(position).getPhoto());
            request.placeholder(R.drawable.photo);
            request.into(profilePhoto);

            TextView nameTextView = (TextView) view.findViewById(R.id.name);
            nameTextView.setText(cvs.get(position).getName());

            TextView cvTitle = (TextView) view.findViewById(R.id.cv_title);
            cvTitle.setText(cvs.get(position).getTitle());

            TextView genderText = (TextView) view.findViewById(R.id.gender);
            TextView ageText = (TextView) view.findViewById(R.id.age);
            genderText.setText(cvs.get(position).getGender() + ", ");
            ageText.setText(cvs.get(position).getAge() + " years old");

            CheckBox cb = (CheckBox) view.findViewById(R.id.itemCheckBox);
            // Checkboxes show only while multipleCvMode is true, which is the mode where several
            // CVs move in one drop.
            cb.setVisibility(multipleCvMode ? View.VISIBLE : View.GONE);
            // A recycled row shows its own CV's check, not the one of the row it last showed.
            cb.setChecked(selectedPositions.containsKey("pos" + position));
            // The listener captures this call's position and is replaced on each bind, so a
            // recycled checkbox updates the right key.
            cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (((CheckBox) v).isChecked()) {
                        selectedCount++;
                        selectedPositions.put("pos" + (position), cvs.get(position).getCvId());

                        String toast = "";

                        // Counts of 2 or more get the plural text; for example, 1 gives "1 Cv
                        // Selected".
                        if (selectedCount >= 2) {
                            toast = selectedCount + " Cv's Selected";
                        } else {
                            toast = selectedCount + " Cv Selected";
                        }

                        Toast.makeText(StatusListingDragDrop.this, toast, Toast.LENGTH_SHORT).show();
                    } else {
                        // Unchecking lowers the count and removes the row's key, so the CV no
                        // longer moves on a drop.
                        selectedCount--;
                        selectedPositions.remove("pos" + (position));

                        String toast = "";

                        if (selectedCount >= 2) {
                            toast = selectedCount + " Cv's Selected";
                        } else {
                            toast = selectedCount + " Cv Selected";
                        }

                        Toast.makeText(StatusListingDragDrop.this, toast, Toast.LENGTH_SHORT).show();
                    }

                }
            });

            return view;
        }

    }


    public class StageItem {
        private String title;
        private String id;
        private String count;

        public StageItem(String id, String title, String count) {
            this.id = id;
            this.title = title;
            this.count = count;
        }

        public String getCount() {
            return count;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Returning true for every event keeps the CV list registered as a drag receiver without it
     * reacting to anything.
     */
    private class ConsumeDragListener implements View.OnDragListener {

        @Override
        public boolean onDrag(View v, DragEvent event) {
            int action = event.getAction();
            switch (action) {
                case DragEvent.ACTION_DRAG_STARTED:
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    break;
                case DragEvent.ACTION_DROP:
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    break;
            }
            return true;
        }
    }

    private class StatusDropListener implements View.OnDragListener {
        /**
         * Index in stages of the row this listener belongs to; it is set once in the constructor.
         */
        int position = -1;

        private StatusDropListener(int position) {
            this.position = position;
        }

        @Override
        public boolean onDrag(View v, DragEvent event) {

            int action = event.getAction();
            switch (action) {
                case DragEvent.ACTION_DRAG_STARTED:
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    // The row under the drag turns red, and leaving it sets the row back to white.
                    v.setBackgroundColor(getResources().getColor(R.color.red_folder));
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    v.setBackgroundColor(getResources().getColor(R.color.white));
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                    break;
                // A drop only opens a dialog, and the move is sent only if YES is chosen. NO just
                // dismisses the dialog.
                case DragEvent.ACTION_DROP:

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(StatusListingDragDrop.this);
                    alertDialogBuilder.setTitle("Confirmation");
                    alertDialogBuilder.setMessage("Do you want to move these CVs");
                    alertDialogBuilder.setPositiveButton("YES",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    // with checkboxes shown, move every checked CV
                                    if (multipleCvMode) {
                                        // The ids are rebuilt from every checked entry, each
                                        // followed by a comma. For example, ids 7 and 9 give
                                        // "7,9," in HashMap iteration order.
                                        selectedCvIds = "";

                                        for (Map.Entry m : selectedPositions.entrySet()) {
                                            selectedCvIds += m.getValue() + ",";
                                        }
                                    }

                                    Toast.makeText(getApplicationContext(), "Moving to " + getOuter().stages.get(position).getTitle(), Toast.LENGTH_SHORT).show();
                                    selectedCount = 0;

                                    // The target is the stage of the row the CVs were dropped on.
                                    // updateStage reads this field along with selectedCvIds.
                                    targetStageId = getOuter().stages.get(position).getId();
                                    updateStage();
                                }
                            });

                    alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    alertDialogBuilder.show();
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    break;
                default:
                    break; //unexpected action
            }
            return true;
        }

        /**
         * Returns the enclosing activity, so the dialog callback can reach its stages list.
         */
        StatusListingDragDrop getOuter() {
            return StatusListingDragDrop.this;
        }
    }

}
