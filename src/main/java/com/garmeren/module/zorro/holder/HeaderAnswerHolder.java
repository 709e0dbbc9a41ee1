/*
 * Renders one timed quiz question as a card in a paged quiz, lets the user pick one answer, and
 * reveals the right and wrong choices when the countdown ends. The constructor inflates the card
 * and finds its views. bindData then fills the texts, starts a ten-second countdown when this page
 * is the pager's current item, reads the question aloud and wires the option clicks. A click
 * records the choice in clickFlag and selectLocation, sends it to the chat API, and may then post
 * a copy of the question to a channel named in the event's transfer info. When the countdown
 * reaches zero, the reveal methods set correctAnswer, and the progress listener posts bus events
 * and starts a shorter follow-up countdown whose end depends on that flag and on the values given
 * to setCountdown(boolean, long, int); isAnswer restores an earlier answer from the server's
 * comments so a revisited question shows its result at once.
 */
package com.garmeren.module.zorro.holder;

import android.app.Activity;
import android.graphics.Color;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.zorro.MoveToNextEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CustomizeProgressbar;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.CardDeforeHolder;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.android.widget.HVViewPager;
import com.garmeren.android.widget.TimerTextView;
import com.garmeren.module.zorro.event.GiveupEvent;
import com.garmeren.module.zorro.event.QuizContinueEvent;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;

/**
 * Each instance serves the page at index position in hvViewPager. The countdown, the speech and
 * the progress listener act only while that page is current, which is checked against
 * getCurrentItem() at each step rather than stored.
 */
public class HeaderAnswerHolder extends CardDeforeHolder {
    /**
     * The owning activity. It is used for inflating, resources and toasts, and through
     * runOnUiThread it brings every network callback back to the UI thread before views or shared
     * fields are touched.
     */
    private Activity mContext;
    private CardView cardView;

    private FontTextView numberPoint;
    private RelativeLayout rl1;
    private RelativeLayout rl2;
    private RelativeLayout rl3;
    private RelativeLayout rl4;
    private FontTextView userNameTv;
    private FontTextView questionTv;
    private FontTextView descriptionTv;

    private FontTextView option1Tv;
    private FontTextView option2Tv;
    private FontTextView option3Tv;
    private FontTextView option4Tv;

    private LinearLayout llYesOrNo;
    private FontTextView yesEdit;
    private FontTextView noEdit;

    private RoundedImageView bgImage1;
    private RoundedImageView bgImage2;
    private RoundedImageView bgImage3;
    private RoundedImageView bgImage4;
    private RoundedImageView bgImageY;
    private RoundedImageView bgImageN;
    private FontTextView percentTv1;
    private FontTextView percentTv2;
    private FontTextView percentTv3;
    private FontTextView percentTv4;
    private FontTextView percentTvY;
    private FontTextView percentTvN;
    /**
     * Circular bar that animates the countdown. The listener set in bindData drives the whole
     * answer timeline from this bar's progress reaching 0.
     */
    private CustomizeProgressbar customizeProgressbar;
    /**
     * Text countdown shown beside the bar. Both setup paths give it one second more than the bar,
     * as traced in setCountdown(int).
     */
    private TimerTextView countdownTextView;
    /**
     * Speech engine. ttsQuestion replaces it on each call and release shuts it down.
     */
    private TextToSpeech tts = null;
    private FontTextView photoPercentTvY;
    private FontTextView photoPercentTvN;
    private HVViewPager hvViewPager;
    private boolean clickFlag = false;//true：点击过
    /**
     * Index of the chosen option. It is 0 while nothing is chosen, 1 to 4 in the four-option
     * layout, and 2 or 3 for the yes and no buttons. isAnswer can also set it from a stored
     * comment, and addChat sends it as photoid.
     */
    private int selectLocation = 0;
    /**
     * Index of this card's page in hvViewPager, compared with the pager's current item before
     * timing or speech starts.
     */
    private int position;
    /**
     * Holds the TransferInfo of the latest event reply. It is overwritten by each reply and only
     * checked for emptiness before addChat runs.
     */
    private String transinfo = "";
    private Chat mChat;
    private Event mEvent;
    private boolean correctAnswer = false;//是否回答正确
    private boolean run = true;
    private boolean isTomeOut = true;


    /**
     * Registers with the app event bus first, then inflates header_answer_item_view without
     * attaching it to parent. The parent only supplies layout params, and the caller gets the card
     * through getView. Only view lookups happen here, so nothing is shown until bindData runs.
     */
    public HeaderAnswerHolder(HVViewPager hvViewPager, int position, final Activity context, ViewGroup parent, Long followingId, Chat chat, Event event) {
        EventBus.getBus().register(this);
        this.mContext = context;
        this.hvViewPager = hvViewPager;
        this.position = position;
        this.mEvent = event;
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.header_answer_item_view, parent, false);
        cardView = view.findViewById(R.id.text_card_view);
        // Tagging the card with its holder lets code that holds only the view get back to this
        // instance through getTag.
        cardView.setTag(this);

        numberPoint = view.findViewById(R.id.number_point);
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

        //Yes or No 键盘
        llYesOrNo = view.findViewById(R.id.ll_yes_or_no);
        yesEdit = view.findViewById(R.id.yes_edit);
        noEdit = view.findViewById(R.id.no_edit);

        bgImage1 = view.findViewById(R.id.percentage_option1);
        bgImage2 = view.findViewById(R.id.percentage_option2);
        bgImage3 = view.findViewById(R.id.percentage_option3);
        bgImage4 = view.findViewById(R.id.percentage_option4);
        // The fifth and sixth percentage images serve as the yes and no backgrounds in the yes/no
        // layout. setText1Percent resizes and marks them.
        bgImageY = view.findViewById(R.id.percentage_option5);
        bgImageN = view.findViewById(R.id.percentage_option6);

        percentTv1 = view.findViewById(R.id.percent_option1);
        percentTv2 = view.findViewById(R.id.percent_option2);
        percentTv3 = view.findViewById(R.id.percent_option3);
        percentTv4 = view.findViewById(R.id.percent_option4);
        percentTvY = view.findViewById(R.id.percent_option5);
        percentTvN = view.findViewById(R.id.percent_option6);
        customizeProgressbar = view.findViewById(R.id.countdown_progress);
        countdownTextView = view.findViewById(R.id.countdown_num);
    }

    @Override
    public void setTextSize() {
        super.setTextSize();
    }

    @Override
    public void bindData(final Chat mChat) {
        this.mChat = mChat;
        // Usable card width in pixels: the screen width less 20dp. On a 1080px screen at density
        // 3, 20dp is 60px, so width is 1020 and each of the two yes/no images later gets 510.
        final int width = SystemUtil.getScreenWidth(mContext) - Util.dip2px(mContext, 20);
        // The question number comes from the pager's current item, not from position, so it shows
        // the page on screen at bind time plus one.
        userNameTv.setText(mContext.getString(R.string.question) + (hvViewPager.getCurrentItem() + 1));
        questionTv.setText(formatString(mChat.Title));
        // The description view is made visible only when Message has text. Otherwise its
        // visibility is left as the layout set it.
        if (!TextUtils.isEmpty(mChat.Message)) {
            descriptionTv.setVisibility(View.VISIBLE);
            descriptionTv.setText(formatString(mChat.Message));
        }
        // Concatenating with an empty string turns the points into text for the view.
        numberPoint.setText(mChat.Points + "");

        // Only the visible page starts its timer. The bar runs for 10 * 1000 ms, while the text
        // gets 11 in the last slot of its times array. The isRun check keeps a second bindData
        // from restarting a text countdown that is already going.
        if (hvViewPager.getCurrentItem() == position) {
            customizeProgressbar.setOutLineColor(0xFFCCCCCC);
            customizeProgressbar.setInCircleColor(Color.TRANSPARENT);
            customizeProgressbar.setProgressColor(0xffff0000);
            customizeProgressbar.setProgressLineWidth(8);
            customizeProgressbar.setOutLineWidth(5);
            customizeProgressbar.setTimeMillis(10 * 1000);
            long[] times = {0, 0, 0, 11};
            countdownTextView.setTimes(2, times);
            if (!countdownTextView.isRun()) {
                customizeProgressbar.start();
                countdownTextView.beginRun(true);
            }
        }
        if (hvViewPager.getCurrentItem() == position) {
            // The question is read aloud only on the visible page. The call replaces any speech
            // engine left from an earlier bind.
            ttsQuestion(mContext.getString(R.string.question) + "1," + mChat.Title);
        }

        // Progress 0 marks the end of a countdown, and trimerFlag tells which one. A value of 1
        // means the answering countdown; any other value means a follow-up countdown started
        // through setCountdown. Ticks from a page that is not current are ignored.
        customizeProgressbar.setCountdownProgressListener(0, new CustomizeProgressbar.OnCountdownProgressListener() {
            @Override
            public void onProgress(int what, int progress) {
                if (hvViewPager.getCurrentItem() == position) {
                    if (progress == 0) {
                        if (trimerFlag == 1) {
                            // With no choice made, the reveal runs with clickFlag false, so it
                            // only marks the correct option and leaves correctAnswer alone. The
                            // MoveToNextEvent then always reports false as its result.
                            if (!clickFlag) {
                                if (mChat.SubType == 1) {
                                    setText1Percent(mChat, width / 2);
                                } else {
                                    setText2Percent(mChat, width);
                                }
                                answer(mChat, mChat.PhotoID + "");
                                EventBus.getBus().post(new MoveToNextEvent(mChat.getId(), selectLocation, false, mChat.getExtraInfo(mChat.PhotoID + "")));
                                customizeProgressbar.stop();
                                countdownTextView.beginRun(false);
                            } else {
                                // An answer was chosen. The reveal sets correctAnswer, so it must
                                // run before the event that carries that flag is built.
                                if (mChat.SubType == 1) {
                                    setText1Percent(mChat, width / 2);
                                } else {
                                    setText2Percent(mChat, width);
                                }
                                EventBus.getBus().post(new MoveToNextEvent(mChat.getId(), selectLocation, correctAnswer, mChat.getExtraInfo(mChat.PhotoID + "")));
                            }
                            // Setting trimerFlag to 2 before setCountdown(5) sends the next zero
                            // to the follow-up branch. beginRun(false) just before it stops the
                            // text, so setCountdown's isRun check lets the 5-second countdown
                            // start.
                            trimerFlag = 2;
                            customizeProgressbar.stop();
                            countdownTextView.beginRun(false);
                            setCountdown(5);
                        } else {
                            // In the follow-up phase a right answer starts another 10-second
                            // countdown, and trimerFlag stays 2, so each later zero repeats this.
                            // A wrong answer only stops the text when isRevive was set through
                            // setCountdown(boolean, long, int); otherwise a QuizContinueEvent
                            // carrying the question and coints is posted.
                            if (correctAnswer) {
                                countdownTextView.beginRun(false);
                                setCountdown(10);
                            } else {
                                Log.e("TAG", "onProgress: =========" + isRevive);
                                if (isRevive) {
                                    countdownTextView.beginRun(false);
                                } else {
                                    EventBus.getBus().post(new QuizContinueEvent(2, mChat, coints));
                                }
                            }
                        }
                    }
                }
            }
        });

        // For any Radius other than 0 the card shows its texts and timer but no choices, and no
        // earlier answer is restored.
        if (mChat.Radius == 0) {
            // SubType 1 uses the yes/no layout. Extra info "1" is the statement in row 1, shown
            // without its percentage, and "2" and "3" label the yes and no buttons, which submit
            // choices 2 and 3. The restore and both listeners are set up only when "1" exists.
            if (mChat.SubType == 1) {
                if (mChat.hasExtraInfo("1")) {
                    rl1.setVisibility(View.VISIBLE);
                    percentTv1.setVisibility(View.GONE);
                    option1Tv.setText(formatString(mChat.getExtraInfo("1")));
                    llYesOrNo.setVisibility(View.VISIBLE);
                    // The restore runs asynchronously. Once it sets clickFlag, the listeners below
                    // ignore any further clicks.
                    isAnswer(mChat, width);
                    yesEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The clickFlag guard allows one submission per card: the first click
                            // on any option wins, and later clicks do nothing.
                            if (!clickFlag) {
                                clickFlag = true;
                                selectLocation = 2;
                                // The choice is highlighted and GiveupEvent is posted at once,
                                // before the server has replied.
                                setAnswerColor();
                                EventBus.getBus().post(new GiveupEvent());
                                List<NameValue> parameters = NameValue.list();
                                parameters.add(new NameValue("pf", "2"));
                                parameters.add(new NameValue("type", 50));
                                // Sends the choice as pf, with type 50, for this chat under its
                                // following id. The reply is moved onto the UI thread before
                                // anything else happens.
                                ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), parameters, new ChatCallback() {
                                    @Override
                                    public void callback(final Chat chat, List<Comment> commentList) {
                                        mContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // A null chat in the reply ends the chain, so
                                                // nothing further is fetched or copied.
                                                if (chat != null) {
                                                    answer(chat, "2");
                                                    // After an accepted answer, the event for the chat's
                                                    // following id is fetched. When ret is 1,
                                                    // TransferInfo is not empty and its "addQuiz" entry
                                                    // parses to a non-zero id, the question is copied to
                                                    // that channel with addChat. A non-numeric entry
                                                    // makes getChannelId throw NumberFormatException.
                                                    EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                                        @Override
                                                        public void callback(final Event event) {
                                                            if (ret == 1) {
                                                                mContext.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        transinfo = event.TransferInfo;
                                                                        if (!TextUtils.isEmpty(transinfo) && getChannelId(event.getTransferInfo("addQuiz")) != 0) {
                                                                            addChat(chat, getChannelId(event.getTransferInfo("addQuiz")), "2");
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
                    // The no button follows the yes button's flow with choice and pf 3.
                    noEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!clickFlag) {
                                clickFlag = true;
                                selectLocation = 3;
                                setAnswerColor();
                                EventBus.getBus().post(new GiveupEvent());
                                List<NameValue> parameters = NameValue.list();
                                parameters.add(new NameValue("pf", "3"));
                                parameters.add(new NameValue("type", 50));
                                ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), parameters, new ChatCallback() {
                                    @Override
                                    public void callback(final Chat chat, List<Comment> commentList) {
                                        mContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (chat != null) {
                                                    answer(chat, "3");
                                                    EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                                        @Override
                                                        public void callback(final Event event) {
                                                            if (ret == 1) {
                                                                mContext.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        transinfo = event.TransferInfo;
                                                                        if (!TextUtils.isEmpty(transinfo) && getChannelId(event.getTransferInfo("addQuiz")) != 0) {
                                                                            addChat(chat, getChannelId(event.getTransferInfo("addQuiz")), "3");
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
                // The button labels are set whenever "2" or "3" exists, even without "1". In that
                // case no click listener is attached.
                if (mChat.hasExtraInfo("2")) {
                    yesEdit.setText(mChat.getExtraInfo("2"));
                }
                if (mChat.hasExtraInfo("3")) {
                    noEdit.setText(mChat.getExtraInfo("3"));
                }
            } else {
                // Every other subtype shows up to four option rows. Each row appears only when its
                // key "1" to "4" exists, and the choice index equals the key, so selectLocation
                // lines up with PhotoID in setText2Percent.
                isAnswer(mChat, width);
                if (mChat.hasExtraInfo("1")) {
                    rl1.setVisibility(View.VISIBLE);
                    option1Tv.setText(formatString(mChat.getExtraInfo("1")));
                    // Option 1 submits choice and pf 1 through the same chain as the yes button.
                    option1Tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!clickFlag) {
                                clickFlag = true;
                                selectLocation = 1;
                                setAnswerColor();
                                EventBus.getBus().post(new GiveupEvent());
                                List<NameValue> parameters = NameValue.list();
                                parameters.add(new NameValue("pf", "1"));
                                parameters.add(new NameValue("type", 50));
                                ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), parameters, new ChatCallback() {
                                    @Override
                                    public void callback(final Chat chat, List<Comment> commentList) {
                                        // Option 1 handles its chat reply only when ret is 1.
                                        // Options 2 to 4 check ret only on the event reply.
                                        if (ret == 1) {
                                            mContext.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (chat != null) {
                                                        answer(chat, "1");
                                                        EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                                            @Override
                                                            public void callback(final Event event) {
                                                                if (ret == 1) {
                                                                    mContext.runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            transinfo = event.TransferInfo;
                                                                            if (!TextUtils.isEmpty(transinfo) && getChannelId(event.getTransferInfo("addQuiz")) != 0) {
                                                                                addChat(chat, getChannelId(event.getTransferInfo("addQuiz")), "1");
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
                        }
                    });
                }
                // Option 2 follows option 1's flow with key and choice 2, and it handles its chat
                // reply whatever ret is.
                if (mChat.hasExtraInfo("2")) {
                    rl2.setVisibility(View.VISIBLE);
                    option2Tv.setText(formatString(mChat.getExtraInfo("2")));
                    option2Tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!clickFlag) {
                                clickFlag = true;
                                selectLocation = 2;
                                setAnswerColor();
                                EventBus.getBus().post(new GiveupEvent());
                                List<NameValue> parameters = NameValue.list();
                                parameters.add(new NameValue("pf", "2"));
                                parameters.add(new NameValue("type", 50));
                                ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), parameters, new ChatCallback() {
                                    @Override
                                    public void callback(final Chat chat, List<Comment> commentList) {
                                        mContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (chat != null) {
                                                    answer(chat, "2");
                                                    EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                                        @Override
                                                        public void callback(final Event event) {
                                                            if (ret == 1) {
                                                                mContext.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        transinfo = event.TransferInfo;
                                                                        if (!TextUtils.isEmpty(transinfo) && getChannelId(event.getTransferInfo("addQuiz")) != 0) {
                                                                            addChat(chat, getChannelId(event.getTransferInfo("addQuiz")), "2");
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
                // Option 3 follows the same flow with key and choice 3.
                if (mChat.hasExtraInfo("3")) {
                    rl3.setVisibility(View.VISIBLE);
                    option3Tv.setText(formatString(mChat.getExtraInfo("3")));
                    option3Tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!clickFlag) {
                                clickFlag = true;
                                selectLocation = 3;
                                setAnswerColor();
                                EventBus.getBus().post(new GiveupEvent());
                                List<NameValue> parameters = NameValue.list();
                                parameters.add(new NameValue("pf", "3"));
                                parameters.add(new NameValue("type", 50));
                                ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), parameters, new ChatCallback() {
                                    @Override
                                    public void callback(final Chat chat, List<Comment> commentList) {
                                        mContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (chat != null) {
                                                    answer(chat, "3");
                                                    EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                                        @Override
                                                        public void callback(final Event event) {
                                                            if (ret == 1) {
                                                                mContext.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        transinfo = event.TransferInfo;
                                                                        if (!TextUtils.isEmpty(transinfo) && getChannelId(event.getTransferInfo("addQuiz")) != 0) {
                                                                            addChat(chat, getChannelId(event.getTransferInfo("addQuiz")), "3");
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
                // Option 4 follows the same flow with key and choice 4.
                if (mChat.hasExtraInfo("4")) {
                    rl4.setVisibility(View.VISIBLE);
                    option4Tv.setText(formatString(mChat.getExtraInfo("4")));
                    option4Tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!clickFlag) {
                                clickFlag = true;
                                selectLocation = 4;
                                setAnswerColor();
                                EventBus.getBus().post(new GiveupEvent());
                                List<NameValue> parameters = NameValue.list();
                                parameters.add(new NameValue("pf", "4"));
                                parameters.add(new NameValue("type", 50));
                                ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), parameters, new ChatCallback() {
                                    @Override
                                    public void callback(final Chat chat, List<Comment> commentList) {
                                        mContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (chat != null) {
                                                    answer(chat, "4");
                                                    EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                                        @Override
                                                        public void callback(final Event event) {
                                                            if (ret == 1) {
                                                                mContext.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        transinfo = event.TransferInfo;
                                                                        if (!TextUtils.isEmpty(transinfo) && getChannelId(event.getTransferInfo("addQuiz")) != 0) {
                                                                            addChat(chat, getChannelId(event.getTransferInfo("addQuiz")), "4");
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
            }
        }
    }

    /**
     * Marks the chosen option as selected right after a click. Indexes 1 to 4 map to bgImage1 to
     * bgImage4; any other value, such as 0, changes nothing.
     */
    private void setAnswerColor() {
        switch (selectLocation) {
            case 1:
                bgImage1.setImageResource(R.mipmap.quiz_select);
                break;
            case 2:
                bgImage2.setImageResource(R.mipmap.quiz_select);
                break;
            case 3:
                bgImage3.setImageResource(R.mipmap.quiz_select);
                break;
            case 4:
                bgImage4.setImageResource(R.mipmap.quiz_select);
                break;
        }
    }

    /**
     * Yes/no reveal. Both answer images get the width passed in, which callers halve from the card
     * width. PhotoID is the index of the correct choice: 2 and 3 map to bgImageY and bgImageN, and
     * 1 and 4 map to bgImage1 and bgImage4. PhotoID must not be null, since the comparisons and
     * intValue unbox it.
     */
    private void setText1Percent(Chat chat, int width) {
        RelativeLayout.LayoutParams yesLL = (RelativeLayout.LayoutParams) bgImageY.getLayoutParams();

        RelativeLayout.LayoutParams nOLL = (RelativeLayout.LayoutParams) bgImageN.getLayoutParams();

        yesLL.width = width;
        nOLL.width = width;

        // Right and wrong are marked only when a correct choice is set (PhotoID > 0) and the user
        // has answered; otherwise only the correct choice is marked and correctAnswer keeps its
        // old value.
        if (chat.PhotoID > 0 && clickFlag) {
            // The Long PhotoID is unboxed and compared with the int selectLocation by value. For
            // PhotoID 2 and selectLocation 3: correctAnswer becomes false, bgImageY is marked
            // correct and bgImageN is marked as the error.
            if (chat.PhotoID == selectLocation) {
                correctAnswer = true;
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
                // The correct option is drawn first and the chosen one second. Only when the two
                // differ does the error image appear.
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
        } else {
            // Without an answer only indexes 2 and 3 are marked, so a PhotoID of 1 or 4 leaves
            // both yes/no images unchanged.
            switch (chat.PhotoID.intValue()) {
                case 2:
                    bgImageY.setImageResource(R.mipmap.bg_correct);
                    break;
                case 3:
                    bgImageN.setImageResource(R.mipmap.bg_correct);
                    break;
            }
        }
    }

    /**
     * Four-option reveal with the same rules as setText1Percent, but every index 1 to 4 maps to
     * bgImage1 to bgImage4, even when no answer was given. For PhotoID 4 and selectLocation 4,
     * correctAnswer becomes true and only bgImage4 is marked. A PhotoID of 0 or less marks nothing
     * and leaves correctAnswer unchanged, even after a click.
     */
    private void setText2Percent(Chat chat, final int width) {
        if (chat.PhotoID > 0 && clickFlag) {
            if (chat.PhotoID == selectLocation) {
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
        } else {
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
        }
    }

    private void answer(final Chat mChat, String pf) {
    }

    /**
     * URL-decodes text as UTF-8, so "a+b%21" becomes "a b!". Null and empty strings are returned
     * as given. A malformed escape, such as a lone "%", makes URLDecoder throw
     * IllegalArgumentException, which is not caught here.
     */
    private String formatString(String s) {
        String decoded = s;
        if (null != decoded && decoded.length() > 0) {
            try {
                decoded = URLDecoder.decode(s, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return decoded;
    }

    /**
     * 生成题目
     */
    private void addChat(Chat mChat, Long followingID, String type) {
        // Posts the answered question as a new chat (null chat id) in channel followingID. The
        // geocode is "0,0,0" when Radius is 0 and "0,0,1" otherwise. Where the original carries
        // PhotoID, photoid here is the user's own pick from selectLocation.
        String geocode = "0,0,1";
        if (mChat.Radius == 0) {
            geocode = "0,0,0";
        }
        final List<NameValue> parameters = NameValue.list();
        parameters.add(new NameValue("title", mChat.Title));
        parameters.add(new NameValue("message", mChat.Message));
        parameters.add(new NameValue("type", mChat.Type));
        parameters.add(new NameValue("photoid", selectLocation));
        parameters.add(new NameValue("subtype", mChat.SubType));
        parameters.add(new NameValue("extrainfo", mChat.ExtraInfo));
        parameters.add(new NameValue("geocode", geocode));
        ChatProxy.getInstance().chatApi(followingID, null, parameters, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> commentList) {

            }
        });
    }

    /**
     * Parses a channel id from text. Null or empty gives 0, which callers treat as no channel;
     * "42" gives 42; any non-numeric text throws NumberFormatException.
     */
    public static long getChannelId(String value) {
        long id = 0;
        if (!TextUtils.isEmpty(value)) {
            id = Long.parseLong(value);
        }
        return id;
    }

    /**
     * Restores an earlier answer from the chat's comments. It passes 6, the nulls as given, and a
     * flag telling whether the chat's author is the signed-in account. It acts only when ret is 1
     * and the list is not empty, and the account match uses the absolute value of each comment's
     * AccountID.
     */
    private void isAnswer(final Chat mChat, final int width) {
        CommentProxy.getInstance().getList(mChat.getFollowingId(), mChat.getId(), 6, null, mChat.AccountID.intValue() == AppConfiguration.get().ACCOUNT_ID.intValue(), null, null, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> comments) {
                if (ret == 1) {
                    if (comments.size() > 0) {
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < comments.size(); i++) {
                                    if (Math.abs(comments.get(i).AccountID) == AppConfiguration.get().ACCOUNT_ID) {
                                        // Once any comment from this account is found, the choice
                                        // is read from the comment that matched. Its Message must
                                        // be a number string, or Integer.parseInt throws.
                                        selectLocation = Integer.parseInt(comments.get(i).Message);
                                        // Reusing the reveal methods here means a restored answer
                                        // is shown as right or wrong straight away, and setting
                                        // clickFlag keeps the question from being answered again.
                                        clickFlag = true;
                                        if (mChat.SubType == 1) {
                                            setText1Percent(mChat, width / 2);
                                        } else {
                                            setText2Percent(mChat, width);
                                        }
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

    @Override
    public void forChat(Chat chat) {
        super.forChat(chat);
    }

    @Override
    public CardView getView() {
        return cardView;
    }

    @Override
    public void start() {
        super.start();

    }

    @Override
    public void pause() {
        super.pause();
    }

    /**
     * Countdown phase read by the progress listener: 1 while the question can be answered, 2 after
     * the first zero has revealed the answer. Nothing in this class sets it back to 1.
     */
    private int trimerFlag = 1;

    @Override
    public void release() {
        super.release();
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
    }

    /**
     * Restarts bar and text with the same styling bindData uses. The parameter counts seconds: it
     * is multiplied by 1000 for the bar.
     */
    private void setCountdown(int millis) {
        customizeProgressbar.setOutLineColor(0xFFCCCCCC);
        customizeProgressbar.setInCircleColor(Color.TRANSPARENT);
        customizeProgressbar.setProgressColor(0xffff0000);
        customizeProgressbar.setProgressLineWidth(8);
        customizeProgressbar.setOutLineWidth(5);
        customizeProgressbar.setTimeMillis(millis * 1000);
        // The text gets one more second than the bar. For setCountdown(5) the bar runs 5000 ms and
        // the array's last slot is 6.
        long[] times = {0, 0, 0, millis = millis + 1};
        countdownTextView.setTimes(2, times);
        // It restarts only when the text is not already running and this page is current. The
        // listener stops the text with beginRun(false) just before calling here, so the check
        // passes.
        if (!countdownTextView.isRun()) {
            if (position == hvViewPager.getCurrentItem()) {
                customizeProgressbar.reStart();
                countdownTextView.beginRun(true);
            }
        }
    }

    /**
     * Set only through setCountdown(boolean, long, int). The listener's follow-up branch reads
     * isRevive and coints after a wrong answer.
     */
    private boolean isRevive = false;
    private long chatId;
    private int coints = 0;

    @Override
    public void setCountdown(boolean isRevive, long chatId, int coints) {
        this.isRevive = isRevive;
        this.chatId = chatId;
        this.coints = coints;
        userNameTv.setText("Question " + (hvViewPager.getCurrentItem() + 1));
        setCountdown(10);
    }

    /**
     * Speaks text through a new engine each time. Any previous engine is stopped and shut down
     * first, so only the latest question is spoken.
     */
    private void ttsQuestion(final String content) {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        tts = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // onInit runs later and reads the tts field, so it uses whatever engine the field
                // holds when initialisation completes. A status other than SUCCESS is ignored
                // without any message.
                if (status == TextToSpeech.SUCCESS) {
                    int result = tts.setLanguage(Locale.getDefault());
                    if (result == TextToSpeech.LANG_MISSING_DATA) {
                        Toast.makeText(mContext, mContext.getString(R.string.lost_language_data), Toast.LENGTH_LONG).show();
                    } else if (result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Toast.makeText(mContext, mContext.getString(R.string.no_language_package_for_this), Toast.LENGTH_LONG).show();
                    } else {
                        // QUEUE_ADD appends the text after anything the engine has already queued
                        // rather than interrupting it.
                        tts.speak(content, TextToSpeech.QUEUE_ADD, null);
                    }
                }
            }
        });
    }
}
