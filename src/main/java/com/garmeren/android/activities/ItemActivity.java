/*
 * Shows a swipeable pager of chat and event entries and runs the actions a user can take on the
 * visible one. onCreate reads the intent extras and takes one of two routes: it fetches a channel
 * first (loadChannel, whose callback then calls loadItems), or it calls loadItems directly.
 * loadItems rebuilds entries from the local database or from temporary records and hands them to
 * ItemPagerAdapter on the UI thread. Menus, dialogs, bus subscribers and onActivityResult all find
 * the current entry through the adapter's entrys list and mViewPager's current index. mChannel and
 * canDiagnose are filled by asynchronous callbacks and decide which options appear.
 */
package com.garmeren.android.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.FinishPagerEvent;
import com.garmeren.android.events.ToDeleteChatItemEvent;
import com.garmeren.android.events.ToFavChatItemEvent;
import com.garmeren.android.events.ToLikeChatItemEvent;
import com.garmeren.android.fragments.APPItemFragment;
import com.garmeren.android.fragments.BaseItemFragment;
import com.garmeren.android.fragments.ChatItemFragment;
import com.garmeren.android.fragments.MatchItemFragment;
import com.garmeren.android.fragments.MonsterDetailFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.ChatMessage;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Item;
import com.garmeren.android.model.Like;
import com.garmeren.android.model.Temp;
import com.garmeren.android.model.User;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Apps;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemBarTintManager;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.FontEditText;
import com.garmeren.module.forum.ForumItemFragment;
import com.garmeren.module.job.JobItemFragment;
import com.garmeren.module.market.MarketPlaceItemFragment;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ItemActivity extends DefaultActivity {
    /**
     * Assigned in onCreate and set back to null in onDestroy.
     */
    public static ItemActivity instance;
    private static final String TAG = "ItemActivity";
    /**
     * Serves as both the pager's adapter and its page-change listener (see onCreate). It owns the
     * list of entries that every "current item" lookup in this class indexes with
     * mViewPager.getCurrentItem().
     */
    private ItemPagerAdapter pagerAdapter;
    private ViewPager mViewPager;
    /**
     * Filled only by loadChannel when the intent carries "channelId". Otherwise it stays null,
     * which hides every channel-dependent option in showOptionDialog and leaves fragments without
     * a root channel.
     */
    private Event mChannel;
    private ActionBar actionBar;
    private AlertDialog dialog;
    /**
     * Set to true on the UI thread only when loadDiagnoseGroup's membership check reports ret 1.
     * It then adds the diagnose option (number 1) to the options dialog.
     */
    private boolean canDiagnose = false;
    /**
     * Read from the "linkChatId" extra, with 0 as the default. Under the "poollive" configuration
     * a non-zero value makes both delete paths remove this id instead of the shown chat and then
     * close the activity.
     */
    private Long linkChatId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item);
        // Kept in a field because the adapter's getItem hides the action bar for some entry kinds.
        actionBar = getSupportActionBar();

        instance = this;

        // Enables status bar tinting; the adapter can later hide the status bar entirely for one
        // entry kind.
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);

        Intent intent = getIntent();
        if (intent != null) {
            // getLongExtra returns 0 when the extra is absent, so the "!= 0" checks in the delete
            // paths treat a missing link as no link.
            linkChatId = intent.getLongExtra("linkChatId", 0);
        }

        // The adapter must be installed before any load finishes, because loadItems only appends
        // to its list and calls notifyDataSetChanged on the UI thread.
        pagerAdapter = new ItemPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(pagerAdapter);
        // Registering the adapter as the listener lets onPageSelected refresh the action bar title
        // on each swipe.
        mViewPager.addOnPageChangeListener(pagerAdapter);

        // Runs independently of item loading; its result arrives later through a callback.
        loadDiagnoseGroup();

        // With a channel id, items load only after the channel arrives, so mChannel is already set
        // when getItem builds fragments and passes it to setRootChannel. If the channel request
        // fails or returns null, loadItems is never called and the pager stays empty.
        if (getIntent().hasExtra("channelId")) {
            loadChannel(getIntent().getLongExtra("channelId", 0));
        } else {
            loadItems(getIntent().getLongExtra("initId", 0), getIntent().getLongArrayExtra("itemIds"), getIntent().getIntArrayExtra("itemTypes"));
        }
        // Bus delivery to the @Subscribe methods below starts here, after loading has been
        // started, and lasts until onDestroy.
        EventBus.getBus().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy so no bus event reaches the activity while it is
        // being torn down.
        EventBus.getBus().unregister(this);
        super.onDestroy();
        this.instance = null;
    }

    /**
     * Type 1 means the chat was removed. Its page is dropped by id, the activity finishes when no
     * page is left, and otherwise the title is refreshed from the entry now under the current
     * index. Type 0 pushes the changed chat into the fragment at the current index. Example: with
     * three pages and the middle one deleted, getCount becomes 2 and the title comes from
     * whichever entry now sits at the current index.
     */
    @Subscribe public void whenChatChanged(ChatChangedEvent event) {
        if (event.type == 1) {
            pagerAdapter.delete(event.chat);
            if (pagerAdapter.getCount() == 0) {
                finish();
            } else {
                setActionBarTitle(formatString(pagerAdapter.entrys.get(mViewPager.getCurrentItem()).getTitle()));
            }
        } else if (event.type == 0) {
            pagerAdapter.getFragment(mViewPager.getCurrentItem()).setData(event.chat);
        }
    }

    /**
     * Deletes on the server through EventProxy.deleteItem with the fixed type argument 6. When
     * linkChatId is non-zero under "poollive", the linked id is deleted and the activity simply
     * closes. Otherwise, once the callback fires, the local copy is removed and a type-1
     * ChatChangedEvent is posted. whenChatChanged handles that event by dropping the page.
     */
    @Subscribe
    public void toDeleteChatItem(final ToDeleteChatItemEvent event){
        if ("poollive".equals(AppConfiguration.get().APP) && linkChatId != 0) {
            EventProxy.getInstance().deleteItem(linkChatId, 6,
                    new BaseCallback() {
                        @Override
                        public void callback() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                        }
                    });
        } else {
            EventProxy.getInstance().deleteItem(event.chat.ID, 6,
                    new BaseCallback() {
                        @Override
                        public void callback() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Local removal and the event post run on the UI thread
                                    // because whenChatChanged touches the adapter and the pager.
                                    ChatProxy.getInstance().removeLocalChat(event.chat.ID);
                                    EventBus.getBus().post(new ChatChangedEvent(1, event.chat));
                                }
                            });

                        }
                    });
        }
    }

    /**
     * Copies the chat's fields into request parameters and creates a new chat under the fixed
     * target id 138529 via chatApi. The source chat's id goes in as "referenceid".
     */
    @Subscribe
    public void toFavChatItem(final ToFavChatItemEvent event){
        Chat chat = event.chat;

        List<NameValue> params = NameValue.list();
        params.add(new NameValue("address", chat.Address));
        params.add(new NameValue("points", chat.Points));
        params.add(new NameValue("radius", chat.Radius));
        params.add(new NameValue("audiourl", chat.AudioUrl));
        params.add(new NameValue("fileurl", chat.FileUrl));
        // geocode joins latitude, longitude and radius with commas; for example, Lat 1.5, Log 2.5
        // and Radius 100 give "1.5,2.5,100".
        params.add(new NameValue("geocode", chat.Lat + "," + chat.Log + "," + chat.Radius));
        params.add(new NameValue("message", chat.Message));
        params.add(new NameValue("pageurl", chat.PageUrl));
        params.add(new NameValue("photoid", chat.PhotoID));
        params.add(new NameValue("referenceid", chat.ID));
        params.add(new NameValue("subtype", chat.SubType));
        params.add(new NameValue("title", chat.Title));
        params.add(new NameValue("extrainfo", chat.ExtraInfo));
        // The request type is 11, except for source chats of type 14, which keep 14.
        int type = 11;
        if (chat.Type == 14) {
            type = 14;
        }
        params.add(new NameValue("type", type));
        ChatProxy.getInstance().chatApi(138529L, null, params, new ChatCallback() {
            @Override
            public void callback(Chat target) {
                // The fav id is cached locally only after the server call succeeds.
                if (ret != 1) {
                    return;
                }
                CacheMap.saveFavItemId(ItemActivity.this, event.chat.ID);
                runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        // The Snackbar is attached to the window's decor view and shown through
                        // runOnUiThread.
                        Snackbar.make(getWindow().getDecorView(), R.string.tip_operation_success, Snackbar.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Subscribe
    public void finishPager(FinishPagerEvent event) {
        // Closes the activity whenever a FinishPagerEvent is posted on the bus.
        finish();
    }

    @Subscribe
    public void toLikeChatItem(ToLikeChatItemEvent event){
        // Only a like (liked true) is forwarded, and only to the fragment for the current page. An
        // unlike event, or a page without a tracked fragment, does nothing.
        BaseItemFragment fragment = pagerAdapter.getFragment(mViewPager.getCurrentItem());
        if(fragment != null && event.liked){
            fragment.likeItem();
        }
    }

    /**
     * Acts only on RESULT_OK. Codes 5 to 8 are the request codes passed to the event and room
     * pickers in the forward menu (option 7 of showOptionDialog); each reads the picked ids from
     * the "ids" extra. Code 49 treats the current chat as gone. Any other code is handed to the
     * current fragment.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            Entry hostItem = pagerAdapter.entrys.get(mViewPager.getCurrentItem());
            if (requestCode == 5) {
                long[] eventIds = data.getLongArrayExtra("ids");
                // Channel forwarding, channel top and room top use only the first picked id, so
                // the picker result must hold at least one id.
                long channelId = eventIds[0];
                forward2Channel(channelId, hostItem);
            } else if (requestCode == 6) {
                long[] eventIds = data.getLongArrayExtra("ids");
                long channelId = eventIds[0];
                top2Channel(channelId , hostItem);
            } else if (requestCode == 7){
                long[] likeIds = data.getLongArrayExtra("ids");
                // Room forwarding uses every picked id, with one request chain per id.
                forward2Room(likeIds, hostItem);
            } else if (requestCode == 8) {
                long[] likeIds = data.getLongArrayExtra("ids");
                long likeId = likeIds[0];
                top2Room(likeId, hostItem);
            } else if (requestCode == 49) {
                // Posting the type-1 event lets whenChatChanged drop the page before the activity
                // closes. The current entry must be a Chat for this cast to succeed.
                Chat chat = (Chat)hostItem;
                EventBus.getBus().post(new ChatChangedEvent(1, chat));
                finish();
            } else {
                // Codes not handled above go to whichever fragment shows the current page, found
                // by id. Nothing happens when no fragment is tracked for it.
                BaseItemFragment fragment = pagerAdapter.getFragment(mViewPager.getCurrentItem());
                if (fragment != null)
                    fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Builds the shared payload for both forward paths from the current entry, which must be a
     * Chat. "subtype" is always 6, "referenceid" carries the source chat id, and geocode uses the
     * same "lat,log,radius" form as toFavChatItem.
     */
    private List<NameValue> generateForwardParams(Entry hostItem) {
        Chat chat = (Chat)hostItem;
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", chat.getTitle()));
        params.add(new NameValue("fileurl", chat.FileUrl));
        params.add(new NameValue("pageurl", chat.PageUrl));
        params.add(new NameValue("audiourl", chat.AudioUrl));
        params.add(new NameValue("type", chat.Type));
        params.add(new NameValue("subtype", 6));
        params.add(new NameValue("referenceid", chat.ID));
        params.add(new NameValue("followingid", chat.FollowingID));
        params.add(new NameValue("geocode", chat.Lat + "," + chat.Log + "," + chat.Radius));
        return params;
    }

    private void forward2Channel(Long followingId, Entry hostItem) {
        List<NameValue> params = generateForwardParams(hostItem);
        // Creates a new chat under the picked channel using the forward payload. Success (ret 1)
        // shows a Snackbar through the UI thread.
        ChatProxy.getInstance().chatApi(followingId, null, params, new ChatCallback() {
            @Override
            public void callback(Chat target, List<Comment> comments) {
                if (ret == 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Snackbar.make(mViewPager, R.string.tip_operation_success, Snackbar.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    private void top2Channel(Long followingId, Entry hostItem) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("address", "chat://" + hostItem.getId()));
        EventProxy.getInstance().eventApi(followingId, params, new EventCallback() {
            @Override
            public void callback(Event target) {
                if (ret == 1) {
                    Snackbar.make(mViewPager, R.string.tip_operation_success, Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void forward2Room(long[] likeIds, Entry hostItem) {
        for (long likeId : likeIds) {
            // For each picked room id, the like record is fetched first, because the chat must be
            // posted under that record's FollowingID with "room" set to its ID. The requests run
            // independently, and their outcome is not reported to the user.
            LikeProxy.getInstance().getLike(likeId, new LikeCallback() {
                @Override
                public void callback(Like target) {
                    if (ret == 1) {
                        // A fresh parameter list is built per room so each request carries its own
                        // "room" value.
                        List<NameValue> params = generateForwardParams(hostItem);
                        params.add(new NameValue("room", target.ID));
                        ChatProxy.getInstance().chatApi(target.FollowingID, null, params, new ChatCallback() {
                            @Override
                            public void callback(Chat target, List<Comment> comments) {

                            }
                        });
                    }
                }
            });
        }
    }

    private void top2Room(final Long likeId, final Entry hostItem) {
        LikeProxy.getInstance().getLike(likeId, new LikeCallback() {
            @Override
            public void callback(Like like) {
                if (ret == 1 && like != null) {
                    final List<NameValue> params = NameValue.list();
                    params.add(new NameValue("address", "chat://" + hostItem.getId()));
                    LikeProxy.getInstance().likeApi(like.FollowingID, like.ID, params, new LikeCallback() {
                        @Override
                        public void callback(Like target) {
                            if (ret == 1) {
                                Snackbar.make(mViewPager, R.string.tip_operation_success, Snackbar.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }

    private void loadChannel(Long channelId) {
        EventProxy.getInstance().getEvent(channelId, new EventCallback() {
            @Override
            public void callback(Event event) {
                // On success the channel is stored first. The options menu is then invalidated on
                // the UI thread so it is rebuilt with the channel known. Only after that are the
                // items loaded, using the same extras onCreate would have used.
                if (ret == 1 && event != null) {
                    mChannel = event;
                    ItemActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
                        }
                    });
                    // This call runs inside the network callback rather than on the UI thread.
                    // loadItems does its database reads here and posts the adapter update itself.
                    loadItems(getIntent().getLongExtra("initId", 0), getIntent().getLongArrayExtra("itemIds"), getIntent().getIntArrayExtra("itemTypes"));
                }
            }
        });
    }

    private void loadDiagnoseGroup() {
        // The group id comes from the "DIAGNOSE_GROUP_ID" configuration parameter. A non-numeric
        // value skips the check and leaves canDiagnose false.
        String id = SystemUtil.getConfigParameter(this, "DIAGNOSE_GROUP_ID");
        if (Util.isLong(id)) {
            ActivityHelper.isInGroup(ItemActivity.this, Long.parseLong(id), new BaseCallback() {
                @Override
                public void callback() {
                    ItemActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // ret is read inside the runnable, so the result of the membership
                            // check decides whether the menu is rebuilt.
                            if (ret == 1) {
                                ItemActivity.this.canDiagnose = true;
                                ItemActivity.this.getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * itemIds and itemTypes are parallel arrays of equal length, and initId chooses the starting
     * page. For a non-negative id, the ChatMessage table is tried first and its JSON content is
     * parsed as a Chat. If that gives nothing, the Item table is queried by id plus the type at
     * the same index, and the content is parsed into the class ITEM_CLASS holds for the stored
     * type. A negative id reads a Temp record by its absolute value and turns it into a Chat for
     * the host user.
     */
    private void loadItems(long initId, long[] itemIds, int[] itemTypes) {
        Gson gson = new Gson();
        User account = UserProxy.getInstance().getHostUser();
        List<Entry> loaded = new ArrayList<>(); // handed to the adapter on the UI thread below
        int position = 0;
        for (int i = 0; i < itemIds.length; i++) {
            long id = itemIds[i];
            // position is the index of initId within itemIds, and it stays 0 (the first page) when
            // initId is not found. Example: itemIds {5, -3, 9} with initId 9 gives position 2.
            if (initId == id) {
                position = i;
            }

            if (id >= 0) {
                Entry info = null;

                ChatMessage chatMessage = new Select().from(ChatMessage.class).where("id=?", id).executeSingle();
                if (chatMessage != null) {
                    info = gson.fromJson(chatMessage.content, Chat.class);
                }
                if (info == null) {
                    // The query matches both the id and the type given at the same index of
                    // itemTypes.
                    Item item = new Select().from(Item.class).where("id=? and type=?", id, itemTypes[i]).executeSingle();
                    // Item.ITEM_CLASS is indexed by the stored type to pick the Gson target class;
                    // the parsed object is then cast to Entry.
                    info = (Entry) gson.fromJson(item.content, Item.ITEM_CLASS[item.type]);
                }
                if (info != null) {
                    loaded.add(info);
                }
            } else {
                // Negative ids refer to locally stored temporary items
                Temp item = Temp.load(Temp.class, Math.abs(id));
                // A missing Temp record is skipped. The Chat is built with the host user read at
                // the top of the method.
                if (item != null) {
                    Chat info = item.parseChat(account);
                    loaded.add(info);
                }
            }
        }
        // Copied into an effectively final local so the lambda below can read it.
        int finalPosition = position;
        runOnUiThread(() -> {
            // Entries are appended to whatever the list already holds. notifyDataSetChanged,
            // together with getItemPosition returning POSITION_NONE, makes the pager rebuild its
            // pages.
            pagerAdapter.entrys.addAll(loaded);
            pagerAdapter.notifyDataSetChanged();
            mViewPager.setCurrentItem(finalPosition);
            // The action bar shows the URL-decoded title of the starting entry; onPageSelected
            // takes over on later swipes.
            setActionBarTitle(formatString(pagerAdapter.entrys.get(finalPosition).getTitle()));
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and rebuilt on every prepare, which is why loadChannel and
        // loadDiagnoseGroup invalidate it once their results arrive.
        menu.clear();
        // Under "poollive", the option menu appears only when the current chat belongs to the
        // configured account. The account id is compared by absolute value, so -17 and 17 both
        // match an ACCOUNT_ID of 17. The current entry must be a Chat.
        if ("poollive".equals(AppConfiguration.get().APP)) {
            Entry hostItem = pagerAdapter.entrys.get(mViewPager.getCurrentItem());
            long accountId = Math.abs(((Chat) hostItem).getAccountId());
            if (accountId == AppConfiguration.get().ACCOUNT_ID) {
                getMenuInflater().inflate(R.menu.menu_action_option_p, menu);
            }
        } else {
            getMenuInflater().inflate(R.menu.menu_action_option, menu);
        }
        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen. The option action opens the status view for chats of type 81 and
        // the full options dialog for every other chat.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_option) {
            Chat chat = (Chat) pagerAdapter.entrys.get(mViewPager.getCurrentItem());
            if (chat.Type == 81) {
                showZodiacStatus(chat);
            } else {
                showOptionDialog(chat);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows one read-only text line in an option list whose listener ignores selections.
     */
    private void showZodiacStatus(Chat chat) {
        List<NameValue> items = NameValue.list();
        String text = getString(R.string.status) + ": ";
        // The status reads "breeding" only when PhotoID is positive and TakenTime is already in
        // the past; otherwise it reads "single".
        if (chat.PhotoID > 0 && chat.TakenTime < System.currentTimeMillis()) {
            text += getString(R.string.breeding);
        } else {
            text += getString(R.string.single);
        }
        text += "\n\n";
        // Remaining time is TakenTime minus now, in milliseconds, divided by 1000 before it goes
        // to DateUtil. For example, a TakenTime 90,000 ms ahead yields 90 seconds, formatted with
        // hr/min/sec labels. A time already passed shows "0 ' 0 ' 0".
        long pastTime = chat.TakenTime - System.currentTimeMillis();
        if (pastTime > 0) {
            text += DateUtil.getDurationTime(pastTime / 1000, "hr", "min", "sec");
        } else {
            text += "0 ' 0 ' 0";
        }
        items.add(new NameValue(text, -1));
        OptionListDialog.show(this, items, new OptionListDialog.OnOptionActionListener() {
            @Override
            public void onOptionSelected(int position) {
            }
        });
    }

    /**
     * Builds the option list for the current chat. Each option is added with a number, the header
     * line carries -1, and the listener below branches on the same numbers 0 to 9. Which options
     * appear depends on the configured app, canDiagnose, mChannel, and whether the configured
     * account owns the chat or the channel.
     */
    private void showOptionDialog(Chat maincontent) {
        List<NameValue> items = NameValue.list();
        String deviceFrom = "Web";
        // DeviceFrom 64 reads as IOS, 65 as Android, and null or any other value as Web.
        if (maincontent.DeviceFrom != null && maincontent.DeviceFrom == 64) {
            deviceFrom = "IOS";
        } else if (maincontent.DeviceFrom != null && maincontent.DeviceFrom == 65) {
            deviceFrom = "Android";
        }
        items.add(new NameValue("ID:" + maincontent.ID + "\n" + getString(R.string.come_from_device, deviceFrom), -1));
        if (!"poollive".equals(AppConfiguration.get().APP)) {
            items.add(new NameValue(getString(R.string.copy_to_clipboard), 0));
        }
        if (canDiagnose) {
            items.add(new NameValue(getString(R.string.diagnose), 1));
        }
        // Stick-top (2) requires a loaded market or forum channel owned by the configured account.
        // Its label shows the cancel form when the chat's SubType is already 100.
        if(mChannel != null && Math.abs(mChannel.AccountID) == AppConfiguration.get().ACCOUNT_ID && (mChannel.isMarket() || mChannel.isForum())) {
            if(maincontent.SubType==100){
                items.add(new NameValue(getString(R.string.cancel_stick_top), 2));
            }else{
                items.add(new NameValue(getString(R.string.stick_top), 2));
            }
        }
        // Every option from here on requires a loaded channel of one of the listed kinds.
        if (mChannel != null && (mChannel.isMarket() || mChannel.isForum() || mChannel.isJob()|| mChannel.isMatchPost()
                || mChannel.isAllApps() || mChannel.isIBAA() || mChannel.isBroadcast())) {
            // When the configured account owns the chat or the channel, it gets edit, delete and
            // share, and report only as channel owner. Everyone else gets share and report.
            if (Math.abs(maincontent.getAccountId()) == AppConfiguration.get().ACCOUNT_ID || Math.abs(mChannel.AccountID) == AppConfiguration.get().ACCOUNT_ID) {
                items.add(new NameValue(getString(R.string.edit), 6));
                items.add(new NameValue(getString(R.string.delete), 3));
                items.add(new NameValue(getString(R.string.share), 4));
                if (Math.abs(mChannel.AccountID) == AppConfiguration.get().ACCOUNT_ID) {
                    items.add(new NameValue(getString(R.string.report), 5));
                }
            } else {
                items.add(new NameValue(getString(R.string.share), 4));
                items.add(new NameValue(getString(R.string.report), 5));
            }

            // Under "poollive", the owner of a type-34 chat can forward it (7), and the owner of a
            // chat whose SubType is not 22 can end the broadcast (8).
            if (("poollive".equals(AppConfiguration.get().APP)) && (Math.abs(maincontent.getAccountId()) == AppConfiguration.get().ACCOUNT_ID) && (maincontent.Type == 34)) {
                items.add(new NameValue(getString(R.string.forward), 7));
            }
            if (("poollive".equals(AppConfiguration.get().APP)) && (Math.abs(maincontent.getAccountId()) == AppConfiguration.get().ACCOUNT_ID && maincontent.SubType != 22)) {
                items.add(new NameValue(getString(R.string.finish_live_broadcast), 8));
            }
            // Sending a notification (9) is offered on type-34 chats to the chat owner or the
            // channel owner.
            if (maincontent.Type == 34 && (Math.abs(maincontent.getAccountId()) == AppConfiguration.get().ACCOUNT_ID || Math.abs(mChannel.AccountID) == AppConfiguration.get().ACCOUNT_ID)) {
                items.add(new NameValue(getString(R.string.notification_info), 9));
            }
        }


        OptionListDialog.show(this, items, new OptionListDialog.OnOptionActionListener() {
            @Override
            public void onOptionSelected(int position) {
                // For an Event, copies the title followed by the cover and host photo URLs; for a
                // Chat, the title followed by the file and page URLs. Each part is separated by a
                // blank line.
                if (position == 0) {
                    Entry item = pagerAdapter.entrys.get(mViewPager.getCurrentItem());
                    String text = item.getTitle() + "\n\n";
                    if (item instanceof Event) {
                        Event event = (Event) item;
                        text += event.CoverUrl + "\n\n" + event.HostPhotoUrl;
                    } else if (item instanceof Chat) {
                        Chat chat = (Chat) item;
                        text += chat.FileUrl + "\n\n" + chat.PageUrl;
                    }
                    SystemUtil.copy2Clipboard(ItemActivity.this, R.string.copied, text);
                } else if (position == 1) {
                    Entry hostItem = pagerAdapter.entrys.get(mViewPager.getCurrentItem());
                    if (hostItem instanceof Chat) {
                        EditChatActivity.goActivityReadOnly(ItemActivity.this, hostItem.getId());
                    }
                } else if (position == 2) {
                    Entry dataItem = pagerAdapter.entrys.get(mViewPager.getCurrentItem());
                    Chat chatItem = (Chat) dataItem;
                    List<NameValue> params=NameValue.list();
                    if (chatItem.SubType == 100){
                        params.add(new NameValue("subtype",0));
                    }else{
                        params.add(new NameValue("subtype",100));
                    }
                    ChatProxy.getInstance().chatApi(mChannel.ID, dataItem.getId(), params, new ChatCallback() {
                        @Override
                        public void callback(Chat target, List<Comment> comments) {
                            if(ret==1){
                                chatItem.SubType = chatItem.SubType == 100 ? 0 : 100;
                            }
                        }
                    });
                } else if (position == 3) {
                    // Deletion is confirmed in a dialog and offered only for ids above zero. The
                    // confirm branch mirrors toDeleteChatItem, including the linkChatId case, and
                    // ends in the same type-1 ChatChangedEvent.
                    Entry dataItem = pagerAdapter.entrys.get(mViewPager.getCurrentItem());
                    Chat item = (Chat) dataItem;
                    if (dataItem.getId() > 0) {
                        new AlertDialog.Builder(ItemActivity.this, R.style.GarmerenDialog).setTitle(R.string.delete)
                                .setMessage(R.string.delete_this_comment)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if ("poollive".equals(AppConfiguration.get().APP) && linkChatId != 0) {
                                            EventProxy.getInstance().deleteItem(linkChatId, 6,
                                                    new BaseCallback() {
                                                        @Override
                                                        public void callback() {
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    finish();
                                                                }
                                                            });
                                                        }
                                                    });
                                        } else {
                                            EventProxy.getInstance().deleteItem(item.ID, 6,
                                                    new BaseCallback() {
                                                        @Override
                                                        public void callback() {
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    ChatProxy.getInstance().removeLocalChat(item.ID);
                                                                    EventBus.getBus().post(new ChatChangedEvent(1, item));
                                                                }
                                                            });

                                                        }
                                                    });
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                } else if (position == 4) {
                    // Creates a share item under the fixed id 1470426. On ret 1 with a returned
                    // item, it builds a ShareEntry: the title falls back to the message when
                    // empty, the file URL is signed through TransferMgr when present, and the
                    // share URL comes from the returned item. The share sheet opens on the UI
                    // thread.
                    final Chat chat = (Chat) pagerAdapter.entrys.get(mViewPager.getCurrentItem());
                    ChatProxy.getInstance().newShareItem(1470426l, chat.ID, chat.Title, chat.Message,
                            6, new ChatCallback(){
                                @Override
                                public void callback(Chat shareItem, List<Comment> comments) {
                                    if(ret == 1 && shareItem != null) {
                                        final ShareEntry entry = new ShareEntry(5,
                                                "From " + shareItem.getAccountName() + " (" + getResources().getString(R.string.app_name) + ")",
                                                !TextUtils.isEmpty(chat.Title)? chat.Title : chat.Message,
                                                shareItem.getShareUrl(),
                                                !TextUtils.isEmpty(chat.FileUrl) ? TransferMgr.signUrl(chat.FileUrl) : null,
                                                shareItem.getAccountName(), "", chat);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ShareHelper.sendShare(ItemActivity.this, entry);
                                            }
                                        });

                                    }
                                }
                            });
                } else if (position == 5) {
                    // After confirmation, a report is filed as a new share item under the
                    // configured reportEventId, with the item id and title in its text. For
                    // example, id 42 yields the title "Report item ID:(42)".
                    final Entry entry = pagerAdapter.entrys.get(mViewPager.getCurrentItem());
                    new AlertDialog.Builder(ItemActivity.this, R.style.GarmerenDialog).setTitle(R.string.report)
                            .setMessage(R.string.tip_report_this_item)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ChatProxy.getInstance().newShareItem(AppConfiguration.get().reportEventId, entry.getId(),
                                            "Report item ID:(" + entry.getId() + ")", "Title:(" + entry.getTitle() + ") from user : " + entry.getAccountName(),
                                            6, new ChatCallback() {
                                                @Override
                                                public void callback(Chat target, List<Comment> comments) {
                                                    if (ret == 1) {
                                                        Snackbar.make(mViewPager, R.string.tip_reported, Snackbar.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                } else if (position == 6) {
                    // Editing applies only to positive ids. All-apps and IBAA channels open
                    // AllAppsActivity; every other channel opens EditChatActivity. mChannel is
                    // non-null here because option 6 is only added when a channel is loaded.
                    Entry dataItem = pagerAdapter.entrys.get(mViewPager.getCurrentItem());
                    if (dataItem.getId() > 0) {
                        if (mChannel.isAllApps() || mChannel.isIBAA()) {
                            AllAppsActivity.goActivity(ItemActivity.this, dataItem.getId(), 1);
                        } else {
                            EditChatActivity.goActivity(ItemActivity.this, dataItem.getId());
                        }
                    }
                } else if (position == 7){
                    if (maincontent.ID > 0) {
                        List<NameValue> params=NameValue.list();
                        params.add(new NameValue(getResources().getString(R.string.forward_channel),0));
                        params.add(new NameValue(getResources().getString(R.string.forward_friend_group),1));
                        params.add(new NameValue(getResources().getString(R.string.forward_channel_briefcase_top),2));
                        params.add(new NameValue(getResources().getString(R.string.forward_room_top),3));
                        params.add(new NameValue(getResources().getString(R.string.copy_url),4));
                        params.add(new NameValue(getResources().getString(R.string.copy_internal_url),5));
                        OptionListDialog.show(ItemActivity.this, params, new OptionListDialog.OnOptionActionListener() {
                            @Override
                            public void onOptionSelected(int position) {
                                if (position == 0) {
                                    SelectEventActivity.pickEvent(ItemActivity.this,5);
                                } else if (position == 1) {
                                    SelectRoomActivity.pickRoom(ItemActivity.this,7);
                                } else if (position == 2) {
                                    SelectEventActivity.pickEvent(ItemActivity.this,6);
                                } else if (position == 3) {
                                    SelectRoomActivity.pickRoom(ItemActivity.this,8);
                                } else if (position == 4) {
                                    ChatProxy.getInstance().newShareItem(1470426l, maincontent.ID, maincontent.Title, maincontent.Message,6, new ChatCallback() {
                                        @Override
                                        public void callback(Chat shareItem, List<Comment> comments) {
                                            if (ret == 1 && shareItem != null) {
                                                SystemUtil.copy2Clipboard(ItemActivity.this, R.string.copied, shareItem.getShareUrl());
                                            }
                                        }
                                    });
                                } else if (position == 5) {
                                    String copyItem = "chat://"+maincontent.ID;
                                    SystemUtil.copy2Clipboard(ItemActivity.this, R.string.copied, copyItem);
                                }

                            }
                        });
                    }
                } else if (position == 8) {
                    // Ending the broadcast asks for confirmation and then updates the current
                    // chat. Type-14 chats also get subtype 22. Every chat gets a pageurl built
                    // from the channel's replay domain, a fixed path, the chat's PageUrl through
                    // Apps.getStr, and a "-vod.m3u8" suffix. mChannel is non-null because option 8
                    // is only offered with a loaded channel.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(ItemActivity.this, R.style.GarmerenDialog)
                            .setMessage(R.string.info_sure_reserve1)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Chat mmaincontent=(Chat) pagerAdapter.entrys.get(mViewPager.getCurrentItem());
                                    List<NameValue> nameValues = new ArrayList<>();
                                    if (mmaincontent.Type == 14) {
                                        nameValues.add(new NameValue("subtype", 22));
                                    }
                                    nameValues.add(new NameValue("pageurl", "http://"+mChannel.getRtmpReplayDomain()+"/poollive1000/"+ Apps.getStr(mmaincontent.PageUrl)+"-vod.m3u8"));
                                    // chatApi is called with a null channel id and the chat's id.
                                    // The dialog passed to onClick is dismissed once the server
                                    // answers, whatever ret is.
                                    ChatProxy.getInstance().chatApi(null,mmaincontent.getId(), nameValues, new ChatCallback() {
                                        @Override
                                        public void callback(Chat target, List<Comment> comments) {
                                            dialog.dismiss();
                                        }
                                    });
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                    dialog.show();
                } else if (position == 9){
                    Chat mmaincontent=(Chat) pagerAdapter.entrys.get(mViewPager.getCurrentItem());
                    View activityView = LayoutInflater.from(ItemActivity.this).inflate(R.layout.notification_send_dialog, null);
                    FontEditText info_notification = (FontEditText) activityView.findViewById(R.id.notification_edit);
                    TextView send_notification = (TextView) activityView.findViewById(R.id.send_notification);
                    send_notification.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!TextUtils.isEmpty(info_notification.getText().toString().trim())) {
                                List<NameValue> params =NameValue.list();
                                params.add(new NameValue("message",info_notification.getText().toString().trim()));
                                CommentProxy.getInstance().sendComment(mmaincontent.getFollowingId(), mmaincontent.getId(), 6, 80, params, new CommentCallback() {
                                    @Override
                                    public void callback(Comment target) {
                                        ItemActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(ret==1){
                                                    // dialog here is the activity field assigned when
                                                    // the builder is shown below, which happens before
                                                    // the button can be tapped.
                                                    dialog.dismiss();
                                                    Toast.makeText(ItemActivity.this,R.string.send_notification_succeed,Toast.LENGTH_SHORT).show();
                                                }else{
                                                    Toast.makeText(ItemActivity.this,R.string.tip_send_failed,Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });

                                    }
                                });
                            }else{
                                Toast.makeText(ItemActivity.this, getString(R.string.edit_info),Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    AlertDialog.Builder builder  = new AlertDialog.Builder(ItemActivity.this, R.style.GarmerenDialog);
                    builder.setView(activityView);
                    builder.create();
                    // Storing the shown dialog in the field is what lets the send callback close
                    // it.
                    dialog = builder.show();

                }


            }
        });
    }

    /**
     * Keeps the ordered entries and every fragment it has created. getItem picks a fragment class
     * per entry, getFragment finds a created fragment by entry id, and getItemPosition forces a
     * full rebuild on each data change so that deletions and additions appear.
     */
    private class ItemPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {
        List<Entry> entrys = new ArrayList<>();
        /**
         * Grows by one on each getItem call; getFragment matches these fragments by the id of
         * their mItem.
         */
        List<BaseItemFragment> mFrags = new ArrayList<>();

        private ItemPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Removes only the first entry with the same id and notifies the pager only when something
         * was removed. An unknown id changes nothing.
         */
        public void delete(Entry entry) {
            Iterator<Entry> it = entrys.iterator();
            while (it.hasNext()) {
                if (it.next().getId().longValue() == entry.getId().longValue()) {
                    it.remove();
                    notifyDataSetChanged();
                    break;
                }
            }
        }

        /**
         * Replaces the first entry with the same id in place, keeping its position, and notifies
         * the pager. Unknown ids are ignored.
         */
        public void update(Entry entry) {
            for (int i = 0; i < entrys.size(); i++) {
                if (entrys.get(i).getId().longValue() == entry.getId().longValue()) {
                    entrys.set(i, entry);
                    notifyDataSetChanged();
                    break;
                }
            }
        }

        /**
         * Chat types 29 and 79 both get ForumItemFragment. Non-Chat entries and unlisted chat
         * types get ChatItemFragment. Every new fragment receives the loaded channel, if any, and
         * is recorded in mFrags.
         */
        @Override
        public Fragment getItem(int position) {
            Entry item = entrys.get(position);
            BaseItemFragment fragment;
            if (item instanceof Chat) {
                Chat chat = (Chat) item;
                if (chat.Type == 29) {
                    fragment = ForumItemFragment.newInstance(item);
                } else if (chat.Type == 28) {
                    fragment = JobItemFragment.newInstance(item);
                } else if (chat.Type == 30) {
                    fragment = MarketPlaceItemFragment.newInstance(item);
                } else if (chat.Type == 78) {
                    fragment = MonsterDetailFragment.newInstance(item);
                } else if (chat.Type == 40) {
                    fragment = APPItemFragment.newInstance(item);
                } else if (chat.Type == 34) {
                    fragment = MatchItemFragment.newInstance(item);
                } else if (chat.Type == 79) {
                    fragment = ForumItemFragment.newInstance(item);
                }  else if (chat.Type == 81 && chat.SubType == 24) {
                    // This entry kind also hides the action bar and the system status bar before
                    // falling back to ChatItemFragment.
                    actionBar.hide();
                    SystemUtil.hideSystemStatusBar(ItemActivity.this);
                    fragment = ChatItemFragment.newInstance(item);
                } else{
                    fragment = ChatItemFragment.newInstance(item);
                }
            } else {
                // Non-Chat entries hide the action bar only when the configured homeStyle is 302.
                if(AppConfiguration.get().homeStyle == 302){
                    actionBar.hide();
                }
                fragment = ChatItemFragment.newInstance(item);
            }
            // When the channel is still null the fragment gets no root channel, as happens on the
            // route without "channelId".
            if (mChannel != null) {
                fragment.setRootChannel(mChannel);
            }
            mFrags.add(fragment);
            return fragment;
        }

        /**
         * Looks up the fragment for the entry at the given position by id, and returns null when
         * no created fragment matches.
         */
        private BaseItemFragment getFragment(int position) {
            Entry item = entrys.get(position);
            for (BaseItemFragment fragment : mFrags) {
                if (fragment.mItem.getId().longValue() == item.getId().longValue()) {
                    return fragment;
                }
            }
            return null;
        }

        @Override
        public int getCount() {
            return entrys.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The page title is one-based and includes the total; for example, position 1 of 5
            // gives "2/5".
            return (position + 1) + "/" + entrys.size();
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Sets the action bar title to the URL-decoded title of the newly selected entry.
            if (entrys.get(position) instanceof Chat && ((Chat) entrys.get(position)).SubType == 16) {
                setActionBarTitle(formatString(entrys.get(position).getTitle()));
            } else {
                setActionBarTitle(formatString(entrys.get(position).getTitle()));
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells the pager that no existing page is still valid, so after
            // notifyDataSetChanged every page fragment is recreated from entrys rather than kept
            // at a stale position.
            return POSITION_NONE;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }


    /**
     * Opens the pager over several items; itemIds and itemTypes must be parallel arrays. No
     * "channelId" extra is set, so onCreate loads the items directly.
     */
    public static void goActivity(Context context, long itemId,  long[] itemIds, int[] itemTypes) {
        Intent intent = new Intent(context, ItemActivity.class);
        intent.putExtra("initId", itemId);
        intent.putExtra("itemIds", itemIds);
        intent.putExtra("itemTypes", itemTypes);
        context.startActivity(intent);
    }
    /**
     * Opens a single item without a channel.
     */
    public static void goActivity(Context context, long initId) {
        goActivity(context, null, initId);
    }

    /**
     * Opens one item with item type 2. The "channelId" extra is added only when a channel is
     * given, because onCreate chooses its route by whether that extra exists.
     */
    public static void goActivity(Context context, Long channelId, Long initId) {
        Intent intent = new Intent(context, ItemActivity.class);
        if(channelId != null){
            intent.putExtra("channelId", channelId);
        }
        intent.putExtra("initId", initId);
        intent.putExtra("itemIds", new long[]{initId});
        intent.putExtra("itemTypes", new int[]{2});
        context.startActivity(intent);
    }
    public static void goActivity(Context context, final Long channelId, Long initId, Long linkChatId) {
        Intent intent = new Intent(context, ItemActivity.class);
        if(channelId != null){
            intent.putExtra("channelId", channelId);
        }
        intent.putExtra("initId", initId);
        // Adds the linked chat id, which makes the delete paths remove that id instead of the
        // shown chat.
        intent.putExtra("linkChatId", linkChatId);
        intent.putExtra("itemIds", new long[]{initId});
        intent.putExtra("itemTypes", new int[]{2});
        context.startActivity(intent);
    }

    /**
     * Same as the single-item goActivity but with item type 0, so loadItems looks the id up in the
     * Item table under that type when no ChatMessage matches.
     */
    public static void goEventItem(final Context context, final Long channelId, final Long initId) {
        Intent intent = new Intent(context, ItemActivity.class);
        if(channelId != null){
            intent.putExtra("channelId", channelId);
        }
        intent.putExtra("initId", initId);
        intent.putExtra("itemIds", new long[]{initId});
        intent.putExtra("itemTypes", new int[]{0});
        context.startActivity(intent);
    }

    /**
     * URL-decodes titles as UTF-8, so "a%20b" and "a+b" both become "a b". Null or empty input is
     * returned unchanged, as is the raw input when the encoding is reported as unsupported.
     */
    private String formatString(String input){
        if (input != null && input.length() > 0) {
            try {
                return URLDecoder.decode(input,"UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return input;
    }

}
