/*
 * Callback that TimeDownUtils invokes when its displayed countdown reaches zero.
 */
package com.garmeren.module.multirtc.util;

public interface TimeDownListener {
    void timeDownEnd();
}
