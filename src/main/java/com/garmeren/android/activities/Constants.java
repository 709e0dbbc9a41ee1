package com.garmeren.android.activities;

/**
 * Messages of LoginActivity's delayHandler, as GoHomeEvent.checkFlag carries them, and the tab
 * names handed to ContainerActivity.goContainer.
 */
public class Constants {
    public static final int GO_CONTAINER = 0;
    public static final int GO_VALIDATE = 2;

    public static class TabType {
        public static final String LINKEDIN = "linkedin";
    }
}
