/*
 * Shows the user's contacts in a searchable, letter-indexed list, lets the user tick members, and
 * then creates either a bot or a group room on chain with those members. Room settings arrive
 * through newInstance and its argument Bundle. Contacts come from ChainUtil.getContacts into
 * ContactAdapter, which keeps a full sorted list and a filtered list for display. Each row's
 * ContactHolder loads its profile asynchronously and allows toggling only once the profile has
 * arrived. The done menu item joins the selected account IDs into a comma-separated string and
 * hands it to createBot or createGroupRoom, which read the stored key, subscribe the account to
 * the new room's group and voip channels, and close the activity on success.
 */
package com.garmeren.module.eos.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SpellUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.IndexSliderBar;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectMembersFragment extends Fragment {

    /**
     * Chooses the done action: true creates a bot through createBot, false creates a group room
     * through createGroupRoom.
     */
    private boolean isBot;
    /**
     * Passed unchanged to every ChainUtil call; inviteBotMembers skips its call entirely when this
     * is empty.
     */
    private String onChain;
    private double lat;
    private double lng;

    private SearchView searchView;
    private ImageView speakIcon;
    private RelativeLayout rlSearchLine;
    private RecyclerView listView;
    private IndexSliderBar indexBar;
    ContactAdapter listAdapter;
    private Activity activity;

    private String roomName;
    private String roomDescription;
    private int roomType;
    private String roomCoverUrl;
    /**
     * Loaded lazily from PersistStorage by the first create or invite call and reused afterwards;
     * it is an empty string when nothing is stored.
     */
    private String pvk;
    private boolean roomSecret = false;
    /**
     * Rebuilt on each done tap from the adapter's current selection, and used only to build the
     * member ID string.
     */
    private  List<ContactItem> selectedUsers;
    private int roomStyle;

    /**
     * Set by createGroupRoom; createBot shows its own dialog through a local variable instead.
     */
    private ProgressDialog progress;
    private SwipeRefreshLayout refreshPullDownView;
    private StickyRecyclerHeadersDecoration headersDecor;

    /**
     * The arguments are stored in fields and also in a Bundle, so they are restored if the
     * system recreates the fragment.
     */
    public static SelectMembersFragment newInstance(String onChain, boolean isBot, String roomName, String roomDescription, String roomCoverUrl, int roomType, int roomStyle, boolean roomSecret, double lat, double lng){
        SelectMembersFragment fragment=new SelectMembersFragment();
        fragment.roomName=roomName;
        fragment.roomType=roomType;
        fragment.roomStyle=roomStyle;
        fragment.roomDescription=roomDescription;
        fragment.roomSecret=roomSecret;
        fragment.roomCoverUrl=roomCoverUrl;
        fragment.isBot=isBot;
        fragment.onChain=onChain;
        fragment.lat=lat;
        fragment.lng=lng;
        Bundle args = new Bundle();
        args.putString("roomName", roomName);
        args.putInt("roomType", roomType);
        args.putInt("roomStyle", roomStyle);
        args.putString("roomDescription", roomDescription);
        args.putBoolean("roomSecret", roomSecret);
        args.putString("roomCoverUrl", roomCoverUrl);
        args.putBoolean("isBot", isBot);
        args.putString("onChain", onChain);
        args.putDouble("lat", lat);
        args.putDouble("lng", lng);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fields set in newInstance are lost when the system recreates the fragment, so they are
        // read back from the arguments here.
        Bundle args = getArguments();
        if (args != null) {
            onChain = args.getString("onChain");
            isBot = args.getBoolean("isBot");
            roomName = args.getString("roomName");
            roomDescription = args.getString("roomDescription");
            roomCoverUrl = args.getString("roomCoverUrl");
            roomType = args.getInt("roomType");
            roomStyle = args.getInt("roomStyle");
            roomSecret = args.getBoolean("roomSecret");
            lat = args.getDouble("lat");
            lng = args.getDouble("lng");
        }
        // Needed for onCreateOptionsMenu to be called, which adds the done item that starts room
        // creation.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choose_contact, container, false);
        // Also set in onAttach; the Activity is used for dialogs, toasts, runOnUiThread and finish
        // in the callbacks below.
        activity = getActivity();

        searchView = (SearchView)view.findViewById(R.id.search_box);
        speakIcon = (ImageView)view.findViewById(R.id.speak_icon);
        speakIcon.setVisibility(View.GONE);
        rlSearchLine = (RelativeLayout)view.findViewById(R.id.rl_search_line);
        listView = (RecyclerView)view.findViewById(R.id.list_view);
        refreshPullDownView = (SwipeRefreshLayout) view.findViewById(R.id.refresh_pull_down_view);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Both submit and every keystroke re-filter from the full list, so deleting
                // characters widens the results again.
                listAdapter.setTextFilter(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                listAdapter.setTextFilter(newText);
                return true;
            }
        });

        LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(manager);

        listAdapter = new ContactAdapter();
        listView.setAdapter(listAdapter);

        indexBar = (IndexSliderBar)view.findViewById(R.id.index_view);
        // On touch, scans the displayed rows in order and scrolls to the first whose spell starts
        // with the letter, e.g. letter "M" jumps to the first "Mia" row. If no row matches, the
        // list does not move. Because items is sorted by spell, the first match is the start of
        // that letter's group.
        indexBar.setOnTouchLetterChangeListenner((touching, letter) -> {
            if (touching) {
                for (int i = 0; i < listAdapter.getItemCount(); i++) {
                    if (listAdapter.items.get(i) instanceof ContactItem) {
                        if (listAdapter.items.get(i).spell.toUpperCase().startsWith(letter)) {
                            listView.scrollToPosition(i);
                            return;
                        }
                    }
                }
            }
        });

        refreshPullDownView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Passes needUpdate true, whereas the first load from onViewCreated passes false.
                loadContacts(true);
            }
        });

        // The decoration caches header views, so the observer below invalidates them on every
        // notifyDataSetChanged; otherwise filtering or reloading would leave stale letters on
        // screen.
        headersDecor = new StickyRecyclerHeadersDecoration(listAdapter);
        listView.addItemDecoration(headersDecor);
        listAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                headersDecor.invalidateHeaders();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so listAdapter exists by the time the callback delivers data.
        loadContacts(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_done, menu);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity)
            activity = (Activity) context;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_done){
            // getSelected reads the displayed list, so a contact ticked earlier but hidden by the
            // current search text is not included.
            List<ContactItem> selected=listAdapter.getSelected();
            if(selected != null){
                if(selectedUsers == null){
                    selectedUsers=new ArrayList<>();
                }
                selectedUsers.clear();
                for(ContactItem item1 : selected){
                    if(item1.isSelected()){
                        selectedUsers.add(item1);
                    }
                }
                // Joins the account IDs with commas, e.g. IDs 12 and 34 give "12,34". With nothing
                // ticked the string stays empty: createBot then invites nobody, and
                // createGroupRoom receives "".
                String s="";
                for(int i=0;i<selectedUsers.size();i++){
                    if(TextUtils.isEmpty(s)){
                        s=String.valueOf(selectedUsers.get(i).getAccountID());
                    }else{
                        s=s+","+selectedUsers.get(i).getAccountID();
                    }
                }

                if (isBot) {
                    createBot(s);
                } else {
                    createGroupRoom(s);
                }
            }
        }
        // The done item is not reported as consumed; the superclass result is returned.
        return super.onOptionsItemSelected(item);
    }

    private void createBot(String members) {
        // The storage is named by the md5 of "eos_keys_" plus the app value, and the entry by
        // "_user_pvk" plus the account ID.
        if (TextUtils.isEmpty(pvk))
            pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");

        // This dialog is a local variable, so the progress field is not touched and the callback
        // dismisses this instance.
        ProgressDialog progress = ProgressDialog.show(activity, null, activity.getString(R.string.please_wait), false, false);
        ChainUtil.createBot(onChain,String.valueOf(AppConfiguration.get().ACCOUNT_ID),pvk, roomName,roomStyle, roomType, roomDescription,roomCoverUrl,lat,lng, new IDCallback() {
            @Override
            public void callback(boolean success, String id, String msg) {
                if(progress != null && progress.isShowing()){
                    progress.dismiss();
                }
                if(success){
                    // Subscribes the current account to both the group and the voip channel of the
                    // new room, e.g. id "88" gives "group-88,voip-88".
                    String snsIds="group-" + id + ",voip-" + id;
                    subscribeSns(snsIds,String.valueOf(AppConfiguration.get().ACCOUNT_ID));
                    // Members are added one call at a time after the bot exists, because
                    // addBotStaff needs the room id. A string without a comma is a single member,
                    // e.g. "12,34" sends two invites and "12" sends one.
                    if(! TextUtils.isEmpty(members)){
                        if(members.contains(",")){
                            String[] split = members.split(",");
                            for(String s : split){
                                inviteBotMembers(id,s);
                            }
                        }else{
                            inviteBotMembers(id,members);
                        }
                    }
                    // Posted here and again from subscribeSns once the subscription completes, so
                    // listeners may see the chat change twice.
                    EventBus.getBus().post(new ChatChangedEvent(2, new Chat()));
                    Toast.makeText(activity, R.string.tip_success,Toast.LENGTH_SHORT).show();
                    activity.finish();
                }else {
                    // On failure the fragment stays open with the selection intact, so the user
                    // can tap done again.
                    Toast.makeText(activity, activity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void createGroupRoom(String members) {
        // The dialog is shown before the key lookup and the chain call; both callback branches
        // dismiss it.
        progress=ProgressDialog.show(activity, null, activity.getString(R.string.please_wait), false, false);
        if(TextUtils.isEmpty(pvk))
            pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk"+AppConfiguration.get().ACCOUNT_ID, "");
        // Unlike createBot, the member list goes as one comma-separated string into the create
        // call itself, so no follow-up invites are made.
        ChainUtil.createGroup(onChain,roomName,String.valueOf(AppConfiguration.get().ACCOUNT_ID), pvk,true,members,roomType,roomStyle,roomSecret,lat,lng,roomCoverUrl,roomDescription, new IDCallback() {
            @Override
            public void callback(boolean success, String id, String msg) {
                // Success also requires a non-empty room id, since the id is needed to build the
                // channel names.
                if(success && !TextUtils.isEmpty(id)){
                    String snsIds="group-" + id + ",voip-" + id;
                    subscribeSns(snsIds,String.valueOf(AppConfiguration.get().ACCOUNT_ID));
                    if(progress != null && progress.isShowing()){
                        progress.dismiss();
                    }
                    Toast.makeText(activity, R.string.tip_create_group_success,Toast.LENGTH_SHORT).show();
                    activity.finish();
                }else{
                    if(progress != null && progress.isShowing()){
                        progress.dismiss();
                    }
                    Toast.makeText(activity, R.string.tip_create_group_failed,Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void inviteBotMembers(String roomId, String memberId){
        // Without a contract or a room id there is nothing to add the member to, so the method
        // returns silently.
        if(TextUtils.isEmpty(onChain)){
            return;
        }
        if(TextUtils.isEmpty(roomId)){
            return;
        }
        if(TextUtils.isEmpty(pvk))
            pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk"+AppConfiguration.get().ACCOUNT_ID, "");
        // The result is ignored; a failed invite is not reported to the user.
        ChainUtil.addBotStaff(onChain,String.valueOf(AppConfiguration.get().ACCOUNT_ID),memberId,roomId,pvk, data -> {});
    }

    private void subscribeSns(String snsIds, final String targetId) {
        // Registers the channels for targetId through the event service. The callback's body is
        // wrapped in runOnUiThread, so the event below is posted on the UI thread.
        EventProxy.getInstance().snsApi("add", targetId, snsIds, new CommandCallback() {
            @Override
            public void callback() {
                activity.runOnUiThread(() -> {
                    // Both callers pass the current account's ID, so this test holds for every
                    // call made in this class.
                    if(targetId.equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID))) {
                        EventBus.getBus().post(new ChatChangedEvent(2, new Chat()));
                    }
                });
            }
        });
    }

    private void loadContacts(boolean needUpdate) {
        // No contacts are requested while the invite contract id is empty; the list then stays
        // empty.
        if(!TextUtils.isEmpty(AppConfiguration.get().profileInviteContractId)){
            // Results replace the adapter data on the UI thread; an unsuccessful result leaves the
            // current list as it is.
            ChainUtil.getContacts(AppConfiguration.get().ACCOUNT_ID, AppConfiguration.get().profileInviteContractId, 2, 3.0, needUpdate, "60", (success, list) -> {
                if (success) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listAdapter.setDatas(list);
                        }
                    });
                }
            });
        }
    }

    /**
     * Holds two lists of the same ContactItem objects: lists is the full sorted set, and items is
     * what is displayed after the search filter. Because the objects are shared, a selected flag
     * set on a row survives filter changes.
     */
    public class ContactAdapter extends RecyclerView.Adapter<ContactHolder> implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder>{
        /**
         * Displayed rows; the positions passed to the RecyclerView and header callbacks index into
         * this list.
         */
        List<ContactItem> items = new ArrayList<>();
        /**
         * Full sorted list that every filter pass starts from.
         */
        List<ContactItem> lists = new ArrayList<>();
        private String filterText;

        @Override
        public ContactHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new ContactHolder(LayoutInflater.from(getContext()).inflate(R.layout.vroom_member_item, listView, false));
        }

        @Override
        public void onBindViewHolder(ContactHolder holder, int position) {
            // The holder gets the whole displayed list on each bind, but only checks it for null
            // before accepting taps.
            holder.bindDatas(items);
            holder.bindData(items.get(position));
        }

        @Override
        public long getHeaderId(int position) {
            // Rows share a sticky header while consecutive ids are equal. The id is the character
            // code of the upper-cased first spell letter, e.g. "anna" and "Alex" both give 65
            // ('A'). This depends on items being sorted by spell, and charAt(0) requires a
            // non-empty spell.
            return items.get(position).spell.toUpperCase().charAt(0);
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            View header= LayoutInflater.from(parent.getContext()).inflate(R.layout.first_letter_header_view, parent, false);
            return new RecyclerView.ViewHolder(header) {
            };
        }

        /**
         * The header view is the root TextView of first_letter_header_view and shows the same
         * upper-cased first letter that getHeaderId uses.
         */
        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView)holder.itemView).setText(String.valueOf(items.get(position).spell.toUpperCase().charAt(0)));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Returns a new list of the ticked rows among the displayed ones; it is empty when nothing
         * is ticked.
         */
        public List<ContactItem> getSelected() {
            List<ContactItem> selecteds = new ArrayList<>();
            for (ContactItem item : items) {
                if (item.selected)
                    selecteds.add(item);
            }
            return selecteds;
        }

        /**
         * Rebuilds both lists from the chats. Each new item starts unselected, so a refresh drops
         * earlier ticks, and the current search text is not reapplied until the next query change.
         */
        public void setDatas(List<Chat> lists) {
            items.clear();
            this.lists.clear();
            if(lists.size() > 0){
                for(int i=0;i<lists.size();i++){
                    ContactItem item = new ContactItem();
                    item.setAccountID(lists.get(i).getAccountId());
                    item.setSelected(false);
                    item.setContractName(lists.get(i).getExtraInfo("onChain"));
                    if(! TextUtils.isEmpty(lists.get(i).m_FirstName)){
                        item.setFirstName(lists.get(i).m_FirstName);
                    }
                    // The sort key comes from the first name, or from the last name when the first
                    // name is empty; the displayed name comes later from the profile.
                    item.setSpell(SpellUtil.getSpells(TextUtils.isEmpty(lists.get(i).m_FirstName)?lists.get(i).m_LastName:lists.get(i).m_FirstName));
                    item.setId(lists.get(i).getId());
                    items.add(item);
                    this.lists.add(item);
                }

                // Both lists are sorted case-insensitively by spell so the index bar and the
                // sticky headers see the letters in order.
                Collections.sort(items, (o1, o2) -> {
                    return o1.getSpell().compareToIgnoreCase(o2.getSpell());
                });
                Collections.sort(this.lists, (o1, o2) -> {
                    return o1.getSpell().compareToIgnoreCase(o2.getSpell());
                });
            }
            // Called on the fragment's adapter field, which is this instance when the data comes
            // from loadContacts.
            listAdapter.notifyDataSetChanged();
        }

        /**
         * Always rebuilds items from the full list, so the displayed order stays the sorted order
         * of lists.
         */
        void setTextFilter(String filterText) {
            this.filterText = filterText;
            items.clear();
            filtEntries(lists);
            notifyDataSetChanged();
            int size = items.size();
        }

        private void filtEntries(List<ContactItem> entries) {
            for (final ContactItem entry : entries) {
                // An empty filter shows every entry. Otherwise the first name must contain the
                // filter case-insensitively, e.g. "an" keeps "Daniel" and "Anna". Entries with no
                // first name are hidden while a filter is active.
                if (!TextUtils.isEmpty(this.filterText)) {
                    if (!TextUtils.isEmpty(entry.getFirstName()) && entry.getFirstName().toLowerCase().contains(this.filterText.toLowerCase())) {
                        items.add(entry);
                    }
                } else {
                    items.add(entry);
                }
            }
        }
    }

    /**
     * Each bound row fetches its profile asynchronously. Taps are ignored until the profile
     * arrives, and the reply is dropped if the holder has been rebound to another contact in the
     * meantime.
     */
    public class ContactHolder extends RecyclerView.ViewHolder{
        private TextView nameView;
        private ImageView iconView;
        private ImageView checkBox;
        /**
         * The contact that taps toggle; assigned only when the profile callback succeeds.
         */
        private ContactItem item;
        private List<ContactItem> items;
        /**
         * The contact most recently passed to bindData, compared in the profile callback to detect
         * a recycled holder.
         */
        private ContactItem boundData;
        ContactHolder(View view) {
            super(view);

            nameView = (TextView)view.findViewById(R.id.name_view);
            iconView = (ImageView)view.findViewById(R.id.icon_view);
            checkBox = (ImageView)view.findViewById(R.id.img_check_view);

            view.setOnClickListener(view1 -> {
                // The tag holds a boolean set in bindData once the profile has loaded; until then
                // it is null and a tap does nothing. When it is true, the row cannot be toggled
                // and a hint is shown instead.
                if (checkBox.getTag() == null) {
                    return;
                }
                boolean ismum = (boolean) checkBox.getTag();
                if(ismum) {
                    Toast.makeText(activity, R.string.tip_is_mum,Toast.LENGTH_SHORT).show();
                }else{
                    if (items != null) {
                        // Flips the item's selected flag and shows the check mark only while it is
                        // selected; getSelected later reads this flag.
                        if (!item.isSelected()) {
                            item.setSelected(!item.isSelected());
                            checkBox.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
                        } else {
                            item.setSelected(!item.isSelected());
                            checkBox.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
                        }
                    }
                }
            });
        }

        public void bindData(ContactItem data) {
            boundData = data;
            // Clearing the tag disables taps while this row's profile loads, including rows reused
            // from another contact.
            checkBox.setTag(null);
            UserProxy.getInstance().getProfile(data.getAccountID(), new EventCallback() {
                @Override
                public void callback(Event profile) {
                    activity.runOnUiThread(() -> {
                        // RecyclerView reuses holders, so a late reply for an earlier contact must
                        // not overwrite this row.
                        if (boundData != data) {
                            return;
                        }
                        if (ret == 1) {
                            if(profile != null){
                                // The profile's account ID and last name are written into the
                                // shared ContactItem, so the done action uses these values.
                                data.setAccountID(profile.getAccountId());
                                data.setAccountName(profile.LastName);
                                item = data;
                                nameView.setText(profile.FirstName);
                                // FaceLoader gets the icon's layout width as the size, a short
                                // name built from the first and last name, and a colour derived
                                // from the account ID.
                                FaceLoader.load(activity,profile.getAccountId(), Util.getShortName(profile.FirstName,profile.LastName), Util.getBackgroundColor(profile.getAccountId()),iconView.getLayoutParams().width,iconView);

                                // A false tag enables toggling, and the check mark is restored
                                // from the item's current selection.
                                checkBox.setTag(false);
                                checkBox.setBackgroundResource(R.drawable.oval_accent);
                                checkBox.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
                            }
                        }
                    });
                }
            });
        }

        void bindDatas(List<ContactItem> list) {
            this.items = list;
        }
    }

    /**
     * Per-contact row state: the account ID used for membership, the spell used for sorting,
     * headers and the index bar, the first name used for searching, and the selected flag.
     */
    public class ContactItem{
        /**
         * Joined into the member string on done; replaced by the profile's account ID once the row
         * loads.
         */
        Long accountID;
        String spell;
        String firstName;
        String accountName;
        /**
         * Starts false and changes only through row taps.
         */
        boolean selected = false;
        private String contractName;
        Long id;

        String getFirstName() {
            return firstName;
        }

        void setFirstName(String firstName) {
            this.firstName = firstName;
        }

        public String getAccountName() {
            return accountName;
        }

        public String getContractName() {
            return contractName;
        }

        public void setAccountName(String accountName) {
            this.accountName = accountName;
        }

        public Long getAccountID() {
            return accountID;
        }

        void setAccountID(Long accountID) {
            this.accountID = accountID;
        }

        String getSpell() {
            return spell;
        }

        void setSpell(String spell) {
            this.spell = spell;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setContractName(String contractName) {
            this.contractName = contractName;
        }
    }
}
