/*
 * Shows and edits the signed-in user's profile, held in the shared CvSession profile object.
 * onCreate shows the session's copy, or the stored one if the session has none, then requests a
 * fresh copy; onRequestSucceeded copies the reply into the session, saves it and redraws, and
 * starts the picture download. A picked picture only replaces the session bitmap. Save validates
 * the form, writes every field back into the session, stores it and starts the upload. Every
 * screen that reads CvSession.getInstance().profile sees these edits at once, before any upload
 * ends.
 */
package ae.calvaza.gov.tdrajs.screens;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.model.UserProfile;
import ae.calvaza.gov.tdrajs.network.ApiTask;
import ae.calvaza.gov.tdrajs.network.ImageLoadTask;
import ae.calvaza.gov.tdrajs.network.PhotoUploadTask;
import ae.calvaza.gov.tdrajs.util.ArabicTextShaper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The job seeker's personal info: names, e-mail, phones, address and picture, kept in
 * CvSession.profile (file "8"). Request 60 (GET /user/profile/) fills it; Save posts it with
 * PhotoUploadTask, which always sends a picture.
 */
public class MyProfile extends AppCompatActivity implements RequestListener, View.OnClickListener {

    /**
     * Request code that onRequestSucceeded and onRequestFailed match; replies carrying any other
     * code are ignored by both.
     */
    private static final int GET_PROFILE = 60;
    /**
     * Request code for the image chooser, checked in onActivityResult.
     */
    private static final int PICK_PICTURE = 1;

    private CircleImageView pictureView;
    private EditText firstName, lastName, email, phone1, phone2, addressLine1, addressLine2;

    /**
     * Profile fields are null before any load; they show as empty text.
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }

    private void showToast(int messageId) {
        // Messages are shaped with ArabicTextShaper before display, so Arabic strings show joined
        // letters in the toast.
        Toast.makeText(getBaseContext(), ArabicTextShaper.shapeArabic(getString(messageId)), Toast.LENGTH_LONG).show();
    }

    private void showProfile() {
        UserProfile profile = CvSession.getInstance().profile;
        firstName.setText(text(profile.firstName));
        lastName.setText(text(profile.lastName));
        email.setText(text(profile.email));
        phone1.setText(text(profile.phone1));
        phone2.setText(text(profile.phone2));
        addressLine1.setText(text(profile.addressLine1));
        addressLine2.setText(text(profile.addressLine2));
        // Without a picture the image set by the layout stays in place.
        if (profile.picture != null) {
            pictureView.setImageBitmap(profile.picture);
        }
    }

    /**
     * First name, last name and a valid e-mail are required; only the first failure is shown.
     */
    private boolean validateForm() {
        // Trimming means a name of only spaces counts as empty.
        if (firstName.getText().toString().trim().equals("") || lastName.getText().toString().trim().equals("")) {
            showToast(R.string.ns_err_name_required);
            return false;
        }
        // The e-mail is trimmed before matching, and saveProfile stores the same trimmed value.
        if (!Patterns.EMAIL_ADDRESS.matcher(email.getText().toString().trim()).matches()) {
            showToast(R.string.ns_err_email_required);
            return false;
        }
        return true;
    }

    private void saveProfile() {
        if (!validateForm()) {
            return;
        }
        // The edits go into the shared session object, not a copy, so they stay in the session
        // even if the upload later fails.
        UserProfile profile = CvSession.getInstance().profile;
        profile.firstName = firstName.getText().toString().trim();
        profile.lastName = lastName.getText().toString().trim();
        profile.email = email.getText().toString().trim();
        profile.phone1 = phone1.getText().toString().trim();
        profile.phone2 = phone2.getText().toString().trim();
        profile.addressLine1 = addressLine1.getText().toString().trim();
        profile.addressLine2 = addressLine2.getText().toString().trim();
        if (profile.picture == null) {
            // PhotoUploadTask always sends a picture: without one, the default avatar is sent.
            profile.picture = BitmapFactory.decodeResource(getResources(), R.drawable.photo);
        }
        // Stored before the upload starts, so the stored copy holds the edits whatever the
        // upload's outcome.
        CvSession.getInstance().saveToFile(this, 8);

        new PhotoUploadTask().execute(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context makes this activity's layout inflation go through ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    public void onRequestFailed(int statusCode, int requestCode) {
        // Failures of other requests, such as the upload, show no toast here.
        if (requestCode == GET_PROFILE) {
            showToast(R.string.ns_err_profile);
        }
    }

    @Override
    public void onRequestSucceeded(String response, int requestCode) {
        if (requestCode != GET_PROFILE) {
            return;
        }
        try {
            // The reply must hold a "profile" object, or a JSONException leads to the error toast.
            // optString gives "" for a missing key, so afterwards no field is null and onCreate
            // will not read the stored copy again.
            JSONObject json = new JSONObject(response).getJSONObject("profile");
            UserProfile profile = CvSession.getInstance().profile;
            profile.firstName = json.optString("firstName");
            profile.lastName = json.optString("lastName");
            profile.email = json.optString("email");
            profile.phone1 = json.optString("phone1");
            profile.phone2 = json.optString("phone2");
            profile.addressLine1 = json.optString("addressLine1");
            profile.addressLine2 = json.optString("addressLine2");
            CvSession.getInstance().saveToFile(this, 8);
            showProfile();

            // optString returns "" when "picture" is absent, so no download starts and the current
            // picture stays.
            String pictureUrl = json.optString("picture");
            if (!pictureUrl.equals("")) {
                // Type 8 also keeps the downloaded bitmap in the profile.
                new ImageLoadTask().execute(pictureUrl, pictureView, profile, 8, this);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showToast(R.string.ns_err_profile);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.profile_back:
                finish();
                break;
            case R.id.profile_change_picture:
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, getString(R.string.ns_change_picture)), PICK_PICTURE);
                break;
            case R.id.profile_save:
                saveProfile();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, other request codes and results without a Uri change nothing.
        if (requestCode != PICK_PICTURE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Bitmap bitmap = null;
        try {
            InputStream in = getContentResolver().openInputStream(data.getData());
            // decodeStream returns null for data it cannot decode, which leads to the same toast
            // as an IOException.
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (bitmap == null) {
            showToast(R.string.ns_err_picture);
            return;
        }
        // The picture is only put in the session here; it is stored and uploaded when the user
        // taps Save.
        CvSession.getInstance().profile.picture = bitmap;
        pictureView.setImageBitmap(bitmap);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Each language has its own layout, and both must hold the same view ids that are looked
        // up below.
        setContentView(CvSession.getInstance().isEnglish() ? R.layout.my_profile : R.layout.ar_my_profile);

        CvSession.setTextViewFont((TextView) findViewById(R.id.profile_title),
                getString(R.string.ns_my_profile_title), ArabicTextShaper.getTypeface(this));

        pictureView = (CircleImageView) findViewById(R.id.profile_picture);
        firstName = (EditText) findViewById(R.id.profile_first_name);
        lastName = (EditText) findViewById(R.id.profile_last_name);
        email = (EditText) findViewById(R.id.profile_email);
        phone1 = (EditText) findViewById(R.id.profile_phone1);
        phone2 = (EditText) findViewById(R.id.profile_phone2);
        addressLine1 = (EditText) findViewById(R.id.profile_address1);
        addressLine2 = (EditText) findViewById(R.id.profile_address2);

        findViewById(R.id.profile_back).setOnClickListener(this);
        findViewById(R.id.profile_change_picture).setOnClickListener(this);
        findViewById(R.id.profile_save).setOnClickListener(this);

        // The stored copy (read only when the session has none) shows at once; request 60 then
        // refreshes it.
        if (CvSession.getInstance().profile.firstName == null) {
            CvSession.getInstance().loadFromFile(this, 8);
        }
        showProfile();

        ApiTask apiTask = new ApiTask();
        apiTask.showProgress = true;
        // A GET with no parameters; the progress indicator stays up while it runs.
        apiTask.execute("/user/profile/", GET_PROFILE, this, "GET", null);
    }
}
