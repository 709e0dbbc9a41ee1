/*
 * Shows one image full screen in a zoomable large-image view and offers actions on it through a
 * long-press menu. The url comes in through the argument bundle. onCreateView downloads it with
 * Glide into a file that feeds the view. onViewCreated separately fetches the bitmap with Picasso
 * on a background thread, saves it and tries to decode a QR code from it. A decoded code is stored
 * in the result field on the UI thread, and loadMoreInfo offers the scan entry only once it is
 * set, so that menu entry depends on the background scan finishing first. Scanning sends the
 * decoded text by its prefix to a browser, web login, account or room binding, group profile or
 * friend invitation, while forwarding re-downloads the image, uploads it and opens a forward
 * screen with a chat built around the uploaded url.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.common.login.LoginProxy;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.bean.GroupQrCodeInfo;
import com.garmeren.android.eos.bean.QRcodeDataBean;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.NewRoomEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.ProgressTarget;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.AddWebLoginDialog;
import com.garmeren.android.view.OptionListDialog;
import com.google.gson.Gson;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.EncodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.shizhefei.view.largeimage.LargeImageView;
import com.shizhefei.view.largeimage.factory.FileBitmapDecoderFactory;
import com.squareup.picasso.Picasso;
import com.xys.libzxing.zxing.decode.RGBLuminanceSource;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.List;

public class LargeImageFragment extends Fragment {
    /**
     * Holds the image address. newInstance sets it directly and onCreate reads it back from the
     * "url" argument, so the argument copy is the one that survives when the fragment is
     * recreated.
     */
    public String url;

    public String PATH_PHOTOGRAPH = "/LXT/";

    private LargeImageView imageView;
    private ProgressBar ringProgressBar;
    /**
     * Set in onAttach and again in onCreate. Every dialog, toast, screen launch and runOnUiThread
     * call in this class goes through it, including calls made from background threads.
     */
    private Activity mActivity;

    /**
     * Decoded QR code of the shown image, or null until the background scan in onViewCreated finds
     * one. It decides whether loadMoreInfo offers the scan entry, and scanImageQrCode reads it.
     */
    private Result result;

    /**
     * The url goes into both the field and the bundle under "url"; onCreate reads the same key, so
     * the two must match.
     */
    public static LargeImageFragment newInstance(String url) {
        LargeImageFragment fragment = new LargeImageFragment();
        fragment.url = url;
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments are null when the fragment was built without newInstance; url then keeps
        // whatever the field already holds.
        if (args != null) {
            url = args.getString("url");
        }
        mActivity = getActivity();
        // Hides the status and navigation bars so the image fills the screen. onAttach has already
        // set mActivity by this point.
        SystemUtil.hideSystemStatusBar(mActivity);
        SystemUtil.hideSystemNavBar(mActivity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is kept, because the fragment later calls finish and
        // runOnUiThread on it.
        if(context instanceof Activity){
            mActivity = (Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_large_image, container, false);

        imageView = rootView.findViewById(R.id.networkDemo_photoView);
        // Only urls starting with "http" are loaded into the view. Any other non-empty url leaves
        // the view blank, but the Picasso scan in onViewCreated still runs for it.
        if (!TextUtils.isEmpty(url) && url.startsWith("http")){
            // Glide fetches the signed url and keeps the download as a file rather than a bitmap,
            // because LargeImageView decodes regions from a file. The ProgressTarget is keyed by
            // the unsigned url.
            Glide.with(mActivity).load(TransferMgr.signUrl(url)).downloadOnly(new ProgressTarget<String, File>(url, null) {

                @Override
                public void onLoadStarted(Drawable placeholder) {
                    super.onLoadStarted(placeholder);
                }

                @Override
                public void onProgress(long progress, long total) {
                    if (total >= 0)
                        progress = progress * 100 / total;
                }

                @Override
                public void onResourceReady(File responsePath, GlideAnimation<? super File> glideAnimation) {
                    super.onResourceReady(responsePath, glideAnimation);
                    // FileBitmapDecoderFactory lets the view decode tiles from the downloaded file
                    // as the user pans and zooms.
                    imageView.setImage(new FileBitmapDecoderFactory(responsePath));
                }

                @Override
                public void getSize(SizeReadyCallback cb) {
                    // Reporting SIZE_ORIGINAL stops Glide from scaling the download, so the file
                    // keeps full resolution for zooming.
                    cb.onSizeReady(SIZE_ORIGINAL, SIZE_ORIGINAL);
                }
            });
        }

        // A single tap finishes the hosting activity, which closes the viewer.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.finish();
            }
        });
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                loadMoreInfo();
                // Returning true consumes the long press, so releasing the finger does not also
                // fire the click that would close the activity.
                return true;
            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!TextUtils.isEmpty(url)){
            // Picasso's get() blocks, so the download and the scan run on their own thread instead
            // of the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        //当输入一个网络图片路径的时候，通过该方法获取到一个Picasso图片对象picasso
                        Bitmap bitmap = Picasso.with(mActivity)
                                .load(url)
                                .get();

                        File pictureFile = FileUtil.getDirectory("downloads");
                        // Makes sure the downloads directory exists before saveBitmap writes into
                        // it. The return value is ignored, so a directory that already exists is
                        // fine.
                        pictureFile.mkdirs();
                        // The file is named after the current time in whole seconds plus ".jpg",
                        // so two scans within the same second would use the same name.
                        pictureFile = new File(pictureFile, System.currentTimeMillis()/1000+".jpg");

                        FileUtil.saveBitmap(bitmap, pictureFile);

                        // The scan reads the saved file back from disk rather than using the
                        // bitmap in memory.
                        Result finalResult = scanningImage(pictureFile.getPath());
                        // When no code is found the temporary file is deleted. When one is found
                        // the file is kept in the downloads folder.
                        if (finalResult == null && pictureFile.exists()) {
                            pictureFile.delete();
                        } else {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The field is written on the UI thread, which is the thread
                                    // that reads it in loadMoreInfo and scanImageQrCode.
                                    result = finalResult;
                                }
                            });
                        }
                    } catch (Exception e) {
                        // A failure in the download, save or scan is only logged. result stays
                        // null, so the menu shows no scan entry.
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * 扫描二维码图片的方法
     */
    private Result scanningImage(String path) {
        Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8"); //设置二维码内容的编码

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes the file with default options, so the bitmap is loaded at full size. An
        // unreadable file gives null, and the method reports no code.
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }

        RGBLuminanceSource source = new RGBLuminanceSource(bitmap);
        // HybridBinarizer turns the luminance of the bitmap pixels into the black-and-white matrix
        // that QRCodeReader works on.
        BinaryBitmap bitmap1 = new BinaryBitmap(new HybridBinarizer(source));
        QRCodeReader reader = new QRCodeReader();

        try {
            // decode throws instead of returning null when it finds no code, a bad checksum or an
            // unreadable format. Each of these is logged and falls through to the null return
            // below.
            return reader.decode(bitmap1);
        } catch (NotFoundException e) {
            e.printStackTrace();
        } catch (ChecksumException e) {
            e.printStackTrace();
        } catch (FormatException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the long-press menu. Each entry carries the integer 1, 2 or 3, and the listener
     * switches on those same values to pick save, scan or forward.
     */
    private void loadMoreInfo(){
        List<NameValue> options = NameValue.list();
        // Save is always offered.
        options.add(new NameValue(mActivity.getString(R.string.save), Integer.valueOf(1)));
        if (result != null){
            options.add(new NameValue(mActivity.getString(R.string.scan_pic_qr_code), Integer.valueOf(2)));
        }
        // Forward is offered only when a group chat id is configured.
        if (!TextUtils.isEmpty(AppConfiguration.get().profileGroupChatId)){
            options.add(new NameValue(mActivity.getString(R.string.forward), Integer.valueOf(3)));
        }
        // The cast requires the host activity to be a FragmentActivity; any other host throws
        // ClassCastException here.
        OptionListDialog.show((FragmentActivity) mActivity, options, new OptionListDialog.OnOptionActionListener() {
            @Override
            public void onOptionSelected(int position) {
                switch (position){
                    case 1:
                        saveImageView();
                        break;
                    case 2:
                        scanImageQrCode();
                        break;
                    case 3:
                        sendForward();
                        break;
                }
            }
        });
    }

    private void sendForward() {
        // Downloads the image again on a background thread, because Picasso's get() blocks.
        // addUploadImage is then called from this same thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File pictureFile = FileUtil.getDirectory("picture");
                    pictureFile.mkdirs();
                    // Always the same file name, so each share overwrites the file left by the
                    // previous one.
                    pictureFile = new File(pictureFile, "pic_share.jpg");

                    Bitmap bitmap = Picasso.with(mActivity)
                        .load(url)
                            .get();

                    // A null bitmap skips both the save and the upload. Any exception is only
                    // logged.
                    if (bitmap != null){
                        FileUtil.saveBitmap(bitmap, pictureFile);
                        addUploadImage(pictureFile);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }
    private void addUploadImage(final File file) {
        if(file.exists()){
            // Upload key built from the account id and the current time in seconds. For example,
            // account 42 gives "file/42/pg-<seconds>.jpg".
            final String key = "file/" + AppConfiguration.get().ACCOUNT_ID + "/pg-" + System.currentTimeMillis() / 1000 + ".jpg";
            final TransferMgr transferMgr = new TransferMgr(mActivity);
            // Nothing happens when the file does not exist. On failure the listener does nothing,
            // so the local file stays until the next share overwrites it.
            transferMgr.upload(key, file.getAbsolutePath(), new TransferUploadListener() {
                @Override
                public void onSuccess(Long eventId, String key, final String objectKey) {
                    // The success work runs on the UI thread because it ends by starting another
                    // screen.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(file.exists()){
                                // The local copy is removed only after a successful upload.
                                file.delete();
                            }

                            // The download url is built from the objectKey the upload reports, not
                            // from the key that was sent.
                            String download = transferMgr.getDownloadUrl(objectKey);
                            EosHotNewsBean eosHotNewsBean = new EosHotNewsBean();
                            eosHotNewsBean.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
                            eosHotNewsBean.setCreate_time(System.currentTimeMillis() / 1000);
                            eosHotNewsBean.setImage_url(download);

                            // The chat message body is the bean as Gson JSON, holding the account
                            // id, the creation time in seconds and the image url.
                            String content = new Gson().toJson(eosHotNewsBean);

                            Chat chat = new Chat();
                            chat.AccountID = AppConfiguration.get().ACCOUNT_ID;
                            chat.Message = content;
                            chat.FromID = AppConfiguration.get().ACCOUNT_ID;
                            chat.OriginalID = AppConfiguration.get().ACCOUNT_ID;
                            // CreateTime reuses the bean's seconds value, so the chat and its
                            // embedded JSON carry the same time.
                            chat.CreateTime = eosHotNewsBean.getCreate_time();

                            ContainerActivity.goForward(mActivity, chat, 65);
                        }
                    });
                }

                @Override
                public void onFailure(Long eventId) {
                }
            });
        }
    }

    /**
     * 二维码扫描解析用来转码用的
     */
    private String recode(String text){
        String formart = "";
        try{
            boolean ISO = Charset.forName("ISO-8859-1").newEncoder().canEncode(text);
            if (ISO){
                formart = new String(text.getBytes("ISO-8859-1"),"GB2312");
            }else{
                formart = text;
            }
        }catch(UnsupportedEncodingException e){
            e.printStackTrace();
        }
        return formart;
    }

    private void scanImageQrCode(){
        // Reached only from the menu entry that appears once result is set. Result.toString()
        // gives the decoded text.
        String str = recode(result.toString());
        if (str != null) {
            // Order matters: "http" is tested first, then JSON, then each prefix. The last test
            // uses the configured APP scheme, and text that matches none of them is ignored.
            if (str.startsWith("http")) {
                BrowserActivity.goActivity(mActivity, null, str);
            } else {
                // A JSON payload is treated as a friend invitation.
                if (ChainUtil.isJson(str)){
                    //Pair
                    dealInviteFriend(str);
                }
                else if (str.startsWith("login-")) {
                    loadWebLogin(str);
                }else if(str.startsWith("caccount://")){
                    String accounts = str.substring(str.lastIndexOf("/") + 1); //Account
                    accounts = ":?@"+accounts;
                    bindAccount(accounts);
                }else if(str.startsWith("GroupShare-")){
                    // Takes the text after the last hyphen. For example, "GroupShare-{...}" gives
                    // "{...}", and it is loaded only if it parses as JSON.
                    String infoStr = str.substring(str.lastIndexOf("-") + 1);
                    if (ChainUtil.isJson(infoStr)){
                        loadGroupInfo(infoStr); // Group
                    }
                }else if(str.startsWith("croom://")){
                    String roomInfo = str.substring(str.lastIndexOf("/") + 1);
                    // Wraps the room part with ":+" and appends the account's own id. For example,
                    // room "r1" and account 42 give ":+r142".
                    roomInfo = ":+"+roomInfo+AppConfiguration.get().ACCOUNT_ID;
                    bindAccount(roomInfo);
                }else if(str.startsWith(AppConfiguration.get().APP+"://")){
                    String webUrl = "http"+str.substring(str.indexOf(":"));
                    ContainerActivity.go(mActivity, 13, webUrl);
                }
            }
        }
    }

    private void saveImageView(){
        // Saving downloads from the original url again rather than reusing the file the view
        // loaded.
        FileUtil.donwloadImg(mActivity, url);
    }

    private void bindAccount(final String url) {
        // The url parameter here is the command string built by scanImageQrCode and hides the
        // image url field. ret and likes come from CommandCallback; only ret 1 with at least one
        // like leads anywhere.
        EventProxy.getInstance().command(1037556L, url, null, null,
                new CommandCallback() {
                    @Override
                    public void callback() {
                        if (ret == 1 && likes.size() > 0) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final Like like = likes.get(0);
                                    // Posts a NewRoomEvent with the same command id before opening
                                    // the room of the first like returned.
                                    EventBus.getBus().post(new NewRoomEvent(1037556L));
                                    RoomActivity.goActivity(mActivity, like.ID);
                                }
                            });
                        }
                    }
                });
    }

    private void dealInviteFriend(String qrCodeStr) {
        QRcodeDataBean qRcodeDataBean = new Gson().fromJson(qrCodeStr, QRcodeDataBean.class);
        if (qRcodeDataBean != null) {
            String ACCOUNT_PVK = "_user_pvk" + AppConfiguration.get().ACCOUNT_ID; // find key from sharePre
            // The key is read from storage named by the md5 of "eos_keys_" plus APP, under
            // "_user_pvk" plus the account id. It is empty when nothing is stored.
            String pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString(ACCOUNT_PVK, "");

            // Instant-apply codes add the friend directly and must still be within their lifetime.
            // Other codes go to the invitation flow in goInviteFriend.
            if (qRcodeDataBean.getInstant_apply()) {
                final ProgressDialog progress = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.please_wait), false, false);
                int lifeTime = 120;
                if (!TextUtils.isEmpty(AppConfiguration.get().qrLifeTime)){
                    lifeTime = Integer.valueOf(AppConfiguration.get().qrLifeTime);
                }
                // Lifetime defaults to 120 seconds unless qrLifeTime is configured. The age is
                // measured in milliseconds, so create_time must be in milliseconds. With 120, a
                // code 90000 ms old passes the 120000 limit, and one 130000 ms old is reported as
                // expired.
                boolean isLifeTime = System.currentTimeMillis() - qRcodeDataBean.getCreate_time() <= 1000 * lifeTime;
                if (isLifeTime){
                    // Looks up the profile of the id in the code to get the AccountID that
                    // instantApply needs.
                    UserProxy.getInstance().getProfile(Long.valueOf(qRcodeDataBean.getId()), new EventCallback() {

                        @Override
                        public void callback(Event event) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // ret comes from EventCallback. Every exit path below
                                    // dismisses the progress dialog before showing its toast.
                                    if (ret != 1 || event == null) {
                                        progress.dismiss();
                                        Toast.makeText(mActivity, R.string.tip_add_friend_failed, Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    ChainUtil.instantApply(AppConfiguration.get().profileInviteContractId, AppConfiguration.get().ACCOUNT_ID, event.AccountID, pvk, new StateCallback() {
                                        @Override
                                        public void callback(boolean isSuccess) {
                                            if (isSuccess) {
                                                EventBus.getBus().post(new ChatChangedEvent(2, new Chat()));
                                                progress.dismiss();
                                                Toast.makeText(mActivity, R.string.tip_add_friend_success, Toast.LENGTH_SHORT).show();
                                            } else {
                                                progress.dismiss();
                                                Toast.makeText(mActivity, R.string.tip_add_friend_failed, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    });
                }else {
                    progress.dismiss();
                    Toast.makeText(mActivity, R.string.tip_qrcode_expired, Toast.LENGTH_SHORT).show();
                }
            } else {
                goInviteFriend(qRcodeDataBean.getId());
            }
        }
    }

    private void goInviteFriend(final String id) {
        final ProgressDialog progress = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.please_wait), false, false);
        String ACCOUNT_PVK = "_user_pvk" + AppConfiguration.get().ACCOUNT_ID; // find key from sharePre
        String pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString(ACCOUNT_PVK, "");
        // The code's id is compared as a string with the own account id, so inviting yourself is
        // refused before any chain call is made.
        if (id.equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID))){
            progress.dismiss();
            Toast.makeText(mActivity, "you can't invite yourself!", Toast.LENGTH_SHORT).show();
            return;
        }
        // Without a configured invite contract id the invitation fails at once, with the same
        // failure toast as a failed apply.
        if (!TextUtils.isEmpty(AppConfiguration.get().profileInviteContractId)){
            ChainUtil.apply(AppConfiguration.get().profileInviteContractId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), id, pvk, new StateCallback() {
                @Override
                public void callback(boolean isSuccess) {
                    progress.dismiss();
                    if (isSuccess){
                        Toast.makeText(mActivity, mActivity.getString(R.string.tip_invite_success), Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(mActivity, mActivity.getString(R.string.tip_invite_failed), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }else {
            progress.dismiss();
            Toast.makeText(mActivity, mActivity.getString(R.string.tip_invite_failed), Toast.LENGTH_SHORT).show();
        }
    }

    private void loadWebLogin(final String scanResult){
        LoginProxy loginProxy = new LoginProxy();
        // The whole scanned "login-" text is passed on. On success AddWebLoginDialog shows the
        // same text; a failure shows nothing.
        loginProxy.scanLoginToWeb(mActivity, AppConfiguration.get().ACCOUNT_ID, scanResult, new StateCallback() {
            @Override
            public void callback(final boolean ret) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret){
                            AddWebLoginDialog.show((FragmentActivity) mActivity, scanResult);
                        }
                    }
                });
            }
        });
    }

    private void loadGroupInfo(String infoStr){
        GroupQrCodeInfo groupQrCodeInfo = new Gson().fromJson(infoStr, GroupQrCodeInfo.class);
        // Opens the group profile under the configured group chat id, using the id parsed from the
        // JSON.
        ContainerActivity.groupProfile(mActivity, AppConfiguration.get().profileGroupChatId, mActivity.getString(R.string.group_info), groupQrCodeInfo.getId());
    }
}
