// Stand-in for the media library's Uri: the path or URI string of a source file.
package org.m4m;

public class Uri {
    private final String uri;

    public Uri(String uri) {
        this.uri = uri;
    }

    public String getString() {
        return uri;
    }

    @Override
    public String toString() {
        return uri;
    }
}
