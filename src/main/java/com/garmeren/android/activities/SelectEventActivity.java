package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks one of the user's events. The picked "ids", their owners' "userids" and their "names"
 * come back; an optional first row ("none" text) stands for id 0. SelectRoomActivity and
 * SelectGroupActivity pick from other lists the same way.
 */
public class SelectEventActivity extends DefaultActivity {
    private final List<Entry> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = new ListView(this);
        setContentView(listView);
        int max = getIntent().getIntExtra("max", 1);
        listView.setChoiceMode(max == 1 ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
        adapter = new ArrayAdapter<>(this, max == 1 ? android.R.layout.simple_list_item_single_choice : android.R.layout.simple_list_item_multiple_choice);
        listView.setAdapter(adapter);
        if (getIntent().hasExtra("none"))
            adapter.add(getIntent().getStringExtra("none"));
        load();
    }

    /**
     * Loads the entries to pick from and hands them to show().
     */
    protected void load() {
        EventProxy.getInstance().getList(String.valueOf(AppConfiguration.get().ACCOUNT_ID), 7, true, new EventCallback() {
            @Override
            public void callback(List<Event> data) {
                if (ret == 1 && data != null)
                    show(new ArrayList<Entry>(data));
            }
        });
    }

    protected void show(final List<Entry> data) {
        long[] exist = getIntent().getLongArrayExtra("exist");
        final List<Entry> shown = new ArrayList<>();
        for (Entry entry : data) {
            boolean skip = false;
            for (int i = 0; exist != null && i < exist.length; i++)
                skip |= exist[i] == entry.getId();
            if (!skip)
                shown.add(entry);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                entries.addAll(shown);
                for (Entry entry : shown)
                    adapter.add(entry.getTitle());
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_action_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_done)
            return super.onOptionsItemSelected(item);
        int offset = getIntent().hasExtra("none") ? 1 : 0;
        int max = getIntent().getIntExtra("max", 1);
        List<Integer> picked = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < adapter.getCount() && (max <= 0 || picked.size() < max); i++) {
            if (checked.get(i))
                picked.add(i);
        }
        if (picked.isEmpty())
            return true;
        long[] ids = new long[picked.size()];
        long[] userIds = new long[picked.size()];
        String[] names = new String[picked.size()];
        for (int i = 0; i < picked.size(); i++) {
            names[i] = adapter.getItem(picked.get(i));
            if (picked.get(i) >= offset) {
                Entry entry = entries.get(picked.get(i) - offset);
                ids[i] = entry.getId();
                userIds[i] = entry.getAccountId();
            }
        }
        Intent result = new Intent();
        result.putExtra("ids", ids);
        result.putExtra("userids", userIds);
        result.putExtra("names", names);
        setResult(RESULT_OK, result);
        finish();
        return true;
    }

    static void pick(Activity activity, Class<?> picker, int requestCode, String none, int max, long[] exist) {
        Intent intent = new Intent(activity, picker);
        if (none != null)
            intent.putExtra("none", none);
        intent.putExtra("max", max);
        intent.putExtra("exist", exist);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void pickEvent(Activity activity, int requestCode) {
        pick(activity, SelectEventActivity.class, requestCode, null, 1, null);
    }

    public static void pickEvent(Activity activity, int requestCode, String none) {
        pick(activity, SelectEventActivity.class, requestCode, none, 1, null);
    }
}
