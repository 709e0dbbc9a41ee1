/*
 * Shows a read-only list of the messages bundled into one combined message. The combined content
 * arrives as a JSON array string through newInstance and is restored from the arguments in
 * onCreate. initData parses it with Gson into EosHotNewsBean items and turns each into a Chat row
 * for CombineChatHistoryListAdapter. initView must run first so the adapter exists before initData
 * hands it the rows. The fragment registers itself on the EventBus when its view is created and
 * calls the adapter's onDestroy before its own.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.model.Chat;
import com.garmeren.module.eos.adapter.CombineChatHistoryListAdapter;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CombineHistoryFragment extends Fragment{
    private View contentView;
    private CombineChatHistoryListAdapter listAdapter;
    private Activity mActivity;
    private String onChain;
    private String gk;
    private String messageId;
    private String message;
    /**
     * Rows built from message. initView and initData both create the list when it is null, and
     * initData clears it before refilling so a rerun does not duplicate rows.
     */
    private List<Chat> datas;

    public CombineHistoryFragment(){ }

    public static CombineHistoryFragment newInstance(String onChain, String gk, String messageId,String message) {
        CombineHistoryFragment contentFragment = new CombineHistoryFragment();
        contentFragment.onChain = onChain;
        contentFragment.gk = gk;
        contentFragment.messageId = messageId;
        contentFragment.message = message;
        Bundle args = new Bundle();
        args.putString("onChain", onChain);
        args.putString("gk", gk);
        args.putString("messageId", messageId);
        args.putString("message", message);
        contentFragment.setArguments(args);
        return contentFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        Bundle args = getArguments();
        if (args != null) {
            onChain = args.getString("onChain");
            gk = args.getString("gk");
            messageId = args.getString("messageId");
            message = args.getString("message");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof Activity){
            mActivity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_combine_section, container, false);
        EventBus.getBus().register(this);
        initView();
        initData();
        return contentView;
    }

    private void initData() {
        // Only text that starts with "[" and ends with "]" is parsed. Anything else leaves the
        // list empty, as does malformed JSON inside the brackets.
        if (!TextUtils.isEmpty(message) && message.startsWith("[") && message.endsWith("]")) {
            Gson gson = new Gson();
            Type type = new TypeToken<List<EosHotNewsBean>>() {
            }.getType();
            List<EosHotNewsBean> chatList;
            try {
                // For "[]", fromJson gives an empty list and so an empty view. A
                // JsonParseException returns before datas is touched, leaving earlier rows as they
                // were.
                chatList = gson.fromJson(message, type);
            } catch (JsonParseException e) {
                return;
            }
            if (datas == null) {
                datas = new ArrayList<>();
            }
            datas.clear();
            // Each bean becomes one Chat. Every row shares messageId as Title and gk as
            // tag_Action, carries the bean re-serialised to JSON as Message, and uses the bean's
            // account id for both AccountID and FromID. For example, a two-element array yields
            // two rows with the same Title.
            for (EosHotNewsBean eosHotNewsBean : chatList) {
                Chat chat = new Chat();
                chat.Title = messageId;
                chat.Message = gson.toJson(eosHotNewsBean);
                // ExtraInfo carries the source as "#onChain=" followed by the value, so null
                // becomes "#onChain=null".
                chat.ExtraInfo = "#onChain=" + onChain;
                chat.tag_Action = gk;
                chat.AccountID = eosHotNewsBean.getAccount_id();
                chat.FromID = eosHotNewsBean.getAccount_id();
                chat.CreateTime = eosHotNewsBean.getCreate_time();
                chat.Type = eosHotNewsBean.getType();
                datas.add(chat);
            }
            listAdapter.setData(datas);
        }
    }

    private void initView() {
        RecyclerView listView = contentView.findViewById(R.id.list_view);
        if (listAdapter == null) {
            listAdapter = new CombineChatHistoryListAdapter((FragmentActivity) mActivity);
        }
        listView.setLayoutManager(new LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false));
        listView.setAdapter(listAdapter);
        if (datas == null) {
            datas = new ArrayList<>();
        }
    }

    @Override
    public void onDestroy() {
        // listAdapter is null here only if onCreateView never ran for this instance.
        if (listAdapter != null) {
            listAdapter.onDestroy();
        }
        super.onDestroy();
    }

}
