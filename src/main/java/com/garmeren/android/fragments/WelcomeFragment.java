/*
 * Shows the welcome screen: a swipeable pager of asset images named in the activity meta-data
 * "welcome_images", with a dot indicator that follows the selected page. AppConfiguration flags
 * decide which buttons appear (password reset, QR login, language switch) and which welcome helper
 * builds the controls in welcome_control_layout. The language button stores a new language, clears
 * cached data, announces the change on EventBus and relaunches the app's launch activity.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.events.LoginWithSynchroEvent;
import com.garmeren.android.events.SwitchLanguageEvent;
import com.garmeren.android.fragments.helper.AutoWelcomeHelper;
import com.garmeren.android.fragments.helper.BaseWelcomeHelper;
import com.garmeren.android.fragments.helper.DefaultWelcomeHelper;
import com.garmeren.android.fragments.helper.FirstWelcomeHelper;
import com.garmeren.android.fragments.helper.MixWelcomeHelper;
import com.garmeren.android.fragments.helper.SecondWelcomeHelper;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.PagerFlipperBar;

import java.util.ArrayList;
import java.util.List;

public class WelcomeFragment extends Fragment {
    private final static String TAG = "WelcomeFragment";
    private Activity mActivity;

    private PagerFlipperBar flipperBar;
    private ViewPager guidePager;
    private BaseWelcomeHelper mHelper;
    private ImageView image_qrCode;
    private ImageView image_lanage;
    private ImageView image_forgot;

    public static WelcomeFragment newInstance() {
        WelcomeFragment fragment = new WelcomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // There is no onAttach here, so this is the only place mActivity is set; sizes, assets and
        // helpers in onCreateView all depend on it.
        this.mActivity = this.getActivity();

        // 隐藏系统状态栏
        SystemUtil.hideSystemStatusBar(mActivity);

        this.getArguments();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_welcome, container, false);
        flipperBar = mView.findViewById(R.id.flipper_bar);
        // Indicator dots are 8dp each way, converted to pixels for this screen's density.
        flipperBar.setSize(Util.dip2px(mActivity, 8), Util.dip2px(mActivity, 8));


        image_forgot = mView.findViewById(R.id.image_forgot);
        image_forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContainerActivity.go(mActivity, 46);
            }
        });
        // The reset button shows only when chainDomain is non-empty and chainAccountAutoEnabled is
        // 0; a click opens ContainerActivity with code 46.
        if (!TextUtils.isEmpty(AppConfiguration.get().chainDomain) && AppConfiguration.get().chainAccountAutoEnabled == 0) {
            image_forgot.setVisibility(View.VISIBLE);
        } else {
            image_forgot.setVisibility(View.GONE);
        }
        image_qrCode = mView.findViewById(R.id.image_qrcode);
        image_lanage = mView.findViewById(R.id.image_lanagetransform);
        image_qrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The QR button only posts LoginWithSynchroEvent; whatever subscribes to it on
                // EventBus does the work.
                EventBus.getBus().post(new LoginWithSynchroEvent());
            }
        });
        image_lanage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The language value cycles like this: 0 becomes 1 on a Chinese system and 2
                // otherwise, 1 becomes 2, 2 becomes 1, and any other value becomes 0.
                int lanage = 0;
                if (AppConfiguration.get().language == 0) {
                    if (SystemUtil.isChinese(mActivity)) {
                        lanage = 1;
                    } else {
                        lanage = 2;
                    }
                } else if (AppConfiguration.get().language == 1) {
                    lanage = 2;
                } else if (AppConfiguration.get().language == 2) {
                    lanage = 1;
                }
                // The steps run in order: store and save the value, apply it, clear DaoCore's
                // cache, post SwitchLanguageEvent, then start the launch intent with
                // FLAG_ACTIVITY_CLEAR_TASK.
                AppConfiguration.get().language = lanage;
                AppConfiguration.save();
                SystemUtil.setLanguage(mActivity);
                DaoCore.clearCache();
                EventBus.getBus().post(new SwitchLanguageEvent());

                Intent mStartActivity = mActivity.getBaseContext().getPackageManager().getLaunchIntentForPackage(mActivity.getBaseContext().getPackageName());
                if (mStartActivity != null) {
                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(mStartActivity);
                }
            }
        });
        // The language and QR buttons are shown or hidden together, and are visible only when
        // welSync is 1.
        if (AppConfiguration.get().welSync == 1) {
            image_lanage.setVisibility(View.VISIBLE);
            image_qrCode.setVisibility(View.VISIBLE);
        } else {
            image_lanage.setVisibility(View.GONE);
            image_qrCode.setVisibility(View.GONE);
        }

        guidePager = mView.findViewById(R.id.guidePager);
        guidePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Keeps the indicator dot in step with the page that has been swiped to.
                flipperBar.setIndex(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // Must follow the lookup of flipperBar, because the adapter's constructor shows and resets
        // it.
        GuideAdapter adapter = new GuideAdapter();
        guidePager.setAdapter(adapter);

        // The first matching rule picks the helper. welcomeStyle 1 or 2 gives the First or Second
        // helper. Otherwise, a non-empty cybchainapiDomain with chainAccountAutoEnabled 0 or 2
        // gives Mix or Auto and hides text_layout. Anything else gives Default. Example:
        // welcomeStyle 0, domain set, enabled 2 gives AutoWelcomeHelper.
        if (AppConfiguration.get().welcomeStyle == 1) {
            mHelper = new FirstWelcomeHelper((FragmentActivity) mActivity, mView.findViewById(R.id.welcome_control_layout));
        } else if (AppConfiguration.get().welcomeStyle == 2) {
            mHelper = new SecondWelcomeHelper((FragmentActivity) mActivity, mView.findViewById(R.id.welcome_control_layout));
        } else if (!TextUtils.isEmpty(AppConfiguration.get().cybchainapiDomain) && AppConfiguration.get().chainAccountAutoEnabled == 0) {
            mHelper = new MixWelcomeHelper((FragmentActivity) mActivity, mView.findViewById(R.id.welcome_control_layout));
            mView.findViewById(R.id.text_layout).setVisibility(View.INVISIBLE);
        } else if (!TextUtils.isEmpty(AppConfiguration.get().cybchainapiDomain) && AppConfiguration.get().chainAccountAutoEnabled == 2) {
            mHelper = new AutoWelcomeHelper((FragmentActivity) mActivity, mView.findViewById(R.id.welcome_control_layout));
            mView.findViewById(R.id.text_layout).setVisibility(View.INVISIBLE);
        } else {
            mHelper = new DefaultWelcomeHelper((FragmentActivity) mActivity, mView.findViewById(R.id.welcome_control_layout));
        }
        // Whichever helper was chosen builds its controls now, inside welcome_control_layout.
        mHelper.initView();

        // homeStyle 302 sets text_layout to GONE, overriding INVISIBLE from the Mix or Auto
        // branches.
        if (AppConfiguration.get().homeStyle == 302) {
            mView.findViewById(R.id.text_layout).setVisibility(View.GONE);
        }

        return mView;
    }

    /**
     * Gives one center-cropped ImageView page per asset name listed in welcome_images.
     */
    private class GuideAdapter extends PagerAdapter {
        List<String> welcomeImages = new ArrayList<>();

        private GuideAdapter() {
            String values = SystemUtil.getActivityMetaData(mActivity, "welcome_images");
            // Example: "a.jpg,,b.jpg" splits into three entries, the empty one is skipped, and two
            // pages remain; with two or more pages the indicator is shown and reset to page 0.
            String[] images = values.split(",");
            if (null != images && images.length > 0) {
                for (String imageName : images) {
                    if (TextUtils.isEmpty(imageName))
                        continue;
                    welcomeImages.add(imageName);
                }
            }
            if (welcomeImages.size() > 1) {
                flipperBar.setVisibility(View.VISIBLE);
                flipperBar.reset(welcomeImages.size(), 0);
            }
        }

        @Override
        public int getCount() {
            return welcomeImages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Each page gets a new view and a bitmap read from assets again; nothing is cached,
            // and destroyItem removes the view.
            ImageView imageView = new ImageView(mActivity);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Bitmap bitmap = ImageUtil.loadAssetsImage(mActivity, welcomeImages.get(position));

            imageView.setImageBitmap(bitmap);

            container.addView(imageView);

            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so an identity check is
            // enough.
            return view == object;
        }
    }

}
