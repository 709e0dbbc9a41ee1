/*
 * Shows a photo button and a text button for choosing which kind of poll or quiz to create, and
 * posts a ZorroChangeFragmentEvent with the chosen type flag on the bus. The mode given to
 * newInstance sets the button labels and decides which pair of flags the buttons post.
 */
package com.garmeren.module.zorro.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.zorro.event.ZorroChangeFragmentEvent;

public class PollSelectFragment extends Fragment {
    private Activity mActivity;
    private FontTextView photoBtn, textBtn;
    private int fragmentFlag, flag;
    /**
     * FRAGMENT_QUZI and FRAGMENT_POLL are the modes this fragment is created with; the other four
     * are the type flags its buttons post. All six are public and not final.
     */
    public static int FRAGMENT_QUZI = 10,
            FRAGMENT_POLL = 20,
            FRAGMENT_TEXT_QUZI = 2,
            FRAGMENT_PHOTO_QUZI = 3,
            FRAGMENT_TEXT_PULL = 0,
            FRAGMENT_PHOTO_PULL = 1;

    public static PollSelectFragment newInstance(int flag) {
        Bundle args = new Bundle();
        PollSelectFragment fragment = new PollSelectFragment();
        // The mode is kept only in the field; the arguments Bundle holds nothing.
        fragment.fragmentFlag = flag;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pull_select, container, false);
        // Registered here and unregistered in onDestroyView, so registration follows the life of
        // the view.
        EventBus.getBus().register(this);
        photoBtn = (FontTextView) view.findViewById(R.id.photo_poll_btn);
        textBtn = (FontTextView) view.findViewById(R.id.text_poll_btn);
        // A mode other than 10 or 20 keeps the labels from the layout.
        if (fragmentFlag == FRAGMENT_QUZI) {
            photoBtn.setText("Photo Quzi");
            textBtn.setText("Text Quzi");
        } else if (fragmentFlag == FRAGMENT_POLL) {
            photoBtn.setText("Photo Poll");
            textBtn.setText("Text Poll");
        }
        photoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Quiz mode posts 3 for photo; every other mode, including poll, posts 1.
                if (fragmentFlag == FRAGMENT_QUZI) {
                    flag = FRAGMENT_PHOTO_QUZI;
                } else {
                    flag = FRAGMENT_PHOTO_PULL;
                }
                EventBus.getBus().post(new ZorroChangeFragmentEvent(flag));
            }
        });
        textBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Quiz mode posts 2 for text; every other mode posts 0.
                if (fragmentFlag == FRAGMENT_QUZI) {
                    flag = FRAGMENT_TEXT_QUZI;
                } else {
                    flag = FRAGMENT_TEXT_PULL;
                }
                EventBus.getBus().post(new ZorroChangeFragmentEvent(flag));
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getBus().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
