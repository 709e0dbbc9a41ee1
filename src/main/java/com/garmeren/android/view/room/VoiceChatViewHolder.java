/*
 * Renders a voice chat message as a play icon with a duration and optional recognized text, and
 * starts playback through VoicePlayService on tap. The constructor mirrors the layout for own and
 * incoming messages and registers the holder on EventBus. bindData, executeClick and the two
 * @Subscribe handlers share one frame animation that marks the playing message. VoicePlayService's
 * current file and the filename in each event are matched against FileUrl by substring. onDestroy
 * removes the registration made in the constructor.
 */
package com.garmeren.android.view.room;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.SpeechRecognizeEvent;
import com.garmeren.android.events.VoiceStopEvent;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Chat;
import com.garmeren.android.service.VoicePlayService;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.Util;
import com.squareup.otto.Subscribe;

import java.util.List;

public class VoiceChatViewHolder extends BaseChatViewHolder {
    public TextView durationView;

    public ImageView playView;

    public LinearLayout voiceTile;

    public TextView textView;

    /**
     * One animation instance per holder, started and stopped by bindData, executeClick and
     * whenVoiceStop.
     */
    private AnimationDrawable frameAnim = null;

    public VoiceChatViewHolder(View tile, boolean myTile) {
        super(tile, myTile);

        goItemBtn.setVisibility(View.GONE);

        durationView = (TextView) tile.findViewById(R.id.duration_view);

        textView = (TextView) tile.findViewById(R.id.text_view);

        playView = (ImageView) tile.findViewById(R.id.voice_view);

        voiceTile = (LinearLayout) tile.findViewById(R.id.voice_tile);

        frameAnim = (AnimationDrawable) tile.getContext().getResources().getDrawable(R.drawable.room_voice_play_anim);

        RelativeLayout.LayoutParams voiceLayoutParams = (RelativeLayout.LayoutParams)voiceTile.getLayoutParams();
        RelativeLayout.LayoutParams textLayoutParams = (RelativeLayout.LayoutParams)textView.getLayoutParams();
        RelativeLayout.LayoutParams durationLayoutParams = (RelativeLayout.LayoutParams)durationView.getLayoutParams();
        // Own messages sit on the right, with the outgoing bubble, a green icon turned 180 degrees
        // and the duration to the left of the tile. Incoming ones mirror this on the left, with a
        // dark icon and the duration to the right.
        if (myTile){
            voiceLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            durationLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.voice_tile);
            voiceTile.setGravity(Gravity.RIGHT);
            voiceTile.setBackgroundResource(R.drawable.chat_msg_to);
            playView.setColorFilter(tile.getContext().getResources().getColor(R.color.icon_green));
            playView.setRotation(180);
        }else {
            voiceLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            voiceTile.setGravity(Gravity.LEFT);
            durationLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.voice_tile);
            playView.setColorFilter(tile.getContext().getResources().getColor(R.color.black_black_middle));
            voiceTile.setBackgroundResource(R.drawable.chat_msg_from);
            playView.setRotation(0);
        }

        // Registering here lets the @Subscribe handlers below receive stop and recognition events,
        // and they keep arriving until onDestroy is called.
        EventBus.getBus().register(this);
    }

    @Override
    public void bindData(final Chat chat) {
        super.bindData(chat);

        // PhotoID is the value formatted as the duration text.
        durationView.setText(DateUtil.getDurationTime(chat.PhotoID.intValue()));
        if (!TextUtils.isEmpty(chat.Title)) {
            textView.setText(chat.Title);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }

        // The icon changes only when the service exists and reports a current file. A FileUrl
        // containing that value animates, and any other shows the static voice_playing_f3 frame.
        // With no current file the icon is left as it was.
        if(chat.FileUrl != null && VoicePlayService.getInstance() != null && VoicePlayService.getInstance().getCurrent() != null){
            if (chat.FileUrl.contains(VoicePlayService.getInstance().getCurrent())){
                playView.setImageDrawable(frameAnim);
                frameAnim.start();
            }else {
                frameAnim.stop();
                playView.setImageResource(R.drawable.voice_playing_f3);
            }
        }
    }

    @Override
    protected void configClick() {
        playView.setOnClickListener(itemClickListener);
        playView.setOnLongClickListener(this);
        voiceTile.setOnLongClickListener(this);
    }

    @Override
    protected void executeClick() {
        if (!TextUtils.isEmpty(chat.FileUrl)) {
            // An integer FileUrl plays AudioUrl, a FileUrl starting with http is signed by
            // TransferMgr, and anything else is a local path. For example, "17" plays AudioUrl.
            String audioUrl = Util.isInteger(chat.FileUrl) ? chat.AudioUrl : chat.FileUrl.startsWith("http") ? TransferMgr.signUrl(chat.FileUrl) : chat.FileUrl;
            if (!TextUtils.isEmpty(audioUrl)) {
                // The animation starts as soon as playback is requested, and whenVoiceStop ends it
                // when a VoiceStopEvent names this file.
                playView.setImageDrawable(frameAnim);
                frameAnim.start();
                Intent playIntent = new Intent(itemView.getContext(), VoicePlayService.class);
                playIntent.putExtra("url", audioUrl);
                // ACTION_PLAY is passed to VoicePlayService along with the URL to play.
                playIntent.putExtra("action", VoicePlayService.ACTION_PLAY);
                itemView.getContext().startService(playIntent);
            }
        }
    }

    @Override
    protected List<NameValue> getExtraAction() {
        List<NameValue> actionList = NameValue.list();
        // Recognize and detail are always offered, in that order.
        actionList.add(new NameValue(itemView.getContext().getString(R.string.recognize), ACTION_RECOGNIZE));
        actionList.add(new NameValue(itemView.getContext().getString(R.string.detail), ACTION_DETAIL));
        return actionList;
    }

    @Subscribe
    public void whenVoiceStop(VoiceStopEvent event){
        // The event is ignored when no chat is bound or a name is missing. Otherwise the stopped
        // file's name must appear inside FileUrl.
        if (chat == null || chat.FileUrl == null || event.filename == null) return;
        if (chat.FileUrl.contains(event.filename)){
            frameAnim.stop();
            playView.setImageResource(R.drawable.voice_playing_f3);
        }
    }

    @Subscribe
    public void whenSpeechRecognize(SpeechRecognizeEvent event){
        if (chat == null || chat.FileUrl == null || event.text == null) return;
        // Only the matching file's chat takes the text as its Title and shows it.
        if (chat.FileUrl.contains(event.filename)){
            // Writing the text into chat.Title keeps it on a later bindData of the same Chat,
            // because bindData shows a non-empty Title.
            chat.Title = event.text;
            textView.setVisibility(View.VISIBLE);
            textView.setText(event.text);
        }
    }


    /**
     * Undoes the registration made in the constructor. Until this runs, the bus keeps delivering
     * events to this holder.
     */
    public void onDestroy() {
        EventBus.getBus().unregister(this);
    }
}
