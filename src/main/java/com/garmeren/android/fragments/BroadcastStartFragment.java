/*
 * Runs the setup screen shown before a live broadcast starts. The user sets a title, cover,
 * toggles, a camera filter or background and optional form data, and the start button packs all of
 * it into a StartBroadcastEvent. The screen fetches the event named by eventId in the background,
 * and the reply decides whether a pre-roll step and a back-roll background picker appear.
 * Backgrounds are handed to the renderer through static fields on GlUtil and Texture2dProgram,
 * followed by a ChangeFilterEvent carrying a numeric id. The fragment registers with the shared
 * EventBus in onCreate and unregisters in onDestroy, and onActivityResult takes in results from
 * the picker and form screens.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ChatFormActivity;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.activities.PickVideoActivity;
import com.garmeren.android.baseadapter.BaseRcvAdapter;
import com.garmeren.android.events.ClosePreRollSelectEvent;
import com.garmeren.android.events.broadcast.ChangeCameraLensEvent;
import com.garmeren.android.events.broadcast.ChangeFilterEvent;
import com.garmeren.android.events.broadcast.CloseBtnActionEvent;
import com.garmeren.android.events.broadcast.StartBroadcastEvent;
import com.garmeren.android.fragments.helper.BackRollImageAdapter;
import com.garmeren.android.fragments.helper.BackRollImageChannelAdapter;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.GetAudiosTask;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.view.TagPopupWindow;
import com.garmeren.android.view.audio.entry.AudioEntry;
import com.garmeren.android.view.audio.util.CacheUtils;
import com.garmeren.android.widget.tooltips.ToolTip;
import com.garmeren.android.widget.tooltips.ToolTipsManager;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import io.kickflip.sdk.av.GlUtil;
import io.kickflip.sdk.av.Texture2dProgram;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CyclicBarrier;

/**
 * Choices made on this screen live in plain fields until the start button copies them into the
 * event. The arguments bundle holds only mode, eventId, screenSharing and botId, so those four are
 * the only values onCreate can restore after the fragment is recreated.
 */
public class BroadcastStartFragment extends Fragment {
    private static final int MAX_PROGRESS = 100;
    private final static String[] SUPPORT_DECODE_AUDIOFORMAT = {"audio/mpeg", "audio/x-ms-wma", "audio/mp4a-latm",
            "audio/x-wav"};
    private static final int REQUEST_CODE_ADD_MUSIC = 1;
    private static final int FRAGMENT_ADD_MUSIC = 15;
    private static final int PAGE_SIZE = 20;
    private Activity mActivity;
    /**
     * The last chosen filter id, sent in StartBroadcastEvent. Ids 0 to n-1 are the built-in camera
     * filters, where n is the number of camera filter names. Back-roll images start at n, page-URL
     * images at 1000 plus their position, and videos at 10001.
     */
    private int filter = 0;
    /**
     * Sets the start button label: 0 uses the video label, 1 the audio label, and 2 the audio
     * label when screenSharing is false and the screen label otherwise. Only mode 0 shows the
     * filter and flip buttons.
     */
    private int mode = 0;
    private boolean screenSharing;
    private View moreActionBtn;
    private EditText titleEditBox;
    private View selectFilterBtn;
    private View selectFlipperBtn;
    private ImageView selectMusicBtn;
    private ImageView setPrivateBtn;
    private ImageView liveOnlyBtn;
    private ImageView canCommentBtn;
    private ImageView withLocationBtn;
    private ImageView canDownloadBtn;
    private LinearLayout preRollLayout;
    private ImageView preRollBtn;
    private ToolTipsManager mToolTipsManager;
    private TextView startBroadcastTextView;
    private CyclicBarrier recordBarrier = new CyclicBarrier(2);
    /**
     * Path of the cover photo taken from the request-30 result. It stays null unless the user
     * picks one.
     */
    private String coverPath;
    /**
     * Text from the request-18 result, passed into StartBroadcastEvent unchanged.
     */
    private String shopUrl;
    private ViewGroup contentView;
    private ProgressDialog dlgDecoding;
    /**
     * Read only while onCreateView runs, to set up the comment toggle, so it must be set before
     * the view is created. It is not in the arguments bundle, so after recreation it is null and
     * the comment button falls back to selected and visible.
     */
    private Event postChannel;
    /**
     * Stays null until the getEvent callback has run on the UI thread. While it is null, the start
     * button posts nothing.
     */
    private Event mEvent;
    private Set<AudioEntry> addAudioTracks = new HashSet<>();
    private LinearLayout preRollSelectContainer;
    /**
     * Along with point, cashpoint, passcode and quality, filled from the extras of a request-27 or
     * request-28 result and copied field by field onto StartBroadcastEvent.
     */
    private String content;
    private String point;
    private String cashpoint;
    private String passcode;
    private float quality = 0f;
    private Long eventId;
    private ImageView imageBackroll;
    private int mPage = 1;
    private BackRollImageAdapter imageAdapter;
    private BackRollImageChannelAdapter imageChannelAdapter;
    /**
     * Goes up by one for each custom background image, so every photo or URL image gets a new
     * filter id even when the same list sizes repeat.
     */
    private int imagefilterNumber = 0;
    /**
     * This same list instance is handed to imageAdapter. It must be changed in place and followed
     * by notifyDataSetChanged; putting a new list in the field would leave the adapter showing the
     * old one.
     */
    private List<Chat> mImageList = new ArrayList<>();
    /**
     * Shared with imageChannelAdapter in the same way as mImageList. It fills only when the
     * back-roll source turns out to be a channel group.
     */
    private List<Event> mChannelList = new ArrayList<>();
    /**
     * The number of camera filter names. Back-roll filter ids are offset by this value so they
     * never clash with camera filter ids.
     */
    private int backroll_initial_position = 0;
    /**
     * Position of the channel last tapped in the channel row. It multiplies the image count when a
     * back-roll image's filter id is worked out.
     */
    private int select_options = 0;
    private RecyclerView recyclerViewImageview;
    private RecyclerView recyclerViewchannelGroup;
    private String videoPath;
    private String botId;
    /**
     * Goes up before each use, so the first video gets filter 10001, the second 10002, and so on.
     */
    private int videoNumber = 0;
    /**
     * True unless the back-roll source resolved to a channel group. While it is true and no images
     * are loaded, tapping the back-roll button opens the image/video source dialog instead of
     * toggling the image row.
     */
    private boolean isChannel = true;
    /**
     * Gets the tooltip id as msg.what from popTip and dismisses that tooltip. The no-argument
     * Handler binds to the Looper of the thread that builds the fragment.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mToolTipsManager.dismiss(msg.what);
        }
    };

    /**
     * Sets the fields directly for immediate use and also writes them to the arguments, so
     * onCreate can rebuild them when the system recreates the fragment.
     */
    public static BroadcastStartFragment getInstance(int mode, boolean screenSharing, Long eventId) {
        BroadcastStartFragment f = new BroadcastStartFragment();
        f.mode = mode;
        f.eventId = eventId;
        f.screenSharing = screenSharing;
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putSerializable("eventId", eventId);
        args.putBoolean("screenSharing", screenSharing);
        f.setArguments(args);
        return f;
    }

    /**
     * Same as the factory above, but also stores botId. A non-empty botId lets the saved "mode"
     * preference decide, and possibly lock, the live-only toggle.
     */
    public static BroadcastStartFragment getInstance(int mode, boolean screenSharing, Long eventId, String botId) {
        BroadcastStartFragment f = new BroadcastStartFragment();
        f.mode = mode;
        f.eventId = eventId;
        f.screenSharing = screenSharing;
        f.botId = botId;
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putSerializable("eventId", eventId);
        args.putBoolean("screenSharing", screenSharing);
        args.putString("botId", botId);
        f.setArguments(args);
        return f;
    }

    /**
     * Has to run before onCreateView, which is the only place postChannel is read.
     */
    public void setPostChannel(Event e) {
        postChannel = e;
    }

    /**
     * Keeps the context only when it is an Activity. onCreate later replaces it with getActivity()
     * either way.
     */
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (activity instanceof Activity) {
            mActivity = (Activity) activity;
        }
    }

    /**
     * Arguments override whatever the factory wrote into the fields, so they stay consistent after
     * recreation. Registering with the bus here is what lets closePreRollSelect receive events;
     * onDestroy reverses it.
     */
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mode = args.getInt("mode");
            eventId = (Long) args.getSerializable("eventId");
            screenSharing = args.getBoolean("screenSharing");
            botId = args.getString("botId");
        }

        mActivity = getActivity();
        EventBus.getBus().register(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created first because every toggle's popTip and the uiHandler depend on it. The dismiss
        // listener does nothing.
        mToolTipsManager = new ToolTipsManager(new ToolTipsManager.TipListener() {
            @Override
            public void onTipDismissed(View view, int anchorViewId, boolean byUser) {
            }
        });

        // background images are numbered after the built-in camera filters
        String[] filters = getResources().getStringArray(R.array.camera_filter_names);
        backroll_initial_position = filters.length;
        // The layout is inflated with attachToRoot false; the fragment manager adds the returned
        // contentView.
        contentView = (ViewGroup) inflater.inflate(R.layout.fragment_broadcast_start, container, false);
        preRollSelectContainer = contentView.findViewById(R.id.preRoll_select_container);
        imageBackroll = contentView.findViewById(R.id.image_background_backroll);
        recyclerViewImageview = contentView.findViewById(R.id.recycle_imagebackground);
        recyclerViewchannelGroup = contentView.findViewById(R.id.recycle_channel_group);
        preRollLayout = (LinearLayout) contentView.findViewById(R.id.pre_roll_layout);
        preRollBtn = contentView.findViewById(R.id.live_preroll_btn);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
        LinearLayoutManager linearLayoutGroup = new LinearLayoutManager(mActivity);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        linearLayoutGroup.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerViewImageview.setLayoutManager(linearLayoutManager);
        recyclerViewchannelGroup.setLayoutManager(linearLayoutGroup);
        // Both adapters hold references to the field lists, which the network callbacks below
        // refill.
        imageAdapter = new BackRollImageAdapter(mActivity, mImageList);
        imageChannelAdapter = new BackRollImageChannelAdapter(mActivity, mChannelList);
        recyclerViewImageview.setAdapter(imageAdapter);
        recyclerViewchannelGroup.setAdapter(imageChannelAdapter);
        // Tapping a channel sets Type to -1 on that item and 0 on all others, so exactly one is
        // marked. It records the position for filter id maths and then reloads the image row with
        // that channel's images.
        imageChannelAdapter.setOnItemClickListener((view, position) -> {
            for (int i = 0; i < mChannelList.size(); i++)
                mChannelList.get(i).Type = 0;
            mChannelList.get(position).Type = -1;
            imageChannelAdapter.notifyDataSetChanged();
            select_options = position;
            updataforChannleImage(mChannelList.get(position).ID);
        });
        // Tapping a background image first loads its FileUrl as a bitmap through Picasso. The
        // filter is only changed once the bitmap arrives, and nothing happens if the load fails.
        imageAdapter.setOnItemClickListener(new BaseRcvAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                for (int i = 0; i < mImageList.size(); i++)
                    mImageList.get(i).Type = 0;
                mImageList.get(position).Type = -1;
                imageAdapter.notifyDataSetChanged();
                Picasso.with(mActivity)
                        .load(mImageList.get(position).FileUrl)
                        .into(new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                // An image with a PageUrl is treated as a page source: its URL
                                // goes into GlUtil.SELECT_PAGEURL and the filter becomes 1000 plus
                                // the position. Otherwise the bitmap goes into
                                // Texture2dProgram.SELECT_BITMAP. Each branch sets the static
                                // source before posting ChangeFilterEvent, so the renderer finds
                                // it when the event arrives.
                                if (!TextUtils.isEmpty(mImageList.get(position).PageUrl)) {
                                    if (GlUtil.playerList.size() > 0) GlUtil.resetPlayer(2);
                                    filter = position + 1000;
                                    GlUtil.SELECT_PAGEURL = mImageList.get(position).PageUrl;
                                    EventBus.getBus().post(new ChangeFilterEvent(filter));
                                } else {
                                    GlUtil.resetPlayer(2);
                                    Texture2dProgram.SELECT_BITMAP = bitmap;
                                    // Example: with 8 camera filter names, channel 2 selected and
                                    // 5 images, tapping position 3 gives 8 + 3 + 2*5 = 21. Each
                                    // channel gets its own block of ids as long as every channel's
                                    // list has the same length.
                                    filter = backroll_initial_position + position + select_options * mImageList.size();
                                    EventBus.getBus().post(new ChangeFilterEvent(filter));
                                }
                            }

                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {

                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {

                            }
                        });
            }
        });
        // The channel row is toggled only when channels exist. After that, the image row is either
        // toggled or replaced by the source dialog.
        imageBackroll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mChannelList.size() > 0) {
                    if (recyclerViewchannelGroup.getVisibility() == View.VISIBLE)
                        recyclerViewchannelGroup.setVisibility(View.GONE);
                    else
                        recyclerViewchannelGroup.setVisibility(View.VISIBLE);
                }
                // With no images and no channel group, there is nothing to show, so the user is
                // asked for a URL, album photo or video instead.
                if (mImageList.size() == 0 && isChannel) {
                    showImageSelectDialog();
                } else {
                    if (recyclerViewImageview.getVisibility() == View.VISIBLE)
                        recyclerViewImageview.setVisibility(View.GONE);
                    else
                        recyclerViewImageview.setVisibility(View.VISIBLE);
                }
            }
        });

        // Pre-roll starts switched on, so once an event with pre-roll info arrives the label reads
        // "next" and the start button opens the pre-roll chooser.
        preRollBtn.setSelected(true);
        preRollBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label follows the toggle: "next" while pre-roll is on, otherwise the
                // mode-based start label.
                preRollBtn.setSelected(!preRollBtn.isSelected());
                if (preRollBtn.isSelected()) {
                    startBroadcastTextView.setText(R.string.next);
                } else {
                    if (mode == 0)
                        startBroadcastTextView.setText(R.string.start_video_broadcast);
                    else if (mode == 1)
                        startBroadcastTextView.setText(R.string.start_audio_broadcast);
                    else if (mode == 2 && !screenSharing)
                        startBroadcastTextView.setText(R.string.start_audio_broadcast);
                    else
                        startBroadcastTextView.setText(R.string.start_screen_broadcast);
                }
            }
        });

        contentView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close event carries the host activity's hash code for whoever handles it.
                EventBus.getBus().post(new CloseBtnActionEvent(mActivity.hashCode()));
            }
        });

        // A non-empty zorroDomain hides the lock and save rows.
        if (!TextUtils.isEmpty(AppConfiguration.get().zorroDomain)) {
            contentView.findViewById(R.id.layout_lock).setVisibility(View.GONE);
            contentView.findViewById(R.id.layout_save).setVisibility(View.GONE);
        }

        // Both audio-style modes, mode 1 and mode 2 without screen sharing, get a background
        // colour resource on the whole content view.
        if (mode == 1 || (mode == 2 && !screenSharing)) {
            contentView.setBackgroundResource(R.color.black_50);
        }

        startBroadcastTextView = contentView.findViewById(R.id.start_broadcast_text_view);
        // The event is fetched in the background. The callback hops to the UI thread with
        // runOnUiThread before it touches mEvent or any view.
        EventProxy.getInstance().getEvent(eventId, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                // Stops when ret is not 1 or the fragment has no activity to post to.
                if (ret != 1 || mActivity == null) {
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mEvent = event;
                        // The pre-roll row becomes visible only when the event has "preRoll"
                        // transfer info. The label then depends on both that info and the toggle
                        // state.
                        if (mEvent.hasTransferInfo("preRoll")) {
                            preRollLayout.setVisibility(View.VISIBLE);
                        }
                        if (mEvent.hasTransferInfo("preRoll") && preRollBtn.isSelected()) {
                            startBroadcastTextView.setText(R.string.next);
                        } else {
                            if (mode == 0)
                                startBroadcastTextView.setText(R.string.start_video_broadcast);
                            else if (mode == 1)
                                startBroadcastTextView.setText(R.string.start_audio_broadcast);
                            else if (mode == 2 && !screenSharing)
                                startBroadcastTextView.setText(R.string.start_audio_broadcast);
                            else
                                startBroadcastTextView.setText(R.string.start_screen_broadcast);
                        }
                        // A "backRoll" value that contains "http" becomes a one-item image list.
                        // Any other value is parsed with Long.valueOf as an event id, which throws
                        // NumberFormatException if it is not numeric.
                        if (mEvent.hasTransferInfo("backRoll")) {
                            imageBackroll.setVisibility(View.VISIBLE);
                            if (mEvent.getTransferInfo("backRoll").contains("http")) {
                                Chat chat = new Chat();
                                chat.FileUrl = mEvent.getTransferInfo("backRoll");
                                mImageList.clear();
                                mImageList.add(chat);
                                imageAdapter.notifyDataSetChanged();
                            } else {
                                EventProxy.getInstance().getEvent(Long.valueOf(mEvent.getTransferInfo("backRoll")), new EventCallback() {
                                    @Override
                                    public void callback(Event event) {
                                        if (ret != 1 || event == null) {
                                            return;
                                        }
                                        // The fetched event's absolute FromID decides the command.
                                        // From 3 to 20, the ":" command fills the channel row from
                                        // the callback's events. Otherwise, the "" command fills
                                        // the image row from its chats.
                                        if (Math.abs(event.FromID) >= 3 && Math.abs(event.FromID) <= 20) {
                                            EventProxy.getInstance().command(Long.valueOf(mEvent.getTransferInfo("backRoll")), ":", null, null, new CommandCallback() {
                                                @Override
                                                public void callback() {
                                                    mActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Channels are appended without clearing the list
                                                            // first. isChannel set to false makes a tap on an
                                                            // empty image row toggle it rather than open the
                                                            // dialog.
                                                            isChannel = false;
                                                            mChannelList.addAll(events);
                                                            imageChannelAdapter.notifyDataSetChanged();
                                                        }
                                                    });
                                                }
                                            });
                                        } else {
                                            EventProxy.getInstance().command(Long.valueOf(mEvent.getTransferInfo("backRoll")), "", null, null, new CommandCallback() {
                                                @Override
                                                public void callback() {
                                                    mActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            isChannel = true;
                                                            mImageList.clear();
                                                            mImageList.addAll(chats);
                                                            imageAdapter.notifyDataSetChanged();
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        } else {
                            imageBackroll.setVisibility(View.GONE);
                        }
                        // For a live event the live-only button is hidden and forced to selected,
                        // so StartBroadcastEvent always reports live-only true. Otherwise it is
                        // shown, tinted -1 when selected and the small-black colour when not.
                        if (mEvent.isLive()) {
                            liveOnlyBtn.setVisibility(View.GONE);
                            liveOnlyBtn.setSelected(true);
                        } else {
                            liveOnlyBtn.setVisibility(View.VISIBLE);
                            liveOnlyBtn.setColorFilter(liveOnlyBtn.isSelected() ? -1 : getResources().getColor(R.color.black_black_small));
                        }
                    }
                });
            }
        });
        // For this APP value only, the start label is tinted with an app-specific colour.
        if ("poollive".equals(AppConfiguration.get().APP)) {
            startBroadcastTextView.setTextColor(getContext().getResources().getColor(R.color.poollive_green));
        }
        titleEditBox = contentView.findViewById(R.id.broadcast_tip_view);

        // The hint doubles as the default title, because getEditTitle falls back to it when the
        // box is empty.
        final User accountObj = UserProxy.getInstance().getHostUser();
        titleEditBox.setHint(accountObj.getAccountName() + " " + getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.broadcast));
        // Only the Done action is handled: it hides the keyboard and returns true to consume the
        // event. Other actions return false, so default handling still runs.
        titleEditBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        InputMethodManager inputMethodManager = (InputMethodManager) textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputMethodManager.isActive()) {
                            inputMethodManager.hideSoftInputFromWindow(textView.getApplicationWindowToken(), 0);
                        }
                        return true;
                    default:
                        return false;
                }
            }
        });

        // The flip button works only when the device reports more than one camera.
        // selectFlipperBtn below looks up the same view id, so its listener and mode-based
        // visibility are the settings that remain in effect.
        View cameraFliperBtn = contentView.findViewById(R.id.camera_fliper_btn);
        if (Camera.getNumberOfCameras() > 1) {
            cameraFliperBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventBus.getBus().post(new ChangeCameraLensEvent());
                }
            });
        } else {
            cameraFliperBtn.setVisibility(View.GONE);
        }

        // Each toggle below works the same way. A tap flips selected, the tint follows it (-1 when
        // on, the small-black resource when off), and popTip shows the setting name with on or
        // off. The selected state is what the start button reads.
        setPrivateBtn = contentView.findViewById(R.id.private_btn);
        setPrivateBtn.setColorFilter(getResources().getColor(R.color.black_black_small));
        setPrivateBtn.setOnClickListener(v -> {
            setPrivateBtn.setSelected(!setPrivateBtn.isSelected());
            if (setPrivateBtn.isSelected()) {
                setPrivateBtn.setColorFilter(-1);
            } else {
                setPrivateBtn.setColorFilter(getResources().getColor(R.color.black_black_small));
            }
            popTip(getString(R.string.tag_private) + " " + getString(setPrivateBtn.isSelected() ? R.string.on : R.string.off), setPrivateBtn);
        });

        canDownloadBtn = contentView.findViewById(R.id.download_btn);
        canDownloadBtn.setColorFilter(getResources().getColor(R.color.black_black_small));
        canDownloadBtn.setOnClickListener(v -> {
            canDownloadBtn.setSelected(!canDownloadBtn.isSelected());
            if (canDownloadBtn.isSelected()) {
                canDownloadBtn.setColorFilter(-1);
            } else {
                canDownloadBtn.setColorFilter(getResources().getColor(R.color.black_black_small));
            }
            popTip(getString(R.string.save_to_local) + " " + getString(canDownloadBtn.isSelected() ? R.string.on : R.string.off), canDownloadBtn);
        });

        canCommentBtn = contentView.findViewById(R.id.comment_permission_btn);
        // When a post channel is set and its StartUp is 33, commenting starts off and the button
        // is hidden. In every other case, commenting starts on and visible.
        if (postChannel != null) {
            canCommentBtn.setSelected(postChannel.StartUp != 33);
            canCommentBtn.setVisibility(postChannel.StartUp == 33 ? View.GONE : View.VISIBLE);
        } else {
            canCommentBtn.setSelected(true);
            canCommentBtn.setVisibility(View.VISIBLE);
        }
        canCommentBtn.setColorFilter(-1);
        canCommentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                canCommentBtn.setSelected(!canCommentBtn.isSelected());
                if (canCommentBtn.isSelected()) {
                    canCommentBtn.setColorFilter(-1);
                } else {
                    canCommentBtn.setColorFilter(getResources().getColor(R.color.black_black_small));
                }
                popTip(getString(R.string.comment) + " " + getString(canCommentBtn.isSelected() ? R.string.on : R.string.off), canCommentBtn);
            }
        });

        withLocationBtn = contentView.findViewById(R.id.with_location_btn);
        withLocationBtn.setSelected(true);
        withLocationBtn.setColorFilter(-1);
        withLocationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                withLocationBtn.setSelected(!withLocationBtn.isSelected());
                if (withLocationBtn.isSelected()) {
                    withLocationBtn.setColorFilter(-1);
                } else {
                    withLocationBtn.setColorFilter(getResources().getColor(R.color.black_black_small));
                }
                popTip(getString(R.string.location) + " " + getString(withLocationBtn.isSelected() ? R.string.on : R.string.off), withLocationBtn);
            }
        });

        liveOnlyBtn = contentView.findViewById(R.id.live_only_btn);
        // Read from the "live_setting" preferences under the account id plus "mode", defaulting to
        // 0. Only a value of 1 changes the live-only behaviour below.
        final int isRTMP = mActivity.getSharedPreferences("live_setting", Context.MODE_PRIVATE).getInt(AppConfiguration.get().ACCOUNT_ID + "mode", 0);
        // For these two APP values, live-only starts on. Otherwise it starts off when there is no
        // botId, or follows the saved preference when a botId is present.
        if ("livezorro".equals(AppConfiguration.get().APP) || "poollive".equals(AppConfiguration.get().APP)) {
            liveOnlyBtn.setSelected(true);
            liveOnlyBtn.setColorFilter(-1);
        } else {
            if (TextUtils.isEmpty(botId)) {
                liveOnlyBtn.setSelected(false);
                liveOnlyBtn.setColorFilter(getResources().getColor(R.color.black_black_small));
            } else {
                liveOnlyBtn.setSelected(isRTMP == 1);
                liveOnlyBtn.setColorFilter(isRTMP == 1 ? -1 : getResources().getColor(R.color.black_black_small));
            }
        }
        liveOnlyBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tapping does nothing while a botId is present and the preference is 1, which
                // keeps the live-only state set above. The tooltip text comes from a different
                // string resource for the two special APP values.
                if (isRTMP != 1 || TextUtils.isEmpty(botId)) {
                    liveOnlyBtn.setSelected(!liveOnlyBtn.isSelected());
                    if (liveOnlyBtn.isSelected()) {
                        liveOnlyBtn.setColorFilter(-1);
                    } else {
                        liveOnlyBtn.setColorFilter(getResources().getColor(R.color.black_black_small));
                    }
                    if ("poollive".equals(AppConfiguration.get().APP) || "livezorro".equals(AppConfiguration.get().APP))
                        popTip(getString(R.string.liveonly1) + " " + getString(liveOnlyBtn.isSelected() ? R.string.on : R.string.off), liveOnlyBtn);
                    else
                        popTip(getString(R.string.liveonly) + " " + getString(liveOnlyBtn.isSelected() ? R.string.on : R.string.off), liveOnlyBtn);
                }
            }
        });

        selectFilterBtn = contentView.findViewById(R.id.select_filter_btn);
        selectFilterBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The list is rebuilt on every tap. Each option's value is its index in
                // camera_filter_names, which is why camera filters take ids 0 to n-1 and back-roll
                // ids start at n.
                List<NameValue> filters = NameValue.list();
                int i = 0;
                for (String filter : getResources().getStringArray(R.array.camera_filter_names)) {
                    filters.add(new NameValue(filter, i++));
                }
                OptionListDialog.show((FragmentActivity) mActivity, filters, new OptionListDialog.OnOptionActionListener() {
                    @Override
                    public void onOptionSelected(int pos) {
                        filter = pos;
                        EventBus.getBus().post(new ChangeFilterEvent(pos));
                    }
                });
            }
        });
        // Filters only apply to the camera, so the button is shown only in mode 0.
        selectFilterBtn.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);

        selectFlipperBtn = contentView.findViewById(R.id.camera_fliper_btn);
        selectFlipperBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EventBus.getBus().post(new ChangeCameraLensEvent());
            }
        });
        selectFlipperBtn.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);

        contentView.findViewById(R.id.cover_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Before the cover picker opens, the account's profile is fetched. When it loads
                // and was created less than two days ago, a warning dialog appears instead of the
                // picker. 30 is the value onActivityResult matches for a picked cover.
                UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                    public void callback(Event e) {
                        if (ret == 1 && e != null && (System.currentTimeMillis() - e.CreateTime) < 2L * Constant.TIME_ONE_DAY) {
                            new AlertDialog.Builder(getContext(), R.style.GarmerenDialog).setTitle(R.string.warning).setMessage(R.string.tip_new_user_cannot_change_image).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                        } else {
                            PickPhotoActivity.pickPhoto(mActivity, 30, 1);
                        }
                    }
                });
            }
        });

        contentView.findViewById(R.id.tag_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The chosen tag is appended to the title wrapped in # on both sides, after any
                // text already there.
                TagPopupWindow.show(mActivity, AppConfiguration.get().tagsId, new TagPopupWindow.Callback() {
                    @Override
                    public void callback(String tag) {
                        titleEditBox.append("#" + tag + "#");
                    }
                });
            }
        });

        moreActionBtn = contentView.findViewById(R.id.more_action_btn);
        moreActionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the extra form for video or audio modes only. In mode 2 the button does
                // nothing.
                if (mode == 0)
                    ChatFormActivity.doLiveVideoForm(mActivity);
                else if (mode == 1)
                    ChatFormActivity.doLiveAudioForm(mActivity);
            }
        });

        contentView.findViewById(R.id.weibo_share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        contentView.findViewById(R.id.twitter_share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Starting first makes sure local music is cached and resets the first player if one
        // exists, then builds the event from the current toggles and form fields. If mEvent has
        // not loaded yet, nothing is posted and only the keyboard is hidden.
        contentView.findViewById(R.id.start_broadcast_btn).setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View v) {
                importLocalMusic();
                if (GlUtil.playerList != null && GlUtil.playerList.size() > 0 && GlUtil.playerList.get(0) != null)
                    GlUtil.resetPlayer(1);
                StartBroadcastEvent broadcastEvent = new StartBroadcastEvent(getEditTitle(), coverPath, shopUrl, filter, mode, canCommentBtn.isSelected(), canDownloadBtn.isSelected(), withLocationBtn.isSelected(), setPrivateBtn.isSelected(), liveOnlyBtn.isSelected());
                broadcastEvent.point = point;
                broadcastEvent.cashpoint = cashpoint;
                broadcastEvent.content = content;
                broadcastEvent.passcode = passcode;
                broadcastEvent.quality = quality;
                if (mEvent != null) {
                    if (mEvent.hasTransferInfo("preRoll")) {
                        // With pre-roll on, the event is not posted here. The start button is
                        // hidden and PrerollSelectFragment takes the prepared event, the pre-roll
                        // URL and eventId. closePreRollSelect brings the button back.
                        if (preRollBtn.isSelected()) {
                            String url = mEvent.getTransferInfo("preRoll");
                            contentView.findViewById(R.id.start_broadcast_btn).setVisibility(View.GONE);
                            preRollSelectContainer.setVisibility(View.VISIBLE);
                            PrerollSelectFragment fragment = PrerollSelectFragment.newInstance(mActivity, url, broadcastEvent, eventId);
                            getChildFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.preRoll_select_container, fragment)
                                    .show(fragment)
                                    .commit();
                        } else
                            EventBus.getBus().post(broadcastEvent);
                    } else {
                        EventBus.getBus().post(broadcastEvent);
                    }
                }
                SystemUtil.hideSoftKeyboard(titleEditBox);
            }
        });

        return contentView;
    }

    /**
     * Runs on a bus post of ClosePreRollSelectEvent. It reverses what the start button did for
     * pre-roll: the container is hidden and the start button shown again.
     */
    @Subscribe
    public void closePreRollSelect(ClosePreRollSelectEvent event) {
        preRollSelectContainer.setVisibility(View.GONE);
        contentView.findViewById(R.id.start_broadcast_btn).setVisibility(View.VISIBLE);
    }


    /**
     * Reads the cached music list saved under PROFILE_ID. Only when that list is null or empty
     * does it start GetAudiosTask to build it.
     */
    private void importLocalMusic() {
        List<AudioEntry> list = CacheUtils.getMusicDataToFile(mActivity, AppConfiguration.get().PROFILE_ID + "");
        if (list == null || list.size() == 0) {
            new GetAudiosTask(mActivity).execute();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Asks for the keyboard on the title box as soon as the view exists, so the user can type
        // straight away.
        SystemUtil.showSoftKeyboard(titleEditBox);
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Uses the typed text when there is any, otherwise the hint built from the account name, so
     * the title is never empty.
     */
    private String getEditTitle() {
        return TextUtils.isEmpty(titleEditBox.getText().toString()) ? titleEditBox.getHint().toString() : titleEditBox.getText().toString();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Ignores anything that is not RESULT_OK. Each branch expects data to be non-null and its
     * extra present, and only the first path in an array is used.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 30) {
                String[] photoPaths = data.getStringArrayExtra("photos");
                if (photoPaths.length > 0) {
                    coverPath = photoPaths[0];
                }
            } else if (requestCode == 10) {
                String[] videoPaths = data.getStringArrayExtra("videos");
                if (videoPaths.length > 0) {
                    videoPath = videoPaths[0];
                    if (GlUtil.playerList.size() > 0) GlUtil.resetPlayer(2);
                    // A picked video replaces any running player, takes the next id (first 10001),
                    // and puts its path into GlUtil.SELECT_PAGEURL before the filter event is
                    // posted.
                    filter = 10000 + ++videoNumber;
                    GlUtil.SELECT_PAGEURL = videoPath;
                    EventBus.getBus().post(new ChangeFilterEvent(filter));
                }
            } else if (requestCode == 11) {

            } else if (requestCode == 18) {
                shopUrl = data.getStringExtra("text");
            } else if (requestCode == 27 || requestCode == 28) {
                if (data.hasExtra("content")) {
                    content = data.getStringExtra("content");
                }
                if (data.hasExtra("point")) {
                    point = data.getStringExtra("point");
                }
                if (data.hasExtra("cashpoint")) {
                    cashpoint = data.getStringExtra("cashpoint");
                }
                if (data.hasExtra("passcode")) {
                    passcode = data.getStringExtra("passcode");
                }
                if (data.hasExtra("quality")) {
                    // Each value is copied only when its extra is present, so a later form result
                    // keeps values from an earlier one that it does not send.
                    quality = data.getFloatExtra("quality", 4.5f);
                }
            } else if (requestCode == 2) {
                String[] photoPaths = data.getStringArrayExtra("photos");
                if (photoPaths.length > 0) {
                    final String path = photoPaths[0];
                    Picasso.with(mActivity).load(new File(path)).into(new Target() {
                                                                          @Override
                                                                          public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                                                              // Example: with 8 camera filters, 3 channels and 5
                                                                              // images, the first custom image gets 8 + 3*5 + 1 =
                                                                              // 24 and the next 25.
                                                                              filter = backroll_initial_position + mChannelList.size() * mImageList.size() + ++imagefilterNumber;
                                                                              Texture2dProgram.SELECT_BITMAP = bitmap;
                                                                              EventBus.getBus().post(new ChangeFilterEvent(filter));
                                                                          }

                                                                          @Override
                                                                          public void onBitmapFailed(Drawable errorDrawable) {
                                                                              Log.e("error", errorDrawable.toString());
                                                                          }

                                                                          @Override
                                                                          public void onPrepareLoad(Drawable placeHolderDrawable) {

                                                                          }
                                                                      }

                    );
                }
            }
        }
    }

    /**
     * Any tooltip already on the anchor is dismissed first, so fast taps do not stack. The new
     * tooltip's id, read from the tag of the shown view, is posted to uiHandler to close it after
     * 1000 ms.
     */
    private void popTip(String content, View anchor) {
        mToolTipsManager.findAndDismiss(anchor);
        ToolTip.Builder builder = new ToolTip.Builder(getContext(), anchor, contentView, content, ToolTip.POSITION_ABOVE);
        builder.setAlign(ToolTip.ALIGN_CENTER);
        Integer id = (Integer) mToolTipsManager.show(builder.build()).getTag();
        uiHandler.sendEmptyMessageDelayed(id, 1000l);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
    }

    /**
     * Runs the "" command for the tapped channel and swaps its chats into the image row on the UI
     * thread. If the channel has no images, the source dialog opens instead.
     */
    private void updataforChannleImage(Long id) {
        EventProxy.getInstance().command(id, "", null, null, new CommandCallback() {
            @Override
            public void callback() {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mImageList.clear();
                        mImageList.addAll(chats);
                        imageAdapter.notifyDataSetChanged();
                        if (mImageList.size() == 0)
                            showImageSelectDialog();
                    }
                });
            }
        });
    }

    /**
     * Builds an undecorated dialog with two URL flows, image and video, plus album and video
     * pickers. Tapping one URL entry hides the other choices and shows its input and buttons, and
     * the matching cancel restores them.
     */
    private void showImageSelectDialog() {
        final Dialog dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        View view = inflater.inflate(R.layout.dialog_filter_forimageselect, null);
        TextView text_confirm = (TextView) view.findViewById(R.id.text_confirm);
        TextView text_confirm_video = (TextView) view.findViewById(R.id.text_confirm_video);
        TextView text_album = (TextView) view.findViewById(R.id.text_album);
        TextView text_video = (TextView) view.findViewById(R.id.text_video);
        TextView text_url = (TextView) view.findViewById(R.id.text_url);
        TextView text_url_video = (TextView) view.findViewById(R.id.text_url_video);
        TextView text_cancel_video = (TextView) view.findViewById(R.id.text_cancel_video);
        final EditText text_url_value = (EditText) view.findViewById(R.id.text_url_value);
        final LinearLayout linear_button = view.findViewById(R.id.linear_button);
        final EditText text_url_value_video = (EditText) view.findViewById(R.id.text_url_value_video);
        final LinearLayout linear_button_video = view.findViewById(R.id.linear_button_video);
        TextView text_cancel = (TextView) view.findViewById(R.id.text_cancel);
        text_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                text_album.setVisibility(View.VISIBLE);
                linear_button.setVisibility(View.GONE);
                text_url_value.setVisibility(View.GONE);
                text_url_video.setVisibility(View.VISIBLE);
                text_video.setVisibility(View.VISIBLE);
            }
        });
        text_cancel_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                text_url.setVisibility(View.GONE);
                text_album.setVisibility(View.VISIBLE);
                linear_button_video.setVisibility(View.GONE);
                text_url_value_video.setVisibility(View.GONE);
                text_video.setVisibility(View.VISIBLE);
            }
        });
        text_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank or whitespace-only URL shows a toast and keeps the dialog open.
                // Otherwise the image is loaded, and the dialog closes only after the bitmap
                // arrives.
                if (TextUtils.isEmpty(text_url_value.getText().toString().trim())) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.please_edit_url), Toast.LENGTH_SHORT).show();
                    return;
                }
                Picasso.with(mActivity).load(text_url_value.getText().toString().trim()).into(new Target() {
                                                                                                  @Override
                                                                                                  public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                                                                                      // Same id scheme as a custom photo from request 2,
                                                                                                      // so URL images and album photos share the
                                                                                                      // imagefilterNumber counter.
                                                                                                      filter = backroll_initial_position + mChannelList.size() * mImageList.size() + ++imagefilterNumber;
                                                                                                      Texture2dProgram.SELECT_BITMAP = bitmap;
                                                                                                      EventBus.getBus().post(new ChangeFilterEvent(filter));
                                                                                                      dialog.dismiss();
                                                                                                  }

                                                                                                  @Override
                                                                                                  public void onBitmapFailed(Drawable errorDrawable) {

                                                                                                  }

                                                                                                  @Override
                                                                                                  public void onPrepareLoad(Drawable placeHolderDrawable) {

                                                                                                  }
                                                                                              }

                );
            }
        });
        text_confirm_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(text_url_value_video.getText().toString().trim())) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.please_edit_url), Toast.LENGTH_SHORT).show();
                    return;
                }
                // A video URL needs no download: it becomes the page source with the next video
                // id, and the dialog closes at once.
                filter = 10000 + ++videoNumber;
                GlUtil.SELECT_PAGEURL = text_url_value_video.getText().toString().trim();
                EventBus.getBus().post(new ChangeFilterEvent(filter));
                dialog.dismiss();
            }
        });
        text_url.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                text_album.setVisibility(View.GONE);
                linear_button.setVisibility(View.VISIBLE);
                text_url_value.setVisibility(View.VISIBLE);
                text_url_video.setVisibility(View.GONE);
                text_video.setVisibility(View.GONE);
            }
        });
        // Both pickers close the dialog straight away, and their results arrive later through
        // onActivityResult.
        text_album.setOnClickListener(v -> {
            PickPhotoActivity.pickOnlyPhoto(mActivity, 1, 1);
            dialog.dismiss();
        });
        text_url_video.setOnClickListener(v -> {
            text_album.setVisibility(View.GONE);
            linear_button_video.setVisibility(View.VISIBLE);
            text_url_value_video.setVisibility(View.VISIBLE);
            text_url.setVisibility(View.GONE);
            text_video.setVisibility(View.GONE);
        });
        text_video.setOnClickListener(v -> {
            PickVideoActivity.pickVideo(mActivity);
            dialog.dismiss();
        });
        dialog.setContentView(view);
        // The size is set after show(), starting from a copy of the window's current attributes,
        // so the dialog spans the screen width and wraps its content height.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        Window dialogWindow = dialog.getWindow();
        params.copyFrom(dialogWindow.getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialogWindow.setAttributes(params);
    }
}
