/*
 * Lists the members of a room, sorted and grouped under sticky first-letter headers, with an ad
 * container and a letter index bar for jumping through the list. loadData first fetches the room,
 * then its members; it computes each member's spelling, sorts by it and hands the list to the
 * adapter on the UI thread. A room host gets swipe actions on each member to block, unblock or
 * delete, sent as text commands through EventProxy. New members are picked in SelectRoomActivity
 * and added in onActivityResult. After a successful delete or add, the list is reloaded with
 * forceUpdate set.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.ApplicationContext;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SpellUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.IndexSliderBar;
import com.garmeren.android.widget.SwipeMenuHolder;
import com.garmeren.android.widget.SwipeMenuLayout;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MemberActivity extends DefaultActivity {
	private static final String TAG = "MemberActivity";
	private AdsProxy adsProxy;
	private MemberAdapter listAdapter;
	private RecyclerView listView;
	/**
	 * Set only after getLike succeeds. It supplies the room ID for reloads, FollowingID for
	 * commands, and isHost, which decides whether swipe menus appear.
	 */
	private Like room;
	private LinearLayout adsContainer;
	/**
	 * Read from the intent and passed unchanged to getMembers to pick which members are listed.
	 */
	private Integer type;
	private ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_with_ads);
		actionBar = getSupportActionBar();
		adsContainer = (LinearLayout) findViewById(R.id.ads_container);
		this.listView = (RecyclerView) findViewById(R.id.list_view);
		this.listAdapter = new MemberAdapter();
		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this,RecyclerView.VERTICAL,false);
		this.listView.setLayoutManager(mLayoutManager);
		// Needed so that touches on a row can open and close its swipe menu.
		this.listView.addOnItemTouchListener(new SwipeMenuLayout.OnSwipeItemTouchListener(this));
		this.listView.setAdapter(listAdapter);

		StickyRecyclerHeadersDecoration headersDecor = new StickyRecyclerHeadersDecoration(listAdapter);
		this.listView.addItemDecoration(headersDecor);

		// The decoration caches header views, so they are invalidated on every full data change;
		// otherwise letters from the previous list could stay on screen.
		listAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				headersDecor.invalidateHeaders();
			}
		});

		setIndexSlideBar();

		type = getIntent().getIntExtra("type", 0);
		loadData(getIntent().getLongExtra("roomId", 0), false);
		adsProxy = new AdsProxy();
		adsProxy.insertAds(this, adsContainer, 0);
	}

	/**
	 * Adds a 50-pixel-wide index bar, right-aligned and vertically centred, to the list's parent.
	 * This relies on that parent being a RelativeLayout.
	 */
	private void setIndexSlideBar() {
		RelativeLayout parent = (RelativeLayout) listView.getParent();
		IndexSliderBar indexSliderBar = new IndexSliderBar(this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(50,ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		parent.addView(indexSliderBar, layoutParams);
		indexSliderBar.setOnTouchLetterChangeListenner(new IndexSliderBar.OnTouchLetterChangeListenner() {
			@Override
			public void onTouchLetterChange(boolean isTouched, String str) {
				// On touch, scans from the top for the first item that is a Like whose upper-cased
				// spelling starts with the touched letter, scrolls there and stops. With no match,
				// the list does not move.
				if (isTouched) {
					for(int i = 0; i < listAdapter.getItemCount(); i++) {
						if(listAdapter.getItem(i) instanceof Like) {
							if(((Like) listAdapter.getItem(i)).t_Spell.toUpperCase().startsWith(str)) {
								listView.scrollToPosition(i);
								return;
							}
						}
					}
				}
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.menu_action_add, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			finish();
		} else if (id == R.id.action_add) {
			// Collects the IDs of the current members so the picker can tell which accounts are
			// already in the room.
			long[] exist = new long[listAdapter.members.size()];
			for(int i = 0; i < listAdapter.members.size(); i++) {
				exist[i] = listAdapter.members.get(i).ID;
			}
			// Request code 17 must match the code checked in onActivityResult.
			SelectRoomActivity.pickRoom(this, 17, exist);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && requestCode == 17) {
			long[] ids = data.getLongArrayExtra("ids");
			long[] userIds = data.getLongArrayExtra("userids");
			String[] names = data.getStringArrayExtra("names");
			// For room 5 and picked users 7 and 9, the message is ":+5+@7|@9|".
			String message = ":+"+room.ID+"+";
			for(int i = 0; i < userIds.length; i++) {
				message += "@"+userIds[i]+"|";
			}
			// The command goes to a constant id. ret is the callback's result code; only 1
			// triggers a forced reload on the UI thread.
			EventProxy.getInstance().command(1037556L, message, null, null, new CommandCallback() {
				@Override
				public void callback() {
					if (ret == 1) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								loadData(room.ID, true);
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Two chained requests: the room first, then its members using the room's FollowingID. When
	 * either returns a result other than 1 or null data, the list stays as it is.
	 */
	public void loadData(final Long roomId, final boolean forceUpdate) {
		LikeProxy.getInstance().getLike(roomId, new LikeCallback() {
			@Override
			public void callback(Like like) {
				if (ret == 1) {
					if (like != null) {
						room = like;
						LikeProxy.getInstance().getMembers(room.FollowingID, roomId, type, forceUpdate, new CommentListCallback() {
							@Override
							public void callback(List<Comment> members) {
								if (ret == 1 && null != members) {
									for (Comment comment : members) {
										// Spellings are filled in before sorting because both the
										// comparator and the header and index code read t_Spell.
										comment.t_Spell = SpellUtil.getSpells(comment.getAccountName());
									}
									Collections.sort(members, new Comparator<Comment>() {
										@Override
										public int compare(Comment lhs, Comment rhs) {
											// Equal spellings compare as 0 and keep their
											// original order. The list still ends up grouped by
											// spelling.
											return lhs.t_Spell.compareToIgnoreCase(rhs.t_Spell);
										}

									});
									// Proxy callbacks may arrive off the UI thread, so the adapter
									// is updated through runOnUiThread.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											listAdapter.setData(members);
										}
									});
								}
							}
						});
					}
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		if(null != adsProxy) adsProxy.destroy();
		super.onDestroy();
	}

	public static void listMember(Activity activity,Long roomId, Integer type) {
		Intent intent = new Intent(activity, MemberActivity.class);
		intent.putExtra("roomId", roomId);
		intent.putExtra("type", type);
		activity.startActivity(intent);
	}

	private class MemberAdapter extends RecyclerView.Adapter<MemberHolder>
			implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {
		/**
		 * Filled only by setData, which copies the given list, so later changes to the caller's
		 * list do not reach the adapter.
		 */
		List<Comment> members = new ArrayList<Comment>();

		public void setData(List<Comment> dataList) {
			this.members.clear();
			this.members.addAll(dataList);
			notifyDataSetChanged();
		}

		public Entry getItem(int index) {
			return this.members.get(index);
		}

		@Override
		public MemberHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View item = LayoutInflater.from(MemberActivity.this).inflate(R.layout.member_tile, parent, false);
			SwipeMenuLayout layout = SwipeMenuHolder.createHolder(MemberActivity.this, item);
			return new MemberHolder(layout);
		}

		@Override
		public void onBindViewHolder(MemberHolder holder, int position) {
			holder.bindData(members.get(position));
		}

		/**
		 * Uses the character code of the upper-cased first letter; for example, a spelling of
		 * "zhang" gives 'Z', which is 90. Because members are sorted by spelling, members that
		 * share a letter sit next to each other and fall under one header.
		 */
		@Override
		public long getHeaderId(int position) {
			return members.get(position).t_Spell.toUpperCase().charAt(0);
		}

		@Override
		public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.first_letter_header_view, parent, false);
			return new RecyclerView.ViewHolder(view) {
			};

		}

		/**
		 * Shows the same first letter that getHeaderId groups by.
		 */
		@Override
		public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
			((TextView) holder.itemView).setText(String.valueOf(members.get(position).t_Spell.toUpperCase().charAt(0)));
		}

		@Override
		public int getItemCount() {
			return members.size();
		}
	}
	
	private class MemberHolder extends SwipeMenuHolder {
		private ImageView iconView;
		public TextView nameView;

		private Comment member;

		public MemberHolder(View view) {
			super(view);

			this.iconView = (ImageView) view.findViewById(R.id.icon_view);
			this.nameView = (TextView) view.findViewById(R.id.name_view);
			this.itemLayout.getContentContainer().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityHelper.goProfile(itemView.getContext(), member.AccountID);
				}
			});
		}

		/**
		 * Holders are recycled, so the menu is cleared and rebuilt on each bind. room is not null
		 * here, because setData is only called after room has been set.
		 */
		public void bindData(Comment member) {
			this.member = member;
			FaceLoader.load(ApplicationContext.getApplication(), member.AccountID, Util.getShortName(member.m_FirstName, member.m_LastName), Util.getBackgroundColor(Math.abs(member.AccountID)), iconView.getLayoutParams().width, iconView);
			this.nameView.setText(member.getAccountName());
			clearMenuItem();
			if (room.isHost()) {
				// A positive TargetID offers block (action 0); zero or negative offers unblock
				// (action 1). Delete (action 2) is always added for a host.
				if (member.TargetID > 0L) {
					addMenuItem(MemberActivity.this, getResources().getString(R.string.block), getResources().getColor(R.color.icon_orange), 0);
				} else {
					addMenuItem(MemberActivity.this, getResources().getString(R.string.unblock), getResources().getColor(R.color.icon_green), 1);
				}
				addMenuItem(MemberActivity.this, getResources().getString(R.string.delete), getResources().getColor(R.color.red), 2);

			}
		}

		@Override
		public void onMenuItemClicked(int action) {
			// Actions 0 and 1 share one dialog; action 0 sends ":--" plus the member ID, action 1
			// sends ":-+", to the member's FollowingID.
			if (action == 0 || action == 1) {
				new AlertDialog.Builder(MemberActivity.this, R.style.GarmerenDialog)
						.setTitle(R.string.warning)
						.setMessage(action == 0 ? "Do you want to block this user?" : "Do you want to unblock this user?")
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								final ProgressDialog progress = new ProgressDialog(MemberActivity.this);
								progress.show();
								String message;
								if (action > 0) {
									message = ":-+" + member.ID;
								} else {
									message = ":--" + member.ID;
								}

								EventProxy.getInstance().command(member.FollowingID, message, null, null, new CommandCallback() {
									@Override
									public void callback() {
										// The result is handled on the UI thread one second later,
										// and the progress dialog is closed first in every case.
										listView.postDelayed(new Runnable() {
											@Override
											public void run() {
												progress.dismiss();
												if (ret == 1) {
													// Negating the ID flips the menu on rebind. For
													// example, 12 becomes -12, so the row then offers
													// unblock.
													member.TargetID = -member.TargetID;
													listAdapter.notifyDataSetChanged();
												} else {
													Toast.makeText(MemberActivity.this, R.string.tip_operation_failed, Toast.LENGTH_SHORT).show();
												}
											}
										}, 1000l);
									}
								});
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.show();
			} else if (action == 2) {
				new AlertDialog.Builder(MemberActivity.this, R.style.GarmerenDialog)
						.setTitle(R.string.delete)
						.setMessage("Do you want to delete " + member.getAccountName() + " from this room?")
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								final ProgressDialog progress = new ProgressDialog(MemberActivity.this);
								progress.show();

								// Delete sends ":-" plus the member ID to the room's FollowingID
								// and, on success, reloads the whole list with forceUpdate set
								// instead of removing the row locally.
								EventProxy.getInstance().command(room.FollowingID, ":-" + member.ID, null, null, new CommandCallback() {
									@Override
									public void callback() {
										listView.postDelayed(new Runnable() {
											@Override
											public void run() {
												progress.dismiss();
												if (ret == 1) {
													loadData(room.ID, true);
												} else {
													Toast.makeText(MemberActivity.this, R.string.tip_operation_failed, Toast.LENGTH_SHORT).show();
												}
											}

										}, 1000L);
									}
								});
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.show();
			}
		}
	}

}
