/*
 * Shows a searchable list of group chats for one event. search() copies the caller's entries into
 * a static list and starts the activity with the event id, title and hint as extras; onCreate then
 * shows those entries through ResultListAdapter. Typing filters the loaded chats by title on the
 * device. Submitting a query first fetches the event through EventProxy, then asks ChainUtil for
 * matching groups and replaces the list with the result. The last submitted keyword is kept so
 * that pull-to-refresh and an ApplicationJoinRefreshEvent on the bus can repeat the same search.
 */
package com.garmeren.module.eos.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.ApplicationJoinRefreshEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.EosGroupItemViewHolder;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class GroupSearchActivity extends DefaultActivity {
    private static final String TAG = "SearchActivity";


    private SearchView searchBox;
    /**
     * Static, so it is shared by every instance and is written by search() before the activity
     * starts; a later search() call clears and refills this same list.
     */
    private static List<Entry> entries;
    private ResultListAdapter listAdapter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Last non-empty submitted query, reset to "" when an empty query is submitted; both refresh
     * paths reload only when it is non-empty.
     */
    private String lastKeyword;
    /**
     * Full screen width, handed to each view holder on bind.
     */
    private int tileWidth;
    private Long eventId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so needRefresh receives bus events only between
        // these two calls.
        EventBus.getBus().register(this);
        setContentView(R.layout.activity_search);
        // A missing extra yields 0, and that value is then used as the event id for every fetch.
        eventId = getIntent().getLongExtra("id", 0L);
        tileWidth = SystemUtil.getScreenWidth(this);
        setActionBarTitle(getIntent().getStringExtra("title"));
        searchBox = (SearchView) findViewById(R.id.search_box);
        searchBox.setIconifiedByDefault(false);
        String hint = getIntent().getStringExtra("hint");
        if (!TextUtils.isEmpty(hint)) {
            searchBox.setQueryHint(hint);
        }
        // Looks up the magnifier and clear icons inside the SearchView's own layout to tint them;
        // the variable is reused for the second icon.
        ImageView closeBtn = searchBox.findViewById(R.id.search_mag_icon);
        closeBtn.setColorFilter(getResources().getColor(R.color.black_black_small));
        closeBtn = searchBox.findViewById(R.id.search_close_btn);
        closeBtn.setColorFilter(getResources().getColor(R.color.black_black_small));

        View voice_search_btn = findViewById(R.id.voice_search_btn);
        voice_search_btn.setVisibility(View.GONE);
        searchBox.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Starts the spinner before loading so progress shows at once; returning false
                // leaves the SearchView to run its default submit handling.
                if (!TextUtils.isEmpty(query)) {
                    refreshLayout.setRefreshing(true);
                    loadDatas(query,true);
                    lastKeyword = query;
                } else {
                    lastKeyword = "";
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke filters the adapter's current data locally, with no network call.
                listAdapter.setFilter(newText);
                return false;
            }
        });
        RecyclerView listView = (RecyclerView) findViewById(R.id.list_view);
        listView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        listAdapter = new ResultListAdapter();
        // Creates an empty list when the activity was started without search(), so setDatas never
        // gets null.
        if (entries == null) {
            entries = new ArrayList<>();
        }
        listAdapter.setDatas(entries);
        listView.setAdapter(listAdapter);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_pull_down_view);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Puts the keyword back in the box without submitting it (second argument false),
                // then reloads directly; with no keyword there is nothing to reload, so the
                // spinner is stopped at once.
                if (!TextUtils.isEmpty(lastKeyword)) {
                    searchBox.setQuery(lastKeyword, false);
                    loadDatas(lastKeyword, true);
                } else {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
        if(eventId == 1464317){
            refreshLayout.setEnabled(false);
        }
    }

    /**
     * Cached key, read lazily on the first load; if the stored value is the empty default, it is
     * read again on every call.
     */
    private String pvk;
    private void loadDatas(String keyword, boolean refresh) {
        // the user's chain key is stored per app and account
        if(TextUtils.isEmpty(pvk)) {
            PersistStorage persistStorage = PersistStorage.getStorage(Util.md5("eos_keys_"+AppConfiguration.get().APP));
            pvk = persistStorage.getString("_user_pvk"+AppConfiguration.get().ACCOUNT_ID, "");
        }

        // Two-stage load: the event is fetched first because its "onChain" transfer info and
        // Radius are inputs to the chain search. Every path ends by stopping the refresh spinner.
        EventProxy.getInstance().getEvent(eventId, new EventCallback(){

            @Override
            public void callback(Event event) {
                if(ret == 1 && event != null)
                {
                    // Adapter and view changes are posted to the UI thread because this callback
                    // comes from the proxy.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(TextUtils.isEmpty(keyword))
                            {
                                listAdapter.setDatas(entries);
                                refreshLayout.setRefreshing(false);
                            }else {
                                String onChain = event.getTransferInfo("onChain");
                                ChainUtil.searchGroupByKeyword(onChain, AppConfiguration.get().ACCOUNT_ID, AppConfiguration.get().chainDbDomain, pvk, event.Radius, keyword, new ChainListCallback() {
                                    @Override
                                    public void callback(boolean ret, List<Chat> chats) {
                                        // A null or empty result shows a dialog. The list is
                                        // replaced only when ret is true and chats is non-null, so
                                        // an empty successful result clears the list while a
                                        // failed one keeps the previous results.
                                        if(chats == null || chats.size() == 0){
                                            new AlertDialog.Builder(GroupSearchActivity.this,R.style.GarmerenDialog)
                                                    .setTitle(R.string.tips)
                                                    .setMessage(R.string.tip_noting_search)
                                                    .setPositiveButton(R.string.know, (dialog, which) -> dialog.dismiss())
                                                    .show();
                                        }
                                        if(ret && chats != null)
                                        {
                                            listAdapter.setChatDatas(chats);
                                        }
                                        refreshLayout.setRefreshing(false);
                                    }
                                });
                            }
                        }
                    });
                } else {
                    runOnUiThread(() -> refreshLayout.setRefreshing(false));
                }

            }
        });


    }

    @Subscribe
    public void needRefresh(ApplicationJoinRefreshEvent applicationJoinRefreshEvent) {
        // Reruns the last submitted search when an ApplicationJoinRefreshEvent is posted; if no
        // keyword was submitted, nothing happens.
        if (!TextUtils.isEmpty(lastKeyword)) {
            searchBox.setQuery(lastKeyword, false);
            loadDatas(lastKeyword, true);
        }
    }



    /**
     * datas holds the full loaded set and shows holds the filtered subset that is actually
     * displayed; each setter rebuilds shows and notifies the view.
     */
    private class ResultListAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        private final static int VIEWTYPE_GROUP_ITEM = 1;
        List<Chat> datas = new ArrayList<>();
        List<Chat> shows = new ArrayList<>();

        public void setDatas(List<Entry> entries){
            datas.clear();
            shows.clear();
            for (Entry entry : entries){
                if(entry instanceof Chat){
                    Chat chat = (Chat)entry;
                    // Keeps only Chat entries whose SubType is not 11; entries of other types are
                    // dropped.
                    if(chat.SubType != 11) {
                        datas.add(chat);
                        shows.add(chat);
                    }
                }
            }
            notifyDataSetChanged();
        }
        /**
         * Chain results fill both lists as they are, with no SubType check, and the text filter is
         * not reapplied, so every result shows until the next keystroke.
         */
        void setChatDatas(List<Chat> chats){
            datas.clear();
            shows.clear();
            datas.addAll(chats);
            shows.addAll(chats);
            notifyDataSetChanged();
        }
        public void setFilter(String filter){
            shows.clear();
            for (Entry entry : datas){
                if(entry instanceof Chat){
                    Chat chat = (Chat)entry;
                    // Case-insensitive substring match on the title: filter "Ab" keeps a chat
                    // titled "my abc", while a chat with an empty title is kept only when the
                    // filter is empty.
                    if(!TextUtils.isEmpty(filter)){
                        if(!TextUtils.isEmpty(chat.getTitle()) && chat.getTitle().toLowerCase().contains(filter.toLowerCase())){
                            shows.add(chat);
                        }
                    }else{
                        shows.add(chat);
                    }
                }
            }
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            BaseViewHolder<Chat> holder;
            // Both branches build the same holder, and getItemViewType always returns 1.
            if(viewType == VIEWTYPE_GROUP_ITEM){
                holder = new EosGroupItemViewHolder(LayoutInflater.from(GroupSearchActivity.this).inflate(R.layout.bot_item, parent, false));
            }else{
                holder = new EosGroupItemViewHolder(LayoutInflater.from(GroupSearchActivity.this).inflate(R.layout.bot_item, parent, false));
            }
            // Gives the holder the activity and this adapter.
            holder.setActivity(GroupSearchActivity.this);
            holder.setAdapter(this);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
            holder.setTileWidth(tileWidth);
            holder.bindData(shows.get(position));
        }

        @Override
        public int getItemCount() {
            return shows.size();
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }
    }

    /**
     * Must be used to open the screen so that entries holds the caller's list; a null list leaves
     * the list empty. The keyword argument becomes the search hint, not a submitted query.
     */
    public static void search(Context context, String title, String keyword, Long id, List<Entry> list) {
        if(entries == null){
            entries = new ArrayList<>();
        }
        entries.clear();
        if(list != null){
            entries.addAll(list);
        }
        Intent intent = new Intent(context, GroupSearchActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        intent.putExtra("hint", keyword);
        context.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Hides the keyboard and drops focus before pausing, so the keyboard does not stay open
        // over the next screen.
        SystemUtil.hideSoftKeyboard(searchBox);
        searchBox.clearFocus();
        super.onPause();
    }
}
