package com.garmeren.module.cupid.holder;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.ImageUtil;

/**
 * Shows a zodiac image whose background color comes from the item's gene string. Tapping the image
 * opens the item.
 */
public class ZodiacInfoViewHolder extends BaseInfoViewHolder<Chat> {
    public Chat zodiac;
    private ImageView imageView;
    private final boolean flag;

    public ZodiacInfoViewHolder(View view, Activity activity, boolean flag) {
        super(view, activity);
        this.flag = flag;
        ivLikeLeft = view.findViewById(R.id.iv_like_left);
        ivDislikeRight = view.findViewById(R.id.iv_dislike_right);
        imageView = view.findViewById(R.id.zodiac_image_view);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.goItem(activity, null, zodiac);
            }
        });
    }

    @Override
    public void bindData(Chat chat) {
        zodiac = chat;
        // The fourth character of "gene" is read as one hex digit. The gene must be at least 4
        // characters long and that character must be 0-9 or a-f, or this throws; a chat without
        // a gene keeps the background.
        if (chat.getExtraInfo("gene") != null) {
            String gene = "" + chat.getExtraInfo("gene").charAt(3);
            int backgroundColor = ImageUtil.getZodiacBgColor(chat.SubType, Integer.valueOf(gene, 16));
            imageView.setBackgroundColor(backgroundColor);
        }
        // A radius of 0 is passed on as the boolean flag to composeZodiac.
        Bitmap createZodiac = ImageUtil.composeZodiac(activity, zodiac.SubType, zodiac.Radius == 0, zodiac.getExtraInfo("gene"), zodiac.getExtraInfo("xgene"), true);
        imageView.setImageBitmap(createZodiac);
    }
}
