/*
 * Event holding a list of path strings, a checked flag and a link, each set once in the
 * constructor.
 */
package com.garmeren.module.forum;

import java.util.List;

public class ForumStepTwoEvent {
    public final List<String> path;
    public final boolean checked;
    public final String link;

    public ForumStepTwoEvent(List<String> path, boolean checked,String link) {
        this.path = path;
        this.checked = checked;
        this.link = link;
    }
}
