/*
 * Carries one int action code.
 */
package com.garmeren.android.events;

public class VerifyCenterEvent {
    /**
     * The action codes run from 0 to 3. The action field is a plain int, so other values are not
     * rejected.
     */
    public static final int ACTION_EDIT = 0;
    public static final int ACTION_ING = 1;
    public static final int ACTION_ED = 2;
    public static final int ACTION_REFRESH = 3;

    public int action;

    public VerifyCenterEvent(int action){
        this.action = action;
    }
}
