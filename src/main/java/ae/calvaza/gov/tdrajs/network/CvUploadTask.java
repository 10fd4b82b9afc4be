/*
 * Uploads a local file to the server as a multipart POST on a background thread, then reports the
 * outcome on the UI thread. The caller passes the file path to the constructor and the activity as
 * the first execute argument. doInBackground shows a progress dialog, reads the whole file into
 * memory, posts it as the "cv_file" part through the client shared with HttpRequestTask, and
 * records the HTTP status. onPostExecute dismisses the dialog, opens LoginWebView on 401, and on
 * 200 increments a "CV_UPLOADED" counter kept in the activity's intent before showing a toast.
 */
package ae.calvaza.gov.tdrajs.network;

import ae.calvaza.gov.tdrajs.activities.LoginWebView;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Background task to upload a CV file to the server
 */
public class CvUploadTask extends AsyncTask<Object, Void, Boolean> {
    /**
     * Stays 0 when the request throws before a response arrives, so onPostExecute then takes the
     * failure branch.
     */
    int statusCode;
    AppCompatActivity activity;
    /**
     * Assigned by a runnable queued on the UI thread from doInBackground; onPostExecute is queued
     * on the same thread later, so the dialog exists by the time it is dismissed.
     */
    ProgressDialog progressDialog;
    private final String filePath;


    /**
     * The path is only read in doInBackground, so the file must still exist when the task runs.
     */
    public CvUploadTask(String filePath) {
        super();
        this.filePath = filePath;

    }

    /**
     * params[0] must be an AppCompatActivity; it is kept for the dialog, the login redirect and
     * the toast in onPostExecute.
     */
    @Override
    protected Boolean doInBackground(Object... params) {
        activity = (AppCompatActivity) params[0];
        HttpRequestTask requestTask = new HttpRequestTask();
        // Reusing the static client means cookies set by earlier HttpRequestTask calls, such as
        // the session, go out with the upload.
        DefaultHttpClient httpClient = requestTask.getHttpClient();
        // buildUrl prepends baseUrl as plain text, giving baseUrl + "/cv/import/file/".
        String url = requestTask.buildUrl("/cv/import/file/");
        HttpPost request = new HttpPost(url);

        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog = ProgressDialog.show(activity, "", "Uploading CV...", false, true);
                }
            });
            MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

            File file = new File(filePath);
            // The buffer is sized to the file length in bytes, so the whole file is held in
            // memory.
            int size = (int) file.length();
            byte[] bytes = new byte[size];
            // If opening or reading fails, the error is only printed and the buffer, still all
            // zeros, is uploaded anyway.
            try {
                BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
                buf.read(bytes, 0, bytes.length);
                buf.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The part carries the file's own name as its filename.
            ByteArrayBody cvFilePart = new ByteArrayBody(bytes, file.getName());
            entity.addPart("cv_file", cvFilePart);

            request.setEntity(entity);
            // The Content-Type header must come from the entity because it includes the multipart
            // boundary that separates the parts.
            request.addHeader(entity.getContentType()); // the entity's type carries the boundary


            HttpResponse response = httpClient.execute(request);
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    (response.getEntity().getContent()), StandardCharsets.UTF_8));

            StringBuilder responseText = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                responseText.append(line);
            }

            System.out.println("Response: " + responseText);

            // Read only after the body has been consumed; any exception before this line leaves
            // statusCode at 0.
            statusCode = response.getStatusLine().getStatusCode();
        } catch (ClientProtocolException e) {
            // a failed upload is reported through the status code
        } catch (IOException e) {
            // a failed upload is reported through the status code
        }

        // The result is always true here, so onPostExecute decides success from statusCode alone.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        progressDialog.dismiss();
        // A 401 opens the login screen and then still shows the failure toast, because statusCode
        // is not 200.
        if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
            Intent intent = new Intent(this.activity, LoginWebView.class);
            this.activity.startActivity(intent);
        }
        String commandStatus = "";
        if (result && statusCode == HttpStatus.SC_OK) {
            // The counter lives in the activity's intent extras: the first success stores 1, the
            // next reads 1 and stores 2.
            if (!this.activity.getIntent().hasExtra("CV_UPLOADED")) {
                this.activity.getIntent().putExtra("CV_UPLOADED", 1);
            } else {
                int uploadCount = this.activity.getIntent().getExtras().getInt("CV_UPLOADED");
                uploadCount++;
                this.activity.getIntent().removeExtra("CV_UPLOADED");
                this.activity.getIntent().putExtra("CV_UPLOADED", uploadCount);
            }
            commandStatus = "Your CV has been uploaded!";
        } else {
            commandStatus = "Unable to upload your CV.  Please try again.";
        }
        Toast.makeText(this.activity.getBaseContext(), commandStatus, Toast.LENGTH_LONG).show();
    }
}
