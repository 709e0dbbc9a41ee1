/*
 * Pages a flat run of tiles into a ViewPager, one GridLayout of column by row cells per page. The
 * adapter fixes its page count from the total size when it is built. Each instantiateItem asks the
 * TileFactory for one tile per cell by absolute index, places it with getLayout and stores the
 * page's holders in holderCache under the page position. destroyItem detaches the page and empties
 * that list. When the adapter is also set as the pager's page change listener, onPageSelected
 * passes the new page to an optional PagerLisnter.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GridPagerView extends ViewPager {

    public GridPagerView(Context context) {
        super(context);
    }

    public GridPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract static class TileHolder {
        public boolean isSelected = false;

        protected View tileView;

        public abstract View getView();
    }

    public static interface TileFactory {

        public TileHolder createTile(int index);

    }

    public static interface PagerLisnter {

        public void onPageChanged(int pageIndex);
    }

    public static class GridPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

        private int pagecount = 0;
        /**
         * A row of 0 or less leaves the row count to the inflated layout in instantiateItem, and
         * counts as two rows for paging.
         */
        public int column, row = 0;

        private Context context;

        private TileFactory mTileFactory;

        private PagerLisnter mPageLisnter;

        /**
         * Holders of each page currently instantiated, keyed by page position; instantiateItem
         * fills an entry and destroyItem removes and clears it.
         */
        private Map<Integer, List<TileHolder>> holderCache = new HashMap<>();

        public GridPagerAdapter(Context context, int size, int column, int row, TileFactory pFactory) {
            this(context, size, column, row, pFactory, null);
        }

        public GridPagerAdapter(Context context, int size, int column, int row, TileFactory pFactory, PagerLisnter pLisnter) {
            this.column = column;
            this.row = row;
            // Cells per page, used only for the page count. A column of 0 makes this 0, and the
            // division below throws.
            int count = column * (row > 0 ? row : 2);
            // Page count is size divided by column * row (two rows when row is 0), rounded up. For
            // example, size 10 with 3 columns and 2 rows gives 10 / 6 = 1 with remainder 4, so 2 pages.
            pagecount = size / count + (size % count > 0 ? 1 : 0);
            this.context = context;
            this.mTileFactory = pFactory;
            this.mPageLisnter = pLisnter;
        }


        /**
         * Affects only pages built later and their cell placement; the page count computed in the
         * constructor is not recalculated.
         */
        public void setColumn(int pColumn) {
            this.column = pColumn;
        }

        public Map<Integer, List<TileHolder>> getHolderCache() {
            return holderCache;
        }

        @Override
        public int getCount() {
            return pagecount;
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            // instantiateItem returns the page's GridLayout itself as the key, so an identity
            // check is enough.
            return v == o;
        }

        @Override
        public void onPageScrolled(int position, float v, int i2) {

        }

        @Override
        public void onPageSelected(int position) {
            if (mPageLisnter != null)
                mPageLisnter.onPageChanged(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public Object instantiateItem(ViewGroup viewGroup, int position) {
            // Inflated without a parent; it is attached to the pager explicitly once it is filled.
            GridLayout gridLayout = (GridLayout) LayoutInflater.from(context).inflate(R.layout.grid_layout, null, false);

            gridLayout.setColumnCount(column);
            if (row > 0)
                gridLayout.setRowCount(row);

            // Page size comes from the layout's own counts after setup. With 3 columns and 2 rows,
            // page 1 starts at index 6 and the factory is called for indices 6 to 11. On the last
            // page these indices can pass the adapter's size, so the factory must accept them.
            int rowCount = gridLayout.getRowCount();
            int columnCount = gridLayout.getColumnCount();
            int pageSize = columnCount * rowCount;
            int startIndex = position * pageSize;

            List<TileHolder> holders = new ArrayList<>();
            for (int i = startIndex; i < (startIndex + pageSize); i++) {
                TileHolder holder = mTileFactory.createTile(i);
                gridLayout.addView(holder.getView(), getLayout(i - startIndex));
                holders.add(holder);
            }

            viewGroup.addView(gridLayout);
            // Replaces any earlier list kept for the same position.
            holderCache.put(position, holders);
            return gridLayout;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            // The list handed out by getHolderCache is this same object, so callers holding it see
            // it emptied.
            holderCache.remove(position).clear();
        }

        public GridLayout.LayoutParams getLayout(int cellPos) {
            // Finds the cell's place from its index within the page. With 3 columns, cellPos 4
            // gives row 1, column 1. Column must be nonzero here, or the division throws.
            int rowIndex = cellPos / column;
            int columnIndex = cellPos % column;
            GridLayout.Spec spec = GridLayout.spec(rowIndex);
            // Weight 1 on every column spec shares spare width evenly among the columns, and the
            // fill gravity stretches each tile across its column.
            GridLayout.Spec spec2 = GridLayout.spec(columnIndex, 1.0F);

            GridLayout.LayoutParams params = new GridLayout.LayoutParams(spec, spec2);
            params.setGravity(Gravity.FILL_HORIZONTAL);
            return params;
        }

    }
}
