package com.garmeren.module.wepro.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.ChangedHeadIconEvent;
import com.garmeren.android.fragments.helper.UserInfoHeadHelper;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.wepro.event.WeprofileNeedRefreshEvent;
import com.garmeren.module.wepro.holder.WeproProfileBioHolder;
import com.garmeren.module.wepro.holder.WeproProfileInterestHolder;
import com.garmeren.module.wepro.holder.WeproProfileLinkHolder;
import com.garmeren.module.wepro.holder.WeproProfileMeetHolder;
import com.garmeren.module.wepro.holder.WeproProfileNormalHolder;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Shows one account's profile as a list: a header row for the profile Event, followed by its chats
 * sorted by PhotoID. Each chat is drawn by a holder chosen from the "style" value in its extra
 * info. refresh loads the profile first, then its chats. The UI-thread steps run in that order:
 * setHeader clears the rows and adds the profile, and setData appends the chats and redraws.
 * Pull-to-refresh, two bus events and a finished cover upload all call refresh. An error "99"
 * swaps the list for an error layout whose button logs out. accountId survives recreation through
 * the saved state.
 */
public class WeproProfileFragment extends Fragment {

    private View mContentView;
    public Long accountId;
    private Event profile;

    private Activity mActivity;

    /**
     * accountId is set directly on the instance rather than through arguments. onSaveInstanceState
     * and onCreate carry it across recreation under "ACCOUNT_ID".
     */
    public static WeproProfileFragment newInstance(final Long accountId) {
        final WeproProfileFragment fragment = new WeproProfileFragment();
        fragment.accountId = accountId;
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity)
            mActivity = (Activity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.containsKey("ACCOUNT_ID")) {
            accountId = savedInstanceState.getLong("ACCOUNT_ID");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // putLong takes a primitive, so accountId must be non-null when state is saved.
        outState.putLong("ACCOUNT_ID", accountId);
    }

    private View errorLayout;
    private View errorBtn;

    private RecyclerView listView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProfileAdapter listAdapter;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_userinfo, container, false);
        mContentView.setBackgroundColor(getResources().getColor(R.color.grey));
        mActivity = getActivity();

        errorLayout = mContentView.findViewById(R.id.error_layout);
        errorBtn = mContentView.findViewById(R.id.error_btn);
        // Logs out locally. The host activity is finished unless it is MainActivity.
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.logoutLocal(mActivity);
                if (!(mActivity instanceof MainActivity)) {
                    mActivity.finish();
                }
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) mContentView.findViewById(R.id.refresh_pull_down_view);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(true);
            }
        });

        listView = (RecyclerView) mContentView.findViewById(R.id.list_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(linearLayoutManager);
        listAdapter = new ProfileAdapter();
        listView.setAdapter(listAdapter);

        // Registers so that the two @Subscribe methods below receive otto events and reload the
        // profile.
        EventBus.getBus().register(this);
        refresh(true);
        return mContentView;
    }

    private void refresh(final boolean refresh) {
        // The refresh flag is passed straight to getProfile, and every caller in this class passes
        // true.
        UserProxy.getInstance().getProfile(accountId, refresh, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (ret == 1 && event != null) {
                    // Kept in a field because the header binding, the chat list request and
                    // uploadNewCover all read it.
                    profile = event;
                    if (mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // setHeader does not notify the adapter. The redraw happens when
                                // setData runs from the chat callback that follows.
                                listAdapter.setHeader(profile);
                            }
                        });
                    }
                    // Nested so chats are only requested after a profile arrives, using that
                    // profile's id.
                    ChatProxy.getInstance().getList(profile.getId(), null, null, true, new ChatListCallback() {
                        @Override
                        public void callback(final List<Chat> chats) {
                            if (mActivity != null) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (null != mSwipeRefreshLayout) {
                                            // The spinner stops on every chat-list outcome,
                                            // success or failure.
                                            mSwipeRefreshLayout.setRefreshing(false);
                                        }
                                        if (ret == 1 && chats.size() > 0) {

                                            // Orders chats by PhotoID ascending, e.g. PhotoIDs 3,
                                            // 1, 2 become 1, 2, 3, so rows appear in that order
                                            // under the header.
                                            Collections.sort(chats, new Comparator<Chat>() {
                                                @Override
                                                public int compare(Chat lhs, Chat rhs) {
                                                    return lhs.PhotoID > rhs.PhotoID ? 1 : -1;
                                                }
                                            });
                                        }
                                        // Runs on every outcome so the header added above is
                                        // displayed. setData appends only a non-empty list.
                                        listAdapter.setData(chats);
                                    }
                                });
                            }
                        }
                    });

                } else {
                    // Only error "99" changes the screen, hiding the list and showing the error
                    // layout. Other profile failures leave the view as it is.
                    if ("99".equals(error) && mActivity != null) {
                        if (mActivity != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    errorLayout.setVisibility(View.VISIBLE);
                                    mSwipeRefreshLayout.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * An empty holder; the header row's content is bound through userInfoHelper in
     * onBindViewHolder.
     */
    private class HeadHolder extends BaseViewHolder {

        private HeadHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindData(Entry entry) {

        }

        @Override
        public void setTileWidth(int width) {

        }
    }

    /**
     * Created when the header view holder is built, and used to bind the profile at position 0.
     */
    private UserInfoHeadHelper userInfoHelper;

    private class ProfileAdapter extends RecyclerView.Adapter<BaseViewHolder> {

        private static final int ITEMVIEWTYPE_HEAD_PROFILE = 0;
        private static final int ITEMVIEWTYPE_COTENT_NORMAL = 1;
        private static final int ITEMVIEWTYPE_COTENT_FAVORITE = 2;
        private static final int ITEMVIEWTYPE_COTENT_LINK = 3;
        private static final int ITEMVIEWTYPE_COTENT_INTEREST = 4;
        private static final int ITEMVIEWTYPE_COTENT_BIO = 5;

        /**
         * Index 0 holds the profile Event and every later index holds a Chat. onBindViewHolder and
         * getItemViewType cast on that assumption.
         */
        List<Entry> entries = new ArrayList<>();

        void setHeader(Event profile) {
            entries.clear();
            entries.add(profile);
        }

        /**
         * Appends after the header. Repeated refreshes do not duplicate rows because setHeader
         * clears the list first.
         */
        public void setData(List<Chat> chats) {
            if (chats.size() > 0) {
                entries.addAll(chats);
            }
            notifyDataSetChanged();
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseViewHolder holder;
            switch (viewType) {
                case ITEMVIEWTYPE_HEAD_PROFILE:
                    // Inflated against listView rather than parent, and wrapped by
                    // UserInfoHeadHelper, which fills the views.
                    View headView = LayoutInflater.from(getContext()).inflate(R.layout.user_info_head, listView, false);
                    userInfoHelper = new UserInfoHeadHelper(mActivity, headView);
                    userInfoHelper.initView();
                    holder = new WeproProfileFragment.HeadHolder(headView);
                    break;
                case ITEMVIEWTYPE_COTENT_NORMAL:
                    View normalView = LayoutInflater.from(mActivity).inflate(R.layout.wepro_item_normal, parent, false);
                    holder = new WeproProfileNormalHolder(normalView);
                    break;
                case ITEMVIEWTYPE_COTENT_FAVORITE:
                    View meetView = LayoutInflater.from(mActivity).inflate(R.layout.wepro_item_meet, parent, false);
                    holder = new WeproProfileMeetHolder(meetView);
                    break;
                case ITEMVIEWTYPE_COTENT_LINK:
                    View linkView = LayoutInflater.from(mActivity).inflate(R.layout.wepro_item_link, parent, false);
                    holder = new WeproProfileLinkHolder(linkView);
                    break;
                case ITEMVIEWTYPE_COTENT_INTEREST:
                    View interestView = LayoutInflater.from(mActivity).inflate(R.layout.wepro_item_interest, parent, false);
                    holder = new WeproProfileInterestHolder(interestView);
                    break;
                case ITEMVIEWTYPE_COTENT_BIO:
                    View bioView = LayoutInflater.from(mActivity).inflate(R.layout.wepro_item_bio, parent, false);
                    holder = new WeproProfileBioHolder(bioView);
                    break;
                default:
                    View defaultView = LayoutInflater.from(mActivity).inflate(R.layout.wepro_item_normal, parent, false);
                    holder = new WeproProfileNormalHolder(defaultView);
            }
            // Every holder receives the activity, whatever its view type.
            holder.setActivity(mActivity);
            return holder;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // The header is bound through the helper with the stored profile, not through the
            // holder.
            if (position == 0) {
                userInfoHelper.bindData(profile);
            } else {
                holder.bindData((Chat) entries.get(position));
            }
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0)
                return ITEMVIEWTYPE_HEAD_PROFILE;
            Chat entry = (Chat) entries.get(position);
            int style = 0;
            // A missing style leaves 0, which falls back to the normal layout, as does any value
            // outside 1–5. For example, style 5 picks the bio layout. A non-numeric style makes
            // parseInt throw NumberFormatException.
            if (entry.hasExtraInfo("style")) {
                style = Integer.parseInt(entry.getExtraInfo("style"));
            }
            if (style == 1) {
                return ITEMVIEWTYPE_COTENT_NORMAL;
            } else if (style == 2) {
                return ITEMVIEWTYPE_COTENT_FAVORITE;
            } else if (style == 3) {
                return ITEMVIEWTYPE_COTENT_LINK;
            } else if (style == 4) {
                return ITEMVIEWTYPE_COTENT_INTEREST;
            } else if (style == 5) {
                return ITEMVIEWTYPE_COTENT_BIO;
            }
            return ITEMVIEWTYPE_COTENT_NORMAL;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only request code 30 with RESULT_OK, and uploads just the first path in the
        // "photos" array.
        if (resultCode == Activity.RESULT_OK && requestCode == 30) {

            String[] photos = data.getStringArrayExtra("photos");
            if (photos.length > 0) {
                uploadNewCover(photos[0]);
                // This refresh runs right away. uploadNewCover triggers another refresh once the
                // server accepts the new cover.
                refresh(true);
            }
        }
    }

    public void uploadNewCover(String localPath) {
        final TransferMgr transferMgr = new TransferMgr(mActivity);
        // Needs profile to be loaded. For example, ID 42 at a millisecond time ending in 12345
        // gives 12345 % 10000 = 2345, so the key is "cover/c42-2345.jpg".
        String remoteKey = "cover/c" + profile.ID + "-" + System.currentTimeMillis() % 10000 + ".jpg";
        transferMgr.upload(remoteKey, localPath, new TransferUploadListener() {
            @Override
            public void onSuccess(Long photoID, String localPath, String remoteKey) {
                // The local file is deleted once the upload reports success.
                File sfile = new File(localPath);
                if (sfile.exists()) {
                    sfile.delete();
                }

                List<NameValue> params = NameValue.list();
                // The uploaded object's download URL is stored as the profile's coverurl, and the
                // profile is reloaded if that call returns ret 1.
                params.add(new NameValue("coverurl", transferMgr.getDownloadUrl(remoteKey)));
                EventProxy.getInstance().eventApi(profile.ID, params, new EventCallback() {
                    @Override
                    public void callback(Event event) {
                        if (ret == 1) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refresh(true);
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onFailure(Long photoID) {

            }
        });
    }

    /**
     * Reloads the profile and chats so the header reflects the changed head icon.
     */
    @Subscribe
    public void whenHeadIconChanged(ChangedHeadIconEvent event) {
        refresh(true);
    }

    @Subscribe
    public void whenProfileChanged(WeprofileNeedRefreshEvent event) {
        refresh(true);
    }

}
