/*
 * Reads the device's contact rows for names, phones and emails through a CursorLoader and merges
 * them per contact into ContactItem objects. It sorts them by spell and shows them in a
 * RecyclerView with sticky first-letter headers and an index bar that jumps to a letter. Tapping a
 * row flips its selected flag. The "next" menu action joins every selected contact into one
 * string, sends it with EventProxy.command behind a modal progress dialog, and finishes the
 * activity when the reply's ret is 1. listAdapter.items is the shared state: onLoadFinished fills
 * it, and the index bar, headers and getSelected read it. onCreateView must build the adapter
 * before onViewCreated starts the load.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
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

import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.utils.SpellUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.IndexSliderBar;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddContactFragment extends Fragment {
    /**
     * The column order matters: onLoadFinished reads the columns by index, with 0 as _ID, 1 as
     * MIMETYPE, 2 as DATA1 and 3 as CONTACT_ID.
     */
    private String[] PROJECTION = new String[] {
            ContactsContract.Data._ID,
            ContactsContract.Data.MIMETYPE,
            ContactsContract.Data.DATA1,
            ContactsContract.Data.CONTACT_ID};
    /**
     * Keeps only Data rows of the three MIME types that onLoadFinished handles. The values are
     * platform constants, so the clause is built by plain concatenation and passes no selection
     * arguments.
     */
    private String SELECT = "(" + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'" + " OR " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'"
            + " OR " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "')";

    private String title;
    /**
     * Set in onAttach and again in onCreate. It is used for the back action and for finishing
     * after a send.
     */
    private Activity mActivity;
    private SearchView searchView;
    private RecyclerView listView;
    private IndexSliderBar indexBar;

    /**
     * Created in onCreateView. It holds the sorted contacts that the index bar, header decoration
     * and menu action all read.
     */
    private ContactAdapter listAdapter;
    /**
     * Caches the sticky header views. The adapter observer in onCreateView clears that cache when
     * the data set changes.
     */
    private StickyRecyclerHeadersDecoration headersDecor;

    /**
     * The title is also kept in the arguments bundle, so it is restored if the system recreates
     * the fragment.
     */
    public static AddContactFragment newInstance(String title) {
        // The title is set on the field as well as in the arguments. onCreate then overwrites it
        // from the arguments, so both paths give the same value.
        AddContactFragment fragment = new AddContactFragment();
        fragment.title = title;
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("title");
        }

        // Without this call onCreateOptionsMenu and onOptionsItemSelected are never called for
        // this fragment.
        setHasOptionsMenu(true);
        mActivity = getActivity();
        ((DefaultActivity) mActivity).setActionBarTitle(title);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_add_contact, container, false);
        searchView = (SearchView) view.findViewById(R.id.search_box);
        // Both handlers return false, so typing or submitting a query does not filter the contact
        // list.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        listView = (RecyclerView) view.findViewById(R.id.list_view);

        LinearLayoutManager layoutManagerLandscape = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(layoutManagerLandscape);

        listAdapter = new ContactAdapter();
        listView.setAdapter(listAdapter);

        indexBar = (IndexSliderBar) view.findViewById(R.id.index_view);
        // When the flag is true, the loop scans items from the top and scrolls to the first
        // contact whose upper-cased spell starts with the touched letter. For example, touching
        // "M" with spells "alex", "mia", "max" scrolls to index 1. When nothing matches, the list
        // does not move.
        indexBar.setOnTouchLetterChangeListenner(new IndexSliderBar.OnTouchLetterChangeListenner() {
            @Override
            public void onTouchLetterChange(boolean b, String s) {
                if (b) {
                    for (int i = 0; i < listAdapter.getItemCount(); i++) {
                        // Calls toUpperCase on spell; a contact with no name row has "#".
                        if (listAdapter.items.get(i) instanceof ContactItem && listAdapter.items.get(i).spell.toUpperCase().startsWith(s)) {
                            listView.scrollToPosition(i);
                            break;
                        }
                    }
                }
            }
        });

        // The decoration groups rows by the adapter's getHeaderId and draws each group's header
        // from onBindHeaderViewHolder.
        headersDecor = new StickyRecyclerHeadersDecoration(listAdapter);
        listView.addItemDecoration(headersDecor);

        // Only notifyDataSetChanged reaches onChanged. Range notices go to other observer methods
        // and do not clear the header cache.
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

        // The load starts here rather than in onCreate, because onLoadFinished writes into
        // listAdapter, which exists only after onCreateView.
        loadContacts();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_next, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            mActivity.onBackPressed();
        } else if (itemId == R.id.action_next) {
            // getSelected always returns a new list, so the null check never fails. An empty
            // selection skips the send and shows no dialog.
            List<ContactItem> nodes = listAdapter.getSelected();
            if (nodes != null && nodes.size() > 0) {
                // The dialog cannot be cancelled. Only the command callback dismisses it.
                final ProgressDialog progressDialog = new ProgressDialog(getContext());
                progressDialog.setCancelable(false);
                progressDialog.show();
                // Each ContactItem.toString ends in "|", so the buffer is ":!" followed by one
                // "|"-terminated entry per selected contact, in list order.
                String buffer = ":!";
                for (ContactItem node : nodes) {
                    buffer += node.toString();
                }
                // The callback dismisses the dialog whatever the result. It finishes the activity
                // only when ret is 1 and the activity reference is still set, and the finish is
                // posted through runOnUiThread.
                EventProxy.getInstance().command(1037556l, buffer, null, null, true, new CommandCallback() {
                    @Override
                    public void callback() {
                        progressDialog.dismiss();
                        if (ret == 1 && mActivity != null) {
                            mActivity.runOnUiThread(() -> mActivity.finish());
                        }
                    }
                });
            }
        }
        // The super result is returned even after home or next has been handled.
        return super.onOptionsItemSelected(item);
    }

    private void loadContacts() {
        // Loader id 0 with initLoader reuses an existing loader after recreation and delivers its
        // last cursor again instead of querying anew.
        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // Rows are sorted by MIMETYPE, not by contact, so one contact's name row may come
                // after its phone rows. The map below merges them in any order.
                return new CursorLoader(AddContactFragment.this.getContext(), ContactsContract.Data.CONTENT_URI, PROJECTION, SELECT, null, ContactsContract.Data.MIMETYPE);
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                // On an empty cursor, moveToFirst fails and isAfterLast is already true, so the
                // loop is skipped and the list ends up empty.
                cursor.moveToFirst();
                // Keyed by CONTACT_ID, so all rows of one contact, whatever their type, land in
                // the same ContactItem.
                Map<Integer, ContactItem> items = new HashMap<>();
                while (!cursor.isAfterLast()) {
                    Integer id = cursor.getInt(0);

                    String type = cursor.getString(1);
                    // DATA1 holds the display name, phone number or email address depending on the
                    // row's MIME type.
                    String number = cursor.getString(2);
                    Integer contactId = cursor.getInt(3);
                    ContactItem contact = items.get(contactId);
                    if (contact == null) {
                        contact = new ContactItem();
                        contact.id = contactId;
                        items.put(contactId, contact);
                    }
                    if (type.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                        contact.name = number;
                        // spell is set only from a name row. Contacts without one are handled
                        // after the loop.
                        contact.spell = SpellUtil.getSpells(contact.name);
                    } else if (type.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                        contact.phones.add(number);
                    } else if (type.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                        contact.emails.add(number);
                    }
                    cursor.moveToNext();
                }
                // The list is rebuilt on each load, so a repeated callback does not list contacts
                // twice. Contacts with no name row get the spell "#" and are listed under it.
                listAdapter.items.clear();
                listAdapter.notifyDataSetChanged();
                for (ContactItem item : items.values()) {
                    // A null spell means no name row was seen for that contact, so spell is
                    // derived from the still-null name.
                    if (item.spell == null) {
                        item.spell = SpellUtil.getSpells(item.name);
                    }
                    listAdapter.items.add(item);
                }
                // HashMap iteration order is arbitrary, so this case-insensitive sort alone fixes
                // the display order. For example, "bob", "Alice", "carl" become Alice, bob, carl.
                Collections.sort(listAdapter.items, new Comparator<ContactItem>() {
                    @Override
                    public int compare(ContactItem o1, ContactItem o2) {
                        // Every listed contact has a spell ("#" with no name row).
                        return o1.spell.compareToIgnoreCase(o2.spell);
                    }
                });
                // The notifyDataSetChanged above already makes the list rebuild on its next layout,
                // which this range notice joins.
                listAdapter.notifyItemRangeChanged(0, listAdapter.items.size());
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {

            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    /**
     * One entry per contact id, holding its name, all its phones and emails, and the selection
     * flag that the row click toggles and getSelected reads.
     */
    public class ContactItem {
        int id;
        String name, spell;
        List<String> phones = new ArrayList<>(), emails = new ArrayList<>();
        boolean selected = false;

        /**
         * This is the contact's entry in the command buffer. It is the name, then the comma-joined
         * phones with no separator, then a comma (only if something precedes) and the comma-joined
         * emails, then "|".
         */
        @Override
        public String toString() {
            String phoneStr = Util.joinString(phones, ",");
            String emailStr = Util.joinString(emails, ",");
            String str = name;
            if (!TextUtils.isEmpty(phoneStr)) {
                str += phoneStr;
            }
            if (!TextUtils.isEmpty(emailStr)) {
                if (!TextUtils.isEmpty(str)) {
                    str += ",";
                }
                str += emailStr;
            }
            return str + "|";
        }
    }

    /**
     * Holders are recycled. The click listener is attached once but acts on whatever item bindData
     * last stored.
     */
    public class ContactHolder extends RecyclerView.ViewHolder {
        private TextView nameView, infoView;
        private ImageView checkBox;
        private ContactItem item;

        public ContactHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.name_view);
            infoView = (TextView) itemView.findViewById(R.id.info_view);
            checkBox = (ImageView) itemView.findViewById(R.id.check_box);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag lives on the ContactItem, not the holder, so a selection survives
                    // scrolling and is re-applied by bindData.
                    item.selected = !item.selected;
                    checkBox.setBackgroundResource(item.selected ? R.drawable.oval_accent : R.drawable.oval_black_50);
                }
            });
        }

        public void bindData(ContactItem item) {
            this.item = item;
            nameView.setText(this.item.name);

            // Clearing first is required because a recycled holder still shows the previous
            // contact's text and the lines below only append.
            infoView.setText("");
            if (this.item.phones.size() > 0) {
                infoView.append(Util.joinString(this.item.phones, "\n"));
            }
            if (this.item.emails.size() > 0) {
                // A newline is added only when phone lines are already present, so an email-only
                // contact starts with no blank line.
                if (!TextUtils.isEmpty(infoView.getText())) {
                    infoView.append("\n");
                }
                infoView.append(Util.joinString(this.item.emails, "\n"));
            }
            // The indicator is redrawn from the item's flag on every bind, so a recycled holder
            // does not keep another contact's state.
            checkBox.setBackgroundResource(this.item.selected ? R.drawable.oval_accent : R.drawable.oval_black_50);
        }
    }

    public class ContactAdapter extends RecyclerView.Adapter<ContactHolder> implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {
        List<ContactItem> items = new ArrayList<>();

        @Override
        public ContactHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The row is inflated against listView for layout parameters but not attached.
            // RecyclerView attaches it itself.
            View v = LayoutInflater.from(AddContactFragment.this.getContext()).inflate(R.layout.contact_item_tile, listView, false);
            return new ContactHolder(v);
        }

        @Override
        public void onBindViewHolder(ContactHolder holder, int position) {
            ContactItem item = items.get(position);
            holder.bindData(item);
        }

        @Override
        public long getHeaderId(int position) {
            // The header id is the upper-cased first character of spell, widened to long. Rows
            // with equal first letters share one header; for example, "anna" and "Alex" both give
            // 'A' (65).
            return items.get(position).spell.toUpperCase().charAt(0);
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.first_letter_header_view, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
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
         * Selected items are returned in display order. The result is a new list, empty when
         * nothing is selected.
         */
        public List<ContactItem> getSelected() {
            List<ContactItem> nodes = new ArrayList<>();
            for (ContactItem item : items) {
                if (item.selected) {
                    nodes.add(item);
                }
            }
            return nodes;
        }
    }
}
