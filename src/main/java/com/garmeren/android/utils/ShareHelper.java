/*
 * Routes a ShareEntry to one of several share paths: a plugin ShareCore, a mini-program share, a
 * rendered card image, or a popup of share tiles that ends in either a plugin or an Android
 * chooser intent. When the entry carries a chat, sendShare first fetches the event behind it and
 * then, on the UI thread, picks the path from the event's transfer info and the chat's Type. Card
 * images are made by inflating a layout and filling its text, QR code and avatar. The view is then
 * laid out at screen size without being attached to a window, and drawn to a bitmap on a new
 * thread. Each share with a non-zero ircID also runs a once-a-day points claim, whose day is kept
 * in two static fields that sendShare writes and PointsClaimCallback reads later.
 */
package com.garmeren.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.common.PluginManager;
import com.garmeren.android.common.share.ShareCore;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.widget.FontTextView;
import com.squareup.picasso.Picasso;
import com.xys.libzxing.zxing.encoding.EncodingUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

/**
 * help do the share
 *
 * @see #sendShare(android.app.Activity,  ShareEntry) 分享
 * @see #sendSilent(android.app.Activity,  ShareEntry) 通过插件实现分享
 * @see #shareImage(android.app.Activity, ShareEntry) 分享图片
 */

public class ShareHelper {
    private final static String TAG = "ShareHelper";

    /**
     * Entry point for all shares. A non-system plugin is used directly. PLUGIN_SYSTEM first shows
     * the tile popup, whose click sets entry.plugin and then either shares through Android intents
     * or calls this method again with the chosen plugin. Every call, including that second one,
     * repeats the daily points check at the top.
     */
    public static void sendShare(final Activity activity, final ShareEntry entry) {
        // The points claim runs only when an ircID is configured; zero turns it off.
        if (AppConfiguration.get().ircID != 0) {
            // Kept in a static field so PointsClaimCallback can save this same day after the
            // server answers.
            dayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            sharedPreferences = activity.getSharedPreferences(
                    AppConfiguration.get().APP + "date", Context.MODE_PRIVATE);
            // A missing key reads as 0, which never matches a day of month (1 to 31), so the first
            // share ever always claims. The key is written only by PointsClaimCallback when the
            // claim returns items, so a claim that returns none is tried again on the next share.
            if (sharedPreferences.getInt("dayOfMonth", 0) != dayOfMonth) {
                claimPoints(activity);
            } else {
                CLog.e("TAG", "=======今天领过了=======");
            }
        }

        if (entry.plugin!=PluginManager.PLUGIN_SYSTEM){
            // pluginShare returns an Object that is cast to ShareCore; when it returns null,
            // nothing is shared.
            final Object pluginObject  = PluginManager.pluginShare(entry.plugin);
            if(pluginObject!=null){
                final ShareCore core = (ShareCore) pluginObject;
                // With a chat, the event it follows must be fetched first, because that event's
                // transfer info decides between a link share and an image share.
                if (entry.mChat != null) {
                    EventProxy.getInstance().getEvent(entry.mChat.FollowingID, true, new EventCallback() {
                        @Override
                        public void callback(final Event event) {
                            super.callback(event);
                            // A failed lookup (ret other than 1) or a null event ends the share
                            // with no feedback.
                            if (ret == 1 && event != null) {
                                // The image paths inflate and fill views, so the decision and
                                // everything after it is posted to the UI thread.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A configured miniAppId takes precedence over every other
                                        // path. Only when it is null or empty does the event
                                        // decide between an image share and a plain share.
                                        if(TextUtils.isEmpty(AppConfiguration.get().miniAppId) || AppConfiguration.get().miniAppId.length()<=0) { //是否存在小程序id
                                            // An image is made when the event has a "shareByPhoto"
                                            // entry or the chat's Type is 81. Type 14 with
                                            // shareByPhoto and a Style of "53" gets the dated text
                                            // card from shareForImageCreat. Every other image case
                                            // gets the picture card from creatShareImage.
                                            if (event.hasTransferInfo("shareByPhoto") || entry.mChat.Type == 81) {
                                                // 创建 图片
                                                if (entry.mChat.Type == 14 && event.hasTransferInfo("shareByPhoto") && event.hasTransferInfo("Style") && "53".equals(event.getTransferInfo("Style"))) {
                                                    shareForImageCreat(core, activity, entry);
                                                } else {
                                                    creatShareImage(core, activity, entry);
                                                }
                                            } else {
                                                // Neither image condition holds, so the entry is
                                                // handed to the plugin unchanged.
                                                core.sendShare(activity, entry);
                                            }
                                        } else {
                                            shareMiniApp(core, activity,entry);
                                        }
                                    }
                                });
                            }
                        }
                    });
                } else {
                    // Without a chat there is no event to check, so the entry goes straight to the
                    // plugin.
                    core.sendShare(activity, entry);
                }
            }
        }else {
            // The system path first shows the tile popup. Nothing is shared until a tile is
            // tapped, and closing the popup ends the share.
            systemShare(activity, entry, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tile's tag is the boxed int set in getShareTile, so this overwrites the
                    // plugin the caller chose with the tapped tile's id.
                    entry.plugin = (int) v.getTag();
                    // The tapped tile maps to PLUGIN_SYSTEM, so the share stays on Android intents
                    // instead of going through a ShareCore.
                    if (entry.plugin==PluginManager.PLUGIN_SYSTEM){
                        if (entry.mChat!=null){
                            EventProxy.getInstance().getEvent(entry.mChat.FollowingID, true, new EventCallback() {

                                @Override
                                public void callback(Event event) {
                                    super.callback(event);
                                    if (ret == 1 && event != null) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Same decision as in the plugin branch, but every
                                                // path ends in a system chooser. The Type 14 / Style
                                                // "53" case uses shareforImagelocal, other image
                                                // cases use imageShareZodiac, and a plain share uses
                                                // imageShare. No miniAppId check is made here.
                                                if (event.hasTransferInfo("shareByPhoto") || entry.mChat.Type == 81) {
                                                    if(entry.mChat.Type == 14 && event.hasTransferInfo("shareByPhoto") && event.hasTransferInfo("Style") && "53".equals(event.getTransferInfo("Style") )){
                                                        shareforImagelocal(activity, entry);
                                                    } else {
                                                        imageShareZodiac(activity,entry);
                                                    }
                                                } else {
                                                    imageShare(activity,entry);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }else {
                            imageShare(activity,entry);
                        }
                    }else {
                        // entry.plugin now holds a non-system id, so the recursive call takes the
                        // plugin branch above rather than showing the popup again.
                        sendShare(activity,entry);
                    }
                }
            });
        }
    }

    /**
     * Fills entry for a mini-program share once the chat author's profile arrives, then sends it
     * through the plugin. The "gene" extra picks between a card page and an activity page. The
     * page path with its query string goes into entry.url, and miniAppId goes into entry.name. In
     * the card page query, id comes from the profile result while originalid is the chat's
     * AccountID.
     */
    private static void shareMiniApp(final ShareCore core,final Activity activity,final ShareEntry entry) {
        UserProxy.getInstance().getProfile(entry.mChat.AccountID, true, new EventCallback() { //查询 活动发布者的 信息
            @Override
            public void callback(Event event) {
                super.callback(event);
                if (ret == 1 && event != null) {
                    activity.runOnUiThread(() -> {
                        // Set on the UI thread before any other field, so the plugin sees
                        // isMiniApp together with the page fields below.
                        entry .isMiniApp = true;
                        if(entry.mChat.hasExtraInfo("gene")){ // 本命分享
                            // The title joins the first name, last name, a connecting character
                            // and the chat title, with no spaces between them.
                            entry.title = entry.mChat.m_FirstName+entry.mChat.m_LastName + "的" +entry.mChat.Title;
                            entry.name = AppConfiguration.get().miniAppId;
                            entry.url = "pages/otherCard/otherCard?cardFlag=share&cardName="+ entry.mChat.getAccountName()+"&id=" + event.ID + "&fromid=" +AppConfiguration.get().PROFILE_ID +"&originalid="+entry.mChat.AccountID;
                            ImageUtil.composeZodiac(activity, entry.mChat.SubType, entry.mChat.Radius==0, entry.mChat.getExtraInfo("gene"), entry.mChat.getExtraInfo("xgene"),true);
                        }else{ //活动分享
                            entry.title =entry.mChat.m_FirstName;
                            entry.name =AppConfiguration.get().miniAppId;
                            // GID, the author's first name and the account id are concatenated
                            // into the query string as they are.
                            entry.url = "pages/rank/some/main?flag=share&firstname=" +entry.mChat.m_FirstName + "&accountid=" +entry.mChat.AccountID+"&gid=" +AppConfiguration.get().GID;
                        }
                        // Runs only after entry has been filled, so the plugin receives the
                        // mini-program fields.
                        core.sendShare(activity,entry);
                    });
                }
            }
        });
    }

    /**
     * Day of month captured by sendShare just before claimPoints. PointsClaimCallback saves this
     * value, not the date at the moment the reply arrives.
     */
    static int dayOfMonth;
    /**
     * Preferences file named from AppConfiguration's APP plus "date". sendShare and
     * PointsClaimCallback both assign it with the same name, so both use the same "dayOfMonth"
     * key.
     */
    static SharedPreferences sharedPreferences;

    /**
     * Sends the points command on the configured channel. The result handling, including any
     * update of the saved day, lives in PointsClaimCallback.
     */
    private static void claimPoints(final Activity activity) {
        // Must run after dayOfMonth is set, since the callback stores that static value as the
        // claimed day.
        EventProxy.getInstance().command(AppConfiguration.get().ircID, ":", null, null, true, new PointsClaimCallback(activity));
    }

    /**
     * Handles the reply to the points command. On success with at least one returned item, it
     * records the day as claimed and posts a comment that references one of those items, picked at
     * random.
     */
    static final class PointsClaimCallback extends CommandCallback {
        /**
         * Used to reach preferences and post to the UI thread; when it is null, the reply is
         * ignored.
         */
        final Activity activity;

        PointsClaimCallback(Activity activity1) {
            this.activity = activity1;
        }

        @Override
        public void callback() {
            super.callback();
            if (ret == 1 && activity != null) {
                // Read before posting to the UI thread, so the Runnable works on the list that
                // came with this reply.
                final List all = getAll();
                final Activity activity2 = activity;
                activity2.runOnUiThread(() -> {
                    // An empty or null list leaves the day unsaved, so a later share tries the
                    // claim again.
                    if (all != null && all.size() > 0) {
                        ShareHelper.sharedPreferences = activity2.getSharedPreferences(AppConfiguration.get().APP + "date", Activity.MODE_PRIVATE);
                        SharedPreferences.Editor editor = ShareHelper.sharedPreferences.edit();
                        editor.putInt("dayOfMonth", ShareHelper.dayOfMonth);
                        // commit writes synchronously, so the day is stored before the comment
                        // request starts.
                        editor.commit();
                        // Seeded with the current time, nextInt(size) returns an index from 0 to
                        // size - 1; with 4 items it picks one of indexes 0 to 3. An item that is
                        // not a Chat would fail the cast.
                        Chat chat = (Chat) all.get(new Random(System.currentTimeMillis()).nextInt(all.size()));
                        if (chat != null) {
                            // 以随机选中的内容为引用发送评论
                            List<NameValue> params = NameValue.list();
                            // The picked item's ID is used twice: as the comment target below and
                            // as the "referenceid" parameter.
                            params.add(new NameValue("referenceid", chat.ID));
                            // This callback, the activity and the picked chat are passed on to
                            // ShareHelperCommentCallback, which receives the comment's reply.
                            CommentProxy.getInstance().sendComment(chat.FollowingID, chat.ID, 6, 23, params
                                    , new ShareHelperCommentCallback(this, activity2, chat));
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds the picture card for a plugin share. The picture or composed zodiac bitmap is set
     * first, then the caption lines and QR code. After two async steps (author profile, then
     * avatar), the card is laid out at screen size and drawn to a bitmap on a new thread. That
     * bitmap replaces entry.icon, and the entry goes to core.sendShare from that thread. If the
     * profile lookup fails, nothing is sent.
     */
    private static void creatShareImage(final ShareCore core, final Activity activity, final ShareEntry entry) {
        final View shareView = LayoutInflater.from(activity).inflate(R.layout.share_item_view, null);
        final TextView userName = (TextView) shareView.findViewById(R.id.user_name);
        final ImageView userIcon = (ImageView) shareView.findViewById(R.id.user_icon);
        final CardView cardView = shareView.findViewById(R.id.cardview);
        final ImageView userShareImage = shareView.findViewById(R.id.user_share_img);
        ImageView bgZodiacView = shareView.findViewById(R.id.bg_zodiac_view);
        ImageView userShareImage1 = shareView.findViewById(R.id.user_share_img1);
        final TextView info = shareView.findViewById(R.id.info_tv);
        final TextView info1 = shareView.findViewById(R.id.info1_tv);
        final TextView info3 = shareView.findViewById(R.id.info3_tv);
        final TextView info4 = shareView.findViewById(R.id.info4_tv);
        final ImageView qrImageView = shareView.findViewById(R.id.qr_image_view);
        // Type 81 cards show a composed bitmap and take their colour from the gene; other types
        // show entry.image.
        if(entry.mChat.Type == 81){
            String gene = entry.mChat.getExtraInfo("gene");
            // The fourth character of "gene" is read as one hex digit (0 to 15) to pick the
            // background colour. For example, gene "abc7..." gives 7. A gene shorter than 4
            // characters, or a non-hex character there, throws. Without a gene the card keeps
            // its colour.
            if (gene != null) {
                char digit = gene.charAt(3);
                String hexDigit = "" + digit;
                final int colorValue = Integer.valueOf(hexDigit, 16);
                cardView.setCardBackgroundColor(ImageUtil.getZodiacBgColor(entry.mChat.SubType, colorValue ));
            }
            // The same bitmap is set on all three image views. Its composition depends on SubType,
            // on whether Radius is 0, and on the "gene" and "xgene" extras.
            final Bitmap bitmap = ImageUtil.composeZodiac(activity,entry.mChat.SubType, entry.mChat.Radius == 0, entry.mChat.getExtraInfo("gene"), entry.mChat.getExtraInfo("xgene"), true);
            userShareImage1.setImageBitmap(bitmap);
            userShareImage.setImageBitmap(bitmap);
            bgZodiacView.setImageBitmap(bitmap);
        }else {
            // Picasso loads entry.image asynchronously into the view; the card itself is drawn
            // later, after the profile and avatar callbacks.
            Picasso.with(activity).load(entry.image).into(userShareImage);
        }
        // The caption starts with the app name and a separator, followed by the generation label
        // and Radius.
        info.setText(activity.getString(R.string.app_name) + " · ");
        if (entry.mChat.Type < 16) {
            if (entry.mChat.Type == 81) {
                info.append(activity.getResources().getStringArray(R.array.zodiac_names)[entry.mChat.SubType - 1]);
            }
        }
        info.append(activity.getResources().getString(R.string.generation) + " ");
        // DecimalFormat("0") prints Radius with no decimal places, so a value of 3 shows as "3".
        info.append(new DecimalFormat("0").format(entry.mChat.Radius));
        info1.setText(activity.getString(R.string.info1) + activity.getString(R.string.app_name) + activity.getString(R.string.info2));
        info3.setText("[" + activity.getString(R.string.app_name) + "]" + activity.getString(R.string.info3));
        Bitmap bitmap1 ;
        // Type 81 cards encode the configured official website, and other types encode entry.url.
        // The code is 200dp square and receives entry.icon as its logo argument, as it is now,
        // before the drawn card replaces entry.icon below.
        if(entry.mChat.Type == 81){
            info4.setText(AppConfiguration.get().officialWebsite);
            bitmap1 = EncodingUtils.createQRCode(AppConfiguration.get().officialWebsite,Util.dip2px(activity, 200), Util.dip2px(activity, 200), entry.icon);
        } else {
            info4.setText(entry.url);
            bitmap1 = EncodingUtils.createQRCode(entry.url,Util.dip2px(activity, 200), Util.dip2px(activity, 200), entry.icon);
        }
        qrImageView.setImageBitmap(bitmap1);
        // The author's display name comes from the server, so drawing waits for this reply; a
        // failed lookup leaves the card unsent.
        UserProxy.getInstance().getProfile(entry.mChat.AccountID, true, new EventCallback() {
            @Override
            public void callback(Event result) {
                super.callback(result);
                if (ret == 1 && result != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            userName.setText(result.getAccountName());
                            // The avatar is requested at the icon view's layout height. Drawing
                            // happens only inside handleBitmap, after the avatar is set.
                            FaceLoader.load(activity, entry.mChat.AccountID, Util.getShortName(entry.mChat.m_FirstName, entry.mChat.m_LastName), Util.getBackgroundColor(entry.mChat.AccountID), userIcon.getLayoutParams().height, new FaceLoader.FaceHandler() {
                                @Override
                                public void handleBitmap(Bitmap bitmap) {
                                    userIcon.setImageBitmap(bitmap);
                                    // The inflated view is not attached to a window, so it is
                                    // measured and laid out at the full screen size here before it
                                    // can be drawn.
                                    DisplayMetrics dm = new DisplayMetrics();
                                    activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                                    int mScreenWidth = dm.widthPixels; // 获得屏幕宽度
                                    int mScreenHeigh = dm.heightPixels; // 获得屏幕高度
                                    ImageUtil.layoutView(shareView, mScreenWidth, mScreenHeigh);
                                    // Drawing the view, changing entry and calling the plugin all
                                    // happen on this new thread.
                                    new Thread(() -> { //转化成 bitmap
                                        Bitmap iconBitmap = ImageUtil.loadBitmapFromView(shareView);
                                        entry.icon = iconBitmap;
                                        entry.isSharePhoto = true;
                                        // For PLUGIN_LINKEDIN, title is replaced by the three-part
                                        // slogan. url is replaced by the official website, or by a
                                        // built-in default address when none is configured.
                                        if (entry.plugin==PluginManager.PLUGIN_LINKEDIN){
                                            entry.title = activity.getString(R.string.info1) + activity.getString(R.string.app_name) + activity.getString(R.string.info2);
                                            entry.url =  TextUtils.isEmpty(AppConfiguration.get().officialWebsite)?"https://www.cz12.co": AppConfiguration.get().officialWebsite;
                                        }
                                        // Sent with isSharePhoto set to true and the drawn card in
                                        // entry.icon.
                                        core.sendShare(activity,entry);
                                    }).start();
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds the dated text card (creation time, title, message and a QR code of entry.url) and
     * shares it as an image file through the Android chooser. Layout happens on the calling
     * thread. Drawing, saving and starting the chooser happen on a new thread, and when the saved
     * file is missing, nothing is shown.
     */
    public static void shareforImagelocal(final Activity activity, final ShareEntry entry) {
        final View shareView = LayoutInflater.from(activity).inflate(R.layout.share_item_view_01, null);
        final ImageView imageAppIcon = (ImageView) shareView.findViewById(R.id.image_app_icon);
        final FontTextView textAppName = (FontTextView) shareView.findViewById(R.id.text_app_name);
        final FontTextView textAppContent = (FontTextView) shareView.findViewById(R.id.text_app_content);
        final FontTextView textDate = (FontTextView) shareView.findViewById(R.id.text_time_date);
        // CreateTime is formatted with the HH pattern, so hours run from 00 to 23.
        textDate.setText(DateUtil.formatTime(entry.mChat.CreateTime, "yyyy-MM-dd HH:mm:ss"));
        final FontTextView textTitle = (FontTextView) shareView.findViewById(R.id.text_title);
        textTitle.setText(entry.mChat.Title);
        final FontTextView textContent = (FontTextView) shareView.findViewById(R.id.text_context);
        textContent.setText(entry.mChat.Message);
        ImageView imageCode = (ImageView) shareView.findViewById(R.id.image_code);
        FontTextView textCodeName = (FontTextView) shareView.findViewById(R.id.text_code_name);
        FontTextView textAddress = (FontTextView) shareView.findViewById(R.id.text_address);
        // 加载QrImage
        Bitmap icon = EncodingUtils.createQRCode(entry.url,Util.dip2px(activity, 200), Util.dip2px(activity, 200), entry.icon);
        imageCode.setImageBitmap(icon);
        // The view is not attached to a window, so it is laid out at screen size before it is
        // drawn.
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int mScreenWidth = dm.widthPixels; // 获得屏幕宽度
        int mScreenHeigh = dm.heightPixels; // 获得屏幕高度
        ImageUtil.layoutView(shareView, mScreenWidth, mScreenHeigh);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap iconBitmap = ImageUtil.loadBitmapFromView(shareView);
                // The picture is saved to a file because the chooser intent carries it by Uri, not
                // as a bitmap.
                File file = ImageUtil.bitMap2File(iconBitmap);
                Uri uri;
                Intent it = new Intent();
                // A null, missing or non-regular file ends the share without showing anything.
                if (file != null && file.exists() && file.isFile()) {
                    //android7.0起需通过FileProvider共享文件
                    final int version = Build.VERSION.SDK_INT;
                    if (version >= 24) {
                        uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileProvider", file);
                        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        uri = Uri.fromFile(file);
                    }
                    it.setAction(Intent.ACTION_SEND);
                    it.putExtra(Intent.EXTRA_STREAM, uri);
                    it.setType("image/*");
                    // 设置分享标题
                    it.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.info1) + activity.getString(R.string.app_name) + activity.getString(R.string.info2));
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The chooser title is the fixed text "Choose".
                    activity.startActivity(Intent.createChooser(it, "Choose"));
                }
            }
        }).start();
    }

    /**
     * Builds the same dated text card as shareforImagelocal, but the drawn bitmap goes into
     * entry.icon and is sent through the plugin instead of a file and chooser. Drawing, the
     * PLUGIN_LINKEDIN title and url override, and core.sendShare all run on a new thread.
     * entry.icon is read as the QR logo argument before the card replaces it.
     */
    public static void shareForImageCreat(final  ShareCore core,final Activity activity, final ShareEntry entry) {
            final View shareView = LayoutInflater.from(activity).inflate(R.layout.share_item_view_01, null);
            final ImageView imageAppIcon = (ImageView) shareView.findViewById(R.id.image_app_icon);
            final FontTextView textAppName = (FontTextView) shareView.findViewById(R.id.text_app_name);
            final FontTextView textAppContent = (FontTextView) shareView.findViewById(R.id.text_app_content);
            final FontTextView textDate = (FontTextView) shareView.findViewById(R.id.text_time_date);
            textDate.setText(DateUtil.formatTime(entry.mChat.CreateTime, "yyyy-MM-dd HH:mm:ss"));
            final FontTextView textTitle = (FontTextView) shareView.findViewById(R.id.text_title);
            textTitle.setText(entry.mChat.Title);
            final FontTextView textContent = (FontTextView) shareView.findViewById(R.id.text_context);
            textContent.setText(entry.mChat.Message);
            ImageView imageCode = (ImageView) shareView.findViewById(R.id.image_code);
            FontTextView textCodeName = (FontTextView) shareView.findViewById(R.id.text_code_name);
            FontTextView textAddress = (FontTextView) shareView.findViewById(R.id.text_address);
            // 加载QrImage
            Bitmap icon = EncodingUtils.createQRCode(entry.url,Util.dip2px(activity, 200), Util.dip2px(activity, 200), entry.icon);
            imageCode.setImageBitmap(icon);
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int mScreenWidth = dm.widthPixels; // 获得屏幕宽度
            int mScreenHeigh = dm.heightPixels; // 获得屏幕高度
            // The view is laid out at screen size because it is drawn without ever being attached
            // to a window.
            ImageUtil.layoutView(shareView, mScreenWidth, mScreenHeigh);
            new Thread(() -> { //转化成 bitmap
                Bitmap iconBitmap = ImageUtil.loadBitmapFromView(shareView);
                entry.icon = iconBitmap;
                entry.isSharePhoto = true;
                if (entry.plugin==PluginManager.PLUGIN_LINKEDIN) {
                    entry.title = activity.getString(R.string.info1) + activity.getString(R.string.app_name) + activity.getString(R.string.info2);
                    entry.url = TextUtils.isEmpty(AppConfiguration.get().officialWebsite) ? "https://www.cz12.co" : AppConfiguration.get().officialWebsite;
                }
                core.sendShare(activity,entry);
            }).start();
        }
    /**
     * Hands the entry to the plugin's sendSilent, with no popup, no event lookup and no points
     * claim. An unknown plugin id makes this a no-op.
     */
    public static void sendSilent(Activity activity, ShareEntry entry) {
        final Object pluginObject  = PluginManager.pluginShare(entry.plugin);
        if(pluginObject!=null){
            final ShareCore core = (ShareCore) pluginObject;
            core.sendSilent(activity,entry);
        }
    }

    /**
     * Shows the tile popup for an entry whose picture is already in entry.icon. The system tile
     * saves that bitmap to a file and shares it through the chooser; any other tile sends the
     * entry through its plugin.
     */
    public static void shareImage(final Activity activity, final ShareEntry entry) {
        systemShare(activity, entry, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                entry.plugin = (int) v.getTag();
                if (entry.plugin==PluginManager.PLUGIN_SYSTEM){
                    // The file path goes into localImage, so imageShare shares it instead of
                    // treating entry.image as a path.
                    entry.localImage = ImageUtil.bitMap2File(entry.icon).getAbsolutePath();
                    imageShare(activity, entry);
                }else {
                    // Unlike sendShare, this path does no event lookup and no points claim.
                    final Object pluginObject  = PluginManager.pluginShare(entry.plugin);
                    if(pluginObject!=null){
                        final ShareCore core = (ShareCore) pluginObject;
                        core.sendShare(activity,entry);
                    }
                }
            }
        });
    }

    /**
     * Builds and shows a full-screen popup of share tiles over the activity. Each tile's tag is a
     * plugin id, and tapping a tile runs listener with that tile as the view and then closes the
     * popup. Tapping the background closes the popup without calling listener.
     */
    private static void systemShare(final Activity activity, final ShareEntry entry, final View.OnClickListener listener) {
        final View view = View.inflate(activity, R.layout.share_selector, null);
        // MATCH_PARENT in both directions makes the popup cover the screen, so taps outside the
        // tiles land on the root view.
        final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        final ViewGroup modeContainer = (ViewGroup) view.findViewById(R.id.mode_container);
        // Background taps reach the root view, and this listener closes the popup for them.
        view.setOnClickListener(view1 -> popupWindow.dismiss());
        // Wraps the caller's listener so every tile tap also closes the popup, after the caller's
        // listener has run.
        final View.OnClickListener listener1 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                popupWindow.dismiss();
            }
        };
        final TextView shareTitle = (TextView) view.findViewById(R.id.share_title);
        shareTitle.setText(R.string.share);
        // Tiles are added in this order with tags 0, 4, 1, 2, 3, 10 and 5. The click listeners
        // read these tags back into entry.plugin, where they are used as PluginManager plugin ids.
        modeContainer.addView(getShareTile(activity,R.color.wechat_green,R.string.wechat,R.mipmap.wechat_white,0, listener1), getLayout(activity));
        modeContainer.addView(getShareTile(activity,R.color.wechat_green,R.string.moments,R.mipmap.wechat_white,4, listener1), getLayout(activity));
        // The tile tagged 1 is left out for Type 81 chats and shown when there is no chat.
        if (entry.mChat==null || (entry.mChat!=null && entry.mChat.Type != 81)) {
            modeContainer.addView(getShareTile(activity, R.color.weibo_yellow, R.string.weibo, R.mipmap.weibo_white,1, listener1), getLayout(activity));
        }
        modeContainer.addView(getShareTile(activity,R.color.facebook_blue,R.string.facebook,R.mipmap.facebook_white,2, listener1), getLayout(activity));
        modeContainer.addView(getShareTile(activity,R.color.twitter_blue,R.string.twitter,R.mipmap.twitter_white,3, listener1), getLayout(activity));
        modeContainer.addView(getShareTile(activity,R.color.linked_blue,R.string.linkedin,R.mipmap.linkedin,10, listener1), getLayout(activity));
        modeContainer.addView(getShareTile(activity,R.color.more,R.string.more,R.mipmap.dots_white,5, listener1), getLayout(activity));
        // A background drawable is set because PopupWindow on older platform versions handles
        // outside touches and the back key only when it has one.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // The popup is shown centred over the decor view with no offset.
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    /**
     * Inflates one coloured tile with a white icon and label. The tag is stored boxed as an
     * Integer and cast back to int by the click listeners.
     */
    private static View getShareTile(final Activity activity, final int colorID, final int stringID, final int resID, final int tag, View.OnClickListener listener1) {
        final View shareTag = View.inflate(activity, R.layout.icon_name_tile, null);
        final ImageView icon = (ImageView) shareTag.findViewById(R.id.icon);
        final TextView text = (TextView) shareTag.findViewById(R.id.text);
        shareTag.setBackgroundColor(activity.getResources().getColor(colorID));
        icon.setImageResource(resID);
        // 22dp of padding on every side shrinks the icon inside the tile.
        final int pad = Util.dip2px(activity, 22);
        icon.setPadding(pad, pad, pad, pad);
        text.setText(activity.getString(stringID));
        text.setTextColor(Color.WHITE);
        shareTag.setTag(tag);
        shareTag.setOnClickListener(listener1);
        return shareTag;
    }

    /**
     * Each tile needs its own LayoutParams, so a new one is made per call. An undefined row and
     * column let GridLayout place tiles in the order they are added, and a weight of 1 on both
     * specs shares free space equally.
     */
    private static GridLayout.LayoutParams getLayout(final Activity activity) {
        GridLayout.Spec rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        GridLayout.Spec columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        GridLayout.LayoutParams param = new GridLayout.LayoutParams(rowSpec, columnSpec);
        // The tile fills its cell horizontally, so tiles in a column share one width, and 8dp
        // margins separate them.
        param.setGravity(Gravity.FILL_HORIZONTAL);
        final int margin = Util.dip2px(activity, 8);
        param.setMargins(margin, margin, margin, margin);
        return param;
    }

    /**
     * Shares title and content as plain text through the Android chooser, with no file and no
     * plugin.
     */
    public static void moreShare(Context context, final ShareEntry shareEntry) {
        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setType("text/plain");

        intent.putExtra(Intent.EXTRA_SUBJECT, shareEntry.title);

        intent.putExtra(Intent.EXTRA_TEXT, shareEntry.content);

        context.startActivity(Intent.createChooser(intent, "Choose"));
    }

    /**
     * Shares the entry through the chooser. The file comes from localImage, or from image when
     * localImage is empty, and title and url are added as subject and text.
     */
    public static void imageShare(final Activity context, final ShareEntry shareEntry) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        Uri uri;
        File file = null;
        if (TextUtils.isEmpty(shareEntry.localImage)) {
            // With no localImage, image is treated as a file path. A remote url, or none (a post
            // without a file), fails the exists check.
            file = new File(shareEntry.image == null ? "" : shareEntry.image);
        } else {
            file = new File(shareEntry.localImage);
        }
        // Everything below, including the text extras, depends on the file existing, so an entry
        // without a file on disk shares nothing.
        if(file.exists()) {
            // FileProvider supplies a content Uri from API 24 and a file Uri is used before it;
            // the authority rule is the same as in shareforImagelocal.
            if (Build.VERSION.SDK_INT >= 24) {
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(file);
            }
            // The stream and image type are attached when localImage or image is set. Otherwise the
            // intent stays a text-only send.
            if (!TextUtils.isEmpty(shareEntry.localImage) ||  !TextUtils.isEmpty(shareEntry.image)) {
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType("image/*");
            }
            intent.putExtra(Intent.EXTRA_SUBJECT, shareEntry.title);
            // The url, not content, is the text sent alongside the picture.
            intent.putExtra(Intent.EXTRA_TEXT, shareEntry.url);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(Intent.createChooser(intent, "Choose"));
        }
    }

    /**
     * Builds the same picture card as creatShareImage but ends in an Android chooser, with the
     * drawn card saved to a file; entry itself is not changed. The card is drawn on a new thread
     * only after the author profile and avatar arrive. A failed profile lookup or a missing file
     * ends the share without showing anything.
     */
    private static void imageShareZodiac(Activity activity, ShareEntry entry) {
        final View shareView = LayoutInflater.from(activity).inflate(R.layout.share_item_view, null);
        final TextView userName = (TextView) shareView.findViewById(R.id.user_name);
        final ImageView userIcon = (ImageView) shareView.findViewById(R.id.user_icon);
        ImageView userShareImage = (ImageView) shareView.findViewById(R.id.user_share_img);
        ImageView userShareImage1 = shareView.findViewById(R.id.user_share_img1);
        CardView cardLayout = shareView.findViewById(R.id.cardview);
        RelativeLayout imageLaylout = shareView.findViewById(R.id.image_layout);
        ImageView bgZodiacView = shareView.findViewById(R.id.bg_zodiac_view);
        final TextView info = shareView.findViewById(R.id.info_tv);
        final TextView info1 = shareView.findViewById(R.id.info1_tv);
        final TextView info3 = shareView.findViewById(R.id.info3_tv);
        final TextView info4 = shareView.findViewById(R.id.info4_tv);
        final ImageView qrImageView = shareView.findViewById(R.id.qr_image_view);

        // Type 81 takes its card colour from the gene as in creatShareImage. A gene shorter than 4
        // characters, or a fourth character that is not a hex digit, throws here too.
        if(entry.mChat.Type == 81){
            String gene = entry.mChat.getExtraInfo("gene");
            if (gene != null) {
                char digit = gene.charAt(3);
                String hexDigit = ""+digit;
                int colorValue = Integer.valueOf(hexDigit, 16);
                cardLayout.setCardBackgroundColor(ImageUtil.getZodiacBgColor(entry.mChat.SubType, colorValue ));
            }
            Bitmap bitmap = ImageUtil.composeZodiac(activity,entry.mChat.SubType, entry.mChat.Radius == 0, entry.mChat.getExtraInfo("gene"), entry.mChat.getExtraInfo("xgene"), true);
            userShareImage.setImageBitmap(bitmap);
            userShareImage1.setImageBitmap(bitmap);
            bgZodiacView.setImageBitmap(bitmap);
        }else {
            Picasso.with(activity).load(entry.image).into(userShareImage);
        }
        // Here the caption is chosen by SubType rather than Type. SubType 16 or more gives the app
        // name plus generation; anything lower gives the zodiac label, and only Type 81 adds a
        // name and generation after it.
        if (entry.mChat.SubType >= 16) {
            info.setText(activity.getResources().getString(R.string.app_name) + "·  ");
            info.append(activity.getResources().getString(R.string.generation) + " ");
            info.append(new DecimalFormat("0").format(entry.mChat.Radius));
        } else {
            info.setText(activity.getResources().getString(R.string.zodiac) + " · ");
            if (entry.mChat.Type == 81) {
                // The name index is SubType - 1, so SubType 1 gives the first entry of
                // zodiac_names. A SubType of 0 makes the index -1 and throws.
                info.append(activity.getResources().getStringArray(R.array.zodiac_names)[entry.mChat.SubType - 1]);
                info.append("   " + activity.getResources().getString(R.string.generation) + " ");
                info.append(new DecimalFormat("0").format(entry.mChat.Radius));
            }
        }
        info1.setText(activity.getString(R.string.info1) + activity.getString(R.string.app_name) + activity.getString(R.string.info2));
        info3.setText("[" + activity.getString(R.string.app_name) + "]" + activity.getString(R.string.info3));
        Bitmap bitmap1 ;
        // The QR target follows creatShareImage: the official website for Type 81, entry.url
        // otherwise.
        if(entry.mChat.Type == 81){
            info4.setText(AppConfiguration.get().officialWebsite);
            bitmap1 = EncodingUtils.createQRCode(AppConfiguration.get().officialWebsite,Util.dip2px(activity, 200), Util.dip2px(activity, 200), entry.icon);
        } else {
            info4.setText(entry.url);
            bitmap1 = EncodingUtils.createQRCode(entry.url,Util.dip2px(activity, 200), Util.dip2px(activity, 200), entry.icon);
        }
        qrImageView.setImageBitmap(bitmap1);
        UserProxy.getInstance().getProfile(entry.mChat.AccountID, true, new EventCallback() {
            @Override
            public void callback(Event result) {
                super.callback(result);
                if (ret == 1 && result != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            userName.setText(result.getAccountName());

                            // The avatar is sized to the icon view's layout height, and layout and
                            // drawing wait until it is set.
                            FaceLoader.load(activity, entry.mChat.AccountID, Util.getShortName(entry.mChat.m_FirstName, entry.mChat.m_LastName), Util.getBackgroundColor(entry.mChat.AccountID), userIcon.getLayoutParams().height, new FaceLoader.FaceHandler() {
                                @Override
                                public void handleBitmap(Bitmap bitmap) {
                                    userIcon.setImageBitmap(bitmap);
                                    // Screen size comes from SystemUtil here, and the detached
                                    // view is laid out at that size before it is drawn.
                                    int mScreenWidth = SystemUtil.getScreenWidth(activity); // 获得屏幕宽度
                                    int mScreenHeigh = SystemUtil.getScreenHeight(activity); // 获得屏幕高度
                                    ImageUtil.layoutView(shareView, mScreenWidth, mScreenHeigh);
                                    // Drawing, saving and starting the chooser run on a new
                                    // thread, and the file is shared the same way as in
                                    // shareforImagelocal.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Bitmap iconBitmap = ImageUtil.loadBitmapFromView(shareView);
                                            File file = ImageUtil.bitMap2File(iconBitmap);
                                            Uri uri;
                                            Intent it = new Intent();
                                            // A null, missing or non-regular file ends the share
                                            // without showing anything.
                                            if (file != null && file.exists() && file.isFile()) {
                                                //android7.0起需通过FileProvider共享文件
                                                final int version = Build.VERSION.SDK_INT;
                                                if (version >= 24) {
                                                    uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileProvider", file);
                                                    it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                } else {
                                                    uri = Uri.fromFile(file);
                                                }
                                                it.setAction(Intent.ACTION_SEND);
                                                it.putExtra(Intent.EXTRA_STREAM, uri);
                                                it.setType("image/*");
                                                // 设置分享标题
                                                it.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.info1) + activity.getString(R.string.app_name) + activity.getString(R.string.info2));
                                                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                activity.startActivity(Intent.createChooser(it, "Choose"));

                                            }
                                        }
                                    }).start();
                                }
                            });
                        }
                    });
                }
            }
        });
    }
}
