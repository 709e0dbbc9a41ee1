/*
 * Lets the user buy one of three point packages through a chosen payment channel. onCreate wires
 * three channel buttons, whose selected state onClick keeps exclusive, and three tier
 * RadioButtons. It then loads the profile and the event to show the balance and icon. The pay
 * button builds a PayEntry from the checked tier and the selected channel and hands it to a new
 * PayProxy; on success it reports the purchase and refreshes the profile before closing. The
 * payProxy field is shared with onActivityResult, which forwards results to it, and onDestroy,
 * which releases it, while loadGoogleMerchades fills the same button and text arrays with Play
 * Billing prices by index.
 */
package com.garmeren.android.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.common.pay.PayCallback;
import com.garmeren.android.common.pay.PayEntry;
import com.garmeren.android.common.pay.PayProxy;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.SystemUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PaymentActivity extends DefaultActivity implements View.OnClickListener {

    private static final String TAG = "PaymentActivity";

    private View paypalBtn;
    private View wechatBtn;
    private ActionBar actionBar;
    private View googleBtn;
    private View payBtn;

    private PayProxy payProxy;
    /**
     * Index 0, 1 and 2 map to the T1, T2 and T8 tiers in the pay handler and to the position of
     * each SKU in the list that loadGoogleMerchades receives.
     */
    private RadioButton[] payBtns = new RadioButton[3];
    private TextView[] pointTexts = new TextView[3];
    private TextView supportView;

    private TextView titleView;
    private Long eventId;
    /**
     * Asset base name for the point images; it is set to "icon_diamond" when empty and may be
     * replaced by the event's "iapIcon" transfer info.
     */
    private String icon = null;
    private ImageView points1, points2, points3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        // Falls back to 19 when the intent carries no "eventId" extra, which is always the case
        // when the activity is started through goPay(Context).
        eventId = getIntent().getLongExtra("eventId", 19);
        actionBar = getSupportActionBar();
        setActionBarTitle(getString(R.string.charge));

        supportView = findViewById(R.id.support_view);

        // The configured support contact is preferred and the string resource is the fallback;
        // either is appended to whatever text the view already holds.
        if (!TextUtils.isEmpty(AppConfiguration.get().customerSupport))
            supportView.append(AppConfiguration.get().customerSupport);
        else supportView.append(getString(R.string.customer_support_email));

        titleView = findViewById(R.id.title_text_view);

        paypalBtn = findViewById(R.id.paypal_pay_btn);
        paypalBtn.setOnClickListener(this);
        // PayPal starts selected, so the pay handler finds a channel even before the user taps
        // one.
        paypalBtn.setSelected(true);

        googleBtn = findViewById(R.id.google_pay_btn);
        googleBtn.setOnClickListener(this);

        wechatBtn = findViewById(R.id.wechat_pay_btn);
        wechatBtn.setOnClickListener(this);

        // Unchecks all three tiers and then checks the tapped one, so after any tap exactly one
        // tier is checked; until the first tap the pay handler's final else branch treats the
        // purchase as tier T8.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (RadioButton button: payBtns)
                    button.setChecked(false);
                ((RadioButton)view).setChecked(true);
            }
        };
        payBtns[0] = findViewById(R.id.pay_btn_1);
        payBtns[0].setOnClickListener(listener);
        payBtns[1] = findViewById(R.id.pay_btn_2);
        payBtns[1].setOnClickListener(listener);
        payBtns[2] = findViewById(R.id.pay_btn_3);
        payBtns[2].setOnClickListener(listener);

        pointTexts[0] = findViewById(R.id.point_text1);
        pointTexts[1] = findViewById(R.id.point_text2);
        pointTexts[2] = findViewById(R.id.point_text3);

        points1 = findViewById(R.id.point1);
        points2 = findViewById(R.id.point2);
        points3 = findViewById(R.id.point3);

        // The profile is fetched first and the event second. The balance text needs fields from
        // both: the profile supplies the point counts, and the event decides which count to show,
        // the text after it and the icon.
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback(){
            @Override
            public void callback(final Event event) {
                // The default is applied before any result check, so every branch below passes a
                // non-empty name to setIcon.
                if (TextUtils.isEmpty(icon))
                    icon = "icon_diamond";
                if (ret == 1 && event != null) {
                    EventProxy.getInstance().getEvent(eventId, true, new EventCallback(){
                        @Override
                        public void callback(final Event event2) {
                            super.callback(event2);
                            if (ret == 1 && event2 != null) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        // The profile's Points are shown when the event has an
                                        // "iapField" entry, otherwise its CashPoints; for example,
                                        // 50 points become "  50  ", padded with two spaces on
                                        // each side.
                                        String str = event2.hasTransferInfo("iapField") ? "  " + event.Points + "  " : "  " + event.CashPoints + "  ";
                                        String balance = getString(R.string.balance_diamonds1);
                                        titleView.setText(balance + str + event2.getTransferInfo("iapText"));
                                        if (event2.hasTransferInfo("iapIcon"))
                                            icon = event2.getTransferInfo("iapIcon");
                                        setIcon(icon);
                                    }
                                });
                            } else
                                setIcon(icon);
                        }
                    });
                } else
                    setIcon(icon);
            }
        });

        payBtn = findViewById(R.id.pay_btn);
        payBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The product id is "com.garmeren." plus the "appname" meta-data plus a tier
                // suffix. The order id is the account id, "_" and the current milliseconds, so two
                // taps in the same account get different ids.
                String name = SystemUtil.getApplicationMetaData(PaymentActivity.this, "appname");
                final PayEntry entry = new PayEntry();
                entry.currency = "USD";
                entry.description = "CashPoint";
                entry.orderID = AppConfiguration.get().ACCOUNT_ID + "_" + System.currentTimeMillis();
                entry.productID = "com.garmeren." + name;
                if (payBtns[0].isChecked()){
                    // PayPal prices are 0.99, 1.99 and 7.99, and the other channels use 6, 12 and
                    // 48. For example, tier 2 with WeChat selected gives amount 12 and a product
                    // id ending in ".T2".
                    entry.amount = paypalBtn.isSelected() ? 0.99f : 6f;
                    entry.productID += ".T1";
                } else if (payBtns[1].isChecked()){
                    entry.amount = paypalBtn.isSelected() ? 1.99f : 12f;
                    entry.productID += ".T2";
                } else{
                    entry.amount = paypalBtn.isSelected() ? 7.99f : 48f;
                    entry.productID += ".T8";
                }
                // Channel codes are 0 for PayPal, 1 for WeChat and 4 for Google; if no channel
                // button is selected, plugin stays -1 and no payment starts.
                int plugin = -1;
                if (paypalBtn.isSelected())
                    plugin = 0;
                else if (wechatBtn.isSelected()) {
                    // WeChat availability is checked before any proxy is built; when it is
                    // missing, a dialog is shown and the tap ends there.
                    if (!(new PayProxy()).beInstalled(1, PaymentActivity.this)) {
                        new AlertDialog.Builder(PaymentActivity.this, R.style.GarmerenDialog).setTitle(R.string.error)
                                .setMessage(R.string.wechat_is_not_installed)
                                .setPositiveButton(R.string.close, (dialog, which) -> dialog.dismiss())
                                .show();
                        return;
                    }
                    plugin = 1;
                } else if (googleBtn.isSelected())
                    plugin = 4;
                // Each tap replaces the field with a fresh proxy, which onActivityResult then
                // feeds.
                payProxy = new PayProxy();
                if (plugin >= 0) {
                    payProxy.pay(plugin, PaymentActivity.this, entry, new PayCallback() {
                        @Override
                        public void payCallback(int result, String info, Bundle data) {
                            if (result == 1) {
                                String order = null;
                                Integer payChannel = 0;
                                // Maps entry.plugin to the key of the order id in data and to the
                                // channel code sent with the purchase: 0 gives "paypal_order_id"
                                // and 5, 1 gives "out_trade_id" and 3, and 4 gives
                                // "google_order_id" and 2. Any other value leaves order null and
                                // the channel 0.
                                if (entry.plugin == 0) {
                                    order = data.getString("paypal_order_id");
                                    payChannel = 5;
                                } else if (entry.plugin == 1) {
                                    order = data.getString("out_trade_id");
                                    payChannel = 3;
                                } else if (entry.plugin == 4) {
                                    order = data.getString("google_order_id");
                                    payChannel = 2;
                                }
                                // Reports a quantity of 1. Its callback is empty, so the profile
                                // refresh below does not wait for it.
                                CommonProxy.getInstance().submitPurchase(entry.productID, 1, order, payChannel, new BaseCallback() {
                                    @Override
                                    public void callback() {

                                    }
                                });

                                // The profile is reloaded with the true flag. The success toast
                                // and finish then run on the UI thread whatever event comes back.
                                UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
                                    @Override
                                    public void callback(Event event) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                Toast.makeText(PaymentActivity.this, R.string.tip_pay_success, Toast.LENGTH_SHORT).show();
                                                finish();
                                            }
                                        });
                                    }
                                });
                            } else
                                Toast.makeText(PaymentActivity.this,info, Toast.LENGTH_SHORT).show();
                            // Runs after every result, success or failure, so later activity
                            // results and onDestroy no longer reach this proxy.
                            if (payProxy != null) {
                                payProxy.destroy();
                                payProxy = null;
                            }
                        }
                    });
                }
            }
        });

        // Debuggable builds always show the Google button and leave the other two as laid out.
        // Otherwise, Google is shown alone when plugin 4 is installed, and PayPal and WeChat
        // replace it when it is not.
        if (SystemUtil.isDebuggable(this)) {
            googleBtn.setVisibility(View.VISIBLE);
        } else if (!(new PayProxy()).beInstalled(4, this)) {
            googleBtn.setVisibility(View.GONE);
            paypalBtn.setVisibility(View.VISIBLE);
            wechatBtn.setVisibility(View.VISIBLE);
        } else {
            googleBtn.setVisibility(View.VISIBLE);
            paypalBtn.setVisibility(View.GONE);
            wechatBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Loads "<icon>.png" from assets into all three point images; when no bitmap is returned, the
     * images keep what they had.
     */
    private void setIcon(String icon) {
        Bitmap bmp = ImageUtil.loadAssetsImage(this, icon + ".png");
        if (bmp != null) {
            points1.setImageBitmap(bmp);
            points2.setImageBitmap(bmp);
            points3.setImageBitmap(bmp);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button finishes the activity, but the item is still passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // Keeps exactly one channel selected. Any view other than the WeChat and Google buttons
        // falls to the else branch, which selects PayPal.
        if (view.getId() == R.id.wechat_pay_btn) {
            wechatBtn.setSelected(true);
            paypalBtn.setSelected(false);
            googleBtn.setSelected(false);
        }else if (view.getId() == R.id.google_pay_btn) {
            googleBtn.setSelected(true);
            paypalBtn.setSelected(false);
            wechatBtn.setSelected(false);
        } else {
            wechatBtn.setSelected(false);
            paypalBtn.setSelected(true);
            googleBtn.setSelected(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded only while a payment proxy exists, that is, between a pay tap and
        // its callback.
        if (payProxy != null)
            payProxy.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Use this overload to pick the event whose transfer info drives the balance text and icon.
     */
    public static void goPay(Context context, Long eventId) {
        Intent intent = new Intent(context, PaymentActivity.class);
        intent.putExtra("eventId", eventId);
        context.startActivity(intent);
    }

    public static void goPay(Context context) {
        context.startActivity(new Intent(context, PaymentActivity.class));
    }

    @Override
    public void onDestroy(){
        // Releases a proxy that is still pending when the activity closes before its payment
        // callback.
        if (payProxy != null) {
            payProxy.destroy();
        }
        super.onDestroy();
    }

    /**
     * Builds a BillingClient with an empty purchase listener and connects it. Once setup returns
     * 0, it queries three in-app SKUs and shows their prices and descriptions on the tier widgets.
     */
    public void loadGoogleMerchades(){
        BillingClient mBillingClient = BillingClient.newBuilder(this).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {

            }
        }).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                CLog.i(TAG, "connect result: " + responseCode + " ");
                if (responseCode == 0){
                    List<String> skuList = new ArrayList<>();
                    Collections.addAll(skuList, "point_1000", "point_2000", "point_6000");
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    mBillingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(int responseCode,
                                                                 List<SkuDetails> skuDetailsList) {
                                    // Process the result.
                                    if (responseCode == 0){
                                        CLog.i(TAG, "query result: " + responseCode + " ");
                                        // Prices are written by list position, so the returned
                                        // order, not the SKU id, decides which tier shows which
                                        // price.
                                        for(int i=0;i<skuDetailsList.size();i++){
                                            CLog.i(TAG, skuDetailsList.get(i).toString() + "=====" + skuDetailsList.get(i).getSku());
                                            payBtns[i].setText(skuDetailsList.get(i).getPrice());
                                            pointTexts[i].setText(skuDetailsList.get(i).getDescription());
                                        }
                                    }
                                }
                            });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }
}
