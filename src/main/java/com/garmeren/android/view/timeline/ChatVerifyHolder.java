/*
 * Binds a Chat that stands for an account verification request into a card, showing the name, ID,
 * identity, license, phone, status, photo and call and verify buttons. The sign of AccountID
 * carries the state: a positive value is treated as verified and a zero or negative one as
 * waiting, and Math.abs gives the ID to show or open. The click listeners are set once in the
 * constructor and read the chat field, so they always act on the chat bound last. The verify
 * button is shown only when an asynchronous group check for the channel succeeds, and confirming
 * it sends a verify or unverify comment and posts a refresh event.
 */
package com.garmeren.android.view.timeline;

import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.VerifyCenterEvent;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * The card layout is fixed per holder, while bindData can run many times as the holder is
 * recycled, so only data-dependent state is set there.
 */
public class ChatVerifyHolder extends BaseViewHolder<Chat> {

    public ImageView photoView;

    public TextView nameView;

    public TextView timeView;

    public TextView statusView;

    public TextView idView;

    public TextView identityView;

    public TextView lawyerView;

    public TextView licenseView;

    public TextView phoneView;

    public TextView callBtn;

    public TextView verifyBtn;

    public View actionLayout;

    /**
     * Written only by bindData and read by every listener, so a listener fired before the first
     * bind would find it null.
     */
    public Chat chat;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the holder; network and group-check callbacks use it to get back onto that thread before
     * touching views or the bus.
     */
    private Handler uiHandler = new Handler();

    public ChatVerifyHolder(View itemView) {
        super(itemView);
        actionLayout = itemView.findViewById(R.id.action_layout);
        photoView = (ImageView) this.itemView.findViewById(R.id.photo_view);
        nameView = (TextView) this.itemView.findViewById(R.id.name_view);
        timeView = (TextView) this.itemView.findViewById(R.id.time_view);
        statusView = (TextView) this.itemView.findViewById(R.id.status_view);
        idView = (TextView) this.itemView.findViewById(R.id.id_view);
        identityView = (TextView) this.itemView.findViewById(R.id.identity_view);
        lawyerView = (TextView) this.itemView.findViewById(R.id.lawyer_view);
        licenseView = (TextView) this.itemView.findViewById(R.id.license_view);
        phoneView = (TextView) this.itemView.findViewById(R.id.phone_view);
        callBtn = (TextView) this.itemView.findViewById(R.id.call_view);
        verifyBtn = (TextView) this.itemView.findViewById(R.id.verify_view);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The signed URL is checked rather than the raw FileUrl, and when it is empty the
                // tap does nothing; mode 4 receives the signed URL.
                if(!TextUtils.isEmpty(TransferMgr.signUrl(chat.FileUrl))){
                    ContainerActivity.go(photoView.getContext(),4,TransferMgr.signUrl(chat.FileUrl));
                }
            }
        });
        verifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The prompt follows the sign of AccountID: a verified account (for example 42) is
                // asked about cancelling, and a waiting one (for example -42) about verifying.
                AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getContext(), R.style.GarmerenDialog)
                        .setMessage(chat.AccountID > 0 ? "取消认证该用户?" : "认证该用户?")
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                List<NameValue> nvs = NameValue.list();
                                // The same sign picks both the message and the comment subtype
                                // sent below: 42 sends "Unverify" with 26, and -42 sends "Verify"
                                // with 25.
                                nvs.add(new NameValue("message", chat.AccountID > 0 ? "Unverify" : "Verify"));
                                // The result comment is not read. Only a VerifyCenterEvent(ACTION_REFRESH) is
                                // posted, on the main thread through uiHandler, and the list is
                                // left to react to that event and refresh the new state.
                                CommentProxy.getInstance().sendComment(AppConfiguration.get().verifyId, chat.ID, 6, chat.AccountID > 0 ? 26 : 25, nvs, new CommentCallback() {
                                    @Override
                                    public void callback(Comment comment) {
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                EventBus.getBus().post(new VerifyCenterEvent(VerifyCenterEvent.ACTION_REFRESH));
                                            }
                                        });
                                    }
                                });
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling sends nothing, so the card keeps its current state.
                                dialog.dismiss();
                            }
                        }).setCancelable(true);
                builder.show();
            }
        });
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Math.abs maps a waiting account to the same profile as a verified one, so -42
                // and 42 both open profile 42.
                ActivityHelper.goProfile(itemView.getContext(), Math.abs(chat.AccountID));
            }
        });
    }

    @Override
    public void bindData(Chat info) {
        this.chat = info;
        String name = this.chat.getExtraInfo("name");
        final String phone = this.chat.getExtraInfo("phone");
        String idcard = this.chat.getExtraInfo("idcard");
        String ykv = this.chat.getExtraInfo("ykv");
        String license = this.chat.getExtraInfo("personlic");
        String companyLicense = this.chat.getExtraInfo("companylic");

        timeView.setText(DateUtil.getDateTimeAgo12(timeView.getContext(), this.chat.CreateTime));
        // The "name" extra wins over the account name whenever it is non-empty.
        nameView.setText(TextUtils.isEmpty(name) ? this.chat.getAccountName() : name);
        idView.setText("ID:" + Math.abs(this.chat.AccountID));
        identityView.setText(itemView.getContext().getString(R.string.identity) + ":" + (TextUtils.isEmpty(idcard) ? "" : idcard));
        lawyerView.setText(itemView.getContext().getString(R.string.lawyer_qualification) + ":" + (TextUtils.isEmpty(license) ? "" : license));
        licenseView.setText(itemView.getContext().getString(R.string.business_license) + ":" + (TextUtils.isEmpty(companyLicense) ? "" : companyLicense));
        phoneView.setText(itemView.getContext().getString(R.string.phone) + ":" + (TextUtils.isEmpty(phone) ? "" : phone));
        // A verified account shows the verified label before the ykv value; a waiting one shows
        // ykv before the waiting label.
        if(chat.AccountID > 0){
            statusView.setText(itemView.getContext().getString(R.string.verify_be) + " " + ykv);
        }else{
            statusView.setText(ykv + " " +itemView.getContext().getString(R.string.wait_verify));
        }
        // INVISIBLE rather than GONE keeps the button's space in the row; the listener is set on
        // every bind so it captures this bind's phone.
        callBtn.setVisibility(Util.validateNumber(phone) ? View.VISIBLE : View.INVISIBLE);
        callBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SystemUtil.callPhone(mActivity, phone);
            }
        });
        // The verify button can appear only when the channel has a "group" value that parses as a
        // long and the group check reports ret equal to 1.
        if(channel != null){
            String group = channel.getTransferInfo("group");
            if(Util.isLong(group)){
                ActivityHelper.isInGroup(itemView.getContext(), Long.parseLong(group), new BaseCallback() {
                    @Override
                    public void callback() {
                        // The check answers asynchronously, so the visibility change is posted to
                        // the UI thread, and its label is chosen from the chat bound when the post
                        // runs.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(ret == 1){
                                    if (chat.AccountID > 0) {
                                        verifyBtn.setText(itemView.getContext().getString(R.string.cancel_verify));
                                    } else {
                                        verifyBtn.setText(itemView.getContext().getString(R.string.start_verify));
                                    }
                                    verifyBtn.setVisibility(View.VISIBLE);
                                }else{
                                    verifyBtn.setVisibility(View.INVISIBLE);
                                }
                            }
                        });
                    }
                });
            }
        }else{
            verifyBtn.setVisibility(View.INVISIBLE);
        }

        // A random colour fills the photo area behind the image while it loads.
        photoView.setBackgroundColor(Util.getRandomColor());
        if (!TextUtils.isEmpty(this.chat.FileUrl)) {
            String url = TransferMgr.signUrl(this.chat.FileUrl);
            // The image is cropped to the view's layout size, whose width comes from setTileWidth.
            Picasso.with(itemView.getContext()).load(url).centerCrop().resize(photoView.getLayoutParams().width, photoView.getLayoutParams().height).into(photoView);
        } else {
            FaceLoader.load(itemView.getContext(), this.chat.AccountID, Util.getShortName(this.chat.m_FirstName, this.chat.m_LastName), Util.getBackgroundColor(this.chat.AccountID), photoView.getLayoutParams().width, photoView);
        }

        // The action row is hidden for a "file" chat and shown for any other, so a recycled
        // holder does not carry the state over.
        if (this.chat.hasExtraInfo("file")) {
            actionLayout.setVisibility(View.GONE);
        } else {
            actionLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setTileWidth(int width) {
        // Integer arithmetic gives two fifths of the tile, so a 500 px tile gives a 200 px photo
        // and 501 px gives 200 as well.
        photoView.getLayoutParams().width = width * 2 / 5;
    }
}
