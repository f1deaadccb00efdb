/*
 * Builds the three action-bar tabs and stores the times picked in the control tab's dialogs.
 * onCreate calls addTab once per tab, and each tab's listener adds its fragment the first time it
 * is selected, then attaches or detaches that same instance. A fragment is found again only
 * through its tag. onTimePicked writes the picked value to MainPrefs, then finds the control
 * fragment by its tag and refreshes it.
 */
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
    /**
     * The control fragment is added under this tag and found again by it in onTimePicked, so both
     * uses must stay the same.
     */
    private static final String CONTROL = "control";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // The order of these calls sets the tab positions: control is 0, schedule is 1 and
        // settings is 2.
        addTab(actionBar.newTab().setText(R.string.tab_control), CONTROL, MainFragment.class);
        addTab(actionBar.newTab().setText(R.string.tab_schedule), "schedule", ScheduleFragment.class);
        addTab(actionBar.newTab().setIcon(R.drawable.settings), "settings", SettingsFragment.class);
    }

    /**
     * A tab attaches and detaches its fragment, so that a hidden tab's fragment keeps its activity.
     * A fragment restored with the activity stays detached until its tab is selected.
     */
    private void addTab(ActionBar.Tab tab, final String tag, final Class<? extends Fragment> type) {
        // After a restart the fragment manager brings back all three fragments attached, and they
        // would overlap in android.R.id.content. Detaching each one here leaves only the selected
        // tab's fragment showing.
        Fragment restored = getFragmentManager().findFragmentByTag(tag);
        if (restored != null && !restored.isDetached()) {
            getFragmentManager().beginTransaction().detach(restored).commit();
        }
        tab.setTabListener(new ActionBar.TabListener() {
            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                // On the first selection nothing is stored under the tag, so a new fragment is
                // built from the class name. Later selections reattach the same instance, which
                // keeps its state.
                Fragment fragment = getFragmentManager().findFragmentByTag(tag);
                if (fragment == null) {
                    ft.add(android.R.id.content, Fragment.instantiate(MainActivity.this, type.getName()), tag);
                } else {
                    ft.attach(fragment);
                }
            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
                // Detaching rather than removing keeps the fragment under its tag, so the next
                // selection finds it.
                ft.detach(getFragmentManager().findFragmentByTag(tag));
            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }
        });
        // The first tab added to the action bar becomes selected, so its onTabSelected runs during
        // this call.
        getActionBar().addTab(tab);
    }

    @Override
    public void onTimePicked(BaseTimePickerFragment.MODES mode, int hour, int minute) {
        // Modes other than these three store nothing, but the control fragment is still refreshed.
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
        ((MainFragment) getFragmentManager().findFragmentByTag(CONTROL)).update();
    }

    /**
     * The row and column pick is not used by this activity, so this does nothing.
     */
    @Override
    public void onTimePicked(long row, int column, int hour, int minute) {
    }
}
