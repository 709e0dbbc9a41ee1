/*
 * Shows one Event as a shop item detail: title, rich content, an image pager, the owner's name,
 * avatar and distance, prices and a quantity stepper. The constructor copies the given comments
 * once and wires the listeners; bindData then fills the views from the bound event and those
 * comments. The plus and minus buttons keep the displayed quantity between 1 and 999 and broadcast
 * each change as a ChangedQuantityEvent. bindData also fetches the event again and closes the host
 * activity if none comes back.
 */
package com.garmeren.module.shop;

import android.graphics.Paint;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.ChangedQuantityEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.forum.TopForumViewPager;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

class ItemShopUsViewHolder extends BaseViewHolder<Event> {

	private TextView msgTitleView;
	private TextView messageContentView;
	private final TextView pirceOutView, tvPriceView,addQuantity,reducequantity,edtQuantity;
	public Event event;
	private Event mEvent;
	private final TextView userName;
	private final TextView userLocation;
	private final RoundedImageView userIcon;
	private final RelativeLayout imageContainerView;
	private final List<Comment> comments = new ArrayList<>();

	ItemShopUsViewHolder(View view, List<Comment> comments) {
		super(view);
		// The comments are copied into the holder's own list, so later changes to the caller's
		// list are not seen; they feed the image pager in bindData.
		if (comments.size() != 0) {
			this.comments.addAll(comments);
		}
		messageContentView = (TextView) view.findViewById(R.id.description_view);
		msgTitleView = (TextView) view.findViewById(R.id.msg_title_view);
		tvPriceView = (TextView) view.findViewById(R.id.tv_price_view);
		pirceOutView = (TextView) view.findViewById(R.id.price_out_view);
		pirceOutView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG); //添加删除线
		userName = (TextView) view.findViewById(R.id.user_name);
		userLocation = (TextView) view.findViewById(R.id.user_location);
		imageContainerView = (RelativeLayout) view.findViewById(R.id.image_container_view);
		userIcon = (RoundedImageView) view.findViewById(R.id.icon);
		addQuantity = (TextView) view.findViewById(R.id.add_quantity);
		reducequantity = (TextView) view.findViewById(R.id.reduce_quantity);
		edtQuantity = (TextView) view.findViewById(R.id.edt_quantity);
		userIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The profile is opened for the absolute account ID of the event that is bound at
				// tap time.
				ActivityHelper.goProfile(view.getContext(), Math.abs(event.getAccountId()));
			}
		});
		addQuantity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The quantity is read back from the text view, so it must hold an integer or
				// parseInt throws. For example, "5" becomes 6, while "999" would become 1000 and
				// is capped at 999.
				int num = Integer.parseInt(edtQuantity.getText().toString().trim()) + 1;
				if(num>=999){
					num=999;
				}
				edtQuantity.setText(""+num);
				EventBus.getBus().post(new ChangedQuantityEvent(num));
			}
		});
		reducequantity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The lower bound is 1: "2" becomes 1, and "1" would become 0 and is raised back
				// to 1.
				int num = Integer.parseInt(edtQuantity.getText().toString().trim()) - 1;
				if(num<1){
					num=1;
				}
				edtQuantity.setText(""+num);
				EventBus.getBus().post(new ChangedQuantityEvent(num));
			}
		});
	}


	@Override
	public void bindData(Event item) {
		this.event = item;
		List<String> urls = new ArrayList<String>();
		// An empty title hides the title view; empty content shows a placeholder string instead.
		if (!TextUtils.isEmpty(item.getTitle())) {
			msgTitleView.setText(item.getTitle());
			msgTitleView.setVisibility(View.VISIBLE);
		} else {
			msgTitleView.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(item.getContent())) {
			Util.setRichText(messageContentView, item.getContent());
		} else {
			messageContentView.setText(mActivity.getString(R.string.info_nothing));
		}
		// Pager images are the signed cover URL first, then the signed PageUrl of each comment of
		// type 48, in list order. Comments of other types, or with an empty PageUrl, are skipped.
		if (!TextUtils.isEmpty(item.CoverUrl)) {
			urls.add(TransferMgr.signUrl(item.CoverUrl));
		}
		for (int i = 0; i < comments.size(); i++) {
			Comment comment = comments.get(i);
			if (comment.CommentType == 48) {
				if (!TextUtils.isEmpty(comment.PageUrl)) {
					urls.add(TransferMgr.signUrl(comment.PageUrl));
				}
			}
		}
		if(urls.size() > 0) {
			imageContainerView.setVisibility(View.VISIBLE);
			// The pager is sized by the smaller screen side, for example 1080 on a 1080×1920
			// screen.
			TopForumViewPager topForumViewPager=new TopForumViewPager(mActivity, Math.min(SystemUtil.getScreenWidth(mActivity), SystemUtil.getScreenHeight(mActivity)));
			topForumViewPager.getContentView();
			View contentView = topForumViewPager.getContentView();
			topForumViewPager.setData(urls);
			imageContainerView.addView(contentView);
		}else{
			imageContainerView.setVisibility(View.GONE);
		}
		userName.setText(item.getAccountName());
		// The avatar is keyed by the absolute account ID. It uses initials from the first and last
		// name, a colour derived from the raw AccountID, and the icon's layout width as its size.
		FaceLoader.load(userIcon.getContext(), Math.abs(item.AccountID), Util.getShortName(item.FirstName, item.LastName), Util.getBackgroundColor(item.AccountID), userIcon.getLayoutParams().width, userIcon);
		// Distance is computed from the location in AppConfiguration to the item's Lat/Log only
		// when Util accepts the coordinates; otherwise a fixed placeholder string appears.
		if (Util.validateLocation(item.Lat, item.Log)) {
			Double s = Util.distance(AppConfiguration.get().lat, AppConfiguration.get().lng, item.Lat, item.Log);
			userLocation.setText(Util.convertDistance(mActivity, s));
		} else {
			userLocation.setText(mActivity.getString(R.string.unknow_planet));
		}
		// With Points above 0, both price views show the value: 25 gives "$25" and the outPrice
		// label plus "$25". Otherwise the struck-through view is cleared and tvPriceView is not
		// set.
		pirceOutView.setText(item.Points > 0 ? mActivity.getString(R.string.outPrice) + "$" + item.Points : "");
		if (item.Points > 0) {
			tvPriceView.setText("$" + item.Points);
		}
		// The bound event is fetched again by ID and the result is stored on the UI thread. A null
		// result shows a short notice and closes the host activity.
		EventProxy.getInstance().getEvent(item.getId(), true, new EventCallback() {
			@Override
			public void callback(final Event event) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mEvent = event;
						if (mEvent == null) {
							Snackbar.make(msgTitleView, R.string.null_message, Snackbar.LENGTH_SHORT).show();
							mActivity.finish();
						}
					}
				});
			}
		});
	}

	@Override
	public void setTileWidth(int tileWidth) {
	}

}
