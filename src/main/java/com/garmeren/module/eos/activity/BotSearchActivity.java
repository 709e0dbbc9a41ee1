/*
 * Search screen for bot chats that belong to one event. The static search helper parks a list of
 * entries in a static field and starts the activity, and onCreate hands that list to the adapter
 * once and then clears the field. Typing filters the loaded chats locally by title, content or
 * account name. Submitting a query, or pulling to refresh after one, fetches the event and then
 * calls ChainUtil.searchBotByKeyword with the event's onChain info, the account, the chain DB
 * domain, a stored key and the event radius, replacing the list with the chats it returns.
 */
package com.garmeren.module.eos.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.EosBotItemViewHolder;
import com.garmeren.android.widget.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

public class BotSearchActivity extends DefaultActivity {
    private static final String TAG = "SearchActivity";
	private ActionBar actionBar;
	private String lastKeyword;
	/**
	 * Loaded lazily from PersistStorage on the first loadDatas call and reused for later searches
	 * while it is non-empty.
	 */
	private String pvk;

	private Long eventId ;
    private SearchView searchBox;

    private RecyclerView listView;
	private ResultListAdapter listAdapter;

	/**
	 * Screen width, handed to every view holder as its tile width in onBindViewHolder.
	 */
	private int tileWidth;
	private boolean isLoadMore = false;
	private SwipeRefreshLayout refreshLayout;
	public List<Long> radioStationIDList = new ArrayList<>();
	/**
	 * Static handoff from search() to onCreate; it is set just before the activity starts and
	 * cleared once the adapter has copied it.
	 */
	private static List<Entry> entries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        eventId = getIntent().getLongExtra("id",0l);

		tileWidth = SystemUtil.getScreenWidth(this);
		actionBar = getSupportActionBar();
		String title = getIntent().getStringExtra("title");
		setActionBarTitle(title);

        searchBox = (SearchView)findViewById(R.id.search_box);
		searchBox.setIconifiedByDefault(false);
		String hint = getIntent().getStringExtra("hint");
		if(!TextUtils.isEmpty(hint)) {
            searchBox.setQueryHint(hint);
        }
		// The built-in magnifier and close icons are tinted with the app colour, and the voice
		// button is hidden.
		ImageView searchMagIcon = (ImageView) searchBox.findViewById(R.id.search_mag_icon);
		searchMagIcon.setColorFilter(getResources().getColor(R.color.black_black_small));
		ImageView closeImage = (ImageView)searchBox.findViewById(R.id.search_close_btn);
		closeImage.setColorFilter(getResources().getColor(R.color.black_black_small));
		View voiceSearchButton = findViewById(R.id.voice_search_btn);
		voiceSearchButton.setVisibility(View.GONE);

        searchBox.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Empty submissions are ignored, and lastKeyword changes only on a non-empty
                // submit, so pull-to-refresh repeats the last submitted search.
                if (!TextUtils.isEmpty(query)) {
					refreshLayout.setRefreshing(true);
					loadDatas(query,true);
					lastKeyword = query;
                }
				return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filtering runs on every keystroke against the chats already loaded, with no
                // network call.
                listAdapter.setFilter(newText);
				return false;
            }
        });

        listView = (RecyclerView) findViewById(R.id.list_view);
        LinearLayoutManager manager = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        listView.setLayoutManager(manager);
        listAdapter = new ResultListAdapter();
        // entries holds whatever search() stored immediately before starting this activity.
        if (entries != null) {
            listAdapter.setDatas(entries);
        }
        listView.setAdapter(listAdapter);
        // Clearing the static list stops a later launch from showing stale entries.
        entries = null;

		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_pull_down_view);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				if (!TextUtils.isEmpty(lastKeyword)) {
					// The query text is restored without submitting, so refreshing does not
					// trigger a second loadDatas through onQueryTextSubmit.
					searchBox.setQuery(lastKeyword, false);
					loadDatas(lastKeyword,true);
				} else {
					refreshLayout.setRefreshing(false);
				}
			}
		});
        if(eventId==1464317l){
            refreshLayout.setEnabled(false);
		}
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
	}

	private void loadDatas(final String keyword, boolean pullToRefresh) {
		// The key is read from storage named by the md5 of "eos_keys_" plus APP, under "_user_pvk"
		// plus ACCOUNT_ID; the default "" means the lookup repeats on each call until a key is
		// stored.
		if (TextUtils.isEmpty(pvk)) {
			PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
			pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
		}
		// The event is fetched on every search to get its onChain info and Radius; results are
		// posted with runOnUiThread so the adapter and spinner are only touched on the main
		// thread.
		EventProxy.getInstance().getEvent(eventId, new EventCallback() {
			@Override
			public void callback(Event event) {
				// Unless ret is 1 and the event is non-null, only the spinner is stopped.
				if (ret == 1 && event != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(TextUtils.isEmpty(keyword)) {
								listAdapter.setDatas(entries);
								refreshLayout.setRefreshing(false);
							}
							else  {
                                ChainUtil.searchBotByKeyword(event.getTransferInfo("onChain"), AppConfiguration.get().ACCOUNT_ID, AppConfiguration.get().chainDbDomain, pvk, event.Radius, keyword, new ChainListCallback() {
                                    @Override
                                    public void callback(boolean success, List<Chat> data) {
                                        // On failure or a null list the current rows stay as they
                                        // are, but the spinner is still stopped.
                                        if(success && data!=null) {
                                            listAdapter.setChatDatas(data);                                        }
                                        refreshLayout.setRefreshing(false);
                                    }
                                });
                            }
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshLayout.setRefreshing(false);
						}
					});
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * datas holds the full result set and shows holds the subset bound to rows; both setters
	 * replace both lists, while setFilter rebuilds only shows from datas.
	 */
	private class ResultListAdapter extends RecyclerView.Adapter<BaseViewHolder> {

		private static final int VIEWTYPE_BOT_ITEM = 0x1;

		List<Chat> datas = new ArrayList<>();

		List<Chat> shows = new ArrayList<>();

		public void setDatas(List<Entry> values){
			datas.clear();
			shows.clear();
			for (Entry e : values) {
				if (e instanceof Chat) {
					Chat chat = (Chat) e;
					datas.add(chat);
					shows.add(chat);
                }
			}
			notifyDataSetChanged();
		}

		/**
		 * Replacing the data drops any active filter, so every returned chat is shown even if text
		 * is still typed in the box.
		 */
		void setChatDatas(List<Chat> values) {
            datas.clear();
            shows.clear();
            datas.addAll(values);
            shows.addAll(values);
            notifyDataSetChanged();
        }

		public void setFilter(String key) {
			shows.clear();
			for (Entry n : datas) {
				if (n instanceof Chat) {
					Chat item = (Chat) n;
					if (!TextUtils.isEmpty(key)) {
						// Matching is a case-insensitive substring test: a key of "Ab" keeps a
						// chat whose title, content or account name contains "ab", "AB" or "aB".
						if ((!TextUtils.isEmpty(item.getTitle()) && item.getTitle().toLowerCase().contains(key.toLowerCase())) || (!TextUtils.isEmpty(item.getContent()) && item.getContent().toLowerCase().contains(key.toLowerCase())) || (!TextUtils.isEmpty(item.getAccountName()) && item.getAccountName().toLowerCase().contains(key.toLowerCase()))) {
							shows.add(item);
                        }
					} else {
						// An empty key copies every chat back into shows.
						shows.add(item);

					}
				}
            }
			notifyDataSetChanged();
		}

		@Override
		public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			BaseViewHolder holder ;
			if (viewType == VIEWTYPE_BOT_ITEM) {
				holder = new EosBotItemViewHolder(LayoutInflater.from(BotSearchActivity.this).inflate(R.layout.bot_item, parent, false));
			} else {
				holder = new EosBotItemViewHolder(LayoutInflater.from(BotSearchActivity.this).inflate(R.layout.bot_item, parent, false));
			}
			// Each holder gets the activity and this adapter along with its layout.
			holder.setActivity(BotSearchActivity.this);
			holder.setAdapter(this);
			return holder;
		}

		@Override
		public void onBindViewHolder(BaseViewHolder holder, int position) {
			holder.setTileWidth(tileWidth);
			holder.bindData(shows.get(position));
		}

		@Override
		public int getItemCount() {
			return shows.size();
		}

		@Override
		public int getItemViewType(int position) {
			// Every position reports VIEWTYPE_BOT_ITEM, so every row inflates the bot_item layout.
			return VIEWTYPE_BOT_ITEM;
        }
	}

	public static void search(Context context, String title, String hint, Long id, List<Entry> datas) {
		// The list is stored statically rather than put in the intent; onCreate of the started
		// activity reads it and then clears it.
		entries = datas;
        Intent intent = new Intent(context, BotSearchActivity.class);
        intent.putExtra("id", id);
		intent.putExtra("title", title);
		intent.putExtra("hint", hint);
        context.startActivity(intent);
	}
}
