/*
 * Shows a breeding pair on a card, with the bound chat as the mother. The father is fetched
 * asynchronously by the mother's PhotoID. When he arrives, show runs on the UI thread: it draws
 * both composed images, starts a pulsing heart and, if the inherited channel names a backRoll
 * event, loads a background image for the card. Each bind also starts a Timer that updates a
 * countdown to the mother's TakenTime once a second. onRecycled stops that timer and the heart
 * animation when the holder is reused.
 */
package com.garmeren.module.zodiac;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Timer;
import java.util.TimerTask;

public class ChatEtherdogBreedHolder extends BaseViewHolder<Chat> {
    private static final String TAG = "ChatPeriscopeHolder";

    private ImageView motherImageView;
    private ImageView fatherImageView;
    private TextView timeView;

    ViewGroup containerLayout;

    private int tileWidth;

    /**
     * Both are reset on each bind. father stays null until the fetch for the current mother
     * succeeds, and onSingleClicked checks for that before it navigates.
     */
    public Chat father;
    public Chat mother;

    /**
     * Holds at most one timer per holder. It is replaced on each bind and cancelled in onRecycled.
     */
    private Timer timer;

    private View heartView;
    private ObjectAnimator objectAnimator;


    public ChatEtherdogBreedHolder(View view) {
        super(view);
        ((CardView) view).setCardBackgroundColor(Util.getBackgroundColor(System.currentTimeMillis()));
        heartView = view.findViewById(R.id.heart_icon_view);
        motherImageView = (ImageView) view.findViewById(R.id.mother_image_view);
        fatherImageView = (ImageView) view.findViewById(R.id.father_image_view);
        timeView = (TextView) view.findViewById(R.id.time_view);
        containerLayout = (ViewGroup) view.findViewById(R.id.container_layout);
    }

    @Override
    public void bindData(Chat data) {
        this.mother = data;
        this.father = null;


        // The callback can arrive after the holder has been rebound to a different chat.
        ChatProxy.getInstance().getChat(mother.PhotoID, new ChatCallback() {
            @Override
            public void callback(Chat chat) {
                if (this.ret == 1 && chat != null) {
                    mActivity.runOnUiThread(() -> {
                        // Drops stale results. If the holder was rebound in the meantime, mother
                        // no longer equals this captured data, and the fetched chat is ignored.
                        if (data == mother) {
                            father = chat;
                            show();
                        }
                    });
                }
            }
        });

        setOnMultiClick(this.itemView);

        // Started on each bind; the previous one is cancelled here, and onRecycled cancels the
        // last one.
        if (timer != null) {
            timer.cancel();
        }
        // Uses a non-daemon timer named after the mother's ID. The first tick comes after one
        // second, then one follows every second. Each tick hops to the UI thread before it touches
        // timeView.
        timer = new Timer("breed" + mother.ID, false);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                mActivity.runOnUiThread(() -> {
                    // Counts whole seconds left until TakenTime. For example, 90,500 ms ahead
                    // gives 90 through integer division. A result of zero or below shows the fixed
                    // zero text instead.
                    long sec = (mother.TakenTime - System.currentTimeMillis()) / 1000;
                    String time = "🕒 " + (sec > 0 ? DateUtil.getDurationTime((int) sec) : "0'0'0");
                    timeView.setText(time);
                });
            }
        }, 1000, 1000);

    }

    @Override
    public void onRecycled() {
        // Stopping both keeps the old timer and animator from touching this holder's views after
        // reuse. Nulling the fields lets the next bind and show start fresh.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (objectAnimator != null) {
            objectAnimator.cancel();
            objectAnimator = null;
        }
    }

    private void show() {

        // Builds the mother's bitmap from her SubType and her gene and xgene extras. Radius == 0
        // and the final false are passed to composeZodiac unchanged.
        Bitmap motherBm = ImageUtil.composeZodiac(mActivity, mother.SubType, mother.Radius == 0, mother.getExtraInfo("gene"), mother.getExtraInfo("xgene"),false);
        motherImageView.setImageBitmap(motherBm);


        Bitmap fatherBm = ImageUtil.composeZodiac(mActivity, father.SubType, father.Radius == 0, father.getExtraInfo("gene"), father.getExtraInfo("xgene"),false);
        fatherImageView.setImageBitmap(fatherBm);

        // The animator is kept in a field so onRecycled can cancel it.
        objectAnimator = Util.startShakeByPropertyAnim(heartView, 0.95f, 1.05f, 20, 1200);

        loadBackground();
    }

    /**
     * Runs only when the channel has a backRoll transfer entry. That event is fetched first, then
     * its iCMD command is sent. Only after the command's callback is the inherited chats list read
     * to choose the image.
     */
    private void loadBackground() {
        // The background image is picked from the channel's "backRoll" command results by adapter position.
        if (channel.hasTransferInfo("backRoll")) {
            // parseLong throws NumberFormatException if the backRoll value is not numeric.
            Long bgChannelId = Long.parseLong(channel.getTransferInfo("backRoll"));
            EventProxy.getInstance().getEvent(bgChannelId, new EventCallback() {
                @Override
                public void callback(Event bgChannel) {
                    if ((ret == 1) && (null != bgChannel)) {
                        EventProxy.getInstance().command(bgChannelId, bgChannel.getTransferInfo("iCMD"), null, null, new CommandCallback() {
                            @Override
                            public void callback() {
                                int pos = getAdapterPosition();
                                // Skips when the command failed, when chats is empty (the modulo
                                // would divide by zero) or when the holder has no adapter position
                                // (-1). The modulo wraps the position: position 7 with 3 chats
                                // picks index 1.
                                if ((ret == 1) && (chats.size() > 0) && (pos >= 0)) {
                                    Chat bgChat = chats.get(pos % chats.size());

                                    // The load starts on the UI thread. The Target's failure and
                                    // prepare callbacks are empty, so a failed load leaves the
                                    // current background in place.
                                    mActivity.runOnUiThread(() -> Picasso.with(mActivity)
                                            .load(bgChat.FileUrl).into(new Target() {
                                                @Override
                                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                                    containerLayout.setBackground(new BitmapDrawable(mActivity.getResources(), bitmap));
                                                }

                                                @Override
                                                public void onBitmapFailed(Drawable errorDrawable) {

                                                }

                                                @Override
                                                public void onPrepareLoad(Drawable placeHolderDrawable) {

                                                }
                                            }));
                                }
                            }
                        });
                    }
                }
            });

        }
    }

    @Override
    public void setTileWidth(int w) {
        tileWidth = w;

        ViewGroup.LayoutParams params = containerLayout.getLayoutParams();
        // Sets the height to 23/32 of the tile width using integer math. For example, a width of
        // 320 gives 7360 / 32 = 230.
        params.height = tileWidth * 23 / 32;
    }


    @Override
    public void onSingleClicked() {
        // Opens the breed status only once both parents are known. The trailing 0L is passed as
        // is.
        if (null != father && null != mother) {
            ContainerActivity.goZodiacBreedStatus(mActivity, father.ID, mother.ID, 0L);
        }
    }

    @Override
    public void onDoubleClicked() {

    }


}
