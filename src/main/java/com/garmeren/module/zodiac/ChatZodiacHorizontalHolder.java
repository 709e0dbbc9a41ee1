/*
 * Draws one zodiac chat in a horizontal tile: a title with ribbon and ID, an info line, the
 * owner's avatar and name, a composed image, a background coloured from the gene, and an action
 * icon. A bound chat with Type 11 points to another chat. The owner can delete it with a long
 * press, and the chat named by its ReferenceID is fetched and drawn in its place. Other types are
 * drawn directly. Clicks either post a SelectItemEvent and close the activity, in select mode, or
 * go through multi-click handling that passes the bound chat to forChat.
 */
package com.garmeren.module.zodiac;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.NewRoomEvent;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.zodiac.utils.ZodiacUtils;

import java.text.DecimalFormat;

public class ChatZodiacHorizontalHolder extends BaseViewHolder<Chat> {

    private static final String TAG = "ChatPeriscopeHolder";
    /**
     * Holds the chat as bound. For Type 11 it stays the pointing entry, while the fetched chat is
     * only drawn.
     */
    public Chat chat;
    public Event event;
    private ImageView imageView;
    private TextView titleView;
    private TextView infoView;
    private ImageView ownerImageView;
    private TextView ownerNameView;
    private int tileWidth;
    private RelativeLayout imageLayout;
    private ImageView actionView;

    public ChatZodiacHorizontalHolder(View view) {
        super(view);
        imageView = (ImageView) view.findViewById(R.id.image_view);
        titleView = (TextView) view.findViewById(R.id.title_view);
        infoView = (TextView) view.findViewById(R.id.info_view);
        ownerImageView = (ImageView) view.findViewById(R.id.owner_image_view);
        ownerNameView = (TextView) view.findViewById(R.id.owner_name_view);
        imageLayout = (RelativeLayout) view.findViewById(R.id.image_layout);
        actionView = (ImageView) view.findViewById(R.id.action_view);
    }

    @Override
    public void bindData(Chat data) {
        this.chat = data;

        if (this.chat.Type == 11) {
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Rechecked when the press happens. AccountID is compared by absolute value,
                    // so a negated ID of the current account also matches. Returning false leaves
                    // the press unhandled when no dialog is offered.
                    if (chat.Type == 11 && Math.abs(chat.AccountID) == AppConfiguration.get().ACCOUNT_ID) {
                        new AlertDialog.Builder(mActivity)
                                .setTitle(R.string.delete)
                                .setMessage(R.string.delete_this_item)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Deletes by the chat's ID with kind 6. The callback shows
                                        // a success Snackbar and posts a NewRoomEvent with the
                                        // channel's ID, both on the UI thread.
                                        EventProxy.getInstance().deleteItem(chat.ID, 6, new BaseCallback() {
                                            @Override
                                            public void callback() {
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Snackbar.make(itemView, R.string.tip_operation_success, Snackbar.LENGTH_SHORT).show();
                                                        EventBus.getBus().post(new NewRoomEvent(channel.ID));
                                                    }
                                                });
                                            }
                                        });
                                    }
                                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                        return true;
                    }
                    return false;
                }
            });

            // The callback parameter shadows the field of the same name. super.callback therefore
            // gets the holder's bound chat, and bindChat gets the fetched one.
            ChatProxy.getInstance().getChat(chat.ReferenceID, true, new ChatCallback() {
                @Override
                public void callback(Chat chat) {
                    super.callback(ChatZodiacHorizontalHolder.this.chat);
                    if (this.ret == 1 && chat != null) {
                        mActivity.runOnUiThread(() -> bindChat(chat));
                    }
                }
            });
        } else {
            bindChat(chat);
        }
    }

    private void bindChat(Chat chat) {
        // The avatar is loaded by absolute account ID, with initials from the names and a colour
        // from the account ID, and sized to the avatar view's layout width.
        FaceLoader.load(mActivity, Math.abs(chat.AccountID), Util.getShortName(chat.m_FirstName, chat.m_LastName), Util.getBackgroundColor(chat.AccountID), ownerImageView.getLayoutParams().width, ownerImageView);
        titleView.setText(chat.Title);
        // Appends the ribbon for a TakenTime under seven days old, including one in the future.
        if (System.currentTimeMillis() - chat.TakenTime < Constant.TIME_ONE_DAY * 7) {
            titleView.append("🎀");
        }
        titleView.append(" #" + chat.ID);

        // The freeClaimType setting only changes the label. Radius follows it in both cases.
        if (AppConfiguration.get().freeClaimType == 24) {
            infoView.setText(mActivity.getResources().getString(R.string.rare_value) + " ");
        } else {
            infoView.setText(mActivity.getResources().getString(R.string.generation) + " ");
        }
        // For example, Radius 3 and Points 150 give the label followed by "3 . 🏷150".
        infoView.append(new DecimalFormat("0").format(chat.Radius));
        infoView.append(" . 🏷");
        infoView.append(chat.Points + "");

        // In select mode a click returns this chat through the event bus and closes the activity,
        // instead of using multi-click handling.
        if (isSelectFunction()) {
            itemView.setOnClickListener(view -> {
                EventBus.getBus().post(new SelectItemEvent(chat));
                mActivity.finish();
            });
        } else
            setOnMultiClick(itemView);

        // The fourth gene character is read as one hex digit for the background colour. This is
        // skipped when the gene string is missing or shorter than 4 characters.
        String gene = chat.getExtraInfo("gene");
        if (gene != null && gene.length() > 3) {
            String rank = gene.charAt(3) + "";
            // For example, gene "abc9" gives rank "9", which is 9, and "abcf" gives 15. A
            // character that is not a hex digit makes Integer.valueOf throw.
            imageLayout.setBackgroundColor(ImageUtil.getZodiacBgColor(chat.SubType, Integer.valueOf(rank, 16)));
        }
        Bitmap resultBm = ImageUtil.composeZodiac(mActivity, chat.SubType, chat.Radius == 0, chat.getExtraInfo("gene"), chat.getExtraInfo("xgene"),true);
        imageView.setImageBitmap(resultBm);

        // When the chat carries no account name, the owner's profile is fetched by absolute
        // account ID. Nothing is applied if the call fails or the activity is already destroyed.
        if (!TextUtils.isEmpty(chat.getAccountName())) {
            ownerNameView.setText(chat.getAccountName());
        } else {
            UserProxy.getInstance().getProfile(Math.abs(chat.AccountID), new EventCallback() {
                @Override
                public void callback(final Event profile) {
                    if (this.ret == 1 && profile != null && !mActivity.isDestroyed())
                        mActivity.runOnUiThread(() -> {
                            // The names are stored on the chat itself before the name view is
                            // refreshed from getAccountName.
                            chat.m_FirstName = profile.FirstName;
                            chat.m_LastName = profile.LastName;
                            ownerNameView.setText(chat.getAccountName());
                        });
                }
            });
        }

        // The action icon is shown only when freeClaimType is not 24. ZodiacUtils.isSingle chooses
        // between the single and breed images.
        if (AppConfiguration.get().freeClaimType != 24) {
            actionView.setVisibility(View.VISIBLE);
            if (ZodiacUtils.isSingle(chat)) {
                actionView.setImageResource(R.mipmap.zodic_single);
            } else {
                actionView.setImageResource(R.mipmap.zodic_bread);
            }
        }
    }

    @Override
    public void setTileWidth(int w) {
        // Only stores the width, with no layout change.
        tileWidth = w;
    }

    @Override
    public void onSingleClicked() {
        // Passes the bound chat to forChat. For Type 11 that is the pointing entry, not the
        // fetched chat.
        forChat(chat);
    }

    @Override
    public void onDoubleClicked() {

    }

}
