/*
 * Binds a Chat as a poll card: the author's DeviceName is fetched and set on the UI thread, the
 * title and message are URL-decoded, and when Radius is 0 the option rows are shown, one option
 * plus yes/no labels for SubType 1 and up to four options otherwise. isAnswer then fetches the
 * poll's comments and looks for the current account's. If it finds one, it stores the choice in
 * selectLocation and clickFlag and calls setText1Percent or setText2Percent. Those size each
 * result bar against the given width, print its percentage and mark the correct option and a wrong
 * choice.
 */
package com.garmeren.module.zorro.holder;

import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.List;

@SuppressWarnings("all")
public class ItemTextViewHolder extends BaseViewHolder<Chat> {
    private FontTextView userNameTv;
    private FontTextView questionTv;
    private FontTextView descriptionTv;
    private FontTextView option1Tv;
    private FontTextView option2Tv;
    private FontTextView option3Tv;
    private FontTextView option4Tv;
    /**
     * Row holding the SubType 1 yes/no results; its labels are filled from extra info keys "2" and
     * "3".
     */
    private LinearLayout llYesOrNo;
    private FontTextView yesEdit;
    private FontTextView noEdit;
    /**
     * Result bar images whose layout width is set to the option's share of the available width; Y
     * and N are the yes/no bars.
     */
    private RoundedImageView bgImage1;
    private RoundedImageView bgImage2;
    private RoundedImageView bgImage3;
    private RoundedImageView bgImage4;
    private RoundedImageView bgImageY;
    private RoundedImageView bgImageN;
    /**
     * Percentage labels paired one-to-one with the bgImage bars above.
     */
    private FontTextView percentTv1;
    private FontTextView percentTv2;
    private FontTextView percentTv3;
    private FontTextView percentTv4;
    private FontTextView percentTvY;
    private FontTextView percentTvN;


    /**
     * Option rows made visible only when the chat has the matching extra info key "1" to "4".
     */
    private RelativeLayout rl1;
    private RelativeLayout rl2;
    private RelativeLayout rl3;
    private RelativeLayout rl4;

    /**
     * Last computed bar widths in pixels; 1 to 4 belong to the four options and 5 and 6 to the yes
     * and no bars.
     */
    private int percentWidth1 = 0;
    private int percentWidth2 = 0;
    private int percentWidth3 = 0;
    private int percentWidth4 = 0;
    private int percentWidth5 = 0;
    private int percentWidth6 = 0;
    /**
     * Last computed shares as fractions from 0 to 1, numbered like the percentWidth fields.
     */
    private double percent1 = 0;
    private double percent2 = 0;
    private double percent3 = 0;
    private double percent4 = 0;
    private double percent5 = 0;
    private double percent6 = 0;

    private CardView cardView;

    private Chat mChat;
    /**
     * Set to true once isAnswer finds the current account's comment; nothing in this class sets it
     * back to false.
     */
    private boolean clickFlag = false;
    /**
     * 1-based option the current account chose, parsed from its comment; 0 until one is found.
     */
    private int selectLocation = 0;
    private String transinfo = "";

    /**
     * Looks up every child view once so bindData and the percent methods can reuse the references.
     */
    public ItemTextViewHolder(View itemView) {
        super(itemView);

        rl1 = itemView.findViewById(R.id.rl1);
        rl2 = itemView.findViewById(R.id.rl2);
        rl3 = itemView.findViewById(R.id.rl3);
        rl4 = itemView.findViewById(R.id.rl4);

        userNameTv = (FontTextView) itemView.findViewById(R.id.username_text);
        questionTv = (FontTextView) itemView.findViewById(R.id.question_text);
        descriptionTv = itemView.findViewById(R.id.description_text);
        option1Tv = itemView.findViewById(R.id.option1_text);
        option2Tv = itemView.findViewById(R.id.option2_text);
        option3Tv = itemView.findViewById(R.id.option3_text);
        option4Tv = itemView.findViewById(R.id.option4_text);
        llYesOrNo = itemView.findViewById(R.id.ll_yes_or_no);
        yesEdit = itemView.findViewById(R.id.yes_edit);
        noEdit = itemView.findViewById(R.id.no_edit);
        bgImage1 = itemView.findViewById(R.id.percentage_option1);
        bgImage2 = itemView.findViewById(R.id.percentage_option2);
        bgImage3 = itemView.findViewById(R.id.percentage_option3);
        bgImage4 = itemView.findViewById(R.id.percentage_option4);
        // The ids percentage_option5 and percentage_option6 feed the yes and no bars.
        bgImageY = itemView.findViewById(R.id.percentage_option5);
        bgImageN = itemView.findViewById(R.id.percentage_option6);
        percentTv1 = itemView.findViewById(R.id.percent_option1);
        percentTv2 = itemView.findViewById(R.id.percent_option2);
        percentTv3 = itemView.findViewById(R.id.percent_option3);
        percentTv4 = itemView.findViewById(R.id.percent_option4);
        percentTvY = itemView.findViewById(R.id.percent_option5);
        percentTvN = itemView.findViewById(R.id.percent_option6);

    }

    /**
     * Sets the shown text from data and, for Radius 0, makes option rows visible before starting
     * the async answer lookup that fills in results.
     */
    @Override
    public void bindData(Chat data) {
        mChat = data;
        // The name arrives in a callback, so it is posted to the UI thread before it touches the
        // view.
        UserProxy.getInstance().getProfile(mChat.AccountID, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        userNameTv.setText(event.DeviceName);
                    }
                });
            }
        });

        questionTv.setText(formatString(mChat.Title));

        // The description is made visible only when Message is non-empty; this method does not
        // hide it otherwise.
        if (!TextUtils.isEmpty(mChat.Message)) {
            descriptionTv.setVisibility(View.VISIBLE);
            descriptionTv.setText(formatString(mChat.Message));
        }

        // Bar widths are measured against the screen width minus Util.dip2px(mActivity, 20); for
        // example, on a 1080-pixel screen where that call returns 60, the full width is 1020.
        int screenWidth = SystemUtil.getScreenWidth(mActivity) - Util.dip2px(mActivity, 20);

        // For any other Radius, only the name, title and description are bound.
        if (mChat.Radius == 0) {
            // SubType 1 is a single option with yes/no answers; its own percentage label is hidden
            // and results appear on the yes/no bars.
            if (mChat.SubType == 1) {
                // The answer lookup runs only when option "1" exists in this branch.
                if (mChat.hasExtraInfo("1")) {
                    rl1.setVisibility(View.VISIBLE);
                    percentTv1.setVisibility(View.GONE);
                    option1Tv.setText(formatString(mChat.getExtraInfo("1")));
                    isAnswer(mChat, screenWidth);
                }
                // The yes/no labels are set as stored, without formatString decoding.
                if (mChat.hasExtraInfo("2")) {
                    yesEdit.setText(mChat.getExtraInfo("2"));
                }
                if (mChat.hasExtraInfo("3")) {
                    noEdit.setText(mChat.getExtraInfo("3"));
                }
            } else {
                // For multi-option polls the lookup starts before the rows are shown; its result
                // is posted to the UI thread later, so the order does not change what is drawn.
                isAnswer(mChat, screenWidth);
                if (mChat.hasExtraInfo("1")) {
                    rl1.setVisibility(View.VISIBLE);
                    option1Tv.setText(formatString(mChat.getExtraInfo("1")));
                }
                if (mChat.hasExtraInfo("2")) {
                    rl2.setVisibility(View.VISIBLE);
                    option2Tv.setText(formatString(mChat.getExtraInfo("2")));
                }
                if (mChat.hasExtraInfo("3")) {
                    rl3.setVisibility(View.VISIBLE);
                    option3Tv.setText(formatString(mChat.getExtraInfo("3")));
                }
                if (mChat.hasExtraInfo("4")) {
                    rl4.setVisibility(View.VISIBLE);
                    option4Tv.setText(formatString(mChat.getExtraInfo("4")));
                }
            }
        }

    }

    /**
     * Fills the yes/no bars: yes takes ShareCount and no takes LiveCount, each divided by the sum
     * of all four counters.
     */
    private void setText1Percent(Chat mChat, int screenWidth) {
        // A zero total would divide by zero, so nothing is drawn until at least one count is set.
        if ((mChat.VoteNumber + mChat.LiveCount + mChat.ShareCount + mChat.TimeCount) != 0) {
            percent5 = (double) mChat.ShareCount / (double) (mChat.VoteNumber + mChat.LiveCount + mChat.ShareCount + mChat.TimeCount);
            // isAnswer passes half of the card width here; with a 1000-pixel half-width,
            // ShareCount 2 and LiveCount 2 out of a total of 4 give 0.5, a 500-pixel bar and
            // "50.0%".
            percentWidth5 = (int) (screenWidth * percent5);
            percent6 = (double) mChat.LiveCount / (double) (mChat.VoteNumber + mChat.LiveCount + mChat.ShareCount + mChat.TimeCount);
            percentWidth6 = (int) (screenWidth * percent6);

            // The pattern "#.0" would render zero as ".0", so a zero share is printed as "0%"
            // instead.
            DecimalFormat df = new DecimalFormat("#.0");
            RelativeLayout.LayoutParams layoutParams5 = (RelativeLayout.LayoutParams) bgImageY.getLayoutParams();
            layoutParams5.width = percentWidth5;
            percentTvY.setText(percent5 != 0 ? df.format(percent5 * 100) + "%" : "0%");
            RelativeLayout.LayoutParams layoutParams6 = (RelativeLayout.LayoutParams) bgImageN.getLayoutParams();
            layoutParams6.width = percentWidth6;
            percentTvN.setText(percent6 != 0 ? df.format(percent6 * 100) + "%" : "0%");

            // Marks are drawn only after the current account's answer was found and when PhotoID,
            // the correct option, is positive.
            if (mChat.PhotoID > 0 && clickFlag) {
                // PhotoID is unboxed for the comparison; a matching choice gets only the correct
                // mark.
                if (mChat.PhotoID == selectLocation) {
                    switch (mChat.PhotoID.intValue()) {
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
                    // When the choice differs, PhotoID's bar gets the correct mark here, and the
                    // next switch marks the chosen bar as an error; values outside 1 to 4 mark
                    // nothing.
                    switch (mChat.PhotoID.intValue()) {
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
     * Fills all four option bars, each counter taken as a share of the sum of VoteNumber,
     * ShareCount, LiveCount and TimeCount.
     */
    private void setText2Percent(Chat mChat, int screenWidth) {
        if ((mChat.VoteNumber + mChat.LiveCount + mChat.ShareCount + mChat.TimeCount) != 0) {
            // Option 1 uses VoteNumber, option 2 ShareCount, option 3 LiveCount and option 4
            // TimeCount; for example, counts 3, 1, 0, 0 and width 1000 give 0.75, a 750-pixel bar
            // and "75.0%" for option 1.
            percent1 = (double) mChat.VoteNumber / (double) (mChat.VoteNumber + mChat.LiveCount + mChat.ShareCount + mChat.TimeCount);
            percentWidth1 = (int) (screenWidth * percent1);
            percent2 = (double) mChat.ShareCount / (double) (mChat.VoteNumber + mChat.LiveCount + mChat.ShareCount + mChat.TimeCount);
            percentWidth2 = (int) (screenWidth * percent2);
            percent3 = (double) mChat.LiveCount / (double) (mChat.VoteNumber + mChat.LiveCount + mChat.ShareCount + mChat.TimeCount);
            percentWidth3 = (int) (screenWidth * percent3);
            percent4 = (double) mChat.TimeCount / (double) (mChat.VoteNumber + mChat.LiveCount + mChat.ShareCount + mChat.TimeCount);
            percentWidth4 = (int) (screenWidth * percent4);

            // Only the width field of the existing layout params is changed.
            RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) bgImage1.getLayoutParams();
            layoutParams1.width = percentWidth1;
            DecimalFormat df = new DecimalFormat("#.0");
            percentTv1.setText(percent1 != 0 ? df.format(percent1 * 100) + "%" : "0%");
            RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) bgImage2.getLayoutParams();
            layoutParams2.width = percentWidth2;
            percentTv2.setText(percent2 != 0 ? df.format(percent2 * 100) + "%" : "0%");
            RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) bgImage3.getLayoutParams();
            layoutParams3.width = percentWidth3;
            percentTv3.setText(percent3 != 0 ? df.format(percent3 * 100) + "%" : "0%");
            RelativeLayout.LayoutParams layoutParams4 = (RelativeLayout.LayoutParams) bgImage4.getLayoutParams();
            layoutParams4.width = percentWidth4;
            percentTv4.setText(percent4 != 0 ? df.format(percent4 * 100) + "%" : "0%");

            // Same marking rule as the yes/no case: the correct bar always gets bg_correct, and a
            // different chosen bar also gets bg_error.
            if (mChat.PhotoID > 0 && clickFlag) {
                if (mChat.PhotoID == selectLocation) {
                    switch (mChat.PhotoID.intValue()) {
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
                    switch (mChat.PhotoID.intValue()) {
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
     * Left empty; bar widths here come from the screen width instead.
     */
    @Override
    public void setTileWidth(int tileWidth) {

    }

    /**
     * Returns null or an empty value unchanged and URL-decodes anything else, so "a%20b" becomes
     * "a b".
     */
    private String formatString(String value){
        if(null != value && value.length() > 0){
            try {
                // URLDecoder also turns "+" into a space; only UnsupportedEncodingException is
                // caught, so the undecoded value is kept only in that case.
                value = URLDecoder.decode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    // Loads the poll's answers; once the current user's answer is found, shows the results.
    private void isAnswer(final Chat mChat, final int screenWidth) {
        // The boolean argument is true when the chat's author is the configured current account.
        CommentProxy.getInstance().getList(mChat.getFollowingId(), mChat.getId(), 6, null, mChat.AccountID.intValue() == AppConfiguration.get().ACCOUNT_ID.intValue(), null, null, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> comments) {
                // Results are drawn only when the callback's ret is 1 and at least one comment
                // came back.
                if (ret == 1 && comments.size() > 0) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < comments.size(); i++) {
                                // The sign of the comment's AccountID is ignored when it is
                                // matched against the current ACCOUNT_ID.
                                if (Math.abs(comments.get(i).AccountID) == AppConfiguration.get().ACCOUNT_ID) {
                                    // The user's choice is read from the matching comment at
                                    // index i; the Message must hold a plain integer, or parseInt
                                    // throws on the UI thread.
                                    selectLocation = Integer.parseInt(comments.get(i).Message);
                                    // The flag must be set before the percent methods run, because
                                    // they draw correct and error marks only when it is true.
                                    clickFlag = true;
                                    // Yes/no polls get half the width because the two bars share
                                    // one row; the loop stops at the first matching comment.
                                    if (mChat.SubType == 1) {
                                        setText1Percent(mChat, screenWidth / 2);
                                    } else {
                                        setText2Percent(mChat, screenWidth);
                                    }
                                    break;
                                }
                            }
                        }
                    });
                }
            }
        });
    }
}
