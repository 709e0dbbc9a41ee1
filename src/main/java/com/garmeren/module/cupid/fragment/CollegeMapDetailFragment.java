/*
 * Shows a list of events as a swipeable card stack that starts at a chosen position, and lets the
 * user share or like the top card. newInstance stores the list and a 1-based position. onCreate
 * restores the list from the arguments when needed, and onCreateView finds the views, calls
 * initInfo to fill mData and pageData from that position onward, then sets up the action bar
 * helper and the left and right buttons. Emptying the stack by swiping, pull-to-refresh, the
 * filter event from the bus and orientation changes all refill mData and pageData in place and
 * notify the adapter, which holds both lists. A QR code bitmap is built once in initInfo, shown
 * through imageHandler, and saved to a file for sharing on long press.
 */
package com.garmeren.module.cupid.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.FilterCollegeRefresh;
import com.garmeren.android.fragments.helper.EventActionBarHelper;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.module.cupid.activity.FilterHomeDataActivity;
import com.garmeren.module.cupid.adapter.CollegeEventAdapter;
import com.garmeren.module.cupid.view.CardItemAnimator;
import com.garmeren.module.cupid.view.CardItemTouchHelperCallback;
import com.garmeren.module.cupid.view.CardLayoutManager;
import com.garmeren.module.cupid.view.OnSwipeListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;
import com.xys.libzxing.zxing.encoding.EncodingUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CollegeMapDetailFragment extends Fragment {

    private static final String TAG = CollegeMapDetailFragment.class.getSimpleName();
    /**
     * Value passed to FilterHomeDataActivity.goActivty when the filter button is pressed.
     */
    private static final int MAP_COLLEGE_FILTER = 3;
    private RecyclerView listView;
    /**
     * Full event list that every reset and filter in this fragment copies from; the fragment
     * itself only reads it.
     */
    private List<Event> events;
    /**
     * Cards currently in the stack. The adapter and the swipe callback hold this same object, so
     * it is cleared and refilled in place rather than replaced.
     */
    List<Event> mData = new ArrayList<>();
    /**
     * Scratch list for screenChanged, holding the adapter's cards while mData and pageData are
     * emptied; onConfigurationChanged clears it before each use.
     */
    final List<Event> data = new ArrayList<>();
    /**
     * Changed in step with mData on every clear and refill, and passed to the adapter as its
     * second list.
     */
    List<Event> pageData = new ArrayList<>();
    private SwipeRefreshLayout refreshPullDownView;
    private CollegeEventAdapter listAdapter;
    private Activity mActivity;
    /**
     * 1-based position of the first card, read from the arguments; index - 1 is the list offset,
     * so it must lie between 1 and events.size().
     */
    private int index;
    private EventActionBarHelper actionBarHelper;
    private ImageView rightBtn;
    private Bitmap qrCodeBitmap;
    private LinearLayout bottomView;
    private ImageView ivQrCode;
    /**
     * Handler bound to the looper of the thread that creates the fragment; it sets the QR bitmap
     * after initInfo queues an empty message.
     */
    private Handler imageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ivQrCode.setImageBitmap(qrCodeBitmap);
        }
    };
    private int tileWidth;
    private Bundle savedInstanceState;
    private CardItemTouchHelperCallback cardCallback;

    /**
     * The event list is kept in a field and, as Gson JSON, in the arguments bundle, from which
     * onCreate reads it back when the system recreated the fragment. The position counts from 1.
     */
    public static CollegeMapDetailFragment newInstance(List<Event> events, int index) {
        CollegeMapDetailFragment fragment = new CollegeMapDetailFragment();
        // Lets onCreate skip the JSON parse when the fragment comes from newInstance; after the
        // system recreates it this field starts as null.
        fragment.events = events;
        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putString("events", new Gson().toJson(events));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is stored here; onCreate then sets mActivity again from
        // getActivity().
        if (context instanceof Activity){
            this.mActivity = (Activity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        mActivity = getActivity();
        // Paired with unregister in onDestroy; this registration is what delivers
        // FilterCollegeRefresh to whenDataNeedFilter.
        EventBus.getBus().register(this);
        tileWidth = SystemUtil.getScreenWidth(mActivity);
        // The TypeToken gives Gson the generic List<Event> type, so the JSON from newInstance
        // comes back as a list of Event.
        if (events == null)
            events = new Gson().fromJson(getArguments().getString("events"), new TypeToken<List<Event>>() {}.getType());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_college, container, false);

        setHasOptionsMenu(true);
        // With the default of 0, index - 1 would be -1 below, so the caller must supply a position
        // of at least 1.
        index = getArguments().getInt("index", 0);
        listView = (RecyclerView) view.findViewById(R.id.list_view);
        refreshPullDownView = (SwipeRefreshLayout)view.findViewById(R.id.refresh_pull_down_view);
        bottomView = (LinearLayout) view.findViewById(R.id.bottom_view);
        ivQrCode = (ImageView) view.findViewById(R.id.iv_qr_code);
        // Runs after the views are found, because it configures listView, ivQrCode and
        // refreshPullDownView and creates listAdapter, which the button listeners use.
        initInfo(savedInstanceState);
        // The helper starts on the card at the chosen position; onSwiped later moves it to the
        // next event with setmEvent.
        actionBarHelper = new EventActionBarHelper((FragmentActivity) mActivity, events.get(index - 1));
        actionBarHelper.loadView(view);
        actionBarHelper.setBackgroundColor(getResources().getColor(R.color.barTint));
        actionBarHelper.configTopPanelUI(false);

        // Example: index 3 with 10 events gives the third event's title, three spaces and 3/10.
        actionBarHelper.setTitle(events.get(index - 1).getTitle() + "   " + index + "/" + events.size());

        View filterBtn = view.findViewById(R.id.filter_btn);
        // The button is hidden, so its click listener only runs if the visibility is changed
        // elsewhere.
        filterBtn.setVisibility(View.GONE);
        View leftBtn = view.findViewById(R.id.left_btn);
        rightBtn = (ImageView) view.findViewById(R.id.right_btn);

        filterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                FilterHomeDataActivity.goActivty((FragmentActivity) mActivity,MAP_COLLEGE_FILTER);
            }
        });
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // popItem hands the adapter's current card to the callback, and the share request
                // starts only when that card is not null.
                listAdapter.popItem(new CollegeEventAdapter.PopCurrentItemCallBack() {
                    @Override
                    public void popCurrentItem(final Event event) {
                        if (event != null) {
                            ChatProxy.getInstance().newShareItem(1470426L, event.ID, event.getAccountName(), event.getContent(), 0, new ChatCallback() {
                                @Override
                                public void callback(Chat chat, List<Comment> comments) {
                                    // The share entry is built only when ret is 1 and a chat came
                                    // back; the chat supplies the share URL and the account name
                                    // for the title.
                                    if (ret == 1 && chat != null) {
                                        String title = chat.getAccountName() + " is live on " + mActivity.getResources().getString(R.string.app_name);
                                        String desc = TextUtils.isEmpty(event.getAccountName()) ? event.getContent() : event.getContent();
                                        // The thumbnail is the signed head icon URL of the event's
                                        // account, or null when FaceLoader returns an empty URL.
                                        String thumbUrl = TextUtils.isEmpty(FaceLoader.getHeadIconUrl(event.AccountID)) ?
                                                null : TransferMgr.signUrl(FaceLoader.getHeadIconUrl(event.AccountID));
                                        final ShareEntry entry = new ShareEntry(5, title, desc, chat.getShareUrl(),
                                                "", chat.getAccountName(), thumbUrl, null);
                                        // The share screen is opened through runOnUiThread because
                                        // the request callback may run off the main thread.
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ShareHelper.sendShare(mActivity, entry);
                                            }
                                        });

                                    }
                                }
                            });

                        }
                    }
                });

            }
        });

        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                listAdapter.popItem(new CollegeEventAdapter.PopCurrentItemCallBack() {
                    @Override
                    public void popCurrentItem(final Event event) {
                        if (event != null){
                            // Forwards the top card's event. When ret is 1, its id is saved as a
                            // favourite and the like icon switches to its pressed image on the UI
                            // thread.
                            EventProxy.getInstance().forwardItem(138529L, event.getId(), 1, new BaseCallback() {
                                @Override
                                public void callback() {
                                    if (ret == 1) {
                                        // onSwiped checks this saved id with CacheMap.hasFavItemId
                                        // to set the button state for the next card.
                                        CacheMap.saveFavItemId(mActivity, event.getId());
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                rightBtn.setImageResource(R.mipmap.like_college_pressed);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });
        return view;
    }

    /**
     * Builds the card stack. It sets the animator, copies events from index - 1 onward into both
     * lists, creates the adapter and the swipe handling, wires long press and pull-to-refresh, and
     * generates the QR code.
     */
    private void initInfo(final Bundle savedInstanceState) {
        listView.setItemAnimator(new CardItemAnimator());
        // Card removals animate for 500 ms through CardItemAnimator.
        listView.getItemAnimator().setRemoveDuration(500);
        // Both lists are emptied first, so another call does not append the same events twice.
        pageData.clear();
        mData.clear();
        // With at least one event, the activity's own action bar is hidden and given the same
        // title text that the helper shows.
        if (events.size() > 0){
            ActionBar actionBar = ((DefaultActivity)mActivity).getSupportActionBar();
            actionBar.hide();
            if (actionBar != null){
                ((DefaultActivity)mActivity).setActionBarTitle(events.get(index - 1).getTitle() + "   " + index + "/" + events.size());
            }
        }
        // Example: index 3 with 5 events copies the events at offsets 2, 3 and 4, so the stack
        // starts at the third event and holds three cards.
        for (int i = index - 1; i < events.size(); i ++){
            mData.add(events.get(i));
            pageData.add(events.get(i));
        }
        // The adapter receives these same list objects, so later clear and addAll calls on mData
        // and pageData change what it shows once it is notified.
        listAdapter = new CollegeEventAdapter(mData, pageData, (FragmentActivity) mActivity, savedInstanceState);
        // setType gets true in landscape; screenChanged updates the flag after a rotation.
        listAdapter.setType(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        listView.setAdapter(listAdapter);

        // The swipe callback also holds mData, so it works on the same list as the adapter.
        cardCallback = new CardItemTouchHelperCallback(listView.getAdapter(), mData);
        cardCallback.setOnSwipedListener(new OnSwipeListener<Event>() {

            @Override
            public void onSwiping(RecyclerView.ViewHolder viewHolder, float ratio, int direction) {
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, Event event, int direction) {
                // indexOf finds the swiped event in the full list, and the next card sits one
                // position further on. When the last event was swiped nothing is updated, and an
                // event missing from the list gives -1, which makes the checks use the first
                // event.
                if (events.indexOf(event) + 1 < events.size()){
                    // The like button is shown pressed and disabled only when the next event has a
                    // positive id that is already saved as a favourite; otherwise it is reset and
                    // enabled.
                    if (CacheMap.hasFavItemId(getContext(), events.get(events.indexOf(event) + 1).getId()) && events.get(events.indexOf(event) + 1).getId() > 0){
                        rightBtn.setImageResource(R.mipmap.like_college_pressed);
                        rightBtn.setEnabled(false);
                    } else {
                        rightBtn.setImageResource(R.mipmap.college_like_icon);
                        rightBtn.setEnabled(true);
                    }
                    ActionBar actionBar = ((DefaultActivity)mActivity).getSupportActionBar();
                    actionBar.hide();
                    if (actionBar != null){
                        // indexOf is zero-based while the title counts the next card from 1, hence
                        // plus 2: swiping the event at offset 0 of 4 shows 2/4.
                        int currentIndex = events.indexOf(event) + 2;
                        actionBarHelper.setTitle(events.get(events.indexOf(event) + 1).getTitle() + "   " + currentIndex +  "/" + events.size());
                        actionBarHelper.setmEvent(events.get(events.indexOf(event) + 1));
                        ((DefaultActivity)mActivity).setActionBarTitle(events.get(events.indexOf(event) + 1).getTitle() + "   " + currentIndex + "/" + events.size());
                    }
                }
            }

            @Override
            public void onSwipedClear() {
                // When the stack runs out, every event is put back. The stack then restarts at the
                // first event rather than at the original index, and the title counts from 1 over
                // the full size.
                mData.clear();
                pageData.clear();
                mData.addAll(events);
                pageData.addAll(events);
                listAdapter.notifyDataSetChanged();
                if (mData.size() > 0){
                    actionBarHelper.setTitle(mData.get(0).getTitle() + "   " + 1 + "/" + mData.size());
                    ActionBar actionBar = ((DefaultActivity)mActivity).getSupportActionBar();
                    actionBar.hide();
                    if (actionBar != null){
                        ((DefaultActivity)mActivity).setActionBarTitle(mData.get(0).getTitle() + "   " + 1 + "/" + mData.size());
                    }
                }
            }
        });
        // The touch helper turns drags on the list into the swipe callbacks above, and the layout
        // manager receives it before it attaches to the list.
        final ItemTouchHelper touchHelper = new ItemTouchHelper(cardCallback);
        final CardLayoutManager cardLayoutManager = new CardLayoutManager(listView, touchHelper);
        listView.setLayoutManager(cardLayoutManager);
        touchHelper.attachToRecyclerView(listView);

        ivQrCode.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Sharing runs only while a usable bitmap exists. The bitmap is written as
                // qrcode.jpg in the picture directory, and then the current account's profile is
                // loaded to build the share text.
                if (qrCodeBitmap != null && !qrCodeBitmap.isRecycled()){
                    File output = FileUtil.getDirectory("picture");
                    output.mkdirs();
                    final File file = new File(output, "qrcode.jpg");
                    FileUtil.saveBitmap(qrCodeBitmap, file);
                    UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                        @Override
                        public void callback(final Event event) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // ret decides whether a share is sent. The entry links to the
                                    // same page the QR code encodes and uses the saved file path
                                    // as its image.
                                    if (ret == 1){
                                        String title = event.getAccountName() + " share " + mActivity.getResources().getString(R.string.app_name) + " with you";
                                        String desc = TextUtils.isEmpty(event.getAccountName()) ? event.getContent() : event.getContent();
                                        String object = "http://app.sharehost.example/conf/" + AppConfiguration.get().APP + ".html";
                                        String accountName = event.getAccountName();
                                        String localPath = file.getAbsolutePath();
                                        final ShareEntry entry = new ShareEntry(5, title, desc, object,
                                                "", accountName, localPath, null);
                                        ShareHelper.sendShare(mActivity, entry);
                                    }
                                }
                            });
                        }
                    });
                }
                // Returning false reports the long click as not consumed.
                return false;
            }
        });

        refreshPullDownView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh discards any filter or swipes and shows all events from the
                // first one.
                mData.clear();
                pageData.clear();
                mData.addAll(events);
                pageData.addAll(events);
                listAdapter.notifyDataSetChanged();
            }
        });

        // The launcher icon is compressed to PNG and decoded again, giving a separate logo bitmap
        // for the QR encoder.
        Bitmap icon = BitmapFactory.decodeResource(mActivity.getResources(), com.garmeren.android.R.mipmap.ic_launcher);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] byteArray = baos.toByteArray();
        Bitmap logo = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        // The QR code encodes the app's configuration page URL at 200 dp square, converted to
        // pixels for this screen.
        qrCodeBitmap = EncodingUtils.createQRCode("http://app.sharehost.example/conf/" + AppConfiguration.get().APP + ".html",
                Util.dip2px(getContext(), 200.0F), Util.dip2px(getContext(), 200.0F), logo);
        if (qrCodeBitmap != null && !qrCodeBitmap.isRecycled()){
            // The image is set through the handler rather than directly on ivQrCode.
            imageHandler.sendEmptyMessage(0);
        }

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != actionBarHelper) {
            actionBarHelper.onDestroy();
        }
        EventBus.getBus().unregister(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // data is emptied before screenChanged copies into it, so repeated rotations do not pile
        // up cards.
        data.clear();
        screenChanged(newConfig);
    }

    /**
     * Copies the adapter's current cards into data, reports a removal, refills both lists from
     * data, updates the landscape flag and refreshes. Example: four cards left before a rotation
     * are still four cards after it.
     */
    private void screenChanged(Configuration config) {
        data.addAll(listAdapter.getData());
        mData.clear();
        pageData.clear();
        listAdapter.notifyItemRangeRemoved(0, listAdapter.getItemCount());
        mData.addAll(data);
        pageData.addAll(data);
        listAdapter.setType(config.orientation == Configuration.ORIENTATION_LANDSCAPE);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Last filter values received from the bus.
     */
    private int collegeType;
    private int minSat;
    private int maxSat;

    @Subscribe
    public void whenDataNeedFilter(FilterCollegeRefresh event) {
        if (!event.isSave){
            int distance = event.distance;
            collegeType = event.collegeType;
            minSat = event.minSat;
            maxSat = event.maxSat;

            mData.clear();
            pageData.clear();
            for (int i = 0;i<events.size();i++){
                // The distance is truncated to int before the comparison; its unit is whatever
                // Util.distance returns.
                int eventDistance = (int)Util.distance(events.get(i).getLat(),events.get(i).getLng(), AppConfiguration.get().lat,AppConfiguration.get().lng);
                // Example: minSat 10, maxSat 20, collegeType 0 and distance 0 keep every event
                // whose TotalLike is from 10 to 20.
                if (((events.get(i).TotalLike >= minSat) && (events.get(i).TotalLike <= maxSat)) && ((collegeType == 0) || (events.get(i).InviteFlag == collegeType)) && (eventDistance >= distance) ){
                    mData.add(events.get(i));
                    pageData.add(events.get(i));
                }
            }
            // With no match the lists stay empty, and a dialog offers to put back all events;
            // Cancel leaves the stack empty.
            if (mData.size() == 0){
                AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.GarmerenDialog)
                        .setTitle("Tip")
                        .setMessage("Sorry , No qualified data , Do you need to refresh all the data?")
                        .setIcon(R.mipmap.shame)
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                mData.addAll(events);
                                pageData.addAll(events);
                                listAdapter.notifyDataSetChanged();
                            }
                        }).create();
                // Touching outside the dialog cannot close it, so the user must choose one of the
                // two buttons.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
            // This runs right after show(), before any button is pressed, so the filtered result,
            // even an empty one, is shown while the dialog is open.
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (actionBarHelper != null) {
            actionBarHelper.onResume();
        }
    }
}
