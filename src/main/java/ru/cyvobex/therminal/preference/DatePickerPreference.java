/*
 * Preference that stores a calendar day as a long of epoch milliseconds, edited through a
 * DatePicker dialog and shown as dd.MM.yyyy in the summary. onSetInitialValue loads or persists
 * value, and onCreateDialogView copies it into the picker. A positive close writes the picked day
 * back and refreshes the summary.
 */
package ru.cyvobex.therminal.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ru.cyvobex.therminal.R;

public class DatePickerPreference extends DialogPreference {

    private static final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
    private static final String FORMAT = "dd.MM.yyyy";

    DatePicker picker;
    private long value;

    public DatePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.date_picker_preference);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View v = super.onCreateView(parent);
        updateSummary();
        return v;
    }

    @Override
    protected View onCreateDialogView() {
        picker = (DatePicker) super.onCreateDialogView();
        Date date = new Date(value);
        // Date.getYear counts from 1900, hence the addition; months are zero-based in both Date
        // and DatePicker, so getMonth passes through unchanged.
        picker.updateDate(date.getYear() + 1900, date.getMonth(), date.getDate());
        picker.getCalendarView().setFirstDayOfWeek(Calendar.getInstance().getFirstDayOfWeek());
        return picker;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // The reverse conversion subtracts 1900 and builds the date with no time fields, so
            // the stored value is midnight of the picked day in the local time zone. A cancelled
            // dialog leaves value untouched.
            value = new Date(picker.getYear() - 1900, picker.getMonth(), picker.getDayOfMonth()).getTime();
            persistLong(value);
            updateSummary();
        }
    }

    private void updateSummary() {
        setSummary(sdf.format(new Date(value)));
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            value = getPersistedLong(getCurrentDate());
        } else {
            value = (Long) defaultValue;
            persistLong(value);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray attributes, int index) {
        // The XML default attribute is ignored; the default is always today with hours, minutes
        // and seconds set to zero.
        return getCurrentDate();
    }

    private long getCurrentDate() {
        Date d = new Date(System.currentTimeMillis());
        d.setHours(0);
        d.setMinutes(0);
        d.setSeconds(0);
        return d.getTime();
    }

}
