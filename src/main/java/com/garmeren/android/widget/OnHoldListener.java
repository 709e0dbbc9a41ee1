package com.garmeren.android.widget;

import android.view.View;

public interface OnHoldListener {
	/**
	 * Hold initiatized
	 * @param v the hold-down view
	 */
	public void onHoldStart(View v);
	
	/**
	 * Hold end
	 * @param v the hold-down view
	 */
	public void onHoldEnd(View v);
	
	/**
	 * Hold moved until now
	 * @param v the hold-down view
	 * @param distance the move's distance
	 */
	public void onHoldMove(View v, float distance);

	/**
	 * Called for a short tap, under 500 ms, that did not turn into a hold.
	 */
	public void onClick(View view);
}
