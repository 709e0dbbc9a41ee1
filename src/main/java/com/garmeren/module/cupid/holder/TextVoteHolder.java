/*
 * Shows a text vote card with up to four options and lets the current account answer it once. On
 * bind, the question, description and option texts come from the chat, and isAnswer asks for
 * comments of type 6. If one of them belongs to the current account, the stored choice is restored
 * and the result is painted. Otherwise, a tap on an option sets clickFlag and selectLocation,
 * sends a vote request, and on a ret of 1 records the answer as a comment, colors the options,
 * shows percentages, posts a MoveToNextEvent and calls addQuiz. addQuiz may copy the chat into a
 * channel named by the following account's event, using the chosen option as its photoid.
 */
package com.garmeren.module.cupid.holder;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.zorro.MoveToNextEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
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

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.List;

/**
 * A card holder whose state lives in clickFlag, selectLocation and correctAnswer, which are shared
 * by the tap handlers, the isAnswer restore path and the coloring code.
 */
public class TextVoteHolder extends CardDeforeHolder {
    /**
     * Kept as an Activity rather than a plain Context because the network callbacks use
     * runOnUiThread before they touch any view.
     */
    private Activity mContext;
    private Chat mChat;
    /**
     * Usable content width computed in setTextSize; each option card is made half of it in both
     * directions.
     */
    private int width = 0;
    private CardView cardView;
    private FontTextView questionTv;
    private FontTextView descriptionTv;
    private FontTextView optionTv1;
    private FontTextView optionTv2;
    private FontTextView optionTv3;
    private FontTextView optionTv4;
    private FontTextView percentageTv1;
    private FontTextView percentageTv2;
    private FontTextView percentageTv3;
    private FontTextView percentageTv4;
    private CardView optionCard1;
    private CardView optionCard2;
    private CardView optionCard3;
    private CardView optionCard4;

    /**
     * Becomes true on the first tap or when a stored answer is found; once true, every option
     * listener ignores further taps.
     */
    private boolean clickFlag = false;
    /**
     * 0 means no choice yet; 1 to 4 is the chosen option, matching the "pf" value sent and the
     * comment message stored.
     */
    private int selectLocation = 0;

    public TextVoteHolder(Activity context, ViewGroup parent, Long accountID, Chat chat) {
        super();
        EventBus.getBus().register(this);

        mContext = context;
        // Inflated with attachToRoot false, so the parent is only used for layout params; callers
        // get the card through getView and add it themselves.
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.vote_text_item_view, parent, false);
        cardView = itemView.findViewById(R.id.vote_card_view);
        // The tag points back to this holder, so code that only has the card view can reach it.
        cardView.setTag(this);
        questionTv = itemView.findViewById(R.id.tv_question);
        descriptionTv = itemView.findViewById(R.id.tv_description);
        optionTv1 = itemView.findViewById(R.id.tv_option1);
        optionTv2 = itemView.findViewById(R.id.tv_option2);
        optionTv3 = itemView.findViewById(R.id.tv_option3);
        optionTv4 = itemView.findViewById(R.id.tv_option4);
        optionCard1 = itemView.findViewById(R.id.card_option1);
        optionCard2 = itemView.findViewById(R.id.card_option2);
        optionCard3 = itemView.findViewById(R.id.card_option3);
        optionCard4 = itemView.findViewById(R.id.card_option4);
        percentageTv1 = itemView.findViewById(R.id.tv_percentage1);
        percentageTv2 = itemView.findViewById(R.id.tv_percentage2);
        percentageTv3 = itemView.findViewById(R.id.tv_percentage3);
        percentageTv4 = itemView.findViewById(R.id.tv_percentage4);
    }

    @Override
    public void bindData(Chat chat) {
        if (chat != null) {
            mChat = chat;
            questionTv.setText(mChat.Title);
            // The description is shown only for a non-empty message; otherwise its visibility is
            // left as the layout sets it.
            if (!TextUtils.isEmpty(mChat.Message)) {
                descriptionTv.setVisibility(View.VISIBLE);
                descriptionTv.setText(mChat.Message);
            }
            // Card sizes are fixed before any result is painted so the four options form an equal
            // square grid.
            setTextSize();
            // The lookup runs asynchronously, so the listeners below are attached first; if a
            // stored answer arrives, it sets clickFlag and those listeners then do nothing.
            isAnswer(mChat);

            // An option gets text and a listener only when its key, "1" to "4", exists in the
            // extra info; a missing option keeps its layout text and cannot be tapped.
            if (mChat.hasExtraInfo("1")) {
                optionTv1.setText(formatString(mChat.getExtraInfo("1")));
                optionTv1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag is set before the request is sent, so a second tap while
                        // waiting is ignored; it stays true even when the reply's ret is not 1.
                        if (!clickFlag) {
                            clickFlag = true;
                            // Stored before the request because the coloring, the MoveToNextEvent
                            // and addChat all read it later from the field.
                            selectLocation = 1;
                            List<NameValue> param = NameValue.list();
                            param.add(new NameValue("pf", "1"));
                            // The option number goes in "pf" and the request type is 50; the reply
                            // chat carries the PhotoID and vote counts used for painting.
                            param.add(new NameValue("type", 50));
                            ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), param, new ChatCallback() {
                                @Override
                                public void callback(final Chat chat, List<Comment> list) {
                                    if (ret == 1) {
                                        // The callback may arrive off the main thread, and
                                        // everything below touches views, so it is moved onto the
                                        // UI thread.
                                        mContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (chat != null) {
                                                    // The posted comment with message "1" is what
                                                    // isAnswer finds on a later bind, so the choice
                                                    // survives recycling of the card.
                                                    answer(chat, "1");
                                                    // setTextColor must run before the event is built,
                                                    // because it sets correctAnswer, which the event
                                                    // carries.
                                                    setTextColor(chat);
                                                    setPercent(chat);
                                                    // The event carries the reply chat's id but the
                                                    // option text from the bound chat.
                                                    EventBus.getBus().post(new MoveToNextEvent(chat.getId(), selectLocation, correctAnswer, mChat.getExtraInfo("1")));
                                                    addQuiz(chat);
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
            // Same flow as option 1, with 2 as the "pf" value, the selected location and the
            // stored answer.
            if (mChat.hasExtraInfo("2")) {
                optionTv2.setText(formatString(mChat.getExtraInfo("2")));
                optionTv2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!clickFlag) {
                            clickFlag = true;
                            selectLocation = 2;
                            List<NameValue> param = NameValue.list();
                            param.add(new NameValue("pf", "2"));
                            param.add(new NameValue("type", 50));
                            ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), param, new ChatCallback() {
                                @Override
                                public void callback(final Chat chat, List<Comment> list) {
                                    if (ret == 1) {
                                        mContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (chat != null) {
                                                    answer(chat, "2");
                                                    setTextColor(chat);
                                                    setPercent(chat);
                                                    EventBus.getBus().post(new MoveToNextEvent(chat.getId(), selectLocation, correctAnswer, mChat.getExtraInfo("2")));
                                                    addQuiz(chat);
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
            // Same flow as option 1, with 3 as the "pf" value, the selected location and the
            // stored answer.
            if (mChat.hasExtraInfo("3")) {
                optionTv3.setText(formatString(mChat.getExtraInfo("3")));
                optionTv3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!clickFlag) {
                            clickFlag = true;
                            selectLocation = 3;
                            List<NameValue> param = NameValue.list();
                            param.add(new NameValue("pf", "3"));
                            param.add(new NameValue("type", 50));
                            ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), param, new ChatCallback() {
                                @Override
                                public void callback(final Chat chat, List<Comment> list) {
                                    if (ret == 1) {
                                        mContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (chat != null) {
                                                    answer(chat, "3");
                                                    setTextColor(chat);
                                                    setPercent(chat);
                                                    EventBus.getBus().post(new MoveToNextEvent(chat.getId(), selectLocation, correctAnswer, mChat.getExtraInfo("3")));
                                                    addQuiz(chat);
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
            // Same flow as option 1, with 4 as the "pf" value, the selected location and the
            // stored answer.
            if (mChat.hasExtraInfo("4")) {
                optionTv4.setText(formatString(mChat.getExtraInfo("4")));
                optionTv4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!clickFlag) {
                            clickFlag = true;
                            selectLocation = 4;
                            List<NameValue> param = NameValue.list();
                            param.add(new NameValue("pf", "4"));
                            param.add(new NameValue("type", 50));
                            ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), param, new ChatCallback() {
                                @Override
                                public void callback(final Chat chat, List<Comment> list) {
                                    if (ret == 1) {
                                        mContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (chat != null) {
                                                    answer(chat, "4");
                                                    setTextColor(chat);
                                                    setPercent(chat);
                                                    EventBus.getBus().post(new MoveToNextEvent(chat.getId(), selectLocation, correctAnswer, mChat.getExtraInfo("4")));
                                                    addQuiz(chat);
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
    }

    /**
     * Looks up the event for the chat's following id and, if it names a nonzero "addQuiz" channel,
     * copies the answered chat there.
     */
    private void addQuiz(final Chat chat) {
        EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (ret == 1) {
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only an event with non-empty transfer info is read; the "addQuiz"
                            // entry of that info gives the target channel.
                            if (!TextUtils.isEmpty(event.TransferInfo)) {
                                long channelId = getChannelId(event.getTransferInfo("addQuiz"));
                                // 0 is the value getChannelId returns for a missing entry, so that
                                // case posts nothing.
                                if (channelId != 0L) {
                                    addChat(chat, channelId, "4");
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Example: "12345" gives 12345L; null or "" gives 0; text that is not a long, such as "abc",
     * throws NumberFormatException.
     */
    public static long getChannelId(String addQuiz) {
        return !TextUtils.isEmpty(addQuiz) ? Long.parseLong(addQuiz) : 0;
    }

    private void addChat(Chat chat, Long channelId, String extraInfo) {
        // A Radius of 0 sends "0,0,0"; any other radius sends "0,0,1".
        String geoCode = chat.Radius == 0 ? "0,0,0" : "0,0,1";
        List<NameValue> param = NameValue.list();
        param.add(new NameValue("title", chat.Title));
        param.add(new NameValue("message", chat.Message));
        param.add(new NameValue("type", chat.Type));
        // photoid carries the user's chosen option, 1 to 4, not the chat's own PhotoID.
        param.add(new NameValue("photoid", selectLocation));
        param.add(new NameValue("subtype", chat.SubType));
        param.add(new NameValue("extrainfo", chat.ExtraInfo));
        param.add(new NameValue("geocode", geoCode));
        // No chat id is passed here, unlike the vote request, and the target is the channel taken
        // from the event.
        ChatProxy.getInstance().chatApi(channelId, null, param, new ChatCallback() {
            @Override
            public void callback(final Chat result, final List<Comment> list) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (ret) {
                            case 1:
                                break;
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns the root card inflated in the constructor; this is the view the caller places on
     * screen.
     */
    @Override
    public CardView getView() {
        return cardView;
    }

    /**
     * The lifecycle hooks here only forward to the base holder and add no behavior of their own.
     */
    @Override
    public void start() {
        super.start();
    }

    @Override
    public void pause() {
        super.pause();
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void forChat(Chat chat) {
        super.forChat(chat);
    }

    @Override
    public void setTextSize() {
        // The available width is taken along the short screen edge in landscape, using the screen
        // height minus 250dp, and along the width minus 100dp in portrait.
        Configuration configuration = mContext.getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width = SystemUtil.getScreenHeight(mContext) - Util.dip2px(mContext, 250);
        } else {
            width = SystemUtil.getScreenWidth(mContext) - Util.dip2px(mContext, 100);
        }
        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) optionCard1.getLayoutParams();
        // Example: a 1080px-wide portrait screen at density 3 gives 1080 - 300 = 780, so each card
        // becomes 390 by 390 px. The existing params objects are modified in place.
        layoutParams1.width = width / 2;
        layoutParams1.height = width / 2;
        RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) optionCard2.getLayoutParams();
        layoutParams2.width = width / 2;
        layoutParams2.height = width / 2;
        RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) optionCard3.getLayoutParams();
        layoutParams3.width = width / 2;
        layoutParams3.height = width / 2;
        RelativeLayout.LayoutParams layoutParams4 = (RelativeLayout.LayoutParams) optionCard4.getLayoutParams();
        layoutParams4.width = width / 2;
        layoutParams4.height = width / 2;
    }

    /**
     * Restores a previous choice: it lists comments of type 6 on this chat and looks for one by
     * the current account.
     */
    private void isAnswer(final Chat chat) {
        CommentProxy.getInstance().getList(chat.getFollowingId(), chat.getId(), 6, null, true,
                null, null, new CommentListCallback() {
                    @Override
                    public void callback(final List<Comment> comments) {
                        // An empty list or a ret other than 1 leaves the card open for voting.
                        if (ret == 1 && comments.size() > 0) {
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    for (int i = 0; i < comments.size(); i++) {
                                        // Math.abs lets an account id stored as negative still
                                        // match the current account; the first match wins.
                                        if (Math.abs(comments.get(i).AccountID) == AppConfiguration.get().ACCOUNT_ID) {
                                            // The message is the option number that answer()
                                            // stored, e.g. "3" gives 3; a non-numeric message
                                            // throws NumberFormatException.
                                            selectLocation = Integer.parseInt(comments.get(i).Message);
                                            clickFlag = true;
                                            // Painting here uses the bound chat, not a fresh vote
                                            // reply, so its PhotoID and counts decide what is
                                            // shown.
                                            setTextColor(chat);
                                            setPercent(chat);
                                            break;
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Written only by setTextColor and read when the MoveToNextEvent is built; when setTextColor's
     * guard fails it keeps its last value.
     */
    private boolean correctAnswer = false;

    private void setTextColor(Chat chat) {
        // Colors are painted only when the chat names a right option (PhotoID above 0) and a
        // choice exists; a PhotoID of 0 is left to setPercent.
        if (chat.PhotoID > 0 && clickFlag) {
            // Example: PhotoID 3 and choice 3 mark option 3 with sure_color1 and set correctAnswer
            // to true.
            if (chat.PhotoID == selectLocation) {
                correctAnswer = true;
                switch (chat.PhotoID.intValue()) {
                    case 1:
                        optionTv1.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));
                        percentageTv1.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));
                        break;
                    case 2:
                        optionTv2.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));
                        percentageTv2.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));
                        break;
                    case 3:
                        optionTv3.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));
                        percentageTv3.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));
                        break;
                    case 4:
                        optionTv4.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));
                        percentageTv4.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));
                        break;
                    default:
                        break;
                }
            } else {
                // Example: PhotoID 2 and choice 4 mark option 2 with sure_color1, then the second
                // switch marks option 4 with error_color1.
                correctAnswer = false;
                switch (chat.PhotoID.intValue()) {
                    case 1:
                        optionTv1.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));
                        percentageTv1.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));
                        break;
                    case 2:
                        optionTv2.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));
                        percentageTv2.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));
                        break;
                    case 3:
                        optionTv3.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));
                        percentageTv3.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));
                        break;
                    case 4:
                        optionTv4.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));
                        percentageTv4.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));
                        break;
                    default:
                        break;
                }
                // This runs after the right option is painted, so the chosen wrong option gets
                // error_color1; a selectLocation of 0 paints nothing.
                switch (selectLocation) {
                    case 1:
                        optionTv1.setBackgroundColor(mContext.getResources().getColor(R.color.error_color1));
                        percentageTv1.setBackgroundColor(mContext.getResources().getColor(R.color.error_color1));
                        break;
                    case 2:
                        optionTv2.setBackgroundColor(mContext.getResources().getColor(R.color.error_color1));
                        percentageTv2.setBackgroundColor(mContext.getResources().getColor(R.color.error_color1));
                        break;
                    case 3:
                        optionTv3.setBackgroundColor(mContext.getResources().getColor(R.color.error_color1));
                        percentageTv3.setBackgroundColor(mContext.getResources().getColor(R.color.error_color1));
                        break;
                    case 4:
                        optionTv4.setBackgroundColor(mContext.getResources().getColor(R.color.error_color1));
                        percentageTv4.setBackgroundColor(mContext.getResources().getColor(R.color.error_color1));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Records the chosen option number as a comment with the codes 6 and 50; isAnswer reads type 6
     * comments back to restore it.
     */
    private void answer(Chat chat, String location) {
        List<NameValue> list = NameValue.list();
        list.add(new NameValue("message", location));
        CommentProxy.getInstance().sendComment(chat.getFollowingId(), chat.getId(), 6, 50, list, new CommentCallback() {
            @Override
            public void callback(final Comment comment) {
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
     * Last computed shares, 0 to 1, for each option; they are kept in fields between calls.
     */
    private double percent1 = 0;
    private double percent2 = 0;
    private double percent3 = 0;
    private double percent4 = 0;
    private double percent5 = 0;
    private double percent6 = 0;

    private void setPercent(Chat chat) {
        // Only a chat with PhotoID 0 and a nonzero vote total shows percentages, so the division
        // never has a zero denominator. setTextColor needs PhotoID above 0, so at most one of the
        // two paints a given chat.
        if (chat.PhotoID == 0 && (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount != 0)) {
            // Option 1 uses VoteNumber, option 2 ShareCount, option 3 LiveCount and option 4
            // TimeCount, each over the sum of all four. Example: Vote 3, Share 1, Live 0, Time 4
            // gives a total of 8 and shares of 0.375, 0.125, 0 and 0.5.
            percent1 = chat.VoteNumber / (double) (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            percent2 = chat.ShareCount / (double) (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            percent3 = chat.LiveCount / (double) (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            percent4 = chat.TimeCount / (double) (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            // "#.0" keeps one decimal and no leading zero: 37.5 becomes "37.5", 50 becomes "50.0"
            // and 0.5 becomes ".5".
            DecimalFormat df = new DecimalFormat("#.0");
            // A zero share would format as ".0", so it is written as "0%" instead; from the
            // example above, option 3 shows "0%".
            percentageTv1.setText(percent1 != 0 ? df.format(percent1 * 100) + "%" : "0%");
            percentageTv2.setText(percent2 != 0 ? df.format(percent2 * 100) + "%" : "0%");
            percentageTv3.setText(percent3 != 0 ? df.format(percent3 * 100) + "%" : "0%");
            percentageTv4.setText(percent4 != 0 ? df.format(percent4 * 100) + "%" : "0%");
        }
    }

    /**
     * URL-decodes option text as UTF-8. For example, "A%20B" and "A+B" both become "A B"; null or
     * empty input is returned as is.
     */
    private String formatString(String str) {
        String message = str;
        if (message != null && message.length() > 0) {
            try {
                // A malformed escape such as "%G1" throws IllegalArgumentException, which is not
                // caught here. The caught encoding exception returns the raw text.
                message = URLDecoder.decode(message, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return message;
    }
}
