/*
 * Inflates the simple media controller layout and exposes its widgets through PlayerUI. init must
 * run before any getter, because every getter returns null until the views are looked up. setTitle
 * and hideSeekBar leave the view unchanged, so the layout always shows its seek bar and no title.
 */
package com.garmeren.android.common.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garmeren.android.R;

public class SimplePlayerUI implements PlayerUI{
    private ImageView mPauseButton;
    private SeekBar mProgress;
    private TextView mCurrentTime;
    private TextView mEndTime;
    private ImageView barImage;
    private ProgressBar barController;
    /**
     * Used only by init to obtain the LayoutInflater system service.
     */
    public Context mContext;
    private View uiView;

    public SimplePlayerUI(Context context){
        mContext = context;
    }
    @Override
    public void init(String streamUrl) {
        LayoutInflater inflate = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the caller has to add getContentView() to its own container.
        uiView = inflate.inflate(R.layout.simple_media_controller, null);
        mPauseButton = (ImageView) uiView.findViewById(R.id.pause);
        // This SeekBar is handed out as a plain ProgressBar by getProgressBar.
        mProgress = (SeekBar) uiView.findViewById(R.id.mediacontroller_progress);
        mEndTime = (TextView) uiView.findViewById(R.id.time);
        mCurrentTime = (TextView) uiView.findViewById(R.id.time_current);
        // barImage and barController are exposed through getImageView and getProgressBar1.
        barImage = (ImageView) uiView.findViewById(R.id.image_controller);
        barController = (ProgressBar) uiView.findViewById(R.id.bar_controller);
    }

    @Override
    public View getContentView() {
        return uiView;
    }

    @Override
    public void hideSeekBar() {

    }

    @Override
    public ProgressBar getProgressBar() {
        return mProgress;
    }

    @Override
    public void setTitle(String title) {

    }

    @Override
    public TextView getCurrentTimeView() {
        return mCurrentTime;
    }

    @Override
    public TextView getTotalTimeView() {
        return mEndTime;
    }

    @Override
    public ImageView getPauseButton() {
        return mPauseButton;
    }

    @Override
    public ImageView getImageView() {
        return barImage;
    }

    @Override
    public ProgressBar getProgressBar1() {
        return barController;
    }
}
