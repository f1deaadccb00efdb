/*
 * Preference that holds a schedule as a JSON array string and shows each entry's title in a list.
 * onSetInitialValue loads the string, from storage or from the XML default. parseValue turns it
 * into ScheduleObject items in the shared objects list, which the adapter created in onCreateView
 * reads by reference. Only each entry's title reaches the screen; the times and the enabled flag
 * are parsed and kept.
 */
package ru.cyvobex.therminal.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvobex.therminal.R;

public class SchedulePreference extends Preference {

    /**
     * Shared with the adapter as the same list instance, so clearing and refilling it in
     * parseValue changes what a later-drawn list shows.
     */
    private List<ScheduleObject> objects = new ArrayList<ScheduleObject>();
    private ScheduleAdapter adapter;
    private String value;

    public SchedulePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        ListView v = (ListView) View.inflate(getContext(), R.layout.schedule_list, null);
        adapter = new ScheduleAdapter(getContext(), objects);
        v.setAdapter(adapter);
        return v;
    }

    /**
     * Each array element must be an object with the keys title, hhStart, mmStart, hhStop, mmStop
     * and enabled; a missing or mistyped key throws. A malformed array string throws before the
     * list is cleared, leaving the old entries in place. A bad element leaves only the entries
     * parsed before it.
     */
    private void parseValue() throws JSONException {
        JSONArray a = new JSONArray(value);
        objects.clear();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            ScheduleObject so = new ScheduleObject(
                    o.getString("title"),
                    o.getInt("hhStart"),
                    o.getInt("mmStart"),
                    o.getInt("hhStop"),
                    o.getInt("mmStop"),
                    o.getBoolean("enabled")
            );
            objects.add(so);
        }
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            // With nothing persisted the empty array is used, giving an empty list.
            value = getPersistedString("[]");
        } else {
            value = (String) defaultValue;
            persistString(value);
        }
        // Parse failures are only printed, so the preference keeps whatever the list held at that
        // point.
        try {
            parseValue();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray attributes, int index) {
        return attributes.getString(index);
    }

    private class ScheduleAdapter extends BaseAdapter {

        private Context context;
        private List<ScheduleObject> titles;

        private ScheduleAdapter(Context context, List<ScheduleObject> titles) {
            this.context = context;
            this.titles = titles;
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public Object getItem(int position) {
            return titles.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so ids are not stable across reparsing.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.schedule_item, null);
            }
            ScheduleObject so = (ScheduleObject) getItem(position);
            TextView v = (TextView) convertView.findViewById(R.id.title);
            v.setText(so.title);
            return convertView;
        }
    }

    private class ScheduleObject {
        boolean enabled;
        int hhStart;
        int mmStart;
        int hhStop;
        int mmStop;
        String title;

        private ScheduleObject(String title, int hhStart, int mmStart, int hhStop, int mmStop, boolean enabled) {
            this.title = title;
            this.hhStart = hhStart;
            this.mmStart = mmStart;
            this.hhStop = hhStop;
            this.mmStop = mmStop;
            this.enabled = enabled;
        }
    }

}
