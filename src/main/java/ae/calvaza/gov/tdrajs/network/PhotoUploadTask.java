/*
 * Uploads the profile photo and contact fields as a multipart POST to /user/profile/update/, using
 * HttpRequestTask's HTTP client and URL building. doInBackground opens a progress dialog on the UI
 * thread, sends the request, reads the whole response body and keeps the status code.
 * onPostExecute closes the dialog, opens LoginWebView on a 401, and shows a toast whenever the
 * status was not 200.
 */
package ae.calvaza.gov.tdrajs.network;

import ae.calvaza.gov.tdrajs.activities.LoginWebView;
import ae.calvaza.gov.tdrajs.model.CvSession;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * args[0] must be the AppCompatActivity. The photo and text fields come from CvSession.profile,
 * not from arguments.
 */
public class PhotoUploadTask extends AsyncTask<Object, Void, Boolean> {

  /**
   * Set from args[0] in doInBackground and used again in onPostExecute for the dialog, the login
   * screen and the toast.
   */
  AppCompatActivity activity;
  ProgressDialog progressDialog;
  /**
   * Carries the result from the background phase to onPostExecute. It stays 0 when no response
   * arrived, which counts as failure without the login redirect.
   */
  int statusCode;

  @Override
  protected Boolean doInBackground(Object... args) {
    activity = (AppCompatActivity)args[0];

    HttpRequestTask requestTask = new HttpRequestTask();
    DefaultHttpClient httpClient = requestTask.getHttpClient();
    String url = requestTask.buildUrl("/user/profile/update/");

    HttpPost post = new HttpPost(url);

    try {
      // Dialogs must be created on the UI thread, so this posts the show; the dialog is cancelable
      // because the last argument is true.
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          progressDialog = ProgressDialog.show(activity, "", "Uploading Photo...", false, true);
        }
      });

      MultipartEntity multipartEntity = new MultipartEntity();

      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      // JPEG at quality 100. profile.picture must be set before the task runs.
      CvSession.getInstance().profile.picture.compress(Bitmap.CompressFormat.JPEG, 100, bos);
      byte[] data = bos.toByteArray();

      ByteArrayBody profilePart = new ByteArrayBody(data, "profile_photo.jpg");

      // The photo goes in the part myPicture as profile_photo.jpg, and the text fields follow as
      // UTF-8 parts.
      multipartEntity.addPart("myPicture", profilePart);

      Charset charSet = Charset.forName("UTF-8");

      multipartEntity.addPart("fname", new StringBody(CvSession.getInstance().profile.firstName, charSet));
      multipartEntity.addPart("lname", new StringBody(CvSession.getInstance().profile.lastName, charSet));
      multipartEntity.addPart("email", new StringBody(CvSession.getInstance().profile.email, charSet));
      multipartEntity.addPart("phone1", new StringBody(CvSession.getInstance().profile.phone1, charSet));
      multipartEntity.addPart("phone2", new StringBody(CvSession.getInstance().profile.phone2, charSet));
      multipartEntity.addPart("addressLine1", new StringBody(CvSession.getInstance().profile.addressLine1, charSet));
      multipartEntity.addPart("addressLine2", new StringBody(CvSession.getInstance().profile.addressLine2, charSet));


      post.setEntity(multipartEntity);

      HttpResponse httpResponse = httpClient.execute(post);
      BufferedReader bufReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), StandardCharsets.UTF_8));
      StringBuilder builder = new StringBuilder();

      String line;

      // The body is read fully and joined without line breaks, but it is only printed; the result
      // depends on the status code alone.
      while ((line = bufReader.readLine()) != null) {
        builder.append(line);
      }
      System.out.println("Response: " + builder);
      statusCode = httpResponse.getStatusLine().getStatusCode();



    } catch (ClientProtocolException e) {
      // a failed upload is reported through the status code
    } catch (IOException e) {
      // a failed upload is reported through the status code
    }

    // Only a 200 answer counts as success. When the request throws, statusCode stays 0.
    return statusCode == HttpStatus.SC_OK;
  }

  @Override
  protected void onPostExecute(Boolean success) {
    progressDialog.dismiss();
    // A 401 both opens the login screen and, since it is not 200, also shows the failure toast
    // below.
    if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
      Intent myIntent = new Intent(activity, LoginWebView.class);
      activity.startActivity(myIntent);

    }

    if (!success) {
      Toast.makeText(activity.getBaseContext(), "Unable to upload your photo.  Please try again.", Toast.LENGTH_LONG).show();
    }
  }
}
