/*
 * Shows one match entry as the first row of a list, followed by its comments and a footer row, and
 * lets viewers pay for that match or for a yearly pass while the owner posts photo comments.
 * onViewCreated seeds the list with the match and, for a positive id, calls loadUserInfo, which
 * scans the followingId's type 1 comments for a yearly offer and then calls loadMore to fetch the
 * item's type 6 comments, keep those of type 58 and set hasOffer from type 34 ones. The two flags
 * hasOffer and hasOfferYear, together with the match time in the item's extra info, decide the
 * labels and click actions of the two pay buttons. Paying goes through showPayDialog, then goPay
 * for a non-zero price or straight to sendComment when free, and sendComment posts a type 34
 * comment that records the purchase and updates the flags. Network callbacks post their view
 * changes back with runOnUiThread, and bus events add or remove comments in the shared comments
 * list.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.common.pay.PayCallback;
import com.garmeren.android.common.pay.PayEntry;
import com.garmeren.android.common.pay.PayProxy;
import com.garmeren.android.events.CommentDataRefreshEvent;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.ExtraObject;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.DividerDecoration;
import com.garmeren.android.view.item.ItemMapHeadViewHolder;
import com.garmeren.android.view.item.ItemMatchCommentHolder;
import com.garmeren.android.view.item.ItemMatchViewHolder;
import com.garmeren.android.view.timeline.FootView;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Expects mItem to be a Chat whenever the pay buttons are pressed or comments load, since those
 * paths cast it without a check.
 */
public class MatchItemFragment extends BaseItemFragment {

    private static final String TAG = MatchItemFragment.class.getSimpleName();

    /**
     * Creates the fragment with an empty arguments bundle and keeps the item only in the mItem
     * field set here.
     */
    public static MatchItemFragment newInstance(Entry item) {
        final MatchItemFragment fragment = new MatchItemFragment();
        fragment.setArguments(new Bundle());
        fragment.mItem = item;
        return fragment;
    }

    private RecyclerView listView;
    private CommentAdapter listAdapter;
    private View bottomView;
    private CardView commentButton;
    private TextView payOne;
    private TextView payYear;
    private FootView footView;
    /**
     * Time of the yearly offer comment, set together with hasOfferYear by loadUserInfo or by a
     * successful yearly sendComment; showLeaguerDialog reads it as the start of the pass.
     */
    private Long mTime;

    /**
     * Rows of the list in display order: index 0 is the match entry when its id is positive,
     * comments follow, and footObject is kept last by the adapter's append methods.
     */
    List<Entry> comments = new ArrayList<>();
    /**
     * Placeholder entry for the footer row; its contentView is the single FootView layout, so only
     * one footer row can be shown.
     */
    public FootObject footObject = new FootObject();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        // Rows are sized to the full screen width.
        tileWidth = SystemUtil.getScreenWidth(getActivity());
        // Registered here and unregistered in onDestroy, so RefreshCommentDataList receives bus
        // events for the whole fragment lifetime.
        EventBus.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        final View view = inflater.inflate(R.layout.fragment_match_item, container, false);
        bottomView = view.findViewById(R.id.comment_bottom_bar);
        listView = view.findViewById(R.id.list_view);
        commentButton = view.findViewById(R.id.comment_button);
        payOne = view.findViewById(R.id.pay_one_button);
        payYear = view.findViewById(R.id.pay_year_button);

        listAdapter = new CommentAdapter();
        final LinearLayoutManager manager = new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(manager);
        listView.addItemDecoration(new DividerDecoration(mActivity));
        listView.setAdapter(listAdapter);
        footView = new FootView(mActivity);
        footView.getContentView();
        // The footer row reuses this one content view instead of inflating a new one per holder.
        footObject.contentView = footView.getContentView();
        // Owner-only button that opens a dialog for posting a photo comment with a name and a
        // message.
        commentButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                View view = LayoutInflater.from(mActivity).inflate(R.layout.comment_send_dialog, null);
                // Stored in a field so onActivityResult can put the uploaded photo into this
                // dialog's icon and record its URL as the icon's tag.
                commentIcon = (ImageView) view.findViewById(R.id.comment_icon_btn);
                EditText setCommentName = view.findViewById(R.id.set_comment_name);
                TextView sendComment = view.findViewById(R.id.send_comment);
                EditText setComment = view.findViewById(R.id.set_comment);

                commentIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The chosen photo comes back through onActivityResult, which uploads it
                        // and sets the icon's tag to the download URL.
                        PickPhotoActivity.pickPhoto(mActivity, 1);
                    }
                });

                sendComment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Requires an uploaded photo (a non-blank tag), a name and a message; if
                        // any is blank a hint is shown and nothing is sent.
                        if (commentIcon.getTag() == null
                                || TextUtils.isEmpty(setCommentName.getText().toString().trim())
                                || TextUtils.isEmpty(commentIcon.getTag().toString().trim())
                                || TextUtils.isEmpty(setComment.getText().toString().trim())) {
                            Snackbar.make(commentIcon, R.string.snakebar_info1_match, Snackbar.LENGTH_SHORT).show();
                        } else {
                            List<NameValue> pairs = NameValue.list();
                            pairs.add(new NameValue("pageurl", commentIcon.getTag().toString().trim()));
                            pairs.add(new NameValue("photoid", 0));
                            // Name and message travel in one field joined by "%|", so a name A and
                            // text B are sent as "A%|B".
                            pairs.add(new NameValue("message", setCommentName.getText().toString().trim() + "%|" + setComment.getText().toString().trim()));
                            // Sends as type 6 with comment type 58, the same type loadMore keeps
                            // when listing comments, so the new row matches what a reload would
                            // show.
                            CommentProxy.getInstance().sendComment(mItem.getFollowingId(), mItem.getId(),
                                    6, 58, pairs, new CommentCallback() {
                                        @Override
                                        public void callback(final Comment comment) {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Only when ret is 1 is the comment cached, appended
                                                    // before the footer and the dialog closed; otherwise
                                                    // the dialog stays open with a failure hint.
                                                    if (ret == 1) {
                                                        CommentProxy.getInstance().cacheComment(mItem.getFollowingId(), mItem.getId(),
                                                                6, 0, comment);
                                                        listAdapter.appendData(comment);
                                                        listAdapter.notifyDataSetChanged();
                                                        dialog.dismiss();
                                                    } else {
                                                        Snackbar.make(commentIcon, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        }
                                    });
                        }
                    }
                });
                final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog);
                builder.setView(view);
                builder.create();
                // Keeps the shown dialog in the shared dialog field, which the send callback
                // dismisses; showLeaguerDialog writes the same field.
                dialog = builder.show();
            }
        });
        // Single-match button; its action depends on whether the current time is before the match
        // time stored as epoch milliseconds under the extra key time.
        payOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Chat item = (Chat) mItem;
                // Before the match time, a click opens the single-match pay dialog only while
                // neither offer flag is set; with either flag set nothing changes here.
                if (System.currentTimeMillis() < Long.parseLong(item.getExtraInfo("time"))) {
                    if (!hasOffer && !hasOfferYear) {
                        if (hasOfferYear) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hasOffer = true;
                                    payOne.setText(R.string.ordered);
                                    payOne.setBackgroundColor(Color.GRAY);
                                }
                            });
                        } else if (hasOffer) {
                            payOne.setText(R.string.ordered);
                            payOne.setBackgroundColor(Color.GRAY);
                        } else {
                            showPayDialog(false);
                        }
                    }
                } else {
                    if (!hasOffer && !hasOfferYear) {
                        showPayDialog(false);
                    } else {
                        if (item.PageUrl.startsWith("rtmp://") || (item.PageUrl.endsWith(".m3u8") && ((System.currentTimeMillis() - item.ModifyTime) >= 180060L))){
                            // A non-zero ReferenceID is used by absolute value, so -42 plays 42;
                            // zero falls back to the item's own ID.
                            HLSPlayerActivity.play(getContext(), item.getFollowingId(), (item.ReferenceID != 0 ? Math.abs(item.ReferenceID) : item.ID), null, null, null);
                        } else {
                            Toast.makeText(mActivity, R.string.toast_info, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
        // With a yearly offer the button shows the pass period, otherwise it opens the yearly pay
        // dialog.
        payYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hasOfferYear) {
                    showLeaguerDialog();
                } else {
                    showPayDialog(true);
                }
            }
        });
        return view;
    }


    /**
     * Shows the yearly pass start from mTime, an end one year later and the days left. The end
     * keeps the start's month, day and time and only adds one to the year. Days left is 365 minus
     * whole days since mTime, so a pass bought 10 days and some hours ago shows 355. mTime is set
     * wherever hasOfferYear is set, and this runs only while that flag is true.
     */
    private void showLeaguerDialog() {
        View dialogView = LayoutInflater.from(mActivity).inflate(R.layout.leaguer_dialog_view, null);
        TextView startTime = dialogView.findViewById(R.id.tv_start_time);
        TextView stopTime = dialogView.findViewById(R.id.tv_stop_time);
        TextView stopDay = dialogView.findViewById(R.id.tv_stop_day);
        startTime.setText(DateUtil.formatTime(mTime, "yyyy/MM/dd HH:mm"));
        String stopYear = DateUtil.formatTime(mTime, "yyyy");
        String time = DateUtil.formatTime(mTime, "MM/dd HH:mm");
        int days = (int) ((System.currentTimeMillis() - mTime) / 86400000L);
        stopTime.setText((Long.parseLong(stopYear) + 1) + "/" + time);
        stopDay.setText(getString(R.string.day, "" + (365 - days)));
        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog);
        builder.setView(dialogView);
        builder.create();
        dialog = builder.show();
    }

    /**
     * Shows a price sheet for one match (all false) or the yearly pass (all true) and stores the
     * price in cents in cash for goPay and sendComment.
     */
    private void showPayDialog(boolean all) {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.pay_dialog_view, null);
        final Dialog dialog = new Dialog(mActivity, R.style.dialog_background);
        ImageView closeImage = view.findViewById(R.id.iv_close);
        final TextView matchPayMuch = view.findViewById(R.id.match_pay_much);
        TextView payTitle = view.findViewById(R.id.tv_match_title);
        tvEnterPay = view.findViewById(R.id.tv_enter_pay);
        payTitle.setText(getString(all == true ? R.string.recharge_match : R.string.buy_match));
        if (all) {
            // The yearly price comes from the event's Payment transfer info, fetched
            // asynchronously, so cash is only set once this callback runs.
            EventProxy.getInstance().getEvent(mItem.getFollowingId(), new EventCallback() {
                @Override
                public void callback(final Event event) {
                    if (!TextUtils.isEmpty(event.getTransferInfo("Payment"))) {
                        // Payment is in whole units and cash in cents: "12.5" gives 1250.0 and
                        // cash 1250; the int cast drops any fraction left after scaling.
                        double price = Double.valueOf(event.getTransferInfo("Payment")) * 100;
                        cash = (int) price;
                        // The price label is only updated when ret is 1, while cash is set either
                        // way.
                        if (ret == 1) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    matchPayMuch.setText(event.getTransferInfo("Payment").isEmpty() ? getString(R.string.free) : "" + Double.valueOf(event.getTransferInfo("Payment")));
                                }
                            });
                        }
                    }
                }
            });
        } else {
            final Chat item = (Chat) mItem;
            // CashPoints is already in cents: 1250 displays as 12.5 and 0 as the free label.
            cash = item.CashPoints;
            matchPayMuch.setText(item.CashPoints / 100.0f == 0 ? getString(R.string.free) : Float.toString(item.CashPoints / 100.0f));
        }
        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setWindowAnimations(R.style.dialog_anim_style); // 添加动画
        WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        lp.x = 0; // 新位置X坐标
        lp.y = mActivity.getWindowManager().getDefaultDisplay().getHeight(); // 新位置Y坐标
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度
        dialog.onWindowAttributesChanged(lp);
        dialog.setCanceledOnTouchOutside(true); // 设置点击Dialog外部任意区域关闭Dialog
        dialog.show();
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        tvEnterPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cash is read when the button is pressed; a zero price skips payment and records
                // the offer directly through sendComment.
                if ((float) cash / 100 == 0) {
                    sendComment(all);
                } else {
                    goPay(all);
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Price in cents of the sheet last shown; null until showPayDialog sets it.
     */
    private Integer cash;

    /**
     * Starts a USD payment for cash cents through a new PayProxy, kept in payProxy so
     * onActivityResult can forward request code 22 to it. The order ID joins the account ID and
     * the current millisecond time with an underscore, and the amount is cash divided by 100, so
     * 1250 pays 12.5. Only when ret is 1 is the offer recorded with sendComment; otherwise the
     * returned message is shown.
     */
    private void goPay(boolean all) {
        PayEntry payEntry = new PayEntry();
        payEntry.currency = "USD";
        payEntry.description = getString(R.string.buymatch);
        payEntry.orderID = AppConfiguration.get().ACCOUNT_ID + "_" + System.currentTimeMillis();
        payEntry.amount = cash / 100.0f;
        payEntry.productID = "temporder";
        payProxy = new PayProxy();
        payProxy.pay(0, mActivity, payEntry, new PayCallback() {
            @Override
            public void payCallback(final int ret, final String msg, Bundle data) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1) {
                            sendComment(all);
                            Toast.makeText(mActivity, getString(R.string.tip_pay_success), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // The proxy is released after every result, success or not, so each payment builds
                // a new one.
                if (payProxy != null) {
                    payProxy.destroy();
                    payProxy = null;
                }
            }
        });
    }

    /**
     * Records an offer as a comment of type 34 that carries cash as photoid. The yearly offer
     * posts to the followingId with type 1, the single one to the item id with type 6; these are
     * the same lists loadUserInfo and loadMore scan for type 34 when the screen reloads.
     */
    private void sendComment(final boolean all) {
        List<NameValue> pairs = NameValue.list();
        pairs.add(new NameValue("message", "offer it."));
        pairs.add(new NameValue("photoid", cash));
        CommentProxy.getInstance().sendComment(mItem.getFollowingId(), all ? mItem.getFollowingId() : mItem.getId(), all ? 1 : 6,
                34, pairs,
                new CommentCallback() {
                    @Override
                    public void callback(final Comment comment) {
                        // Flags and labels change only when ret is 1, so a failed post leaves the
                        // buttons as they were.
                        if (ret == 1) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (all) {
                                        // mTime comes from the new comment so showLeaguerDialog
                                        // can compute the pass period without reloading.
                                        mTime = comment.getTime();
                                        hasOfferYear = true;
                                        payYear.setText(R.string.account_info);
                                    } else if (((Chat) mItem).SubType == 20) {
                                        hasOffer = true;
                                        payOne.setText(R.string.ordered);
                                        payOne.setBackgroundColor(Color.GRAY);
                                    } else {
                                        hasOffer = true;
                                        payOne.setText(R.string.watch);
                                    }
                                }
                            });
                        }
                    }
                });
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        // Only a saved match (positive id) becomes the first row and triggers loading; otherwise
        // the list stays empty and the buttons keep their layout labels.
        if (mItem.getId() > 0) {
            comments.add(mItem);
            loadUserInfo();
        }
        // Account ids are compared by absolute value; the owner gets the comment button and no pay
        // buttons.
        if (Math.abs(mItem.getAccountId()) == AppConfiguration.get().ACCOUNT_ID) {
            bottomView.setVisibility(View.VISIBLE);
            commentButton.setVisibility(View.VISIBLE);
            payOne.setVisibility(View.GONE);
            payYear.setVisibility(View.GONE);
        } else {
            // Viewers see the pay buttons, but the bottom bar is made visible only after
            // loadUserInfo succeeds.
            commentButton.setVisibility(View.GONE);
            payOne.setVisibility(View.VISIBLE);
            payYear.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the followingId's type 1 comments and marks a yearly offer for each type 34 comment by
     * the current account; the last such comment in list order sets mTime. Then, on the UI thread,
     * it shows the bottom bar, sets the yearly label and loads the match comments, so the yearly
     * flag is known before loadMore labels the single button.
     */
    private void loadUserInfo() {
        // The fifth argument is true only when the current account owns the item, and the same
        // value is passed on to loadMore.
        CommentProxy.getInstance().getList(mItem.getFollowingId(), mItem.getFollowingId(),
                1, null, mItem.getAccountId().intValue() == AppConfiguration.get().ACCOUNT_ID.intValue(), null, null, new CommentListCallback() {
                    @Override
                    public void callback(List<Comment> list) {
                        if (ret == 1) {
                            for (int i = 0; i < list.size(); i++) {
                                String year = DateUtil.formatTime(list.get(i).getTime(), "yyyy");
                                String time = DateUtil.formatTime(list.get(i).getTime(), "MM-dd HH:mm:ss");
                                String startYear = (Long.parseLong(year) + 1) + time;
                                String startYear1 = DateUtil.formatTime(list.get(i).getTime(), "yyyy-MM-dd HH:mm:ss");
                                if (Math.abs(list.get(i).getAccountId()) == AppConfiguration.get().ACCOUNT_ID && list.get(i).CommentType == 34 &&
                                        !startYear1.equals(startYear)) {
                                    mTime = list.get(i).getTime();
                                    hasOfferYear = true;
                                }
                            }
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    bottomView.setVisibility(View.VISIBLE);
                                    if (hasOfferYear) payYear.setText(R.string.account_info);
                                    else payYear.setText(R.string.pay_year);
                                    loadMore(null, mItem.getAccountId().intValue() == AppConfiguration.get().ACCOUNT_ID.intValue() ? true : false);
                                }
                            });
                        }
                    }
                });
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Map head holders need the fragment's lifecycle calls forwarded to them; other head
        // holders receive nothing here.
        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onLowMemory();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets a map head holder store its own state in the same bundle.
        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onSaveInstanceState(outState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here stops bus events from reaching the adapter after the fragment is
        // destroyed.
        EventBus.getBus().unregister(this);
        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onDestroy();
        }
    }

    /**
     * Fetches type 6 comments for the item after lastModifyTime, null for the first page. Type 58
     * comments become list rows and a type 34 comment by the current account sets hasOffer. Before
     * the match time the button is grey ordered once either flag is set, else red pay; after it,
     * the button reads watch with either flag and pay otherwise.
     */
    private void loadMore(final Long lastModifyTime, boolean all) {
        int type = 6;
        CommentProxy.getInstance().getList(mItem.getFollowingId(), mItem.getId(),
                type, lastModifyTime, all, null, null, new CommentListCallback() {
                    @Override
                    public void callback(List<Comment> list) {
                        List<Comment> msgsList = new ArrayList<>();
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).CommentType == 58) {
                                msgsList.add(list.get(i));
                            }
                            if (Math.abs(list.get(i).getAccountId()) == AppConfiguration.get().ACCOUNT_ID && list.get(i).CommentType == 34) {
                                hasOffer = true;
                            }
                        }
                        // Stops when the fragment has no activity by the time the reply arrives.
                        if (mActivity == null) return;
                        if (ret == 1) {
                            if (msgsList.size() >= 0) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final Chat item = (Chat) mItem;
                                        if (System.currentTimeMillis() < Long.parseLong(item.getExtraInfo("time"))) {
                                            if (hasOfferYear) {
                                                payOne.setText(!hasOffer ? R.string.ordered : R.string.ordered);
                                                payOne.setBackgroundColor(Color.GRAY);
                                            } else {
                                                payOne.setText(!hasOffer ? R.string.pay_one : R.string.ordered);
                                                payOne.setBackgroundColor(!hasOffer ? Color.RED : Color.GRAY);
                                            }
                                        } else {
                                            if (hasOfferYear) {
                                                payOne.setText(!hasOffer ? R.string.watch : R.string.watch);
                                            } else {
                                                payOne.setText(!hasOffer ? R.string.pay_one : R.string.watch);
                                            }
                                        }
                                        // An empty page shows the no-comment footer, otherwise the
                                        // no-more footer, so every load is treated as the last
                                        // page.
                                        if (msgsList.size() == 0) {
                                            footView.setLoading(FootView.STATE_NOCOMMENT);
                                        } else {
                                            footView.setLoading(FootView.STATE_NOMORE);
                                        }
                                        // Appending also moves the footer to the end and refreshes
                                        // the whole list.
                                        listAdapter.appendData(msgsList);
                                    }
                                });
                            }
                        }
                    }
                });
    }

    /**
     * Bus handler: an added comment goes in just before the footer and a deleted one is removed by
     * equality, each followed by a full refresh.
     */
    @Subscribe
    public void RefreshCommentDataList(CommentDataRefreshEvent event) {
        if (event.add) {
            listAdapter.appendData(event.comment);
            listAdapter.notifyDataSetChanged();
        } else {
            listAdapter.deleteData(event.comment);
        }
    }

    /**
     * Request code 2 returns picked photos: the first is uploaded under flash/<account id>/sc<item
     * id>-<millis>.jpg and shown in the open comment dialog's icon. Request code 22 is passed to
     * the active PayProxy. Other codes and results that are not OK are ignored.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (reqCode == 2) {
                String[] photos = data.getStringArrayExtra("photos");
                // Needs the comment dialog to have been opened, since commentIcon is only set
                // there.
                if (photos.length > 0 && commentIcon != null) {
                    String localPath = photos[0];
                    TransferMgr transfer = new TransferMgr(mActivity);
                    String remotePath = "flash/"+AppConfiguration.get().ACCOUNT_ID + "/sc" + mItem.getId() + "-" + System.currentTimeMillis() + ".jpg";
                    transfer.upload(remotePath, localPath, new TransferUploadListener() {

                        @Override
                        public void onSuccess(Long id, String localPath, String remotePath) {
                            // The local file is deleted once the upload has succeeded.
                            File file = new File(localPath);
                            if (file.exists()) {
                                file.delete();
                            }
                            String url = transfer.getDownloadUrl(remotePath);
                            // The tag holds the download URL that the send button posts as
                            // pageurl.
                            commentIcon.setTag(url);
                            // Picasso resizes the image to the icon's layout size and crops it to
                            // fill.
                            Picasso.with(mActivity)
                                    .load(url)
                                    .resize(commentIcon.getLayoutParams().width, commentIcon.getLayoutParams().height)
                                    .centerCrop()
                                    .into(commentIcon);
                        }

                        @Override
                        public void onFailure(Long id) {
                            // The tag keeps its previous value on failure, so sending stays
                            // blocked until an upload succeeds.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Snackbar.make(commentIcon, "please choose again...", Snackbar.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                }
            } else if (reqCode == 22) {
                if (payProxy != null)
                    payProxy.onActivityResult(reqCode, resultCode, data);
            }
        }
    }

    private ImageView commentIcon;
    private AlertDialog dialog;
    private TextView tvEnterPay;
    private PayProxy payProxy;
    private boolean hasOffer = false;  // match is payed or free
    private boolean hasOfferYear = false;  //year live match is payed free

    /**
     * Renders the comments list: position 0 always uses the match layout, a FootObject uses the
     * footer and every other entry the comment layout.
     */
    private class CommentAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        private static final int ITEMVIEWTYPE_TYPE_MATCH = 1;
        private static final int ITEMVIEWTYPE_COMMENT_PHOTO = 6;
        private static final int ITEMVIEWTYPE_FOOT_VIEW = 8;


        /**
         * Does not notify the list; callers refresh it themselves.
         */
        public void appendData(Entry comment) {
            comments.remove(footObject);
            comments.add(comment);
            comments.add(footObject);
        }

        /**
         * Removes by equality and refreshes even when nothing matched.
         */
        void deleteData(Entry comment) {
            if (comments.size() > 0) {
                comments.remove(comment);
            }
            notifyDataSetChanged();
        }

        /**
         * The footer is re-added even for an empty list, so it stays the last row.
         */
        public void appendData(List<Comment> comment) {
            comments.remove(footObject);
            if (comment.size() > 0) {
                comments.addAll(comment);
            }
            comments.add(footObject);
            notifyDataSetChanged();
        }

        /**
         * Returns the taken time of the entry just before the footer when it is a Comment, else
         * null.
         */
        public Long getLastItemTime() {
            if (comments.size() > 0) {
                Entry entry = comments.get(comments.size() - 2);
                if (entry instanceof Comment) {
                    return entry.getTakenTime();
                }
            }
            return null;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseViewHolder viewHolder = null;
            switch (viewType) {
                case ITEMVIEWTYPE_TYPE_MATCH:
                    viewHolder = new ItemMatchViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_match_view, parent, false));
                    break;
                case ITEMVIEWTYPE_FOOT_VIEW:
                    // Every footer holder wraps the same content view built in onCreateView.
                    viewHolder = new JustViewHolder(footObject.contentView);
                    break;
                case ITEMVIEWTYPE_COMMENT_PHOTO:
                    // Comment holders receive mItem as well as their own row data.
                    viewHolder = new ItemMatchCommentHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_match_comment, parent, false), mItem);
                    break;
            }
            if (viewHolder != null) {
                // Holders get the adapter and the activity before they are bound.
                viewHolder.setAdapter(listAdapter);
                viewHolder.setActivity(mActivity);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            holder.bindData(comments.get(position));
        }

        @Override
        public int getItemCount() {
            return comments.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is the match layout whatever entry sits there, which relies on
            // onViewCreated adding mItem first.
            if (position == 0) {
                return ITEMVIEWTYPE_TYPE_MATCH;
            } else {
                if (comments.get(position) instanceof FootObject) {
                    return ITEMVIEWTYPE_FOOT_VIEW;
                } else {
                    return ITEMVIEWTYPE_COMMENT_PHOTO;
                }
            }
        }
    }

    /**
     * Holder for the footer row; its view is driven through footView, so binding does nothing.
     */
    private class JustViewHolder extends BaseViewHolder<Entry> {

        JustViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindData(Entry entry) {
        }

        @Override
        public void setTileWidth(int width) {

        }
    }

    /**
     * Marker type that getItemViewType checks with instanceof to choose the footer layout.
     */
    private class FootObject extends ExtraObject {
    }
}
