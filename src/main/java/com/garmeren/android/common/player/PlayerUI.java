/*
 * Contract for a playback controller view: init builds the view, getContentView returns it for the
 * caller to attach, and the getters hand out its widgets so other code can drive the pause state,
 * progress and time labels.
 */
package com.garmeren.android.common.player;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public interface PlayerUI {
    /**
     * 初始化UI
     */
    public void init(String streamUrl);

    /**
     * 获取UI
     */
    public View getContentView();

    /**
     * 隐藏进度条
     */
    public void hideSeekBar();

    /**
     * 获取当前进度
     */
    public ProgressBar getProgressBar();

    /**
     * 设置标题
     */
    public void setTitle(String title);

    /**
     * 获取当前时间
     */
    public TextView getCurrentTimeView();

    /**
     * 获取获取总时间
     */
    public TextView getTotalTimeView();

    /**
     * Image used as the pause/play control.
     */
    public ImageView getPauseButton();

    public ImageView getImageView();

    public ProgressBar getProgressBar1();
}
