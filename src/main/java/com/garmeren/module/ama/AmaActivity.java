/*
 * Shows an event's question-and-answer list for one account and lets the user post a question,
 * paying first when the account sets a price. refresh chains three asynchronous calls (load the
 * event, load the profile, run the event's command) and only then fills the adapter; loadMore
 * pages further results with the same cmd, gated by isLoadMore. Tiles post GoSetPointEvent and
 * SubmitQuestionEvent over the event bus. Submitting picks a pay plugin and currency from the
 * profile's prices, goPay runs the payment, and submitQuestion sends the chat request with the
 * payment data and then refreshes. Price edits come back through onActivityResult with request
 * code 21.
 */
package com.garmeren.module.ama;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.MenuItem;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.common.pay.PayCallback;
import com.garmeren.android.common.pay.PayEntry;
import com.garmeren.android.common.pay.PayProxy;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class AmaActivity extends DefaultActivity {
    private Long eventId;
    private Long accountId;
    private ActionBar actionBar;
    private RecyclerView listView;
    private SwipeRefreshLayout refreshLayout;
    private AmaListAdapter listAdapter;
    private Event amaEvent;
    private Event profile;
    /**
     * Command string built in refresh and reused by loadMore for later pages.
     */
    private String cmd;
    private StaggeredGridLayoutManager mLayoutManager;
    /**
     * True while a page request is in flight. It stays true once a page comes back empty, so
     * scrolling stops asking for more.
     */
    private boolean isLoadMore = false;
    /**
     * Created for each payment in goPay and destroyed in its callback; onActivityResult forwards
     * request code 22 to it while it exists.
     */
    private PayProxy mPayProxy;
    private String tempQuestionTitle;
    /**
     * Last set-point request; onActivityResult reads its type to tell an account price edit from a
     * question reward edit.
     */
    private GoSetPointEvent goSetPointEvent;
    /**
     * Reward offered on a public question, sent as cashpoints in submitQuestion. It starts at 100
     * and is replaced by the amount returned from the set-point screen.
     */
    private int cashPoints = 100;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ama);
        // A missing extra yields 0, which is then boxed into the Long field.
        eventId = getIntent().getLongExtra("EVENTID", 0);
        accountId = getIntent().getLongExtra("ACCOUNTID", 0);
        actionBar = getSupportActionBar();
        setActionBarTitle(getString(R.string.ama));
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.drag_refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(true);
            }
        });

        listView = (RecyclerView) findViewById(R.id.list_view);
        listAdapter = new AmaListAdapter(this);
        // Portrait uses one column and landscape two. Each tile gets the screen width divided by
        // the column count, e.g. 1080 px over 2 columns gives 540 px.
        int spanCount = 1;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            spanCount = 2;
        }
        listAdapter.setTileWidth(SystemUtil.getScreenWidth(this) / spanCount);
        mLayoutManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
        listView.setLayoutManager(mLayoutManager);
        listView.setAdapter(listAdapter);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // A staggered grid reports one last visible position per span, so the largest is
                // taken as the list's last visible item.
                int[] last = new int[mLayoutManager.getSpanCount()];
                last = mLayoutManager.findLastVisibleItemPositions(last);
                int lastVisibleItem = findMax(last);
                // Only reaching the final item triggers paging; e.g. with 20 items, position 19
                // must be visible.
                if (lastVisibleItem < mLayoutManager.getItemCount() - 1) {
                    return;
                }

                //如果是向上滑动
                if (dy <= 0) return;

                if (!isLoadMore) {
                    loadMore();
                }

            }

            //找到数组中的最大值
            private int findMax(int[] last) {
                // last always has at least one element, since the span count is 1 or 2.
                int max = last[0];
                for (int value : last) {
                    if (value > max) {
                        max = value;
                    }
                }
                return max;
            }
        });
        // Passes force=false on to getProfile, while pull-to-refresh passes true.
        refresh(false);
        // Registered after the list is built so that tile posts reach whenGoSetPoint and
        // whenSubmitQuestion; onDestroy unregisters.
        EventBus.getBus().register(this);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        int spanCount = 1;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            spanCount = 2;
        }
        // Recomputes columns and tile width on rotation and rebinds every item so tiles pick up
        // the new width.
        mLayoutManager.setSpanCount(spanCount);
        listAdapter.setTileWidth(SystemUtil.getScreenWidth(this) / mLayoutManager.getSpanCount());
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up button closes the screen, and the call still falls through to the superclass.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each step runs only if the previous call set ret to 1 and returned a non-null result. A
     * failure stops the swipe spinner at once; otherwise it stops after the command finishes,
     * whether or not that succeeded.
     */
    private void refresh(boolean force) {
        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret == 1 && event != null) {
                    amaEvent = event;
                    // The title is set through runOnUiThread because this callback may run off the
                    // UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setActionBarTitle(amaEvent.DeviceName);
                        }
                    });

                    UserProxy.getInstance().getProfile(accountId, force, new EventCallback() {
                        @Override
                        public void callback(Event event) {
                            if (ret == 1 && event != null) {
                                profile = event;

                                // For the event with ID 16, the profile's AccountID is
                                // concatenated to the end of the command string.
                                cmd = amaEvent.getTransferInfo("iCMD");
                                if (amaEvent.ID == 16L) {
                                    cmd += profile.AccountID;
                                }
                                EventProxy.getInstance().command(amaEvent.ID, cmd, null, null, true, new CommandCallback() {
                                    @Override
                                    public void callback() {
                                        if (ret == 1) {
                                            // For event 16 the profile is inserted twice at the
                                            // front, ahead of the returned chats, so the adapter's
                                            // first two positions hold profile data.
                                            final List entryList = new ArrayList<>();
                                            if (amaEvent.ID == 16) {
                                                entryList.add(profile);
                                                entryList.add(profile);
                                            }
                                            entryList.addAll(chats);
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Replaces the whole list, so a refresh discards
                                                    // pages added by loadMore.
                                                    listAdapter.setDataList(entryList);
                                                }
                                            });
                                        }
                                        stopRefreshLayout();
                                    }
                                });
                            } else {
                                stopRefreshLayout();
                            }
                        }
                    });
                } else {
                    stopRefreshLayout();
                }
            }
        });
    }


    /**
     * Posted to the UI thread because every caller is a network callback.
     */
    private void stopRefreshLayout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        });
    }

    private void loadMore() {
        // Set before the request so further scroll events do not start a second page load.
        isLoadMore = true;
        // Pages by the adapter's last item time and next page value.
        EventProxy.getInstance().command(eventId, cmd, null, listAdapter.getLastItemTime(), listAdapter.getNextDataPage(), new CommandCallback() {
            @Override
            public void callback() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Success with items appends them and allows more loading. An empty page
                        // keeps isLoadMore true, so paging stops. A failure clears the flag so the
                        // next scroll retries.
                        if (ret == 1) {
                            List<Entry> list = getAll();
                            if (list.size() > 0) {
                                listAdapter.appendDataList(list);
                                isLoadMore = false;
                            } else {
                                isLoadMore = true;
                            }
                        } else {
                            isLoadMore = false;
                        }
                    }
                });
            }
        });
    }

    @Subscribe
    public void whenGoSetPoint(GoSetPointEvent event) {
        // Kept so onActivityResult can tell which edit the result belongs to.
        goSetPointEvent = event;
        // Type 0 edits the account's two prices, CNY points and USD cash points; any other type
        // edits the reward held in cashPoints.
        if (event.type == 0) {//is account set point
            AmaSetPointActivity.setCash(this, profile.m_PointsAMA, profile.m_CashPointsAMA);
        } else {//is question set point
            AmaSetPointActivity.setDiamond(this, cashPoints);
        }
    }

    @Subscribe
    public void whenSubmitQuestion(final SubmitQuestionEvent event) {
        // Stored in a field because the paid path reaches submitQuestion asynchronously through
        // goPay.
        tempQuestionTitle = event.content;
        // Prices are in cents. If both are set, a PayPal or WeChat choice is offered when plugin 1
        // is installed, otherwise PayPal in USD is used. A CNY-only price needs plugin 1
        // installed. A USD-only price goes to PayPal. With neither set, the question is posted
        // free with plugin -1.
        if (profile.m_PointsAMA > 0 && profile.m_CashPointsAMA > 0) {
            if (!new PayProxy().beInstalled(1, this)) {
                goPay(0, profile.m_CashPointsAMA, "USD");
            } else {
                // 设置一个标题
                final CharSequence[] items = {"PayPal", getString(R.string.wechat)};
                final int[] plugins = {0, 1};
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.GarmerenDialog);
                builder
                        .setTitle("Choose appreicate method")
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Choice 0 pays m_CashPointsAMA in USD through plugin 0, and
                                // choice 1 pays m_PointsAMA in CNY through plugin 1.
                                goPay(plugins[which], which == 0 ? profile.m_CashPointsAMA : profile.m_PointsAMA, which == 0 ? "USD" : "CNY");
                                dialog.dismiss();
                            }
                        }).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        } else if (profile.m_PointsAMA > 0) {
            if (new PayProxy().beInstalled(1, this)) {
                goPay(1, profile.m_PointsAMA, "CNY");
            } else {
                Toast.makeText(AmaActivity.this, "Wechat not be installed", Toast.LENGTH_SHORT).show();
            }
        } else if (profile.m_CashPointsAMA > 0) {
            goPay(0, profile.m_CashPointsAMA, "USD");
        } else {
            submitQuestion(-1, tempQuestionTitle, null);
        }
    }

    private void submitQuestion(final int plugin, final String tempQuestionTitle, final Bundle data) {
        // Non-cancellable dialog, dismissed whatever the chat result is.
        final ProgressDialog progress = ProgressDialog.show(this, null, getString(R.string.please_wait), false, false);
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("type", 16));
        params.add(new NameValue("to", profile.getAccountId()));
        params.add(new NameValue("message", tempQuestionTitle));
        params.add(new NameValue("cashpoints", cashPoints));
        // extrainfo carries the price and the payment references from the plugin's result Bundle.
        // For plugin 1 that is the WeChat trade and prepay IDs, and for plugin 0 the PayPal order
        // ID. data is read only for plugins 0 and 1, so the free path can pass null.
        String extraInfo;
        if (plugin == 1) {
            extraInfo = "#askcncents=" + profile.m_PointsAMA + " #wxtradeno=" + data.getString("out_trade_id") + " #wxprepayid=" + data.getString("prepay_id");
        } else if (plugin == 0) {
            extraInfo = "#askuscents=" + profile.m_CashPointsAMA + " #ppinvoice=" + data.getString("paypal_order_id");
        } else {
            extraInfo = "";
        }
        params.add(new NameValue("extrainfo", extraInfo));
        // On success the whole list is refreshed with force so the new question shows up.
        ChatProxy.getInstance().chatApi(16L, null, params, new ChatCallback() {
            @Override
            public void callback(Chat ack, List<Comment> comments) {
                if (ret == 1 && ack != null) {
                    refresh(true);
                }
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
            }
        });
    }

    private void goPay(final int plugin, final float amount, final String currency) {
        if (mPayProxy == null) {
            mPayProxy = new PayProxy();
        }

        PayEntry entry = new PayEntry();
        entry.description = getString(R.string.app_name) + " " + "appreicate";
        // Prices are held in cents, so 250 becomes an amount of 2.5 in the given currency.
        entry.amount = amount / 100f;
        // The order ID joins the signed-in account ID with the current time in milliseconds, e.g.
        // 42_ followed by the timestamp.
        entry.orderID = AppConfiguration.get().ACCOUNT_ID + "_" + System.currentTimeMillis();
        entry.currency = currency;
        entry.productID = "temporder";

        mPayProxy.pay(plugin, AmaActivity.this, entry, new PayCallback() {
            @Override
            public void payCallback(int ret, String message, Bundle data) {
                // Only a successful payment posts the question, passing the plugin's result data
                // on; otherwise the plugin's message is shown.
                if (ret == 1) {
                    submitQuestion(plugin, tempQuestionTitle, data);
                } else {
                    Toast.makeText(AmaActivity.this, message, Toast.LENGTH_SHORT).show();
                }
                // The proxy is released after every payment outcome, so a later goPay creates a
                // new one.
                if (mPayProxy != null) {
                    mPayProxy.destroy();
                    mPayProxy = null;
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled. Request code 21 comes from the set-point screen,
        // and 22 is passed to the payment proxy.
        if (resultCode == RESULT_OK) {
            if (requestCode == 21) {
                // The local profile is changed before the server call. The tile is rebound and the
                // cached profile dropped only when the update succeeds.
                if (goSetPointEvent.type == 0) {
                    int cny = data.getIntExtra("cny", 0);
                    int usd = data.getIntExtra("usd", 0);
                    profile.m_PointsAMA = cny;
                    profile.m_CashPointsAMA = usd;
                    List<NameValue> params = NameValue.list();
                    params.add(new NameValue("pama", cny));
                    params.add(new NameValue("cpama", usd));
                    UserProxy.getInstance().updateProfile(params, new BaseCallback() {
                        @Override
                        public void callback() {
                            if (ret == 1) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listAdapter != null && listAdapter.setTile != null) {
                                            listAdapter.setTile.bindData(profile);
                                            UserProxy.getInstance().removeProfileCache(profile.AccountID);
                                        }
                                    }
                                });
                            }
                        }
                    });
                } else {
                    // For a question reward edit, the amount becomes the next cashPoints and is
                    // shown on the ask tile.
                    int point = data.getIntExtra("amount", 0);
                    cashPoints = point;
                    if (listAdapter != null && listAdapter.askTile != null) {
                        listAdapter.askTile.setPoint2(point);
                    }
                }
            } else if (requestCode == 22) {
                if (mPayProxy != null) {
                    mPayProxy.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering before super keeps bus events from reaching a destroyed activity.
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    /**
     * Starts the screen with the event and account IDs that onCreate reads back.
     */
    public static void goActivity(Context context, Long eventId, Long accountId) {
        Intent intent = new Intent(context, AmaActivity.class);
        intent.putExtra("EVENTID", eventId);
        intent.putExtra("ACCOUNTID", accountId);
        context.startActivity(intent);
    }
}
