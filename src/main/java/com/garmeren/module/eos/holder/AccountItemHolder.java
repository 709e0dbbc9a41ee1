/*
 * Shows one account name per row. A tap anywhere on the row opens WalletActivity for the name last
 * passed to bindData.
 */
package com.garmeren.module.eos.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.module.zodiac.WalletActivity;

public class AccountItemHolder extends RecyclerView.ViewHolder {
    private final TextView tvAccountName;
    private String eosUserName;

    public AccountItemHolder(View itemView) {
        super(itemView);
        tvAccountName = itemView.findViewById(R.id.tv_account_name);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener reads the field when the row is tapped, so after a rebind the tap
                // uses the new name, and before any bindData it passes null.
                WalletActivity.go(itemView.getContext(),eosUserName);
            }
        });
    }

    public void bindData(String eosUserName){
        this.eosUserName = eosUserName;
        tvAccountName.setText(eosUserName);
    }
}
