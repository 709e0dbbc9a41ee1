/*
 * Keeps a seek-bar hide request in seekBarHidden so it holds across init(): hideSeekBar() sets the
 * flag and hides the bar if it exists yet, and init() applies it again after super.init().
 */
package com.garmeren.android.common.player;

import android.content.Context;
import android.view.View;

/**
 * The default controller for players that turn with the device; its seek bar can be hidden, also
 * before init().
 */
public class OrientPlayerUI extends DefaultPlayerUI {
    private boolean seekBarHidden;

    public OrientPlayerUI(Context context) {
        super(context);
    }

    @Override
    public void init(String videoTitle) {
        super.init(videoTitle);
        if (seekBarHidden)
            hideSeekBar();
    }

    @Override
    public void hideSeekBar() {
        seekBarHidden = true;
        if (getProgressBar() != null)
            getProgressBar().setVisibility(View.GONE);
    }
}
