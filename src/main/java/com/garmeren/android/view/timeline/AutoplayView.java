/*
 * Builds a lazily inflated panel for an Event that holds an autoplay indicator and a nag button.
 * setData reads the event's transfer info. An "iPlay" text starts a chat list fetch that labels
 * the indicator LIVE or REPLY. A "nagList" entry starts checkNag, which stores the loaded channel
 * in mNag and shows the button on success. getContentView must run before setData or onResume,
 * because the views they touch are created only there.
 */
package com.garmeren.android.view.timeline;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.callback.ChatListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.view.nag.NagCallback;
import com.garmeren.android.view.nag.NagChannel;
import com.garmeren.android.view.nag.NagDao;

import java.util.List;

public class AutoplayView {
    private static final String TAG = "Autoplay";

    private Activity mActivity;
    private View contentView;
    private ImageView autoplay;
    private TextView autoplaytext;
    private TextView nagTextView;
    private View nagBtn;
    private View layoutforautoplay;
    private NagChannel mNag;
    private Event mEvent;

    public AutoplayView(Activity activity){
        this.mActivity = activity;
    }

    public View getContentView() {
        // Inflates only once; with a null activity it returns null and leaves every view field
        // null.
        if (contentView == null && mActivity != null) {
            // A null parent means the root gets no layout params from a container.
            contentView = LayoutInflater.from(mActivity).inflate(R.layout.button_for_autoplay_view, null, false);
            autoplay = (ImageView) contentView.findViewById(R.id.auto_play_image_button);
            autoplaytext = (TextView) contentView.findViewById(R.id.autoplay_text);
            nagTextView = (TextView) contentView.findViewById(R.id.nag_text_view);
            nagBtn = contentView.findViewById(R.id.nag_button);
            layoutforautoplay = contentView.findViewById(R.id.layout_autoplaybutton);
            nagBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Converts the channel's string ids to longs. For example, ["5","9"] becomes
                    // {5, 9}; a non-numeric id makes Long.parseLong throw NumberFormatException.
                    long[] list = new long[mNag.itemIds.size()];
                    int index = 0;
                    for (String itemId : mNag.itemIds) {
                        list[index] = Long.parseLong(itemId);
                        index++;
                    }
                    AutoPlayActivity.goPlay(mActivity, mNag.id, list);
                    // Hiding the button after launch lets onResume see it hidden and load the nag
                    // again.
                    nagBtn.setVisibility(View.GONE);
                }
            });
        }
        return contentView;
    }

    public View getAutoplayButton() {
        // Stays null until getContentView has inflated the layout.
        return layoutforautoplay;
    }

    public void setData(final Event data) {
        mEvent = data;
        // The indicator is shown whenever the "iPlay" key exists, even with empty text. Its label
        // changes only when the text is non-empty and the fetch succeeds.
        if (mEvent.hasTransferInfo("iPlay")) {
            final String itext = mEvent.getTransferInfo("iPlay");
            if (!TextUtils.isEmpty(itext)) {
                ChatProxy.getInstance().getList(data.ID, null, null, true, new ChatListCallback() {
                    @Override
                    public void callback(final List<Chat> chats) {
                        // ret is read from the callback object; any value other than 1 leaves the
                        // label unchanged.
                        if (ret == 1) {
                            // The callback may arrive off the main thread, so the text update is
                            // posted to the UI thread.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (chats.size() > 0) {
                                        if (chats.get(0).PageUrl.endsWith("-.m3u8") || chats.get(0).PageUrl.startsWith("rtmp://")) {
                                            autoplaytext.setText(itext+ "LIVE");
                                        }else {
                                            autoplaytext.setText(itext+ "REPLY");
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
            }
            autoplay.setVisibility(View.VISIBLE);
        }else {
            autoplay.setVisibility(View.GONE);
        }

        if (mEvent.hasTransferInfo("nagList")) {
            checkNag();
        }else {
            nagBtn.setVisibility(View.GONE);
        }
    }

    public void onResume() {
        // Reloads only while the button is hidden, so a nag already on screen is not fetched
        // again. A null nagBtn means nothing has been inflated yet.
        if (nagBtn != null && nagBtn.getVisibility() != View.VISIBLE) {
            if (mEvent.hasTransferInfo("nagList")) {
                checkNag();
            }
        }
    }

    private void checkNag() {
        NagDao.loadData(mActivity, mEvent.getTransferInfo("nagList"), new NagCallback() {
            @Override
            public void callback(final int ret, final NagChannel nag) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On failure mNag keeps its earlier value, but the button is hidden.
                        if (ret == 1 && nag != null) {
                            mNag = nag;
                            nagTextView.setText(nag.title);
                            nagBtn.setVisibility(View.VISIBLE);
                        }else {
                            CLog.i(TAG, "load nag failed");
                            nagBtn.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }
}
