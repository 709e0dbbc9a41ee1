/*
 * ActiveAndroid row that links a cache id to an item id within a named section.
 */
package com.garmeren.android.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

public class Relation extends Model {

        @Column(name = "cacheid")
        public Long cacheId;

        @Column(name = "itemid")
        public Long itemId;

        @Column(name = "section")
        public String section;

        public Item item;

        @Override
        public Long getID() {
                return 0L;
        }

}
