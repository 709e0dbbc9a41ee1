package com.garmeren.android.fragments;

import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.model.Entry;

/**
 * Callback that removes one entry from the adapter's comment list and refreshes the adapter once
 * the server deleted it.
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
    // Only a successful delete removes the row, and the list and adapter change on the UI thread.
    if (this.ret != 1)
      return;
    this.commentAdapter.fragment.mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        commentAdapter.fragment.comments.remove(entry);
        commentAdapter.notifyDataSetChanged();
      }
    });
  }
}
