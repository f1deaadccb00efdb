/*
 * Replaces the time picker of BaseTimePickerFragment with a single NumberPicker that counts whole
 * minutes, from 10 up to the heating duration given by SettingsManager. On OK, the minute count is
 * split back into hours and minutes and passed to the base onTimeSet. The listener therefore
 * receives the result through the same mode-or-row rule.
 */
package ru.cyvobex.therminal.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.NumberPicker;

import ru.cyvobex.therminal.MainPrefs;
import ru.cyvobex.therminal.R;
import ru.cyvobex.therminal.SettingsManager;

public class NumberPickerDialog extends BaseTimePickerFragment {

	public static NumberPickerDialog create(MODES mode, MainPrefs.Clock clock) {
		NumberPickerDialog fragment = new NumberPickerDialog();
		Bundle args = new Bundle();
		args.putString(ARG_MODE, mode.name());
		args.putInt(ARG_HOUR, clock.hour);
		args.putInt(ARG_MINUTE, clock.minute);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The row arrives as an int and is widened to long when stored, so the base onCreate reads it
	 * back with getLong.
	 */
	public static NumberPickerDialog create(int row, int column, int hour,
			int minute) {
		NumberPickerDialog fragment = new NumberPickerDialog();
		Bundle args = new Bundle();
		args.putInt(ARG_HOUR, hour);
		args.putInt(ARG_MINUTE, minute);
		args.putLong(ARG_ROW, row);
		args.putInt(ARG_COLUMN, column);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final NumberPicker picker = new NumberPicker(getActivity());
		picker.setMinValue(10);
		// The duration is treated as milliseconds and divided by 60 and then by 1000 to get
		// minutes; for example, 7200000 gives a maximum of 120.
		picker.setMaxValue((int) (SettingsManager
				.getHeatingDuration(getActivity()) / 60 / 1000));
		// Folds hour and minute into a minute count: hour 1 and minute 30 give 90.
		picker.setValue(getHour() * 60 + getMinute());
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.set_time)
				.setView(picker)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Splits the count back: 90 gives hour 1, and 90 minus 60 leaves
								// minute 30.
								int hour = picker.getValue() / 60;
								int minute = picker.getValue() - 60 * hour;
								NumberPickerDialog.super.onTimeSet(null, hour,
										minute);
								dialog.dismiss();
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface d, int which) {
								d.dismiss();
							}
						});
		return builder.create();
	}
}
