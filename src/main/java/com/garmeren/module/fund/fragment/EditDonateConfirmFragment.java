/*
 * Read-only summary of a donation before it is sent. bindData stores the amount, cardholder and
 * card details in fields, and onCreateView writes each one into its label after that label's hint
 * text. Because the values are read only in onCreateView, bindData has to run before the view is
 * created, and calling it later does not refresh the labels. Only the title goes into the
 * arguments. The confirm button posts a ConfirmStripeEvent on the app event bus and clears the
 * options menu so that no other action is offered.
 */
package com.garmeren.module.fund.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.module.fund.event.ConfirmStripeEvent;

public class EditDonateConfirmFragment extends Fragment {
    private String title;
    private ActionBar actionBar;
    private String name;
    private String description;
    private Integer amount;
    private String creditNo;
    private Integer expMonth;
    private Integer expYear;
    private String cvc;
    private String country;
    private String zip;
    private TextView amountView;
    private TextView nameView;
    private TextView creditNoView;
    private TextView expDateView;
    private TextView cvcView;
    private TextView countryView;
    private TextView zipView;
    private TextView descriptionView;
    private TextView stripeConfirmTag;

    private View confirmBtn;

    public static EditDonateConfirmFragment newInstance(String title) {
        EditDonateConfirmFragment fragment = new EditDonateConfirmFragment();
        fragment.title = title;
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores the values only; nothing is drawn until onCreateView reads them.
     */
    public void bindData(Integer amount, String name, String description, String creditNo, Integer expMonth, Integer expYear, String cvc, String country, String zip){
        this.name = name;
        this.description = description;
        this.amount = amount;
        this.creditNo = creditNo;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc;
        this.country = country;
        this.zip = zip;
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
        View root = inflater.inflate(R.layout.fragment_edit_donate_confirm, container, false);
        amountView = (TextView)root.findViewById(R.id.amount_info_view);
        nameView = (TextView)root.findViewById(R.id.name_info_view);
        creditNoView = (TextView)root.findViewById(R.id.credit_info_view);
        expDateView = (TextView)root.findViewById(R.id.exp_info_view);
        cvcView = (TextView)root.findViewById(R.id.cvc_info_view);
        countryView = (TextView)root.findViewById(R.id.country_info_view);
        zipView = (TextView)root.findViewById(R.id.zip_info_view);
        descriptionView = (TextView)root.findViewById(R.id.description_info_view);
        stripeConfirmTag = (TextView) root.findViewById(R.id.stripe_confirm_tag);

        stripeConfirmTag.setText(title);

        confirmBtn = root.findViewById(R.id.confirm_btn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The event has no payload, so whoever handles it must get the donation details
                // elsewhere.
                EventBus.getBus().post(new ConfirmStripeEvent());
            }
        });

        // Each label becomes "hint value"; e.g. with hint H and amount 25 it reads "H 25". Amount
        // and expiry are written without a check, and Java concatenation prints a null as the word
        // null.
        amountView.setText(amountView.getHint() + " " + amount);
        // Empty or null text fields are skipped, so the label keeps showing only its hint.
        if(!TextUtils.isEmpty(name)){
            nameView.setText(nameView.getHint() + " " + name);
        }
        if(!TextUtils.isEmpty(creditNo)){
            creditNoView.setText(creditNoView.getHint() + " " + creditNo);
        }
        // Month and year are joined with a slash, so month 7 and year 30 give "H 7 / 30".
        expDateView.setText(expDateView.getHint() + " " + expMonth + " / " + expYear);
        if(!TextUtils.isEmpty(cvc)){
            cvcView.setText(cvcView.getHint() + " "+ cvc);
        }
        if(!TextUtils.isEmpty(description)){
            descriptionView.setText(descriptionView.getHint() + " " + description);
        }
        if(!TextUtils.isEmpty(country)){
            countryView.setText(countryView.getHint() + " " + country);
        }
        if(!TextUtils.isEmpty(zip)){
            zipView.setText(zipView.getHint() + " " + zip);
        }

        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared without inflating anything, so this step has no menu actions and the
        // confirm button is the only way forward.
        menu.clear();
    }
}
