/*
 * Carries a single int, given to the constructor and stored in hashId.
 */
package com.garmeren.android.events.broadcast;

public class CloseBtnActionEvent {
    public CloseBtnActionEvent(int hashCode) {
        this.hashId = hashCode;
    }

    /**
     * 执行关闭消息的broadcastFragment实例在栈中的hashCode
     */
    public int hashId;
}
