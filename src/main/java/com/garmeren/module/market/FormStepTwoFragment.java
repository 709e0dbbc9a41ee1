/*
 * Reads a price for the second form step and posts it on the EventBus as a FormStepTwoEvent
 * holding a whole number of cents in string form. onViewCreated focuses the price box and opens
 * the soft keyboard. onOptionsItemSelected rejects empty text, the exact text "0" and text that
 * Float.parseFloat cannot read, showing a Snackbar for each case.
 */
package com.garmeren.module.market;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.FormStepTwoEvent;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class FormStepTwoFragment extends Fragment {

    private EditText priceEditBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_form_step_two, container, false);
        setHasOptionsMenu(true);
        priceEditBox = (EditText) view.findViewById(R.id.price_edit_box);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Making the box focusable in touch mode before requestFocus lets showSoftInput target it
        // as the view is created.
        priceEditBox.setFocusable(true);
        priceEditBox.setFocusableInTouchMode(true);
        priceEditBox.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) priceEditBox.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(priceEditBox, 0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_next, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This check runs for any selected menu item, since the item id is not tested.
        if (!TextUtils.isEmpty(priceEditBox.getText().toString().trim())) {
            // Only the exact text "0" is refused here; input such as "0.00" passes and posts 0
            // cents.
            if (priceEditBox.getText().toString().trim().equals("0")) {
                Snackbar.make(priceEditBox, R.string.price_error_one, Snackbar.LENGTH_SHORT).show();
            } else {
                float price;
                try {
                    price = Float.parseFloat(priceEditBox.getText().toString().trim());
                } catch (NumberFormatException e) {
                    Snackbar.make(priceEditBox, R.string.price_error_two, Snackbar.LENGTH_SHORT).show();
                    // A text that cannot be parsed shows the error and returns early without
                    // posting.
                    return super.onOptionsItemSelected(item);
                }
                // Locale.US fixes the decimal separator as a dot so parseFloat can read the
                // formatted text back. The ".00" pattern keeps two decimals and needs no integer
                // digit, so 0.5 formats as ".50", which parses back to 0.5 and gives 50 cents.
                DecimalFormat df = new DecimalFormat(".00", new DecimalFormatSymbols(Locale.US));
                // Rounding to two places comes first; for example "19.999" formats as "20.00", so
                // 2000 cents are posted.
                float decFloat = Float.parseFloat(df.format(price));
                // Rounds to the nearest cent, so float error in the product does not lose one cent.
                int priceInCents = Math.round(decFloat * 100);
                EventBus.getBus().post(new FormStepTwoEvent(String.valueOf(priceInCents)));
            }
        } else {
            Snackbar.make(priceEditBox, R.string.price_error_two, Snackbar.LENGTH_SHORT).show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * No arguments are stored; the empty Bundle only makes getArguments non-null.
     */
    public static FormStepTwoFragment newInstance() {
        FormStepTwoFragment fragment = new FormStepTwoFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }
}
