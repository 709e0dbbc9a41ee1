// Stand-in for the Amazon ads SDK's AdProperties: facts about a loaded ad.
package com.amazon.device.ads;

public class AdProperties {
    public boolean canPlayAudio() {
        return false;
    }
}
