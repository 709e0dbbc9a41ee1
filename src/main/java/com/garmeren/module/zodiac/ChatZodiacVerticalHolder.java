/*
 * Binds one Chat record to a vertical list card, filling its image, title, info line and action
 * icon and wiring its click handlers. The constructor looks up the child views and stores the shop
 * flag and fish id. bindData first resets the alpha and then fills the views in one of three ways:
 * a composed zodiac bitmap, an image loaded from the chat's file URL, or a plain white
 * placeholder. It then sets the click and long-click listeners again, so a recycled holder takes
 * them from the current chat. The single-click and double-click callbacks send the user either to
 * gift buying or to chat screens.
 */
package com.garmeren.module.zodiac;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.RefreshChatItemListEvent;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.BuyGiftHelper;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.animation.ImageScaleAnimation;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.linglongcat.events.PopWindowDismissEvent;
import com.garmeren.module.zodiac.utils.ZodiacUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;

public class ChatZodiacVerticalHolder extends BaseViewHolder<Chat> {
    public Chat chat;
    private int width;
    public TextView titleView;

    public TextView infoView;
    /**
     * When true, a single click opens the gift-buying helper for fishId instead of the chat.
     */
    private boolean isShop = false;
    private Long fishId = 0L;

    public ImageView themeView;

    public ImageView actionView;

    /**
     * Holds the same view as itemView; the long-click delete listener is set on it.
     */
    private View mContentView;

    public ChatZodiacVerticalHolder(View itemView, boolean isShop, Long fishId) {
        super(itemView);
        EventBus.getBus().register(this);
        mContentView = itemView;
        this.isShop = isShop;
        this.fishId = fishId;
        titleView = itemView.findViewById(R.id.title_view);
        infoView = itemView.findViewById(R.id.info_view);
        themeView = (ImageView) itemView.findViewById(R.id.icon_view);
        actionView = itemView.findViewById(R.id.action_view);
    }

    public void setActivite(boolean active) {
    }

    public void setOnClickListener(View.OnClickListener listener) {
        itemView.setOnClickListener(listener);
    }

    @Override
    public void setTileWidth(int w) {
        this.width = w;
        // The icon height is tied to the tile width only when homeStyle is 302, which makes the
        // icon square at that width.
        if (AppConfiguration.get().homeStyle == 302) {
            themeView.getLayoutParams().height = width;
        }
    }

    @Override
    public void bindData(Chat chat) {
        // The single-argument bind always shows the item as active, at full opacity.
        bindData(chat, true);
    }

    /**
     * 绑定数据，active 为 false 时生肖条目半透明显示
     *
     * @param chat
     * @param active
     */
    public void bindData(Chat chat, boolean active) {
        this.chat = chat;
        itemView.setAlpha(1f);
        // The zodiac branch runs when the chat type is 81 or when the channel's sourceType
        // transfer info equals "81"; only this branch can dim the card.
        if (chat.Type == 81 || "81".equals(channel.getTransferInfo("sourceType"))) {
            Bitmap bmp = ImageUtil.composeZodiac(mActivity, this.chat.SubType, chat.Radius == 0, this.chat.getExtraInfo("gene"), this.chat.getExtraInfo("xgene"), false);
            themeView.setImageBitmap(bmp);
            // Here the marker character is added while CreateTime is less than seven days old,
            // whereas the other branches check TakenTime.
            titleView.setText(chat.Title + (System.currentTimeMillis() - chat.CreateTime >= Constant.TIME_ONE_DAY * 7 ? "" : "\uD83C\uDF80"));
            // This branch is entered with Type 81 or with sourceType "81", so Type 11 can reach
            // this line only through the sourceType test; it then shows ReferenceID instead of ID.
            if (this.chat.Type == 11) {
                titleView.append(" " + this.chat.ReferenceID);
            } else {
                titleView.append(" " + this.chat.ID);
            }

            String gene = chat.getExtraInfo("gene");
            // The fourth gene character (index 3) is read as one hex digit that picks the card
            // background; for example, gene "12a7f" gives '7' and so value 7. Integer.valueOf
            // throws NumberFormatException if that character is not a hex digit.
            if (!TextUtils.isEmpty(gene) && gene.length() > 4) {
                String s = "" + gene.charAt(3);
                CardView card = (CardView) itemView;
                card.setCardBackgroundColor(ImageUtil.getZodiacBgColor(this.chat.SubType, Integer.valueOf(s, 16)));
            }
            // Alpha is lowered here and set back to 1 at the start of every bind, so a recycled
            // holder does not keep it.
            if (!active) {
                itemView.setAlpha(0.4f);
            }
        } else if (!TextUtils.isEmpty(this.chat.FileUrl)) {
            // Util.resize supplies the target width and height as entries 0 and 1, which Picasso
            // uses to resize and center-crop the image.
            int size[] = Util.resize(300, 300);
            Picasso.with(themeView.getContext())
                    .load(TransferMgr.signUrl(this.chat.FileUrl))
                    .resize(size[0], size[1])
                    .centerCrop()
                    .into(themeView, new Callback() {
                        @Override
                        public void onSuccess() {
                            // The scale animation plays only after the image loads successfully;
                            // on a load error the view stays as it was.
                            ImageScaleAnimation animation = new ImageScaleAnimation(themeView);
                            animation.start();
                        }

                        @Override
                        public void onError() {

                        }
                    });
            titleView.setText(this.chat.Title);
            if ((System.currentTimeMillis() - chat.TakenTime) < Constant.TIME_ONE_DAY * 7) {
                titleView.append("\uD83C\uDF80");
            }
            titleView.append(" " + this.chat.ID);
        } else {
            themeView.setImageDrawable(new ColorDrawable(Color.WHITE));
            titleView.setText(this.chat.Title);
            if ((System.currentTimeMillis() - chat.TakenTime) < Constant.TIME_ONE_DAY * 7) {
                titleView.append("\uD83C\uDF80");
            }
            titleView.append(" " + this.chat.ID);
        }

        if (AppConfiguration.get().freeClaimType == 23) {
            // DecimalFormat "0" rounds Radius to a whole number string using half-even rounding
            // (12.0 gives "12", 2.5 gives "2"), and that string is then parsed back to an int.
            DecimalFormat myformat = new DecimalFormat("0");
            String radius = myformat.format(chat.Radius);
            String generation = "";
            int rad = Integer.parseInt(radius);
            if (SystemUtil.isChinese(mActivity)) {
                // In Chinese, radius 0 to 9 is looked up in SystemUtil.gen, and larger values
                // become a Chinese numeral plus the suffix; for example, 12 uses toChineseNum(12).
                // A negative radius leaves only the tag marker and the points.
                if (rad >= 0) {
                    if (rad <= 9) {
                        generation = SystemUtil.gen[rad];
                    } else {
                        generation = SystemUtil.toChineseNum(rad) + "世孙";
                    }
                    generation = "" + generation;
                }
                generation = generation + " \uD83C\uDFF7" + this.chat.Points;
                infoView.setText(generation);
            } else {
                String sb = "";
                // The English form is "Gen <radius>" followed by the tag marker and the points,
                // and the generation part is dropped when Radius is negative.
                if (chat.Radius >= 0) {
                    sb = "Gen " + radius;
                }
                sb = sb + " \uD83C\uDFF7" + this.chat.Points;
                infoView.setText(sb);
            }
            // In freeClaimType 23 the text is filled in but the info line is hidden.
            infoView.setVisibility(View.GONE);
        } else {
            infoView.setText(mActivity.getResources().getString(R.string.generation) + " " + new DecimalFormat("0").format(chat.Radius) + " \uD83C\uDFF7" + this.chat.Points);
        }

        // singleFlag chooses between three icons, and only the cooldown state gets a click
        // handler, which opens the zodiac dialog.
        int singleFlag = ZodiacUtils.singleFlag(chat);
        if (singleFlag == ZodiacUtils.FLAG_COOLDOWN) {
            actionView.setImageResource(R.mipmap.cooldown);
            actionView.setOnClickListener(view -> ZodiacUtils.showDialag(this.chat, mActivity));
        } else if (singleFlag == ZodiacUtils.FLAG_SINGLE) {
            actionView.setImageResource(R.mipmap.zodic_single);
        } else {
            actionView.setImageResource(R.mipmap.zodic_bread);
        }

        if (isSelectFunction()) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The chat is read from the holder when the click happens, so the item posted
                    // is the one bound most recently; the activity then closes.
                    EventBus.getBus().post(new SelectItemEvent(ChatZodiacVerticalHolder.this.chat));
                    mActivity.finish();
                }
            });
        } else {
            setOnMultiClick(itemView);
        }
        if (this.chat.Type == 11) {
            mContentView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The absolute value of AccountID is compared, so a negative stored id still
                    // matches the current account; other users' items get no dialog.
                    if (Math.abs(ChatZodiacVerticalHolder.this.chat.AccountID) == AppConfiguration.get().ACCOUNT_ID) {
                        new AlertDialog.Builder(mActivity,R.style.GarmerenDialog)
                                .setTitle(R.string.delete)
                                .setMessage(R.string.delete_this_item)
                                .setPositiveButton(R.string.sure, (di, i) ->
                                        EventProxy.getInstance().deleteItem(ChatZodiacVerticalHolder.this.chat.ID, 6, new ChatCallback() {
                                            @Override
                                            public void callback() {
                                                super.callback();
                                                // A ret of 1 is the only result acted on: the local
                                                // chat is removed, a snackbar is shown and the list
                                                // is told to refresh, all on the UI thread because
                                                // the callback may arrive off it.
                                                if (this.ret == 1) {
                                                    mActivity.runOnUiThread(() -> {
                                                        ChatProxy.getInstance().removeLocalChat(ChatZodiacVerticalHolder.this.chat.ID);
                                                        Snackbar.make(actionView, R.string.tip_operation_success, Snackbar.LENGTH_SHORT).show();
                                                        EventBus.getBus().post(new RefreshChatItemListEvent());
                                                    });

                                                }
                                            }
                                        })
                                )
                                .setNegativeButton(mActivity.getString(R.string.cancel), (di, i) -> di.dismiss())
                                .show();
                    }
                    // Returning false reports the long press as not consumed.
                    return false;
                }
            });

        } else {
            // The listener is cleared for other types so that a recycled holder does not keep the
            // delete dialog from an earlier Type 11 chat.
            mContentView.setOnLongClickListener(null);
        }
    }

    @Override
    public void onSingleClicked() {
        if (isShop) {
            new BuyGiftHelper(mActivity, fishId, chat).config();
        } else {
            forChat(chat);
        }
        // The popup dismiss event is posted after either path, gift buying or chat.
        EventBus.getBus().post(new PopWindowDismissEvent());
    }

    @Override
    public void onDoubleClicked() {
        // In freeClaimType 23 a double click does nothing.
        if (AppConfiguration.get().freeClaimType != 23) {
            forChatList();
        }
    }


}
