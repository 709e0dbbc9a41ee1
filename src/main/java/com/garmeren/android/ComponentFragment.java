/*
 * Lets ContainerActivity pass its extras to a fragment it hosts by class name.
 */
package com.garmeren.android;

import android.os.Bundle;

/**
 * A fragment that ContainerActivity hosts by class name; it gets the activity's extras.
 */
public interface ComponentFragment {
    void setBundle(Bundle bundle);
}
