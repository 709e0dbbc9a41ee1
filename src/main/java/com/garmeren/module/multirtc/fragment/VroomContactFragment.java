/*
 * Shows the contacts reachable from one event as an alphabetized multi-select list, and turns the
 * chosen contacts into a room launch. loadContacts fetches the event by fid, then gets its
 * contacts from ChainUtil or from an EventProxy command, depending on eosChain.
 * ContactAdapter.setDatas turns those contacts into ContactItem rows sorted by spell, and both the
 * sticky letter headers and the index bar depend on that order. Each ContactHolder looks up its
 * row's name and face when bound, and toggles selection on tap up to eight picks. The done action
 * joins the own account ID with the picked IDs and opens TwilioRoomActivity with the loaded event.
 */
package com.garmeren.module.multirtc.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.util.ChainUtil;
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
import com.garmeren.module.multirtc.activity.TwilioRoomActivity;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VroomContactFragment extends Fragment {
    private Activity mActivity;
    /**
     * Created in onCreateView; the load callbacks, the index bar and the done action all read it.
     */
    private ContactAdapter listAdapter;
    private RecyclerView listView;
    /**
     * Set only by the getEvent callbacks in loadContacts, and handed to TwilioRoomActivity when
     * done is tapped.
     */
    private Event mEvent;
    private SearchView searchView;
    private String title;
    /**
     * Event to load; kept boxed so it can pass through the argument Bundle as a Serializable.
     */
    private Long fid;
    /**
     * Chooses the chain path or the command path, both for loading the list and for resolving each
     * row's name and face.
     */
    private boolean eosChain;
    private IndexSliderBar indexBar;
    /**
     * Rebuilt on every done tap; it is created lazily and cleared first, so picks from an earlier
     * tap never linger.
     */
    private List<ContactItem> selectedUsers;
    /**
     * Draws the first-letter headers; its cached headers are invalidated whenever the adapter
     * reports a full change.
     */
    private StickyRecyclerHeadersDecoration headersDecor;

    /**
     * Arguments are also kept in a Bundle, so they are restored if the system recreates the
     * fragment.
     */
    public static VroomContactFragment newInstance(String title, Long fid,boolean isChain) {
        // The fields are also set directly, but onCreate overwrites them from the Bundle whenever
        // arguments exist, so the Bundle values are the ones used.
        VroomContactFragment fragment = new VroomContactFragment();
        fragment.title = title;
        fragment.fid = fid;
        fragment.eosChain = isChain;
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putSerializable("fid", fid);
        args.putBoolean("eosChain", isChain);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Keeps the host only when the context is an Activity; onCreate reassigns it from getActivity
     * in any case.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof Activity){
            this.mActivity = (Activity) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("title");
            fid = (Long) args.getSerializable("fid");
            eosChain = args.getBoolean("eosChain");
        }
        this.mActivity = getActivity();
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected get called for the done
        // item.
        setHasOptionsMenu(true);
        ((DefaultActivity) mActivity).setActionBarTitle(this.title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_contact,container,false);
        searchView = view.findViewById(R.id.search_box);
        // The shared layout's search box is hidden; this list is browsed only by scrolling or by
        // the index bar.
        searchView.setVisibility(View.GONE);
        this.listView = view.findViewById(R.id.list_view);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL,false);
        this.listView.setLayoutManager(layoutManager);
        this.listAdapter = new ContactAdapter();
        this.listView.setAdapter(this.listAdapter);
        indexBar = view.findViewById(R.id.index_view);
        // On touch, scrolls to the first row whose upper-cased spell starts with the letter, which
        // is the top of that letter's group because rows are sorted by spell. Example: spells
        // alice, mike, mona with letter M scroll to position 1. If no row matches, the list stays
        // where it is, and lifting the finger does nothing.
        indexBar.setOnTouchLetterChangeListenner(new IndexSliderBar.OnTouchLetterChangeListenner() {
            @Override
            public void onTouchLetterChange(boolean isTouching, String letter) {
                if(isTouching){
                    for (int i = 0; i <listAdapter.getItemCount() ; i++) {
                        if(listAdapter.items.get(i) instanceof ContactItem){
                            if(listAdapter.items.get(i).spell.toUpperCase().startsWith(letter)){
                                listView.scrollToPosition(i);
                                break;
                            }
                        }
                    }
                }
            }
        });
        headersDecor= new StickyRecyclerHeadersDecoration(listAdapter);
        listView.addItemDecoration(headersDecor);
        // setDatas ends with notifyDataSetChanged, which arrives here, so headers cached for the
        // old rows are recomputed.
        listAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                headersDecor.invalidateHeaders();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts only once the adapter exists, because both load callbacks write into
        // listAdapter.
        this.loadContacts();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,MenuInflater inflater){
        inflater.inflate(R.menu.menu_action_done,menu);
    }

    /**
     * Home goes back and done turns the picks into a room launch; the super result is returned for
     * every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home){
            mActivity.onBackPressed();
        }else if(id == R.id.action_done){
            // getSelected builds a new list each time and never returns null, so an empty pick
            // reaches the alert branch below.
            List<ContactItem> selected = listAdapter.getSelected();
            if (selected != null) {
                if(selectedUsers==null){
                    selectedUsers = new ArrayList<>();
                }
                selectedUsers.clear();
                for (ContactItem c:selected){
                    if(c.isSelected()){
                        selectedUsers.add(c);
                    }
                }
                if(selectedUsers.size()>0){
                    final ProgressDialog progressDialog = new ProgressDialog(getContext());
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    // Sorted in place, so the IDs appended below come out in ascending order.
                    Collections.sort(selectedUsers, new Comparator<ContactItem>() {
                        @Override
                        public int compare(ContactItem o1, ContactItem o2) {
                            // Sorts selected members by account ID ascending; equal IDs compare
                            // as 0. Keep the order ascending because the joined ID string depends
                            // on it.
                            return o1.getAccountID()<o2.getAccountID()?-1:(o1.getAccountID()>o2.getAccountID()?1:0);
                        }
                    });

                    // Own account first, then the selected members' account IDs
                    String ids = AppConfiguration.get().ACCOUNT_ID+"";
                    // Example: own account 100 with picks 42 and 7 sorted to 7, 42 gives
                    // "100,7,42".
                    for (int i=0;i<selectedUsers.size();i++){
                        ids += ","+selectedUsers.get(i).getAccountID();
                    }
                    progressDialog.dismiss();
                    // finish closes the hosting activity right after the launch, so the picker is
                    // not kept behind the room.
                    TwilioRoomActivity.go(mActivity,mEvent,ids);
                    mActivity.finish();
                }else {
                    // With nothing picked, a single-button tip explains the requirement and the
                    // list is left as it was.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity,R.style.GarmerenDialog);
                    builder.setTitle(R.string.tips);
                    builder.setMessage(R.string.tip_create_vroom);
                    builder.setPositiveButton(R.string.know, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.show();
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both branches first fetch the event by fid and accept it only when the callback's ret is 1.
     * Rows reach the adapter through runOnUiThread.
     */
    private void loadContacts() {
        if(eosChain){
            EventProxy.getInstance().getEvent(this.fid,new EventCallback() {
                @Override
                public void callback(Event event) {
                    // Any other status leaves mEvent unset and the list empty.
                    if (ret != 1) {
                        return;
                    }
                    mEvent = event;
                    // Passes the own account ID, the event's onChain transfer info and its Rank,
                    // plus the autoPlay transfer info, or "60" when the event has none.
                    ChainUtil.getContacts(AppConfiguration.get().ACCOUNT_ID, mEvent.getTransferInfo("onChain"), mEvent.Rank, 3, false, mEvent.hasTransferInfo("autoPlay")?mEvent.getTransferInfo("autoPlay"):"60", new ChainListCallback() {
                        @Override
                        public void callback(boolean success, List<Chat>chats) {
                            // A failed fetch changes nothing on screen.
                            if(success){
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listAdapter.setDatas(chats);
                                    }
                                });
                            }
                        }
                    });
                }
            });
        }else {
            EventProxy.getInstance().getEvent(this.fid,new EventCallback() {
                @Override
                public void callback(Event event) {
                    // Unlike the chain branch, this branch also rejects a null event.
                    if (ret != 1 || event == null) {
                        return;
                    }
                    mEvent = event;
                    // dynActurl takes precedence and sends ":@@" followed by the event's
                    // ActionUrl. Otherwise the iCMD value is sent as is, and with neither, a plain
                    // ":" is sent.
                    String cmd = ":";
                    if (mEvent.hasTransferInfo("dynActurl")) {
                        cmd = ":@@" + mEvent.ActionUrl;
                    } else if (mEvent.hasTransferInfo("iCMD")) {
                        cmd = mEvent.getTransferInfo("iCMD");
                    }
                    // params stays null unless iCMD starts with ":&", in which case it becomes
                    // "lat,lng" from the configuration, e.g. 1.5 and 2.5 give "1.5,2.5". This
                    // checks iCMD even when dynActurl chose cmd.
                    String params = null;
                    if (mEvent.hasTransferInfo("iCMD") && mEvent.getTransferInfo("iCMD").startsWith(":&") && TextUtils.isEmpty(params)) {
                        params = AppConfiguration.get().lat + "," + AppConfiguration.get().lng;
                    }
                    EventProxy.getInstance().command(event.getId(), cmd, params, null, null, null, true, new CommandCallback() {
                        @Override
                        public void callback(){
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // ret and chats come from the command callback; an empty or
                                    // failed result keeps whatever list is already shown.
                                    if (ret == 1) {
                                        if (chats.size() > 0) {
                                            listAdapter.setDatas(chats);
                                        }
                                    }
                                }
                            });

                        }
                    });
                }
            });
        }


    }

    /**
     * Serves both the normal rows and the sticky header views for the same positions, so both
     * depend on the spell order.
     */
    public class ContactAdapter extends RecyclerView.Adapter<ContactHolder> implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {

        /**
         * Replaced wholesale by setDatas; every bound holder keeps a reference to this same list
         * to count picks.
         */
        List<ContactItem> items = new ArrayList<ContactItem>();

        @Override
        public ContactHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ContactHolder(LayoutInflater.from(VroomContactFragment.this.getContext()).inflate(R.layout.vroom_member_item,listView,false));
        }

        @Override
        public void onBindViewHolder(ContactHolder holder, int position) {
            // The whole list goes first so the tap handler can count picks across all rows. The
            // row's own item goes second, which also restarts that row's lookup.
            holder.bindDatas(items);
            holder.bindData(this.items.get(position));
        }

        @Override
        public long getHeaderId(int position) {
            // Rows that share the first upper-cased letter of their spell share an ID, e.g. "mike"
            // gives 'M', which is 77. The decoration starts a new header wherever the ID changes,
            // so spell must be non-empty and the sort must keep letters together.
            return Long.valueOf(items.get(position).spell.toUpperCase().charAt(0));
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.first_letter_header_view,parent,false);
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the header
            // view.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        /**
         * Shows the same letter that getHeaderId derives for this position.
         */
        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView)holder.itemView).setText(String.valueOf(items.get(position).spell.toUpperCase().charAt(0)));
        }

        public int getItemCount() {

            return items.size();
        }

        /**
         * Returns a fresh list on every call; it is empty when nothing is picked.
         */
        public List<ContactItem> getSelected() {
            List<ContactItem> contactItems = new ArrayList<ContactItem>();
            for (ContactItem item: items) {
                if(item.selected) {
                    contactItems.add(item);
                }
            }
            return contactItems;
        }

        /**
         * Every new row starts unselected, so loading a list drops all earlier picks. The account
         * ID, onChain extra info, account name and chat ID are copied from each Chat.
         */
        public void setDatas(List<Chat>list) {
            items.clear();
            if(list.size()>0) {
                for (int i= 0 ; i < list.size(); i ++) {
                    ContactItem chatItem = new ContactItem();
                    chatItem.setAccountID(list.get(i).getAccountId());
                    chatItem.setSelected(false);
                    chatItem.setContractName(list.get(i).getExtraInfo("onChain"));
                    chatItem.setAccountName(list.get(i).getAccountName());
                    // This one value drives the sort, the header letters and the index bar jumps.
                    String spell = SpellUtil.getSpells(list.get(i).getAccountName());
                    chatItem.setSpell(spell);
                    chatItem.setId(list.get(i).getId());
                    items.add(chatItem);
                }
                Collections.sort(items, new Comparator<ContactItem>() {
                    @Override
                    public int compare(ContactItem o1, ContactItem o2) {
                        // Spell comparison; equal spells compare as 0 and keep their order, and
                        // letters group together for the sticky headers and the index bar.
                        return o1.getSpell().compareToIgnoreCase(o2.getSpell());
                    }
                });
                // listAdapter is this same adapter; the notification also reaches the observer
                // that refreshes the headers.
                listAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * item tracks the row currently bound. Async lookups compare against it to drop answers that
     * belong to a row this recycled holder no longer shows.
     */
    public class ContactHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private ImageView iconView;
        private ImageView checkBox;
        /**
         * The adapter's shared list, set on each bind; it stays null until the first bind, so taps
         * before then are ignored.
         */
        private List<ContactItem> items;
        private ContactItem item;

        ContactHolder(final View itemView) {
            super(itemView);
            this.nameView = itemView.findViewById(R.id.name_view);
            this.iconView = itemView.findViewById(R.id.icon_view);
            this.checkBox = itemView.findViewById(R.id.img_check_view);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(items!=null) {
                        if(!item.isSelected()) {
                            // At most 8 members may be selected
                            int count = 0;
                            for (int i = 0; i < items.size(); i++) {
                                if (items.get(i).isSelected()) {
                                    count++;
                                }
                            }
                            // With seven already picked an eighth is accepted; with eight picked,
                            // a toast is shown and nothing changes.
                            if (count < 8) {
                                item.setSelected(!item.isSelected());
                                checkBox.setVisibility(item.isSelected()?View.VISIBLE:View.GONE);
                            } else {
                                Toast.makeText(mActivity, "邀请人数不能超过8人..", Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            // Unpicking is always allowed, whatever the count.
                            item.setSelected(!item.isSelected());
                            checkBox.setVisibility(item.isSelected()?View.VISIBLE:View.GONE);
                        }
                    }
                }
            });
        }

        /**
         * Sets the bound row and starts an async lookup; the name, face and check mark are drawn
         * only when it answers.
         */
        public void bindData(final ContactItem data) {
            if(VroomContactFragment.this.eosChain){
                // item is set before the lookup, so a click before it answers or after it fails
                // selects this row's item.
                item = data;
                // Resolves the row's contract name and account name to an account ID; success
                // requires a non-empty numeric ID.
                ChainUtil.getAccountID(data.getContractName(), data.getAccountName(), new IDCallback() {
                    @Override
                    public void callback(boolean success, String id, String accountName) {
                        if(success&&!TextUtils.isEmpty(id)&&Util.isLong(id)){
                            // The row's data is updated even if the holder has since been rebound,
                            // so the done action later sends the resolved ID.
                            data.setAccountID(Long.valueOf(id));
                            data.setAccountName(accountName);
                            // A late answer for a row the holder no longer shows is not drawn.
                            if (item != data) {
                                return;
                            }
                            nameView.setText(item.getAccountName());
                            FaceLoader.load(iconView.getContext(),item.getAccountID(), Util.getShortName(item.getAccountName(),""), Util.getBackgroundColor(item.getAccountID()),iconView.getLayoutParams().width,iconView);
                            checkBox.setVisibility(item.isSelected()?View.VISIBLE:View.GONE);
                        }else {
                            if (item != data) {
                                return;
                            }
                            // On failure the name from the callback is shown, and a face is drawn
                            // with ID 0 and the own account's color only when that name is
                            // non-empty.
                            nameView.setText(accountName);
                            if(!TextUtils.isEmpty(accountName)){
                                FaceLoader.load(iconView.getContext(),0L, Util.getShortName(accountName,accountName), Util.getBackgroundColor(AppConfiguration.get().ACCOUNT_ID),iconView.getLayoutParams().width,iconView);
                            }
                        }
                    }
                });
            }else {
                item = data;
                // Looks up the profile by account ID and applies it on the UI thread.
                UserProxy.getInstance().getProfile(item.getAccountID(), new EventCallback() {
                    @Override
                    public void callback(Event event) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Drops a failed answer, a missing profile and an answer for a row
                                // this holder no longer shows.
                                if (ret != 1 || event == null || item != data) {
                                    return;
                                }
                                nameView.setText(event.getAccountName());
                                // The face's short name is built from the profile's first and last
                                // names rather than from the account name.
                                FaceLoader.load(iconView.getContext(), event.getAccountId(), Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.getAccountId()), iconView.getLayoutParams().width, iconView);
                                checkBox.setVisibility(item.isSelected()?View.VISIBLE:View.GONE);
                            }
                        });
                    }
                });
            }
        }

        public void bindDatas(List<ContactItem> datas) {
            items = datas;
        }
    }
    /**
     * Holds one contact row. The chain lookup may replace accountID and accountName after loading,
     * and selected is the only selection state, which setDatas resets.
     */
    public class ContactItem {
        Long accountID;
        String accountName;

        public String getAccountName() {
            return accountName;
        }

        public String getContractName() {
            return contractName;
        }

        /**
         * Copied from the chat's onChain extra info and used only as the key for the chain account
         * lookup.
         */
        private String contractName;
        String spell;
        boolean selected = false;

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

        /**
         * The Chat's own ID, kept apart from accountID, which is what the done action sends.
         */
        Long id;
        public ContactItem(){
        }

        public void setContractName(String extraInfo) {
            contractName = extraInfo;
        }
    }
}
