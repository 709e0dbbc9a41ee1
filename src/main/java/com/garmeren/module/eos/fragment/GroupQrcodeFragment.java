/*
 * Shows a group's QR card. It reads the key and onChain values from the arguments, then fills in
 * the group id, name and icon from cached room JSON in the room_item preferences, asking ChainUtil
 * for the group first if no cache exists. A background thread encodes a time-limited GroupShare
 * payload into qrCodeBitmap and posts it to the UI through a Handler. The options menu snapshots
 * the whole qr_view_layout, then saves it to the gallery, uploads it and opens a chat forward
 * screen, or passes it to the share helper. None of these actions run until qrCodeBitmap exists.
 */
package com.garmeren.module.eos.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.ApplicationContext;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.bean.GroupChatItem;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.view.timeline.animation.ImageScaleAnimation;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.android.widget.JoinLayout;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.xys.libzxing.zxing.encoding.EncodingUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class GroupQrcodeFragment extends Fragment {
    private View contentView;
    private FontTextView groupId;
    /**
     * Holds the value passed as key. It is the lookup key in room_item preferences, the id in the
     * QR payload, the saved file name and the chat address and title.
     */
    private String gk;
    private ImageView groupIcon;
    private FontTextView groupName;
    /**
     * Starts empty and is filled in initData from PersistStorage, and only when no cached room
     * JSON exists; it is then passed to ChainUtil.getGroupInfo.
     */
    private String pvk;
    /**
     * Passed through unchanged to ChainUtil.getGroupInfo and into the forwarded chat's ExtraInfo.
     */
    private String onChain;
    private ImageView groupQrCode;
    private Activity mActivity;

    private RelativeLayout qrViewLayout;
    /**
     * Written by the generator thread in generateQRCodeImage; read by the handler and by every
     * option action, which do nothing while it is null or recycled.
     */
    private Bitmap qrCodeBitmap;

    // 显示生成的二维码图片
    private Handler imageHandler = new Handler() {
        // The message contents are ignored. generateQRCodeImage sends an empty message only once
        // the bitmap is non-null, and the ImageView is set on the handler's thread.
        public void handleMessage(Message msg) {
            groupQrCode.setImageBitmap(qrCodeBitmap);
        }
    };

    /**
     * Values are kept both in fields and in the arguments Bundle, because the Bundle survives
     * fragment recreation and the fields do not; onCreate reads them back from the Bundle.
     */
    public static GroupQrcodeFragment newInstance(String key, String onChain) {
        GroupQrcodeFragment fragment = new GroupQrcodeFragment();
        fragment.gk = key;
        fragment.onChain = onChain;
        Bundle args = new Bundle();
        args.putString("gk", key);
        args.putString("onChain", onChain);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Values from the arguments overwrite the fields, so a recreated fragment still gets the
        // key and onChain values.
        Bundle args = getArguments();
        if (args != null) {
            onChain = args.getString("onChain");
            gk = args.getString("gk");
        }
        // mActivity is also set in onAttach, which runs before onCreate. Both assignments normally
        // give the same activity.
        mActivity = getActivity();
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if(context instanceof Activity){
            mActivity = (Activity) context;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_option, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.home) {
            mActivity.onBackPressed();
        }

        else if (item.getItemId() == R.id.action_option) {
            // The dialog reports a position, and the branches below test 0, 1 and 2 in the order
            // these entries are added.
            final List<NameValue> list = NameValue.list();
            list.add(new NameValue(getString(R.string.save_qr_code), 0));
            list.add(new NameValue(getString(R.string.forward), 1));
            list.add(new NameValue(getString(R.string.share_qr_code), 2));


            OptionListDialog.show((FragmentActivity) mActivity, list, new OptionListDialog.OnOptionActionListener() {
                @Override
                public void onOptionSelected(int position) {
                    // Every action depends on the QR image, so a tap before generation finishes,
                    // or after a failed generation, is ignored.
                    if(qrCodeBitmap==null||qrCodeBitmap.isRecycled()){
                        return;
                    }

                    // mkdirs has no effect when the directory already exists.
                    File picFile = FileUtil.getDirectory("picture");
                    picFile.mkdirs();
                    if (position == 0) {
                        // The file is named after the key, so saving the same group again
                        // overwrites the earlier file.
                        File desFile = new File(picFile, gk+".jpg");
                        // Saves a snapshot of the whole layout (name, icon, id and QR), not the
                        // bare qrCodeBitmap.
                        FileUtil.saveBitmap(getViewBitmap(qrViewLayout), desFile);

                        try {
                            // Copies the file into MediaStore. A FileNotFoundException is only
                            // printed, and the broadcast and toast below still run.
                            MediaStore.Images.Media.insertImage(mActivity.getContentResolver(),
                                    desFile.getAbsolutePath(), desFile.getName(), null);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }

                        mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + desFile.getAbsolutePath())));
                        Toast.makeText(getContext(),getString(R.string.save_to)+" "+desFile.getAbsolutePath(),Toast.LENGTH_SHORT).show();
                    }
                    else if (position == 1) {
                        // Uses a fixed file name that each forward reuses. addUploadImage deletes
                        // the file after a successful upload.
                        File posterFile = new File(picFile, "gpshare.jpg");
                        FileUtil.saveBitmap(getViewBitmap(qrViewLayout), posterFile);
                        addUploadImage(posterFile);
                    }
                    else if (position == 2) {
                        File shareFile = new File(picFile, "qr_share.jpg");
                        Bitmap bitmap = getViewBitmap(qrViewLayout);
                        FileUtil.saveBitmap(bitmap, shareFile);
                        // Only the local path and the bitmap are filled in; the other text fields
                        // are empty strings, and isSharePhoto marks the entry as an image share.
                        ShareEntry entry = new ShareEntry(5, "", "", "",
                                "", "", shareFile.getAbsolutePath(), null, bitmap);
                        entry.isSharePhoto = true;
                        ShareHelper.sendShare(mActivity, entry);
                    }
                }
            });

        }
        // Both handled items still return the superclass result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the object key from the account id and the current time in seconds: with ACCOUNT_ID
     * 42 and currentTimeMillis 5,000,999 it is "file/42/pg-5000.jpg". Two uploads in the same
     * second get the same key.
     */
    private void addUploadImage(final File file) {
        // If the poster file was not written, nothing happens and the user gets no feedback.
        if (file.exists()) {
            String key = "file/" + AppConfiguration.get().ACCOUNT_ID + "/pg-" + (System.currentTimeMillis() / 1000L) + ".jpg";
            final TransferMgr transferMgr = new TransferMgr(mActivity);
            transferMgr.upload(key, file.getAbsolutePath(), new TransferUploadListener() {
                @Override
                public void onSuccess(Long size, String name, final String key) {
                    // The chat screen is started from here, so the work is posted to the UI thread
                    // with runOnUiThread.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The temporary poster is removed only here, after a successful
                            // upload; onFailure leaves it in place.
                            if (file.exists())
                                file.delete();

                            // Uses the key returned by the listener, not the one built above, to
                            // get the image URL.
                            String imageUrl = transferMgr.getDownloadUrl(key);
                            EosHotNewsBean eosHotNewsBean = new EosHotNewsBean();
                            eosHotNewsBean.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
                            eosHotNewsBean.setCreate_time(System.currentTimeMillis() / 1000L);
                            eosHotNewsBean.setImage_url(imageUrl);
                            // The serialized bean, holding the account, time and image URL,
                            // becomes the chat's message body.
                            String json = new Gson().toJson(eosHotNewsBean);

                            Chat chat = new Chat();
                            chat.AccountID = AppConfiguration.get().ACCOUNT_ID;
                            chat.Message = json;
                            chat.Address = gk;
                            chat.FromID = AppConfiguration.get().ACCOUNT_ID;
                            chat.OriginalID = AppConfiguration.get().ACCOUNT_ID;
                            // For example, an onChain value of "1" gives "#onChain=1".
                            chat.ExtraInfo = "#onChain=" + onChain;
                            chat.Title = gk;
                            chat.tag_Action = gk;
                            // Reuses the bean's seconds timestamp, so the message and the chat
                            // share one creation time.
                            chat.CreateTime = eosHotNewsBean.getCreate_time();

                            ContainerActivity.goForward(mActivity, chat, 65);
                        }
                    });
                }

                @Override
                public void onFailure(Long size) {

                }

            });
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView must run before initData, because initData writes into the views it looks up.
        contentView = inflater.inflate(R.layout.fragment_group_qrcode, container, false);
        initView();
        initData();
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Started after the view exists because the handler writes into groupQrCode. The thread
        // also calls getContext() for the size conversion.
        generateQRCodeImage();
    }

    private void generateQRCodeImage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 有效期为当前时间起 604800 秒
                String codeXml = "GroupShare-{\"id\":\"" + gk + "\",\"exp\":" + (System.currentTimeMillis() / 1000L + 604800L) + "}";
                // With key "abc" and a current time of 1000 s, the text is
                // GroupShare-{"id":"abc","exp":605800}. The image is 200dp square, converted to
                // pixels.
                qrCodeBitmap = EncodingUtils.createQRCode(codeXml, Util.dip2px(getContext(),200), Util.dip2px(getContext(),200), null);
                // If encoding fails, no message is sent and the QR view stays empty.
                if(qrCodeBitmap==null||qrCodeBitmap.isRecycled()){
                    return;
                }
                imageHandler.sendEmptyMessage(0);
            }
        }).start();
    }

    private void initData() {
        groupId.setText(mActivity.getString(R.string.group_id)+":" + gk);

        // Cached room JSON is stored under the key value; a missing entry reads as an empty
        // string.
        String itemJson = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE).getString(gk, "");

        // Valid cached JSON is shown at once with no network request; anything else goes through
        // getGroupInfo.
        if (!TextUtils.isEmpty(itemJson) && ChainUtil.isJson(itemJson)) {
            loadDataToView(itemJson);
        }else{

            if (TextUtils.isEmpty(pvk)) {
                // The storage name is the MD5 of "eos_keys_" plus the APP value, and the key
                // inside it is specific to the current account.
                String keyName = Util.md5("eos_keys_" + AppConfiguration.get().APP);
                PersistStorage storage = PersistStorage.getStorage(keyName);
                pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
            }

            // The Chat argument is not used. The callback re-reads room_item and only draws the
            // view if an entry is now present and parses as JSON; otherwise it shows an error and
            // closes the host activity.
            ChainUtil.getGroupInfo(onChain, gk, pvk, new ChatCallback() {
                @Override
                public void callback(Chat chat) {
                    String itemJson = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE).getString(gk, "");
                    if (!TextUtils.isEmpty(itemJson) && ChainUtil.isJson(itemJson)) {
                        loadDataToView(itemJson);
                    } else {
                        Toast.makeText(mActivity, mActivity.getString(R.string.error), Toast.LENGTH_SHORT).show();
                        mActivity.finish();
                    }
                }
            });
        }
    }

    private void loadDataToView(String itemJson) {
        GroupChatItem.ResultBean roomData = new Gson().fromJson(itemJson, GroupChatItem.ResultBean.class);

        if (roomData.getName() != null) {
            groupName.setText(roomData.getName());
        }
        final List<GroupChatItem.ResultBean.MembersBean> members = roomData.getMembers();

        // The icon is chosen in this order: the cover image if set, then a composite of member
        // avatars, then the owner's single avatar.
        if (!TextUtils.isEmpty(roomData.getCover())) {
            // Scales the cover to the icon's layout size and centre-crops it, then plays a scale
            // animation once it loads.
            Picasso.with(mActivity).load(roomData.getCover()).resize(groupIcon.getLayoutParams().width, groupIcon.getLayoutParams().height).centerCrop().into(groupIcon, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    ImageScaleAnimation scaleAnimation = new ImageScaleAnimation(groupIcon);
                    scaleAnimation.start();
                }

                @Override
                public void onError() {
                    groupIcon.setImageResource(R.mipmap.shadow);
                }
            });
        } else if (members != null) {
            // The arrays hold at most JoinLayout.max() entries: if max() were 9, a 12-member group
            // would fill 9 slots. Each slot starts with the current account's id and name so none
            // is empty.
            final Long[] ids = new Long[Math.min(members.size(), JoinLayout.max())];
            final String[] names = new String[Math.min(members.size(), JoinLayout.max())];
            // Counts finished profile callbacks; it is reset on every load so the composite is
            // drawn exactly when the last one arrives.
            loadIndex = 0;
            for (int i = 0; i < Math.min(members.size(), JoinLayout.max()); i++) {
                final int finalPosition = i;
                ids[i] = AppConfiguration.get().ACCOUNT_ID;
                names[i] = AppConfiguration.get().EOS_ACCOUNT_NAME;
                // One profile request per slot. Long.valueOf throws NumberFormatException if a
                // member account is not numeric.
                UserProxy.getInstance().getProfile(Long.valueOf(members.get(i).getAccount()), new EventCallback() {
                    @Override
                    public void callback(final Event event) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Incremented on the UI thread, so the callbacks update the
                                // counter one at a time.
                                loadIndex++;
                                if (ret == 1 && event != null) {
                                    ids[finalPosition] = event.getAccountId();
                                    names[finalPosition] = event.FirstName;
                                    if (!TextUtils.isEmpty(names[finalPosition])) {
                                        // Keeps only the first character of the first name as the
                                        // initial; an empty name becomes "U".
                                        names[finalPosition] = names[finalPosition].substring(0, 1);
                                    } else {
                                        names[finalPosition] = "U";
                                    }

                                    // For a 3-member group, the composite is drawn after the third
                                    // callback, whichever order they arrive in. If a callback
                                    // never comes, no composite is drawn.
                                    if (loadIndex == Math.min(members.size(), JoinLayout.max())) {
                                        FaceLoader.loadMulti(ApplicationContext.getApplication(), 2046552L,
                                                ids, names, groupIcon.getLayoutParams().width, bitmap -> groupIcon.setImageBitmap(bitmap));

                                    }
                                } else {
                                    // A failed lookup falls back to the current account's id with
                                    // the initial "U", so the slot still counts toward the total.
                                    ids[finalPosition] = AppConfiguration.get().ACCOUNT_ID;
                                    names[finalPosition] = "U";
                                    if (loadIndex == Math.min(members.size(), JoinLayout.max())) {
                                        FaceLoader.loadMulti(ApplicationContext.getApplication(), 2046552L,
                                                ids, names, groupIcon.getLayoutParams().width, bitmap -> groupIcon.setImageBitmap(bitmap));
                                    }
                                }
                            }
                        });
                    }
                });
            }
        } else {
            // With no cover and no member list, the owner's profile supplies a single avatar.
            // Long.valueOf requires a numeric owner value.
            UserProxy.getInstance().getProfile(Long.valueOf(roomData.getOwner()), new EventCallback() {
                @Override
                public void callback(final Event event) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null event leaves the icon unchanged.
                            if (event != null) {
                                FaceLoader.load(mActivity, event.getAccountId(), Util.getShortName(event.FirstName, event.LastName),
                                        Util.getBackgroundColor(event.getAccountId()), groupIcon.getLayoutParams().width, groupIcon);
                            }
                        }
                    });
                }
            });
        }
    }

    private void initView() {
        groupId = contentView.findViewById(R.id.group_id);
        groupIcon = contentView.findViewById(R.id.group_icon);
        groupName = contentView.findViewById(R.id.group_name);
        groupQrCode = contentView.findViewById(R.id.iv_group_qrcode);
        qrViewLayout = contentView.findViewById(R.id.qr_view_layout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Shared by all profile callbacks started by one loadDataToView call.
     */
    private int loadIndex;
    /**
     * Temporarily turns on the view's drawing cache with a transparent background, copies the
     * cached bitmap, then restores both settings. It returns null when getDrawingCache yields
     * nothing.
     */
    private Bitmap getViewBitmap(View v) {
        v.clearFocus();
        v.setPressed(false);

        boolean willNotCache = v.willNotCacheDrawing();
        v.setWillNotCacheDrawing(false);
        int color = v.getDrawingCacheBackgroundColor();
        v.setDrawingCacheBackgroundColor(0);
        // A non-zero background colour means any existing cache was drawn over that colour, so the
        // cache is destroyed and rebuilt with a transparent background.
        if (color != 0) {
            v.destroyDrawingCache();
        }
        v.buildDrawingCache();
        Bitmap cacheBitmap = v.getDrawingCache();
        if (cacheBitmap == null) {
            return null;
        }
        // The cache bitmap is released by destroyDrawingCache on the next line, so an independent
        // copy is returned instead.
        Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);
        v.destroyDrawingCache();
        // Restores the caller's cache settings so the snapshot leaves the view's state unchanged.
        v.setWillNotCacheDrawing(willNotCache);
        v.setDrawingCacheBackgroundColor(color);
        return bitmap;
    }
}
