// Stand-in for the media library's IVideoEffect: an effect applied to the frames of the target video.
package org.m4m;

public interface IVideoEffect {
    int getAngle();
}
