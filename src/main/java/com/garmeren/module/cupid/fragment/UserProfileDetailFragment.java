/*
 * Shows one user's profile, loaded from a server event, with a header, a set of detail text fields
 * and a three-column grid of story cards, plus dislike, superlike, like and share actions.
 * onCreate reads the id, onCreateView inflates the layout, and init binds the views, starts the
 * load and attaches the listeners. initData fetches the event and stores it in profileEvent.
 * getProfileData then fills the detail fields from comment lists, while on the UI thread
 * basicProfileData fills the header and a fresh StoryAdapter is built before loadStories runs. The
 * fragment and its adapter share the chats and datas lists, and pull-to-refresh repeats the whole
 * load.
 */
package com.garmeren.module.cupid.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.location.GeocoderProxy;
import com.garmeren.android.common.location.GpsLocation;
import com.garmeren.android.common.location.SearchAddressCallback;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.ChatListCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.cupid.holder.ItemStoryViewHolder;
import com.garmeren.module.cupid.util.DataUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers with EventBus from onCreate until onDestroy. Every network callback hands its view
 * updates to the UI thread through mActivity.runOnUiThread.
 */
public class UserProfileDetailFragment extends Fragment {


    private TextView storyTitle;
    private TextView userName;
    private TextView userAddress;
    private TextView userDescription;
    private ImageView ivUserIcon;
    private ImageView ivEventCover;
    private TextView dislikeBtn;
    private TextView likeBtn;
    private TextView superLike;
    private TextView shareBtn;
    private RecyclerView rcyStoryList;
    private TextView userJob;
    private TextView userEducation;
    private TextView userFace;
    private TextView userLanguage;
    private TextView userSports;
    private TextView userMusic;
    private TextView userFood;
    private TextView userMovies;
    private TextView userAuthor;
    private TextView userOutgoing;
    private CardView rlLayout;
    private View contentView;
    private FragmentActivity mActivity;
    /**
     * Null until the first successful load in initData. Each click listener checks it before
     * acting.
     */
    private Event profileEvent;
    /**
     * Taken from the PROFILE_ID argument and used only for the initial event request.
     */
    private long profileId;
    private StoryAdapter adapter;
    /**
     * Rows shown by StoryAdapter: getItemCount and onBindViewHolder read it directly, and both
     * appendData overloads change it in place.
     */
    List<Chat> chats = new ArrayList<>();
    /**
     * The type 70 chats that appendData(List) collected, kept alongside chats and handed whole to
     * every ItemStoryViewHolder.
     */
    List<Chat> datas = new ArrayList<>();
    private SwipeRefreshLayout mSwipeRefreshLayout;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so the bus keeps no reference to the fragment
        // after it is destroyed.
        EventBus.getBus().register(this);
        Bundle bundle = getArguments();
        // Reads the id stored by newInstances, and 0 when the bundle has no PROFILE_ID key.
        profileId = bundle.getLong("PROFILE_ID", 0);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps the host only when it is a FragmentActivity. onCreateView assigns it again from
        // getActivity.
        if (context instanceof FragmentActivity) {
            mActivity = (FragmentActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        contentView = inflater.inflate(R.layout.activity_cupid_profile, container, false);
        mActivity = getActivity();
        setHasOptionsMenu(true);
        // The order matters: initVieW must fill the view fields before the load callbacks and the
        // listeners in initData and initListener can touch them.
        init();
        return contentView;
    }

    private void init() {
        initVieW();
        initData();
        initListener();
    }

    /**
     * Also reruns on every swipe refresh. The callback can arrive off the main thread, so all view
     * work inside it is posted with runOnUiThread and is skipped when mActivity is null.
     */
    private void initData() {
        EventProxy.getInstance().getEvent(profileId, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                // Success needs both a result code of 1 and a non-null event.
                if (ret == 1 && event != null) {
                    profileEvent = event;
                    // profileEvent must be assigned first, because getProfileData and the posted
                    // runnable both read it.
                    getProfileData();
                    if (mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Both branches clear the refresh spinner, so a pull always ends
                                // whether or not the load worked.
                                mSwipeRefreshLayout.setRefreshing(false);
                                basicProfileData();
                                // Lays the story cards out in a vertical grid three columns wide.
                                GridLayoutManager mLayoutManager = new GridLayoutManager(mActivity, 3, GridLayoutManager.VERTICAL, false);
                                rcyStoryList.setLayoutManager(mLayoutManager);
                                // Each successful load builds a new adapter, so a refresh replaces
                                // the previous adapter and its state.
                                adapter = new StoryAdapter();
                                rcyStoryList.setAdapter(adapter);
                                adapter.appendData(chats);
                                // Runs only after adapter is assigned, because the loadStories
                                // callback calls adapter.appendData.
                                loadStories(true);
                            }
                        });
                    }
                } else {
                    // When the event cannot be loaded or is no longer on the server, every detail
                    // field shows info_nothing. The header fields set by basicProfileData keep
                    // whatever they held before.
                    if (mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mSwipeRefreshLayout.setRefreshing(false);
                                userJob.setText(mActivity.getString(R.string.info_nothing));
                                userEducation.setText(mActivity.getString(R.string.info_nothing));
                                userFace.setText(mActivity.getString(R.string.info_nothing));
                                userLanguage.setText(mActivity.getString(R.string.info_nothing));
                                userSports.setText(mActivity.getString(R.string.info_nothing));
                                userMusic.setText(mActivity.getString(R.string.info_nothing));
                                userFood.setText(mActivity.getString(R.string.info_nothing));
                                userMovies.setText(mActivity.getString(R.string.info_nothing));
                                userAuthor.setText(mActivity.getString(R.string.info_nothing));
                                userOutgoing.setText(mActivity.getString(R.string.info_nothing));
                            }
                        });
                    }
                }
            }
        });
    }

    private void loadStories(boolean load) {
        EventProxy.getInstance().command(profileEvent.getId(), ":@" + profileEvent.getAccountId(), null, null, load, new CommandCallback() {
            @Override
            public void callback() {
                if (ret == 1) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Hiding the title together with the grid keeps an empty story header
                            // from showing.
                            if (chats.size() == 0) {
                                rcyStoryList.setVisibility(View.GONE);
                                storyTitle.setVisibility(View.GONE);
                            } else {
                                rcyStoryList.setVisibility(View.VISIBLE);
                                storyTitle.setVisibility(View.VISIBLE);
                                adapter.appendData(chats);
                            }
                        }
                    });
                }

            }
        });
    }

    /**
     * Asks for the event's chat list and keeps only type 72 entries. An entry with PhotoID 1 fills
     * job, education, face and language. An entry with PhotoID 2 fills sports, music, food,
     * movies, author and outgoing. For each matching entry, a comment list request is sent with
     * the fixed arguments shown, and each comment's PhotoID picks the field. For example, a
     * comment with PhotoID 5 under the PhotoID 2 entry sets userAuthor to that comment's Message.
     */
    private void getProfileData() {

        ChatProxy.getInstance().getList(profileEvent.getId(), null, null, true, new ChatListCallback() {
            @Override
            public void callback(List<Chat> chatList) {
                // The size check guards the loop; a failed or empty chat list leaves every detail
                // field as it was.
                if (ret == 1 && chatList.size() != 0) {
                    for (int i = 0; i < chatList.size(); i++) {
                        if (chatList.get(i).Type == 72) {
                            if (chatList.get(i).PhotoID == 1) {
                                CommentProxy.getInstance().getList(profileEvent.getId(), chatList.get(i).getId(), 6, null, true, 10, 1, new CommentListCallback() {
                                    @Override
                                    public void callback(final List<Comment> comments) {
                                        // A failed request or an empty comment list resets all
                                        // four fields of this group to info_nothing.
                                        if (ret == 1 && comments.size() != 0) {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Comments are applied in list order, so a later
                                                    // comment with the same PhotoID overwrites an
                                                    // earlier one. PhotoIDs outside 1 to 4 are ignored
                                                    // here, and an empty Message shows info_nothing.
                                                    for (int k = 0; k < comments.size(); k++) {
                                                        if (comments.get(k).PhotoID == 1) {
                                                            userJob.setText(TextUtils.isEmpty(comments.get(k).Message) ? mActivity.getString(R.string.info_nothing) : comments.get(k).Message);
                                                        } else if (comments.get(k).PhotoID == 2) {
                                                            userEducation.setText(TextUtils.isEmpty(comments.get(k).Message) ? mActivity.getString(R.string.info_nothing) : comments.get(k).Message);
                                                        } else if (comments.get(k).PhotoID == 3) {
                                                            userFace.setText(TextUtils.isEmpty(comments.get(k).Message) ? mActivity.getString(R.string.info_nothing) : comments.get(k).Message);
                                                        } else if (comments.get(k).PhotoID == 4) {
                                                            userLanguage.setText(TextUtils.isEmpty(comments.get(k).Message) ? mActivity.getString(R.string.info_nothing) : comments.get(k).Message);
                                                        }
                                                    }
                                                }
                                            });

                                        } else {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    userJob.setText(mActivity.getString(R.string.info_nothing));
                                                    userEducation.setText(mActivity.getString(R.string.info_nothing));
                                                    userFace.setText(mActivity.getString(R.string.info_nothing));
                                                    userLanguage.setText(mActivity.getString(R.string.info_nothing));

                                                }
                                            });

                                        }
                                    }
                                });
                            } else if (chatList.get(i).PhotoID == 2) {
                                CommentProxy.getInstance().getList(profileEvent.getId(), chatList.get(i).getId(), 6, null, true, 10, 1, new CommentListCallback() {
                                    @Override
                                    public void callback(final List<Comment> comments) {
                                        if (ret == 1 && comments.size() != 0) {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // This group maps PhotoIDs 1 to 6 onto its six
                                                    // fields; any other PhotoID is ignored.
                                                    for (int k = 0; k < comments.size(); k++) {
                                                        if (comments.get(k).PhotoID == 1) {
                                                            userSports.setText(TextUtils.isEmpty(comments.get(k).Message) ? mActivity.getString(R.string.info_nothing) : comments.get(k).Message);
                                                        } else if (comments.get(k).PhotoID == 2) {
                                                            userMusic.setText(TextUtils.isEmpty(comments.get(k).Message) ? mActivity.getString(R.string.info_nothing) : comments.get(k).Message);
                                                        } else if (comments.get(k).PhotoID == 3) {
                                                            userFood.setText(TextUtils.isEmpty(comments.get(k).Message) ? mActivity.getString(R.string.info_nothing) : comments.get(k).Message);
                                                        } else if (comments.get(k).PhotoID == 4) {
                                                            userMovies.setText(TextUtils.isEmpty(comments.get(k).Message) ? mActivity.getString(R.string.info_nothing) : comments.get(k).Message);
                                                        } else if (comments.get(k).PhotoID == 5) {
                                                            userAuthor.setText(TextUtils.isEmpty(comments.get(k).Message) ? mActivity.getString(R.string.info_nothing) : comments.get(k).Message);
                                                        } else if (comments.get(k).PhotoID == 6) {
                                                            userOutgoing.setText(TextUtils.isEmpty(comments.get(k).Message) ? mActivity.getString(R.string.info_nothing) : comments.get(k).Message);
                                                        }
                                                    }
                                                }
                                            });
                                        } else {
                                            // On failure or an empty list, all six fields in this
                                            // group show info_nothing.
                                            if (mActivity != null) {
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        userSports.setText(mActivity.getString(R.string.info_nothing));
                                                        userMusic.setText(mActivity.getString(R.string.info_nothing));
                                                        userFood.setText(mActivity.getString(R.string.info_nothing));
                                                        userMovies.setText(mActivity.getString(R.string.info_nothing));
                                                        userAuthor.setText(mActivity.getString(R.string.info_nothing));
                                                        userOutgoing.setText(mActivity.getString(R.string.info_nothing));
                                                    }
                                                });
                                            }
                                        }

                                    }
                                });
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Needs profileEvent set and must run on the UI thread. When CoverUrl is not empty, Picasso
     * loads the signed URL, centre-cropped to the screen width and the cover view's layout height.
     * Otherwise FaceLoader draws a face at screen width from the name's short form and a colour
     * keyed by AccountID.
     */
    private void basicProfileData() {
        if (!TextUtils.isEmpty(profileEvent.CoverUrl)) {
            Picasso.with(mActivity).load(TransferMgr.signUrl(profileEvent.CoverUrl)).centerCrop()
                    .resize(SystemUtil.getScreenWidth(mActivity), ivEventCover.getLayoutParams().height).into(ivEventCover);
        } else {
            FaceLoader.load(mActivity, profileEvent.AccountID, Util.getShortName(profileEvent.FirstName, profileEvent.LastName), Util.getBackgroundColor(profileEvent.AccountID), SystemUtil.getScreenWidth(mActivity), ivEventCover);
        }

        // Expects the host to be a DefaultActivity. The title falls back to user_basic_info when
        // DeviceName is empty.
        if (((DefaultActivity)mActivity).getSupportActionBar() != null) {
            ((DefaultActivity)mActivity).setActionBarTitle(TextUtils.isEmpty(profileEvent.DeviceName) ? mActivity.getString(R.string.user_basic_info) : profileEvent.DeviceName);
        }
        // Coordinates are geocoded only when Util.validateLocation accepts them. A failed lookup,
        // an empty address or rejected coordinates all show unknow_planet.
        if (Util.validateLocation(profileEvent.getLat(), profileEvent.getLng())) {
            GeocoderProxy geocoder = new GeocoderProxy(mActivity);
            geocoder.searchAddressByGeo(profileEvent.getLat(), profileEvent.getLng(), new SearchAddressCallback() {
                @Override
                public void callback(final boolean success, final GpsLocation newLocation) {
                    if (mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (success) {
                                    userAddress.setText(TextUtils.isEmpty(newLocation.address) ? mActivity.getString(R.string.unknow_planet) : newLocation.address);
                                } else {
                                    userAddress.setText(mActivity.getString(R.string.unknow_planet));
                                }
                            }
                        });
                    }
                }
            });
        } else {
            userAddress.setText(mActivity.getString(R.string.unknow_planet));
        }
        userDescription.setText(profileEvent.Description);
        // Draws the avatar at the icon view's layout width, from the same account id and initials
        // as the cover fallback.
        FaceLoader.load(mActivity, profileEvent.AccountID, Util.getShortName(profileEvent.FirstName, profileEvent.LastName), Util.getBackgroundColor(profileEvent.AccountID), ivUserIcon.getLayoutParams().width, ivUserIcon);
        // Builds the name line from DeviceName, with Rank added when it is above zero and the
        // ethnicity text when FromID is above zero. With DeviceName "Ann", Rank 3 and FromID 2 the
        // line is "Ann , 3 , " followed by DataUtils.getEthnicity(2, ...); with Rank 0 and FromID
        // 0 it is just "Ann".
        if (profileEvent.FromID > 0) {
            String ethnicity = DataUtils.getEthnicity(profileEvent.FromID.intValue(), mActivity);
            if (profileEvent.Rank > 0) {
                userName.setText(profileEvent.DeviceName + " , " + profileEvent.Rank + " , " + ethnicity);
            } else {
                userName.setText(profileEvent.DeviceName + " , " + ethnicity);
            }
        } else {
            if (profileEvent.Rank > 0) {
                userName.setText(profileEvent.DeviceName + " , " + profileEvent.Rank);
            } else {
                userName.setText(profileEvent.DeviceName);
            }

        }
    }

    /**
     * Must run after contentView is inflated, since every lookup searches that view.
     */
    private void initVieW() {
        mSwipeRefreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.refresh_pull_down_view);
        userName = (TextView) contentView.findViewById(R.id.user_name);
        userAddress = (TextView) contentView.findViewById(R.id.user_address);
        userDescription = (TextView) contentView.findViewById(R.id.user_description);
        ivUserIcon = (ImageView) contentView.findViewById(R.id.iv_user_icon);
        ivEventCover = (ImageView) contentView.findViewById(R.id.iv_event_cover);
        rcyStoryList = (RecyclerView) contentView.findViewById(R.id.rcy_story_list);
        storyTitle = (TextView) contentView.findViewById(R.id.story_title);
        userJob = (TextView) contentView.findViewById(R.id.user_job);
        userEducation = (TextView) contentView.findViewById(R.id.user_education);
        userFace = (TextView) contentView.findViewById(R.id.user_face);
        userLanguage = (TextView) contentView.findViewById(R.id.user_language);
        userSports = (TextView) contentView.findViewById(R.id.user_sports);
        userMusic = (TextView) contentView.findViewById(R.id.user_music);
        userFood = (TextView) contentView.findViewById(R.id.user_food);
        userMovies = (TextView) contentView.findViewById(R.id.user_movies);
        userAuthor = (TextView) contentView.findViewById(R.id.user_author);
        userOutgoing = (TextView) contentView.findViewById(R.id.user_outgoing);
        dislikeBtn = (TextView) contentView.findViewById(R.id.dislike_btn);
        likeBtn = (TextView) contentView.findViewById(R.id.like_btn);
        superLike = (TextView) contentView.findViewById(R.id.superlike_btn);
        shareBtn = (TextView) contentView.findViewById(R.id.share_btn);
        rlLayout = (CardView) contentView.findViewById(R.id.rl_layout);

    }

    private void initListener() {
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull repeats the whole load. The new event replaces profileEvent, and the
                // story adapter is rebuilt.
                initData();
            }
        });
        ivUserIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the profile for the absolute value of the account id, once the profile has
                // loaded.
                if (profileEvent != null)
                    ActivityHelper.goProfile(v.getContext(), Math.abs(profileEvent.getAccountId()));
            }
        });
        dislikeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Like, superlike and dislike each send a type 71 chat to AppConfiguration likeId,
                // and do nothing while likeId is not above zero or the profile has not loaded. They
                // differ only in the message prefix (":+", ":!" or ":-" before the account id) and
                // the subtype (0, 1 or 2).
                if (AppConfiguration.get().likeId > 0 && profileEvent != null) {
                    List<NameValue> list = NameValue.list();
                    list.add(new NameValue("message", ":-" + profileEvent.getAccountId()));
                    list.add(new NameValue("type", 71));
                    list.add(new NameValue("subtype", 2));
                    list.add(new NameValue("to", profileEvent.getAccountId()));
                    // The request goes to the event id held in AppConfiguration likeId, not to the
                    // profile's own event.
                    ChatProxy.getInstance().chatApi(AppConfiguration.get().likeId, null, list, new ChatCallback() {
                        @Override
                        public void callback(Chat chat, List<Comment> comments) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Greys the button once the reply reports 1, so a request that
                                    // failed leaves the button as it was.
                                    if (ret == 1)
                                        dislikeBtn.setTextColor(Color.GRAY);
                                }
                            });
                        }
                    });
                }
            }
        });
        superLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppConfiguration.get().likeId > 0 && profileEvent != null) {
                    List<NameValue> list = NameValue.list();
                    list.add(new NameValue("message", ":!" + profileEvent.getAccountId()));
                    list.add(new NameValue("type", 71));
                    list.add(new NameValue("subtype", 1));
                    list.add(new NameValue("to", profileEvent.getAccountId()));
                    ChatProxy.getInstance().chatApi(AppConfiguration.get().likeId, null, list, new ChatCallback() {
                        @Override
                        public void callback(Chat chat, List<Comment> comments) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (ret == 1)
                                        superLike.setTextColor(Color.GRAY);
                                }
                            });
                        }
                    });
                }
            }
        });
        likeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppConfiguration.get().likeId > 0 && profileEvent != null) {
                    List<NameValue> list = NameValue.list();
                    list.add(new NameValue("message", ":+" + profileEvent.getAccountId()));
                    list.add(new NameValue("type", 71));
                    list.add(new NameValue("subtype", 0));
                    list.add(new NameValue("to", profileEvent.getAccountId()));
                    ChatProxy.getInstance().chatApi(AppConfiguration.get().likeId, null, list, new ChatCallback() {
                        @Override
                        public void callback(Chat chat, List<Comment> comments) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (ret == 1)
                                        likeBtn.setTextColor(Color.GRAY);
                                }
                            });
                        }
                    });
                }
            }
        });
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing needs the loaded event for its id, account name and content.
                if (null == profileEvent)
                    return;
                // Asks the server to create a share item for this event's ID, with its account
                // name and content. The first argument is a fixed id and is passed as is.
                ChatProxy.getInstance().newShareItem(1470426L, profileEvent.ID, profileEvent.getAccountName(), profileEvent.getContent(), 0, new ChatCallback() {
                    @Override
                    public void callback(Chat chat, List<Comment> comments) {
                        if (ret == 1) {
                            if (chat != null) {
                                // The title joins the returned chat's account name with the app
                                // name, as in "Ann is live on " followed by app_name.
                                String title = chat.getAccountName() + " is live on " + mActivity.getResources().getString(R.string.app_name);
                                String msg = TextUtils.isEmpty(profileEvent.getAccountName()) ? profileEvent.getContent() : profileEvent.getContent();
                                String linkUrl = chat.getShareUrl();
                                String anthor = chat.getAccountName();
                                // Signs the head icon URL when FaceLoader has one for the account;
                                // otherwise the entry carries no image URL.
                                String url = !TextUtils.isEmpty(FaceLoader.getHeadIconUrl(profileEvent.AccountID)) ? TransferMgr.signUrl(FaceLoader.getHeadIconUrl(profileEvent.AccountID)) : null;
                                final ShareEntry shareEntry = new ShareEntry(5, title, msg, linkUrl, "", anthor, url, null);
                                // The share sheet is opened on the UI thread, because the callback
                                // may run on another thread.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        ShareHelper.sendShare(mActivity, shareEntry);
                                    }
                                });
                            }
                        }

                    }
                });

            }
        });
        ivEventCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the cover in ContainerActivity with mode 4 and the signed URL, only once a
                // profile with a non-empty cover has loaded.
                if (profileEvent != null && profileEvent.CoverUrl != null && !TextUtils.isEmpty(profileEvent.CoverUrl)) {
                    ContainerActivity.go(mActivity, 4, TransferMgr.signUrl(profileEvent.CoverUrl));
                }
            }
        });
    }

    /**
     * Builds the fragment with its id stored under PROFILE_ID, the key that onCreate reads.
     * profileID is unboxed by putLong, so it must not be null.
     */
    public static Fragment newInstances(Long profileID) {
        UserProfileDetailFragment fragment = new UserProfileDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("PROFILE_ID", profileID);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the fragment from the bus, matching the register call in onCreate.
        EventBus.getBus().unregister(this);
    }

    /**
     * An inner class, so it reads the fragment's chats, datas and mActivity directly. It has one
     * view type, and each row is bound from chats by position.
     */
    private class StoryAdapter extends RecyclerView.Adapter<BaseViewHolder> {

        private final static int ITEMVIEWTYPE_STORY_COTENT = 2;

        public StoryAdapter() {

        }

        /**
         * Inserts at index 2 once the list holds at least two rows, and appends otherwise. With
         * five rows the new chat becomes the third row and the old third to fifth rows shift down
         * one; with one row it becomes the second. The whole list is then redrawn.
         */
        public void appendData(Chat chat) {
            if (chats.size() >= 2) {
                chats.add(2, chat);
            } else {
                chats.add(chat);
            }
            notifyDataSetChanged();

        }

        /**
         * The parameter hides the fragment's datas field, so that field is reached as
         * UserProfileDetailFragment.this.datas. Both chats and that field are cleared, then only
         * entries of type 70 are copied into both. The change is announced through the fragment's
         * adapter field.
         */
        public void appendData(List<Chat> datas) {
            chats.clear();
            UserProfileDetailFragment.this.datas.clear();
            for (int i = 0; i < datas.size(); i++) {
                if (datas.get(i).Type == 70) {
                    UserProfileDetailFragment.this.datas.add(datas.get(i));
                    chats.add(datas.get(i));
                }
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseViewHolder holder = null;
            switch (viewType) {
                case ITEMVIEWTYPE_STORY_COTENT:
                    // Every story holder gets the same shared datas list and the host activity.
                    holder = new ItemStoryViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.story_card_slim, parent, false), datas);
                    break;
                default:
                    break;
            }
            holder.setActivity(mActivity);
            return holder;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            Chat chat = chats.get(position);
            holder.bindData(chat);
        }

        @Override
        public int getItemCount() {
            return chats.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Always returns the story type, so onCreateViewHolder always takes the story case.
            return ITEMVIEWTYPE_STORY_COTENT;
        }


    }


}
