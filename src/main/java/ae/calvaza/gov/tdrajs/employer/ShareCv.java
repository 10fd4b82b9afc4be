/*
 * Shows the share_cvs layout and nothing more: no views are wired and no request is made.
 */
package ae.calvaza.gov.tdrajs.employer;

import ae.calvaza.gov.tdrajs.R;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class ShareCv extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_cvs);
    }

}
