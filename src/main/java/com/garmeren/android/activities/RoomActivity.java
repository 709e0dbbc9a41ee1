package com.garmeren.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.garmeren.android.R;
import com.garmeren.android.events.SwitchRoomModeEvent;
import com.garmeren.android.fragments.RoomFragment;
import com.garmeren.android.view.room.ChatListAdapter;

/**
 * Shows one chat room; results of the pickers the room starts are handed to its fragment.
 */
public class RoomActivity extends DefaultActivity {
    /** The room shown in the foreground, or null; pushes for it are not popped up. */
    private static Long currentRoomId;

    private Long roomId;
    private RoomFragment roomFragment;

    public interface OnBackPress {
        /** Returns true when the activity may go back. */
        boolean onBackPress();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        roomId = getIntent().getLongExtra("id", 0);
        roomFragment = RoomFragment.newNormalInstance(null, roomId, getIntent().getIntExtra("cashPoints", 0));
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, roomFragment).commitAllowingStateLoss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentRoomId = roomId;
    }

    @Override
    protected void onPause() {
        currentRoomId = null;
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        roomFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The room's option item turns on selecting messages to forward, favorite or delete.
        if (item.getItemId() == R.id.action_option) {
            roomFragment.whenSwitchRoomMode(new SwitchRoomModeEvent(ChatListAdapter.MODE_SELECT));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (roomFragment.onBackPress())
            super.onBackPressed();
    }

    public static boolean isSame(Long roomId) {
        return currentRoomId != null && currentRoomId.equals(roomId);
    }

    public static void goActivity(Context context, Long roomId) {
        goActivity(context, roomId, 0);
    }

    public static void goActivity(Context context, Long roomId, Integer cashPoints) {
        Intent intent = new Intent(context, RoomActivity.class);
        intent.putExtra("id", roomId);
        intent.putExtra("cashPoints", cashPoints == null ? 0 : cashPoints);
        context.startActivity(intent);
    }
}
