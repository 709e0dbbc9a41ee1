/*
 * Shows a QR code of the backup string handed over from the previous step, together with the
 * account id and first name, and saves it where the user chose. onPost first merges the string
 * into the profile's transfer info under AccountSecurityBarcode and sends the update; only a reply
 * with ret 1 leads to saving. The album option writes a snapshot of the code's layout to a
 * timestamped file and registers it with the media store. The cloud option writes a fixed-name
 * file, obtains a phone number through a verification activity or a login, and uploads the file in
 * postCodetoCloud. The activity is finished after the album save when cloud is unchecked, or after
 * a successful upload.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.common.login.LoginCallback;
import com.garmeren.android.common.login.LoginProxy;
import com.garmeren.android.events.BackUpOKEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Question;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.StringUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.module.adrolling.VerifyForTwilioActivity;
import com.xys.libzxing.zxing.encoding.EncodingUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackUpQRcodeFragment extends Fragment {

    private View contentView;

    private LinearLayout linear_qrcode;
    private TextView text_userid;
    private TextView text_username;
    private    CheckBox check_album;
    private    CheckBox  check_cloud;
    private  ImageView image_qrcode;
    private Activity mActivity;
    /**
     * Kept so both save branches can check that the code was drawn before taking a snapshot; the
     * saved image comes from the whole linear_qrcode layout, not from this bitmap alone.
     */
    private Bitmap qrCodeBitmap;
    private LoginProxy loginProxy;
    private String text4;
    /**
     * Set only in the cloud branch of onPost and read by postCodetoCloud, which runs later from a
     * login or an activity result.
     */
    File filecloud;

    /**
     * Copied from onPost's argument once the profile update succeeds, so the upload callback,
     * which runs after onPost returns, knows whether to post BackUpOKEvent.
     */
    Boolean misSginUP = false;
    /**
     * text4 is put in the arguments bundle as well as the field, because an instance the system
     * recreates without this factory would have only the bundle.
     */
    public static BackUpQRcodeFragment newInstance(Question question) {
        BackUpQRcodeFragment fragment = new BackUpQRcodeFragment();
        fragment.text4 = question.getText4();
        Bundle args = new Bundle();
        args.putString("text4", question.getText4());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        if (getArguments() != null) {
            text4 = getArguments().getString("text4");
        }
        getActivity().supportInvalidateOptionsMenu();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_backup_qrcode, container, false);
        init();
        return contentView;
    }

    private void init() {
        linear_qrcode = (LinearLayout) contentView.findViewById(R.id.linear_qrcode);
        image_qrcode =(ImageView)contentView.findViewById(R.id.image_qrcode);
        text_userid = (TextView) contentView.findViewById(R.id.text_userid);
        text_username = (TextView) contentView.findViewById(R.id.text_username);

        check_album = (CheckBox)contentView.findViewById(R.id.check_album);
        check_cloud = (CheckBox)contentView.findViewById(R.id.check_cloud);

        // The cloud option is made visible only when accountBackS3 is 1; otherwise its visibility
        // stays as inflated.
        if(AppConfiguration.get().accountBackS3==1){

            check_cloud.setVisibility(View.VISIBLE);
        }

        text_userid.setText(mActivity.getString(R.string.user_id) + AppConfiguration.get().ACCOUNT_ID);
        text_username.setText(mActivity.getString(R.string.user_name) + UserProxy.getInstance().getHostUser().FirstName);
        // The QR code is 200dp square. text4 is read back from the arguments when the
        // fragment is recreated.
        qrCodeBitmap = EncodingUtils.createQRCode(text4, Util.dip2px(mActivity, 200), Util.dip2px(mActivity, 200), null);
        image_qrcode.setImageBitmap(qrCodeBitmap);

    }


    /**
     * isSginUP marks a backup made during sign-up; qrcode is the value written under
     * AccountSecurityBarcode. The saving steps are posted with runOnUiThread because they read
     * checkboxes and draw views from inside network callbacks.
     */
    public void onPost(final Boolean isSginUP, final String qrcode) {
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                super.callback(event);
                List<NameValue> nameValues = NameValue.list();
                String transferInfo = event.TransferInfo;
                StringBuffer buf = new StringBuffer();
                String newTransferInfo;
                // When the key already exists, all parsed entries are rebuilt with the new barcode
                // replacing the old one, each as "#key=value " or as "#key " when the value is
                // empty. Example: entries A=1 and AccountSecurityBarcode=old give "#A=1
                // #AccountSecurityBarcode=<qrcode> " in HashMap order. Otherwise the new token is
                // appended to the existing text unchanged.
                if (event.hasTransferInfo("AccountSecurityBarcode")) {
                    Map<String, String> objMap = new HashMap<>();
                    objMap.putAll(event.parseTransferInfo());
                    objMap.put("AccountSecurityBarcode", qrcode);
                    for (String objKey : objMap.keySet()) {
                        String objValue = objMap.get(objKey);
                        if (!TextUtils.isEmpty(objValue)) {
                            buf.append("#" + objKey + "=" + objValue);
                        } else {
                            buf.append("#" + objKey);
                        }
                        buf.append(" ");
                    }
                    newTransferInfo = buf.toString();
                } else {
                    newTransferInfo = transferInfo + " #AccountSecurityBarcode=" + qrcode;
                }

                nameValues.add(new NameValue("transferinfo", newTransferInfo));
                EventProxy.getInstance().eventApi(AppConfiguration.get().PROFILE_ID, nameValues, new EventCallback() {
                    @Override
                    public void callback(Event event) {
                        // A ret of 1 is the only case that proceeds; any other reply leaves the
                        // screen as it is, with no message.
                        if (ret == 1) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    misSginUP = isSginUP;
                                    if (check_album.isChecked()) {

                                        // A missing or recycled bitmap returns from the whole
                                        // runnable, so the cloud branch below is skipped too.
                                        if (qrCodeBitmap == null || qrCodeBitmap.isRecycled()) {
                                            return;
                                        }
                                        File filePath = FileUtil.getDirectory("picture");
                                        filePath.mkdirs();
                                        // The timestamp in the name gives each album save its own
                                        // file.
                                        File myFile = new File(filePath, System.currentTimeMillis() + "-qrcode.jpg");
                                        Bitmap viewBitmap = getViewBitmap(linear_qrcode);
                                        FileUtil.saveBitmap(viewBitmap, myFile);
                                        try {
                                            // insertImage adds a copy to the media store; the scan
                                            // broadcast below also asks the scanner to index the
                                            // file at its own path.
                                            MediaStore.Images.Media.insertImage(mActivity.getContentResolver(), myFile.getAbsolutePath(), myFile.getName(), null);
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                        mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + myFile.getAbsolutePath())));

                                        Toast.makeText(getContext(), getString(R.string.save_to) + " " + myFile.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                                        // When cloud is also checked, the activity stays open so
                                        // that the upload flow can finish it instead.
                                        if (!check_cloud.isChecked()) {
                                            if (misSginUP) {
                                                EventBus.getBus().post(new BackUpOKEvent());
                                            }

                                        mActivity.finish();
                                        }
                                    }
                                    if (check_cloud.isChecked()){
                                        if (qrCodeBitmap == null || qrCodeBitmap.isRecycled()) {
                                            return;
                                        }
                                        File filePath = FileUtil.getDirectory("picture");
                                        filePath.mkdirs();

                                        // The cloud file has a fixed name, so each save overwrites
                                        // the previous one; it is deleted after a successful
                                        // upload.
                                        filecloud = new File(filePath,  "qrcode.jpg");
                                        Bitmap viewcloudBitmap = getViewBitmap(linear_qrcode);
                                        FileUtil.saveBitmap(viewcloudBitmap, filecloud);
                                        // When isInChina is set, the phone number comes from the
                                        // verification activity with request code 12, handled in
                                        // onActivityResult; otherwise it comes from a type 6
                                        // login.
                                        if(TransferConfig.get().isInChina){
                                            VerifyForTwilioActivity.goActivityforResult(mActivity, 12);
                                        }else{
                                            loginProxy = new LoginProxy();

                                            loginProxy.login(6, mActivity, new LoginCallback() {
                                                @Override
                                                public void onSuccess(int userType, String extra, String firstName, String lastName, String email) {
                                                    // The phone number is the part of extra before its
                                                    // last "@", passed through trimTelNum; an extra with
                                                    // no "@" makes substring throw.
                                                    String temp = extra.substring(0, extra.lastIndexOf("@"));
                                                    String phoneNum = StringUtil.trimTelNum(temp);
                                                    postCodetoCloud(phoneNum);
                                                }
                                                @Override
                                                public void onError(String reason) {
                                                }
                                            });
                                        }
                                    }

                                }
                            });
                        }
                    }
                });

            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 6 is forwarded to loginProxy, which the cloud branch created. Request 12 is
        // acted on only when it returned RESULT_OK, and its phoneNum extra is uploaded.
        if (requestCode == 6) {
            if (loginProxy != null) {
                loginProxy.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == 12 && resultCode == Activity.RESULT_OK) {
            String phoneNum = data.getStringExtra("phoneNum");
            postCodetoCloud(phoneNum);
        }
    }

    /**
     * Needs filecloud already written by onPost. The remote key has the form
     * flash/<APP>/<phone>/userCode.jpg; for example, APP demo and phone 12345 give
     * flash/demo/12345/userCode.jpg.
     */
    private void postCodetoCloud(String PhoneNum) {
         String postpath = "flash/" + AppConfiguration.get().APP + "/" + PhoneNum + "/userCode.jpg";
        final TransferMgr transferMgr = new TransferMgr(mActivity);
        transferMgr.upload(postpath, filecloud.getAbsolutePath(), new TransferUploadListener() {
            @Override
            public void onSuccess(Long messageId, String objUrl, String fileUrlHttp) {
                // On success the download URL is only logged, the local copy is removed, and the
                // activity is finished, with BackUpOKEvent posted first after a sign-up.
                String fileUrlHttps = transferMgr.getDownloadUrl(fileUrlHttp);
                Log.i("fileUrlHttp",fileUrlHttps);
                if (filecloud.isFile() && filecloud.exists()) {
                    filecloud.delete();
                }
                Toast.makeText(mActivity,mActivity.getString(R.string.success_save),Toast.LENGTH_SHORT).show();
                if (misSginUP) {
                    EventBus.getBus().post(new BackUpOKEvent());
                }
                mActivity.finish();
            }

            @Override
            public void onFailure(Long aLong) {
                // A failed upload leaves the local file and the activity in place.
                Toast.makeText(mActivity, mActivity.getString(R.string.tip_upload_image_file_failed), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Renders the view through its drawing cache and returns a copy, forcing caching on for the
     * capture and restoring the view's own caching flag and background color afterwards. Returns
     * null if no cache could be built.
     */
    private Bitmap getViewBitmap(View v) {
        v.clearFocus();
        v.setPressed(false);

        boolean willNotCache = v.willNotCacheDrawing();
        v.setWillNotCacheDrawing(false);

        // Reset the drawing cache background color to fully transparent
        // for the duration of this operation
        int color = v.getDrawingCacheBackgroundColor();
        v.setDrawingCacheBackgroundColor(0);

        // A cache built while another background color was set would still hold that color, so it
        // is dropped before rebuilding.
        if (color != 0) {
            v.destroyDrawingCache();
        }
        v.buildDrawingCache();
        Bitmap cacheBitmap = v.getDrawingCache();
        if (cacheBitmap == null) {
            return null;
        }

        // The cache is copied because destroyDrawingCache below releases the bitmap that
        // getDrawingCache returned.
        Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);

        // Restore the view
        v.destroyDrawingCache();
        v.setWillNotCacheDrawing(willNotCache);
        v.setDrawingCacheBackgroundColor(color);

        return bitmap;
    }
}
