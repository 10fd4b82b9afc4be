/*
 * Shows one CV's activity timeline and lets the user switch between five views of it, each
 * filtered by item type code. onCreate reads the CV id from the launching intent and calls
 * loadActivities, which sends a GET through ApiTask with this activity as the listener.
 * onRequestSucceeded parses the JSON array into ActivityItem objects and appends them to
 * activities. Each tab click clears filteredActivities, refills it with the items whose type code
 * matches that tab, and asks the shared ActivityAdapter to redraw. The adapter reads
 * filteredActivities by position, so activities holds every parsed item and filteredActivities
 * holds only what the list is showing now.
 */
package ae.calvaza.gov.tdrajs.employer;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.network.ApiTask;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CvActivity extends AppCompatActivity implements RequestListener, View.OnClickListener {
    /**
     * Relative path of the last request; loadActivities rebuilds it before each call to ApiTask.
     */
    private String url = "";
    ListView activitiesList;
    /**
     * Set in onCreate from the intent extra "cvid"; the request-5 branch of onRequestSucceeded can
     * overwrite it with the first CV's id.
     */
    String cvId;
    /**
     * Scratch fields filled while parsing one response object and then passed to the ActivityItem
     * constructor. They are never reset between objects, so when an object lacks a key, the value
     * read from an earlier object is kept, or null if no object had that key.
     */
    private String itemId;
    private String date;
    private String type;
    private String activityId;
    private String activityName;
    private String avatar;
    private String htmlText;
    private String text;
    private String elementId;
    private String reference;
    private String tags;
    private String color;
    private String attachment;
    private String questionId;
    private String title;
    private String body;
    private String subject;
    private String messageBoxId;
    private String seen;
    private String typeCode;
    private String tagIds;
    private String formId;

    /**
     * Tab containers; each one sends its clicks to this activity's onClick, which tells them apart
     * by view id.
     */
    LinearLayout historyTab, messageTab, tagTab , allTab, noteTab;
    /**
     * Underline indicators, one per tab; hideTabLines plus one setVisibility call leaves only the
     * selected tab's line showing.
     */
    View allTabLine, messageTabLine, tagTabLine, noteTabLine, historyTabLine;


    /**
     * Created in onCreate but bound to activitiesList only when the activities response arrives,
     * so tab clicks before then do not redraw the list.
     */
    public static ActivityAdapter adapter;
    /**
     * The adapter's data source. Tabs change it in place, with clear and add, so the list instance
     * the adapter reads never changes.
     */
    List<ActivityItem> filteredActivities = new ArrayList<ActivityItem>();
    /**
     * Every parsed item from every activities response, in response order; the tab filters read
     * from this list.
     */
    List<ActivityItem> activities = new ArrayList<ActivityItem>();
    ImageView homeButton;

    /**
     * Takes a Unix time in seconds and multiplies it by 1000 to get milliseconds; for example "90"
     * becomes 90000 ms. SimpleDateFormat formats in the device's default time zone and locale.
     * Text that is not a whole number, including an empty string or null, makes Long.parseLong
     * throw NumberFormatException.
     */
    public static String formatTimestamp(String unixTimestamp, String format) {
        long timestamp = Long.parseLong(unixTimestamp) * 1000L;
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        return sdf.format(cal.getTime());
    }


    /**
     * Called by every tab case before that case shows its own line, so the previous selection's
     * underline is cleared first.
     */
    public void hideTabLines(){
        allTabLine.setVisibility(View.INVISIBLE);
        messageTabLine.setVisibility(View.INVISIBLE);
        tagTabLine.setVisibility(View.INVISIBLE);
        noteTabLine.setVisibility(View.INVISIBLE);
        historyTabLine.setVisibility(View.INVISIBLE);
    }

    /**
     * Depends on cvId being set; a null cvId is concatenated as the text "null". The reply comes
     * back asynchronously through onRequestSucceeded, and the request code identifies it there.
     */
    public void loadActivities(){
        url = "/emp/cv/activities/?cvid=" + cvId;
        // 138 identifies the CV activities request in onRequestSucceeded
        new ApiTask(). execute(url, 138, this, "GET", null);

    }

    /**
     * Wraps the base context with ViewPump so that views inflated in this activity pass through
     * its interceptors.
     */
    @Override
    protected void attachBaseContext(Context newBase){
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onRequestFailed(int statusCode, int requestCode) {

    }

    @Override
    public void onRequestSucceeded(String result, int requestCode) {

        // 5: default CV lookup, 138: CV activities
        if(requestCode==5){
            // Reads only the first entry of the "CVs" array. An empty array or a missing key
            // throws JSONException, which is caught and printed, so nothing loads. An empty cvID
            // shows the toast instead of starting the activities request.
            try {
                JSONObject responseObject = new JSONObject(result);
                JSONArray array = responseObject.getJSONArray("CVs");

                JSONObject jsonObject = array.getJSONObject(0);
                cvId = jsonObject.getString("cvID");


                if (!cvId.equals("")) {
                    loadActivities();
                }
                else{
                    Toast.makeText(getApplicationContext(), "You have No CVs", Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if (requestCode==138){
            // The catch sits outside the loop, so a malformed object stops parsing but keeps the
            // items already added; the filtering below still runs on them.
            try {
                JSONArray responseJSON = new JSONArray(result);


                for(int i=0; i<responseJSON.length(); i++) {
                    JSONObject object = responseJSON.getJSONObject(i);

                    if(object.has("id")){
                        itemId = object.getString("id");
                    }
                    if(object.has("dt")){
                        date = object.getString("dt");
                    }
                    if(object.has("t")){
                        type = object.getString("t");
                    }
                    if(object.has("aid")){
                        activityId = object.getString("aid");
                    }
                    if(object.has("anm")){
                        activityName = object.getString("anm");
                    }
                    if(object.has("aa")){
                        avatar = object.getString("aa");
                    }
                    if(object.has("ht")){
                        htmlText = object.getString("ht");
                    }
                    if(object.has("txt")){
                        text = object.getString("txt");
                    }
                    if(object.has("el")){
                        elementId = object.getString("el");
                    }
                    if(object.has("ref")){
                        reference = object.getString("ref");
                    }
                    if(object.has("tg")){
                        tags = object.getString("tg");
                    }
                    if (object.has("col")){
                        color = object.getString("col");
                    }
                    if(object.has("at")){
                        attachment = object.getString("at");
                    }
                    if(object.has("qid")){
                        questionId = object.getString("qid");
                    }
                    if(object.has("ttl")){
                        title = object.getString("ttl");
                    }
                    if(object.has("bod")){
                        body = object.getString("bod");
                    }
                    if(object.has("sbj")){
                        subject = object.getString("sbj");
                    }
                    if(object.has("mbid")){
                        messageBoxId = object.getString("mbid");
                    }
                    if(object.has("seen")){
                        seen = object.getString("seen");
                    }
                    if(object.has("tp")){
                        typeCode = object.getString("tp");
                    }
                    if(object.has("tids")){
                        tagIds = object.getString("tids");
                    }
                    if(object.has("fid")){
                        formId = object.getString("fid");
                    }

                    // The item gets the values read from this object, plus any scratch-field
                    // values carried over from earlier objects.
                    ActivityItem item = new ActivityItem(itemId, date, type, activityId, activityName, avatar, htmlText, text, elementId, reference, tags, color, attachment,
                            questionId, title, body, subject, messageBoxId, seen, typeCode, tagIds, formId);

                    // activities is not cleared before parsing, so a second activities response
                    // adds its items after those from the first.
                    activities.add(item);

                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The first display matches the history tab and selects type "H". filteredActivities
            // is not cleared here, so it grows again if another response arrives.
            for (int i = 0; i < activities.size(); i++){
                if(activities.get(i).getType().equals("H")){
                    filteredActivities.add(activities.get(i));
                }
            }

            // Only the history underline is changed here; hideTabLines is not called, so the other
            // lines keep whatever state the layout gave them.
            historyTabLine.setVisibility(View.VISIBLE);

            // With no "H" items the list is hidden. A later tab click sets it visible again before
            // that tab applies its own filter.
            if (filteredActivities == null || filteredActivities.size() == 0){
                activitiesList.setVisibility(View.GONE);
            }
            // attached even when empty so later tab switches can show their items
            activitiesList.setAdapter(adapter);
        }
    }

    @Override
    public void onClick(View view) {
        // Tab-to-type mapping: histary_tab shows "H", msg_tab shows "M", tag_tab shows "T",
        // all_tab shows "Q" and note_tab shows "N". Each case makes the list visible, refilters,
        // then hides the list again if nothing matched. notifyDataSetChanged runs only when there
        // are items to show.
        switch (view.getId()){
            case R.id.histary_tab:
                hideTabLines();
                historyTabLine.setVisibility(View.VISIBLE);
                activitiesList.setVisibility(View.VISIBLE);

                // Clearing and refilling the same list keeps the adapter's reference valid, and
                // notifyDataSetChanged then redraws from the new contents.
                filteredActivities.clear();
                for (int i = 0; i < activities.size(); i++){
                    if(activities.get(i).getType().equals("H")){
                        filteredActivities.add(activities.get(i));
                    }
                }
                if (filteredActivities == null || filteredActivities.size() == 0){
                    activitiesList.setVisibility(View.GONE);
                }
                else{
                    adapter.notifyDataSetChanged();
                }




                break;
            case R.id.msg_tab:
                hideTabLines();
                messageTabLine.setVisibility(View.VISIBLE);
                activitiesList.setVisibility(View.VISIBLE);

                filteredActivities.clear();
                for (int i = 0; i < activities.size(); i++){
                    if(activities.get(i).getType().equals("M")){
                        filteredActivities.add(activities.get(i));
                    }
                }

                if (filteredActivities == null || filteredActivities.size() == 0){
                    activitiesList.setVisibility(View.GONE);
                }
                else{
                    adapter.notifyDataSetChanged();
                }

                break;
            case R.id.tag_tab:
                hideTabLines();
                tagTabLine.setVisibility(View.VISIBLE);
                activitiesList.setVisibility(View.VISIBLE);

                filteredActivities.clear();
                for (int i = 0; i < activities.size(); i++){
                    if(activities.get(i).getType().equals("T")){
                        filteredActivities.add(activities.get(i));
                    }
                }
                if (filteredActivities == null || filteredActivities.size() == 0){
                    activitiesList.setVisibility(View.GONE);
                }
                else{
                    adapter.notifyDataSetChanged();
                }


                break;
            // Despite the tab's id, this case keeps only the "Q" items, not every type.
            case R.id.all_tab:
                hideTabLines();
                allTabLine.setVisibility(View.VISIBLE);
                activitiesList.setVisibility(View.VISIBLE);

                filteredActivities.clear();
                for (int i = 0; i < activities.size(); i++){
                    if(activities.get(i).getType().equals("Q")){
                        filteredActivities.add(activities.get(i));
                    }
                }

                if (filteredActivities == null || filteredActivities.size() == 0){
                    activitiesList.setVisibility(View.GONE);
                }
                else{
                    adapter.notifyDataSetChanged();
                }

                break;
            case R.id.note_tab:
                hideTabLines();
                noteTabLine.setVisibility(View.VISIBLE);
                activitiesList.setVisibility(View.VISIBLE);

                filteredActivities.clear();
                for (int i = 0; i < activities.size(); i++){
                    if(activities.get(i).getType().equals("N")){
                        filteredActivities.add(activities.get(i));
                    }
                }

                if (filteredActivities == null || filteredActivities.size() == 0){
                    activitiesList.setVisibility(View.GONE);
                }
                else{
                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * Order matters here: the views and the adapter must exist before loadActivities runs, because
     * the response callback uses activitiesList, historyTabLine and adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cv_activity);

        activitiesList = (ListView) findViewById(R.id.ActivitiesList);
        // The inflated layout is not attached to any parent, and the return value is not kept.
        View.inflate(this, R.layout.nocv_layout, null);

        historyTab = (LinearLayout) findViewById(R.id.histary_tab);
        historyTab.setOnClickListener(this);
        messageTab = (LinearLayout) findViewById(R.id.msg_tab);
        messageTab.setOnClickListener(this);
        tagTab = (LinearLayout) findViewById(R.id.tag_tab);
        tagTab.setOnClickListener(this);
        allTab = (LinearLayout)findViewById(R.id.all_tab);
        allTab.setOnClickListener(this);
        noteTab = (LinearLayout) findViewById(R.id.note_tab);
        noteTab.setOnClickListener(this);

        // A single adapter instance serves every tab; only its backing list changes.
        adapter =  new ActivityAdapter();


        allTabLine = findViewById(R.id.line1);
        messageTabLine = findViewById(R.id.line2);
        tagTabLine = findViewById(R.id.line3);
        noteTabLine = findViewById(R.id.line4);
        historyTabLine = findViewById(R.id.line5);

        homeButton = (ImageView) findViewById(R.id.home);
        // Going home finishes this screen and starts EmpHome with FLAG_ACTIVITY_CLEAR_TOP, so an
        // EmpHome already in the task is brought forward and the activities above it are cleared.
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), EmpHome.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                finish();
                startActivity(intent);

            }
        });

        // Precondition: the launching intent must carry extras that include "cvid", because
        // getExtras() is used here without a null check.
        cvId = getIntent().getExtras().getString("cvid");

        // The request is started only after every view and listener is bound, since the
        // asynchronous callback touches them.
        loadActivities();




    }

    /**
     * Inner class, so it reads the outer filteredActivities directly. getItem returns null and
     * getItemId returns 0, so list rows get their data only through getView.
     */
    public class ActivityAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return filteredActivities.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Works in two passes over the item's type code: the first picks the row layout and the
         * second fills that row's views. A new row is inflated on every call and convertView is
         * not reused. For example, a "T" item gets tags_activity_list_item with txt from
         * getTagText. An unknown type gets the evaluation-form layout, and none of its fields are
         * filled.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = getLayoutInflater();
            View row;
            if(filteredActivities.get(position).getType().equals("N")) {

                // Only "N" and "H" rows choose between two layouts based on CvSession.isEnglish();
                // every other type has a single layout.
                if (CvSession.getInstance().isEnglish()) {
                    row = inflater.inflate(R.layout.note_activity_list_item, null);
                } else {
                    row = inflater.inflate(R.layout.ar_note_activity_list_item, null);
                }
            }
            else if(filteredActivities.get(position).getType().equals("H")){
                if (CvSession.getInstance().isEnglish()) {
                    row = inflater.inflate(R.layout.history_activity_list_item, null);
                } else {
                    row = inflater.inflate(R.layout.ar_history_activity_list_item, null);
                }
            }

            else if(filteredActivities.get(position).getType().equals("T")){
                row = inflater.inflate(R.layout.tags_activity_list_item, null);

            }
            else if(filteredActivities.get(position).getType().equals("Q")){
                row = inflater.inflate(R.layout.ealuation_form_activities_list_item, null);

            }

            else if(filteredActivities.get(position).getType().equals("M")){
                row = inflater.inflate(R.layout.message_activity_list_item, null);

            }
            else{
                row = inflater.inflate(R.layout.ealuation_form_activities_list_item, null);
            }

            // Every known type fills the same three ids: txt from a type-specific getter, anm from
            // the activity name and dt from the timestamp. An avatar URL loads through Picasso
            // with the photo drawable as placeholder, and an empty URL shows the photo drawable
            // directly.
            if(filteredActivities.get(position).getType().equals("N")){
                ((TextView) row.findViewById(R.id.txt)).setText(filteredActivities.get(position).getText());
                ((TextView) row.findViewById(R.id.anm)).setText(filteredActivities.get(position).getActivityName());

                ((TextView) row.findViewById(R.id.dt)).setText(formatTimestamp(filteredActivities.get(position).getDate(), "dd/MM/yyyy HH:mm"));
                // Picasso shows the placeholder until the download finishes, and then replaces it
                // with the loaded image.
                ImageView avatarImage = (ImageView)row.findViewById(R.id.aa);
                if(!filteredActivities.get(position).getAvatar().equals("")){
                    RequestCreator avatarRequest = Picasso.with(getApplicationContext()).load(filteredActivities.get(position).getAvatar());
                    avatarRequest.placeholder(R.drawable.photo);
                    avatarRequest.into(avatarImage);
                }else {
                    avatarImage.setBackgroundResource(R.drawable.photo);
                }



            }else if(filteredActivities.get(position).getType().equals("H")) {
                ((TextView) row.findViewById(R.id.txt)).setText(filteredActivities.get(position).getText());
                ((TextView) row.findViewById(R.id.anm)).setText(filteredActivities.get(position).getActivityName());

                ((TextView) row.findViewById(R.id.dt)).setText(formatTimestamp(filteredActivities.get(position).getDate(), "dd/MM/yyyy HH:mm"));


                // Same avatar rule as the note branch: an empty string means no remote image is
                // requested.
                ImageView avatarImage = (ImageView)row.findViewById(R.id.aa);
                if(!filteredActivities.get(position).getAvatar().equals("")){
                    RequestCreator avatarRequest = Picasso.with(getApplicationContext()).load(filteredActivities.get(position).getAvatar());
                    avatarRequest.placeholder(R.drawable.photo);
                    avatarRequest.into(avatarImage);
                }else {
                    avatarImage.setBackgroundResource(R.drawable.photo);
                }
            }

            else if(filteredActivities.get(position).getType().equals("T")){
                ((TextView) row.findViewById(R.id.txt)).setText(filteredActivities.get(position).getTagText());
                ((TextView) row.findViewById(R.id.anm)).setText(filteredActivities.get(position).getActivityName());

                ((TextView) row.findViewById(R.id.dt)).setText(formatTimestamp(filteredActivities.get(position).getDate(), "dd/MM/yyyy HH:mm"));
                // For "T" rows, an empty avatar puts the photo drawable in as the image content;
                // the other branches set it as the view's background instead.
                ImageView avatarImage = (ImageView)row.findViewById(R.id.aa);
                if(!filteredActivities.get(position).getAvatar().equals("")){
                    RequestCreator avatarRequest = Picasso.with(getApplicationContext()).load(filteredActivities.get(position).getAvatar());
                    avatarRequest.placeholder(R.drawable.photo);
                    avatarRequest.into(avatarImage);
                }else {
                    avatarImage.setImageDrawable(getResources().getDrawable(R.drawable.photo));
                }
            }

            else if(filteredActivities.get(position).getType().equals("Q")){
                ((TextView) row.findViewById(R.id.txt)).setText(filteredActivities.get(position).getQuestionText());
                ((TextView) row.findViewById(R.id.anm)).setText(filteredActivities.get(position).getActivityName());

                ((TextView) row.findViewById(R.id.dt)).setText(formatTimestamp(filteredActivities.get(position).getDate(), "dd/MM/yyyy HH:mm"));
                // "Q" rows use the same id layout as the others, so txt, anm, dt and aa must all
                // exist in the evaluation-form layout.
                ImageView avatarImage = (ImageView)row.findViewById(R.id.aa);
                if(!filteredActivities.get(position).getAvatar().equals("")){
                    RequestCreator avatarRequest = Picasso.with(getApplicationContext()).load(filteredActivities.get(position).getAvatar());
                    avatarRequest.placeholder(R.drawable.photo);
                    avatarRequest.into(avatarImage);
                }else {
                    avatarImage.setBackgroundResource(R.drawable.photo);
                }
            }

            else if(filteredActivities.get(position).getType().equals("M")){
                ((TextView) row.findViewById(R.id.txt)).setText(filteredActivities.get(position).getMessage());
                ((TextView) row.findViewById(R.id.anm)).setText(filteredActivities.get(position).getActivityName());

                ((TextView) row.findViewById(R.id.dt)).setText(formatTimestamp(filteredActivities.get(position).getDate(), "dd/MM/yyyy HH:mm"));
                // "M" rows fill txt from getMessage, and their avatar follows the same
                // empty-string rule as the other branches.
                ImageView avatarImage = (ImageView)row.findViewById(R.id.aa);
                if(!filteredActivities.get(position).getAvatar().equals("")){
                    RequestCreator avatarRequest = Picasso.with(getApplicationContext()).load(filteredActivities.get(position).getAvatar());
                    avatarRequest.placeholder(R.drawable.photo);
                    avatarRequest.into(avatarImage);
                }else {
                    avatarImage.setBackgroundResource(R.drawable.photo);
                }


            }


            // The row is returned even for unknown types, in which case it shows the
            // evaluation-form layout with nothing filled in.
            return row;
        }
    }
}
