/*
 * Holds what NagDao.loadData hands back: the channel's id, its title and, in order, the item ids
 * still queued.
 */
package com.garmeren.android.view.nag;

import java.util.ArrayList;
import java.util.List;

/**
 * A channel whose items are played one after another: its id, its title and the ids of its items.
 */
public class NagChannel {
    public Long id;
    public String title;
    public List<String> itemIds = new ArrayList<>();
}
