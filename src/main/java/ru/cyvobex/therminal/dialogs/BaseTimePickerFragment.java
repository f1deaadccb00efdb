/*
 * Shows a 24-hour TimePickerDialog filled in from the fragment arguments and reports the chosen
 * time to the host activity, which must implement TimePickedListener. Each factory sets up one of
 * two ways of addressing the result: a MODES value, or a row and column pair with the mode left as
 * NONE. onCreate unpacks the arguments, onAttach captures the listener, and onTimeSet picks the
 * callback overload depending on whether the mode is NONE. Mode, row and column are saved with the
 * instance state and read back when the dialog is rebuilt.
 */
package ru.cyvobex.therminal.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import ru.cyvobex.therminal.MainPrefs;

public class BaseTimePickerFragment extends DialogFragment
		implements TimePickerDialog.OnTimeSetListener {

	public interface TimePickedListener {
		public void onTimePicked(long id, int column, int hour, int minute);

		public void onTimePicked(MODES mode, int hour, int minute);
	}

	// VARIABLES
	private TimePickedListener activity;
	private int hour;
	private int minute;
	private MODES mode = MODES.NONE;
	private long row;
	private int column;

	// ARGS
	public static final String ARG_MODE = "mode";
	public static final String ARG_HOUR = "hour";
	public static final String ARG_MINUTE = "minute";
	public static final String ARG_ROW = "row";
	public static final String ARG_COLUMN = "column";

	public static enum MODES {
		TIMER, STOPWATCH, CLOCK, DIRECT, NONE
	};

	/**
	 * Mode-based form: hour and minute come from the given clock, and no row or column is stored,
	 * so both read back as 0.
	 */
	public static BaseTimePickerFragment create(MODES mode, MainPrefs.Clock clock) {
		BaseTimePickerFragment fragment = new BaseTimePickerFragment();
		Bundle args = new Bundle();
		args.putString(ARG_MODE, mode.name());
		args.putInt(ARG_HOUR, clock.hour);
		args.putInt(ARG_MINUTE, clock.minute);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Row-based form: no mode is stored, so onCreate falls back to NONE and onTimeSet calls the
	 * row and column overload.
	 */
	public static BaseTimePickerFragment create(long row, int column, int hour,
			int minute) {
		BaseTimePickerFragment fragment = new BaseTimePickerFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_HOUR, hour);
		args.putInt(ARG_MINUTE, minute);
		args.putLong(ARG_ROW, row);
		args.putInt(ARG_COLUMN, column);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mode = MODES.valueOf(getArguments().getString(ARG_MODE,
				MODES.NONE.name()));
		hour = getArguments().getInt(ARG_HOUR, 0);
		minute = getArguments().getInt(ARG_MINUTE, 0);
		row = getArguments().getLong(ARG_ROW, 0);
		column = getArguments().getInt(ARG_COLUMN, 0);
	}

	protected int getHour() {
		return hour;
	}

	protected int getMinute() {
		return minute;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			mode = MODES.valueOf(savedInstanceState.getString("MODE"));
			row = savedInstanceState.getLong(ARG_ROW, 0);
			column = savedInstanceState.getInt(ARG_COLUMN, 0);
		}
		return new TimePickerDialog(getActivity(), this, hour, minute, true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host activity does not implement
		// TimePickedListener.
		this.activity = (TimePickedListener) activity;
	}

	@Override
	public void onTimeSet(TimePicker view, int hour, int minute) {
		if (mode != MODES.NONE) {
			this.activity.onTimePicked(mode, hour, minute);
		} else {
			this.activity.onTimePicked(row, column, hour, minute);
		}

	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		// MODES does not override toString, so this stores the constant name that valueOf reads
		// back in onCreateDialog.
		out.putString("MODE", mode.toString());
		out.putLong(ARG_ROW, row);
		out.putInt(ARG_COLUMN, column);
	}

}
