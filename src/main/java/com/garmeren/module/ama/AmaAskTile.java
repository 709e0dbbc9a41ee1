/*
 * View holder for the question box in the list. It shows the account's price as the input hint and
 * sends the typed question, or a reward edit request, to AmaActivity over the event bus. bindData
 * builds the hint from the profile's CNY and USD prices, and setPoint2 rewrites the reward line
 * after the user changes it.
 */
package com.garmeren.module.ama;

import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

public class AmaAskTile extends BaseViewHolder<Event> {
    private EditText questionContentBox;
    private TextView questionHelpTip;
    private Event profile;
    private View submitBtn;

    public AmaAskTile(View itemView) {
        super(itemView);
        questionContentBox = (EditText) itemView.findViewById(R.id.question_content_box);
        questionHelpTip = (TextView) itemView.findViewById(R.id.question_help_tip);
        submitBtn = itemView.findViewById(R.id.submit_btn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is ignored; otherwise the text is posted, the box cleared and the
                // keyboard hidden.
                if (!TextUtils.isEmpty(questionContentBox.getText().toString())) {
                    EventBus.getBus().post(new SubmitQuestionEvent(questionContentBox.getText().toString()));
                    questionContentBox.setText("");
                    SystemUtil.hideSoftKeyboard(questionContentBox);
                }
            }
        });
        questionHelpTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 1 asks to edit the question reward rather than the account prices.
                EventBus.getBus().post(new GoSetPointEvent(1));
            }
        });
    }

    @Override
    public void setTileWidth(int width) {

    }

    @Override
    public void bindData(Event data) {
        profile = data;
        // Prices are in cents, e.g. m_PointsAMA 500 gives "5.0" followed by the CNY label. When
        // both prices are set, they are joined by the "or" string.
        if (profile.m_PointsAMA > 0 || profile.m_CashPointsAMA > 0) {
            String cny = "";
            String usd = "";
            if (profile.m_PointsAMA > 0) {
                cny = (new Float(profile.m_PointsAMA) / 100f) + itemView.getContext().getString(R.string.cny);
            }
            if (profile.m_CashPointsAMA > 0) {
                usd = (new Float(profile.m_CashPointsAMA) / 100f) + itemView.getContext().getString(R.string.usd);
            }
            String tip = "";
            if (!TextUtils.isEmpty(cny)) {
                tip = tip + cny;
            }
            if (!TextUtils.isEmpty(usd)) {
                if (!TextUtils.isEmpty(tip)) {
                    tip = tip + itemView.getContext().getResources().getString(R.string.or);
                }
                tip = tip + usd;
            }

            SpannableString spannableString = Util.getColorSpan(itemView.getResources(), tip, itemView.getContext().getString(R.string.type_your_question_spend), R.color.icon_red);
            questionContentBox.setHint(spannableString);
        } else {
            questionContentBox.setHint(itemView.getContext().getString(R.string.type_your_question));
            questionHelpTip.setText(itemView.getContext().getString(R.string.free_public_question));
        }
        // Runs in both branches and shows the default reward of 100 with a diamond icon, the same
        // as AmaActivity's starting cashPoints.
        Util.setRichTextIcon(questionHelpTip, itemView.getContext().getString(R.string.public_question_get_money), "100", R.mipmap.diamond);
    }

    /**
     * Same line as in bindData, but with the reward chosen on the set-point screen.
     */
    public void setPoint2(int point) {
        Util.setRichTextIcon(questionHelpTip, itemView.getContext().getString(R.string.public_question_get_money), point + "", R.mipmap.diamond);
    }
}
