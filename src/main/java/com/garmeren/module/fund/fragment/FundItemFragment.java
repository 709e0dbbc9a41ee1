/*
 * Shows one fund event's detail screen: it fetches the event by id, sets up the action bar and a
 * bottom bar that depends on whether the signed-in account owns the event, and fills a
 * RecyclerView with the event followed by pages of its comments as the user scrolls. Results
 * arriving in onActivityResult either post an owner's update (text plus an optional cover and
 * video, uploaded first when a cover path is present) or append a newly created comment. The field
 * fund stays null until the fetch returns, and isLoadMore lets only one page request run at a
 * time.
 */
package com.garmeren.module.fund.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.fragments.BaseItemFragment;
import com.garmeren.android.fragments.helper.EventActionBarHelper;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferQueueListener;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.AddContentDialog;
import com.garmeren.module.fund.activity.CreateDonateActivity;
import com.garmeren.module.fund.adapter.ContentListAdapter;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class FundItemFragment extends BaseItemFragment {

    private static final String TAG = FundItemFragment.class.getSimpleName();

    private View chatBtn;
    private View donateBtn, donateSeparetor;
    private View updateBtn, updateSeparetor;
    private View botBtn;
    private View bottomBar;
    /**
     * Set by getInstance and read back from the arguments in onCreate; every request in this
     * fragment is keyed on it.
     */
    private Long fundId;
    /**
     * Null until the getEvent callback in onViewCreated assigns it, which is why the chat and news
     * click handlers check it first.
     */
    private Event fund;
    private RecyclerView listView;
    private ContentListAdapter listAdapter;
    private EventActionBarHelper actionBarHelper;
    /**
     * Starts true so the scroll listener cannot request a page before the first loadMore(null)
     * runs. It stays true while a request is in flight, and also for good after an empty page,
     * which ends paging.
     */
    private boolean isLoadMore = true;
    /**
     * One-based page number sent with each comment request and incremented on every successful
     * response, empty pages included.
     */
    private int pageCount = 1;

    public static FundItemFragment getInstance(Long fundId){
        FundItemFragment fragment=new FundItemFragment();
        // Also kept in the arguments, so it is restored if the system recreates the fragment from
        // saved state.
        fragment.fundId = fundId;
        Bundle args = new Bundle();
        args.putSerializable("fundId", fundId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Overwrites the value getInstance put in the field, so a fragment recreated from
            // saved state gets the same id back.
            fundId = (Long) args.getSerializable("fundId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fund_item, container, false);
        chatBtn = view.findViewById(R.id.chat_btn);
        chatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only once the event has loaded and carries a "chatRoom" transfer value,
                // which is parsed as a long room id.
                if (fund != null && fund.hasTransferInfo("chatRoom")) {
                    RoomActivity.goActivity(mActivity, Long.parseLong(fund.getTransferInfo("chatRoom")));
                }
            }
        });
        donateBtn = view.findViewById(R.id.donate_btn);
        donateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CreateDonateActivity.createDonate(mActivity, fund.ID);
            }
        });
        donateSeparetor = view.findViewById(R.id.donate_separetor);
        updateBtn = view.findViewById(R.id.update_btn);
        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddContentDialog.show((FragmentActivity) mActivity, fund);
            }
        });
        updateSeparetor = view.findViewById(R.id.update_separetor);
        botBtn = view.findViewById(R.id.bot_btn);
        botBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same pattern as the chat button, but it opens the room given by the "newsRoom"
                // transfer value.
                if (fund != null && fund.hasTransferInfo("newsRoom")) {
                    RoomActivity.goActivity(mActivity, Long.parseLong(fund.getTransferInfo("newsRoom")));
                }
            }
        });
        bottomBar = view.findViewById(R.id.bottom_bar);
        listView = (RecyclerView) view.findViewById(R.id.list_view);
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(mLayoutManager);
        listAdapter = new ContentListAdapter(mActivity, listView, SystemUtil.getScreenWidth(mActivity));
        listView.setAdapter(listAdapter);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Loads the next page when the last visible row is within the final two and the
                // list is moving down. For example, with 20 items a load starts once row 18 is
                // visible, using the newest item time from the adapter as the reference point.
                int lastVisiblePosition = mLayoutManager.findLastVisibleItemPosition();
                int itemCount = mLayoutManager.getItemCount();
                if (lastVisiblePosition >= itemCount - 2 && dy > 0 && !isLoadMore) {
                    loadMore(listAdapter.getLastItemTime());
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // The callback may run off the main thread, so all view work is posted with runOnUiThread,
        // and it is skipped once the fragment has lost its activity. mItem is also set here so the
        // base class sees the loaded event.
        EventProxy.getInstance().getEvent(fundId, new EventCallback() {
            public void callback(final Event event) {
                if (ret == 1 && event != null && mActivity != null) {
                    fund = event;
                    mItem = event;
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            actionBarHelper = new EventActionBarHelper((FragmentActivity) mActivity, fund);
                            actionBarHelper.loadView(view);
                            actionBarHelper.setBackgroundColor(getResources().getColor(R.color.barTint));
                            actionBarHelper.configTopPanelUI(false);
                            actionBarHelper.setTitle(fund.DeviceName);
                            bottomBar.setVisibility(View.VISIBLE);
                            // Owners see the update button but not the donate one; everyone else
                            // sees donate but not update, and each hidden button's separator is
                            // hidden with it.
                            if (fund.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID) {
                                donateBtn.setVisibility(View.GONE);
                                donateSeparetor.setVisibility(View.GONE);
                            } else {
                                updateBtn.setVisibility(View.GONE);
                                updateSeparetor.setVisibility(View.GONE);
                            }
                            listAdapter.setFund(fund);
                            // The event itself becomes the first list entry. loadMore(null) then
                            // asks for the first comment page with no reference time.
                            listAdapter.appendData(fund);
                            loadMore(null);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // actionBarHelper exists only after the event has loaded, so lifecycle forwarding is
        // skipped until then.
        if (actionBarHelper != null)
            actionBarHelper.onResume();
    }

    @Override
    public void onDestroy() {
        if (actionBarHelper != null)
            actionBarHelper.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Code 38 returns a new update. Only a non-empty coverPath sends it through uploading;
            // otherwise the raw paths go straight to addUpdateItem.
            if (requestCode == 38) {
                String text = data.getStringExtra("text");
                String coverPath = data.getStringExtra("coverPath");
                String videoPath = data.getStringExtra("videoPath");
                if(!TextUtils.isEmpty(coverPath)){
                    uploadUpdateFile(text, coverPath, videoPath);
                }else{
                    addUpdateItem(text, coverPath, videoPath);
                }
            } else if(requestCode == 37) {
                // Code 37 returns a created comment as JSON. Its PhotoID is passed to the header's
                // updateAmount as an int before the comment is appended to the list.
                String commentJson = data.getStringExtra("COMMENT_JSON");
                Gson gson = new Gson();
                Comment comment = gson.fromJson(commentJson, Comment.class);
                if(listAdapter.getHeader() != null)
                    listAdapter.getHeader().updateAmount(comment.PhotoID.intValue());
                listAdapter.appendData(comment);
            }
        }
    }

    /**
     * Starts one upload for each non-empty path and counts them in max. Each callback updates the
     * success or failure count and checks again. With a cover and a video, max is 2, so the update
     * is posted only after the second success. Any failure before that shows a toast, and it shows
     * again on each later callback.
     */
    private void uploadUpdateFile(final String text, final String coverPath, final String videoPath) {
        final AtomicInteger max = new AtomicInteger(0);
        // StringBuffer lets the listener callbacks fill in each URL, matched by comparing the
        // finished path with coverPath or videoPath.
        final StringBuffer coverUrl = new StringBuffer();
        final StringBuffer videoUrl = new StringBuffer();

        final TransferMgr transferMgr = new TransferMgr(getContext());
        transferMgr.setQueueListener(new TransferQueueListener() {

            int successCount = 0;
            int failureCount = 0;

            @Override
            public void onProgress(int finshedCount, int totalCount) {
            }

            @Override
            public void onSuccess(String id, String path, String key, Long size) {
                successCount++;
                if (path.equals(coverPath)) {
                    coverUrl.append(transferMgr.getDownloadUrl(key));
                } else if (path.equals(videoPath)) {
                    videoUrl.append(transferMgr.getDownloadUrl(key));
                }
                onComplete();
            }

            @Override
            public void onFailure() {
                failureCount++;
                onComplete();
            }

            private void onComplete() {
                if (successCount == max.get()) {
                    addUpdateItem(text, coverUrl.toString(), videoUrl.toString());
                } else if (failureCount > 0) {
                    if (mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mActivity, "Upload failed", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        });
        // Both uploads share one timestamp, used as the enqueue id and in the key. The keys differ
        // only by extension, for example flash/<account>/<timestamp>.jpg and .mp4.
        Long timestamp = System.currentTimeMillis();
        String mediaFolder = "flash";
        if (!TextUtils.isEmpty(coverPath)) {
            String key = mediaFolder + "/" + AppConfiguration.get().ACCOUNT_ID + "/" + timestamp + ".jpg";
            int priority = 1;
            transferMgr.enqueue(timestamp, key, coverPath, priority);
            max.set(max.get() + 1);
        }
        if (!TextUtils.isEmpty(videoPath)) {
            String key = mediaFolder + "/" + AppConfiguration.get().ACCOUNT_ID + "/" + timestamp + ".mp4";
            int priority = 1;
            transferMgr.enqueue(timestamp, key, videoPath, priority);
            max.set(max.get() + 1);
        }
    }

    /**
     * Posts the update to the fund as a chat of type 33, with the cover URL as fileurl and the
     * video URL as pageurl. On success it only increases the header's item count by one and shows
     * a toast; the new item is not added to the list here.
     */
    private void addUpdateItem(String text, String coverUrl, String videoUrl) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("message", text));
        params.add(new NameValue("fileurl", coverUrl));
        params.add(new NameValue("pageurl", videoUrl));
        params.add(new NameValue("type", 33));
        ChatProxy.getInstance().chatApi(fundId, null, params, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> commentList) {
                if (ret == 1 && chat != null && mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listAdapter.getHeader().updateItemCount(1);
                            Toast.makeText(mActivity, "Add updates success", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    private void loadList() {
        String iCMD = ":";
        if(fund.hasTransferInfo("iCMD"))
            iCMD = fund.getTransferInfo("iCMD");
        EventProxy.getInstance().command(fundId, iCMD, null, null, new CommandCallback() {
            @Override
            public void callback() {
                if (ret == 1 && mActivity != null && chats.size() > 0) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            List<Entry> list = new ArrayList<>();
                            for (Chat chat : chats) {
                                list.add(chat);
                            }
                            listAdapter.appendDatas(list);
                        }
                    });
                }
            }
        });
    }

    /**
     * refTime is one less than the given time, so if the newest item is at 1000 the request uses
     * 999 and that item is not returned again. Each request asks for 20 comments at the current
     * pageCount.
     */
    private void loadMore(Long eventTime) {
        isLoadMore = true;
        Long refTime = null;
        if (eventTime != null) {
            refTime = eventTime - 1;
        }
        // Ownership is checked with intValue on both sides here, while onViewCreated compares
        // longValue with ACCOUNT_ID.
        boolean isOwner = fund.AccountID.intValue() == AppConfiguration.get().ACCOUNT_ID.intValue();
        CommentProxy.getInstance().getList(fund.getId(), fund.getId(), 1, refTime, isOwner, 20, pageCount, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> comments) {
                if (ret == 1) {
                    pageCount++;
                    if (mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                List<Entry> list = new ArrayList<>();
                                for (Comment comment : comments) {
                                    list.add(comment);
                                }
                                listAdapter.appendDatas(list);
                            }
                        });
                    }
                    // Returning here leaves isLoadMore true, so an empty page stops all further
                    // scroll-triggered loads. A failed request falls through and clears the flag
                    // so scrolling can retry.
                    if (comments.size() == 0) {
                        return;
                    }
                }
                isLoadMore = false;
            }
        });
    }
}
