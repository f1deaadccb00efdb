package ru.cyvobex.therminal;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

import ru.cyvobex.therminal.dialogs.BaseTimePickerFragment;

/**
 * Launcher activity: action-bar tabs for control, schedule and settings. The mode rows of the
 * control tab open their pickers on this activity, which stores the picked value.
 */
public class MainActivity extends Activity implements BaseTimePickerFragment.TimePickedListener {
    private MainFragment mainFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        mainFragment = new MainFragment();
        addTab(actionBar.newTab().setText(R.string.tab_control), mainFragment);
        addTab(actionBar.newTab().setText(R.string.tab_schedule), new ScheduleFragment());
        addTab(actionBar.newTab().setIcon(R.drawable.settings), new SettingsFragment());
    }

    private void addTab(ActionBar.Tab tab, final Fragment fragment) {
        tab.setTabListener(new ActionBar.TabListener() {
            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                ft.replace(android.R.id.content, fragment);
            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }
        });
        getActionBar().addTab(tab);
    }

    @Override
    public void onTimePicked(BaseTimePickerFragment.MODES mode, int hour, int minute) {
        switch (mode) {
            case TIMER:
                MainPrefs.setTimerLength(this, hour, minute);
                break;
            case STOPWATCH:
                MainPrefs.setStopwatchLength(this, hour, minute);
                break;
            case CLOCK:
                MainPrefs.setClock(this, hour, minute);
                break;
        }
        mainFragment.update();
    }

    @Override
    public void onTimePicked(long row, int column, int hour, int minute) {
    }
}
