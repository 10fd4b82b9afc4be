/*
 * Lets the user reply to a mailbox message. onCreate reads the "message_id" and "message_subject"
 * extras and wires the buttons. A send tap POSTs the id and the typed body to /mailbox/reply/ with
 * request code 153. The success callback shows the server's message from the first MessageReply
 * entry as a toast and finishes; a failure leaves the screen open with the text kept.
 */
package ae.calvaza.gov.tdrajs.screens;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.network.ApiTask;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageReply extends AppCompatActivity implements OnClickListener, RequestListener {

    EditText bodyInput;
    Button sendButton;
    ImageView homeBackButton;
    ImageView backButton;
    TextView subjectView;
    /**
     * Taken from the "message_id" extra and sent with every reply.
     */
    String messageId;

    private void handleReplyResponse(String response) {

        try {
            JSONObject jObj = new JSONObject(response);

            JSONArray jsonArray = null;
            if (jObj.getJSONArray("MessageReply") != null) {
                jsonArray = jObj.getJSONArray("MessageReply");
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                // The value is not used, but getString throws when "status" is missing, which
                // skips the toast and the finish.
                jsonObject.getString("status");
                // Html.fromHtml turns the server's HTML message into plain text for the toast.
                Toast.makeText(this, Html.fromHtml(jsonObject.getString("message")).toString(), Toast.LENGTH_LONG).show();
                // The screen closes only after a parsed reply; a JSON error keeps it open for
                // another send.
                finish();
            }
        } catch (final JSONException e) {
            Log.d("mydebug", "Message Reply (on_message_reply_success) " + e.getMessage());
        }
    }

    private void sendReply() {
        ApiTask apiTask = new ApiTask();
        String apiResourceUrl = "/mailbox/reply/";
        Map<String, String> params = new HashMap<String, String>();
        params.put("message_id", this.messageId);
        // The body is sent exactly as typed, including an empty string.
        params.put("reply_body", bodyInput.getText().toString());
        apiTask.execute(apiResourceUrl, 153, this, "POST", params);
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
        // Only the reply request's code is handled; any other code is ignored.
        if (requestCode == 153) {
            handleReplyResponse(response);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_send: {
                // Each tap starts a separate POST.
                sendReply();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Bundle extras = getIntent().getExtras();
        // getExtras() is dereferenced directly, so this screen expects to be started with extras,
        // as MessageDetail does.
        messageId = extras.getString("message_id");
        setContentView(R.layout.message_reply);

        bodyInput = (EditText) findViewById(R.id.message_body);
        sendButton = (Button) findViewById(R.id.btn_send);
        sendButton.setOnClickListener(this);

        subjectView = (TextView) findViewById(R.id.text_personal_info);
        // The subject is read from the "message_subject" extra that MessageDetail puts.
        subjectView.setText(extras.getString("message_subject"));

        homeBackButton = (ImageView) findViewById(R.id.home_back);
        homeBackButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MessageReply.this, Home.class);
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
    }
}
