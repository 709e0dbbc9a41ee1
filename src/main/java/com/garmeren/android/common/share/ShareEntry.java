/*
 * Plain holder for one share request: text fields, an optional chat, an icon bitmap, a free string
 * and two flags, filled by either full constructor or by setting fields one by one.
 */
package com.garmeren.android.common.share;

import android.graphics.Bitmap;

import com.garmeren.android.model.Chat;

public class ShareEntry {
    public int plugin;
    public String title;
    public String content;
    public String url;
    public String image;
    public String name;
    public String localImage;
    public Chat mChat;
    public Bitmap icon;
    public String thing;
    /**
     * These are boxed, but they start as false, so they stay non-null unless a caller assigns
     * null.
     */
    public Boolean isMiniApp = false;
    public Boolean isSharePhoto = false;

    public ShareEntry() {
    }

    public ShareEntry (int plugin, String title, String content, String url, String image, String name, String
            localImage, Chat mChat) {
        this.plugin = plugin;
        this.title = title;
        this.content = content;
        this.url = url;
        this.image = image;
        this.name = name;
        this.localImage = localImage;
        this.mChat = mChat;
    }

    /**
     * Same as the eight-argument constructor plus icon; thing and both flags keep their defaults.
     */
    public ShareEntry (int plugin, String title, String content, String url, String image, String name, String
            localImage, Chat mChat, Bitmap icon) {
        this.plugin = plugin;
        this.title = title;
        this.content = content;
        this.url = url;
        this.image = image;
        this.name = name;
        this.localImage = localImage;
        this.mChat = mChat;
        this.icon = icon;
    }

    @Override
    public String toString() {
        // Only the six text fields are printed; plugin, chat, icon, thing and the flags are left
        // out.
        return "title : " + title
                + "\n" + "content : " + content
                + "\n" + "url : " + url
                + "\n" + "image : " + image
                + "\n" + "name : " + name
                + "\n" + "localImage : " + localImage;
    }
}
