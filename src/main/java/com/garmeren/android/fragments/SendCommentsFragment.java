/*
 * Shows the comments of one event in a RecyclerView and lets the user post text comments, photo
 * comments, or a comment returned by another screen. onCreateView reads eventId and flag from the
 * arguments, wires the voice button, camera button and send action, then calls loadMore, which
 * swipe-to-refresh repeats through refresh. Text is sent straight through CommentProxy, while a
 * photo is first uploaded with TransferMgr and then sent as a comment carrying its URL. Each
 * successful comment is put at the top of the shared comments list through
 * CommentAdapter.appendData and cached. CommentAdapter renders that list, choosing a photo or a
 * text row for each item.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.DividerDecoration;
import com.garmeren.android.view.item.ItemPhotoCommentViewHolder;
import com.garmeren.android.view.item.ItemTextCommentViewHolder;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.gram.Gram1Event;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Network and upload callbacks reach the views only through mActivity.runOnUiThread, so mActivity
 * must be set before any request returns.
 */
public class SendCommentsFragment extends Fragment {
    private static final String TAG = "SendCommentsFragment";
    private Activity mActivity;
    private EditText commentEditBox;
    private View cameraBtn;
    private RecyclerView listView;
    /**
     * When it is 1 the voice button is made visible and its click posts a Gram1Event; for any
     * other value the button keeps its layout default.
     */
    private int flag;
    private Long eventId;
    private Bundle savedInstanceState;
    private CommentAdapter listAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageView voice;
    private int tileWidth;
    private boolean isLoadMore = false;

    /**
     * Values go only into the arguments bundle; onCreateView reads them back from there, so they
     * survive the fragment being recreated.
     */
    public static SendCommentsFragment newInstance(Long eventId, int flag) {
        SendCommentsFragment fragment = new SendCommentsFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("eventId", eventId);
        bundle.putInt("flag", flag);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        mActivity = getActivity();
        tileWidth = SystemUtil.getScreenWidth(getActivity());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            this.mActivity = (Activity) context;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_send_comments, container, false);
        // Read here rather than in onCreate; getArguments must be non-null, which holds for
        // fragments built through newInstance.
        eventId = getArguments().getLong("eventId");
        flag = getArguments().getInt("flag");

        voice = view.findViewById(R.id.pic_voice_btn);
        swipeRefreshLayout = view.findViewById(R.id.swiprefreshlayout);
        if (flag == 1) {
            voice.setVisibility(View.VISIBLE);
            voice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventBus.getBus().post(new Gram1Event());
                }
            });
        }

        cameraBtn = view.findViewById(R.id.pic_camera_btn);
        cameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PickPhotoActivity.pickPhoto(mActivity, 1);
            }
        });

        commentEditBox = view.findViewById(R.id.comment_edit_box);
        commentEditBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the send action is consumed; other actions return false so the editor's
                // default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }

                    // Empty input sends nothing, yet the box is still cleared and the action still
                    // consumed. A text comment goes out as a message field plus photoid 0.
                    if (!TextUtils.isEmpty(v.getText())) {
                        List<NameValue> textList = NameValue.list();
                        textList.add(new NameValue("message", v.getText().toString()));
                        textList.add(new NameValue("photoid", 0));
                        // The callback may arrive off the UI thread, which is why the result is
                        // applied inside runOnUiThread.
                        CommentProxy.getInstance().sendComment(eventId, eventId, 1, 24, textList, new CommentCallback() {
                                    @Override
                                    public void callback(final Comment comment) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (ret == 1) {
                                                    // The new comment goes to index 0 and is cached
                                                    // under the same eventId pair that was used to send
                                                    // it.
                                                    listAdapter.appendData(comment);
                                                    CommentProxy.getInstance().cacheComment(eventId, eventId, 6, 0, comment);
                                                } else {
                                                    Snackbar.make(listView,
                                                            R.string.tip_send_failed,
                                                            Snackbar.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }
                                }
                        );
                    }

                    commentEditBox.setText("");
                    return true;
                }
                return false;
            }
        });

        // The adapter reads the fragment's comments field, so everything added through appendData
        // shows in this list.
        listView = view.findViewById(R.id.list_view);
        listAdapter = new CommentAdapter();
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false);
        listView.setLayoutManager(mLayoutManager);
        listView.addItemDecoration(new DividerDecoration(mActivity));
        listView.setAdapter(listAdapter);

        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (mLayoutManager.findLastVisibleItemPosition() >= mLayoutManager.getItemCount() - 1) {
                    if (dy > 0) {
                        if (isLoadMore) {
                            CLog.i(TAG,"Ignore load");
                        }
                    }
                }
            }
        });

        // Initial load, the same request that a swipe refresh repeats.
        loadMore(null, true, eventId);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        return view;
    }

    /**
     * Swipe-to-refresh reloads the same full list as the first load; it does not fetch an
     * additional page.
     */
    private void refresh(){
        loadMore(null, true, eventId);
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        // Only RESULT_OK is handled, so a cancelled picker or screen changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2) {
                final String[] photos = data.getStringArrayExtra("photos");
                // Only the first picked path is used; any further selections are ignored.
                if (photos.length > 0) {
                    String dataPath = photos[0];
                    final TransferMgr transferMgr = new TransferMgr(mActivity);
                    File file = new File(dataPath);
                    // The upload key is "file/", the eventId, a slash and the file name, e.g.
                    // event 42 with /sdcard/a.jpg gives file/42/a.jpg.
                    transferMgr.upload("file/" + eventId + "/" + file.getName(), dataPath, new TransferUploadListener() {
                        @Override
                        public void onSuccess(Long id, String path, String url) {
                            // With TransferMgr.mOss set, the link comes from getDownloadUrl;
                            // otherwise it is an http address built from the S3 bucket name, a
                            // slash and the uploaded key.
                            String pic = TransferMgr.mOss != null ?
                                    transferMgr.getDownloadUrl(url) : "http://" + TransferConfig.get().getS3Bucket() + "/" + url;

                            List<NameValue> values = NameValue.list();
                            // A photo comment carries the fixed message "Photo" and the link as
                            // pageurl; CommentAdapter uses the photo row for comments whose
                            // PageUrl is non-empty.
                            values.add(new NameValue("message", "Photo"));
                            values.add(new NameValue("pageurl", pic));
                            CommentProxy.getInstance().sendComment(eventId, eventId, 1, 1, values, new CommentCallback() {
                                @Override
                                public void callback(final Comment comment) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (ret == 1) {
                                                listAdapter.appendData(comment);
                                                CommentProxy.getInstance().cacheComment(eventId, eventId, 6, 0, comment);
                                            } else {
                                                Snackbar.make(listView,
                                                        R.string.tip_send_failed,
                                                        Snackbar.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onFailure(Long id) {
                            // A failed upload sends no comment and only shows the failure
                            // snackbar.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Snackbar.make(listView,
                                            R.string.tip_send_failed,
                                            Snackbar.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                }
            } else if (requestCode == 9) {
                // The other screen returns the finished comment as JSON in the "data" extra; it is
                // parsed, added and cached like a sent comment, with no further network call.
                Gson gson = new Gson();
                Comment comment = gson.fromJson(data.getStringExtra("data"), Comment.class);
                listAdapter.appendData(comment);
                CommentProxy.getInstance().cacheComment(eventId, eventId, 6, 0, comment);
            }
        }
    }

    private void loadMore(Long lastItemTime, boolean refresh, Long eventId) {
        // Each call replaces the whole list with the result rather than adding a page; eventId
        // fills both id positions, as in sendComment.
        CommentProxy.getInstance().getList(eventId, eventId, 1, null, true, null, null, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> comments) {
                // A non-empty result replaces the list, which stops the swipe spinner; an empty
                // result or a failure leaves the list unchanged and only stops the spinner.
                if (mActivity != null && ret == 1 && comments.size() > 0) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listAdapter.appendData(comments);
                        }
                    });
                } else if (mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    });
                }
            }
        });
    }

    /**
     * Inner class with no storage of its own: it reads the fragment's comments list, mActivity and
     * swipeRefreshLayout.
     */
    class CommentAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        /**
         * getItemViewType returns only these two values, so the null fallback in
         * onCreateViewHolder is not reached for listed items.
         */
        private static final int COMMENT_PHOTO = 1;
        private static final int COMMENT_TEXT = 8;


        /**
         * The entry always ends up first: a non-empty list inserts it at index 0, and add on an
         * empty list also places it at index 0. E.g. [A, B] plus C gives [C, A, B].
         */
        public void appendData(Entry item) {

            if (comments.size() >= 1) {
                comments.add(0, item);
            } else {
                comments.add(item);
            }
            notifyDataSetChanged();
        }

        /**
         * Replaces all entries; this is the path loadMore uses, so it also stops the swipe
         * spinner.
         */
        public void appendData(List<Comment> items) {
            comments.clear();
            comments.addAll(items);
            notifyDataSetChanged();
            swipeRefreshLayout.setRefreshing(false);
        }

        /**
         * Removes by equals; an entry not in the list leaves it unchanged, but the whole view is
         * still redrawn.
         */
        void deleteData(Entry item){
            if (comments.size() > 0) {
                comments.remove(item);
            }
            notifyDataSetChanged();
        }

        /**
         * Returns the taken time of the last entry, or null when the list is empty or that entry
         * is not a Comment.
         */
        public Long getLastItemTime() {
            if (comments.size() > 0) {
                Entry entry = comments.get(comments.size() - 1);
                if (entry instanceof Comment) {
                    return ((Comment) entry).getTakenTime();
                }
            }
            return null;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseViewHolder viewHolder = null;

            switch (viewType) {
                case COMMENT_PHOTO:
                    viewHolder = new ItemPhotoCommentViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_comment_photo, parent, false));
                    break;
                case COMMENT_TEXT:
                    viewHolder = new ItemTextCommentViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_comment_text, parent, false));
                    break;
            }

            // Each created holder gets this fragment's adapter and the activity before it is
            // bound.
            if (viewHolder != null) {
                viewHolder.setAdapter(listAdapter);
                viewHolder.setActivity(mActivity);
            }

            return viewHolder;

        }


        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            holder.bindData(comments.get(position));
        }

        @Override
        public int getItemCount() {
            return comments.size();
        }


        @Override
        public int getItemViewType(int position) {
            // Every entry is cast to Comment here, so the list may hold only Comment objects while
            // it is shown; a non-empty PageUrl picks the photo row and anything else the text row.
            if (!TextUtils.isEmpty(((Comment) comments.get(position)).PageUrl)) {
                return COMMENT_PHOTO;
            } else {
                return COMMENT_TEXT;
            }
        }
    }

    /**
     * Shared by the fragment and CommentAdapter; it starts empty, is replaced by loadMore results,
     * and receives single new comments at index 0.
     */
    List<Entry> comments = new ArrayList<>();

}
