package com.garmeren.android.fragments;

import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.model.Entry;

/**
 * Callback that removes one entry from the adapter's comment list and refreshes the adapter.
 */
class ChatItemFragmentCommentAdapterClosure2 extends BaseCallback {
  final ChatItemFragment.CommentAdapter commentAdapter;
  
  final Entry entry;
  
  ChatItemFragmentCommentAdapterClosure2(ChatItemFragment.CommentAdapter commentAdapter, Entry entry) {
    this.commentAdapter = commentAdapter;
    this.entry = entry;
  }
  
  @Override
  public void callback() {
    this.commentAdapter.fragment.comments.remove(this.entry);
    this.commentAdapter.notifyDataSetChanged();
  }
}
