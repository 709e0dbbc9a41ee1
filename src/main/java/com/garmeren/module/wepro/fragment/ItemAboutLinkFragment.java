/*
 * Edits one link-style comment, chosen by photoId, on the chat cid and saves it when an options
 * menu item is picked. initData reads fid, cid and photoId from the arguments and loads the
 * comment list. If a comment has a matching PhotoID, it remembers that comment's id and shows its
 * content in the text field. Saving goes through postItemInfo, which first deletes the remembered
 * comment and only then calls sendComment, so the old entry is replaced rather than duplicated. A
 * successful send posts WeprofileNeedRefreshEvent and finishes the activity.
 */
package com.garmeren.module.wepro.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.module.wepro.event.WeprofileNeedRefreshEvent;

import java.util.List;

public class ItemAboutLinkFragment extends Fragment {

    private long cid;

    private long fid;
    private Activity mActivity;

    private int photoId;
    private EditText enterLink;
    /**
     * Set by initData when a comment with this photoId already exists; tells postItemInfo to
     * delete commentId before sending.
     */
    private boolean hasCommentItem = false;
    private Long commentId;

    public static Fragment newInstance(long fid, long cid, int photoId) {
        ItemAboutLinkFragment fragment = new ItemAboutLinkFragment();
        Bundle data = new Bundle();
        data.putLong("fid", fid);
        data.putLong("cid", cid);
        data.putInt("photoId", photoId);
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_link_fragment, null);
        mActivity = getActivity();
        // Without this, onCreateOptionsMenu is not called and the done menu does not appear.
        setHasOptionsMenu(true);
        enterLink = (EditText) view.findViewById(R.id.enter_link);
        init();
        return view;
    }

    private void init() {
        initData();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_done, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Every selected item, whatever its id, triggers a save.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        postItemInfo();
        return super.onOptionsItemSelected(item);
    }

    private void postItemInfo() {
        // When a comment already exists, the new one is sent only after the delete returns ret 1;
        // if the delete fails, nothing is sent.
        if (hasCommentItem) {
            CommentProxy.getInstance().deleteComment(cid, commentId, new BaseCallback() {
                @Override
                public void callback() {
                    if (ret == 1) {
                        sendComment();
                    }
                }
            });
        } else {
            sendComment();
        }
    }

    private void sendComment() {
        List<NameValue> values = NameValue.list();
        values.add(new NameValue("photoid", photoId));
        // Empty input falls back to a placeholder text for photoId 10, 11 or 12. For any other
        // photoId with empty input, no "message" is added, only "photoid".
        if (TextUtils.isEmpty(enterLink.getText().toString().trim())) {
            if (photoId == 10) {
                values.add(new NameValue("message","Add your linked in"));
            }else if (photoId == 11) {
                values.add(new NameValue("message","Add your website"));
            }else if (photoId == 12) {
                values.add(new NameValue("message","Add your publication"));
            }
        } else {
            values.add(new NameValue("message", enterLink.getText().toString().trim()));
        }
        CommentProxy.getInstance().sendComment(fid, cid, 6, 57, values, new CommentCallback() {
            @Override
            public void callback(Comment comment) {
                // On success, the refresh event is posted before the activity finishes, and both
                // run on the UI thread.
                if (ret == 1) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            EventBus.getBus().post(new WeprofileNeedRefreshEvent());
                            mActivity.finish();
                        }
                    });
                }
            }
        });
    }

    private void initData() {
        Bundle data = getArguments();
        fid = data.getLong("fid", 0);
        cid = data.getLong("cid", 0);
        photoId = data.getInt("photoId", 0);
        CommentProxy.getInstance().getList(Long.valueOf(fid), Long.valueOf(cid), Integer.valueOf(6), null, true, null, null, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> list) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Takes the first comment whose PhotoID matches and stops there. If none
                        // matches, hasCommentItem stays false and a save just sends a new comment.
                        if (list.size() > 0) {
                            for (int i = 0; i < list.size(); i++) {
                                if (list.get(i).PhotoID == photoId) {
                                    hasCommentItem = true;
                                    commentId = list.get(i).getId();
                                    enterLink.setText(list.get(i).getContent());
                                    return;
                                }
                            }
                        }
                    }
                });
            }
        });


    }
}
