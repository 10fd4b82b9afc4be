package ae.calvaza.gov.tdrajs.employer;

import ae.calvaza.gov.tdrajs.R;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a server answer, a message or a list of problems in an alert with one OK button.
 */
public class ErrorDialog {

    private Context context;

    public ErrorDialog(Context context) {
        this.context = context;
    }

    /**
     * Shows the server's raw answer. A JSON object shows its "message" (or "errorMessage"); any
     * other answer is shown as text. HTML in either is shown as plain text.
     */
    public void showResponse(String json) {
        String text = json;
        try {
            JSONObject response = new JSONObject(json);
            if (response.has("message")) {
                text = response.getString("message");
            } else if (response.has("errorMessage")) {
                text = response.getString("errorMessage");
            }
        } catch (JSONException e) {
            // not JSON, the raw text is shown instead
        }
        show(null, plain(text));
    }

    /**
     * Shows what is missing, one entry per line.
     */
    public void showErrors(List<String> errors) {
        show(context.getString(R.string.ch_missing_fields), TextUtils.join("\n", errors));
    }

    public void showMessage(String message) {
        show(null, plain(message));
    }

    public void showError(String error) {
        show(context.getString(R.string.ch_error), plain(error));
    }

    private String plain(String text) {
        return text == null ? "" : Html.fromHtml(text).toString().trim();
    }

    private void show(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
