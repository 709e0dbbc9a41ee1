/*
 * Form for entering an app entry: name, description, iOS, Android and web paths, a category chosen
 * from a spinner, a map location, and logo and cover images. onCreateView binds the views and
 * starts a chain of server requests that fills the category spinner. When the arguments carry flag
 * 1, it also fills the form from a stored ChatMessage or Item. Picked photos and map coordinates
 * come back through onActivityResult. The done action posts all values as an AppEvent on the event
 * bus rather than saving them here.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.activities.PinMapActivity;
import com.garmeren.android.events.AppEvent;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.ChatMessage;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Item;
import com.garmeren.android.utils.Util;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChatAppsItemFragment extends BaseItemFragment {
    private EditText appName;
    private EditText appInfo;
    private EditText iosPath;
    private EditText androidPath;
    private EditText webPath;
    /**
     * Coordinates start at 0.0, and onResume treats a pair containing a zero as not yet chosen.
     */
    private Double mLat = 0.0d;
    private Double mLng = 0.0d;

    private TextView addressContent;
    private Long categoryId;
    private ImageView appLogo;
    private ImageView appCover;
    /**
     * Holds the logo path and then the cover path, at most two entries, and is rebuilt on each
     * photo pick.
     */
    private List<String> imagePath = new ArrayList<>();
    private String mPath;
    private String logoPath;
    private String coverPath;
    private ImageView currentImage;
    /**
     * Spinner position of the chosen category; it is sent as the type in AppEvent and is read back
     * from chat.SubType.
     */
    private int type;
    /**
     * Request code for the map picker; onActivityResult matches the same value.
     */
    private static int REQUEST_CODE = 10086;
    private View logoLayout, coverLayout, locationLayout;
    private Spinner spinner;
    private ArrayAdapter spinnerAdapter;
    private String[] strSpinner = null;
    /**
     * The event named APPS that initSpinner finds; its kMenu value supplies categoryId.
     */
    private Event appsEvent;
    private int flag1 = 0;// set to 1 once an existing item has been loaded
    /**
     * mData, data and eventId are appended in the same loop in initSpinner, so matching positions
     * refer to the same event.
     */
    private List<Entry> mData = new ArrayList<>();
    private List<String> data = new ArrayList<>();
    private List<Long> eventId = new ArrayList<>();
    /**
     * chatMessage and chat are set only when an existing item is loaded; for a new entry chat
     * stays null and AppEvent receives null.
     */
    private ChatMessage chatMessage;
    private Chat chat;
    private Item item;
    private String pageUrl;
    /**
     * A value of 1 means the arguments name an existing item to edit.
     */
    private int flag;
    private Long itemId;

    public ChatAppsItemFragment() {
    }

    public static Fragment newInstance() {
        return new ChatAppsItemFragment();
    }

    /**
     * The arguments carry the mode flag and the item id; only flag 1 makes onCreateView load the
     * item.
     */
    public static Fragment newInstance(Long id, int i) {
        ChatAppsItemFragment chatAppsItemFragment = new ChatAppsItemFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("flag", i);
        bundle.putLong("itemId", id);
        chatAppsItemFragment.setArguments(bundle);
        return chatAppsItemFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_apps_item, container, false);
        setHasOptionsMenu(true);
        // initView must run before initData, because initData writes into the views and the
        // spinner that initView binds.
        initView(view);
        Bundle bundle = getArguments();
        if (bundle != null) {
            flag = bundle.getInt("flag", 0);
            if (flag == 1) {
                // The default of 1 applies only when the key is missing; newInstance(Long, int)
                // always stores it.
                itemId = bundle.getLong("itemId", 1);
                initData(itemId);
            }
        }
        initListener();
        return view;
    }

    private void initListener() {
        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // currentImage records which slot the next picked photo belongs to;
                // onActivityResult compares it with appLogo to choose between the logo and the
                // cover.
                currentImage = appLogo;
                PickPhotoActivity.pickPhoto(mActivity, 1);
            }
        });

        coverLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentImage = appCover;
                PickPhotoActivity.pickPhoto(mActivity, 1);
            }
        });
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the position is stored; it indexes data, the list of category names.
                type = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        locationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PinMapActivity.pinMap(mActivity, REQUEST_CODE);
            }
        });
    }

    private void initData(Long itemId) {
        // Looks for a chat message with this id first, then falls back to an Item row with the
        // same id and type 2. Both store the chat as JSON in their content.
        chatMessage = (ChatMessage) new Select().from(ChatMessage.class).where("id=?", itemId).executeSingle();
        if (chatMessage != null) {
            chat = new Gson().fromJson(chatMessage.content, Chat.class);
        } else {
            item = (Item) new Select().from(Item.class).where("id=? and type=?", itemId, 2).executeSingle();
            chat = new Gson().fromJson(item.content, Chat.class);
        }
        imagePath.clear();
        appName.setText(chat.getTitle());
        type = chat.SubType;
        // This selection can run before initSpinner has filled the adapter, which is why
        // initSpinner selects chat.SubType again once the entries arrive.
        spinner.setSelection(type);
        mLat = chat.getLat();
        mLng = chat.getLng();
        addressContent.setText("Lat:" + mLat + "Lng:" + mLng);
        appInfo.setText(chat.Message);
        iosPath.setText(chat.getExtraInfo("iOSPath"));
        androidPath.setText(chat.getExtraInfo("AndroidPath"));
        webPath.setText(chat.getExtraInfo("WebPath"));
        // The boolean argument tells the comment request whether the chat's account is the
        // signed-in account, compared by int value.
        CommentProxy.getInstance().getList(chat.getFollowingId(), chat.getId(), 6, null, chat.AccountID.intValue() == AppConfiguration.get().ACCOUNT_ID.intValue(), null, null, new CommentListCallback() {
            @Override
            public void callback(List<Comment> comments) {
                // Only the first comment's PageUrl is kept, and only when it is non-empty.
                if (comments.size() > 0 && comments.get(0).PageUrl != null && comments.get(0).PageUrl.length() > 0) {
                    pageUrl = comments.get(0).PageUrl;
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }
        });
        flag1 = 1;
    }


    private void initView(View view) {
        imagePath.clear();
        appName = (EditText) view.findViewById(R.id.name_et);
        appInfo = (EditText) view.findViewById(R.id.info_et);
        iosPath = (EditText) view.findViewById(R.id.ios_et);
        androidPath = (EditText) view.findViewById(R.id.android_et);
        webPath = (EditText) view.findViewById(R.id.web_et);
        appLogo = (ImageView) view.findViewById(R.id.logo_image);
        appCover = (ImageView) view.findViewById(R.id.cover_image);
        addressContent = (TextView) view.findViewById(R.id.addressContent);
        logoLayout = view.findViewById(R.id.logo_layout);
        coverLayout = view.findViewById(R.id.cover_layout);
        locationLayout = view.findViewById(R.id.location_layout);
        spinner = (Spinner) view.findViewById(R.id.type_spinner);
        // The adapter is bound to the data list itself, so names appended later appear after
        // notifyDataSetChanged.
        spinnerAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, data);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);
        initSpinner();
    }

    private void initSpinner() {
        // Runs four chained requests. The home event gives a jMenu id. That event's iCMD gives a
        // command path. The command's events give the APPS event and its kMenu category. The
        // command on that category gives the spinner entries.
        EventProxy.getInstance().getEvent(AppConfiguration.get().homeId, new EventCallback() {
            @Override
            public void callback(Event entry) {
                final String jMenu = entry.getTransferInfo("jMenu");
                // Without a jMenu value the chain stops and the spinner stays empty.
                if (TextUtils.isEmpty(jMenu)) {
                    return;
                }
                EventProxy.getInstance().getEvent(Long.parseLong(jMenu), new EventCallback() {
                    @Override
                    public void callback(Event entry) {
                        String iCMD = entry.getTransferInfo("iCMD");
                        // A colon is used as the command path when iCMD is missing or empty.
                        String path = ":";
                        if (iCMD != null && iCMD.length() != 0) {
                            path = iCMD;
                        }

                        EventProxy.getInstance().command(Long.parseLong(jMenu), path, null, null, new CommandCallback() {
                            @Override
                            public void callback() {
                                // When several events are named APPS, the last one wins, because
                                // each match overwrites appsEvent.
                                for (int i = 0; i < events.size(); i++) {
                                    if ("APPS".equals(events.get(i).DeviceName)) {
                                        appsEvent = events.get(i);
                                    }
                                }
                                String kMenu = appsEvent.getTransferInfo("kMenu");
                                // categoryId is updated only when kMenu parses as a long.
                                if (kMenu != null && Util.isLong(kMenu)) {
                                    categoryId = Long.parseLong(kMenu);
                                }
                                EventProxy.getInstance().command(categoryId, ":", null, null, true, new CommandCallback() {
                                    @Override
                                    public void callback() {
                                        // The adapter and spinner must be changed on the UI
                                        // thread, so the list update is posted there, and only
                                        // when an activity is set.
                                        if (mActivity != null) {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (mData != null)
                                                        mData.clear();
                                                    List<Event> list = events;
                                                    for (int i = 0; i < list.size(); i++) {
                                                        // Only events whose post-photo flag is 0 become
                                                        // categories; their names go into data and their
                                                        // following ids into eventId at the same positions.
                                                        if (list.get(i).getPostPhotoFlag() == 0) {
                                                            mData.add(list.get(i));
                                                            data.add(list.get(i).DeviceName);
                                                            eventId.add(list.get(i).getFollowingId());
                                                        }
                                                    }
                                                    spinnerAdapter.notifyDataSetChanged();
                                                    // Re-applies the loaded item's category now that
                                                    // entries exist, and skips it when SubType is past
                                                    // the end, for example SubType 5 with 3 entries.
                                                    if (chat != null && chat.SubType < data.size()) {
                                                        spinner.setSelection(chat.SubType);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_done, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every text field must be non-blank, and both images must be chosen: imagePath reaches
        // two entries only when logoPath and coverPath are both set. The item id is not checked,
        // so this validation runs for any selected menu item.
        if (!TextUtils.isEmpty(appName.getText().toString().trim())
                && !TextUtils.isEmpty(addressContent.getText().toString().trim())
                && !TextUtils.isEmpty(appInfo.getText().toString().trim())
                && !TextUtils.isEmpty(iosPath.getText().toString().trim())
                && !TextUtils.isEmpty(androidPath.getText().toString().trim())
                && !TextUtils.isEmpty(webPath.getText().toString().trim())
                &&imagePath.size()>1) {
            // flag1 and chat let the receiver tell a new entry (0 and null) from an edited one (1
            // and the loaded chat); data and eventId let it map type back to a category id.
            EventBus.getBus().post(new AppEvent(imagePath, appName.getText().toString().trim(), type, appInfo.getText().toString().trim(), iosPath.getText().toString().trim(), androidPath.getText().toString().trim(), webPath.getText().toString().trim(), mLat, mLng, flag1, chat, data, eventId));
        } else {
            Toast.makeText(getContext(), this.getResources().getString(R.string.app_add_info_info), Toast.LENGTH_LONG).show();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2) {
                String[] photos = data.getStringArrayExtra("photos");
                // Each slot keeps only its latest pick; imagePath holds logo then cover.
                if (photos.length > 0) {
                    mPath = photos[0];
                    if (currentImage == appLogo) {
                        logoPath = mPath;
                    } else {
                        coverPath = mPath;
                    }
                    // Rebuilding from both slots keeps the order logo first; for example, picking
                    // logo, cover, then logo again leaves the new logo path followed by the cover
                    // path.
                    imagePath.clear();
                    if (logoPath != null) imagePath.add(logoPath);
                    if (coverPath != null) imagePath.add(coverPath);
                    Picasso.with(getContext()).load(new File(mPath)).into(currentImage);
                }
            } else if (requestCode == REQUEST_CODE) {
                // The map picker returns lat and lng as Double extras, which are shown in the same
                // format that initData uses.
                Bundle bundle = data.getExtras();
                mLat = (Double) bundle.get("lat");
                mLng = (Double) bundle.get("lng");
                addressContent.setText("Lat:" + mLat + "Lng:" + mLng);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-shows the coordinates only when both are non-zero, so a point with a latitude of
        // exactly 0 is not redisplayed here.
        if (mLng != 0.0d && mLat != 0.0d) {
            addressContent.setText("Lat:" + mLat + "Lng:" + mLng);
        }
    }
}
