/*
 * Holds a single EditText in a frame that its RelativeLayout parent centers vertically. The view
 * is built only through createView, which starts it hidden and sets the focus listener. show makes
 * it visible, focuses the editor and asks for the keyboard. The editor's focus decides who gets
 * touches: while it has focus, touches go to the editor for typing; without focus the frame takes
 * them, moving itself by translation on a drag and calling show again on a tap. The host must call
 * whenSoftKeyboardHide when the keyboard goes away, which switches the view back to dragging.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * Caption over a story: shown with show(), it opens the keyboard for typing; once the keyboard
 * closes with some text, the caption stays and can be dragged around, and a tap edits it again.
 */
public class TextDraggerView extends FrameLayout {

    public interface onTextFocusListener {
        void onTextFocus(boolean focused);
    }

    private EditText editText;
    private onTextFocusListener focusListener;
    private int touchSlop;
    private float downX, downY, startX, startY;
    private boolean dragging;

    private TextDraggerView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        editText = new EditText(context);
        editText.setTextColor(Color.WHITE);
        editText.setTextSize(22);
        editText.setGravity(Gravity.CENTER);
        editText.setBackgroundColor(0x66000000);
        // Forwards every focus change, so the listener hears both the start of editing and its
        // end, including the clear done in whenSoftKeyboardHide.
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (focusListener != null) {
                    focusListener.onTextFocus(hasFocus);
                }
            }
        });
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public static TextDraggerView createView(Context context, RelativeLayout parent, onTextFocusListener listener) {
        TextDraggerView view = new TextDraggerView(context);
        view.focusListener = listener;
        view.setVisibility(GONE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        parent.addView(view, params);
        return view;
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void show() {
        setVisibility(VISIBLE);
        // Turns focus back on after whenSoftKeyboardHide turned it off; without this, requestFocus
        // could not succeed and a tap could not reopen editing.
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Called when the keyboard has closed. Returns true when the caption stays, that is when it
     * has text; the editor then gives up focus and the caption can be dragged.
     */
    public boolean whenSoftKeyboardHide() {
        editText.clearFocus();
        // With focusability off, the editor cannot take focus back on its own, so
        // onInterceptTouchEvent keeps giving touches to the frame.
        editText.setFocusable(false);
        return !TextUtils.isEmpty(getText().trim());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While editing, touches go to the editor.
        return !editText.hasFocus();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because this view's translation changes during
                // the drag, and that would shift coordinates measured relative to the view.
                downX = event.getRawX();
                downY = event.getRawY();
                startX = getTranslationX();
                startY = getTranslationY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // Once the slop is crossed on either axis, dragging stays on for the rest of the
                // gesture, so later small moves still move the caption.
                if (dragging || Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                    dragging = true;
                    setTranslationX(startX + dx);
                    setTranslationY(startY + dy);
                }
                return true;
            case MotionEvent.ACTION_UP:
                // A gesture that never crossed the slop counts as a tap and reopens editing.
                if (!dragging) {
                    show();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
