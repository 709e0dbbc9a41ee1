/*
 * Lets the user write a short bio, prefilled from the "summary" field of a JSON string passed in
 * the fragment arguments, and saves it as a chat on the current account's profile. Choosing the
 * next menu action loads the profile, then lists its chats. If a chat with PhotoID 2 and Type 82
 * exists, only its message is updated; otherwise a new chat with those values and style 5 is
 * created. An empty text box sends a fixed placeholder message. On success a LoginSwitchEvent is
 * posted on the event bus; on failure a toast is shown.
 */
package com.garmeren.module.wepro.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.LoginSwitchEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.ChatListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WeproBioStepFragment extends Fragment {

    private View contentView;
    private Activity mActivity;
    private EditText edtBioMessage;
    private String summary;
    private String extra;
    private List<NameValue> params;

    /**
     * The string is stored under "extra", and initData later parses it as a JSON object with a
     * "summary" field. Text that is not JSON fails to parse, and the box then stays at its layout
     * default.
     */
    public static WeproBioStepFragment newInstance(String summary) {
        WeproBioStepFragment weproBioStepFragment = new WeproBioStepFragment();
        Bundle bundle = new Bundle();
        bundle.putString("extra", summary);
        weproBioStepFragment.setArguments(bundle);
        return weproBioStepFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity)
            this.mActivity = (Activity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mActivity is also set in onAttach. Here it is refreshed from getActivity, and the chat
        // callbacks rely on it to reach the UI thread.
        this.mActivity = getActivity();
        EventBus.getBus().register(this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_bio_fill, container, false);
        // Without this, onCreateOptionsMenu is never called and the next action never appears.
        setHasOptionsMenu(true);
        edtBioMessage = (EditText) contentView.findViewById(R.id.edt_bio_message);
        // Must come after edtBioMessage is found, because initData writes the summary into it.
        initData();
        return contentView;
    }

    /**
     * 初始化数据
     * 如果bundle数据有传值，则解析字符串
     */
    private void initData() {
        extra = getArguments().getString("extra");
        if (!TextUtils.isEmpty(extra)) {
            try {
                JSONObject jsonObject = new JSONObject(extra);
                // get throws JSONException when "summary" is absent, and summary then stays null.
                // For example, {"summary":"Hi"} puts "Hi" in the box.
                summary = jsonObject.get("summary").toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty(summary)) {
            edtBioMessage.setText(summary);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_next, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_next) {
            // The save chain only starts when ret is 1; a failed profile load does nothing
            // visible.
            UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                @Override
                public void callback(Event profile) {
                    if (ret == 1) {
                        CreateBioChat(profile);
                    }
                }
            });
        }
        // Returns the base result even after handling the next action.
        return super.onOptionsItemSelected(item);
    }

    private void CreateBioChat(Event profile) {
        ChatProxy.getInstance().getList(profile.getId(), null, null, true, new ChatListCallback() {
            @Override
            public void callback(List<Chat> chats) {
                if (ret == 1) {
                    Long chatId = null;
                    boolean flag = false;
                    // Every chat is scanned, so if several match PhotoID 2 and Type 82, the id of
                    // the last one wins.
                    for (int i = 0; i < chats.size(); i++) {
                        Chat chat = chats.get(i);
                        if (chat.PhotoID == 2 && chat.Type == 82) {
                            chatId = chat.getId();
                            flag = true;
                        }
                    }
                    // flag marks that a match was found, so an existing bio is updated instead of
                    // a second one being created.
                    if (flag) {
                        changeBioChat(profile, chatId);

                    } else {
                        createBioChat(profile);
                    }
                }

            }
        });
    }

    /**
     * 修改bio
     */
    private void changeBioChat(Event profile, Long chatId) {
        params = NameValue.list();
        // An empty box still sends a message, the placeholder text, so the saved bio is never
        // blank.
        if (TextUtils.isEmpty(edtBioMessage.getText().toString())) {
            params.add(new NameValue("message", "Add a short,friendly bio"));
        } else {
            params.add(new NameValue("message", edtBioMessage.getText().toString()));
        }
        // Passing the found chatId targets that chat, and only the message is sent. createBioChat
        // passes null instead and sends every field.
        ChatProxy.getInstance().chatApi(profile.getId(), chatId, params, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                // Switches to the UI thread before posting on the bus or showing the toast.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1) {
                            EventBus.getBus().post(new LoginSwitchEvent(48));
                        } else {
                            Toast.makeText(mActivity, "Error,Please try again...", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * 创建bio
     */
    private void createBioChat(Event profile) {
        params = NameValue.list();
        params.add(new NameValue("title", "bio"));
        if (TextUtils.isEmpty(edtBioMessage.getText().toString())) {
            params.add(new NameValue("message", "Add a short,friendly bio"));
        } else {
            params.add(new NameValue("message", edtBioMessage.getText().toString()));
        }
        // style=5 makes WeproProfileFragment pick the bio layout for this chat in getItemViewType.
        params.add(new NameValue("extrainfo", "#style=5"));
        // photoid 2 and type 82 are exactly what CreateBioChat searches for, so the next save
        // updates this chat rather than adding another.
        params.add(new NameValue("photoid", 2));
        params.add(new NameValue("type", 82));
        ChatProxy.getInstance().chatApi(profile.getId(), null, params, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1) {
                            EventBus.getBus().post(new LoginSwitchEvent(48));
                        } else {
                            Toast.makeText(mActivity, "Error,Please try again...", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

    }
}
