/*
 * Inflates an info layout into a dialog, fills its views by a numeric type through setData, then
 * stretches the window to match the parent and shows it. cofig stores the activity, user, count
 * and star-point strings in fields before binding the views, because setData reads both the view
 * fields and these values. The dialog itself stays a local variable, so only the close button or a
 * touch outside the content can dismiss it.
 */
package com.garmeren.android.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.garmeren.android.R;
import com.garmeren.android.model.Event;
import com.garmeren.android.widget.FontTextView;
import com.makeramen.roundedimageview.RoundedImageView;

public class UserDialogHelper {

    /**
     * View references bound in cofig; they are null until cofig has run, and setData writes into
     * them.
     */
    FontTextView title, diamondNum, nameView, infoView, titleView, buyBtn;
    RoundedImageView diamondImage;
    private Activity mActivity;
    private Event mUser;
    private String num;
    private String starPoints;

    /**
     * Each call inflates a fresh view and creates a new dialog, overwriting the view fields; type
     * picks which content setData shows (1, 2 or 3).
     */
    public void cofig(Activity mActivity, int type, Event user, String num, String starPoints) {
        this.mActivity = mActivity;
        this.mUser = user;
        this.num = num;
        this.starPoints = starPoints;
        View view = LayoutInflater.from(mActivity).inflate(R.layout.cobe_userinfo_layout, null);
        final Dialog dialog = new Dialog(mActivity, R.style.dialog_background);
        ImageView close_btn = (ImageView) view.findViewById(R.id.close_btn);
        titleView = (FontTextView) view.findViewById(R.id.title_view);
        title = (FontTextView) view.findViewById(R.id.title);
        diamondImage = (RoundedImageView) view.findViewById(R.id.diamond_image);
        diamondNum = (FontTextView) view.findViewById(R.id.num_diamond_view);
        nameView = (FontTextView) view.findViewById(R.id.name_view);
        infoView = (FontTextView) view.findViewById(R.id.info_view);
        buyBtn = (FontTextView) view.findViewById(R.id.activate_btn);

        // Must come after the findViewById calls above, since setData writes into those fields.
        setData(type);
        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.dialog_anim_style);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        // The vertical offset is set to the full display height as reported by Display.getHeight,
        // and width and height are then forced to MATCH_PARENT.
        wl.y = mActivity.getWindowManager().getDefaultDisplay().getHeight();
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = ViewGroup.LayoutParams.MATCH_PARENT;

        // Pushes the edited attributes to the window before it is shown.
        dialog.onWindowAttributesChanged(wl);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        // The listener is attached after show and captures the local dialog, so it dismisses
        // exactly this instance.
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Type 1 shows starPoints, type 2 shows the user's Points and makes the buy button visible,
     * and type 3 shows num; any other value leaves every view as the layout defines it. Type 2
     * dereferences mUser, so it needs a non-null user, while types 1 and 3 only read the strings.
     */
    private void setData(int type) {
        if (type == 1) {
            titleView.setText("我的星光点");
            title.setText("星光点总价值");
            diamondImage.setImageResource(R.mipmap.xingguangdain);
            diamondNum.setText(starPoints);
            nameView.setText(mActivity.getString(R.string.the_star_point));
            infoView.setText("星光点由酷比好友产生，通过佩戴装备、与好友互粉等方式增加。不同代数的酷比好友的初始星光点不同，代数越高的酷比好友拥有越高的初始星光点。如0代酷比好友的初始星光点为20000点，1代酷比好友的初始星光点为7500点，而免费领取的10代酷比好友的初始星光点为100点。酷比好友星光点决定了酷比好友的市场最低价。");
        } else if (type == 2) {
            titleView.setText("我的蓝晶石");
            title.setText("蓝晶石总价值");
            diamondImage.setImageResource(R.mipmap.cobe_diamond);
            // Concatenation with an empty string turns Points into text whatever its numeric type.
            diamondNum.setText("" + mUser.Points);
            nameView.setText(mActivity.getString(R.string.cobe_daimond));
            infoView.setText("蓝晶石可以用于激活孵化\ufa38，解锁新的酷比好友，玩家能够获得的蓝晶石的个数取决于玩家的“能\uf97e级别”，玩家的能\uf97e级别越高，产\u2f63的蓝晶石越多，能量级别的计算方法除\uf9ba与玩家所拥有的星光点有关，也受\u2f64户所拥有的蓝晶石所决定。蓝晶石同时也可以在商店内购买。");
            buyBtn.setVisibility(View.VISIBLE);
        } else if (type == 3) {
            titleView.setText("我的能量等级");
            title.setText("能量等级总和");
            diamondImage.setImageResource(R.mipmap.cobe_power);
            // String concatenation shows a null num as the text "null" instead of throwing.
            diamondNum.setText("" + num);
            nameView.setText(mActivity.getString(R.string.energy_level));
            infoView.setText("能量级别由玩家持有的星光点与蓝晶石决定，能量级别的计算方法为：floor { [蓝晶石 + ∑ ( 星光点) ] / 10000 }，即玩家的蓝晶石加上所拥有的星光点之和除以10000后向下取整。比如一位刚登录并领取了一只10代酷比好友的新玩家的能量级别为 floor [ ( 0 + 100)/10000 ] = 0，即0级。能量级别与玩家每天可以领到的蓝晶石的数量成正比。");
        }
    }

}
