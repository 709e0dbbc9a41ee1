/*
 * Lets the user pick up to three reasons from a local list, shown as switches in a RecyclerView,
 * and saves them as a comma-joined message on the chat cid. The list comes from LocalDataHelper,
 * and the chat's existing Message is fetched into cMessage. Each row's switch is checked at bind
 * time when cMessage contains its title. Toggling switches keeps num and mMessage in step. An
 * ItemChangedRefresh event on the bus triggers the save: it sends mMessage through chatApi and, on
 * success, posts WeprofileNeedRefreshEvent and finishes the activity.
 */
package com.garmeren.module.wepro.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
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

public class ItemAboutLookingFragment extends Fragment {

    private RecyclerView rcyList;
    private TextView tvNumControl;
    private Activity mActivity;
    private long fid;
    private long cid;
    /**
     * Selected titles joined by " ,", e.g. "A ,B"; built by the switches and sent by
     * whenChangedItem.
     */
    private String mMessage;
    /**
     * Number of switches currently on, checked against the limit of 3 by the switch listener.
     */
    private int num = 0;
    private List<String> mData;
    /**
     * Message loaded from the server, used only to pre-check rows whose title it contains.
     */
    private String cMessage;
    private String[] split;


    public static Fragment newInstance(long fid, long cid) {
        ItemAboutLookingFragment fragment = new ItemAboutLookingFragment();
        Bundle data = new Bundle();
        data.putLong("fid", fid);
        data.putLong("cid", cid);
        fragment.setArguments(data);
        return fragment;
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
        View view = inflater.inflate(R.layout.user_looking_item, null);
        mActivity = getActivity();
        // Registering here pairs with the unregister in onDestroy. While registered, an
        // ItemChangedRefresh event saves and closes.
        EventBus.getBus().register(this);
        rcyList = (RecyclerView) view.findViewById(R.id.rcy_list);
        tvNumControl = (TextView) view.findViewById(R.id.tv_num_control);
        init();
        LinearLayoutManager manager = new LinearLayoutManager(mActivity);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        rcyList.setLayoutManager(manager);
        return view;
    }

    private void init() {
        initInfo();
        initData();
        initListener();
    }

    private void initInfo() {
        mData = LocalDataHelper.getData(2);
    }

    private void initData() {
        Bundle data = getArguments();
        fid = data.getLong("fid", 0);
        cid = data.getLong("cid", 0);
        ChatProxy.getInstance().getChat(Long.valueOf(cid), new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> list) {
                // The adapter is set whether or not the fetch succeeded; on failure cMessage stays
                // unset, so no row starts checked.
                if (ret == 1 && !TextUtils.isEmpty(chat.Message)) {
                    cMessage = chat.Message;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        chooseAdapter adapter = new chooseAdapter();
                        rcyList.setAdapter(adapter);
                    }
                });
            }
        });
    }

    @Subscribe
    public void whenChangedItem(ItemChangedRefresh event) {
        // Normalises mMessage before sending: an empty one becomes a default prompt, and after
        // trimming, a leading comma is cut. Unchecking the first item of "A ,B" leaves " ,B",
        // which trims to ",B" and is sent as "B".
        if(TextUtils.isEmpty(mMessage)){
            mMessage = "Let others know why you're here";
        }else{
            mMessage = mMessage.trim();
            if(mMessage.indexOf(",") == 0){
                mMessage = mMessage.substring(1,mMessage.length());
            }
        }
        List<NameValue> values = NameValue.list();
        values.add(new NameValue("message", mMessage.trim()));
        ChatProxy.getInstance().chatApi(fid, cid, values, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> list) {
                if (ret == 1) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getBus().post(new WeprofileNeedRefreshEvent());
                            mActivity.finish();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
    }

    private void initListener() {

    }


    /**
     * Binds one row per entry in mData, so the row count always equals the local list size.
     */
    private class chooseAdapter extends RecyclerView.Adapter<ChooseItemHolder> {

        public chooseAdapter() {

        }

        @Override
        public ChooseItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.looking_choose_item, parent, false);
            return new ChooseItemHolder(view);
        }

        @Override
        public void onBindViewHolder(ChooseItemHolder holder, int position) {

            holder.bindData(mData.get(position));

        }

        @Override
        public int getItemCount() {
            return mData.size();
        }
    }

    private class ChooseItemHolder extends RecyclerView.ViewHolder {

        private Switch switchChoose;
        private final TextView tvTitle;

        ChooseItemHolder(View itemView) {
            super(itemView);
            switchChoose = (Switch) itemView.findViewById(R.id.switch_choose);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
            switchChoose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // Turning a switch on when num is already 3 flips it back off instead of
                        // adding its title.
                        if (num >= 3) {
                            switchChoose.setChecked(false);
                        } else {
                            num += 1;
                            // The first title is stored alone and each later one gets " ," before
                            // it: checking A then B gives "A ,B".
                            mMessage = TextUtils.isEmpty(mMessage) ? tvTitle.getText().toString() : new StringBuilder().append(mMessage).append(" ,").append(tvTitle.getText().toString()).toString();
                            tvNumControl.setText(num + " out of 3 max");
                        }

                    } else {
                        if (num >= 0) {
                            num -= 1;
                            // Unchecking removes " ,title" when present, else the bare title, and
                            // lowers num; the new count shows as, e.g., "2 out of 3 max".
                            mMessage = mMessage.contains(" ," + tvTitle.getText().toString()) ? mMessage.replace(" ," + tvTitle.getText().toString(), "") : mMessage.replace(tvTitle.getText().toString(), "");
                            tvNumControl.setText(num + " out of 3 max");
                        }
                    }
                }
            });
        }

        public void bindData(String title) {
            tvTitle.setText(title);
            // Pre-checks rows by substring match against cMessage. When setChecked changes the
            // switch's state, the listener above runs, so pre-checked rows also raise num and are
            // appended to mMessage.
            if (!TextUtils.isEmpty(cMessage) && cMessage.contains(title)) {
                switchChoose.setChecked(true);
            }
        }


    }
}
