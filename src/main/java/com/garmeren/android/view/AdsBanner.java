/*
 * Shows a banner ad, either as a rotating image from a configured ads channel or through AdsProxy
 * when no channel is set. On the channel path, loadAds fetches the channel's event, runs a command
 * on it and hands the returned chats to an inner Handler. That Handler swaps the image every 15
 * seconds and stores each chat's page URL as the image's tag for the click listener. destroy sets
 * a released flag and stops the Handler loop, ending the rotation on either path.
 */
package com.garmeren.android.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AdsBanner extends LinearLayout {
    private AdsProxy mProxy;
    private AdsHandler mHandler;
    private ImageView adView;
    /**
     * Set by destroy and checked before a late command result starts the rotation, so a banner
     * torn down while the request was in flight stays idle.
     */
    private boolean released = false;


    public AdsBanner(Context context) {
        super(context);
        init();
    }

    public AdsBanner(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AdsBanner(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Centers the ad image, or the proxy's content, inside the banner.
        this.setGravity(Gravity.CENTER);
    }

    public void loadAds() {
        // A null adsChannel selects the AdsProxy path; the Handler and image view exist only on
        // the channel path, so destroy skips the Handler stop otherwise.
        if (AppConfiguration.get().adsChannel != null) {
            // Built with no Looper argument, so its messages run on the thread that calls loadAds.
            this.mHandler = new AdsHandler();
            adView = new ImageView(getContext());
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            addView(adView, params);
            adView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // no page url until the first ad has been shown
                    if (adView.getTag() == null) {
                        return;
                    }
                    // The tag holds the PageUrl of the chat currently shown, set by handleMessage.
                    BrowserActivity.goActivity(getContext(), null, adView.getTag().toString());
                }
            });

            EventProxy.getInstance().getEvent(AppConfiguration.get().adsChannel, new EventCallback() {
                @Override
                public void callback(Event item) {
                    // ret is the callback's result code; only 1 with a non-null event goes on to
                    // the command call.
                    if(ret==1 && item!=null ){
                        String iCMD;
                        // Uses the event's iCMD transfer info as the command, falling back to ":"
                        // when it is absent.
                        if(item.hasTransferInfo("iCMD") ){
                            iCMD = item.getTransferInfo("iCMD");
                        }else{
                            iCMD = ":";
                        }

                        EventProxy.getInstance().command(AppConfiguration.get().adsChannel, iCMD, null, null, new CommandCallback() {
                            @Override
                            public void callback() {
                                // Rotation starts only with at least one chat, which keeps
                                // items.size() above zero for the modulo in handleMessage.
                                if(ret==1 && chats.size()>0) {
                                    if(!released){
                                        mHandler.setItems(chats);
                                        mHandler.sendEmptyMessage(0);
                                    }
                                }
                            }
                        });

                    }

                }
            });
        } else {
            mProxy = new AdsProxy();
            // Hands this layout to AdsProxy as the container for its ads.
            mProxy.insertAds(getContext(), this, 0);
        }
    }

    public void destroy() {
        released = true;
        if (mProxy != null) {
            mProxy.destroy();
        }
        if (mHandler != null) {
            mHandler.stop();
        }
    }

    private class AdsHandler extends Handler {
        /**
         * Also acts as the stop flag: stop sets it to -1 and handleMessage ignores negative
         * values, which ends the chain of delayed messages.
         */
        int index = 0;
        List<Chat> items;

        void setItems(List<Chat> items) {
            this.items = items;
        }

        @Override
        public void handleMessage(Message msg) {
            // The index is advanced before use, so the first chat shown is at index 1: with three
            // chats the order is 1, 2, 0, 1; with one chat it stays at 0.
            if (index >= 0) {
                index += 1;
                index = index % items.size();
                Chat chat = items.get(index);
                Picasso.with(getContext()).load(chat.FileUrl).into(adView);
                adView.setTag(chat.PageUrl);
                // Re-posts itself every 15000 ms; after the first message this is the only thing
                // that schedules the next swap.
                mHandler.sendEmptyMessageDelayed(0, 15000);
            }
        }

        public void stop() {
            index = -1;
        }
    }

}
