/*
 * Shows a breeding pair as images with text. The bound chat is the mother, and the father is
 * fetched by her PhotoID. show then fills each parent's composed image, a title with a recent-item
 * ribbon and ID, and an info line with the generation. Each bind also starts a Timer that counts
 * down to the mother's TakenTime once a second and shows 00:00:00 once that time is reached.
 * onRecycled cancels the timer, so it has to be called when the holder is reused.
 */
package com.garmeren.module.zodiac;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.widget.BaseViewHolder;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class ChatZodiacBreedHolder extends BaseViewHolder<Chat> {
    private static final String TAG = "ChatPeriscopeHolder";

    private ImageView motherImageView;
    private ImageView fatherImageView;
    private TextView fatherTitleView;
    private TextView fatherInfoView;
    private TextView motherTitleView;
    private TextView motherInfoView;
    private TextView timeView;
    private ViewGroup containerLayout;

    private int tileWidth;

    public Chat father;
    public Chat mother;

    private Timer timer;

    private View heartView;
    private ObjectAnimator objectAnimator;

    public ChatZodiacBreedHolder(View view) {
        super(view);
        heartView = view.findViewById(R.id.heart_icon_view);
        motherImageView = (ImageView) view.findViewById(R.id.mother_image_view);
        fatherImageView = (ImageView) view.findViewById(R.id.father_image_view);
        fatherTitleView = (TextView) view.findViewById(R.id.father_title_view);
        fatherInfoView = (TextView) view.findViewById(R.id.father_info_view);
        motherTitleView = (TextView) view.findViewById(R.id.mother_title_view);
        motherInfoView = (TextView) view.findViewById(R.id.mother_info_view);
        timeView = (TextView) view.findViewById(R.id.time_view);
        containerLayout = (ViewGroup) view.findViewById(R.id.container_layout);
    }

    @Override
    public void bindData(Chat data) {
        this.mother = data;
        this.father = null;
        // The result is applied only if the holder still holds this same mother. The check happens
        // on the UI thread before father is set and show runs.
        ChatProxy.getInstance().getChat(mother.PhotoID, new ChatCallback() {
            @Override
            public void callback(Chat chat) {
                if (this.ret == 1 && chat != null) {
                    mActivity.runOnUiThread(() -> {
                        if (data == mother) {
                            father = chat;
                            show();
                        }
                    });
                }
            }
        });

        setOnMultiClick(this.itemView);

        // A new timer starts on every bind after the previous one is cancelled, and onRecycled
        // cancels the last one.
        if (timer != null) {
            timer.cancel();
        }
        // Uses a non-daemon timer. The first tick comes at one second, then one follows each
        // second. The text is changed only on the UI thread.
        timer = new Timer("breed" + mother.ID, false);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                mActivity.runOnUiThread(() -> {
                    // Integer seconds left. For example, 3,725,900 ms ahead gives 3725, which
                    // DateUtil.getDurationTime formats.
                    long sec = (mother.TakenTime - System.currentTimeMillis()) / 1000;
                    if (sec > 0) {
                        String time = "" + DateUtil.getDurationTime((int) sec);
                        timeView.setText(time);
                    } else {
                        // Covers both a reached and a passed TakenTime.
                        timeView.setText("00:00:00");
                    }
                });
            }
        }, 1000, 1000);

    }

    @Override
    public void onRecycled() {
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
        // The final true, unlike the false in ChatEtherdogBreedHolder, is passed to composeZodiac
        // as is, along with Radius == 0 as a flag.
        Bitmap motherBm = ImageUtil.composeZodiac(mActivity, mother.SubType, mother.Radius == 0, mother.getExtraInfo("gene"), mother.getExtraInfo("xgene"),true);
        motherImageView.setImageBitmap(motherBm);
        motherTitleView.setText(mother.Title);
        // Appends the ribbon when TakenTime is less than seven days ago. A TakenTime in the future
        // gives a negative difference, so it also qualifies.
        if (System.currentTimeMillis() - mother.TakenTime < Constant.TIME_ONE_DAY * 7) {
            motherTitleView.append("🎀");
        }
        // The title ends as the chat's Title, an optional ribbon, a space and the ID.
        motherTitleView.append(" " + mother.ID);
        motherInfoView.setText(mActivity.getResources().getString(R.string.mother) + " . ");
        motherInfoView.append(mActivity.getResources().getString(R.string.generation) + " ");
        // Pattern "0" prints Radius with no decimals, so 2.0 shows as 2.
        motherInfoView.append(new DecimalFormat("0").format(mother.Radius));

        // Same layout as the mother's block, using the father's fields and the father label.
        Bitmap fatherBm = ImageUtil.composeZodiac(mActivity, father.SubType, father.Radius == 0, father.getExtraInfo("gene"), father.getExtraInfo("xgene"),true);
        fatherImageView.setImageBitmap(fatherBm);
        fatherTitleView.setText(father.Title);
        if (System.currentTimeMillis() - father.TakenTime < Constant.TIME_ONE_DAY * 7) {
            fatherTitleView.append("🎀");
        }
        fatherTitleView.append(" " + father.ID);
        fatherInfoView.setText(mActivity.getResources().getString(R.string.father) + " . ");
        fatherInfoView.append(mActivity.getResources().getString(R.string.generation) + " ");
        fatherInfoView.append(new DecimalFormat("0").format(father.Radius));
    }

    @Override
    public void setTileWidth(int w) {
        // Only stores the width. Unlike the other breed holder, the layout height is not changed
        // here.
        tileWidth = w;
    }

    @Override
    public void onSingleClicked() {
        // Navigates only once the father fetch for the current mother has completed.
        if (null != father && null != mother) {
            ContainerActivity.goZodiacBreedStatus(mActivity, father.ID, mother.ID, 0L);
        }
    }

    @Override
    public void onDoubleClicked() {

    }
}
