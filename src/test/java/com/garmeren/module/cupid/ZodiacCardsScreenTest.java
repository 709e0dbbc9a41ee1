/*
 * Posts one zodiac entry into a channel made with "#Style=70", opens that channel from the
 * launched main screen, and searches the view tree until a ZodiacInfoViewHolder is bound. It then
 * checks that the card has its like and dislike views. The latch makes sure the entry is stored
 * before the screen asks for it. holder walks the tree depth-first and looks only at the first row
 * of each RecyclerView it meets.
 */
package com.garmeren.module.cupid;

import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.LaunchedScreenTestBase;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.ServerTestBase;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.module.cupid.holder.ZodiacInfoViewHolder;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class ZodiacCardsScreenTest extends LaunchedScreenTestBase {

    @Test
    public void aZodiacChannelShowsItsZodiacsAsSwipeCards() throws Exception {
        Event channel = ServerTestBase.addEvent("Zodiacs", new NameValue("startup", 0), new NameValue("transferinfo", "#Style=70"));
        List<NameValue> zodiac = NameValue.list();
        zodiac.add(new NameValue("title", "Ox"));
        zodiac.add(new NameValue("subtype", 2));
        zodiac.add(new NameValue("extrainfo", "#gene=12a4b6"));
        // The post must be on the server before the screen opens, so the test blocks here until
        // the proxy's callback fires.
        CountDownLatch posted = new CountDownLatch(1);
        ChatProxy.getInstance().chatApi(channel.ID, null, zodiac, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                posted.countDown();
            }
        });
        await(posted);

        ActivityHelper.goEvent(main, channel);
        EventTimelineActivity screen = follow(main, EventTimelineActivity.class);
        AtomicReference<ZodiacInfoViewHolder> card = new AtomicReference<>();
        // The decor view is searched again on every round, because the list and its rows are built
        // only after the channel's answer arrives.
        idleUntil("zodiac card", () -> {
            card.set(holder(laidOut(screen.getWindow().getDecorView())));
            return card.get() != null;
        });
        assertNotNull(card.get().ivLikeLeft);
        assertNotNull(card.get().ivDislikeRight);
    }

    private static ZodiacInfoViewHolder holder(View view) {
        // Only child 0 of a list is inspected, so a zodiac card is found only as the first
        // laid-out row; an empty list is skipped.
        if (view instanceof RecyclerView && ((RecyclerView) view).getChildCount() > 0) {
            RecyclerView.ViewHolder holder = ((RecyclerView) view).getChildViewHolder(((RecyclerView) view).getChildAt(0));
            if (holder instanceof ZodiacInfoViewHolder)
                return (ZodiacInfoViewHolder) holder;
        }
        // Depth-first search in which the first match wins; null means no zodiac card is laid out
        // yet, and the caller keeps waiting.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ZodiacInfoViewHolder found = holder(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }
}
