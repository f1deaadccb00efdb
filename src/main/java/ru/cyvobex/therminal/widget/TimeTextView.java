package ru.cyvobex.therminal.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Date;

import ru.cyvobex.therminal.HeatingManager;
import ru.cyvobex.therminal.dialogs.BaseTimePickerFragment;

/**
 * виджет, предназначенный для измерения и визуализации времени по следующим алгоритмам:
 * DIRECT - текущее время - инициализируемое время
 * TIMER - тоже самое что и DIRECT
 * CLOCK - переданное время преобразовывается в час/минуты, а после его наступления
 * показывается время с начала нагрева
 * STOPWATCH - тоже самое что и DIRECT
 */
public class TimeTextView extends TextView {

    private long time;
    private BaseTimePickerFragment.MODES mode = BaseTimePickerFragment.MODES.TIMER;

    public TimeTextView(Context context) {
        super(context);
    }

    public TimeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMode(BaseTimePickerFragment.MODES mode) {
        this.mode = mode;
    }

    private void setLabelValue(long v) {
        // Zero is handled separately because v / Math.abs(v) would divide by zero.
        if (v == 0) setText("0:00:00");
        else {
            int s = Math.abs((int) (v / 1000)) % 60;
            int m = Math.abs(Math.abs((int) (v / 1000)) / 60) % 60;
            // The sign is written in front of the hours, so -3725000 ms gives "-1:02:05" and
            // -60000 ms gives "-0:01:00".
            int h = (int) (v / Math.abs(v)) * (Math.abs(Math.abs((int) (v / 1000)) / 60) / 60);
            setText(String.format("%s%d:%02d:%02d", v < 0 ? "-" : "", Math.abs(h), m, s));
        }
    }

    public void update() {
        // After COMPLETED or ERROR, the mode is ignored and the last heating duration stays on
        // screen.
        if (HeatingManager.getInstance().getCurrentState() != HeatingManager.State.COMPLETED && HeatingManager.getInstance().getCurrentState() != HeatingManager.State.ERROR)
            switch (mode) {
                case CLOCK:
                    // Before the target moment, CLOCK shows the target's hour and minute. After
                    // it, CLOCK shows the time since heating started.
                    if (System.currentTimeMillis() > time) {
                        setLabelValue(System.currentTimeMillis() - HeatingManager.getInstance().getStartTime());
                    } else {
                        Date target = new Date(time);
                        setText(String.format("%d:%02d:00", target.getHours(), target.getMinutes()));
                    }
                    break;
                case TIMER:
                case DIRECT:
                case STOPWATCH:
                    setLabelValue(System.currentTimeMillis() - time);
                    break;
                default:
                    // Any other mode, such as NONE, falls back to "0:00:00".
                    reset();
            }
        else setLabelValue(HeatingManager.getInstance().getLastDuration());
    }

    public void setTime(long value) {
        time = value;
        update();
    }

    public void reset() {
        mode = BaseTimePickerFragment.MODES.NONE;
        setText("0:00:00");
    }

}
