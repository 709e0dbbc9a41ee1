package com.garmeren.module.zorro;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.events.PostEvent;
import com.garmeren.android.fragments.TabFragment;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Event;
import com.garmeren.module.MiniAppTestBase;
import com.garmeren.module.zorro.event.QuizContinueEvent;
import com.garmeren.module.zorro.fragment.QuizContainerFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

/** A quiz channel's page on the main screen, as home's menu lists it. */
public class QuizPageTest extends MiniAppTestBase {

    @Test
    public void aQuizPageIsShownAgainWhenTheMainScreenIsRecreatedAtEachStage() throws Exception {
        // home's menu (jMenu) lists a quiz channel, a quiz each hour half an hour from now
        String show = String.format("%02d", (Calendar.getInstance().get(Calendar.MINUTE) + 30) % 60);
        Event menu = addEvent("Menu", "fromid", AppConfiguration.get().homeId.toString());
        eventApi(AppConfiguration.get().homeId, new NameValue("transferinfo", "#jMenu=" + menu.ID));
        Event quiz = addEvent("Quiz", "fromid", menu.ID.toString(), "startup", 50, "transferinfo", "#timelineStyle=1 #show=" + show);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        try {
            waitUntil(() -> quizPage(main.get()) != null && quizPage(main.get()).getView() != null);
            // the system rebuilds the screen, e.g. when the phone turns, while the countdown shows
            recreateWith(main, "countDown");
            // the last minute begins: the one-minute countdown shows
            EventBus.getBus().post(new PostEvent(1, null));
            recreateWith(main, "countdownOneMinFragment");
            // the quiz begins: the one-minute countdown hands over to the question cards
            EventBus.getBus().post(new PostEvent(3, null));
            recreateWith(main, "cardFragment");
            // the player gives up on a question: the end page shows
            EventBus.getBus().post(new QuizContinueEvent(2, chatApi(quiz.ID, null, new NameValue("message", "Question 1")), 5));
            recreateWith(main, "EndPageFragment");
        } finally {
            main.pause().stop().destroy();
        }
    }

    /** Rebuilds the main screen once the quiz page shows the given stage, and waits for the page again. */
    private void recreateWith(ActivityController<MainActivity> main, String stage) throws Exception {
        waitUntil(() -> quizPage(main.get()).getChildFragmentManager().findFragmentByTag(stage) != null);
        main.recreate();
        waitUntil(() -> quizPage(main.get()) != null && quizPage(main.get()).getView() != null);
    }

    private static QuizContainerFragment quizPage(MainActivity main) {
        Fragment tabs = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (tabs == null || tabs.getChildFragmentManager().getFragments().isEmpty())
            return null;
        TabFragment home = (TabFragment) tabs.getChildFragmentManager().getFragments().get(0);
        for (Fragment page : home.getChildFragmentManager().getFragments())
            if (page instanceof QuizContainerFragment)
                return (QuizContainerFragment) page;
        return null;
    }
}
