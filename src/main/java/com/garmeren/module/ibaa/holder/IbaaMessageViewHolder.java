/*
 * Shows one news message as a card and binds its text, picture, speech and save controls. Speech
 * playback is driven by static fields on IbaaPhotoMessageFragment: its shared tts engine, the
 * language check result, and flags saying which item should speak. Because those flags are shared,
 * changing isSpeak on one card affects how every later bindData call treats the item at
 * mPositionID. Tapping the card posts a FinshEvent on the app bus, and getView hands the inflated
 * card to whoever hosts this holder.
 */
package com.garmeren.module.ibaa.holder;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.HeldTarget;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.view.timeline.CardDeforeHolder;
import com.garmeren.module.ibaa.FinshEvent;
import com.garmeren.module.ibaa.IbaaPhotoMessageFragment;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.IOException;

public class IbaaMessageViewHolder extends CardDeforeHolder {
    Activity context;
    private CardView cardView;
    TextView textNews;
    ImageView imageSpeack;
    ImageView imageView, imageText, imageLink, imageSave;
    private Chat mChat;
    private Event mEvent;
    /**
     * Ends with a separator, so a saved picture's file name is appended directly to it.
     */
    String galleryPath = Environment.getExternalStorageDirectory()
            + File.separator
            + Environment.DIRECTORY_DCIM
            + File.separator + "Camera"
            + File.separator;

    public IbaaMessageViewHolder(Activity context, ViewGroup parent, Chat chat, Event mEvent) {


        this.mChat = chat;
        this.mEvent = mEvent;
        // Inflated with attachToRoot false, so the card is not added to parent; the host places it
        // using getView.
        View root = LayoutInflater.from(context).inflate(R.layout.dialog_ibaa_news, parent, false);
        this.context = context;

        cardView = (CardView) root.findViewById(R.id.ibaa_card_view);

        cardView.setOnClickListener(v -> {
            EventBus.getBus().post(new FinshEvent());
        });


        // Lets code that only holds the card view get back to this holder.
        cardView.setTag(this);
        imageView = (ImageView) root.findViewById(R.id.imageview_photo);
        textNews = (TextView) root.findViewById(R.id.text_news);
        imageSpeack = (ImageView) root.findViewById(R.id.image_speak);
        imageText = (ImageView) root.findViewById(R.id.image_text);
        imageLink = (ImageView) root.findViewById(R.id.image_link);
        imageSave = (ImageView) root.findViewById(R.id.image_save);

    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void bindData(final Chat data) {

        textNews.setText(data.Message);
        if (!TextUtils.isEmpty(data.FileUrl)) {
            // The picture is loaded only when there is a file URL, and the URL is signed by
            // TransferMgr before Picasso fetches it.
            Picasso.with(context).load(TransferMgr.signUrl(data.FileUrl)).into(imageView);
        }
        // On the first add, only the item whose ID matches mId starts speaking. Afterwards, only
        // the item at mPositionID reacts, either speaking or stopping according to the shared
        // isSpeak flag. QUEUE_ADD appends the text after anything already queued instead of
        // cutting it off.
        if (IbaaPhotoMessageFragment.isFirstADD == true) {
            if (data.ID == IbaaPhotoMessageFragment.mId) {
                IbaaPhotoMessageFragment.tts.speak(data.Message, TextToSpeech.QUEUE_ADD, null, "IbaaMessageViewHolder");
                imageSpeack.setImageDrawable(context.getResources().getDrawable(R.mipmap.speak_news_ibaacn));
            }
        } else {
            if (IbaaPhotoMessageFragment.mPositionID == data.ID) {
                if (IbaaPhotoMessageFragment.isSpeak == true) {
                    IbaaPhotoMessageFragment.tts.speak(data.Message, TextToSpeech.QUEUE_ADD, null, "IbaaMessageViewHolder");
                    imageSpeack.setImageDrawable(context.getResources().getDrawable(R.mipmap.speak_news_ibaacn));
                } else {
                    IbaaPhotoMessageFragment.tts.stop();
                    imageSpeack.setImageDrawable(context.getResources().getDrawable(R.mipmap.speak_news_no_ibaacn));
                }
            }
        }

        // Runs after the branches above, so a missing or unsupported language always leaves the
        // icon in its muted state.
        if (IbaaPhotoMessageFragment.mResult == TextToSpeech.LANG_MISSING_DATA || IbaaPhotoMessageFragment.mResult == TextToSpeech.LANG_NOT_SUPPORTED) {
            imageSpeack.setImageDrawable(context.getResources().getDrawable(R.mipmap.speak_news_no_ibaacn));
        }


        imageSpeack.setOnClickListener(new View.OnClickListener() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            public void onClick(View v) {

                // When the language cannot be used, the tap only explains why with a toast, and
                // nothing is spoken.
                if (IbaaPhotoMessageFragment.mResult == TextToSpeech.LANG_MISSING_DATA || IbaaPhotoMessageFragment.mResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                    if (IbaaPhotoMessageFragment.mResult == TextToSpeech.LANG_MISSING_DATA) {
                        Toast.makeText(context, context.getString(R.string.lost_language_data), Toast.LENGTH_LONG).show();
                    } else if (IbaaPhotoMessageFragment.mResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Toast.makeText(context, context.getString(R.string.no_language_package_for_this), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Toggles on the engine's live state rather than on isSpeak. It also records
                    // the choice in isSpeak so that rebinding the current item follows it.
                    if (IbaaPhotoMessageFragment.tts.isSpeaking()) {
                        IbaaPhotoMessageFragment.tts.stop();
                        IbaaPhotoMessageFragment.isSpeak = false;
                        imageSpeack.setImageDrawable(context.getResources().getDrawable(R.mipmap.speak_news_no_ibaacn));
                    } else {
                        IbaaPhotoMessageFragment.isSpeak = true;
                        IbaaPhotoMessageFragment.tts.speak(data.Message, TextToSpeech.QUEUE_ADD, null, "IbaaMessageViewHolder");
                        imageSpeack.setImageDrawable(context.getResources().getDrawable(R.mipmap.speak_news_ibaacn));
                    }
                }
            }
        });


        imageLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!TextUtils.isEmpty(data.PageUrl)) {

                    // Set before navigating so the fragment can tell that the user left through a
                    // link.
                    IbaaPhotoMessageFragment.isLinking = true;
                    ActivityHelper.goItem(context, mEvent, data);

                }
            }
        });


        imageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (textNews.getVisibility() == View.VISIBLE) {
                    textNews.setVisibility(View.GONE);
                    imageText.setImageDrawable(context.getResources().getDrawable(R.mipmap.text_news_no_ibaacn));
                } else {
                    textNews.setVisibility(View.VISIBLE);
                    imageText.setImageDrawable(context.getResources().getDrawable(R.mipmap.text_news_ibaacn));
                }
            }
        });


        imageSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Picasso keeps Targets only weakly, so the anonymous target is wrapped by
                // HeldTarget.hold before being passed in. Failed and pending loads are ignored.
                Picasso.with(context).load(data.FileUrl).into(HeldTarget.hold(new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                        // The file is named after the current time in milliseconds plus ".jpg",
                        // which gives each save its own name inside galleryPath.
                        String filePathName = galleryPath + String.valueOf(System.currentTimeMillis())
                                + ".jpg";
                        try {
                            // The bitmap is saved at its own width and height. The media scan then
                            // makes the new file show up in gallery apps. The toast appears only
                            // when saving did not throw, and an IOException is only printed.
                            ImageUtil.saveScaleImage(bitmap, bitmap.getWidth(), bitmap.getHeight(), new File(filePathName));
                            MediaScannerConnection.scanFile(context, new String[]{filePathName.toString()},
                                    null, null);
                            Toast.makeText(context, context.getString(R.string.save_photo), Toast.LENGTH_SHORT).show();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                }));
            }
        });

    }

    @Override
    public CardView getView() {
        return cardView;
    }
}
