/*
 * Shows the user's mailbox as a list that switches between the inbox and sent folders. onResume
 * and the inbox button call showInbox, and the sent button calls showSent. Each of these recolours
 * the two folder buttons to mark the active one, then starts an ApiTask GET whose reply arrives in
 * onRequestSucceeded. That handler parses the "Mssgs" array into the shared CvSession messages
 * list, puts a new MessageAdapter over that list and updates the count label. Tapping a row reads
 * the message id from the same session list and opens MessageDetail with it.
 */
package ae.calvaza.gov.tdrajs.screens;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.model.Message;
import ae.calvaza.gov.tdrajs.network.ApiTask;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen listing inbox or sent messages. Each request passes a code to ApiTask, and the reply
 * comes back through onRequestSucceeded with that code: 150 for inbox, 151 for sent.
 */
public class Messages extends AppCompatActivity implements RequestListener, View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Stays hidden until the first successful reply; it then shows the folder string followed by
     * the count in parentheses, for example the sent string plus " (2)" for two sent messages.
     */
    TextView messageCountView;

    Button inboxButton;
    Button sentButton;

    ImageView homeBackButton;
    ListView messageList;

    ImageView backButton;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump, as every screen does.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onRequestFailed(int statusCode, int requestCode) {

    }

    /**
     * Both cases overwrite the same CvSession messages field, so whichever reply arrives last
     * decides what the list shows and what onItemClick indexes into.
     */
    @Override
    public void onRequestSucceeded(String response, int requestCode) {

        Log.d("mydebug", " JSON result " + response);

        // The label is made visible for any successful reply, including a request code the switch
        // does not handle.
        messageCountView.setVisibility(View.VISIBLE);

        switch (requestCode) {

            // inbox listing
            case 150:

                try {

                    JSONObject jsonObject = new JSONObject(response);
                    // org.json's getJSONArray throws JSONException when the key is missing or is
                    // not an array, so such a reply ends in the catch block and leaves the adapter
                    // and labels as they were.
                    if (jsonObject.getJSONArray("Mssgs") != null) {
                        JSONArray messageArray = jsonObject.getJSONArray("Mssgs");
                        CvSession.getInstance().messages = new Message().parseMessages(messageArray);

                        messageList.setAdapter(new MessageAdapter(CvSession.getInstance().messages));
                        messageCountView.setText(getString(R.string.inbox) + " (" + CvSession.getInstance().messages.size() + ")");
                        // Only the inbox reply writes the count onto its button; for a
                        // four-message inbox the button reads the inbox string plus " (4)", and
                        // that text stays after switching to sent.
                        inboxButton.setText(getString(R.string.inbox) + " (" + CvSession.getInstance().messages.size() + ")");
                    }


                } catch (JSONException je) {
                    Log.d("mydebug", "Message Activity " + je.getMessage());
                }

                break;

            // sent listing
            case 151:

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getJSONArray("Mssgs") != null) {
                        JSONArray messageArray = jsonObject.getJSONArray("Mssgs");
                        // Sent replies are parsed with parseMessagesBasic and a true flag instead
                        // of parseMessages, and the inbox button's label is left untouched.
                        CvSession.getInstance().messages = new Message().parseMessagesBasic(messageArray, true);
                        messageList.setAdapter(new MessageAdapter(CvSession.getInstance().messages));

                        messageCountView.setText(getString(R.string.sent) + " (" + CvSession.getInstance().messages.size() + ")");
                    }


                } catch (JSONException je) {
                    Log.d("mydebug", "Message Activity " + je.getMessage());
                }

                break;

            default:
        }


    }

    @Override
    public void onClick(View v) {
        // Only the two folder buttons register this listener; any other id falls through to the
        // empty default.
        switch (v.getId()) {
            case R.id.btn_inbox:

                showInbox();

                break;
            case R.id.btn_sent:

                showSent();

                break;
            default:
        }
    }

    /**
     * The active folder gets the theme colour with white text and the other gets the default
     * background with black text. A fresh request is sent on every call, even if the inbox is
     * already showing.
     */
    public void showInbox() {

        inboxButton.setBackgroundColor(getResources().getColor(R.color.modon_theme_color));
        inboxButton.setTextColor(getResources().getColor(R.color.white));
        sentButton.setBackgroundColor(getResources().getColor(R.color.default_text_background_color));
        sentButton.setTextColor(getResources().getColor(R.color.black));

        // Code 150 routes the reply to the inbox case of onRequestSucceeded.
        new ApiTask().execute("/mailbox/list/?folder=InboxMssgs", 150, this, "GET", null);
    }

    public void showSent() {

        sentButton.setBackgroundColor(getResources().getColor(R.color.modon_theme_color));
        sentButton.setTextColor(getResources().getColor(R.color.white));
        inboxButton.setBackgroundColor(getResources().getColor(R.color.default_text_background_color));
        inboxButton.setTextColor(getResources().getColor(R.color.black));

        new ApiTask().execute("/mailbox/list/?folder=sent", 151, this, "GET", null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView adds content; if
        // the order is reversed the call throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.messages);

        messageCountView = (TextView) findViewById(R.id.message_count);
        messageCountView.setBackgroundColor(getResources().getColor(R.color.modon_theme_color));

        messageList = (ListView) findViewById(R.id.messges_list);

        inboxButton = (Button) findViewById(R.id.btn_inbox);
        // The inbox button starts out highlighted to match the inbox load that onResume triggers
        // right after creation.
        inboxButton.setBackgroundColor(getResources().getColor(R.color.modon_theme_color));
        inboxButton.setOnClickListener(this);

        sentButton = (Button) findViewById(R.id.btn_sent);
        sentButton.setOnClickListener(this);

        messageList.setOnItemClickListener(this);

        homeBackButton = (ImageView) findViewById(R.id.home_back);
        homeBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent homeIntent = new Intent(Messages.this, Home.class);
                // CLEAR_TOP closes any activities above an existing Home instance, and finish
                // removes this screen as well, so the user returns to Home.
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(homeIntent);
                finish();

            }
        });

        backButton = findViewById(R.id.back);

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Messages.this.onBackPressed();
            }
        });
    }

    /**
     * Reads the list reference it was built with, which is the session list at construction time;
     * each new reply builds a new adapter instead of changing this one.
     */
    public class MessageAdapter extends BaseAdapter {

        List<Message> messages;

        public MessageAdapter(List<Message> messages) {
            this.messages = messages;
        }

        @Override
        public int getCount() {
            return messages.size();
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
            LayoutInflater inflater = getLayoutInflater();
            View listItemView = convertView;

            // A recycled row keeps its layout; a new row gets the English layout only when the
            // language is exactly "en", and the Arabic layout for any other value.
            if (listItemView == null) {
                int layoutId = CvSession.getInstance().language.equals("en") ? R.layout.message_list_item : R.layout.ar_message_list_item;
                listItemView = inflater.inflate(layoutId, null);

            }


            // A message counts as unread only when isRead equals "f" in any case, so "F" gives the
            // unread colour while null or "t" gives white. Both branches set the colour because
            // recycled rows keep the colour from their previous message.
            if (messages.get(position).getIsRead() != null && messages.get(position).getIsRead().toLowerCase().equals("f")) {
                listItemView.setBackgroundColor(getResources().getColor(R.color.message_unread));
            } else {
                listItemView.setBackgroundColor(getResources().getColor(R.color.white));
            }

            TextView title = listItemView.findViewById(R.id.message_title);
            TextView from = listItemView.findViewById(R.id.message_from);
            TextView date = listItemView.findViewById(R.id.message_date);

            title.setText(messages.get(position).getSubject());
            // The sender and date are appended directly after their label strings, with no
            // separator added here.
            from.setText(getString(R.string.message_from) + messages.get(position).getSender());
            date.setText(getString(R.string.message_date) + messages.get(position).getDate());

            return listItemView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // position indexes CvSession messages, the list last handed to the adapter.
        Log.d("mydebug", "Messages : id is:" + CvSession.getInstance().messages.get(position).getId());
        // The id comes from the session list at the tapped position and goes to MessageDetail as
        // the "message_id" extra.
        String messageId = CvSession.getInstance().messages.get(position).getId();

        Intent i = new Intent(Messages.this, MessageDetail.class);
        i.putExtra("message_id", messageId);
        startActivity(i);

    }

    /**
     * The inbox reloads every time the screen comes back to the front, such as after returning
     * from MessageDetail. This replaces any sent listing that was showing and picks up changed
     * read states.
     */
    @Override
    protected void onResume() {
        super.onResume();

        showInbox();
    }
}
