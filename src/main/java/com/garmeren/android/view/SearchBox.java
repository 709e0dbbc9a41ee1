/*
 * Extends the text field with a search icon on the left and a clear icon on the right that appears
 * only while there is text. init, called by each constructor, sets the icons and installs a text
 * watcher that swaps the drawables and a touch listener that clears the text when a tap ends near
 * the right edge. Clearing the text fires the watcher, which removes the clear icon again.
 */
package com.garmeren.android.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.garmeren.android.R;

public class SearchBox extends EditText {
	private Drawable mIconSearchTag;
	private Drawable mIconSearchClear;

	public SearchBox(Context context) {
		super(context);
		init();
	}

	public SearchBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SearchBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	
	private void init() {
		mIconSearchTag = getResources().getDrawable(R.mipmap.search_grey);
		mIconSearchTag.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.icon_in_searchbox_size), getResources().getDimensionPixelSize(R.dimen.icon_in_searchbox_size));

		mIconSearchClear = getResources().getDrawable(R.mipmap.backspace);

		setCompoundDrawablesWithIntrinsicBounds(mIconSearchTag, null, null, null);
		addTextChangedListener(tbxSearch_TextChanged);
		setOnTouchListener(txtSearch_OnTouch);
	}

	// Shows the clear icon only while the box has text.
	private TextWatcher tbxSearch_TextChanged = new TextWatcher() {

		// Tracks which drawable set is showing, so drawables are replaced only when the text
		// changes between empty and non-empty, not on every keystroke; it starts true to match the
		// icons set in init.
		private boolean isnull = true;

		@Override
		public void afterTextChanged(Editable s) {
			if (TextUtils.isEmpty(s)) {
				if (!isnull) {
					setCompoundDrawablesWithIntrinsicBounds(mIconSearchTag, null, null, null);
					isnull=true;
				}
			} else if (isnull) {
				setCompoundDrawablesWithIntrinsicBounds(mIconSearchTag, null, mIconSearchClear, null);
				isnull=false;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}
	};

	// A tap released within the rightmost 50 pixels clears the text.
	private OnTouchListener txtSearch_OnTouch = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent pEvent) {

			if (pEvent.getAction() == MotionEvent.ACTION_UP) {
				// The 50 is raw pixels, not scaled by screen density, measured back from the full
				// view width.
				if ((int) pEvent.getX() > v.getWidth() - 50
						&& !TextUtils.isEmpty(getText())) {
	            	setText("");
	            	setTag(null);
					int inputType = SearchBox.this.getInputType();
					// TextView does not treat a TYPE_NULL field as a text editor, so the forwarded
					// touch is handled without requesting the soft keyboard; the original input
					// type is restored right after.
					SearchBox.this.setInputType(InputType.TYPE_NULL);
					SearchBox.this.onTouchEvent(pEvent);
					SearchBox.this.setInputType(inputType);
					// Consuming the event keeps normal touch handling from running a second time
					// for this tap; all other touches return false and are handled normally.
					return true;
				}
			}
			return false;
		}
	};
}
