package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.module.zorro.event.PhotoPreviewFragmentEvent;
import com.garmeren.module.zorro.event.TextPreviewFragmentEvent;
import com.garmeren.module.zorro.fragment.PhotoPollFragment;
import com.garmeren.module.zorro.fragment.PhotoPollPerviewFragment;
import com.garmeren.module.zorro.fragment.TextPollFragment;
import com.garmeren.module.zorro.fragment.TextPollPreviewFragment;
import com.squareup.otto.Subscribe;

/**
 * Adds a poll to an event: a text poll (type 17) or a photo poll (type 18) is written, then
 * previewed and submitted.
 */
public class PollSubmitActivity extends DefaultActivity {
    public static final int TYPE_TEXT = 17;
    public static final int TYPE_PHOTO = 18;
    private long eventId;
    private Fragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        eventId = getIntent().getLongExtra("eventId", 0);
        int radius = getIntent().getIntExtra("radius", 0);
        int selection = getIntent().getIntExtra("selection", 0);
        if (getIntent().getIntExtra("type", TYPE_TEXT) == TYPE_PHOTO)
            currentFragment = PhotoPollFragment.newInstance(radius, selection);
        else
            currentFragment = TextPollFragment.newInstance(radius, selection);
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, currentFragment).commit();
        EventBus.getBus().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    private void showPreview(Fragment preview) {
        currentFragment = preview;
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, preview).addToBackStack(null).commit();
    }

    @Subscribe
    public void whenTextPreview(TextPreviewFragmentEvent event) {
        showPreview(TextPollPreviewFragment.newInstance(event.flag, event.question, event.description,
                event.option1, event.option2, event.option3, event.option4, eventId, event.answer));
    }

    @Subscribe
    public void whenPhotoPreview(PhotoPreviewFragmentEvent event) {
        showPreview(PhotoPollPerviewFragment.newInstance(this, event.imagePathList, event.question, event.description,
                event.flag, event.answerLocation, eventId));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getSupportFragmentManager().findFragmentById(R.id.fragment_container).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The poll shape comes from the addQuiz command: radius and selection; type picks the poll,
     * 17 text or 18 photo; photoid is not read.
     */
    public static void doMarchForm(Activity activity, int type, Long eventId, int radius, int selection, int photoid) {
        Intent intent = new Intent(activity, PollSubmitActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("eventId", eventId);
        intent.putExtra("radius", radius);
        intent.putExtra("selection", selection);
        activity.startActivity(intent);
    }
}
