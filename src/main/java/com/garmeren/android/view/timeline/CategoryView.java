/*
 * Shows a strip or grid of Entry items, which are either Event or Chat objects, inside a
 * RecyclerView, with a numeric style code choosing the card layout, the layout manager and each
 * card's size. getContentView builds the view and its adapter once; setData then replaces the
 * shared items list, and each holder binds an item by type, some binds fetching more data through
 * the proxies and updating views on the UI thread. setStyle must run before the first
 * getContentView, since the layout manager is chosen there, while setCount, setHOrientation,
 * setData and setTransparent touch views that only exist afterwards. Taps route to a profile,
 * browser, item, bot chat room or the AddEventActionOnClick callback.
 */
package com.garmeren.android.view.timeline;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.fragments.helper.DateHelper;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.KMenuView;
import com.garmeren.module.cupid.util.DataUtils;
import com.garmeren.module.eos.activity.ChainChatRoomActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class CategoryView extends KMenuView {
    /**
     * Style codes compared against the value passed to setStyle; they pick the card layout in
     * onCreateViewHolder, the layout manager in getContentView and the widths in adjustPaddingLeft
     * and the holder constructor.
     */
    private static final int STYLE_DEFAULT = 0;
    private static final int STYLE_SQUARE = 1;
    private static final int STYLE_CIRCLE = 2;
    private static final int STYLE_SLIM = 3;
    private static final int STYLE_ORDER = 4;
    private static final int STYLE_CARD = 5;
    private static final int STYLE_BUTTON = 9;
    private static final int STYLE_BOTTOM = 26;
    private static final int STYLE_ROUNDER = 10;

    private static final int STYLE_KOBI = 11;

    /**
     * Menu style codes read only by setCount, where they decide orientation and span count once
     * count exceeds 1.
     */
    private static final int KMENU_MENU_STYLE_DEFAULT = 0;
    private static final int KMENU_MENU_STYLE_MORE = 1;
    private static final int KMENU_MENU_STYLE_FIXED = 2;
    private static final int KMENU_MENU_STYLE_DOUBLEROW = 3;

    private int style = STYLE_DEFAULT;
    private int kmenuMStyle = KMENU_MENU_STYLE_DEFAULT;

    private TextView titleView;
    private View unmissableView;
    private View titleLayout;
    private View separetorLineView;

    /**
     * Span count for grid styles on phones and the divisor for STYLE_BUTTON and STYLE_ORDER card
     * widths in the holder, so a value of 0 would make those width divisions throw
     * ArithmeticException.
     */
    private int count = 1;

    private RecyclerView listView;
    /**
     * The adapter reads this list directly, and setData clears and refills it in place, so the
     * adapter's reference stays valid across updates.
     */
    List<Entry> items = new ArrayList<Entry>();

    /**
     * Called only by chatClickEvent when a bound Event has StartUp 10000, so it must be set with
     * setOnClick before such an item can be tapped.
     */
    AddEventActionOnClick onClick;

    public interface AddEventActionOnClick {
        void addActionOnClick(int actionId);
    }

    public void setOnClick(AddEventActionOnClick onClick) {
        this.onClick = onClick;
    }

    /**
     * Held by the outer view rather than each holder, so every holder's profile lookup writes the
     * same field and every click listener reads it.
     */
    private Event mProfile;

    @Override
    public void setStyle(int style) {
        this.style = style;
    }

    @Override
    public void setKmenuMenuStyle(int KStyle) {
        this.kmenuMStyle = KStyle;
    }

    /**
     * Requires listView to exist, so this must follow getContentView; mLayoutManager is null for
     * styles that got a LinearLayoutManager, and then only the adapter refresh happens.
     */
    @Override
    public void setCount(int count) {
        this.count = count;
        boolean isPad = DataUtils.isPad(mActivity);
        if(mLayoutManager != null){
            // Pads always scroll horizontally regardless of count or menu style.
            if (isPad) {
                mLayoutManager.setOrientation(GridLayoutManager.HORIZONTAL);
            } else if (this.count > 1) {
                if (kmenuMStyle == KMENU_MENU_STYLE_DEFAULT) {
                    mLayoutManager.setOrientation(GridLayoutManager.HORIZONTAL);
                    mLayoutManager.setSpanCount(1);
                }else if(kmenuMStyle == KMENU_MENU_STYLE_MORE){
                //more
                }else if(kmenuMStyle == KMENU_MENU_STYLE_FIXED){
                    // This branch is reached only when isPad is false, so the span count equals
                    // count, giving a vertical grid with count columns.
                    mLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
                    mLayoutManager.setSpanCount((isPad)?1:count);
                }else if(kmenuMStyle == KMENU_MENU_STYLE_DOUBLEROW){
                    mLayoutManager.setOrientation(GridLayoutManager.HORIZONTAL);
                    mLayoutManager.setSpanCount(2);
                }
            } else {
                // A count of 1 or less keeps a single horizontal row.
                mLayoutManager.setOrientation(GridLayoutManager.HORIZONTAL);
            }
        }
        this.listView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Created only in getContentView for STYLE_BOTTOM, STYLE_SQUARE, STYLE_CIRCLE and STYLE_CARD;
     * for every other style it stays null.
     */
    GridLayoutManager mLayoutManager;
    /**
     * Switches the grid orientation and redraws; it needs both mLayoutManager and listView to have
     * been created by getContentView.
     */
    public void setHOrientation(boolean horizontal){
        if(horizontal){
            mLayoutManager.setOrientation(GridLayoutManager.HORIZONTAL);
        }else{
            mLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
        }
        this.listView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Needs contentView, so call it after getContentView; the separator is null for STYLE_BOTTOM,
     * hence the check.
     */
    public void setTransparent() {
        this.contentView.setBackgroundColor(Color.TRANSPARENT);

        if (this.separetorLineView != null) {
            this.separetorLineView.setVisibility(View.GONE);
        }
    }

    public CategoryView(Activity activity) {
        super(activity);
    }

    @Override
    public View getContentView() {
        if (contentView == null) {
            // STYLE_BOTTOM uses a bare RecyclerView with no title area, so titleView, titleLayout,
            // unmissableView and separetorLineView stay null for that style and later code must
            // check them.
            if(style == STYLE_BOTTOM){
                listView = new RecyclerView(mActivity);
                contentView = listView;
            } else {
                contentView = LayoutInflater.from(mActivity).inflate(R.layout.category_scroll_view, null, false);
                separetorLineView = contentView.findViewById(R.id.separetor_line);
                titleLayout = contentView.findViewById(R.id.layout_unmissable);
                // When the configured APP is "poollive" the title row starts visible even before a
                // title is set.
                if ("poollive".equals(AppConfiguration.get().APP)) {
                    titleLayout.setVisibility(View.VISIBLE);
                }
                titleView = (TextView) contentView.findViewById(R.id.category_tag_view);
                unmissableView = contentView.findViewById(R.id.iv_unmissable);
                listView = (RecyclerView) contentView.findViewById(R.id.line_view);

            }
            // STYLE_BUTTON fixes the row at 70dp; STYLE_SQUARE and STYLE_DEFAULT get a 5dp top
            // margin, which depends on the inflated parent giving the list LinearLayout params;
            // STYLE_ORDER wraps its content except under "poollive".
            if(style == STYLE_BUTTON){
                listView.getLayoutParams().height = Util.dip2px(listView.getContext(),70);
            }else if(style == STYLE_SQUARE || style == STYLE_DEFAULT){
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) listView.getLayoutParams();
                lp.topMargin = Util.dip2px(mActivity,5);
            }else if(style == STYLE_ORDER && !"poollive".equals(AppConfiguration.get().APP)){
                listView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            // Grid styles: on a pad a single horizontal row; on a phone count spans, horizontal
            // only when count is 1 or less and otherwise keeping GridLayoutManager's default
            // vertical orientation, so count 3 gives a vertical grid of three columns.
            if(style == STYLE_BOTTOM || style == STYLE_SQUARE || style == STYLE_CIRCLE || style == STYLE_CARD){
                boolean isPad = DataUtils.isPad(mActivity);
                if (isPad) {
                    mLayoutManager = new GridLayoutManager(mActivity,1);
                    mLayoutManager.setOrientation(GridLayoutManager.HORIZONTAL);
                } else {
                    mLayoutManager = new GridLayoutManager(mActivity,count);
                    if(count <= 1){
                        mLayoutManager.setOrientation(GridLayoutManager.HORIZONTAL);
                    }
                }
                listView.setLayoutManager(mLayoutManager);
            } else {
                // All other styles use a single horizontal LinearLayoutManager; the HORIZONTAL
                // constant is inherited by GridLayoutManager from LinearLayoutManager, so it is
                // the same value.
                LinearLayoutManager mLLLayoutManager = new LinearLayoutManager(mActivity);
                mLLLayoutManager.setOrientation(GridLayoutManager.HORIZONTAL);
                listView.setLayoutManager(mLLLayoutManager);
            }

            listView.setAdapter(new RecyclerView.Adapter<CategoryItemHolder>() {
                @Override
                public CategoryItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    // STYLE_DEFAULT, STYLE_CARD and any unlisted code fall back to the default
                    // card; under STYLE_ORDER, viewType 0 (an Event) gets the slim card and any
                    // other item the chat card, unless APP is "poollive".
                    int layoutId = R.layout.category_card_default;
                    if(style ==STYLE_CIRCLE){
                        layoutId = R.layout.category_card_circle;
                    }else if(STYLE_SLIM == style){
                        layoutId = "garrifm".equals(AppConfiguration.get().APP) ? R.layout.category_card_rectangle :R.layout.category_card_slim;
                    }else if(STYLE_SQUARE == style){
                        layoutId = R.layout.category_card_square;
                    }else if(STYLE_BUTTON == style){
                        layoutId = R.layout.category_card_button;
                    }else if(STYLE_BOTTOM == style){
                        layoutId = R.layout.category_card_bottom;
                    }else if(STYLE_ROUNDER == style){
                        layoutId = R.layout.category_card_rounder;
                    }else if(STYLE_KOBI == style){
                        layoutId = R.layout.category_card_kobi;
                    }else if(STYLE_ORDER == style){
                        layoutId =  "poollive".equals(AppConfiguration.get().APP) ? R.layout.category_card_vs :viewType == 0 ? R.layout.category_card_slim : R.layout.category_card_chat_4;
                    }
                    View view = LayoutInflater.from(mActivity).inflate(layoutId,
                            parent, false);
                    return new CategoryItemHolder(view)   {
                    };
                }

                @Override
                public void onBindViewHolder(CategoryItemHolder holder, int position) {
                    // Under "poollive" every item is cast to Chat, so an Event in the list would
                    // throw ClassCastException here; a null entry is skipped and leaves the
                    // recycled card's old content.
                    if ("poollive".equals(AppConfiguration.get().APP)) {
                        Chat chat = (Chat) items.get(position);
                        if (chat == null) {
                            return;
                        }
                        holder.bindData1((Chat) items.get(position));
                    } else {
                        if (items.get(position) instanceof Event) {
                            holder.bindData((Event) items.get(position));
                        } else if (items.get(position) instanceof Chat) {
                            Chat chat = (Chat) items.get(position);
                            // Chats marked with the "onChain" extra and an ID of 0 or less are
                            // bound through a profile lookup in bindData3; every other chat binds
                            // from its own fields.
                            if (chat.hasExtraInfo("onChain") && chat.ID<=0) {
                                holder.bindData3(chat);
                            } else {
                                holder.bindData2((Chat) items.get(position));
                            }
                        }
                    }
                }

                @Override
                public int getItemViewType(int position) {
                    // Event items report type 0 and everything else 1; onCreateViewHolder uses
                    // this only for STYLE_ORDER.
                    if(items.get(position) instanceof  Event){
                        return 0;
                    }else{
                        return  1;
                    }
                }

                @Override
                public int getItemCount() {
                    // STYLE_ORDER under "poollive" shows at most two items, matching the
                    // half-screen card width set in the holder: with 5 items the count is 2, with
                    // 1 item it is 1.
                    if(style == STYLE_ORDER && "poollive".equals(AppConfiguration.get().APP)){
                        return items.size() <= 2 ? items.size() : 2;
                    }
                    return items.size();
                }
            });
        }

        return contentView;
    }

    @Override
    public void setData(List<Entry> data) {
        // An empty list skips the padding recalculation, so the previous left padding stays in
        // place.
        if (data.size() > 0) {
            adjustPaddingLeft(data.size());
        }

        items.clear();
        items.addAll(data);
        this.listView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void setTitle(String title) {
        // An empty title, or a layout without a title view as in STYLE_BOTTOM, hides the title;
        // the inner check prevents a NullPointerException for STYLE_BOTTOM.
        if (TextUtils.isEmpty(title) || this.titleView == null) {
            if (this.titleView != null) {
                this.titleView.setVisibility(View.GONE);
                this.unmissableView.setVisibility(View.GONE);
            }
        } else {
            try {
                // The title arrives URL-encoded: "Top%20Picks" or "Top+Picks" both decode to "Top
                // Picks".
                String decode = URLDecoder.decode(title, "utf-8");
                this.titleView.setText(decode);
                this.titleView.setVisibility(View.VISIBLE);
                this.titleLayout.setVisibility(View.VISIBLE);

                if ("poollive".equals(AppConfiguration.get().APP)) {
                    this.unmissableView.setVisibility(View.VISIBLE);
                } else {
                    this.unmissableView.setVisibility(View.GONE);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();

                titleView.setVisibility(View.GONE);
                this.unmissableView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void redraw() {
        if (this.items != null && this.items.size() > 0) {
            adjustPaddingLeft(this.items.size());
        }
    }

    // Centers the items horizontally when they all fit on the screen.
    private void adjustPaddingLeft(int size) {
        // Item widths below are in pixels and are compared against this screen width.
        int width = SystemUtil.getScreenWidth(mActivity);

        int margin = Util.dip2px(mActivity, 10);

        int itemWidth;
        // Estimated card width per style; STYLE_BUTTON and STYLE_ORDER divide the screen evenly by
        // the item count, the others use a fixed dp size or the category_tile_width dimension plus
        // the margin.
        if(style == STYLE_CIRCLE){
            itemWidth = SystemUtil.getScreenWidth(mActivity) /5;
        }else if(style == STYLE_BUTTON){
            itemWidth = SystemUtil.getScreenWidth(mActivity) / size;
        } else if(style == STYLE_SLIM){
            itemWidth = Util.dip2px(mActivity,70) + margin;
        } else if(style == STYLE_SQUARE || style == STYLE_KOBI){
            itemWidth = Util.dip2px(mActivity,100) + margin;
        }else if(style == STYLE_ORDER){
            itemWidth = SystemUtil.getScreenWidth(mActivity) / size ;
        }else if(style == STYLE_ROUNDER){
            itemWidth = mActivity.getResources().getDimensionPixelSize(R.dimen.category_tile_width) + margin;
        }else{
            itemWidth = mActivity.getResources().getDimensionPixelSize(R.dimen.category_tile_width) + margin;
        }

        // Example: width 1080, itemWidth 200, margin 30, 3 items; 1080 > 630, so padding = (1080 -
        // 600 + 30) / 2 = 255. For STYLE_BUTTON with 4 items, itemWidth is 270 and 1080 is not
        // greater than 1080 + 30, so the margin branch runs.
        if (width > (size * itemWidth + margin)) {
            int padding = (width - size * itemWidth + margin) / 2;
            // STYLE_ORDER is never padded, because its cards are already sized to fill the screen
            // width.
            if(this.style == STYLE_ORDER){
                listView.setPadding(0, 0, 0, 0);
            } else {
                listView.setPadding(padding, 0, 0, 0);
            }
        } else {
            if (this.style == STYLE_ORDER) {
                listView.setPadding(0, 0, 0, 0);
            } else {
                listView.setPadding(margin, 0, 0, 0);
            }
        }
    }

    private class CategoryItemHolder extends RecyclerView.ViewHolder {
        private ImageView iv;
        private ImageView hv;
        private TextView tv;
        private TextView btn;
        private TextView mv1;
        private TextView mv2;
        private CardView cardView;

        private Chat nChat;

        private Chat mChat;

        private Event mEvent;

        /**
         * Each findViewById can return null when the inflated card layout lacks that id, which is
         * why btn, hv, mv1 and mv2 are checked before use further down.
         */
        CategoryItemHolder(View itemView) {
            super(itemView);
            hv = (ImageView) itemView.findViewById(R.id.user_icon_view);
            iv = (ImageView) itemView.findViewById(R.id.image_view);
            mv1 = (TextView)itemView.findViewById(R.id.more1_view);
            mv2 = (TextView)itemView.findViewById(R.id.more2_view);
            tv = (TextView) itemView.findViewById(R.id.text_view);
            btn = (TextView) itemView.findViewById(R.id.btn_state_vs);
            cardView = (CardView) itemView.findViewById(R.id.card);
            // Only the default and circle cards recolor their label with the fore color.
            if( style == STYLE_DEFAULT || style == STYLE_CIRCLE){
                tv.setTextColor(mActivity.getResources().getColor(R.color.fore));
            }

            // If a profile is cached in mProfile or the bound chat carries "onChain", opens that
            // profile, fetching it first when needed; otherwise opens the event's Address in the
            // browser when it is a valid URL, or the event page.
            View.OnClickListener myOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mProfile != null || (mChat!= null && mChat.hasExtraInfo("onChain"))) {
                        if (mProfile != null) {
                            ActivityHelper.goEvent(mActivity, mProfile);
                        } else {
                            UserProxy.getInstance().getProfile(mChat.getAccountId(), new EventCallback() {
                                @Override
                                public void callback(final Event event) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Navigation happens only when the callback's ret is 1
                                            // and an event came back; the result is cached in the
                                            // shared mProfile for later taps.
                                            if (ret == 1 && event != null) {
                                                mProfile = event;
                                                ActivityHelper.goEvent(mActivity, mProfile);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    } else {
                        if(mEvent.Address != null && Util.validateUrl(mEvent.Address)){
                            BrowserActivity.goActivity(mActivity, mEvent.DeviceName, mEvent.Address);
                        }else {
                            ActivityHelper.goEvent(mActivity, mEvent);
                        }
                    }

                }
            };

            // Checks targets in a fixed order: on-chain chat profile, then the chat fetched in
            // bindData1, then the bound chat, then the bound event.
            View.OnClickListener chatClickEvent = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mChat != null && mChat.hasExtraInfo("onChain")) {
                        UserProxy.getInstance().getProfile(mChat.getAccountId(), new EventCallback() {
                            @Override
                            public void callback(final Event event) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (ret == 1 && event != null) {
                                            mProfile = event;
                                            ActivityHelper.goEvent(mActivity, event);
                                        }
                                    }
                                });
                            }
                        });

                    } else if (nChat != null) {
                        // The fetched chat supplies the following id and its own ID, while the
                        // last argument is still the bound chat's ID.
                        ItemActivity.goActivity(mActivity, nChat.getFollowingId(), nChat.ID, mChat.ID);
                    } else if (mChat != null) {
                        ItemActivity.goActivity(mActivity, mChat.getFollowingId(), mChat.ID, mChat.ID);
                    } else if (mEvent != null) {
                        if (Util.validateUrl(mEvent.Address)) {
                            BrowserActivity.goActivity(mActivity, mEvent.DeviceName, mEvent.Address);
                        } else if (mEvent.StartUp == 10000) {
                            onClick.addActionOnClick(10000);
                        } else if (mEvent.hasTransferInfo("botID") && (!TextUtils.isEmpty(AppConfiguration.get().profileBotId) || mEvent.hasTransferInfo("onChain"))) {
                            ChainChatRoomActivity.goBotChatRoom(mActivity, 4, TextUtils.isEmpty(AppConfiguration.get().profileBotId) ? mEvent.getTransferInfo("onChain") : AppConfiguration.get().profileBotId, mEvent.getTransferInfo("botID"), mEvent.getAccountId() + "", mEvent.DeviceName);
                        } else {
                            ActivityHelper.goEvent(mActivity, mEvent);
                        }
                    }
                }
            };



            // Order cards react to taps on the whole card and on the state button, when the layout
            // has one; other styles attach a listener to the image and the label only.
            if (STYLE_ORDER == style) {
                itemView.setOnClickListener(chatClickEvent);
                if (btn != null) {
                    btn.setOnClickListener(chatClickEvent);
                }
            } else {
                if(mEvent != null) {
                    iv.setOnClickListener(myOnClickListener);
                    tv.setOnClickListener(myOnClickListener);
                }else{
                    iv.setOnClickListener(chatClickEvent);
                    tv.setOnClickListener(chatClickEvent);
                }
            }

            if (style == STYLE_CIRCLE) {
                // Matches adjustPaddingLeft's one-fifth width: on a 1080px screen with 10dp at
                // 30px, each card and its label are 216 - 30 = 186px wide.
                int width = SystemUtil.getScreenWidth(mActivity) / 5 - Util.dip2px(mActivity, 10);
                this.itemView.getLayoutParams().width = width;
                tv.getLayoutParams().width = width;
            } else if (style == STYLE_BUTTON) {
                // Example: 1080px screen, count 4, 10dp at 30px gives 270 - 30 = 240px per button.
                int width = SystemUtil.getScreenWidth(mActivity) / count - Util.dip2px(mActivity, 10);
                this.itemView.getLayoutParams().width = width;
            } else if (style == STYLE_ORDER) {
                if ("poollive".equals(AppConfiguration.get().APP)) {
                    // Half the screen per card, so the two items allowed by getItemCount fill one
                    // row.
                    int width = SystemUtil.getScreenWidth(mActivity) / 2
                            - Util.dip2px(mActivity, 0);
                    itemView.getLayoutParams().width = width;
                } else {
                    if(hv != null) {
                        // Cards with a user icon are square: 1080px, count 3 and 5dp at 15px give
                        // 345 x 345.
                        int width = SystemUtil.getScreenWidth(mActivity) / count - Util.dip2px(mActivity, 5);
                        itemView.getLayoutParams().width = width;
                        itemView.getLayoutParams().height = width;
                        iv.getLayoutParams().width = width;
                        iv.getLayoutParams().height = width;
                    }else{
                        // Cards without a user icon are 3:4 portrait: a width of 345 gives a
                        // height of 345 * 4 / 3 = 460.
                        int width = SystemUtil.getScreenWidth(mActivity) / count - Util.dip2px(mActivity, 5);
                        itemView.getLayoutParams().width = width;
                        int height = width * 4 / 3;
                        itemView.getLayoutParams().height = height;
                        iv.getLayoutParams().width = width;
                        iv.getLayoutParams().height = height;
                    }
                }
            }
        }

        public void bindData(final Event event) {
            mEvent = event;
            // Bottom cards are sized from the screen: landscape 1920x1080 gives 270 + 135 = 405
            // wide and 270 high; portrait 1080 wide gives 360 wide and 360 - 154 = 206 high.
            if(style == STYLE_BOTTOM){
                int height = SystemUtil.getScreenHeight(mActivity);
                int width = SystemUtil.getScreenWidth(mActivity);

                if(DataUtils.isPad(mActivity)){
                    if(width > height) {
                        itemView.getLayoutParams().width = (height / 4) + (height / 8);
                        itemView.getLayoutParams().height = (height / 4);
                    }else{
                        itemView.getLayoutParams().width = (width / 3);
                        itemView.getLayoutParams().height = (width / 3) - (width /7);
                    }
                }else{
                    if(width > height) {
                        itemView.getLayoutParams().width = (height / 4) + (height / 8);
                        itemView.getLayoutParams().height = (height / 4);
                    }else{
                        itemView.getLayoutParams().width = (width / 3);
                        itemView.getLayoutParams().height = (width / 3) - (width /7);
                    }
                }
            }
            String photoUrl;
            // The host photo is preferred and the cover image is the fallback.
            if (!TextUtils.isEmpty(mEvent.HostPhotoUrl)) {
                photoUrl = mEvent.HostPhotoUrl;
            } else {
                photoUrl = mEvent.CoverUrl;
            }

            // Kobi cards show the description and load the photo into the user icon, resized to
            // that view's layout size; an empty photo loads nothing there.
            if (style == STYLE_KOBI) {
                mv1.setText(mEvent.Description);
                mv2.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(photoUrl)) {
                    Picasso.with(mActivity).load(TransferMgr.signUrl(photoUrl))
                            .centerCrop().resize(hv.getLayoutParams().width, hv.getLayoutParams().height).into(hv);
                }
            }else if (!TextUtils.isEmpty(photoUrl)) {
                // The URL is signed through TransferMgr before Picasso loads it into the main
                // image.
                photoUrl = TransferMgr.signUrl(photoUrl);
                Picasso.with(mActivity).load(photoUrl).into(iv,
                        new Callback() {

                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError() {
                            }
                        });
            }else {
                // With no photo at all, FaceLoader draws an avatar from the account's short name
                // on a background color derived from the AccountID.
                FaceLoader.load(mActivity, mEvent.AccountID, Util.getShortName(mEvent.FirstName, mEvent.LastName),
                        Util.getBackgroundColor(mEvent.AccountID), iv.getLayoutParams().width, iv);
            }

            // User profiles are labelled by first name, other events by device name.
            if (mEvent.isUserProfile()) {
                tv.setText(mEvent.FirstName);
            } else {
                tv.setText(mEvent.DeviceName);
            }
        }

        public void bindData2(final Chat chat) {
            this.mChat = chat;
            // Picasso is asked to center-crop to the image view's layout size, so that size must
            // be a concrete pixel value from the card layout.
            if(!TextUtils.isEmpty(mChat.FileUrl)){
                Picasso.with(mActivity).load(TransferMgr.signUrl(mChat.FileUrl)).centerCrop()
                        .resize(iv.getLayoutParams().width, iv.getLayoutParams().height).into(iv);
            } else {
                // Holders are recycled, so a pending load is cancelled and the old image cleared;
                // otherwise a previous item's picture could appear or arrive late on this card.
                Picasso.with(mActivity).cancelRequest(iv);
                iv.setImageDrawable(null);
            }

            if (hv != null){
                FaceLoader.load(mActivity, mChat.AccountID, Util.getShortName(mChat.m_FirstName, mChat.m_LastName),
                        Util.getBackgroundColor(mChat.AccountID), hv.getLayoutParams().width, hv);
            }

            tv.setText(mChat.getAccountName());
            if (mv1 != null){
                mv1.setText(chat.Title);
            }

            if (mv2 != null) {
                // Distance is measured from the configured lat and lng to the chat's location; an
                // invalid location shows the unknow_planet string instead.
                if (Util.validateLocation(chat.Lat, chat.Log)) {
                    Double dist = Util.distance(AppConfiguration.get().lat, AppConfiguration.get().lng, chat.Lat, chat.Log);
                    mv2.setText(Util.convertDistance(mActivity, dist));
                } else {
                    mv2.setText(R.string.unknow_planet);
                }
            }
        }

        /**
         * Fetches the full chat by ReferenceID and, on the UI thread, fills the image, the state
         * button and the time label from it; the result is stored in nChat for the click handler.
         */
        public void bindData1(final Chat chat) {
            this.mChat = chat;
            ChatProxy.getInstance().getChat(chat.ReferenceID, new ChatCallback() {
                @Override
                public void callback(final Chat resultChat, final List<Comment> comments) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (resultChat != null) {
                                nChat = resultChat;
                                if (resultChat != null && resultChat.FileUrl != null && resultChat.FileUrl.length() > 0) {
                                    Picasso.with(mActivity).load(resultChat.FileUrl).into(iv);
                                }
                                if (resultChat.getExtraInfo("time") != null && System.currentTimeMillis() >= Long.parseLong(resultChat.getExtraInfo("time"))
                                        && resultChat.PageUrl.startsWith("rtmp://")) {
                                    btn.setText(R.string.lives);
                                    btn.setTextColor(Color.WHITE);
                                    btn.setBackgroundResource(R.drawable.rounder_light_red_1);
                                } else if (resultChat.PageUrl.endsWith(".m3u8")) {
                                    btn.setText(R.string.poollive_finished);
                                    btn.setTextColor(Color.WHITE);
                                    btn.setBackgroundResource(R.drawable.rounder_light_grey);
                                } else {
                                    // Otherwise two comment queries decide between ordered and
                                    // order: first this one, keyed on the following id with 1,
                                    // then, only if nothing matched, a second keyed on the chat id
                                    // with 6.
                                    CommentProxy.getInstance().getList(resultChat.getFollowingId(), resultChat.getFollowingId(), Integer.valueOf(1), null, true, null, null, new CommentListCallback() {
                                        @Override
                                        public void callback(List<Comment> response) {
                                            if (ret == 1) {
                                                boolean found = false;
                                                // A match is a comment of type 34 whose account id,
                                                // taken as an absolute value, equals the signed-in
                                                // ACCOUNT_ID.
                                                for(int i = 0; i < response.size(); ++i){
                                                    if(response.get(i).CommentType == 34 && Math.abs(response.get(i).getAccountId()) == AppConfiguration.get().ACCOUNT_ID){
                                                        // The flag is local to this lookup, so each
                                                        // card decides its own state.
                                                        found = true;
                                                        break;
                                                    }
                                                }
                                                // Copied into a final local so the Runnable below
                                                // can read it; the button is only touched on the UI
                                                // thread.
                                                final boolean yearOffer = found;
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if(yearOffer){
                                                            btn.setText(R.string.ordered);
                                                            btn.setTextColor(Color.WHITE);
                                                            btn.setBackgroundResource(R.drawable.rounder_light_grey);
                                                        }else {
                                                            // This second request starts from the UI thread, and
                                                            // its callback hops back to it again before changing
                                                            // the button.
                                                            CommentProxy.getInstance().getList(resultChat.getFollowingId(), resultChat.getId(), Integer.valueOf(6), null, true, null, null, new CommentListCallback() {
                                                                @Override
                                                                public void callback(final List<Comment> response) {
                                                                    if (ret == 1) {
                                                                        mActivity.runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                boolean offer = false;
                                                                                for(int i = 0; i < response.size(); ++i){
                                                                                    if(response.get(i).CommentType == 34 && Math.abs(response.get(i).getAccountId()) == AppConfiguration.get().ACCOUNT_ID){
                                                                                        offer = true;
                                                                                        break;
                                                                                    }
                                                                                }

                                                                                // A match shows the grey "ordered" state; no match
                                                                                // shows the red "order" prompt.
                                                                                if(offer){
                                                                                    btn.setText(R.string.ordered);
                                                                                    btn.setTextColor(Color.WHITE);
                                                                                    btn.setBackgroundResource(R.drawable.rounder_light_grey);
                                                                                }else {
                                                                                    btn.setText(R.string.order);
                                                                                    btn.setTextColor(Color.RED);
                                                                                    btn.setBackgroundResource(R.drawable.rounder_light_red);
                                                                                }
                                                                            }
                                                                        });
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }

                                // A non-empty "time" extra is formatted by DateHelper for the
                                // label; without it the label reads coming_soon.
                                if (resultChat.getExtraInfo("time") != null && resultChat.getExtraInfo("time").length() > 0) {
                                    DateHelper dateHelper = new DateHelper();
                                    tv.setText(dateHelper.dateFormat(resultChat.getExtraInfo("time"), mActivity));
                                } else if (tv != null) {
                                    tv.setText(R.string.coming_soon);
                                }
                            }
                        }
                    });
                }
            });
        }

        /**
         * Used for on-chain chats with no positive ID: the name and avatar come from the account's
         * profile, which is also copied into the chat's name fields and cached in the shared
         * mProfile for clicks.
         */
        public void bindData3(final Chat chat) {
            this.mChat = chat;
            UserProxy.getInstance().getProfile(mChat.getAccountId(), new EventCallback() {
                @Override
                public void callback(final Event event) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The card is updated only when ret is 1 and a profile came back;
                            // otherwise it keeps whatever it showed before.
                            if (ret == 1 && event != null) {
                                mProfile = event;
                                mChat.m_LastName = mProfile.LastName;
                                mChat.m_FirstName = mProfile.FirstName;
                                tv.setText(mProfile.FirstName);
                                FaceLoader.load(mActivity, event.AccountID, Util.getShortName(event.FirstName, event.LastName),
                                        Util.getBackgroundColor(event.AccountID), iv.getLayoutParams().width, iv);
                            }
                        }
                    });
                }
            });

        }
    }
}
