package com.garmeren.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.View;

import com.garmeren.android.R;
import com.garmeren.android.component.SpeechRecognizeHelper;
import com.garmeren.android.fragments.helper.MainListAdapter;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the entries handed over by the caller; without any, a submitted keyword searches
 * profiles. The speech form starts with voice input.
 */
public class SearchActivity extends DefaultActivity {
    /** Filled by search() and speech() before the start, cleared once the list has copied it. */
    private static List<Entry> entries;

    private SearchView searchBox;
    private MainListAdapter listAdapter;
    private SpeechRecognizeHelper speechHelper;
    private boolean hasEntries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        setActionBarTitle(getIntent().getStringExtra("title"));

        searchBox = (SearchView) findViewById(R.id.search_box);
        searchBox.setIconifiedByDefault(false);
        if (!TextUtils.isEmpty(getIntent().getStringExtra("hint")))
            searchBox.setQueryHint(getIntent().getStringExtra("hint"));
        searchBox.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (hasEntries)
                    listAdapter.setTextFilter(newText);
                return false;
            }
        });

        RecyclerView listView = (RecyclerView) findViewById(R.id.list_view);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listAdapter = new MainListAdapter(this);
        Event channel = EventProxy.getInstance().getEventInCache(getIntent().getLongExtra("id", 0L));
        listAdapter.setMainEvent(channel != null ? channel : new Event());
        listAdapter.setTileWidth(SystemUtil.getScreenWidth(this));
        hasEntries = entries != null && entries.size() > 0;
        listAdapter.setData(entries != null ? entries : new ArrayList<Entry>());
        listView.setAdapter(listAdapter);
        entries = null;

        speechHelper = new SpeechRecognizeHelper(this, getIntent().getStringExtra("title"), SpeechRecognizeHelper.STYLE_DIALOG, new SpeechRecognizeHelper.SpeechCallback() {
            @Override
            public void onResult(String text) {
                searchBox.setQuery(text, true);
            }
        });
        View voiceSearchButton = findViewById(R.id.voice_search_btn);
        voiceSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speechHelper.recognize();
            }
        });
        if (getIntent().getBooleanExtra("speech", false))
            speechHelper.recognize();
    }

    private void search(String keyword) {
        if (TextUtils.isEmpty(keyword))
            return;
        if (hasEntries) {
            listAdapter.setTextFilter(keyword);
            return;
        }
        UserProxy.getInstance().searchProfiles(keyword, true, new EventCallback() {
            @Override
            public void callback(final List<Event> data) {
                if (ret != 1 || data == null)
                    return;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listAdapter.setData(new ArrayList<Entry>(data));
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        speechHelper.onActivityResult(requestCode, resultCode, data);
    }

    public static void search(Context context, String title, String hint, Long id, boolean onChain) {
        search(context, title, hint, id, null, onChain);
    }

    public static void search(Context context, String title, String hint, Long id, List<Entry> datas) {
        search(context, title, hint, id, datas, false);
    }

    public static void search(Context context, String title, String hint, Long id, List<Entry> datas, boolean onChain) {
        entries = datas;
        Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        intent.putExtra("hint", hint);
        intent.putExtra("onChain", onChain);
        context.startActivity(intent);
    }

    public static void speech(Context context, String title, String hint, Long id, List<Entry> datas) {
        entries = datas;
        Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        intent.putExtra("hint", hint);
        intent.putExtra("speech", true);
        context.startActivity(intent);
    }
}
