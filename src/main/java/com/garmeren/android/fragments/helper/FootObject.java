/*
 * Empty subclass of ExtraObject that adds no fields or methods.
 */
package com.garmeren.android.fragments.helper;

import com.garmeren.android.model.ExtraObject;

public class FootObject extends ExtraObject {
}
