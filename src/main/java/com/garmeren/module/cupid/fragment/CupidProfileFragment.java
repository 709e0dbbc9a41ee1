/*
 * Shows and edits a profile that is stored as an Event belonging to accountId. refresh fetches
 * that account's event list. When the list is empty it first creates the profile event from the
 * user profile. Then initChatInfo fills the header fields and makes sure two type-72 chats exist,
 * with photoid 1 and 2. refreshView then reads the comments of those chats into ten text rows and
 * loads stories into a three-column grid. Almost every action depends on the shared profileEvent
 * field, and network callbacks move UI work through mActivity.runOnUiThread.
 */
package com.garmeren.module.cupid.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.activities.PinMapActivity;
import com.garmeren.android.activities.UserInfoActivity;
import com.garmeren.android.common.location.GeocoderProxy;
import com.garmeren.android.common.location.GpsLocation;
import com.garmeren.android.common.location.SearchAddressCallback;
import com.garmeren.android.events.CupidProfileRefreshEvent;
import com.garmeren.android.events.RefreshProfileItem;
import com.garmeren.android.events.story.StoryCreateEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.ChatListCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.module.cupid.activity.PickCoverActivity;
import com.garmeren.module.cupid.activity.UpdateBasicProfileActivity;
import com.garmeren.module.cupid.activity.UpdateProfileActivity;
import com.garmeren.module.cupid.adapter.StoryAdapter;
import com.garmeren.module.cupid.util.DataUtils;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CupidProfileFragment extends Fragment {

    /**
     * Account whose profile events refresh lists. newInstance sets it, onCreate restores it from
     * ACCOUNT_ID, and onSaveInstanceState writes it back, so it must be non-null by the time state
     * is saved.
     */
    public Long accountId;
    /**
     * Receives profileEvent each time refresh resolves one, either the first listed event or a
     * newly created one. It may be null, and it is not restored after recreation, because only
     * accountId is saved.
     */
    private UserInfoActivity.LoadUserCallback loadUserCallback;

    private TextView userAddress;
    private EditText userDescription;
    private TextView userName;
    private ImageView ivUserIcon;
    private FragmentActivity mActivity;
    /**
     * Null until one of refresh's callbacks sets it, and loadNewCover may later replace it. Click
     * handlers check it for null or return early. The loaders after refreshView read it directly,
     * because they are only reached once it is set.
     */
    private Event profileEvent;
    private ImageView ivCommitContent;
    private RadioGroup userSex;
    private RadioButton userSexMale;
    private RadioButton userSexFemale;
    private RecyclerView rcyStoryList;
    private ImageView ivEditInfo;
    private FrameLayout flLayout;
    /**
     * Ten tappable rows, ll_1 to ll_10. Each row's number is sent as the ITEM extra to
     * UpdateProfileActivity and comes back as itemId in RefreshPager.
     */
    private LinearLayout ll_1;
    private LinearLayout ll_2;
    private LinearLayout ll_3;
    private LinearLayout ll_4;
    private LinearLayout ll_5;
    private LinearLayout ll_6;
    private LinearLayout ll_7;
    private LinearLayout ll_8;
    private LinearLayout ll_9;
    private LinearLayout ll_10;
    private TextView userJob;
    private TextView userEducation;
    private TextView userFace;
    private TextView userLanguage;
    private TextView userSports;
    private TextView userMusic;
    private TextView userFood;
    private TextView userAuthor;
    private TextView userMovies;
    private TextView userOutgoing;
    private View mContentView;
    private StoryAdapter adapter;
    private ImageView ivEventCover;

    /**
     * Shared by both CreateChatData requests; its javadoc explains how this count decides when
     * refreshView runs.
     */
    int Current = 0;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Sets fields directly instead of using fragment arguments. After the system recreates the
     * fragment, only accountId comes back through onCreate's saved state, and loadUserCallback
     * stays null.
     */
    public static CupidProfileFragment newInstance(Long accountId, UserInfoActivity.LoadUserCallback mUserCallback) {
        CupidProfileFragment myFragment = new CupidProfileFragment();
        myFragment.accountId = accountId;
        myFragment.loadUserCallback = mUserCallback;
        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation there is no saved key, so the id set by newInstance is kept.
        if (null != savedInstanceState && savedInstanceState.containsKey("ACCOUNT_ID")) {
            accountId = savedInstanceState.getLong("ACCOUNT_ID");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_cupid_profile, container, false);
        // Pairs with unregister in onDestroy. Between the two calls, RefreshPager,
        // whenStoryCreated and whenDataCreated receive bus events.
        EventBus.getBus().register(this);
        // Kept so that callbacks arriving after network calls can post UI work through
        // runOnUiThread.
        mActivity = getActivity();
        mContentView.setBackgroundColor(getResources().getColor(R.color.backLight));
        // init looks up every view that the listeners and refresh callbacks write to, so it has to
        // finish before onViewCreated starts loading.
        init();
        return mContentView;
    }

    /**
     * Starts the first load once the view exists. It always passes true, like pull-to-refresh and
     * CupidProfileRefreshEvent.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        refresh(true);
    }

    private void init() {
        // Views are found before listeners are attached; the reverse order would call
        // setOnClickListener on null fields.
        initVieW();
        initListener();
    }

    private void initListener() {
        // Pull-to-refresh repeats the full load. The spinner is cleared only inside refresh's
        // success branch.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(true);
            }
        });
        userAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PinMapActivity.pinMap(mActivity);
            }
        });
        ivEditInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a profile there is no event id to pass as EVENT_ID, so the tap is
                // ignored.
                if (null == profileEvent)
                    return;
                Intent intent = new Intent(mActivity, UpdateBasicProfileActivity.class);
                intent.putExtra("EVENT_ID", profileEvent.getId());
                startActivity(intent);
            }
        });
        ivUserIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens user info for the signed-in ACCOUNT_ID from AppConfiguration, not for
                // accountId, so the target is the same whichever profile is shown.
                UserInfoActivity.goActivity(mActivity, AppConfiguration.get().ACCOUNT_ID, true);
            }
        });
        ivCommitContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the trimmed text of userDescription as the event's description field. The
                // Success toast appears only when ret is 1, and it is posted to the UI thread from
                // the callback.
                if (null == profileEvent)
                    return;
                List<NameValue> list = NameValue.list();
                list.add(new NameValue("description", userDescription.getText().toString().trim()));
                EventProxy.getInstance().eventApi(profileEvent.getId(), list, new EventCallback() {
                    @Override
                    public void callback(Event event) {
                        if (ret == 1) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mActivity, "Success..", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
            }
        });
        ivEventCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the owner can change the cover: the event's account id must equal the
                // signed-in ACCOUNT_ID as longs. Confirming opens the photo picker with request
                // code 30, and onActivityResult handles its result.
                if (profileEvent != null && profileEvent.getAccountId().longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                    new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setTitle(R.string.tip_upload_perfect_cover)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PickCoverActivity.pickPhoto(mActivity, 30, 1);
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            }
        });
        // Checking male sends originalid 1 and checking female sends 2. setBasicProfileData also
        // checks one of these buttons once profileEvent is set, and when that changes the checked
        // button, this listener runs and sends the value as well.
        userSex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (null != profileEvent) {
                    if (checkedId == R.id.user_sex_male) {
                        submitUserSex(true);
                    } else if (checkedId == R.id.user_sex_female) {
                        submitUserSex(false);
                    }
                }
            }
        });
        // Rows 1 to 10 follow one pattern. Only when the event's account id equals ACCOUNT_ID
        // (compared through intValue) does the row open UpdateProfileActivity with EVENT_ID, an
        // ITEM equal to the row number, and a title. The edited text returns through RefreshPager,
        // which routes ITEM 1 to userJob.
        ll_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != profileEvent && profileEvent.getAccountId().intValue() == AppConfiguration.get().ACCOUNT_ID.intValue()) {
                    Intent intent = new Intent(mActivity, UpdateProfileActivity.class);
                    intent.putExtra("EVENT_ID", profileEvent.getId());
                    intent.putExtra("ITEM", 1);
                    intent.putExtra("ITEM_TITLE", "编辑工作信息");
                    startActivity(intent);
                }
            }
        });
        // ITEM 2; RefreshPager puts the returned text in userEducation.
        ll_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != profileEvent && profileEvent.getAccountId().intValue() == AppConfiguration.get().ACCOUNT_ID.intValue()) {
                    Intent intent = new Intent(mActivity, UpdateProfileActivity.class);
                    intent.putExtra("EVENT_ID", profileEvent.getId());
                    intent.putExtra("ITEM", 2);
                    intent.putExtra("ITEM_TITLE", "填写教育信息");
                    startActivity(intent);
                }
            }
        });
        // ITEM 3; RefreshPager puts the returned text in userFace.
        ll_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != profileEvent && profileEvent.getAccountId().intValue() == AppConfiguration.get().ACCOUNT_ID.intValue()) {
                    Intent intent = new Intent(mActivity, UpdateProfileActivity.class);
                    intent.putExtra("EVENT_ID", profileEvent.getId());
                    intent.putExtra("ITEM", 3);
                    intent.putExtra("ITEM_TITLE", "描述外貌信息");
                    startActivity(intent);
                }
            }
        });
        // ITEM 4; RefreshPager puts the returned text in userLanguage, the last of the four rows
        // that loadUserBasicInfo fills.
        ll_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != profileEvent && profileEvent.getAccountId().intValue() == AppConfiguration.get().ACCOUNT_ID.intValue()) {
                    Intent intent = new Intent(mActivity, UpdateProfileActivity.class);
                    intent.putExtra("EVENT_ID", profileEvent.getId());
                    intent.putExtra("ITEM", 4);
                    intent.putExtra("ITEM_TITLE", "添加语言技能");
                    startActivity(intent);
                }
            }
        });
        // ITEM 5; RefreshPager puts the returned text in userSports, which loadUserInterestInfo
        // fills from comment PhotoID 1.
        ll_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != profileEvent && profileEvent.getAccountId().intValue() == AppConfiguration.get().ACCOUNT_ID.intValue()) {
                    Intent intent = new Intent(mActivity, UpdateProfileActivity.class);
                    intent.putExtra("EVENT_ID", profileEvent.getId());
                    intent.putExtra("ITEM", 5);
                    intent.putExtra("ITEM_TITLE", "添加运动信息");
                    startActivity(intent);
                }
            }
        });
        // ITEM 6; RefreshPager puts the returned text in userMusic, which loadUserInterestInfo
        // fills from PhotoID 2.
        ll_6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != profileEvent && profileEvent.getAccountId().intValue() == AppConfiguration.get().ACCOUNT_ID.intValue()) {
                    Intent intent = new Intent(mActivity, UpdateProfileActivity.class);
                    intent.putExtra("EVENT_ID", profileEvent.getId());
                    intent.putExtra("ITEM", 6);
                    intent.putExtra("ITEM_TITLE", "音乐爱好");
                    startActivity(intent);
                }
            }
        });
        // ITEM 7; RefreshPager puts the returned text in userFood, which loadUserInterestInfo
        // fills from PhotoID 3.
        ll_7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != profileEvent && profileEvent.getAccountId().intValue() == AppConfiguration.get().ACCOUNT_ID.intValue()) {
                    Intent intent = new Intent(mActivity, UpdateProfileActivity.class);
                    intent.putExtra("EVENT_ID", profileEvent.getId());
                    intent.putExtra("ITEM", 7);
                    intent.putExtra("ITEM_TITLE", "美食喜好");
                    startActivity(intent);
                }
            }
        });
        // ITEM 8; RefreshPager puts the returned text in userMovies, which loadUserInterestInfo
        // fills from PhotoID 4.
        ll_8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != profileEvent && profileEvent.getAccountId().intValue() == AppConfiguration.get().ACCOUNT_ID.intValue()) {
                    Intent intent = new Intent(mActivity, UpdateProfileActivity.class);
                    intent.putExtra("EVENT_ID", profileEvent.getId());
                    intent.putExtra("ITEM", 8);
                    intent.putExtra("ITEM_TITLE", "喜爱的电影");
                    startActivity(intent);
                }
            }
        });
        // ITEM 9; RefreshPager puts the returned text in userAuthor, which loadUserInterestInfo
        // fills from PhotoID 5.
        ll_9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != profileEvent && profileEvent.getAccountId().intValue() == AppConfiguration.get().ACCOUNT_ID.intValue()) {
                    Intent intent = new Intent(mActivity, UpdateProfileActivity.class);
                    intent.putExtra("EVENT_ID", profileEvent.getId());
                    intent.putExtra("ITEM", 9);
                    intent.putExtra("ITEM_TITLE", "阅读过的书籍");
                    startActivity(intent);
                }
            }
        });
        // ITEM 10; RefreshPager puts the returned text in userOutgoing, which loadUserInterestInfo
        // fills from PhotoID 6.
        ll_10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != profileEvent && profileEvent.getAccountId().intValue() == AppConfiguration.get().ACCOUNT_ID.intValue()) {
                    Intent intent = new Intent(mActivity, UpdateProfileActivity.class);
                    intent.putExtra("EVENT_ID", profileEvent.getId());
                    intent.putExtra("ITEM", 10);
                    intent.putExtra("ITEM_TITLE", "去过的地方");
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Encodes true as originalid 1 and false as 2. setBasicProfileData reads OriginalID back,
     * treating 1 as male and any other value as female. The callback ignores the result, so the
     * radio buttons keep the new choice whatever the server answers.
     */
    private void submitUserSex(boolean sex) {
        List<NameValue> list = NameValue.list();
        list.add(new NameValue("originalid", sex ? 1 : 2));
        EventProxy.getInstance().eventApi(profileEvent.getId(), list, new EventCallback() {
            @Override
            public void callback(Event event) {
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK results are handled; any other result code leaves the profile unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 30) {
                // The picker returns an array of paths. Only the first is uploaded, and an empty
                // array does nothing.
                String[] paths = data.getStringArrayExtra("photos");

                if (paths.length > 0) {
                    uploadNewCover(paths[0]);
                }
            } else if (requestCode == 4) {
                // Missing extras read as 0, so a result without coordinates sends "0.0,0.0".
                double lat = data.getDoubleExtra("lat", 0);
                double lng = data.getDoubleExtra("lng", 0);
                GeocoderProxy geocoderProxy = new GeocoderProxy(getContext());
                // The address lookup and the server update run independently. The label shows the
                // geocoded address, while the event's geocode field is sent as lat and lng joined
                // by a comma; for example, 31.2 and 121.5 become "31.2,121.5".
                geocoderProxy.searchAddressByGeo(lat, lng, new SearchAddressCallback() {
                    @Override
                    public void callback(boolean isSuccess, final GpsLocation location) {
                        if (mActivity != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    userAddress.setText(location.address);
                                }
                            });
                        }
                    }
                });
                List<NameValue> list = NameValue.list();
                list.add(new NameValue("geocode", lat + "," + lng));
                EventProxy.getInstance().eventApi(profileEvent.getId(), list, new EventCallback() {
                    @Override
                    public void callback(Event event) {
                        super.callback(event);
                    }
                });
            }
        }
    }


    private void uploadNewCover(String coverUrl) {
        final TransferMgr transferMgr = new TransferMgr(mActivity);

        // The remote name is cover/c, then the event ID, a dash, the current millis modulo 10000,
        // and .jpg. For example, ID 57 at millis 1234567 gives cover/c57-4567.jpg. The value is
        // not zero-padded, so millis ending in 0042 gives c57-42.jpg.
        transferMgr.upload("cover/c" + profileEvent.ID + "-" + System.currentTimeMillis() % 10000 + ".jpg", coverUrl, new TransferUploadListener() {

            @Override
            public void onSuccess(Long taskId, String reference, String path) {
                // After a successful upload, the local file at reference is deleted if it exists,
                // before the new cover is registered on the event.
                File file = new File(reference);

                if (file.exists()) {
                    file.delete();
                }

                loadNewCover(transferMgr, path);
            }

            @Override
            public void onFailure(Long taskId) {

            }
        });
    }

    /**
     * Works in two steps. It first stores the download URL that transferMgr gives for the uploaded
     * path as the event's coverurl. Only if that succeeds does it refetch the event, so that
     * profileEvent and the cover image show the server's copy.
     */
    private void loadNewCover(final TransferMgr transferMgr, String url) {
        List<NameValue> list = NameValue.list();

        list.add(new NameValue("coverurl", transferMgr.getDownloadUrl(url)));

        EventProxy.getInstance().eventApi(profileEvent.ID, list, new EventCallback() {
            @Override
            public void callback(Event result) {
                if (ret == 1) {
                    EventProxy.getInstance().getEvent(profileEvent.ID, true, new EventCallback() {
                        @Override
                        public void callback(Event event) {
                            if (ret == 1 && event != null) {
                                // profileEvent is replaced inside the network callback; only the
                                // image update is posted to the UI thread.
                                profileEvent = event;
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // An empty CoverUrl falls back to the cover_bg image.
                                        // setBasicProfileData instead leaves the current image in
                                        // place.
                                        if (!TextUtils.isEmpty(profileEvent.CoverUrl)) {
                                            // The URL is signed before loading. The image is
                                            // center-cropped to the screen width and to the view's
                                            // layout height.
                                            Picasso.with(mActivity).load(TransferMgr.signUrl(profileEvent.CoverUrl)).centerCrop().resize(SystemUtil.getScreenWidth(mActivity), ivEventCover.getLayoutParams().height).into(ivEventCover);
                                        } else {
                                            ivEventCover.setImageResource(R.mipmap.cover_bg);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Applies an edit that UpdateProfileActivity reports through the bus. itemId matches the ITEM
     * extra of ll_1 to ll_10, and message becomes the row's text as is, with no add_title
     * fallback. Ids outside 1 to 10 fall through the switch and change nothing.
     */
    @Subscribe
    public void RefreshPager(RefreshProfileItem refreshProfileItem) {
        switch (refreshProfileItem.itemId) {
            case 1:
                userJob.setText(refreshProfileItem.message);
                break;
            case 2:
                userEducation.setText(refreshProfileItem.message);
                break;
            case 3:
                userFace.setText(refreshProfileItem.message);
                break;
            case 4:
                userLanguage.setText(refreshProfileItem.message);
                break;
            case 5:
                userSports.setText(refreshProfileItem.message);
                break;
            case 6:
                userMusic.setText(refreshProfileItem.message);
                break;
            case 7:
                userFood.setText(refreshProfileItem.message);
                break;
            case 8:
                userMovies.setText(refreshProfileItem.message);
                break;
            case 9:
                userAuthor.setText(refreshProfileItem.message);
                break;
            case 10:
                userOutgoing.setText(refreshProfileItem.message);
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // putLong takes a primitive, so accountId is unboxed here and must not be null.
        outState.putLong("ACCOUNT_ID", accountId);
    }

    /**
     * Requests the event list for accountId, passing it as a string with 7 and b. On success with
     * an empty list, a profile event is created from the user profile. Otherwise the first listed
     * event becomes profileEvent. Both paths end in loadUserCallback and initChatInfo.
     */
    private void refresh(boolean b) {
        EventProxy.getInstance().getList(accountId + "", 7, b, new EventCallback() {
            @Override
            public void callback(List<Event> list) {
                if (ret == 1 && null != mActivity) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Stopped only inside the ret == 1 branch; other outcomes do not touch
                            // the spinner.
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    });
                    if (list.size() == 0) {
                        //Create profile.
                        UserProxy.getInstance().getProfile(accountId, new EventCallback() {
                            @Override
                            public void callback(final Event event) {
                                if (ret == 1) {
                                    List<NameValue> list = NameValue.list();
                                    if (null != AppConfiguration.get().appProfile) {
                                        list.add(new NameValue("startup", AppConfiguration.get().appProfile));
                                    }
                                    list.add(new NameValue("description", event.Description));
                                    list.add(new NameValue("originalid", event.m_Sex));
                                    list.add(new NameValue("title", event.getAccountName()));
                                    EventProxy.getInstance().eventApi(null, list, new EventCallback() {
                                        @Override
                                        public void callback(Event event) {
                                            if (ret == 1) {
                                                // Same hand-off as the non-empty branch: store the
                                                // event, notify loadUserCallback, then fill the UI
                                                // and check the chats.
                                                profileEvent = event;
                                                if (null != loadUserCallback) {
                                                    loadUserCallback.callback(profileEvent);
                                                }
                                                initChatInfo(event);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        // When several events come back, only the first is used as the profile.
                        profileEvent = list.get(0);
                        if (null != loadUserCallback) {
                            loadUserCallback.callback(profileEvent);
                        }
                        initChatInfo(list.get(0));
                    }
                }
            }
        });
    }

    /**
     * The header fields are posted to the UI thread, while CreateUserInfo starts its network calls
     * at once, so the two can finish in either order.
     */
    private void initChatInfo(final Event event) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setBasicProfileData();
            }
        });
        CreateUserInfo(event);
    }

    /**
     * Makes sure the profile event has its type-72 chats. getProfileDetailData later reads photoid
     * 1 as the basic-info group and photoid 2 as the interest group. If no chat of type 72 exists,
     * both are created. If any exists, refreshView is posted directly. The check counts type-72
     * chats only, not which photoids are present.
     */
    private void CreateUserInfo(final Event event) {
        ChatProxy.getInstance().getList(event.getId(), null, null, true, new ChatListCallback() {
            @Override
            public void callback(List<Chat> list) {
                List<Chat> newDataList = new ArrayList<Chat>();
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).Type == 72) {
                        newDataList.add(list.get(i));
                    }
                }
                //不存在才创建
                if (newDataList.size() == 0) {
                    List<NameValue> nameValues = NameValue.list();
                    nameValues.add(new NameValue("type", 72));
                    nameValues.add(new NameValue("photoid", 1));
                    nameValues.add(new NameValue("title", mActivity.getString(R.string.user_basic_info)));
                    List<NameValue> nameValues1 = NameValue.list();
                    nameValues1.add(new NameValue("type", 72));
                    nameValues1.add(new NameValue("photoid", 2));
                    nameValues1.add(new NameValue("title", mActivity.getString(R.string.profile_favorite)));
                    // Both creations start at once with 3 tries each. Because of Current,
                    // refreshView waits for the second success.
                    CreateChatData(event, nameValues, 3);
                    CreateChatData(event, nameValues1, 3);
                } else {
                    if (null != mActivity) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshView();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * The first successful creation only bumps Current from 0 to 1. The second one refreshes the
     * view. Current is never reset, so later completions also refresh. On failure, the same
     * request is sent again until tries sends have been made; the callers allow three.
     */
    private void CreateChatData(final Event event, final List<NameValue> nameValues, final int tries) {
        ChatProxy.getInstance().chatApi(event.getId(), null, nameValues, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                if (ret == 1) {
                    if (Current == 0) {
                        Current++;
                    } else {
                        // refreshView replaces the grid's adapter and starts view-bound loads, so
                        // it is posted to the UI thread.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshView();
                            }
                        });
                    }
                } else if (tries > 1) {
                    CreateChatData(event, nameValues, tries - 1);
                }
            }
        });
    }

    /**
     * Each call builds a new 3-column grid manager and a fresh StoryAdapter for the event's owner
     * and id. Stories from earlier loads are therefore dropped before loadStories appends the
     * first page. It also rereads all ten profile rows through getProfileDetailData.
     */
    private void refreshView() {
        getProfileDetailData();
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mActivity, 3, GridLayoutManager.VERTICAL, false);
        rcyStoryList.setLayoutManager(gridLayoutManager);
        adapter = new StoryAdapter(mActivity, profileEvent.getAccountId(), profileEvent.getId());
        rcyStoryList.setAdapter(adapter);
        loadStories(true);
    }

    private void loadStories(boolean refresh) {
        // Skipped until profileEvent exists with a positive id. This also covers the bus event
        // arriving before the profile has loaded.
        if (null == profileEvent || profileEvent.getId() <= 0)
            return;
        // The command text is ":@" followed by the owner's account id; for example, account 42
        // gives ":@42". The returned chats are appended rather than replacing the list, so only
        // refreshView resets the grid.
        EventProxy.getInstance().command(profileEvent.getId(), ":@" + profileEvent.getAccountId(), null, null, refresh, new CommandCallback() {
            @Override
            public void callback() {
                if (ret == 1 && mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.appendData(chats);
                        }
                    });
                }
            }
        });
    }

    /**
     * Scans the event's chats. A type-72 chat with PhotoID 1 loads the four basic-info rows, and
     * one with PhotoID 2 loads the six interest rows. Other types and photoids are skipped.
     * Without ret == 1 nothing changes, so the rows keep their current text.
     */
    private void getProfileDetailData() {
        ChatProxy.getInstance().getList(profileEvent.getId(), null, null, true, new ChatListCallback() {
            @Override
            public void callback(List<Chat> list) {
                if (ret == 1) {
                    if (list.size() != 0) {
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).Type == 72) {
                                if (list.get(i).PhotoID == 1) {
                                    loadUserBasicInfo(list, i);
                                } else if (list.get(i).PhotoID == 2) {
                                    loadUserInterestInfo(list, i);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    private void loadUserInterestInfo(List<Chat> list, int i) {
        // Reads the comments of the interest chat and passes 6, 10 and 1 as given. Each comment's
        // PhotoID then selects the row it fills.
        CommentProxy.getInstance().getList(profileEvent.getId(), list.get(i).getId(), 6, null, true, 10, 1, new CommentListCallback() {

            @Override
            public void callback(final List<Comment> comments) {
                if (ret == 1 && comments.size() != 0) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < comments.size(); i++) {
                                // PhotoID 1 to 6 map to sports, music, food, movies, userAuthor
                                // and userOutgoing, which is ITEM minus 4 in RefreshPager; for
                                // example, ITEM 8 and PhotoID 4 both reach userMovies. An empty
                                // message shows the add_title placeholder.
                                if (comments.get(i).PhotoID == 1) {
                                    userSports.setText((TextUtils.isEmpty(comments.get(i).Message)) ? mActivity.getString(R.string.add_title) : comments.get(i).Message);
                                } else if (comments.get(i).PhotoID == 2) {
                                    userMusic.setText((TextUtils.isEmpty(comments.get(i).Message)) ? mActivity.getString(R.string.add_title) : comments.get(i).Message);
                                } else if (comments.get(i).PhotoID == 3) {
                                    userFood.setText((TextUtils.isEmpty(comments.get(i).Message)) ? mActivity.getString(R.string.add_title) : comments.get(i).Message);
                                } else if (comments.get(i).PhotoID == 4) {
                                    userMovies.setText((TextUtils.isEmpty(comments.get(i).Message)) ? mActivity.getString(R.string.add_title) : comments.get(i).Message);
                                } else if (comments.get(i).PhotoID == 5) {
                                    userAuthor.setText((TextUtils.isEmpty(comments.get(i).Message)) ? mActivity.getString(R.string.add_title) : comments.get(i).Message);
                                } else if (comments.get(i).PhotoID == 6) {
                                    userOutgoing.setText((TextUtils.isEmpty(comments.get(i).Message)) ? mActivity.getString(R.string.add_title) : comments.get(i).Message);
                                }
                            }
                        }
                    });
                } else {
                    // On failure, or when there are no comments, all six interest rows show
                    // add_title, which replaces any text from an earlier load.
                    if (null != mActivity) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                userSports.setText(mActivity.getString(R.string.add_title));
                                userMusic.setText(mActivity.getString(R.string.add_title));
                                userFood.setText(mActivity.getString(R.string.add_title));
                                userMovies.setText(mActivity.getString(R.string.add_title));
                                userAuthor.setText(mActivity.getString(R.string.add_title));
                                userOutgoing.setText(mActivity.getString(R.string.add_title));
                            }
                        });
                    }
                }
            }
        });
    }

    private void loadUserBasicInfo(List<Chat> list, int i) {
        // Same request shape as loadUserInterestInfo, but for the basic-info chat. Its comments
        // fill only the first four rows.
        CommentProxy.getInstance().getList(profileEvent.getId(), list.get(i).getId(), 6, null, true, 10, 1, new CommentListCallback() {

            @Override
            public void callback(final List<Comment> comments) {
                if (ret == 1 && comments.size() != 0) {
                    if (null != mActivity) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < comments.size(); i++) {
                                    // PhotoID 1 to 4 map to job, education, face and language, the
                                    // same numbers as ITEM 1 to 4 in RefreshPager. Higher photoids
                                    // are ignored here.
                                    if (comments.get(i).PhotoID == 1) {
                                        userJob.setText((TextUtils.isEmpty(comments.get(i).Message)) ? mActivity.getString(R.string.add_title) : comments.get(i).Message);
                                    } else if (comments.get(i).PhotoID == 2) {
                                        userEducation.setText((TextUtils.isEmpty(comments.get(i).Message)) ? mActivity.getString(R.string.add_title) : comments.get(i).Message);
                                    } else if (comments.get(i).PhotoID == 3) {
                                        userFace.setText((TextUtils.isEmpty(comments.get(i).Message)) ? mActivity.getString(R.string.add_title) : comments.get(i).Message);
                                    } else if (comments.get(i).PhotoID == 4) {
                                        userLanguage.setText((TextUtils.isEmpty(comments.get(i).Message)) ? mActivity.getString(R.string.add_title) : comments.get(i).Message);
                                    }
                                }
                            }
                        });
                    }
                } else {
                    // On failure, or when there are no comments, the four basic rows fall back to
                    // add_title.
                    if (null != mActivity) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                userJob.setText(mActivity.getString(R.string.add_title));
                                userEducation.setText(mActivity.getString(R.string.add_title));
                                userFace.setText(mActivity.getString(R.string.add_title));
                                userLanguage.setText(mActivity.getString(R.string.add_title));
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Must run on the UI thread after profileEvent is set. The host is cast to DefaultActivity to
     * set the title, so the fragment has to sit in that activity type.
     */
    private void setBasicProfileData() {
        ((DefaultActivity) mActivity).setActionBarTitle(profileEvent.getAccountName());
        if (!TextUtils.isEmpty(profileEvent.CoverUrl)) {
            Picasso.with(mActivity).load(TransferMgr.signUrl(profileEvent.CoverUrl)).
                    centerCrop().resize(SystemUtil.getScreenWidth(mActivity), ivEventCover.getLayoutParams().height).into(ivEventCover);
        }
        // Coordinates that fail validateLocation show unknow_planet without a lookup. A failed
        // lookup, or one that returns an empty address, shows the same text.
        if (Util.validateLocation(profileEvent.getLat(), profileEvent.getLng())) {
            GeocoderProxy geocoderProxy = new GeocoderProxy(mActivity);
            geocoderProxy.searchAddressByGeo(profileEvent.getLat(), profileEvent.getLng(), new SearchAddressCallback() {
                @Override
                public void callback(final boolean b, final GpsLocation gpsLocation) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (b) {
                                userAddress.setText(TextUtils.isEmpty(gpsLocation.address) ? mActivity.getString(R.string.unknow_planet) : gpsLocation.address);
                            } else {
                                userAddress.setText(mActivity.getString(R.string.unknow_planet));
                            }
                        }
                    });
                }
            });
        } else {
            userAddress.setText(mActivity.getString(R.string.unknow_planet));
        }
        userDescription.setText(profileEvent.Description);
        // The avatar is loaded for the account id, with a short name built from the first and last
        // names and a background color derived from the account id, sized to the icon's layout
        // width.
        FaceLoader.load(mActivity, profileEvent.AccountID, Util.getShortName(profileEvent.FirstName, profileEvent.LastName), Util.getBackgroundColor(profileEvent.AccountID.longValue()), ivUserIcon.getLayoutParams().width, ivUserIcon);

        // OriginalID 1 checks male. Any other value, including the 2 that submitUserSex sends,
        // checks female.
        if (Integer.valueOf(profileEvent.OriginalID.intValue()) == 1) {
            userSexMale.setChecked(true);
        } else {
            userSexFemale.setChecked(true);
        }
        // Joins the name, Rank when positive, and the ethnicity label when FromID is positive,
        // with " , " between them. For example, Rank 28 with a positive FromID gives "name , 28 ,
        // label", while Rank 0 and FromID 0 give just the name.
        if (profileEvent.FromID.intValue() > 0) {
            String ethnicity = DataUtils.getEthnicity(profileEvent.FromID.intValue(), mActivity);
            if (profileEvent.Rank.intValue() > 0) {
                userName.setText(profileEvent.getAccountName() + " , " + profileEvent.Rank + " , " + ethnicity);
            } else {
                userName.setText(profileEvent.getAccountName() + " , " + ethnicity);
            }
        } else {
            if (profileEvent.Rank.intValue() > 0) {
                userName.setText(profileEvent.getAccountName() + " , " + profileEvent.Rank);
            } else {
                userName.setText(profileEvent.getAccountName());
            }
        }
    }

    /**
     * Only looks up views and touches no data, so it can run before profileEvent exists. Every id
     * must be present in fragment_cupid_profile for initListener to work.
     */
    private void initVieW() {
        mSwipeRefreshLayout = (SwipeRefreshLayout) mContentView.findViewById(R.id.refresh_pull_down_view);
        userAddress = (TextView) mContentView.findViewById(R.id.user_address);
        ivEditInfo = (ImageView) mContentView.findViewById(R.id.iv_edit_info);
        flLayout = (FrameLayout) mContentView.findViewById(R.id.fl_layout);
        userDescription = (EditText) mContentView.findViewById(R.id.user_description);
        userName = (TextView) mContentView.findViewById(R.id.user_name);
        ivUserIcon = (ImageView) mContentView.findViewById(R.id.iv_user_icon);
        ivCommitContent = (ImageView) mContentView.findViewById(R.id.iv_commit_content);
        ivEventCover = (ImageView) mContentView.findViewById(R.id.iv_event_cover);
        rcyStoryList = (RecyclerView) mContentView.findViewById(R.id.rcy_story_list);
        userSexMale = (RadioButton) mContentView.findViewById(R.id.user_sex_male);
        userSexFemale = (RadioButton) mContentView.findViewById(R.id.user_sex_female);
        userSex = (RadioGroup) mContentView.findViewById(R.id.user_sex);
        userJob = (TextView) mContentView.findViewById(R.id.user_job);
        userEducation = (TextView) mContentView.findViewById(R.id.user_education);
        userFace = (TextView) mContentView.findViewById(R.id.user_face);
        userLanguage = (TextView) mContentView.findViewById(R.id.user_language);
        userSports = (TextView) mContentView.findViewById(R.id.user_sports);
        userMusic = (TextView) mContentView.findViewById(R.id.user_music);
        userFood = (TextView) mContentView.findViewById(R.id.user_food);
        userMovies = (TextView) mContentView.findViewById(R.id.user_movies);
        userAuthor = (TextView) mContentView.findViewById(R.id.user_author);
        userOutgoing = (TextView) mContentView.findViewById(R.id.user_outgoing);
        ll_1 = (LinearLayout) mContentView.findViewById(R.id.ll_1);
        ll_2 = (LinearLayout) mContentView.findViewById(R.id.ll_2);
        ll_3 = (LinearLayout) mContentView.findViewById(R.id.ll_3);
        ll_4 = (LinearLayout) mContentView.findViewById(R.id.ll_4);
        ll_5 = (LinearLayout) mContentView.findViewById(R.id.ll_5);
        ll_6 = (LinearLayout) mContentView.findViewById(R.id.ll_6);
        ll_7 = (LinearLayout) mContentView.findViewById(R.id.ll_7);
        ll_8 = (LinearLayout) mContentView.findViewById(R.id.ll_8);
        ll_9 = (LinearLayout) mContentView.findViewById(R.id.ll_9);
        ll_10 = (LinearLayout) mContentView.findViewById(R.id.ll_10);
    }

    /**
     * A new story reloads only the story grid, not the profile rows. loadStories appends the newly
     * fetched page to the current adapter.
     */
    @Subscribe
    public void whenStoryCreated(StoryCreateEvent event) {
        loadStories(true);
    }

    /**
     * Full reload through the same path as pull-to-refresh, so a missing profile event is created
     * here too.
     */
    @Subscribe
    public void whenDataCreated(CupidProfileRefreshEvent event) {
        refresh(true);
    }

    @Override
    public void onDestroy() {
        // Pairs with the register call in onCreateView; after this, no subscriber method receives
        // events.
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
