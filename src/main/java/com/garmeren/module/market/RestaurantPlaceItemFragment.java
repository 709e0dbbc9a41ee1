/*
 * Shows one restaurant event as a scrolling list whose first row is the event itself and whose
 * later rows are comments, and wires the bottom buttons to a video room, a phone dialer and a
 * reply screen. The shared list comments keeps the event at index 0, so every insert goes to index
 * 1 and the newest entries sit just below that header row. Comments come from a server list call
 * once the view exists, from likes and from bus events, and a long press on a comment row deletes
 * it. Photos or videos returned to onActivityResult are uploaded, then posted as host comments on
 * the event.
 */
package com.garmeren.module.market;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.activities.ReplyEventActivity;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.CommentDataRefreshEvent;
import com.garmeren.android.fragments.BaseItemFragment;
import com.garmeren.android.fragments.helper.EventActionBarHelper;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.DividerDecoration;
import com.garmeren.android.view.item.ItemMapHeadViewHolder;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.multirtc.activity.TwilioRoomActivity;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Takes its event from newInstance or, after the system recreates the fragment, from the JSON
 * argument, and holds the adapter's rows in the field comments.
 */
public class RestaurantPlaceItemFragment extends BaseItemFragment {
    private static final String TAG = "RestaurantFragment";
    private CommentAdapter listAdapter;
    private RecyclerView listView;
    private TextView offerButton, chatButton, commnetButton;
    private LinearLayout actionBottomBar;
    public Event mEvent;
    private EventActionBarHelper actionBarHelper;
    private int mTotle;
    /**
     * Local file paths of picked media waiting for upload; sendCommentforHost reads it and each
     * finished post clears it.
     */
    private List<String> mPath = new ArrayList<>();
    private Bundle savedInstanceState;
    private boolean isLoadMore = false;
    public static final int FROMPLACEITEMFRAGMENT = 1;
    /**
     * Both lists are handed to every photo comment holder, so all those rows share the same list
     * objects.
     */
    public List<Long> idsposition = new ArrayList<>();
    private List<Long> checkAllposition = new ArrayList<>();
    /**
     * Adapter rows: index 0 is the event added in onCreate, and all later rows are comments in
     * newest-first order.
     */
    List<Entry> comments = new ArrayList<>();
    private List<Comment> mData = new ArrayList<>();

    /**
     * Stores the entry as JSON in the arguments so onCreate can rebuild it, and also sets the
     * fields directly for the first creation. The cast to Event means a caller must pass an Event.
     */
    public static RestaurantPlaceItemFragment newInstance(Entry entry) {
        RestaurantPlaceItemFragment fragment = new RestaurantPlaceItemFragment();
        Bundle args = new Bundle();
        args.putString("event", new Gson().toJson(entry));
        fragment.setArguments(args);
        fragment.mItem = entry;
        fragment.mEvent = (Event) entry;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        tileWidth = SystemUtil.getScreenWidth(mActivity);
        // Registers for bus events such as CommentDataRefreshEvent; onDestroy unregisters it.
        EventBus.getBus().register(this);
        // The event comes back from the arguments when the system recreated the fragment.
        if (mEvent == null && getArguments() != null)
            mItem = mEvent = new Gson().fromJson(getArguments().getString("event"), Event.class);
        // Makes the event row 0 before any comment arrives, which appendData(List) needs because
        // it inserts at index 1.
        comments.add(mItem);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_restaurant_item, container, false);
        listView = (RecyclerView) view.findViewById(R.id.list_view);
        offerButton = (TextView) view.findViewById(R.id.offer_button);
        chatButton = (TextView) view.findViewById(R.id.chat_button);
        commnetButton = (TextView) view.findViewById(R.id.comment_button);
        actionBottomBar = (LinearLayout) view.findViewById(R.id.action_bottom_bar);

        // Needs mEvent to be set already, by newInstance or by onCreate.
        actionBarHelper = new EventActionBarHelper((FragmentActivity) mActivity, mEvent);
        actionBarHelper.loadView(view);
        actionBarHelper.setBackgroundColor(getResources().getColor(R.color.barTint));
        actionBarHelper.configTopPanelUI(false);
        actionBarHelper.setTitle(mEvent.DeviceName);
        listAdapter = new CommentAdapter();
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false);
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
                int lastItem = mLayoutManager.findLastVisibleItemPosition();
                int total = mLayoutManager.getItemCount();
                // Runs only when scrolling down and the last row is visible; the isLoadMore flag
                // skips the work while it is set.
                if (lastItem >= total - 1 && dy > 0) {
                    if (isLoadMore) {
                        CLog.i(TAG, "Ignore load");
                        return;
                    }
                    long orderID = mItem.getId();
                }
            }
        });

        offerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Holds the matching room chats for this one click and is cleared at the end of
                // the UI-thread block.
                List<Chat> chatList = new ArrayList<>();
                long chatid = AppConfiguration.get().vchatid;
                EventProxy.getInstance().command(chatid, ":", null, null, true, new CommandCallback() {
                    @Override
                    public void callback() {
                        super.callback();
                        if (ret == 1) {
                            if (mActivity == null)
                                return;
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Keeps only chats of type 26 whose "trID" extra equals the
                                    // event ID, a dash and the event's account ID; for event 42
                                    // owned by account 7 the key is "42-7".
                                    for (int i = 0; i < chats.size(); i++) {

                                        if ((chats.get(i).Type == 26) && chats.get(i).hasExtraInfo("trID") && (mEvent.ID + "-" + mEvent.getAccountId()).equals(chats.get(i).getExtraInfo("trID"))) {

                                            chatList.add(chats.get(i));
                                        }

                                    }

                                    // The owner opens the room from the event. Any other account
                                    // joins the first matching chat, or gets a "try later" dialog
                                    // when there is none.
                                    if (mEvent.getAccountId().longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                                        TwilioRoomActivity.goActivity(mActivity, mEvent, 1);
                                    } else if ((mEvent.getAccountId().longValue() != AppConfiguration.get().ACCOUNT_ID.longValue()) && (chatList.size() > 0)) {
                                        TwilioRoomActivity.go(mActivity, chatList.get(0), chatList.get(0).getExtraInfo("trID"));

                                    } else if ((mEvent.getAccountId().longValue() != AppConfiguration.get().ACCOUNT_ID.longValue()) && chatList.size() <= 0) {

                                        new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                                                .setTitle(getResources().getString(R.string.vroom_try_later))
                                                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .show();
                                    }
                                    chatList.clear();

                                }
                            });
                        }
                    }
                });


            }
        });
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Dials only when the entry is an Event with a non-empty phone; otherwise a short
                // toast says no phone was given.
                if(mItem instanceof  Event && !TextUtils.isEmpty(((Event) mItem).Phone)){
                    diallPhone(((Event) mItem).Phone);
                }else {
                    Toast.makeText(mActivity,"The store didn't provide a phone",Toast.LENGTH_SHORT).show();
                }
            }
        });
        commnetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the reply screen for this event's ID with mode 2; a new comment from there
                // comes back through the bus subscriber.
                ReplyEventActivity.goEvent(mActivity, null, null, null, mEvent.ID, 2);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Loads comments only for events with a positive ID; both arguments are ignored by
        // loadMore.
        if (mItem.getId() > 0)
            loadMore(null, mItem.getAccountId().intValue() == AppConfiguration.get().ACCOUNT_ID.intValue());

        boolean bMine = Math.abs(mItem.getAccountId()) == AppConfiguration.get().ACCOUNT_ID;

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Each lifecycle callback is passed on to the header holder only when it is a map holder,
        // since only that kind takes these calls.
        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onLowMemory();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onSaveInstanceState(outState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onResume();
        }

        if (actionBarHelper != null) {
            actionBarHelper.onResume();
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
        // Pairs with the register call in onCreate so the bus no longer calls into a destroyed
        // fragment.
        EventBus.getBus().unregister(this);
        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onDestroy();
        }

        if (actionBarHelper != null) {
            actionBarHelper.onDestroy();
        }
    }

    /**
     * Ignores the timestamp and direction and always fetches the full comment list for the event.
     */
    private void loadMore(Long timestamp, boolean forward) {
        getcommentList(mEvent);
    }

    @Override
    public void likeItem() {
        // Sends a fixed "Like it." message with photo ID 0 as a comment with arguments 6 and 2.
        List<NameValue> nameValues = NameValue.list();
        nameValues.add(new NameValue("message", "Like it."));
        nameValues.add(new NameValue("photoid", 0));

        CommentProxy.getInstance().sendComment(mItem.getFollowingId(), mItem.getId(), 6, 2, nameValues, new CommentCallback() {
            @Override
            public void callback(final Comment entry) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On success the like is remembered, shown as row 1 and cached; on failure
                        // a snackbar appears over the list.
                        if (ret == 1) {
                            CacheMap.saveLikeItemId(mActivity, mItem.getId());
                            listAdapter.appendData(entry);
                            CommentProxy.getInstance().cacheComment(mItem.getFollowingId(), mItem.getId(), 6, 0, entry);
                        } else {
                            Snackbar.make(listView, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Opens the dialer with the number filled in but does not place the call.
     */
    public void diallPhone(String phoneNum) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        Uri data = Uri.parse("tel:" + phoneNum);
        intent.setData(data);
        startActivity(intent);

    }

    /**
     * Uploads every pending photo or video path, then posts each download URL as a "host post"
     * comment with the same 1 and 48 arguments getcommentList passes to getList. With no pending
     * paths it only refreshes the list.
     */
    private void sendCommentforHost(final Event mEvent) {
        if (mPath.size() > 0) {
            for (int i = 0; i < mPath.size(); i++) {
                // The type is chosen by substring, so a path holding neither ".img" nor ".mp4" is
                // skipped.
                if (mPath.get(i).contains(".img")) {
                    // The millisecond timestamp and the loop index keep names unique per account.
                    String filename = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/" + System.currentTimeMillis() + "-" + i + ".jpg";
                    final TransferMgr transferMgr = new TransferMgr(mActivity);
                    transferMgr.upload(filename, mPath.get(i), new TransferUploadListener() {
                        @Override
                        public void onSuccess(Long trunkId, String bucket, String file) {
                            String downloadUrl = transferMgr.getDownloadUrl(file);
                            List<NameValue> nameValues = NameValue.list();
                            nameValues.add(new NameValue("pageurl", downloadUrl));
                            nameValues.add(new NameValue("message", "host post"));
                            CommentProxy.getInstance().sendComment(mEvent.ID, mEvent.ID, 1, 48, nameValues, new CommentCallback() {
                                @Override
                                public void callback(final Comment entry) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The list is cleared in the callback, so any paths
                                            // added before the post returns are cleared as well.
                                            mPath.clear();
                                            if (ret == 1) {
                                                if ((mTotle == 0 && mPath.size() == 3)) {

                                                    mTotle++;

                                                } else {
                                                    listAdapter.notifyDataSetChanged();
                                                }

                                            } else {
                                                Toast.makeText(mActivity, R.string.tip_send_failed, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onFailure(Long id) {

                        }
                    });
                } else if (mPath.get(i).contains(".mp4")) {
                    final TransferMgr transferMgr = new TransferMgr(mActivity);
                    File file = new File(mPath.get(i));
                    // Video names keep the file's own name under a per-millisecond folder, for
                    // example flash/7/<millis>/clip.mp4.
                    String filename = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/" + System.currentTimeMillis() + "/" + file.getName();
                    transferMgr.upload(filename, mPath.get(i), new TransferUploadListener() {
                        @Override
                        public void onSuccess(Long trunkId, String bucket, String file) {
                            // When TransferMgr.mOss is null the URL is built from the S3 bucket
                            // name and the stored file key.
                            String downloadUrl = TransferMgr.mOss != null ? transferMgr.getDownloadUrl(file) : "http://" + TransferConfig.get().getS3Bucket() + "/" + file;
                            List<NameValue> nameValues = NameValue.list();
                            nameValues.add(new NameValue("pageurl", downloadUrl));
                            nameValues.add(new NameValue("message", "host post"));
                            CommentProxy.getInstance().sendComment(mEvent.ID, mEvent.ID, 1, 48, nameValues, new CommentCallback() {
                                @Override
                                public void callback(final Comment entry) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mPath.clear();
                                            if (ret == 1) {
                                                listAdapter.notifyDataSetChanged();
                                            } else {
                                                Toast.makeText(mActivity, R.string.tip_send_failed, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onFailure(Long id) {

                        }
                    });
                }

            }

        } else {
            listAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 2 carries photos and 10 carries videos; only the first path of each result
        // is queued before upload starts.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2) {
                String[] photo = data.getStringArrayExtra("photos");
                if (photo.length > 0) {
                    mPath.add(photo[0]);
                    sendCommentforHost(mEvent);
                }
            } else if (requestCode == 10) {
                String[] videos = data.getStringArrayExtra("videos");
                if (videos.length > 0) {
                    mPath.add(videos[0]);
                    sendCommentforHost(mEvent);
                }


            }

        }

    }

    /**
     * Fetches the event's comments, sorts them newest first, drops those written by the event's
     * own account, and inserts the rest below the header row.
     */
    private void getcommentList(Event mEvent) {
        CommentProxy.getInstance().getList(mEvent.ID, null, 1, 48, null, true,null, null, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> comments) {
                // The fragment may have lost its activity before the network reply, so the result
                // is dropped in that case.
                if(mActivity == null)
                    return;
                if (ret == 1) {
                    // Sorts newest first by CreateTime; equal times compare as 0. The sort runs
                    // on the callback thread before the list is passed to the UI thread.
                    Collections.sort(comments, new Comparator<Comment>() {
                        @Override
                        public int compare(Comment p1, Comment p2) {

                            // For CreateTime 100 and 200, 200 compares first and lands at the top.
                            return p1.CreateTime < p2.CreateTime ? 1 : (p1.CreateTime > p2.CreateTime ? -1 : 0);
                        }

                    });
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final List<Comment> comments1 = new ArrayList<>();
                            for (int i = 0; i < comments.size(); i++) {
                                 // Comments by the event's own account are left out of this list.
                                 if(comments.get(i).AccountID.longValue() != mEvent.AccountID.longValue()){
                                     comments1.add(comments.get(i));
                                 }

                            }
                            // The adapter copies the rows in, so clearing the temporary list
                            // afterwards leaves the rows shown.
                            listAdapter.appendData(comments1);
                            comments1.clear();
                        }
                    });

                }
            }
        });
    }

    /**
     * Called through the bus registered in onCreate: an added comment goes to row 1, a removed one
     * is dropped from the list.
     */
    @Subscribe
    public void RefreshCommentDataList(CommentDataRefreshEvent event) {
        if (event.add) {
            listAdapter.appendData(event.comment);
            listAdapter.notifyDataSetChanged();
        } else {
            listAdapter.deleteData(event.comment);
        }

    }

    /**
     * Reads and writes the fragment's comments list directly, so the fragment and the adapter
     * share one row list.
     */
    private class CommentAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        private static final int ITEMVIEWTYPE_TYPE_RESTAURANT = 11;
        private static final int ITEMVIEWTYPE_TYPE_COMMENT = 12;
        private static final int ITEMVIEWTYPE_COMMENT_PHOTO = 101;

        /**
         * Inserts just under the event row so the newest comment shows first; an empty list takes
         * it at index 0.
         */
        public void appendData(Entry entry) {
            if (comments.size() >= 1) {
                comments.add(1, entry);
            } else {
                comments.add(entry);
            }


            notifyDataSetChanged();
        }

        public void appendData(List<Comment> entries) {
            // Needs the event row at index 0; on an empty list the insert at index 1 would throw
            // IndexOutOfBoundsException.
            comments.addAll(1, entries);

            notifyDataSetChanged();
        }

        /**
         * Removes the first equal entry if any; an entry not in the list leaves it unchanged but
         * still refreshes.
         */
        void deleteData(Entry entry) {
            if (comments.size() > 0) {
                comments.remove(entry);
            }
            notifyDataSetChanged();
        }

        /**
         * Returns the taken time of the last row only when that row is a Comment; an empty list or
         * a last row holding the event gives null.
         */
        public Long getLastItemTime() {
            if (comments.size() > 0) {
                Entry lastEntry = comments.get(comments.size() - 1);
                if (lastEntry instanceof Comment)
                    return lastEntry.getTakenTime();

            }
            return null;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseViewHolder holder = null;
            // Only the restaurant and photo comment types have a holder here; any other view type
            // returns null.
            switch (viewType) {

                case ITEMVIEWTYPE_TYPE_RESTAURANT:

                    holder = new ItemRestaurantViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_restaurant_place_comment, parent, false), savedInstanceState, mActivity);
                    holder.setActivity(mActivity);
                    break;
                case ITEMVIEWTYPE_COMMENT_PHOTO:
                    holder = new ItemPlacePhotoCommentViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_comment_place_market, parent, false), idsposition,checkAllposition);
                    holder.setActivity(mActivity);
                    break;
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            final Entry entry = comments.get(position);
            holder.bindData(entry);

            // Rows 0 and 1 can't be deleted by long press; every later row asks for confirmation
            // first.
            if (position > 1) {
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(final View view) {
                        new AlertDialog.Builder(view.getContext(), R.style.GarmerenDialog)
                                .setTitle(getResources().getString(R.string.delete))
                                .setMessage(R.string.tip_remove_this_comment)
                                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        CommentProxy.getInstance().deleteComment(entry.getFollowingId(), entry.getId(), new BaseCallback() {
                                            @Override
                                            public void callback() {
                                                // The row is removed only when the delete
                                                // succeeded, on the UI thread.
                                                if (ret != 1) {
                                                    return;
                                                }
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        comments.remove(entry);
                                                        notifyDataSetChanged();
                                                    }
                                                });
                                            }
                                        });
                                    }
                                })
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                        return true;
                    }
                });
            } else {
                // Holders are recycled, so a listener set for a deletable row must be removed when
                // the holder is bound to row 0 or 1.
                holder.itemView.setOnLongClickListener(null);
            }
            // The header's click signal 0 opens the photo picker for the event row.
            if(position == 0  &&(holder instanceof ItemRestaurantViewHolder)){
                ((ItemRestaurantViewHolder) holder).setHolderClick(new ItemRestaurantViewHolder.HolderClick() {
                    @Override
                    public void click(int sig) {
                        if (sig == 0) {
                            PickPhotoActivity.pickPhoto(mActivity, 1);
                        }
                    }
                });
            }

        }


        @Override
        public int getItemCount() {
            // Counts the event row too, so the count is always at least one after onCreate.
            return comments.size();
        }

        @Override
        public int getItemViewType(int position) {
            Entry entry = comments.get(position);
            // Row 0 is always the restaurant header, whatever it holds; later rows are photo
            // comments when they are Comment objects.
            if (position == 0) {
                return ITEMVIEWTYPE_TYPE_RESTAURANT;
            } else {
                if (entry instanceof Comment) {
                    return ITEMVIEWTYPE_COMMENT_PHOTO;
                } else {
                    return ITEMVIEWTYPE_TYPE_COMMENT;
                }
            }
        }
    }

}
