/*
 * Shows a floating overlay bar over other apps while a screen or audio stream runs, and feeds live
 * chat into it. getHelper keeps one shared instance. showFloat registers it on the event bus, asks
 * for overlay permission when needed, adds the bar window, keeps IMService alive and joins a
 * channel built from the chat ID. dismissFloat undoes these steps and clears the shared instance.
 * IM events are parsed into Comment objects and shown in the bar's list, while FloatWrapper
 * handles the bar's buttons and can add a second overlay with a front-camera preview.
 */
package com.garmeren.android.activities.helper;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ScreenRecordActivity;
import com.garmeren.android.events.IMMessageEvent;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.service.IMService;
import com.garmeren.android.service.ScreenRecordService;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.AdvanceRecyclerView;
import com.garmeren.android.widget.FloatLayoutWindow;
import com.garmeren.android.widget.FontTextView;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The single instance lives in a static field, so the context and chat given to the first
 * getHelper call stay in use until dismissFloat clears that field.
 */
public class ScreenRecordHelper {

    /**
     * Null before the first getHelper call and again after dismissFloat, so the next getHelper
     * then builds a fresh instance.
     */
    private static ScreenRecordHelper mHelper;
    private Context mContext;
    /**
     * Set on every getHelper call but read only when configView runs inside showFloat, so changing
     * it after the bar is shown does not change the bar's texts.
     */
    private boolean screensharering;
    private Chat mChat;
    /**
     * Set in the constructor and again in showFloat; used to add, resize and remove both overlays
     * and to read the display rotation for the camera.
     */
    private WindowManager mWindowManager = null;

    /**
     * Non-null exactly while the bar window is added; showFloat returns early when it is set, and
     * dismissFloat nulls it after removal.
     */
    private FloatLayoutWindow floatView;
    /**
     * Camera preview overlay; null whenever the preview is hidden.
     */
    private FloatLayoutWindow previewLayout;

    /**
     * Created anew on each successful showFloat; whenIMMessage and all click handling go through
     * it.
     */
    private FloatWrapper mWrapper;

    private TextView titleStopStreamLayout;

    private Gson gson = new Gson();

    /**
     * Guards the bus registration in showFloat, which can run twice when the first call stops at
     * the permission prompt.
     */
    private boolean busRegistered;

    private ScreenRecordHelper(Context context,Chat chat) {
        this.mContext = context;
        this.mChat = chat;
        mWindowManager = (WindowManager) this.mContext.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * The context and chat arguments matter only when no instance exists; a later call with a
     * different chat keeps the first chat but still updates the sharing flag.
     */
    public static ScreenRecordHelper getHelper(Context context,Chat chat, boolean screensharing) {
        if (mHelper == null) {
            mHelper = new ScreenRecordHelper(context,chat);
        }
        mHelper.setScreenSharing(screensharing);
        return mHelper;
    }

    private void setScreenSharing(boolean screensharing) {
        this.screensharering = screensharing;
    }

    /**
     * On the permission path this returns with floatView still null, so the caller must call
     * showFloat again after permission is granted; the second call skips bus registration and
     * builds the bar.
     */
    public void showFloat() {
        if (floatView != null) {
            return;
        }
        if (!busRegistered) {
            EventBus.getBus().register(this);
            busRegistered = true;
        }

        // The runtime overlay check exists only from API 23; on older versions the window is added
        // without asking.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(mContext)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            // mContext is the application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            return;
        }

        // Inflated with a null parent because the view becomes a top-level window of its own.
        floatView = (FloatLayoutWindow) LayoutInflater.from(mContext)
                .inflate(R.layout.screen_record_float_layout, null);
        mWrapper = new FloatWrapper();
        mWrapper.configView(floatView);
        floatView.setAnchorView(mWrapper.animationView);
        floatView.setOnClickListener(mWrapper);
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // This params object is shared: FloatWrapper.onClick changes its width and height and
        // pushes it back through updateViewLayout.
        windowParams = new WindowManager.LayoutParams();
        windowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        // NOT_FOCUSABLE keeps key input with the app underneath, and NOT_TOUCH_MODAL lets touches
        // outside the bar pass to other windows.
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        windowParams.format = PixelFormat.RGBA_8888;
        // Pinned at the top-left, full width and as tall as its content; this is the collapsed
        // size that the cancel button restores.
        windowParams.gravity = Gravity.LEFT | Gravity.TOP;
        windowParams.x = 0;
        windowParams.y = 0;
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mWindowManager.addView(floatView, windowParams);

        // Passes the same manager and params object that were used for addView to the view itself.
        floatView.setWindow(mWindowManager,windowParams);

        IMService.keepAlive(mContext,true);
        // The channel name is the fixed prefix plus the chat ID, so chat ID 42 joins "#CYBLIVE42".
        IMService.joinChannel(mContext, "#CYBLIVE" + mChat.ID);
    }

    /**
     * Unregisters from the bus, releases the IM keep-alive and channel, removes both overlays,
     * then clears the shared instance so the next getHelper starts with a new context and chat.
     */
    public void dismissFloat() {
        EventBus.getBus().unregister(this);
        busRegistered = false;

        IMService.keepAlive(mContext,false);
        IMService.partChannel(mContext);

        if (floatView != null) {
            mWindowManager.removeView(floatView);
            floatView = null;
        }

        dismissHostFloatPreview();
        mHelper = null;
    }

    /**
     * Created in showFloat; FloatWrapper.onClick reads this field on every click.
     */
    private WindowManager.LayoutParams windowParams;

    /**
     * Otto calls this for each IMMessageEvent. The text is parsed as Comment JSON, and only types
     * 17 and 1 are kept, the two types that MessageHolder.bindData can render. Parse or handling
     * errors are caught and printed so one bad message does not break event delivery.
     */
    @Subscribe
    public void whenIMMessage(IMMessageEvent event) {
        try {
            Comment comment = new Gson().fromJson(event.text, Comment.class);
            if (comment.CommentType == 17 || comment.CommentType == 1) {
                mWrapper.insertMessage(comment);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a 90x120 dp surface, a 3:4 shape that matches the 4:3 preview size chosen in
     * setPreviewSize once rotated, and places it at the bottom-left, 100 dp above the screen
     * bottom. The camera is opened only when the surface is created and released when it is
     * destroyed.
     */
    private void showHostFloatPreview() {
        previewLayout = new FloatLayoutWindow(mContext);
        SurfaceView surfaceView = new SurfaceView(mContext);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(Util.dip2px(mContext, 90), Util.dip2px(mContext, 120));
        previewLayout.addView(surfaceView,layoutParams);
        previewLayout.setAnchorView(surfaceView);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_PHONE;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.format = PixelFormat.RGBA_8888;
        params.gravity = Gravity.LEFT | Gravity.BOTTOM;
        params.x = 0;
        params.y = Util.dip2px(mContext, 100);
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        previewLayout.setWindow(mWindowManager,params);
        mWindowManager.addView(previewLayout, params);

        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {

                // Opens the first front-facing camera found; if there is none, mCamera stays null
                // and the preview stays blank.
                int numberOfCameras = Camera.getNumberOfCameras();
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                for (int i = 0; i < numberOfCameras; i++) {
                    Camera.getCameraInfo(i, cameraInfo);
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        mCamera = Camera.open(i);
                        break;
                    }
                }

                if (mCamera != null) {
                    try {
                        Camera.Parameters parameters = mCamera.getParameters();
                        // Rotation goes straight to the camera, while fps and size change the
                        // parameters object, which is then applied in one setParameters call
                        // before the preview starts.
                        setRotation(cameraInfo);
                        setCameraFps(parameters);
                        setPreviewSize(parameters);
                        mCamera.setParameters(parameters);
                        mCamera.setPreviewDisplay(holder);
                        mCamera.startPreview();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Runs when dismissHostFloatPreview removes the window. Releasing the camera frees
                // it, and nulling the field lets the next showHostFloatPreview open it again.
                if (mCamera != null) {
                    holder.removeCallback(this);
                    mCamera.setPreviewCallback(null);
                    mCamera.stopPreview();
                    mCamera.release();
                    mCamera = null;
                }
            }
        });

    }

    /**
     * Holds the front camera while the preview surface exists; null otherwise.
     */
    private Camera mCamera;

    private void dismissHostFloatPreview() {
        if (previewLayout != null) {
            mWindowManager.removeView(previewLayout);
            previewLayout = null;
        }
    }

    /**
     * Example: a sensor orientation of 270 with the display at ROTATION_0 gives (360 - 270 % 360)
     * % 360 = 90. The same sensor at ROTATION_90 gives (270 + 90) % 360 = 0, so the result is 0.
     */
    private final void setRotation(Camera.CameraInfo info) {
        int rotation = this.mWindowManager.getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
        }

        // Front camera preview is mirrored, so compensate in the opposite direction
        rotation = (360 - (info.orientation + degrees) % 360) % 360;
        this.mCamera.setDisplayOrientation(rotation);
    }

    /**
     * Size test with integer math: 640x480 gives 64000 / 480 = 133 and is kept, while 1280x720
     * gives 177 and is skipped. With >=, a later size of equal width replaces the earlier one. If
     * no size matches, the preferred video size is used; if that is null too, the current preview
     * size stays.
     */
    private void setPreviewSize(Camera.Parameters param) {
        Camera.Size optimalSize = param.getPreferredPreviewSizeForVideo();
        Camera.Size adaptiveSize = null;
        Camera.Size originalSize = param.getPreviewSize();
        // Pick the smallest 4:3 size that is at least 320 wide
        for (Camera.Size size : param.getSupportedPreviewSizes()) {
            if (originalSize != null && size.width >= 320 && 133 == size.width * 100 / size.height) {
                if (adaptiveSize == null) {
                    adaptiveSize = size;
                } else {
                    if (adaptiveSize.width >= size.width) {
                        adaptiveSize = size;
                    }
                }
            }
        }
        if (adaptiveSize != null) {
            param.setPreviewSize(adaptiveSize.width, adaptiveSize.height);
            CLog.i("ScreenRecordPreview", "Use the Camera size to " + adaptiveSize.width + "x" + adaptiveSize.height);
        } else {
            if (optimalSize != null) {
                param.setPreviewSize(optimalSize.width, optimalSize.height);
                CLog.i("ScreenRecordPreview", "Use the Camera size to " + optimalSize.width + "x" + optimalSize.height);
            }
        }
    }

    /**
     * Takes the last listed supported range and sets both of its bounds. For example, with
     * [15000,15000] and [30000,30000] the second range is chosen, and Android reports these values
     * in thousandths of a frame per second.
     */
    private void setCameraFps(Camera.Parameters param) {
        List<int[]> fpsList = param.getSupportedPreviewFpsRange();
        int[] fps = fpsList.get(fpsList.size() - 1);
        Log.i("ScreenRecordPreview", String.format("fps:%d-%d", fps[0], fps[1]));
        param.setPreviewFpsRange(fps[0], fps[1]);
    }

    /**
     * Binds the inflated bar's views and handles their clicks. Its floatView and windowParams
     * point to the same objects as the outer fields, so size changes here resize the window that
     * showFloat added.
     */
    private class FloatWrapper implements View.OnClickListener {

        private FloatLayoutWindow floatView;

        private View titleLayout;

        private View chatLayout;

        private View controlLayout;

        private View layout_2;

        private View hostBtn;

        private TextView tipsView;

        private View chatBtn;

        private View shareBtn;

        private View quitBtn;

        private View stopStreamLayout;

        private View homeBtn;

        private View confirmBtn;

        private View cancleBtn;

        private View arrowBtn;

        /**
         * The blinking icon; showFloat also makes it the anchor of the bar window.
         */
        private ImageView animationView;
        private AlphaAnimation alphaAnimation1;
        private TextView overView;

        private MessageListAdapter messageListAdapter;

        private AdvanceRecyclerView messageListView;

        private Chronometer chronometerView;

        private WindowManager.LayoutParams windowParams;

        /**
         * The bar starts with only the title section visible and the chat, control and stop-stream
         * sections hidden.
         */
        private void configView(View parentView) {
            // All lookups and listeners below use parentView, the window passed in by showFloat.
            // The wrapper's own field holds that same window.
            floatView = (FloatLayoutWindow) parentView;
            titleLayout = parentView.findViewById(R.id.title_layout);
            chatLayout = parentView.findViewById(R.id.chat_layout);
            controlLayout = parentView.findViewById(R.id.control_layout);
            stopStreamLayout = parentView.findViewById(R.id.stop_stream_layout);
            titleStopStreamLayout = (TextView)parentView.findViewById(R.id.title_stop_stream_layout);
            layout_2 = parentView.findViewById(R.id.layout);
            titleLayout.setVisibility(View.VISIBLE);
            chatLayout.setVisibility(View.GONE);
            controlLayout.setVisibility(View.GONE);
            stopStreamLayout.setVisibility(View.GONE);

            overView = (TextView) parentView.findViewById(R.id.over_view);
            overView.setOnClickListener(this);
            animationView = (ImageView) parentView.findViewById(R.id.animation_view);
            // Fades from 0.1 to full alpha over 500 ms and back again without end, so one full
            // blink takes one second.
            alphaAnimation1 = new AlphaAnimation(0.1f, 1.0f);
            alphaAnimation1.setDuration(500L);
            alphaAnimation1.setRepeatCount(Animation.INFINITE);
            alphaAnimation1.setRepeatMode(Animation.REVERSE);
            animationView.setAnimation(alphaAnimation1);
            alphaAnimation1.start();

            homeBtn = parentView.findViewById(R.id.home_btn);
            confirmBtn = parentView.findViewById(R.id.confirm_btn);
            confirmBtn.setOnClickListener(this);
            cancleBtn = parentView.findViewById(R.id.cancel_btn);
            cancleBtn.setOnClickListener(this);
            homeBtn.setOnClickListener(this);

            arrowBtn = parentView.findViewById(R.id.arrow_view);
            arrowBtn.setOnClickListener(this);
            hostBtn = parentView.findViewById(R.id.video_toggle_btn);
            hostBtn.setOnClickListener(this);
            chatBtn = parentView.findViewById(R.id.chat_toggle_btn);
            chatBtn.setOnClickListener(this);
            shareBtn = parentView.findViewById(R.id.share_btn);
            shareBtn.setOnClickListener(this);
            quitBtn = parentView.findViewById(R.id.quit_btn);
            quitBtn.setOnClickListener(this);
            messageListView = (AdvanceRecyclerView) parentView.findViewById(R.id.chat_list_view);
            ((LinearLayoutManager) messageListView.getLayoutManager()).setStackFromEnd(true);
            messageListAdapter = new MessageListAdapter();
            messageListView.setAdapter(messageListAdapter);
            tipsView = (TextView) parentView.findViewById(R.id.tips_view);
            // The tip and stop-prompt texts follow the sharing flag as it is when the bar is
            // built: screencast texts when sharing, live-audio texts otherwise.
            if (screensharering)
            {
                tipsView.setText(mContext.getString(R.string.elvafen_screencast) + " " + AppConfiguration.get().APP);
                titleStopStreamLayout.setText(mContext.getString(R.string.stop_record));
            }
            else
            {
                tipsView.setText(mContext.getString(R.string.live_audio));
                titleStopStreamLayout.setText(mContext.getString(R.string.tip_stop_live));
            }
            tipsView.setOnClickListener(this);
        }

        /**
         * The home and over_view buttons grow the window to full screen and show the stop prompt,
         * and cancel shrinks it back to full width and content height. Confirm hides the prompt,
         * stops the blinking and opens ScreenRecordActivity without a recents entry.
         */
        @Override
        public void onClick(View v) {
            // Each click starts from the shown window's params, and only the branches that set a
            // size apply them to that window.
            windowParams = ScreenRecordHelper.this.windowParams;
            if (v.getId() == R.id.home_btn)
            {
                windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                mWindowManager.updateViewLayout(floatView, windowParams);
                stopStreamLayout.setVisibility(View.VISIBLE);
            } else if (v.getId() == R.id.video_toggle_btn) {
                // Each press flips the selection, and the new state decides whether the preview is
                // shown or removed; every show builds a new preview window and camera.
                hostBtn.setSelected(!hostBtn.isSelected());
                if (hostBtn.isSelected()) {
                    showHostFloatPreview();
                } else {
                    dismissHostFloatPreview();
                }
            } else if (v.getId() == R.id.chat_toggle_btn) {
                chatBtn.setSelected(!chatBtn.isSelected());
                // When the chat toggle is selected, the title section is hidden.
                titleLayout.setVisibility(chatBtn.isSelected() ? View.GONE : View.VISIBLE);
            } else if (v.getId() == R.id.share_btn) {
            } else if (v.getId() == R.id.quit_btn) {
                Intent mainIntent = new Intent(mContext,ScreenRecordActivity.class);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(mainIntent);
                // Returns before the background update, since only the activity is opened and no
                // section changes.
                return;
            } else if(v.getId() == R.id.confirm_btn) {
                alphaAnimation1.cancel();
                stopStreamLayout.setVisibility(View.GONE);
                Intent intent = new Intent(mContext, ScreenRecordActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                mContext.startActivity(intent);
            } else if (v.getId() == R.id.cancel_btn) {
                windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                mWindowManager.updateViewLayout(floatView, windowParams);
                stopStreamLayout.setVisibility(View.GONE);
            } else if (v.getId() == R.id.over_view) {
                windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                mWindowManager.updateViewLayout(floatView, windowParams);
                stopStreamLayout.setVisibility(View.VISIBLE);
            }
            // configView hides the chat and control sections and no click here shows them, so the
            // background goes clear only when the chat toggle has hidden the title.
            if (chatLayout.getVisibility() == View.GONE
                    && controlLayout.getVisibility() == View.GONE
                    && titleLayout.getVisibility() == View.GONE) {
                floatView.setBackgroundColor(0x00000000);
            } else {
                floatView.setBackgroundResource(R.color.black_70);
            }
        }

        /**
         * Adds the comment at the end of the list, and the adapter reports one insertion at the
         * last position.
         */
        private void insertMessage(Comment comment) {
            messageListAdapter.appendMessage(comment);
            if (!arrowBtn.isSelected()) {
                int position = messageListAdapter.commentList.size();
            }
        }

        /**
         * Posts a comment whose photoid is the service's total duration divided by four plus one.
         * The result passed to the callback is ignored.
         */
        private void sendMessage(String message) {
            List<NameValue> values = NameValue.list();
            values.add(new NameValue("message", message));
            values.add(new NameValue("photoid", ScreenRecordService.totalDuration / 4 + 1));

            CommentProxy.getInstance().sendComment(mChat.FollowingID,mChat
                    .ID,6,1,values, new CommentCallback() {
                @Override
                public void callback(Comment data) {
                }
            });
        }

    }

    /**
     * Backs the chat list with an in-memory list that only grows, through appendMessage.
     */
    private class MessageListAdapter extends RecyclerView.Adapter<MessageHolder> {

        List<Comment> commentList;

        public MessageListAdapter() {
            commentList = new ArrayList<>();
        }

        @Override
        public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row is a FontTextView built in code. Its color is taken from the current time
            // when the holder is created, so rows created at different moments can differ in
            // color, and a recycled row keeps its color.
            FontTextView view = new FontTextView(mContext);
            view.setTextSize(14f);
            view.setTextColor(Util.getBackgroundColor(System.currentTimeMillis()));
            view.setFontTypeFace("MuseoSans-500.otf");
            return new MessageHolder(view);
        }

        @Override
        public void onBindViewHolder(MessageHolder holder, int position) {
            holder.bindData(commentList.get(position));
        }

        @Override
        public int getItemCount() {
            return commentList.size();
        }

        public void appendMessage(Comment comment) {
            commentList.add(comment);
            notifyItemInserted(commentList.size() - 1);
        }
    }

    private class MessageHolder extends RecyclerView.ViewHolder {

        private Comment comment;
        private FontTextView textView;

        public MessageHolder(View itemView) {
            super(itemView);
            textView = (FontTextView) itemView;
        }

        /**
         * Type 17 shows as "name: [gift]" and type 1 shows as "name: message"; any other type sets
         * no text.
         */
        public void bindData(Comment comment) {
            this.comment = comment;
            if (this.comment.CommentType == 17)
            {
                textView.setText(this.comment.getAccountName() + ": " + "[" + mContext.getString(R.string.gift) + "]");
            }
            else if (this.comment.CommentType == 1)
            {
                textView.setText(this.comment.getAccountName() + ": " + this.comment.Message);
            }
        }
    }

}
