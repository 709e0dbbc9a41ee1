/*
 * Shows a search screen: a search box pushed below the status bar above a swipe-refresh
 * three-column grid. The grid's rows are driven by a fixed list of view types in the adapter,
 * where title rows span all three columns and each square tile takes one. onCreateView computes
 * the tile width from the screen width before the adapter exists, and each tile holder uses it to
 * size its image square with a random background colour. The holders look up their views but the
 * adapter binds no data to them.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.SearchBox;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends Fragment {

    private Activity mActivity;
    private RecyclerView listView;
    private SearchBox searchBox;
    private SwipeRefreshLayout refreshLayout;
    private int tileWidth;

    public SearchFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach has normally set mActivity already; this reassigns it from getActivity.
        mActivity = getActivity();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Resources rs = getResources();
        // Three tiles share the width left after the two outer content margins and two gaps; with
        // a 1080 screen, 32 margins and 8 gaps, that is (1080 - 64 - 16) / 3 = 333 pixels,
        // truncated.
        tileWidth = (SystemUtil.getScreenWidth(mActivity) - 2 * rs.getDimensionPixelSize(R.dimen.content_margin) - 2 * rs.getDimensionPixelSize(R.dimen.grid_tile_interval_size)) / 3;

        View view = inflater.inflate(R.layout.fragment_search, container, false);
        searchBox = (SearchBox) view.findViewById(R.id.search_view);
        searchBox.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Returning false leaves every key to the search box's default handling.
                return false;
            }
        });
        LinearLayout.LayoutParams searchParam = (LinearLayout.LayoutParams) searchBox.getLayoutParams();
        // The search box is pushed down by the status bar height so it is not drawn under it.
        searchParam.topMargin = SystemUtil.getStatusBarHeight(mActivity);

        listView = (RecyclerView) view.findViewById(R.id.list_view);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_pull_down_view);
        refreshLayout.setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) refreshLayout.getLayoutParams();
        layoutParam.setMargins(rs.getDimensionPixelSize(R.dimen.content_margin), 0, rs.getDimensionPixelSize(R.dimen.content_margin), 0);

        GridLayoutManager layoutManager = new GridLayoutManager(mActivity, 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // listAdapter is assigned a few lines below; this lookup is only called during
                // layout, after the adapter is set. Titles fill the row of 3; tiles take 1.
                if (listAdapter.typeList.get(position) == SearchTileAdapter.VIEWTYPE_TITLE) {
                    return 3;
                }
                return 1;
            }
        });
        listView.setLayoutManager(layoutManager);

        listAdapter = new SearchTileAdapter();
        listView.setAdapter(listAdapter);
        return view;
    }

    private SearchTileAdapter listAdapter;

    private class SearchTileAdapter extends RecyclerView.Adapter<SearchViewHolder> {

        static final int VIEWTYPE_TITLE = 0;
        static final int VIEWTYPE_TILE = 1;

        /**
         * Row type per position; its size is the item count, so adding rows means adding entries
         * here. It holds a title, seven tiles, a title, then four tiles: 13 rows.
         */
        List<Integer> typeList = new ArrayList<>();

        public SearchTileAdapter() {
            typeList.add(VIEWTYPE_TITLE);
            typeList.add(VIEWTYPE_TILE);
            typeList.add(VIEWTYPE_TILE);
            typeList.add(VIEWTYPE_TILE);
            typeList.add(VIEWTYPE_TILE);
            typeList.add(VIEWTYPE_TILE);
            typeList.add(VIEWTYPE_TILE);
            typeList.add(VIEWTYPE_TILE);
            typeList.add(VIEWTYPE_TITLE);
            typeList.add(VIEWTYPE_TILE);
            typeList.add(VIEWTYPE_TILE);
            typeList.add(VIEWTYPE_TILE);
            typeList.add(VIEWTYPE_TILE);
        }

        @Override
        public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View result;
            // Title rows inflate the title layout; every other type falls through to the square
            // tile layout.
            if (viewType == VIEWTYPE_TITLE) {
                result = LayoutInflater.from(mActivity).inflate(R.layout.search_title_tile, parent, false);
                return new TitleViewHolder(result, viewType);
            }
            result = LayoutInflater.from(mActivity).inflate(R.layout.search_square_tile, parent, false);
            return new TileViewHolder(result, viewType);
        }

        @Override
        public void onBindViewHolder(SearchViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return typeList.size();
        }

        @Override
        public int getItemViewType(int position) {
            return typeList.get(position);
        }
    }

    private class SearchViewHolder extends RecyclerView.ViewHolder {

        int viewType;

        public SearchViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;
        }
    }

    private class TitleViewHolder extends SearchViewHolder {

        private TextView titleView;
        private TextView moreView;

        public TitleViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
            titleView = (TextView) itemView.findViewById(R.id.title_view);
            moreView = (TextView) itemView.findViewById(R.id.more_view);
        }
    }

    private class TileViewHolder extends SearchViewHolder {

        private ImageView imageView;
        private TextView textView;

        public TileViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
            imageView = (ImageView) itemView.findViewById(R.id.image_view);
            textView = (TextView) itemView.findViewById(R.id.text_view);
            // Width and height are both set to tileWidth, so the image is square; tileWidth must
            // be computed in onCreateView before holders are made.
            imageView.getLayoutParams().width = tileWidth;
            imageView.getLayoutParams().height = tileWidth;

            imageView.setBackgroundColor(Util.getRandomColor());
        }
    }
}
