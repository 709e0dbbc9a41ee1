/*
 * Binds one Chat to a square timeline tile. It shows a theme image or a generated face, the name,
 * time, duration, description, distance, viewer count, price and group count, plus an action
 * badge. The badge's label, colours and tap behaviour depend on the stream URL suffix and on
 * whether the chat belongs to the current account. The constructor looks up every view once;
 * bindData fills them and rewires listeners on each (re)bind; setTileWidth sizes the theme area
 * square. Click listeners read the chat field when tapped, so they act on whichever chat was bound
 * last.
 */
package com.garmeren.android.view.timeline;

import android.os.Build;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.ApplicationContext;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.BroadcastFixer;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class ChatRedHolder extends BaseViewHolder<Chat> {
    private static final String TAG = "ChatFullHolder";

    /**
     * Last chat passed to bindData. bindData may rewrite its PageUrl in place, and the fix
     * callbacks write a new PageUrl into it, so those changes live on the shared Chat object
     * rather than only in this holder.
     */
    public Chat chat;

    public View themeLayout;
    public View actionLayout;
    private View moreView;
    public ImageView headIconView;
    public TextView nameView;
    public TextView timeView;
    public TextView durationView;
    public TextView actionView;
    public ImageView themeView;
    public TextView descriptionView;
    public TextView distanceView;
    public TextView viewerView;

    public ImageView distanceIcon;
    public ImageView viewerIcon;

    /**
     * Stays 0 until setTileWidth is called; while it is not positive, bindData falls back to the
     * theme view's own layout width and height for image resizing.
     */
    private int tileWidth;
    private TextView priceAmountView;
    private ImageView priceIconView;
    private View groupLayout;
    private TextView groupItemCountView;

    public ChatRedHolder(View itemView) {
        super(itemView);
        themeLayout = itemView.findViewById(R.id.theme_layout);
        actionLayout = itemView.findViewById(R.id.action_layout);
        moreView = itemView.findViewById(R.id.more_view);
        headIconView = (ImageView) itemView.findViewById(R.id.head_icon_view);
        nameView = (TextView) itemView.findViewById(R.id.user_name_view);
        timeView = (TextView) itemView.findViewById(R.id.time_view);
        durationView = (TextView) itemView.findViewById(R.id.duration_time_view);
        actionView = (TextView) itemView.findViewById(R.id.action_text_view);
        themeView = (ImageView) itemView.findViewById(R.id.theme_image_view);
        descriptionView = (TextView) itemView.findViewById(R.id.description_view);
        // Needed so clickable link spans that may be in the title or message react to taps instead
        // of being plain text.
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        distanceView = (TextView) itemView.findViewById(R.id.location_distance_view);
        viewerView = (TextView) itemView.findViewById(R.id.viewer_count_view);

        distanceIcon = (ImageView) itemView.findViewById(R.id.location_distance_icon);
        viewerIcon = (ImageView) itemView.findViewById(R.id.viewer_count_icon);
        priceAmountView = (TextView) itemView.findViewById(R.id.price_amount_view);
        priceIconView = (ImageView)itemView.findViewById(R.id.price_icon_view);
        groupLayout = itemView.findViewById(R.id.group_layout);
        groupItemCountView = (TextView)itemView.findViewById(R.id.group_item_count_view);
        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads chat at click time, so the item opened is the one most recently bound,
                // together with the inherited channel.
                ItemActivity.goActivity(moreView.getContext(), channel.ID, chat.ID);
            }
        });
    }

    @Override
    public void bindData(Chat chat) {
        this.chat = chat;
        // A "-.m3u8" URL untouched for more than FIVE_MINUTES is rewritten to "-event.m3u8", which
        // sends it to the event branch below. replaceAll takes a regular expression, so each "-"
        // plus any character plus "m3u8" in the URL is replaced. Example: "x-.m3u8" modified six
        // minutes ago becomes "x-event.m3u8". The next bind no longer matches the suffix.
        if (!TextUtils.isEmpty(this.chat.PageUrl) && this.chat.PageUrl.endsWith("-.m3u8")) {
            if (System.currentTimeMillis() - this.chat.ModifyTime > Constant.FIVE_MINUTES) {
                this.chat.PageUrl = this.chat.PageUrl.replaceAll("-.m3u8", "-event.m3u8");
            }
        }
        String name = Util.getShortName(this.chat.m_FirstName, this.chat.m_LastName);
        // The uploaded image is used only when FileUrl contains "sc" followed by the chat ID (ID
        // 42 needs "sc42"); otherwise a generated face is drawn from the account id and short
        // name.
        if (this.chat.FileUrl != null && this.chat.FileUrl.length() > 0 && this.chat.FileUrl.contains("sc" + this.chat.ID)) {
            String imageUrl = TransferMgr.signUrl(this.chat.FileUrl);
            int w, h;
            // With a tile width set, both sides use it, giving a square request; otherwise the
            // theme view's layout params supply width and height before Util.resize adjusts them.
            w = tileWidth <= 0 ? themeView.getLayoutParams().width : tileWidth;
            h = tileWidth <= 0 ? themeView.getLayoutParams().height : tileWidth;
            int[] size = Util.resize(w, h);
            Picasso.with(themeView.getContext()).load(imageUrl).resize(size[0], size[1]).centerCrop().into(themeView);
        } else {
            // AccountID goes through Math.abs here and in every ownership check, so a negative id
            // and its positive value share the same face, colour and owner match.
            FaceLoader.load(themeView.getContext(), Math.abs(this.chat.AccountID), name, Util.getBackgroundColor(Math.abs(this.chat.AccountID)), themeView.getLayoutParams().width, themeView);
        }

        // Some layouts have no head icon, time or action view, so those views are null-checked
        // before use.
        if (headIconView != null) {
            FaceLoader.load(headIconView.getContext(), Math.abs(this.chat.AccountID), name, Util.getBackgroundColor(Math.abs(this.chat.AccountID)), headIconView.getLayoutParams().width, headIconView);
        }

        this.nameView.setText(this.chat.getAccountName());

        if (timeView != null) {
            timeView.setText("(" + DateUtil.getDateTimeAgo(timeView.getContext(), this.chat.ModifyTime) + timeView.getContext().getResources().getString(R.string.ago) +")");
        }


        // Action badge states: "-vod.m3u8" is replay (owner may continue broadcasting);
        // "-event.m3u8" is fixable for the owner and replay for others; any other non-empty URL is
        // live unless the viewer owns it or a cached file exists, in which case it is fixable.
        // Each branch sets label, viewer colours, background and listener. Passive branches set a
        // null listener to drop one left from an earlier binding.
        if (!TextUtils.isEmpty(this.chat.PageUrl)) {
            if (this.actionView != null) {
                if (this.chat.PageUrl.endsWith("-vod.m3u8")) {
                    if (Math.abs(this.chat.AccountID) == AppConfiguration.get().ACCOUNT_ID) {
                        //回放中,且是自己的
                        this.actionView.setText(ApplicationContext.getApplication().getString(R.string.continue_broadcast));
                        viewerView.setTextColor(mActivity.getResources().getColor(R.color.pink_2_blue));
                        viewerIcon.setColorFilter(mActivity.getResources().getColor(R.color.pink_2_blue));
                        actionLayout.setBackgroundResource(R.drawable.rounder_dark_pink);

                        actionView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The recorder is told to record audio only when the chat carries
                                // the "audio" extra info; otherwise it gets 0.
                                int audioOnly = 0;
                                if (ChatRedHolder.this.chat.hasExtraInfo("audio")) {
                                    audioOnly = 1;
                                } else {
                                    audioOnly = 0;
                                }
                                // From API 23 the record permission is requested at runtime; the
                                // recorder opens on this tap only if requestRecordPermission
                                // returns true. Older versions open it directly.
                                if (android.os.Build.VERSION.SDK_INT >= 23) {
                                    if (SystemUtil.requestRecordPermission(mActivity)) {
                                        HLSRecorderActivity.goActivity(mActivity, ChatRedHolder.this.chat.getFollowingId(), null,
                                                audioOnly, ChatRedHolder.this.chat.getId());
                                    }
                                } else {
                                    HLSRecorderActivity.goActivity(mActivity, ChatRedHolder.this.chat.getFollowingId(), null,
                                            audioOnly, ChatRedHolder.this.chat.getId());
                                }
                            }
                        });

                    } else {
                        //回放中,但不是自己的
                        this.actionView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_replay));
                        viewerView.setTextColor(mActivity.getResources().getColor(R.color.dark_blue_f5));
                        viewerIcon.setColorFilter(mActivity.getResources().getColor(R.color.dark_blue_f5));
                        actionLayout.setBackgroundResource(R.drawable.rounder_dark_blue_f5);
                        this.actionView.setOnClickListener(null);
                    }
                } else if (this.chat.PageUrl.endsWith("-event.m3u8")) {
                    //修复状态本来就是自己的
                    if (Math.abs(this.chat.AccountID) == AppConfiguration.get().ACCOUNT_ID) {
                        this.actionView.setText(ApplicationContext.getApplication().getString(R.string.fix));
                        viewerView.setTextColor(mActivity.getResources().getColor(R.color.green_2_blue));
                        viewerIcon.setColorFilter(mActivity.getResources().getColor(R.color.green_2_blue));
                        actionLayout.setBackgroundResource(R.drawable.rounder_dark_green);
                        this.actionView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Runs the fixer for the bound chat; when ret equals 1 the
                                // callback copies the returned PageUrl onto it. The badge itself
                                // is not redrawn here, so its new state appears on the next bind.
                                new BroadcastFixer(actionView.getContext(), ChatRedHolder.this.chat, new ChatCallback() {
                                    @Override
                                    public void callback(Chat chat, List<Comment> comments) {
                                        if (ret == 1) {
                                            ChatRedHolder.this.chat.PageUrl = chat.PageUrl;
                                        }
                                    }
                                }).executeFix();
                            }
                        });
                    } else {
                        this.actionView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_replay));
                        viewerView.setTextColor(mActivity.getResources().getColor(R.color.dark_blue_f5));
                        viewerIcon.setColorFilter(mActivity.getResources().getColor(R.color.dark_blue_f5));
                        actionLayout.setBackgroundResource(R.drawable.rounder_dark_blue_f5);
                        this.actionView.setOnClickListener(null);
                    }
                } else {
                    // The cache file is named by the chat id alone, inside the "cache" directory.
                    File localVodFile = new File(FileUtil.getDirectory("cache"), this.chat.getId().toString());
                    // Example: another user's chat with no cached file shows as live with no tap
                    // action; the user's own chat, or any chat with a cached file, shows the fix
                    // action.
                    if (Math.abs(this.chat.getAccountId()) != AppConfiguration.get().ACCOUNT_ID && !localVodFile.exists()) {
                        //直播中
                        this.actionView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_living));
                        viewerView.setTextColor(mActivity.getResources().getColor(R.color.pink_2_red));
                        viewerIcon.setColorFilter(mActivity.getResources().getColor(R.color.pink_2_red));
                        actionLayout.setBackgroundResource(R.drawable.rounder_dark_red);
                        this.actionView.setOnClickListener(null);
                    } else {
                        this.actionView.setText(ApplicationContext.getApplication().getString(R.string.fix));
                        viewerView.setTextColor(mActivity.getResources().getColor(R.color.green_2_blue));
                        viewerIcon.setColorFilter(mActivity.getResources().getColor(R.color.green_2_blue));
                        actionLayout.setBackgroundResource(R.drawable.rounder_dark_green);
                        this.actionView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new BroadcastFixer(actionView.getContext(), ChatRedHolder.this.chat, new ChatCallback() {
                                    @Override
                                    public void callback(Chat chat, List<Comment> comments) {
                                        if (ret == 1) {
                                            ChatRedHolder.this.chat.PageUrl = chat.PageUrl;
                                        }
                                    }
                                }).executeFix();
                            }
                        });
                    }
                }

                // Made visible in every URL branch because an empty URL on an earlier binding
                // hides it.
                this.actionView.setVisibility(View.VISIBLE);
            }
        } else {
            if (this.actionView != null)
                this.actionView.setVisibility(View.GONE);
        }

        // The shown duration is computed from PhotoID multiplied by 10 before formatting.
        this.durationView.setText(DateUtil.getDurationTime(this.chat.PhotoID * 10));
        // Cleared first because the description is built with append, and a recycled holder would
        // otherwise keep the previous text. The space is added only after a title, since the text
        // is empty until then. Example: title "Hi", message "all" gives "Hi all"; no title gives
        // "all"; a title with no message leaves a trailing space.
        this.descriptionView.setText("");
        if (!TextUtils.isEmpty(this.chat.Title)) {
            this.descriptionView.append(Util.getColorSpan(itemView.getResources(), this.chat.Title, R.color.fore));
        }
        if (!TextUtils.isEmpty(descriptionView.getText())) {
            this.descriptionView.append(" ");
        }
        if (!TextUtils.isEmpty(this.chat.Message)) {
            this.descriptionView.append(Util.getColorSpan(itemView.getResources(), this.chat.Message, R.color.foreLight));
        }

        if (Util.validateLocation(this.chat.Lat, this.chat.Log)) {
            // Distance is measured from the location saved in AppConfiguration, not from a fresh
            // fix.
            Double d = Util.distance(AppConfiguration.get().lat, AppConfiguration.get().lng,
                    this.chat.Lat, this.chat.Log);
            this.distanceView.setText(Util.convertDistance(distanceView.getContext(), d));
            this.distanceView.setVisibility(View.VISIBLE);
            distanceIcon.setVisibility(View.VISIBLE);
        } else {
            // Without a valid location the text view still shows a placeholder string, and only
            // the distance icon is hidden.
            this.distanceView.setText(R.string.unknow_planet);
            this.distanceView.setVisibility(View.VISIBLE);
            distanceIcon.setVisibility(View.GONE);
        }

        // Concatenating "" makes this the CharSequence overload; setText with a bare int would be
        // treated as a string resource id.
        this.viewerView.setText(this.chat.ViewerCount + "");

        if (priceAmountView != null && priceIconView != null) {
            // The price and its icon appear only for a positive CashPoints, shown as the price
            // label, a colon and the amount; zero or negative hides both.
            if (this.chat.CashPoints > 0) {
                priceAmountView.setVisibility(View.VISIBLE);
                priceIconView.setVisibility(View.VISIBLE);
                priceAmountView.setText(itemView.getContext().getResources().getString(R.string.price) + ":" + this.chat.CashPoints);
            } else {
                priceAmountView.setVisibility(View.GONE);
                priceIconView.setVisibility(View.GONE);
            }
        }

        // In select mode a tap posts the chat on the event bus and finishes the activity,
        // returning it to the caller; otherwise the item view gets the base holder's multi-click
        // handling, which the click overrides at the end pair with.
        if (isSelectFunction()) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getBus().post(new SelectItemEvent(ChatRedHolder.this.chat));
                    mActivity.finish();
                }
            });
        } else
            setOnMultiClick(itemView);

        if (headIconView != null) {
            headIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Tapping the user's own avatar does nothing; any other account opens that
                    // profile.
                    if (Math.abs(ChatRedHolder.this.chat.AccountID) != AppConfiguration.get().ACCOUNT_ID) {
                        ActivityHelper.goProfile(view.getContext(), Math.abs(ChatRedHolder.this.chat.AccountID));
                    }
                }
            });
        }

        // The group badge needs at least two related items; a null list or a single item hides it.
        if (this.chat.relationItems != null && this.chat.relationItems.size() > 1) {
            groupLayout.setVisibility(View.VISIBLE);
            groupItemCountView.setText("" + this.chat.relationItems.size());
        } else {
            groupLayout.setVisibility(View.GONE);
        }

        // File chats hide the whole action layout after it has been set up above. Other chats show
        // it again, so a recycled holder does not keep it hidden.
        if (this.chat.hasExtraInfo("file")) {
            actionLayout.setVisibility(View.GONE);
        } else {
            actionLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setTileWidth(int w) {
        // Call before bindData for the width to affect image resizing, since bindData reads
        // tileWidth. The image and its container get the same square size.
        this.tileWidth = w;
        themeView.getLayoutParams().width = tileWidth;
        themeView.getLayoutParams().height = tileWidth;
        themeLayout.getLayoutParams().width = tileWidth;
        themeLayout.getLayoutParams().height = tileWidth;
    }

    @Override
    public void onSingleClicked() {
        // Opens the bound chat through the base holder's forChat.
        forChat(chat);
    }

    @Override
    public void onDoubleClicked() {
        // A double tap opens the chat list instead of the single chat.
        forChatList();
    }

}
