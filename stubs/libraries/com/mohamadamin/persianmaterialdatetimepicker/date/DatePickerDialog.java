/*
 * Stand-in for com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog of the Persian
 * Material DateTimePicker library: a dialog fragment with year, month and day wheels in the Persian
 * (Jalali) calendar that allow no date before the minimum date; OK hands the picked date to the
 * listener, the month zero-based (0 = Farvardin), as newInstance takes it.
 */
package com.mohamadamin.persianmaterialdatetimepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.github.mfathi91.time.PersianDate;
import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;

import java.util.Arrays;

public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth);
    }

    private static final String[] MONTHS = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};

    private OnDateSetListener mListener;
    /** The date shown first; the month 1 to 12. */
    private int mYear, mMonth, mDay;
    private PersianCalendar mMinDate;
    private boolean mThemeDark;

    public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.mListener = listener;
        dialog.mYear = year;
        dialog.mMonth = monthOfYear + 1;
        dialog.mDay = dayOfMonth;
        return dialog;
    }

    public void setThemeDark(boolean themeDark) {
        mThemeDark = themeDark;
    }

    public void setMinDate(PersianCalendar minDate) {
        mMinDate = minDate;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final NumberPicker year = new NumberPicker(getActivity());
        final NumberPicker month = new NumberPicker(getActivity());
        final NumberPicker day = new NumberPicker(getActivity());
        year.setMinValue(1300);
        year.setMaxValue(1500);
        year.setWrapSelectorWheel(false);
        year.setValue(mYear);
        month.setMinValue(1);
        month.setMaxValue(12);
        month.setDisplayedValues(MONTHS);
        month.setValue(mMonth);
        day.setMinValue(1);
        day.setMaxValue(31);
        day.setValue(mDay);
        // Raising a wheel's minimum moves a value below it up to it.
        if (mMinDate != null) year.setMinValue(mMinDate.getPersianYear());
        limit(year, month, day);
        NumberPicker.OnValueChangeListener onChange = (picker, oldValue, newValue) -> limit(year, month, day);
        year.setOnValueChangedListener(onChange);
        month.setOnValueChangedListener(onChange);

        LinearLayout wheels = new LinearLayout(getActivity());
        wheels.setGravity(Gravity.CENTER);
        wheels.addView(year);
        wheels.addView(month);
        wheels.addView(day);
        return new AlertDialog.Builder(getActivity(), mThemeDark
                ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setView(wheels)
                .setPositiveButton("تأیید", (d, which) ->
                        mListener.onDateSet(this, year.getValue(), month.getValue() - 1, day.getValue()))
                .setNegativeButton("انصراف", null)
                .create();
    }

    /** Keeps the month and day wheels within the picked month and not before the minimum date. */
    private void limit(NumberPicker year, NumberPicker month, NumberPicker day) {
        boolean minYear = mMinDate != null && year.getValue() == mMinDate.getPersianYear();
        month.setDisplayedValues(null);
        month.setMinValue(minYear ? mMinDate.getPersianMonth() : 1);
        month.setDisplayedValues(Arrays.copyOfRange(MONTHS, month.getMinValue() - 1, 12));
        boolean minMonth = minYear && month.getValue() == mMinDate.getPersianMonth();
        day.setMinValue(1);
        day.setMaxValue(PersianDate.of(year.getValue(), month.getValue(), 1).lengthOfMonth());
        day.setMinValue(minMonth ? mMinDate.getPersianDay() : 1);
    }
}
