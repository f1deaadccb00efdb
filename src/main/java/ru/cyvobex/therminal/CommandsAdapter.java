/*
 * Fills a list with heating modes, one row per Mode. Each row shows the title and icon. Modes
 * other than DIRECT also get a settings button labelled with the clock stored in MainPrefs.
 * Tapping that button opens a picker dialog through the supplied FragmentManager, prefilled with
 * the stored clock. setEnabled changes only how the rows look; the adapter still reports every row
 * as enabled.
 */
package ru.cyvobex.therminal;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import ru.cyvobex.therminal.dialogs.BaseTimePickerFragment;
import ru.cyvobex.therminal.dialogs.NumberPickerDialog;

public class CommandsAdapter extends BaseAdapter {

    private Context context;
    private List<Mode> modes;
    private FragmentManager fragmentManager;

    /**
     * Applied to each row view in getView; setEnabled redraws the rows so the change shows.
     */
    private boolean enabled = true;

    public CommandsAdapter(Context context, List<Mode> modes, FragmentManager fragmentManager) {
        this.context = context;
        this.modes = modes;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public int getCount() {
        return modes.size();
    }

    @Override
    public Object getItem(int i) {
        return modes.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so callers can only tell rows apart by position.
        return 0;
    }

    @Override
    @SuppressWarnings("deprecation")
    public View getView(int position, View view, ViewGroup viewGroup) {
        final Mode mode = (Mode) getItem(position);

        // Recycled views are reused, so every branch below must set the visibility and listener
        // again.
        if (view == null) {
            view = View.inflate(context, R.layout.mode_item, null);
        }

        TextView title = (TextView) view.findViewById(R.id.mode_name);
        title.setText(mode.getTitle());
        title.setCompoundDrawablesWithIntrinsicBounds(mode.getIcon(), 0, 0, 0);

        Button settingsButton = (Button) view.findViewById(R.id.mode_settings);
        final BaseTimePickerFragment.MODES m = mode.getMode();
        // DIRECT rows hide the button and divider. INVISIBLE rather than GONE keeps the row layout
        // the same width.
        if (m == BaseTimePickerFragment.MODES.DIRECT) {
            settingsButton.setVisibility(View.INVISIBLE);
            view.findViewById(R.id.vertical_divider).setVisibility(View.INVISIBLE);
        } else {
            view.findViewById(R.id.vertical_divider).setVisibility(View.VISIBLE);
            settingsButton.setVisibility(View.VISIBLE);
            // The listener captures this row's mode m. Rebinding a recycled view replaces it.
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogFragment picker;
                    // STOPWATCH uses a number picker; every other non-DIRECT mode uses a time
                    // picker.
                    if (m == BaseTimePickerFragment.MODES.STOPWATCH) {
                        picker = NumberPickerDialog.create(m, MainPrefs.getClock(context, m));
                    } else {
                        picker = BaseTimePickerFragment.create(m, MainPrefs.getClock(context, m));
                    }
                    picker.show(fragmentManager, "timePicker");
                }
            });

            settingsButton.setText(MainPrefs.getClock(context, m).toString());
        }

        view.setEnabled(enabled);

        return view;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        notifyDataSetChanged();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Always true, so the list treats every row as clickable whatever setEnabled was given.
        return true;
    }

    @Override
    public boolean isEnabled(int i) {
        return true;
    }
}
