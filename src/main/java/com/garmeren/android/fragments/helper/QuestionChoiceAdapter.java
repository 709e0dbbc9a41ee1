/*
 * Binds SatChoiceItem answer choices to item_question_choices rows. Each row renders the choice's
 * HTML body in an AdvancedWebView, shows the selected state from isIsselected on the image, and
 * gets a letter label from its position.
 */
package com.garmeren.android.fragments.helper;

import android.content.Context;

import com.garmeren.android.R;
import com.garmeren.android.baseadapter.BaseRcvAdapter;
import com.garmeren.android.baseadapter.BaseViewHolder;
import com.garmeren.android.widget.AdvancedWebView;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.sat.SatChoiceItem;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

public class QuestionChoiceAdapter extends BaseRcvAdapter<SatChoiceItem> {

    private List<SatChoiceItem> list;
    private int index;

    public QuestionChoiceAdapter(Context context, List<SatChoiceItem> datas) {
        super(context, R.layout.item_question_choices, datas);
        this.list = datas;
    }

    @Override
    public void convert(BaseViewHolder holder, int position, SatChoiceItem satChoiceItem) {
        RoundedImageView imageView = (RoundedImageView) holder.getView(R.id.img_select);
        AdvancedWebView qnhtml = (AdvancedWebView)holder.getView(R.id.choice_web_view);
        // The web view settings are applied on every bind, before the body is loaded.
        qnhtml.setGeolocationEnabled(false);
        qnhtml.setMixedContentAllowed(true);
        qnhtml.setCookiesEnabled(true);
        qnhtml.setThirdPartyCookiesEnabled(true);
        qnhtml.loadHtml(satChoiceItem.body);

        imageView.setSelected(satChoiceItem.isIsselected());


        FontTextView textValue  = (FontTextView)holder.getView(R.id.tv_choice_value);
        // Positions 0 to 3 get "A." to "D."; for any later position, this method sets no label
        // text.
        if(position == 0){
            textValue.setText("A.");
        }else if(position==1){
            textValue.setText("B.");
        }else if(position==2){
            textValue.setText("C.");
        }else if(position==3){
            textValue.setText("D.");
            index= position;
        }

    }
}
