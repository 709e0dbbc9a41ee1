/*
 * Fills the header row of a horoscope detail list from an Entry, acting only when it is a Chat. It
 * shows the zodiac image and background, owner avatar, name and generation, and wires the
 * transfer, like and share buttons. The like state is read through ChainUtil.isLiked with a
 * private key looked up in PersistStorage, and a tap asks setLikeApi for the opposite state,
 * flipping the button only when the call reports success. Sharing follows the same newShareItem
 * flow as the card page but posts the result through mainHandler.
 */
package com.garmeren.module.xingzuo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.makeramen.roundedimageview.RoundedImageView;

import java.text.DecimalFormat;
import java.util.List;

public class ItemHoroscopeHeadViewHolder extends BaseViewHolder<Entry> {

    Chat horoscope;
    /**
     * Created with no arguments in the constructor, so it is bound to the Looper of the thread
     * that builds the holder; share results are posted there.
     */
    Handler mainHandler;
    private View headView;
    Activity mActivity;
    private RoundedImageView headIcon;
    private ImageView ownerImageView;
    private TextView ownerNameView;

    private TextView generateView;

    private ImageView transferBtn;
    private RoundedImageView backBtn;
    ImageView favBtn,shareBtn;

    public ItemHoroscopeHeadViewHolder(View headView,Activity mActivity) {
        super(headView);
        this.headView = headView;
        this.mActivity = mActivity;
        mainHandler = new Handler();
        headIcon = this.headView.findViewById(R.id.horoscope_head);
        ownerImageView = headView.findViewById(R.id.user_head_view);
        ownerNameView = headView.findViewById(R.id.user_name_view);
        generateView = headView.findViewById(R.id.generation_view);
        transferBtn = this.headView.findViewById(R.id.item_donation);
        favBtn = this.headView.findViewById(R.id.item_fav);
        shareBtn = this.headView.findViewById(R.id.item_share);
    }

    /**
     * Tile width is ignored; the header's layout is left as inflated.
     */
    @Override
    public void setTileWidth(int tileWidth) {

    }

    @SuppressLint("SetTextI18n")
    @Override
    public void bindData(Entry data) {
        if(data!=null && data instanceof Chat) {
            horoscope = (Chat) data;
            String gen = horoscope.getExtraInfo("gene");
            // the fourth hex digit of the gene picks the background colour
            if(gen != null) {
                String masterGen = gen.charAt(3)+"";
                View zodView = (View) headIcon.getParent();
                zodView.setBackgroundColor(ImageUtil.getZodiacBgColor(horoscope.SubType,Integer.valueOf(masterGen,16)));
            }
            // The final true differs from the card page's false for the same
            // ImageUtil.composeZodiac call.
            Bitmap bitmap = ImageUtil.composeZodiac(mActivity,horoscope.SubType,
                    horoscope.Radius== 0,
                    horoscope.getExtraInfo("gene"),horoscope.getExtraInfo("xgene"),true);
            headIcon.setImageBitmap(bitmap);

            FaceLoader.load(mActivity, Math.abs(horoscope.AccountID),
                    Util.getShortName(horoscope.m_FirstName, horoscope.m_LastName),
                    Util.getBackgroundColor(horoscope.AccountID),
                    ownerImageView.getLayoutParams().height, ownerImageView
            );

            ownerNameView.setText(horoscope.m_LastName);

            // The rounded Radius is joined straight onto the label with no separator, for example
            // the label followed by "3".
            generateView.setText(mActivity.getResources().getString(R.string.generation)
                    +new DecimalFormat("0").format(horoscope.Radius));

            // Transfer is hidden unless the owner's m_LastName equals the configured EOS account
            // name.
            if(!AppConfiguration.get().EOS_ACCOUNT_NAME.equals(horoscope.m_LastName)){
                transferBtn.setVisibility(View.GONE);
            }

            transferBtn.setOnClickListener(view -> transfer());

            // Sets the button's initial liked state before the tap handler is attached.
            loadLike();
            favBtn.setOnClickListener(view -> {
                // The private key comes from storage named by the md5 of "eos_keys_" plus APP,
                // under "_user_pvk" plus ACCOUNT_ID, defaulting to an empty string.
                PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_"+AppConfiguration.get().APP));
                String pvk = storage.getString("_user_pvk"+AppConfiguration.get().ACCOUNT_ID,"");

                // Requests the opposite of the current selection, so a selected button asks to
                // unlike; the story id goes as a string.
                ChainUtil.setLikeApi(AppConfiguration.get().profileStoryLikeId,AppConfiguration.get().EOS_ACCOUNT_NAME,horoscope.ID.toString()
                        ,pvk,!favBtn.isSelected(),"",new StateCallback(){
                            @Override
                            public void callback(boolean flag) {
                                if(flag){
                                    // Success flips the selection: a selected button becomes
                                    // unselected with its tint cleared, otherwise selected and
                                    // tinted red.
                                    if(favBtn.isSelected()){
                                        favBtn.setColorFilter(null);
                                        favBtn.setSelected(false);
                                    }else{
                                        favBtn.setColorFilter(Color.RED);
                                        favBtn.setSelected(true);
                                    }
                                }
                            }
                        });
            });
            shareBtn.setOnClickListener(view -> {
                if(horoscope == null)return;

                // The returned chat supplies account name and share URL; title, message, file URL
                // and the attached chat come from horoscope, with Message used when Title is
                // empty.
                ChatProxy.getInstance().newShareItem(1470426L,
                        horoscope.ID,horoscope.Title,horoscope.Message,6, new ChatCallback() {
                    @Override
                    public void callback(Chat chat, List<Comment> comments) {
                        if (ret != 1) {
                            return;
                        }
                        if (chat != null) {
                            final ShareEntry entry = new ShareEntry(5,
                                    "From " + chat.getAccountName() + " (" + shareBtn.getContext().getResources().getString(R.string.app_name) + ")",
                                    !TextUtils.isEmpty(horoscope.Title) ? horoscope.Title : horoscope.Message, chat.getShareUrl(),
                                    !TextUtils.isEmpty(horoscope.FileUrl) ? TransferMgr.signUrl(horoscope.FileUrl) : null,
                                    horoscope.getAccountName(), "", horoscope, BitmapFactory.decodeResource(itemView.getResources(), R.mipmap.ic_launcher));
                            // Posting to mainHandler moves the share onto that handler's thread.
                            mainHandler.post(() -> ShareHelper.sendShare(mActivity, entry));
                        }
                    }
                });
            });
        }
    }

    /**
     * The selected state mirrors the chain's answer, with a red tint when liked and none
     * otherwise; the key lookup matches the one in the like tap handler.
     */
    private void loadLike(){
        PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_"+AppConfiguration.get().APP));
        String pvk = storage.getString("_user_pvk"+AppConfiguration.get().ACCOUNT_ID,"");
        ChainUtil.isLiked(AppConfiguration.get().profileStoryLikeId,AppConfiguration.get().EOS_ACCOUNT_NAME,pvk
                ,horoscope.ID.toString(),new StateCallback() {
                    @Override
                    public void callback(boolean flag) {
                        favBtn.setSelected(flag);
                        if(flag){
                            favBtn.setColorFilter(Color.RED);
                        }else{
                            favBtn.setColorFilter(null);
                        }
                    }
                });
    }

    /**
     * Opens the zodiac transfer screen with the chat's title, id and "onchain" extra.
     */
    private void transfer(){
        ContainerActivity.goTransferZodiac(mActivity,horoscope.getTitle(),
                horoscope.getId(),horoscope.getExtraInfo("onchain"));
    }
}
