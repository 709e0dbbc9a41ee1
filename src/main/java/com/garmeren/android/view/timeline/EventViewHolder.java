/*
 * Renders one event tile in a timeline grid or list whose look depends on a style code passed at
 * construction. setTileWidth sizes the tile and icon for that style and stores the width, which
 * bindData uses as the icon size when the icon has no fixed size, so a nonzero fallback depends on
 * setTileWidth running first. bindData fills in the title, description and icon, and for some
 * events it fetches extra data or on-chain message counts asynchronously. Each holder registers on
 * the shared event bus when built and unregisters in onDestroy, and any NumberCountChangedEvent
 * reruns the count check. The count in newCount is saved to PersistStorage on tap, which clears
 * the new-message badge.
 */
package com.garmeren.android.view.timeline;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.NumberCountChangedEvent;
import com.garmeren.android.events.PoolliveEvent;
import com.garmeren.android.events.SelectStyleEvent;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.team.DeleteTeamEvent;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.List;

public class EventViewHolder extends BaseViewHolder<Event> {
    private TextView nameView;
    private ImageView iconView;
    /**
     * Last value passed to setTileWidth; 0 until then.
     */
    private int width;

    private Event event;

    private View maskView;
    private View seperatorView;
    private TextView moreView;
    /**
     * Selects the sizing branch in setTileWidth and the image source in bindData; style -1 also
     * tints the name background.
     */
    private int style;

    /**
     * -1 means there is no successful on-chain count; otherwise it holds the last fetched list
     * size, which is saved as the seen count on tap.
     */
    private int newCount = -1;

    private ImageView ivNewCount;
    private ImageView imgOK;

    public EventViewHolder(View itemView, int style) {
        super(itemView);
        this.style = style;
        // Registering here means bus events reach this holder until onDestroy unregisters it.
        EventBus.getBus().register(this);

        iconView = itemView.findViewById(R.id.icon);
        nameView = itemView.findViewById(R.id.text);
        maskView = itemView.findViewById(R.id.mask_view);
        seperatorView = itemView.findViewById(R.id.separator);
        moreView = itemView.findViewById(R.id.tv_more);
        ivNewCount = itemView.findViewById(R.id.iv_new_count);
        imgOK = itemView.findViewById(R.id.img_ok);

        View eventTitleHorizontalLayout = itemView.findViewById(R.id.event_title_horizontal_layout);
        // With homeStyle 302 the title layout gets wrap-content params, 20-pixel margins and a
        // white rounded background; every other home style only gets the back color as background.
        if (AppConfiguration.get().homeStyle == 302) {
            if (AppConfiguration.get().homeStyle == 302) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(20, 20, 20, 20);
                itemView.findViewById(R.id.event_title_horizontal_layout).setLayoutParams(layoutParams);
            }
            if (eventTitleHorizontalLayout != null) {
                eventTitleHorizontalLayout.setBackgroundResource(R.drawable.rounder_corners_rectangle_white);
            }
        } else {
            if (eventTitleHorizontalLayout != null) {
                eventTitleHorizontalLayout.setBackgroundResource(R.color.back);
            }
        }
    }

    @Override
    public void bindData(final Event data) {
        this.event = data;

        // An event with ID 0 is shown as the fixed new-friends entry with its own string and icon,
        // and none of the image or asynchronous logic runs; the click listener is still attached.
        if (event.ID == 0) {
            nameView.setText(nameView.getContext().getString(R.string.new_friends));
            iconView.setImageResource(R.mipmap.new_friends);
        } else {
            // A positive layout size wins; MATCH_PARENT or WRAP_CONTENT are negative, so after
            // setTileWidth(300) both w and h fall back to 300.
            int w = iconView.getLayoutParams().width > 0 ? iconView.getLayoutParams().width : width;
            int h = iconView.getLayoutParams().height > 0 ? iconView.getLayoutParams().height : width;
            String url = null;
            if (style == -1) {
                nameView.setBackgroundColor(Util.getBackgroundColor(event.ID));
            }

            // For these events the event referenced by OriginalID is fetched, and the result,
            // applied on the UI thread only when ret is 1 and an activity exists, decides whether
            // imgOK is shown.
            if (data.isMonster()) {
                EventProxy.getInstance().getEvent(data.OriginalID,true, new EventCallback() {
                    @Override
                    public void callback(final Event fullEvent) {
                        if (ret == 1 && mActivity != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updataforJfy(fullEvent,data);
                                }
                            });
                        }
                    }
                });
                if (imgOK != null) {
                    imgOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reads the event field when tapped, so it likes whichever event is
                            // currently bound.
                            likeIt(event);
                        }
                    });
                }

            }
            // Does nothing unless the event has StartUp 83 and an onChain transfer value.
            loadState();

            // When DeviceName is empty, the account name is shown instead.
            nameView.setText(TextUtils.isEmpty(event.DeviceName) ? event.getAccountName() : event.DeviceName);
            if (moreView != null && !"poollive".equals(AppConfiguration.get().APP)) {
                moreView.setText(event.Description);
            }
            if (event.isUserProfile()) {
                // Profile events draw a face keyed by the absolute AccountID, using the first
                // character of DeviceName followed by FirstName, or "A" when that text is empty.
                FaceLoader.load(iconView.getContext(), Math.abs(event.AccountID), TextUtils.isEmpty(event.DeviceName + event.FirstName) ? "A" : (event.DeviceName + event.FirstName).substring(0, 1), Util.getBackgroundColor(Math.abs(event.AccountID)), w, iconView);
                iconView.setVisibility(View.VISIBLE);
            } else {
                // Styles -1 and 0 use CoverUrl, styles 1, 2, 20 and -2 use HostPhotoUrl, and any
                // other style prefers CoverUrl and falls back to HostPhotoUrl when CoverUrl is
                // empty.
                if (style == -1 || style == 0) {
                    url = event.CoverUrl;
                } else if (style == 1 || style == 2 || style == 20 || style == -2) {
                    url = event.HostPhotoUrl;
                } else if (!TextUtils.isEmpty(event.CoverUrl)) {
                    url = event.CoverUrl;
                } else {
                    url = event.HostPhotoUrl;
                }
                if (!TextUtils.isEmpty(url)) {
                    Picasso.with(iconView.getContext()).load(TransferMgr.signUrl(url)).centerInside().resize(w, h).into(iconView);
                    iconView.setVisibility(View.VISIBLE);
                } else {
                    // Without a URL, a rounded image view gets a generated letter face on a random
                    // color; any other image view is hidden.
                    if (iconView instanceof RoundedImageView) {
                        iconView.setVisibility(View.VISIBLE);
                        String text = event.DeviceName + event.FirstName;
                        Bitmap bitmap = Util.drawDefaultFace(TextUtils.isEmpty(text) ? "A" : text.substring(0, 1), Util.getRandomColor());
                        iconView.setImageBitmap(bitmap);
                    } else {
                        iconView.setVisibility(View.GONE);
                    }
                }
            }
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving newCount under the same storage and key that loadState reads as oldCount
                // marks the current list as seen. The badge then stays hidden until the list grows
                // again.
                if (newCount != -1) {
                    PersistStorage storage = PersistStorage.getStorage(Util.md5("friend_incoming" + AppConfiguration.get().APP));
                    storage.putInt("new_user_count" + AppConfiguration.get().ACCOUNT_ID, newCount);
                    storage.commit();
                    ivNewCount.setVisibility(View.GONE);
                }
                // In the poollive app, this one event ID posts PoolliveEvent(1) instead of
                // navigating.
                if ("poollive".equals(AppConfiguration.get().APP) && event.ID == 1750259) {
                    EventBus.getBus().post(new PoolliveEvent(1));
                } else {
                    if (isSelectFunction()) {
                        // In select mode the event is posted back over the bus and the current
                        // activity is closed; otherwise the event is opened through
                        // ActivityHelper.
                        EventBus.getBus().post(new SelectStyleEvent(data));
                        mActivity.finish();
                    } else {
                        ActivityHelper.goEvent(mActivity, event);
                    }
                }
            }
        };
        itemView.setOnClickListener(clickListener);
    }

    // Shows the new-message indicator when the on-chain list has grown past the last seen count
    private void loadState() {
        if (event != null && event.StartUp == 83 && event.hasTransferInfo("onChain")) {
            // The private key is read from storage named by the md5 of "eos_keys_" plus APP,
            // defaulting to an empty string, and is passed to the chain request.
            PersistStorage keyStorage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
            String pvk = keyStorage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
            // The last seen count, default 0, is captured before the asynchronous call so the
            // callback compares against the value from request time.
            final int oldCount = PersistStorage.getStorage(Util.md5("friend_incoming" + AppConfiguration.get().APP))
                    .getInt("new_user_count" + AppConfiguration.get().ACCOUNT_ID, 0);
            ChainUtil.getList(AppConfiguration.get().ACCOUNT_ID, 0L, event.hasTransferInfo("botHost"), AppConfiguration.get().EOS_ACCOUNT_NAME, event.getId(), String.valueOf(event.getAccountId()), null, pvk, event.getTransferInfo("onChain"), event.StartUp, event.Radius, event.Rank,
                    event.hasTransferInfo("onChainStyle") ? event.getTransferInfo("onChainStyle") : "", true, "60", "0", 999, new ChainListCallback() {
                        @Override
                        public void callback(final boolean ret, final List<Chat> chats) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Example: with oldCount 3 and 5 chats the badge shows and
                                    // newCount becomes 5; after a tap stores 5, a later fetch of 5
                                    // hides it. On failure newCount becomes -1, so a tap leaves
                                    // the stored count alone.
                                    if (ret) {
                                        if (chats.size() <= 0 || chats.size() <= oldCount) {
                                            ivNewCount.setVisibility(View.GONE);
                                            newCount = chats.size();
                                        } else {
                                            ivNewCount.setVisibility(View.VISIBLE);
                                            newCount = chats.size();
                                        }
                                    } else {
                                        newCount = -1;
                                        ivNewCount.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    });
        }
    }

    /**
     * Every registered holder reruns its count check when any NumberCountChangedEvent is posted.
     */
    @Subscribe
    public void whenStateChanged(final NumberCountChangedEvent event) {
        loadState();
    }

    @Override
    public void setTileWidth(int width) {
        // The width is applied first and then overridden per style; integer division truncates, so
        // with width 100, style -1 gives 900 / 22 = 40.
        itemView.getLayoutParams().width = width;
        this.width = width;
        // Style -2 spans the parent. Style -1 uses 9:22, so 440 wide gives 180 high, and styles 1,
        // 17 and 15 are square, with style 1 on a random background and the others showing the
        // name.
        if (style == -2) {
            itemView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (style == -1) {
            int height = itemView.getLayoutParams().height = width * 9 / 22;
            iconView.getLayoutParams().width = width;
            iconView.getLayoutParams().height = height;
        } else if (style == 1 || style == 17 || style == 15) {
            itemView.getLayoutParams().height = width;
            iconView.getLayoutParams().width = width;
            iconView.getLayoutParams().height = width;
            if (style == 1) {
                itemView.setBackgroundColor(Util.getRandomColor());
            } else {
                nameView.setVisibility(View.VISIBLE);
            }
        } else if (style == 2 || style == 20) {
            itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            itemView.setBackgroundColor(Color.WHITE);
        } else if (style == 0) {
            itemView.getLayoutParams().height = width * 9 / 16;
            itemView.setBackgroundColor(Util.getRandomColor());
        } else if (style == 4) {
            int height = itemView.getLayoutParams().height = width * 4 / 3;
            iconView.getLayoutParams().width = width;
            iconView.getLayoutParams().height = height;
            itemView.setBackgroundColor(Util.getRandomColor());
        } else if (style == 16) {
            if (maskView != null) {
                maskView.getLayoutParams().height = width / 3;
                maskView.setVisibility(View.VISIBLE);
            }
            iconView.getLayoutParams().width = width;
            int height = iconView.getLayoutParams().height = width / 3;
            itemView.getLayoutParams().height = height;
            itemView.setBackgroundColor(Util.getRandomColor());
        } else {
            // Any other style hides the name and sizes the icon and tile to 16:9.
            nameView.setVisibility(View.GONE);
            iconView.getLayoutParams().width = width;
            int height = iconView.getLayoutParams().height = width * 9 / 16;
            itemView.getLayoutParams().height = height;
        }
    }

    private void updataforJfy(final Event fullEvent, Event data) {
        // With WeekendFlag 0, imgOK is hidden without JFY data and shown for the signed-in
        // account's own events. Otherwise it is shown only after the iGroup membership check
        // returns 1, and hidden when there is no iGroup. WeekendFlag 12 hides it, and any other
        // flag leaves it unchanged.
        if(data.WeekendFlag == 0){
            if (!fullEvent.hasTransferInfo("JFY")) {
                imgOK.setVisibility(View.GONE);
            }else {
                if (Math.abs(fullEvent.AccountID) == AppConfiguration.get().ACCOUNT_ID) {
                    imgOK.setVisibility(View.VISIBLE);
                } else if (fullEvent.hasTransferInfo("iGroup")) {
                    ActivityHelper.isInGroup(mActivity, Long.parseLong(fullEvent.getTransferInfo("iGroup")), new BaseCallback() {
                        @Override
                        public void callback() {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (ret == 1) {
                                        imgOK.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }
                    });
                } else {
                    imgOK.setVisibility(View.GONE);
                }
            }
        }else if(data.WeekendFlag == 12){
            imgOK.setVisibility(View.GONE);
        }

    }

    /**
     * Sends a "Like it." comment on the event, passing its ID for both ID parameters along with
     * the fixed values 1 and 2.
     */
    private void likeIt(Event event) {
        List<NameValue> items = NameValue.list();
        items.add(new NameValue("message", "Like it."));
        CommentProxy.getInstance().sendComment(event.ID, event.ID, 1, 2, items, new CommentCallback() {
            @Override
            public void callback(final Comment comment) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        });
    }

    /**
     * Deletes the event and, on result 1, posts DeleteTeamEvent on the UI thread so listeners can
     * remove it; no toast is shown.
     */
    private void delIt(final Event event) {
        EventProxy.getInstance().deleteEvent(event.ID, new BaseCallback() {
            @Override
            public void callback() {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1) {
                            EventBus.getBus().post(new DeleteTeamEvent(event));
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops the bus from delivering count events to a destroyed holder and from
        // keeping a reference to it.
        EventBus.getBus().unregister(this);
    }

}
