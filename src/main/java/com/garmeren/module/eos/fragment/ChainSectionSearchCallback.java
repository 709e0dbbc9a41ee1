/*
 * Connects a chain section's search bar to its fragment. The callbacks read the fragment's
 * adapter, section id and section event, then call back into loadTag or loadKeySearch. The event
 * passed at construction decides which search screen a tap opens. The fragment's own sectionEvent
 * decides keyword searches, so the two can differ.
 */
package com.garmeren.module.eos.fragment;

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
import com.garmeren.module.eos.activity.BotSearchActivity;
import com.garmeren.module.eos.activity.GroupSearchActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Search bar callback for a chain section: the search button opens a search screen chosen by the
 * event type, and typed text filters the list or starts a keyword search.
 */
class ChainSectionSearchCallback implements SearchView.Callback {

    /**
     * Read at each callback, so results reflect the adapter list and section event at that moment.
     */
    final ChainSectionFragment sectionFragment;
    /**
     * Fixed at construction; its Radius and transfer info route the search button.
     */
    final Event event;

    ChainSectionSearchCallback(ChainSectionFragment chainSectionFragment, Event event) {
        sectionFragment = chainSectionFragment;
        this.event = event;
    }

    @Override
    public void clickCallback(boolean voice) {
        // Only content entries go to the search screen; events flagged "t_lmenu" and other entry
        // types are left out.
        List<Entry> list = new ArrayList<>();
        // The list is rebuilt on every tap, so entries added since the last tap are included.
        for (Entry entry : sectionFragment.listAdapter.list) {
            if (entry instanceof Event) {
                Event eachEvent = (Event) entry;
                if (!eachEvent.hasTransferInfo("t_lmenu")) {
                    list.add(entry);
                }
            } else if (entry instanceof Chat || entry instanceof Photo || entry instanceof Comment ||
                    entry instanceof Like || entry instanceof Quiz || entry instanceof Geo) {
                list.add(entry);
            }
        }

        // One section id is searched under a different id; any other id is passed on unchanged.
        Long sectionId = this.sectionFragment.sectionId == 1464317 ? 1037556 : this.sectionFragment.sectionId;
        // Voice search always uses the generic speech screen, whatever the event type.
        if (voice) {
            // The itext transfer info and the filtered list go to every search screen below.
            SearchActivity.speech(this.sectionFragment.mActivity, sectionFragment.getResources().getString(R.string.search), event.getTransferInfo("itext"), sectionId, list);
            return;
        }
        // Radius 17, or 18 when on chain, opens bot search; radius 15 on chain opens group search;
        // everything else falls through to generic search with the on-chain flag.
        if (event.Radius == 17 || (event.Radius == 18 && event.hasTransferInfo("onChain"))) {
            BotSearchActivity.search(this.sectionFragment.mActivity, sectionFragment.getResources().getString(R.string.search), event.getTransferInfo("itext"), sectionId, list);
            return;
        }
        if (event.Radius == 15 && event.hasTransferInfo("onChain")) {
            GroupSearchActivity.search(this.sectionFragment.mActivity, sectionFragment.getResources().getString(R.string.search), event.getTransferInfo("itext"), sectionId, list);
            return;
        }
        // The last argument is true only when the event has onChain transfer info.
        SearchActivity.search(this.sectionFragment.mActivity, sectionFragment.getResources().getString(R.string.search), event.getTransferInfo("itext"), sectionId, list, event.hasTransferInfo("onChain"));
    }


    @Override
    public void textCallback(String text) {
        // Submitted text goes straight to loadTag, without the filter and keyword checks of
        // changedCallback.
        sectionFragment.loadTag(text);
    }

    @Override
    public void changedCallback(final String text) {
        // A keyword search runs only when the adapter does not handle the text as a filter itself,
        // and only for sections marked with one of the local search flags.
        if (!sectionFragment.listAdapter.setTextFilter(text)) {
            // Without a section event, no keyword search runs.
            if (sectionFragment.sectionEvent != null) {
                if (sectionFragment.sectionEvent.hasTransferInfo("localStory") ||
                        sectionFragment.sectionEvent.hasTransferInfo("localPhoto") ||
                        sectionFragment.sectionEvent.hasTransferInfo("localVideo") ||
                        sectionFragment.sectionEvent.hasTransferInfo("localUser")) {
                    // localStory has no branch of its own, so it searches with an empty type.
                    // Photo beats video, and video beats user, when several flags are set.
                    String searchType = "";
                    if (sectionFragment.sectionEvent.hasTransferInfo("localPhoto")) {
                        searchType = "localPhoto";
                    } else if (sectionFragment.sectionEvent.hasTransferInfo("localVideo")) {
                        searchType = "localVideo";
                    } else if (sectionFragment.sectionEvent.hasTransferInfo("localUser")) {
                        searchType = "localUser";
                    }
                    if (sectionFragment.sectionEvent.hasTransferInfo("onChainSearch")) {
                        // The section's onChainSearch value is passed through when present;
                        // otherwise an empty string is sent.
                        sectionFragment.loadKeySearch(text, searchType,sectionFragment.sectionEvent.getTransferInfo("onChainSearch"));
                    } else {
                        sectionFragment.loadKeySearch(text, searchType,"");
                    }
                }
            }
        }
    }
}
