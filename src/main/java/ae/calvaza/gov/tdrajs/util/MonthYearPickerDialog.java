/*
 * Shows a month-and-year picker as a full-width dialog and reports the choice through a
 * DatePickerDialog.OnDateSetListener. The caller sets the listener before the Set button is used.
 * onCreate inflates the layout, fills the month picker with monthNames, sets the year range and
 * wires the Set and Cancel buttons. The checkbox is found only in onCreate, so hideToPresent has
 * an effect only after that.
 */
package ae.calvaza.gov.tdrajs.util;

import ae.calvaza.gov.tdrajs.R;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.NumberPicker;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;


public class MonthYearPickerDialog extends Dialog
{
    public final static String [] monthNames =  {"Jan", "Feb", "March",   "April", "May", "June", "July", "Aug"    , "Sep", "Oct"   , "Nov", "Dec"};

    private AppCompatActivity activity;
    private DatePickerDialog.OnDateSetListener dateSetListener;
    /**
     * Holds the same positions as monthNames, so index 2 ("March") maps to 3.
     */
    public final static int [] monthNumbers = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };

    public void hideToPresent()
    {
        // Before onCreate runs the field is null, and this call does nothing.
        if(toPresentCheckBox != null) toPresentCheckBox.setVisibility(View.GONE);
    }
    public MonthYearPickerDialog(AppCompatActivity a){
        super(a);
        this.activity = a;

    }

    CheckBox toPresentCheckBox;
    public void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
        dateSetListener = listener;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Calendar c = Calendar.getInstance();

        // The no-title feature has to be requested before setContentView adds content to the
        // window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.date_picker_dialog);

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        // Width is the full display width in pixels; height wraps the content.
        getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);

        final NumberPicker monthPicker = (NumberPicker) findViewById(R.id.picker_month);
        monthPicker.setMinValue(0);
        // Values 0 to 11 index monthNames, so the picker value is a zero-based month.
        monthPicker.setMaxValue(monthNames.length-1);
        monthPicker.setWrapSelectorWheel(true);
        monthPicker.setDisplayedValues(monthNames);
        monthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
            }
        });



        final NumberPicker yearPicker = (NumberPicker) findViewById(R.id.picker_year);
        toPresentCheckBox= (CheckBox)findViewById(R.id.cb_topresent);
        Button btnSet = (Button)findViewById(R.id.btn_set);
        Button btnCancel = (Button) findViewById(R.id.btn_cancel);

        // Set calls dateSetListener directly and leaves the dialog open, so setOnDateSetListener
        // must have been called first.
        btnSet.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The month is passed as the zero-based picker index; the day is always 0
                dateSetListener.onDateSet(null, yearPicker.getValue(), monthPicker.getValue(), 0);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Cancel closes the dialog without calling the listener.
                dismiss();
            }
        });

        // Default the year picker to the current year

        int year =  c.get(Calendar.YEAR);

        // The range is set before setValue, so the current year lands within 1950 to 2099.
        yearPicker.setMinValue(1950);
        yearPicker.setMaxValue(2099);

        yearPicker.setValue(year);

       
    }

}
