/*
 * Binds one item to a list cell showing its image, title and points, and opens the item shop for
 * that item's ID when the cell is tapped. The price icon is replaced only when the inherited
 * channel has a priceIcon entry, and it is read as a PNG from the app's assets.
 */
package com.garmeren.module.elridex;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerImmerseActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

public class CobeShopHolder extends BaseViewHolder<Chat> {

    private View rootView;
    private RoundedImageView themView, diamondVIew;
    private FontTextView titleView, diamondNumView;
    /**
     * Kept from the last bind so the click handler opens the item currently shown.
     */
    private Chat chat;

    public CobeShopHolder(View itemView) {
        super(itemView);
        rootView = itemView;
        themView = rootView.findViewById(R.id.them_view);
        diamondVIew = rootView.findViewById(R.id.cobe_diamond);
        titleView = rootView.findViewById(R.id.title_view);
        diamondNumView = rootView.findViewById(R.id.num_diamond_view);

    }

    @Override
    public void setTileWidth(int width) {

    }

    @Override
    public void bindData(final Chat chat) {
        // A null item leaves the cell's previous content and click listener untouched.
        if (chat != null) {
            this.chat = chat;
            Picasso.with(mActivity).load(this.chat.FileUrl).into(themView);
            titleView.setText(this.chat.getTitle());
            diamondNumView.setText(this.chat.Points + "");

            if (channel != null && channel.hasTransferInfo("priceIcon")) {
                String priceIcon = channel.getTransferInfo("priceIcon");
                // An empty priceIcon falls back to icon_points, so the asset read becomes
                // icon_points.png.
                priceIcon = TextUtils.isEmpty(priceIcon) ? "icon_points" : priceIcon;
                Bitmap bitmap = ImageUtil.loadAssetsImage(mActivity, priceIcon + ".png");
                // If loading returns null, the layout's default icon stays.
                if (bitmap != null) {
                    diamondVIew.setImageBitmap(bitmap);
                }
            }

            rootView.setOnClickListener(v -> {
                showShop();
            });
        }

    }

    private void showShop() {
        ContainerImmerseActivity.goCobeShop(mActivity, this.chat.ID);
    }

    private void buyProp(Chat chat) {
    }

}
