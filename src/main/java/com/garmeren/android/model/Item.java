/*
 * ActiveAndroid row that stores one cached item with its type, content and timestamps. It also
 * owns the numeric item-type codes that the Entry subclasses return. ITEM_CATEGORY and ITEM_CLASS
 * are parallel arrays indexed by those codes, and getItemTypeByName maps a category name back to
 * its code.
 */
package com.garmeren.android.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

public class Item extends Model {

        @Column(name = "id")
        public Long id;

        /**
         * Reports the server id column rather than the local database id, which toString prints
         * separately as dbid.
         */
        @Override
        public Long getID() {
                return id;
        }

        @Column(name = "type")
        public Integer type;

        @Column(name = "createtime")
        public Long createTime;

        @Column(name = "content")
        public String content;

        @Column(name = "expiredtime")
        public Long expiredTime;

        /**
         * EVENT = 0
         * PHOTO = 1
         * CHAT = 2
         * GEO = 3
         * QUIZ = 4
         * LIKE = 5
         * COMMENT = 6
         * CHANNEL = 7
         * NAG = 100
         */
        public static final int ITEM_TYPE_EVENT = 0;
        public static final int ITEM_TYPE_PHOTO = 1;
        public static final int ITEM_TYPE_CHAT = 2;
        public static final int ITEM_TYPE_GEO = 3;
        public static final int ITEM_TYPE_QUIZ = 4;
        public static final int ITEM_TYPE_LIKE = 5;
        public static final int ITEM_TYPE_COMMENT = 6;
        public static final int ITEM_TYPE_CHANNEL = 7;
        public static final int ITEM_TYPE_NAG = 100;
        /**
         * Index i names type code i, so "map" is index 3 (ITEM_TYPE_GEO) and "location" is index 0
         * (ITEM_TYPE_EVENT). CHANNEL and NAG have no entry.
         */
        public static final String ITEM_CATEGORY[] = {"location", "photo", "chat", "map", "quiz", "like", "comment"};
        /**
         * Same order as ITEM_CATEGORY, so ITEM_CLASS[3] is Geo.class.
         */
        public static final Class ITEM_CLASS[] = {Event.class, Photo.class, Chat.class, Geo.class, Quiz.class, Like.class, Comment.class};

        public static final int STATE_COMPLETED = 0;
        public static final int STATE_NO_SUBMIT = 1;

        /**
         * Linear, case-insensitive search: "MAP" returns 3. An unknown name, or null, falls
         * through to ITEM_TYPE_CHANNEL (7).
         */
        public static int getItemTypeByName(String name) {
                for (int index = 0; index < ITEM_CATEGORY.length; index++) {
                        if (ITEM_CATEGORY[index].equalsIgnoreCase(name)) {
                                return index;
                        }
                }

                return ITEM_TYPE_CHANNEL;
        }

        @Override
        public String toString() {
                return "Item : id=" + id + " , dbid=" + getDbId() + " , type=" + type + " , expiredtime=" + expiredTime;
        }

}
