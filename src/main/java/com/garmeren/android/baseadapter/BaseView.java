/*
 * Empty interface with no methods; implementing it adds no behaviour.
 */
package com.garmeren.android.baseadapter;

public interface BaseView {
}
