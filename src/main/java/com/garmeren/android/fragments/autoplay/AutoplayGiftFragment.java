/*
 * Shows a gift result screen inside autoplay: it inflates the gift result layout, loads the gift
 * image and its cash points, inserts ads and fires a burst of diamond particles over the top area.
 * The gift Chat and nag id come in through newInstance and are kept in the arguments, so onCreate
 * can restore them. When the autoplay host calls start, the cached nag item for the gift is
 * removed and a comment that references the gift is sent. pause and dispose do nothing, and
 * onDestroy releases the ads and cancels the particles.
 */
package com.garmeren.android.fragments.autoplay;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.GiftResultPopup;
import com.garmeren.android.view.nag.NagDao;
import com.google.gson.Gson;
import com.plattysoft.leonids.ParticleSystem;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AutoplayGiftFragment extends AbstractAutoplayFragment {

    private View contentView;
    private Chat mGift;
    private Long mNagId;
    private GiftResultPopup.ResultCallback mCallback;
    private PopupWindow popupWindow;
    private View backBtn;
    private ImageView currencyView;
    private ImageView giftView;
    private TextView pointView;
    private AdsProxy adsProxy;
    private LinearLayout adsLayout;
    private FrameLayout topLayout;

    /**
     * Built in onCreateView and cancelled in onDestroy, so emission does not outlive the fragment.
     */
    private ParticleSystem ps;

    public AutoplayGiftFragment() {
    }

    /**
     * Fields are set and also put in arguments (mGift as JSON), so mGift and mNagId are restored
     * if the system recreates the fragment.
     */
    public static AutoplayGiftFragment newInstance(Long nagId, Chat gift) {
        AutoplayGiftFragment fragment = new AutoplayGiftFragment();
        fragment.mGift = gift;
        fragment.mNagId = nagId;
        Bundle args = new Bundle();
        args.putSerializable("mNagId", nagId);
        args.putString("mGift", new Gson().toJson(gift));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // mNagId is always taken from the arguments. mGift is parsed from JSON only when the
            // field is still null, which happens after the system recreates the fragment rather
            // than after newInstance.
            mNagId = (Long) args.getSerializable("mNagId");
            if (mGift == null)
                mGift = new Gson().fromJson(args.getString("mGift"), Chat.class);
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.gift_result_popup, container, false);
        topLayout = (FrameLayout) content.findViewById(R.id.top_layout);
        adsLayout = (LinearLayout) content.findViewById(R.id.ads_layout);
        popupWindow = new PopupWindow(content, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        backBtn = content.findViewById(R.id.back_btn);
        backBtn.setVisibility(View.GONE);
        currencyView = (ImageView) content.findViewById(R.id.currency_view);
        pointView = (TextView) content.findViewById(R.id.point_view);
        giftView = (ImageView) content.findViewById(R.id.gift_view);
        // Picasso loads FileUrl asynchronously, so the view can show the image after onCreateView
        // has returned.
        Picasso.with(getContext()).load(mGift.FileUrl).into(giftView);
        // Appending the empty string turns the numeric points into text; setText with a bare int
        // would be read as a resource id.
        pointView.setText(mGift.CashPoints + "");
        currencyView.setImageResource(R.mipmap.diamond);
        adsProxy = new AdsProxy();
        // The ads put into adsLayout are released through the same proxy in onDestroy.
        adsProxy.insertAds(getActivity(), adsLayout, 0);
        Drawable drawable = getActivity().getResources().getDrawable(R.mipmap.diamond);
        // At most 20 particles live at once, each for 1000 ms, and they are drawn over topLayout.
        ps = new ParticleSystem(getActivity(), 20, drawable, 1000, topLayout);
        ps.setScaleRange(0.3f, 1.1f);
        // Leonids measures angles clockwise from the right, so the range 220 to 320 degrees is an
        // upward fan, and the 90-degree acceleration pulls particles back down like gravity.
        ps.setSpeedModuleAndAngleRange(0.07f, 0.16f, 220, 320);
        ps.setRotationSpeedRange(90, 180);
        ps.setAcceleration(0.00008f, 90);
        ps.setFadeOut(300, new AccelerateInterpolator());
        // Emits from the horizontal screen centre, 170 dp down, at 100 particles per second, until
        // cancel is called in onDestroy.
        ps.emit(SystemUtil.getScreenWidth(getActivity()) / 2, Util.dip2px(getActivity(), 170), 100);
        return content;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (adsProxy != null) {
            adsProxy.destroy();
        }
        if (ps != null) {
            ps.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void start() {
        // A nag id of zero or less skips both the cache removal and the comment.
        if (mNagId > 0) {
            // Removes the cached item keyed by this nag id and the gift's ID.
            NagDao.removeCacheItem(getContext(), mNagId, mGift.ID);

            List<NameValue> nvs = NameValue.list();
            nvs.add(new NameValue("referenceid", mGift.ID));

            // The comment goes to the gift's FollowingID with a referenceid pair set to the gift
            // ID. The callback ignores the returned Comment, so a failed send has no effect here.
            CommentProxy.getInstance().sendComment(mGift.FollowingID, 12820883L, 6, 23, nvs, new CommentCallback() {
                @Override
                public void callback(Comment comment) {

                }
            });
        }
    }

    @Override
    public void pause() {

    }

    @Override
    public void dispose() {

    }
}
