// Stand-in for the media library's IEglUtil: the GL helper video effects draw with.
package org.m4m.domain;

public interface IEglUtil {
}
