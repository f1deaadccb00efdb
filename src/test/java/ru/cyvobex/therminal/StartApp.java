package ru.cyvobex.therminal;

import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way its host does (the application from the manifest, then the launcher
 * activity) and prints what the control tab shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Application: " + activity.getApplication().getClass().getSimpleName());
        System.out.println("State: " + ((TextView) activity.findViewById(R.id.state_label)).getText());
        ListView list = activity.findViewById(R.id.commands_list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            android.view.View row = adapter.getView(i, null, list);
            Button time = row.findViewById(R.id.mode_settings);
            System.out.println((list.isItemChecked(i) ? "(*) " : "( ) ")
                    + ((TextView) row.findViewById(R.id.mode_name)).getText()
                    + (time.getVisibility() == android.view.View.VISIBLE ? "  [" + time.getText() + "]" : ""));
        }
    }
}
