/*
 * Fills and refreshes the info card shown over a broadcast: host avatar and name, like, viewer and
 * coin counts, a live/replay switch, a follow button and an elapsed-time label. initView must run
 * first, because it looks up every view and attaches the avatar, radio and follow listeners that
 * bindData and the other methods depend on. bindData stores the Chat, may rewrite its playlist URL
 * and decides whether the broadcast counts as live. It then writes the info line and loads the
 * host profile. Network replies arrive on callbacks and are posted to the Activity's UI thread,
 * while liveCountChanged, syncHostCoins and refreshTime update parts of the card later.
 */
package com.garmeren.android.fragments.helper;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.events.broadcast.SwitchLiveReplayEvent;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.service.IMService;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.PeopleInfoPopup;

public class BroadcastInfoCardHelper {
    private Activity mActivity;
    private View mContentView;
    private TextView timeView;
    private TextView userNameView;
    private TextView infoView;
    private TextView likeCountView;
    private TextView coinsCountView;
    private RadioGroup liveReplyRadio;
    private ImageView userHeadView;
    private View followBtn;
    /**
     * Set in bindData; picks the live or the replay form of the info line.
     */
    private boolean liveState = false;
    /**
     * Running total of the deltas given to liveCountChanged, added to both the viewer and the live
     * counts. bindData does not reset it.
     */
    private Integer immediateLive = 0;
    private Chat mChat;
    /**
     * Host profile from the last successful loadHostInfo. The follow button reads its ID and sets
     * its m_ConfirmFlag.
     */
    private Event host;

    public BroadcastInfoCardHelper(Activity Activity, View contentView){
        this.mActivity = Activity;
        this.mContentView = contentView;
    }

    public void initView(){
        timeView =  (TextView)mContentView.findViewById(R.id.time_view);
        userHeadView=(ImageView)mContentView.findViewById(R.id.user_head_view);
        userHeadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup opens only once a Chat is bound, and only when its absolute AccountID
                // differs from the configured ACCOUNT_ID.
                if(mChat != null && Math.abs(mChat.AccountID)!=AppConfiguration.get().ACCOUNT_ID){
                    PeopleInfoPopup.showCard(mActivity,mChat.AccountID);
                }
            }
        });

        liveReplyRadio = (RadioGroup) mContentView.findViewById(R.id.live_or_replay_radio);
        liveReplyRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Posts 0 when the live radio is checked and 1 for any other button.
                EventBus.getBus().post(new SwitchLiveReplayEvent(checkedId == R.id.live_radio?0:1));
            }
        });
        userNameView = (TextView)mContentView.findViewById(R.id.user_name_view);
        infoView=(TextView)mContentView.findViewById(R.id.live_info_view);
        likeCountView=(TextView)mContentView.findViewById(R.id.like_count_view);
        coinsCountView=(TextView)mContentView.findViewById(R.id.coins_count_view);
        followBtn=mContentView.findViewById(R.id.follow_host_btn);
        followBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the host stored by loadHostInfo, so that profile must have loaded before
                // the button is tapped.
                UserProxy.getInstance().confirmFollow(host.ID, true, new BaseCallback() {
                    @Override
                    public void callback() {
                        if (ret == 1) {
                            // 2 is the value loadHostInfo treats as already followed, so the local
                            // copy agrees with the hidden button.
                            host.m_ConfirmFlag = 2;
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    followBtn.setVisibility(View.GONE);
                                }
                            });

                            // Requests the host profile again with the flag set to true; the reply
                            // is ignored.
                            UserProxy.getInstance().getProfile(Math.abs(mChat.AccountID), true, new EventCallback() {
                                @Override
                                public void callback(Event event) {
                                }
                            });
                        }
                    }
                });
            }
        });
    }


    public void bindData(Chat chat){
        this.mChat=chat;

        // a live playlist untouched for five minutes is switched to its event playlist
        if (mChat.PageUrl != null && mChat.PageUrl.endsWith("-.m3u8") && System.currentTimeMillis() -mChat.ModifyTime > Constant.FIVE_MINUTES){
            mChat.PageUrl=mChat.PageUrl.replaceAll("-.m3u8","-event.m3u8");
        }

        // The avatar's selected state records that the profile was loaded. Later bindData calls
        // skip this lookup, and the name and avatar keep the first result.
        if(!userHeadView.isSelected()) {
            UserProxy.getInstance().getProfile(mChat.getAccountId(), new EventCallback() {
                @Override
                public void callback(Event event) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On a failed lookup the Chat's own names are kept and still used for
                            // the avatar and the name.
                            if (ret == 1 && event != null) {
                                mChat.m_LastName=event.LastName;
                                mChat.m_FirstName = event.FirstName;
                            }
                            String name = Util.getShortName(mChat.m_FirstName, mChat.m_LastName);
                            FaceLoader.load(userHeadView.getContext(),
                                    Math.abs(mChat.AccountID),
                                    name,
                                    Util.getBackgroundColor(Math.abs(mChat.AccountID)),
                                    userHeadView.getLayoutParams().width,
                                    userHeadView);
                            userHeadView.setSelected(true);
                            userNameView.setText(mChat.getAccountName());
                        }
                    });
                }
            });
        }

        if(mChat.VoteNumber != null){
            likeCountView.setText(String.valueOf(mChat.VoteNumber));
        }

        // The elapsed-time label appears only in HLSRecorderActivity, where refreshTime updates
        // it.
        if(mActivity instanceof HLSRecorderActivity){
            timeView.setVisibility(View.VISIBLE);
        } else{
            timeView.setVisibility(View.GONE);
        }

        // The card counts as live when shown in HLSRecorderActivity, when the URL ends in
        // "-.m3u8", or when it contains "rtsp" or "rtmp". Only the "-.m3u8" case shows the
        // live/replay radio and hides the name. Any other URL, or an empty one, gives the replay
        // form.
        if(mActivity instanceof HLSRecorderActivity){
            liveState = true;
            liveReplyRadio.setVisibility(View.GONE);
            userNameView.setVisibility(View.VISIBLE);
        }else if(!TextUtils.isEmpty(mChat.PageUrl)){
            if (mChat.PageUrl.endsWith("-.m3u8")) {
                liveState = true;
                liveReplyRadio.setVisibility(View.VISIBLE);
                userNameView.setVisibility(View.GONE);
            } else if(mChat.PageUrl.contains("rtsp")||mChat.PageUrl.contains("rtmp")){
                liveState = true;
                liveReplyRadio.setVisibility(View.GONE);
                userNameView.setVisibility(View.VISIBLE);
            } else{
                liveState = false;
                liveReplyRadio.setVisibility(View.GONE);
                userNameView.setVisibility(View.VISIBLE);
            }
        }else{
            liveState = false;
            liveReplyRadio.setVisibility(View.GONE);
            userNameView.setVisibility(View.VISIBLE);
        }

        setInfoText();
        loadHostInfo(false);

    }

    /**
     * Synchronized and posted to the UI thread. The separator is " • " while IMService is
     * connected and " - " otherwise. With ViewerCount 10, LiveCount 3 and immediateLive 2, the
     * live form reads "12 • 5 " followed by the here_now string. The replay form reads "12 ", the
     * tag_view string, the separator and CreateTime as MM/dd/yy HH:mm.
     */
    private synchronized void setInfoText() {
        if(mActivity != null && mChat != null && infoView != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String state = " - ";
                    if (IMService.isConnected()) {
                        state = " • ";
                    }
                    if(liveState) {
                        infoView.setText(mChat.ViewerCount+immediateLive + state + (mChat.LiveCount+immediateLive) + " "+ mActivity.getString(R.string.here_now));
                    }else {
                        infoView.setText(mChat.ViewerCount+immediateLive+" "+mActivity.getString(R.string.tag_view)+state +
                                DateUtil.formatTime(mChat.CreateTime, "MM/dd/yy HH:mm"));
                    }
                }
            });
        }
    }

    /**
     * delta may be negative; it is added to immediateLive and the info line is rebuilt.
     */
    public void liveCountChanged(int delta){
        immediateLive += delta;
        setInfoText();
    }

    public void syncHostCoins(){
        // The same profile load as in bindData, but with the flag set to true.
        loadHostInfo(true);
    }

    private void loadHostInfo(boolean isRefresh){
        UserProxy.getInstance().getProfile(Math.abs(mChat.AccountID), isRefresh, new EventCallback() {
            @Override
            public void callback(Event event) {
                // A failed lookup leaves host and the views unchanged.
                if (ret == 1 && event != null) {
                    host = event;
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            coinsCountView.setText("" + host.m_Coins);
                            // Follow is hidden in HLSRecorderActivity or when m_ConfirmFlag is 2,
                            // and shown otherwise.
                            if(mActivity instanceof  HLSRecorderActivity){
                                followBtn.setVisibility(View.GONE);
                            } else if (host.m_ConfirmFlag == 2) {
                                followBtn.setVisibility(View.GONE);
                            } else {
                                followBtn.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * duration is formatted by DateUtil.getDurationTime. The label it sets is visible only in
     * HLSRecorderActivity.
     */
    public void refreshTime(final int duration){
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                timeView.setText(DateUtil.getDurationTime(duration));
            }
        });
    }
}
