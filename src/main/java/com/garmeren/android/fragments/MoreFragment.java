/*
 * Builds the app's "more" or settings screen as a vertical list of menu rows, and dispatches taps
 * on those rows to other screens and actions. After the view exists, the user's profile is
 * fetched, then the user's collections, and only then is a MenuAdapter created from them. That
 * adapter puts the collection rows in front of a fixed set of account, settings and logout rows.
 * Each row is an OptionItem whose type picks its layout and click handling and whose id picks the
 * action. The fetched profile is stored in mProfile and also decides whether the wallet action
 * appears in the options menu.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.LoginActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.eos.bean.Key;
import com.garmeren.android.eos.callback.KeyChainCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.StyleHelper;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.nag.NagDao;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.ali.AliyunWebsocket;
import com.garmeren.module.ali.exception.SdkException;
import com.garmeren.module.aws.AwsWebsocket;
import com.garmeren.module.businesscardcircle.EditBusinessCardActivity;
import com.garmeren.module.eos.activity.EosActivity;
import com.garmeren.module.zodiac.WalletActivity;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MoreFragment extends Fragment {

    private static final String TAG = "MoreFragment";

    /**
     * Host activity, set in both onAttach and onCreate. Callbacks, dialogs and option handlers use
     * it to reach the UI thread, resources and navigation.
     */
    private Activity mActivity;
    /**
     * Null until the profile request in onViewCreated succeeds, so onPrepareOptionsMenu can only
     * show the wallet action from this field after that request has returned.
     */
    private Event mProfile;
    private RecyclerView menuView;
    private MenuAdapter menuAdapter;

    /**
     * The menu is cleared first so that repeated calls from invalidateOptionsMenu never add the
     * wallet action twice. The action appears if the profile has a "czAddress" transfer entry or a
     * cybchainapiDomain is configured. The domain check alone can show it before the profile has
     * arrived.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        if ((this.mProfile != null && this.mProfile.hasTransferInfo("czAddress")) || !TextUtils.isEmpty(AppConfiguration.get().cybchainapiDomain)) {
            mActivity.getMenuInflater().inflate(R.menu.menu_action_wallet, menu);
        }
    }

    /**
     * Sets the options-menu flag so onPrepareOptionsMenu and onOptionsItemSelected are called. The
     * activity was already stored by onAttach, which runs earlier in the lifecycle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    /**
     * Only inflates the layout and gives the RecyclerView a vertical layout manager; rows are
     * filled in later by onViewCreated. When a cybchainapiDomain is configured, a key is requested
     * from ChainUtil.getKey with true, and the result handed back to the callback is discarded
     * here.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_more, container, false);
        menuView = (RecyclerView) view.findViewById(R.id.menu_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        menuView.setLayoutManager(layoutManager);

        FontTextView nfcWriterView = (FontTextView) view.findViewById(R.id.go_nfc_write);
        if (!TextUtils.isEmpty(AppConfiguration.get().cybchainapiDomain)) {
            ChainUtil.getKey(true, new KeyChainCallback() {
                @Override
                public void callback(boolean ret, Key key) {

                }
            });
        }
        return view;
    }

    /**
     * Chains two asynchronous requests: the profile, and then a command on the user's collections
     * event. The adapter is built only inside the second callback, so until both return the list
     * stays empty.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
            @Override
            public void callback(final Event profile) {
                // The profile callback can arrive after the fragment has detached, so the check
                // that it is still added keeps a stale callback from building the menu or touching
                // the action bar.
                if (ret == 1 && isAdded()) {
                    mProfile = profile;
                    // The ":" command on myCollectionsId fills the callback's entry list, which
                    // getAll() then reads. A failed or empty result still builds the adapter, only
                    // without a collections section.
                    EventProxy.getInstance().command(AppConfiguration.get().myCollectionsId, ":", null, null, new CommandCallback() {
                        @Override
                        public void callback() {
                            final List<OptionItem> optionItems = new ArrayList<>();
                            // i counts every entry, Event or not, so each collection's colour
                            // comes from its position in the full result. For example, an Event at
                            // index 2 gets Util.colors[2] even if index 1 was skipped.
                            int i = 0;
                            if (ret == 1) {
                                List<Entry> list = getAll();
                                if (list != null && list.size() > 0) {
                                    for (Entry entry : list) {
                                        if (entry instanceof Event) {
                                            Event event = (Event) entry;
                                            StyleHelper style = StyleHelper.getStyle(event, profile);
                                            // The id is the negated event id so onClick can tell
                                            // collection rows from fixed rows, which all have ids
                                            // of 0 or more. Event 42 becomes id -42 and is opened
                                            // again as 42. A row with a host photo URL gets no
                                            // icon resource and loads the URL instead. A row
                                            // without one uses the style's icon.
                                            optionItems.add(build(-event.ID, TextUtils.isEmpty(event.HostPhotoUrl) ? style.iconRes : 0,
                                                    TextUtils.isEmpty(event.HostPhotoUrl) ? null : event.HostPhotoUrl,
                                                    event.DeviceName, OptionItem.TYPE_ITEM, -1, Util.colors[i]));

                                        }
                                        i++;
                                    }
                                }
                            }
                            // This callback can also arrive after detach. The adapter is created
                            // on the UI thread, and only while the fragment is still added there,
                            // because its constructor reads resources and RecyclerView must only
                            // be changed from that thread.
                            if (mActivity != null) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isAdded()) {
                                            menuAdapter = new MenuAdapter(optionItems);
                                            menuView.setAdapter(menuAdapter);
                                        }
                                    }
                                });
                            }
                        }
                    });
                    // Runs right after the collections command is sent, without waiting for it.
                    // This makes onPrepareOptionsMenu run again now that mProfile is set, so the
                    // wallet action can appear from the profile's transfer info.
                    mActivity.runOnUiThread(() -> mActivity.invalidateOptionsMenu());
                }
            }
        });
    }

    /**
     * Casts the host to DefaultActivity, so this fragment must be hosted by one. Any other
     * activity makes the cast throw.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((DefaultActivity) mActivity).setActionBarTitle(getString(R.string.setting));
    }

    /**
     * Home acts like back. The wallet action opens the configured wallet event if walletId is
     * positive. Otherwise it opens WalletActivity when no cybchainapiDomain is set and EosActivity
     * when one is. The superclass result is always returned, even for handled items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            mActivity.onBackPressed();
        } else if (item.getItemId() == R.id.action_wallet) {
            if (AppConfiguration.get().walletId > 0) {
                // The event fetch is asynchronous, and navigation is posted to the UI thread. It
                // happens only when the request reports 1 and returns an event; on failure nothing
                // happens.
                EventProxy.getInstance().getEvent(AppConfiguration.get().walletId, true, new EventCallback() {
                    @Override
                    public void callback(final Event event) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ret == 1 && event != null) {
                                    ActivityHelper.goEvent(mActivity, event);
                                }
                            }
                        });
                    }
                });
            } else {
                if (TextUtils.isEmpty(AppConfiguration.get().cybchainapiDomain)) {
                    WalletActivity.go(getContext());
                } else {
                    EosActivity.go(getContext());
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Plain factory for a row. A bgColor of -1 is the int for 0xFFFFFFFF, opaque white. iconColor
     * is used only as a tint and only for rows without an icon URL.
     */
    OptionItem build(final long id, final int iconId, final String iconUrl, final String title, final int type, final int bgColor, final int iconColor) {
        OptionItem optionItem = new OptionItem();
        optionItem.id = id;
        optionItem.iconId = iconId;
        optionItem.iconUrl = iconUrl;
        optionItem.title = title;
        optionItem.type = type;
        optionItem.bgColor = bgColor;
        optionItem.iconColor = iconColor;
        return optionItem;
    }

    /**
     * A row of the menu list. type is one of the four constants and also serves as the
     * RecyclerView view type. id is the action key for onClick: 0 or more for fixed rows, negative
     * for collection rows. Line and group rows reuse ids because they are never clicked.
     */
    public class OptionItem {
        static final int TYPE_GROUP = 0;
        static final int TYPE_ITEM = 1;
        static final int TYPE_BUTTON = 2;
        static final int TYPE_LINE = 3;
        long id;
        int iconId;
        String iconUrl;
        String title;
        int type;
        int bgColor;
        int iconColor;
    }

    /**
     * Holds one row's views and the OptionItem last bound to it. Text and image views are looked
     * up by id and may be missing in some layouts, which is why bindData checks them for null.
     */
    public class OptionItemViewHolder extends RecyclerView.ViewHolder {

        public TextView textView;
        public ImageView imageView;
        public OptionItem option;

        public OptionItemViewHolder(View view) {
            super(view);
            textView = (TextView) view.findViewById(R.id.text_view);
            imageView = (ImageView) view.findViewById(R.id.image_view);
            // The holder is stored as the view's tag so the shared MenuAdapter.onClick can get
            // back from the clicked view to the bound OptionItem.
            view.setTag(this);
        }

        /**
         * Applies the title, background and tint to every row type, then sets an icon and a click
         * listener only for item and button rows. Holders are created per view type, so a group or
         * line holder never picks up a listener from an earlier binding.
         */
        public void bindData(OptionItem optionItem) {
            option = optionItem;
            if (textView != null) {
                textView.setText(option.title);
                textView.setTextColor(mActivity.getResources().getColor(R.color.text_black));
            }
            itemView.setBackgroundColor(optionItem.bgColor);
            if (imageView != null && TextUtils.isEmpty(optionItem.iconUrl)) {
                imageView.setColorFilter(optionItem.iconColor);
            }
            if (optionItem.type == OptionItem.TYPE_GROUP || optionItem.type == OptionItem.TYPE_LINE) {
            } else if (optionItem.type == OptionItem.TYPE_ITEM) {
                if (optionItem.iconId > 0 && imageView != null) {
                    imageView.setImageResource(optionItem.iconId);
                }
                if (imageView != null && !TextUtils.isEmpty(optionItem.iconUrl)) {
                    // Remote icons are loaded through TransferMgr.signUrl and resized to 100x100.
                    // When the URL is empty the resource icon and colour filter above are used
                    // instead.
                    Picasso.with(mActivity).load(TransferMgr.signUrl(optionItem.iconUrl)).resize(100, 100).into(imageView);
                }
                // menuAdapter is assigned before setAdapter in onViewCreated, so it is set by the
                // time rows are bound and clicked.
                itemView.setOnClickListener(menuAdapter);
            } else {
                itemView.setOnClickListener(menuAdapter);
            }
        }
    }

    /**
     * Owns the final row list and serves as the single click listener for all clickable rows. All
     * row building happens in the constructor, so the list is fixed for this adapter. Any change
     * in configuration or log files shows only after a new adapter is built.
     */
    public class MenuAdapter extends RecyclerView.Adapter<OptionItemViewHolder> implements View.OnClickListener {

        List<OptionItem> items;

        /**
         * The order of rows is: the collections section (only if optionItems is non-empty), the
         * user id header, the fixed items and their line dividers, the settings group, conditional
         * storage and crash-log rows, the version header and the logout button last. Every
         * optional item is paired with its own divider, so leaving one out removes both together.
         */
        public MenuAdapter(List<OptionItem> optionItems) {
            User hostUser = UserProxy.getInstance().getHostUser();
            items = new ArrayList<>();
            if (optionItems != null && optionItems.size() > 0) {
                items.add(build(23, 0, null, null, OptionItem.TYPE_LINE, getResources().getColor(R.color.grey), getResources().getColor(R.color.text_black)));
                items.add(build(0, 0, null, getString(R.string.collections), OptionItem.TYPE_GROUP, getResources().getColor(R.color.grey), getResources().getColor(R.color.text_black)));
                items.addAll(optionItems);
            }
            // Only the label of the user id header changes with the configured app name; both
            // branches show ACCOUNT_ID.
            if ("trendscape".equals(AppConfiguration.get().APP)) {
                items.add(build(23, 0, null, null, OptionItem.TYPE_LINE, getResources().getColor(R.color.grey), getResources().getColor(R.color.text_black)));
                items.add(build(4, 0, null, getString(R.string.twichat_id) + ": " + AppConfiguration.get().ACCOUNT_ID, OptionItem.TYPE_GROUP, getResources().getColor(R.color.grey), getResources().getColor(R.color.text_content_black)));
            } else {
                items.add(build(23, 0, null, null, OptionItem.TYPE_LINE, getResources().getColor(R.color.grey), getResources().getColor(R.color.text_black)));
                items.add(build(4, 0, null, getString(R.string.userid) + ": " + AppConfiguration.get().ACCOUNT_ID, OptionItem.TYPE_GROUP, getResources().getColor(R.color.grey), getResources().getColor(R.color.text_content_black)));
            }
            items.add(build(23, 0, null, null, OptionItem.TYPE_LINE, getResources().getColor(R.color.grey), getResources().getColor(R.color.text_black)));
            items.add(build(5, R.mipmap.edit_persion_info, null, getString(R.string.change_userinfo), OptionItem.TYPE_ITEM, -1, getResources().getColor(R.color.text_black)));
            // Change password is offered only when FBID is a non-empty integer of at most 1. For
            // example, "0" or "1" shows the row, while "12345" or a non-numeric value hides it.
            // The isInteger check comes before parseInt so that parsing does not throw.
            if (!TextUtils.isEmpty(hostUser.FBID) && Util.isInteger(hostUser.FBID) && Integer.parseInt(hostUser.FBID) <= 1) {
                items.add(build(23, 0, null, null, OptionItem.TYPE_LINE, getResources().getColor(R.color.grey), getResources().getColor(R.color.text_black)));
                items.add(build(17, R.mipmap.changepassword, null, getString(R.string.change_password), OptionItem.TYPE_ITEM, -1, getResources().getColor(R.color.text_black)));
            }
            if (!TextUtils.isEmpty(AppConfiguration.get().chainDomain)) {
                items.add(build(23, 0, null, null, OptionItem.TYPE_LINE, getResources().getColor(R.color.grey), getResources().getColor(R.color.text_black)));
                items.add(build(21, R.mipmap.changepassword, null, getString(R.string.back_up_account), OptionItem.TYPE_ITEM, -1, getResources().getColor(R.color.text_black)));
            }
            items.add(build(23, 0, null, null, OptionItem.TYPE_LINE, getResources().getColor(R.color.grey), getResources().getColor(R.color.text_black)));
            items.add(build(15, R.mipmap.qrcode_person, null, getResources().getString(R.string.qr_code_for_app_downloads), OptionItem.TYPE_ITEM, -1, getResources().getColor(R.color.text_black)));
            if (!TextUtils.isEmpty(AppConfiguration.get().colorThemes)) {
                items.add(build(23, 0, null, null, OptionItem.TYPE_LINE, getResources().getColor(R.color.grey), getResources().getColor(R.color.text_black)));
                items.add(build(22, R.mipmap.edit_persion_info, null, getString(R.string.color_theme), OptionItem.TYPE_ITEM, -1, getResources().getColor(R.color.text_black)));
            }
            if (AppConfiguration.get().freeClaimId != null) {
                items.add(build(23, 0, null, null, OptionItem.TYPE_LINE, getResources().getColor(R.color.grey), getResources().getColor(R.color.text_black)));
                items.add(build(20, R.mipmap.changepassword, null, getString(R.string.import_account), OptionItem.TYPE_ITEM, -1, getResources().getColor(R.color.text_black)));
            }
            if (!TextUtils.isEmpty(AppConfiguration.get().stripePublishKey)) {
                items.add(build(23, 0, null, null, OptionItem.TYPE_LINE, getResources().getColor(R.color.grey), getResources().getColor(R.color.text_black)));
                items.add(build(19, R.mipmap.changepassword, null, getString(R.string.bind_stripe_account), OptionItem.TYPE_ITEM, -1, getResources().getColor(R.color.text_black)));
            }
            items.add(build(7, 0, null, getString(R.string.setting), OptionItem.TYPE_GROUP, getResources().getColor(R.color.grey), getResources().getColor(R.color.text_black)));
            items.add(build(8, R.mipmap.setting, null, getString(R.string.action_settings), OptionItem.TYPE_ITEM, -1, getResources().getColor(R.color.text_black)));
            items.add(build(23, 0, null, null, OptionItem.TYPE_LINE, getResources().getColor(R.color.grey), getResources().getColor(R.color.text_black)));
            items.add(build(18, R.mipmap.lock, null, getString(R.string.privacy), OptionItem.TYPE_ITEM, -1, getResources().getColor(R.color.text_black)));
            items.add(build(23, 0, null, null, OptionItem.TYPE_LINE, getResources().getColor(R.color.grey), getResources().getColor(R.color.text_black)));
            // The storage row and its divider are added only when no cybchainapiDomain is
            // configured.
            if (TextUtils.isEmpty(AppConfiguration.get().cybchainapiDomain)) {
                items.add(build(9, android.R.drawable.stat_notify_sdcard, null, getString(R.string.storage), OptionItem.TYPE_ITEM, -1, getResources().getColor(R.color.text_black)));
                items.add(build(23, 0, null, null, OptionItem.TYPE_LINE, getResources().getColor(R.color.grey), getResources().getColor(R.color.text_black)));
            }
            // The crash-log row appears only if today's log file exists and is not empty. onClick
            // rebuilds the same path when tapped.
            File dir = FileUtil.getDirectory("log");
            File logFile = new File(dir, DateUtil.getToday() + ".log");
            if (logFile.exists() && logFile.length() > 0) {
                items.add(build(12, R.mipmap.report, null, getString(R.string.report_crash_log), OptionItem.TYPE_ITEM, -1, getResources().getColor(R.color.text_black)));
                items.add(build(23, 0, null, null, OptionItem.TYPE_LINE, getResources().getColor(R.color.grey), getResources().getColor(R.color.text_black)));
            }

            // If the package lookup throws, the version header is left out and the stack trace is
            // printed; the list still ends with logout.
            PackageInfo packageInfo;
            try {
                packageInfo = getContext()
                        .getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                items.add(build(13, 0, null, getString(R.string.version) + ": " + packageInfo.versionName, OptionItem.TYPE_GROUP, getResources().getColor(R.color.grey), getResources().getColor(R.color.text_content_black)));
            } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
            }
            items.add(build(11, 0, null, getString(R.string.log_out), OptionItem.TYPE_BUTTON, -1, getResources().getColor(R.color.text_black)));
        }

        /**
         * The layout follows the view type. Button, and any type not matched below, falls back to
         * the button tile.
         */
        @Override
        public OptionItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            int layoutId = R.layout.menu_button_tile_view;
            if (viewType == OptionItem.TYPE_GROUP) {
                layoutId = R.layout.menu_group_tile_view;
            } else if (viewType == OptionItem.TYPE_ITEM) {
                layoutId = R.layout.menu_item_tile_view;
            } else if (viewType == OptionItem.TYPE_LINE) {
                layoutId = R.layout.menu_item_line_view;
            }

            LayoutInflater inflater = LayoutInflater.from(getContext());
            View view = inflater.inflate(layoutId, parent, false);

            return new OptionItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(OptionItemViewHolder holder, int position) {
            holder.bindData(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).type;
        }

        /**
         * Reads the holder from the view tag and branches on the row's id. Ids 0 and above run
         * fixed actions, and an id with no branch does nothing. Negative ids open the collection's
         * event timeline.
         */
        @Override
        public void onClick(View v) {

            final OptionItemViewHolder optionItemViewHolder = (OptionItemViewHolder) v.getTag();

            long id = optionItemViewHolder.option.id;
            if (id >= 0) {
                // Profile style 99 opens the business card editor for PROFILE_ID; any other style
                // opens container screen 5.
                if (id == 5) {
                    if (AppConfiguration.get().profileStyle == 99) {
                        EditBusinessCardActivity.goEdit(getContext(), AppConfiguration.get().PROFILE_ID);
                    } else {
                        ContainerActivity.go(getContext(), 5);
                    }
                } else if (id == 8) {
                    ContainerActivity.go(getContext(), 10);
                } else if (id == 9) {
                    // The storage size is computed while handling the click, before the dialog is
                    // shown. The dialog then offers three choices: the positive button deletes the
                    // file root directory, the negative button clears DaoCore's cache and NagDao's
                    // stored data, and the neutral button only closes.
                    long tick = System.currentTimeMillis();
                    long size = FileUtil.statisticStorageSize(FileUtil.getRoot());
                    String message = getResources().getString(R.string.used_storage, Util.getFileSize(size));

                    new AlertDialog.Builder(getContext(), R.style.GarmerenDialog).setTitle(R.string.storage).setMessage(message).setPositiveButton(R.string.release_cache, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            long tick = System.currentTimeMillis();
                            FileUtil.deleteDirectory(FileUtil.getRoot(), FileUtil.ROOT_DIR);
                            Toast.makeText(getContext(), R.string.done, Toast.LENGTH_SHORT).show();
                        }
                    }).setNegativeButton(R.string.release_data, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DaoCore.clearCache();
                            NagDao.clear(mActivity);
                            dialog.dismiss();
                            Toast.makeText(getContext(), R.string.done, Toast.LENGTH_SHORT).show();
                        }
                    }).setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                } else if (id == 10) {
                    LoginActivity.goActivity(mActivity, 1);
                    mActivity.finish();
                } else if (id == 11) {
                    // Logout first asks for confirmation. Confirming closes the region's
                    // websocket, then clears the push endpoint on the server if one is configured,
                    // and then logs out locally and finishes the activity.
                    new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setTitle(getResources().getString(R.string.logout)).setMessage(getResources().getString(R.string.logout_message)).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Regions 21 to 39 close the AliyunWebsocket; every other region
                            // closes the AwsWebsocket. A SdkException while closing is printed and
                            // logout goes on.
                            if (AppConfiguration.get().profileRegion > 20 && AppConfiguration.get().profileRegion < 40) {
                                AliyunWebsocket aliyunWebsocket = new AliyunWebsocket(mActivity);
                                try {
                                    aliyunWebsocket.closeWebSocket();
                                } catch (SdkException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                AwsWebsocket.newInstance(mActivity).close();
                            }

                            if (!TextUtils.isEmpty(AppConfiguration.get().endpoint) && !TextUtils.isEmpty(AppConfiguration.get().awstopic)) {
                                // Local logout waits until the "clear" request returns, and it
                                // runs whatever the callback result is. The push-account unbind
                                // below checks regions 21 to 40. Region 40 therefore closes the
                                // AWS socket above but still unbinds here.
                                EventProxy.getInstance().snsApi("clear", AppConfiguration.get().endpoint, null, new CommandCallback() {
                                    @Override
                                    public void callback() {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (AppConfiguration.get().profileRegion != 0 && AppConfiguration.get().profileRegion > 20 && AppConfiguration.get().profileRegion <= 40) {
                                                    PushServiceFactory.getCloudPushService().unbindAccount(new CommonCallback() {
                                                        @Override
                                                        public void onSuccess(String s) {

                                                        }

                                                        @Override
                                                        public void onFailed(String s, String s1) {

                                                        }
                                                    });
                                                }
                                                ActivityHelper.logoutLocal(mActivity);
                                                if (mActivity != null) {
                                                    mActivity.finish();
                                                }
                                            }
                                        });
                                    }
                                });
                            } else {
                                // Without an endpoint and topic there is nothing to clear
                                // remotely, so local logout and finish happen at once.
                                ActivityHelper.logoutLocal(mActivity);
                                mActivity.finish();
                            }
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                } else if (id == 12) {
                    // Uploads today's log file and then posts a chat message that links to it. The
                    // chat is sent only after a successful upload, using the download URL of the
                    // same key. If the file is missing, the method logs an error and returns
                    // without any message to the user.
                    final TransferMgr transferMgr = new TransferMgr(getContext());
                    File dir = FileUtil.getDirectory("log");
                    final File logFile = new File(dir, DateUtil.getToday() + ".log");
                    if (!logFile.exists()) {
                        CLog.e(TAG, "Log file is not exist");
                        return;
                    }
                    User host = UserProxy.getInstance().getHostUser();
                    // The storage key has the user's first name, last name and id in front of the
                    // log file name, so uploads from different users or days get separate keys.
                    final String key = "file/1037556/" + host.FirstName + "_" + host.LastName + "_" + host.ID + "_" + logFile.getName();
                    transferMgr.upload(key, logFile.getAbsolutePath(), new TransferUploadListener() {
                        @Override
                        public void onSuccess(Long jobId, String uploadKey, String url) {
                            String chatUrl = transferMgr.getDownloadUrl(key);
                            List<NameValue> values = NameValue.list();
                            values.add(new NameValue("title", logFile.getName()));
                            values.add(new NameValue("message", "I have a crash report."));
                            values.add(new NameValue("type", Integer.valueOf(4)));
                            values.add(new NameValue("subtype", Integer.valueOf(0)));
                            values.add(new NameValue("room", Integer.valueOf(128484)));
                            values.add(new NameValue("fileurl", chatUrl));
                            values.add(new NameValue("takentime", Long.valueOf(System.currentTimeMillis())));
                            ChatProxy.getInstance().chatApi(1037556L, null, values, new ChatCallback() {
                                @Override
                                public void callback(Chat chat, List<Comment> list) {
                                    if (ret == 1) {
                                        // The chat result decides only between a success snackbar
                                        // on the list and a log line; the upload is not retried.
                                        Snackbar.make(menuView, R.string.tip_send_success, Snackbar.LENGTH_SHORT).show();
                                    } else {
                                        CLog.i(TAG, "Submit crash log failed");
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure(Long jobId) {
                            // The upload failure callback posts its toast to the UI thread.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getContext(), R.string.tip_operation_failed, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                } else if (id == 15) {
                    // The launcher icon is encoded as PNG, which is lossless, so the quality value
                    // 100 has no effect. The bytes are passed with the configured download URL to
                    // container screen 3 as the picture for the app-download QR code.
                    Bitmap defalutBitmap = BitmapFactory.decodeResource(getResources(),
                            R.mipmap.ic_launcher);

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    defalutBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] bitmapByte = baos.toByteArray();
                    ContainerActivity.go(getContext(), 3,
                            getString(R.string.qr_code_for_app_downloads),
                            AppConfiguration.get().downloadUrl, bitmapByte);
                } else if (id == 16) {
                    final User host = UserProxy.getInstance().getHostUser();
                    FaceLoader.load(getContext(), AppConfiguration.get().ACCOUNT_ID, Util.getShortName(host.FirstName, host.LastName),
                            Util.getRandomColor(), Util.dip2px(getContext(), 50), new FaceLoader.FaceHandler() {
                                @Override
                                public void handleBitmap(Bitmap bitmap) {
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                                    byte[] data = baos.toByteArray();
                                    if (TextUtils.isEmpty(AppConfiguration.get().profileInviteContractId)) {
                                        ContainerActivity.go(getContext(), 3,
                                                host.getAccountName(),
                                                "caccount://" + AppConfiguration.get().ACCOUNT_ID, data);
                                    } else {
                                        ContainerActivity.go(getContext(), 43, host.FirstName,
                                                String.valueOf(AppConfiguration.get().ACCOUNT_ID), AppConfiguration.get().profileInviteContractId, data);
                                    }
                                }
                            });
                } else if (id == 17) {
                    ContainerActivity.go(getContext(), 7);
                } else if (id == 18) {
                    ContainerActivity.goUpdatePrivacy(getContext());
                } else if (id == 19) {
                    ContainerActivity.go(getContext(), 14);
                } else if (id == 20) {
                    ContainerActivity.goImportZodiac(getContext());
                } else if (id == 21) {
                    ContainerActivity.go(getContext(), 44);
                } else if (id == 22) {
                    ContainerActivity.go(getContext(), 59);
                }
            } else {
                // Collection entries carry the negated event id
                EventTimelineActivity.goActivity(getContext(), Math.abs(optionItemViewHolder.option.id), optionItemViewHolder.option.title);
            }
        }
    }
}
