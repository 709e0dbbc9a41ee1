/*
 * Lets the user collect hashtag-style interest tags as chips in a flow layout. The finish menu
 * action loads the current account's profile event and posts six fixed profile sections to it as
 * chat items, filling some of them from profile JSON passed in as "extra". Every reply updates
 * shared fields. After the sixth reply of that first batch, either a retry dialog offers to resend
 * the failed sections or enterHome posts the joined tags and announces going home on the event
 * bus. Retries resend only failed parameter lists, tracked in errorstate and errorPosition, until
 * a batch has no failures. mEvent must be set by the profile reply before any post runs.
 */
package com.garmeren.module.wepro.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.GoHomeEvent;
import com.garmeren.android.events.LinkedInDataBean;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.view.FlowLayout;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WeproStepFragment extends Fragment {

    /**
     * Set in onAttach and again in onCreate. Used for inflating views, building dialogs and moving
     * network callbacks onto the UI thread.
     */
    private Activity mActivity;
    private Event mEvent;
    /**
     * Tags in the order they were added, each stored with a leading "#". enterHome joins them into
     * the Interest message.
     */
    private List<String> data;
    /**
     * Built from data in enterHome. It is a field, so it keeps its value between calls.
     */
    private String message;
    private EditText edtInterestMessage;
    /**
     * extra is the raw JSON argument. initData fills the other three, and they stay null when
     * extra is empty or a key fails to parse.
     */
    private String extra,industry,positions,publicProfileUrl;

    /**
     * Stores an empty bundle, so getArguments is non-null, getString("extra") returns null and
     * initData skips parsing.
     */
    public static WeproStepFragment newInstance() {
        WeproStepFragment personPublishFragment = new WeproStepFragment();
        Bundle bundle = new Bundle();
        personPublishFragment.setArguments(bundle);
        return personPublishFragment;
    }

    /**
     * extra is expected to be a JSON object with industry, positions and publicProfileUrl keys.
     */
    public static WeproStepFragment newInstance(String extra) {
        WeproStepFragment personPublishFragment = new WeproStepFragment();
        Bundle bundle = new Bundle();
        bundle.putString("extra",extra);
        personPublishFragment.setArguments(bundle);
        return personPublishFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is kept only when it is an Activity.
        if (context instanceof Activity) {
            this.mActivity = (Activity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        EventBus.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.user_interests_fill, container, false);
        // Without this, onCreateOptionsMenu is not called and the finish action never shows.
        setHasOptionsMenu(true);
        FlowLayout flowLayout = (FlowLayout) root.findViewById(R.id.flow_layout);
        edtInterestMessage = (EditText) root.findViewById(R.id.edt_interest_message);
        final TextView tvAddContent = (TextView) root.findViewById(R.id.tv_add_content);
        // extra has to be read before initData, which parses it. data is recreated on every view
        // creation, so tags from an earlier view are dropped.
        extra = getArguments().getString("extra");
        initData();
        data = new ArrayList<>();
        edtInterestMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The add button shows only for non-blank text, so typing "   " keeps it hidden.
                if(edtInterestMessage.getText().toString().trim().length() > 0){
                    tvAddContent.setVisibility(View.VISIBLE);
                }else {
                    tvAddContent.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        tvAddContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inflated with no parent, so layout params are set by hand below before the chip
                // is added.
                final View view = LayoutInflater.from(mActivity).inflate(R.layout.flowlayout_item,null);
                final TextView tvItemTitle = (TextView) view.findViewById(R.id.tv_item_title);
                String title = edtInterestMessage.getText().toString().trim();
                tvItemTitle.setText(title);
                // A long press removes the chip and its "#" entry. List.remove(Object) drops only
                // the first match, so each of two identical tags removes one entry.
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        flowLayout.removeView(view);
                        if(data.contains("#"+tvItemTitle.getText().toString())){
                            data.remove("#"+tvItemTitle.getText().toString());
                        }
                        return true;
                    }
                });
                FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
                params.rightMargin = 10;
                params.topMargin = 10;
                view.setLayoutParams(params);
                flowLayout.addView(view);
                // The chip is added either way, but an empty title never reaches data.
                if(!TextUtils.isEmpty(title)){
                    data.add("#"+title);
                }
                // Clearing fires onTextChanged, which hides the button too; the explicit GONE
                // keeps it hidden regardless.
                edtInterestMessage.getText().clear();
                tvAddContent.setVisibility(View.GONE);
            }
        });
        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_finish, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_finish){
            // Each finish tap fetches the account's profile event, which every following post
            // targets through mEvent.
            UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                @Override
                public void callback(Event event) {
                    // Sections are built and posted only when ret is 1. Otherwise the tap ends
                    // with no feedback.
                    if(ret ==1){
                        mEvent = event;
                        // Each section list holds a title, a default message, an extrainfo style
                        // tag, its own photoid (3 to 8 here) and type 82.
                        params0 = NameValue.list();
                        params0.add(new NameValue("title","What I'm Looking For"));
                        params0.add(new NameValue("message","Let others know why you're here"));
                        params0.add(new NameValue("extrainfo","#style=1"));
                        params0.add(new NameValue("photoid",3));
                        params0.add(new NameValue("type",82));

                        params1 = NameValue.list();
                        params1.add(new NameValue("title","Favorite Ways To Meet"));
                        params1.add(new NameValue("message","Tell your matches what are the most practical times or ways to get together for a first meeting..."));
                        params1.add(new NameValue("extrainfo","#style=2"));
                        params1.add(new NameValue("photoid",4));
                        params1.add(new NameValue("type",82));

                        params2 = NameValue.list();
                        params2.add(new NameValue("title","My Industry"));
                        // Falls back to "Computer Software" when industry is missing from extra or
                        // failed to parse.
                        if(TextUtils.isEmpty(industry)){
                            params2.add(new NameValue("message","Computer Software"));
                        }else {
                            params2.add(new NameValue("message",industry));
                        }
                        params2.add(new NameValue("extrainfo","#style=1"));
                        params2.add(new NameValue("photoid",5));
                        params2.add(new NameValue("type",82));

                        params3 = NameValue.list();
                        params3.add(new NameValue("title","Occupation History"));
                        if(TextUtils.isEmpty(positions)){
                            params3.add(new NameValue("message","Add your work history"));
                        }else {
                            Gson gson = new Gson();
                            // positions is parsed as LinkedInDataBean JSON, and only its first
                            // value is used. For example, title "Engineer" with company name "Foo"
                            // gives "Engineer at Foo".
                            LinkedInDataBean bean = gson.fromJson(positions,LinkedInDataBean.class);
                            String companyName = bean.getValues().get(0).getCompany().getName();
                            String title = bean.getValues().get(0).getTitle();
                            params3.add(new NameValue("message",title+" at "+companyName));
                        }
                        params3.add(new NameValue("extrainfo","#style=1"));
                        params3.add(new NameValue("photoid",6));
                        params3.add(new NameValue("type",82));

                        params4 = NameValue.list();
                        params4.add(new NameValue("title","Education"));
                        params4.add(new NameValue("message","Add your education"));
                        params4.add(new NameValue("extrainfo","#style=1"));
                        params4.add(new NameValue("photoid",7));
                        params4.add(new NameValue("type",82));

                        params5 = NameValue.list();
                        params5.add(new NameValue("title","Links"));
                        params5.add(new NameValue("message","enter your Links"));
                        params5.add(new NameValue("extrainfo","#style=3"));
                        params5.add(new NameValue("photoid",8));
                        params5.add(new NameValue("type",82));
                        // State, counter and success flag are reset before the six posts, so a
                        // later tap starts fresh. The posts run side by side, and their replies
                        // can arrive in any order.
                        state = new ArrayList<>();
                        mNum = 0;
                        mState = true;
                        // index matters only for spotting the Links section, index 5. isDefault
                        // true marks these as the first batch.
                        postChatItemApi(params0,0,true,0);
                        postChatItemApi(params1,1,true,0);
                        postChatItemApi(params2,2,true,0);
                        postChatItemApi(params3,3,true,0);
                        postChatItemApi(params4,4,true,0);
                        postChatItemApi(params5,5,true,0);
                    }
                }
            });

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each get throws JSONException for a missing key, which stops the remaining reads. For
     * example, with "positions" missing, industry is set but positions and publicProfileUrl keep
     * their earlier values.
     */
    private void initData() {
        if(!TextUtils.isEmpty(extra)){
            try {
                JSONObject jsonObject = new JSONObject(extra);
                industry = jsonObject.get("industry").toString();
                positions = jsonObject.get("positions").toString();
                publicProfileUrl = jsonObject.get("publicProfileUrl").toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns false once any reply in the current batch fails, and is reset before each batch.
     */
    private boolean mState = true;
    /**
     * Counts replies from both first and retry batches. Only the first batch compares it, against
     * 6.
     */
    private int mNum = 0;
    private List<NameValue> params0,params1,params2,params3,params4,params5;
    /**
     * Parameter lists from the first batch whose post failed, handed to the first retry dialog.
     */
    private List<List<NameValue>> state;
    /**
     * isDefault marks the first batch. errorTotal is the size of the retry batch and is 0 for the
     * first batch.
     */
    private void postChatItemApi(final List<NameValue> params, final int index, final boolean isDefault, final int errorTotal){
        ChatProxy.getInstance().chatApi(mEvent.getId(), null, params, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> list) {
                mNum ++;
                // A failed reply records its list in state for the first batch, or in errorstate
                // for a retry.
                if(ret != 1){
                    mState = false;
                    if(isDefault){//初始默认的数据异常
                        state.add(params);
                    }else {//错误数据重新发送异常
                        errorstate.add(params);
                    }
                }else {
                    // When Links succeeds and a profile URL is known, the URL is attached to that
                    // chat as a comment, and the reply is ignored. In a retry, index is the
                    // position in the retry list, so 5 is reached only when all six sections
                    // failed.
                    if(index == 5 && !TextUtils.isEmpty(publicProfileUrl)){
                        List<NameValue> p = NameValue.list();
                        p.add(new NameValue("photoid",12));
                        p.add(new NameValue("message",publicProfileUrl));
                        CommentProxy.getInstance().sendComment(chat.getFollowingId(), chat.getId(), 6, 57, p, new CommentCallback() {
                            @Override
                            public void callback(Comment comment) {
                            }
                        });
                    }
                }
                // The sixth reply of the first batch decides the outcome, whatever order the
                // replies came in.
                if(mNum ==6 && isDefault){//初始默认的数据发送完毕！
                    if(!mState){//默认的数据有发送异常
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Skips the dialog when the activity is already finishing.
                                if (mActivity.isFinishing()) return;
                                tryAgainDialog(state);
                            }
                        });

                    }else {//默认的数据都发送成功
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                enterHome();
                            }
                        });
                    }
                }else if(!isDefault){//重新发送的数据
                    // A retry batch is taken as done at the reply that brings the count of
                    // replies to errorTotal, the size of the list being resent. Any other reply
                    // only moves errorPosition forward.
                    if(errorstate.size()>0 && !mState && errorPosition + 1 == errorTotal){
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mActivity.isFinishing()) return;
                                tryAgainDialog(errorstate);
                            }
                        });
                    }else if(mState && errorPosition + 1 == errorTotal){//重新发送的数据都发送成功
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                enterHome();
                            }
                        });
                    }else {
                        // Only replies that don't end the batch advance the position. For example,
                        // with errorTotal 3, the first two replies move it to 2, and the third
                        // sees 2 + 1 == 3.
                        errorPosition++;
                    }
                }
            }
        });
    }

    /**
     * Joins the tags with no separator, so ["#a", "#b"] gives "#a#b". With no tags, message keeps
     * its earlier value, which is null on the first call.
     */
    private void enterHome(){
        List<NameValue> params6 = NameValue.list();
        params6.add(new NameValue("title", "Interest"));
        for(int i=0; i < data.size(); i++){
            message = TextUtils.isEmpty(message) ? data.get(i) : message + data.get(i);
        }
        params6.add(new NameValue("message", message));
        params6.add(new NameValue("extrainfo", "#style=4"));
        params6.add(new NameValue("photoid", 1));
        params6.add(new NameValue("type", 82));
        // On success it posts GoHomeEvent from the UI thread. On failure it only shows a toast,
        // and the profile sections are not resent.
        ChatProxy.getInstance().chatApi(mEvent.getId(), null, params6, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> list) {
                if (ret == 1) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getBus().post(new GoHomeEvent());
                        }
                    });
                } else {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mActivity,"error,please try again...",Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    private int errorPosition;
    private List<List<NameValue>> errorstate;
    /**
     * The state parameter hides the field of the same name and is the list of failed sections to
     * resend. The dialog's only button is OK, and touches outside it don't close it.
     */
    private void tryAgainDialog(final List<List<NameValue>> state){
        AlertDialog dialog = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                .setTitle(R.string.tips)
                .setMessage("Something commit failed , Please try again...")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // errorstate is replaced before resending, because the retry callbacks add
                        // to it. When errorstate itself is being retried, the loop still walks the
                        // old list object.
                        errorstate = new ArrayList<>();
                        mState = true;
                        errorPosition = 0;
                        for (int i =0 ;i<state.size();i++){
                            // Each list is resent with its position in the retry list and the
                            // batch size, which the callback uses to detect when the batch is
                            // done.
                            postChatItemApi(state.get(i),i,false,state.size());
                        }
                        dialog.dismiss();
                    }
                }).create();
        // An outside touch can't close the dialog, so the failure prompt stays until it is
        // answered.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Only forwards to the superclass; the fragment starts no activities for a result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only forwards to the superclass.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
