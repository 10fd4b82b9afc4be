/*
 * Builds a wheel-style date picker from the date_picker_dialog layout and adds it inside a
 * container of the current screen rather than a separate window. show inflates it, fills the month
 * and year wheels from the default locale and today's date, and keeps the day wheel's maximum in
 * step with the chosen month and year. The screen's OK listener then reads getDay, getMonth and
 * getYear and calls dismiss itself, while Cancel dismisses directly. getTargetView tells that
 * listener which field the date is for when one helper serves several fields.
 */
package ae.calvaza.gov.tdrajs.util;

import ae.calvaza.gov.tdrajs.R;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A day/month/year picker shown inside the screen's own layout (date_picker_dialog added to a
 * container view). Its OK button, R.id.datepicker_control_ok, is handed to the screen's click
 * listener, which then reads the values and calls dismiss(). Months are 1-based.
 */
public class DatePickerHelper {

    /**
     * The year wheel holds 81 values ending at the current year, so no future year can be chosen.
     */
    private static final int YEARS_BACK = 80;

    private final Activity activity;
    private final View.OnClickListener okListener;

    private ViewGroup container;
    private View pickerView;
    private View targetView;
    private NumberPicker dayPicker, monthPicker, yearPicker;

    public DatePickerHelper(Activity activity, View.OnClickListener okListener) {
        this.activity = activity;
        this.okListener = okListener;
    }

    private static String[] monthNames() {
        // Month names of the default locale, which the screens set to the chosen language.
        String[] names = new String[12];
        // getMonths can hold a thirteenth entry for calendars that use one; copying exactly twelve
        // keeps the array the length of the month wheel's range, 0 to 11.
        System.arraycopy(DateFormatSymbols.getInstance().getMonths(), 0, names, 0, 12);
        return names;
    }

    /**
     * Adds the picker to the view containerId (at the bottom when it is a FrameLayout) for the
     * given target view, starting at today's date. A picker already showing is replaced.
     */
    public void show(int containerId, View target) {
        // Dismissing first means repeated show calls never leave two pickers in the container.
        dismiss();
        targetView = target;
        container = (ViewGroup) activity.findViewById(containerId);
        // Inflating with the container but without attaching gives the view the container's kind
        // of LayoutParams, which the FrameLayout check below relies on.
        pickerView = LayoutInflater.from(activity).inflate(R.layout.date_picker_dialog, container, false);
        if (pickerView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) pickerView.getLayoutParams()).gravity = Gravity.BOTTOM;
        }
        // Touches on the picker must not reach the form below it.
        pickerView.setClickable(true);

        Calendar today = Calendar.getInstance();

        dayPicker = (NumberPicker) pickerView.findViewById(R.id.picker_day);
        monthPicker = (NumberPicker) pickerView.findViewById(R.id.picker_month);
        yearPicker = (NumberPicker) pickerView.findViewById(R.id.picker_year);

        // Month wheel values are Calendar months, 0 for January, which is why getMonth adds one.
        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(11);
        monthPicker.setDisplayedValues(monthNames());
        monthPicker.setValue(today.get(Calendar.MONTH));

        int thisYear = today.get(Calendar.YEAR);
        yearPicker.setMinValue(thisYear - YEARS_BACK);
        yearPicker.setMaxValue(thisYear);
        // Without wrapping, scrolling past the oldest year does not jump to the current one.
        yearPicker.setWrapSelectorWheel(false);
        yearPicker.setValue(thisYear);

        dayPicker.setMinValue(1);
        // updateDayRange reads the month and year wheels, so they are set first; the day's maximum
        // is set before its value so today's day is in range.
        updateDayRange();
        dayPicker.setValue(today.get(Calendar.DAY_OF_MONTH));

        NumberPicker.OnValueChangeListener rangeListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // A day above the new maximum is pulled down by NumberPicker, e.g. 31 becomes 30
                // when April is chosen.
                updateDayRange();
            }
        };
        monthPicker.setOnValueChangedListener(rangeListener);
        yearPicker.setOnValueChangedListener(rangeListener);

        pickerView.findViewById(R.id.picker_day_column).setVisibility(View.VISIBLE);
        // Only OK and Cancel belong to the in-layout picker; "to present" and Set are the dialog's.
        pickerView.findViewById(R.id.cb_topresent).setVisibility(View.GONE);
        pickerView.findViewById(R.id.btn_set).setVisibility(View.GONE);

        View ok = pickerView.findViewById(R.id.datepicker_control_ok);
        ok.setVisibility(View.VISIBLE);
        ok.setOnClickListener(okListener);
        pickerView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        container.addView(pickerView);
    }

    // The last day follows the chosen month and year, e.g. 29 for February 2024.
    private void updateDayRange() {
        // The month wheel is 0-based like GregorianCalendar, so its value passes straight through;
        // day 1 keeps the date inside that month.
        Calendar c = new GregorianCalendar(yearPicker.getValue(), monthPicker.getValue(), 1);
        dayPicker.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    /** The view passed to show(), e.g. the TextView that receives the date. */
    public View getTargetView() {
        return targetView;
    }

    /** Removes the picker from its container; does nothing when it is not showing. */
    public void dismiss() {
        // Safe before the first show and after an earlier dismiss; setting pickerView to null
        // marks the picker as not showing.
        if (pickerView != null && container != null) {
            container.removeView(pickerView);
        }
        pickerView = null;
    }

    public int getDay() {
        return dayPicker.getValue();
    }

    /** 1 for January to 12 for December. */
    public int getMonth() {
        return monthPicker.getValue() + 1;
    }

    public int getYear() {
        return yearPicker.getValue();
    }

    public String getMonthName() {
        // Names come from the default locale at the time of the call.
        return monthNames()[monthPicker.getValue()];
    }

    /**
     * The name of a month given as its number text, "1" to "12". Other text is returned as it is.
     */
    public String formatMonth(String month) {
        try {
            // Trimmed, so " 3" and "03" both give the third month's name; "13" or "abc" come back
            // unchanged, and null comes back as null.
            int m = Integer.parseInt(month.trim());
            if (m >= 1 && m <= 12) {
                return monthNames()[m - 1];
            }
        } catch (NumberFormatException | NullPointerException e) {
            // not a month number
        }
        return month;
    }
}
