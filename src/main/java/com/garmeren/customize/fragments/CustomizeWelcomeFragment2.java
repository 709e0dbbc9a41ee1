/*
 * A welcome step that shows a camera preview and a button. The button announces, over the app's
 * event bus, that the login flow should switch. The camera view is paused when the fragment is
 * destroyed.
 */
package com.garmeren.customize.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.LoginSwitchEvent;
import com.garmeren.android.media.record.CameraGLView;

public class CustomizeWelcomeFragment2 extends Fragment {

    private CameraGLView cameraView;
    private Button nextBtn;

    public static CustomizeWelcomeFragment2 newInstance() {
        CustomizeWelcomeFragment2 fragment = new CustomizeWelcomeFragment2();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customize_welcome_fragment2, container, false);

        // This is a static call, so the 720 by 1280 size is set on the class rather than on this
        // one view instance.
        CameraGLView.setVideoSize(720, 1280);
        cameraView = view.findViewById(R.id.camera_view);
        nextBtn = view.findViewById(R.id.next_btn);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event goes on the shared bus from EventBus.getBus(), so any LoginSwitchEvent
                // subscriber handles it with the argument 1.
                EventBus.getBus().post(new LoginSwitchEvent(1));
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        if (cameraView != null) {
            // The camera view is paused only if onCreateView has assigned it.
            cameraView.onPause();
        }

        super.onDestroy();
    }
}
