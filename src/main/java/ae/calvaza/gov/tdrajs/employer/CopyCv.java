/*
 * Copies one CV into an employer folder as soon as the screen opens and shows the server's reply
 * in a toast. onCreate reads the CV id, folder id, folder title and mode from the launching
 * intent, then copyCv posts either the existing folder id or a folder title under request code
 * 127. onRequestSucceeded shows the returned message, and the screen stays open until the cancel
 * image is tapped.
 */
package ae.calvaza.gov.tdrajs.employer;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.network.ApiTask;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CopyCv extends AppCompatActivity implements RequestListener {
    private String cvId;
    private String folderId;
    private String folderTitle;
    private String copyMode;
    ImageView cancelButton;
    /**
     * With mode "list" the request names an existing folder by folder_id; any other mode value
     * sends folder_title instead. Both go to the same endpoint with code 127 and differ only in
     * that key.
     */
    private void copyCv(){
        if(copyMode.equals("list")){
            Map<String, String> params = new HashMap<>();
            params.put("cvid", cvId);
            params.put("folder_id", folderId);

            new ApiTask().execute("/emp/cv/copy/", 127, CopyCv.this, "POST", params);
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("cvid", cvId);
            params.put("folder_title", folderTitle);

            new ApiTask().execute("/emp/cv/copy/", 127, CopyCv.this, "POST", params);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * A failed copy shows nothing on screen.
     */
    @Override
    public void onRequestFailed(int statusCode, int callBackCode) {

    }

    @Override
    public void onRequestSucceeded(String response, int callBackCode) {
        switch (callBackCode){
            case 127:
                try {
                    JSONObject jsonRootObject = new JSONObject(response);
                    // The reply must hold a share_cv array whose first object has a message
                    // string; its HTML is turned into plain text for the toast, and a reply that
                    // does not parse is only logged.
                    JSONArray jsonArray = jsonRootObject.getJSONArray("share_cv");
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    String message = jsonObject.getString("message");

                    Toast.makeText(getApplicationContext(), Html.fromHtml(message).toString(), Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The intent must carry these extras; the CV id key here is "cv_id", and "key" holds the
        // copy mode checked in copyCv.
        cvId = getIntent().getExtras().getString("cv_id");
        folderId = getIntent().getExtras().getString("folder_id");
        folderTitle = getIntent().getExtras().getString("folder_title");
        copyMode = getIntent().getExtras().getString("key");
        setContentView(R.layout.copy_cv);

        this.cancelButton = (ImageView) findViewById(R.id.reg_btnCancel);
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The request is sent when the screen first opens, not again when it is recreated, with no
        // confirmation step.
        if (savedInstanceState == null) {
            copyCv();
        }
    }
}
