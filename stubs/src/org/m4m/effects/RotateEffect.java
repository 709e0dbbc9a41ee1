// Stand-in for the media library's RotateEffect: turns the target video by an angle.
package org.m4m.effects;

import org.m4m.IVideoEffect;
import org.m4m.domain.IEglUtil;

public class RotateEffect implements IVideoEffect {
    private final int angle;

    public RotateEffect(int angle, IEglUtil eglUtil) {
        this.angle = angle;
    }

    @Override
    public int getAngle() {
        return angle;
    }
}
