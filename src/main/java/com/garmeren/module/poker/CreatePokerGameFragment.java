/*
 * Builds the view in code: a title box, a numeric points box and a create button. A tap with both
 * boxes filled disables the button and calls createRoom. createRoom builds the extra info and
 * sends the like request for eventId. In the callback it either opens the new room with
 * PokerGameActivity and finishes the host with RESULT_OK, or re-enables the button and shows a
 * toast. setBundle from ComponentFragment has to run before the tap, since it supplies eventId and
 * paraText.
 */
package com.garmeren.module.poker;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garmeren.android.ComponentFragment;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Like;
import com.garmeren.android.poker.activities.PokerGameActivity;
import com.garmeren.android.service.IMService;

import java.util.List;

/**
 * Creates a poker room (a like of type 69) in the event "eventid" with the given title and entry
 * points, hosted by this device's IM id, and opens it. The "para_text" query ("a=1&b=2") is kept
 * in the room's extra info as "#a=1 #b=2".
 */
public class CreatePokerGameFragment extends Fragment implements ComponentFragment {
    /**
     * Stays 0 if setBundle is never called or the bundle has no "eventid".
     */
    private long eventId;
    private String paraText;

    @Override
    public void setBundle(Bundle bundle) {
        eventId = bundle.getLong("eventid");
        paraText = bundle.getString("para_text");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText titleView = new EditText(getContext());
        titleView.setHint(R.string.enter_the_title);
        layout.addView(titleView);
        final EditText pointsView = new EditText(getContext());
        pointsView.setHint(R.string.points);
        pointsView.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(pointsView);
        Button createBtn = new Button(getContext());
        createBtn.setText(R.string.create);
        createBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both boxes must be non-empty; otherwise the tap does nothing.
                if (!TextUtils.isEmpty(titleView.getText()) && !TextUtils.isEmpty(pointsView.getText())) {
                    v.setEnabled(false);
                    createRoom(titleView.getText().toString(), Integer.parseInt(pointsView.getText().toString()), v);
                }
            }
        });
        layout.addView(createBtn);
        return layout;
    }

    private void createRoom(String title, int points, final View createBtn) {
        // The host tag always comes first, and each &-separated pair is appended after a space and
        // a #, so id 7 with "a=1&b=2" gives "#pokerIrcHostId=7 #a=1 #b=2".
        StringBuilder extraInfo = new StringBuilder("#pokerIrcHostId=" + IMService.getIMID());
        if (!TextUtils.isEmpty(paraText)) {
            for (String para : paraText.split("&")) {
                extraInfo.append(" #").append(para);
            }
        }
        List<NameValue> values = NameValue.list();
        values.add(new NameValue("title", title));
        values.add(new NameValue("type", 69));
        values.add(new NameValue("points", points));
        values.add(new NameValue("extrainfo", extraInfo.toString()));
        // Captured before the request so the callback does not depend on the fragment still being
        // attached when it returns.
        final Activity activity = getActivity();
        LikeProxy.getInstance().likeApi(eventId, null, values, new LikeCallback() {
            @Override
            public void callback(final Like like) {
                // Decided on the callback's thread and carried into the Runnable. Success needs
                // both the api result and a non-null like, since like.ID is read on that path.
                final boolean created = ret == 1 && like != null;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (created) {
                            PokerGameActivity.play(activity, like.ID);
                            activity.setResult(Activity.RESULT_OK);
                            activity.finish();
                        } else {
                            createBtn.setEnabled(true);
                            Toast.makeText(activity, R.string.tip_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
