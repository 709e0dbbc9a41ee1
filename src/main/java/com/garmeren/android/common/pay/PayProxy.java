/*
 * Routes payment calls to a PayCore instance obtained from PluginManager by plugin number. Both
 * beInstalled (for plugin 1) and pay store the instance they get in payCore, and onActivityResult
 * and destroy forward only to that stored instance. One of those two calls must therefore come
 * first; otherwise the forwarding methods do nothing.
 */
package com.garmeren.android.common.pay;

import android.app.Activity;
import android.content.Intent;

import com.garmeren.android.common.PluginManager;

public class PayProxy {

    /**
     * Last core loaded by beInstalled or pay; replaced on each lookup that returns non-null, so
     * the forwarding methods reach only the most recent one.
     */
    private PayCore payCore;

    public boolean beInstalled(int plugin, Activity activity) {
        // only plugin 1 needs an installation check
        if (plugin == 1) {
            Object obj = PluginManager.pluginPay(plugin);
            // A missing plugin counts as not installed.
            if (obj == null)
                return false;
            payCore = (PayCore) obj;
            return payCore.beInstalled(activity);
        } else {
            return true;
        }
    }

    public void pay(int plugin, Activity activity, PayEntry entry, PayCallback callback) {
        // Stamped before the lookup, so the entry carries the plugin number even if no core is
        // found.
        entry.plugin = plugin;
        Object obj = PluginManager.pluginPay(plugin);
        // With no core the call returns silently and the callback is never invoked, so callers get
        // no result in that case.
        if (obj == null)
            return;
        payCore = (PayCore) obj;
        payCore.pay(activity, entry, callback);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (payCore != null)
            payCore.onActivityResult(requestCode, resultCode, data);
    }

    public void destroy() {
        if (payCore != null)
            payCore.destroy();
    }
}
