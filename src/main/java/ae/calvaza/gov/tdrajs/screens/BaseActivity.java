/*
 * Base for screens with a title bar. onCreate hides the window title and loads the shared
 * typeface, and every setContentView rebinds titleView, so subclasses can use both after setting a
 * layout.
 */
package ae.calvaza.gov.tdrajs.screens;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.util.ArabicTextShaper;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common base of screens with a title bar: the title TextView (R.id.title) of the layout the
 * subclass sets, the shared typeface, and the back button handler.
 */
public class BaseActivity extends AppCompatActivity {

    protected TextView titleView;
    protected Typeface typeface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the subclass calls setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        typeface = ArabicTextShaper.getTypeface(this);
    }

    /**
     * Binds titleView each time a layout is set, so it always belongs to the current layout.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // findViewById gives null when the layout has no R.id.title.
        titleView = (TextView) findViewById(R.id.title);
    }

    /**
     * Public, with a single View parameter, the form android:onClick needs; it simply closes the
     * screen.
     */
    public void onclickbackBtn(View view) {
        finish();
    }
}
