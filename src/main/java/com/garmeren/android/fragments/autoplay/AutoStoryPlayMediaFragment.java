/*
 * Plays one story item inside an autoplay sequence: it shows the author's name and avatar, a map
 * of the item's position, a blurred background and a child player fragment picked from the item's
 * URL. newInstance stores the item, then onCreateView either uses it directly or, for type 11
 * items, first fetches the referenced chat; both paths end in bindData, which sets up the map and
 * calls configPlayer. The player's status listener reports start and finish through the inherited
 * mCallback and drives the inherited mTimer and isReady flag. The parent calls start, pause and
 * dispose, and the overflow menu offers report, favorite, pin and delete actions on the shown
 * item.
 */
package com.garmeren.android.fragments.autoplay;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.map.MapController;
import com.garmeren.android.common.map.MapEventCallback;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.common.map.MapProxy;
import com.garmeren.android.common.player.DefaultPlayerFragment;
import com.garmeren.android.common.player.IjkPlayerFragment;
import com.garmeren.android.common.player.PlayerFragment;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.fragments.PicturePlayerFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.ThemeUtils;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.nag.NagDao;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.List;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class AutoStoryPlayMediaFragment extends AbstractAutoplayFragment {

    /**
     * The chat actually displayed: mItem itself, or for type 11 items the chat its ReferenceID
     * points to, or mItem again when that lookup fails.
     */
    private Chat mChat;
    private PlayerFragment playerFragment;
    /**
     * The item handed to newInstance; kept apart from mChat so the nag cache entry and the
     * overflow menu check refer to the original item.
     */
    private Chat mItem;
    private TextView userName;
    private ImageView headIconView;
    private ImageView moreAction;
    /**
     * Kept so the synchronous path of onCreateView can pass the saved state on to the map view in
     * bindData.
     */
    private Bundle msavedInstanceState;
    private MapController mMapController;
    private RelativeLayout mapContainer;
    private View contentView;
    View mapItem;
    private Long mNagId;

    /**
     * The item and nag id go straight into fields rather than an arguments Bundle, so they must be
     * set through this factory before the fragment is attached.
     */
    public static AutoStoryPlayMediaFragment newInstance(Long nagId,Chat item) {
        AutoStoryPlayMediaFragment playFragment = new AutoStoryPlayMediaFragment();
        playFragment.mItem = item;
        playFragment.mNagId = nagId;
        return playFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        msavedInstanceState = savedInstanceState;
        contentView = inflater.inflate(R.layout.fragment_autostoryplay_media, container, false);
        headIconView = (ImageView) contentView.findViewById(R.id.head_icon_view);
        headIconView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mChat != null) {
                    ActivityHelper.goProfile(getActivity(), mChat.getAccountId());
                }
            }
        });
        userName = (TextView) contentView.findViewById(R.id.user_name);
        moreAction = (ImageView) contentView.findViewById(R.id.image_more);
        moreAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mItem != null) {
                    saveOptionPop();
                }
            }
        });
        mapContainer = (RelativeLayout) contentView.findViewById(R.id.item_map_container);
        mapItem =  contentView.findViewById(R.id.map_item);

        // Type 11 items are references: the shown content comes from ChatProxy, and bindData waits
        // for that reply instead of running now.
        if(mItem != null && mItem.Type == 11){
            ChatProxy.getInstance().getChat(mItem.ReferenceID, new ChatCallback() {
                @Override
                public void callback(Chat chat, List<Comment> comments) {
                    // A reply counts as usable only when ret is 1 and a chat came back; any other
                    // outcome falls back to showing mItem itself.
                    if(ret == 1 && chat != null){
                        mChat = chat;
                    }else{
                        mChat = mItem;
                    }
                    // The reply may arrive off the UI thread and after the fragment is gone, so
                    // binding runs on the UI thread and only while both the activity and the view
                    // still exist.
                    if(getActivity() != null){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getView() != null) {
                                    bindData(savedInstanceState);
                                }
                            }
                        });
                    }
                }
            });

        }else{
            mChat = mItem;
            bindData(msavedInstanceState);
        }
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On the synchronous path configPlayer has already run, so a picture player is ready at
        // once; video players become ready only when their onInitial fires.
        if(playerFragment instanceof PicturePlayerFragment)
            isReady = true;
    }


    /**
     * Fills the header, builds the map and then configures the player; it relies on contentView
     * and the views found in onCreateView being set.
     */
    private void bindData(Bundle savedInstanceState){
        // Live HLS links older than FIVE_MINUTES switch to the event playlist, e.g. "a/b-.m3u8"
        // last modified ten minutes ago becomes "a/b-event.m3u8"; fresher items keep the live
        // link.
        if(mChat != null && !TextUtils.isEmpty(mChat.PageUrl) && mChat.PageUrl.endsWith("-.m3u8") && System.currentTimeMillis() - mChat.ModifyTime > Constant.FIVE_MINUTES){
            mChat.PageUrl = mChat.PageUrl.replaceAll("-.m3u8", "-event.m3u8");
        }
        userName.setText(mChat.getAccountName());
        FaceLoader.load(headIconView.getContext(), mChat.AccountID, Util.getShortName(mChat.m_FirstName, mChat.m_LastName), Util.getBackgroundColor(mChat.AccountID), headIconView.getLayoutParams().width, headIconView);

        // The controller can be null, in which case no map is added and no map click handler is
        // set.
        mMapController = MapProxy.generateController(getActivity());
        if (mMapController != null) {
            mMapController.setMapEventCallback(new MapEventCallback() {
                @Override
                public void onLocationChanged(double lat, double lng, double alt, float accuracy) {

                }

                @Override
                public void onLocationChanged(List<MapPoint> list) {

                }

                @Override
                public void onInitComplete() {
                    // Runs once the map is ready: it centres on the item, drops a marker, and
                    // shows mapItem only when both Lat and Log are non-zero, so an item at 0,0
                    // hides the map row.
                    if (mChat != null) {
                        MapPoint point = getMapPoint(mChat);
                        mMapController.lookAt(mChat.Lat,mChat.Log,100D);
                        mMapController.setPoint(point);
                        if(mChat.Lat != 0 && mChat.Log != 0)
                            mapItem.setVisibility(View.VISIBLE);
                        else
                            mapItem.setVisibility(View.GONE);
                    }
                }

                @Override
                public void callback(List<MapPoint> list) {

                }

                @Override
                public void callback(MapPoint point) {

                }
            });
            mapContainer.addView(mMapController.getMapView(getActivity(), savedInstanceState, ThemeUtils.getColortabForeValue(mapContainer.getContext()),false));
            mapItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mChat != null){
                        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.GarmerenDialog)
                                .setTitle(R.string.tips)
                                .setMessage(R.string.map_app)
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Builds a geo URI such as "geo:48.1,11.5" and hands it to
                                        // whatever installed app handles ACTION_VIEW for it.
                                        Uri mUri = Uri.parse("geo:" + mChat.getLat() + "," + mChat.getLng());
                                        Intent mIntent = new Intent(Intent.ACTION_VIEW, mUri);
                                        getActivity().startActivity(mIntent);
                                        dialog.dismiss();
                                    }
                                }).create();
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();
                    }
                }
            });
        }

        configPlayer();
    }

    /**
     * Copies the item's ID, position, title, content and type into a marker with a radius of 0.
     */
    private MapPoint getMapPoint(Chat chat) {
        MapPoint marker = new MapPoint();
        marker.id = chat.ID;
        marker.lat = chat.getLat();
        marker.lng = chat.getLng();
        marker.radius = 0.0;
        marker.title = chat.Title;
        marker.descripteion = chat.getContent();
        marker.type = chat.getItemType();
        return marker;
    }

    /**
     * Chooses the player from the URL: an empty PageUrl means a picture player showing FileUrl, a
     * YouTube link means the default player, and anything else means the ijk player with optional
     * native profiling.
     */
    private void configPlayer() {
        String url = mChat.PageUrl;
        if (TextUtils.isEmpty(url)) {
            playerFragment = PicturePlayerFragment.newInstance();
            url = mChat.FileUrl;
            playerFragment.setVideoPath(url);
        } else {
            if(url.contains("://youtu.be/") || url.contains("youtube.com/watch?v=")){
                playerFragment = DefaultPlayerFragment.newInstance();
            }else{
                // The native ijk libraries are loaded and profiling started only when the CPU
                // architecture check passes; the ijk fragment is created either way.
                if (SystemUtil.checkCpuArchInfo()) {
                    IjkMediaPlayer.loadLibrariesOnce(null);
                    IjkMediaPlayer.native_profileBegin("libijkplayer.so");
                }
                playerFragment = IjkPlayerFragment.newInstance(true);
                // After bindData's rewrite this branch only fires for URLs that still end with
                // "-.m3u8", i.e. items modified within FIVE_MINUTES or calls that did not go
                // through bindData.
                if (mChat.PageUrl.endsWith("-.m3u8") && System.currentTimeMillis() - mChat.ModifyTime > Constant.FIVE_MINUTES) {
                    url = mChat.PageUrl.replaceAll("-.m3u8", "-event.m3u8");
                }
                // VOD playlists get a timestamp query, e.g. "x/vod.m3u8" becomes
                // "x/vod.m3u8?photoid=1700000000000", so each configuration requests a distinct
                // URL.
                if (url.endsWith("vod.m3u8")) {
                    url = url + "?photoid=" + System.currentTimeMillis();
                }
            }
        }
        // The chosen URL is written back so later readers, such as sendFavorite, see the rewritten
        // link, or FileUrl for pictures.
        mChat.PageUrl = url;
        playerFragment.setOnStatusListener(new PlayerFragment.OnStatusListener() {
            @Override
            public void onInitial() {
                // Readiness, the start notice and the timer all depend on a registered callback;
                // without one the item never becomes ready here and pause never touches the timer.
                if (mCallback != null) {
                    isReady = true;
                    mCallback.onStarted();
                    mTimer.start();
                }
            }

            @Override
            public void onViewed() {
            }

            @Override
            public void onCompletion() {
                if (mCallback != null) {
                    mCallback.onFinished();
                }
            }
        });
        // This can run from the async chat reply, so commitAllowingStateLoss avoids the exception
        // a plain commit throws once the activity's state is saved.
        getChildFragmentManager().beginTransaction().add(R.id.fragment_player, playerFragment).show(playerFragment).commitAllowingStateLoss();

        //bg
        if(!TextUtils.isEmpty(mChat.FileUrl) && mChat.FileUrl.contains("sc" + mChat.ID)){
            // The background uses the item's own image only when FileUrl contains "sc" followed by
            // the item ID; it is loaded at 300 by 300 and blurred before use.
            Picasso.with(getActivity()).load(TransferMgr.signUrl(mChat.FileUrl))
                    .resize(300,300)
                    .into(new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            Bitmap blurBit = ImageUtil.blurImage(bitmap,70,false);
                            if (getActivity() != null) {
                                contentView.setBackground(new BitmapDrawable(getActivity().getResources(), blurBit));
                            }
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                            // A failed image load leaves the background solid red.
                            contentView.setBackgroundColor(Color.RED);
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                            if (placeHolderDrawable != null) {
                                contentView.setBackground(placeHolderDrawable);
                            }
                        }
                    });
        }else{
            // Otherwise the blurred avatar forms the background, with the account ID used by
            // absolute value for both the face and its colour.
            FaceLoader.load(getContext(), Math.abs(mChat.AccountID), Util.getShortName(mChat.m_FirstName, mChat.m_LastName), Util.getBackgroundColor(Math.abs(mChat.AccountID)), Util.dip2px(getContext(), 200), new FaceLoader.FaceHandler() {
                @Override
                public void handleBitmap(Bitmap bm) {
                    Bitmap blurBit = ImageUtil.blurImage(bm,70,false);
                    if (getActivity() != null) {
                        contentView.setBackground(new BitmapDrawable(getActivity().getResources(), blurBit));
                    }
                }
            });
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Stops and releases the child player before the fragment is destroyed; release(true)
        // matches the call in dispose.
        if (playerFragment != null) {
            playerFragment.stopPlayback();
            playerFragment.release(true);
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void dispose() {
        // Called by the autoplay parent; it assumes configPlayer has already created the player.
        playerFragment.stopPlayback();
        playerFragment.release(true);
    }

    @Override
    public void pause() {
        playerFragment.pause();
        // The timer is only started once the player is ready, so it is paused only in that state.
        if (isReady) {
            mTimer.pause();
        }
    }

    @Override
    public void start() {
        // Each start replays from the beginning of the item rather than resuming.
        playerFragment.setEntry(mChat);
        playerFragment.seekTo(0);
        playerFragment.start();
        // A positive nag id means this item came from that nag's cache, so playing it removes the
        // cached entry for mItem's ID.
        if(mNagId > 0){
            NagDao.removeCacheItem(getContext(),mNagId,mItem.ID);
        }
    }

    /**
     * Builds a bottom sheet dialog with report, favorite, pin and delete actions; every action
     * dismisses the dialog.
     */
    private void saveOptionPop(){
        final Dialog dialog = new Dialog(getActivity(), R.style.dialog_background);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_moment_saveoption,null);
        TextView report = (TextView) view.findViewById(R.id.tv_report);
        report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The report is posted as a share item of type 6 to the configured report event,
                // with a text naming the item ID, title and author; a snackbar appears only when
                // ret is 1.
                ChatProxy.getInstance().newShareItem(AppConfiguration.get().reportEventId, mChat.ID, "Report item ID:("+ mChat.ID+")", "Title:("+mChat.getTitle()+") from user : "+mChat.getAccountName(), 6, new ChatCallback() {
                    @Override
                    public void callback(Chat chat, List<Comment> list) {
                        if(ret == 1){
                            Snackbar.make(moreAction, R.string.tip_reported, Snackbar.LENGTH_SHORT).show();
                        }
                    }
                });
                dialog.dismiss();
            }
        });
        TextView favorite = (TextView) view.findViewById(R.id.tv_favorite);
        favorite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Favorites need a configured profile bot; without one the tap only closes the
                // dialog.
                if(mChat != null && !TextUtils.isEmpty(AppConfiguration.get().profileBotId)){
                    sendFavorite();
                }
                dialog.dismiss();
            }
        });
        TextView pin = (TextView) view.findViewById(R.id.tv_pin);
        // The pin action is offered only when a profile contract is configured.
        if(!TextUtils.isEmpty(AppConfiguration.get().profileContractId)){
            pin.setVisibility(View.VISIBLE);
        }else {
            pin.setVisibility(View.GONE);
        }
        pin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                setPin();
            }
        });
        TextView delete = (TextView) view.findViewById(R.id.tv_del);
        // Delete is made visible only for the current account's own items; otherwise it keeps the
        // visibility set in the layout.
        if(mChat.AccountID == AppConfiguration.get().ACCOUNT_ID.longValue()){
            delete.setVisibility(View.VISIBLE);
        }
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes the item as type 6; the callback only logs and does not update the UI.
                EventProxy.getInstance().deleteItem(mChat.ID, 6, new BaseCallback() {
                    @Override
                    public void callback() {
                        Log.i("auto_del","This OK");
                    }
                });
                dialog.dismiss();
            }
        });

        dialog.setContentView(view);
        // The window sits at the bottom and its attributes are copied, widened to full width and
        // applied after show.
        WindowManager.LayoutParams lay = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        lay.copyFrom(window.getAttributes());
        lay.width = WindowManager.LayoutParams.MATCH_PARENT;
        lay.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        window.setAttributes(lay);
    }

    /**
     * Builds a JSON payload from the item and sends it as a chat comment to the favorites bot,
     * signed with the stored per-account key.
     */
    private void sendFavorite(){
        // The key comes from a storage named by the MD5 of a prefix plus the app id, under a name
        // that includes the account id, and defaults to an empty string.
        final String pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk"+AppConfiguration.get().ACCOUNT_ID,"");
        Gson gson = new Gson();
        EosHotNewsBean json_info = new EosHotNewsBean();
        // The creation time is in seconds, e.g. 1700000000123 ms gives 1700000000.
        json_info.setCreate_time(System.currentTimeMillis()/1000);
        json_info.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
        if(!TextUtils.isEmpty(mChat.Title)){
            json_info.setTitle(mChat.Title);
        }
        if(!TextUtils.isEmpty(mChat.Message)){
            json_info.setDescription(mChat.Message);
        }
        if(!TextUtils.isEmpty(mChat.FileUrl)){
            json_info.setFileUrl(mChat.FileUrl);
        }
        // PageUrl fills the audio field for SubType 2 and the video field for SubType 3; other
        // subtypes send no media URL.
        if(!TextUtils.isEmpty(mChat.PageUrl)){
            if(mChat.SubType == 2){
                json_info.setAudio_url(mChat.PageUrl);
            }else if(mChat.SubType == 3){
                json_info.setVideo_url(mChat.PageUrl);
            }
        }
        json_info.setStyle(0);
        String json_info_str = gson.toJson(json_info);
        // The item's FromID, OriginalID and Address go along with the payload; the toast is
        // skipped if the fragment has detached by the time the result arrives.
        ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId,String.valueOf(AppConfiguration.get().ACCOUNT_ID), AppConfiguration.get().favBot, json_info_str, pvk,
                mChat.FromID, mChat.OriginalID, mChat.Address, new IDCallback() {
                    @Override
                    public void callback(boolean result, String senderName, String errorMsg) {
                        if (getActivity() == null) {
                            return;
                        }
                        if(result){
                            Toast.makeText(getActivity(), getActivity().getString(R.string.tip_success),Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(getActivity(), getActivity().getString(R.string.tip_failed),Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Sends the same payload as sendFavorite as a story to the profile contract; nothing is sent
     * when no contract is configured.
     */
    private void setPin(){
        final String pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk"+AppConfiguration.get().ACCOUNT_ID,"");
        if(!TextUtils.isEmpty(AppConfiguration.get().profileContractId)){
            Gson gson = new Gson();
            EosHotNewsBean json_info = new EosHotNewsBean();
            json_info.setCreate_time(System.currentTimeMillis()/1000);
            json_info.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
            if(!TextUtils.isEmpty(mChat.Title)){
                json_info.setTitle(mChat.Title);
            }
            if(!TextUtils.isEmpty(mChat.Message)){
                json_info.setDescription(mChat.Message);
            }
            if(!TextUtils.isEmpty(mChat.FileUrl)){
                json_info.setFileUrl(mChat.FileUrl);
            }
            if(!TextUtils.isEmpty(mChat.PageUrl)){
                if(mChat.SubType == 2){
                    json_info.setAudio_url(mChat.PageUrl);
                }else if(mChat.SubType == 3){
                    json_info.setVideo_url(mChat.PageUrl);
                }
            }
            json_info.setStyle(0);
            String json_info_str = gson.toJson(json_info);
            // The fourth argument is an empty string here, and the outcome is shown as a short
            // toast only while an activity is attached.
            ChainUtil.sendStory(AppConfiguration.get().profileContractId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), json_info_str, "", pvk, new StateCallback() {
                @Override
                public void callback(boolean result) {
                    if (getActivity() == null) {
                        return;
                    }
                    if(result){
                        Toast.makeText(getActivity(),"Send complete",Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(getActivity(),"Send failed",Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

}
