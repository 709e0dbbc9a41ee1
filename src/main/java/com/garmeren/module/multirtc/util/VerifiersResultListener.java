/*
 * Receives VerifiersDialog's outcome: success on a matching six-field entry, error otherwise.
 */
package com.garmeren.module.multirtc.util;

public interface VerifiersResultListener {
    void success();

    void error();
}
