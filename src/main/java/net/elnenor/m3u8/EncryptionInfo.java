/*
 * Describes an element's encryption as a method name plus a URI.
 */
package net.elnenor.m3u8;

import java.net.URI;

public interface EncryptionInfo {

    public String getMethod();

    public URI getURI();
}
