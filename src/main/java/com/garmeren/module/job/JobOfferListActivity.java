/*
 * Shows a list of offers, passed in as Comment objects, and lets the user view an offerer's
 * profile, contact them, or pay for an offer. goJobOffer packs the list and ids into Intent
 * extras, onCreate reads them back, and CommentDataAdapter binds each Comment to an
 * OfferItemHolder. Tapping the offer view opens a confirm dialog. goPay then charges the amount
 * through PayProxy, records a comment on success, and calls goAcceptPager, which closes this
 * screen and posts FinishPagerEvent once the chat call succeeds. The payProxy field is shared with
 * onActivityResult and onDestroy, which use it only while it is non-null.
 */
package com.garmeren.module.job;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.pay.PayCallback;
import com.garmeren.android.common.pay.PayEntry;
import com.garmeren.android.common.pay.PayProxy;
import com.garmeren.android.events.FinishPagerEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.DividerDecoration;
import com.garmeren.android.widget.BaseViewHolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class JobOfferListActivity extends DefaultActivity {

    /**
     * The offers to show, read from the COMMENT extra. The adapter reads size and items straight
     * from this list, and onCreate calls size() on it, so the extra must be present.
     */
    private List<Comment>mCommentCountData;
    private RecyclerView listView;
    private CommentDataAdapter mAdapter;
    private int tileWidth;
    /**
     * Both ids come from the FID and CID extras and default to 0. cId goes to chatApi and
     * sendComment; fId goes only to sendComment.
     */
    private long fId;
    private long cId;
    private int mTotalPrice;
    /**
     * Set in goPay and destroyed and nulled in the pay callback, so it is non-null only between
     * those two points.
     */
    private PayProxy payProxy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_only);
        EventBus.getBus().register(this);
        Intent intent = getIntent();
        mTotalPrice = intent.getIntExtra("PRICE", 0);
        cId = intent.getLongExtra("CID",0);
        fId = intent.getLongExtra("FID",0);
        // An unchecked cast of the list written by goJobOffer. Its size starts the title: 3 offers
        // give "3" followed by the offered string.
        mCommentCountData = (List<Comment>) intent.getSerializableExtra("COMMENT");
        setActionBarTitle(mCommentCountData.size()+getString(R.string.offered));
        tileWidth = SystemUtil.getScreenWidth(this);
        // initView must run before initData, because initData uses listView.
        initView();
        initData();
    }

    private void initData(){
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(layoutManager);
        listView.addItemDecoration(new DividerDecoration(this));
        if(mAdapter == null){
            mAdapter = new CommentDataAdapter();
        }
        listView.setAdapter(mAdapter);
    }

    private void initView(){
        listView = (RecyclerView)findViewById(R.id.list_view);
    }

    /**
     * Opens a chat with the offerer, sending subtype 1 and the account id as "to". Math.abs turns
     * a negative AccountID such as -42 into 42.
     */
    private void goAcceptPager(final Comment data) {
        List<NameValue> nvs = NameValue.list();
        nvs.add(new NameValue("subtype",1));
        nvs.add(new NameValue("to", Math.abs(data.AccountID)));

        ChatProxy.getInstance().chatApi(data.getFollowingId(), cId, nvs, new ChatCallback() {
            @Override
            public void callback(Chat chatRoom, List<Comment> quests) {
                // A ret of 1 counts as success. Both branches post to the UI thread with
                // runOnUiThread before finishing or showing a toast.
                if(ret==1){
                     runOnUiThread(new Runnable() {
                         @Override
                         public void run() {
                             // Finishes this screen, then posts FinishPagerEvent on the same bus
                             // this activity registered with in onCreate.
                             finish();
                             EventBus.getBus().post(new FinishPagerEvent());
                         }
                     });
                }else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(JobOfferListActivity.this,R.string.try_again,Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Each step runs only if the one before it succeeds: payment, then sendComment, then
     * goAcceptPager. Any failure shows a toast and stops the chain.
     */
    private void goPay(final Comment data) {
        SystemUtil.getApplicationMetaData(this, "appname");

        final PayEntry entry = new PayEntry();
        entry.currency = "USD";
        entry.description = getString(R.string.joboffer);
        // The order id is the account id, an underscore and the current time in milliseconds, so
        // repeated payments by one account differ unless they fall in the same millisecond.
        entry.orderID = AppConfiguration.get().ACCOUNT_ID + "_" + System.currentTimeMillis();
        // PhotoID is treated as a price in cents here: 2550 gives an amount of 25.5.
        entry.amount = data.PhotoID / 100f;
        entry.productID = "temporder";
        payProxy = new PayProxy();
        // A new PayProxy replaces the field on each call. While the payment UI runs,
        // onActivityResult forwards results to it.
        payProxy.pay(0, this, entry, new PayCallback() {
            @Override
            public void payCallback(int payTo, String errorMsg, Bundle exData) {
                // A payTo of 1 is treated as success. Any other value shows errorMsg as a toast.
                if (payTo == 1) {
                    List<NameValue> param = new ArrayList<>();
                    // The message embeds the account id and the float amount, such as 25.5. The
                    // photoid parameter carries the raw cent value.
                    param.add(new NameValue("message", "pay for yuutool(" + AppConfiguration.get().ACCOUNT_ID + "):" + entry.amount));
                    param.add(new NameValue("photoid",data.PhotoID));
                    CommentProxy.getInstance().sendComment(fId, cId,6,24,param,new CommentCallback() {
                        @Override
                        public void callback(Comment comment) {
                            if (ret == 1 && comment!= null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        goAcceptPager(data);
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(JobOfferListActivity.this,R.string.try_again,Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    });
                }else{
                    Toast.makeText(JobOfferListActivity.this,errorMsg,Toast.LENGTH_SHORT).show();
                }
                // This runs after either outcome, so the proxy is destroyed and nulled. After
                // that, onActivityResult and onDestroy skip it.
                if(payProxy != null){
                    payProxy.destroy();
                    payProxy = null;
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded only while a payment is pending. Once the pay callback nulls
        // payProxy, they are no longer passed on.
        if(payProxy != null){
            payProxy.onActivityResult(requestCode,resultCode,data);
        }
    }

    @Override
    public void onDestroy(){
        // Destroys a proxy whose pay callback has not yet run when the screen closes.
        if(payProxy != null){
            payProxy.destroy();
        }
        super.onDestroy();

    }

    private class CommentDataAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        private static final int ITEMVIEWTYPE_OFFER = 10;

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseViewHolder holder = null;
            // getItemViewType returns ITEMVIEWTYPE_OFFER for every position, so this switch always
            // builds an OfferItemHolder.
            switch(viewType){
                case ITEMVIEWTYPE_OFFER:
                    holder =new OfferItemHolder(LayoutInflater.from(JobOfferListActivity.this).inflate(R.layout.job_offer_item, parent, false));
                    break;
            }
            holder.setActivity(JobOfferListActivity.this);
            return holder;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // Binds by position straight from mCommentCountData, which nothing in this class adds
            // to or removes from.
            holder.bindData(mCommentCountData.get(position));
        }

        @Override
        public int getItemCount() {
            return mCommentCountData.size();
        }

        @Override
        public int getItemViewType(int position) {
            return ITEMVIEWTYPE_OFFER;
        }
    }

    /**
     * The listeners are set once in the constructor and read the comment field at click time, so a
     * recycled row acts on the Comment bound to it last.
     */
    private class OfferItemHolder extends BaseViewHolder<Comment> {
        private final ImageView ivUserIcon;
        private final TextView tvUserDescription;
        private TextView tvUserName;
        private final TextView tvOfferJob;
        private final TextView tvContact;
        private final TextView tvOfferPrice;
        private Comment comment;

        private OfferItemHolder(View itemView) {
            super(itemView);
            ivUserIcon = (ImageView)itemView.findViewById(R.id.iv_user_icon);
            tvUserDescription = (TextView)itemView.findViewById(R.id.tv_user_description);
            tvUserName = (TextView) itemView.findViewById(R.id.tv_user_name);
            tvOfferJob = (TextView) itemView.findViewById(R.id.tv_offer_job);
            tvContact = (TextView) itemView.findViewById(R.id.tv_contact);
            tvOfferPrice = (TextView)itemView.findViewById(R.id.tv_offer_price);
            initListener();
        }

        @Override
        public void setTileWidth(int width) {

        }

        @Override
        public void bindData(Comment data) {
            comment = data;
            String name = Util.getShortName(comment.m_FirstName, comment.m_LastName);
            // The absolute account id selects both the avatar and its background color, and the
            // short name is passed as the avatar label.
            FaceLoader.load(ivUserIcon.getContext(), Math.abs(comment.AccountID), name, Util.getBackgroundColor(Math.abs(comment.AccountID)), ivUserIcon.getLayoutParams().width, ivUserIcon);
            tvUserName.setText(comment.getAccountName());
            tvUserDescription.setText(comment.getContent());
            // Shows the cent value as dollars, e.g. 2500 shows "$25.0" and 2550 shows "$25.5".
            tvOfferPrice.setText("$"+comment.PhotoID/100f);
        }

        private void initListener() {
            ivUserIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the profile for the absolute account id, matching the id used for the
                    // avatar.
                    ActivityHelper.goProfile(view.getContext(), Math.abs(comment.AccountID));
                }
            });
            tvContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sends a command with a fixed id and a text made of ":?@" plus the absolute
                    // account id. On success the first returned Like's ID opens a RoomActivity; a
                    // failed or empty result does nothing.
                    EventProxy.getInstance().command(1037556L, ":?@"+Math.abs(comment.AccountID), null, null, new CommandCallback() {
                        @Override
                        public void callback() {
                            if(ret == 1 && likes!=null && likes.size()>0){
                                final Like room = likes.get(0);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        RoomActivity.goActivity(itemView.getContext(),room.ID);
                                    }
                                });
                            }
                        }
                    });
                }
            });
            tvOfferJob.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The confirm dialog shows payment_msg followed by the price in dollars, e.g.
                    // 1999 becomes 19.99. Only the pay button calls goPay; cancel or a tap outside
                    // just closes the dialog.
                    AlertDialog dialog = new AlertDialog.Builder(JobOfferListActivity.this,R.style.GarmerenDialog)
                            .setTitle(R.string.tips)
                            .setMessage(mActivity.getString(R.string.payment_msg)+comment.PhotoID/100f)
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton(R.string.pay, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    goPay(comment);
                                }
                            })
                            .create();
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                }
            });
        }
    }

    /**
     * Stores the offers and ids as the extras that onCreate reads. The list is put as a
     * Serializable, so callers must pass a List type that implements it, such as ArrayList.
     */
    public static void goJobOffer(Context context, List<Comment> comments, int mTotalPrice, Long cId, Long fId) {
        Intent intent = new Intent(context,JobOfferListActivity.class);
        intent.putExtra("PRICE", mTotalPrice);
        intent.putExtra("CID", cId);
        intent.putExtra("COMMENT", (Serializable) comments);
        intent.putExtra("FID", fId);
        context.startActivity(intent);
    }
}
