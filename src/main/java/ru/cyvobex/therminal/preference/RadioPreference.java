/*
 * Two-state preference drawn from R.layout.radio_preference as a title, a radio button and a
 * settings image button. Checking the radio button, directly or by tapping its wrapper row, feeds
 * the new state into setChecked. The settings button runs whatever listener was set beforehand.
 */
package ru.cyvobex.therminal.preference;

import android.content.Context;
import android.preference.TwoStatePreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import ru.cyvobex.therminal.R;

public class RadioPreference extends TwoStatePreference {

    private RadioButton btn;
    private ImageButton settingsButton;
    private View.OnClickListener settingsClickListener;

    /**
     * The listener is attached only in onCreateView, so it must be set before the view is built;
     * setting it later has no effect on an existing view.
     */
    public void setSettingsClickListener(View.OnClickListener settingsClickListener) {
        this.settingsClickListener = settingsClickListener;
    }

    public RadioPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.radio_preference);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View v = super.onCreateView(parent);
        TextView titleView = (TextView) v.findViewById(R.id.radio_title);
        titleView.setText(getTitle());
        btn = (RadioButton) v.findViewById(R.id.radio_button);
        btn.setChecked(isChecked());
        btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RadioPreference.this.setChecked(isChecked);
            }
        });
        View wrapper = v.findViewById(R.id.radio_wrapper);
        wrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the wrapper forwards to the radio button, and a radio button's click
                // only checks it, so an already checked button stays checked.
                btn.performClick();
            }
        });
        settingsButton = (ImageButton) v.findViewById(R.id.radio_settings);
        settingsButton.setOnClickListener(settingsClickListener);
        return v;
    }

}
