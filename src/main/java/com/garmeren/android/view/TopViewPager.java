/*
 * Shows a horizontally paged banner of Entry items, each page an image with an optional caption,
 * plus a PagerFlipperBar that marks the current page. getContentView must run first, because it
 * inflates the layout and creates the pager, bar and adapter that setData, redraw, onPageSelected
 * and setAutoRotation use. setData copies the entries into both the outer list and the adapter's
 * items, resizes the holder array and rebuilds every page. Each page is a TopHolder that loads a
 * signed image URL through Picasso and, on tap, routes by entry type: an Event to a photo-message
 * fragment, the browser, a snackbar or the event screen, a Chat to a container screen or the HLS
 * player, and a Like to a snackbar.
 */
package com.garmeren.android.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.PagerFlipperBar;
import com.garmeren.module.ibaa.IbaaPhotoMessageFragment;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class TopViewPager implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;

    private PagerFlipperBar flipperBar;

    private View contentView;

    private TopAdapter adapter;

    private Activity context;

    /**
     * Page width in pixels, also the width Picasso resizes each image to.
     */
    private int width;

    /**
     * Page height in pixels, applied to the pager, the flipper bar's margin and each page image.
     * The pager and bar only pick it up inside getContentView, so setHeight has to come before
     * that call.
     */
    private int height;

    private Handler handler;

    /**
     * Seconds between automatic page advances, set by setAutoRotation.
     */
    private int interval;

    /**
     * Entries from the latest setData. Its size decides where rotation wraps and whether an image
     * loses its padding and rounded corners.
     */
    private List<Entry> list = new ArrayList<Entry>();

    public TopViewPager(Activity context, int width) {
        this.context = context;
        this.width = width;
        // A positive coverRatio scales the page height from the given width, otherwise 16:9 is
        // used. For example, 1080 * 9 / 16 = 607, because integer division drops the .5.
        if (AppConfiguration.get().coverRatio != null && AppConfiguration.get().coverRatio > 0) {
            // For example, a ratio of 0.5 with width 1080 gives a height of 540.
            this.height = (int) (width * AppConfiguration.get().coverRatio);
        } else {
            this.height = width * 9 / 16;
        }
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Builds the view on the first call and caches it, so later calls return the same view without
     * inflating again.
     */
    public View getContentView() {
        if (contentView == null) {
            contentView = LayoutInflater.from(context).inflate(R.layout.top_view_pager, null, false);
            viewPager = (ViewPager) contentView.findViewById(R.id.top_view_pager);
            flipperBar = (PagerFlipperBar) contentView.findViewById(R.id.flipper_bar);
            flipperBar.setSize(context.getResources().getDimensionPixelSize(R.dimen.view_pager_flipper_radius), context.getResources().getDimensionPixelSize(R.dimen.content_margin));
            viewPager.getLayoutParams().height = height;
            ((RelativeLayout.LayoutParams) flipperBar.getLayoutParams()).topMargin = height - Util.dip2px(context, 30);
            viewPager.addOnPageChangeListener(this);
            adapter = new TopAdapter();
            viewPager.setAdapter(adapter);
        }
        return contentView;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Keeps the indicator in step with both swipes and automatic rotation, since setCurrentItem
     * also fires this callback when the page changes.
     */
    @Override
    public void onPageSelected(int position) {
        flipperBar.setIndex(position);
    }

    /**
     * Because getItemPosition returns POSITION_NONE, this destroys and recreates every page and
     * reloads each image.
     */
    public void redraw() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Needs getContentView to have run, since viewPager, adapter and flipperBar are created there.
     */
    public void setData(List<Entry> list) {
        this.list.clear();
        this.list.addAll(list);
        viewPager.setVisibility(View.VISIBLE);
        adapter.items.clear();
        adapter.items.addAll(list);
        // A fresh array sized to the new item count, so instantiateItem can store each holder at
        // its position.
        adapter.holders = new TopViewPager.TopHolder[adapter.items.size()];
        adapter.notifyDataSetChanged();
        viewPager.setCurrentItem(0);
        // With zero or one entry the bar is hidden. Otherwise it is reset to the entry count with
        // index 0.
        if (list.size() > 1) {
            flipperBar.setVisibility(View.VISIBLE);
            flipperBar.reset(list.size(), 0);
        } else {
            flipperBar.setVisibility(View.GONE);
        }
    }

    /**
     * Starts a loop that advances one page every interval seconds and wraps from the last page
     * back to the first. Each handled message schedules the next one, so the loop keeps going
     * until the activity is finishing.
     */
    public void setAutoRotation(final int interval) {
        this.interval = interval;
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (context.isFinishing()) {
                    return;
                }
                if (msg.what == 0) {
                    // With three entries, from index 2 the next index is 3, which equals the size,
                    // so the pager goes back to 0.
                    if ((viewPager.getCurrentItem() + 1) == list.size()) {
                        viewPager.setCurrentItem(0);
                    } else {
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                    }

                    // The interval is in seconds, so 5 becomes a 5000 ms delay.
                    handler.sendEmptyMessageDelayed(0, interval * 1000);
                }
            }
        };

        // The first message is posted from a background thread, but the handler still handles it
        // on the thread where it was created.
        new Thread(new Runnable() {

            @Override
            public void run() {
                handler.sendEmptyMessage(0);

            }
        }).start();
    }

    /**
     * Creates a new TopHolder for every page it instantiates and records it in holders by
     * position.
     */
    private class TopAdapter extends PagerAdapter {
        TopHolder[] holders;
        List<Entry> items = new ArrayList<Entry>();

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Reports every page as changed, so notifyDataSetChanged rebuilds all pages instead of
         * keeping the old views.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Entry item = items.get(position);
            TopHolder holder = new TopHolder(item);
            holder.initView();
            holder.bindData();
            container.addView(holder.mItemView);
            // holders must already be sized by setData for this position to exist.
            holders[position] = holder;
            return holder.mItemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            // Clears the slot only if it still holds this exact view. The length check covers an
            // array that a later setData made shorter.
            if (position < holders.length && holders[position] != null && holders[position].mItemView == object) {
                holders[position] = null;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * One banner page, which inflates its view, binds the entry's image and caption, and handles
     * taps.
     */
    public class TopHolder {
        public View mItemView;
        public TextView mTextView;
        public RoundedImageView mImageView;

        public Entry entry;

        public TopHolder(Entry entry) {
            this.entry = entry;
        }

        public void initView() {
            mItemView = LayoutInflater.from(context).inflate(R.layout.top_view_item, null, false);
            mImageView = (RoundedImageView) mItemView.findViewById(R.id.top_image_view);
            mImageView.getLayoutParams().height = height;
            // A lone entry shows its image with no padding and no corner radius.
            if (list.size() == 1) {
                mImageView.setPadding(0, 0, 0, 0);
                mImageView.setCornerRadius(0);
            }

            mTextView = (TextView) mItemView.findViewById(R.id.top_text_view);

            if(AppConfiguration.get().freeClaimType == 24){
                mImageView.setPadding(0,0,0,0);
            }

            // Captions are visible only when the configured APP is poollive.
            if ("poollive".equals(AppConfiguration.get().APP)) {
                mTextView.setVisibility(View.VISIBLE);
            } else {
                mTextView.setVisibility(View.GONE);
            }

            mItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (entry instanceof Event) {
                        Event event = (Event) entry;
                        if (event.ID == null) {
                            return;
                        }

                        // A plain "#autoplay" opens the event's own ID. A form like
                        // "#autoplay=123" opens the number after '='. A non-numeric suffix opens
                        // nothing.
                        if (!TextUtils.isEmpty(event.Address) && event.Address.startsWith("#autoplay")) {
                            if (event.Address.equals("#autoplay")) {
                                IbaaPhotoMessageFragment.show((FragmentActivity) context, event.ID, null, null, 1);
                            } else {
                                // Takes everything after the first '=' and trims it, so
                                // "#autoplay= 42" yields "42".
                                String subAddress = event.Address.substring(event.Address.indexOf("=") + 1, event.Address.length()).trim();
                                Long topicID;
                                try {
                                    topicID = Long.valueOf(subAddress);
                                } catch (NumberFormatException e) {
                                    return;
                                }
                                IbaaPhotoMessageFragment.show((FragmentActivity) context, topicID, null, null, 1);
                            }
                        } else if (Util.validateUrl(event.Address)) {
                            BrowserActivity.goActivity(context, event.DeviceName, event.Address);
                        } else if (!TextUtils.isEmpty(event.Address) && event.Address.startsWith("room://")) {
                            Snackbar.make(v, R.string.tip_should_create_new_room, Snackbar.LENGTH_SHORT).show();
                        } else {
                            ActivityHelper.goEvent(context, event);
                        }
                    }
                    else if (entry instanceof Chat) {
                        Chat chat = (Chat) entry;
                        // In the poollive app, a chat with no page URL opens its signed file URL
                        // in a container screen. Every other chat goes to the HLS player.
                        if ("poollive".equals(AppConfiguration.get().APP) && TextUtils.isEmpty(chat.PageUrl)){
                            ContainerActivity.go(context, 4, TransferMgr.signUrl(chat.FileUrl));
                        } else {
                            // A nonzero ReferenceID takes precedence and is made positive, so -15
                            // plays 15. Otherwise the chat's own ID is used.
                            HLSPlayerActivity.play(v.getContext(), null, chat.ReferenceID != 0 ? Math.abs(chat.ReferenceID) : chat.ID, null, null, null);
                        }
                    }
                    else if (entry instanceof Like) {
                        Like like = (Like) entry;
                        Snackbar.make(v, context.getString(R.string.tip_should_go_room) + " " + '"' + like.Title + '"', Snackbar.LENGTH_SHORT).show();
                    }

                }
            });
        }

        /**
         * Picks the image URL and caption by entry type: Event uses CoverUrl and DeviceName, Chat
         * uses FileUrl and Title, and Like uses AudioUrl and Title. Any other type leaves the URL
         * null, so nothing is loaded.
         */
        public void bindData() {
            String url = null;
            if (entry instanceof Event) {
                url = ((Event) entry).CoverUrl;
                mTextView.setText(((Event) entry).DeviceName);
            } else if (entry instanceof Chat) {
                url = ((Chat) entry).FileUrl;
                mTextView.setText(((Chat) entry).Title);
            }else if(entry instanceof Like) {
                url = ((Like) entry).AudioUrl;
                mTextView.setText(((Like) entry).Title);
            }

            if (!TextUtils.isEmpty(url)) {
                // The URL is signed through TransferMgr before it is loaded.
                url = TransferMgr.signUrl(url);
                // Resized to width x height and center-cropped so the image fills the page.
                Picasso.with(context).load(url).resize(width, height).centerCrop().into(mImageView, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {

                    }
                });
                // The holder is set as the view's tag only when an image load was started.
                mItemView.setTag(this);
            }
        }
    }
}
