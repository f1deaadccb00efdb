/*
 * Keeps the main screen's settings in the private "mainPrefs" SharedPreferences file: timer and
 * stopwatch lengths as total minutes, a clock time as separate hour and minute, and the selected
 * mode row. The getters split stored minutes back into a Clock. Each setter writes with commit,
 * which stores the value synchronously.
 */
package ru.cyvobex.therminal;

import android.content.Context;
import android.content.SharedPreferences;

import ru.cyvobex.therminal.dialogs.BaseTimePickerFragment;

public class MainPrefs {
	private static final String FILENAME = "mainPrefs";
	private static final String TIMER_LENGTH = "timer";
	private static final String STOPWATCH_LENGTH = "stopwatch";
	private static final String CLOCK_HOUR = "clock_hour";
	private static final String CLOCK_MINUTE = "clock_minute";
	private static final String SELECTED_POSITION = "position";

	public static Clock getTimerLength(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		// Defaults to 90 minutes, returned as Clock(1, 30); a stored 125 would give 2 hours and 5
		// minutes.
		int minutes = prefs.getInt(TIMER_LENGTH, 90);
		return new Clock(minutes / 60, minutes % 60);
	}

	public static void setTimerLength(Context c, int hour, int minute) {
		c.getSharedPreferences(FILENAME, Context.MODE_PRIVATE).edit().putInt(TIMER_LENGTH, hour * 60 + minute).commit();
	}

	public static Clock getStopwatchLength(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		// Defaults to 30 minutes, returned as Clock(0, 30).
		int minutes = prefs.getInt(STOPWATCH_LENGTH, 30);
		return new Clock(minutes / 60, minutes % 60);
	}

	public static void setStopwatchLength(Context c, int hour, int minute) {
		c.getSharedPreferences(FILENAME, Context.MODE_PRIVATE).edit().putInt(STOPWATCH_LENGTH, hour * 60 + minute).commit();
	}

	public static Clock getClock(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		// The clock time defaults to 18:00 when nothing is saved.
		return new Clock(prefs.getInt(CLOCK_HOUR, 18), prefs.getInt(CLOCK_MINUTE, 0));
	}

	public static void setClock(Context c, int hour, int minute) {
		SharedPreferences.Editor editor = c.getSharedPreferences(FILENAME, Context.MODE_PRIVATE).edit();
		editor.putInt(CLOCK_HOUR, hour);
		editor.putInt(CLOCK_MINUTE, minute);
		editor.commit();
	}

	/**
	 * DIRECT and any other mode not listed fall through to null, so callers must handle a null
	 * result.
	 */
	public static Clock getClock(Context c, BaseTimePickerFragment.MODES mode) {
		switch (mode) {
			case STOPWATCH : return getStopwatchLength(c);
			case TIMER : return getTimerLength(c);
			case CLOCK : return getClock(c);
		}
		return null;
	}
	
	public static void setPosition(Context c, int position) {
		c.getSharedPreferences(FILENAME, Context.MODE_PRIVATE).edit().putInt(SELECTED_POSITION, position).commit();
	}
	
	public static int getPosition(Context c) {
		return c.getSharedPreferences(FILENAME, Context.MODE_PRIVATE).getInt(SELECTED_POSITION, 0);
	}
	
	public static class Clock {
		public int hour;
		public int minute;

		public Clock(int h, int m) {
			this.hour = h;
			this.minute = m;
		}

		@Override
		public String toString() {
			// Pads both fields to two digits, e.g. hour 8 and minute 5 give "08:05".
			return String.format("%02d:%02d", hour, minute);
		}
		
		/**
		 * Converts to milliseconds, e.g. 1:30 gives 3600000 + 1800000 = 5400000.
		 */
		public long toLong() {
			return hour * 60 * 60 * 1000 + minute * 60 * 1000;
		}
	}
}
