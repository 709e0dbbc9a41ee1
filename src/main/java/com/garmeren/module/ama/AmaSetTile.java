/*
 * List row that shows the price of answering a question, with a button that posts a
 * GoSetPointEvent on the shared EventBus. bindData reads the two price fields of the bound Event.
 * Both fields are integer hundredths, each turned into a decimal string with its currency label.
 * If both are zero the button shows free-answer text; otherwise the parts are joined and combined
 * with a tip string through Util.getColorSpan.
 */
package com.garmeren.module.ama;

import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

public class AmaSetTile extends BaseViewHolder<Event> {

    private TextView setBtn;

    private Event profile;

    public AmaSetTile(View itemView) {
        super(itemView);

        setBtn = (TextView) itemView.findViewById(R.id.set_point_btn);
        setBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always asks for the cash type, whatever prices are bound.
                EventBus.getBus().post(new GoSetPointEvent(GoSetPointEvent.TYPE_CASH));
            }
        });
    }

    @Override
    public void bindData(Event event) {
        profile = event;
        // The free text is used only when both prices are exactly zero.
        if(profile.m_PointsAMA == 0 && profile.m_CashPointsAMA == 0) {
            setBtn.setText(itemView.getContext().getString(R.string.answer_question_for_free));
        } else {
            String tip = itemView.getContext().getString(R.string.answer_question_charge_money);
            String cnyString = "";
            String usdString = "";
            if(profile.m_PointsAMA > 0) {
                // Example: m_PointsAMA 250 gives 250f / 100 = 2.5, followed by the cny label.
                cnyString = new Float(profile.m_PointsAMA).floatValue() / 100 + itemView.getContext().getString(R.string.cny);
            }
            if(profile.m_CashPointsAMA > 0) {
                usdString = new Float(profile.m_CashPointsAMA).floatValue() / 100 + itemView.getContext().getString(R.string.usd);
            }
            String priceString = "";
            if(!TextUtils.isEmpty(cnyString)) {
                priceString = priceString + cnyString;
            }
            // The "or" string is added only when both parts exist, giving a cny part, "or", then a
            // usd part; if only one exists it stands alone.
            if(!TextUtils.isEmpty(usdString)) {
                if(!TextUtils.isEmpty(priceString)) {
                    priceString = priceString + itemView.getContext().getResources().getString(R.string.or);
                }
                priceString = priceString + usdString;
            }
            SpannableString string = Util.getColorSpan(itemView.getContext().getResources(), priceString, tip, R.color.icon_red);
            setBtn.setText(string);
        }

    }

    /**
     * The width is ignored; this tile does no sizing of its own.
     */
    @Override
    public void setTileWidth(int width) {

    }
}
