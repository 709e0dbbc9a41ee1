/*
 * Stacks two fragments in one container: GramPostFragment for the post flow and, when opened
 * through goforAudio, a voice recorder added above it. The recorder is removed once a camera
 * result or an option choice arrives on the event bus. A close-button event finishes the activity.
 * The activity listens on the bus from onCreate until onDestroy.
 */
package com.garmeren.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.broadcast.CloseBtnActionEvent;
import com.garmeren.android.events.broadcast.SelectStroyOptionEvent;
import com.garmeren.android.events.story.StoryCameraResultEvent;
import com.garmeren.android.fragments.GramPostFragment;
import com.garmeren.android.fragments.story.ShortStoryAudioFragment;
import com.squareup.otto.Subscribe;

/**
 * Posts a story to an event: the camera, edit and send steps of GramPostFragment, with a voice
 * recorder in front of them when opened for audio.
 */
public class StoryActivity extends DefaultActivity {
    /**
     * The recorder fragment, or null when none is shown. After recreation it is found again by its
     * "audio" tag so removeAudio can still remove it.
     */
    private Fragment audioFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        long eventId = getIntent().getLongExtra("eventId", 0);
        // On a fresh start both fragments are added, the recorder last so it draws on top. After
        // recreation the fragment manager restores them itself, so only the reference is looked
        // up.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, GramPostFragment.newInstance(eventId, getIntent().getIntExtra("from", 0), 0))
                    .commit();
            if (getIntent().getBooleanExtra("audio", false)) {
                audioFragment = ShortStoryAudioFragment.newInstance();
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, audioFragment, "audio").commit();
            }
        } else {
            audioFragment = getSupportFragmentManager().findFragmentByTag("audio");
        }
        EventBus.getBus().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    private void removeAudio() {
        if (audioFragment != null) {
            // Allows state loss so a bus event that arrives after the state was saved does not
            // throw. Clearing the field turns a second call into a no-op.
            getSupportFragmentManager().beginTransaction().remove(audioFragment).commitAllowingStateLoss();
            audioFragment = null;
        }
    }

    @Subscribe
    public void whenCameraResult(StoryCameraResultEvent event) {
        removeAudio();
    }

    @Subscribe
    public void whenSelectOption(SelectStroyOptionEvent event) {
        removeAudio();
    }

    @Subscribe
    public void whenCloseBtnClicked(CloseBtnActionEvent event) {
        // Only the instance whose hashCode the event carries finishes, so other open story screens
        // ignore the event.
        if (event.hashId == hashCode())
            finish();
    }

    public static void go(Context activity, Long eventId) {
        Intent intent = new Intent(activity, StoryActivity.class);
        intent.putExtra("eventId", eventId);
        activity.startActivity(intent);
    }

    public static void goforAudio(Context activity, Long eventId, int from) {
        Intent intent = new Intent(activity, StoryActivity.class);
        intent.putExtra("eventId", eventId);
        intent.putExtra("from", from);
        intent.putExtra("audio", true);
        activity.startActivity(intent);
    }
}
