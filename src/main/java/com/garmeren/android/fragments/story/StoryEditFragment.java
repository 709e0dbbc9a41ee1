/*
 * Shows a captured photo or video, lets the user add text, freehand drawing and draggable emoji
 * stickers over it, and reports the result as events on the app EventBus. The integer type read
 * from the arguments decides the flow: 1 is a photo, 2 and 3 are looping videos, and 3 also shows
 * a next button instead of submit and location. onCreateView wires the views and buttons,
 * onViewCreated loads the media, and onResume, onPause and onDestroy start, pause and release the
 * player. generateResultFile snapshots editLayout on the UI thread, does the per-type work on a
 * worker thread, and posts the result event back on the UI thread.
 */
package com.garmeren.android.fragments.story;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.broadcast.CloseBtnActionEvent;
import com.garmeren.android.events.story.MomentToSendEvent;
import com.garmeren.android.events.story.StoryEditResultEvent;
import com.garmeren.android.events.story.StoryProgressEvent;
import com.garmeren.android.events.story.StoryToSendEvent;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.ResConstant;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.DrawControlView;
import com.garmeren.android.widget.DrawableView;
import com.garmeren.android.widget.NoResizeLayout;
import com.garmeren.android.widget.TextDraggerView;
import com.garmeren.android.widget.ViewDragLayout;
import com.garmeren.android.widget.tooltips.ToolTip;
import com.garmeren.android.widget.tooltips.ToolTipsManager;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

import org.m4m.ComposeWrapper;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

public class StoryEditFragment extends Fragment {

    /**
     * Source media file path; generateResultFile also derives the output file names from it.
     */
    private String path;
    /**
     * Media kind: 1 photo, 2 video passed through unchanged, 3 video composed with the overlay;
     * stays 0 when the arguments carry no "type", and then nothing is loaded or produced.
     */
    private int type;

    private View mContentView;
    private ImageView photoView;
    private IjkVideoView videoView;

    private View textBtn;
    private RelativeLayout editLayout;
    private TextDraggerView textDraggerView;
    private DrawableView drawableView;
    private DrawControlView drawControlView;

    private View closeBtn;
    private View saveBtn;
    private View privateBtn;
    private ImageView privateIconView;
    private View locationBtn;
    private ImageView locationIconView;
    private View submitBtn;
    private Button nextBtn;
    private ImageView stickerBtn;
    private ViewDragLayout dragLayout;

    /**
     * Infers soft keyboard visibility from the gap between the root view height and the content
     * view height; it is attached only while the text editor has focus.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        // Keeps the last seen keyboard state across layout passes so that only a change of state
        // is acted on, not every layout.
        boolean isOpened = false;

        @Override
        public void onGlobalLayout() {

            //根视图高度与内容视图高度之差
            int heightDiff = mContentView.getRootView().getHeight() - mContentView.getHeight();

            //差值大于300像素时，说明系统键盘显示出来了
            boolean isShow = heightDiff > 300;

            //如果显示状态和当前隐藏显示状态不等，说明键盘显示或收起
            if (isShow != isOpened) {
                // Example: root 1920 px and content 1100 px give a gap of 820, which is over 300,
                // so the keyboard counts as shown.
                isOpened = isShow;
            } else {
                //如果状态相同，说明已经监听过了，直接返回
                return;
            }

            // When the keyboard closes, a visible text view is hidden unless
            // whenSoftKeyboardHide() returns true.
            if(!isOpened){
                if(textDraggerView.getVisibility() == View.VISIBLE && !textDraggerView.whenSoftKeyboardHide()){
                    textDraggerView.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Arguments are stored in a Bundle, so they survive the fragment being recreated by the
     * system.
     */
    public static StoryEditFragment newInstance(String path) {
        // This overload leaves "type" unset, so onCreateView reads 0 and onViewCreated loads no
        // media.
        StoryEditFragment fragment = new StoryEditFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        fragment.setArguments(args);
        return fragment;
    }

    public static StoryEditFragment newInstance(String path, int type) {
        StoryEditFragment fragment = new StoryEditFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // With no arguments both path and type keep their defaults (null and 0), and onViewCreated
        // then skips loading.
        Bundle args = getArguments();
        if (args != null) {
            path = args.getString("path");
            type = args.getInt("type");
        }

        // Inflate the layout for this fragment
        mContentView = inflater.inflate(R.layout.fragment_story_edit, container, false);

        videoView = (IjkVideoView) mContentView.findViewById(R.id.video_view);
        videoView.setAndroidPlayer();
        // Restarting on completion makes both video types loop while the editor is open.
        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                videoView.start();
            }
        });

        editLayout = (RelativeLayout) mContentView.findViewById(R.id.edit_layout);

        stickerBtn = (ImageView) mContentView.findViewById(R.id.sticker_btn);
        stickerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The sticker picker is a three-column grid in a popup, with one cell for each
                // resource in EMOJI_RES.
                GridLayout layout = new GridLayout(getContext());
                layout.setColumnCount(3);
                layout.setBackgroundResource(R.drawable.rounder_corners_rectangle_black);
                int padding = Util.dip2px(getContext(), 8);
                layout.setPadding(padding, padding, padding, padding);
                final PopupWindow popupWindow = new PopupWindow(layout, GridLayout.LayoutParams.WRAP_CONTENT, GridLayout.LayoutParams.WRAP_CONTENT);
                View.OnClickListener act = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tapped cell's view id is the emoji resource id itself (set below),
                        // so it can be reused directly as the sticker image.
                        ImageView imageView = new ImageView(getContext());
                        imageView.setImageResource(v.getId());
                        dragLayout.addView(imageView);
                        popupWindow.dismiss();
                    }
                };
                for (int mipmap : ResConstant.EMOJI_RES) {
                    ImageView imageView = new ImageView(getContext());
                    // Using the resource id as the view id is how the shared click listener knows
                    // which emoji was tapped.
                    imageView.setId(mipmap);
                    imageView.setImageResource(mipmap);
                    // Equal 1f weights on row and column spread the cells evenly across the grid.
                    GridLayout.Spec row = GridLayout.spec(GridLayout.UNDEFINED, 1f);
                    GridLayout.Spec col = GridLayout.spec(GridLayout.UNDEFINED, 1f);
                    GridLayout.LayoutParams param = new GridLayout.LayoutParams(row, col);
                    param.setGravity(Gravity.FILL_HORIZONTAL);
                    int margin = Util.dip2px(getContext(), 4);
                    param.setMargins(margin, margin, margin, margin);
                    layout.addView(imageView, param);
                    imageView.setOnClickListener(act);
                }

                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(true);
                // PopupWindow needs a background for outside touches to dismiss it on older
                // platforms, so an empty drawable is set.
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                int marginTop = Util.dip2px(getContext(), 80);
                popupWindow.showAtLocation(getActivity().getWindow().getDecorView(),
                        Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0 , marginTop);
            }
        });

        dragLayout = (ViewDragLayout) mContentView.findViewById(R.id.drag_layout);
        // While a sticker is dragged, the sticker button turns into a delete icon; dropping within
        // the button's hit rect removes that sticker.
        dragLayout.setOnDragListener(new ViewDragLayout.OnDragListener() {
            @Override
            public void onPress(View view, int x, int y) {
                stickerBtn.setImageResource(R.mipmap.delete_white);
            }

            @Override
            public void onDrop(View view, int x, int y) {
                stickerBtn.setImageResource(R.mipmap.room_emotion);
                Rect stickerRect = new Rect();
                // getHitRect gives the button's bounds in its parent's coordinates, which are
                // compared against the drop point x, y reported by the drag layout.
                stickerBtn.getHitRect(stickerRect);
                if(stickerRect.contains(x, y)){
                    dragLayout.removeView(view);
                }
            }
        });

        // The photo view is created in code and placed in a NoResizeLayout container.
        photoView = new ImageView(getContext());
        NoResizeLayout photoContainer = (NoResizeLayout) mContentView.findViewById(R.id.photo_container);
        photoContainer.addView(photoView);

        textBtn = mContentView.findViewById(R.id.text_btn);
        textBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Showing the editor only when it is gone keeps repeated taps from resetting text
                // that is already being edited.
                if(textDraggerView.getVisibility() == View.GONE){
                    textDraggerView.show();
                }
            }
        });
        // Focus on the text editor adds the keyboard listener and loss of focus removes it, so
        // layout passes are only checked during text entry.
        TextDraggerView.onTextFocusListener listener = new TextDraggerView.onTextFocusListener() {
            @Override
            public void onTextFocus(boolean focused) {
                if(focused){
                    mContentView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
                }else{
                    mContentView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
                }
            }
        };
        textDraggerView = TextDraggerView.createView(getContext(), editLayout, listener);

        drawableView = new DrawableView(getContext());
        NoResizeLayout drawContainer = (NoResizeLayout) mContentView.findViewById(R.id.draw_container);
        drawContainer.addView(drawableView);
        // Drawing starts with touch turned off; the view is then handed to drawControlView.
        drawableView.setTouchable(false);

        drawControlView = (DrawControlView) mContentView.findViewById(R.id.draw_control_view);
        drawControlView.init();
        drawControlView.setDrawableView(drawableView);

        closeBtn = mContentView.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close event carries the host activity's hashCode so that receivers can tell
                // which screen sent it.
                EventBus.getBus().post(new CloseBtnActionEvent(getActivity().hashCode()));
            }
        });

        saveBtn = mContentView.findViewById(R.id.save_btn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Save passes action 0; the action value is forwarded unchanged into whichever
                // result event generateResultFile posts.
                generateResultFile(0);
            }
        });

        privateBtn = mContentView.findViewById(R.id.private_switch_btn);
        privateIconView = (ImageView) mContentView.findViewById(R.id.private_icon_view);
        // Private starts off; the toggle flips the selection, tints the icon white when on and
        // grey when off, then shows a brief tooltip with the new state.
        privateIconView.setSelected(false);
        privateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                privateIconView.setSelected(!privateIconView.isSelected());
                if (privateIconView.isSelected()) {
                    privateIconView.setColorFilter(Color.WHITE);
                } else {
                    privateIconView.setColorFilter(getResources().getColor(R.color.black_black_small));
                }
                popTip(getString(R.string.tag_private) + " " + (privateIconView.isSelected() ? getString(R.string.on) : getString(R.string.off)), privateBtn);
            }
        });


        locationBtn = mContentView.findViewById(R.id.location_switch_btn);
        locationIconView = (ImageView) mContentView.findViewById(R.id.location_icon_view);
        // Location starts on; its selected state is read when the result event is built.
        locationIconView.setSelected(true);
        locationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locationIconView.setSelected(!locationIconView.isSelected());
                if (locationIconView.isSelected()) {
                    locationIconView.setColorFilter(Color.WHITE);
                } else {
                    locationIconView.setColorFilter(getResources().getColor(R.color.black_black_small));
                }
                popTip(getString(R.string.location) + " " + (locationIconView.isSelected() ? getString(R.string.on) : getString(R.string.off)), locationBtn);
            }
        });

        submitBtn = mContentView.findViewById(R.id.submit_btn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submit only posts an empty StoryToSendEvent; it does not call generateResultFile
                // here.
                EventBus.getBus().post(new StoryToSendEvent());
            }
        });

        nextBtn = (Button) mContentView.findViewById(R.id.next_btn);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getBus().post(new StoryToSendEvent());
            }
        });

        // For type 3 the submit and location buttons are hidden and the next button replaces them,
        // though next posts the same event.
        if(type == 3){
            submitBtn.setVisibility(View.GONE);
            locationBtn.setVisibility(View.GONE);
            nextBtn.setVisibility(View.VISIBLE);
        }

        return mContentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Types 2 and 3 play the same way; only type 1 loads a still image into photoView.
        if(path != null){
            if(type == 3){
                videoView.setVideoPath(path);
                videoView.start();
            }else if(type == 2){
                videoView.setVideoPath(path);
                videoView.start();
            }else if(type == 1){
                Picasso.with(getContext()).load(new File(path)).into(photoView);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onViewCreated as well, so a freshly loaded video gets a second start call,
        // and playback resumes on return.
        if (videoView != null) {
            videoView.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
    }

    /**
     * Playback is stopped and released whether or not the video is still playing.
     */
    @Override
    public void onDestroy() {
        if (videoView != null) {
            videoView.stopPlayback();
            videoView.release(true);
        }
        super.onDestroy();
    }

    /**
     * action is passed through to the result event. Types 1 and 2 first post a progress event;
     * type 3 does not.
     */
    public void generateResultFile(final int action) {
        if(type == 1 || type == 2){
            EventBus.getBus().post(new StoryProgressEvent());
        }
        // The activity is captured now because getActivity() can return null by the time the
        // worker thread runs.
        final FragmentActivity activity = getActivity();
        editLayout.setDrawingCacheEnabled(true);
        // The overlay snapshot is taken on the UI thread before the worker starts, because the
        // view's drawing cache belongs to the UI thread; type 2 needs no snapshot.
        final Bitmap capture = (type == 1 || type == 3) ? Bitmap.createBitmap(editLayout.getDrawingCache()) : null;
        Thread thread = new Thread() {
            @Override
            public void run() {
                final File file = new File(path);
                // Example: /a/b/c.jpg becomes /a/b/result-c.jpg. replaceAll reads the file name as
                // a regular expression and replaces every match in the whole path.
                final File resultFile = new File(path.replaceAll(file.getName(), "result-" + file.getName()));
                if (type == 1) {
                    try {
                        resultFile.createNewFile();
                        Bitmap bitmap = capture;
                        // Height is fixed at 640 and width keeps the snapshot's aspect ratio: a
                        // 1080 by 1920 capture gives 1080/1920*640 = 360, so the image is 360 by
                        // 640.
                        ImageUtil.saveScaleImage(bitmap, (int)((float) bitmap.getWidth() / bitmap.getHeight() * 640.f), 640, resultFile);
                        // The event is posted on the UI thread because it reads the text and the
                        // toggle states from views; if writing fails with an IOException, no
                        // result event is posted.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                EventBus.getBus().post(new StoryEditResultEvent(action, textDraggerView.getText(), resultFile.getAbsolutePath(), locationIconView.isSelected(), privateIconView.isSelected()));
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (type == 2) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // For type 2 no new file is made; the original video path is sent with
                            // empty strings in the other path slots.
                            EventBus.getBus().post(new StoryEditResultEvent(action, textDraggerView.getText(), "", path, "", "", locationIconView.isSelected(), privateIconView.isSelected()));
                        }
                    });
                } else if(type == 3){
                    Bitmap bitmap = capture;
                    // onProgress is ignored; onCompleted returns at once on failure, so a failed
                    // compose posts no event.
                    ComposeWrapper.onProgressListener progressListener = new ComposeWrapper.onProgressListener() {
                        private String coverPath = null;
                        @Override
                        public void onProgress(int percent) {

                        }

                        @Override
                        public void onCompleted(boolean success, int errorCode) {
                            if (!success) {
                                return;
                            }
                            Bitmap thumb = null;
                            MediaMetadataRetriever media = new MediaMetadataRetriever();
                            try {
                                media.setDataSource(resultFile.getAbsolutePath());
                                thumb = media.getFrameAtTime();
                                if (thumb != null) {
                                    // The cover path is the result path up to and including its
                                    // last dot, plus "img": /a/result-v.mp4 gives /a/result-v.img.
                                    File tempFile = new File(resultFile.getAbsolutePath().substring(0, resultFile
                                            .getAbsolutePath().lastIndexOf(".") + 1) + "img");
                                    FileUtil.saveBitmap(thumb, tempFile);
                                    // coverPath stays null when no frame could be read or
                                    // extraction threw, and the event is then sent with a null
                                    // cover.
                                    coverPath = tempFile.getAbsolutePath();
                                }
                            } catch (IllegalArgumentException ex) {
                                ex.printStackTrace();
                            } catch (RuntimeException ex) {
                                ex.printStackTrace();
                            } finally {
                                // The retriever is released in every case, and errors from release
                                // itself are ignored so they cannot stop the event from being
                                // posted.
                                try {
                                    media.release();
                                } catch (Exception ex) {
                                }
                            }
                            // Unlike type 1, this checks the live activity, so no event is posted
                            // if the fragment has been detached before the compose finishes.
                            if(getActivity() != null){
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        EventBus.getBus().post(new MomentToSendEvent(action, textDraggerView.getText(), coverPath, "", resultFile.getAbsolutePath(), locationIconView.isSelected(), privateIconView.isSelected()));
                                    }
                                });
                            }
                        }
                    };
                    ComposeWrapper wrapper = new ComposeWrapper(StoryEditFragment.this.getContext());
                    wrapper.setOnProgressListener(progressListener);
                    wrapper.setBitrate(-1);
                    wrapper.setPath(file.getAbsolutePath(), resultFile.getAbsolutePath());
                    // The overlay is scaled to the wrapper's output size, which is read after
                    // setPath has given it the input and output files.
                    wrapper.setBitmap(ImageUtil.scaleImage(bitmap, wrapper.getOutWidth(), wrapper.getOutHeight()));
                    wrapper.startCompress();
                }
            }
        };
        thread.start();
    }

    private void popTip(String message, View v){
        final ToolTipsManager mToolTipsManager = new ToolTipsManager(new ToolTipsManager.TipListener() {
            @Override
            public void onTipDismissed(View view, int anchorViewId, boolean byUser) {

            }
        });
        mToolTipsManager.findAndDismiss(v);

        ToolTip.Builder builder = new ToolTip.Builder(getContext(), v, (ViewGroup) mContentView, message, ToolTip.POSITION_ABOVE);
        builder.setAlign(ToolTip.ALIGN_CENTER);
        ToolTip tip = builder.build();
        // The shown tip's view tag holds an integer id, which becomes the message code used to
        // find and dismiss it later.
        int id = (Integer) mToolTipsManager.show(tip).getTag();

        // Dismiss the tip after one second, using its tag as the message id
        new Handler(){
            @Override
            public void handleMessage(Message msg) {
                mToolTipsManager.dismiss(msg.what);
            }
        }.sendEmptyMessageDelayed(id, 1000);
    }
}
