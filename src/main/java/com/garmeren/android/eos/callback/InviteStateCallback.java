/*
 * getGroupInvites answers here: success only when a result object came back, with the parsed
 * invite or null.
 */
package com.garmeren.android.eos.callback;

import com.garmeren.android.eos.bean.GroupChatMessage;

public interface InviteStateCallback {
    void callback(boolean success, GroupChatMessage.ResultBean groupChatBean);
}
