/*
 * Holds the views of a media controller layout for a player to drive. init inflates the layout and
 * looks up each view once; every getter returns those references, so all return null until init
 * runs. Neither the title passed to init nor setTitle is used, and hideSeekBar does nothing.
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

public class DefaultPlayerUI implements PlayerUI{
    private View uiView;

    private SeekBar mProgress;
    private TextView mEndTime;
    private TextView mCurrentTime;
    private ImageView mPauseButton;
    private ImageView barImage;
    private ProgressBar barController;

    /**
     * Needed by init to get the LayoutInflater service.
     */
    public Context mContext;

    public DefaultPlayerUI(Context context){
        mContext=context;
    }

    @Override
    public void init(String videoTitle) {
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the caller must attach getContentView() to its own
        // container.
        uiView = inflater.inflate(R.layout.default_media_controller, null);

        mPauseButton = (ImageView) uiView.findViewById(R.id.pause);

        mProgress = (SeekBar) uiView.findViewById(R.id.mediacontroller_progress);

        mEndTime = (TextView) uiView.findViewById(R.id.time);
        mCurrentTime = (TextView) uiView.findViewById(R.id.time_current);

        barImage=(ImageView) uiView.findViewById(R.id.image_controller);
        barController=(ProgressBar) uiView.findViewById(R.id.bar_controller);
    }

    @Override
    public View getContentView() {
        return uiView;
    }

    @Override
    public ProgressBar getProgressBar() {
        // Returns the SeekBar as its ProgressBar supertype.
        return mProgress;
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
        // Returns the separate bar_controller view, not the seek bar.
        return barController;
    }
    @Override
    public void setTitle(String title) {

    }

    @Override
    public void hideSeekBar() {

    }

}
