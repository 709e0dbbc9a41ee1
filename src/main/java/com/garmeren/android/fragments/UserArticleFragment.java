/*
 * Shows a user's chats as a single-column list that pages on scroll. refresh fetches chats with
 * EventProxy.command for the user's ID and replaces the adapter data. Reaching the bottom while
 * scrolling down calls loadMore, which passes the last item's CreateTime and appends the result.
 * isLoadMore blocks overlapping page requests, and hasNoMore stops paging after an empty page. The
 * user is also kept in the arguments as JSON so it can be rebuilt after recreation.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.timeline.ChatYkItem2Holder;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * 个人信息：文章
 */
public class UserArticleFragment extends Fragment {
    /**
     * Set when a page request starts and cleared in its callback.
     */
    private boolean isLoadMore = false;
    /**
     * Set once a page comes back empty; nothing here resets it, including refresh.
     */
    private boolean hasNoMore = false;

    private RecyclerView listView;
    private GridLayoutManager mLayoutManager;
    private Activity mActivity;
    /**
     * Screen width minus the left and right content margins, passed to every tile holder.
     */
    private int tileWidth;

    private ArticleTileAdapter listAdapter;
    private Event mUser;

    public static UserArticleFragment newInstance(Event user) {
        UserArticleFragment fragment = new UserArticleFragment();
        fragment.setUser(user);
        Bundle args = new Bundle();
        args.putString("user", new Gson().toJson(user));
        fragment.setArguments(args);
        return fragment;
    }

    public void setUser(Event user) {
        mUser = user;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        Bundle args = getArguments();
        // The user is parsed back from the JSON argument only when none was set directly, as after
        // the system recreates the fragment.
        if (args != null && mUser == null)
            mUser = new Gson().fromJson(args.getString("user"), Event.class);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // For example, a 1080 px screen with a 32 px content margin gives tiles 1080 - 64 = 1016
        // px wide, matching the padding set below.
        tileWidth = SystemUtil.getScreenWidth(mActivity) - 2 * getResources().getDimensionPixelSize(R.dimen.content_margin);

        View view = inflater.inflate(R.layout.activity_list_only, container, false);
        listView = (RecyclerView) view.findViewById(R.id.list_view);
        view.setPadding(getResources().getDimensionPixelSize(R.dimen.content_margin), getResources().getDimensionPixelSize(R.dimen.content_margin), getResources().getDimensionPixelSize(R.dimen.content_margin), getResources().getDimensionPixelSize(R.dimen.content_margin));
        // A span count of 1 makes the grid lay out one tile per row.
        mLayoutManager = new GridLayoutManager(mActivity, 1);
        listView.setLayoutManager(mLayoutManager);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int pos = mLayoutManager.findLastVisibleItemPosition();
                // Fires when the last visible position reaches the final item while scrolling
                // down; for example, 10 items with position 9 visible and dy > 0.
                if (pos >= mLayoutManager.getItemCount() - 1 && dy > 0) {
                    if (!isLoadMore && !hasNoMore)
                        loadMore();
                }
            }
        });
        listAdapter = new ArticleTileAdapter();
        listView.setAdapter(listAdapter);
        refresh(false);
        return view;
    }

    /**
     * 刷新
     *
     * @param force 强制刷新
     */
    public void refresh( boolean force) {
        if (mUser == null)
            return;
        // Unlike loadMore, no CreateTime is passed here, and the caller's force value goes through
        // unchanged.
        EventProxy.getInstance().command(mUser.ID, ":", null, null, force, new CommandCallback() {
            @Override
            public void callback() {
                if (ret == 1) {
                    // A null result is turned into an empty list, so the adapter is cleared rather
                    // than given null.
                    if (chats == null)
                        chats = new ArrayList<>();

                    if (mActivity != null)
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listAdapter.setDatas(chats);
                            }
                        });
                }
            }
        });
    }

    /**
     * 加载更多
     */
    public void loadMore() {
        isLoadMore = true;
        // With no items there is no CreateTime to pass, so nothing is requested.
        Chat itm = listAdapter.getLastItem();
        if (itm == null)
            return;
        // The last shown item's CreateTime is passed with the request, and force is always true
        // here.
        EventProxy.getInstance().command(mUser.ID, ":", null, itm.CreateTime, true, new CommandCallback() {
            @Override
            public void callback() {
                if (ret == 1) {
                    if (chats == null)
                        chats = new ArrayList<>();
                    // An empty page ends paging for good via hasNoMore.
                    if (chats.size() == 0)
                        hasNoMore = true;
                    if (mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listAdapter.appDatas(chats);
                            }
                        });
                    }
                }
                // Cleared whatever ret is, so a failed page is tried again on the next qualifying
                // scroll.
                isLoadMore = false;
            }
        });

    }

    /**
     * Holds the chats in display order; setDatas replaces them and appDatas appends, each followed
     * by a full refresh.
     */
    private class ArticleTileAdapter extends RecyclerView.Adapter<ChatYkItem2Holder> {
        List<Chat> entryList = new ArrayList<>();

        public ArticleTileAdapter() {
        }

        public void setDatas(List<Chat> itms) {
            entryList.clear();
            entryList.addAll(itms);
            notifyDataSetChanged();
        }

        public void appDatas(List<Chat> itms) {
            entryList.addAll(itms);
            notifyDataSetChanged();
        }

        /**
         * 获取最后一项
         */
        public Chat getLastItem() {
            // Returns null on an empty list, which loadMore treats as nothing to page from.
            if (entryList.size() > 0)
                return entryList.get(entryList.size() - 1);
            else
                return null;
        }

        @Override
        public ChatYkItem2Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so the layout parameters of the item root are not
            // applied.
            return new ChatYkItem2Holder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_yk_item2, null, false));

        }

        @Override
        public void onBindViewHolder(ChatYkItem2Holder holder, int pos) {
            // The width is set on every bind, before the chat data.
            holder.setTileWidth(tileWidth);
            holder.bindData(entryList.get(pos));
        }

        @Override
        public int getItemCount() {
            return entryList.size();
        }

    }


}
