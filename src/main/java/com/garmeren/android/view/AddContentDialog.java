/*
 * Shows a full-screen dialog fragment that lists content actions in a two-column grid and opens
 * the matching screen when one is tapped. The static show entry point checks record permission on
 * Android M and later. executeShow then saves the channel as JSON in the arguments, fills the
 * action list through init and commits the fragment. Which actions appear depends on the
 * configured APP, on whether the host account is older than two days, on the configured expiry
 * time and on whether Google Play services are available. A tap must pass a GPS check and a
 * running-screen-record check before jumpTo dispatches on the action type and dismisses the
 * dialog.
 */
package com.garmeren.android.view;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ChatFormActivity;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.activities.PersonalTweetsLiveActivity;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.activities.PickVideoActivity;
import com.garmeren.android.activities.ScreenRecordActivity;
import com.garmeren.android.activities.StoryActivity;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.android.service.ScreenRecordService;
import com.garmeren.android.utils.Apps;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.SystemUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class AddContentDialog extends DialogFragment {
    private static final String TAG = "AddContentDialog";

    /**
     * Set once the overlay-permission prompt has been shown, so a later screen-record tap on this
     * instance goes straight to the broadcast even if permission was never granted.
     */
    private boolean askedFloatWindow = false;
    /**
     * Built by init and read by ActionAdapter by position, so the order of adds is the order of
     * the grid.
     */
    private List<Content> actions = new ArrayList<>();
    private View contentView;
    private FragmentActivity mActivity;
    private RecyclerView listView;
    private LinearLayoutManager mLayoutMgr;
    /**
     * Channel whose ID most launched screens receive; its "geoOn" transfer info also decides
     * whether the GPS check runs.
     */
    private Event postChannel;

    /**
     * Each call appends to actions, so it must run only once per instance; onCreate skips it when
     * executeShow has already set mActivity. Live video is always first, and the other entries
     * need the host account to be more than two days old. For example, with TIME_ONE_DAY as one
     * day, an account created exactly 48 hours ago fails the strict greater-than test.
     */
    private void init(FragmentActivity activity, Event postChannel) {
        mActivity = activity;
        this.postChannel = postChannel;
        if ("poollive".equals(AppConfiguration.get().APP)) {
            actions.add(new Content(Content.TYPE_LIVEVIDEO, mActivity.getString(R.string.live_video), R.mipmap.poillive_livevideo));

            User hostUser = UserProxy.getInstance().getHostUser();
            if(System.currentTimeMillis() - hostUser.CreateTime > 2 * Constant.TIME_ONE_DAY){
                actions.add(new Content(Content.TYPE_PICTURE, mActivity.getString(R.string.web_upload), R.mipmap.poollive_photo));

                // Link and remux (or push streaming for "poollive") appear only while EXPIRED_TIME
                // still lies in the future.
                if (AppConfiguration.get().EXPIRED_TIME > System.currentTimeMillis()) {
                    actions.add(new Content(Content.TYPE_PUSHSTREAMING, mActivity.getString(R.string.push_stream), R.mipmap.poollive_plug_flow));

                }
            }


        }else {
            actions.add(new Content(Content.TYPE_LIVEVIDEO, mActivity.getString(R.string.live_video), R.mipmap.add_livevideo));
            actions.add(new Content(Content.TYPE_LIVEAUDIO, mActivity.getString(R.string.live_audio), R.mipmap.add_liveaudio));
            actions.add(new Content(Content.TYPE_SCREENRECORD, mActivity.getString(R.string.record_screen), R.mipmap.add_screenrecord));

            User hostUser = UserProxy.getInstance().getHostUser();
            if(System.currentTimeMillis() - hostUser.CreateTime > 2 * Constant.TIME_ONE_DAY) {
                actions.add(new Content(Content.TYPE_SHORTVIDEO, mActivity.getString(R.string.short_video), R.mipmap.add_shortvideo));
                actions.add(new Content(Content.TYPE_PICTURE, mActivity.getString(R.string.picture), R.mipmap.add_picture));
                if (AppConfiguration.get().EXPIRED_TIME > System.currentTimeMillis()) {
                    actions.add(new Content(Content.TYPE_LINK, mActivity.getString(R.string.link), R.mipmap.add_videolink));
                    actions.add(new Content(Content.TYPE_REMUX, mActivity.getString(R.string.remux), R.mipmap.add_remux));
                }

                // YouTube is added only when Play services report SUCCESS, and it reuses the remux
                // icon.
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mActivity) == ConnectionResult.SUCCESS) {
                    actions.add(new Content(Content.TYPE_YOUTUBE, "YouTube", R.mipmap.add_remux));
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog re-created by the system was never given init, so it takes its channel from
        // the arguments.
        if (mActivity == null) {
            // Relies on the "postChannel" argument that executeShow always sets before the
            // fragment is committed.
            init(getActivity(), new Gson().fromJson(getArguments().getString("postChannel"), Event.class));
        }
        // The "poollive" build uses a translucent theme so its bottom-sheet layout shows the
        // screen behind it.
        if ("poollive".equals(AppConfiguration.get().APP)) {
            setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        } else {
            setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if ("poollive".equals(AppConfiguration.get().APP)) {
            // Only "poollive" gets the bottom layout, which Apps.setBottomDialog then places
            // below.
            contentView = inflater.inflate(R.layout.dialog_add_chat_action_buttom, container, false);
        } else {
            contentView = inflater.inflate(R.layout.dialog_add_chat_action, container, false);
        }
        contentView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        listView = (RecyclerView) contentView.findViewById(R.id.add_action_list_view);
        // Two columns, so a list of five actions fills two rows with a single item on the third.
        mLayoutMgr = new GridLayoutManager(getActivity(), 2);

        if ("poollive".equals(AppConfiguration.get().APP)) {
            Apps.setBottomDialog(getDialog(), getContext());
        }
        listAdapter = new ActionAdapter();
        listView.setLayoutManager(mLayoutMgr);
        listView.setAdapter(listAdapter);
        return contentView;

    }


    private ActionAdapter listAdapter;

    /**
     * Needs mActivity from init. DialogFragment.show adds this fragment to the transaction under
     * the tag "addchataction" and commits it.
     */
    private void showView() {
        FragmentManager fm = mActivity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        this.show(ft, "addchataction");
    }

    /**
     * On M and later the dialog opens only if requestRecordPermission returns true; otherwise this
     * call shows nothing. Older versions skip the check.
     */
    public static void show(FragmentActivity activity, Event channel) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (SystemUtil.requestRecordPermission(activity)) {
                executeShow(activity, channel);
            }
        } else {
            executeShow(activity, channel);
        }
    }

    /**
     * The arguments are set before the commit so that a system-recreated instance can rebuild
     * itself in onCreate, and init runs before showView because showView reads mActivity.
     */
    private static void executeShow(FragmentActivity activity, Event channel) {
        AddContentDialog dialog = new AddContentDialog();
        Bundle args = new Bundle();
        args.putString("postChannel", new Gson().toJson(channel));
        dialog.setArguments(args);
        dialog.init(activity, channel);
        dialog.showView();
    }

    /**
     * Shared by every grid item through onCreateViewHolder. Each of the two gates shows an alert
     * and returns without dismissing this dialog, so the user can tap again.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The GPS gate applies only to channels that carry "geoOn" transfer info. Confirming
            // dismisses the alert and opens the GPS settings.
            if (postChannel.hasTransferInfo("geoOn") && !SystemUtil.checkGPS(getContext())) {
                new AlertDialog.Builder(getContext(), R.style.GarmerenDialog)
                        .setMessage(R.string.tip_open_gps_for_broadcast)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                SystemUtil.goSetGPS(getContext());
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                return;
            }
            // If this app's ScreenRecordService is still running, a fixed tip is shown and no
            // screen is opened.
            if (isServiceExisted(ScreenRecordService.class.getName())) {
                new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                        .setTitle(R.string.tips)
                        .setMessage("媒体设备已被占用,暂无法开启该功能..")
                        .setPositiveButton(R.string.know, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                return;
            }
            jumpTo(v);
        }
    };

    /**
     * The tapped view's tag holds the ActionViewHolder set in its constructor, whose bound Content
     * decides the target. Every path ends in dismiss() except the early return for the overlay
     * prompt.
     */
    private void jumpTo(View view) {
        ActionViewHolder holder = (ActionViewHolder) view.getTag();
        if (holder.content.type == Content.TYPE_LIVEVIDEO) {
            // The last argument is 0 for the video entry, 1 for the audio entry and 8 for the
            // YouTube entry.
            HLSRecorderActivity.goActivity(getActivity(), postChannel.ID, null, 0);
        } else if (holder.content.type == Content.TYPE_LIVEAUDIO) {
            HLSRecorderActivity.goActivity(getActivity(), postChannel.ID, null, 1);
        } else if (holder.content.type == Content.TYPE_YOUTUBE) {
            HLSRecorderActivity.goActivity(getActivity(), postChannel.ID, null, 8);
        }else if (holder.content.type == Content.TYPE_YOUTUBE) {
            HLSRecorderActivity.goActivity(getActivity(), postChannel.ID, null, 9);
        }else if (holder.content.type == Content.TYPE_YOUTUBE) {
            HLSRecorderActivity.goActivity(getActivity(), postChannel.ID, null, 10);
        } else if (holder.content.type == Content.TYPE_SCREENRECORD) {
            // The prompt is shown at most once per dialog instance, and only when
            // SystemUtil.canFloatWindow reports no permission.
            if (!askedFloatWindow && !SystemUtil.canFloatWindow(mActivity)) {
                new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                        .setTitle(R.string.tips)
                        .setMessage(R.string.tip_allow_popup_float_window)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the system overlay-permission screen for this package. The
                                // result goes to the host activity with request code 35, not to
                                // this fragment.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
                                mActivity.startActivityForResult(intent, 35);
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
                // Set whatever the user answers, because the buttons are handled later and
                // asynchronously.
                askedFloatWindow = true;
                return;
            }
            ScreenRecordActivity.goBroadcast(getActivity(), postChannel.ID, true);
        } else if (holder.content.type == Content.TYPE_SHORTVIDEO) {
            // "poollive" opens the story screen with the configured profileStoryId, and other
            // builds open the video picker.
            if ("poollive".equals(AppConfiguration.get().APP)) {
                StoryActivity.go(mActivity,AppConfiguration.get().profileStoryId);
            }else {
                PickVideoActivity.pickVideoForContent(getActivity());
            }
        } else if (holder.content.type == Content.TYPE_PICTURE) {


            // For "poollive", showDialog opens a separate photo-or-video chooser Dialog. dismiss()
            // at the end of this method closes only this fragment, so the chooser stays open.
            if ("poollive".equals(AppConfiguration.get().APP)) {
                showDialog();
            }else {
                PickPhotoActivity.pickPhotoForBroadcast(getActivity(), 1);
            }

        } else if (holder.content.type == Content.TYPE_LINK) {
            ChatFormActivity.doLinkForm(getActivity(), postChannel.ID);
        } else if (holder.content.type == Content.TYPE_REMUX) {
            ChatFormActivity.doRemuxForm(getActivity(), postChannel.ID);
        } else if (holder.content.type == Content.TYPE_PUSHSTREAMING) {
            // Push streaming uses the context overload, while advertisement and banner pass 1 and
            // 2 as the mode.
            PersonalTweetsLiveActivity.goActivity(getContext());
        } else if (holder.content.type == Content.TYPE_ADVERTISEMENT) {
            PersonalTweetsLiveActivity.goActivity(getActivity(),1);
        } else if (holder.content.type == Content.TYPE_BANDER) {
            PersonalTweetsLiveActivity.goActivity(getActivity(),2);
        } else if (holder.content.type == Content.TYPE_TEST) {
            try {
                // The activity class is looked up by name at run time. If it is absent, the
                // exception is printed and the dialog is still dismissed.
                Class clz = Class.forName("com.garmeren.arcore.unity.UnityPlayerActivity");
                Intent intent = new Intent(getContext(), clz);
                // The model URL joins the configured protocol, the API domain and a fixed path.
                intent.putExtra("model_url", AppConfiguration.get().getProtocol() + AppConfiguration.get().getApiDomain() + "/test/Zombie");
                intent.putExtra("model_name", "Zombie");
                intent.putExtra("model_version", 100);
                getContext().startActivity(intent);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        dismiss();
    }



    /**
     * One grid entry made of a type constant, a display title and a drawable resource id. jumpTo
     * compares the type with ==, so the constants have to stay distinct.
     */
    private class Content {
        public static final int TYPE_LIVEVIDEO = 0;
        public static final int TYPE_LIVEAUDIO = 1;
        public static final int TYPE_REMUX = 2;
        public static final int TYPE_PICTURE = 3;
        public static final int TYPE_LINK = 4;
        public static final int TYPE_SHORTVIDEO = 5;
        public static final int TYPE_SCREENRECORD = 6;
        public static final int TYPE_PUSHSTREAMING = 7;
        public static final int TYPE_ADVERTISEMENT = 8;
        public static final int TYPE_BANDER = 9;
        public static final int TYPE_YOUTUBE = 10;
        public static final int TYPE_FACEBOOK = 11;
        public static final int TYPE_TWITTER = 12;
        public static final int TYPE_TEST = 100;
        public int type;
        public String title;
        public int image;

        public Content(int type, String title, int image) {
            this.type = type;
            this.title = title;
            this.image = image;
        }
    }

    /**
     * Items come straight from actions. Every created item view gets the shared onClickListener,
     * so clicks are resolved through the view tag rather than the adapter position.
     */
    private class ActionAdapter extends RecyclerView.Adapter<ActionViewHolder> {
        @Override
        public ActionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_add_chat_action_list_item_view, parent, false);
            ActionViewHolder holder = new ActionViewHolder(v);
            v.setOnClickListener(onClickListener);
            return holder;
        }

        @Override
        public void onBindViewHolder(ActionViewHolder holder, int position) {
            Content action = actions.get(position);
            holder.bindData(action);
        }

        @Override
        public int getItemCount() {
            return actions.size();
        }

    }

    /**
     * Stores itself as the item view's tag so that a click can recover the bound Content. bindData
     * replaces that Content whenever the view is recycled.
     */
    private class ActionViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        Content content;
        ImageView iconView;

        public ActionViewHolder(View itemView) {
            super(itemView);

            textView = (TextView) itemView.findViewById(R.id.text);
            iconView = (ImageView) itemView.findViewById(R.id.icon);

            itemView.setTag(this);
        }

        public void bindData(Content content) {
            this.content = content;
            textView.setText(this.content.title);
            iconView.setImageResource(content.image);
        }
    }

    /**
     * Returns true only when a running service has both this process's uid and exactly the given
     * class name. It returns false if the ActivityManager service is unavailable, and
     * Integer.MAX_VALUE places no practical cap on the list.
     */
    private boolean isServiceExisted(String serviceName) {
        ActivityManager manager = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null)
            return false;
        List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(Integer.MAX_VALUE);
        int myUid = android.os.Process.myUid();
        for (ActivityManager.RunningServiceInfo runningServiceInfo : serviceList) {
            if (runningServiceInfo.uid == myUid && runningServiceInfo.service.getClassName().equals(serviceName)) {
                return true;
            }
        }
        return false;

    }

    public interface AddCallback {

        void callback(boolean ret, Event chatEvent);

    }

    /**
     * Builds a standalone Dialog, not a fragment, so it outlives this fragment's dismissal. Its
     * listeners use mActivity, which stays set after the fragment is removed.
     */
    private void showDialog() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.serch_picorvideo_dialog, null);
        final Dialog dialog = new Dialog(getActivity(), R.style.dialog_background);

        TextView selectPicView = (TextView) view.findViewById(R.id.select_pic_poollive);
        TextView selectVideoView = (TextView) view.findViewById(R.id.select_Video_poollive);
        TextView abolishView = (TextView) view.findViewById(R.id.select_abolish_poollive);
        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.dialog_anim_style);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        // The y offset is the full display height and the width matches the parent, which pushes
        // the window down to the bottom of the screen.
        wl.y = getActivity().getWindowManager().getDefaultDisplay().getHeight();

        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(wl);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // Picking a photo or a video starts the picker and closes the chooser; cancel only closes
        // it.
        selectPicView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickPhotoActivity.pickPhotoForBroadcast(mActivity, 1);
                dialog.dismiss();
            }
        });
        selectVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickVideoActivity.pickVideoForContent(mActivity);
                dialog.dismiss();
            }
        });
        abolishView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

}
