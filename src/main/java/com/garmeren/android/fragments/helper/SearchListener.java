/*
 * Callback interface that receives the current search text each time it changes.
 */
package com.garmeren.android.fragments.helper;

public interface SearchListener
{
    void searchTextChanged(String query);
}
