/*
 * Declares one no-argument callback, onbackForward, for implementers to handle.
 */
package com.garmeren.module.linglongcat.interfaces;

public interface FragmentBackListenner {
    void onbackForward();
}
