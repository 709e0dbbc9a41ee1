/*
 * Event holding an optional title, which stays null when the no-argument constructor is used.
 */
package com.garmeren.module.zodiac;

public class ToRefreshWalletEvent {
    public String title;
    ToRefreshWalletEvent() {

    }
    ToRefreshWalletEvent(String title) {
        this.title = title;
    }
}
