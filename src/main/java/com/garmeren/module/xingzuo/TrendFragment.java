/*
 * Shows a zodiac sign picker where the user picks a birth month and day or swipes a cover-flow
 * list of signs, and keeps the shown sign image and caption in step with either input. On view
 * creation it sets both pickers to today's date and calls refresh. refresh loads the claim event,
 * reads the stored chain key and fetches the user's sign records into chatList. setPrediet then
 * labels the action button calculate when the chosen sign has a record and redeem otherwise.
 * calculated reads that label to either open the calculation screen or run the points check, the
 * paid comment and redeem, which claims the sign on chain and reloads the records.
 */
package com.garmeren.module.xingzuo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.fragments.helper.EventActionBarHelper;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.StringUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.xingzuo.adapter.Adapter;
import com.garmeren.module.xingzuo.listener.LoopScrollListener;
import com.garmeren.module.xingzuo.view.CoverFlowLayoutManger;
import com.garmeren.module.xingzuo.view.LoopView;
import com.garmeren.module.xingzuo.view.RecyclerCoverFlow;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 时序预测
 */

public class TrendFragment extends Fragment {
    /**
     * Root view inflated in onCreateView; onConfigurationChanged looks up the content layout
     * inside it.
     */
    private View footView;
    private Event mEvent;
    private EventActionBarHelper actionBarHelper;
    /**
     * Month labels for monthView, filled with twelve entries by initDataPicker; dayList is rebuilt
     * on every month change.
     */
    private List<String> monthList = new ArrayList<>();
    private List<String> dayList  = new ArrayList<>();
    /**
     * 0-based month index (0 is January), shared by both picker listeners, initDayPickerView and
     * calculated, and passed on as monthPos + 1.
     */
    private int monthPos = 0;
    /**
     * 0-based day index: the day number is dayPos + 1, so dayPos 20 means the 21st.
     */
    private int dayPos = 0;
    private LoopView monthView;
    private LoopView dayView;
    private RoundedImageView imageConstellation;
    private FontTextView textConstellation;
    Activity mActivity;
    /**
     * Sign index from the cover flow, always position % 12 and so 0 to 11. It stays 0 until the
     * cover flow reports a selection, even while refresh or the pickers show another sign.
     */
    int symbol;
    /**
     * True when the locale language is "zh"; it selects numbered labels with Chinese month and day
     * suffixes.
     */
    private boolean isChainese;
    private String mOfY,dOfM;
    /**
     * Smallest Radius seen in chatList, starting at 100. setPrediet only ever lowers it, and
     * calculated passes it truncated to int.
     */
    private double radius = 100;
    /**
     * Sign records gathered by refresh. Each call appends, so a later refresh can add entries that
     * are already present.
     */
    List<Chat> chatList = new ArrayList<>();

    private RecyclerCoverFlow recyclerCoverFlow;
    /**
     * year, monthOfYear1 and dayOfMonth1 hold today's date from view creation, with the month
     * 0-based; m and d are written by the date dialog.
     */
    private int year,m, d, monthOfYear1, dayOfMonth1;
    private DatePickerDialog dateDialog;
    /**
     * Date text from the date dialog, null until the user confirms a date; calculated forwards it
     * unchanged.
     */
    private String dataText;
    FontTextView calculatedBtn;
    ProgressDialog progress;

    /**
     * The arguments bundle stays empty and the event is kept only in mEvent, so an instance built
     * by the framework's no-argument constructor has mEvent null and skips the action bar setup.
     */
    public static TrendFragment newInstance(Event event) {
        Bundle args = new Bundle();
        TrendFragment fragment = new TrendFragment();
        fragment.setArguments(args);
        fragment.mEvent = event;
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mActivity is kept for the network callbacks, which post their view updates through
        // runOnUiThread.
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, final ViewGroup viewGroup, Bundle bundle) {
        footView = layoutInflater.inflate(R.layout.fragment_trend, viewGroup, false);
        mActivity = getActivity();
        Locale locale = mActivity.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if ("zh".equals(language)) {
            isChainese=true;
        } else {
            isChainese=false;
        }

        recyclerCoverFlow = footView.findViewById(R.id.list);
        this.calculatedBtn = footView.findViewById(R.id.calculate_btn);
        this.monthView = footView.findViewById(R.id.month_loop_view);
        this.dayView = footView.findViewById(R.id.day_loop_view);
        this.imageConstellation = footView.findViewById(R.id.image_constellation);
        this.textConstellation = footView.findViewById(R.id.text_constellation);

        // The action bar helper is created only when an event was supplied, and onDestroy checks
        // for that.
        if (mEvent != null){
            actionBarHelper = new EventActionBarHelper((FragmentActivity) mActivity,mEvent);
            actionBarHelper.loadView(footView);
            actionBarHelper.setTitle(mEvent.DeviceName);
            actionBarHelper.setBackgroundColor(mActivity.getResources().getColor(R.color.barTint));
        }


        // Today's date sets the pickers' initial positions and the date dialog's initial date.
        Calendar cal=Calendar.getInstance();
        year = cal.get(Calendar.YEAR);
        monthOfYear1 = cal.get(Calendar.MONTH);
        dayOfMonth1 = cal.get(Calendar.DAY_OF_MONTH);

        this.calculatedBtn.setOnClickListener(v -> calculated());

        monthView.setLoopListener(new LoopScrollListener() {
            @Override
            public void onItemSelect(int item) {
                monthPos = item;
                // The day list is rebuilt first, so dayPos is clamped to the new month before the
                // sign is computed.
                initDayPickerView();
                // For example, monthPos 2 and dayPos 20 ask for the sign of month 3 with day
                // string "21".
                int constellation=DateUtil.getConstellationPosition(monthPos+1, StringUtil.format2LenStr(dayPos+1));
                CLog.e("====月======",(monthPos+1)+"=="+(dayPos+1)+"====="+constellation);
                setConstellationData(constellation);

            }
        });
        dayView.setLoopListener(new LoopScrollListener() {
            @Override
            public void onItemSelect(int item) {
                dayPos = item;
                int constellation=DateUtil.getConstellationPosition(monthPos+1, StringUtil.format2LenStr(dayPos+1));
                CLog.e("====日======",(monthPos+1)+"=="+(dayPos+1)+"====="+constellation);
                setConstellationData(constellation);

            }
        });

        // Today's date gives the initial positions, so the 5th gives dayPos 4. dayOfMonth1 equals
        // dayPos + 1 here, so the first sign shown matches the pickers.
        monthPos = monthOfYear1;
        dayPos = dayOfMonth1-1;
        setConstellationData(DateUtil.getConstellationPosition(monthPos+1, StringUtil.format2LenStr(dayOfMonth1)));
        // initDataPicker must run after monthPos and dayPos are set, because it uses them as the
        // initial picker positions.
        initDataPicker();

        recyclerCoverFlow.setGreyItem(true);
        recyclerCoverFlow.setAlphaItem(true);
        recyclerCoverFlow.setAdapter(new Adapter(mActivity));
        recyclerCoverFlow.setOnItemSelectedListener(new CoverFlowLayoutManger.OnSelected() {
            @Override
            public void onItemSelected(int position) {
                CLog.e("=============","============="+position);
                // Cover-flow positions can exceed 11, and the remainder maps them onto the twelve
                // signs, so position 25 gives sign 1.
                symbol = position%12;
                setConstellationData(symbol);
                setPrediet(symbol);

            }
        });

        // Key 1 lets the first loaded record choose the displayed sign.
        refresh(1);

        return footView;
    }


    /**
     * Loads the claim event, reads the stored private key and asks ChainUtil.getMeZodic for the
     * user's sign records. On success the records are appended to chatList. With key 1 the first
     * record's sign is shown and the button relabelled; any other key leaves the display alone. On
     * failure or an empty result, the display and button fall back to sign 0 whatever the key.
     */
    final void refresh(int key){
        EventProxy.getInstance().getEvent(AppConfiguration.get().freeClaimId, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                super.callback(event);
                // If the event request fails, nothing is loaded and neither the display nor the
                // button changes.
                if (ret == 1 && event != null) {
                    mActivity.runOnUiThread(() -> {
                        // An absent stored key yields an empty string, which is still passed to
                        // the chain call.
                        String privateKey = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");

                        ChainUtil.getMeZodic(event.getTransferInfo("onChain"), AppConfiguration.get().EOS_ACCOUNT_NAME, null, privateKey, true, null, 100, 102, new ChainListCallback() {
                            @Override
                            public void callback(boolean success, List<Chat> chatList1)
                            {
                                if (success&&chatList1!=null&& chatList1.size()>0){
                                    chatList.addAll(chatList1);
                                    if (key==1){
                                        // SubType is offset by 25 from the constellation index
                                        setConstellationData(chatList1.get(0).SubType-25);
                                        setPrediet(chatList1.get(0).SubType-25);
                                    }

                                }else {
                                    setConstellationData(0);
                                    setPrediet(0);

                                }

                            }
                        });
                    });
                }
            }
        });
    }
   /**
    * Sets the button label for sign index symbol: calculate when any record has SubType - 25 equal
    * to symbol, redeem otherwise, so a record with SubType 27 unlocks sign 2. The button stays
    * clickable in every case, because calculated picks its action from the label. The first loop
    * lowers radius to the smallest record Radius before labelling.
    */
   final void setPrediet(int symbol){
        if (chatList.size()>0){
            for (int i=0; i< chatList.size(); i++){
                if (chatList.get(i).Radius<radius){
                    radius = chatList.get(i).Radius;
                }
            }
            // The else branch writes redeem for each non-matching record, but break ends the loop
            // at the first match, so calculate is kept.
            for (int i=0; i<chatList.size();i++){
                if (symbol==chatList.get(i).SubType-25){
                    calculatedBtn.setText(R.string.calculate);
                    calculatedBtn.setClickable(true);
                    break;
                }else {
                    calculatedBtn.setText(R.string.redeem);
                    calculatedBtn.setClickable(true);

                }
            }

        }else {
            calculatedBtn.setText(R.string.redeem);
            calculatedBtn.setClickable(true);

        }

    }

    /**
     * symbol must be a valid index into the three StringUtil sign arrays. The method scrolls the
     * cover flow to that position and shows the sign image plus the localized name, with the
     * second array's text in parentheses on a new line.
     */
    public void setConstellationData(int symbol) {

        this.recyclerCoverFlow.smoothScrollToPosition(symbol);

        this.imageConstellation.setImageResource(StringUtil.contellationArr3[symbol]);

        this.textConstellation.setText(getString(StringUtil.constellatesArrl[symbol])
                + "\n(" +StringUtil. contellationArr2[symbol] + ")");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (actionBarHelper != null) {
            actionBarHelper.onDestroy();
        }
    }

    /**
     * 初始化月日选择
     */
    private void initDataPicker() {
        // Builds the twelve labels: in Chinese, March becomes "03" plus the month suffix;
        // otherwise it is monthString[2].
        for (int i = 0; i < 12; i++) {
            if (isChainese) {
                this.monthList.add(StringUtil.format2LenStr(i + 1) + this.getString(R.string.month));
            } else {
                this.monthList.add(StringUtil.monthString[i]);
            }
        }
        // The cast relies on monthList being an ArrayList, which its initializer provides.
        monthView.setDataList((ArrayList<String>) this.monthList);
        monthView.setInitPosition(monthPos);
        initDayPickerView();
    }
    /**
     * 初始化日
     */
    private void initDayPickerView() {
        // The calendar keeps the current year, so February gets 28 or 29 days as it has this year.
        Calendar calendar = Calendar.getInstance();
        dayList=new ArrayList<>();
        calendar.set(Calendar.MONTH, monthPos);
        // For example, monthPos 3 (April) gives 30 labels, "01" through "30".
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int i = 0; i < days; i++) {
            String dayStr = StringUtil.format2LenStr(i + 1);
            if (isChainese) {
                dayStr += getString(R.string.m_day);
            }
            dayList.add(dayStr);
        }
        dayView.setDataList((ArrayList<String>) this.dayList);
        // dayPos is kept across month changes and is clamped to the new day count.
        dayPos = Math.min(dayPos, days - 1);
        dayView.setInitPosition(dayPos);
    }


    /**
     * The branch is chosen by comparing the button text with the calculate string, so setPrediet
     * and redeem steer this method only through the label.
     */
    private void calculated() {
        if (mActivity.getString(R.string.calculate).equals(calculatedBtn.getText().toString())) {
            // Passes the 1-based month, dayPos unchanged, the 1-based sign number from the cover
            // flow, the fixed value 2 and radius truncated to int.
            ContainerActivity.goCalculate(mActivity, mEvent.ID, dataText, monthPos + 1, dayPos, symbol + 1, 2, (int) radius);
        } else {
            // Otherwise the profile is fetched so the points balance can be checked before
            // redeeming is offered.
            UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
                @Override
                public void callback(Event event) {
                    super.callback(event);
                    if (ret == 1 && event != null) {
                        mActivity.runOnUiThread(() -> {

                            // 50 points are required, and the same figure is sent as referenceid
                            // in the comment below.
                            if ( event.Points>= 50){

                                new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                                        .setTitle(R.string.what_see_more_horoscope)
                                        .setPositiveButton(R.string.sure, (dialog, which) -> {
                                            List<NameValue> nvs = NameValue.list();
                                            nvs.add(new NameValue("referenceid", "50"));

                                            // The comment is sent first. Only when its result code
                                            // is 1 does redeem claim the sign, with the 1-based
                                            // sign number symbol + 1; any other code shows the
                                            // failure snackbar.
                                            CommentProxy.getInstance().sendComment(AppConfiguration.get().freeClaimId, null, 101, 81, nvs, new CommentCallback() {
                                                @Override
                                                public void callback(Comment comment) {
                                                    if (ret == 1) {
                                                        mActivity.runOnUiThread(() -> redeem(symbol+1));
                                                    }else {
                                                        Snackbar.make(calculatedBtn, R.string.redeem_unsuccessful, Snackbar.LENGTH_SHORT).show();

                                                    }
                                                }
                                            });

                                        })
                                        .setNegativeButton(mActivity.getString(R.string.cancel), (dialog, which) -> {
                                            dialog.dismiss();
                                        }).show();
                            }else {

                                new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                                        .setTitle(R.string.insufficent_point)
                                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                                            dialog.dismiss();
                                        })
                                        .setNegativeButton(mActivity.getString(R.string.refill), (dialog, which) -> {
                                            // The refill button only shows a snackbar and closes
                                            // the dialog.
                                            Snackbar.make(calculatedBtn,"去充值", Snackbar.LENGTH_SHORT).show();

                                            dialog.dismiss();
                                        }).show();
                            }

                        });
                    }
                }
            });

        }
    }
    /**
     * Claims sign SubType on chain with the stored private key once the claim event has loaded. A
     * non-cancelable progress dialog blocks input while ChainUtil.claimConstellation runs, and
     * both outcomes dismiss it. On success, refresh(2) appends the new records without moving the
     * display, and the button is set to calculate straight away instead of waiting for the reload.
     */
    final void redeem(int SubType){
        String privateKey = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        EventProxy.getInstance().getEvent(AppConfiguration.get().freeClaimId, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                super.callback(event);
                if (ret == 1 && event != null) {
                    mActivity.runOnUiThread(() -> {
                        progress = new ProgressDialog(mActivity);
                        progress.setCancelable(false);
                        progress.show();
                        ChainUtil.claimConstellation(AppConfiguration.get().EOS_ACCOUNT_NAME, event.getTransferInfo("onChain"), privateKey, SubType, true, new StateCallback() {
                            @Override
                            public void callback(boolean success) {
                                // The result is applied only while an activity is held, and it is
                                // posted to the UI thread before any view is touched.
                                if (mActivity!=null) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (success) {
                                                refresh(2);
                                                calculatedBtn.setText(R.string.calculate);
                                                calculatedBtn.setClickable(true);
                                                progress.dismiss();
                                                Snackbar.make(calculatedBtn,R.string.redeem_success, Snackbar.LENGTH_SHORT).show();

                                            } else {
                                                progress.dismiss();
                                                Snackbar.make(calculatedBtn,R.string.redeem_unsuccessful, Snackbar.LENGTH_SHORT).show();

                                            }
                                        }
                                    });

                                }

                            }
                        });
                    });
                }
            }
        });
    }
    /**
     * Opens a date dialog set to today's date. Confirming stores the date in dataText as unpadded
     * year-month-day text with a 1-based month, so monthOfYear 2 and day 7 give year-3-7, and also
     * stores the month and day in m and d.
     */
    public void showDatePickerDialog() {

        dateDialog = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                dataText = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                m=monthOfYear;
                d=dayOfMonth;

            }
        }, year, monthOfYear1, dayOfMonth1);

        dateDialog.show();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Switches the content layout to side by side in landscape and to stacked in any other
        // orientation.
        LinearLayout mContentLayout = (LinearLayout) footView.findViewById(R.id.content_layout);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mContentLayout.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            mContentLayout.setOrientation(LinearLayout.VERTICAL);
        }
    }
}
