/*
 * Shows one marketplace entry as a vertical RecyclerView list. Row 0 holds the entry itself and
 * every later row holds a comment. After the view is created, comments are fetched through
 * CommentProxy, sorted, and added to mData, which the row-0 holder receives by reference. The
 * entry is inserted into the shared comments list that backs the adapter. The offer and chat
 * buttons look up a room through EventProxy and open RoomActivity, and the offer button also posts
 * an offer comment. Network callbacks push all view and list changes through runOnUiThread, and
 * the lifecycle calls are passed on to the header holder when it is an ItemMapHeadViewHolder.
 */
package com.garmeren.module.market;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.fragments.BaseItemFragment;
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
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.DividerDecoration;
import com.garmeren.android.view.item.ItemMapHeadViewHolder;
import com.garmeren.android.widget.BaseViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * mItem, mActivity, headViewholder and tileWidth are not declared here and are inherited from
 * BaseItemFragment. Every method in this class reads mItem.
 */
public class MarketPlaceItemFragment extends BaseItemFragment {
    private final static String TAG = "MarketPlaceItemFragment";
    /**
     * This is kept from onCreate because the adapter creates the row-0 holder later and passes
     * this Bundle into it.
     */
    private Bundle savedInstanceState;
    private RecyclerView listView;
    private TextView offerButton, chatButton;
    private CommentAdapter listAdapter;
    private LinearLayout actionBottomBar;
    /**
     * When this is true, scrolling to the bottom only logs "Ignore load".
     */
    private boolean isLoadMore = false;

    /**
     * This backs the adapter. Index 0 renders as the market row and indices 1 and up render as
     * comment rows. The list is package-private, not private.
     */
    List<Entry> comments = new ArrayList<>();
    /**
     * The same two list objects are given to every comment-row holder, so those holders share this
     * state.
     */
    private List<Long> idsposition = new ArrayList<>();
    private List<Long> checkAllposition = new ArrayList<>();
    /**
     * This holds the comments fetched from the server. It is passed to the market holder once,
     * when that holder is created, so later additions reach the holder only because the holder
     * keeps the same list.
     */
    private List<Comment> mData = new ArrayList<>();

    /**
     * The entry is stored on the field directly and is not put into the empty arguments Bundle.
     */
    public static MarketPlaceItemFragment newInstance(final Entry item) {
        MarketPlaceItemFragment fragment = new MarketPlaceItemFragment();
        fragment.setArguments(new Bundle());
        fragment.mItem = item;
        return fragment;
    }

    /**
     * Android recreates fragments through a public no-argument constructor, so this constructor
     * must remain.
     */
    public MarketPlaceItemFragment() {
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        // Each tile is as wide as the whole screen.
        tileWidth = SystemUtil.getScreenWidth(mActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_market_item, group, false);

        listView = (RecyclerView) view.findViewById(R.id.list_view);
        offerButton = (TextView) view.findViewById(R.id.offer_button);
        chatButton = (TextView) view.findViewById(R.id.chat_button);
        actionBottomBar = (LinearLayout) view.findViewById(R.id.action_bottom_bar);

        listAdapter = new CommentAdapter();
        // The layout is vertical and not reversed, so index 0, the entry row, sits at the top.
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
                // This fires only while scrolling down with the last row visible. For example,
                // with 5 rows and the last visible position at 4, the test is 4 >= 4 and dy > 0.
                if (mLayoutManager.findLastVisibleItemPosition() >= mLayoutManager.getItemCount() - 1 && dy > 0) {
                    if (isLoadMore) {
                        CLog.i(TAG, "Ignore load");
                    } else {
                        // Reaching the end does not request another page
                        mItem.getId().longValue();
                    }
                }
            }
        });

        offerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The callback reads ret and likes, which are inherited from CommandCallback. A
                // room counts as found only when ret is 1 and likes holds at least one entry, and
                // the first Like's ID is used as the room id.
                EventProxy.getInstance().command(1037556l, ":?@" + mItem.getAccountId(), null, null, new CommandCallback() {
                    @Override
                    public void callback() {
                        if (ret == 1 && likes != null && likes.size() > 0) {
                            final Like room = likes.get(0);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // The local variable shadows the field. The cast throws
                                    // ClassCastException if this fragment was built with an Entry
                                    // that is not a Chat.
                                    final Chat mItem = (Chat) MarketPlaceItemFragment.this.mItem;

                                    // The room opens with CashPoints passed along. The offer
                                    // comment is sent afterwards with the same CashPoints as its
                                    // photoid, using 6 and 30 where likeItem uses 6 and 2.
                                    RoomActivity.goActivity(mActivity, room.ID, mItem.CashPoints);

                                    final List<NameValue> params = NameValue.list();
                                    params.add(new NameValue("message", "offer it."));
                                    params.add(new NameValue("photoid", mItem.CashPoints));

                                    // Only a failed send gives feedback, a Snackbar on the offer
                                    // button. A successful send changes nothing on screen.
                                    CommentProxy.getInstance().sendComment(mItem.getFollowingId(), mItem.getId(), 6, 30, params, new CommentCallback() {
                                        @Override
                                        public void callback(Comment mItem) {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (ret != 1) {
                                                        Snackbar.make(offerButton, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        }
                                    });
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
                // The lookup is the same as the offer button's, but here the room opens without
                // CashPoints and no comment is sent.
                EventProxy.getInstance().command(1037556l, ":?@" + mItem.getAccountId(), null, null, new CommandCallback() {
                    @Override
                    public void callback() {
                        if (ret == 1 && likes != null && likes.size() > 0) {
                            final Like room = likes.get(0);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    RoomActivity.goActivity(mActivity, room.ID);
                                }
                            });
                        }
                    }
                });
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Comments are fetched only for entries with a positive id. The latest flag is true only
        // when the entry's account id matches the current ACCOUNT_ID as an int.
        if (mItem.getId() > 0) {
            loadMore(null, mItem.getAccountId().intValue() == AppConfiguration.get().ACCOUNT_ID.intValue());
        }

        // Math.abs is applied here but not in the check above. An entry with account id -42,
        // viewed by account 42, hides the bar but still loads with latest set to false.
        if (Math.abs(mItem.getAccountId()) == AppConfiguration.get().ACCOUNT_ID) {
            actionBottomBar.setVisibility(View.GONE);
        } else {
            actionBottomBar.setVisibility(View.VISIBLE);
        }
    }


    /**
     * This and the following lifecycle hooks forward to the header only when it is an
     * ItemMapHeadViewHolder. The instanceof test already rules out null.
     */
    public void onLowMemory() {
        super.onLowMemory();
        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onLowMemory();
        }
    }

    /**
     * The header may add its own state to the same outState Bundle the fragment saves.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onSaveInstanceState(outState);
        }
    }


    public void onResume() {
        super.onResume();
        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onResume();
        }
    }


    public void onPause() {
        super.onPause();
        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onPause();
        }
    }

    public void onDestroy() {
        super.onDestroy();
        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onDestroy();
        }
    }

    /**
     * stamp is passed straight to getList, and the only call site passes null.
     */
    private void loadMore(Long stamp, boolean latest) {
        CommentProxy.getInstance().getList(mItem.getFollowingId(), mItem.getId(), 6, stamp, latest, null, null, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> comments) {
                // If the fragment no longer has an activity, or the request did not return 1,
                // nothing is shown and the existing rows stay as they are.
                if (mActivity == null || ret != 1) {
                    return;
                }
                // This orders comments newest first by CreateTime; ties compare as 0.
                Collections.sort(comments, new Comparator<Comment>() {
                    @Override
                    public int compare(Comment o1, Comment o2) {
                        if (o1.CreateTime < o2.CreateTime) {
                            return 1;
                        } else if (o1.CreateTime > o2.CreateTime) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }
                });

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The fetched comments go into mData for the row-0 holder.
                        // appendData(mItem) then inserts the entry itself into comments, so on a
                        // first load with an empty list the entry becomes row 0.
                        mData.addAll(comments);
                        listAdapter.appendData(mItem);
                    }
                });

            }
        });

    }

    /**
     * Sends a like as a comment with message "Like it." and photoid 0. On success, the item id is
     * recorded in CacheMap and the returned comment is inserted below row 0 and cached. On
     * failure, a Snackbar appears on the list.
     */
    @Override
    public void likeItem() {
        final List<NameValue> params = NameValue.list();
        params.add(new NameValue("message", "Like it."));
        params.add(new NameValue("photoid", 0));

        CommentProxy.getInstance().sendComment(mItem.getFollowingId(), mItem.getId(), 6, 2, params, new CommentCallback() {
            @Override
            public void callback(final Comment comment) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // ret is checked inside the posted Runnable, so the success and failure
                        // branches both run on the UI thread.
                        if (ret == 1) {
                            CacheMap.saveLikeItemId(mActivity, mItem.getId());
                            listAdapter.appendData(comment);
                            CommentProxy.getInstance().cacheComment(mItem.getFollowingId(), mItem.getId(), 6, 0, comment);
                        } else {
                            Snackbar.make(listView, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Reads and changes the fragment's comments list directly. Row 0 gets type 11, the market
     * holder, and every other row gets type 0, the comment holder.
     */
    private class CommentAdapter extends RecyclerView.Adapter<BaseViewHolder> {

        private static final int ITEMVIEWTYPE_ACTION_BAR = 0;
        private static final int ITEMVIEWTYPE_TYPE_MARKET = 11;

        /**
         * A new entry goes to index 1, just below row 0, not at the end. For example, [entry, c1,
         * c2] plus c3 becomes [entry, c3, c1, c2], and an empty list simply becomes [c3].
         * notifyDataSetChanged then rebinds every row.
         */
        public void appendData(Entry event) {
            if (comments.size() >= 1) {
                comments.add(1,event);
            } else {
                comments.add(event);
            }
            notifyDataSetChanged();
        }

        /**
         * Returns the taken time of the last row only when that row is a Comment. An empty list or
         * a non-Comment last row gives null.
         */
        public Long getLastItemTime() {
            if (comments.size() > 0) {
                Entry lastItem = comments.get(comments.size() - 1);
                if (lastItem instanceof Comment) {
                    return lastItem.getTakenTime();
                }
            }
            return null;
        }

        private Chat chat;

        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseViewHolder holder = null;
            // Only the two types from getItemViewType reach this switch. Any other value would
            // leave holder null.
            switch (viewType) {
                case ITEMVIEWTYPE_TYPE_MARKET: {
                    // The market holder receives mData and savedInstanceState by reference, not as
                    // copies made here.
                    holder = new ItemMarketViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_market_place_comment, parent, false), mData, savedInstanceState);
                    break;
                }
                case ITEMVIEWTYPE_ACTION_BAR:
                    holder = new ItemPlacePhotoCommentViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_comment_place_market, parent, false), idsposition, checkAllposition);
                    break;
            }

            if (holder != null) {
                // The activity is set before the holder is returned, so it is in place before the
                // first bindData call.
                holder.setActivity(mActivity);
            }
            return holder;
        }


        @Override
        public void onBindViewHolder(final BaseViewHolder holder, int position) {
            final Entry c = comments.get(position);
            holder.bindData(c);
            // Rows 0 and 1 never offer deletion. The else branch clears the listener because a
            // recycled holder may still carry one from an earlier, deletable position.
            if (position > 1 ) {
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        new AlertDialog.Builder(v.getContext(), R.style.GarmerenDialog)
                                .setTitle(MarketPlaceItemFragment.this.getResources().getString(R.string.delete))
                                .setMessage(R.string.tip_remove_this_comment)
                                .setPositiveButton(MarketPlaceItemFragment.this.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The server delete runs first. The row is removed locally
                                        // only when ret is 1, using the entry c captured at bind
                                        // time, so the right object is removed even if positions
                                        // have shifted since.
                                        CommentProxy.getInstance().deleteComment(c.getFollowingId(), c.getId(), new BaseCallback() {
                                            @Override
                                            public void callback() {
                                                if (ret != 1) {
                                                    return;
                                                }
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        comments.remove(c);
                                                        notifyDataSetChanged();
                                                    }
                                                });
                                            }
                                        });
                                    }
                                })
                                .setNegativeButton(MarketPlaceItemFragment.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();

                        // Returning true consumes the long press, so no click is delivered after
                        // it.
                        return true;
                    }
                });
            } else {
                holder.itemView.setOnLongClickListener(null);
            }
        }

        @Override
        public int getItemCount() {
            return comments.size();
        }

        @Override
        public int getItemViewType(int position) {
            Entry comment = comments.get(position);
            // The view type depends only on the position, not on the entry stored there.
            if (position == 0) {
                return ITEMVIEWTYPE_TYPE_MARKET;
            }
            return ITEMVIEWTYPE_ACTION_BAR;
        }
    }
}
