/*
 * Loads one mailbox message by the "message_id" extra with ApiTask (request code 152) and shows
 * its subject, sender, date and HTML body. onRequestSucceeded reads the first entry of the
 * "message" array, keeps its id and subject in fields, and shows the reply button when reply_p is
 * "1". openReply passes those fields to MessageReply. The home and back images leave the screen;
 * failed requests are ignored.
 */
package ae.calvaza.gov.tdrajs.screens;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.network.ApiTask;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageDetail extends AppCompatActivity implements RequestListener, OnClickListener {

    TextView subjectView;
    TextView senderView;
    TextView dateView;
    WebView bodyView;
    Button replyButton;
    Button deleteButton;
    ImageView homeBackButton;
    ImageView backButton;
    /**
     * Set only from the server reply, so openReply does nothing until a message has loaded.
     */
    private String messageId = null;
    private String messageSubject = null;

    private void openReply() {
        // Until the reply has set messageId, a tap on reply opens nothing.
        if (messageId == null) {
            return;
        }
        Intent intent = new Intent(this, MessageReply.class);
        intent.putExtra("message_id", messageId);
        intent.putExtra("message_subject", messageSubject);
        startActivity(intent);
    }

    private void onDeleteClicked() {
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    public void onRequestFailed(int statusCode, int requestCode) {
        return;
    }

    @Override
    public void onRequestSucceeded(String response, int requestCode) {
        try {
            JSONObject jObj = new JSONObject(response);

            JSONArray jsonArray = null;
            // getJSONArray throws when "message" is missing, so that case ends in the log line
            // below with the views unchanged.
            if (jObj.getJSONArray("message") != null) {
                jsonArray = jObj.getJSONArray("message");
                // Only the first entry is shown; an empty array throws JSONException and is
                // logged.
                JSONObject jsonObject = jsonArray.getJSONObject(0);

                messageId = jsonObject.getString("messageId");
                messageSubject = jsonObject.getString("messageSubject");
                subjectView.setText(jsonObject.getString("messageSubject"));
                senderView.setText(jsonObject.getString("sender"));
                dateView.setText(jsonObject.getString("messageDate"));
                // The body is loaded as UTF-8 HTML, not as a data URL, so '%' and '#' stay.
                bodyView.loadDataWithBaseURL(null, jsonObject.getString("messageBody"), "text/html", "utf-8", null);
                // reply_p is compared as the string "1"; any other value leaves the button as the
                // layout set it, and a missing key throws.
                if (jsonObject.getString("reply_p").equals("1")) {
                    replyButton.setVisibility(View.VISIBLE);
                }
            }
        } catch (final JSONException e) {
            Log.d("mydebug", "Message Activity " + e.getMessage());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_delete:
                onDeleteClicked();
                break;
            case R.id.btn_reply:
                openReply();
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // This local id is used only to build the request URL; the field is filled later from the
        // reply.
        String messageId = getIntent().getExtras().getString("message_id");
        setContentView(R.layout.message_detail);

        subjectView = (TextView) findViewById(R.id.message_subject);
        senderView = (TextView) findViewById(R.id.message_from);
        dateView = (TextView) findViewById(R.id.message_date);
        replyButton = (Button) findViewById(R.id.btn_reply);
        replyButton.setOnClickListener(this);
        deleteButton = (Button) findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(this);
        bodyView = (WebView) findViewById(R.id.message_body);

        homeBackButton = (ImageView) findViewById(R.id.home_back);
        homeBackButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MessageDetail.this, Home.class);
                // CLEAR_TOP brings back a Home already in the task and removes the screens above
                // it before this one finishes.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ApiTask apiTask = new ApiTask();
        String apiResourceUrl = "/mailbox/message/?message_id=$message_id";
        // The id is substituted as given, for example "42" gives /mailbox/message/?message_id=42.
        apiResourceUrl = apiResourceUrl.replace("$message_id", messageId);
        apiTask.execute(apiResourceUrl, 152, this, "GET", null);
    }

}
