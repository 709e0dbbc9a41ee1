/*
 * A form page that collects a fund's goal amount, an optional external URL and a category picked
 * from a list supplied by the server. Each field has a tip view that is visible only while the
 * field is empty. Picking a category fetches the postEventId event, reads its "kmenu" transfer
 * value as a menu event id, runs the ":" command on that id and offers the returned sub-events.
 * The chosen sub-event's name becomes the category text and its ID is stored as the view's tag. A
 * host reads the form through validateForm and setApiParams, which read the views directly, so
 * they only work after onCreateView.
 */
package com.garmeren.module.fund.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;

import java.util.List;

public class FundSecondFragment extends Fragment {

    private Activity mActivity;
    private EditText goalEditBox;
    private TextView categoryEditBox;
    private EditText urlEditBox;
    private View dollarTipView;
    private View categoryTipView;
    private View urlTipView;
    /**
     * Public and set by newInstance, then restored from the arguments in onCreate. The category
     * picker loads this event to find its menu.
     */
    public Long postEventId;

    public static FundSecondFragment newInstance(Long postEventId) {
        FundSecondFragment second = new FundSecondFragment();
        second.postEventId = postEventId;
        Bundle args = new Bundle();
        args.putSerializable("postEventId", postEventId);
        second.setArguments(args);
        return second;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            postEventId = (Long) args.getSerializable("postEventId");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            // Set again in onCreateView from getActivity(). It is cleared in onDetach.
            mActivity = (Activity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared here so the network callbacks below, which check mActivity for null, skip UI
        // work once the fragment is detached.
        mActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
        mActivity = getActivity();
        View v = inflater.inflate(R.layout.fragment_fund_second, container, false);
        goalEditBox = (EditText) v.findViewById(R.id.goal_edit_box);
        categoryEditBox = (TextView) v.findViewById(R.id.category_edit_box);
        urlEditBox = (EditText) v.findViewById(R.id.url_edit_box);
        dollarTipView = v.findViewById(R.id.dollar_tip);
        categoryTipView = v.findViewById(R.id.category_tip);
        urlTipView = v.findViewById(R.id.url_tip);
        goalEditBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (TextUtils.isEmpty(charSequence)) {
                    dollarTipView.setVisibility(View.VISIBLE);
                } else {
                    dollarTipView.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        categoryEditBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // This TextView changes only through the picker's setText, so its tip hides after
                // the first selection.
                if (TextUtils.isEmpty(charSequence)) {
                    categoryTipView.setVisibility(View.VISIBLE);
                } else {
                    categoryTipView.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        urlEditBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(TextUtils.isEmpty(charSequence)){
                    urlTipView.setVisibility(View.VISIBLE);
                }else{
                    urlTipView.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // Shared by the category text and its tip view, so tapping either one opens the picker. It
        // makes two network calls in a row, the event fetch and then the menu command.
        View.OnClickListener categoryClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventProxy.getInstance().getEvent(postEventId, new EventCallback() {
                    @Override
                    public void callback(Event event) {
                        if(ret == 1 && event != null){
                            String iMenu = event.getTransferInfo("kmenu");
                            // Continues only when Util.isLong accepts the "kmenu" value; otherwise
                            // the tap does nothing.
                            if(Util.isLong(iMenu)){
                                Long menuID = Long.parseLong(iMenu);
                                EventProxy.getInstance().command(menuID, ":", null, null, new CommandCallback() {
                                    @Override
                                    public void callback() {
                                        if(ret == 1 && events != null && events.size() > 0){
                                            final List<NameValue> options = NameValue.list();
                                            // The first option is a "Select Category" heading with
                                            // value -1. Each sub-event follows, valued by its
                                            // position in events.
                                            options.add(new NameValue("Select Category", -1));
                                            for (int i = 0; i < events.size(); i++){
                                                Event subEvent = events.get(i);
                                                options.add(new NameValue(subEvent.DeviceName, i));
                                            }
                                            if(mActivity != null){
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Checked again because the fragment can detach
                                                        // between posting this Runnable and its run.
                                                        if (mActivity == null) {
                                                            return;
                                                        }
                                                        OptionListDialog.show((FragmentActivity) mActivity, options, new OptionListDialog.OnOptionActionListener() {
                                                            @Override
                                                            public void onOptionSelected(int index) {
                                                                // A negative index adds nothing, so any earlier
                                                                // choice stays in place.
                                                                if(index >= 0){
                                                                    Event subEvent = events.get(index);
                                                                    categoryEditBox.setText(subEvent.DeviceName);
                                                                    // The tag holds the chosen sub-event's ID.
                                                                    // validateForm and setApiParams treat a non-null
                                                                    // tag, not the text, as proof that a category was
                                                                    // chosen.
                                                                    categoryEditBox.setTag(subEvent.ID);
                                                                }
                                                            }
                                                        });
                                                    }
                                                });
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
        };
        categoryEditBox.setOnClickListener(categoryClickListener);
        categoryTipView.setOnClickListener(categoryClickListener);
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so only this page's "next" item shows, with no items left over from the
        // host.
        menu.clear();
        inflater.inflate(R.menu.menu_action_next, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Adds points with the goal text as typed, and originalid from the category tag when one is
     * set. transferinfo is built from space-prefixed "#key=value" parts: a URL of "abc" and the
     * category "Art" give " #extUrl=abc #category=Art". It is added only when at least one part
     * exists.
     */
    public void setApiParams(List<NameValue> nvs) {
        nvs.add(new NameValue("points", goalEditBox.getText().toString()));
        String transferInfo = "";
        if(!TextUtils.isEmpty(urlEditBox.getText().toString())){
            transferInfo += " #extUrl=" + urlEditBox.getText().toString();
        }
        if(categoryEditBox.getTag() != null){
            nvs.add(new NameValue("originalid", categoryEditBox.getTag().toString()));
            transferInfo += " #category=" + categoryEditBox.getText().toString();
        }
        if(!TextUtils.isEmpty(transferInfo)){
            nvs.add(new NameValue("transferinfo", transferInfo));
        }
    }

    /**
     * Adds the goal as cashpoints instead of points, adds originalid the same way, and always adds
     * the fixed transferinfo value "#iCMD=:".
     */
    public void setApiParams(List<NameValue> nvs, Integer templateId) {
        nvs.add(new NameValue("cashpoints", goalEditBox.getText().toString()));
        String transferInfo = "";
        if(!TextUtils.isEmpty(urlEditBox.getText().toString())){
            transferInfo += " #extUrl=" + urlEditBox.getText().toString();
        }
        if(categoryEditBox.getTag() != null){
            nvs.add(new NameValue("originalid", categoryEditBox.getTag().toString()));
            transferInfo += " #category=" + categoryEditBox.getText().toString();
        }
        nvs.add(new NameValue("transferinfo", "#iCMD=:"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Only hides the keyboard for both edit boxes; the result comes from the superclass, so
        // the host handles the actual step forward.
        if (itemId == R.id.action_next) {
            SystemUtil.hideSoftKeyboard(goalEditBox);
            SystemUtil.hideSoftKeyboard(urlEditBox);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns an empty string when the form is valid. With both fields missing, the result is
     * "Please enter goal\nPlease select a category".
     */
    public String validateForm() {
        String errorMsg = "";
        if(TextUtils.isEmpty(goalEditBox.getText().toString())){
            errorMsg += "Please enter goal";
        }
        if(categoryEditBox.getTag() == null){
            if(!TextUtils.isEmpty(errorMsg)){
                errorMsg += "\n";
            }
            errorMsg += "Please select a category";
        }
        return errorMsg;
    }
}
