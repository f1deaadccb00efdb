/*
 * A dialog preference that picks a time of day on a 24-hour TimePicker. It keeps that time as one
 * int, which is persisted and also shown as the summary. The initial value comes from storage or
 * from the XML default, which is stored straight away. The picker is built from the value when the
 * dialog opens, and the value is saved again only when OK closes it.
 */
package ru.cyvobex.therminal.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import ru.cyvobex.therminal.R;

/**
 * A time of day, stored as minutes after midnight (hour*60+minute) and shown as HH:mm.
 */
public class TimePickerPreference extends DialogPreference {

    /**
     * This is set only when the dialog view is built, and onDialogClosed reads it.
     */
    TimePicker picker;
    private int value;

    public TimePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.time_picker_preference);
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
        picker = (TimePicker) super.onCreateDialogView();
        picker.setIs24HourView(true);
        // For example, a value of 450 gives hour 7 and minute 30.
        picker.setCurrentHour(value / 60);
        picker.setCurrentMinute(value % 60);
        return picker;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Hour 7 and minute 30 give 7*60+30 = 450. Cancel leaves the value and its storage
            // unchanged.
            value = picker.getCurrentHour() * 60 + picker.getCurrentMinute();
            persistInt(value);
            updateSummary();
        }
    }

    private void updateSummary() {
        // A value of 450 is shown as "07:30".
        setSummary(String.format("%02d:%02d", value / 60, value % 60));
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            // If nothing has been stored yet, this reads 0, which is midnight.
            value = getPersistedInt(0);
        } else {
            // The default is stored at once, so later reads find it.
            value = (Integer) defaultValue;
            persistInt(value);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray attributes, int index) {
        // If the XML has no default value, this returns 0.
        return attributes.getInt(index, 0);
    }
}
