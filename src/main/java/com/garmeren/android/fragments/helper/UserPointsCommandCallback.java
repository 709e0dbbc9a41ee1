/*
 * Two chained commands compute a user's total points. The first command's result is read for its
 * first Event, whose iCMD statement, ID and count limit define a second command. That command's
 * Chat results are summed on the UI thread and shown through helper.showDialog. Both stages act
 * only when ret is 1, and the user passed in supplies the account id appended to the statement.
 */
package com.garmeren.android.fragments.helper;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;

import java.util.List;

/**
 * Looks up the user's first matching event, then runs its command to sum points before showing the
 * points dialog.
 */
class UserPointsCommandCallback extends CommandCallback {
    final UserInfoHeadHelper helper;
    /**
     * User whose AccountID is appended to the command statement.
     */
    final Event user;
    UserPointsCommandCallback(UserInfoHeadHelper helper , Event user){
        this.helper = helper;
        this.user = user;
    }

    @Override
    public void callback() {
        if (ret == 1) {
            List<Entry> events = getAll();
            // An empty or missing result, or a first entry that is not an Event, ends the flow
            // silently.
            if (events == null || events.size() <= 0) {
                return;
            }
            if (!(events.get(0) instanceof Event)) {
                return;
            }
            Event item= (Event) events.get(0);
            String location = AppConfiguration.get().lat + "," + AppConfiguration.get().lng;
            String statement;
            // The command statement comes from the event's iCMD transfer info, or ":" if absent.
            // The user's account id is appended to it.
            if (((Event) events.get(0)).hasTransferInfo("iCMD")) {
                statement = item.getTransferInfo("iCMD");
            } else {
                statement = ":";
            }
            Integer count;
            // Room events, styles 34 and 53, and StartUp 83 use no count limit (null). All other
            // events use the event's QB count, or 20 when none is set.
            if (!item.hasTransferInfo("room") && !"34".equals(item.getTransferInfo("Style")) && (item.StartUp.intValue() != 83) && !"53".equals(item.getTransferInfo("Style"))) {
                // For example, an ordinary event with no QB count gets a limit of 20.
                if (item.getQBCount() != null) {
                    count = item.getQBCount();
                } else {
                    count = 20;
                }
            } else {
                count = null;
            }
            // 统计累加所有事件
            EventProxy.getInstance().command(item.ID, statement + user.AccountID, null, null, null, count, true, new CommandCallback() {
                @Override
                public void callback() {
                    super.callback();
                    if (ret == 1) {
                        helper.mActivity.runOnUiThread(() -> {
                            // getAll here reads the second command's results, because the lambda
                            // sits inside the anonymous CommandCallback.
                            List<Entry> chats = getAll();
                            // Only Chat entries contribute points; for example, chats of 5 and 7
                            // points give "12".
                            int totalPoints = 0;
                            for (int i = 0; i < chats.size(); ++i) {
                                if (chats.get(i) instanceof Chat) {
                                    totalPoints += ((Chat) chats.get(i)).Points;
                                }
                            }
                            // The dialog uses helper.mUser and helper.kyaniteNum, with the total
                            // passed as a decimal string.
                            helper.showDialog(1, helper.mUser, helper.kyaniteNum, totalPoints + "");
                        });
                    }
                }
            });
        }
    }
}
