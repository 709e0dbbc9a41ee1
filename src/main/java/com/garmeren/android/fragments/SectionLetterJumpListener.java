/*
 * Scrolls the section list to the first row whose spelling starts with the letter touched on the
 * index slider. Rows are scanned from the top. Like rows always take part, but Chat rows count
 * only when the fragment's section event has StartUp 83. A release (touched false), or a letter
 * with no matching row, leaves the list where it is.
 */
package com.garmeren.android.fragments;

import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Like;
import com.garmeren.android.view.IndexSliderBar;

class SectionLetterJumpListener implements IndexSliderBar.OnTouchLetterChangeListenner {
    final SectionFragment fragment;
    
    SectionLetterJumpListener(final SectionFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onTouchLetterChange(final boolean touched, final String letter) {
        if (!touched) {
            return;
        }
        // Spellings are upper-cased but the letter is not, so only an upper-case letter can match.
        for (int i = 0; i < this.fragment.listAdapter.getItemCount(); ++i) {
            if (this.fragment.listAdapter.getItem(i) instanceof Like) {
                // Only the first match scrolls, so list order decides which entry of a letter is
                // shown. A Like with a null spelling would throw here.
                if (((Like)this.fragment.listAdapter.getItem(i)).t_Spell.toUpperCase().startsWith(letter)) {
                    this.fragment.listView.scrollToPosition(i);
                    return;
                }
            }
            else if (this.fragment.listAdapter.getItem(i) instanceof Chat && this.fragment.sectionEvent != null && this.fragment.sectionEvent.StartUp == 83 && ((Chat)this.fragment.listAdapter.getItem(i)).t_Spell.toUpperCase().startsWith(letter)) {
                this.fragment.listView.scrollToPosition(i);
                return;
            }
        }
    }
}
