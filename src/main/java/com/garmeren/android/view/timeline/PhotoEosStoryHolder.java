/*
 * Shows a chat whose Message holds a JSON story as a square timeline tile of one to four pictures.
 * Image URLs and video URLs from the JSON are merged into one list, and its size picks a layout
 * that is inflated into llViewLayout. Image URLs go straight to Glide. Any other URL gets a first
 * frame from a ThumbLoader thread, which caches it as a .thumb file and posts it back to the
 * ImageView; youtu.be links first pass through YoutubeUtil. One loader field is shared by every
 * tile and callback of the holder. After loading, bindData resolves the chat's account from its
 * last name and copies the profile names into the chat if it is still the bound one.
 */
package com.garmeren.android.view.timeline;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import at.huber.youtubeExtractor.YoutubeUtil;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.eos.activity.EosStoryItemActivity;
import com.google.gson.Gson;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import lombok.SneakyThrows;

public class PhotoEosStoryHolder extends BaseViewHolder<Chat> {

    /**
     * Container that is emptied and refilled with one inflated layout per bind; the layout's size
     * is fixed by addView, not by the XML.
     */
    private final LinearLayout llViewLayout;

    /**
     * The chat currently shown. ThumbLoader and the profile callback compare against this
     * reference by identity to tell whether the holder has since been rebound.
     */
    private Chat chat;
    private EosHotNewsBean eosHotNewsBean;
    /**
     * The most recently created thumbnail loader, shared by all tiles and YouTube callbacks of
     * this holder. ThumbLoader.run also sets it to null from its worker thread when it finishes.
     */
    private ThumbLoader loader;
    /**
     * Both tileWidth and coverHeight are set to the same value by setTileWidth, so every layout is
     * square. They stay zero until setTileWidth is called.
     */
    private int width, tileWidth, coverHeight;


    public PhotoEosStoryHolder(View itemView) {
        super(itemView);
        llViewLayout = itemView.findViewById(R.id.ll_view_layout);
        // Tapping the tile does nothing before the first bind or when the chat's Type is 404.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chat != null && chat.Type != 404) {
                    EosStoryItemActivity.go(mActivity, chat);
                }
            }
        });
    }

    @Override
    public void bindData(Chat chat) {
        // The field must be assigned before loadPhoto, because each ThumbLoader copies this
        // reference into its owner at construction, and triggerStop spares loaders whose owner is
        // still the bound chat.
        this.chat = chat;
        loadPhoto();

        // Each bind resolves its own chat's name; an answer for an earlier chat is ignored.
        final Chat boundChat = chat;
        // The lookup key is the chat's m_LastName. Here ret and result are the IDCallback's own
        // parameters, and the result must parse as a long before the profile is requested.
        ChainUtil.getAccountID(AppConfiguration.get().profileInviteContractId, this.chat.m_LastName, new IDCallback() {
            @Override
            public void callback(boolean ret, String result, String title) {
                if (ret && !TextUtils.isEmpty(result) && Util.isLong(result)) {
                    final long id = Long.valueOf(result);
                    UserProxy.getInstance().getProfile(id, new EventCallback() {
                        @Override
                        public void callback(final Event event) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // ret is compared with 1, so it cannot be the boolean
                                    // parameter above; it resolves to a value of the EventCallback
                                    // itself. The identity check against boundChat drops profiles
                                    // that arrive after the holder was rebound.
                                    if (ret == 1 && event != null && PhotoEosStoryHolder.this.chat == boundChat) {

                                        // These writes change the shared Chat model itself.
                                        // Nothing here rebinds or redraws the tile, so the new
                                        // names show only where the model is read later.
                                        PhotoEosStoryHolder.this.chat.AccountID = event.getAccountId();
                                        PhotoEosStoryHolder.this.chat.m_LastName = event.LastName;
                                        PhotoEosStoryHolder.this.chat.m_FirstName = event.FirstName;

                                    }
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Entry lists are not used by this holder, so the call has no effect.
     */
    @Override
    public void bindDates(List<Entry> entryList) {

    }

    /**
     * Builds the tile for the current chat. It parses chat.Message, gathers the URLs, picks a
     * layout by their count, and for each slot starts either a Glide request or a ThumbLoader,
     * possibly after an asynchronous YouTube extraction. It reads eosHotNewsBean, tileWidth,
     * coverHeight and loader from the holder.
     */
    private void loadPhoto() {

        // When the message is not JSON, or yields no URLs, llViewLayout is not cleared and keeps
        // the views added by the previous bind.
        if (ChainUtil.isJson(chat.Message)) {
            eosHotNewsBean = new Gson().fromJson(chat.Message, EosHotNewsBean.class);

            List<String> urls = new ArrayList<>();
            if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().length() > 0) {
                if (eosHotNewsBean.getImage_url().contains(",")) {
                    // String.split drops trailing empty strings but keeps inner ones. So "a,,b"
                    // adds three entries, one of them empty, and each counts toward the layout
                    // size.
                    urls.addAll(Arrays.asList(eosHotNewsBean.getImage_url().split(",")));
                } else {
                    urls.add(eosHotNewsBean.getImage_url());
                }
            }

            if (eosHotNewsBean.getVideo_url() != null && eosHotNewsBean.getVideo_url().length() > 0) {
                if (eosHotNewsBean.getVideo_url().contains(",")) {
                    urls.addAll(Arrays.asList(eosHotNewsBean.getVideo_url().split(",")));
                } else {
                    urls.add(eosHotNewsBean.getVideo_url());
                }
            }


            // Only one to four URLs get a layout. Five or more only clear the previous item's
            // views from llViewLayout.
            if (urls.size() > 0) {
                switch (urls.size()) {
                    case 1:
                        llViewLayout.removeAllViews();
                        // Inflated without a parent; the size comes from the addView call below,
                        // which gives the view the full tileWidth by coverHeight.
                        View simpleView = LayoutInflater.from(mActivity).inflate(R.layout.image_item_view_simple, null, false);
                        final RoundedImageView roundImgSimple = simpleView.findViewById(R.id.round_img_simple);
                        // A URL counts as an image when it is a substring of the raw image_url
                        // string, whichever list it came from; everything else is treated as a
                        // video.
                        if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(urls.get(0))) {
                            Glide.with(mActivity)
                                    .load(urls.get(0))
                                    .centerCrop()
                                    .error(R.mipmap.shadow)
                                    .override(tileWidth, coverHeight)
                                    .into(roundImgSimple);
                        } else if (urls.get(0).startsWith("https://youtu.be/")) {
                            // Extraction is asynchronous, and ret and result here belong to the
                            // BaseCallback. The loader is created on the UI thread once the
                            // callback fires, possibly after this tile has been rebound.
                            YoutubeUtil.extractUrl(mActivity, urls.get(0), new BaseCallback() {
                                @Override
                                public void callback() {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // On success the thumbnail comes from the extracted
                                            // address. Otherwise the youtu.be link itself goes to
                                            // ThumbLoader, which may fail to read a frame and
                                            // leave the tile empty.
                                            if (ret == 1) {
                                                if (loader != null) {
                                                    loader.triggerStop();
                                                    loader = null;
                                                }
                                                loader = new ThumbLoader(result, roundImgSimple, tileWidth, coverHeight);
                                                loader.load();
                                            } else {
                                                if (loader != null) {
                                                    loader.triggerStop();
                                                    loader = null;
                                                }
                                                loader = new ThumbLoader(urls.get(0), roundImgSimple, tileWidth, coverHeight);
                                                loader.load();
                                            }
                                        }
                                    });
                                }
                            });
                        } else {
                            // Each non-image URL asks the loader created before it to stop. Only a
                            // loader left from an earlier chat actually stops, so every tile of the
                            // bound chat keeps its own loader.
                            if (loader != null) {
                                loader.triggerStop();
                                loader = null;
                            }
                            loader = new ThumbLoader(urls.get(0), roundImgSimple, tileWidth, coverHeight);
                            loader.load();
                        }
                        // The view is attached right away, before any Glide request or loader has
                        // produced a bitmap; images appear in it as they arrive.
                        llViewLayout.addView(simpleView, tileWidth, coverHeight);
                        llViewLayout.requestLayout();
                        break;
                    case 2:
                        llViewLayout.removeAllViews();
                        View towView = LayoutInflater.from(mActivity).inflate(R.layout.image_item_view_double, null, false);
                        final RoundedImageView roundImgOne = towView.findViewById(R.id.round_img_one);
                        final RoundedImageView roundImgTwo = towView.findViewById(R.id.round_img_two);
                        // Index 0 fills roundImgOne and index 1 fills roundImgTwo. Each slot is
                        // half the tile wide and the full cover height, for example 300 by 600
                        // when setTileWidth got 600.
                        for (int i = 0; i < urls.size(); i++) {
                            String url = urls.get(i);
                            // Copied into a final local so the asynchronous YouTube callback still
                            // knows which slot it fills after the loop has moved on.
                            final int finalPosition = i;
                            if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(url)) {
                                Glide.with(roundImgOne.getContext())
                                        .load(url)
                                        .centerCrop()
                                        .error(R.mipmap.shadow)
                                        .override(tileWidth / 2, coverHeight)
                                        .into((i == 0) ? roundImgOne : roundImgTwo);
                            } else if (url.startsWith("https://youtu.be/")) {
                                YoutubeUtil.extractUrl(mActivity, url, new BaseCallback() {
                                    @Override
                                    public void callback() {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (ret == 1) {
                                                    if (loader != null) {
                                                        loader.triggerStop();
                                                        loader = null;
                                                    }
                                                    // Same slot choice and size as the synchronous
                                                    // branch below, made once the extraction finishes.
                                                    loader = new ThumbLoader(result, (finalPosition == 0) ? roundImgOne : roundImgTwo, tileWidth / 2, coverHeight);
                                                    loader.load();
                                                } else {
                                                    if (loader != null) {
                                                        loader.triggerStop();
                                                        loader = null;
                                                    }
                                                    loader = new ThumbLoader(url, (finalPosition == 0) ? roundImgOne : roundImgTwo, tileWidth / 2, coverHeight);
                                                    loader.load();
                                                }
                                            }
                                        });
                                    }
                                });
                            } else {
                                if (loader != null) {
                                    loader.triggerStop();
                                    loader = null;
                                }
                                loader = new ThumbLoader(url, (finalPosition == 0) ? roundImgOne : roundImgTwo, tileWidth / 2, coverHeight);
                                loader.load();
                            }
                        }

                        llViewLayout.addView(towView, tileWidth, coverHeight);
                        llViewLayout.requestLayout();
                        break;
                    case 3:
                        llViewLayout.removeAllViews();
                        View tripleView = LayoutInflater.from(mActivity).inflate(R.layout.image_item_view_triple, null, false);
                        final RoundedImageView itRoundImgOne = tripleView.findViewById(R.id.round_image_simple);
                        final RoundedImageView itRoundImgTwo = tripleView.findViewById(R.id.round_image_double);
                        final RoundedImageView itRoundImgThree = tripleView.findViewById(R.id.round_image_triple);

                        // Slot sizes: index 0 is half width by full height, and indexes 1 and 2
                        // are half width by half height. With a width of 600 that is 300 by 600
                        // and two tiles of 300 by 300.
                        for (int i = 0; i < urls.size(); i++) {
                            String url = urls.get(i);
                            final int finalPosition = i;
                            if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(url)) {
                                // Glide's request builder methods change and return the same
                                // request. The later load(url) therefore replaces the whole
                                // image_url string as the model, and only the single URL is
                                // fetched.
                                DrawableTypeRequest<String> request = Glide.with(mActivity)
                                        .load(eosHotNewsBean.getImage_url());
                                request.load(url)
                                        .centerCrop()
                                        .error(R.mipmap.shadow);

                                // override has to be set before into, because into starts the load
                                // with the size the request has at that moment.
                                if (i == 0) {
                                    request.override(tileWidth / 2, coverHeight);
                                    request.into(itRoundImgOne);
                                } else if (i == 1) {
                                    request.override(tileWidth / 2, coverHeight / 2);
                                    request.into(itRoundImgTwo);
                                } else if (i == 2) {
                                    request.override(tileWidth / 2, coverHeight / 2);
                                    request.into(itRoundImgThree);
                                }
                            } else if (url.startsWith("https://youtu.be/")) {
                                YoutubeUtil.extractUrl(mActivity, url, new BaseCallback() {
                                    @Override
                                    public void callback() {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (ret == 1) {
                                                    if (loader != null) {
                                                        loader.triggerStop();
                                                        loader = null;
                                                    }
                                                    // The nested ternaries repeat the slot mapping of
                                                    // the synchronous branch: first slot full height,
                                                    // the other two half height.
                                                    loader = new ThumbLoader(result, (finalPosition == 0) ? itRoundImgOne : (finalPosition == 1) ? itRoundImgTwo : itRoundImgThree, tileWidth / 2, (finalPosition == 0) ? coverHeight : coverHeight / 2);
                                                    loader.load();
                                                } else {
                                                    if (loader != null) {
                                                        loader.triggerStop();
                                                        loader = null;
                                                    }
                                                    loader = new ThumbLoader(url, (finalPosition == 0) ? itRoundImgOne : (finalPosition == 1) ? itRoundImgTwo : itRoundImgThree, tileWidth / 2, (finalPosition == 0) ? coverHeight : coverHeight / 2);
                                                    loader.load();
                                                }
                                            }
                                        });
                                    }
                                });
                            } else {
                                if (loader != null) {
                                    loader.triggerStop();
                                    loader = null;
                                }
                                // Each non-image URL replaces the shared loader. The previous one
                                // keeps running unless it was created for an earlier chat.
                                if (i == 0) {
                                    loader = new ThumbLoader(url, itRoundImgOne, tileWidth / 2, coverHeight);
                                } else if (i == 1) {
                                    loader = new ThumbLoader(url, itRoundImgTwo, tileWidth / 2, coverHeight / 2);
                                } else {
                                    loader = new ThumbLoader(url, itRoundImgThree, tileWidth / 2, coverHeight / 2);
                                }
                                loader.load();
                            }
                        }

                        llViewLayout.addView(tripleView, tileWidth, coverHeight);
                        llViewLayout.requestLayout();
                        break;
                    case 4:
                        llViewLayout.removeAllViews();
                        View quarticView = LayoutInflater.from(mActivity).inflate(R.layout.image_item_view_quartic, null, false);
                        final RoundedImageView quartic_one = quarticView.findViewById(R.id.round_image_simple);
                        final RoundedImageView quartic_two = quarticView.findViewById(R.id.round_image_double);
                        final RoundedImageView quartic_three = quarticView.findViewById(R.id.round_image_triple);
                        final RoundedImageView quartic_four = quarticView.findViewById(R.id.round_image_quartic);
                        for (int i = 0; i < urls.size(); i++) {
                            String url = urls.get(i);
                            final int finalPosition = i;
                            if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(url)) {
                                DrawableTypeRequest<String> request = Glide.with(mActivity)
                                        .load(eosHotNewsBean.getImage_url());
                                request.load(url)
                                        .centerCrop()
                                        .error(R.mipmap.shadow);
                                // Glide images in the four-tile layout all get a quarter-sized
                                // request of half width by half height, including index 0.
                                request.override(tileWidth / 2, coverHeight / 2);
                                if (i == 0) {
                                    request.into(quartic_one);
                                } else if (i == 1) {
                                    request.into(quartic_two);
                                } else if (i == 2) {
                                    request.into(quartic_three);
                                } else {
                                    request.into(quartic_four);
                                }
                            } else if (url.startsWith("https://youtu.be/")) {
                                YoutubeUtil.extractUrl(mActivity, url, new BaseCallback() {
                                    @Override
                                    public void callback() {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (ret == 1) {
                                                    if (loader != null) {
                                                        loader.triggerStop();
                                                        loader = null;
                                                    }
                                                    // Thumbnail sizes here follow the triple layout's
                                                    // rule: index 0 asks for the full cover height and
                                                    // the rest ask for half.
                                                    if (finalPosition == 0) {
                                                        loader = new ThumbLoader(result, quartic_one, tileWidth / 2, coverHeight);
                                                    } else if (finalPosition == 1) {
                                                        loader = new ThumbLoader(result, quartic_two, tileWidth / 2, coverHeight / 2);
                                                    } else if (finalPosition == 2) {
                                                        loader = new ThumbLoader(result, quartic_three, tileWidth / 2, coverHeight / 2);
                                                    } else {
                                                        loader = new ThumbLoader(result, quartic_four, tileWidth / 2, coverHeight / 2);
                                                    }
                                                    loader.load();
                                                } else {
                                                    if (loader != null) {
                                                        loader.triggerStop();
                                                        loader = null;
                                                    }
                                                    if (finalPosition == 0) {
                                                        loader = new ThumbLoader(url, quartic_one, tileWidth / 2, coverHeight);
                                                    } else if (finalPosition == 1) {
                                                        loader = new ThumbLoader(url, quartic_two, tileWidth / 2, coverHeight / 2);
                                                    } else if (finalPosition == 2) {
                                                        loader = new ThumbLoader(url, quartic_three, tileWidth / 2, coverHeight / 2);
                                                    } else {
                                                        loader = new ThumbLoader(url, quartic_four, tileWidth / 2, coverHeight / 2);
                                                    }
                                                    loader.load();
                                                }
                                            }
                                        });
                                    }
                                });
                            } else {
                                if (loader != null) {
                                    loader.triggerStop();
                                    loader = null;
                                }
                                // Slots are filled in list order: simple, double, triple and
                                // quartic ids for indexes 0 to 3.
                                if (i == 0) {
                                    loader = new ThumbLoader(url, quartic_one, tileWidth / 2, coverHeight);
                                } else if (i == 1) {
                                    loader = new ThumbLoader(url, quartic_two, tileWidth / 2, coverHeight / 2);
                                } else if (i == 2) {
                                    loader = new ThumbLoader(url, quartic_three, tileWidth / 2, coverHeight / 2);
                                } else {
                                    loader = new ThumbLoader(url, quartic_four, tileWidth / 2, coverHeight / 2);
                                }
                                loader.load();
                            }
                        }
                        llViewLayout.addView(quarticView, tileWidth, coverHeight);
                        llViewLayout.requestLayout();
                        break;
                    default:
                        // Lists of five or more URLs get no layout at all, so the tile stays blank
                        // for such a story.
                        llViewLayout.removeAllViews();
                        break;
                }
            }
        }
    }

    @Override
    public void setTileWidth(int width) {
        // Makes the item view a square of the given size and stores the same value as both tile
        // width and cover height. For example, 600 gives layouts of 600 by 600 with half tiles of
        // 300. The stored width field is not read in this class.
        this.width = width;
        this.itemView.getLayoutParams().width = width;
        this.itemView.getLayoutParams().height = width;
        this.tileWidth = width;
        this.coverHeight = width;
    }


    /**
     * Worker thread that reads the first available frame of a video URL, saves it to a thumbnail
     * file, and hands the bitmap to the main thread. load decides between the cached file and a
     * new thread and must be called rather than start.
     */
    private class ThumbLoader extends Thread {

        private final String videoUrl;

        private final ImageView imageView;
        /**
         * Absolute path of the thumbnail file. load sets it before start, and run writes the frame
         * there.
         */
        String mPath;
        private final int width;
        private final int height;
        /**
         * Created only inside run, so it is null if triggerStop is called before the thread
         * begins.
         */
        private MediaMetadataRetriever retriever;
        /**
         * Cleared by triggerStop. It suppresses only the hand-off to the ImageView; the frame is
         * still saved to disk.
         */
        private boolean running = true;
        /**
         * Captured when the loader is constructed. triggerStop compares it with the holder's
         * current chat to decide whether this loader belongs to an earlier bind.
         */
        private final Chat owner = PhotoEosStoryHolder.this.chat;
        /**
         * A no-argument Handler binds to the Looper of the thread that constructs it. Loaders here
         * are built in loadPhoto or inside runOnUiThread, and handleMessage sets the bitmap on the
         * ImageView.
         */
        private Handler uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bitmap bmp = (Bitmap) msg.obj;
                imageView.setImageBitmap(bmp);
            }
        };

        ThumbLoader(String videoUrl, ImageView imageView, int width, int height) {
            this.videoUrl = videoUrl;
            this.imageView = imageView;
            this.width = width;
            this.height = height;
        }

        @SneakyThrows
        @Override
        public void run() {
            // The URL is signed through TransferMgr before use. The headers map is empty, so no
            // extra request headers are sent.
            retriever = new MediaMetadataRetriever();
            String url = TransferMgr.signUrl(videoUrl);
            Bitmap bitmap = null;

            try {
                retriever.setDataSource(url, new HashMap<String, String>());
                // getFrameAtTime with no argument returns a representative frame chosen by
                // MediaMetadataRetriever. Any failure, including a release by triggerStop during
                // the read, is printed and leaves bitmap null.
                bitmap = retriever.getFrameAtTime();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // Released in finally so the native retriever is freed whether or not a frame
                    // was read; a release failure here is swallowed.
                    retriever.release();
                } catch (Exception ex) {
                    // Ignore failures while cleaning up.
                }
            }

            if (bitmap != null) {
                // The file is written before the running check, so a stopped loader still fills
                // the cache and a later load for the same URL reads it through Glide.
                FileUtil.saveBitmap(bitmap, new File(mPath));
                if (running) {
                    // The bitmap travels as the message object and is cast back in handleMessage
                    // on the Handler's thread.
                    Message message = uiHandler.obtainMessage(0, bitmap);
                    uiHandler.sendMessage(message);
                }
            }

            // Sets the holder's shared field to null when the thread ends, whichever loader the
            // field refers to at that moment.
            loader = null;
        }

        @SneakyThrows
        private void triggerStop() {
            // Loaders whose owner is still the bound chat ignore the request. Only a loader left
            // from a previous bind is marked stopped and has its retriever released.
            if (owner == PhotoEosStoryHolder.this.chat) {
                return;
            }
            // running is a plain field written here and read by the worker thread in run.
            running = false;
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Shows a cached thumbnail through Glide when one exists, otherwise starts the
         * frame-reading thread. The cache file is named from Util.parseFileName of the video URL
         * plus ".thumb" in the "video" directory, so URLs that parse to the same name share one
         * file.
         */
        private void load() {
            String fileName = Util.parseFileName(videoUrl);
            File directory = FileUtil.getDirectory("video");
            File file = new File(directory, fileName + ".thumb");
            // Creates the cache directory if it is missing, so run can later write the thumbnail
            // into it.
            if (!directory.exists()) {
                directory.mkdirs();
            }
            if (file.exists()) {
                Glide.with(imageView.getContext())
                        .load(file)
                        .centerCrop()
                        .override(width, height)
                        .error(R.mipmap.shadow)
                        .into(imageView);
            } else {
                // mPath has to be set before start, because run reads it from the new thread when
                // it saves the frame.
                mPath = file.getAbsolutePath();
                start();
                // Callers have already stored this loader in the field; setting it again keeps the
                // field pointing at the thread that is actually running.
                loader = this;
            }
        }

    }
}
