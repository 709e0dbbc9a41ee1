/*
 * Lets the user type a cash amount and returns it to the host activity. The title given to
 * newInstance is shown above the amount box. The done action checks the text with
 * Util.validateFloat. On success the amount goes back as a float extra named cash_amount with
 * RESULT_OK, and the activity finishes.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.utils.Util;

public class CashAdmireFragment extends Fragment {
    private Activity mActivity;
    private EditText amountBox;
    private TextView cashForView;
    private String title;
    private ActionBar actionBar;

    /**
     * The title is kept in the arguments bundle, so it is restored if the system re-creates the
     * fragment.
     */
    public static CashAdmireFragment newInstance(String title) {
        CashAdmireFragment fragment = new CashAdmireFragment();
        fragment.title = title;
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            // Reading the title back from the arguments restores it after re-creation, when the
            // field set in newInstance no longer exists.
            title = getArguments().getString("title");
        }
        mActivity = getActivity();
        ((DefaultActivity) mActivity).setActionBarTitle(getString(R.string.i_will_pay));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            // onAttach runs before onCreate, so mActivity is already set by then; onCreate assigns
            // it again from getActivity().
            this.mActivity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cash_admire, container, false);
        amountBox = (EditText) rootView.findViewById(R.id.amount_box);
        cashForView = (TextView) rootView.findViewById(R.id.cash_for_view);

        cashForView.setText(title);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // The home button only delegates to the activity's back handling, so no result is set.
        if (i == android.R.id.home) {
            mActivity.onBackPressed();
        } else if (i == R.id.action_done) {

            // Text that fails validation shows a toast and returns early, so the activity stays
            // open and the user can correct the amount.
            if (!Util.validateFloat(amountBox.getText().toString())) {
                Toast.makeText(getContext(), R.string.tip_please_enter_positive_amount, Toast.LENGTH_SHORT).show();
                return super.onOptionsItemSelected(item);
            }
            Intent dataIntent = new Intent();
            // Parses the same text that passed validation; for example, "12.5" is stored as 12.5f
            // in the cash_amount extra.
            dataIntent.putExtra("cash_amount", Float.parseFloat(amountBox.getText().toString()));
            mActivity.setResult(Activity.RESULT_OK, dataIntent);
            mActivity.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
