/*
 * As a RecyclerView adapter observer, calls invalidateHeaders on the fragment's header decoration
 * whenever a whole-data change is signalled. Item-range notifications are not overridden, so they
 * do not reach it.
 */
package com.garmeren.android.fragments;

import android.support.v7.widget.RecyclerView;

/**
 * Keeps the sticky section headers in step with the list: any full data change drops the cached
 * headers so they are rebuilt.
 */
class SectionHeadersObserver extends RecyclerView.AdapterDataObserver {
  final SectionFragment fragment;
  
  SectionHeadersObserver(SectionFragment fragment) {
    this.fragment = fragment;
  }
  
  @Override
  public void onChanged() {
    this.fragment.headersDecor.invalidateHeaders();
  }
}
