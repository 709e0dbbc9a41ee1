/*
 * Runs a points-gated purchase for the Chat passed at construction. It fetches the current
 * account's profile, then the chat with ID fishId, and goes on only when the profile's Points
 * reach that fetched chat's Points. The "xgene" extra info of the two chats picks buyProp, buyGift
 * or boughtGift, and boughtGift can lead on to buyGift directly or through shouBougth. Each buying
 * path asks for confirmation and sends a comment on the constructor chat that references the
 * fetched chat. On success it shows a result dialog, posts RefreshChatItemListEvent and finishes
 * the activity from that dialog's confirm button; in buyProp this waits for a further chatApi call
 * to succeed. Network callbacks switch to the UI thread before touching any dialog.
 */
package com.garmeren.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.RefreshChatItemListEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;

import java.util.List;

public class BuyGiftHelper {
    /**
     * ID of the chat fetched in config; that fetched chat is the item being bought, and its Points
     * are the price checked against the profile.
     */
    private Long fishId;
    private Activity mActivity;
    /**
     * The chat the purchase is for: its ID receives the comment, and its Title and "xgene" value
     * are shown or compared next to the fetched chat's.
     */
    private Chat chat;

    public BuyGiftHelper(Activity activity, Long fishId, Chat chat) {
        mActivity = activity;
        this.fishId = fishId;
        this.chat = chat;
    }

    /**
     * Entry point. The two requests are chained, so the chat is fetched only after the profile
     * request succeeds and while mActivity is non-null. A failed step ends the flow with no
     * message; only too few points shows a Toast.
     */
    public void config() {
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                super.callback(event);
                if (mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // ret is the callback's result code; 1 counts as success here and in
                            // every callback below, and any other value stops the flow.
                            if (event != null && ret == 1) {
                                ChatProxy.getInstance().getChat(fishId, true, new ChatCallback() {
                                    @Override
                                    public void callback(Chat chat) {
                                        super.callback();
                                        if (ret == 1 && chat != null) {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Equal points are enough: with 100 points and a
                                                    // price of 100 the purchase goes ahead.
                                                    if (event.Points >= chat.Points) {
                                                        // A one-character value sends the flow to buyProp,
                                                        // which parses that character as a number of hours.
                                                        if (chat.getExtraInfo("xgene").length() == 1) {
                                                            buyProp(chat);
                                                        } else {
                                                            // For longer values, a constructor chat with no
                                                            // "xgene" value buys the gift directly. Otherwise
                                                            // boughtGift compares the fetched chat's value
                                                            // (fish) with the constructor chat's value (baby).
                                                            if (TextUtils.isEmpty(BuyGiftHelper.this.chat.getExtraInfo("xgene"))) {
                                                                buyGift(chat);
                                                            } else {
                                                                boughtGift(chat, chat.getExtraInfo("xgene"), BuyGiftHelper.this.chat.getExtraInfo("xgene"));
                                                            }
                                                        }
                                                    } else {
                                                        Toast.makeText(mActivity, R.string.shop_linglongcat_info5, Toast.LENGTH_SHORT).show();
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

    private void buyProp(final Chat chat) {
        // Parsed before the dialog opens, so the value is ready for the synctime step after a
        // successful purchase.
        final int xgene = Integer.parseInt(chat.getExtraInfo("xgene"));
        // The confirmation text names the fetched chat's title and the constructor chat's title.
        String message = "您要购买" + chat.Title + "给您的" + BuyGiftHelper.this.chat.Title + "吗？";
        new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setMessage(message).
                setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<NameValue> list = NameValue.list();
                        list.add(new NameValue("referenceid", chat.ID));
                        // photoid 81 is sent with every purchase unless freeClaimType is 24.
                        if (AppConfiguration.get().freeClaimType != 24) {
                            list.add(new NameValue("photoid", 81));
                        }
                        // The comment is posted on the constructor chat's ID and points at the
                        // fetched chat through referenceid.
                        CommentProxy.getInstance().sendComment(null, BuyGiftHelper.this.chat.ID, 6, 17, list, new CommentCallback() {
                            @Override
                            public void callback(Comment comment) {
                                // A failed purchase returns quietly; the confirmation dialog has
                                // already been dismissed, so the user sees nothing more.
                                if (ret != 1) {
                                    return;
                                }
                                CLog.e("TAG", "=======购买成功=======");
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                                                .setMessage(mActivity.getString(R.string.shop_linglongcat_info4) + chat.Title)
                                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        List<NameValue> list = NameValue.list();
                                                        // move the sync time back by xgene hours
                                                        list.add(new NameValue("synctime", System.currentTimeMillis() - xgene * Constant.TIME_ONE_HOUR));
                                                        // Example: with xgene 3, the synctime sent is the
                                                        // current time minus 3 * Constant.TIME_ONE_HOUR. The
                                                        // activity finishes only after this chatApi call
                                                        // returns ret 1; otherwise it stays open.
                                                        ChatProxy.getInstance().chatApi(BuyGiftHelper.this.chat.FollowingID, BuyGiftHelper.this.chat.ID, list, new ChatCallback() {
                                                            @Override
                                                            public void callback(Chat item) {
                                                                super.callback(item);
                                                                if (ret == 1) {
                                                                    mActivity.runOnUiThread(() -> {
                                                                        dialog.dismiss();
                                                                        mActivity.finish();
                                                                    });
                                                                }
                                                            }
                                                        });
                                                    }
                                                }).show();
                                        // Posted as soon as the result dialog appears, so chat
                                        // lists refresh whether or not the user confirms that
                                        // dialog.
                                        EventBus.getBus().post(new RefreshChatItemListEvent());
                                    }
                                });
                            }
                        });
                        // Runs right after sendComment is queued, without waiting for the
                        // response.
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * fish and baby are each read as five slots: four two-character slices at 0-2, 2-4, 4-6 and
     * 6-8, plus the rest from index 8, so both strings need at least eight characters. A fish slot
     * of "00" is skipped. Otherwise a "00" baby slot buys the gift, an equal slot shows a
     * Snackbar, and a different slot asks again through shouBougth. Slots are handled one after
     * another, so one call can raise several dialogs or Snackbars. Example: fish "0300000000"
     * against baby "0500000000" compares "03" with "05", gives one shouBougth, and skips the other
     * four slots.
     */
    private void boughtGift(Chat chat, String fish, String baby) {
        //分割fish
        String s1 = fish.substring(0, 2);
        if (!"00".equals(s1)) {
            String s11 = baby.substring(0, 2);
            if ("00".equals(s11)) {
                buyGift(chat);
            } else if (s1.equals(s11)) {//相同
                Snackbar.make(mActivity.getWindow().getDecorView(), R.string.shop_info7_cat, Snackbar.LENGTH_SHORT).show();
            } else {
                shouBougth(chat);
            }
        }
        s1 = fish.substring(2, 4);
        if (!"00".equals(s1)) {
            String s11 = baby.substring(2, 4);
            if ("00".equals(s11)) {
                buyGift(chat);
            } else if (s1.equals(s11)) {//相同
                Snackbar.make(mActivity.getWindow().getDecorView(), R.string.shop_info7_cat, Snackbar.LENGTH_SHORT).show();
            } else {
                shouBougth(chat);
            }
        }
        s1 = fish.substring(4, 6);
        if (!"00".equals(s1)) {
            String s11 = baby.substring(4, 6);
            if ("00".equals(s11)) {
                buyGift(chat);
            } else if (s1.equals(s11)) {//相同
                Snackbar.make(mActivity.getWindow().getDecorView(), R.string.shop_info7_cat, Snackbar.LENGTH_SHORT).show();
            } else {
                shouBougth(chat);
            }
        }
        s1 = fish.substring(6, 8);
        if (!"00".equals(s1)) {
            String s11 = baby.substring(6, 8);
            if ("00".equals(s11)) {
                buyGift(chat);
            } else if (s1.equals(s11)) {//相同
                Snackbar.make(mActivity.getWindow().getDecorView(), R.string.shop_info7_cat, Snackbar.LENGTH_SHORT).show();
            } else {
                shouBougth(chat);
            }
        }
        // The last slot takes everything from index 8 on, so any longer tail is compared as a
        // whole here.
        s1 = fish.substring(8);
        if (!"00".equals(s1)) {
            String s11 = baby.substring(8);
            if ("00".equals(s11)) {
                buyGift(chat);
            } else if (s1.equals(s11)) {//相同
                Snackbar.make(mActivity.getWindow().getDecorView(), R.string.shop_info7_cat, Snackbar.LENGTH_SHORT).show();
            } else {
                shouBougth(chat);
            }
        }
    }

    /**
     * Asks once more before buying. Confirm goes on to buyGift's own confirmation dialog; cancel
     * ends the flow.
     */
    private void shouBougth(final Chat chat) {//已购买
        new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        buyGift(chat);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setMessage(mActivity.getString(R.string.shop_linglongcat_info6)).show();
    }

    /**
     * fish is the fetched chat being bought; chat here is the field, the constructor chat that
     * receives the comment. The message joins info1, the price, then info7 or info2 depending on
     * freeClaimType being 23, then the item title, info3 and the constructor chat's title.
     */
    private void buyGift(final Chat fish) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(mActivity.getString(R.string.shop_linglongcat_info1)).append(fish.Points);
        if (AppConfiguration.get().freeClaimType == 23) {
            stringBuilder.append(mActivity.getString(R.string.shop_linglongcat_info7));
        } else {
            stringBuilder.append(mActivity.getString(R.string.shop_linglongcat_info2));
        }
        stringBuilder.append(fish.Title).append(mActivity.getString(R.string.shop_linglongcat_info3)).append(chat.Title);
        new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setMessage(stringBuilder.toString())
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<NameValue> list = NameValue.list();
                        list.add(new NameValue("referenceid", fish.ID));
                        if (AppConfiguration.get().freeClaimType != 24) {
                            list.add(new NameValue("photoid", 81));
                        }
                        // Same request as in buyProp, but success leads straight to the result
                        // dialog with no chatApi step.
                        CommentProxy.getInstance().sendComment(null, chat.ID, 6, 17, list, new CommentCallback() {
                            @Override
                            public void callback(Comment comment) {
                                if (ret != 1) {
                                    return;
                                }
                                CLog.e("TAG", "=======购买成功=======");
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                                                .setMessage(mActivity.getString(R.string.shop_linglongcat_info4) + fish.Title)
                                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                        // Confirming the result dialog finishes mActivity.
                                                        mActivity.finish();
                                                    }
                                                }).show();
                                        EventBus.getBus().post(new RefreshChatItemListEvent());
                                    }
                                });
                            }
                        });
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }
}
