/*
 * Shows a bot chat room's settings screen and sends each change to the chain as soon as the user
 * makes it. The screen covers the room's id, a member grid, its name, a location map, a recommend
 * flag and one button that subscribes, unsubscribes or deletes. newInstance stores the room
 * identifiers. onCreateView registers on the event bus and runs initView, initData and
 * initListener in that order. The ChainUtil callbacks then update the views. The viewer counts as
 * owner when hostId equals the current account id, and that test decides which items and actions
 * appear. Member additions arrive as MessageMemberEvent objects and are sent one id at a time.
 */
package com.garmeren.module.eos.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.PinMapActivity;
import com.garmeren.android.common.map.MapController;
import com.garmeren.android.common.map.MapEventCallback;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.common.map.MapProxy;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.Bot;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.MessageMemberEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.ThemeUtils;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.eos.adapter.GroupMembersListAdapter;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class EditBotRoomFragment extends Fragment {

    /**
     * Five-column grid of room members, filled by listAdapter from loadData results.
     */
    private RecyclerView listView;
    private View contentView;
    private FragmentActivity mActivity;
    private ImageView ivCopyId;
    private FontTextView tvGroupId;
    private RelativeLayout groupIdItem;
    private RelativeLayout editGroupNameItem;
    private RelativeLayout groupQrcodeItem;
    private RelativeLayout mapAddressView;

    private RelativeLayout botinfoItem;
    private RelativeLayout editBotHostManager;
    /**
     * One button with three roles. It deletes for the owner and unsubscribes for a follower, and
     * both of those go through removeBot. It subscribes for anyone else. Its selected flag records
     * the follower state and is what the click listener reads.
     */
    private Button delLeaveRoomItem;
    private RelativeLayout setMapItem;

    private GroupMembersListAdapter listAdapter;

    /**
     * Filled through newInstance and kept in the arguments, so these four are restored if the
     * system recreates the fragment; hostId.equals(...) needs hostId non-null.
     */
    private String roomName;
    private String hostId;
    private String onChain;
    private String botId;
    /**
     * Key string passed to every ChainUtil call here. It is empty until initData or an action
     * method loads it from PersistStorage, and it stays "" when nothing is stored under the
     * account's entry.
     */
    private String pvk;
    private Switch switchLocation;
    /**
     * Bot coordinates. A pair counts as a location only when both values are nonzero, so 0,0 means
     * "no location" both when reading the bot and after updateGroupLocation.
     */
    private Double mLat = 0d, mLng = 0d;
    /**
     * Replaced by a new controller on each setMap call. It stays null, and no map is shown, when
     * MapProxy returns none.
     */
    private MapController mMapController;
    private FrameLayout mapContainer;
    private View mapItem;

    /**
     * Kept from onCreateView because setMap runs later, from an async callback, and must hand this
     * bundle to the map view.
     */
    private Bundle savedInstanceState;

    /**
     * Shown only to the owner or to a follower, once the bot info callback in initData has run.
     */
    private RelativeLayout setRecommendItem;
    private Switch switchRecommend;

    /**
     * botName is stored under the key "roomName", which is the key onCreate reads back.
     */
    public static Fragment newInstance(String onChain, String botId, String botName, String hostId) {
        EditBotRoomFragment fragment = new EditBotRoomFragment();
        fragment.onChain = onChain;
        fragment.botId = botId;
        fragment.roomName = botName;
        fragment.hostId = hostId;
        Bundle args = new Bundle();
        args.putString("onChain", onChain);
        args.putString("botId", botId);
        args.putString("roomName", botName);
        args.putString("hostId", hostId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * onCreateView replaces this value with getActivity(), so both paths leave mActivity set
     * before any view code runs.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentActivity) {
            mActivity = (FragmentActivity) context;
        }
    }


    /**
     * Argument values overwrite whatever newInstance put in the fields. When there are no
     * arguments, the fields keep their current values, which are null for a fragment not built
     * through newInstance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            onChain = args.getString("onChain");
            botId = args.getString("botId");
            roomName = args.getString("roomName");
            hostId = args.getString("hostId");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Registration here is paired with unregister in onDestroy, so addStaff receives
     * MessageMemberEvent from the first view creation until destruction. setHasOptionsMenu is
     * required for onCreateOptionsMenu to add the done item.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored instead of used at once, because the map view is only built after the bot info
        // arrives.
        this.savedInstanceState = savedInstanceState;
        contentView = inflater.inflate(R.layout.fragment_edit_bot_chat_room, container, false);
        EventBus.getBus().register(this);
        mActivity = getActivity();
        this.setHasOptionsMenu(true);
        init();
        return contentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_action_done, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * Done only triggers back navigation. Nothing is saved here, because name, location, recommend
     * and membership changes were each sent when made.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            mActivity.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Order matters: initData and initListener both use views that initView looks up first.
     */
    private void init() {
        this.initView();
        this.initData();
        this.initListener();
    }

    private void initView() {
        this.listView = (RecyclerView) contentView.findViewById(R.id.list_view);
        this.groupIdItem = (RelativeLayout) contentView.findViewById(R.id.edit_bot_id_item);
        this.groupQrcodeItem = (RelativeLayout) contentView.findViewById(R.id.edit_bot_qrcode_item);
        this.tvGroupId = (FontTextView) contentView.findViewById(R.id.bot_id);
        this.ivCopyId = (ImageView) contentView.findViewById(R.id.iv_copy_id);
        this.editGroupNameItem = (RelativeLayout) contentView.findViewById(R.id.edit_group_name_item);

        this.botinfoItem = (RelativeLayout) contentView.findViewById(R.id.edit_bot_info_item);
        this.editBotHostManager = (RelativeLayout) contentView.findViewById(R.id.edit_bot_host_manager);
        this.switchLocation = (Switch) contentView.findViewById(R.id.switch_location);
        this.setMapItem = (RelativeLayout) contentView.findViewById(R.id.set_map_item);
        this.setRecommendItem = (RelativeLayout) contentView.findViewById(R.id.set_recommend_item);
        this.switchRecommend = (Switch) contentView.findViewById(R.id.switch_recommend);
        this.delLeaveRoomItem = (Button) contentView.findViewById(R.id.del_leave_room_item);
        // The button stays hidden until the bot info callback in initData has chosen its label and
        // colour.
        this.delLeaveRoomItem.setVisibility(View.GONE);

        this.mapContainer = (FrameLayout) contentView.findViewById(R.id.map_container);
        this.mapAddressView = (RelativeLayout) contentView.findViewById(R.id.map_address_view);
        this.mapItem = contentView.findViewById(R.id.map_item);
    }

    private void initData() {
        // Loads the key only once: storage named by md5 of "eos_keys_" plus the app id, entry
        // "_user_pvk" plus the account id, with "" as the default. The action methods below repeat
        // this check, so whichever runs first fills pvk.
        if (TextUtils.isEmpty(pvk)) {
            pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP))
                    .getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        }
        tvGroupId.setText(botId);
        listAdapter = new GroupMembersListAdapter(mActivity);
        listAdapter.setRoomInfo(onChain, botId, 3);
        listAdapter.setOnItemClickListener(new GroupMembersListAdapter.OnItemClickListener() {

            // Only the owner gets the remove/transfer menu on a member tap. For anyone else the
            // tap does nothing.
            @Override
            public void onItemDelect(Chat chat) {
                if (hostId.equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID))) {
                    doLongClick(chat);
                }
            }
        });
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 5);
        listView.setLayoutManager(gridLayoutManager);
        listView.setAdapter(listAdapter);
        // For the owner this shows map, info, host transfer and rename. For others it hides only
        // setMapItem, and the other three keep the visibility set by the layout.
        if (hostId.equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID))) {
            setMapItem.setVisibility(View.VISIBLE);
            botinfoItem.setVisibility(View.VISIBLE);
            editBotHostManager.setVisibility(View.VISIBLE);
            editGroupNameItem.setVisibility(View.VISIBLE);
        } else {
            setMapItem.setVisibility(View.GONE);
        }
        // loadData fills the member grid. The following getBotItemApi call reads the same bot
        // separately to set the button and map, and the two callbacks touch different views, so
        // their order does not matter.
        loadData();
        ChainUtil.getBotItemApi(AppConfiguration.get().profileBotId, AppConfiguration.get().chainDbDomain, String.valueOf(AppConfiguration.get().ACCOUNT_ID), botId, pvk, new ChainListCallback() {
            @Override
            public void callback(boolean success, List<Chat> data) {
                // On failure or an empty result nothing changes here: the button stays hidden and
                // the switch and map keep their initial state.
                if (success && data.size() > 0) {
                    Chat chat = data.get(0);
                    // The first Chat's Message holds the bot as JSON, parsed into a ResultBean for
                    // the followed flag.
                    Bot.ResultBean resultBean = new Gson().fromJson(chat.Message, Bot.ResultBean.class);
                    // Three outcomes. The owner gets a red Delete, unselected, with recommend
                    // shown. A follower gets a red Unsubscribe, selected, with recommend shown.
                    // Others get a barTint Subscribe, unselected, with recommend hidden.
                    if (hostId.equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID))) {
                        delLeaveRoomItem.setSelected(false);
                        delLeaveRoomItem.setText(mActivity.getString(R.string.delete));
                        setRecommendItem.setVisibility(View.VISIBLE);
                        delLeaveRoomItem.setBackgroundColor(mActivity.getResources().getColor(R.color.red));
                    } else {
                        if (resultBean.isFollowed()) {
                            delLeaveRoomItem.setSelected(true);
                            delLeaveRoomItem.setBackgroundColor(mActivity.getResources().getColor(R.color.red));
                            setRecommendItem.setVisibility(View.VISIBLE);
                            delLeaveRoomItem.setText(mActivity.getString(R.string.unsubscribe));
                        } else {
                            delLeaveRoomItem.setSelected(false);
                            setRecommendItem.setVisibility(View.GONE);
                            delLeaveRoomItem.setBackgroundColor(mActivity.getResources().getColor(R.color.barTint));
                            delLeaveRoomItem.setText(mActivity.getString(R.string.subscribe));
                        }
                    }
                    delLeaveRoomItem.setVisibility(View.VISIBLE);
                    // Both coordinates must be nonzero. For example, Lat 31.2 with Log 0 is
                    // treated as having no location, so the switch is unchecked and the map row
                    // hidden.
                    if (chat.Lat != 0d && chat.Log != 0d) {
                        mLat = chat.Lat;
                        mLng = chat.Log;
                        switchLocation.setChecked(true);
                        mapAddressView.setVisibility(View.VISIBLE);
                        setMap();
                    } else {
                        switchLocation.setChecked(false);
                        mapAddressView.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Builds a fresh map controller and adds its view to mapContainer. The marker is only set
     * inside onInitComplete, after the controller reports the map ready, using the mLat and mLng
     * current at that moment.
     */
    private void setMap() {
        mMapController = MapProxy.generateController(mActivity);
        if (mMapController != null) {
            mMapController.setMapEventCallback(new MapEventCallback() {
                @Override
                public void onLocationChanged(double lat, double lng, double alt, float radius) {

                }

                @Override
                public void callback(List<MapPoint> list) {

                }

                @Override
                public void callback(MapPoint point) {

                }

                @Override
                public void onLocationChanged(List<MapPoint> points) {

                }

                @Override
                public void onInitComplete() {
                    MapPoint mapPoint = getMapPoint();
                    mMapController.setPoint(mapPoint);
                }
            });
            // The map view receives the bundle saved in onCreateView and the theme's tab
            // foreground colour.
            mapContainer.addView(mMapController.getMapView(mActivity, savedInstanceState, ThemeUtils.getColortabForeValue(mapContainer.getContext()), false));
        }
    }

    /**
     * Wraps the current coordinates as a point with zero radius for the map marker.
     */
    private MapPoint getMapPoint() {
        MapPoint point = new MapPoint();
        point.lat = this.mLat;
        point.lng = this.mLng;
        point.radius = 0.0;
        return point;
    }

    /**
     * Offers option ids 1 (remove staff) and 2 (transfer owner). The ids are matched in
     * onOptionSelected, so they must stay in sync with the list entries.
     */
    private void doLongClick(final Chat chat) {
        List<NameValue> list = NameValue.list();
        list.add(new NameValue(mActivity.getString(R.string.remove_staff), 1));
        list.add(new NameValue(mActivity.getString(R.string.transfer_owner), 2));
        OptionListDialog.show(mActivity, list, new OptionListDialog.OnOptionActionListener() {
            @Override
            public void onOptionSelected(int optionId) {
                if (optionId == 1) {
                    // The owner cannot remove themselves. A member whose account id equals the
                    // current one gets a toast instead of a chain call.
                    if (chat.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
                        Toast.makeText(mActivity, mActivity.getString(R.string.tip_can_not_remove), Toast.LENGTH_SHORT).show();
                    } else {
                        goRemoveMember(chat);
                    }
                } else if (optionId == 2) {
                    goTransferMember(chat);
                }
            }
        });
    }


    /**
     * The progress dialog cannot be cancelled by the user and is closed only by the callback. On
     * success a ChatChangedEvent is posted on the bus and the hosting activity finishes. On
     * failure the screen stays with a toast.
     */
    private void goTransferMember(final Chat chat) {
        ProgressDialog progress = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.please_wait), false, false);
        if (TextUtils.isEmpty(pvk)) {
            pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP))
                    .getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        }
        ChainUtil.transferBotOwner(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID), String.valueOf(chat.getAccountId()), botId, pvk, new StateCallback() {
            @Override
            public void callback(boolean success) {
                progress.dismiss();
                if (success) {
                    Toast.makeText(mActivity, R.string.tip_success, Toast.LENGTH_SHORT).show();
                    EventBus.getBus().post(new ChatChangedEvent(2, new Chat()));
                    mActivity.finish();
                } else {
                    Toast.makeText(mActivity, R.string.tip_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Same flow as goTransferMember, but success reloads the member grid through loadData instead
     * of closing the screen.
     */
    private void goRemoveMember(final Chat chat) {
        ProgressDialog progress = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.please_wait), false, false);
        if (TextUtils.isEmpty(pvk)) {
            pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP))
                    .getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        }
        ChainUtil.removeBotStaff(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID), String.valueOf(chat.getAccountId()), botId, pvk, new StateCallback() {
            @Override
            public void callback(boolean success) {
                progress.dismiss();
                if (success) {
                    Toast.makeText(mActivity, R.string.remove_success, Toast.LENGTH_SHORT).show();
                    loadData();
                } else {
                    Toast.makeText(mActivity, R.string.tip_can_not_do_that, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Rebuilds the member grid from the bot's JSON. Each member becomes a bare Chat holding only
     * AccountID and ExtraInfo. On failure or an empty result an empty list is passed, which clears
     * the grid.
     */
    private void loadData() {
        ChainUtil.getBotItemApi(AppConfiguration.get().profileBotId, AppConfiguration.get().chainDbDomain, String.valueOf(AppConfiguration.get().ACCOUNT_ID), botId, pvk, new ChainListCallback() {
            @Override
            public void callback(boolean success, List<Chat> data) {
                List<Chat> chatList = new ArrayList<>();
                if (success && data.size() > 0) {
                    Chat chat = data.get(0);
                    Bot.ResultBean resultBean = new Gson().fromJson(chat.Message, Bot.ResultBean.class);
                    List<Bot.ResultBean.MembersBean> members = resultBean.getMembers();
                    for (Bot.ResultBean.MembersBean bean : members) {
                        Chat member = new Chat();
                        // Long.valueOf throws NumberFormatException if an account string is not a
                        // plain decimal number, which would abort the whole loop.
                        member.AccountID = Long.valueOf(bean.getAccount());
                        // Tags each member with the profile bot id in the form "#onChain=<id>",
                        // not with this room's onChain.
                        member.ExtraInfo = "#onChain=" + AppConfiguration.get().profileBotId;
                        chatList.add(member);
                    }
                }
                listAdapter.setData(chatList, false);
            }
        });
    }

    /**
     * Wires every clickable item. Owner-only items are gated by visibility in initData, and the
     * rename item also re-checks hostId on click.
     */
    private void initListener() {
        this.botinfoItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContainerActivity.goEditGroupInfo(mActivity, onChain, botId);
            }
        });

        this.editBotHostManager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContainerActivity.goBotTransfer(mActivity, onChain, botId);
            }
        });

        // Opens a custom rename dialog for the owner. OK validates and sends the new name with
        // editBotChatRoom. roomName is not updated on success.
        this.editGroupNameItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hostId.equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID))) {
                    final View textEntryView = LayoutInflater.from(mActivity).inflate(R.layout.create_group_dialog, null);
                    final EditText editGroupName = (EditText) textEntryView.findViewById(R.id.edt_group_name);
                    TextView tvTitle = (TextView) textEntryView.findViewById(R.id.tv_title);
                    tvTitle.setText(mActivity.getString(R.string.edit_bot_name));
                    editGroupName.setHint(mActivity.getString(R.string.edit_bot_name));
                    TextView tvOk = (TextView) textEntryView.findViewById(R.id.tv_ok);
                    TextView tvCancel = (TextView) textEntryView.findViewById(R.id.tv_cancel);
                    final AlertDialog.Builder ad1 = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog);
                    ad1.setView(textEntryView);
                    ad1.create();
                    final AlertDialog dialog = ad1.show();

                    tvOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An empty name keeps the dialog open and shows a toast. A non-empty
                            // one closes it before the chain call starts.
                            if (!TextUtils.isEmpty(editGroupName.getText())) {
                                dialog.dismiss();
                                final ProgressDialog progress = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.please_wait), false, false);
                                ChainUtil.editBotChatRoom(onChain, editGroupName.getText().toString(), String.valueOf(AppConfiguration.get().ACCOUNT_ID), botId, pvk, new IDCallback() {
                                    @Override
                                    public void callback(boolean success, String id, String transactionId) {
                                        // The progress dialog is checked before dismissing, since
                                        // the callback may arrive after it has already gone.
                                        if (progress != null && progress.isShowing()) {
                                            progress.dismiss();
                                        }
                                        if (success) {
                                            Toast.makeText(mActivity, R.string.tip_change_success, Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(mActivity, R.string.error, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            } else {
                                Toast.makeText(mActivity, R.string.tip_set_group_name, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    tvCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }
            }
        });

        // Copies the bot id shown in tvGroupId. Does nothing when botId is empty.
        this.ivCopyId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(botId)) {
                    ClipboardManager cm = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setText(botId);
                    Toast.makeText(mActivity, R.string.tip_copy_success, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The switch state picks the action. When checked, confirming zeroes mLat and mLng and
        // sends that, which updateGroupLocation treats as clearing. When unchecked, confirming
        // opens the pin-map screen, whose result returns through onActivityResult.
        this.setMapItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (switchLocation.isChecked()) {
                    AlertDialog dialog = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                            .setTitle(R.string.tips)
                            .setMessage(mActivity.getString(R.string.tip_location_off))
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mLat = mLng = 0d;
                                    updateGroupLocation();
                                    dialog.dismiss();
                                }
                            }).create();
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                } else {
                    AlertDialog dialog = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                            .setTitle(R.string.tips)
                            .setMessage(mActivity.getString(R.string.tip_location_on))
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PinMapActivity.pinMap(mActivity);
                                    dialog.dismiss();
                                }
                            }).create();
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                }
            }
        });

        // Sends the new recommend state on each toggle. Nothing here calls setChecked on this
        // switch, so only user taps reach the chain. The empty callback leaves the switch as the
        // user set it.
        this.switchRecommend.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ChainUtil.updatebotRoomRecommend(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID), botId, b, pvk, new IDCallback() {
                    @Override
                    public void callback(boolean success, String id, String transactionId) {

                    }
                });
            }
        });

        // Owner or selected follower gets a confirmation, whose text is logout for the owner and
        // unfollow for a follower, and then removeBot. An unselected viewer subscribes directly
        // without confirmation.
        this.delLeaveRoomItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hostId.equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID)) || delLeaveRoomItem.isSelected()) {
                    String message = hostId.equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID)) ? mActivity.getString(R.string.tip_log_out) : mActivity.getString(R.string.tip_unfollow);
                    AlertDialog dialog = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                            .setTitle(R.string.tips)
                            .setMessage(message)
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    removeBot();
                                }
                            })
                            .create();
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                } else {
                    addZoneSubscribe();
                }
            }
        });

        // Opens the QR screen only when both botId and the activity are available.
        this.groupQrcodeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(botId) && mActivity != null) {
                    ContainerActivity.goBotQrCode(mActivity, botId, onChain);
                }
            }
        });

        // Offers to open the location in an external map app as a geo URI. For example, mLat 31.2
        // and mLng 121.5 give "geo:31.2,121.5". With no app to handle it,
        // ActivityNotFoundException is caught and a toast is shown.
        this.mapItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog dialog = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setTitle(R.string.tips)
                        .setMessage(R.string.map_app)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Uri uri = Uri.parse("geo:" + String.valueOf(mLat) + "," + String.valueOf(mLng));
                                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                try {
                                    mActivity.startActivity(it);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(mActivity, "对不起，该手机暂未安装第三方地图应用.", Toast.LENGTH_SHORT).show();
                                }
                                dialog.dismiss();
                            }
                        }).create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        });
    }

    /**
     * Only RESULT_OK with request code 4 is handled. Missing extras default to 0, and
     * updateGroupLocation then treats the result as clearing the location.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // result of the pin map screen
            if (requestCode == 4) {
                mLat = data.getDoubleExtra("lat", 0);
                mLng = data.getDoubleExtra("lng", 0);
                updateGroupLocation();
            }
        }
    }

    /**
     * Sends the current mLat and mLng. On success a nonzero pair builds the map, shows the row and
     * checks the switch, while a zero in either value hides the row and unchecks it. On failure
     * the UI is left as it was.
     */
    private void updateGroupLocation() {
        ChainUtil.changeBotLocationInfo(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID), mLat, mLng, botId, pvk, new IDCallback() {
            @Override
            public void callback(boolean success, String id, String transactionId) {
                if (success) {
                    if (mLat != 0 && mLng != 0) {
                        setMap();
                        mapAddressView.setVisibility(View.VISIBLE);
                        switchLocation.setChecked(true);
                    } else {
                        mapAddressView.setVisibility(View.GONE);
                        switchLocation.setChecked(false);
                    }
                }
            }
        });
    }

    /**
     * Joins the bot using the profile bot id when one is configured, otherwise this room's
     * onChain. The callback sets the button to match the outcome: selected and red Unsubscribe on
     * success, unselected barTint Subscribe on failure.
     */
    private void addZoneSubscribe() {
        ProgressDialog progress = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.please_wait), false, false);
        if (TextUtils.isEmpty(pvk)) {
            pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP))
                    .getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        }
        ChainUtil.BotJoinApi(TextUtils.isEmpty(AppConfiguration.get().profileBotId) ? onChain : AppConfiguration.get().profileBotId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), botId, pvk, new StateCallback() {
            @Override
            public void callback(boolean success) {
                progress.dismiss();
                if (success) {
                    delLeaveRoomItem.setText(mActivity.getString(R.string.unsubscribe));
                    delLeaveRoomItem.setBackgroundColor(mActivity.getResources().getColor(R.color.red));
                    delLeaveRoomItem.setSelected(true);
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                } else {
                    delLeaveRoomItem.setText(mActivity.getString(R.string.subscribe));
                    delLeaveRoomItem.setBackgroundColor(mActivity.getResources().getColor(R.color.barTint));
                    delLeaveRoomItem.setSelected(false);
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The same leave call serves both the owner's delete and a follower's unfollow. On success it
     * removes the push topics, posts a ChatChangedEvent and closes the activity. On failure the
     * screen stays.
     */
    private void removeBot() {
        final ProgressDialog progress = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.please_wait), false, false);
        ChainUtil.leaveBotChatRoom(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID), botId, pvk, new StateCallback() {
            @Override
            public void callback(boolean success) {
                progress.dismiss();
                if (success) {
                    removeTopic(String.valueOf(AppConfiguration.get().ACCOUNT_ID));
                    Toast.makeText(mActivity, R.string.tip_success, Toast.LENGTH_SHORT).show();
                    EventBus.getBus().post(new ChatChangedEvent(2, new Chat()));
                    mActivity.finish();
                } else {
                    Toast.makeText(mActivity, R.string.error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /**
     * Runs on the bus thread Otto delivers on, for every MessageMemberEvent while registered. Does
     * nothing unless onChain, botId and the event's ids are all non-empty.
     */
    @Subscribe
    public void addStaff(MessageMemberEvent event) {
        if (!TextUtils.isEmpty(onChain) && !TextUtils.isEmpty(botId) && !TextUtils.isEmpty(event.ids)) {
            // "12,34" gives addBotStaff("12") and addBotStaff("34"). String.split drops trailing
            // empty strings, so "12," adds only "12". A leading or doubled comma, as in ",12",
            // still passes an empty id.
            if (event.ids.contains(",")) {
                String[] memberArray = event.ids.split(",");
                for (String id : memberArray) {
                    addBotStaff(id);
                }
            } else {
                addBotStaff(event.ids);
            }
        }
    }

    /**
     * Each id gets its own chain call without a progress dialog. Every success triggers a separate
     * loadData, and failures are silent.
     */
    private void addBotStaff(String memberId) {
        if (TextUtils.isEmpty(pvk)) {
            pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP))
                    .getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        }
        ChainUtil.addBotStaff(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID), memberId, botId, pvk, new StateCallback() {
            @Override
            public void callback(boolean success) {
                if (success) {
                    loadData();
                }
            }
        });
    }

    /**
     * Unsubscribes uid from this room's two push topics. For example, botId b1 gives
     * "group-b1,voip-b1". The callback only defers to its superclass.
     */
    private void removeTopic(String uid) {
        String topics = "group-" + botId + ",voip-" + botId;
        EventProxy.getInstance().snsApi("remove", uid, topics, new CommandCallback() {
            @Override
            public void callback() {
                super.callback();
            }
        });
    }


    /**
     * Pairs with the register call in onCreateView, so events stop reaching this fragment once it
     * is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
    }
}
