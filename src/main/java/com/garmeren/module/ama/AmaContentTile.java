/*
 * Renders one question-and-answer entry (a Chat) in the list and lets the asked account act on it.
 * bindData fills in the asker header, the offered price and reward line, the status label, the
 * reply, redo and refuse buttons, and the answer preview. Each is chosen by comparing the
 * sign-stripped AccountID and OriginalID with the current account, and by whether ReferenceID is
 * positive. Replying registers an AnswerReceiver on the event bus and opens the recorder; its
 * answer event is linked back through CommentProxy, and refreshData then re-fetches and rebinds
 * the entry. Network callbacks go through the holder's Handler before touching views, and
 * mActivity, supplied by the adapter via setActivity right after construction, is read by both
 * binding and replying.
 */
package com.garmeren.module.ama;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.otto.Subscribe;

import java.util.List;

public class AmaContentTile extends BaseViewHolder<Chat> {
    private ImageView userHeadView;
    private TextView userNameView;
    private TextView targetNameView;
    private TextView helpTipView;
    private TextView questionContentView;
    private TextView askTimeView;
    private TextView statusView;

    private ViewGroup actionLayout;
    private ViewGroup answerLayout;
    private View redoBtn;
    private View replyBtn;
    private View refuseBtn;

    //answer
    private TextView answerUserNameView;
    private TextView answerTimeView;
    private TextView answerTipView;
    private View maskView;
    private ImageView answerImageView;

    /**
     * The entry most recently bound; every click handler reads this field at click time, so it
     * always acts on whatever bindData last stored.
     */
    private Chat chat;
    /**
     * Created without a looper argument, so it posts to the looper of the thread that built the
     * holder; proxy callbacks go through it before touching views or starting activities.
     */
    private Handler handler = new Handler();
    /**
     * Non-null only between goReply and the first answer event, when the receiver unregisters
     * itself and clears this field.
     */
    private AnswerReceiver receiver;

    /**
     * Looks up every child view once and wires the click listeners; none of them read data here,
     * only later through the chat field.
     */
    public AmaContentTile(View itemView) {
        super(itemView);
        userHeadView = (ImageView) itemView.findViewById(R.id.user_head_view);
        userNameView = (TextView) itemView.findViewById(R.id.user_name_view);
        targetNameView = (TextView) itemView.findViewById(R.id.target_name_view);
        helpTipView = (TextView) itemView.findViewById(R.id.help_tip_view);
        questionContentView = (TextView) itemView.findViewById(R.id.question_content_view);
        askTimeView = (TextView) itemView.findViewById(R.id.ask_time_view);
        statusView = (TextView) itemView.findViewById(R.id.status_view);

        actionLayout = (ViewGroup) itemView.findViewById(R.id.action_layout);
        answerLayout = (ViewGroup) itemView.findViewById(R.id.answer_layout);

        redoBtn = itemView.findViewById(R.id.redo_btn);
        // Redo and reply share one flow: both record a new answer through replay.
        redoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replay();
            }
        });
        replyBtn = itemView.findViewById(R.id.reply_btn);
        replyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replay();
            }
        });
        refuseBtn = itemView.findViewById(R.id.refuse_btn);
        refuseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refuse();
            }
        });

        answerUserNameView = (TextView) itemView.findViewById(R.id.answer_user_name_view);
        answerTimeView = (TextView) itemView.findViewById(R.id.answer_time_view);
        answerTipView = (TextView) itemView.findViewById(R.id.answer_tip_view);
        maskView = itemView.findViewById(R.id.mask_view);
        answerImageView = (ImageView) itemView.findViewById(R.id.answer_image_view);
        // The answer lives in a separate chat whose ID is the sign-stripped ReferenceID. Tapping
        // fetches that chat and plays its ID, or shows the may-be-deleted toast when the lookup
        // returns no chat; nothing happens at all unless the callback's ret is 1.
        answerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatProxy.getInstance().getChat(Math.abs(chat.ReferenceID), new ChatCallback() {
                    @Override
                    public void callback(final Chat c, List<Comment> list) {
                        if (ret == 1) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (c != null) {
                                        HLSPlayerActivity.play(answerImageView.getContext(), null, c.ID, null, null, null);
                                    } else {
                                        Toast.makeText(itemView.getContext(), R.string.tip_may_be_deleted, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }
                });

            }
        });

        // Opens the asker's profile using the sign-stripped AccountID; the null check covers a tap
        // before the first bind.
        userHeadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chat != null) {
                    ActivityHelper.goProfile(itemView.getContext(), Math.abs(chat.AccountID));
                }
            }
        });
    }

    @Override
    public void bindData(Chat data) {
        this.chat = data;
        // The avatar uses the sign-stripped AccountID both for the image and for its background
        // colour, with the short name built from first and last name.
        String name = Util.getShortName(chat.m_FirstName, chat.m_LastName);
        FaceLoader.load(userHeadView.getContext(), Math.abs(chat.AccountID), name, Util.getBackgroundColor(Math.abs(chat.AccountID)), userHeadView.getLayoutParams().width, userHeadView);
        userNameView.setText(chat.getAccountName());
        // Cleared first because the text below is built entirely with append; on a recycled holder
        // the previous entry's prices would otherwise remain.
        targetNameView.setText("");
        if (chat.hasExtraInfo("askcncents") || chat.hasExtraInfo("askuscents")) {
            if (chat.hasExtraInfo("askcncents")) {
                // Prices arrive as cent strings in the extra info, and dividing by 100 gives the
                // shown amount, so "150" becomes 1.5 followed by the currency label. A non-numeric
                // value makes parseFloat throw.
                float cns = Float.parseFloat(chat.getExtraInfo("askcncents"));
                SpannableString text = Util.getColorSpan(itemView.getResources(), cns / 100 + " " + itemView.getContext().getString(R.string.cny), android.R.color.holo_red_dark);
                targetNameView.append(text);
            }
            if (chat.hasExtraInfo("askuscents")) {
                float uscents = Float.parseFloat(chat.getExtraInfo("askuscents"));
                SpannableString text = Util.getColorSpan(itemView.getResources(), uscents / 100 + " " + itemView.getContext().getString(R.string.usd), android.R.color.holo_red_dark);
                // The or separator is added only when a first price is already in the text, so a
                // second price is joined to the first while a lone USD price gets no leading
                // separator.
                if (!TextUtils.isEmpty(targetNameView.getText().toString())) {
                    targetNameView.append(" " + itemView.getResources().getString(R.string.or));
                }
                targetNameView.append(" ");
                targetNameView.append(text);
            }
        }
        // Always ends with the lower_ask string and the name from getAccountName2, whether or not
        // any price was shown.
        targetNameView.append(" " + itemView.getContext().getString(R.string.lower_ask) + " " + chat.getAccountName2());

        if (chat.CashPoints > 0) {
            // Outsiders, meaning neither the asker nor the OriginalID account with signs ignored,
            // see the full CashPoints with a diamond icon; the two participants see half of
            // CashPoints with a coin icon.
            if (Math.abs(chat.AccountID) != AppConfiguration.get().ACCOUNT_ID && Math.abs(chat.OriginalID) != AppConfiguration.get().ACCOUNT_ID) {
                Util.setRichTextIcon(helpTipView, itemView.getContext().getString(R.string.pay_can_watch_the_answer), chat.CashPoints + "", R.mipmap.diamond);
            } else {
                Util.setRichTextIcon(helpTipView, itemView.getContext().getString(R.string.someone_look_will_pay), chat.CashPoints / 2 + "", R.mipmap.coins);
            }
        } else {
            helpTipView.setText(itemView.getContext().getString(R.string.answer_for_free));
        }
        questionContentView.setText(chat.Message);
        askTimeView.setText(DateUtil.getDateTimeAgo12(askTimeView.getContext(), chat.CreateTime));
        // Raw AccountID is compared here, so only a positive ID matching the current account with
        // no answer yet shows the waiting status. A negative AccountID on any other entry shows
        // refused, and every remaining case hides the label.
        if (chat.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue() && chat.ReferenceID <= 0) {
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(itemView.getContext().getString(R.string.wait_for_anwser));
        } else if (chat.AccountID < 0) {
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(itemView.getContext().getString(R.string.refused));
        } else {
            statusView.setVisibility(View.GONE);
        }

        // Buttons appear only to the OriginalID account and only while AccountID is positive. An
        // answered entry (ReferenceID > 0) offers redo alone; an unanswered one offers reply and
        // refuse.
        if (Math.abs(chat.OriginalID) != AppConfiguration.get().ACCOUNT_ID) {
            actionLayout.setVisibility(View.GONE);
        } else if (chat.AccountID > 0) {
            actionLayout.setVisibility(View.VISIBLE);
            if (chat.ReferenceID > 0) {
                redoBtn.setVisibility(View.VISIBLE);
                replyBtn.setVisibility(View.GONE);
                refuseBtn.setVisibility(View.GONE);
            } else {
                redoBtn.setVisibility(View.GONE);
                replyBtn.setVisibility(View.VISIBLE);
                refuseBtn.setVisibility(View.VISIBLE);
            }
        } else {
            actionLayout.setVisibility(View.GONE);
        }

        // A positive ReferenceID marks an answered entry. The preview is loaded for the
        // sign-stripped FromID at the width set by setTileWidth, which the adapter calls before
        // bindData so the width is already current here.
        if (chat.ReferenceID > 0) {
            answerLayout.setVisibility(View.VISIBLE);
            answerUserNameView.setText(chat.getAccountName2());
            FaceLoader.load(itemView.getContext(), Math.abs(chat.FromID), "", Util.getBackgroundColor(Math.abs(chat.FromID)), answerImageView.getLayoutParams().width, answerImageView);
            answerTimeView.setText(DateUtil.getDateTimeAgo12(answerTimeView.getContext(), chat.ModifyTime));
            // Only outsiders can face a price. A paid entry shows paid if CacheMap records a
            // payment by this account for this chat ID, otherwise the pay prompt with CashPoints;
            // free entries and both participants get the tap-to-view text.
            if (Math.abs(chat.AccountID) != AppConfiguration.get().ACCOUNT_ID && Math.abs(chat.OriginalID) != AppConfiguration.get().ACCOUNT_ID) {
                if (chat.CashPoints > 0) {
                    if (CacheMap.hasPaid(mActivity, AppConfiguration.get().ACCOUNT_ID, chat.ID)) {
                        answerTipView.setText(R.string.paid);
                    } else {
                        Util.setRichTextIcon(answerTipView, itemView.getContext().getString(R.string.pay_and_see), chat.CashPoints + "", R.mipmap.diamond);
                    }
                } else {
                    answerTipView.setText(R.string.tap_2_view);
                }
            } else {
                answerTipView.setText(R.string.tap_2_view);
            }
        } else {
            answerLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTileWidth(int width) {
        // Mask and preview both take the tile width minus 96 dp at a 16:9 ratio, and the tip is
        // sized to cover the preview exactly. For example, a 1080 px tile at density 3 loses 288
        // px, leaving 792 x 445, since integer 792*9/16 is 445.
        maskView.getLayoutParams().width = width - Util.dip2px(maskView.getContext(), 96);
        maskView.getLayoutParams().height = maskView.getLayoutParams().width * 9 / 16;
        answerImageView.getLayoutParams().width = width - Util.dip2px(answerImageView.getContext(), 96);
        answerImageView.getLayoutParams().height = answerImageView.getLayoutParams().width * 9 / 16;
        answerTipView.getLayoutParams().width = answerImageView.getLayoutParams().width;
        answerTipView.getLayoutParams().height = answerImageView.getLayoutParams().height;
    }

    private void refuse() {
        // Asks for confirmation first. Only the positive button sends the rejection comment, with
        // the reject_question string under "message", against FollowingID and the chat ID, and
        // then reloads the entry when ret is 1; cancel only dismisses.
        new AlertDialog.Builder(itemView.getContext(), R.style.GarmerenDialog)
                .setMessage(R.string.tip_question_reject_question)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<NameValue> list = NameValue.list();
                        list.add(new NameValue("message", itemView.getContext().getString(R.string.reject_question)));
                        CommentProxy.getInstance().sendComment(chat.FollowingID, chat.ID, 6, 21, list, new CommentCallback() {
                            @Override
                            public void callback(Comment comment) {
                                if (ret == 1) {
                                    refreshData();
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

    private void replay() {
        // From API 23 recording needs a runtime permission; when requestRecordPermission returns
        // false, this call does nothing further.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (SystemUtil.requestRecordPermission(mActivity)) {
                goReply();
            }
        } else {
            goReply();
        }
    }

    private void goReply() {
        // Registered before the recorder opens so the receiver is already listening when the
        // answer event arrives.
        receiver = new AnswerReceiver();
        EventBus.getBus().register(receiver);
        HLSRecorderActivity.goActivityForAnswer(itemView.getContext(), 16L, null, chat.CashPoints, 0);
    }

    private void refreshData() {
        // Re-fetches this entry by its ID and rebinds it on the handler's thread; a ret other than
        // 1 or a null chat leaves the tile unchanged.
        ChatProxy.getInstance().getChat(chat.ID, new ChatCallback() {
            @Override
            public void callback(final Chat c, List<Comment> list) {
                if (ret == 1 && c != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            bindData(c);
                        }
                    });
                }
            }
        });
    }

    /**
     * Listens for the CreateAnswerChatEvent that completes one reply attempt started by goReply.
     */
    public class AnswerReceiver {
        @Subscribe
        public void whenCreateAnswer(CreateAnswerChatEvent event) {
            // Unregisters on the first event, so one reply attempt links at most one answer to
            // this chat.
            EventBus.getBus().unregister(receiver);
            receiver = null;
            // A null chat in the event sends nothing and leaves the question as it was. Otherwise
            // a comment carrying the new chat's ID as referenceid is sent for this chat, and a ret
            // of 1 triggers refreshData to rebind the tile.
            if (event.chat != null) {
                List<NameValue> list = NameValue.list();
                list.add(new NameValue("message", itemView.getContext().getString(R.string.answer_question)));
                list.add(new NameValue("referenceid", event.chat.ID));
                CommentProxy.getInstance().sendComment(16L, chat.ID, 6, 22, list, new CommentCallback() {
                    @Override
                    public void callback(Comment comment) {
                        if (ret == 1) {
                            refreshData();
                        }
                    }
                });
            }
        }
    }
}
