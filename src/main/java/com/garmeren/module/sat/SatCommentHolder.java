/*
 * Binds one Comment as a row of a past answer. Message is shown as the date, PhotoID picks the
 * section label, and ReferenceID picks correct or incorrect.
 */
package com.garmeren.module.sat;

import android.view.View;

import com.garmeren.android.R;
import com.garmeren.android.model.Comment;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;

public class SatCommentHolder extends BaseViewHolder<Comment> {
    private FontTextView tvDate;
    private FontTextView tvSection;
    private FontTextView tvCorrectOrIncorrect;

    private static final String SECTION_WRITING_AND_LANGUAGE = "Writing and Language";
    private static final String SECTION_READING = "Reading";
    private static final String SECTION_MATH = "Math";
    private static final String Math_with_Calculator = "Math with Calculator";
    private static final String Math_without_Calculator = "Math without Calculator";

    public SatCommentHolder(View itemView) {
        super(itemView);
        tvDate = (FontTextView) itemView.findViewById(R.id.tv_date);
        tvSection = (FontTextView) itemView.findViewById(R.id.tv_question_section);
        tvCorrectOrIncorrect = (FontTextView) itemView.findViewById(R.id.tv_answer_or);
    }

    @Override
    public void setTileWidth(int width) {
    }

    @Override
    public void bindData(Comment data) {
        String section = "";
        // PhotoID 0 to 3 maps to Writing and Language, Reading, Math with Calculator, and Math
        // without Calculator. Any other value leaves the section blank. For example, 2 shows Math
        // with Calculator.
        if (data.PhotoID == 0) {
            section = SECTION_WRITING_AND_LANGUAGE;
        } else if (data.PhotoID == 1) {
            section = SECTION_READING;
        } else if (data.PhotoID == 2) {
            section = Math_with_Calculator;
        } else if (data.PhotoID == 3) {
            section = Math_without_Calculator;
        }
        String answer = "";
        // ReferenceID 0 shows incorrect and 1 shows correct. Any other value shows nothing.
        if (data.ReferenceID == 0) {
            answer = "incorrect";
        } else if (data.ReferenceID == 1) {
            answer = "correct";
        }
        tvDate.setText(data.Message);
        tvSection.setText(section);
        tvCorrectOrIncorrect.setText(answer);
    }
}
