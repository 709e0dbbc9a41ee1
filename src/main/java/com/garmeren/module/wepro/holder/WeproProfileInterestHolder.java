/*
 * Shows a chat item's Message as a wrapping row of hashtag chips in a FlowLayout. On the signed-in
 * user's own item, it appends an add button that opens the edit screen. bindData rebuilds all
 * chips from scratch on every call.
 */
package com.garmeren.module.wepro.holder;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ChangeItemActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.view.FlowLayout;
import com.garmeren.android.widget.BaseViewHolder;

public class WeproProfileInterestHolder extends BaseViewHolder<Chat> {
    public WeproProfileInterestHolder(View view) {
        super(view);
        flowLayout=(FlowLayout) view.findViewById(R.id.flow_layout);

    }

    private FlowLayout flowLayout;
    private Chat mItem;
    @Override
    public void bindData(Chat item) {
        mItem=item;
        // Clearing first keeps chips from a previous binding out of a recycled holder.
        flowLayout.removeAllViews();

        if(!TextUtils.isEmpty(mItem.Message)){
            // Splitting "#golf#chess" gives "", "golf" and "chess". The empty piece is skipped,
            // and each other piece is shown with its "#" restored.
            String[] mList=mItem.Message.split("#");
            for(int j=0;j<mList.length;j++){
                if(!TextUtils.isEmpty(mList[j])){
                    View view = LayoutInflater.from(mActivity).inflate(R.layout.flowlayout_item, null);
                    TextView textView = ((TextView) view.findViewById(R.id.tv_item_title));
                    textView.setText("#"+mList[j]);
                    FlowLayout.LayoutParams params2 = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Margins are raw pixel values, 10 on the right and top of each chip.
                    params2.rightMargin = 10;
                    params2.topMargin = 10;

                    view.setLayoutParams(params2);
                    flowLayout.addView(view);
                }

            }
        }
        // The add button goes in last, after the chips, and only when the item's account ID equals
        // ACCOUNT_ID.
        if(mItem.getAccountId().intValue()==AppConfiguration.get().ACCOUNT_ID.longValue()){
            View view = LayoutInflater.from(mActivity).inflate(R.layout.flowlayout_add_layout, null);
            ImageView ivAdd =((ImageView) view.findViewById(R.id.iv_add_interest));
            ivAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item's PhotoID is passed as the edit screen's last argument.
                    ChangeItemActivity.newInstance(mActivity, mItem.getFollowingId(),  mItem.getId(),  mItem.PhotoID.intValue());

                }
            });
            FlowLayout.LayoutParams params2 = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            params2.rightMargin = 20;
            params2.topMargin = 18;
            view.setLayoutParams(params2);
            flowLayout.addView(view);
        }

    }

    public void setTileWidth(int width) {

    }
}
