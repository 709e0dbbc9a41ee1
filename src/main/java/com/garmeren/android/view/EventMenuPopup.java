/*
 * Builds and handles the options menu for a single event: recommending it, forwarding it, adding
 * it to a briefcase and, for permitted accounts, editing or deleting it. popupMenu assembles the
 * item list and dispatches on the chosen value, while forward opens a second list of destinations
 * and copy actions. Network work goes through ChatProxy and EventProxy, whose callbacks act only
 * when ret is 1. Any UI change made from those callbacks is posted with runOnUiThread. delete also
 * removes related team records when the event's StartUp is 35.
 */
package com.garmeren.android.view;

import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.EditEventActivity;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.SelectEventActivity;
import com.garmeren.android.activities.SelectRoomActivity;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.module.team.DeleteTeamEvent;

import java.util.List;

public class EventMenuPopup {

    /**
     * Item values used by popupMenu; the switch there dispatches on these.
     */
    private static final int MENU_RECOMMENDS = 0;
    private static final int MENU_SHARE = 1;
    private static final int MENU_FORWARD = 2;
    private static final int MENU_BRIEFCASE = 3;
    private static final int MENU_EDIT = 4;
    private static final int MENU_DELETE = 5;
    private static final int MENU_CREATE = 6;

    FragmentActivity mActivity;
    /**
     * The event every menu action works on; delete compares incoming IDs against its ID.
     */
    Event mEvent;

    public EventMenuPopup(FragmentActivity activity, Event event) {
        mActivity = activity;
        mEvent = event;
    }

    public void popupMenu() {
        List<NameValue> items = NameValue.list();
        // A header entry showing the event ID; its value -1 matches none of the switch cases
        // below.
        items.add(new NameValue("ID:" + mEvent.ID, -1));
        items.add(new NameValue(mActivity.getString(R.string.add_into_recommends), MENU_RECOMMENDS));
        items.add(new NameValue(mActivity.getString(R.string.forward), MENU_FORWARD));
        items.add(new NameValue(mActivity.getString(R.string.add_into_briefcase), MENU_BRIEFCASE));
        // Edit and delete appear only for the event owner or for an account whose ID appears in
        // the "iHost" transfer info, a comma list matched as whole IDs.
        if (mEvent.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
            items.add(new NameValue(mActivity.getString(R.string.edit), MENU_EDIT));
            items.add(new NameValue(mActivity.getString(R.string.delete), MENU_DELETE));
        } else if (mEvent.hasTransferInfo("iHost")) {
            String iHostInfo = mEvent.getTransferInfo("iHost");
            if (iHostInfo != null && ("," + iHostInfo + ",").contains("," + AppConfiguration.get().ACCOUNT_ID + ",")) {
                items.add(new NameValue(mActivity.getString(R.string.edit), MENU_EDIT));
                items.add(new NameValue(mActivity.getString(R.string.delete), MENU_DELETE));
            }
        }
        OptionListDialog.show(mActivity, items, which -> {
            switch (which) {
                case MENU_RECOMMENDS:
                    List<NameValue> params = NameValue.list();
                    // The recommendation uses the event cover, or the host photo when the cover
                    // URL is null or empty.
                    String coverUrl = TextUtils.isEmpty(mEvent.CoverUrl) ? mEvent.HostPhotoUrl : mEvent.CoverUrl;
                    params.add(new NameValue("fileurl", coverUrl));
                    params.add(new NameValue("referenceid", mEvent.ID));
                    params.add(new NameValue("title", mEvent.DeviceName));
                    params.add(new NameValue("type", 11));
                    params.add(new NameValue("subtype", 1));
                    // The recommendation is posted to the chat whose ID is AppConfiguration's
                    // recommendId.
                    ChatProxy.getInstance().chatApi(AppConfiguration.get().recommendId, null, params, new ChatCallback() {
                        @Override
                        public void callback(Chat chat, List<Comment> comments) {
                            // The toast appears only when ret is 1 and a chat came back;
                            // runOnUiThread posts it to the activity's UI thread.
                            if (ret == 1 && chat != null) {
                                if (mActivity != null) {
                                    mActivity.runOnUiThread(() -> Toast.makeText(mActivity, R.string.tip_operation_success, Toast.LENGTH_SHORT).show());
                                }
                            }
                        }
                    });
                    break;
                case MENU_SHARE:
                    long shareId = 1470426L;
                    ChatProxy.getInstance().newShareItem(shareId, mEvent.ID, mEvent.DeviceName, mEvent.Description,
                            0, new ChatCallback() {
                                @Override
                                public void callback(Chat _chat, List<Comment> comments) {
                                    if (ret == 1 && _chat != null) {
                                        // The share text reads "From <account name> (<app name>)",
                                        // and the cover image URL is signed through TransferMgr,
                                        // or is null when the event has no cover.
                                        ShareEntry entry = new ShareEntry(5, "From " + _chat.getAccountName() +
                                                " (" + mActivity.getString(R.string.app_name) + ")", mEvent.DeviceName, _chat.getShareUrl(),
                                                TextUtils.isEmpty(mEvent.CoverUrl) ? null : TransferMgr.signUrl(mEvent.CoverUrl), _chat.getAccountName(), "", null);
                                        ShareHelper.sendShare(mActivity, entry);
                                    }
                                }
                            });
                    break;
                case MENU_FORWARD:
                    forward();
                    break;
                case MENU_BRIEFCASE:
                    SelectEventActivity.pickEvent(mActivity, 19);
                    break;
                case MENU_EDIT:
                    EditEventActivity.goEdit(mActivity, mEvent.ID);
                    break;
                case MENU_DELETE:
                    // Deletion waits for the confirm button; cancel only dismisses the dialog.
                    new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setMessage(R.string.delete_this_item)
                            .setPositiveButton(R.string.confirm, (dialog, which1) -> delete(mEvent.ID))
                            .setNegativeButton(R.string.cancel, (dialog, which1) -> dialog.dismiss()).show();
                    break;
            }
        });
    }

    /**
     * Asks the server to delete eventId and, on success, acts only when eventId is this popup's
     * own event. For that event the UI thread either finishes an EventTimelineActivity or, when
     * StartUp is 35, deletes the linked team chat, stream and bot records by IDs stored in
     * transfer info and posts a DeleteTeamEvent. The nested delete calls pass different IDs, so
     * the equality check stops them from cascading again: deleting event 100 with TeamChatId "200"
     * calls delete(200), whose callback sees 200 differs from 100 and does nothing more.
     */
    public void delete(Long eventId) {
        EventProxy.getInstance().deleteEvent(eventId, new BaseCallback() {
            @Override
            public void callback() {

                if (ret == 1 && null != mActivity) {
                    if (eventId.longValue() == mEvent.ID.longValue()) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mActivity instanceof EventTimelineActivity) {
                                    mActivity.finish();
                                } else if (mEvent.StartUp.intValue() == 35) {
                                    // Each of these transfer info values must parse as a long,
                                    // since Long.parseLong throws NumberFormatException on
                                    // anything else, including null.
                                    delete(Long.parseLong(mEvent.getTransferInfo("TeamChatId")));
                                    delete(Long.parseLong(mEvent.getTransferInfo("TeamStreamId")));
                                    delete(Long.parseLong(mEvent.getTransferInfo("TeamBotId")));
                                    EventBus.getBus().post(new DeleteTeamEvent(mEvent));
                                }
                            }
                        });

                    }
                }
            }
        });
    }

    /**
     * Offers six forward targets whose option indices 0 to 5 are handled by the switch below; 0
     * and 2 pick an event, 1 and 3 pick a room, each with its own code.
     */
    public void forward() {
        List<NameValue> nameValues = NameValue.list();
        nameValues.add(new NameValue(mActivity.getResources().getString(R.string.forward_channel), 0));
        nameValues.add(new NameValue(mActivity.getResources().getString(R.string.forward_friend_group), 1));
        nameValues.add(new NameValue(mActivity.getResources().getString(R.string.forward_channel_briefcase_top), 2));
        nameValues.add(new NameValue(mActivity.getResources().getString(R.string.forward_room_top), 3));
        nameValues.add(new NameValue(mActivity.getResources().getString(R.string.copy_url), 4));
        nameValues.add(new NameValue(mActivity.getResources().getString(R.string.copy_internal_url), 5));

        OptionListDialog.show(mActivity, nameValues, new OptionListDialog.OnOptionActionListener() {
            @Override
            public void onOptionSelected(int option) {
                switch (option) {
                    case 0:
                        SelectEventActivity.pickEvent(mActivity, 5);
                        return;
                    case 1:
                        SelectRoomActivity.pickRoom(mActivity, 7);
                        return;
                    case 2:
                        SelectEventActivity.pickEvent(mActivity, 6);
                        return;
                    case 3:
                        SelectRoomActivity.pickRoom(mActivity, 8);
                        return;
                    case 4:
                        // Creates a share item the same way the share menu case does, then copies
                        // the returned share URL to the clipboard when ret is 1.
                        long shareId = 1470426L;
                        ChatProxy.getInstance().newShareItem(shareId, mEvent.ID, mEvent.DeviceName, mEvent.Description,
                                0, new ChatCallback() {
                                    @Override
                                    public void callback(Chat _chat, List<Comment> comments) {
                                        if (ret == 1 && _chat != null) {
                                            SystemUtil.copy2Clipboard(mActivity, R.string.copied, _chat.getShareUrl());
                                        }
                                    }
                                });
                        return;
                    case 5:
                        StringBuilder url = new StringBuilder();
                        url.append("event://").append(mEvent.getId());
                        SystemUtil.copy2Clipboard(mActivity, R.string.copied, url.toString());
                        return;
                }
            }

        });
    }
}
