/*
 * Shows the result of a question round between the active user and another user, with sum
 * questions of which correctNumber were right, and a match when all were right. onCreateView loads
 * both users' faces into a blurred background and two icons, while initData sets titles, counts,
 * buttons and, for accounts not created today, ads when the channel's bottomAds setting allows. On
 * a match the chat button asks for a room through a command and opens it; otherwise it finishes
 * the activity, as the back button does. setConfigChange sets the two panels side by side in
 * landscape and stacked otherwise, showing the matching title pair.
 */
package com.garmeren.module.cupid.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.FontTextView;
import com.makeramen.roundedimageview.RoundedImageView;

/**
 * pair fragment
 */

public class PairFragment extends Fragment {

    /**
     * infoLayout and chatLayout are the two panels inside containerLayout that setConfigChange
     * arranges.
     */
    private RelativeLayout infoLayout, chatLayout;
    private LinearLayout containerLayout;
    private RoundedImageView userIcon1, userIcon2, backBtn;
    private RoundedImageView pairImage;
    private Activity mActivity;
    private FontTextView title1, number1;
    private FontTextView title2, number2;
    private Button chatBtn;
    /**
     * correctNumber equal to sum is a match; sum minus correctNumber is the wrong count.
     */
    private int sum, correctNumber;
    /**
     * Boxed so they can be stored with putSerializable and cast back in onCreate.
     */
    private Long activeUserId, accessedUserId, channelId;
    private Matrix matrix = new Matrix();
    private LinearLayout adsLayout;
    private AdsProxy adsProxy;

    /**
     * The system recreates the fragment through this no-argument constructor, and the values then
     * come from the arguments.
     */
    public PairFragment() {
    }

    /**
     * The values are kept in fields and also in the arguments bundle, so they are restored if the
     * system recreates the fragment.
     */
    public static PairFragment newInstance(int sum, int correctNumber, Long activeUserId, Long accessedUserId,
                                           Long channelId) {
        Bundle args = new Bundle();
        args.putInt("sum", sum);
        args.putInt("correctNumber", correctNumber);
        args.putSerializable("activeUserId", activeUserId);
        args.putSerializable("accessedUserId", accessedUserId);
        args.putSerializable("channelId", channelId);
        PairFragment fragment = new PairFragment();
        fragment.setArguments(args);
        fragment.sum = sum;
        fragment.correctNumber = correctNumber;
        fragment.activeUserId = activeUserId;
        fragment.accessedUserId = accessedUserId;
        fragment.channelId = channelId;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments overwrite the fields set by newInstance, so a recreated fragment gets the same
        // values; without arguments the fields keep 0 and null.
        if (args != null) {
            sum = args.getInt("sum");
            correctNumber = args.getInt("correctNumber");
            activeUserId = (Long) args.getSerializable("activeUserId");
            accessedUserId = (Long) args.getSerializable("accessedUserId");
            channelId = (Long) args.getSerializable("channelId");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_pair, container, false);
        mActivity = getActivity();
        // onDestroy ends this registration.
        EventBus.getBus().register(this);
        initView(rootView);
        initData();
        // The accessed user's face becomes the root background, passed to blurImage with 200,
        // while the icons below pass 1; it is set only while mActivity is non-null.
        UserProxy.getInstance().getProfile(accessedUserId, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FaceLoader.load(mActivity, event.AccountID, Util.getShortName(event.FirstName, event.LastName),
                                Util.getBackgroundColor(event.AccountID), SystemUtil.getScreenWidth(mActivity), new FaceLoader.FaceHandler() {
                                    @Override
                                    public void handleBitmap(Bitmap bitmap) {
                                        Bitmap blurBitmap = ImageUtil.blurImage(bitmap, 200, false);
                                        if (mActivity != null) {
                                            rootView.setBackground(new BitmapDrawable(mActivity.getResources(), blurBitmap));
                                        }
                                    }
                                });
                    }
                });
            }
        });

        // userIcon1 shows the accessed user and userIcon2 the active user.
        UserProxy.getInstance().getProfile(accessedUserId, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FaceLoader.load(mActivity, event.AccountID, Util.getShortName(event.FirstName, event.LastName),
                                Util.getBackgroundColor(event.AccountID), SystemUtil.getScreenWidth(mActivity), new FaceLoader.FaceHandler() {
                                    @Override
                                    public void handleBitmap(Bitmap bitmap) {
                                        Bitmap blurBitmap = ImageUtil.blurImage(bitmap, 1, false);
                                        userIcon1.setImageBitmap(blurBitmap);
                                    }
                                });
                    }
                });
            }
        });

        UserProxy.getInstance().getProfile(activeUserId, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FaceLoader.load(mActivity, event.AccountID, Util.getShortName(event.FirstName, event.LastName),
                                Util.getBackgroundColor(event.AccountID), SystemUtil.getScreenWidth(mActivity), new FaceLoader.FaceHandler() {
                                    @Override
                                    public void handleBitmap(Bitmap bitmap) {
                                        Bitmap blurBitmap = ImageUtil.blurImage(bitmap, 1, false);
                                        userIcon2.setImageBitmap(blurBitmap);
                                    }
                                });
                    }
                });
            }
        });

        return rootView;
    }

    private void initData() {
        // Ads are only considered when the logged-in account was not created today, judged by
        // DateUtil.isCreatToday from its CreateTime.
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!DateUtil.isCreatToday(event.CreateTime)) {
                            EventProxy.getInstance().getEvent(channelId, true, new EventCallback() {
                                @Override
                                public void callback(Event event) {
                                    super.callback(event);
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String bottomAds = event.getTransferInfo("bottomAds");
                                            // A channel value of "0" always hides ads and "1"
                                            // shows them; any other value, null included, falls
                                            // back to the app-wide bottomAds, shown only when it
                                            // is 1. For example, a null channel value with an app
                                            // setting of 1 shows ads, and with 0 hides them.
                                            if (!"0".equals(bottomAds) && (AppConfiguration.get().bottomAds == 1 || "1".equals
                                                    (bottomAds))) {
                                                adsLayout.setVisibility(View.VISIBLE);
                                                adsProxy = new AdsProxy();
                                                adsProxy.insertAds(mActivity, adsLayout, 2);
                                            }
                                        }
                                    });
                                }
                            });

                        }
                    }
                });
            }
        });

        // The titles, button text and image depend on whether every answer was right: sum 5 with 5
        // right is a match, sum 5 with 3 right is not.
        if (sum == correctNumber) {
            title1.setText("It's a match");
            title2.setText("It's a match");
            chatBtn.setText("Chat Now");
            pairImage.setImageResource(R.mipmap.icon_match);
        } else {
            title1.setText("Sorry, so close");
            title2.setText("Sorry, so close");
            chatBtn.setText("Keep Playing");
            // On a miss the pair image is placed at the parent's bottom, aligned to ll_1's left
            // edge plus 90 passed through Util.dip2px, and the second icon is hidden.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams
                    (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.ll_1);
            layoutParams.leftMargin = Util.dip2px(mActivity, 90);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            pairImage.setLayoutParams(layoutParams);
            pairImage.setImageResource(R.mipmap.icon_sorry);
            userIcon2.setVisibility(View.GONE);
        }
        // Both labels carry the same text, e.g. sum 5 with 3 right gives "3 question right, 2
        // wrong"; setConfigChange decides which one is visible.
        number1.setText(correctNumber + " question right, " + (sum - correctNumber) + " wrong");
        number2.setText(correctNumber + " question right, " + (sum - correctNumber) + " wrong");

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.finish();
            }
        });
        chatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On a match a command naming the accessed user is sent, and the first returned
                // Like is opened as a room on the UI thread; with ret other than 1 or no likes,
                // nothing happens.
                if (sum == correctNumber) {
                    EventProxy.getInstance().command(1037556l, ":?@" + accessedUserId, null, null, new CommandCallback () {
                        @Override
                        public void callback() {
                            if (ret == 1 && likes != null && likes.size() > 0) {
                                final Like room = likes.get(0);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        RoomActivity.goActivity(mActivity, room.ID);
                                    }
                                });
                            }
                        }
                    });
                } else {
                    mActivity.finish();
                }
            }
        });

    }

    private void initView(View view) {
        infoLayout = (RelativeLayout) view.findViewById(R.id.pair_info_layout);
        chatLayout = (RelativeLayout) view.findViewById(R.id.pair_chat_layout);
        containerLayout = (LinearLayout) view.findViewById(R.id.pair_fragment_layout);
        title1 = (FontTextView) view.findViewById(R.id.pair_title_tv);
        number1 = (FontTextView) view.findViewById(R.id.pair_num_tv);
        title2 = (FontTextView) view.findViewById(R.id.pair_title_tv1);
        number2 = (FontTextView) view.findViewById(R.id.pair_num_tv1);
        backBtn = (RoundedImageView) view.findViewById(R.id.pair_back_btn);
        chatBtn = (Button) view.findViewById(R.id.pair_chat_btn);
        userIcon1 = (RoundedImageView) view.findViewById(R.id.user_icon1);
        userIcon2 = (RoundedImageView) view.findViewById(R.id.user_icon2);
        pairImage = (RoundedImageView) view.findViewById(R.id.pair_image);
        adsLayout = (LinearLayout) view.findViewById(R.id.ads_layout);
        // Runs after every view is found, since setConfigChange changes them, and needs mActivity
        // set by onAttach or onCreateView.
        setConfigChange(mActivity.getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Called when the host handles the change itself instead of being recreated, so the panels
        // are arranged again here.
        setConfigChange(newConfig);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the bus registration made in onCreateView.
        EventBus.getBus().unregister(this);
    }

    /**
     * Landscape sets the panels side by side with weights 1 and 1 and shows the second title and
     * count; any other orientation stacks them with weights 2 and 5 and shows the first pair.
     */
    public void setConfigChange(Configuration configChange) {
        if (configChange.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            containerLayout.setOrientation(LinearLayout.HORIZONTAL);
            infoLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
                    .LayoutParams.MATCH_PARENT, 1));
            chatLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
                    .LayoutParams.MATCH_PARENT, 1));
            title1.setVisibility(View.GONE);
            number1.setVisibility(View.GONE);
            title2.setVisibility(View.VISIBLE);
            number2.setVisibility(View.VISIBLE);
        } else {
            containerLayout.setOrientation(LinearLayout.VERTICAL);
            infoLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
                    .LayoutParams.MATCH_PARENT, 2));
            chatLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
                    .LayoutParams.MATCH_PARENT, 5));
            title2.setVisibility(View.GONE);
            number2.setVisibility(View.GONE);
            title1.setVisibility(View.VISIBLE);
            number1.setVisibility(View.VISIBLE);
        }
    }
}
