/*
 * Shows another user's profile as a card that slides up from the bottom of an activity, and lets
 * the viewer chat with, follow, block or report that user. A single static instance holds the
 * card. Creating it needs the chain config() then bindData() then show(): config() inflates the
 * views and wires the buttons, bindData() fetches the profile and fills those views, and show()
 * attaches the window. The buttons read the fetched profile in mUser and do nothing until it has
 * arrived. Dismissing the window clears the static instance, so the next showCard() builds a new
 * card.
 */
package com.garmeren.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;

import java.util.List;

/**
 * Popup card showing a user's profile information
 */

public class PeopleInfoPopup {
    private Activity mActivity;
    private PopupWindow popupWindow;
    private View contentView;
    private View closeBtn;
    private View chatBtn;
    private ImageView userHeadView;
    private TextView userNameView;
    private TextView followBtn;
    private TextView reportBtn;
    private TextView blockBtn;
    private TextView descriptionView;
    private TextView baseInfoView;
    private TextView diamondCountView;
    private TextView coinCountView;
    /**
     * Profile loaded by bindData(); null until the first fetch succeeds, and every button except
     * close checks it before acting.
     */
    private Event mUser;
    /**
     * Account whose profile bindData() requests; showCard() overwrites it when it reuses the card.
     */
    private Long mAccountId;

    /**
     * The card currently open, or null; showCard() and dismissCard() read and reset it, and the
     * window's dismiss listener clears it.
     */
    public static PeopleInfoPopup instance = null;

    /**
     * Opens the card for accountId, or, if one is already open, points it at the new account and
     * refetches. The reused card keeps the previous mUser until the new profile arrives, so taps
     * in that gap act on the previous user.
     */
    public static void showCard(Activity activity, Long accountId) {
        if (instance == null) {
            instance = new PeopleInfoPopup(activity, accountId).config().bindData().show();
        } else {
            // The window is not shown again here, because it is still open; any dismissal has
            // already cleared instance.
            instance.mAccountId = accountId;
            instance.bindData();
        }
    }

    /**
     * Closes the open card if it is showing and forgets it, so the next showCard() builds a fresh
     * one.
     */
    public static void dismissCard() {
        if (instance != null) {
            if (instance.popupWindow != null && instance.popupWindow.isShowing()) {
                instance.popupWindow.dismiss();
            }
            // Set here as well as in the dismiss listener, which covers a card that was created
            // but never shown.
            instance = null;
        }
    }

    /**
     * Only stores its arguments; the caller must call config() before bindData() or show(),
     * because both use the views and window that config() creates.
     */
    public PeopleInfoPopup(Activity activity, Long accountId) {
        this.mActivity = activity;
        this.mAccountId = accountId;
    }

    /**
     * Inflates the card layout into a full-width PopupWindow as tall as its content, looks up each
     * view and installs every click handler. It returns this so it can be chained.
     */
    public PeopleInfoPopup config() {
        contentView = LayoutInflater.from(mActivity).inflate(R.layout.people_info_card, null, false);
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        closeBtn = contentView.findViewById(R.id.close_button);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        chatBtn = contentView.findViewById(R.id.chat_button);
        chatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chat action needs the account ID from the fetched profile, so a tap before
                // the profile loads is ignored.
                if (mUser == null) {
                    return;
                }
                // Sends a command naming the user's account. When it succeeds with at least one
                // result, the first result's ID opens a RoomActivity; otherwise nothing happens.
                EventProxy.getInstance().command(1037556L, ":?@" + mUser.AccountID, null, null, new CommandCallback() {
                    @Override
                    public void callback() {
                        if (ret == 1 && likes != null && likes.size() > 0) {
                            final Like room = likes.get(0);
                            // Starting the activity is posted to the UI thread, since the command
                            // callback is not assumed to run on it.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    RoomActivity.goActivity(mActivity, room.ID);
                                }
                            });
                        }
                    }
                });
            }
        });

        userHeadView = (ImageView) contentView.findViewById(R.id.user_head_view);
        userHeadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUser != null) {
                    ActivityHelper.goProfile(mActivity, mUser.AccountID);
                }
            }
        });
        userNameView = (TextView) contentView.findViewById(R.id.user_name_view);
        descriptionView = (TextView) contentView.findViewById(R.id.description_view);
        baseInfoView = (TextView) contentView.findViewById(R.id.base_info_view);
        coinCountView = (TextView) contentView.findViewById(R.id.coins_count_view);
        diamondCountView = (TextView) contentView.findViewById(R.id.diamond_count_view);

        followBtn = (TextView) contentView.findViewById(R.id.follow_button);
        followBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUser != null) {
                    // A flag of 2 counts as followed. The dialog text and the request below are
                    // both chosen from it: with flag 2 the message reads "unfollow <name>" and
                    // confirm sends false; with any other value it reads "follow <name>" and sends
                    // true.
                    final boolean mIsFollowed = mUser.m_ConfirmFlag == 2;
                    AlertDialog.Builder builder = new AlertDialog.Builder(followBtn.getContext(), R.style.GarmerenDialog);
                    builder.setMessage(new StringBuilder().append(followBtn.getContext().getResources()
                            .getString(mIsFollowed ? R.string.unfollow : R.string.follow)).append(" ").append(mUser.getAccountName()).toString())
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, int which) {
                                    // Sends the opposite of the current follow state, keyed by the
                                    // profile's ID rather than its AccountID.
                                    UserProxy.getInstance().confirmFollow(mUser.ID, !mIsFollowed, new BaseCallback() {
                                        @Override
                                        public void callback() {
                                            // The dialog stays open when the request fails, and
                                            // only a successful reply changes the local flag.
                                            if (ret == 1) {
                                                dialog.dismiss();
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Mirrors the server change locally, without a
                                                        // refetch. From followed (2) the flag becomes 0 and
                                                        // the button reads "follow"; from 0 it becomes 2 and
                                                        // the button reads "cancel follow". These are the
                                                        // same labels bindData() uses.
                                                        mUser.m_ConfirmFlag = mIsFollowed ? 0 : 2;
                                                        if (mUser.m_ConfirmFlag == 2) {
                                                            followBtn.setText(mActivity.getString(R.string.cancel) + " " + mActivity.getString(R.string.follow));
                                                        } else {
                                                            followBtn.setText(mActivity.getString(R.string.follow));
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }
        });

        blockBtn = (TextView) contentView.findViewById(R.id.block_button);
        blockBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUser != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog);
                    builder.setMessage(R.string.tip_block_this_item)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The block is recorded through CacheMap against the signed-in
                                    // account from AppConfiguration, together with the target's
                                    // account ID and name. No server request is made here.
                                    CacheMap.blockUser(mActivity, AppConfiguration.get().ACCOUNT_ID, mUser.AccountID, mUser.getAccountName());
                                    Snackbar.make(blockBtn, R.string.tip_block_user, Snackbar.LENGTH_SHORT).show();
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }
        });

        reportBtn = (TextView) contentView.findViewById(R.id.report_button);
        reportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUser != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog);
                    builder.setMessage(R.string.tip_report_this_item)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // A report goes out as a new shared item under the configured
                                    // report event. It carries the user's ID and account name in
                                    // its text fields.
                                    ChatProxy.getInstance().newShareItem(AppConfiguration.get().reportEventId, mUser.ID,
                                            "Report item ID:" + "(" + mUser.ID + ")",
                                            "Title:" + "(User : " + mUser.getAccountName() + ")", 0, new ChatCallback() {
                                                @Override
                                                public void callback(Chat chat, List<Comment> list) {
                                                    if (ret == 1) {
                                                        // The confirmation Snackbar uses blockBtn only as
                                                        // its anchor view, as the report and block buttons
                                                        // sit on the same card.
                                                        Snackbar.make(blockBtn, R.string.tip_reported, Snackbar.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }
        });

        // Every way of closing the window clears the static instance: the close button, an outside
        // touch, or dismissCard().
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                instance = null;
            }
        });
        return this;
    }

    /**
     * Asks UserProxy for the profile of mAccountId and, on success, stores it and fills every
     * view. It returns at once, before the data arrives, so show() can display the card while the
     * fetch is still running.
     */
    public PeopleInfoPopup bindData() {
        UserProxy.getInstance().getProfile(mAccountId, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                // On failure or a null event the views and mUser keep their previous contents.
                if (ret == 1 && event != null) {
                    // mUser is assigned before the UI update is posted, so the buttons can act on
                    // the new profile before its views are redrawn.
                    mUser = event;
                    // View changes are posted to the UI thread because Android views may only be
                    // modified there.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The avatar is loaded at the view's layout width, with a short name
                            // from first and last name and a background colour derived from the
                            // account ID.
                            FaceLoader.load(userHeadView.getContext(), mUser.AccountID, Util.getShortName(mUser.FirstName, mUser.LastName),
                                    Util.getBackgroundColor(mUser.AccountID), userHeadView.getLayoutParams().width, userHeadView);

                            userNameView.setText(mUser.getAccountName());
                            // Shows an empty description when the profile's Description is null or
                            // empty.
                            descriptionView.setText(TextUtils.isEmpty(mUser.Description) ? "" : mUser.Description);
                            baseInfoView.setText(mActivity.getString(R.string.app_name) + " ID:" + mUser.AccountID);
                            coinCountView.setText(mUser.m_Coins + "");
                            diamondCountView.setText(mUser.CashPoints + "");
                            if (mUser.m_ConfirmFlag == 2) {
                                followBtn.setText(mActivity.getString(R.string.cancel) + " " + mActivity.getString(R.string.follow));
                            } else {
                                followBtn.setText(mActivity.getString(R.string.follow));
                            }
                        }
                    });
                }
            }
        });
        return this;
    }

    /**
     * Makes the window focusable and dismissable by touches outside it, then anchors it to the
     * bottom of the activity's decor view. The empty BitmapDrawable gives the window a background,
     * which PopupWindow needs on older platforms before outside touches will dismiss it.
     */
    public PeopleInfoPopup show() {
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        return this;
    }
}
