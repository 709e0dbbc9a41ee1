/*
 * A broadcast setup screen with a title box and a location toggle. When the view is built, it
 * fetches the event for eventId through EventProxy and keeps it in mEvent once the reply has ret
 * 1. The start button builds a StartBroadcastEvent from the title, filter, mode, location state
 * and the point, cashpoint, content, passcode and quality fields. It posts that event on the
 * EventBus only if mEvent is set, so a press before the fetch succeeds sends nothing.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.broadcast.StartBroadcastEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;

import io.kickflip.sdk.av.GlUtil;

public class AddYoutubeLiveFragment extends Fragment {
    View contentView;
    private TextView startBroadcastTextView;
    private EditText titleEditBox;
    private ImageView withLocationBtn;
    /**
     * Passed to StartBroadcastEvent as is. No shown code changes it from 0.
     */
    private int filter = 0;
    private int mode = 0;
    private Activity mActivity;
    /**
     * Boxed, so it can be null when the arguments hold no id. onCreate reads it back from the
     * arguments.
     */
    private Long eventId;
    private Event mEvent;
    private Event postChannel;
    private String point;
    private String cashpoint;
    private String content;
    private String passcode;
    private boolean screenSharing;
    private float quality = 0;

    /**
     * These values are also kept in the arguments, so they survive when the system recreates the
     * fragment.
     */
    public static AddYoutubeLiveFragment getInstance(int mode, boolean screenSharing, Long eventId) {
        // The values go into the arguments and straight onto the fields. onCreate later prefers
        // the arguments, so a recreated fragment keeps them.
        AddYoutubeLiveFragment instance = new AddYoutubeLiveFragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putBoolean("screenSharing", screenSharing);
        args.putSerializable("eventId", eventId);
        instance.setArguments(args);
        instance.mode = mode;
        instance.eventId = eventId;
        instance.screenSharing = screenSharing;
        return instance;
    }

    public void setPostChannel(Event event) {
        this.postChannel = event;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        Bundle args = getArguments();
        if (args != null) {
            // The current field values act as defaults when a key is missing.
            mode = args.getInt("mode", mode);
            screenSharing = args.getBoolean("screenSharing", screenSharing);
            eventId = (Long) args.getSerializable("eventId");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_live_to_youtobe, container, false);
        titleEditBox = contentView.findViewById(R.id.broadcast_tip_view);

        withLocationBtn = contentView.findViewById(R.id.image_location);
        // Location starts enabled and white. Each click flips the selected state and swaps the
        // tint between white and the black_black_small color.
        withLocationBtn.setSelected(true);
        withLocationBtn.setColorFilter(Color.WHITE);
        withLocationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                withLocationBtn.setSelected(!withLocationBtn.isSelected());
                if (withLocationBtn.isSelected()) {
                    withLocationBtn.setColorFilter(Color.WHITE);
                } else {
                    withLocationBtn.setColorFilter(getResources().getColor(R.color.black_black_small));
                }
            }
        });

        startBroadcastTextView = contentView.findViewById(R.id.start_broadcast_text_view);
        View button = contentView.findViewById(R.id.start_broadcast_btn);

        button.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View v) {
                // A player is reset only when GlUtil.playerList exists and its first entry is
                // non-null.
                if (null != GlUtil.playerList && GlUtil.playerList.size() > 0 && GlUtil.playerList.get(0) != null) {
                    GlUtil.resetPlayer(1);
                }
                // The title comes from getEditTitle and the location flag from the toggle's
                // selected state. The remaining flags are fixed at false.
                StartBroadcastEvent startBroadcastEvent = new StartBroadcastEvent(getEditTitle(), "", "", filter, mode, false, false, withLocationBtn.isSelected(), false, false);
                startBroadcastEvent.point = point;
                startBroadcastEvent.cashpoint = cashpoint;
                startBroadcastEvent.content = content;
                startBroadcastEvent.passcode = passcode;
                startBroadcastEvent.quality = quality;
                // mEvent is set only by the getEvent callback. The keyboard is hidden below
                // whether or not the event was posted.
                if (mEvent != null) {
                    EventBus.getBus().post(startBroadcastEvent);
                }
                SystemUtil.hideSoftKeyboard(titleEditBox);
            }
        });
        // The reply is stored only when ret is 1 and the fragment still has its activity.
        // Otherwise mEvent stays null and the start button posts nothing.
        EventProxy.getInstance().getEvent(eventId, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret == 1 && mActivity != null) {
                    mEvent = event;
                }
            }
        });
        return contentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    private String getEditTitle() {
        // An empty box falls back to the hint. For example, a blank box with the hint "My live"
        // gives "My live", while a typed "Test" gives "Test".
        return TextUtils.isEmpty(titleEditBox.getText().toString()) ? titleEditBox.getHint().toString() : titleEditBox.getText().toString();
    }
}
