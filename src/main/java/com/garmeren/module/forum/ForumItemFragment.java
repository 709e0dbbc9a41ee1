/*
 * Shows one forum entry and its comments in a RecyclerView, loading comments page by page through
 * CommentProxy and reacting to comment, scroll and like events from the EventBus. All rows share
 * one comments list in a fixed order: the entry at position 0, a second copy of it at position 1
 * for type 79 chats, then the loaded comments, and the footObject footer last. loadMore fills that
 * list on the UI thread from network callbacks, and CommentAdapter derives each row's view type
 * from that order. The event handlers and like methods add or remove rows through appendData and
 * deleteData. Bus registration in onCreate is undone in onDestroy.
 */
package com.garmeren.module.forum;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ReplyChatActivity;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.CommentDataRefreshEvent;
import com.garmeren.android.events.ScrollToItemEvent;
import com.garmeren.android.events.ToLikeChatItemEvent;
import com.garmeren.android.fragments.BaseItemFragment;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.ExtraObject;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.DividerDecoration;
import com.garmeren.android.view.item.ItemActionBarViewHolder;
import com.garmeren.android.view.item.ItemMapHeadViewHolder;
import com.garmeren.android.view.item.ItemPhotoCommentViewHolder;
import com.garmeren.android.view.item.ItemPhotoForumViewHolder;
import com.garmeren.android.view.timeline.FootView;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class ForumItemFragment extends BaseItemFragment {
    private static final String TAG="ForumItemFragment";
    private RecyclerView listView;
    public BaseViewHolder actionViewholder;
    /**
     * True while the last page came back full; cleared before each scroll-triggered request and
     * reset from its result, it also decides whether the single-entry appendData switches the
     * footer to STATE_NOMORE.
     */
    private boolean isLoadMore = true;
    /**
     * Every row the adapter shows, in the order described above; the entry and footObject sit in
     * it next to Comment objects, so it is typed as Entry.
     */
    List<Entry> comments = new ArrayList<>();
    /**
     * Single footer marker; each appendData removes and re-adds it so it ends up as the last row
     * after every append.
     */
    public FootObject footObject = new FootObject();
    private FootView footView;
    /**
     * Last page number requested by scrolling; the first load passes 1 directly without touching
     * this field, so the first scroll request asks for page 2.
     */
    private int page=1;
    /**
     * Every comment received, type 48 included, unlike comments; it is handed to the
     * ItemForumViewHolder built for position 0.
     */
    private List<Comment> mData= new ArrayList<>();

    public static ForumItemFragment newInstance(Entry item) {
        ForumItemFragment mInstanceFragment = new ForumItemFragment();
        Bundle bundle = new Bundle();
        // The entry is kept only in the mItem field; the arguments bundle stays empty.
        mInstanceFragment.setArguments(bundle);
        mInstanceFragment.mItem = item;
        return mInstanceFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState=savedInstanceState;
        tileWidth = SystemUtil.getScreenWidth(getActivity());
        // Registers the Subscribe methods below; the matching unregister is in onDestroy.
        EventBus.getBus().register(this);
    }

    private CommentAdapter listAdapter;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forum_item, container, false);
        listView = (RecyclerView) view.findViewById(R.id.list_view);
        final TextView replyButton = (TextView) view.findViewById(R.id.reply_button);
        listAdapter = new CommentAdapter();
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(mLayoutManager);
        listView.addItemDecoration(new DividerDecoration(mActivity));
        listView.setAdapter(listAdapter);
        // The footer's content view is created once here and reused by the JustViewHolder for the
        // footer row, while footView switches its loading state.
        footView=new FootView(mActivity);
        footView.getContentView();
        footObject.contentView=footView.getContentView();
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Loads when the last visible row is within two rows of the end, the user is
                // scrolling down (dy > 0), and the previous page was full. With 12 rows, that
                // means position 10 or 11 is visible. isLoadMore is cleared when a request goes
                // out and set again from its result, so only one request is pending at a time.
                if ((mLayoutManager.findLastVisibleItemPosition()) >= (mLayoutManager.getItemCount() - 2)
                        && dy > 0 && isLoadMore) {
                    CLog.i(TAG, "Ignore load");
                    isLoadMore = false;
                    page ++;
                    loadMore(null, true,page);
                }
            }
        });
        replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the reply screen for this entry with its following id and id, leaving the
                // other three arguments null.
                ReplyChatActivity.goChat(mActivity, null, null, null, mItem.getFollowingId(), mItem.getId());
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Entries without a positive id load nothing here, so the list stays empty, with no header
        // or footer row, until an event appends to it.
        if (mItem.getId() > 0) {
            // The first page is requested as owner only when the entry's account id equals the
            // configured ACCOUNT_ID; later pages from scrolling pass true.
            loadMore(null, mItem.getAccountId().intValue() == AppConfiguration.get().ACCOUNT_ID.intValue(),1);
        }

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // The map header, when present, needs the fragment's lifecycle calls forwarded to it; the
        // same check repeats in the four methods below.
        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onLowMemory();
        }
    }
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onSaveInstanceState(bundle);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onDestroy();
        }

    }

    /**
     * Requests one page of up to 10 comments. The callback runs off the UI thread; changes to
     * comments and the adapter update are posted back to it.
     */
    private void loadMore(Long lastTime,  boolean isOwner,int page) {
        // Also the count that marks a page as full in the callback.
        final int pageSize=10;
        // Passes the entry's following id and id, the constant 6, the time cursor, the owner flag,
        // page size and page number.
        CommentProxy.getInstance().getList(mItem.getFollowingId(), mItem.getId(), 6, lastTime, isOwner, pageSize,page, new CommentListCallback() {
            @Override
            public void callback(List<Comment> result) {
                if (result.size()>0){
                    mData.addAll(result);
                }
                // Copy of the page from which type 48 comments are taken out; mData above keeps
                // them.
                List<Comment> comment = new ArrayList<>();
                comment.addAll(result);
                // comments of type 48 are not listed
                for (int i=0;i<result.size();i++){

                    if (result.get(i).CommentType.intValue()==48){

                        // Removing by object drops the first equal element from the copy, so the
                        // loop's index over result is not disturbed.
                        comment.remove(result.get(i));
                    }
                }
                // A full page means more may follow. Hidden rows are counted too, so a page of 10
                // with one type 48 comment still allows further loading.
                isLoadMore = result.size() == pageSize;
                // Rows are only changed when the activity is attached and ret equals 1; otherwise
                // the page is dropped, though isLoadMore has already been updated.
                if (mActivity != null && ret == 1 && comment.size() >= 0) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // page here is the method parameter, so the header rows are added only
                            // on the first load, which is the only call with page 1.
                            if (page==1){
                                comments.add(mItem);
                                // type 79 chats get a second row that shows the action bar
                                if (mItem instanceof Chat) {
                                    if (((Chat)mItem).Type.intValue()== 79){
                                        comments.add(mItem);
                                    }
                                }
                            }
                            // STATE_NOCOMMENT is shown for a first page with no visible comments.
                            // Otherwise the footer shows STATE_LOADING while more can load and
                            // STATE_NOMORE at the end.
                            if (page==1&&comment.size()==0)
                                footView.setLoading(FootView.STATE_NOCOMMENT);
                            else
                                footView.setLoading(isLoadMore ? FootView.STATE_LOADING
                                        : FootView.STATE_NOMORE);
                            // Adds the visible comments before the footer and notifies the
                            // adapter. Example: a first page of 3 comments for a type 79 chat
                            // gives header, action bar, 3 comments and footer, 6 rows in all.
                            listAdapter.appendData(comment);

                        }
                    });
                }
            }
        });
    }

    @Subscribe
    public void RefreshCommentDataList(CommentDataRefreshEvent event) {
        // An added comment goes through the single-entry appendData, which does not notify, hence
        // the explicit call; removal notifies inside deleteData.
        if (event.add) {
            listAdapter.appendData(event.comment);
            listAdapter.notifyDataSetChanged();
        } else {
            listAdapter.deleteData(event.comment);
        }
    }

    @Subscribe
    public void ScrollToListItem(ScrollToItemEvent event){
        // Scrolls to the first row whose id matches; position 0 holds the entry itself, so an id
        // equal to the entry's scrolls to the top. No match leaves the list where it is.
        if (event.commentId!=0) {
            for (int i=0;i<comments.size();i++){
                if (comments.get(i).getId().intValue()==event.commentId.intValue()){
                    listView.smoothScrollToPosition(i);
                    return;
                }
            }
        }
    }

    @Subscribe
    public void toLikeChatItem(ToLikeChatItemEvent event){
        // Only an unlike is handled here; liking goes through likeItem.
        if (!event.liked){
            disLikeItem();
        }
    }

    private void disLikeItem() {
        List<NameValue> list = NameValue.list();
        list.add(new NameValue("message", "DisLike it."));
        list.add(new NameValue("photoid", 0));
        // Same request shape as likeItem, but with 13 where it passes 2 and a different message;
        // no row is added for it.
        CommentProxy.getInstance().sendComment(mItem.getFollowingId(), mItem.getId(), 6, 13, list, new CommentCallback() {
            @Override
            public void callback(Comment comment) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dislike is recorded locally only when ret equals 1; the returned
                        // comment is not used.
                        if (ret == 1) {
                            CacheMap.dislikeItemId(mActivity, mItem.getId());
                        } else {
                            Snackbar.make(listView, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        });
    }

    @Override
    public void likeItem() {
        List<NameValue> list = NameValue.list();
        list.add(new NameValue("message", "Like it."));
        list.add(new NameValue("photoid", 0));
        CommentProxy.getInstance().sendComment(mItem.getFollowingId(), mItem.getId(), 6, 2, list, new CommentCallback() {
            @Override
            public void callback(final Comment comment) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1) {
                            // Records the like locally, then shows the returned comment as a new
                            // row before the footer.
                            CacheMap.saveLikeItemId(mActivity, mItem.getId());
                            // The single-entry appendData does not notify the adapter, so this
                            // path does.
                            listAdapter.appendData(comment);
                            listAdapter.notifyDataSetChanged();

                        } else {
                            Snackbar.make(listView, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        });
    }

    /**
     * Marker type for the footer row; getItemViewType recognises it with instanceof.
     */
    private class FootObject extends ExtraObject{
        FootObject(){

        }

    }

    /**
     * Holds the footer view; bindData does nothing because the footer's text is set through
     * footView.setLoading.
     */
    private class JustViewHolder extends BaseViewHolder<Entry> {
        JustViewHolder(View view) {
            super(view);
        }

        @Override
        public void setTileWidth(int width) {
        }

        @Override
        public void bindData(Entry data) {

        }
    }

    private class CommentAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        /**
         * View type numbers only need to differ from each other; getItemViewType returns them and
         * onCreateViewHolder switches on them.
         */
        private static final int ITEMVIEWTYPE_TYPE_FORUM = 10;

        private static final int ITEMVIEWTYPE_COMMENT_PHOTO = 6;
        private static final int ITEMVIEWTYPE_COMMENT_PHOTO_HERE = 12;
        private static final int ITEMVIEWTYPE_ACTION_BAR = 0;

        private static final int ITEMVIEWTYPE_FOOT_VIEW = 8;



        CommentAdapter() {

        }

        /**
         * Adds one row just before the footer without notifying the adapter, so callers call
         * notifyDataSetChanged themselves. When isLoadMore is false the footer also switches to
         * STATE_NOMORE.
         */
        public void appendData(Entry comment){
            comments.remove(footObject);
            comments.add(comment);
            if (!isLoadMore)
                footView.setLoading(FootView.STATE_NOMORE);
            comments.add(footObject);
        }

        /**
         * Removes the first row equal to the given entry and refreshes the list; an entry that is
         * not present leaves the rows unchanged.
         */
        void deleteData(Entry comment) {
            if (comments.size() > 0) {
                comments.remove(comment);
            }
            notifyDataSetChanged();
        }


        /**
         * Moves the footer behind the new rows; an empty list still re-adds the footer, so a first
         * page with no visible comments shows it alone after the header rows.
         */
        public void appendData(List<Comment> comment) {
            comments.remove(footObject);
            if (comment.size()>0){
                comments.addAll(comment);
            }
            comments.add(footObject);
            notifyDataSetChanged();
        }

        /**
         * Reads the row before the last, which is the newest comment while the footer is last;
         * returns null when that row is not a Comment or the list is empty.
         */
        public Long getLastItemTime() {
            if (comments.size() > 0) {
                Entry lastComment = comments.get(comments.size() - 2);
                if (lastComment instanceof Comment) {
                    return lastComment.getTakenTime();
                }
            }
            return null;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Unknown view types leave holder null; the adapter and activity are set only on a
            // holder that was created.
            BaseViewHolder holder=null;
            switch (viewType) {

                case ITEMVIEWTYPE_COMMENT_PHOTO_HERE: {
                    holder=new ItemPhotoCommentViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_comment_photo, parent, false));
                    break;
                }
                case ITEMVIEWTYPE_TYPE_FORUM:{
                    holder= new ItemForumViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_forum_comment, parent, false),mData);
                    break;
                }
                case ITEMVIEWTYPE_COMMENT_PHOTO:{
                    holder =new ItemPhotoForumViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_photo_forum, parent, false), mItem);
                    break;
                }
                case ITEMVIEWTYPE_ACTION_BAR:{
                    holder = new ItemActionBarViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_action_bar, parent, false));
                    ((ItemActionBarViewHolder)holder).activity=(FragmentActivity) mActivity;
                    // The latest action bar holder is stored in the public actionViewholder field.
                    actionViewholder = holder;
                    break;
                }
                case ITEMVIEWTYPE_FOOT_VIEW:{
                    // Wraps the single footer view built in onCreateView; as the last case it
                    // needs no break.
                    holder=new JustViewHolder(footObject.contentView);
                }
            }
            if (holder != null) {
                holder.setAdapter(listAdapter);
                holder.setActivity(mActivity);
            }
            return holder;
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
            // Position 0 is always the entry and the footer is found by type; for a type 79 chat
            // position 1 is the action bar and other rows are photo-here comments, otherwise other
            // rows are comment photos. Example: a non-chat entry with 2 comments gives types 10,
            // 6, 6, 8.
            if (position == 0) {
                return ITEMVIEWTYPE_TYPE_FORUM;
            }
            if (comments.get(position)instanceof FootObject){
                return ITEMVIEWTYPE_FOOT_VIEW;
            }
            if (mItem instanceof Chat) {
                if (((Chat)mItem).Type.intValue()== 79){
                    if (position == 1) {
                        return ITEMVIEWTYPE_ACTION_BAR;
                    }
                    return ITEMVIEWTYPE_COMMENT_PHOTO_HERE;
                }
            }
            return ITEMVIEWTYPE_COMMENT_PHOTO;
        }
    }


}
