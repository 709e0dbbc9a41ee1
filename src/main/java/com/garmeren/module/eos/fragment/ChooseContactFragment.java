/*
 * Lets the user pick contacts from a list and passes the picks back through the event bus.
 * Contacts come from ChainUtil.getContacts, either from the configured invite contract or from the
 * onChain info of the event looked up by fid. ContactAdapter sorts them by spell, groups them
 * under sticky first-letter headers and filters them by first name from the search box. Each row
 * fetches its account's profile to show the name, face and check state, and accounts listed in ids
 * stay fixed. The done action joins the selected ids and names with commas, posts a
 * MessageMemberEvent and finishes the activity.
 */
package com.garmeren.module.eos.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.MessageMemberEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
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
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class ChooseContactFragment extends Fragment {

    private SearchView searchView;
    private RecyclerView listView;
    private SwipeRefreshLayout refreshPullDownView;
    private ContactAdapter listAdapter;
    private String title;
    /**
     * Event id used by loadContacts to look up the event only when no invite contract id is
     * configured; it may be null.
     */
    private Long fid;
    private IndexSliderBar indexBar;
    private StickyRecyclerHeadersDecoration headersDecor;
    private Event mEvent;
    private FragmentActivity activity;
    private ImageView speakIcon;
    /**
     * Comma-separated account ids whose rows are drawn with a grey check and cannot be toggled;
     * null or empty means no row is fixed.
     */
    private String ids;
    /**
     * Reused on each done press; it is cleared before being refilled, so it never holds picks from
     * an earlier press.
     */
    private List<ContactItem> selectedUsers;

    /**
     * The values go both into the fields and into the arguments bundle. onCreate reads them back
     * from the bundle, so they survive when the system recreates the fragment from its arguments
     * alone.
     */
    public static ChooseContactFragment newInstance(String title, Long fid, String ids) {
        ChooseContactFragment instance = new ChooseContactFragment();
        instance.title = title;
        instance.fid = fid;
        instance.ids = ids;
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putSerializable("fid", fid);
        args.putString("ids", ids);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("title");
            fid = (Long) args.getSerializable("fid");
            ids = args.getString("ids");
        }
        // Enables onCreateOptionsMenu, which adds the done action. The next line casts the host to
        // DefaultActivity, so any other host activity throws ClassCastException.
        setHasOptionsMenu(true);
        ((DefaultActivity) Objects.requireNonNull(getActivity())).setActionBarTitle(title);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choose_contact, container, false);
        activity = getActivity();
        searchView = view.findViewById(R.id.search_box);
        refreshPullDownView = view.findViewById(R.id.refresh_pull_down_view);
        listView = view.findViewById(R.id.list_view);
        // Submitting and typing both refilter at once, so the list follows each keystroke.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                listAdapter.setTextFilter(s);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                listAdapter.setTextFilter(s);
                return true;
            }
        });
        LinearLayoutManager linearLayoutManager
                = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        listView.setLayoutManager(linearLayoutManager);
        listAdapter = new ContactAdapter();
        listView.setAdapter(listAdapter);
        indexBar = view.findViewById(R.id.index_view);
        // Calls with touched false are ignored. The scan walks the shown list in order and scrolls
        // to the first item whose upper-cased spell starts with the letter. Because items is
        // sorted by spell, that is the top of the letter's section. For example, with spells li,
        // ma, mo and letter M, it scrolls to position 1. If nothing matches, the list does not
        // move.
        indexBar.setOnTouchLetterChangeListenner(new IndexSliderBar.OnTouchLetterChangeListenner() {
            @Override
            public void onTouchLetterChange(boolean touched, String s) {
                if (touched) {
                    for (int i = 0; i < listAdapter.getItemCount(); i++) {
                        if (listAdapter.items.get(i) != null) {
                            if (listAdapter.items.get(i).spell.toUpperCase().startsWith(s)) {
                                listView.scrollToPosition(i);
                                return;
                            }
                        }
                    }
                }
            }
        });

        // A pull starts a forced reload; closeRefresh stops the spinner when a load finishes or
        // fails.
        refreshPullDownView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadContacts(true);
            }
        });

        headersDecor = new StickyRecyclerHeadersDecoration(listAdapter);
        listView.addItemDecoration(headersDecor);
        // The sticky header decoration caches header views, so they are dropped after every full
        // data change. Otherwise, headers for letters that were filtered out or newly loaded would
        // be stale.
        listAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                headersDecor.invalidateHeaders();
            }
        });

        return view;
    }

    /**
     * One row's data. spell drives sort order, section headers and index-bar jumps, and selected
     * is the pick state read by the done action.
     */
    public class ContactItem {
        public String getFirstName() {
            return firstName;
        }

        public void setFirstName(String firstName) {
            this.firstName = firstName;
        }

        String accountName;
        String firstName;
        Long accountID;
        /**
         * Built from the first name, or from the last name when the first name is empty;
         * getHeaderId takes its first character.
         */
        String spell;
        Long id;

        public String getContractName() {
            return contractName;
        }

        public void setContractName(String contractName) {
            this.contractName = contractName;
        }

        private String contractName;

        /**
         * Starts false; setDatas builds new items on each load, so picks are lost when contacts
         * are reloaded.
         */
        boolean selected = false;

        public ContactItem() {
        }

        public String getAccountName() {
            return this.accountName;
        }

        public void setAccountName(String accountName) {
            this.accountName = accountName;
        }

        public Long getAccountID() {
            return this.accountID;
        }

        public void setAccountID(Long accountID) {
            this.accountID = accountID;
        }

        public String getSpell() {
            return this.spell;
        }

        public void setSpell(String spell) {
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
    }

    public class ContactHolder extends RecyclerView.ViewHolder {
        private ImageView checkBox, iconView;
        private TextView nameView;
        private ContactItem item;
        /**
         * The adapter's shown list, set by bindDatas; while it is null, a click changes nothing.
         */
        private List<ContactItem> items;

        ContactHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.name_view);
            iconView = (ImageView) view.findViewById(R.id.icon_view);
            checkBox = (ImageView) view.findViewById(R.id.img_check_view);
            // The check view's tag is true for accounts already listed in ids. Those rows only
            // show a toast and cannot be toggled. The tag is set in bindData's profile callback;
            // until then a click is ignored.
            view.setOnClickListener(v -> {
                if (checkBox.getTag() == null) {
                    return;
                }
                // Rows not in ids toggle their own selected flag. The check view appears while
                // selected and hides otherwise, and the change is written straight into the shared
                // ContactItem.
                boolean celve = (boolean) checkBox.getTag();
                if (celve == true) {
                    Toast.makeText(activity, R.string.tip_is_mum, Toast.LENGTH_SHORT).show();
                } else {
                    if (items != null) {
                        if (!item.isSelected()) {
                            for (int i = 0; i < items.size(); i++) {
                                items.get(i).isSelected();
                            }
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

        /**
         * onBindViewHolder calls bindDatas before this, so the click handler already has the list
         * by the time the tag is set.
         */
        public void bindData(ContactItem data) {
            // The profile is fetched asynchronously for each bind. The holder's item and a
            // provisional name are set at once; the profile name and the check state are set only
            // when the lookup succeeds while the holder is still bound to the same item.
            item = data;
            // Clearing the tag makes clicks do nothing until this bind's profile result arrives,
            // so a recycled row cannot act on its previous item's state.
            checkBox.setTag(null);
            nameView.setText(data.getFirstName());
            UserProxy.getInstance().getProfile(data.getAccountID(), new EventCallback() {
                @Override
                public void callback(Event event) {
                    activity.runOnUiThread(() -> {
                        if (ret == 1 && event != null && item == data) {
                            // The profile's account id and last name are written into the shared
                            // item, so the done action reports the profile's id. The row shows the
                            // profile's first name, while the done action still reports the first
                            // name set by setDatas.
                            data.setAccountID(event.getAccountId());
                            data.setAccountName(event.LastName);
                            nameView.setText(event.FirstName);
                            // The face is loaded at the icon's layout width, with a short name and
                            // background colour derived from the profile.
                            FaceLoader.load(
                                    activity,
                                    event.getAccountId(),
                                    Util.getShortName(event.FirstName, event.LastName),
                                    Util.getBackgroundColor(event.getAccountId().longValue()),
                                    iconView.getLayoutParams().width,
                                    iconView);
                            // Membership is a test of the account id against each entry of the
                            // comma-separated ids string.
                            if (!TextUtils.isEmpty(ids) && ("," + ids + ",").contains("," + data.getAccountID() + ",")) {
                                // For example, with ids 5,12,40, the test string is ,5,12,40, and
                                // account 12 matches ,12, while account 1 does not match ,1,. The
                                // surrounding commas stop one id from matching part of another.
                                checkBox.setVisibility(View.VISIBLE);
                                checkBox.setTag(true);
                                checkBox.setBackgroundResource(R.drawable.oval_grey);
                            } else {
                                checkBox.setTag(false);
                                checkBox.setBackgroundResource(R.drawable.oval_accent);
                                // Rows not fixed by ids restore the check from the item's own
                                // selected flag, so recycled rows show the right state.
                                checkBox.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
                            }
                        }
                    });
                }
            });
        }

        void bindDatas(List<ContactItem> items) {
            this.items = items;
        }
    }

    /**
     * items is what the list shows and lists is the full set; both hold the same ContactItem
     * objects.
     */
    public class ContactAdapter extends RecyclerView.Adapter<ContactHolder> implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {
        List<ContactItem> items = new ArrayList<>();
        List<ContactItem> lists = new ArrayList<>();
        private String filterText;

        @NonNull
        @Override
        public ContactHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The row is inflated against listView only for its layout params and is not attached;
            // RecyclerView attaches it.
            return new ContactHolder(LayoutInflater.from(getContext()).inflate(R.layout.vroom_member_item, listView, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ContactHolder holder, int position) {
            holder.bindDatas(items);
            holder.bindData(items.get(position));
        }

        @Override
        public long getHeaderId(int position) {
            // The header id is the upper-cased first character of spell as a number, so
            // consecutive items sharing a letter share one header. For example, spells anna and
            // Alex both give 65.
            return items.get(position).spell.toUpperCase().charAt(0);
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.first_letter_header_view, parent, false);
            RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) {
            };
            return holder;
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(String.valueOf(items.get(position).spell.toUpperCase().charAt(0)));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }


        /**
         * Scans items, the currently shown list, rather than lists. Contacts hidden by an active
         * filter are therefore not returned even if they were selected. The result is never null
         * and may be empty.
         */
        public List<ContactItem> getSelected() {
            List<ContactItem> retVal = new ArrayList<>();
            for (ContactItem item : items) {
                if (item.selected) {
                    retVal.add(item);
                }
            }
            return retVal;
        }

        /**
         * Two lists are kept. lists holds every contact, while items is what the adapter shows
         * after filtering. Both are filled with the same objects, so a selection made while
         * filtering carries through when the filter is cleared. An empty input clears both lists.
         */
        public void setDatas(List<Chat> list) {
            items.clear();
            lists.clear();
            // Each Chat becomes a fresh ContactItem with selected false, and its contract name is
            // taken from the Chat's onChain extra info. Both lists get the same object, and each
            // list is then sorted by spell ignoring case.
            if (list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    ContactItem contactItem = new ContactItem();
                    contactItem.setAccountID(list.get(i).getAccountId());
                    contactItem.setSelected(false);
                    contactItem.setContractName(list.get(i).getExtraInfo("onChain"));
                    if (!TextUtils.isEmpty(list.get(i).m_FirstName)) {
                        contactItem.setFirstName(list.get(i).m_FirstName);
                    }
                    contactItem.setSpell(SpellUtil.getSpells(TextUtils.isEmpty(list.get(i).m_FirstName) ? list.get(i).m_LastName : list.get(i).m_FirstName));
                    contactItem.setId(list.get(i).getId());
                    items.add(contactItem);
                    lists.add(contactItem);
                }
                Collections.sort(items, new Comparator<ContactItem>() {
                    @Override
                    public int compare(ContactItem t0, ContactItem t1) {
                        return t0.getSpell().compareToIgnoreCase(t1.getSpell());
                    }
                });
                Collections.sort(lists, new Comparator<ContactItem>() {
                    @Override
                    public int compare(ContactItem t0, ContactItem t1) {
                        return t0.getSpell().compareToIgnoreCase(t1.getSpell());
                    }
                });
            }
            // items is refilled with every contact here, whatever filterText holds at this moment.
            listAdapter.notifyDataSetChanged();
        }

        /**
         * Rebuilds items from lists in lists' sorted order. Its result is true only when more than
         * one contact matches; the search listener ignores it.
         */
        boolean setTextFilter(String s) {
            filterText = s;
            items.clear();
            filtEntries(lists);
            notifyDataSetChanged();
            return items.size() > 1;
        }

        /**
         * Matching is a case-insensitive substring test on the first name. While a filter is set,
         * contacts with an empty first name never match. For example, filter an keeps Daniel and
         * ANNA but drops Bob. An empty or null filter keeps everything.
         */
        private void filtEntries(List<ContactItem> list) {
            for (ContactItem contactItem : list) {
                if (!TextUtils.isEmpty(filterText)) {
                    if (!TextUtils.isEmpty(contactItem.getFirstName())) {
                        if (contactItem.getFirstName().toLowerCase().contains(filterText.toLowerCase())) {
                            items.add(contactItem);
                        }
                    }
                } else {
                    items.add(contactItem);
                }
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first load runs only after onCreateView has built the adapter that the load
        // callbacks fill; passing false does not force a reload.
        loadContacts(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 通过item.getItemId()，来判断我们点击的是那一个操作按钮。
        int id = item.getItemId();
        if (id == android.R.id.home) {
            activity.onBackPressed();
        } else if (id == R.id.action_done) {
            // Only picks from the shown list reach here, and each is checked again before being
            // copied into selectedUsers.
            List<ContactItem> result = listAdapter.getSelected();
            if (result != null) {
                if (selectedUsers == null) {
                    selectedUsers = new ArrayList<>();
                }
                selectedUsers.clear();
                for (ContactItem user : result) {
                    if (user.isSelected()) {
                        selectedUsers.add(user);
                    }
                }
                // Ids and names are joined in list order. For example, picks with ids 12 and 34
                // named Ann and Bob give 12,34 and Ann,Bob. With no picks, both strings stay empty
                // and the event is still posted.
                String account = "";
                String name = "";
                for (int i = 0; i < selectedUsers.size(); i++) {
                    if (TextUtils.isEmpty(account)) {
                        account = String.valueOf(selectedUsers.get(i).getAccountID());
                        name = selectedUsers.get(i).getFirstName();
                    } else {
                        account += "," + selectedUsers.get(i).getAccountID();
                        name += "," + selectedUsers.get(i).getFirstName();
                    }
                }
                // The event is posted before the activity finishes, so subscribers receive the
                // picks as the screen closes.
                EventBus.getBus().post(new MessageMemberEvent(account, name));
                activity.finish();
            }

        }
        return super.onOptionsItemSelected(item);
    }

    private void loadContacts(boolean refresh) {
        // A configured invite contract id takes precedence and skips the event lookup; the call
        // passes fixed values 2, 3.0 and 60.
        if (!TextUtils.isEmpty(AppConfiguration.get().profileInviteContractId)) {
            ChainUtil.getContacts(AppConfiguration.get().ACCOUNT_ID, AppConfiguration.get().profileInviteContractId, 2, 3.0, refresh, "60", new ChainListCallback() {
                @Override
                public void callback(boolean ret, List<Chat> chats) {
                    // The result is applied on the UI thread. The spinner stops either way, but
                    // the list is replaced only when ret is true, so a failed call keeps the
                    // current contacts.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            closeRefresh();
                            if (ret) {
                                listAdapter.setDatas(chats);
                            }
                        }
                    });
                }
            });
        } else {
            // Without an invite contract, the event named by fid is fetched first. Its onChain
            // transfer info, Rank and optional autoPlay info, defaulting to 60, feed the contacts
            // call.
            EventProxy.getInstance().getEvent(fid, new EventCallback() {
                @Override
                public void callback(Event event) {

                    if (ret == 1 && event != null) {
                        mEvent = event;
                        if (mEvent.hasTransferInfo("onChain")) {
                            ChainUtil.getContacts(AppConfiguration.get().ACCOUNT_ID, mEvent.getTransferInfo("onChain"), mEvent.Rank, 3.0, refresh, mEvent.hasTransferInfo("autoPlay") ? event.getTransferInfo("autoPlay") : "60", new ChainListCallback() {
                                @Override
                                public void callback(boolean ret, List<Chat> chats) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            closeRefresh();
                                            if (ret) {
                                                listAdapter.setDatas(chats);
                                            }
                                        }
                                    });
                                }
                            });
                        } else {
                            // No contacts are requested when the event lacks onChain info or the
                            // lookup fails; only the spinner is stopped.
                            closeRefresh();
                        }
                    } else {
                        closeRefresh();
                    }
                }
            });
        }
    }

    /**
     * Stops the spinner only if it is running, so loads that began without a pull leave it
     * untouched.
     */
    private void closeRefresh() {
        if (refreshPullDownView.isRefreshing()) {
            refreshPullDownView.setRefreshing(false);
        }
    }
}
