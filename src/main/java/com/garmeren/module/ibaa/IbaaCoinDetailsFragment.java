/*
 * Shows a coin's detail page: price and supply figures taken from an event, and a price chart
 * whose time range is picked with radio buttons. onCreateView finds the views, then getData asks
 * EventProxy for the event and for the chart data. The event reply fills the price, supply
 * figures, ads and action bar. The command reply parses each chat's JSON Message into a FormBean
 * and sorts its price points into one list per range by SubType. The radio listener and both
 * command replies feed setData, which draws a list on the KView with its change figures, and the
 * refresh view set up in upDataUI calls updateChart, which reloads the same lists.
 */
package com.garmeren.module.ibaa;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.fragments.helper.EventActionBarHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.view.AdsBanner;
import com.google.gson.Gson;
import com.tophold.trade.view.kview.KView;
import com.tophold.trade.view.kview.KViewListener;
import com.tophold.trade.view.kview.Quotes;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * ibaa币行详情
 */

public class IbaaCoinDetailsFragment extends Fragment {
    private static final String TAG = "IbaaCoinDetailsFragment";
    private Activity mActivity;
    /**
     * Id of the event whose data is requested. newInstance sets it, and onCreate restores it from
     * the arguments.
     */
    private Long mEventID;
    private TextView text_price, text_rate, text_wave, text_volume_value, text_market_cap_value,
            text_totalsupply_value, text_circulatingSupply_value, text_maxSupply_value,text_wave_time,
            textLastUpdate,text_updata;
    private Chat mChat;
    private EventActionBarHelper actionBarHelper;
    private AdsBanner adsBanner;
    ScrollView scrollView;
    /**
     * Scratch list reused for each chat while a reply is parsed. It is cleared, filled from that
     * chat's points, then copied into the list for the chat's SubType. It is allocated in
     * initView, so the replies need initView to have run.
     */
    List<Quotes> mQuotesList;
    private KView kView;
    private RadioButton radioButton_one;
    private RadioGroup radioGroup;
    private List<Chat> chatList = new ArrayList<>();
    /**
     * Price series for each chart range. Each is filled from the replies by SubType and emptied
     * before every parse.
     */
    private List<Quotes> mQuotesList_Q = new ArrayList<Quotes>();
    private List<Quotes> mQuotesList_D = new ArrayList<Quotes>();
    private List<Quotes> mQuotesList_W = new ArrayList<Quotes>();
    private List<Quotes> mQuotesList_M = new ArrayList<Quotes>();
    private List<Quotes> mQuotesList_Y = new ArrayList<Quotes>();
    /**
     * Figures from the last chat with SubType 0. It is not reset between replies, so a reply
     * without such a chat redraws the previous volume and market cap.
     */
    private FormBean formBean;
    /**
     * SubType values that send a chat's points to a range list. SUBTYPE_O marks the chat holding
     * volume and market cap instead of a series.
     */
    private static int SUBTYPE_D = 1;
    private static int SUBTYPE_W = 2;
    private static int SUBTYPE_M = 3;
    private static int SUBTYPE_Q = 4;
    private static int SUBTYPE_Y = 5;
    private static int SUBTYPE_O =0;
    /**
     * Price change across the series last drawn: the last point's open minus the first point's
     * open.
     */
    private double wave = 0.0f;
    View currentView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is kept. onCreateView sets the field again from getActivity.
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    // Lifecycle
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        currentView = inflater.inflate(R.layout.fragment_ibaacoin_details, container, false);
        mActivity = getActivity();
        // initView must come before getData, because the replies write into views and into
        // mQuotesList, which initView creates.
        initView(currentView);
        getData();
        return currentView;
    }

    public void initView(View view) {
        mQuotesList = new ArrayList<Quotes>();
        scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
        textLastUpdate = (TextView) view.findViewById(R.id.text_last_updatatime);
        text_updata = (TextView) view.findViewById(R.id.text_updata);
        text_price = (TextView) view.findViewById(R.id.text_price);
        text_rate = (TextView) view.findViewById(R.id.text_rate);
        text_wave = (TextView) view.findViewById(R.id.text_wave);
        text_wave_time=(TextView)view.findViewById(R.id.text_wave_time);
        text_volume_value = (TextView) view.findViewById(R.id.text_volume_value);
        text_market_cap_value = (TextView) view.findViewById(R.id.text_market_cap_value);
        text_totalsupply_value = (TextView) view.findViewById(R.id.text_totalsupply_value);
        text_circulatingSupply_value = (TextView) view.findViewById(R.id.text_circulatingSupply_value);
        text_maxSupply_value = (TextView) view.findViewById(R.id.text_maxSupply_value);
        kView = (KView) view.findViewById(R.id.akv_kv_kview);
        kView.setShowMinor(false);

        radioGroup = (RadioGroup) view.findViewById(R.id.radio_coin);
        radioButton_one = (RadioButton) view.findViewById(R.id.radio_coin_day);
        // The day button is checked before the listener is set, so no change callback fires here.
        // The day series first appears through getData's reply.
        radioButton_one.setChecked(true);
        // Each range button shows its own list and label. A list that is still empty leaves the
        // chart and change figures as they were, because setData returns early.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i == R.id.radio_coin_quarter) {
                    text_wave_time.setText(getString(R.string.change_in_quarter));
                    setData(mQuotesList_Q);
                } else if (i == R.id.radio_coin_day) {
                    text_wave_time.setText(getString(R.string.change_in_day));
                    setData(mQuotesList_D);
                } else if (i == R.id.radio_coin_week) {
                    setData(mQuotesList_W);
                    text_wave_time.setText(getString(R.string.change_in_week));
                } else if (i == R.id.radio_coin_month) {
                    setData(mQuotesList_M);
                    text_wave_time.setText(getString(R.string.change_in_month));
                } else if (i == R.id.radio_coin_year) {
                    setData(mQuotesList_Y);
                    text_wave_time.setText(getString(R.string.change_in_year));
                }
            }
        });
        adsBanner = (AdsBanner) view.findViewById(R.id.ads_banner);
    }

    public void getData() {
        // Both replies land off the UI thread, so every view update goes through runOnUiThread and
        // is skipped when no Activity is attached; the event's, which reads resources, is also
        // skipped once the user has left the page.
        EventProxy.getInstance().getEvent(this.mEventID, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret == 1) {
                    if (mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded())
                                    upDataUI(event);
                            }
                        });
                    }
                }
            }
        });

        // The reply to the ":" command carries the chart series and the market figures as chats.
        // ret and chats come from the CommandCallback.
        EventProxy.getInstance().command(this.mEventID, ":", null, null, new CommandCallback() {
            @Override
            public void callback() {
                if (ret == 1) {
                    // An empty reply, or one that arrives with no Activity attached, changes
                    // nothing, and any series already parsed is kept.
                    if (chats.size() > 0) {
                        if (mActivity != null) {
                            // chatList and the per-range lists are emptied first, as updateChart
                            // does, so the reply to a view made again replaces the series shown.
                            chatList.clear();
                            mQuotesList_Q.clear();
                            mQuotesList_D.clear();
                            mQuotesList_W.clear();
                            mQuotesList_M.clear();
                            mQuotesList_Y.clear();
                            chatList.addAll(chats);
                            Gson gson = new Gson();
                            for (int i = 0; i < chatList.size(); i++) {
                                // Each Message is JSON for a FormBean. Its price_usd entries are
                                // pairs whose first value becomes the quote's time and whose
                                // second becomes its price. A chat with no price_usd adds no
                                // points.
                                FormBean chatBean = gson.fromJson(chatList.get(i).Message, FormBean.class);
                                mQuotesList.clear();
                                if (chatBean.getPrice_usd() != null) {
                                    for (int j = 0; j < chatBean.getPrice_usd().size(); j++) {
                                        double[] ss = chatBean.getPrice_usd().get(j);
                                        // The time value is truncated to a long. For example,
                                        // 1.5E12 becomes 1500000000000.
                                        long date = new Double(ss[0]).longValue();
                                        double d = ss[1];
                                        // Each point has only one price, so open, high, low and
                                        // close are all set to it.
                                        mQuotesList.add(new Quotes(d, d, d, d, date));
                                    }
                                }
                                // A range list collects every chat with that SubType. Two day
                                // chats of three points each give six day points. SubTypes outside
                                // 0 to 5 are ignored.
                                if(chatList.get(i).SubType==SUBTYPE_Q){
                                    mQuotesList_Q.addAll(mQuotesList);
                                }else if(chatList.get(i).SubType==SUBTYPE_D){
                                    mQuotesList_D.addAll(mQuotesList);
                                }else if(chatList.get(i).SubType==SUBTYPE_W){
                                    mQuotesList_W.addAll(mQuotesList);
                                }else if(chatList.get(i).SubType==SUBTYPE_M){
                                    mQuotesList_M.addAll(mQuotesList);
                                }else if(chatList.get(i).SubType==SUBTYPE_Y){
                                    mQuotesList_Y.addAll(mQuotesList);
                                }else if (chatList.get(i).SubType==SUBTYPE_O){
                                    formBean=chatBean;
                                }
                            }
                            // Drawing runs on the UI thread. The day series is drawn whichever
                            // range button is checked, and the volume and market cap refresh from
                            // formBean.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setData(mQuotesList_D);
                                    upvolumeAndarket(formBean);

                                }
                            });

                        }
                    }
                }
            }
        });
    }


    /**
     * Draws the given list and shows its change from the first point to the last. For example,
     * opens of 100 then 103 give a wave of 3.0 in green and a rate of 3.0%. Opens of 100 then 97
     * give -3.0 in red and -3.0%.
     */
    private void setData(List<Quotes> quotesList) {
        // nothing to show until the chart data has arrived
        if (quotesList.isEmpty()) {
            return;
        }
        // Only opens are compared. Open equals close in these series, so this is the price change
        // over the range.
        wave = quotesList.get(quotesList.size()-1).o-quotesList.get(0).o;
        // A change of exactly zero is shown in green.
        if (wave >= 0) {
            text_rate.setTextColor(Color.GREEN);
        } else {
            text_rate.setTextColor(Color.RED);
        }
            text_wave.setText(String.valueOf(getTwoDecimal(wave)));
            // The rate is the change as a percentage of the first open, rounded to two places
            // after the division.
            text_rate.setText(String.valueOf(getTwoDecimal((wave/quotesList.get(0).o)*100))+"%");
            // The listener's methods are empty, so requests for more data and long presses are not
            // acted on here.
            kView.setKViewData(quotesList, new KViewListener.MasterTouchListener() {
                @Override
                public void needLoadMore() {

                }

                @Override
                public void onLongTouch(Quotes quotes, Quotes lastQuotes) {

                }

                @Override
                public void onUnLongTouch() {

                }
            });
    }

    /**
     * The event id is also kept in the arguments bundle, so it is restored when the fragment is
     * recreated by the system.
     */
    public static IbaaCoinDetailsFragment newInstance(Long eventID) {
        IbaaCoinDetailsFragment fragment = new IbaaCoinDetailsFragment();
        fragment.mEventID = eventID;
        Bundle args = new Bundle();
        args.putSerializable("mEventID", eventID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so getData uses the id restored here even after the
        // system recreates the fragment.
        Bundle args = getArguments();
        if (args != null) {
            mEventID = (Long) args.getSerializable("mEventID");
        }
    }

    /**
     * Fills the header from the event: ads, the last update time, price and supply figures, then a
     * new action bar helper. Its getResources call needs the fragment to be added, which getData
     * checks before calling.
     */
    public void upDataUI(Event event) {
        // Ads load only when the event's transfer info bottomAds is exactly "1". In every other
        // case the banner is hidden.
        if (event.hasTransferInfo("bottomAds") && "1".equals(event.getTransferInfo("bottomAds"))) {
            adsBanner.loadAds();
            adsBanner.setVisibility(View.VISIBLE);
        } else {
            adsBanner.setVisibility(View.GONE);
        }
        //上次更新时间-->写死的
        textLastUpdate.setText("Updated " + DateUtil.getDateTimeAgo(mActivity, event.ModifyTime) + " ago");
        // The refresh view gets its click handler only once an event has arrived. A click reloads
        // the chart with the "::" command.
        text_updata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateChart("::");
            }
        });
        // CashPoints is divided by 100 to give dollars. For example, 12345 shows as $123.45.
        double d = Double.valueOf(event.CashPoints);
        text_price.setText("$"+String.valueOf(getTwoDecimal(d/100)));
        // Total, circulating and max supply come from VoteNumber, TotalPhoto and TotalChat, with
        // TotalChat cut to an int.
        text_totalsupply_value.setText(String.valueOf(event.VoteNumber));
        text_circulatingSupply_value.setText(String.valueOf(event.TotalPhoto));
        text_maxSupply_value.setText(String.valueOf(event.TotalChat.intValue()));

        // A new helper is made on each call. onResume and onDestroy forward to whichever helper is
        // current, and skip the calls when none has been made yet.
        actionBarHelper = new EventActionBarHelper((FragmentActivity) mActivity, event);
        actionBarHelper.loadView(currentView);
        actionBarHelper.setBackgroundColor(getResources().getColor(R.color.barTint));
        actionBarHelper.configTopPanelUI(false);
        actionBarHelper.setTitle(event.DeviceName);

    }

    /**
     * Volume and market cap are shown in billions, e.g. 2500000000 becomes 2.5B. A reply with no
     * SubType 0 chat gives no figures, and the fields are left as they are.
     */
    public void upvolumeAndarket(FormBean formBean) {
        if (formBean == null) {
            return;
        }
        // Dividing by one billion: a volume of 1234567890 shows as 1.23B.
        double d = formBean.getVolume_24h();
        text_volume_value.setText(String.valueOf(getTwoDecimal(d/1000000000))+"B");
        double f = formBean.getMarket_cap();
        text_market_cap_value.setText((String.valueOf(getTwoDecimal(f/1000000000))+"B"));
    }

    /**
     * Groups the integer part in thousands with the default locale's separator and rounds away the
     * fraction. For example, "1234567.6" gives "1,234,568" in a US locale. Text that is not a
     * number throws NumberFormatException.
     */
    public static String addComma(String str) {
        DecimalFormat decimalFormat = new DecimalFormat(",###");
        Double aDouble = Double.parseDouble(str);
        String format = decimalFormat.format(aDouble);

        return format;
    }

    /**
     * Rounds to two places by formatting and parsing back. US symbols keep a dot as the decimal
     * point, so Double.valueOf can parse the text in any device locale. For example, 3.14159
     * becomes 3.14. Because a double is returned, 2.50 later prints as 2.5.
     */
    private double getTwoDecimal(double num) {
        DecimalFormat dFormat = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
        String formatted = dFormat.format(num);
        return Double.valueOf(formatted);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (actionBarHelper != null)
            actionBarHelper.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        adsBanner.destroy();
        if (actionBarHelper != null)
            actionBarHelper.onDestroy();
    }
    public void updateChart(String str) {
        // Parses a reply the same way as getData's command reply, for the given command string and
        // with an extra true argument passed to command. Afterwards the day series and the figures
        // are drawn again.
        EventProxy.getInstance().command(this.mEventID, str, null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                if (ret == 1) {
                    if (chats.size() > 0) {
                        if (mActivity != null) {
                            // The lists are emptied before parsing, so the new reply replaces the
                            // old series instead of adding to them.
                            chatList.clear();
                            mQuotesList_Q.clear();
                            mQuotesList_D.clear();
                            mQuotesList_W.clear();
                            mQuotesList_M.clear();
                            mQuotesList_Y.clear();
                            chatList.addAll(chats);
                            Gson gson = new Gson();
                            for (int i = 0; i < chatList.size(); i++) {
                                FormBean chatBean = gson.fromJson(chatList.get(i).Message, FormBean.class);
                                mQuotesList.clear();
                                if (chatBean.getPrice_usd() != null) {
                                    for (int j = 0; j < chatBean.getPrice_usd().size(); j++) {
                                        double[] ss = chatBean.getPrice_usd().get(j);
                                        long date = new Double(ss[0]).longValue();
                                        double d = ss[1];
                                        mQuotesList.add(new Quotes(d, d, d, d, date));
                                    }
                                }
                                if(chatList.get(i).SubType==SUBTYPE_Q){
                                    mQuotesList_Q.addAll(mQuotesList);
                                }else if(chatList.get(i).SubType==SUBTYPE_D){
                                    mQuotesList_D.addAll(mQuotesList);
                                }else if(chatList.get(i).SubType==SUBTYPE_W){
                                    mQuotesList_W.addAll(mQuotesList);
                                }else if(chatList.get(i).SubType==SUBTYPE_M){
                                    mQuotesList_M.addAll(mQuotesList);
                                }else if(chatList.get(i).SubType==SUBTYPE_Y){
                                    mQuotesList_Y.addAll(mQuotesList);
                                }else if (chatList.get(i).SubType==SUBTYPE_O){
                                    formBean=chatBean;
                                }
                            }
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setData(mQuotesList_D);
                                    upvolumeAndarket(formBean);

                                }
                            });

                        }
                    }
                }
            }
        });
    }


}
