/*
 * Lets the user switch on meeting options from a local list of titles, counted against a limit of
 * four, and saves the picks as one message on a chat record. On creation it reads fid and cid from
 * the arguments and fetches the chat for cid. Only after that fetch does it set the adapter, so
 * rows can start checked when their title is already in the saved message. Switch toggles update a
 * shared counter and the comma-joined mMessage. An ItemChangedRefresh on the bus sends mMessage to
 * the server, then posts WeprofileNeedRefreshEvent and finishes the host activity.
 */
package com.garmeren.module.wepro.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.ItemChangedRefresh;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.LocalDataHelper;
import com.garmeren.module.wepro.event.WeprofileNeedRefreshEvent;
import com.squareup.otto.Subscribe;

import java.util.List;

public class ItemAboutMeetFragment extends Fragment {

    private RecyclerView rcyList;
    /**
     * Row titles from LocalDataHelper.getData(3); bindData picks each icon by row position, so the
     * order of this list matters.
     */
    private List<String> mData;
    private long fid;
    private long cid;
    /**
     * Message loaded from the server; a row whose title appears anywhere in it starts checked.
     */
    private String cMessage;
    private TextView tvNumControl;
    /**
     * Count of switched-on rows, shown as "n out of 4 max"; the setChecked(true) in bindData runs
     * the listener too, so rows that start checked are counted.
     */
    private int num;
    /**
     * Selected titles joined with " ,", e.g. checking X then Y gives "X ,Y".
     */
    private String mMessage;

    public static Fragment newInstance(long fid, long cid) {
        ItemAboutMeetFragment fragment = new ItemAboutMeetFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("fid", fid);
        bundle.putLong("cid", cid);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_meet_item, null);
        // Registers whenChangedItem on the bus; the matching unregister is in onDestroy, so the
        // subscription lasts until the fragment is destroyed.
        EventBus.getBus().register(this);
        rcyList = view.findViewById(R.id.rcy_list);
        tvNumControl = view.findViewById(R.id.tv_title_control);
        // init reads the arguments and starts the fetch; the adapter is attached later from the
        // callback, so the list stays empty until then.
        init();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rcyList.setLayoutManager(layoutManager);
        return view;
    }

    private void init() {
        initInfo();
        initData();
    }


    private void initInfo() {
        mData = LocalDataHelper.getData(3);
    }

    private void initData() {
        Bundle bundle = getArguments();
        // Missing arguments fall back to 0.
        fid = bundle.getLong("fid", 0);
        cid = bundle.getLong("cid", 0);
        ChatProxy.getInstance().getChat(cid, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> list) {
                // cMessage is set only when ret is 1 and the message is non-empty; otherwise it
                // stays null and no row starts checked.
                if (ret == 1) {
                    if (chat != null) {
                        if (!TextUtils.isEmpty(chat.Message)) {
                            cMessage = chat.Message;
                        }
                    }
                }
                // The adapter is created whether or not the fetch succeeded, and only after
                // cMessage is assigned, so binding can read it.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        chooseAdapter adapter = new chooseAdapter();
                        rcyList.setAdapter(adapter);
                    }
                });
            }
        });
    }

    /**
     * Sends the current selection to the server each time an ItemChangedRefresh is posted on the
     * bus.
     */
    @Subscribe
    public void whenChangedItem(ItemChangedRefresh refresh) {
        // Strips the separator left behind when the first pick is removed: "X ,Y" with X unchecked
        // becomes " ,Y", trims to ",Y", and the substring drops the comma to give "Y".
        if (!TextUtils.isEmpty(mMessage)) {
            mMessage = mMessage.trim();
            if (mMessage.indexOf(",") == 0) {
                mMessage = mMessage.substring(1, mMessage.length());
            }
        } else {
            // With nothing selected, this prompt text is sent in place of a selection.
            mMessage = "Tell your matches what are the most practical times or ways to get together for a first meeting...";
        }
        List<NameValue> list = NameValue.list();
        list.add(new NameValue("message", mMessage.trim()));
        ChatProxy.getInstance().chatApi(fid, cid, list, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> list) {
                // Only a ret of 1 posts the refresh event and closes the activity; otherwise the
                // screen stays open.
                if (ret == 1) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getBus().post(new WeprofileNeedRefreshEvent());
                            getActivity().finish();
                        }
                    });
                }
            }
        });
    }


    /**
     * Binds one ChooseItemHolder per entry in mData.
     */
    private class chooseAdapter extends RecyclerView.Adapter<ChooseItemHolder> {

        @Override
        public ChooseItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.meet_choose_item, parent, false);

            return new ChooseItemHolder(view);
        }

        @Override
        public void onBindViewHolder(ChooseItemHolder holder, int position) {
            holder.bindData(mData.get(position), position);
        }


        @Override
        public int getItemCount() {
            return mData.size();
        }
    }

    private class ChooseItemHolder extends RecyclerView.ViewHolder {

        private final TextView tvTitle;
        private final ImageView ivIcon;
        private Switch switchChoose;

        ChooseItemHolder(View itemView) {
            super(itemView);

            switchChoose = itemView.findViewById(R.id.switch_choose);
            tvTitle = itemView.findViewById(R.id.tv_title);
            ivIcon = itemView.findViewById(R.id.iv_icon);

            // The listener reads this holder's switch and its currently bound title, and updates
            // the fragment-wide num and mMessage.
            switchChoose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {

                        // When four are already counted, the switch is set back off instead of
                        // adding the title.
                        if (num >= 4) {
                            switchChoose.setChecked(false);
                        } else {
                            num++;
                            mMessage = TextUtils.isEmpty(mMessage) ? tvTitle.getText().toString() : mMessage + " ," + tvTitle.getText().toString();
                            tvNumControl.setText(num + " out of 4 max");
                        }
                    } else {
                        if (num >= 0) {
                            num--;
                            // Removes " ,title" when present so the separator goes with it;
                            // otherwise it removes the bare title, as for the first entry, leaving
                            // a leading " ," that whenChangedItem strips.
                            mMessage = mMessage.contains(" ," + tvTitle.getText().toString()) ? mMessage.replace(" ," + tvTitle.getText().toString(), "") : mMessage.replace(tvTitle.getText().toString(), "");
                            tvNumControl.setText(num + " out of 4 max");
                        }
                    }
                }
            });
        }

        public void bindData(String item, int position) {
            tvTitle.setText(item);
            // Positions 0 to 8 each get a fixed icon; any later position keeps whatever icon the
            // view already had.
            if (position == 0) {
                ivIcon.setImageResource(R.mipmap.after_work);
            } else if (position == 1) {
                ivIcon.setImageResource(R.mipmap.breakfast);
            } else if (position == 2) {
                ivIcon.setImageResource(R.mipmap.coffee);
            } else if (position == 3) {
                ivIcon.setImageResource(R.mipmap.dinner);
            } else if (position == 4) {
                ivIcon.setImageResource(R.mipmap.lunch);
            } else if (position == 5) {
                ivIcon.setImageResource(R.mipmap.on_wark);
            } else if (position == 6) {
                ivIcon.setImageResource(R.mipmap.video_call);
            } else if (position == 7) {
                ivIcon.setImageResource(R.mipmap.voice_call);
            } else if (position == 8) {
                ivIcon.setImageResource(R.mipmap.weekends);
            }

            // Checks the row when its title occurs as a substring of the saved message; this fires
            // the listener, which adds the row to num and mMessage.
            if (!TextUtils.isEmpty(cMessage)) {

                if (cMessage.contains(item)) {
                    switchChoose.setChecked(true);
                }
            }

        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the register call in onCreateView.
        EventBus.getBus().unregister(this);
    }
}
