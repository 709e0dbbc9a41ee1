/*
 * Shows one card in a paged view that lets the user spend points to claim a constellation.
 * Clicking the redeem button first loads the user's profile and checks the point balance. If the
 * user confirms, the client posts a comment against the free-claim id. Only if that post succeeds
 * does redeem() fetch the same claim event and submit the on-chain claim. Each network callback
 * switches back to the UI thread through mActivity before it touches any dialog.
 */
package com.garmeren.module.xingzuo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.StringUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BasePageHolder;
import com.garmeren.android.widget.FontTextView;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

public class RedeemPageHolder extends BasePageHolder<Chat> {
    private CardView cardView;

    private RoundedImageView redeemImage;
    FontTextView redeemBtn;
    /**
     * Created anew on each redeem() call and dismissed by the chain callback, so the dialog stays
     * on screen until the claim reports back.
     */
    ProgressDialog progress;

    /**
     * Only inflates the view and finds its widgets here; button listeners wait until bind() so
     * they can capture the Chat being shown.
     */
    public RedeemPageHolder(Activity mActivity, ViewGroup mContainer, Long channelId){
        this.mActivity = mActivity;
        this.mContainer = mContainer;
        mChannelId = channelId;
        // Passing attachToRoot as false leaves adding the card to the container's owner, which
        // gets it through getView().
        View view = LayoutInflater.from(mActivity).inflate(R.layout.redeem_page_item_view, mContainer, false);
        cardView = (CardView)view.findViewById(R.id.card_container);
        // Tagging the card with this holder lets code that holds only the view get back to the
        // holder.
        cardView.setTag(this);

        redeemImage = view.findViewById(R.id.image_bank_horoscope);
        redeemBtn = view.findViewById(R.id.redeem_btn);
    }

    @Override
    public CardView getView() {
        return cardView;
    }

    @Override
    public void bind(Chat chat, int position, int count) {
        if(chat != null){
            // SubType is offset by 25 into the image array, so SubType 25 shows entry 0. A null
            // chat leaves the card unbound and without a click listener.
            redeemImage.setImageResource(StringUtil.contellationArr4[chat.SubType.intValue()-25]);
            redeemBtn.setOnClickListener(v -> {
                // Balance is re-read on every click rather than cached, and nothing happens unless
                // ret is 1 and a profile event comes back.
                UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
                    @Override
                    public void callback(Event event) {
                        super.callback(event);
                        if(ret==1 && event != null){
                            mActivity.runOnUiThread(() -> {
                                // redeeming costs 50 points
                                if(event.Points.intValue()>=50){
                                    // The confirm dialog is the only path that reaches the claim;
                                    // Cancel just dismisses it.
                                    new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setTitle(R.string.redeem_constellation_info)
                                            .setPositiveButton(R.string.sure, (dialog, which) -> {
                                                List<NameValue> values = NameValue.list();
                                                // The cost sent with the comment is the same 50 that
                                                // the balance check above compares against.
                                                values.add(new NameValue("referenceid", "50"));
                                                // The comment posted against the free-claim id is
                                                // what precedes the chain claim; redeem() runs only
                                                // when this post returns ret 1.
                                                CommentProxy.getInstance().sendComment(AppConfiguration.get().freeClaimId, null, 101, 81, values, new CommentCallback() {
                                                    @Override
                                                    public void callback(Comment comment) {
                                                        if(ret==1) {
                                                            mActivity.runOnUiThread(() -> redeem(chat));
                                                        }else{
                                                            Snackbar.make(redeemBtn, R.string.redeem_unsuccessful, Snackbar.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                });
                                            })
                                            .setNegativeButton(mActivity.getString(R.string.cancel), (dialog, which) -> dialog.dismiss())
                                            .show();
                                }else {
                                    // With, for example, 49 points, the user sees this dialog and
                                    // no request is sent.
                                    new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setTitle(R.string.insufficent_point)
                                            .setPositiveButton(R.string.ok, (dialog, which) -> {
                                                dialog.dismiss();
                                            })
                                            .setNegativeButton(mActivity.getString(R.string.refill), (dialog, which) -> {
                                                Snackbar.make(redeemBtn, "去充值", Snackbar.LENGTH_SHORT).show();
                                                dialog.dismiss();
                                            })
                                            .show();
                                }
                            });
                        }
                    }
                });
            });
        }
    }

    final  void redeem(Chat chat){
        // The private key comes from a storage area whose name is an MD5 hash of a prefix and the
        // app id, under a key ending in the account id; if nothing is stored, an empty string is
        // passed on.
        String md5Key = Util.md5("eos_keys_"+AppConfiguration.get().APP);
        String pvk = PersistStorage.getStorage(md5Key).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        // The claim event is fetched again so its "onChain" transfer info can go into the chain
        // call.
        EventProxy.getInstance().getEvent(AppConfiguration.get().freeClaimId, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                super.callback(event);
                if(ret==1 && event != null){
                    mActivity.runOnUiThread(() -> {
                        progress = new ProgressDialog(mActivity);
                        // A non-cancelable progress dialog blocks further taps until the chain
                        // callback dismisses it.
                        progress.setCancelable(false);
                        progress.show();
                        // The chain takes SubType minus 24, one more than the image index: SubType
                        // 25 is claimed as 1.
                        ChainUtil.claimConstellation(AppConfiguration.get().EOS_ACCOUNT_NAME, event.getTransferInfo("onChain"), pvk, chat.SubType.intValue()-24, true, new StateCallback() {
                            @Override
                            public void callback(boolean success) {
                                // The result is shown only while the holder still has an activity;
                                // both branches dismiss the progress dialog before showing a
                                // Snackbar.
                                if(mActivity != null) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (success) {
                                                progress.dismiss();
                                                Snackbar.make(redeemBtn, R.string.redeem_success, Snackbar.LENGTH_SHORT).show();
                                            } else {
                                                progress.dismiss();
                                                Snackbar.make(redeemBtn, R.string.redeem_unsuccessful, Snackbar.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    });
                }
            }
        });
    }

    /**
     * Pausing, starting and releasing need no work here, and start() reports false.
     */
    @Override
    public void pause() {
    }

    @Override
    public boolean start() {
        return false;
    }

    @Override
    public void release() {
    }
}
