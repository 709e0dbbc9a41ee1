/*
 * Screen for one donation amount: it shows the given title above a number box and offers a single
 * "next" menu action that hides the keyboard. The title is passed through newInstance and also
 * saved in the fragment arguments, and onCreate reads it back from there. Other code reads the
 * entered value through getAmount, which works only after the view exists because amountBox is set
 * in onCreateView.
 */
package com.garmeren.module.fund.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.utils.SystemUtil;

public class EditDonateAmountFragment extends Fragment {
    private String title;
    private ActionBar actionBar;
    private EditText amountBox;
    private TextView stripeAmountTag;


    /**
     * The title also goes into the arguments because the system recreates fragments through the
     * no-arg constructor, which leaves the field empty, while the arguments are kept.
     */
    public static EditDonateAmountFragment newInstance(String title) {
        EditDonateAmountFragment fragment = new EditDonateAmountFragment();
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
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_edit_donate_amount, container, false);
        amountBox = (EditText)root.findViewById(R.id.amount_box);
        stripeAmountTag = (TextView)root.findViewById(R.id.stripe_amount_tag);

        stripeAmountTag.setText(title);


        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items added by the host or other fragments, so only the next action
        // shows.
        menu.clear();
        inflater.inflate(R.menu.menu_action_next, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_next){
            SystemUtil.hideSoftKeyboard(amountBox);
        }
        // The base implementation returns false, so the selection keeps propagating and the host
        // can still act on "next" after the keyboard is hidden.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Parses the box as a whole number, so "25" gives 25 and empty text gives 0; Integer.parseInt
     * throws NumberFormatException on text it cannot parse.
     */
    public Integer getAmount() {
        if(!TextUtils.isEmpty(amountBox.getText().toString())){
            return Integer.parseInt(amountBox.getText().toString());
        }
        return 0;
    }
}
