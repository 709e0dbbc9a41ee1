/*
 * Carries no fields, so an instance conveys only its type.
 */
package com.garmeren.android.common.player;

public class ClickShareEventFromPlayerUI {


    public ClickShareEventFromPlayerUI() {

    }


}
