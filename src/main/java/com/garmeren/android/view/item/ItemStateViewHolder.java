/*
 * Shows the job-offer controls for a chat entry and lets the current account make, withdraw or
 * review offers, which are comments of type 30. The holder registers itself on the event bus, and
 * each JobCommentDataEvent refreshes mComments and picks the panel to show: llTech with an offer
 * toggle for other accounts, or cardHost with an offer count for the entry's owner; both stay
 * hidden unless the chat's SubType is 0 or 100. bindData must run before any click or event, since
 * the handlers read entry and chat. The isOffered flag chooses between opening the offer dialog
 * and deleting this account's offers, and each server success flips it along with the button
 * label.
 */
package com.garmeren.android.view.item;

import android.app.AlertDialog;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Like;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.job.JobCommentDataEvent;
import com.garmeren.module.job.JobOfferListActivity;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ItemStateViewHolder extends BaseViewHolder<Entry> {
	private final TextView makeOffer, enterChat, offerInfo;
	public Entry entry;
	/**
	 * Latest full comment list for the entry, replaced by every event and by the withdraw fetch.
	 */
	private List<Comment> mComments = new ArrayList<>();
	private Chat chat;
	/**
	 * Holds the shown offer dialog so the send callback can dismiss it.
	 */
	private AlertDialog dialog;
	private final CardView cardHost;
	private final LinearLayout llTech;
	/**
	 * Only the type-30 comments, filled when the current account owns the entry and handed to the
	 * offer list screen.
	 */
	private List<Comment> offerComment = new ArrayList<>();
	boolean isOffered = false;

	public ItemStateViewHolder(View itemView) {
		super(itemView);
		// Registration lets getCommentData receive JobCommentDataEvent posts; every registered
		// holder receives each posted event.
		EventBus.getBus().register(this);
		makeOffer = (TextView) itemView.findViewById(R.id.make_offer);
		enterChat = (TextView) itemView.findViewById(R.id.make_chat);
		offerInfo = (TextView) itemView.findViewById(R.id.offer_info);
		cardHost = (CardView) itemView.findViewById(R.id.card_host);
		llTech = (LinearLayout) itemView.findViewById(R.id.ll_tech);
		enterChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// opens the chat room with the owner of this entry
				EventProxy.getInstance().command(1037556L, ":?@" + entry.getAccountId(), null, null, new CommandCallback() {
					@Override
					public void callback() {
						// A ret of 1 with at least one Like counts as success, and the first
						// Like's ID names the room to open; any other outcome does nothing.
						if (ret == 1 && likes != null && likes.size() > 0) {
							final Like room = likes.get(0);

							// The activity is started through runOnUiThread so it runs on the main
							// thread whatever thread delivers the callback.
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									RoomActivity.goActivity(mActivity, room.ID);
								}
							});
						}
					}
				});
			}
		});

		makeOffer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				offerItemJob(isOffered);
			}
		});
		offerInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tap does nothing until an event has collected at least one offer; otherwise
				// it opens the offer list with the chat's cash points and ids.
				if (offerComment.size() > 0)
					JobOfferListActivity.goJobOffer(mActivity, offerComment, chat.CashPoints, chat.getId(), chat.getFollowingId());
			}
		});
	}

	@Override
	public void bindData(final Entry item) {
		// Only Chat items set chat; for any other entry it keeps its previous value, which
		// getCommentData and the offer-info tap read.
		entry = item;
		if (item instanceof Chat) {
			chat = (Chat) item;
		}
	}

	@Override
	public void setTileWidth(int width) {

	}

	/**
	 * With offered false this builds the offer form; with true it fetches the entry's comments and
	 * deletes every offer the current account made.
	 */
	private void offerItemJob(boolean offered) {
		if (!offered) {
			LayoutInflater inflater = LayoutInflater.from(mActivity);
			View view = inflater.inflate(R.layout.job_offer_dialog, null);

			final EditText setPrice = (EditText) view.findViewById(R.id.set_price);
			final EditText setRemarks = (EditText) view.findViewById(R.id.set_remarks);
			TextView offerJob = (TextView) view.findViewById(R.id.offer_job);
			offerJob.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A blank price blocks sending and shows a prompt, while remarks may be empty;
					// the trimmed price goes in the photoid field and the remarks in message.
					if (!TextUtils.isEmpty(setPrice.getText().toString().trim())) {
						List<NameValue> nameValues = NameValue.list();
						nameValues.add(new NameValue("message", setRemarks.getText().toString().trim()));
						nameValues.add(new NameValue("photoid", setPrice.getText().toString().trim()));

						// comment type 30 marks a job offer
						CommentProxy.getInstance().sendComment(entry.getFollowingId(), entry.getId(), 6, 30, nameValues, new CommentCallback() {
							@Override
							public void callback(final Comment comment) {
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// On success the new comment is cached locally, the button
										// switches to the withdraw label and the dialog closes; on
										// failure the dialog stays open for another try.
										if (ret == 1) {
											CommentProxy.getInstance().cacheComment(entry.getFollowingId(), entry.getId(), 6, 0, comment);
											makeOffer.setText(mActivity.getString(R.string.del_offer));
											isOffered = true;
											dialog.dismiss();
										} else {
											Snackbar.make(makeOffer, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
										}

									}
								});
							}
						});
					} else {
						Snackbar.make(makeOffer, R.string.estimate_job, Snackbar.LENGTH_SHORT).show();
					}

				}
			});

			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog);
			builder.setView(view);
			builder.create();
			// show() returns the displayed dialog, which is kept in the field so the send callback
			// can dismiss it.
			dialog = builder.show();
		} else {
			// The boolean argument is true when the current account owns the entry; intValue()
			// compares the two ids by value, not by boxed reference.
			CommentProxy.getInstance().getList(entry.getFollowingId(), entry.getId(), 6, null,
					entry.getAccountId().intValue() == AppConfiguration.get().ACCOUNT_ID.intValue(), null, null, new CommentListCallback() {
				@Override
				public void callback(final List<Comment> data) {
					// Nothing happens when the holder has no activity, the call fails or no
					// comments come back, so the button stays in its withdraw state.
					if (mActivity != null && ret == 1 && data.size() > 0) {
						// Sorting happens before the hop to the UI thread; for times 5 and 9,
						// compare(5, 9) returns 1, so the comment created at 9 comes first.
						Collections.sort(data, new Comparator<Comment>() {
							@Override
							public int compare(Comment comment, Comment t1) {
								// Newest first; equal times compare as 0.
								return comment.CreateTime < t1.CreateTime ? 1 : (comment.CreateTime > t1.CreateTime ? -1 : 0);
							}
						});

						mActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {

								mComments.clear();
								mComments.addAll(data);
								for (int i = 0; i < data.size(); i++) {
									if (data.get(i) instanceof Comment) {
										final Comment comment = data.get(i);
										// withdraw every offer made by the current account
										if (comment.CommentType == 30 && Math.abs(comment.getAccountId()) == AppConfiguration.get().ACCOUNT_ID) {
											CommentProxy.getInstance().deleteComment(comment.getFollowingId(), comment.getId(), new BaseCallback() {
												@Override
												public void callback() {
													mActivity.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															// Each successful delete resets the flag and label,
															// so with several offers this runs once per success;
															// a failed delete keeps the withdraw state and shows
															// an error.
															if (ret == 1) {
																isOffered = false;
																makeOffer.setText(mActivity.getString(R.string.offer));
															} else {
																Snackbar.make(makeOffer, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
															}
														}
													});
												}
											});
										}
									}
								}

							}
						});
					}
				}
			});
		}
	}

	@Subscribe
	public void getCommentData(JobCommentDataEvent data) {
		mComments.clear();
		mComments.addAll(data.comments);
		if (chat.SubType == 0 || chat.SubType == 100) {
			// Ids are compared by absolute value, so a negative account id still matches the
			// current account.
			if (Math.abs(entry.getAccountId()) != AppConfiguration.get().ACCOUNT_ID) {
				// The scan stops at this account's first offer with isOffered true, and any
				// earlier non-matching comment set it false; with an empty list the loop never
				// runs and isOffered keeps its old value.
				for (int i = 0; i < mComments.size(); i++) {
					if (Math.abs(mComments.get(i).getAccountId()) == AppConfiguration.get().ACCOUNT_ID && mComments.get(i).CommentType == 30) {
						isOffered = true;
						break;
					} else {
						isOffered = false;
					}
				}
				makeOffer.setText(isOffered ? mActivity.getString(R.string.del_offer) : mActivity.getString(R.string.offer));
				llTech.setVisibility(View.VISIBLE);
				cardHost.setVisibility(View.GONE);
			} else {
				// offerComment is rebuilt from scratch on each event, so offers from earlier
				// events don't pile up.
				offerComment.clear();
				for (int i = 0; i < mComments.size(); i++) {
					if (mComments.get(i).CommentType == 30) {
						offerComment.add(mComments.get(i));
					}
				}
				llTech.setVisibility(View.GONE);
				cardHost.setVisibility(View.VISIBLE);
				// With 3 offers the label is "3" followed directly by the offered string.
				offerInfo.setText(offerComment.size() + mActivity.getString(R.string.offered));
			}

		} else {
			llTech.setVisibility(View.GONE);
			cardHost.setVisibility(View.GONE);
		}
	}
}
