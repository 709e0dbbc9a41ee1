/*
 * Lets the user pick a free item and then claims it, with the screen chosen by AppConfiguration's
 * freeClaimType. onCreateView inflates one of several layouts and wires the month and day wheels
 * and the claim button. onViewCreated then shows the 12-tile grid (types below 16), the date
 * picker (type 100) or the animated view (other types), and finishes the activity when the type is
 * null. The claim button leads to createWallet, which shows a progress dialog, loads the account
 * profile, may add a czAddress to its transfer info, and then calls claim. claim either signs a
 * constellation claim on chain with a stored key (type 100) or posts a comment carrying the chosen
 * photo id; on success it finishes a ContainerActivity with RESULT_OK or otherwise posts a
 * GoHomeEvent.
 */
package com.garmeren.module.zodiac;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.ethereum.EthUtil;
import com.garmeren.android.events.GoHomeEvent;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.StringUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.xingzuo.listener.LoopScrollListener;
import com.garmeren.module.xingzuo.view.LoopView;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The claim flow is driven by the click on claimBtn; the grid selection and the date wheels only
 * feed the value that claim sends.
 */
public class ClaimZodiacFragment extends Fragment {
    private static final String TAG = "ClaimZodiacFragment";

    RecyclerView listView;
    private ZodiacAdapter listAdapter;
    /**
     * Zero-based index into StringUtil's constellation arrays, set when the "next" button is
     * tapped; claim sends symbol + 1.
     */
    int symbol;

    private ImageView giftView;
    private TextView claimTipView;
    private AnimZodiacBgView randomView;

    /**
     * Grid column count, 4 in landscape and 3 otherwise; tileWidth is the screen width split by it
     * and becomes each tile's height.
     */
    private int col;
    private int tileWidth;

    private View contentView;
    private FontTextView claimBtn;
    ProgressDialog progress;

    private RelativeLayout horoscopeLayout;
    private LinearLayout dateLayout;
    private LoopView monthView;
    private LoopView dayView;
    /**
     * Wheel labels; monthPos and dayPos hold the zero-based positions last reported by the wheel
     * listeners.
     */
    private List<String> monthList = new ArrayList<>();
    private List<String> dayList = new ArrayList<>();
    private int monthPos = 0;
    private int dayPos = 0;
    private int year;
    private int month;
    private int day;
    private RoundedImageView horoscopeImage;
    private FontTextView horoscopeText;
    private DatePickerDialog dateDialog;
    private boolean isChainese;

    private String dataText;

    /**
     * Today's zero-based month and one-based day, read in onViewCreated for type 100 and used as
     * the wheels' start positions.
     */
    private int monthOfYear1;
    private int dayOfMonth1;

    Activity mActivity;
    private int monthOfYear;
    private int dayOfMonth;

    public ClaimZodiacFragment() {
        // Required empty public constructor
    }

    /**
     * Arguments are an empty Bundle; everything the fragment needs comes from AppConfiguration.
     */
    public static ClaimZodiacFragment newInstance() {
        ClaimZodiacFragment fragment = new ClaimZodiacFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mActivity is set here and set again from getActivity() in onCreate, so it is non-null
        // once onCreate has run inside an activity.
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        SystemUtil.hideSystemStatusBar(mActivity);
        setHasOptionsMenu(true);

        // Orientation is read once at creation, so col and tileWidth keep their values until the
        // fragment is recreated.
        int screenOrientation = getResources().getConfiguration().orientation;
        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            col = 4;
        } else {
            col = 3;
        }
        // Integer division; for example, a 1080-pixel-wide portrait screen gives 1080 / 3 = 360
        // pixels per tile.
        tileWidth = SystemUtil.getScreenWidth(mActivity) / col;
        // Only the language code "zh" counts; when it matches, month and day labels get the
        // localized month and m_day suffixes.
        if ("zh".equals(mActivity.getResources().getConfiguration().locale.getLanguage())) {
            isChainese = true;
        } else isChainese = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The inflated layout depends on freeClaimType (16, 23, 24, 100 or any other value), but every
     * branch must provide gift_image_view, claim_tip_view, anim_zodiac_view, claim_button and
     * list_view, because those are looked up for every type.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (AppConfiguration.get().freeClaimType == 16) {
            contentView = inflater.inflate(R.layout.fragment_claim_etherdog, container, false);
        } else if (AppConfiguration.get().freeClaimType == 23) {
            contentView = inflater.inflate(R.layout.fragment_claim_linglongcat, container, false);
        } else if (AppConfiguration.get().freeClaimType == 24) {
            contentView = inflater.inflate(R.layout.fragment_claim_elridex, container, false);
        } else if (AppConfiguration.get().freeClaimType == 100) {
            contentView = inflater.inflate(R.layout.fragment_claim_constellation, container, false);
        } else {
            contentView = inflater.inflate(R.layout.fragment_claim_zodiac, container, false);
        }

        if (AppConfiguration.get().freeClaimType == 100) {
            // The date-picker views are looked up only for type 100; for other types these fields
            // stay null.
            horoscopeLayout = contentView.findViewById(R.id.horoscope_layout);
            dateLayout = contentView.findViewById(R.id.date_layout);
            monthView = contentView.findViewById(R.id.month_loop_view);
            dayView = contentView.findViewById(R.id.day_loop_view);
            horoscopeImage = contentView.findViewById(R.id.horoscope_image);
            horoscopeText = contentView.findViewById(R.id.name_textview);

            // A month change rebuilds the day list, because months differ in length; the computed
            // constellation position is only logged here.
            monthView.setLoopListener(new LoopScrollListener() {
                @Override
                public void onItemSelect(int item) {
                    monthPos = item;
                    initDayPickerView();

                    // The wheel positions are zero-based, so one is added to each; for example,
                    // item 1 with dayPos 0 gives month 2, day 1.
                    int monthStr = (item + 1);
                    int dayStr = (dayPos + 1);
                    int pos = DateUtil.getConstellationPosition(monthStr, StringUtil.format2LenStr(dayStr));
                    CLog.e("====月======", monthStr + "==" + dayStr + "=====" + pos);
                }

            });

            // Stores the day position that is used by the month listener's log line; the
            // constellation position computed below is only logged.
            dayView.setLoopListener(new LoopScrollListener() {
                @Override
                public void onItemSelect(int item) {
                    dayPos = item;
                    int monthStr = monthPos + 1;
                    int dayStr = (item + 1);
                    int pos = DateUtil.getConstellationPosition(monthStr, StringUtil.format2LenStr(dayStr));
                    CLog.e("====日======", (monthPos + 1) + "==" + dayStr + "=====" + pos);
                }
            });
        }

        giftView = (ImageView) contentView.findViewById(R.id.gift_image_view);
        claimTipView = (TextView) contentView.findViewById(R.id.claim_tip_view);
        // The app name is appended after a space to the tip text for every type except 100; type
        // 24 first replaces the layout's text with claim_cobe.
        if (AppConfiguration.get().freeClaimType != 100) {
            if (AppConfiguration.get().freeClaimType == 24) {
                claimTipView.setText(R.string.claim_cobe);
            }
            claimTipView.append(" " + getResources().getString(R.string.app_name));
        }

        randomView = (AnimZodiacBgView) contentView.findViewById(R.id.anim_zodiac_view);
        randomView.show(true, true, true);

        claimBtn = (FontTextView) contentView.findViewById(R.id.claim_button);
        claimBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button has two modes, chosen by its current text. While it reads "next", a
                // tap turns it into "claim", hides the date wheels and shows the constellation for
                // the chosen date. For example, wheel items 2 and 20 become
                // getConstellationPosition(3, format2LenStr(21)), and the result indexes both
                // contellationArr3 and constellatesArrl. In any other mode the tap starts
                // createWallet.
                if (mActivity.getString(R.string.next).equals(claimBtn.getText().toString().trim())) {
                    claimBtn.setText(mActivity.getString(R.string.claim));
                    dateLayout.setVisibility(View.GONE);
                    horoscopeImage.setVisibility(View.VISIBLE);
                    horoscopeText.setVisibility(View.VISIBLE);
                    int monthStr = monthView.getSelectedItem();
                    int dayStr = dayView.getSelectedItem();
                    symbol = DateUtil.getConstellationPosition(monthStr + 1, StringUtil.format2LenStr(dayStr + 1));
                    horoscopeImage.setImageResource(StringUtil.contellationArr3[symbol]);
                    horoscopeText.setText(getString(StringUtil.constellatesArrl[symbol]));
                } else {
                    createWallet();
                }
            }
        });
        // The grid uses the col computed in onCreate, so a row of 3 or 4 square tiles fills the
        // screen width.
        listView = contentView.findViewById(R.id.list_view);
        listView.setLayoutManager(new GridLayoutManager(getContext(), col, GridLayoutManager.VERTICAL, false));
        listAdapter = new ZodiacAdapter();
        listView.setAdapter(listAdapter);

        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A null freeClaimType leaves nothing to claim, so the host activity is closed.
        if (AppConfiguration.get().freeClaimType != null) {
            if (AppConfiguration.get().freeClaimType < 16) {
                listView.setVisibility(View.VISIBLE);
                randomView.setVisibility(View.GONE);
            } else if (AppConfiguration.get().freeClaimType == 100) {
                // Today's date seeds the wheels; Calendar.MONTH is zero-based, which matches the
                // month list index directly.
                Calendar calendar = Calendar.getInstance();
                year = calendar.get(Calendar.YEAR);
                monthOfYear1 = calendar.get(Calendar.MONTH);
                dayOfMonth1 = calendar.get(Calendar.DAY_OF_MONTH);

                listView.setVisibility(View.GONE);
                randomView.setVisibility(View.GONE);
                horoscopeLayout.setVisibility(View.VISIBLE);
                dateLayout.setVisibility(View.VISIBLE);
                initDataPicker();
            } else {
                listView.setVisibility(View.GONE);
                randomView.setVisibility(View.VISIBLE);
            }
        } else {
            mActivity.finish();
        }
    }

    private void initDataPicker() {
        // Twelve labels are built: in Chinese, format2LenStr(i + 1) plus the month suffix;
        // otherwise StringUtil.monthString[i].
        for (int i = 0; i < 12; i++) {
            if (isChainese) {
                monthList.add(StringUtil.format2LenStr((i + 1)) + getString(R.string.month));
            } else {
                monthList.add(StringUtil.monthString[i]);
            }
        }

        monthView.setDataList(monthList);
        // initDayPickerView must run after the month list is set, because it fills the day wheel
        // for monthPos.
        monthView.setInitPosition(monthOfYear1);
        initDayPickerView();
    }

    private void initDayPickerView() {
        // The day count comes from getActualMaximum on a current-date Calendar moved to monthPos,
        // so February follows the current year's length.
        Calendar time = Calendar.getInstance();
        // A fresh list is built on each call, rather than clearing the old one, and is handed to
        // the wheel.
        dayList = new ArrayList<>();
        time.set(Calendar.MONTH, monthPos);
        int dayMax = time.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int i = 0; i < dayMax; i++) {
            String day = StringUtil.format2LenStr(i + 1);
            if (isChainese) {
                day += getString(R.string.m_day);
            }
            dayList.add(day);
        }

        dayView.setDataList(dayList);
        // Every rebuild moves the day wheel back to today's day; subtracting 1 turns the one-based
        // day into a list index.
        dayView.setInitPosition(dayOfMonth1 - 1);
    }

    /**
     * Single-choice adapter over 12 fixed tiles; selected is -1 until a tile is tapped and
     * otherwise holds the tile's one-based index.
     */
    public class ZodiacAdapter extends RecyclerView.Adapter<ZodiacHolder> implements SelectAdapter {

        private int selected = -1;

        @Override
        public ZodiacHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The holder is stored as the view's tag, so the shared listener can find which tile
            // was tapped. A tap records its index, rebinds every row to move the highlight, and
            // invalidates the options panel.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.zodiac_claim_item, parent, false);
            ZodiacHolder holder = new ZodiacHolder(view);
            view.setTag(holder);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ZodiacHolder holder = (ZodiacHolder) v.getTag();
                    ZodiacAdapter.this.selected = holder.index;
                    ZodiacAdapter.this.notifyDataSetChanged();
                    mActivity.getWindow().invalidatePanelMenu(0);
                }
            });
            return holder;
        }


        @Override
        public void onBindViewHolder(ZodiacHolder holder, int position) {
            // Positions 0 to 11 become indexes 1 to 12, so selected is compared with one-based
            // values and createWallet later sends that value as the photo id.
            holder.setIndex(position + 1);
            holder.setSelected(selected == holder.index);
        }

        @Override
        public int getItemCount() {
            return 12;
        }

        @Override
        public int getSelected() {
            return selected;
        }
    }

    /**
     * Exposes the current choice to createWallet through listAdapter.
     */
    public interface SelectAdapter {
        public int getSelected();
    }

    public class ZodiacHolder extends RecyclerView.ViewHolder {
        public int index;
        private ImageView imageView;
        private TextView textView;

        public ZodiacHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.item_image_view);
            textView = itemView.findViewById(R.id.item_title_view);
        }

        public void setIndex(int index) {
            // Each tile is as tall as one grid column is wide.
            itemView.getLayoutParams().height = tileWidth;
            this.index = index;
            Bitmap zodiac;
            // The index is written in hex between fixed zero runs; for example, index 11 gives
            // "000b000000".
            zodiac = ImageUtil.composeZodiac(getContext(), this.index, false, "000" + Integer.toHexString(this.index) + "000000", "", true);
            imageView.setImageBitmap(zodiac);
            // The name array is zero-based, so it is read at index - 1.
            textView.setText(getResources().getStringArray(R.array.zodiac_names)[index - 1]);
        }

        public void setSelected(boolean active) {
            if (active) {
                itemView.setBackgroundColor(getResources().getColor(R.color.barTint));
            } else {
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Works out what to claim, shows a blocking progress dialog, and checks the profile before
     * handing off to claim.
     */
    private void createWallet() {
        if (listAdapter == null) {
            return;
        }
        // The AtomicInteger is a holder that the callbacks below can capture while its value is
        // still set after creation.
        AtomicInteger selected = new AtomicInteger(listAdapter.getSelected());
        // Types below 16 need a grid selection; with none, the method returns before any dialog
        // appears. All other types send freeClaimType itself instead of a tile index.
        if (AppConfiguration.get().freeClaimType < 16) {
            if (selected.get() < 0) {
                return;
            }
        } else {
            selected.set(AppConfiguration.get().freeClaimType);
        }

        // The dialog cannot be cancelled by the user; the failure branches below and the success
        // paths in claim dismiss it.
        progress = new ProgressDialog(getContext());
        progress.setCancelable(false);
        progress.show();
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
            @Override
            public void callback(Event event) {
                // The callback's ret of 1 together with a non-null event is treated as a loaded
                // profile.
                if (ret == 1 && event != null) {
                    // A wallet is created only when zodiacApiDomain is set and the profile has no
                    // czAddress yet. Its publicKey is stored under czAddress, the transfer info is
                    // saved through eventApi, and claim then runs on the UI thread whatever that
                    // save returns.
                    if (!TextUtils.isEmpty(AppConfiguration.get().zodiacApiDomain) && !event.hasTransferInfo("czAddress")) {
                        Map map = event.parseTransferInfo();
                        Map wallet = EthUtil.createWallet(AppConfiguration.get().ACCOUNT_ID);
                        map.put("czAddress", wallet.get("publicKey"));
                        List<NameValue> nvs = NameValue.list();
                        nvs.add(new NameValue("transferinfo", event.joinTransferInfo(map)));
                        EventProxy.getInstance().eventApi(event.ID, nvs, new EventCallback() {
                            @Override
                            public void callback(Event model) {
                                mActivity.runOnUiThread(() -> claim(selected.get()));
                            }
                        });
                    } else {
                        // The profile already has an address, or no domain is configured, so
                        // claiming goes ahead without updating the profile.
                        claim(selected.get());
                    }
                } else {
                    // If the profile fails to load, the dialog is dismissed and nothing is
                    // claimed.
                    mActivity.runOnUiThread(() -> progress.dismiss());
                }
            }
        });
    }

    /**
     * type is the grid index or freeClaimType from createWallet; the type-100 branch does not use
     * it and sends symbol + 1 instead.
     */
    private void claim(int type) {
        if (AppConfiguration.get().freeClaimType == 100) {
            // The key store is named by the md5 of "eos_keys_" plus APP, and the private key is
            // read under "_user_pvk" plus the account id, defaulting to "" when absent.
            PersistStorage sp = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
            String pvk = sp.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
            // The claim event's onChain transfer info is passed to ChainUtil.claimConstellation
            // together with the account name, the key and the one-based constellation number.
            EventProxy.getInstance().getEvent(AppConfiguration.get().freeClaimId, true, new EventCallback() {
                @Override
                public void callback(Event event) {
                    super.callback(event);
                    if (ret == 1 && event != null) {
                        mActivity.runOnUiThread(() -> ChainUtil.claimConstellation(AppConfiguration.get().EOS_ACCOUNT_NAME, event.getTransferInfo("onChain"),
                                pvk, symbol + 1, true, new StateCallback() {
                                    @Override
                                    public void callback(boolean ok) {
                                        // The mActivity checks guard against the fragment losing
                                        // its activity before the chain call returns; a failure
                                        // only dismisses the dialog.
                                        if (ok && mActivity != null) {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progress.dismiss();
                                                    // Inside a ContainerActivity, success shows a
                                                    // snackbar, returns RESULT_OK and finishes; any
                                                    // other host is sent home through GoHomeEvent(0).
                                                    if (mActivity instanceof ContainerActivity) {
                                                        Snackbar.make(listView, R.string.tip_operation_success, Snackbar.LENGTH_SHORT).show();
                                                        Intent data = new Intent();
                                                        mActivity.setResult(Activity.RESULT_OK, data);
                                                        mActivity.finish();
                                                    } else {
                                                        EventBus.getBus().post(new GoHomeEvent(0));
                                                    }
                                                }
                                            });
                                        } else if (mActivity != null) {
                                            mActivity.runOnUiThread(() -> progress.dismiss());
                                        }
                                    }
                                }));
                    } else {
                        mActivity.runOnUiThread(() -> progress.dismiss());
                    }
                }
            });
        } else {
            // The message text depends on type 24. photoid carries the claimed type, and the
            // comment is sent to the freeClaimId event for the current account.
            List<NameValue> nvs = NameValue.list();
            if (AppConfiguration.get().freeClaimType == 24) {
                String message = getString(R.string.new_user) + AppConfiguration.get().ACCOUNT_ID + getString(R.string.claim_new);
                nvs.add(new NameValue("message", message));
            } else {
                nvs.add(new NameValue("message", "Gift new user promotion"));
            }
            nvs.add(new NameValue("photoid", type));
            nvs.add(new NameValue("to", AppConfiguration.get().ACCOUNT_ID));
            CommentProxy.getInstance().sendComment(AppConfiguration.get().freeClaimId, null, 100, 81, nvs,
                    new CommentCallback() {
                        @Override
                        public void callback(Comment model) {
                            // Any ret other than 1 counts as failure; it only dismisses the dialog
                            // and leaves the screen open for another try.
                            if (ret != 1 && mActivity != null) {
                                mActivity.runOnUiThread(() -> progress.dismiss());
                            } else if (mActivity != null) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progress.dismiss();
                                        // Success handling matches the constellation branch:
                                        // finish a ContainerActivity with RESULT_OK, otherwise
                                        // post GoHomeEvent(0).
                                        if (mActivity instanceof ContainerActivity) {
                                            Snackbar.make(listView, R.string.tip_operation_success, Snackbar.LENGTH_SHORT).show();
                                            Intent data = new Intent();
                                            mActivity.setResult(Activity.RESULT_OK, data);
                                            mActivity.finish();
                                        } else {
                                            EventBus.getBus().post(new GoHomeEvent(0));
                                        }
                                    }
                                });
                            }
                        }
                    });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Results are only passed to the superclass; no request codes are handled here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
