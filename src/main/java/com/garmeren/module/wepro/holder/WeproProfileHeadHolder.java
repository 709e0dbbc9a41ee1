/*
 * Renders the header of a user profile from an Event record: head icon, cover image, name, ID
 * line, description, sex tag and a verification badge. bindData stores the Event in mUser and
 * fills the views. Every click listener set up in the constructor reads mUser, so they rely on
 * bindData having run first. Taps on the head icon and the cover open upload prompts only when the
 * shown profile is the signed-in one. A tap on the badge opens a dialog that checks an entered
 * license ID against the vceDomain endpoint with OkHttp. On a match it writes the ID back into the
 * Event's transferinfo through EventProxy and updates the badge on the UI thread.
 */
package com.garmeren.module.wepro.holder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ChangeItemActivity;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.CropImageActivity;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.wepro.AuthenticationDataBean;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WeproProfileHeadHolder extends BaseViewHolder<Event> {
    public Comment comment;
    public TextView contentView;
    private View backBtn;
    private View settingBtn;
    private ImageView sexTag;
    private final ImageView coverImageView;
    private final ImageView headIconView;
    private final TextView userNameView;
    private final TextView userIdView;
    private final ImageView verfiedButton;
    private final RelativeLayout rlBg;
    private TextView userInfoView;
    private final ImageView ivEditUserInfo;

    public WeproProfileHeadHolder(View view) {
        super(view);
        rlBg=view.findViewById(R.id.rl_bg);
        backBtn = view.findViewById(R.id.back_btn);
        // The back button is always hidden in this header.
        backBtn.setVisibility(View.GONE);
        settingBtn = view.findViewById(R.id.setting_btn);
        sexTag = (ImageView) view.findViewById(R.id.sex_tag);
        coverImageView = (ImageView) view.findViewById(R.id.cover_image_view);
        headIconView = (ImageView) view.findViewById(R.id.head_icon_view);
        userNameView = (TextView) view.findViewById(R.id.user_name_view);
        userIdView = (TextView) view.findViewById(R.id.user_id_view);
        userInfoView = view.findViewById(R.id.user_info_view);
        ivEditUserInfo = (ImageView) view.findViewById(R.id.iv_edit_user_info);
        verfiedButton = (ImageView) view.findViewById(R.id.verified_button);

        settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContainerActivity.go(mActivity, 0);
            }
        });
        headIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the owner may change the head icon. The prompt appears only when the bound
                // Event's ID equals the configured PROFILE_ID, so a tap before bindData or on
                // another profile does nothing.
                if (mUser != null && mUser.ID.longValue() == AppConfiguration.get().PROFILE_ID.longValue()) {
                    AlertDialog.Builder customizeDialog =
                            new AlertDialog.Builder(mActivity, R.style.GarmerenDialog);
                    customizeDialog.setTitle(R.string.tip_upload_perfect_profile);
                    customizeDialog.setPositiveButton(R.string.confirm, new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Passes the absolute value of AccountID, which matches the Math.abs
                            // comparison in bindData, together with the head icon URL of the
                            // signed-in ACCOUNT_ID.
                            CropImageActivity.cropImage(mActivity, Math.abs(mUser.AccountID), FaceLoader.getHeadIconUrl(AppConfiguration.get().ACCOUNT_ID));
                        }
                    }).setNegativeButton(R.string.cancel, new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                }
            }
        });
        coverImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same owner check as the head icon, so the cover prompt appears only on
                // the signed-in user's own profile.
                if (mUser != null && mUser.ID.longValue() == AppConfiguration.get().PROFILE_ID.longValue()) {
                    AlertDialog.Builder customizeDialog =
                            new AlertDialog.Builder(mActivity, R.style.GarmerenDialog);
                    customizeDialog.setTitle(R.string.tip_upload_perfect_cover);
                    customizeDialog.setPositiveButton(R.string.confirm, new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            PickPhotoActivity.pickPhoto(mActivity, 30, 1);
                        }
                    }).setNegativeButton(R.string.cancel, new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    }).show();
                }
            }
        });
        ivEditUserInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Unlike the image taps, this tap and the name tap below open the edit screen
                // without an ownership check. They differ only in the last argument, 8 here and 9
                // for the name. Both dereference mUser, so bindData must have run first.
                ChangeItemActivity.newInstance(mActivity,mUser.getFollowingId(), mUser.getAccountId(), 8);
            }
        });
        userNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ChangeItemActivity.newInstance(mActivity, mUser.getFollowingId(), mUser.getAccountId(), 9);
            }
        });

        verfiedButton.setOnClickListener(new View.OnClickListener() {
            // Holds the verification dialog created at the end of onClick so the network callbacks
            // can dismiss it after a successful save. Each tap on the badge replaces it with a new
            // dialog.
            private AlertDialog dialog;

            @Override
            public void onClick(View v) {
                View view1 = LayoutInflater.from(mActivity).inflate(R.layout.verfied_dialog, null);
                TextView verified_button=(TextView) view1.findViewById(R.id.verified_button);
                TextView verify_title=(TextView) view1.findViewById(R.id.verify_title);
                // bindData sets weProVerified only when it finds a non-empty value other than "0".
                // In that case the title reads "Change Verify" and the field below is prefilled
                // with the stored ID.
                verify_title.setText(TextUtils.isEmpty(weProVerified)?"Verify":"Change Verify");
                EditText set_verify_id=(EditText) view1.findViewById(R.id.set_verify_id);

                if(!TextUtils.isEmpty(weProVerified)){
                    set_verify_id.setText(weProVerified);
                }
                verified_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A blank or whitespace-only ID is rejected locally with a toast, and no
                        // request is sent.
                        if(TextUtils.isEmpty(set_verify_id.getText().toString().trim())){
                            Toast.makeText(mActivity,"Please enter ID...",Toast.LENGTH_SHORT).show();
                        }else{
                            final Request.Builder builder = new Request.Builder();
                            // The query carries the bound user's LastName and FirstName plus the
                            // trimmed license text, appended as plain strings to vceDomain.
                            builder.url(AppConfiguration.get().vceDomain+"?lastname="+mUser.LastName+"&firstname="+ mUser.FirstName+"&license="+set_verify_id.getText().toString().trim());
                            CookieManager manager = new CookieManager();
                            manager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
                            // CookieHandler.setDefault replaces the process-wide default handler
                            // with one that accepts all cookies, and it does so on every submit.
                            CookieHandler.setDefault(manager);
                            // A new client is built for each submit, with 15-second connect, read
                            // and write timeouts. enqueue runs the request off the main thread.
                            OkHttpClient build=new OkHttpClient.Builder()
                                    .connectTimeout(15000L, TimeUnit.MILLISECONDS)
                                    .readTimeout(15000L, TimeUnit.MILLISECONDS)
                                    .writeTimeout(15000L, TimeUnit.MILLISECONDS)
                                    .build();
                            build.newCall(builder.build()).enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    // OkHttp delivers these callbacks on a background thread, so
                                    // every toast and view change here is posted to the UI thread
                                    // with runOnUiThread.
                                    mActivity. runOnUiThread (new Runnable() {
                                        public void run() {
                                            Toast.makeText(mActivity,"Failed,Please make sure ID is right...",Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    // string() reads the whole body into memory and can be called
                                    // only once per response.
                                    String s = response.body().string();


                                    AuthenticationDataBean data;
                                    try {
                                        // Gson returns null for an empty body and throws
                                        // JsonParseException for malformed text. Both cases end up
                                        // as data == null.
                                        data = new Gson().fromJson(s, AuthenticationDataBean.class);
                                    } catch (JsonParseException e) {
                                        data = null; // not JSON, e.g. an error page: the ID is not confirmed
                                    }
                                    // The ID counts as confirmed only when the parsed bean has a
                                    // non-empty license list. Null data, a null list or zero
                                    // entries all lead to the failure toast below.
                                    if(data!=null&&data.getLicense_list()!=null&&data.getLicense_list().size()!=0){

                                        List<NameValue> nameValues = NameValue.list();
                                        Map<String, String> map=new HashMap<>();
                                        // Starts from the user's existing transferinfo pairs so
                                        // that no other tag is lost, then sets or overwrites
                                        // weProVerified with the entered ID.
                                        map.putAll(mUser.parseTransferInfo());
                                        map.put("weProVerified",set_verify_id.getText().toString().trim());
                                        // Rebuild the transferinfo string as "#key=value " tags
                                        sb.setLength(0);
                                        // HashMap iteration order is unspecified, so the tag order
                                        // can change. For {a=1, b="", weProVerified=X} the result
                                        // is some ordering of "#a=1 #b #weProVerified=X ". Keys
                                        // with empty values are written without "=", and every tag
                                        // ends with a space, including the last.
                                        for (String key : map.keySet()) {
                                            String value=map.get(key);
                                            if(!TextUtils.isEmpty(value)){
                                                sb.append( "#"+ key+ "="+value);
                                            }else{
                                                sb.append( "#"+ key);
                                            }
                                            sb.append(" ");

                                        }
                                        String transferinfo=sb.toString();
                                        // The rebuilt string is sent as the only transferinfo
                                        // field of the update.
                                        nameValues.add(new NameValue("transferinfo", transferinfo));
                                        // Saves the update against the bound Event's ID. The
                                        // callback chooses success or failure from ret, not from
                                        // the returned Event.
                                        EventProxy.getInstance().eventApi(mUser.getId(), nameValues, new EventCallback() {
                                            @Override
                                            public void callback(Event event) {
                                                if (ret == 1) {
                                                    mActivity. runOnUiThread (new Runnable() {
                                                        public void run() {
                                                            // Dismisses the dialog stored in the listener's
                                                            // dialog field, then switches the badge to the
                                                            // verified icon.
                                                            dialog.dismiss();
                                                            verfiedButton.setVisibility(View.VISIBLE);
                                                            verfiedButton.setImageResource(R.mipmap.verify);
                                                            Toast.makeText(mActivity,"Verify success",Toast.LENGTH_SHORT).show();
                                                        }
                                                    });

                                                }else {
                                                    mActivity. runOnUiThread (new Runnable() {
                                                        public void run() {
                                                            Toast.makeText(mActivity,"Failed,Please try again...",Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }else{
                                        // This failure toast covers every response that carries no
                                        // license entries.
                                        mActivity. runOnUiThread (new Runnable() {
                                            public void run() {
                                                Toast.makeText(mActivity,"Failed,Please make sure ID is right...",Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            });

                        }
                    }

                });
                android.app.AlertDialog.Builder builder=new  android.app.AlertDialog.Builder(mActivity,R.style.GarmerenDialog);
                builder.setView(view1);
                builder.create();
                // show() builds and displays the dialog, and its result is kept in the dialog
                // field for the success path.
                this.dialog=builder.show();
            }
        });

    }
     /**
      * Scratch buffer for building transferinfo. All submits of this holder share it, and it is
      * cleared with setLength(0) before each use.
      */
     StringBuffer sb = new StringBuffer ();
     /**
      * The Event last passed to bindData; it is null until then.
      */
     private Event mUser;
     /**
      * The verified license ID taken from the bound user's transferinfo, used to prefill and title
      * the verify dialog.
      */
     private String weProVerified;

    @Override
    public void bindData(Event item) {
        mUser = item;
        // A user counts as verified when the weProVerified tag exists, is non-empty and is not the
        // string "0". In both branches the badge stays visible and only its icon changes.
        if(mUser.hasTransferInfo("weProVerified")&&!TextUtils.isEmpty(mUser.getTransferInfo("weProVerified"))&&!mUser.getTransferInfo("weProVerified").equals("0")){
            weProVerified=mUser.getTransferInfo("weProVerified");
            verfiedButton.setVisibility(View.VISIBLE);
            verfiedButton.setImageResource(R.mipmap.verify);
        }else{
            verfiedButton.setVisibility(View.VISIBLE);
            verfiedButton.setImageResource(R.mipmap.verify_not);
        }


        // Loads the head icon for AccountID at the view's layout width. The fallback uses a short
        // name built from the first and last name and a background colour derived from AccountID.
        FaceLoader.load(headIconView.getContext(), mUser.AccountID,
                Util.getShortName(mUser.FirstName, mUser.LastName), Util.getBackgroundColor(mUser.AccountID), headIconView.getLayoutParams().width, headIconView);
        // m_Sex 1 shows the male tag, 2 shows the female tag, and any other value hides the tag.
        if (mUser.m_Sex == 1) {
            sexTag.setImageResource(R.mipmap.male);
            sexTag.setVisibility(View.VISIBLE);
        } else if (mUser.m_Sex == 2) {
            sexTag.setImageResource(R.mipmap.female);
            sexTag.setVisibility(View.VISIBLE);
        } else {
            sexTag.setVisibility(View.GONE);
        }
        userNameView.setText(mUser.getAccountName());

        if (!TextUtils.isEmpty(mUser.Description)) {
            userInfoView.setVisibility(View.VISIBLE);
            userInfoView.setText(mUser.Description);
        } else {
            userInfoView.setVisibility(View.GONE);
        }
        // Shows the app name followed by " ID:" and the account ID.
        userIdView.setText(userIdView.getContext().getString(R.string.app_name) + " ID:" + mUser.getAccountId());
        int height ;
        // The own profile is detected by comparing the absolute AccountID with the signed-in
        // ACCOUNT_ID. The owner sees the setting button and a 284dp cover; other users get a 329dp
        // cover.
        if (Math.abs(mUser.AccountID) == AppConfiguration.get().ACCOUNT_ID) {
            settingBtn.setVisibility(View.VISIBLE);
             height=Util.dip2px(mActivity,284);
        } else {
            settingBtn.setVisibility(View.GONE);
            height=Util.dip2px(mActivity,329);
        }
        // The height is written into the existing layout params object, and the Picasso resize
        // below reads it back from there.
        coverImageView.getLayoutParams().height = height;

        if (!TextUtils.isEmpty(mUser.CoverUrl)) {
            rlBg.setBackgroundResource(R.color.rlbg);
            // The URL is first passed through TransferMgr.signUrl. The image is then decoded at
            // half the screen width and half the cover height and center-cropped. For example, a
            // 1080px screen and an 852px cover give a 540x426 target.
            Picasso.with(mActivity).load(TransferMgr.signUrl(mUser.CoverUrl))
                    .centerCrop()
                    .resize(SystemUtil.getScreenWidth(mActivity) / 2, coverImageView.getLayoutParams().height / 2)
                    .into(coverImageView);
        }else{
            // Without a cover URL, the surrounding layout's background falls back to colorAccent
            // instead of rlbg.
            rlBg.setBackgroundResource(R.color.colorAccent);
        }
    }

    @Override
    public void setTileWidth(int width) {
    }
}
