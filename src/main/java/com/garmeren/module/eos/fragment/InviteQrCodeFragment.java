/*
 * Shows the current account's invite QR code and keeps it in step with the mode picked in a radio
 * group. loadQrcode builds a QRcodeDataBean holding content as its id, an instant-apply flag and
 * the current time. It serializes the bean with Gson and passes it to generateQRCodeImage, which
 * encodes it on a worker thread and has imageHandler show it on the main thread. In instant mode a
 * daemon Timer posts to mHandler once per lifetime period, and each tick calls
 * ChainUtil.allowInstant before a new code is drawn. The options menu saves, shares or scans
 * codes, and a scan result comes back through onActivityResult for routing.
 */
package com.garmeren.module.eos.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.CaptureActivity;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.QRcodeDataBean;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.NewRoomEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.google.gson.Gson;
import com.xys.libzxing.zxing.encoding.EncodingUtils;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class InviteQrCodeFragment extends Fragment {

    /**
     * Host activity, set in onAttach and again in onCreateView; the handlers and callbacks check
     * it or use it for UI work.
     */
    private FragmentActivity activity;
    private View contentView;
    public String title;
    public String content;
    /**
     * Avatar decoded from iconBytes; it is shown next to the name and also embedded in the centre
     * of each generated QR code.
     */
    public Bitmap iconBitmap;
    /**
     * Last generated code, written on the worker thread in generateQRCodeImage and read on the
     * main thread for display, saving and sharing.
     */
    public Bitmap qrCodeBitmap;

    private ImageView imageView;
    private ImageView ivUserIcon;
    private Timer timer;
    /**
     * Key read lazily from PersistStorage on the first instant load and passed to every
     * ChainUtil.allowInstant call.
     */
    private String pvk;
    /**
     * Chain value from the arguments, passed unchanged to ChainUtil.allowInstant.
     */
    private String onChain;
    private RadioGroup rgGroupQr;
    private RadioButton rbtInstant;
    private TextView tvUserName;
    private TextView tvUserAddress;

    /**
     * Sets the fields directly and also stores them in the arguments, so that onCreate can rebuild
     * them when the system recreates the fragment. iconBytes must not be null, because its length
     * is read before decoding.
     */
    public static InviteQrCodeFragment newInstance(String title, String content, String onChain, byte[] iconBytes) {
        InviteQrCodeFragment fragment = new InviteQrCodeFragment();
        fragment.title = title;
        fragment.onChain = onChain;
        fragment.content = content;
        fragment.iconBitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("onChain", onChain);
        args.putString("content", content);
        args.putByteArray("iconBytes", iconBytes);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Created on the thread that builds the fragment, so handleMessage runs there;
     * generateQRCodeImage posts here to move the bitmap from its worker thread onto the view.
     */
    private Handler imageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A message can arrive after the view or activity has gone, so the bitmap is only
            // applied while both are still set.
            if (imageView != null && activity != null) {
                imageView.setImageBitmap(qrCodeBitmap);
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("title");
            onChain = args.getString("onChain");
            content = args.getString("content");
            byte[] iconBytes = args.getByteArray("iconBytes");
            // Decoded again because a recreated fragment gets no bitmap from newInstance, only the
            // bytes saved in the arguments.
            iconBitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
        }
        // Without this call onCreateOptionsMenu would not run and the save, share and scan menu
        // would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_invite_qr_code, container, false);
        activity = getActivity();
        // init runs here rather than in onViewCreated so the views exist before onViewCreated
        // calls loadQrcode.
        init();
        return contentView;
    }

    private void init() {
        // initView must run first because initData and initListener use the views it looks up.
        initView();
        initData();
        initListener();
    }

    private void initData() {
        tvUserName.setText(title);
        if (iconBitmap != null) {
            ivUserIcon.setImageBitmap(iconBitmap);
        }
        // The region label depends only on the device language, not on any profile data.
        tvUserAddress.setText(SystemUtil.isChinese(activity) ? "中国" : "United State");
    }

    private void initView() {
        contentView.setBackgroundResource(R.mipmap.bg_qrcode);
        imageView = contentView.findViewById(R.id.image_view);
        ivUserIcon = contentView.findViewById(R.id.iv_user_icon);
        rgGroupQr = contentView.findViewById(R.id.rgp_check_qr);
        rbtInstant = contentView.findViewById(R.id.rbt_instant);
        tvUserName = contentView.findViewById(R.id.tv_user_name);
        tvUserAddress = contentView.findViewById(R.id.tv_user_address);

        // When a lifetime is configured, the instant option's label reads tip_invite, a line
        // break, then tip_timeout + seconds + tip_second; otherwise it uses the plain
        // instant_accept text.
        if (!TextUtils.isEmpty(AppConfiguration.get().qrLifeTime)) {
            String qrLifeTime = activity.getString(R.string.tip_invite) + "\n"
                    + activity.getString(R.string.tip_timeout) + AppConfiguration.get().qrLifeTime + activity.getString(R.string.tip_second);
            rbtInstant.setText(qrLifeTime);
        } else {
            rbtInstant.setText(activity.getString(R.string.instant_accept));
        }
    }

    private void initListener() {

        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false when there is no usable bitmap leaves the long press unconsumed
                // and skips the save and share.
                if (qrCodeBitmap == null || qrCodeBitmap.isRecycled()) return false;
                File directory = FileUtil.getDirectory("picture");
                directory.mkdirs();
                // Always the same file name, so each save replaces the previous qrcode.jpg in the
                // picture directory.
                File file = new File(directory, "qrcode" + ".jpg");
                FileUtil.saveBitmap(qrCodeBitmap, file);
                // The profile of the signed-in account gives the name and text for the share; the
                // callback can arrive off the main thread, so the share is built in runOnUiThread.
                UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                    @Override
                    public void callback(Event event) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The share is only sent when the profile request reports ret 1;
                                // otherwise nothing is shared.
                                if (ret == 1) {
                                    String title = "";
                                    // When the code holds the app's download URL the title says
                                    // the account shares the app; for any other content it says
                                    // the account is live on the app.
                                    if (content.equals(AppConfiguration.get().downloadUrl)) {
                                        title = event.getAccountName() + " share " + activity.getResources().getString(R.string.app_name) + " with you";
                                    } else {
                                        title = event.getAccountName() + " is live on " + activity.getResources().getString(R.string.app_name);
                                    }
                                    if (TextUtils.isEmpty(event.getAccountName())) {
                                    }
                                    String shareTitle = event.getContent();
                                    String shareUrl = "";
                                    // A share URL is only built for the download-URL case;
                                    // otherwise it stays empty.
                                    if (content.equals(AppConfiguration.get().downloadUrl)) {
                                        shareUrl = "http://app.vendor.example/conf/" + AppConfiguration.get().APP + ".html";
                                    }
                                    String authorName = "";
                                    if (content.equals(AppConfiguration.get().downloadUrl)) {
                                        authorName = AppConfiguration.get().APP;
                                    } else {
                                        authorName = event.getAccountName();
                                    }
                                    // The saved image path goes into the entry, so the file
                                    // written above must exist before sendShare runs.
                                    ShareEntry shareEntry = new ShareEntry(5, title, shareTitle, shareUrl, "", authorName, file.getAbsolutePath(), null);
                                    ShareHelper.sendShare(activity, shareEntry);
                                }
                            }
                        });
                    }
                });
                // Returning false lets the long press continue to other handlers even after a
                // share is started.
                return false;
            }
        });

        rgGroupQr.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any change of the checked radio button rebuilds the code, which starts or stops
                // the instant timer.
                loadQrcode();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // First load of the code, using whichever radio button the layout has checked.
        loadQrcode();
    }

    private void loadQrcode() {
        if (imageView != null) {
            // Clears the old code at once so it is not shown while the new one is encoded.
            imageView.setImageBitmap(null);
        }
        if (rbtInstant != null && rbtInstant.isChecked()) {
            if (TextUtils.isEmpty(pvk)) {
                // Storage name is the md5 of "eos_keys_" plus APP, and the key is "_user_pvk" plus
                // ACCOUNT_ID; an empty default means the next instant load reads it again.
                pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP))
                        .getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
            }
            // A daemon timer, so it does not keep the process alive. Each call makes a new Timer
            // after cancelling one left from an earlier instant selection.
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            timer = new Timer(true);
            // Lifetime in seconds, 120 unless AppConfiguration gives one; a non-numeric value
            // makes Long.valueOf throw NumberFormatException.
            long qrLifeTime = 120;
            if (!TextUtils.isEmpty(AppConfiguration.get().qrLifeTime)) {
                qrLifeTime = Long.valueOf(AppConfiguration.get().qrLifeTime);
            }
            // refresh the instant-apply code once per lifetime period
            timer.schedule(new TimerTask() {
                public void run() {
                    // The task runs on the timer thread, so it only posts message 0 and leaves the
                    // chain call and drawing to mHandler.
                    if (activity == null || mHandler == null) {
                        return;
                    }
                    Message message = new Message();
                    message.what = 0;
                    mHandler.sendMessage(message);
                }
            }, 0, 1000 * qrLifeTime);
        } else {
            if (timer != null) {
                timer.cancel();
                timer.purge();
                // Setting it to null after cancelling means a later instant load starts a fresh
                // Timer.
                timer = null;
            }
            // Drops a tick already queued, so a late instant code cannot replace the plain one
            // built below.
            mHandler.removeMessages(0);
            QRcodeDataBean dataBean = new QRcodeDataBean();
            dataBean.setId(content);
            // A plain code carries instant_apply false and is drawn once, with no chain call.
            dataBean.setInstant_apply(false);
            dataBean.setCreate_time(System.currentTimeMillis());
            Gson gson = new Gson();
            String json = gson.toJson(dataBean);
            generateQRCodeImage(json);
        }
    }

    /**
     * Handles message 0 from the timer; each tick registers the lifetime through
     * ChainUtil.allowInstant and only draws a new instant code if that call reports success.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (activity == null) {
                    return;
                }
                int qrLifeTime = 120;
                if (!TextUtils.isEmpty(AppConfiguration.get().qrLifeTime)) {
                    // Same lifetime as in loadQrcode, parsed with Integer.valueOf here because
                    // allowInstant takes an int.
                    qrLifeTime = Integer.valueOf(AppConfiguration.get().qrLifeTime);
                }
                ChainUtil.allowInstant(onChain, AppConfiguration.get().ACCOUNT_ID, qrLifeTime, pvk, new StateCallback() {
                    @Override
                    public void callback(boolean success) {
                        if (success) {
                            QRcodeDataBean dataBean = new QRcodeDataBean();
                            // The id is still content and the time is the moment of success, so
                            // each period yields a code with a new create_time.
                            dataBean.setId(content);
                            dataBean.setInstant_apply(true);
                            dataBean.setCreate_time(System.currentTimeMillis());
                            Gson gson = new Gson();
                            String json = gson.toJson(dataBean);
                            generateQRCodeImage(json);
                        } else {
                            // On failure the code shown stays empty, because loadQrcode cleared
                            // it, until the next successful tick.
                            Toast.makeText(activity, "error", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        ((DefaultActivity) activity).setActionBarTitle(title);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_option, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.home) {
            activity.onBackPressed();
        } else  if (item.getItemId() == R.id.action_option) {
            // Option values 0, 1 and 2 are the positions checked in onOptionSelected below.
            List<NameValue> list = NameValue.list();
            list.add(new NameValue(getString(R.string.save_qr_code), 0));
            list.add(new NameValue(getString(R.string.share_qr_code), 1));
            list.add(new NameValue(getString(R.string.scan_qr_code), 2));
            OptionListDialog.show(activity, list, new OptionListDialog.OnOptionActionListener() {
                @Override
                public void onOptionSelected(int position) {
                    if (position == 0) {
                        if (qrCodeBitmap == null || qrCodeBitmap.isRecycled())
                            return;
                        File directory = FileUtil.getDirectory("picture");
                        directory.mkdirs();
                        File file = new File(directory, "qrcode" + ".jpg");
                        // Same file as the long-press save; the toast shows its absolute path.
                        FileUtil.saveBitmap(qrCodeBitmap, file);
                        Toast.makeText(getContext(), getString(R.string.save_to) + " " + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                    } else if (position == 1) {
                        if (qrCodeBitmap == null || qrCodeBitmap.isRecycled())
                            return;
                        File directory = FileUtil.getDirectory("picture");
                        directory.mkdirs();
                        File file = new File(directory, "qrcode" + ".jpg");
                        FileUtil.saveBitmap(qrCodeBitmap, file);

                        // Unlike the long-press share, this entry has empty text fields and
                        // carries the bitmap itself, marked as a photo share.
                        ShareEntry shareEntry = new ShareEntry(5, "", "", "", "", "", file.getAbsolutePath(), null, qrCodeBitmap);
                        shareEntry.isSharePhoto = true;
                        ShareHelper.sendShare(activity, shareEntry);
                    } else if (position == 2) {
                        Intent cameraIntent = new Intent(activity, CaptureActivity.class);
                        // Request code 15 is the value onActivityResult checks to recognise the
                        // scan result.
                        activity.startActivityForResult(cameraIntent, 15);
                    }
                }
            });
        }
        // Every item, including the handled ones, still goes to the superclass, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The parameter shadows the content field; it is the JSON to encode, and an empty value
     * produces no image.
     */
    private void generateQRCodeImage(final String content) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // getContext is checked because the thread can outlive the fragment's attachment;
                // encoding needs it for the dp-to-pixel size.
                if (!TextUtils.isEmpty(content) && getContext() != null) {
                    // The code is 200 dp square, converted to pixels for the device, with
                    // iconBitmap placed inside it.
                    qrCodeBitmap = EncodingUtils.createQRCode(content, Util.dip2px(getContext(), 200), Util.dip2px(getContext(), 200), iconBitmap);
                    if (qrCodeBitmap == null || qrCodeBitmap.isRecycled()) return;
                    // The bitmap is only handed to imageHandler after the null and recycled checks
                    // pass; otherwise the view stays cleared.
                    imageHandler.sendEmptyMessage(0);
                }
            }
        }).start();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the timer and clears any queued tick, so no chain call or redraw happens after the
        // fragment is destroyed.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        mHandler.removeMessages(0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // Only a successful result for request 15, the scan started from the menu, is handled.
        if (resultCode == Activity.RESULT_OK && requestCode == 15) {
            Bundle bundle = result.getExtras();
            String scanResult = null;
            if (bundle != null) {
                scanResult = bundle.getString("result");
            }
            if (scanResult == null) return;
            // Any text starting with "http" opens in the in-app browser and skips the keyword
            // lookup.
            if (scanResult.startsWith("http")) {
                BrowserActivity.goActivity(activity, null, scanResult);
            } else {
                String keyword = "";
                if (scanResult.startsWith("caccount://")) {
                    keyword = ":?@" + scanResult.substring(scanResult.lastIndexOf("/") + 1);
                } else if (scanResult.startsWith("croom://")) {
                    keyword = ":+" + scanResult.substring(scanResult.lastIndexOf("/") + 1) + AppConfiguration.get().ACCOUNT_ID;
                } else if (scanResult.startsWith(AppConfiguration.get().APP + "://")) {
                    String custom = scanResult.substring(scanResult.indexOf(":"));
                    String url = "http" + custom;
                    ContainerActivity.go(activity, 13, url);
                }
                // The app-scheme branch leaves keyword empty, so only the caccount and croom cases
                // send a command.
                if (!TextUtils.isEmpty(keyword)) {
                    EventProxy.getInstance().command(1037556L, keyword, null, null, new CommandCallback() {
                        @Override
                        public void callback() {
                            // Only the first returned like is used, and only when ret is 1 and at
                            // least one came back; a NewRoomEvent is posted before its room is
                            // opened.
                            if (ret == 1 && likes.size() > 0) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Like profile = likes.get(0);
                                        EventBus.getBus().post(new NewRoomEvent(1037556L));
                                        RoomActivity.goActivity(activity, profile.ID);
                                    }
                                });
                            }
                        }
                    });
                }
            }
        }
    }
}
