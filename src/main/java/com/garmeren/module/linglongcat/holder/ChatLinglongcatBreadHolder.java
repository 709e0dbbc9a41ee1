/*
 * Shows one breeding pair in a list: the bound Chat is the mother, the father is loaded
 * asynchronously from her PhotoID, and a one-second timer counts down to her TakenTime. bindData
 * resets the father and starts both the load and the timer, and onRecycled stops the timer. A tap
 * opens the breed status screen only once the father has arrived. The mother, father and timer
 * fields are shared between the bind, the network callback and the timer thread.
 */
package com.garmeren.module.linglongcat.holder;

import android.view.View;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;

import java.util.Timer;
import java.util.TimerTask;

public class ChatLinglongcatBreadHolder extends BaseViewHolder<Chat> {

    private View contentView;
    private FontTextView themView, msgView, timeView;
    /**
     * father stays null until the PhotoID lookup succeeds, and onSingleClicked depends on that.
     */
    private Chat mother, father;
    private Timer timer;

    public ChatLinglongcatBreadHolder(View contentView) {
        super(contentView);
        this.contentView = contentView;
        themView = contentView.findViewById(R.id.theme_view);
        msgView = contentView.findViewById(R.id.msg_view);
        timeView = contentView.findViewById(R.id.time_view);
    }

    @Override
    public void setTileWidth(int i) {

    }

    @Override
    public void bindData(Chat item) {
        if (item != null) {
            this.mother = item;
            // Clearing father first means a tap during the load does nothing, rather than pairing
            // the new mother with the previous father.
            this.father = null;
            ChatProxy.getInstance().getChat(mother.PhotoID, new ChatCallback() {
                @Override
                public void callback(Chat chat) {
                    // The mother == item check drops a late reply from an earlier binding: if the
                    // holder was rebound in the meantime, mother refers to the new item and the
                    // old father is not stored.
                    if (ret == 1 && chat != null && mother == item) {
                        father = chat;
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                msgView.setText(mother.Title + "(" + mother.ID + ")" + "和" + father.Title + "(" + father.ID + ")正在相爱，即将诞生新的玲珑猫");
                            }
                        });

                    }
                }
            });
            // Named per mother id. The timer is not a daemon, so it keeps running until onRecycled
            // cancels it. Rebinding cancels the previous timer before starting a new one.
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer("breed" + mother.ID, false);
            // The first tick comes after one second and then every second, so the time label is
            // unchanged for the first second after binding.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // remaining seconds until the breeding ends, recomputed on every tick
                    long cooldownTime = (item.TakenTime - System.currentTimeMillis()) / 1000;
                    // Clamped so a past end time shows zero. An end 90,500 ms ahead gives 90 by
                    // integer division, while one 3,000 ms behind gives -3 and is shown as 0.
                    final long finalCooldownTime = cooldownTime < 0 ? 0 : cooldownTime;
                    // The tick runs on the timer's own thread, so the label update is posted to
                    // the UI thread.
                    mActivity.runOnUiThread(() -> timeView.setText("\uD83D\uDD52 " + DateUtil.getDurationTime((int) (finalCooldownTime))));
                }

            }, 1000, 1000);
            contentView.setOnClickListener(view -> {
                onSingleClicked();
            });
        }
    }

    @Override
    public void onRecycled() {
        super.onRecycled();
        // The null check covers a holder recycled before any item was bound.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onSingleClicked() {
        if(father != null && mother != null){
            // Passes 0 as the last argument, where CatteryFragment.goBreed passes -1.
            ContainerActivity.goZodiacBreedStatus(mActivity, father.ID, mother.ID, 0L);
        }
    }
}
