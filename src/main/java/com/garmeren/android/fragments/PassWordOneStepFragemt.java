/*
 * Recovers an account key from a QR code image, taken either from the device's photo picker or
 * downloaded from cloud storage. The album path reads the picked image's file path and decodes it
 * on a background thread. The cloud path finds a phone number, either through a login or through a
 * verification screen, builds a storage key from it and fetches the image with Picasso. Both paths
 * check the decoded text for the expected markers, parse its JSON part into the shared `bean` and
 * show the account name in `tv_select`. `nextAction` then posts that `bean` on the event bus.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.common.login.LoginCallback;
import com.garmeren.android.common.login.LoginProxy;
import com.garmeren.android.model.KeyBean;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.StringUtil;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.adrolling.VerifyForTwilioActivity;
import com.google.gson.Gson;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.xys.libzxing.zxing.decode.RGBLuminanceSource;
import com.xys.libzxing.zxing.utils.ALbumQrcodeHelper;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

public class PassWordOneStepFragemt extends Fragment {
    /**
     * Kept as a field so that a result for request code 6 can be handed back to the same proxy
     * that started the login.
     */
    private LoginProxy loginProxy;
    private View contentView;
    private Activity mActivity;
    private Button btn_fromalbum, btn_fromcloud, btn_next;
    private FontTextView tv_select;
    /**
     * Filled only after a QR payload passes the marker check and parses; until then it stays null.
     */
    private KeyBean bean;
    private String photo_path;

    /**
     * Request code for the image picker; `onActivityResult` matches on it to start QR decoding of
     * the chosen file.
     */
    public final static int REQUEST_CODE = 101;
    private ProgressDialog progress;
    /**
     * Picasso holds its Target only weakly, so the anonymous Target is stored here to keep it
     * alive until the load finishes.
     */
    private Target cloudTarget;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragemt_passwordonestep, container, false);
        initView(contentView);
        return contentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is kept; any other context leaves `mActivity` unchanged.
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reassigned from `getActivity()`, so it no longer depends on the `onAttach` cast.
        mActivity = getActivity();
    }

    private void initView(View view) {
        tv_select = (FontTextView) view.findViewById(R.id.tv_select);
        btn_fromalbum = (Button) view.findViewById(R.id.btn_fromalbum);
        btn_fromalbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent innerIntent = new Intent();
                // Below API 19 the older get-content action is used; from 19 on, the document
                // picker is opened instead.
                if (Build.VERSION.SDK_INT < 19) {
                    innerIntent.setAction(Intent.ACTION_GET_CONTENT);
                } else {
                    innerIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                }
                innerIntent.setType("image/*");
                Intent wrapperIntent = Intent.createChooser(innerIntent, "选择二维码图片");
                // The picker is started on the host activity with `REQUEST_CODE`, so its result
                // reaches the activity first.
                mActivity.startActivityForResult(wrapperIntent, REQUEST_CODE);
            }
        });
        btn_fromcloud = (Button) view.findViewById(R.id.btn_fromcloud);
        // The cloud button is made visible only when the account backup flag equals 1; otherwise
        // its visibility comes from the layout.
        if (AppConfiguration.get().accountBackS3 == 1) {
            btn_fromcloud.setVisibility(View.VISIBLE);
        }
        btn_fromcloud.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In China the phone number comes from the verification screen under request code
                // 12. Elsewhere a login of type 6 supplies an account string.
                if (TransferConfig.get().isInChina) {
                    VerifyForTwilioActivity.goActivityforResult(mActivity, 12);
                } else {
                    loginProxy = new LoginProxy();
                    loginProxy.login(6, mActivity, new LoginCallback() {
                        @Override
                        public void onSuccess(int loginType, String account, String refreshToken, String thirdId, String name) {
                            // The phone number is the part before the last "@". For example,
                            // "12345@host" gives "12345", which is then passed through
                            // `trimTelNum`.
                            int end = account.lastIndexOf("@");

                            String phomenumber = account.substring(0, end);

                            phomenumber = StringUtil.trimTelNum(phomenumber);
                            ImageUrlforHttp(phomenumber);
                        }

                        @Override
                        public void onError(String message) {
                        }
                    });
                }
            }
        });
        btn_next = (Button) view.findViewById(R.id.btn_next);
    }



    /**
     * Succeeds only once a decoded account name is shown in `tv_select`. Blank or whitespace-only
     * text shows a prompt instead of posting.
     */
    public void nextAction() {
        if (!TextUtils.isEmpty(tv_select.getText().toString().trim())) {
            EventBus.getBus().post(bean);
        } else {
            Toast.makeText(mActivity, mActivity.getString(R.string.please_select_account_number), Toast.LENGTH_SHORT).show();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK is ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE) {
                String[] proj = {MediaStore.Images.Media.DATA};
                // Looks up the file path of the picked image through the DATA column. The path
                // must be a real file for `BitmapFactory.decodeFile` below.
                Cursor cursor = mActivity.getContentResolver().query(data.getData(), proj, null, null, null);
                if (cursor.moveToFirst()) {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    photo_path = cursor.getString(column_index);
                    // Some providers return no DATA value, so the helper resolves the path from
                    // the URI instead.
                    if (photo_path == null) {
                        photo_path = ALbumQrcodeHelper.getPath(mActivity, data.getData());
                    }
                }
                cursor.close();

                // QR decoding can be slow with TRY_HARDER set, so it runs on a new thread and
                // never on the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final Result result = scanningImage(photo_path);
                        if (result == null) {
                            // Toast needs a Looper on the calling thread, and this worker thread
                            // has none, so one is prepared and run here.
                            Looper.prepare();
                            Toast.makeText(mActivity, "图片格式有误", Toast.LENGTH_SHORT).show();
                            Looper.loop();
                        } else {
                            // Views and `bean` are only touched on the UI thread.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String str = recode(result.toString());
                                    // The text is accepted only if it contains all four markers;
                                    // any other QR content is reported as a format error.
                                    if (str.contains("Info") && str.contains("AccountName") && str.contains("AccountFirstName") && str.contains("AppName")) {
                                        // The JSON starts at the first "{" and runs to the end.
                                        // For example, "X{...}" yields "{...}", which is then
                                        // parsed into a KeyBean.
                                        int first = str.indexOf("{");
                                        int end = str.length();

                                        String answerphone = str.substring(first, end);
                                        Gson gson = new Gson();
                                        bean = gson.fromJson(answerphone, KeyBean.class);
                                        tv_select.setText(bean.getAccountName());
                                    } else {
                                        Toast.makeText(mActivity, "图片格式有误", Toast.LENGTH_SHORT).show();
                                    }

                                }
                            });

                        }
                    }
                }).start();
            } else if (requestCode == 6) {
                // The login proxy is only set after the cloud button's non-China branch, so a
                // stray code 6 result before that is dropped.
                if (loginProxy != null) {
                    loginProxy.onActivityResult(requestCode, resultCode, data);
                }
            } else if (requestCode == 12) {
                //返回去的是电话号码
                String phoneNum = data.getStringExtra("phoneNum");
                // The verification screen returns the number in the "phoneNum" extra, and it goes
                // straight into the download path.
                ImageUrlforHttp(phoneNum);
            }
        }
    }

    private void ImageUrlforHttp(String phomenumber) {
        // A new dialog is created only when none is showing, so repeated taps do not stack
        // dialogs.
        if (progress == null || !progress.isShowing()) {
            progress = ProgressDialog.show(mActivity, null, getString(R.string.checking), false, false);
        }
        // Builds the storage key from the app id and phone number; for app "A" and number "123" it
        // is "flash/A/123/userCode.jpg".
        String key = "flash/" + AppConfiguration.get().APP + "/" + phomenumber + "/userCode.jpg";
        String url = new TransferMgr(mActivity).getDownloadUrl(key);
        // Both memory and network caches are skipped, so a newly uploaded code image is always
        // fetched again.
        Picasso.with(mActivity).load(url).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).into(cloudTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // Both the loaded and failed callbacks dismiss the dialog, so the dialog never
                // outlives the request.
                progress.dismiss();
                parsingCode(bitmap);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                progress.dismiss();
                Toast.makeText(mActivity, mActivity.getString(R.string.tip_load_image_failed), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        });

    }

    /**
     * Applies the same decode, marker check and JSON parse as the album path, but starts from an
     * in-memory bitmap rather than a file.
     */
    private void parsingCode(final Bitmap bitmap) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // `scanningImageforBitmap` returns null when no QR code is found, so null leads to
                // the same error toast.
                final Result result = scanningImageforBitmap(bitmap);
                if (result == null) {
                    Looper.prepare();
                    Toast.makeText(mActivity, "图片格式有误", Toast.LENGTH_SHORT).show();
                    Looper.loop();
                } else {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String str = recode(result.toString());
                            if (str.contains("Info") && str.contains("AccountName") && str.contains("AccountFirstName") && str.contains("AppName")) {
                                int first = str.indexOf("{");
                                int end = str.length();

                                String answerphone = str.substring(first, end);
                                Gson gson = new Gson();
                                bean = gson.fromJson(answerphone, KeyBean.class);
                                tv_select.setText(bean.getAccountName());
                            } else {
                                Toast.makeText(mActivity, "图片格式有误", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                }
            }
        }).start();

    }


    /**
     * Returns null when the file cannot be decoded as an image, or when no readable QR code is
     * found. Either case makes the caller show the format-error toast.
     */
    protected Result scanningImage(String path) {

        Map<DecodeHintType, Object> hints = new LinkedHashMap<>();
        // The UTF-8 hint sets the character set used for the QR text. TRY_HARDER asks ZXing to
        // spend more time on accuracy.
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8"); //设置二维码内容的编码
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

        // 获得待解析的图片
        Bitmap srcBitmap = BitmapFactory.decodeFile(path);
        if (srcBitmap == null) {
            return null;
        }
        RGBLuminanceSource source = new RGBLuminanceSource(srcBitmap);

        BinaryBitmap bitmap1 = new BinaryBitmap(new HybridBinarizer(source));
        QRCodeReader reader = new QRCodeReader();
        try {
            // Any of the three ZXing decode failures is logged and falls through to null.
            return reader.decode(bitmap1, hints);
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
     * Scales an image down by the square root of its area ratio to 400×400. For example, 1200×800
     * gives 960000/160000 = 6, so both sides are scaled by about 0.408, to roughly 490×327. The
     * ratio uses integer division, so 500×400 gives 1 and the bitmap comes back unchanged.
     */
    public static Bitmap getSmallerBitmap(Bitmap bitmap) {
        int w = 400;
        int h = 400;
        int size = bitmap.getWidth() * bitmap.getHeight() / (w * h);
        Bitmap sBitmap;
        if (size > 1) {
            Matrix matrix = new Matrix();
            matrix.postScale((float) (1 / Math.sqrt(size)),
                    (float) (1 / Math.sqrt(size)));
            sBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
            return sBitmap;
        } else {
            return bitmap;
        }
    }


    /**
     * Works like `scanningImage`, but first passes the downloaded bitmap through
     * `ImageUtil.compressBitmap` with a size argument of 100 × 1024.
     */
    protected Result scanningImageforBitmap(Bitmap srcBitmap) {

        Map<DecodeHintType, Object> hints = new LinkedHashMap<>();
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8"); //设置二维码内容的编码
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

        Bitmap bitmapLogo = ImageUtil.compressBitmap(srcBitmap, 100 * 1024);
        RGBLuminanceSource source = new RGBLuminanceSource(bitmapLogo);

        BinaryBitmap bitmap1 = new BinaryBitmap(new HybridBinarizer(source));
        QRCodeReader reader = new QRCodeReader();
        try {
            return reader.decode(bitmap1, hints);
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
     * If every character fits in ISO-8859-1, the characters are read back as those bytes and
     * decoded as GB2312. Plain ASCII text such as "{a}" comes out the same.
     */
    private String recode(String str) {
        String formart = "";
        try {
            // Text that cannot be encoded in ISO-8859-1 already holds wider characters, so it is
            // returned as it is.
            boolean ISO = Charset.forName("ISO-8859-1").newEncoder().canEncode(str);
            if (ISO) {
                formart = new String(str.getBytes("ISO-8859-1"), "GB2312");
            } else {
                formart = str;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // If the charset is not supported, the empty string is returned. The caller's marker check
        // then fails on it.
        return formart;
    }

    public static PassWordOneStepFragemt newInstance() {
        return new PassWordOneStepFragemt();
    }
}
