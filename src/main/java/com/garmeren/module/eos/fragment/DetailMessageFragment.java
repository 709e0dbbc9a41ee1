/*
 * Shows one message in detail and lets the user delete it or reply to it. onCreateView restores
 * the message parameters from the arguments Bundle and then runs init, which binds the views,
 * wires the delete and reply buttons and fills the content, in that order. When the message text
 * parses as JSON it becomes an EosHotNewsBean: title, description, relative time, up to four media
 * tiles, an attachment row and a shortened clickable link are filled from it; otherwise the raw
 * text is shown and the media area is hidden. Sender and recipient chips are added to two flow
 * layouts as asynchronous profile lookups complete, and radius decides which side the current user
 * is on. Video tiles share one ThumbLoader field, a background thread that grabs a frame, caches
 * it as a file and posts it back to the tile through a Handler.
 */
package com.garmeren.module.eos.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.huber.youtubeExtractor.YoutubeUtil;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.SimplePlayActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.FlowLayout;
import com.garmeren.module.eos.activity.EosMessageActivity;
import com.google.gson.Gson;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Fields hold the view references bound in initView, the message parameters that come from
 * newInstance or the arguments Bundle, and the one thumbnail loader shared by every tile.
 */
public class DetailMessageFragment extends Fragment {
    private TextView tvTime,tvTitle,tvMessage,tvLink;
    private FlowLayout flFromLayout,flToLayout;
    private LinearLayout fileViewLayout,llViewLayout;
    /**
     * Delete and reply buttons; their click handlers are set in initListener.
     */
    private ImageView ivDel,ivReply;;
    /**
     * Raw message text, shown as is unless ChainUtil.isJson accepts it, in which case it is parsed
     * into messageBean.
     */
    private String message;
    /**
     * Either one numeric account id or several separated by commas; each part is parsed with
     * Long.valueOf, which throws NumberFormatException on text that is not a number.
     */
    private String accountIds;
    /**
     * Passed unchanged to ChainUtil.deleteMessage and to EosMessageActivity, and written into the
     * chat's ExtraInfo.
     */
    private String onChain;
    /**
     * Passed to ChainUtil.deleteMessage and written into the chat's ExtraInfo beside onChain.
     */
    private String mid;
    /**
     * Chooses the chip layout in initData (it is compared with 5) and is passed to deleteMessage
     * and stored on the chat.
     */
    private double radius;
    private long mEventId;
    /**
     * Built in initView from the message fields and sent with the ChatChangedEvent after a
     * successful delete.
     */
    private Chat chat;
    /**
     * Created on the first delete tap and shown again on later taps instead of creating a new
     * dialog.
     */
    private ProgressDialog progress;
    private View contentView;
    /**
     * Both tile sizes are 5/7 of the screen width, set in initView before initData builds any
     * tile.
     */
    private int tileWidth;
    private int coverHeight;
    private ImageView addBtn;
    private FragmentActivity activity;
    /**
     * Set only when the message is JSON; loadImageView and loadFile are called only in that
     * branch, so they always see it non-null.
     */
    private EosHotNewsBean messageBean;
    /**
     * At most one loader is referenced at a time: load sets this field to the starting loader, run
     * sets it back to null when it ends, and tile code stops the old one before replacing it.
     */
    private ThumbLoader loader;
    /**
     * Private key read lazily on the first delete tap and kept for later taps.
     */
    String pvk;
    private String to;


    /**
     * Builds the fragment by setting fields directly and also storing them in the arguments
     * Bundle, so these values are kept when the system recreates the fragment.
     */
    public static Fragment newInstance(String onChain,String mid,String accountIds,double radius,String message){
        DetailMessageFragment  fragment = new DetailMessageFragment();
        fragment.onChain = onChain;
        fragment.mid = mid;
        fragment.accountIds = accountIds;
        fragment.radius = radius;
        fragment.message = message;
        // onCreateView reads these same keys back and uses the presence of "radius" as the sign
        // that they were written.
        Bundle arguments = new Bundle();
        arguments.putString("onChain", onChain);
        arguments.putString("mid", mid);
        arguments.putString("accountIds", accountIds);
        arguments.putDouble("radius", radius);
        arguments.putString("message", message);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * The activity is kept only when the context is a FragmentActivity; onCreateView sets the
     * field again from getActivity either way.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof FragmentActivity){
            activity = (FragmentActivity) context;
        }
    }

    /**
     * contentView must be assigned before init runs, because initView looks up every view through
     * it.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_detail_message,container,false);
        activity = getActivity();
        Bundle args = getArguments();
        // newInstance always writes "radius", so its presence means the arguments hold all five
        // values; without it the fields keep whatever was set directly.
        if (args != null && args.containsKey("radius")) {
            onChain = args.getString("onChain");
            mid = args.getString("mid");
            accountIds = args.getString("accountIds");
            radius = args.getDouble("radius");
            message = args.getString("message");
        }
        init();
        return contentView;
    }

    /**
     * Adds the send action from the menu resource to the host's options menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_send, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * initView must run first: it binds the views and computes tileWidth, coverHeight and chat,
     * which both initListener and initData use.
     */
    private void init() {
        initView();
        initListener();
        initData();
    }

    /**
     * Fills the message body and media first, then issues profile requests that add sender chips
     * to flFromLayout and recipient chips to flToLayout as each response arrives.
     */
    private void initData() {
        // The raw text is shown first; the JSON branch below replaces it with the bean's
        // description.
        tvMessage.setText(message);
        if(ChainUtil.isJson(message)){
            // Gson maps the JSON fields onto EosHotNewsBean; fields missing from the JSON stay
            // null, which the isEmpty and null checks below allow for.
            messageBean = new Gson().fromJson(message,EosHotNewsBean.class);
            tvMessage.setText(messageBean.getDescription());
            tvTitle.setText(messageBean.getTitle());
            // create_time is turned into a relative "time ago" string for the view's context.
            tvTime.setText(DateUtil.getDataTimeAgo(tvTime.getContext(),messageBean.getCreate_time()));
            loadImageView();
            // The attachment row is shown only when audio_url is not empty, and loadFile uses that
            // URL as the attachment.
            if(!TextUtils.isEmpty(messageBean.getAudio_url())){
                loadFile();
                fileViewLayout.setVisibility(View.VISIBLE);
            }else{
                fileViewLayout.setVisibility(View.GONE);
            }
            if(!TextUtils.isEmpty(messageBean.getLink_url())){
                    final String linkUrl = messageBean.getLink_url();
                    String result = linkUrl;
                    SpannableStringBuilder builder = new SpannableStringBuilder();
                    // When Util.shortUrl returns at least one entry, the visible text becomes a
                    // short-link prefix plus its first entry; with an empty array the full URL is
                    // shown. Either way the click opens the full linkUrl.
                    final String[] results = Util.shortUrl(linkUrl);
                    if (results.length > 0) {
                        result = "http://t.cn/" + results[0];
                    }
                    builder.append(result);
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            BrowserActivity.goActivity(activity, "", linkUrl);
                        }
                    };

                    // Both spans run from 0 to result.length, so the whole visible link is
                    // coloured and tappable whichever text was chosen.
                    builder.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.chat_blue)), 0, result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.setSpan(clickableSpan, 0, result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // ClickableSpan only receives taps when the TextView uses LinkMovementMethod;
                    // without this line the link would be coloured but inert.
                    tvLink.setMovementMethod(LinkMovementMethod.getInstance());
                    tvLink.setText(builder);

            }
        }else{
            // A plain-text message hides the media container; title, time and link keep what the
            // layout gives them.
            tvMessage.setText(message);
            llViewLayout.setVisibility(View.GONE);
        }

        // When radius equals 5 the account in accountIds is the sender and the current user the
        // recipient; for any other value the current user is the sender and every listed account a
        // recipient.
        if(radius == 5){
            // Long.valueOf needs accountIds to be a single number here; a comma-separated list or
            // null makes it throw.
            UserProxy.getInstance().getProfile(Long.valueOf(accountIds), new EventCallback() {
                @Override
                public void callback(Event event) {
                    // runOnUiThread keeps the view changes on the main thread whatever thread the
                    // callback is delivered on.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // ret belongs to the callback object; a chip is added only when it
                            // equals 1, so failed lookups add nothing.
                            if(ret == 1){
                                // Inflated without a parent, so the item has no layout params of
                                // its own; they are set explicitly below.
                                View view = (LayoutInflater.from(activity)).inflate(R.layout.flowlayout_item,null);
                                TextView tvItemTitle = view.findViewById(R.id.tv_item_title);
                                tvItemTitle.setText(event.FirstName);
                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Tapping the chip opens the profile of the account id
                                        // carried by the returned event.
                                        ActivityHelper.goProfile(activity,event.getAccountId());
                                    }
                                });
                                // Wrap-content chips with 10 px right and top margins, so chips
                                // sit apart when FlowLayout wraps them.
                                FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
                                params.rightMargin = 10;
                                params.topMargin = 10;
                                view.setLayoutParams(params);
                                flFromLayout.addView(view);
                            }
                        }
                    });
                }
            });
            // The current user's own profile is fetched only to get its account id for the click;
            // the chip text is the "my" string rather than a name.
            UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                @Override
                public void callback(Event event) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(ret == 1){
                                View view = (LayoutInflater.from(activity)).inflate(R.layout.flowlayout_item,null);
                                TextView tvItemTitle = view.findViewById(R.id.tv_item_title);
                                tvItemTitle.setText(activity.getText(R.string.my));
                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        ActivityHelper.goProfile(activity,event.getAccountId());
                                    }
                                });
                                FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
                                params.rightMargin = 10;
                                params.topMargin = 10;
                                view.setLayoutParams(params);
                                flToLayout.addView(view);
                            }
                        }
                    });
                }
            });
        }else{
                    // Each comma-separated id sends its own request, so recipient chips are
                    // appended in the order the responses come back, which may differ from the
                    // list order.
                    if(!TextUtils.isEmpty(accountIds) && accountIds.contains(",")){
                        String[] arr = accountIds.split(",");
                        for (String s:arr) {
                            // Every part must be numeric; an empty part, as after a trailing
                            // comma, makes Long.valueOf throw.
                            UserProxy.getInstance().getProfile(Long.valueOf(s), new EventCallback() {
                                @Override
                                public void callback(Event event) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(ret == 1){
                                                View view = (LayoutInflater.from(activity)).inflate(R.layout.flowlayout_item,null);
                                                TextView tvItemTitle = view.findViewById(R.id.tv_item_title);
                                                tvItemTitle.setText(event.FirstName);
                                                view.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        ActivityHelper.goProfile(activity,event.getAccountId());
                                                    }
                                                });

                                                FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
                                                params.rightMargin = 10;
                                                params.topMargin = 10;
                                                view.setLayoutParams(params);
                                                flToLayout.addView(view);
                                            }
                                        }
                                    });
                                }
                            });
                        }

                    }else if(!TextUtils.isEmpty(accountIds)){
                        // A single id without commas gets one request; an empty accountIds sends
                        // none and leaves flToLayout empty.
                        UserProxy.getInstance().getProfile(Long.valueOf(accountIds), new EventCallback() {
                            @Override
                            public void callback(Event event) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(ret == 1){
                                            View view = (LayoutInflater.from(activity)).inflate(R.layout.flowlayout_item,null);
                                            TextView tvItemTitle = view.findViewById(R.id.tv_item_title);
                                            tvItemTitle.setText(event.FirstName);
                                            view.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    ActivityHelper.goProfile(activity,event.getAccountId());
                                                }
                                            });
                                            FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
                                            params.rightMargin = 10;
                                            params.topMargin = 10;
                                            view.setLayoutParams(params);
                                            flToLayout.addView(view);
                                        }
                                    }
                                });
                            }
                        });
                    }

            // In this branch the current user is the sender, so the chip goes to flFromLayout.
            UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                @Override
                public void callback(Event event) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(ret == 1){
                                View view = (LayoutInflater.from(activity)).inflate(R.layout.flowlayout_item,null);
                                TextView tvItemTitle = view.findViewById(R.id.tv_item_title);
                                tvItemTitle.setText(activity.getText(R.string.my));
                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        ActivityHelper.goProfile(activity,event.getAccountId());
                                    }
                                });
                                FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
                                params.rightMargin = 10;
                                params.topMargin = 10;
                                view.setLayoutParams(params);
                                flFromLayout.addView(view);
                            }

                        }
                    });
                }
            });
        }


    }

    /**
     * Builds the single attachment row for audio_url; removeAllViews first keeps repeated calls
     * from stacking rows.
     */
    private void loadFile() {
            final String fileUrl = messageBean.getAudio_url();
            fileViewLayout.removeAllViews();
            View view = LayoutInflater.from(activity).inflate(R.layout.chat_item_file_content,null,false);
            TextView nameView = (TextView)view.findViewById(R.id.name_view);
            TextView infoView = (TextView)view.findViewById(R.id.info_view);
            nameView.setText(R.string.enclosure);
            infoView.setText(R.string.loadordownload);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Extensions are matched with case-sensitive endsWith, so a name ending in
                    // "PDF" falls through to the download branch.
                    if (fileUrl != null && fileUrl.endsWith("pdf")) {
                        // With the China setting the signed URL is opened directly in the in-app
                        // browser; otherwise it is wrapped in an online document viewer URL.
                        if(TransferConfig.get().isInChina){
                            String url = TransferMgr.signUrl(fileUrl);
                            BrowserActivity.goActivity(activity, "Document", url);
                        }
                        else {
                            BrowserActivity.goActivity(activity, "Document", "https://docs.google.com/gview?embedded=true&url=" + TransferMgr.signUrl(fileUrl));
                        }
                    } else if (fileUrl != null && (fileUrl.endsWith("doc") || fileUrl.endsWith("docx") || fileUrl.endsWith("xlsx")
                            || fileUrl.endsWith("xls") || fileUrl.endsWith("ppt") || fileUrl.endsWith("pptx"))) {
                        // Office formats go through an online viewer; the signed URL is encoded
                        // with Uri.encode because it is passed as a query parameter.
                        BrowserActivity.goActivity(activity, "Document", "https://view.officeapps.live.com/op/view.aspx?src=" + Uri.encode(TransferMgr.signUrl(fileUrl)));
                    } else {
                        // Any other file type is downloaded through SystemUtil under the current
                        // account id.
                        SystemUtil.downloadFile(activity, String.valueOf(AppConfiguration.get().ACCOUNT_ID), "download", fileUrl);
                    }
                }
            });
            fileViewLayout.addView(view);
            fileViewLayout.requestLayout();
    }

    /**
     * Collects image URLs first and video URLs after them, then picks a one-, two-, three- or
     * four-tile layout from the count. For example image_url "a.jpg,b.jpg" and video_url "v.mp4"
     * give [a.jpg, b.jpg, v.mp4] and the three-tile layout.
     */
    private void loadImageView() {
        final List<String> urls = new ArrayList<>();
        if(messageBean.getImage_url()!=null && messageBean.getImage_url().length()>0){
            // split(",") keeps the parts as they are, so spaces around commas stay in the URLs.
            if(messageBean.getImage_url().contains(",")){
                    urls.addAll(Arrays.asList(messageBean.getImage_url().split(",")));
            }else{
                urls.add(messageBean.getImage_url());
            }
        }
        if(messageBean.getVideo_url()!=null && messageBean.getVideo_url().length()>0){
            if(messageBean.getVideo_url().contains(",")){
                urls.addAll(Arrays.asList(messageBean.getVideo_url().split(",")));
            }else{
                urls.add(messageBean.getVideo_url());
            }
        }

        // urls is never null here; the size check alone decides whether the media container is
        // shown.
        if(urls!= null && urls.size() >0){
            llViewLayout.setVisibility(View.VISIBLE);
            // The switch handles one to four URLs.
            switch (urls.size()){
                case 1:
                    llViewLayout.removeAllViews();
                    View itemView = LayoutInflater.from(activity).inflate(R.layout.image_item_view_simple,null,false);
                    final RoundedImageView roundImgSimple = (RoundedImageView) itemView.findViewById(R.id.round_img_simple);
                    roundImgSimple.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A URL found inside image_url (a substring test) opens as an image
                            // with false; anything else opens with true as a video.
                            if(messageBean.getImage_url()!=null && messageBean.getImage_url().contains(urls.get(0))){
                                SimplePlayActivity.play(activity, urls.get(0), false);
                            }else{
                                SimplePlayActivity.play(activity, urls.get(0), true);
                            }
                        }
                    });

                    // Images go straight to Glide; YouTube short links are resolved to a stream
                    // URL first; every other URL is treated as a direct video and its frame is
                    // grabbed by ThumbLoader.
                    if(messageBean.getImage_url()!=null && messageBean.getImage_url().contains(urls.get(0))){
                        Glide.with(activity).load(urls.get(0)).centerCrop().error(R.mipmap.shadow).override(tileWidth,coverHeight).into(roundImgSimple);
                    }else if(urls.get(0).startsWith("https://youtu.be/")){
                        // ret and result belong to the callback: ret equal to 1 means result holds
                        // the extracted stream URL, which ThumbLoader then reads; otherwise the
                        // original link is handed to ThumbLoader.
                        YoutubeUtil.extractUrl(activity, urls.get(0), new BaseCallback() {
                            @Override
                            public void callback() {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(ret==1){
                                            // One loader field serves every tile; a new loader
                                            // here stops the previous one.
                                            if (loader != null) {
                                                loader.triggerStop();
                                                loader = null;
                                            }
                                            loader = new ThumbLoader(result, roundImgSimple, tileWidth, coverHeight);
                                            loader.load();
                                        }else{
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
                    }else{
                        if (loader != null) {
                            loader.triggerStop();
                            loader = null;
                        }
                        loader = new ThumbLoader(urls.get(0), roundImgSimple, tileWidth, coverHeight);
                        loader.load();
                    }

                    // The single tile fills the whole tileWidth by coverHeight area.
                    llViewLayout.addView(itemView, tileWidth, coverHeight);
                    llViewLayout.requestLayout();
                    break;
                // Two tiles side by side, each half of tileWidth wide and the full coverHeight
                // tall.
                case 2:
                    llViewLayout.removeAllViews();
                    View viewDouble = LayoutInflater.from(activity).inflate(R.layout.image_item_view_double,null,false);
                    // Tile 0 shows urls.get(0) and tile 1 shows urls.get(1), both for the click
                    // targets and for the loaders below.
                    final RoundedImageView roundImgOne = (RoundedImageView) viewDouble.findViewById(R.id.round_img_one);
                    final RoundedImageView roundImgTwo = (RoundedImageView) viewDouble.findViewById(R.id.round_img_two);
                    roundImgOne.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(messageBean.getImage_url()!=null && messageBean.getImage_url().contains(urls.get(0))){
                                SimplePlayActivity.play(activity, urls.get(0), false);
                            }else{
                                SimplePlayActivity.play(activity, urls.get(0), true);
                            }
                        }
                    });
                    roundImgTwo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(messageBean.getImage_url()!=null && messageBean.getImage_url().contains( urls.get(1))){
                                SimplePlayActivity.play(activity, urls.get(1), false);
                            }else{
                                SimplePlayActivity.play(activity, urls.get(1), true);
                            }
                        }
                    });

                    for(int i = 0; i < urls.size(); i ++) {
                        final String s = urls.get(i);
                        if(messageBean.getImage_url()!=null && messageBean.getImage_url().contains(s)){
                            // The i == 0 test picks the left or right tile; Glide is asked for a
                            // bitmap sized to the half-width tile.
                            Glide.with(roundImgOne.getContext()).load(s).centerCrop().error(R.mipmap.shadow).override(tileWidth / 2, coverHeight).into(i == 0 ? roundImgOne : roundImgTwo);
                        }else if(s.startsWith("https://youtu.be/")){
                            // The index is copied into a final local so the asynchronous callback
                            // can still tell which tile to fill.
                            final int finalPosition = i;
                            YoutubeUtil.extractUrl(activity, s, new BaseCallback() {
                                @Override
                                public void callback() {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(ret==1){
                                                if(loader!=null){
                                                    loader.triggerStop();
                                                    loader = null;
                                                }
                                                loader = new ThumbLoader(result, finalPosition == 0 ? roundImgOne : roundImgTwo, tileWidth / 2, coverHeight);
                                                loader.load();
                                            }else{
                                                if (loader != null) {
                                                    loader.triggerStop();
                                                    loader = null;
                                                }
                                                loader = new ThumbLoader(s, finalPosition == 0 ? roundImgOne : roundImgTwo, tileWidth / 2, coverHeight);
                                                loader.load();
                                            }

                                        }
                                    });


                                }
                            });
                        }else{
                            // Only a loader bound to this same tile is stopped; a loader for the
                            // other tile keeps running while the field is pointed at the new one.
                            if (loader != null && loader.imageView == (i == 0 ? roundImgOne : roundImgTwo)) {
                                loader.triggerStop();
                                loader = null;
                            }
                            loader = new ThumbLoader(s, i == 0 ? roundImgOne : roundImgTwo, tileWidth / 2, coverHeight);
                            loader.load();
                        }
                    }
                    // The double layout gets the same outer size as the single tile; the halves
                    // come from the inflated layout.
                    llViewLayout.addView(viewDouble, tileWidth, coverHeight);
                    llViewLayout.requestLayout();
                    break;
                // Three tiles: the first is half width and full height, the second and third are
                // half width and half height.
                case 3:
                    llViewLayout.removeAllViews();
                    View viewTriple = LayoutInflater.from(activity).inflate(R.layout.image_item_view_triple,null,false);
                    final RoundedImageView roundImgageSimple = (RoundedImageView) viewTriple.findViewById(R.id.round_image_simple);
                    final RoundedImageView roundImgageDouble = (RoundedImageView) viewTriple.findViewById(R.id.round_image_double);
                    final RoundedImageView roundImgageTriple = (RoundedImageView) viewTriple.findViewById(R.id.round_image_triple);

                    roundImgageSimple.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(messageBean.getImage_url()!=null && messageBean.getImage_url().contains(urls.get(0))){
                                SimplePlayActivity.play(activity, urls.get(0), false);
                            }else{
                                SimplePlayActivity.play(activity, urls.get(0), true);
                            }
                        }
                    });
                    roundImgageDouble.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(messageBean.getImage_url()!=null && messageBean.getImage_url().contains(urls.get(1))){
                                SimplePlayActivity.play(activity, urls.get(1), false);
                            }else{
                                SimplePlayActivity.play(activity, urls.get(1), true);
                            }
                        }
                    });
                    roundImgageTriple.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(messageBean.getImage_url()!=null && messageBean.getImage_url().contains(urls.get(2))){
                                SimplePlayActivity.play(activity, urls.get(2), false);
                            }else{
                                SimplePlayActivity.play(activity, urls.get(2), true);
                            }
                        }
                    });

                    for(int i = 0; i < urls.size(); i ++) {
                        final String string = urls.get(i);
                        if(messageBean.getImage_url()!=null && messageBean.getImage_url().contains(string)){
                            // The request starts from the full image_url string, but the second
                            // load call sets the model to the single URL, so only that URL is
                            // fetched.
                            DrawableTypeRequest<String> typeRequest = Glide.with(activity).load(messageBean.getImage_url());
                            typeRequest.load(string).centerCrop().error(R.mipmap.shadow);
                            // The index picks both the target tile and its size, matching the
                            // three-tile layout: full height for the first, half height for the
                            // others.
                            if(i == 0){
                                typeRequest.override(tileWidth / 2, coverHeight);
                                typeRequest.into(roundImgageSimple);
                            }else if( i == 1){
                                typeRequest.override(tileWidth / 2, coverHeight/2);
                                typeRequest.into(roundImgageDouble);
                            }else if( i == 2){
                                typeRequest.override(tileWidth / 2, coverHeight/2);
                                typeRequest.into(roundImgageTriple);
                            }
                        }else if(string.startsWith("https://youtu.be/")){
                            final int finalPosition = i;
                            YoutubeUtil.extractUrl(activity, string, new BaseCallback() {
                                @Override
                                public void callback() {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(ret==1){
                                                if(loader!=null){
                                                    loader.triggerStop();
                                                    loader = null;
                                                }
                                                // The nested conditional maps positions 0, 1 and 2
                                                // to the three tiles, with full cover height only
                                                // for position 0.
                                                loader = new ThumbLoader(result, finalPosition == 0 ? roundImgageSimple : finalPosition == 1 ? roundImgageDouble : roundImgageTriple, tileWidth / 2, finalPosition == 0 ? coverHeight : coverHeight / 2);
                                                loader.load();
                                            }else{
                                                if (loader != null) {
                                                    loader.triggerStop();
                                                    loader = null;
                                                }
                                                loader = new ThumbLoader(string, finalPosition == 0 ? roundImgageSimple : finalPosition == 1 ? roundImgageDouble : roundImgageTriple, tileWidth / 2, finalPosition == 0 ? coverHeight : coverHeight / 2);
                                                loader.load();
                                            }

                                        }
                                    });


                                }
                            });
                        }else{
                            // As in the two-tile case, a running loader is stopped only when it
                            // targets the same tile.
                            if (loader != null && loader.imageView == (i == 0 ? roundImgageSimple : i == 1 ? roundImgageDouble : roundImgageTriple)) {
                                loader.triggerStop();
                                loader = null;
                            }
                            if(i == 0){
                                loader = new ThumbLoader(string, roundImgageSimple, tileWidth / 2, coverHeight);
                            }else if( i == 1){
                                loader = new ThumbLoader(string, roundImgageDouble, tileWidth / 2, coverHeight/2);
                            }else{
                                loader = new ThumbLoader(string, roundImgageTriple, tileWidth / 2, coverHeight/2);
                            }
                            loader.load();
                        }
                    }
                    llViewLayout.addView(viewTriple, tileWidth, coverHeight);
                    llViewLayout.requestLayout();
                    break;
                // Four tiles; image tiles are all requested at half width and half height, while
                // video thumbnails keep full height for position 0.
                case 4:
                    llViewLayout.removeAllViews();
                    View viewQuartic = LayoutInflater.from(activity).inflate(R.layout.image_item_view_quartic,null,false);
                    final RoundedImageView roundImageSimple = (RoundedImageView) viewQuartic.findViewById(R.id.round_image_simple);
                    final RoundedImageView roundImageDouble = (RoundedImageView) viewQuartic.findViewById(R.id.round_image_double);
                    final RoundedImageView roundImageTriple = (RoundedImageView) viewQuartic.findViewById(R.id.round_image_triple);
                    final RoundedImageView roundImageQuartic = (RoundedImageView) viewQuartic.findViewById(R.id.round_image_quartic);

                    roundImageSimple.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(messageBean.getImage_url()!=null && messageBean.getImage_url().contains(urls.get(0))){
                                SimplePlayActivity.play(activity, urls.get(0), false);
                            }else{
                                SimplePlayActivity.play(activity, urls.get(0), true);
                            }
                        }
                    });
                    roundImageDouble.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(messageBean.getImage_url()!=null && messageBean.getImage_url().contains(urls.get(1))){
                                SimplePlayActivity.play(activity, urls.get(1), false);
                            }else{
                                SimplePlayActivity.play(activity, urls.get(1), true);
                            }
                        }
                    });
                    roundImageTriple.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(messageBean.getImage_url()!=null && messageBean.getImage_url().contains(urls.get(2))){
                                SimplePlayActivity.play(activity, urls.get(2), false);
                            }else{
                                SimplePlayActivity.play(activity, urls.get(2), true);
                            }
                        }
                    });
                    roundImageQuartic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(messageBean.getImage_url()!=null && messageBean.getImage_url().contains(urls.get(3))){
                                SimplePlayActivity.play(activity, urls.get(3), false);
                            }else{
                                SimplePlayActivity.play(activity, urls.get(3), true);
                            }
                        }
                    });
                    for(int i = 0; i < urls.size(); i ++) {
                        final String s = urls.get(i);
                        if(messageBean.getImage_url()!=null && messageBean.getImage_url().contains(s)){
                            DrawableTypeRequest<String> typeRequest = Glide.with(activity).load(messageBean.getImage_url());
                            typeRequest.load(s).centerCrop().error(R.mipmap.shadow);
                            // All four image tiles use the same quarter-area size, so the override
                            // is set once before the target is chosen.
                            typeRequest.override(tileWidth / 2, coverHeight / 2);
                            if (i == 0) {
                                typeRequest.into(roundImageSimple);
                            } else if (i == 1) {
                                typeRequest.into(roundImageDouble);
                            } else if (i == 2) {
                                typeRequest.into(roundImageTriple);
                            } else {
                                typeRequest.into(roundImageQuartic);
                            }
                        }else if(s.startsWith("https://youtu.be/")){
                            final int finalPosition = i;
                            YoutubeUtil.extractUrl(activity, s, new BaseCallback() {
                                @Override
                                public void callback() {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(ret==1){
                                                if(loader!=null){
                                                    loader.triggerStop();
                                                    loader = null;
                                                }
                                                // Position 0 uses the full coverHeight and the rest
                                                // half of it, matching the sizes used for direct
                                                // video URLs below.
                                                if (finalPosition == 0) {
                                                    loader = new ThumbLoader(result, roundImageSimple, tileWidth / 2, coverHeight);
                                                } else if (finalPosition == 1) {
                                                    loader = new ThumbLoader(result, roundImageDouble, tileWidth / 2, coverHeight / 2);
                                                } else if (finalPosition == 2) {
                                                    loader = new ThumbLoader(result, roundImageTriple, tileWidth / 2, coverHeight / 2);
                                                } else {
                                                    loader = new ThumbLoader(result, roundImageQuartic, tileWidth / 2, coverHeight / 2);
                                                }
                                                loader.load();
                                            }else{
                                                if (loader != null) {
                                                    loader.triggerStop();
                                                    loader = null;
                                                }
                                                if (finalPosition == 0) {
                                                    loader = new ThumbLoader(s, roundImageSimple, tileWidth / 2, coverHeight);
                                                } else if (finalPosition == 1) {
                                                    loader = new ThumbLoader(s, roundImageDouble, tileWidth / 2, coverHeight / 2);
                                                } else if (finalPosition == 2) {
                                                    loader = new ThumbLoader(s, roundImageTriple, tileWidth / 2, coverHeight / 2);
                                                } else {
                                                    loader = new ThumbLoader(s, roundImageQuartic, tileWidth / 2, coverHeight / 2);
                                                }
                                                loader.load();
                                            }
                                        }
                                    });
                                }
                            });
                        }else{
                            // The chained conditional maps the index to its tile so only a loader
                            // for this same tile is stopped.
                            if (loader != null && loader.imageView == (i == 0 ? roundImageSimple : i == 1 ? roundImageDouble : i == 2 ? roundImageTriple : roundImageQuartic)) {
                                loader.triggerStop();
                                loader = null;
                            }
                            if (i == 0) {
                                loader = new ThumbLoader(s, roundImageSimple, tileWidth / 2, coverHeight);
                            } else if (i == 1) {
                                loader = new ThumbLoader(s, roundImageDouble, tileWidth / 2, coverHeight / 2);
                            } else if (i == 2) {
                                loader = new ThumbLoader(s, roundImageTriple, tileWidth / 2, coverHeight / 2);
                            } else {
                                loader = new ThumbLoader(s, roundImageQuartic, tileWidth / 2, coverHeight / 2);
                            }
                            loader.load();
                        }
                    }
                    // The four-tile layout gets the same outer size as every other layout.
                    llViewLayout.addView(viewQuartic, tileWidth, coverHeight);
                    llViewLayout.requestLayout();
                    break;
            }
        }else{
            llViewLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Delete signs a removal with the stored private key and closes the screen on success; reply
     * opens the compose screen addressed to the same accounts.
     */
    private void initListener() {
        ivDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The key lives in PersistStorage named by the md5 of a prefix plus the app id,
                // under a key built from the account id; an empty string comes back when nothing
                // is stored, and it is still passed on.
                if (TextUtils.isEmpty(pvk)) {
                    PersistStorage pKeys = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
                    pvk = pKeys.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                }
                if (progress == null) {
                    // The final false arguments make the dialog determinate and not cancelable, so
                    // it stays up until the callback dismisses it.
                    progress = ProgressDialog.show(activity, null, activity.getString(R.string.please_wait), false, false);
                } else {
                    progress.show();
                }
                // The request names the message by onChain and mid and signs it with the current
                // EOS account name and the private key.
                ChainUtil.deleteMessage(onChain,mid, AppConfiguration.get().EOS_ACCOUNT_NAME, radius, pvk, new StateCallback() {
                    @Override
                    public void callback(boolean succeeded) {
                        // The dialog is dismissed before either result is handled, so a failure
                        // also returns control to the user.
                        progress.dismiss();
                        if (succeeded) {
                            // Listeners on the event bus receive type 2 together with the chat
                            // built in initView, and then the host activity is closed.
                            EventBus.getBus().post(new ChatChangedEvent(2, chat));
                            Toast.makeText(activity, "delete successful", Toast.LENGTH_SHORT).show();
                            activity.finish();
                        } else {
                            Toast.makeText(activity, "delete failed", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        ivReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The compose screen gets onChain, the same accountIds and a "reply" prefix
                // followed by a colon as its starting text.
                EosMessageActivity.go(activity, onChain,accountIds,activity.getString(R.string.reply)+":");
            }
        });

    }

    /**
     * Binds every view used later and derives the values that depend on the message fields and the
     * screen size.
     */
    private void initView() {
        ivDel = contentView.findViewById(R.id.iv_del);
        ivReply = contentView.findViewById(R.id.iv_reply);
        flFromLayout = contentView.findViewById(R.id.fl_from_layout);
        flToLayout = contentView.findViewById(R.id.fl_to_layout);
        tvTime = contentView.findViewById(R.id.tv_time);
        fileViewLayout = contentView.findViewById(R.id.file_layout);
        tvTitle = contentView.findViewById(R.id.tv_title);
        llViewLayout = contentView.findViewById(R.id.ll_img_control);
        tvMessage = contentView.findViewById(R.id.tv_message);
        tvLink = contentView.findViewById(R.id.tv_link);

        // The chat mirrors this message so the ChatChangedEvent can identify it: ExtraInfo reads
        // "#onchain=" plus onChain, a space, then "#id=" plus mid, and m_LastName carries the
        // account ids.
        chat = new Chat();
        chat.ExtraInfo = "#onchain="+ onChain +" " + "#id="+ mid;
        chat.Message = message;
        chat.Radius = radius;
        chat.m_LastName = accountIds;

        // Multiplying before dividing keeps integer precision: a 1080 px wide screen gives 1080 *
        // 5 / 7 = 771 px for both sizes, so tiles are square.
        tileWidth = SystemUtil.getScreenWidth(activity) * 5 / 7;
        coverHeight = SystemUtil.getScreenWidth(activity) * 5 / 7;

    }


    /**
     * Only calls the superclass; running loaders are not stopped here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Grabs one frame from a video on a background thread, saves it as a cached thumbnail file and
     * posts the bitmap to its tile; when the cache file exists, load shows it with Glide and no
     * thread is started.
     */
    private class ThumbLoader extends Thread {
        /**
         * Cleared by triggerStop; run checks it before posting, so a stopped loader does not
         * replace a tile's image.
         */
        private boolean running = true;
        private MediaMetadataRetriever retriever;
        private final String videoUrl;
        private final ImageView imageView;
        private final int width;
        private final int height;
        /**
         * Set by load just before the thread starts; run writes the grabbed frame to this path.
         */
        String mPath;

        /**
         * The no-argument Handler binds to the looper of the thread that builds the loader, which
         * is the main thread in every place one is created here.
         */
        private Handler uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bitmap bmp = (Bitmap)msg.obj;
                imageView.setImageBitmap(bmp);
            }
        };

        ThumbLoader(String videoUrl, ImageView imageView, int width, int height) {
            this.videoUrl = videoUrl;
            this.imageView = imageView;
            this.width = width;
            this.height = height;
        }

        /**
         * Signs the URL, opens it with an empty header map and grabs a representative frame; any
         * failure leaves bmp null, so nothing is saved or shown.
         */
        @Override
        public void run() {
            retriever = new MediaMetadataRetriever();
            String inputVideo = TransferMgr.signUrl(videoUrl);
            Bitmap bmp = null;
            try {
                retriever.setDataSource(inputVideo, new HashMap<String, String>());
                bmp = retriever.getFrameAtTime();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                // The retriever is released whether extraction succeeded or not; a failing release
                // is ignored.
                try {
                    retriever.release();
                }
                catch (Exception e) {
                }
            }
            // The frame is saved to the cache first, so later loads of the same URL are served
            // from the file by Glide.
            if(bmp != null) {
                FileUtil.saveBitmap(bmp, new File(mPath));
                if (running) {
                    Message message = uiHandler.obtainMessage(0, bmp);
                    uiHandler.sendMessage(message);
                }
            }
            // Clears the shared field once the work ends, whether or not a frame was found.
            loader = null;
        }

        /**
         * Marks the loader stopped and releases the retriever if run has already created one;
         * release errors are only printed.
         */
        private void triggerStop() {
            running = false;
            if(retriever != null)
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }

        /**
         * The cache name comes from Util.parseFileName of the video URL plus ".thumb" in the
         * "video" directory, so URLs with the same parsed name share one thumbnail.
         */
        private void load() {
            String name = Util.parseFileName(videoUrl);
            File videoDir = FileUtil.getDirectory("video");
            File file = new File(videoDir, name + ".thumb");

            // The directory is created before the thread starts so run can save the frame into it.
            if (!videoDir.exists()) {
                videoDir.mkdirs();
            }
            // A cached thumbnail is shown at the tile size with the shared error placeholder, and
            // no thread is started.
            if(file.exists()){
                Glide.with(imageView.getContext()).load( file).centerCrop().override(width, height).error(R.mipmap.shadow).into(imageView);
            }else{
                mPath = file.getAbsolutePath();
                // mPath must be set before start, because run reads it when saving; the loader
                // then registers itself as the current one.
                start();
                loader = this;
            }
        }
    }
}
