/*
 * Maps an event's ID to the display style of its entry: an icon, an optional count taken from the
 * user object, whether the entry is an action, and an optional second icon. getStyle checks the
 * configured stream, verify and recommend IDs from AppConfiguration among fixed numeric IDs in a
 * set order, and the first match wins.
 */
package com.garmeren.android.utils;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.model.Event;

public class StyleHelper {

    /**
     * iconRes is -1 when getStyle matched no known ID; secondIconRes is 0 when no second icon is
     * shown.
     */
    public int iconRes;
    /**
     * Null for action entries, which carry no count.
     */
    public Integer count;
    public boolean isAction = false;
    public int secondIconRes = 0;

    public StyleHelper(int iconRes, Integer count, boolean isAction, int secondIconRes) {
        this.iconRes = iconRes;
        this.count = count;
        this.isAction = isAction;
        this.secondIconRes = secondIconRes;
    }

    public static StyleHelper getStyle(Event event, Event user) {
        // streamId is compared first, so if it equalled one of the fixed IDs below the stream
        // style would win; verifyId is null-checked, so an unset verify ID skips that branch.
        if (event.ID == AppConfiguration.get().streamId.longValue()) {
            return new StyleHelper(R.mipmap.streams, user.TotalPhoto, false, 0);
        } else if (AppConfiguration.get().verifyId != null
                && event.ID == AppConfiguration.get().verifyId.longValue()) {
            return new StyleHelper(R.mipmap.verify, null, true, 0);
        } else if (event.ID == 16) {
            return new StyleHelper(R.mipmap.askme, user.m_TotalAMA, false, 0);
        } else if (event.ID == 13) {
            return new StyleHelper(R.mipmap.paid, user.TotalChat, false, 0);
        } else if (event.ID == AppConfiguration.get().recommendId.longValue()) {
            return new StyleHelper(R.mipmap.recommendevents, null, true, 0);
        } else if (event.ID == 138529) {
            return new StyleHelper(R.mipmap.favorite_oval, null, true, 0);
        } else if (event.ID == 19L) {//Cash
            return new StyleHelper(R.mipmap.balance, user.CashPoints, false, R.mipmap.diamond);
        } else if (event.ID == 29L) {//LCA
            return new StyleHelper(R.mipmap.lca, user.LCA, false, R.mipmap.diamond);
        } else if (event.ID == 39L) {//Stock points
            return new StyleHelper(R.mipmap.stock, user.Stocks, false, R.mipmap.diamond);
        } else if (event.ID == 49L) {//Points
            return new StyleHelper(R.mipmap.catcoins, user.Points, false, R.mipmap.diamond);
        } else if (event.ID == 59L) {//Cash point
            return new StyleHelper(R.mipmap.stock, user.CashPoints, false, R.mipmap.diamond);
        } else if (event.ID == 69L) {//Share flag
            return new StyleHelper(R.mipmap.stock, user.ShareFlag, false, R.mipmap.diamond);
        } else if (event.ID == 18L) {//Income
            return new StyleHelper(R.mipmap.income, user.m_Coins, false, R.mipmap.coins);
        } else if (event.ID == 1469432L) {//Channel
            return new StyleHelper(R.mipmap.channel, null, true, 0);
        } else if (event.ID == 1470654L) {//Briefcase
            return new StyleHelper(R.mipmap.briefcase, null, true, 0);
        } else if (event.ID == 99L) {
            return new StyleHelper(R.mipmap.delete_white, null, true, 0);
        } else {
            // Unknown IDs still get a style: icon -1, no count, treated as an action.
            return new StyleHelper(-1, null, true, 0);
        }
    }
}
