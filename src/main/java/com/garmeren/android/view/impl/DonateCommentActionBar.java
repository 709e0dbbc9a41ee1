/*
 * Comment bar for an event that switches between two states: a row with comment and donate
 * buttons, and a text box for typing. Tapping comment shows the text box and opens the keyboard,
 * while donate starts the donation screen for the current event. Sending non-empty text from the
 * keyboard passes it to the callback and clears the box. When outLayoutChanged reports true, the
 * bar hides the keyboard and returns to the button row. All three views are bound in initView, and
 * setViewVisible and outLayoutChanged depend on that having run.
 */
package com.garmeren.android.view.impl;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.CommentActionBar;
import com.garmeren.module.fund.activity.CreateDonateActivity;

public class DonateCommentActionBar extends CommentActionBar {
    private View commentBtn;
    private View donateBtn;

    private EditText textBox;

    public DonateCommentActionBar(Activity activity, Event event, Chat chat, ActionCallback onClick) {
        super(activity, event, chat, onClick);
    }

    @Override
    public void initView() {
        // contentView is inherited, and the layout is inflated without a parent.
        contentView = LayoutInflater.from(mActivity).inflate(R.layout.comment_action_bar_donate, null, false);
        textBox = (EditText) contentView.findViewById(R.id.text_comment_box);
        commentBtn = contentView.findViewById(R.id.text_comment_btn);
        commentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the buttons for the text box before focusing it, so the keyboard opens
                // over a visible field.
                setViewVisible(false);
                textBox.requestFocus();
                SystemUtil.showSoftKeyboard(textBox);
            }
        });
        donateBtn = contentView.findViewById(R.id.donate_btn);
        donateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateDonateActivity.createDonate(mActivity, mEvent.ID);
            }
        });
        textBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Empty text returns false, so the editor action is not consumed and the box keeps
                // its state.
                if (!TextUtils.isEmpty(v.getText())) {
                    // Without a callback the text is still cleared and the action consumed, so the
                    // typed comment is discarded.
                    if (mCallback != null) {
                        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Hides the keyboard only when the input method is active, and does so
                        // before the callback runs.
                        if (imm.isActive()) {
                            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                        }
                        mCallback.callback(ACTION_TEXT, 0, v.getText().toString());
                    }
                    // Safe to clear here because the callback already received its own String from
                    // toString().
                    v.setText("");
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * True shows the button row and hides the text box, and false does the reverse, so only one of
     * the two states shows at a time.
     */
    private void setViewVisible(boolean visible) {
        if (visible) {
            textBox.setVisibility(View.GONE);
            donateBtn.setVisibility(View.VISIBLE);
            commentBtn.setVisibility(View.VISIBLE);
        } else {
            textBox.setVisibility(View.VISIBLE);
            donateBtn.setVisibility(View.GONE);
            commentBtn.setVisibility(View.GONE);
        }
    }


    @Override
    public void outLayoutChanged(boolean isShow) {
        // Only true is handled; false leaves focus, keyboard and visibility unchanged.
        if (isShow) {
            textBox.clearFocus();
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(textBox.getWindowToken(), 0);
            setViewVisible(true);
        }

    }
}
