/*
 * Binds a poll or quiz Chat into a card view. The card shows the question, an optional description
 * and the device name from the profile of the chat's AccountID, and then either up to four
 * tappable options or an intro line with a yes/no pair. bindData fills the views and starts
 * isAnswer, which looks for the current account's earlier answer comment and, if it finds one,
 * draws the result bars at once. A tap sends a vote through ChatProxy. On the reply it records the
 * choice as a comment, draws the bars and the correct or error marks, posts a MoveToNextEvent, and
 * may copy the chat into a channel named in the event's transfer info. clickFlag, selectLocation
 * and correctAnswer are the shared state that ties these steps together, and every view change
 * after a network reply is posted through mContext.runOnUiThread.
 */
package com.garmeren.module.zorro.holder;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.events.zorro.MoveToNextEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.CardDeforeHolder;
import com.garmeren.android.widget.FontTextView;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.List;

/**
 * Holder for one poll card. bindData does not reset clickFlag, selectLocation, correctAnswer,
 * listeners or view visibility, so binding a second chat to the same holder keeps those from the
 * first.
 */
public class TextCardHolder extends CardDeforeHolder {
    /**
     * Option rows 1 to 4. bindData only ever makes these visible, one for each extra-info key "1"
     * to "4" that the chat has.
     */
    private RelativeLayout rl1, rl2, rl3, rl4;
    /**
     * yesEdit and noEdit are the two buttons of the yes/no layout; their labels come from
     * extra-info keys "2" and "3".
     */
    private FontTextView userNameTv, questionTv, descriptionTv, option1Tv, option2Tv, option3Tv, option4Tv, yesEdit, noEdit;
    /**
     * percentTv1 to percentTv4 label the option rows. percentTvY and percentTvN label the yes and
     * no bars (ids percent_option5 and percent_option6).
     */
    private FontTextView percentTv1, percentTv2, percentTv3, percentTv4, percentTvY, percentTvN, photoPercentTvY, photoPercentTvN;
    private LinearLayout llYesOrNo;
    /**
     * Result bars, whose widths are set to each option's share of the available width. Their
     * images are swapped to the correct or error marks after an answer. bgImageY and bgImageN are
     * the yes and no bars.
     */
    private RoundedImageView bgImage1, bgImage2, bgImage3, bgImage4, bgImageY, bgImageN;
    /**
     * Activity used for inflating, for the screen width and for every runOnUiThread. It must be
     * set before bindData; with the view-only constructor that means calling setActivity first.
     */
    private Activity mContext;
    private Chat mChat;
    /**
     * Pixel widths of the bars, derived from the matching percentN fields. Widths 5 and 6 belong
     * to the yes and no bars.
     */
    private int percentWidth1 = 0, percentWidth2 = 0, percentWidth3 = 0, percentWidth4 = 0, percentWidth5 = 0, percentWidth6 = 0;
    /**
     * Fractions from 0 to 1 of the summed vote counts. Index 1 uses VoteNumber, 2 and 5 use
     * ShareCount, 3 and 6 use LiveCount, and 4 uses TimeCount.
     */
    private double percent1 = 0, percent2 = 0, percent3 = 0, percent4 = 0, percent5 = 0, percent6 = 0;
    /**
     * Becomes true once a vote has been sent or an earlier answer has been found, and nothing in
     * this class clears it. While it is false a tap votes; once it is true the option taps and the
     * yes tap open ItemActivity instead. It also gates the correct and error marking in both
     * percent methods.
     */
    private boolean clickFlag = false;
    /**
     * The chosen option number, 1 to 4; in the yes/no layout yes is 2 and no is 3. It is sent as
     * "pf", stored as the answer comment, sent as "photoid" by addChat, and compared with the
     * chat's PhotoID.
     */
    private int selectLocation = 0;
    private CardView cardView;
    /**
     * Last TransferInfo received from getEvent. It is only checked for emptiness before the
     * "addQuiz" value is looked up.
     */
    private String transinfo = "";
    /**
     * Set by setText1Percent or setText2Percent only when PhotoID > 0, clickFlag is true and the
     * vote total is non-zero; otherwise it keeps its previous value. Each handler reads it right
     * after that call, for the MoveToNextEvent, so the percent call must come first.
     */
    private boolean correctAnswer = false;


    /**
     * Registers this holder on the EventBus, inflates the poll layout and looks up its views. The
     * parent only supplies layout params: with false the view is not attached, and callers reach
     * it through getView.
     */
    public TextCardHolder(Activity context, ViewGroup parent, Long tabId, Chat chat) {

        // Only this constructor registers with the bus; the view-only constructor does not.
        EventBus.getBus().register(this);

        this.mContext = context;
        LayoutInflater factory = LayoutInflater.from(context);
        View view = factory.inflate(R.layout.poll_text_item_view, parent, false);
        initView(view);
    }

    /**
     * Wraps an already inflated view. It neither registers with the bus nor sets mContext, so
     * setActivity is needed before bindData.
     */
    public TextCardHolder(final View view) {
        initView(view);
    }

    public void setCountdown(boolean isLearning, long timestamp, int plan) {
        super.setCountdown(isLearning, timestamp, plan);
    }


    /**
     * Looks up every child view by id. bindData and both percent methods use these fields, so this
     * must run first. Ids that are missing from the view leave their field null.
     */
    public void initView(final View view) {
        cardView = view.findViewById(R.id.text_card_view);
        // Stores this holder as the card's tag, so code that only has the view can get back to the
        // holder.
        cardView.setTag(this);
        rl1 = view.findViewById(R.id.rl1);
        rl2 = view.findViewById(R.id.rl2);
        rl3 = view.findViewById(R.id.rl3);
        rl4 = view.findViewById(R.id.rl4);
        userNameTv = view.findViewById(R.id.username_text);
        questionTv = view.findViewById(R.id.question_text);
        descriptionTv = view.findViewById(R.id.description_text);
        option1Tv = view.findViewById(R.id.option1_text);
        option2Tv = view.findViewById(R.id.option2_text);
        option3Tv = view.findViewById(R.id.option3_text);
        option4Tv = view.findViewById(R.id.option4_text);
        llYesOrNo = view.findViewById(R.id.ll_yes_or_no);
        yesEdit = view.findViewById(R.id.yes_edit);
        noEdit = view.findViewById(R.id.no_edit);

        // percentage_option5 and percentage_option6 are the yes and no bars used by
        // setText1Percent.
        bgImage1 = (RoundedImageView) view.findViewById(R.id.percentage_option1);
        bgImage2 = (RoundedImageView) view.findViewById(R.id.percentage_option2);
        bgImage3 = (RoundedImageView) view.findViewById(R.id.percentage_option3);
        bgImage4 = (RoundedImageView) view.findViewById(R.id.percentage_option4);
        bgImageY = (RoundedImageView) view.findViewById(R.id.percentage_option5);
        bgImageN = (RoundedImageView) view.findViewById(R.id.percentage_option6);
        // percent_option5 and percent_option6 are the yes and no percentage labels.
        percentTv1 = view.findViewById(R.id.percent_option1);
        percentTv2 = view.findViewById(R.id.percent_option2);
        percentTv3 = view.findViewById(R.id.percent_option3);
        percentTv4 = view.findViewById(R.id.percent_option4);
        percentTvY = view.findViewById(R.id.percent_option5);
        percentTvN = view.findViewById(R.id.percent_option6);
    }

    /**
     * Adds nothing to the superclass behaviour.
     */
    @Override
    public void setTextSize() {
        super.setTextSize();
    }

    /**
     * Supplies the Activity for holders built with the view-only constructor, which leaves
     * mContext unset.
     */
    public void setActivity(Activity context) {
        mContext = context;
    }


    /**
     * Fills the card from chat and attaches the tap handlers. The Chat is kept in mChat, and
     * handlers read their labels from it later. The profile and earlier-answer lookups are
     * asynchronous, so their results can land after this method returns and after the user has
     * already tapped.
     */
    public void bindData(Chat chat) {
        this.mChat = chat;
        // The device name arrives asynchronously. It is set only when the callback reports ret 1
        // and the response is not null; otherwise the name view keeps its previous text.
        UserProxy.getInstance().getProfile(mChat.AccountID, false, new EventCallback() {
            @Override
            public void callback(Event response) {
                if (ret == 1 && response != null) {
                    mContext.runOnUiThread(() -> userNameTv.setText(response.DeviceName));
                }
            }
        });

        // Title and message are URL-decoded for display; for example "Red+or+blue%3F" is shown as
        // "Red or blue?".
        questionTv.setText(formatString(mChat.Title));
        // The description is only switched on here, never hidden. Without a message it keeps the
        // visibility it already had.
        if (!TextUtils.isEmpty(mChat.Message)) {
            descriptionTv.setVisibility(View.VISIBLE);
            descriptionTv.setText(formatString(mChat.Message));
        }
        // The width available for the bars is the screen width minus what Util.dip2px returns for
        // 20. For example, if these are 1080 and 60, the width is 1020, and each yes/no bar can
        // reach 510.
        final int width = SystemUtil.getScreenWidth(mContext) - Util.dip2px(mContext, 20);
        // Only chats with Radius 0 get options or buttons. For any other Radius the card shows
        // just the title, the description and the name.
        if (mChat.Radius == 0) {
            // SubType 1 is the yes/no layout, where the two bars share the width and are each
            // drawn against width / 2.
            if (mChat.SubType == 1) {
                //画面分配：半分×半分
                if (mChat.hasExtraInfo("1")) {
                    // Row 1 becomes a plain intro line here. Its percentage is hidden and no click
                    // listener is put on option1Tv in this branch, so it cannot be voted for.
                    rl1.setVisibility(View.VISIBLE);
                    percentTv1.setVisibility(View.GONE);
                    option1Tv.setText(formatString(mChat.getExtraInfo("1")));
                    // The yes/no buttons and their listeners are only set up when extra info "1"
                    // exists.
                    llYesOrNo.setVisibility(View.VISIBLE);
                    //如果已经回答取消其点击事件，直接显示已选结果
                    isAnswer(mChat, width);
                    // A yes tap votes for option 2 and then shows the results.
                    yesEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The flag is set before the request goes out, so repeated taps while
                            // it is in flight send no second vote. It stays set whatever the reply
                            // is.
                            if (!clickFlag) {
                                clickFlag = true;
                                selectLocation = 2;
                                List<NameValue> params = NameValue.list();
                                params.add(new NameValue("pf", "2"));
                                params.add(new NameValue("type", 50));
                                // Sends the vote with pf "2" and type 50 for this chat. Unlike the
                                // option-1 path, this reply does not check ret, only that the
                                // returned chat is not null.
                                ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), params, new ChatCallback() {
                                    @Override
                                    public void callback(final Chat chat, final List<Comment> comments) {
                                        mContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (chat != null) {
                                                    // Stores the choice as a comment; isAnswer reads it
                                                    // back on a later bind and marks the card as
                                                    // answered.
                                                    answer(chat, "2");
                                                    // Uses the returned chat's fresh counts, so the bars
                                                    // show the totals including this vote.
                                                    setText1Percent(chat, width / 2);
                                                    // correctAnswer has just been set by
                                                    // setText1Percent. The last argument is the yes
                                                    // label, taken from mChat's extra info "2".
                                                    EventBus.getBus().post(new MoveToNextEvent(chat.getId(), selectLocation, correctAnswer, mChat.getExtraInfo("2")));
                                                    // Fetches the event for the chat's following id. If
                                                    // its transfer info is non-empty and its "addQuiz"
                                                    // entry parses to a non-zero id, the chat is copied
                                                    // into that channel with addChat.
                                                    EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                                        @Override
                                                        public void callback(final Event response) {
                                                            if (ret == 1) {
                                                                mContext.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        transinfo = response.TransferInfo;
                                                                        if (!TextUtils.isEmpty(transinfo)) {
                                                                            // getChannelId returns 0 for a null or empty value,
                                                                            // so a missing "addQuiz" skips the copy. A
                                                                            // non-numeric value throws NumberFormatException on
                                                                            // the UI thread.
                                                                            if (getChannelId(response.getTransferInfo("addQuiz")) != 0l) {
                                                                                addChat(chat, getChannelId(response.getTransferInfo("addQuiz")), "2");
                                                                            }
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
                                });
                            } else {
                                // Once answered, a yes tap opens the item screen for this chat
                                // instead of voting.
                                ItemActivity.goActivity(mContext, mChat.ID);
                            }
                        }
                    });
                    // A no tap follows the yes flow with option 3, pf "3" and the no label. It has
                    // no else branch, so a tap after answering does nothing.
                    noEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!clickFlag) {
                                clickFlag = true;
                                selectLocation = 3;
                                List<NameValue> params = NameValue.list();
                                params.add(new NameValue("pf", "3"));
                                params.add(new NameValue("type", 50));
                                ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), params, new ChatCallback() {
                                    @Override
                                    public void callback(final Chat chat, final List<Comment> comments) {
                                        mContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (chat != null) {
                                                    answer(chat, "3");
                                                    setText1Percent(chat, width / 2);
                                                    EventBus.getBus().post(new MoveToNextEvent(chat.getId(), selectLocation, correctAnswer, mChat.getExtraInfo("3")));
                                                    EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                                        @Override
                                                        public void callback(final Event response) {
                                                            if (ret == 1) {
                                                                mContext.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        transinfo = response.TransferInfo;
                                                                        if (!TextUtils.isEmpty(transinfo)) {
                                                                            if (getChannelId(response.getTransferInfo("addQuiz")) != 0l) {
                                                                                addChat(chat, getChannelId(response.getTransferInfo("addQuiz")), "3");
                                                                            }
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
                                });
                            }
                        }
                    });
                }
                // The yes and no labels are filled even when extra info "1" is missing; in that
                // case the buttons have no listeners.
                if (mChat.hasExtraInfo("2")) {
                    yesEdit.setText(mChat.getExtraInfo("2"));
                }
                if (mChat.hasExtraInfo("3")) {
                    noEdit.setText(mChat.getExtraInfo("3"));
                }
            } else {
                //如果已经回答取消其点击事件，直接显示已选结果
                isAnswer(mChat, width);
                // Four-option layout. isAnswer runs before the rows are shown, but its result
                // arrives on a later UI-thread pass, so the rows and listeners are in place by
                // then.
                if (mChat.hasExtraInfo("1")) {
                    rl1.setVisibility(View.VISIBLE);
                    option1Tv.setText(formatString(mChat.getExtraInfo("1")));
                    // Tapping option 1 votes with pf "1". Once clickFlag is set, the tap opens
                    // ItemActivity instead.
                    option1Tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!clickFlag) {
                                clickFlag = true;
                                selectLocation = 1;
                                List<NameValue> params = NameValue.list();
                                params.add(new NameValue("pf", "1"));
                                params.add(new NameValue("type", 50));
                                ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), params, new ChatCallback() {
                                    @Override
                                    public void callback(final Chat chat, List<Comment> comments) {
                                        // Only this option checks ret == 1 before handling the
                                        // reply. Options 2 to 4 go on whenever the returned chat
                                        // is not null.
                                        if (ret == 1) {
                                            mContext.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (chat != null) {
                                                        answer(chat, "1");
                                                        // The options use the full width, because each bar
                                                        // is one row rather than half of a pair.
                                                        setText2Percent(chat, width);
                                                        EventBus.getBus().post(new MoveToNextEvent(chat.getId(), selectLocation, correctAnswer, mChat.getExtraInfo("1")));
                                                        EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                                            @Override
                                                            public void callback(final Event response) {
                                                                if (ret == 1) {
                                                                    mContext.runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            transinfo = response.TransferInfo;
                                                                            if (!TextUtils.isEmpty(transinfo)) {
                                                                                if (getChannelId(response.getTransferInfo("addQuiz")) != 0l) {
                                                                                    addChat(chat, getChannelId(response.getTransferInfo("addQuiz")), "1");
                                                                                }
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
                            } else {
                                ItemActivity.goActivity(mContext, mChat.ID);
                            }
                        }
                    });
                }
                // Option 2 is counted by ShareCount in setText2Percent and votes with pf "2".
                if (mChat.hasExtraInfo("2")) {
                    rl2.setVisibility(View.VISIBLE);
                    option2Tv.setText(formatString(mChat.getExtraInfo("2")));
                    option2Tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!clickFlag) {
                                clickFlag = true;
                                selectLocation = 2;
                                List<NameValue> params = NameValue.list();
                                params.add(new NameValue("pf", "2"));
                                params.add(new NameValue("type", 50));
                                ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), params, new ChatCallback() {
                                    @Override
                                    public void callback(final Chat chat, List<Comment> comments) {
                                        mContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (chat != null) {
                                                    answer(chat, "2");
                                                    setText2Percent(chat, width);
                                                    EventBus.getBus().post(new MoveToNextEvent(chat.getId(), selectLocation, correctAnswer, mChat.getExtraInfo("2")));
                                                    EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                                        @Override
                                                        public void callback(final Event response) {
                                                            if (ret == 1) {
                                                                mContext.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        transinfo = response.TransferInfo;
                                                                        if (!TextUtils.isEmpty(transinfo)) {
                                                                            if (getChannelId(response.getTransferInfo("addQuiz")) != 0l) {
                                                                                addChat(chat, getChannelId(response.getTransferInfo("addQuiz")), "2");
                                                                            }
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
                                });
                            } else {
                                ItemActivity.goActivity(mContext, mChat.ID);
                            }
                        }
                    });
                }
                // Option 3 is counted by LiveCount in setText2Percent and votes with pf "3".
                if (mChat.hasExtraInfo("3")) {
                    rl3.setVisibility(View.VISIBLE);
                    option3Tv.setText(formatString(mChat.getExtraInfo("3")));
                    option3Tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!clickFlag) {
                                clickFlag = true;
                                selectLocation = 3;
                                List<NameValue> params = NameValue.list();
                                params.add(new NameValue("pf", "3"));
                                params.add(new NameValue("type", 50));
                                ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), params, new ChatCallback() {
                                    @Override
                                    public void callback(final Chat chat, List<Comment> comments) {
                                        mContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (chat != null) {
                                                    answer(chat, "3");
                                                    setText2Percent(chat, width);
                                                    EventBus.getBus().post(new MoveToNextEvent(chat.getId(), selectLocation, correctAnswer, mChat.getExtraInfo("3")));
                                                    EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                                        @Override
                                                        public void callback(final Event response) {
                                                            if (ret == 1) {
                                                                mContext.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        transinfo = response.TransferInfo;
                                                                        if (!TextUtils.isEmpty(transinfo)) {
                                                                            if (getChannelId(response.getTransferInfo("addQuiz")) != 0l) {
                                                                                addChat(chat, getChannelId(response.getTransferInfo("addQuiz")), "3");
                                                                            }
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
                                });
                            } else {
                                ItemActivity.goActivity(mContext, mChat.ID);
                            }
                        }
                    });
                }
                // Option 4 is counted by TimeCount in setText2Percent and votes with pf "4".
                if (mChat.hasExtraInfo("4")) {
                    rl4.setVisibility(View.VISIBLE);
                    option4Tv.setText(formatString(mChat.getExtraInfo("4")));
                    option4Tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!clickFlag) {
                                clickFlag = true;
                                selectLocation = 4;
                                List<NameValue> params = NameValue.list();
                                params.add(new NameValue("pf", "4"));
                                params.add(new NameValue("type", 50));
                                ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), params, new ChatCallback() {
                                    @Override
                                    public void callback(final Chat chat, List<Comment> comments) {
                                        mContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (chat != null) {
                                                    answer(chat, "4");
                                                    setText2Percent(chat, width);
                                                    EventBus.getBus().post(new MoveToNextEvent(chat.getId(), selectLocation, correctAnswer, mChat.getExtraInfo("4")));
                                                    EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                                        @Override
                                                        public void callback(final Event response) {
                                                            if (ret == 1) {
                                                                mContext.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        transinfo = response.TransferInfo;
                                                                        if (!TextUtils.isEmpty(transinfo)) {
                                                                            if (getChannelId(response.getTransferInfo("addQuiz")) != 0l) {
                                                                                addChat(chat, getChannelId(response.getTransferInfo("addQuiz")), "4");
                                                                            }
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
                                });
                            } else {
                                ItemActivity.goActivity(mContext, mChat.ID);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Draws the yes/no results. Yes is ShareCount and no is LiveCount, each as a share of the sum
     * of all four counts. For example, Vote 0, Share 3, Live 1, Time 0 with width 510 gives
     * percent5 0.75, a 382 px yes bar and "75.0%", and percent6 0.25, a 127 px no bar and "25.0%".
     */
    private void setText1Percent(Chat chat, int width) {
        // When all four counts sum to zero, nothing is drawn and correctAnswer is left unchanged.
        // This also keeps the division below from dividing by zero.
        int onlookers = chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount;
        if (onlookers != 0) {
            // The casts to double keep this from being integer division, which would give 0 for
            // every share under 100%.
            percent5 = (double) chat.ShareCount / (double) (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            percentWidth5 = (int) ((double) width * percent5);
            percent6 = (double) chat.LiveCount / (double) (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            percentWidth6 = (int) ((double) width * percent6);
            // With the pattern "#.0" there is always one decimal but no leading zero: 75 gives
            // "75.0" and 0.5 gives ".5". An exact 0 is shown as "0%" by the checks below.
            DecimalFormat decimalFormat = new DecimalFormat("#.0");

            RelativeLayout.LayoutParams layoutParamsY = (RelativeLayout.LayoutParams) bgImageY.getLayoutParams();
            // Only the width field of the existing layout params is changed. The new width takes
            // effect when the bar is next laid out.
            layoutParamsY.width = percentWidth5;
            percentTvY.setText(percent5 != 0 ? (decimalFormat.format(percent5 * 100) + "%") : "0%");
            RelativeLayout.LayoutParams layoutParamsN = (RelativeLayout.LayoutParams) bgImageN.getLayoutParams();
            layoutParamsN.width = percentWidth6;
            percentTvN.setText(percent6 != 0 ? (decimalFormat.format(percent6 * 100) + "%") : "0%");
            // Marks are drawn only when the chat has a positive PhotoID and an answer exists,
            // either from a tap or from isAnswer.
            if (chat.PhotoID > 0 && clickFlag) {
                // PhotoID is compared with the chosen option number. A match marks the answer
                // correct and highlights that bar.
                if (chat.PhotoID.longValue() == selectLocation) {
                    correctAnswer = true;
                    // In this layout, options 2 and 3 map to the yes and no bars, while 1 and 4
                    // map to the row images. A PhotoID outside 1 to 4 changes no image, but
                    // correctAnswer is still set.
                    switch (chat.PhotoID.intValue()) {
                        case 1:
                            bgImage1.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 2:
                            bgImageY.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 3:
                            bgImageN.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 4:
                            bgImage4.setImageResource(R.mipmap.bg_correct);
                            break;
                    }
                } else {
                    // On a miss, the bar at PhotoID gets the correct mark first, and then the
                    // chosen bar gets the error mark.
                    correctAnswer = false;
                    switch (chat.PhotoID.intValue()) {
                        case 1:
                            bgImage1.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 2:
                            bgImageY.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 3:
                            bgImageN.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 4:
                            bgImage4.setImageResource(R.mipmap.bg_correct);
                            break;
                    }
                    switch (selectLocation) {
                        case 1:
                            bgImage1.setImageResource(R.mipmap.bg_error);
                            break;
                        case 2:
                            bgImageY.setImageResource(R.mipmap.bg_error);
                            break;
                        case 3:
                            bgImageN.setImageResource(R.mipmap.bg_error);
                            break;
                        case 4:
                            bgImage4.setImageResource(R.mipmap.bg_error);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Draws the four option bars against the full width. For example, Vote 2, Share 1, Live 1,
     * Time 0 with width 1000 gives bar 1 at 500 px with "50.0%", bars 2 and 3 at 250 px with
     * "25.0%", and bar 4 at 0 px with "0%".
     */
    private void setText2Percent(Chat chat, int width) {
        int onlookers = chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount;
        if (onlookers != 0) {
            // Each share is one count divided by the total of all four, so the four fractions add
            // up to 1. The bar widths are truncated to int, so they can add up to slightly less
            // than width.
            percent1 = (double) chat.VoteNumber / (double) (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            percentWidth1 = (int) ((double) width * percent1);
            percent2 = (double) chat.ShareCount / (double) (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            percentWidth2 = (int) ((double) width * percent2);
            percent3 = (double) chat.LiveCount / (double) (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            percentWidth3 = (int) ((double) width * percent3);
            percent4 = (double) chat.TimeCount / (double) (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            percentWidth4 = (int) ((double) width * percent4);

            // Each bar's layout width is set before its label, one option at a time. Nothing else
            // depends on this order.
            RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) bgImage1.getLayoutParams();
            layoutParams1.width = percentWidth1;
            DecimalFormat decimalFormat = new DecimalFormat("#.0");
            percentTv1.setText(percent1 != 0 ? (decimalFormat.format(percent1 * 100) + "%") : "0%");
            RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) bgImage2.getLayoutParams();
            layoutParams2.width = percentWidth2;
            percentTv2.setText(percent2 != 0 ? (decimalFormat.format(percent2 * 100) + "%") : "0%");
            RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) bgImage3.getLayoutParams();
            layoutParams3.width = percentWidth3;
            percentTv3.setText(percent3 != 0 ? (decimalFormat.format(percent3 * 100) + "%") : "0%");
            RelativeLayout.LayoutParams layoutParams4 = (RelativeLayout.LayoutParams) bgImage4.getLayoutParams();
            layoutParams4.width = percentWidth4;
            percentTv4.setText(percent4 != 0 ? (decimalFormat.format(percent4 * 100) + "%") : "0%");
            // The same marking rules as setText1Percent, here mapped onto the four row images.
            if (chat.PhotoID > 0 && clickFlag) {
                if (chat.PhotoID.longValue() == selectLocation) {
                    correctAnswer = true;
                    switch (chat.PhotoID.intValue()) {
                        case 1:
                            bgImage1.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 2:
                            bgImage2.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 3:
                            bgImage3.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 4:
                            bgImage4.setImageResource(R.mipmap.bg_correct);
                            break;
                    }
                } else {
                    correctAnswer = false;
                    switch (chat.PhotoID.intValue()) {
                        case 1:
                            bgImage1.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 2:
                            bgImage2.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 3:
                            bgImage3.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 4:
                            bgImage4.setImageResource(R.mipmap.bg_correct);
                            break;
                    }
                    switch (selectLocation) {
                        case 1:
                            bgImage1.setImageResource(R.mipmap.bg_error);
                            break;
                        case 2:
                            bgImage2.setImageResource(R.mipmap.bg_error);
                            break;
                        case 3:
                            bgImage3.setImageResource(R.mipmap.bg_error);
                            break;
                        case 4:
                            bgImage4.setImageResource(R.mipmap.bg_error);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Returns null and empty strings unchanged, and otherwise URL-decodes as UTF-8, where "+"
     * becomes a space and %XX escapes become characters. A malformed % escape makes URLDecoder
     * throw IllegalArgumentException, which is not caught here.
     */
    private String formatString(String value) {
        if (value != null) {
            if (value.length() > 0) {
                try {
                    value = URLDecoder.decode(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return value;
    }

    /**
     * Posts a copy of the chat's title, message, type, subtype and extra info, sent as they are
     * without decoding, to the channel id taken from the event's transfer info. The reply is
     * received but nothing is done with it.
     */
    private void addChat(Chat chat, Long channelId, String value) {
        // The geocode carries the Radius flag: "0,0,0" when Radius is 0, and "0,0,1" otherwise.
        String geo = "0,0,0";
        if (chat.Radius != 0) {
            geo = "0,0,1";
        }
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", chat.Title));
        params.add(new NameValue("message", chat.Message));
        params.add(new NameValue("type", chat.Type));
        // photoid is the option this user chose, not the chat's own PhotoID.
        params.add(new NameValue("photoid", selectLocation));
        params.add(new NameValue("subtype", chat.SubType));
        params.add(new NameValue("extrainfo", chat.ExtraInfo));
        params.add(new NameValue("geocode", geo));

        // Passes null where the vote calls pass the chat id.
        ChatProxy.getInstance().chatApi(channelId, null, params, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1) {

                        }
                    }
                });
            }
        });
    }

    /**
     * Parses a channel id from transfer info. Null or empty gives 0, which callers treat as "no
     * channel". Any other non-numeric text throws NumberFormatException.
     */
    public static long getChannelId(String id) {
        long channelId = 0l;
        if (!TextUtils.isEmpty(id)) {
            channelId = Long.parseLong(id);
        }
        return channelId;
    }

    /**
     * Saves the chosen option, "1" to "4", as the comment message. These are the same digits that
     * isAnswer parses back into selectLocation.
     */
    private void answer(Chat chat, String value) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("message", value));
        // The 6 here is the same 6 that isAnswer passes to getList when it reads the answers back.
        // The reply's callback does nothing.
        CommentProxy.getInstance().sendComment(chat.getFollowingId(), chat.getId(), 6, 50, params, new CommentCallback() {
            @Override
            public void callback(final Comment response) {
                if (ret == 1) {
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                }
            }
        });
    }

    /**
     * Restores an earlier answer. It lists the chat's comments and takes the first one whose
     * account matches the current account and whose message parses as an int. That value is
     * treated as the chosen option, which switches the card into answered mode and draws the bars
     * from the bound chat's counts.
     */
    private void isAnswer(Chat chat, int width) {
        // The boolean argument is true when the chat's AccountID equals the current ACCOUNT_ID,
        // compared as int values.
        CommentProxy.getInstance().getList(chat.getFollowingId(), chat.getId(), 6, null, chat.AccountID.intValue() == AppConfiguration.get().ACCOUNT_ID.intValue(), null, null, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> comments) {
                if (ret == 1) {
                    // If ret is not 1 or the list is empty, nothing changes, and the next tap
                    // still sends a vote.
                    if (comments.size() > 0) {
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < comments.size(); i++) {
                                    // The comment's AccountID is compared by its absolute value,
                                    // so both a positive and a negative id equal to ACCOUNT_ID
                                    // count as this user.
                                    if (Math.abs(comments.get(i).AccountID) == AppConfiguration.get().ACCOUNT_ID) {
                                        // The answer is taken from the matching comment. A message
                                        // that does not parse as an int is skipped.
                                        try {
                                            selectLocation = Integer.parseInt(comments.get(i).Message);
                                        } catch (NumberFormatException e) {
                                            continue;
                                        }
                                        // This is set only after a successful parse, so later taps
                                        // open ItemActivity, and the percent call below also draws
                                        // the correct and error marks.
                                        clickFlag = true;
                                        // Picks the same layout split as bindData: SubType 1 gets
                                        // half-width yes/no bars, and any other SubType gets the
                                        // full-width option rows.
                                        if (chat.SubType == 1) {
                                            setText1Percent(chat, width / 2);
                                        } else {
                                            setText2Percent(chat, width);
                                        }
                                        // Stops at the first usable answer; any later comments
                                        // from this account are ignored.
                                        break;
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Delegates to the superclass.
     */
    public void forChat(Chat chat) {
        super.forChat(chat);
    }


    /**
     * Returns the inflated card, whose tag is this holder.
     */
    public CardView getView() {
        return cardView;
    }


    /**
     * Delegates to the superclass.
     */
    public void start() {
        super.start();
    }


    /**
     * Delegates to the superclass.
     */
    public void pause() {
        super.pause();
    }


    /**
     * Delegates to the superclass.
     */
    public void release() {
        super.release();
    }
}
