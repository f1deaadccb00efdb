/*
 * Shows a moment as day, month and 24-hour time: setTime turns epoch milliseconds into text
 * through a single formatter shared by every instance.
 */
package ru.cyvobex.therminal.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Виджет для отображения даты и времени */
public class FormatTimeView extends TextView {

    /**
     * The pattern has no year, and times are rendered in the device's default time zone.
     */
    private static final SimpleDateFormat sSDF = new SimpleDateFormat("dd.MM HH:mm:ss");

    public FormatTimeView(Context context) {
        super(context);
    }

    public FormatTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FormatTimeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * time is milliseconds since the epoch, as the Date constructor expects.
     */
    public void setTime(long time) {
        setText(sSDF.format(new Date(time)));
    }
}
