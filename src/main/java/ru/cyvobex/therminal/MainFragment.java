/*
 * Shows the heating control screen: a single-choice list of four start modes, a status label, a
 * timer view and one button whose image and click action follow the current HeatingManager state.
 * onCreateView inflates the layout, onStart rebuilds the mode list and adapter, and onResume
 * resyncs the button, listens for local "peoo_state_update" broadcasts and starts a one-second
 * timer refresh that onPause stops. Each broadcast reruns syncTheButton, so state changes made
 * elsewhere reach the screen while it is in the foreground. The chosen list row is kept in
 * MainPrefs.
 */
package ru.cyvobex.therminal;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.cyvobex.therminal.dialogs.BaseTimePickerFragment;
import ru.cyvobex.therminal.dialogs.ErrorDialogFragment;
import ru.cyvobex.therminal.log.Logger;
import ru.cyvobex.therminal.widget.TimeTextView;

public class MainFragment extends Fragment {
    private List<Mode> modes = new ArrayList<Mode>();
    private ListView commandsList;
    private CommandsAdapter adapter;
    private TextView stateLabel;
    private ImageButton theButton;
    private TimeTextView timerView;

    private Handler mHandler = new Handler();
    /**
     * Redraws the timer and reposts itself every 1000 ms, so the chain keeps running until onPause
     * removes it.
     */
    private Runnable updateTimer = new Runnable() {
        @Override
        public void run() {
            timerView.update();
            mHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Any broadcast matching the filter registered in onResume only resyncs the button; the intent
     * contents are not read.
     */
    private BroadcastReceiver stateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            syncTheButton();
        }
    };
    /**
     * Starts heating with the mode of the checked row; onStart checks the saved position, which is
     * 0 when nothing is saved.
     */
    private View.OnClickListener stoppedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Mode m = (Mode) adapter.getItem(commandsList.getCheckedItemPosition());
            HeatingManager.getInstance().startHeating(m.getMode());
        }
    };
    
    /**
     * The TIMER state is ended through stop(false); the other states that install this listener
     * (COMMAND_SENT, STARTING, WORKING) go through sendStop(false).
     */
    private View.OnClickListener runningClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(HeatingManager.getInstance().getCurrentState() == HeatingManager.State.TIMER) {
                HeatingManager.getInstance().stop(false); 
            } else {
                HeatingManager.getInstance().sendStop(false);
            }
        } 
    };
    /**
     * Installed only in the COMPLETED state, where the OK button calls stop(false).
     */
    private View.OnClickListener completedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HeatingManager.getInstance().stop(false);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The views are cached in fields here; onStart and syncTheButton use them, so they depend
        // on this having run first.
        View v = inflater.inflate(R.layout.main, null);
        
        commandsList = (ListView) v.findViewById(R.id.commands_list);
        stateLabel = (TextView) v.findViewById(R.id.state_label);
        theButton = (ImageButton) v.findViewById(R.id.the_button);
        timerView = (TimeTextView) v.findViewById(R.id.timer);
        
        return v;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        // The mode list and adapter are rebuilt on every start; initModes clears the list first,
        // so the four modes are not appended a second time.
        initModes();
        adapter = new CommandsAdapter(getActivity(), modes, getFragmentManager());
        commandsList.setAdapter(adapter);
        
        commandsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Restores the saved row; with no saved value MainPrefs returns 0, which is the DIRECT
        // mode.
        commandsList.setItemChecked(MainPrefs.getPosition(getActivity()), true);

        // Each tap saves the row index, so the choice survives restarts and matches the checked
        // position that stoppedClickListener reads.
        commandsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("CAR-MANAGER", "item clicked: " + position);
                MainPrefs.setPosition(getActivity(), position);
            }
        });
    }
    
    /**
     * Order matters: list positions 0 to 3 map to DIRECT, TIMER, STOPWATCH and CLOCK, and the
     * position saved in MainPrefs indexes this order.
     */
    private void initModes() {
        modes.clear();
        modes.add(new Mode(R.drawable.action_power, R.string.mode_direct, BaseTimePickerFragment.MODES.DIRECT));
        modes.add(new Mode(R.drawable.action_timer, R.string.mode_timer, BaseTimePickerFragment.MODES.TIMER));
        modes.add(new Mode(R.drawable.action_interval, R.string.mode_stopwatch, BaseTimePickerFragment.MODES.STOPWATCH));
        modes.add(new Mode(R.drawable.action_alarm, R.string.mode_clock, BaseTimePickerFragment.MODES.CLOCK));
    }
    
    /**
     * Redraws the list rows; adapter is only assigned in onStart, so this needs onStart to have
     * run.
     */
    public void update() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Maps the manager state to the button image, the button's click listener, whether the mode
     * list is enabled, and the timer display, then shows the readable state text. ERROR also opens
     * an error dialog with getLastError as "errorCode", found by the "errorDialog" tag so that
     * repeated broadcasts show it only once. A state not listed here leaves the button as it was
     * but still updates the label.
     */
    private void syncTheButton() {
        switch(HeatingManager.getInstance().getCurrentState()) {
            case ERROR:
                theButton.setImageResource(R.drawable.button_start_drawable);
                theButton.setOnClickListener(stoppedClickListener);
                setCommandsListEnabled(false);
                initTimer();
                if(getFragmentManager().findFragmentByTag("errorDialog") == null) {
                    DialogFragment errorFragment = new ErrorDialogFragment();
                    Bundle args = new Bundle();
                    args.putInt("errorCode", HeatingManager.getInstance().getLastError());
                    errorFragment.setArguments(args);
                    errorFragment.show(getFragmentManager(), "errorDialog");
                }
            break;
            case STOPPED:
                theButton.setImageResource(R.drawable.button_start_drawable);
                theButton.setOnClickListener(stoppedClickListener);
                setCommandsListEnabled(true);
                timerView.reset();
            break;
            // COMMAND_SENT shows a blinking stop image and a reset timer until the manager reports
            // another state.
            case COMMAND_SENT:
                timerView.reset();
                theButton.setOnClickListener(runningClickListener);
                theButton.setImageResource(R.drawable.button_stop_heating_blink);
                setCommandsListEnabled(false);
            break;
            case STARTING:
            case WORKING:
                theButton.setOnClickListener(runningClickListener);
                theButton.setImageResource(R.drawable.button_stop_heating);
                initTimer();
                setCommandsListEnabled(false);
            break;
            case TIMER:
                theButton.setOnClickListener(runningClickListener);
                theButton.setImageResource(R.drawable.button_stop_timer_drawable);
                initTimer();
                setCommandsListEnabled(false);
            break;
            case COMPLETED:
                theButton.setOnClickListener(completedClickListener);
                theButton.setImageResource(R.drawable.button_ok_drawable);
                initTimer();
                setCommandsListEnabled(false);
            break;
        }
        stateLabel.setText(HeatingManager.getInstance().getReadableState());
    }
    
    /**
     * Disables both the ListView and the adapter; among the states handled in syncTheButton, only
     * STOPPED enables them.
     */
    public void setCommandsListEnabled(boolean enabled) {
        commandsList.setEnabled(enabled);
        adapter.setEnabled(enabled);
    }
    
    /**
     * Loads the start time and mode from HeatingManager into the timer view and logs the start
     * time as a date string.
     */
    private void initTimer() {
        Logger.log(getActivity(), "debug", "Timer initiated with " + new Date(HeatingManager.getInstance().getStartTime()).toString());
        timerView.setTime(HeatingManager.getInstance().getStartTime());
        timerView.setMode(HeatingManager.getInstance().getMode());
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onResume, so no receiver or timer callback touches the views after the
        // fragment leaves the foreground.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(stateChangedReceiver);
        mHandler.removeCallbacks(updateTimer);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Syncs once before registering, because broadcasts sent while the fragment was paused
        // were not received.
        syncTheButton();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(stateChangedReceiver,
                new IntentFilter("peoo_state_update"));
        mHandler.post(updateTimer);
    }

}
