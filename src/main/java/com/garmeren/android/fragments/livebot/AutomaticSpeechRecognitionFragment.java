/*
 * Shows a single Speak button; a tap starts speech recognition, and the recognized text goes to
 * the channel's bot through CommonProxy.botApi with an English target. Each chat in a successful
 * answer is posted on the event bus, tagged with this fragment's rank, and a TranslateFragment
 * made with the same rank picks it up. channelId and rank are read from the arguments in
 * onCreateView, before any recognition can start.
 */
package com.garmeren.android.fragments.livebot;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.component.SpeechRecognizeHelper;
import com.garmeren.android.events.livebot.UpdateTranslateEvent;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Like;

/**
 * Listens to the speaker and sends what was said to the translation bot of the channel; each
 * answer is posted as an UpdateTranslateEvent for the TranslateFragment of the same rank. The
 * host must hand its onActivityResult on to this fragment.
 */
public class AutomaticSpeechRecognitionFragment extends Fragment {
    /**
     * Sent to the bot as the target parameter and also put into every posted event.
     */
    private static final String TARGET = "en";
    private long channelId;
    private int rank;
    private SpeechRecognizeHelper speechHelper;

    /**
     * The Long channelId is unboxed for putLong, so a null id throws here.
     */
    public static AutomaticSpeechRecognitionFragment newInstance(Long channelId, int rank) {
        AutomaticSpeechRecognitionFragment fragment = new AutomaticSpeechRecognitionFragment();
        Bundle args = new Bundle();
        args.putLong("channelId", channelId);
        args.putInt("rank", rank);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        channelId = getArguments().getLong("channelId");
        rank = getArguments().getInt("rank");
        // onResult passes the recognized text straight to translate, with no filtering of empty
        // text.
        speechHelper = new SpeechRecognizeHelper(getActivity(), getString(R.string.app_name), SpeechRecognizeHelper.STYLE_DIALOG, new SpeechRecognizeHelper.SpeechCallback() {
            @Override
            public void onResult(String text) {
                translate(text);
            }
        });
        Button speakBtn = new Button(getActivity());
        speakBtn.setText("Speak");
        speakBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speechHelper.recognize();
            }
        });
        return speakBtn;
    }

    private void translate(String text) {
        // A throwaway Like that only carries the id, type and subtype that botApi sends; the
        // numbers are passed as they stand.
        Like bot = new Like();
        bot.ID = channelId;
        bot.Type = 69;
        bot.SubType = 13;
        CommonProxy.getInstance().botApi(bot, "&target=" + TARGET, text, new CommandCallback() {
            @Override
            public void callback() {
                // ret is 1 only when the reply held a "follow" array, so network and parse
                // failures post nothing. An empty array also posts nothing. This code runs on
                // OkHttp's callback thread, not on the main thread.
                if (ret != 1)
                    return;
                for (Chat answer : chats)
                    EventBus.getBus().post(new UpdateTranslateEvent(answer.Message, answer.Title, rank, TARGET));
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // speechHelper is assigned in onCreateView, so results can reach it only after the view
        // has been created.
        speechHelper.onActivityResult(requestCode, resultCode, data);
    }
}
