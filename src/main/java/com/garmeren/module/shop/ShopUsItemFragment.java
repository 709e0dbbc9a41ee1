/*
 * Shows one shop item (an Event) with its comments in a RecyclerView, and lets the viewer add it
 * to a cart, pay for it, chat with its owner or open the cart. newInstance stores the event and
 * its CashPoints in fields. onCreateView wires the buttons and registers on the event bus, and
 * onViewCreated loads comments and hides the action bar when the item belongs to the signed-in
 * account. Loaded comments are sorted newest first and appended to mData, then the adapter's
 * one-entry list is reset to the item so its holder rebinds. The network callbacks of the buttons,
 * loadMore and sendComment switch to the UI thread through mActivity.runOnUiThread before touching
 * views, while quantity arrives from ChangedQuantityEvent posts.
 */
package com.garmeren.module.shop;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.pay.PayCallback;
import com.garmeren.android.common.pay.PayEntry;
import com.garmeren.android.common.pay.PayProxy;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.ChangedQuantityEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.DividerDecoration;
import com.garmeren.android.widget.BaseViewHolder;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ShopUsItemFragment extends Fragment {
    private static final String TAG = ShopUsItemFragment.class.getSimpleName();

    /**
     * Host activity, captured in onAttach and set again in onCreate; callbacks use it for
     * runOnUiThread, toasts and starting other screens.
     */
    private FragmentActivity mActivity;
    private RecyclerView listView;
    private CommentAdapter listAdapter;
    /**
     * Screen width from SystemUtil, read once in onCreate.
     */
    private int tileWidth;
    /**
     * The shown item, set only by newInstance and not read back from the arguments Bundle, which
     * stays empty.
     */
    private Event mItem;
    private TextView addCartButton;
    private TextView buyButton;
    private TextView chatButton;
    private LinearLayout actionBottomBar;

    private FloatingActionButton addContentFloatBtn;

    /**
     * Rows of the adapter; appendData keeps this list at one entry at most.
     */
    List<Entry> datas = new ArrayList<>();

    /**
     * Comments from loadMore in the order they were appended; handed to the item holder when it is
     * created.
     */
    private List<Comment> mData = new ArrayList<>();
    /**
     * Cart quantity, starting at 1 and overwritten by quantityChanged whenever a
     * ChangedQuantityEvent is posted.
     */
    private int quantity = 1;
    /**
     * Copied from the event's CashPoints in newInstance; the buy button ignores taps unless this
     * is above zero.
     */
    private Integer amount = 0;

    public static ShopUsItemFragment newInstance(Event event) {
        ShopUsItemFragment fragment = new ShopUsItemFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.mItem = event;
        fragment.amount = event.CashPoints;
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a FragmentActivity context is kept here; onCreate then overwrites mActivity with
        // getActivity().
        if (context instanceof FragmentActivity) {
            mActivity = (FragmentActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        tileWidth = SystemUtil.getScreenWidth(mActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_shop_item, container, false);
        // Registration lets quantityChanged receive bus events; it is paired with the unregister
        // in onDestroy.
        EventBus.getBus().register(this);

        listView = (RecyclerView) root.findViewById(R.id.list_view);
        addCartButton = (TextView) root.findViewById(R.id.add_cart_button);
        buyButton = (TextView) root.findViewById(R.id.buy_button);
        chatButton = (TextView) root.findViewById(R.id.chat_button);
        actionBottomBar = (LinearLayout) root.findViewById(R.id.action_bottom_bar);

        addContentFloatBtn = (FloatingActionButton) root.findViewById(R.id.add_content_float_btn);

        listAdapter = new CommentAdapter();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(linearLayoutManager);

        listView.addItemDecoration(new DividerDecoration(mActivity));
        listView.setAdapter(listAdapter);

        addCartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the add-to-cart form from the item's title, content, id, price fields and
                // cover URL, plus the current quantity.
                List<NameValue> nameValues = NameValue.list();
                nameValues.add(new NameValue("title", mItem.getTitle()));
                nameValues.add(new NameValue("message", mItem.getContent()));
                nameValues.add(new NameValue("type", 66));
                nameValues.add(new NameValue("referenceid", mItem.getId()));
                // Quantity is raised to at least one: 0 or -2 is sent as 1, while 3 is sent as 3.
                nameValues.add(new NameValue("timecount", quantity >= 1 ? quantity : 1));
                nameValues.add(new NameValue("cashpoints", mItem.CashPoints));
                nameValues.add(new NameValue("fileurl", mItem.CoverUrl));
                nameValues.add(new NameValue("points", mItem.Points));
                // tmp carries the current time in milliseconds with each request.
                nameValues.add(new NameValue("tmp", System.currentTimeMillis()));

                // Posts to the configured cartId, or to a fixed fallback id when cartId is null.
                ChatProxy.getInstance().chatApi(AppConfiguration.get().cartId != null ? AppConfiguration.get().cartId : 1841142L, null, nameValues, new ChatCallback() {
                    @Override
                    public void callback(Chat chat) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // ret is the callback's result code: 1 shows the success toast,
                                // any other value the failure toast.
                                if (ret == 1) {
                                    Toast.makeText(mActivity, mActivity.getString(R.string.add_success), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(mActivity, mActivity.getString(R.string.add_failed), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
            }
        });

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With amount 0 or less the tap does nothing and no dialog appears.
                if (amount > 0) {
                    final CharSequence[] items = {"Stripe", getString(R.string.alipay)};
                    new AlertDialog.Builder(getContext(), R.style.GarmerenDialog)
                            .setTitle("Choose appreicate method")
                            .setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Index 0, the first listed option, serializes the whole item
                                    // to JSON for CreateOrderActivity.createDonate; index 1 runs
                                    // aipayforstripe with the item's ID.
                                    if (which == 0) {
                                        String itemJson = new Gson().toJson(mItem);
                                        CreateOrderActivity.createDonate(mActivity, itemJson);
                                    } else {
                                        aipayforstripe(mItem.ID);
                                    }
                                    // The dialog closes after either choice.
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }
        });

        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a command built from ":?@" followed by the owner's account id; the reply's
                // likes list carries the room to open.
                EventProxy.getInstance().command(1037556L, ":?@" + mItem.getAccountId(), null, null, new CommandCallback() {
                    @Override
                    public void callback() {
                        // Proceeds only on ret 1 with at least one like, and opens the room whose
                        // ID is on the first like.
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

        addContentFloatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loads the cart event by cartId, or by a fixed fallback id when cartId is null.
                EventProxy.getInstance().getEvent(AppConfiguration.get().cartId == null ? 1841143L : AppConfiguration.get().cartId, true, new EventCallback() {
                    @Override
                    public void callback(Event event) {
                        if (ret == 1 && event != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A StartUp of 66, the same value add-to-cart sends as its
                                    // type, opens the timeline with ":@"; any other value goes to
                                    // ActivityHelper.goEvent.
                                    if(event.StartUp == 66) {
                                        EventTimelineActivity.goActivity(mActivity, event.ID, event.getTitle(), ":@");
                                    } else {
                                        ActivityHelper.goEvent(mActivity, event);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Comments load only for a positive item id; isOwner is true when the item's AccountID
        // equals the signed-in ACCOUNT_ID, both compared as int.
        if (mItem.getId() > 0) {
            loadMore(null, (mItem.AccountID.intValue() == AppConfiguration.get().ACCOUNT_ID.intValue()));
        }

        // Compares the absolute account id, so an item with account id -42 and a viewer with
        // ACCOUNT_ID 42 hides the bar, as does 42 against 42.
        if (Math.abs(mItem.getAccountId()) == AppConfiguration.get().ACCOUNT_ID) {
            actionBottomBar.setVisibility(View.GONE);
        } else {
            actionBottomBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the register in onCreateView, so quantity events keep arriving until the
        // fragment itself is destroyed.
        EventBus.getBus().unregister(this);
    }

    private void loadMore(Long checkDate, final boolean isOwner) {
        // Requests comments with the item id in both id slots, passing checkDate and isOwner
        // through; onViewCreated passes a null checkDate.
        CommentProxy.getInstance().getList(mItem.getId(), mItem.getId(), 1, checkDate, isOwner, null, null, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> data) {
                // The result is dropped when mActivity is null or ret is not 1.
                if (mActivity != null && ret == 1) {
                    // newest comments first
                    Collections.sort(data, new Comparator<Comment>() {
                        @Override
                        public int compare(Comment o1, Comment o2) {
                            // Example: CreateTime 5 against 9 returns 1, so the comment at 9 sorts
                            // ahead of the one at 5.
                            if (o1.CreateTime < o2.CreateTime) {
                                return 1;
                            }
                            if (o1.CreateTime > o2.CreateTime) {
                                return -1;
                            }
                            return 0;
                        }
                    });
                    // Sorting runs on the callback's thread; only the list and adapter changes run
                    // on the UI thread.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Appends without clearing, so comments from earlier loads stay in
                            // mData.
                            mData.addAll(data);
                            // Resets the adapter to the item alone; its notifyDataSetChanged
                            // rebinds the holder that was given mData, showing the new comments.
                            listAdapter.appendData(mItem);
                        }
                    });
                }
            }
        });
    }

    /**
     * Proxy for the payment started in goPay, kept until its callback destroys it and sets the
     * field back to null.
     */
    protected PayProxy mPayProxy;

    /**
     * Pays usd in currency through payType and, on success, posts a type 24 comment on the item
     * whose text is the currency followed by the amount.
     */
    private void goPay(int payType, float usd, String currency) {
        mPayProxy = new PayProxy();
        final PayEntry payEntry = new PayEntry();
        payEntry.description = getString(R.string.app_name) + " appreicate";
        payEntry.amount = usd;
        // Order id is the account id, an underscore and the current milliseconds: ACCOUNT_ID 42 at
        // millisecond 1000 gives "42_1000".
        payEntry.orderID = AppConfiguration.get().ACCOUNT_ID + "_" + System.currentTimeMillis();
        payEntry.currency = currency;
        payEntry.productID = "temporder";

        mPayProxy.pay(payType, mActivity, payEntry, new PayCallback() {
            @Override
            public void payCallback(int ret, String message, Bundle bundle) {
                if (ret == 1) {
                    // Example: currency "USD" and amount 5.0f give the message "USD5.0", sent with
                    // no reference id and photo 0.
                    sendComment(24, null, 0, payEntry.currency + payEntry.amount, null, null);
                } else {
                    // Any other result shows the payment's message as a toast.
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                }
                // The proxy is destroyed after either result, so a later goPay builds a fresh one.
                if (mPayProxy != null) {
                    mPayProxy.destroy();
                    mPayProxy = null;
                }
            }
        });
    }

    /**
     * Posts a comment on mItem, using its ID in both id slots; cosAlbum is sent as photoid,
     * photoId as pageurl and refId as referenceid, while cashPoint is not sent and is only set on
     * the returned comment.
     */
    public void sendComment(final int type, Long refId, final int cosAlbum, String message, String photoId, final Integer cashPoint) {
        final List<NameValue> nameValues = NameValue.list();
        nameValues.add(new NameValue("message", message));
        nameValues.add(new NameValue("photoid", cosAlbum));
        nameValues.add(new NameValue("referenceid", refId));
        nameValues.add(new NameValue("pageurl", photoId));

        CommentProxy.getInstance().sendComment(mItem.ID, mItem.ID, 1, type, nameValues, new CommentCallback() {
            @Override
            public void callback(final Comment comment) {
                if (ret == 1) {
                    if (mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (comment != null) {
                                    // On a returned comment the cash point is copied onto it, and
                                    // type 2 also records the item id through
                                    // CacheMap.saveLikeItemId.
                                    comment.t_CashPoint = cashPoint;
                                    if (type == 2) {
                                        CacheMap.saveLikeItemId(mActivity, mItem.getId());
                                    }
                                } else {
                                    // When ret is 1 but no comment comes back, type 13 records the
                                    // item id through CacheMap.dislikeItemId.
                                    if (type == 13) {
                                        final Comment comment = new Comment();
                                        comment.CommentType = 13;
                                        CacheMap.dislikeItemId(mActivity, mItem.getId());
                                    }
                                }

                            }
                        });
                    }
                }
            }
        });
    }

    @Subscribe
    public void quantityChanged(ChangedQuantityEvent event) {
        quantity = event.quantity;
    }

    /**
     * Adapter over the fragment's datas list: Event entries get view type 0, any other entry view
     * type 1.
     */
    private class CommentAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        private static final int ITEMVIEWTYPE_TYPE_SHOP = 0;
        private static final int ITEMVIEWTYPE_ACTION_BAR = 1;

        /**
         * Replaces the contents with a single entry: calling it with A and then B leaves only B,
         * followed by a full refresh.
         */
        public void appendData(Entry data) {
            if (datas.size() > 0) {
                datas.clear();
            }
            datas.add(data);
            this.notifyDataSetChanged();
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseViewHolder viewHolder = null;
            switch (viewType) {
                case ITEMVIEWTYPE_TYPE_SHOP:
                    // View type 0 inflates item_shop_us_holder and hands the holder mData so it
                    // can show the comments with the item.
                    viewHolder = new ItemShopUsViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_shop_us_holder, parent, false), mData);
                    break;
                default:
                    break;
            }
            // Each created holder receives the host activity.
            viewHolder.setActivity(mActivity);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // The holder binds the entry at its position; with one entry that is always position
            // 0.
            holder.bindData(datas.get(position));
        }

        @Override
        public int getItemCount() {
            return datas.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Event entries map to the shop row type and any other Entry maps to the action bar
            // type.
            Entry event = datas.get(position);
            if (event instanceof Event) {
                return ITEMVIEWTYPE_TYPE_SHOP;
            } else {
                return ITEMVIEWTYPE_ACTION_BAR;
            }
        }

        /**
         * Always returns null.
         */
        public Long getLastItemTime() {

            return null;
        }
    }

    /**
     * Reloads the event by id, then loads its owner's profile, then pays the event's Points in USD
     * through payType 5, passing the owner's Stripe account id as extra data.
     */
    private void aipayforstripe(Long eventId) {
        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            @Override
            public void callback(Event event) {
                if(ret == 1 && event != null) {
                    // Uses the AccountID of the freshly loaded event, not mItem's.
                    UserProxy.getInstance().getProfile(event.AccountID, new EventCallback() {
                        @Override
                        public void callback(Event event1) {
                            if(ret == 1 && event1 != null) {
                                PayProxy payProxy1 = new PayProxy();
                                PayEntry payEntry1 = new PayEntry();
                                // Example: Points of 12 become an amount of 12 in USD.
                                payEntry1.amount = event.Points.intValue(); //amount
                                payEntry1.currency = "USD";
                                payEntry1.extra = new Bundle();
                                // The profile's transfer info under "stripeAccountId" goes into
                                // the entry's extra Bundle under "stripe_account_id".
                                payEntry1.extra.putString("stripe_account_id", event1.getTransferInfo("stripeAccountId"));
                                payProxy1.pay(5, mActivity, payEntry1, new PayCallback() {
                                    @Override
                                    public void payCallback(int ret, final String message, Bundle bundle) {
                                        // Both branches toast the payment's message on the UI
                                        // thread; ret only chooses between the two.
                                        if (ret == 1) {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        } else {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

}
