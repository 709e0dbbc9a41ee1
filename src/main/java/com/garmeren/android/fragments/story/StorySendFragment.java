/*
 * Shows a picker for sending a story: it lists one event, a heading row and the user's liked
 * friends, and lets the user tick any of them. loadData fetches the event for targetEventId and
 * then runs a command, and only when both succeed does it fill optionList, which OptionAdapter
 * renders by each entry's runtime class. Ticking a row in EntryHolder calls insertSelected or
 * removeSelected. These keep selectedMap and the row of tag views in selectedListView in step. The
 * send button reads the entries tagged on those views and posts them as one StorySendChooseEvent
 * on the EventBus.
 */
package com.garmeren.android.fragments.story;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.ApplicationContext;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.broadcast.BackBtnActionEvent;
import com.garmeren.android.events.story.StorySendChooseEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.ExtraObject;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SpellUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.font.ProximaNovaSemiBoldTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StorySendFragment extends Fragment {

    private View titleBtn;
    private View backBtn;
    private View sendBtn;
    /**
     * Shown once anything is selected and hidden again when the selected row becomes empty.
     */
    private View bottonBar;
    /**
     * Holds one TextView per selected entry, with disabled ", " separator views between them.
     */
    private LinearLayout selectedListView;
    private RecyclerView optionListView;

    private Long targetEventId;
    private OptionAdapter optionAdapter;
    /**
     * Filled in this order: the event, a TagObject heading, then the liked friends sorted by
     * spelling.
     */
    private List<Entry> optionList = new ArrayList<Entry>();
    /**
     * Keyed by entry id, so checking a row only inserts the entry when it is not already a key.
     */
    private Map<Long, Entry> selectedMap = new HashMap<Long, Entry>();

    /**
     * targetEventId is set on the instance and also kept in the arguments, so it survives when
     * the system recreates the fragment.
     */
    public static StorySendFragment newInstance(Long targetEventId) {
        StorySendFragment dst = new StorySendFragment();
        dst.targetEventId = targetEventId;
        Bundle args = new Bundle();
        args.putSerializable("targetEventId", targetEventId);
        dst.setArguments(args);
        return dst;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the inflated layout to the fragment machinery.
        View holder = inflater.inflate(R.layout.fragment_story_send, container, false);
        backBtn = holder.findViewById(R.id.back_btn);
        titleBtn = holder.findViewById(R.id.title_btn);
        // The back and title buttons share this listener.
        OnClickListener backListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getBus().post(new BackBtnActionEvent());
            }
        };
        bottonBar = holder.findViewById(R.id.bottom_bar);
        backBtn.setOnClickListener(backListener);
        titleBtn.setOnClickListener(backListener);
        sendBtn = holder.findViewById(R.id.send_btn);
        sendBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                StorySendChooseEvent chooseEvent = new StorySendChooseEvent();
                // Separator views carry no select_object tag, so the null check skips them. Every
                // tagged object is an Event or a Like, because only EntryHolder rows, which are
                // built for those two types, call insertSelected.
                for (int i = 0; i < selectedListView.getChildCount(); i++) {
                    View child = selectedListView.getChildAt(i);
                    Object storyObj = child.getTag(R.id.select_object);
                    if (storyObj != null) {
                        if (storyObj instanceof Event) {
                            chooseEvent.storyEvent = (Event) storyObj;
                        } else {
                            chooseEvent.friends.add((Like) storyObj);
                        }
                    }
                }
                // Nothing is posted when the selection is empty.
                if (chooseEvent.storyEvent != null || chooseEvent.friends.size() > 0) {
                    EventBus.getBus().post(chooseEvent);
                }
            }
        });
        selectedListView = (LinearLayout) holder.findViewById(R.id.selected_list_view);
        optionListView = (RecyclerView) holder.findViewById(R.id.list_view);
        optionListView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        optionAdapter = new OptionAdapter();
        optionListView.setAdapter(optionAdapter);
        // Takes the id from the arguments, which newInstance filled, so a recreated instance gets
        // it back.
        if (getArguments() != null) {
            targetEventId = (Long) getArguments().getSerializable("targetEventId");
        }
        // Empties the list so that a new view does not add the loaded entries a second time.
        optionList.clear();
        loadData();
        return holder;
    }

    private void loadData() {
        // Two calls run in sequence. The command is only issued after the event loads with ret ==
        // 1, and nothing is added unless the command also returns ret == 1.
        EventProxy.getInstance().getEvent(targetEventId, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret == 1 && event != null) {
                    EventProxy.getInstance().command(1464317l, ":", null, null, new CommandCallback() {
                        @Override
                        public void callback() {
                            if (ret == 1) {
                                optionList.add(event);
                                optionList.add(new TagObject(ApplicationContext.getApplication().getResources().getString(R.string.send_story_to_friend)));
                                for (Like follow : likes) {
                                    // Sets t_Spell on every friend before sorting, because the
                                    // comparator reads it.
                                    follow.t_Spell = SpellUtil.getSpells(follow.Title);
                                }
                                // Sorts case-insensitively by spelling, so "bo" comes after "Al".
                                Collections.sort(likes, new Comparator<Like>() {
                                    @Override
                                    public int compare(Like follow1, Like follow2) {
                                        return follow1.t_Spell.compareToIgnoreCase(follow2.t_Spell);
                                    }
                                });
                                optionList.addAll(likes);
                                // Skips the refresh when the fragment is detached. Otherwise
                                // runOnUiThread runs notifyDataSetChanged on the UI thread.
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            optionAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Selecting A and then B leaves the views [A, ", ", B]. The separator is disabled so that
     * removeSelected can tell it apart from tag views. The tag views carry the entry's id and the
     * entry itself for removeSelected and the send button.
     */
    public void insertSelected(Entry entry) {
        selectedMap.put(entry.getId(), entry);
        TextView tagView;
        if (selectedListView.getChildCount() > 0) {
            tagView = generateTagView();
            tagView.setText(", ");
            tagView.setEnabled(false);
        }
        // generateTagView has already appended the new view, so the entry's tag lands after any
        // separator.
        tagView = generateTagView();
        tagView.setText(entry.getTitle());
        tagView.setTag(R.id.select_id, entry.getId());
        tagView.setTag(R.id.select_object, entry);
        tagView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        bottonBar.setVisibility(View.VISIBLE);
    }

    /**
     * Creates the view and adds it to selectedListView at the end, so callers only need to
     * configure it. Width wraps the text and height fills the row.
     */
    public TextView generateTagView() {
        TextView tagView = new ProximaNovaSemiBoldTextView(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        tagView.setGravity(Gravity.CENTER);
        tagView.setTextColor(0xFFFFFFFF);
        tagView.setTextSize(14);
        selectedListView.addView(tagView, lp);
        return tagView;
    }

    /**
     * Removes the first view whose select_id tag equals the entry id, then drops a disabled
     * separator left at either end. For example, removing A from [A, ", ", B] leaves [", ", B],
     * and the leading check trims that to [B]. Removing B leaves [A, ", "], and the trailing check
     * trims it to [A].
     */
    public void removeSelected(Entry entry) {
        selectedMap.remove(entry.getId());
        for (int i = 0; i < selectedListView.getChildCount(); i++) {
            View view = selectedListView.getChildAt(i);
            Object objId = view.getTag(R.id.select_id);
            if (objId != null) {
                long id = (long) objId;
                if (id == entry.getId()) {
                    selectedListView.removeView(view);
                    break;
                }
            }
        }

        if (selectedListView.getChildCount() > 0) {
            View textView = selectedListView.getChildAt(0);
            if (!textView.isEnabled()) {
                selectedListView.removeView(textView);
            }
        }
        if (selectedListView.getChildCount() > 0) {
            View textView = selectedListView.getChildAt(selectedListView.getChildCount() - 1);
            if (!textView.isEnabled()) {
                selectedListView.removeView(textView);
            }
        }
        // Hides the bottom bar once no selected views remain.
        if (selectedListView.getChildCount() == 0) {
            bottonBar.setVisibility(View.GONE);
        }
    }

    /**
     * Plain heading row. It is neither an Event nor a Like, so getItemViewType gives it OPTION_TAG
     * and it gets no checkbox.
     */
    private class TagObject extends ExtraObject {
        String title;

        private TagObject(String title) {
            this.title = title;
        }

        @Override
        public String getTitle() {
            return title;
        }
    }

    private class OptionAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        private final int OPTION_EVENT = 0;
        private final int OPTION_TAG = 1;
        private final int OPTION_FRIEND = 2;

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Events and friends share the checkbox row layout. Every other type uses the text
            // layout.
            if (viewType == OPTION_EVENT || viewType == OPTION_FRIEND) {
                return new EntryHolder(LayoutInflater.from(getContext()).inflate(R.layout.icon_text_selected, optionListView, false));
            } else {
                return new TagHolder(LayoutInflater.from(getContext()).inflate(R.layout.text_item_3, optionListView, false));
            }
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            holder.bindData(optionList.get(position));
        }

        @Override
        public int getItemCount() {
            return optionList.size();
        }

        /**
         * Chooses the row type from the runtime class of the entry at this position.
         */
        @Override
        public int getItemViewType(int position) {
            Entry dst = optionList.get(position);
            if (dst instanceof Event) {
                return OPTION_EVENT;
            } else if (dst instanceof Like) {
                return OPTION_FRIEND;
            }
            return OPTION_TAG;
        }
    }

    /**
     * Binds only the title, and the layout's root view is itself the TextView.
     */
    private class TagHolder extends BaseViewHolder<Entry> {
        private Entry entry;
        private TextView textView;

        public TagHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView;
        }

        @Override
        public void bindData(Entry entry) {
            this.entry = entry;
            textView.setText(entry.getTitle());
        }

        @Override
        public void setTileWidth(int width) {

        }
    }

    /**
     * Listeners are attached once per holder. They act on the entry field, which bindData
     * replaces, so a recycled holder always updates its current entry.
     */
    private class EntryHolder extends BaseViewHolder {
        private View seperator;
        private ImageView iconView;
        private TextView textView;
        private CheckBox checkBox;
        private Entry entry;

        public EntryHolder(View itemView) {
            super(itemView);
            seperator = itemView.findViewById(R.id.seperator);
            iconView = (ImageView) itemView.findViewById(R.id.icon_view);
            textView = (TextView) itemView.findViewById(R.id.text_view);
            checkBox = (CheckBox) itemView.findViewById(R.id.check_box);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    checkHolder();
                }
            });
            // Tapping anywhere on the row flips the checkbox, which fires the change listener
            // above.
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkBox.setChecked(!checkBox.isChecked());
                }
            });
        }

        /**
         * A checked box inserts only when the id is not yet selected, which prevents duplicate
         * tags. An unchecked box always calls removeSelected, and that call changes nothing when
         * no tag has the id.
         */
        public void checkHolder(){
            if (checkBox.isChecked()) {
                if (!selectedMap.containsKey(entry.getId())) {
                    insertSelected(entry);
                }
            } else {
                removeSelected(entry);
            }
        }

        @Override
        public void bindData(Entry entry) {
            this.entry = entry;
            if (this.entry instanceof Event) {
                // The event row hides the separator and shows a fixed stream icon.
                seperator.setVisibility(View.GONE);
                iconView.setImageResource(R.mipmap.streams);
            } else {
                Like friend = (Like) this.entry;
                // Falls back to the absolute OriginalID when AccountID is negative. For example,
                // AccountID -1 with OriginalID -42 loads face 42.
                long accountId = friend.AccountID < 0 ? Math.abs(friend.OriginalID) : friend.AccountID;
                // Uses the title's first character as the placeholder letter, or "T" when the
                // title is empty, and the icon's layout width as the size.
                FaceLoader.load(ApplicationContext.getApplication(), accountId,
                        !TextUtils.isEmpty(friend.Title) ? friend.Title.substring(0, 1) : "T",
                        Util.getBackgroundColor(accountId), iconView.getLayoutParams().width, iconView);
                seperator.setVisibility(View.VISIBLE);
            }
            // Restores the checked state from selectedMap. This triggers checkHolder: a recycled
            // checked row rebound to a selected entry re-inserts nothing, and checkHolder skips
            // insertSelected for an entry that is already selected.
            checkBox.setChecked(selectedMap.containsKey(this.entry.getId()));
            textView.setText(this.entry.getTitle());
        }

        @Override
        public void setTileWidth(int width) {

        }
    }
}
