/*
 * Binds each answer choice of a question to a row that shows the choice letter and that choice's
 * rationale as HTML in a web view. The letter's color marks whether the row is the correct choice.
 * Once the owner has set both the user's choice and the correct choice and refreshed the adapter,
 * the user's row is recolored as wrong if it differs from the correct one.
 */
package com.garmeren.module.sat;

import android.content.Context;

import com.garmeren.android.R;
import com.garmeren.android.baseadapter.BaseRcvAdapter;
import com.garmeren.android.baseadapter.BaseViewHolder;
import com.garmeren.android.widget.AdvancedWebView;

import java.util.List;

public class QuestionAnalysisAdapter extends BaseRcvAdapter<SatAnalysisBean> {

    public String userChoice;
    public String correctChoice;

    public void setUserChoice(String userChoice) {
        this.userChoice = userChoice;
    }

    public void setCorrectChoice(String correctChoice) {
        this.correctChoice = correctChoice;
    }

    public QuestionAnalysisAdapter(Context context, List<SatAnalysisBean> mDatas) {
        super(context, R.layout.item_analysis_choices, mDatas);
    }

    @Override
    public void convert(BaseViewHolder holder, int position, SatAnalysisBean item) {

        holder.setText(R.id.tv_choice_value, item.getChoice());

        if(item.isCorrect()){
            holder.setTextColorRes(R.id.tv_choice_value, R.color.view_question_answer_right_value);
        }else{
            holder.setTextColorRes(R.id.tv_choice_value, R.color.rlbg);
        }

        if(userChoice != null && correctChoice !=null){

            // Both comparisons ignore case, so a pick stored as "b" matches the row letter "B".
            // The wrong color replaces the color set above only on the user's own row, and only
            // when that pick is not the correct one.
            if(!userChoice.equalsIgnoreCase(correctChoice ) && userChoice.equalsIgnoreCase(item.choice)){
                holder.setTextColorRes(R.id.tv_choice_value, R.color.view_question_answer_wrong_value);
            }
        }

        AdvancedWebView aw = holder.getView(R.id.choice_analysis_web_view);
        aw.setGeolocationEnabled(false);
        aw.setMixedContentAllowed(true);
        aw.setCookiesEnabled(true);
        aw.setThirdPartyCookiesEnabled(true);
        aw.loadHtml(item.getAnalysis());

    }


}
