/*
 * Fills a full-size timeline tile from a Chat: a cover image or generated face, the author name
 * and time since the last change, an action badge chosen from the stream URL and ownership, the
 * description, and counters for comments, distance, viewers, shares, votes and price. bindData
 * reads the chat's fields and sets text, visibility and click listeners on each view. setTileWidth
 * stores a square size and moves views to fit it, and bindData then uses that size to request the
 * cover. Taps either select the chat and finish the activity when isSelectFunction is true, or go
 * to the multi-click handler whose single and double callbacks open the chat or the chat list.
 */
package com.garmeren.android.view.timeline;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.ApplicationContext;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.BroadcastFixer;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class ChatFullHolder extends BaseViewHolder<Chat> {
    private static final String TAG=ChatFullHolder.class.getSimpleName();

    public ImageView headIconView;
    public TextView nameView;
    public TextView timeView;
    public TextView durationView;
    public TextView actionView;
    public ImageView themeView;
    public TextView descriptionView;
    public TextView commentView;
    public TextView distanceView;
    public TextView viewerView;
    public TextView shareView;
    public TextView favView;
    public ImageView commentIcon;
    public ImageView distanceIcon;
    public ImageView viewerIcon;
    public ImageView shareIcon;
    public ImageView favIcon;
    public ImageView moreView;
    public View privateTagView;
    public View buyBtn;

    private ImageView priceIconView;
    private TextView priceAmountView;
    /**
     * Side of the square cover set by setTileWidth. It is zero until that call, and a value of
     * zero or less makes bindData fall back to the cover's layout params for the image load size.
     */
    private int tileWidth;

	/**
	 * Chat from the latest bindData. The click listeners made in bindData read this field when
	 * they fire, so they act on the current binding, and the fix callback writes the repaired
	 * PageUrl back into it.
	 */
	public Chat chat;

    public ChatFullHolder(View itemView){
        super(itemView);
        this.headIconView=(ImageView) itemView.findViewById(R.id.head_icon_view);
        this.nameView=(TextView)itemView.findViewById(R.id.user_name_view);
        this.timeView=(TextView)itemView.findViewById(R.id.time_view);
        this.durationView=(TextView)itemView.findViewById(R.id.duration_time_view);
        this.actionView=(TextView)itemView.findViewById(R.id.action_text_view);
        this.themeView=(ImageView) itemView.findViewById(R.id.theme_image_view);
        this.descriptionView=(TextView)itemView.findViewById(R.id.description_view);
		// LinkMovementMethod lets links in the rich description text set in bindData respond to
		// taps.
		this.descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        this.commentView=(TextView)itemView.findViewById(R.id.chat_count_view);
        this.distanceView=(TextView)itemView.findViewById(R.id.location_distance_view);
        this.viewerView=(TextView)itemView.findViewById(R.id.viewer_count_view);
        this.shareView=(TextView)itemView.findViewById(R.id.share_count_view);
        this.favView=(TextView)itemView.findViewById(R.id.fav_count_view);
        this.commentIcon=(ImageView) itemView.findViewById(R.id.chat_count_icon);
        this.distanceIcon=(ImageView) itemView.findViewById(R.id.location_distance_icon);
        this.viewerIcon=(ImageView) itemView.findViewById(R.id.viewer_count_icon);
        this.shareIcon=(ImageView) itemView.findViewById(R.id.share_count_icon);
        this.favIcon=(ImageView) itemView.findViewById(R.id.fav_count_icon);
        this.moreView=(ImageView) itemView.findViewById(R.id.more_view);
        this.privateTagView = itemView.findViewById(R.id.private_tag_view);
        this.buyBtn = itemView.findViewById(R.id.buy_it_btn);

        priceAmountView = (TextView) itemView.findViewById(R.id.price_amount_view);
        priceIconView = (ImageView) itemView.findViewById(R.id.price_icon_view);
    }

	@Override
	public void bindData(Chat data) {
		chat = data;
		// A stream URL ending in "-.m3u8" whose chat was last modified more than
		// Constant.FIVE_MINUTES ago is rewritten in place on the Chat object. For example,
		// "abc-.m3u8" becomes "abc-event.m3u8", and the badge logic below then takes the event
		// branch.
		if(chat.PageUrl != null && chat.PageUrl.endsWith("-.m3u8") && System.currentTimeMillis() - chat.ModifyTime > Constant.FIVE_MINUTES){
			chat.PageUrl = chat.PageUrl.replaceAll("-.m3u8", "-event.m3u8");
		}
		String displayName = Util.getShortName(chat.m_FirstName, chat.m_LastName);
		if(privateTagView != null){
			// A negative AccountID shows the private tag. Elsewhere this method uses
			// Math.abs(AccountID) as the account id.
			privateTagView.setVisibility(data.AccountID < 0 ? View.VISIBLE : View.GONE);
		}

		if(chat.FileUrl != null && chat.FileUrl.length() > 0){
			String imageUrl = TransferMgr.signUrl(chat.FileUrl);
                // With no tile width set, the cover's own layout size is used. Otherwise a
                // tileWidth square is passed through Util.resize, and Picasso loads the signed URL
                // at that size with a center crop.
                int width = tileWidth <= 0 ? themeView.getLayoutParams().width : tileWidth;
                int height = tileWidth <= 0 ? themeView.getLayoutParams().height : tileWidth;
                int []loadSize = Util.resize(width, height);
                Picasso.with(themeView.getContext()).load(imageUrl).resize(loadSize[0], loadSize[1]).centerCrop().into(themeView, new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError() {
                    }
                });
		}else{
			// Without a file URL, the cover gets a generated face built from the absolute account
			// id, the short name and a colour derived from that id.
			FaceLoader.load(themeView.getContext(), Math.abs(chat.AccountID), displayName, Util.getBackgroundColor(Math.abs(chat.AccountID)),
					themeView.getLayoutParams().width, themeView);
		}

		if(headIconView != null) {
			FaceLoader.load(headIconView.getContext(), Math.abs(chat.AccountID), displayName, Util.getBackgroundColor(Math.abs(chat.AccountID)),
					headIconView.getLayoutParams().width, headIconView);
		}
		nameView.setText(chat.getAccountName());
		if(timeView != null) {
			// Renders as "(" + relative time + the "ago" string + ")".
			timeView.setText("(" + DateUtil.getDateTimeAgo(timeView.getContext(), chat.ModifyTime) + timeView.getContext().getResources().getString(R.string.ago) + ")");
		}

		// A chat with a "file" extra shows neither badge nor duration. A non-empty PageUrl picks a
		// badge below, and an empty one hides both views.
		if(chat.hasExtraInfo("file")) {
			actionView.setVisibility(View.GONE);
			durationView.setVisibility(View.GONE);
		} else if(!TextUtils.isEmpty(chat.PageUrl)) {
			// The duration passed in is the absolute PhotoID times 10; for example, PhotoID -42
			// gives 420.
			durationView.setText(DateUtil.getDurationTime(Math.abs(chat.PhotoID) * 10));

			if(actionView != null) {
				// For VOD playlists and YouTube pages, the owner gets a "continue broadcast" badge
				// that opens the recorder, and anyone else gets a replay badge with no tap action.
				if(chat.PageUrl.endsWith("-vod.m3u8") || chat.PageUrl.startsWith("https://www.youtube.com")) {
					// The user owns the chat when the absolute account id equals the configured
					// ACCOUNT_ID.
					if (Math.abs(chat.AccountID) == AppConfiguration.get().ACCOUNT_ID) {
						actionView.setText(ApplicationContext.getApplication().getString(R.string.continue_broadcast));
						actionView.setBackgroundColor(actionView.getContext().getResources().getColor(R.color.continue_pink));
						actionView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(isSelectFunction()){
									return ;
								}
								// The recorder level is 1 when the chat has an "audio" extra and 0
								// otherwise.
								boolean audiolevel = chat.hasExtraInfo("audio");
								int level = audiolevel ? 1 : 0;
								// On Android M and later, record permission is checked at runtime
								// first, and the tap does nothing more when
								// requestRecordPermission returns false.
								if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.M){
									if(!SystemUtil.requestRecordPermission(mActivity)){
										return;
									}
								}
								HLSRecorderActivity.goActivity(mActivity, chat.getFollowingId(), null, level, chat.getId());
							}
						});
					} else {
						actionView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_replay));
						actionView.setBackgroundColor(actionView.getContext().getResources().getColor(R.color.action_blue));
						// Clears any listener left from an earlier bindData on this holder, so a
						// replay badge does nothing when tapped.
						actionView.setOnClickListener(null);
					}
				} else if(chat.PageUrl.endsWith("-event.m3u8")){
					if (Math.abs(chat.AccountID) == AppConfiguration.get().ACCOUNT_ID) {
						actionView.setText(ApplicationContext.getApplication().getString(R.string.fix));
						actionView.setBackgroundColor(actionView.getContext().getResources().getColor(R.color.icon_green));
						actionView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// When the callback's ret equals 1, the PageUrl of the chat it
								// returns is copied into the holder's current chat, so later taps
								// and binds see the repaired URL.
								new BroadcastFixer(actionView.getContext(), chat, new ChatCallback() {
									@Override
									public void callback(Chat chat, List<Comment> comments) {
										if (ret == 1) {
											ChatFullHolder.this.chat.PageUrl = chat.PageUrl;
										}
									}
								}).executeFix();
							}
						});
					} else {
						actionView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_replay));
						actionView.setBackgroundColor(actionView.getContext().getResources().getColor(R.color.action_blue));
						actionView.setOnClickListener(null);
					}
				} else {
					// Here the owner test uses the account id. A cache file
					// named after the chat id also enables the fix action.
					File cached = new File(FileUtil.getDirectory("cache"), chat.getId().toString());
					if (Math.abs(chat.AccountID) == AppConfiguration.get().ACCOUNT_ID || cached.exists()) {
						actionView.setText(ApplicationContext.getApplication().getString(R.string.fix));
						actionView.setBackgroundColor(actionView.getContext().getResources().getColor(R.color.icon_green));
						actionView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(isSelectFunction()){
										return ;
								}
								new BroadcastFixer(actionView.getContext(), chat, new ChatCallback() {
									@Override
									public void callback(Chat chat, List<Comment> comments) {
										if (ret == 1) {
											ChatFullHolder.this.chat.PageUrl = chat.PageUrl;
										}
									}
								}).executeFix();
							}
						});
					} else {
						// A chat that is neither owned nor cached is shown as live, with no tap
						// action.
						actionView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_living));
						actionView.setBackgroundColor(actionView.getContext().getResources().getColor(R.color.live_red));
						actionView.setOnClickListener(null);
					}
				}
				// Visibility is set again on each bind because an earlier bind may have hidden the
				// badge for a "file" chat or an empty URL.
				actionView.setVisibility(View.VISIBLE);
			}
			durationView.setVisibility(View.VISIBLE);
		}else{
			durationView.setVisibility(View.GONE);
			if(actionView != null)
				actionView.setVisibility(View.GONE);
		}

		Util.setRichText(descriptionView, chat.Title);
		// Each counter and its icon appear only when the value is non-null and above zero; null or
		// zero hides both.
		if(chat.CommentCount != null && chat.CommentCount > 0) {
			commentView.setText("" + chat.CommentCount);
			commentView.setVisibility(View.VISIBLE);
			commentIcon.setVisibility(View.VISIBLE);
		}
		else{
			commentView.setVisibility(View.GONE);
			commentIcon.setVisibility(View.GONE);
		}

		if(Util.validateLocation(chat.Lat, chat.Log)){
			// The distance is measured from the configured current lat/lng to the chat's location,
			// then formatted by convertDistance.
			Double dist = Util.distance(AppConfiguration.get().lat, AppConfiguration.get().lng, chat.Lat, chat.Log);
			distanceView.setText(Util.convertDistance(distanceView.getContext(), dist));
			distanceView.setVisibility(View.VISIBLE);
			distanceIcon.setVisibility(View.VISIBLE);
		}else{
			// For an invalid location the text stays visible and shows the unknown-planet string,
			// while the icon is hidden.
			distanceView.setVisibility(View.VISIBLE);
			distanceView.setText(R.string.unknow_planet);
			distanceIcon.setVisibility(View.GONE);
		}

		if(chat.ViewerCount != null && chat.ViewerCount > 0) {
			viewerView.setText("" + chat.ViewerCount);
			viewerView.setVisibility(View.VISIBLE);
			viewerIcon.setVisibility(View.VISIBLE);
		}else{
			viewerView.setVisibility(View.GONE);
			viewerIcon.setVisibility(View.GONE);
		}

		if(chat.ShareCount != null && chat.ShareCount > 0) {
			shareView.setText("" + chat.ShareCount);
			shareView.setVisibility(View.VISIBLE);
			shareIcon.setVisibility(View.VISIBLE);
		}else{
			shareView.setVisibility(View.GONE);
			shareIcon.setVisibility(View.GONE);
		}

		if(chat.VoteNumber != null && chat.VoteNumber > 0) {
			favView.setText("" + chat.VoteNumber);
			favView.setVisibility(View.VISIBLE);
			favIcon.setVisibility(View.VISIBLE);
		}else{
			favView.setVisibility(View.GONE);
			favIcon.setVisibility(View.GONE);
		}
		// The price is shown only when the layout has both price views and CashPoints is above
		// zero; the amount then appears next to the diamond icon.
		if(priceAmountView !=null && priceIconView !=null) {
			if (chat.CashPoints > 0) {
				priceAmountView.setVisibility(View.VISIBLE);
				priceIconView.setVisibility(View.VISIBLE);
				priceAmountView.setText("" + chat.CashPoints);
				priceIconView.setImageResource(R.mipmap.diamond);
			} else {
				priceAmountView.setVisibility(View.GONE);
				priceIconView.setVisibility(View.GONE);
			}
		}

		// In select mode, tapping the tile posts a SelectItemEvent and finishes the activity.
		// Otherwise setOnMultiClick handles taps, with onSingleClicked and onDoubleClicked below
		// as the actions.
		if(isSelectFunction()){
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					EventBus.getBus().post(new SelectItemEvent(chat));
					mActivity.finish();
				}
			});
		}else{
			setOnMultiClick(itemView);
		}

		if(buyBtn != null) {
			// The buy button appears only when the "shopurl" extra is non-empty; a tap then opens
			// it in the in-app browser under the "shop now" title.
			final String shopUrl = chat.getExtraInfo("shopurl");
			if(!TextUtils.isEmpty(shopUrl)) {
				buyBtn.setVisibility(View.VISIBLE);
				buyBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(isSelectFunction())
							return;

						Context context = buyBtn.getContext();
						BrowserActivity.goActivity(context, context.getResources().getString(R.string.shop_now), shopUrl);
					}
				});
			}else{
				// Hiding the button and clearing its listener keeps an earlier chat's shop URL
				// from surviving a rebind.
				buyBtn.setVisibility(View.GONE);
				buyBtn.setOnClickListener(null);
			}
		}

		if(headIconView != null) {
			// In select mode, tapping the head icon posts the selection without finishing the
			// activity. Otherwise it opens the author's profile, unless the author is the current
			// user.
			headIconView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isSelectFunction()) {
						EventBus.getBus().post(new SelectItemEvent(chat));
					}else if (Math.abs(chat.AccountID) != AppConfiguration.get().ACCOUNT_ID) {
						ActivityHelper.goProfile(v.getContext(), Math.abs(chat.AccountID));
					}
				}
			});
		}

		if(moreView != null){
			moreView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the item screen with channel.ID and the ID of the chat bound at tap
					// time.
					ItemActivity.goActivity(moreView.getContext(), channel.ID, chat.ID);
				}
			});
		}
	}

	/**
	 * Makes the cover a tileWidth square and sets top margins so the head icon overlaps its lower
	 * edge by 30dp and the buy button by 35dp. For example, if dip2px turns 30dp into 60 px, a 360
	 * px tile gives the head icon a margin of 300. Both views need RelativeLayout.LayoutParams,
	 * and this must run before bindData for the cover load to use the square size.
	 */
	@Override
	public void setTileWidth(int tileWidth) {
        this.tileWidth = tileWidth;
        themeView.getLayoutParams().width = tileWidth;
        themeView.getLayoutParams().height = tileWidth;
        ((RelativeLayout.LayoutParams)headIconView.getLayoutParams()).topMargin = tileWidth - Util.dip2px(headIconView.getContext(),30);
        if(buyBtn != null){
            ((RelativeLayout.LayoutParams)buyBtn.getLayoutParams()).topMargin = tileWidth - Util.dip2px(headIconView.getContext(), 35);
        }
    }

	@Override
	public void onSingleClicked() {
		// A single tap opens the bound chat through forChat.
		forChat(chat);
	}

	@Override
	public void onDoubleClicked() {
		// A double tap opens the chat list through forChatList.
		forChatList();
	}

}
