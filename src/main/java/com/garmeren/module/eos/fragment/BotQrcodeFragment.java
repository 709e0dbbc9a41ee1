/*
 * Shows a QR code for joining the chat identified by gk, along with that chat's name, id and icon,
 * and lets the user save, forward or share the rendered card. newInstance stores the arguments,
 * and onCreate reads them back. onCreateView binds the views and fills the header from a
 * SharedPreferences cache or a chain lookup. onViewCreated then encodes the QR bitmap on a worker
 * thread and hands it to the main thread through imageHandler. The menu uses qrCodeBitmap only as
 * a readiness check; what it saves is a snapshot of qrViewLayout taken by getViewBitmap, and
 * forwarding uploads that snapshot and opens a chat carrying its download URL.
 */
package com.garmeren.module.eos.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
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
import com.garmeren.android.eos.bean.Bot;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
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

public class BotQrcodeFragment extends Fragment {

    private String gk;                          //当前要加入的群
    /**
     * Carried through unchanged into the forwarded chat's ExtraInfo as "#onChain=" followed by
     * this value.
     */
    private String onChain;
    /**
     * Private key string, loaded from persistent storage only when the bot cache misses, then
     * passed to the chain lookup.
     */
    private String pvk;
    private ImageView groupQrCode;                  //群聊的QRCode
    private Bitmap qrCodeBitmap;                    //群聊QRCode的图片
    private View contentView;
    private Activity mActivity;
    private FontTextView                groupId;
    private ImageView groupIcon;
    private FontTextView                groupName;
    private RelativeLayout qrViewLayout;
    /**
     * Counts profile callbacks that have returned for the member avatar grid; it is reset to 0
     * before each batch so the composite icon is drawn once every requested slot has answered.
     */
    private int loadIndex;

    /**
     * The values are also kept in the arguments Bundle, so they are restored if the system
     * recreates the fragment.
     */
    public static BotQrcodeFragment newInstance(String gk, String onChain) {

        BotQrcodeFragment fragment = new BotQrcodeFragment();
        fragment.gk = gk;
        fragment.onChain = onChain;
        Bundle args = new Bundle();
        args.putString("gk", gk);
        args.putString("onChain", onChain);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments override the fields, so a fragment recreated through the no-argument
        // constructor still gets gk and onChain back.
        Bundle args = getArguments();
        if (args != null) {
            onChain = args.getString("onChain");
            gk = args.getString("gk");
        }
        mActivity = getActivity();
        // Without this the host never calls onCreateOptionsMenu and the option menu stays empty.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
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
        } else if (item.getItemId() == R.id.action_option) {
            // The number given with each label is what onOptionSelected receives, so 0 saves, 1
            // forwards and 2 shares.
            List<NameValue> nameValues = NameValue.list();
            nameValues.add(new NameValue(getString(R.string.save_qr_code), 0));
            nameValues.add(new NameValue(getString(R.string.forward), 1));
            nameValues.add(new NameValue(getString(R.string.share_qr_code), 2));
            OptionListDialog.show((FragmentActivity) mActivity, nameValues, new OptionListDialog.OnOptionActionListener() {
                @Override
                public void onOptionSelected(int option) {
                    // Returns quietly until the worker thread has produced the QR bitmap, so the
                    // card is never captured before its code is drawn.
                    if (qrCodeBitmap == null || qrCodeBitmap.isRecycled()) {
                        return;
                    }
                    File directory = FileUtil.getDirectory("picture");
                    directory.mkdirs();
                    if (option == 0) {
                        // Named after gk, so each chat gets its own file and saving the same chat
                        // again overwrites it.
                        File file = new File(directory, gk+".jpg");
                        FileUtil.saveBitmap(getViewBitmap(qrViewLayout), file);
                        try {
                            // Copies the image into the device gallery; a FileNotFoundException is
                            // only logged, and the broadcast and toast below still run.
                            MediaStore.Images.Media.insertImage(mActivity.getContentResolver(), file.getAbsolutePath(), file.getName(), null);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getAbsolutePath())));

                        Toast.makeText(getContext(), getString(R.string.save_to) + " " + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                    } else if (option == 1) {
                        // A fixed name reused for every forward; addUploadImage deletes it after a
                        // successful upload.
                        File file = new File(directory, "botshare.jpg");
                        FileUtil.saveBitmap(getViewBitmap(qrViewLayout), file);
                        addUploadImage(file);
                    } else if (option == 2) {
                        File file = new File(directory, "qr_share.jpg");
                        Bitmap bitmap = getViewBitmap(qrViewLayout);
                        FileUtil.saveBitmap(bitmap, file);
                        // The share receives both the saved file path and the in-memory bitmap,
                        // and isSharePhoto marks it as an image share.
                        ShareEntry share = new ShareEntry(5, "", "", "", "", "", file.getAbsolutePath(), null, bitmap);
                        share.isSharePhoto = true;
                        ShareHelper.sendShare(mActivity, share);
                    }

                }
            });
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing when the file is missing. The remote name is file/<account
     * id>/pg-<seconds>.jpg, using integer division, so currentTimeMillis 1234567 gives
     * pg-1234.jpg.
     */
    private void addUploadImage(final File file) {
        if (file.exists()) {
            String fileName = "file/" + AppConfiguration.get().ACCOUNT_ID + "/pg-" + System.currentTimeMillis() / 1000L + ".jpg";
            final TransferMgr mgr = new TransferMgr(mActivity);
            mgr.upload(fileName, file.getAbsolutePath(), new TransferUploadListener() {

                @Override
                public void onSuccess(Long totalSize, String path, final String key) {
                    // The chat screen is opened and the file deleted on the UI thread, because the
                    // upload listener is not assumed to run there.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The local copy is removed only after success; on failure it stays on
                            // disk.
                            if (file.exists()) {
                                file.delete();
                            }
                            String downloadUrl = mgr.getDownloadUrl(key);
                            // The chat message body is this bean as JSON: sender account, creation
                            // time in seconds and the uploaded image URL.
                            EosHotNewsBean data = new EosHotNewsBean();
                            data.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
                            data.setCreate_time(System.currentTimeMillis()/1000L);
                            data.setImage_url(downloadUrl);
                            Gson gson = new Gson();
                            String jsonObject = gson.toJson(data);

                            // Addressed to gk, with gk also as title and tag_Action; CreateTime
                            // reuses the bean's seconds so both timestamps match.
                            Chat chat = new Chat();
                            chat.AccountID = AppConfiguration.get().ACCOUNT_ID;
                            chat.Message = jsonObject;
                            chat.Address = gk;
                            chat.FromID = AppConfiguration.get().ACCOUNT_ID;
                            chat.OriginalID = AppConfiguration.get().ACCOUNT_ID;
                            chat.ExtraInfo = "#onChain="+ onChain;
                            chat.Title = gk;
                            chat.tag_Action = gk;
                            chat.CreateTime = data.getCreate_time();

                            ContainerActivity.goForward(mActivity, chat, 65);
                        }
                    });
                }

                @Override
                public void onFailure(Long totalSize) {
                }
            });
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView must run before initData, because initData writes straight into the bound
        // views.
        contentView = inflater.inflate(R.layout.fragment_group_qrcode, container, false);
        initView();
        initData();
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Started only once the view exists, because imageHandler writes into groupQrCode.
        generateQRCodeImage();
    }

    private void generateQRCodeImage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Payload is "GroupShare-" followed by JSON with the id and an expiry 604800
                // seconds (seven days) ahead; at 1000 seconds now, exp is 605800.
                String data = "GroupShare-{\"id\":\"" + gk
                        + "\",\"exp\":" + (604800 + System.currentTimeMillis() / 1000) + "}";
                // Encodes a square of 200dp converted to pixels on this background thread; the
                // result is published through the shared field.
                qrCodeBitmap = EncodingUtils.createQRCode(data, Util.dip2px(getContext(), 200), Util.dip2px(getContext(), 200), null);
                // The main thread is told to display the code only when encoding produced a usable
                // bitmap.
                if (qrCodeBitmap != null && !qrCodeBitmap.isRecycled()) {
                    imageHandler.sendEmptyMessage(0);
                }
            }
        }).start();
    }

    /**
     * A Handler built with no looper argument binds to the looper of the thread that constructs
     * the fragment, which is where handleMessage then runs.
     */
    private Handler imageHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            groupQrCode.setImageBitmap(qrCodeBitmap);
        }
    };

    private void initData() {
        // Shows the bot id label followed by a colon and gk.
        groupId.setText(mActivity.getString(R.string.bot_id) +":"+gk);
        String cacheKey = "bot_item";
        // Cached bot JSON lives in the "bot_item" preferences file under the key gk; when it is
        // present and valid, no network call is made.
        SharedPreferences sp = mActivity.getSharedPreferences(cacheKey, Context.MODE_PRIVATE);
        String cachedA = sp.getString(gk,"");

        if (!TextUtils.isEmpty(cachedA) && ChainUtil.isJson(cachedA)){
            loadDataToView(cachedA);
        }else{
            // The key is read from storage only once and then kept in pvk.
            if (TextUtils.isEmpty(pvk)) {
                // The storage name is the MD5 of "eos_keys_" plus APP, and the key inside it is
                // "_user_pvk" plus the account id.
                pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP))
                        .getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
            }

            ChainUtil.getBotItemApi(AppConfiguration.get().profileBotId,
                AppConfiguration.get().chainDbDomain, String.valueOf(AppConfiguration.get().ACCOUNT_ID),
                gk, pvk, (success, chats) -> {
                    // A failed or empty result leaves the header unchanged; only the first
                    // returned chat is used.
                    if (!success || chats.size() <= 0) {
                        return;
                    }
                    Chat chat = chats.get(0);
                    loadDataToView(chat.Message);
            });
        }
    }

    private void loadDataToView(String message){
        Gson gson = new Gson();
        Bot.ResultBean data = new Gson().fromJson(message, Bot.ResultBean.class);
        if (data.getName() != null) {
            groupName.setText(data.getName());
        }
        final java.util.List<Bot.ResultBean.MembersBean> members = data.getMembers();

        // Icon priority: the cover image first, then a grid of member avatars, then the owner's
        // own avatar.
        if (!TextUtils.isEmpty(data.getCover())) {
            // The cover is resized to the icon's layout size and centre-cropped; on error a shadow
            // placeholder is shown.
            Picasso.with(mActivity).load(data.getCover()).resize(groupIcon.getLayoutParams().width, groupIcon.getLayoutParams().height).centerCrop()
                    .into(groupIcon, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            new ImageScaleAnimation(groupIcon).start();
                        }

                        @Override
                        public void onError() {
                            groupIcon.setImageResource(R.mipmap.shadow);
                        }
                    });
        } else if (members != null) {
            // Both arrays are capped at JoinLayout.max(); every slot is prefilled with the current
            // user's id and EOS name so none is empty before its profile arrives.
            final Long[] ids = new Long[Math.min(members.size(), JoinLayout.max())];
            final String[] names = new String[Math.min(members.size(), JoinLayout.max())];
            loadIndex = 0;
            for (int i = 0; i < Math.min(members.size(), JoinLayout.max()); i++) {
                ids[i] = AppConfiguration.get().ACCOUNT_ID;
                names[i] = AppConfiguration.get().EOS_ACCOUNT_NAME;
                final int finalPosition = i;
                // The lookups run in parallel and may finish in any order; finalPosition keeps
                // each result in its own slot.
                UserProxy.getInstance().getProfile(Long.valueOf(members.get(i).getAccount()), new EventCallback() {
                    @Override
                    public void callback(final Event event) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Incremented on the UI thread, so the counting is serial even
                                // though the callbacks arrive concurrently.
                                loadIndex++;
                                if (ret != 1 || event == null) {
                                    // A failed lookup fills its slot with the current user's id
                                    // and the letter "U".
                                    ids[finalPosition] = AppConfiguration.get().ACCOUNT_ID;
                                    names[finalPosition] = "U";
                                    // The composite icon is drawn only when the callback count
                                    // reaches the slot count, for example the third of three.
                                    if (loadIndex == Math.min(members.size(), JoinLayout.max())) {
                                        FaceLoader.loadMulti(ApplicationContext.getApplication(), 2046552l, ids, names, groupIcon.getLayoutParams().width,
                                                bitmap -> groupIcon.setImageBitmap(bitmap));
                                    }
                                } else {
                                    ids[finalPosition] = event.getAccountId();
                                    names[finalPosition] = event.FirstName;
                                    if (!TextUtils.isEmpty(names[finalPosition])) {
                                        // Only the first character of the first name is kept as
                                        // the avatar initial; an empty name becomes "U".
                                        names[finalPosition] = names[finalPosition].substring(0, 1);
                                    } else {
                                        names[finalPosition] = "U";
                                    }
                                    if (loadIndex == Math.min(members.size(), JoinLayout.max())) {
                                        FaceLoader.loadMulti(ApplicationContext.getApplication(), 2046552l, ids, names, groupIcon.getLayoutParams().width,
                                                bitmap -> groupIcon.setImageBitmap(bitmap));
                                    }
                                }
                            }
                        });
                    }
                });
            }
        } else {
            // With no cover and no member list, the owner's profile supplies the avatar; a null
            // event leaves the icon untouched.
            UserProxy.getInstance().getProfile(Long.valueOf(data.getOwner()), new EventCallback() {
                @Override
                public void callback(final Event event) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (event != null) {
                                FaceLoader.load(mActivity, event.getAccountId(), Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.getAccountId()), groupIcon.getLayoutParams().width, groupIcon);
                            }
                        }
                    });
                }
            });
        }
    }

    private void initView() {
        groupId = (FontTextView) contentView.findViewById(R.id.group_id);
        groupIcon = (ImageView) contentView.findViewById(R.id.group_icon);
        groupName = (FontTextView) contentView.findViewById(R.id.group_name);
        groupQrCode = (ImageView) contentView.findViewById(R.id.iv_group_qrcode);
        qrViewLayout = (RelativeLayout) contentView.findViewById(R.id.qr_view_layout);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Snapshots a view through its drawing cache and afterwards restores the caching flag and
     * background colour it changed.
     */
    private Bitmap getViewBitmap(View v) {
        v.clearFocus();
        v.setPressed(false);
        boolean willNotCache = v.willNotCacheDrawing();
        v.setWillNotCacheDrawing(false);
        int color = v.getDrawingCacheBackgroundColor();
        // A zero background gives the snapshot a transparent background; if the colour was
        // different, an older cache is destroyed so it is rebuilt with the new background.
        v.setDrawingCacheBackgroundColor(0);
        if (color != 0) {
            v.destroyDrawingCache();
        }
        v.buildDrawingCache();
        Bitmap cacheBitmap = v.getDrawingCache();
        // Returns null when no cache could be built.
        if (cacheBitmap == null) {
            return null;
        }
        // Copied because the cache bitmap is released by destroyDrawingCache on the next line.
        Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);
        v.destroyDrawingCache();
        v.setWillNotCacheDrawing(willNotCache);
        v.setDrawingCacheBackgroundColor(color);
        return bitmap;
    }
}
