/*
 * Stand-in for dmax.dialog.SpotsDialog (the spots-dialog library is not served by any registry
 * here). Only the members the app calls: Builder.setContext(Context) and Builder.build(), giving an
 * android.app.AlertDialog that shows an indeterminate progress indicator.
 */
package dmax.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ProgressBar;

public class SpotsDialog {

    public static class Builder {
        private Context context;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public AlertDialog build() {
            ProgressBar spinner = new ProgressBar(context);
            spinner.setIndeterminate(true);
            // No message shows here; the library's dialog shows a default loading text.
            return new AlertDialog.Builder(context).setView(spinner).create();
        }
    }
}
