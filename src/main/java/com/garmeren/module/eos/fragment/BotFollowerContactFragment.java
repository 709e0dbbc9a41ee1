/*
 * Shows the members that a chain service returns for one bot as an alphabetical, letter-grouped
 * and searchable list in which the user ticks members and confirms. loadContacts fetches Chat
 * records, and ContactAdapter.setDatas turns each into a ContactItem kept in two sorted lists:
 * lists holds every member, and items holds the rows shown under the current search filter. Each
 * ContactHolder then requests the member's profile, and its row accepts taps only after that reply
 * arrives. Members whose account name occurs in the names argument show as already ticked and
 * cannot be toggled. The done action joins the selected account names with commas, posts them in a
 * MessageMemberEvent on the event bus and finishes the activity.
 */
package com.garmeren.module.eos.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.MessageMemberEvent;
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

public class BotFollowerContactFragment extends Fragment {

    private String title;
    private FragmentActivity activity;
    private RecyclerView listView;
    private IndexSliderBar indexBar;
    private ContactAdapter listAdapter;
    private StickyRecyclerHeadersDecoration headersDecor;
    private Event mEvent;
    private SearchView searchView;
    private ImageView speakIcon;
    private RelativeLayout rlSearchLine;
    /**
     * Rebuilt from the adapter on each done action and holds only the selected items.
     */
    private List<ContactItem> selectedUsers;
    private Long fid;
    /**
     * Tested with String.contains against each loaded account name, so any name that occurs
     * anywhere in this string marks that row as already chosen.
     */
    private String names;
    /**
     * Passed to ChainUtil.getBotMembers to pick whose members are loaded.
     */
    private String botId;
    public BotFollowerContactFragment() {

    }

    /**
     * The values are also kept in the arguments Bundle, so title, fid, names and botId are
     * restored if the system recreates the fragment.
     */
    public static BotFollowerContactFragment newInstance(String title, Long fid, String names, String botId) {
        BotFollowerContactFragment fragment = new BotFollowerContactFragment();
        fragment.title = title;
        fragment.fid = fid;
        fragment.names = names;
        fragment.botId=botId;
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putSerializable("fid", fid);
        args.putString("names", names);
        args.putString("botId", botId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Argument values replace the fields set in newInstance, so a fragment the system
        // recreates without that factory still gets them.
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("title");
            fid = (Long) args.getSerializable("fid");
            names = args.getString("names");
            botId = args.getString("botId");
        }
        this.setHasOptionsMenu(true);
        ((DefaultActivity) getActivity()).setActionBarTitle(title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choose_contact, container, false);
        activity = getActivity();
        searchView = (SearchView) view.findViewById(R.id.search_box);
        speakIcon = view.findViewById(R.id.speak_icon);
        speakIcon.setVisibility(View.VISIBLE);
        rlSearchLine = view.findViewById(R.id.rl_search_line);
        listView = (RecyclerView) view.findViewById(R.id.list_view);
        // Submit and each text change both go to setTextFilter, so the list narrows on every
        // keystroke; listAdapter is assigned below, before the view can deliver any query.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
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
        indexBar = (IndexSliderBar) view.findViewById(R.id.index_view);
        indexBar.setOnTouchLetterChangeListenner(new IndexSliderBar.OnTouchLetterChangeListenner() {
            @Override
            public void onTouchLetterChange(boolean isTouched, String s) {
                if (isTouched) {
                    //触摸按下
                    for (int i = 0; i < listAdapter.getItemCount(); i++) {
                        if (listAdapter.items.get(i) instanceof ContactItem) {
                            if (listAdapter.items.get(i).spell.toUpperCase().startsWith(s)) {
                                listView.scrollToPosition(i);
                                break;
                            }
                        }
                    }
                }
            }
        });
        // The decoration caches header views per header id, so it must be told when the rows
        // change.
        headersDecor = new StickyRecyclerHeadersDecoration(listAdapter);
        listView.addItemDecoration(headersDecor);
        // setDatas and setTextFilter both call notifyDataSetChanged, which reaches onChanged, so
        // the headers are rebuilt for the new row positions.
        listAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                headersDecor.invalidateHeaders();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadContacts();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            activity.onBackPressed();
        } else if (itemId == R.id.action_done) {
            // getSelected walks the full list, so members ticked before a search narrowed the view
            // are still included.
            List<ContactItem> items = listAdapter.getSelected();
            if (items != null) {
                if (selectedUsers == null) {
                    selectedUsers = new ArrayList<>();
                }
                // Cleared first so that pressing done again does not add the same members twice.
                selectedUsers.clear();
                for (ContactItem it : items) {
                    if (it.isSelected()) {
                        selectedUsers.add(it);
                    }
                }
                // Joins the account names in list order, e.g. "alice" and "bob" give "alice,bob";
                // with nothing selected an empty string is posted.
                String names = "";
                for (int i = 0; i < selectedUsers.size(); i++) {
                    if (TextUtils.isEmpty(names)) {
                        names = String.valueOf(selectedUsers.get(i).getAccountName());
                    } else {
                        names = names + "," + selectedUsers.get(i).getAccountName();
                    }
                }
                // The event goes out before finish, so subscribers receive the names while this
                // screen closes.
                EventBus.getBus().post(new MessageMemberEvent(names, null));
                activity.finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadContacts() {
        // Without a profile bot id no request is made and the list stays empty.
        if (!TextUtils.isEmpty(AppConfiguration.get().profileBotId)) {
            // The storage name is the MD5 of a prefix plus the app value, and the entry read is
            // keyed by the current account id, with an empty string when absent.
            String pvkUrl = "eos_keys_" + AppConfiguration.get().APP;
            pvkUrl = Util.md5(pvkUrl);
            String storage = PersistStorage.getStorage(pvkUrl).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
            ChainUtil.getBotMembers(AppConfiguration.get().profileBotId, AppConfiguration.get().chainDbDomain, botId, storage, new ChainListCallback(){
                @Override
                public void callback(boolean b, List<Chat> chats) {
                    // On failure the adapter is left as it was.
                    if(b){
                        listAdapter.setDatas(chats);
                    }
                }
            });
        }
    }

    /**
     * Both lists share the same ContactItem objects, so a selection made on a filtered row is also
     * seen through lists.
     */
    public class ContactAdapter extends RecyclerView.Adapter<ContactHolder> implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {

        /**
         * Rows currently displayed; positions used by the RecyclerView and the header decoration
         * index into this list.
         */
        List<ContactItem> items = new ArrayList<>();
        /**
         * Every loaded member, kept so the filter can be reapplied from scratch.
         */
        List<ContactItem> lists = new ArrayList<>();
        private String filterText;

        public ContactAdapter() {

        }

        @Override
        public ContactHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ContactHolder(LayoutInflater.from(BotFollowerContactFragment.this.getContext())
                    .inflate(R.layout.vroom_member_item, listView, false));
        }

        @Override
        public void onBindViewHolder(ContactHolder holder, int position) {
            // Gives the holder the whole visible list rather than just its own row.
            holder.bindDatas(items);
            ContactItem item = items.get(position);
            holder.bindData(item);
        }

        @Override
        public long getHeaderId(int position) {
            // The header id is the character code of the uppercased first letter of spell, e.g.
            // spell "zhang" gives 'Z', which is 90; adjacent rows with equal ids share one sticky
            // header.
            return items.get(position).spell.toUpperCase().charAt(0);
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.first_letter_header_view, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
            TextView textView = (TextView) holder.itemView;
            textView.setText(String.valueOf(items.get(position).spell.toUpperCase().charAt(0)));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Reads lists, not items, so the result does not depend on the current filter.
         */
        public List<ContactItem> getSelected() {
            List<ContactItem> selected = new ArrayList<ContactItem>();
            for (ContactItem item : lists) {
                if (item.selected)
                    selected.add(item);
            }
            return selected;
        }

        public void setDatas(List<Chat> chats) {
            // Both lists are cleared before any check, so a repeated load replaces rather than
            // appends.
            items.clear();
            lists.clear();
            if (chats.size() > 0) {
                for (int i = 0; i < chats.size(); i++) {
                    ContactItem item = new ContactItem();
                    item.setAccountID(chats.get(i).getAccountId());
                    item.setSelected(false);
                    item.setContractName(chats.get(i).getExtraInfo("onChain"));
                    item.setAccountName(chats.get(i).m_LastName);
                    if(!TextUtils.isEmpty(chats.get(i).m_FirstName))
                        item.setFirstName(chats.get(i).m_FirstName);
                    // The sort key comes from the first name, or from the last name when the first
                    // name is empty.
                    item.setSpell(SpellUtil.getSpells(TextUtils.isEmpty(chats.get(i).m_FirstName) ? chats.get(i).m_LastName : chats.get(i).m_FirstName));
                    item.setId(chats.get(i).getId());
                    items.add(item);
                    lists.add(item);
                }
                // items and lists are sorted with the same case-insensitive comparison, so an
                // empty filter restores the same order.
                Collections.sort(items, new Comparator<ContactItem>() {
                    @Override
                    public int compare(ContactItem o1, ContactItem o2) {
                        return o1.getSpell().compareToIgnoreCase(o2.getSpell());
                    }
                });
                Collections.sort(lists, new Comparator<ContactItem>() {
                    @Override
                    public int compare(ContactItem o1, ContactItem o2) {
                        return o1.getSpell().compareToIgnoreCase(o2.getSpell());
                    }
                });
                listAdapter.notifyDataSetChanged();
            }
        }
        /**
         * Each call rebuilds items from the full list, so filters do not stack; a null or empty
         * filter shows every member.
         */
        void setTextFilter(String filterText) {
            this.filterText = filterText;
            this.items.clear();
            filtEntries(this.lists);
            notifyDataSetChanged();
            int count = this.items.size();
        }

        /**
         * Matching is a case-insensitive substring test on the first name only, e.g. filter "an"
         * keeps "Anna"; when a filter is set, members without a first name are never shown.
         */
        private void filtEntries(List<ContactItem> items) {
            for (ContactItem item : items) {
                if (!TextUtils.isEmpty(filterText)) {
                    if (!TextUtils.isEmpty(item.getFirstName())&&item.getFirstName().toLowerCase().contains(filterText.toLowerCase())) {
                        this.items.add(item);
                    }
                } else {
                    this.items.add(item);
                }
            }
        }
    }

    /**
     * One member row; selected is the state read by getSelected and by the done action.
     */
    public class ContactItem {
        String accountName;
        Long accountID;
        String spell;
        Long id;
        boolean selected = false;
        String firstName;
        public String getFirstName() {
            return firstName;
        }
        public void setFirstName(String firstName) {
            this.firstName = firstName;
        }
        private String contractName;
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

        public void setAccountID(Long accountID) {
            this.accountID = accountID;
        }

        public String getSpell() {
            return spell;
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
        public void setContractName(String contractName) {
            this.contractName = contractName;
        }
    }

    /**
     * item is the row a tap acts on and stays null until its profile loads; boundData records
     * which row this holder currently shows so late profile replies can be dropped.
     */
    public class ContactHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private ContactItem item;
        private ImageView iconView;
        private ImageView checkBox;
        private List<ContactItem> items;
        private ContactItem boundData;

        ContactHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name_view);
            iconView = (ImageView) itemView.findViewById(R.id.icon_view);
            checkBox = (ImageView) itemView.findViewById(R.id.img_check_view);
            itemView.setOnClickListener(v -> {
                // The tag is set only once the profile callback in bindData has run. A tap that
                // comes before that, or on a row whose account id is not positive, is ignored.
                Object tag = checkBox.getTag();
                if (tag == null) return;
                boolean mum = (boolean) tag;
                // A true tag marks a member already listed in names, which only shows a notice and
                // cannot be toggled.
                if (mum) {
                    Toast.makeText(activity, R.string.tip_is_mum, Toast.LENGTH_SHORT).show();
                } else {
                    if (items != null) {
                        // Both branches flip the selection and show the check mark only while the
                        // item is selected.
                        if (item.isSelected() == false) {
                            boolean mark = false;
                            for (int i = 0; i < items.size(); i++) {
                                if (items.get(i).isSelected())
                                    mark = true;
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
         * Resetting item and the tag clears whatever a recycled holder kept from its previous row
         * until the new profile arrives.
         */
        public void bindData(ContactItem data) {
            boundData = data;
            item = null;
            checkBox.setTag(null);
            // Rows with an account id of zero or below make no profile request, so they never
            // become tappable.
            if(data.getAccountID()>0) {
                UserProxy.getInstance().getProfile(data.getAccountID(), new EventCallback() {
                    @Override
                    public void callback(Event event) {
                        // Because of recycling, a late profile reply for a holder that has
                        // already been rebound to another position is dropped.
                        activity.runOnUiThread(() -> {
                            if (boundData == data && ret == 1 && event != null) {
                                // The item's id and account name are replaced by the profile's
                                // values, which are what the done action reports and what the
                                // names check below compares.
                                data.setAccountID(event.getAccountId());
                                data.setAccountName(event.LastName);
                                // The click handler works on this item. It stays null until a
                                // profile has loaded, so clicks before that are ignored.
                                item = data;
                                // The row shows the profile's first name, while the avatar is
                                // drawn from the id, a short name and a colour derived from the
                                // id.
                                nameView.setText(event.FirstName);
                                FaceLoader.load(activity, event.getAccountId(), Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.getAccountId()), iconView.getLayoutParams().width, iconView);
                                // A match here greys the check mark and shows it regardless of the
                                // item's own selected flag.
                                if (!TextUtils.isEmpty(names) && names.contains(data.getAccountName())) {
                                    checkBox.setVisibility(View.VISIBLE);
                                    checkBox.setTag(true);
                                    checkBox.setBackgroundResource(R.drawable.oval_grey);
                                } else {
                                    checkBox.setTag(false);
                                    checkBox.setBackgroundResource(R.drawable.oval_accent);
                                    // Otherwise the check mark reflects the item's selection, so a
                                    // row scrolled back into view keeps its tick.
                                    checkBox.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
                                }
                            }
                        });
                    }
                });
            }
        }

        /**
         * Receives the adapter's visible list itself, so it reflects the current filter at the
         * time of binding.
         */
        void bindDatas(List<ContactItem> items) {
            this.items = items;
        }
    }
}
