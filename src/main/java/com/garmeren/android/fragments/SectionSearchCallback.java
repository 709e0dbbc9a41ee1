/*
 * Connects the timeline SearchView to the SectionFragment. Typed text goes first to the adapter's
 * local filter. Only when the filter does not take it, and the section event is marked for local
 * story, photo, video or user search, does loadKeySearch start a keyword search. A click opens
 * SearchActivity, either as a speech search over the eligible entries already in the list or as a
 * plain search. Submitted text goes to loadTag.
 */
package com.garmeren.android.fragments;

import com.garmeren.android.R;
import com.garmeren.android.activities.SearchActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Geo;
import com.garmeren.android.model.Like;
import com.garmeren.android.model.Photo;
import com.garmeren.android.model.Quiz;
import com.garmeren.android.view.timeline.SearchView;

import java.util.ArrayList;
import java.util.List;

class SectionSearchCallback implements SearchView.Callback {
  final SectionFragment fragment;
  
  final Event event;
  
  SectionSearchCallback(SectionFragment fragment, Event event) {
    this.fragment = fragment;
    this.event = event;
  }
  
  @Override
  public void changedCallback(String text) {
    // The method ends here when setTextFilter returns true or when there is no section event.
    if (!this.fragment.listAdapter.setTextFilter(text) && this.fragment.sectionEvent != null) {
      if (this.fragment.sectionEvent.hasTransferInfo("localStory") || this.fragment.sectionEvent.hasTransferInfo("localPhoto") || this.fragment.sectionEvent.hasTransferInfo("localVideo") || this.fragment.sectionEvent.hasTransferInfo("localUser")) {
        String tag;
        // Photo wins over video, and video over user: with both localPhoto and localUser set, the
        // tag is localPhoto. A section marked only localStory searches with an empty tag.
        if (this.fragment.sectionEvent.hasTransferInfo("localPhoto")) {
          tag = "localPhoto";
        } else if (this.fragment.sectionEvent.hasTransferInfo("localVideo")) {
          tag = "localVideo";
        } else if (this.fragment.sectionEvent.hasTransferInfo("localUser")) {
          tag = "localUser";
        } else {
          tag = "";
        } 
        // The onChainSearch value is passed when it is present, otherwise an empty string.
        if (this.fragment.sectionEvent.hasTransferInfo("onChainSearch")) {
          this.fragment.loadKeySearch(text, tag, this.fragment.sectionEvent.getTransferInfo("onChainSearch"));
        } else {
          this.fragment.loadKeySearch(text, tag, "");
        } 
      } 
    } else {
      return;
    } 
  }
  
  @Override
  public void clickCallback(boolean isSpeech) {
    // Only the listed model types are handed on for speech search, and Event rows flagged t_lmenu
    // are left out.
    List<Entry> list = new ArrayList<>();
    for (Entry entry : this.fragment.listAdapter.list) {
      if ((!(entry instanceof Event) && !(entry instanceof Chat) && !(entry instanceof Photo) && !(entry instanceof Comment) && !(entry instanceof Like) && !(entry instanceof Quiz) && !(entry instanceof Geo)) || (entry instanceof Event && ((Event)entry).hasTransferInfo("t_lmenu")))
        continue; 
      list.add(entry);
    } 
    // Section 1464317 is searched under id 1037556; every other section uses its own id.
    long fallbackId = 1037556L;
    long id = fallbackId;
    if (this.fragment.sectionId.longValue() != 1464317L)
      id = this.fragment.sectionId.longValue(); 
    // Only speech search gets the filtered entries. Plain search instead passes whether the click
    // event is flagged onChain.
    if (isSpeech) {
      SearchActivity.speech(this.fragment.mActivity, this.fragment.getResources().getString(R.string.search), this.event.getTransferInfo("itext"), id, list);
    } else {
      SearchActivity.search(this.fragment.mActivity, this.fragment.getResources().getString(R.string.search), this.event.getTransferInfo("itext"), id, this.event.hasTransferInfo("onChain"));
    } 
  }
  
  @Override
  public void textCallback(String text) {
    // Submitted text skips the local filter and goes straight to loadTag.
    this.fragment.loadTag(text);
  }
}
