/*
 * Collects a command's results into seven typed entry lists and offers indexed access, a combined
 * copy and spelling-based sorting. The index array holds those same list objects, so entries added
 * to a public list are seen by getList and by the sort methods, which sort each list in place.
 * Each sort fills every entry's t_Spell before comparing, because the comparator reads that field.
 */
package com.garmeren.android.httpproxy.callback;

import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Geo;
import com.garmeren.android.model.Like;
import com.garmeren.android.model.Photo;
import com.garmeren.android.model.Quiz;
import com.garmeren.android.utils.SpellUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CommandCallback extends BaseCallback {
    public List<Event> events = new ArrayList<>();
    public List<Photo> photos = new ArrayList<>();
    public List<Chat> chats = new ArrayList<>();
    public List<Geo> geos = new ArrayList<>();
    public List<Like> likes = new ArrayList<>();
    public List<Quiz> quizs = new ArrayList<>();
    public List<Comment> comments = new ArrayList<>();
    /**
     * Field initializers run in order, so this array holds the list objects created above; its
     * order is events, photos, chats, geos, quizs, likes, comments, while getAll puts likes before
     * quizs. Assigning a new list to a public field would leave this array on the old one.
     */
    private List[] listArr = {events, photos, chats, geos, quizs, likes, comments};
    public int totalUser;

    public CommandCallback() {

    }

    /**
     * Unless overridden, hands the chats to callback(Event, List<Chat>); a command has no parent
     * event to pass.
     */
    @Override
    public void callback() {
        // Passes null as the event, so an override of the two-argument form must accept a null
        // event here.
        callback(null, chats);
    }

    public void callback(Event event, List<Chat> chatList) {}

    /**
     * Inner, not static, so each instance keeps a reference to its enclosing CommandCallback.
     */
    public class SpellComparator implements Comparator<Entry> {

        @Override
        public int compare(Entry lhs, Entry rhs) {
            // Returns 0 for equal spellings, so the stable sort keeps their existing order.
            // t_Spell must be set first or this throws on null.
            return lhs.t_Spell.compareToIgnoreCase(rhs.t_Spell);
        }
    }

    /**
     * type indexes listArr directly: 0 gives events, 4 quizs, 6 comments; any value outside 0..6
     * throws ArrayIndexOutOfBoundsException.
     */
    public List<Entry> getList(int type) {
        return listArr[type];
    }

    /**
     * Builds a new list on each call, so adding to or removing from it leaves the typed lists
     * unchanged.
     */
    public List<Entry> getAll() {
        List<Entry> list = new ArrayList<>();
        if (events.size() > 0)
            list.addAll(events);
        if (photos.size() > 0)
            list.addAll(photos);
        if (chats.size() > 0)
            list.addAll(chats);
        if (geos.size() > 0)
            list.addAll(geos);
        if (likes.size() > 0)
            list.addAll(likes);
        if (quizs.size() > 0)
            list.addAll(quizs);
        if (comments.size() > 0)
            list.addAll(comments);
        return list;
    }

    /**
     * parent must be non-null. When it has localUser transfer info, events are spelled from
     * FirstName and other entries from account name; otherwise every entry is spelled from its
     * title.
     */
    protected void sortByTitle(Event parent) {
        for (List list : listArr) {
            for (Entry entry : (List<Entry>)list) {
                if (parent.hasTransferInfo("localUser")) {
                    if (entry instanceof Event)
                        entry.t_Spell = SpellUtil.getSpells(((Event)entry).FirstName);
                    else
                        entry.t_Spell = SpellUtil.getSpells(entry.getAccountName());
                }
                else
                    entry.t_Spell = SpellUtil.getSpells(entry.getTitle());
            }
            // Each list is sorted on its own; entries never move between lists.
            Collections.sort(list, new CommandCallback.SpellComparator());
        }
    }

    /**
     * Same as sortByTitle but always spells from the account name, so no parent is needed.
     */
    protected void sortByAccountName() {
        for (List list : listArr) {
            for (Entry entry : (List<Entry>)list) {
                entry.t_Spell = SpellUtil.getSpells(entry.getAccountName());
            }
            Collections.sort(list, new CommandCallback.SpellComparator());
        }
    }

}
