/*
 * Binds one Chat as an expert offer row. bindData fetches the chat's Event. setData then picks
 * mode 1 or 0, and updata fills the row from it. Mode 1 applies when the event carries "JFY" info
 * and either belongs to the current account or, through "iGroup", to a group the user is in. For a
 * pending offer (negative AccountID), mode 0 shows an audit notice and mode 1 shows approve and
 * reject buttons. Other offers open AmaActivity on a tap. Approve and reject post a
 * RefreshChatItemListEvent when they succeed.
 */
package com.garmeren.module.sat;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.RefreshChatItemListEvent;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.ama.AmaActivity;

import java.util.List;

public class SatExpertHolder extends BaseViewHolder<Chat> {
    /**
     * The event last passed to setData.
     */
    private Event mEvent;
    private ImageView imageView;
    private ImageView imageNO;
    private ImageView imageOK;
    private ImageView imageMark;
    /**
     * The chat this row currently shows. The async callbacks compare against it to drop results
     * meant for an earlier chat.
     */
    private Chat mchat;
    private FontTextView tvName;
    private FontTextView tvPrice;
    private FontTextView tvBrief;
    private int style_2;
    private Bitmap userIcom;

    public SatExpertHolder(View view, int style) {
        super(view);
        this.style_2 = style;
        tvName = (FontTextView) view.findViewById(R.id.tv_expert_name);
        tvPrice = (FontTextView) view.findViewById(R.id.tv_expert_price);
        tvBrief = (FontTextView) view.findViewById(R.id.tv_expert_question_type);
        imageView = (ImageView) view.findViewById(R.id.image_expert);
        imageNO = (ImageView) view.findViewById(R.id.img_no);
        imageOK = (ImageView) view.findViewById(R.id.img_ok);
        imageMark = (ImageView) view.findViewById(R.id.img_mark);
    }

    @Override
    public void setTileWidth(int width) {
    }

    @Override
    public void bindData(final Chat chat) {
        // Loaded asynchronously for each bind, so a callback meant for an earlier chat is dropped
        // once the holder has been bound to another one.
        mchat = chat;
        EventProxy.getInstance().getEvent(chat.FollowingID, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                // With ret other than 1, or no activity set, the row is not filled and keeps what
                // it showed before.
                if (ret == 1) {
                    if (mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mchat == chat) {
                                    setData(event, chat);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    public void setData(Event event, final Chat chat) {
        mEvent = event;
        // Mode 1 when the event's account, taken as an absolute value, matches the current
        // account. Otherwise "iGroup" membership decides. For example, an event for account -42
        // when the user is 42 gives mode 1 without a group check.
        if (event.hasTransferInfo("JFY")) {
            if (Math.abs(mEvent.AccountID) == AppConfiguration.get().ACCOUNT_ID) {
                updata(chat, 1);
            } else {
                if (mEvent.hasTransferInfo("iGroup")) {
                    // If the group check fails, the row renders with mode 0.
                    ActivityHelper.isInGroup(mActivity, Long.parseLong(mEvent.getTransferInfo("iGroup")), new BaseCallback() {
                        @Override
                        public void callback() {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Dropped once the holder has been bound to another chat.
                                    if (mchat != chat) {
                                        return;
                                    }
                                    if (ret == 1) {
                                        updata(chat, 1);
                                    } else {
                                        updata(chat, 0);
                                    }
                                }
                            });
                        }
                    });
                } else {
                    updata(chat, 0);
                }
            }
        } else {
            updata(chat, 0);
        }
    }

    /**
     * All three icons are hidden first, because a recycled row may still show a previous chat's
     * icons.
     */
    private void updata(final Chat chat, int i) {
        mchat = chat;
        imageNO.setVisibility(View.GONE);
        imageOK.setVisibility(View.GONE);
        imageMark.setVisibility(View.GONE);
        String name = Util.getShortName(chat.m_FirstName, chat.m_LastName);
        tvName.setText(name);
        // A negative AccountID marks an offer still under audit. For example, -7 with mode 0 shows
        // only the mark, and -7 with mode 1 shows both OK and NO. A positive AccountID shows no
        // icons and gets the tap handler instead.
        if (chat.AccountID < 0) {
            if (i == 0) {
                imageMark.setVisibility(View.VISIBLE);
            } else {
                if (i == 1) {
                    imageNO.setVisibility(View.VISIBLE);
                    imageOK.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Routes taps on the whole row to onSingleClicked.
            setOnMultiClick(itemView);
        }
        tvPrice.setText("Price：" + chat.CashPoints);
        tvBrief.setText(chat.Message);
        // The avatar is requested by the absolute account id at the image view's layout width. The
        // background colour uses the signed AccountID, and the bitmap is also kept in userIcom.
        FaceLoader.load(mActivity, Long.valueOf(Math.abs(chat.AccountID)), Util.getShortName(chat.m_FirstName, chat.m_LastName), Util.getBackgroundColor(chat.AccountID), imageView.getLayoutParams().width, new FaceLoader.FaceHandler() {
            @Override
            public void handleBitmap(Bitmap bitmapWell) {
                userIcom = bitmapWell;
                imageView.setImageBitmap(bitmapWell);
            }
        });

        // The listeners are set again on each update, capturing this chat, so a recycled row acts
        // on the chat it now shows.
        imageOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<NameValue> nameValues = NameValue.list();
                nameValues.add(new NameValue("message", "Like it."));
                nameValues.add(new NameValue("photoid", Integer.valueOf(0)));
                // type 6 is a chat item, 2 marks the comment as a like
                CommentProxy.getInstance().sendComment(chat.getFollowingId(), chat.getId(), 6, 2, nameValues, new CommentCallback() {
                    @Override
                    public void callback(Comment item) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A failed like changes nothing on screen.
                                if (ret == 1) {
                                    EventBus.getBus().post(new RefreshChatItemListEvent());
                                }
                            }
                        });
                    }
                });
            }
        });
        imageNO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the chat item by its ID with type 6. On success the list reloads and the
                // row disappears from it.
                EventProxy.getInstance().deleteItem(chat.ID, 6, new BaseCallback() {
                    @Override
                    public void callback() {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ret == 1) {
                                    EventBus.getBus().post(new RefreshChatItemListEvent());
                                }
                            }
                        });

                    }
                });
            }
        });
        imageMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only informs the user. The dialog can be dismissed and nothing is sent.
                new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setMessage("Not yet through the audit, please wait").setPositiveButton("OK", null).setCancelable(true).show();
            }
        });
    }

    @Override
    public void onSingleClicked() {
        // setOnMultiClick is attached only when AccountID is zero or greater, but a recycled row
        // keeps it, so pending offers are skipped here.
        if (mchat.AccountID < 0) {
            return;
        }
        // Opens the expert's AmaActivity page for this account id.
        AmaActivity.goActivity(mActivity, 0x10L, mchat.AccountID);
    }
}
