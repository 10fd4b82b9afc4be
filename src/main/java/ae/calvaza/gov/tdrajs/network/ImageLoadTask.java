/*
 * Downloads an image on a background thread and shows it in a CircleImageView. The arguments are
 * positional: URL, image view, UserProfile, an int request type and an activity. For request type
 * 8, the decoded bitmap is also stored on the profile. onPostExecute redraws the drawable into a
 * new bitmap and makes the view visible, and does nothing when the download failed.
 */
package ae.calvaza.gov.tdrajs.network;

import ae.calvaza.gov.tdrajs.model.UserProfile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageLoadTask extends AsyncTask<Object, Void, Drawable> {

  CircleImageView imageView;
  int requestType = -1;

  private Object fetchContent(String urlString) throws IOException {
    URL url = new URL(urlString);
    return url.getContent();
  }


  @Override
  protected Drawable doInBackground(Object... args) {
    String urlString = (String) args[0]; // URL to call
    imageView = (CircleImageView) args[1];
    UserProfile userProfile = (UserProfile)args[2];
    requestType = (int)args[3];
    AppCompatActivity activity = (AppCompatActivity)args[4];


    try {

      Drawable d = Drawable.createFromStream((InputStream) fetchContent(urlString), "src");

      // request type 8 also keeps the downloaded photo on the profile
      if (requestType == 8 && userProfile != null && d instanceof BitmapDrawable){
        // Data that does not decode to a bitmap leaves the profile's picture as it was.
        userProfile.picture = ((BitmapDrawable) d).getBitmap();
      }

      return d;
    } catch (MalformedURLException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    // Any failure returns null, which onPostExecute treats as nothing to show.
    return null;
  }


  @Override
  protected void onPostExecute(Drawable result) {
    if (result != null) {
      Bitmap bitmap = Bitmap.createBitmap(
              result.getIntrinsicWidth(),
              result.getIntrinsicHeight(),
              Bitmap.Config.ARGB_8888);

      Canvas canvas = new Canvas(bitmap);
      // The bounds start at -20,-10, so the image is drawn 20 pixels wider and 10 pixels taller
      // than the bitmap, and that excess is cut off the left and top edges.
      result.setBounds(-20, -10, canvas.getWidth(), canvas.getHeight());
      result.draw(canvas);

      imageView.setImageBitmap(bitmap);
      imageView.setVisibility(View.VISIBLE);
    }
  }

}
