/*
 * Holds one row of the mode list: a drawable icon id, a string title id and the time picker mode
 * that the row starts. All three values are set once in the constructor.
 */
package ru.cyvobex.therminal;

import ru.cyvobex.therminal.dialogs.BaseTimePickerFragment;

public class Mode {
	private int icon;
	private int title;
	BaseTimePickerFragment.MODES mode;
	
	public Mode(int icon, int title, BaseTimePickerFragment.MODES mode) {
		this.icon = icon;
		this.title = title;
		this.mode = mode;
	}
	public int getIcon() {
		return icon;
	}
	public int getTitle() {
		return title;
	}
	public BaseTimePickerFragment.MODES getMode() {
		return mode;
	}
}
