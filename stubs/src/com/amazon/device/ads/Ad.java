// Stand-in for the Amazon ads SDK's Ad: an ad a listener is told about.
package com.amazon.device.ads;

public interface Ad {
    boolean isLoading();
}
