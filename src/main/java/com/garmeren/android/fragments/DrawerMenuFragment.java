/*
 * Builds a navigation drawer with the signed-in user's profile header and a selectable list of
 * teams, which are Event objects fetched through EventProxy, with a home or placeholder row put
 * first. onCreate registers with the EventBus and restores the saved team id. onViewCreated then
 * loads the profile and, optionally through the ltMenu event, the home event, and only after that
 * the team list, so home is normally known when the list is first built. currentTeamId is shared
 * state: it marks the checked row, chooses which event configures the bottom buttons, and holds -1
 * only after a team is deleted while paused. Bus events that arrive while paused are deferred and
 * replayed in onResume; tapping a row broadcasts DrawerMenuItemSelectedEvent.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.login.LoginCallback;
import com.garmeren.android.common.login.LoginProxy;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.DrawerMenuItemSelectedEvent;
import com.garmeren.android.events.ResetDrawerMenuEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.module.team.CreateTeamActivity;
import com.garmeren.module.team.CreateTeamEvent;
import com.garmeren.module.team.DeleteTeamEvent;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DrawerMenuFragment extends Fragment {

    /**
     * Set in onAttach and again in onCreate. Every network callback posts its view work through
     * it, and the callbacks return early while it is null.
     */
    Activity mActivity;

    /**
     * Profile event for ACCOUNT_ID, filled in asynchronously by the UserProxy call in
     * onViewCreated.
     */
    private Event host;
    /**
     * Team created while the fragment was paused; onResume consumes it and always clears it.
     */
    private Event newTeam;
    private View contentView;
    private View bottomLayout;
    private TextView userNameView;
    private ImageView headIconView;
    private TextView descriptionView;
    private RecyclerView teamListView;
    private TeamListAdapter teamListAdapter;

    /**
     * Id of the selected row. 0 means the home or placeholder row or no choice yet, and -1 is set
     * only by whenTeamRemoved while paused, as a marker for onResume.
     */
    private Long currentTeamId = 0l;

    /**
     * True between onResume and onPause; the bus handlers use it to decide whether to act now or
     * defer to onResume.
     */
    private boolean isActive = false;
    /**
     * Set on the first successful list load; the add-team button ignores taps until then.
     */
    private boolean isLoaded = false;
    LinearLayout addTeamBtn;
    private TextView tvCreateTeam;
    LinearLayout extraButtonLayout;
    TextView extraBtn1;
    TextView extraBtn2;
    LinearLayout refreshTeamBtn;
    /**
     * Event for AppConfiguration homeId, stored by loadHomeChannel and put first in the list, or
     * used to name the placeholder row.
     */
    private Event home;
    /**
     * Loaded only when ltMenu is above 1000; used for the bottom buttons when the selected id
     * matches no row, or when the ID 0 row is tapped.
     */
    private Event ltMenuEvent;

    public static DrawerMenuFragment newInstance() {
        return new DrawerMenuFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onAttach runs before onCreate, so this normally reassigns the same activity.
        mActivity = getActivity();
        // Paired with unregister in onDestroy rather than onPause, so the @Subscribe handlers
        // still fire while paused; that is why they check isActive.
        EventBus.getBus().register(this);

        // If the saved id is 0, loadAllTeams later selects the first row instead.
        currentTeamId = CacheMap.getPreTeamId(getContext());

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
        contentView = inflater.inflate(R.layout.fragment_drawer_menu, container, false);

        // The cover image is fetched only when homeStyle equals 302.
        if (AppConfiguration.get().homeStyle == 302){
            lodeBackground(contentView);
        }

        bottomLayout = contentView.findViewById(R.id.bottom_button_layout);

        addTeamBtn = (LinearLayout) contentView.findViewById(R.id.add_team_btn);
        tvCreateTeam = (TextView) contentView.findViewById(R.id.tv_create_team);
        extraButtonLayout = (LinearLayout) contentView.findViewById(R.id.extra_button_layout);
        extraBtn1 = (TextView) contentView.findViewById(R.id.bottom_btn_1);
        extraBtn2 = (TextView) contentView.findViewById(R.id.bottom_btn_2);


        // Shared by both extra buttons; it reads the action string and the event that
        // configBottomButtons stores as view tags before it makes a button visible.
        View.OnClickListener onClickListener = v -> {
            String url = v.getTag(R.id.tag_action).toString();
            Event event = (Event) v.getTag(R.id.tag_event);
            ActivityHelper.executeActionCommand((FragmentActivity) mActivity, event, url);
        };
        extraBtn1.setOnClickListener(onClickListener);
        extraBtn2.setOnClickListener(onClickListener);

        // Without zorroDomain this opens team creation directly; with it, it starts the domain
        // login flow in LoginFak.
        addTeamBtn.setOnClickListener(v -> {
            if (!isLoaded) {
                return;
            }
            if (TextUtils.isEmpty(AppConfiguration.get().zorroDomain)) {
                CreateTeamActivity.createTeam(mActivity);
            } else {
                LoginFak();
            }
        });

        refreshTeamBtn = (LinearLayout) contentView.findViewById(R.id.refresh_team_btn);

        // A manual refresh always requests a sync load.
        refreshTeamBtn.setOnClickListener(v -> loadAllTeams(true));

        // The last argument to goProfile is false only when appProfile is non-null and equals 0x46
        // and homeStyle is not 302; in every other case it is true, including when appProfile is
        // null.
        View.OnClickListener listener = v -> {
            if (AppConfiguration.get().appProfile != null && AppConfiguration.get().appProfile.intValue() == 0x46 && AppConfiguration.get().homeStyle != 302) {
                ActivityHelper.goProfile( getContext(), AppConfiguration.get().ACCOUNT_ID, false );
            } else {
                ActivityHelper.goProfile( getContext(), AppConfiguration.get().ACCOUNT_ID, true );
            }
        };

        userNameView = (TextView) contentView.findViewById(R.id.username_view);
        headIconView = (ImageView) contentView.findViewById(R.id.head_icon_view);

        descriptionView = (TextView) contentView.findViewById(R.id.description_view);
        descriptionView.setAlpha(0.6f);

        userNameView.setOnClickListener(listener);
        headIconView.setOnClickListener(listener);
        descriptionView.setOnClickListener(listener);


        teamListView = (RecyclerView) contentView.findViewById(R.id.list_view);
        // Vertical, not reversed; the rows come from TeamListAdapter below.
        teamListView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        teamListAdapter = new TeamListAdapter();
        teamListView.setAdapter(teamListAdapter);

        return contentView;
    }

    /**
     * Fetches the home event with the flag set to true; if ret is 1 and a cover URL exists, it
     * downloads the bitmap on a new thread, because Picasso's get() blocks. It then sets it on
     * layout_drawer through runOnUiThread. An IOException is only printed, and the drawer keeps
     * its layout background.
     */
    private void lodeBackground(View view){
        EventProxy.getInstance().getEvent(AppConfiguration.get().homeId, true, new EventCallback(){
            @Override
            public void callback(Event event){
                super.callback(event);
                if(ret == 1 && event != null && !TextUtils.isEmpty(event.CoverUrl)){
                    new Thread(() -> {
                        try {
                            Bitmap result = Picasso.with( mActivity ).load(event.CoverUrl).get();
                            if(result != null){
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        view.findViewById(R.id.layout_drawer).setBackground(new BitmapDrawable(result));
                                    }
                                });
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }).start();
                }
            }
        });
    }

    /**
     * Logs in through LoginProxy with code 7 and, on success, looks up the list for the domain
     * part of the subject with type 8. A non-empty result reloads the teams and shows "Success..";
     * an empty or failed result shows "nothing..". A subject without '@' does nothing and shows no
     * message.
     */
    private void LoginFak(){
        LoginProxy loginProxy = new LoginProxy();
        loginProxy.login(7, mActivity, new LoginCallback() {
            @Override
            public void onSuccess(int code,String subject, String emailAccount, String authToken ,String refreshToken) {
                if (subject.contains("@")){
                    int findIndex = subject.lastIndexOf("@");
                    String domain = subject.substring(findIndex, subject.length());
                    EventProxy.getInstance().getList(domain, 8, true, new EventCallback() {
                        @Override
                        public void callback(List<Event> events) {
                            if (ret == 1 && events.size() > 0){
                                mActivity.runOnUiThread(() -> {
                                    if (ret == 1) {
                                        loadAllTeams(true);
                                        Toast.makeText(getContext(), "Success..", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }else {
                                mActivity.runOnUiThread(() -> Toast.makeText(getContext(), "nothing..", Toast.LENGTH_SHORT).show());
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(String error) {
                mActivity.runOnUiThread( () -> Toast.makeText(getContext(), "Sorry, your email is not a verified user of this domain", Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * While active, this selects the new team at once, reloads, and broadcasts the selection.
     * While paused, it only stores the team; onResume later selects it, reloads and applies its
     * locale, but posts no selection event.
     */
    @Subscribe
    public void whenTeamCreated(CreateTeamEvent createTeamEvent) {
        if (isActive) {
            currentTeamId = createTeamEvent.team.ID;
            loadAllTeams(true);
            EventBus.getBus().post(new DrawerMenuItemSelectedEvent(DrawerMenuItemSelectedEvent.From.LTMENU, createTeamEvent.team));
        } else {
            newTeam = createTeamEvent.team;
        }
    }

    /**
     * While active, this resets to the first row, reloads and broadcasts with the removed team.
     * While paused, it sets the -1 marker so onResume resets and reloads.
     */
    @Subscribe
    public void whenTeamRemoved(DeleteTeamEvent createTeamEvent) {
        if (isActive) {
            currentTeamId = 0l;
            loadAllTeams(true);
            EventBus.getBus().post(new DrawerMenuItemSelectedEvent(DrawerMenuItemSelectedEvent.From.LTMENU, createTeamEvent.team));
        } else {
            currentTeamId = -1l;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isActive = true;
        // The removal marker wins over a pending new team. If both happened while paused, the list
        // resets and newTeam is dropped below.
        if (currentTeamId == -1l) {
            currentTeamId = 0l;
            loadAllTeams(true);
        } else if (newTeam != null) {
            currentTeamId = newTeam.ID;
            loadAllTeams(true);
            configLanguage(newTeam);
        }
        // Cleared on every path, so a deferred team is applied at most once.
        newTeam = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        isActive = false;
    }

    @Override
    public void onDestroy() {
        // Unregistering here stops bus delivery to this fragment once it is destroyed.
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The profile header is filled only when ret is 1 and an event arrives; the avatar is
        // sized to the head icon's layout width.
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret != 1 || event == null) return;
                if (mActivity == null) return;
                host = event;
                mActivity.runOnUiThread(() -> {
                    userNameView.setText(host.getAccountName());
                    if (!TextUtils.isEmpty(host.Description)) {
                        descriptionView.setText(host.Description);
                    } else {
                        descriptionView.setText(R.string.description_text);
                    }
                    FaceLoader.load(getContext(),
                            host.AccountID,
                            Util.getShortName(host.FirstName, host.LastName),
                            Util.getBackgroundColor(host.ID),
                            headIconView.getLayoutParams().width,
                            headIconView);
                });
            }
        });
        // When ltMenu is above 1000, ltMenuEvent is fetched first and the home channel is loaded
        // only after it, so the buttons can fall back to it. If that fetch fails, the chain stops
        // and no list is loaded from here.
        if (AppConfiguration.get().ltMenu > 1000) {
            EventProxy.getInstance().getEvent(AppConfiguration.get().ltMenu, new EventCallback() {
                @Override
                public void callback(Event event) {
                    if (ret != 1 || event == null) return;
                    if (mActivity == null) return;
                    ltMenuEvent = event;
                    loadHomeChannel(false);
                }
            });
        } else {
            loadHomeChannel(false);
        }
    }

    /**
     * Stores the home event and then loads the list on the UI thread with the given sync flag. On
     * failure, home stays unchanged and no list load starts here.
     */
    private void loadHomeChannel(boolean sync) {
        EventProxy.getInstance().getEvent(AppConfiguration.get().homeId, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret != 1 || event == null) return;
                if (mActivity == null) return;
                home = event;
                mActivity.runOnUiThread(() -> {
                    loadAllTeams(sync);
                });
            }
        });
    }

    @Subscribe
    public void resetAndLoad(ResetDrawerMenuEvent event) {
        currentTeamId = 0l;
        loadAllTeams(true);
    }

    /**
     * Chooses the list key and type from ltMenu. Above 1000, the key is ltMenu plus ".20" and the
     * type is 3, so ltMenu 1234 gives "1234.20" and 3. Otherwise, the key is PROFILE_ID as a
     * string and the type is ltMenu cast to int, so ltMenu 6 gives type 6. The result is processed
     * on the UI thread.
     */
    private void loadAllTeams(boolean sync) {
        EventProxy.getInstance().getList(AppConfiguration.get().ltMenu > 1000 ? AppConfiguration.get().ltMenu + ".20" : AppConfiguration.get().PROFILE_ID.toString(),
                (int) (AppConfiguration.get().ltMenu > 1000 ? 3L : AppConfiguration.get().ltMenu),
                sync,
                new EventCallback() {
                    @Override
                    public void callback(List<Event> events) {
                        if (ret != 1 || events == null) return;
                        if (mActivity == null) return;
                        mActivity.runOnUiThread(() -> {
                            isLoaded = true;

                            // For ltMenu 6 or 8, a placeholder with ID 0 goes first, named from
                            // home's ltMenuText or DeviceName; if home is null, its name stays
                            // unset. Other modes put home itself first, but only once it has
                            // loaded.
                            if (AppConfiguration.get().ltMenu == 6 || AppConfiguration.get().ltMenu == 8) {
                                Event event1 = new Event();
                                event1.ID = 0l;
                                if (home != null && home.hasTransferInfo("ltMenuText")) {
                                    event1.DeviceName = home.getTransferInfo("ltMenuText");
                                } else if (home != null) {
                                    event1.DeviceName = home.DeviceName;
                                }
                                // The returned list is changed in place and then handed to the
                                // adapter, which keeps this same list object.
                                events.add(0, event1);
                            } else {
                                if (home != null) {
                                    events.add(0, home);
                                }
                            }

                            // The first row is selected only while no team id is saved. Its locale
                            // is applied only when that row is a real team, not the ID 0
                            // placeholder; otherwise the current selection is kept.
                            if (events.size() > 0 && CacheMap.getPreTeamId(getContext()) == 0L) {
                                currentTeamId = events.get(0).ID;
                                if(currentTeamId != 0){
                                    configLanguage(events.get(0));
                                }
                            }
                            teamListAdapter.setTeams(events);

                            configBottomButtons(currentTeamId);
                        });
                    }
                });
    }

    /**
     * Scans the current rows for channelId, which must be non-null, and starts from ltMenuEvent.
     * If several rows share the id, the last one wins; with no match, ltMenuEvent is used, and it
     * may be null.
     */
    public void configBottomButtons(Long channelId) {
        Event event = ltMenuEvent;
        for (Event e : teamListAdapter.teams) {
            if (e.ID.longValue() == channelId.longValue()) {
                event = e;
            }
        }
        configBottomButtons(event);
    }

    /**
     * In modes 6 and 8, the event is ignored: the bar shows only the add and refresh buttons,
     * which keep their layout visibility, and with zorroDomain set the label changes. In other
     * modes, add and refresh are always hidden, and the extra buttons come from the event's
     * btText1/btText2 and btAct1/btAct2 transfer info.
     */
    public void configBottomButtons(Event event) {
        if (AppConfiguration.get().ltMenu == 6) {
            if (!TextUtils.isEmpty(AppConfiguration.get().zorroDomain)) {
                tvCreateTeam.setText("Join");
            }
            bottomLayout.setVisibility(View.VISIBLE);
            extraButtonLayout.setVisibility(View.GONE);
        } else if (AppConfiguration.get().ltMenu == 8) {
            if (!TextUtils.isEmpty(AppConfiguration.get().zorroDomain)) {
                tvCreateTeam.setText("Domain social network");
            }
            bottomLayout.setVisibility(View.VISIBLE);
            extraButtonLayout.setVisibility(View.GONE);
        } else {
            // Each extra button is shown independently; the whole bar hides when the event is null
            // or carries neither text.
            if (event != null && (event.hasTransferInfo("btText1") || event.hasTransferInfo("btText2"))) {
                bottomLayout.setVisibility(View.VISIBLE);
                extraButtonLayout.setVisibility(View.VISIBLE);
                if (event.hasTransferInfo("btText1")) {
                    extraBtn1.setVisibility(View.VISIBLE);
                    extraBtn1.setText(event.getTransferInfo("btText1"));
                    extraBtn1.setTag(R.id.tag_action, event.getTransferInfo("btAct1"));
                    extraBtn1.setTag(R.id.tag_event, event);
                } else {
                    extraBtn1.setVisibility(View.GONE);
                }
                if (event.hasTransferInfo("btText2")) {
                    extraBtn2.setVisibility(View.VISIBLE);
                    extraBtn2.setText(event.getTransferInfo("btText2"));
                    extraBtn2.setTag(R.id.tag_action, event.getTransferInfo("btAct2"));
                    extraBtn2.setTag(R.id.tag_event, event);
                } else {
                    extraBtn2.setVisibility(View.GONE);
                }
            } else {
                bottomLayout.setVisibility(View.GONE);
                extraButtonLayout.setVisibility(View.GONE);
            }
            addTeamBtn.setVisibility(View.GONE);
            refreshTeamBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the event's "locale" transfer info only when it is an integer: "1" sets language 1,
     * and any other integer, such as "0" or "3", sets 2. The configuration is then saved and
     * SystemUtil.setLanguage is called. A missing or non-integer value changes nothing.
     */
    private void configLanguage(Event event) {
        if (event.hasTransferInfo("locale")) {
            String locate = event.getTransferInfo("locale");
            if(Util.isInteger(locate)){
                if (Integer.parseInt(locate) == 1) {
                    AppConfiguration.get().language = 1;
                    AppConfiguration.save();
                    SystemUtil.setLanguage(mActivity);
                } else {
                    AppConfiguration.get().language = 2;
                    AppConfiguration.save();
                    SystemUtil.setLanguage(mActivity);
                }
            }
        }
    }

    private class TeamListAdapter extends RecyclerView.Adapter<TeamHolder> {

        List<Event> teams = new ArrayList<>();

        /**
         * Adopts the given list itself rather than copying it, so the caller's list becomes the
         * adapter's data.
         */
        public void setTeams(List<Event> teams) {
            this.teams.clear();
            this.teams = teams;
            notifyDataSetChanged();
        }

        public void appendTeam(Event team) {
            this.teams.add(team);
            notifyDataSetChanged();
        }

        @Override
        public TeamHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against teamListView for layout params but not attached; the RecyclerView
            // attaches it.
            View rootView = LayoutInflater.from(mActivity).inflate(R.layout.team_item_tile, teamListView, false);
            return new TeamHolder(rootView);
        }

        @Override
        public void onBindViewHolder(TeamHolder holder, int position) {
            holder.bindData(teams.get(position));
        }

        @Override
        public int getItemCount() {
            return teams.size();
        }
    }

    /**
     * The listeners are registered once per holder and read the event field at click time, so they
     * always act on the row last bound by bindData.
     */
    private class TeamHolder extends RecyclerView.ViewHolder {

        Event event;

        TextView textView;
        ImageView flagView;

        public TeamHolder(View itemView) {
            super(itemView);

            textView = (TextView) itemView.findViewById(R.id.text_view);
            flagView = (ImageView) itemView.findViewById(R.id.flag_view);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Moves the selection and redraws every row so the check mark follows. The ID
                    // 0 row posts a null selection and uses ltMenuEvent for the buttons; other
                    // rows first apply their locale, then post the event and configure the buttons
                    // from it.
                    currentTeamId = event.ID;
                    teamListAdapter.notifyDataSetChanged();
                    if (event.ID == 0l) {
                        EventBus.getBus().post(new DrawerMenuItemSelectedEvent(DrawerMenuItemSelectedEvent.From.LTMENU, null));
                        configBottomButtons(ltMenuEvent);
                    } else {
                        configLanguage(event);
                        EventBus.getBus().post(new DrawerMenuItemSelectedEvent(DrawerMenuItemSelectedEvent.From.LTMENU, event));
                        configBottomButtons(event);
                    }
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press on the ID 0 row is consumed without opening a dialog.
                    if (event.ID == 0l) {
                        return true;
                    }
                    new AlertDialog.Builder(getContext(), R.style.GarmerenDialog)
                            .setTitle("Leave")
                            .setMessage("Do you want to Un-follow " + event.DeviceName + " ? ")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // When homeStyle is 4 and zorroDomain is set, this unfollows
                                    // through confirmFollow with false. Otherwise, it sends the
                                    // command ":-" followed by PROFILE_ID, so PROFILE_ID 42 gives
                                    // ":-42". Either path reloads the list only when ret is 1 and
                                    // the activity is present.
                                    if (AppConfiguration.get().homeStyle == 4 &&
                                            !TextUtils.isEmpty(AppConfiguration.get().zorroDomain)) {

                                        UserProxy.getInstance().confirmFollow(event.ID, false, new BaseCallback() {
                                            @Override
                                            public void callback() {
                                                if (ret != 1 || mActivity == null) return;
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        loadAllTeams(true);
                                                        dialog.dismiss();
                                                    }
                                                });

                                            }
                                        });
                                    } else {
                                        EventProxy.getInstance().command(event.ID, ":-" + AppConfiguration.get().PROFILE_ID, null, null,
                                                new CommandCallback() {
                                                    @Override
                                                    public void callback() {
                                                        if (ret != 1 || mActivity == null) return;
                                                        mActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                loadAllTeams(true);
                                                                dialog.dismiss();
                                                            }
                                                        });

                                                    }
                                                });
                                    }
                                }
                            })
                            .setNegativeButton("Cannel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    return true;
                }
            });
        }

        /**
         * The label prefers the ltMenuText transfer info over DeviceName. The check mark shows
         * when the row's id equals currentTeamId.
         */
        public void bindData(Event event) {
            this.event = event;

            if (event.hasTransferInfo("ltMenuText")) {
                textView.setText(event.getTransferInfo("ltMenuText"));
            } else {
                textView.setText(event.DeviceName);
            }

            if (currentTeamId.longValue() == event.ID.longValue()) {
                flagView.setImageResource(R.mipmap.storypeoplecheck);
            } else if (currentTeamId.intValue() == 0) {
                EventProxy.getInstance().getEvent(AppConfiguration.get().homeId, new EventCallback() {
                    @Override
                    public void callback(Event cet) {
                        if (ret != 1 || cet == null) return;
                        if (mActivity == null) return;

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (cet.ID.longValue() == event.ID.longValue()) {
                                    flagView.setImageResource(R.mipmap.storypeoplecheck);
                                    CacheMap.setPreTeamId(getContext(), cet.ID);
                                } else {
                                    flagView.setImageResource(R.mipmap.uncheck);
                                }
                            }
                        });
                    }
                });
            } else {
                flagView.setImageResource(R.mipmap.uncheck);
            }

        }
    }
}
