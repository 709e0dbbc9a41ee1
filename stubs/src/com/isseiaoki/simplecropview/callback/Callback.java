// Stand-in for SimpleCropView's base Callback: told when a crop or save fails.
package com.isseiaoki.simplecropview.callback;

public interface Callback {
    void onError();
}
