/*
 * Exposes the support library FileProvider under this app's own class name, adding no behavior.
 */
package com.garmeren.android.utils;

import android.support.v4.content.FileProvider;

public class ShareFileProvider extends FileProvider {
}
