/*
 * Hosts many different screens in one activity: the integer "flag" extra of the launching Intent
 * picks which fragment is built and placed into R.id.fragment_container. The static helpers below
 * build those Intents. Each puts a flag plus the extras that the matching case in onCreate reads
 * back under the same keys, then starts this activity, some of them for a result. onCreate reads
 * the flag, sets up the action bar, creates the fragment and attaches it unless one was restored;
 * a few cases fetch data first and attach their fragment later from a callback. Bus subscriptions
 * can add further fragments, and activity results go to whichever fragment the fragment field
 * holds last.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;

import com.garmeren.android.ComponentFragment;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.common.PluginManager;
import com.garmeren.android.events.SwitchLanguageEvent;
import com.garmeren.android.fragments.AddContactFragment;
import com.garmeren.android.fragments.AppMusicFragment;
import com.garmeren.android.fragments.BackUpAccountFragment;
import com.garmeren.android.fragments.BindStripeAccountFragment;
import com.garmeren.android.fragments.BotVideoPlayListFragment;
import com.garmeren.android.fragments.CardFragment;
import com.garmeren.android.fragments.CashAdmireFragment;
import com.garmeren.android.fragments.CircleFormFragment;
import com.garmeren.android.fragments.ColorThemesFragment;
import com.garmeren.android.fragments.CombineForwardFragment;
import com.garmeren.android.fragments.CombineHistoryFragment;
import com.garmeren.android.fragments.EnterTextFragment;
import com.garmeren.android.fragments.ForgetPasswordFragment;
import com.garmeren.android.fragments.GroupLiveBoardFragment;
import com.garmeren.android.fragments.InviteFriendsFragment;
import com.garmeren.android.fragments.LargeImageFragment;
import com.garmeren.android.fragments.MemberAllListFragment;
import com.garmeren.android.fragments.MemberRemoveFragment;
import com.garmeren.android.fragments.MonsterDetailFragment;
import com.garmeren.android.fragments.MoreFragment;
import com.garmeren.android.fragments.NewFriendsFragment;
import com.garmeren.android.fragments.ProfileUpdateFragment;
import com.garmeren.android.fragments.ProhibitedListFragment;
import com.garmeren.android.fragments.QrCodeFragment;
import com.garmeren.android.fragments.QrcodeSigninFragment;
import com.garmeren.android.fragments.RoomUpdateFragment;
import com.garmeren.android.fragments.SelectAtMemberFragment;
import com.garmeren.android.fragments.SelectForwardGroupFragment;
import com.garmeren.android.fragments.SelectGroupMemberFragment;
import com.garmeren.android.fragments.SelectSystemRoomFragment;
import com.garmeren.android.fragments.SelectTransferMemberFragment;
import com.garmeren.android.fragments.SettingFragment;
import com.garmeren.android.fragments.StreamerListFragment;
import com.garmeren.android.fragments.UpdatePrivacyFragment;
import com.garmeren.android.fragments.VideoFragment;
import com.garmeren.android.fragments.YouTubeSubPageFragment;
import com.garmeren.android.fragments.YouTubeSubscriptionFragment;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.KeyBean;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.PreferencesUtil;
import com.garmeren.android.utils.SystemBarTintManager;
import com.garmeren.android.view.audio.fragment.AudioChooseFragment;
import com.garmeren.module.elridex.CobeIncubatorFragment;
import com.garmeren.module.elridex.CobeShopFragemnt;
import com.garmeren.module.cupid.event.ShowPairEvent;
import com.garmeren.module.cupid.event.ShowQuizEvent;
import com.garmeren.module.cupid.fragment.CollegeMapDetailFragment;
import com.garmeren.module.cupid.fragment.PairFragment;
import com.garmeren.module.cupid.fragment.UserProfileDetailFragment;
import com.garmeren.module.eos.fragment.ApplicationListFragment;
import com.garmeren.module.eos.fragment.BotFollowerContactFragment;
import com.garmeren.module.eos.fragment.BotQrcodeFragment;
import com.garmeren.module.eos.fragment.ChooseContactFragment;
import com.garmeren.module.eos.fragment.ChooseStreamerFragment;
import com.garmeren.module.eos.fragment.FriendItemFragment;
import com.garmeren.module.eos.fragment.GroupItemInviteFragment;
import com.garmeren.module.eos.fragment.GroupItemProfileFragment;
import com.garmeren.module.eos.fragment.GroupQrcodeFragment;
import com.garmeren.module.eos.fragment.InviteQrCodeFragment;
import com.garmeren.module.eos.fragment.UpdateGroupInfoFragment;
import com.garmeren.module.garrifm.CreatPlaylistFragment;
import com.garmeren.module.garrifm.CreateYoutubeSubscribeFragment;
import com.garmeren.module.garrifm.MyYoutubeOrVideoFragment;
import com.garmeren.module.ibaa.IbaaCoinDetailsFragment;
import com.garmeren.module.ibaa.StationMapChannelFragment;
import com.garmeren.module.linglongcat.fragments.CatteryFragment;
import com.garmeren.module.livegram.fragment.AutoPlayForLivegramFragment;
import com.garmeren.module.livegram.fragment.MediaLiveGramFragment;
import com.garmeren.module.livegram.fragment.VideoNearbyFragment;
import com.garmeren.module.multirtc.fragment.VroomContactFragment;
import com.garmeren.module.sat.SatUserStatusFragment;
import com.garmeren.module.xingzuo.SpaceFragment;
import com.garmeren.module.zodiac.ClaimZodiacFragment;
import com.garmeren.module.zodiac.ImportEtherdogsFragment;
import com.garmeren.module.zodiac.TransferZodiacFragment;
import com.garmeren.module.zodiac.WalletActivity;
import com.garmeren.module.zodiac.ZodiacBreedListFragment;
import com.garmeren.module.zodiac.ZodiacBreedStatusFragment;
import com.garmeren.module.zodiac.ZodiacLotteryFragment;
import com.garmeren.module.zorro.fragment.QuizContainerFragment;
import com.garmeren.module.zorro.fragment.SetNotificationFragment;
import com.garmeren.module.zorro.fragment.VoteLandingPageFragment;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import me.imid.swipebacklayout.lib.SwipeBackLayout;

/**
 * Relies on DefaultActivity for setActionBarTitle, getSupportActionBar and getSwipeBackLayout,
 * which are called below without being defined in this class.
 */
public class ContainerActivity extends DefaultActivity {
    /**
     * Key of the extra that holds the plugin class path read by the FRAGMENT_REFLECT case;
     * reflectForResult callers are expected to put it in their bundle.
     */
    public static final String CLASS_PATH = "class_path";
    /**
     * Each flag value selects one case in onCreate's switch, so values must stay distinct: a
     * repeated value would be a duplicate case label and would not compile. The values 6, 45 and
     * 50 are not assigned. Flags declared private can only be named inside this class, so other
     * code reaches those screens through the helpers here, such as goMessageTarget or
     * goForbiddenList.
     */
    public static final int FRAGMENT_MORE = 0;
    public static final int FRAGMENT_ADD_FROM_CONTACT = 1;
    public static final int FRAGMENT_NEW_FRIENDS = 2;
    public static final int FRAGMENT_QRCODE = 3;
    public static final int FRAGMENT_IMAGE = 4;
    public static final int FRAGMENT_UPDATE_USERINFO = 5;
    public static final int FRAGMENT_UPDATE_PASSWORD = 7;
    public static final int FRAGMENT_UPDATE_ROOM = 8;
    public static final int FRAGMENT_ENTER_TEXT = 9;
    public static final int FRAGMENT_SETTING = 10;
    public static final int FRAGMENT_ENTER_CASH_AMOUNT = 11;
    public static final int FRAGMENT_VIDEO = 12;
    public static final int FRAGMENT_QRCODE_SIGNIN = 13;
    public static final int FRAGMENT_BIND_STRIPE_ACCOUNT = 14;
    public static final int FRAGMENT_ADD_MUSIC = 15;
    public static final int FRAGMENT_APP_MUSIC = 16;
    public static final int FRAGMENT_ZORRO_PULL = 17;
    public static final int FRAGMENT_ZORRO_QUZI = 18;
    public static final int FRAGMENT_SAT_USER_STATUS = 19;
    public static final int FRAGMENT_SAT_SUBJECT_CHAT = 20;
    public static final int FRAGMENT_CUPID_TRIVIA = 21;
    public static final int FRAGMENT_CUPID_TYPE = 22;
    public static final int FRAGMENT_OTHERS_CUPID_PROFILE = 23;
    public static final int FRAGMENT_VOTE_RECEIVE_TYPE = 24;
    public static final int FRAGMENT_SET_ALAMR = 25;
    public static final int FRAGMENT_NOTIFICATION_TYPE = 26;
    public static final int FRAGMENT_MONSTER_PROFILE = 27;
    public static final int FRAGMENT_CLAIM_ZODIAC = 28;
    public static final int FRAGMENT_TRANSFER_ZODIAC = 29;
    public static final int FRAGMENT_BREED_ZODIAC = 30;
    public static final int FRAGMENT_ZODIAC_LOTTERY = 31;
    public static final int FRAGMENT_ZODIAC_BREED_LIST = 32;
    public static final int FRAGMENT_IBAACN_COIN_DETAILS = 33;
    public static final int FRAGMENT_CHOOSE_VROOM_MEMBERS = 34;
    public static final int FRAGMENT_IMPORT_ZODIAC = 35;
    public static final int FRAGMENT_COBE_INCUBATOR = 36;
    private static final int FRAGMENT_CHOOSE_MESSAGE_MEMBERS = 37;
    public static final int FRAGMENT_COBE_SHOP = 38;
    public static final int FRAGMENT_BROADCASTING_STATION = 39;
    public static final int FRAGMENT_CALCULATE = 40;
    public static final int FRAGMENT_SPACE = 41;
    public static final int FRAGMENT_INVITE_FRIENDS = 42;
    public static final int FRAGMENT_ADD_FRIEND_QRCODE = 43;
    public static final int FRAGMENT_BACK_UP_ACCOUNT = 44;
    public static final int FRAGMENT_FORGET_ACCOUNT = 46;
    public static final int FRAGMENT_VIDEONEARBY = 47;
    public static final int FRAGMENT_MEDIALIVEGRAM = 48;
    public static final int FRAGMENT_BACK_UP_ACCOUNT_FROMLOGIN = 49;
    public static final int FRAGMENT_AUTOMEDIALIVEGRAM = 51;
    public static final int FRAGMENT_SELECTSTYTEMROOM = 52;
    public static final int FRAGMENT_SELECTGROUPMEMBER = 53;
    public static final int FRAGMENT_SUB_YOUTUBE = 54;
    public static final int FRAGMENT_CIRCLEFORM = 55;
    public static final int FRAGMENT_SUB_YOUTUBE_PAGE = 56;
    public static final int FRAGMENT_AT_CONTACT_FRAGMENT = 57;
    public static final int FRAGMENT_YOUTUBE_OR_MYVIDEO = 58;
    public static final int FRAGMENT_COLOR_THEMES = 59;
    public static final int FRAGMENT_CREATE_PLAYLIST = 60;
    public static final int FRAGMENT_BOT_FOLLOWER = 61;
    public static final int FRAGMENT_CREATE_YOUTUBE_SUBSCRIBE = 62;
    public static final int FRAGMENT_CREATE_PLAYLIST_FORM_YOUTUBE = 63;
    public static final int FRAGMENT_CATTERY = 64;
    public static final int FRAGMENT_FORWARD_GROUP_MESSAGE = 65;
    public static final int FRAGMENT_FORWARD_LIVE_BOARD = 66;
    public static final int FRAGMENT_GET_ACCOUNT = 67;
    public static final int FRAGMENT_APPLICATION_LIST = 68;
    public static final int FRAGMENT_GROUP_PROFILE = 69;
    public static final int FRAGMENT_GROUP_TRANSFER = 70;
    private static final int FRAGMENT_FORBIDDEN_LIST = 71;
    private static final int FRAGMENT_REMOVE_LIST = 72;
    private static final int FRAGMENT_MEMBER_LIST = 73;
    private static final int FRAGMENT_STREAMER_LIST = 74;
    private static final int FRAGMENT_CHOOSE_STREAMER_MEMBERS = 75;
    private static final int FRAGMENT_EDIT_GROUP_INFO = 76;
    private static final int FRAGMENT_GROUP_INVITE = 77;
    private static final int FRAGMENT_PROFILE_PRIVACY = 78;
    private static final int FRAGMENT_GROUP_QRCODE = 79;
    private static final int FRAGMENT_FRIEND_ITEM = 80;
    private static final int FRAGMENT_VIDEOPLAYLIST = 81;
    public static final int FRAGMENT_BOT_TRANSFER = 82;
    public static final int FRAGMENT_BOT_QRCODE = 83;
    public static final int FRAGMENT_COMBINE_FORWARD = 84;
    public static final int FRAGMENT_COMBINE_HISTORY = 85;
    /**
     * The default when the Intent has no "flag" extra, so an Intent built only from a bundle
     * without a flag, as reflectForResult can produce, takes the plugin path.
     */
    public static final int FRAGMENT_REFLECT = -1;

    /**
     * Static, so it outlives any one activity instance. go(Activity, List, int, int) writes it and
     * the FRAGMENT_CUPID_TYPE case reads it; it is not carried in the Intent, and each call
     * replaces the previous list.
     */
    private static List<Event> events;

    /**
     * Twelve fixed entries, indexed 0 through 11; any index outside that range throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final String[] contellationArr = new String[]{
            "白羊座",
            "金牛座",
            "双子座",
            "巨蟹座",
            "狮子座",
            "处女座",
            "天秤座",
            "天蝎座",
            "射手座",
            "魔羯座",
            "水瓶座",
            "双鱼座"
    };


    /**
     * The fragment this activity treats as current. onCreate sets it, or replaces it with the
     * restored fragment; the two async cases and both bus handlers overwrite it later.
     * onActivityResult forwards to whatever it holds at that moment.
     */
    Fragment fragment;
    /**
     * Cached once in onCreate; the switch cases and whenShowPair call hide or show on it to match
     * each screen.
     */
    private ActionBar actionBar;
    /**
     * Today's chats, filled only by the FRAGMENT_CALCULATE callbacks; the two lists below hold
     * tomorrow's and yesterday's the same way.
     */
    List<Chat> chatList = new ArrayList<>();

    List<Chat> tomorrowList = new ArrayList<>();

    List<Chat> yestodayList = new ArrayList<>();
    /**
     * Builds the screen chosen by the flag. Most cases only read extras and create a fragment
     * synchronously; the attach step after the switch then adds it. FRAGMENT_NOTIFICATION_TYPE and
     * FRAGMENT_MONSTER_PROFILE leave fragment null here and attach from a network callback
     * instead.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied after super.onCreate but before setContentView, so the inflated
        // layout uses it. The stored "apptheme" preference is cast to Integer and falls back to
        // R.style.AppTheme when unset.
        setTheme((Integer) PreferencesUtil.get(getApplication(),"apptheme",R.style.AppTheme));
        setContentView(R.layout.activity_container);
        // Registering here lets the @Subscribe handlers below fire for as long as the activity
        // lives; onDestroy undoes it.
        EventBus.getBus().register(this);
        actionBar = getSupportActionBar();
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        // Extras shared by several cases, each with a fallback: a missing flag gives
        // FRAGMENT_REFLECT, a missing index gives 0, from gives 1 and eosChain gives false.
        int flag = getIntent().getIntExtra("flag", FRAGMENT_REFLECT);
        int index = getIntent().getIntExtra("index", 0);
        int from = getIntent().getIntExtra("from", 1);
        boolean eosChain = getIntent().getBooleanExtra("eosChain",false);
        // Locals declared in one case, such as title, content, number, fid, onChain, gk, eventId
        // and intent, stay in scope for all later cases. That is why later cases assign them
        // without declaring them again, and each must assign before reading.
        switch (flag) {
            case FRAGMENT_MORE:
                fragment = new MoreFragment();
                break;
            case FRAGMENT_NEW_FRIENDS:
                fragment = new NewFriendsFragment();
                break;
            case FRAGMENT_ADD_FROM_CONTACT:
                String title = getIntent().getStringExtra("title");
                fragment = AddContactFragment.newInstance(title);
                break;
            case FRAGMENT_TRANSFER_ZODIAC:
                title = getIntent().getStringExtra("title");
                // Reads 0 when no tid extra was put. contractName is null when the three-argument
                // goTransferZodiac started this activity.
                long tid = getIntent().getLongExtra("tid", 0);
                String contractName = getIntent().getStringExtra("contractName");
                fragment = TransferZodiacFragment.newInstance(title, tid, contractName);
                break;
            case FRAGMENT_CLAIM_ZODIAC:
                // Full-screen cases call hide on the action bar before building their fragment;
                // the cases that call show make sure it is visible.
                actionBar.hide();
                fragment = ClaimZodiacFragment.newInstance();
                break;
            case FRAGMENT_IMPORT_ZODIAC:
                fragment = ImportEtherdogsFragment.newInstance();
                break;
            case FRAGMENT_BREED_ZODIAC:
                actionBar.hide();
                // All three ids read 0 when absent. goZodiacBreedStatus puts them as Long objects,
                // which getLongExtra still reads.
                long father_id = getIntent().getLongExtra("father_id", 0);
                long mother_id = getIntent().getLongExtra("mother_id", 0);
                long child_id = getIntent().getLongExtra("child_id", 0);
                fragment = ZodiacBreedStatusFragment.newInstance(father_id, mother_id, child_id);
                break;
            case FRAGMENT_ZODIAC_LOTTERY:
                actionBar.hide();
                fragment = ZodiacLotteryFragment.newInstance(getIntent().getIntExtra("type", 0));
                break;
            case FRAGMENT_ZODIAC_BREED_LIST:
                fragment = ZodiacBreedListFragment.newInstance();
                break;
            case FRAGMENT_IBAACN_COIN_DETAILS:
                actionBar.hide();
                fragment = IbaaCoinDetailsFragment.newInstance(getIntent().getLongExtra("number", 0));
                break;
            case FRAGMENT_CHOOSE_VROOM_MEMBERS:
                title = getIntent().getStringExtra("title");
                // A missing fid gives -1 here and in the other fid readers, not 0.
                long fid = getIntent().getLongExtra("fid", -1);
                fragment = VroomContactFragment.newInstance(title, fid,eosChain);
                break;
            case FRAGMENT_COBE_INCUBATOR:
                fragment = CobeIncubatorFragment.newInstance(from);
                break;
            case FRAGMENT_CHOOSE_MESSAGE_MEMBERS:
                title = getIntent().getStringExtra("title");
                fid = getIntent().getLongExtra("fid", -1);
                String names = getIntent().getStringExtra("names");
                fragment = ChooseContactFragment.newInstance(title, fid, names);
                break;
            case FRAGMENT_COBE_SHOP:
                // A missing itemId gives 1, unlike most long extras here, which give 0.
                long itemId = getIntent().getLongExtra("itemId", 1);
                fragment = CobeShopFragemnt.newInstance(itemId);
                break;
            case FRAGMENT_BROADCASTING_STATION:
                String stationTitle = getIntent().getStringExtra("text");
                setActionBarTitle(stationTitle);
                // The station id comes from the "number" extra and the title from "text", the keys
                // go(Context, int, Long, String) puts.
                fragment = StationMapChannelFragment.newInstance(getIntent().getLongExtra("number", 0), "", true);
                break;
            case FRAGMENT_CALCULATE:
                int monthOfYear = getIntent().getIntExtra("monthOfYear", 0);
                int dayOfMonth = getIntent().getIntExtra("dayOfMonth", 0);
                int symbol = getIntent().getIntExtra("symbol", 0);
                int fromFlag = getIntent().getIntExtra("fromFlag", 0);
                int radius = getIntent().getIntExtra("radius", 100);
                setActionBarTitle(getString(R.string.trend));
                // month and day (MMdd) of today, yesterday and tomorrow
                String today = DateUtil.getmoutianMD(0).substring(5, 7) + DateUtil.getmoutianMD(0).substring(8);
                String yesterday = DateUtil.getmoutianMD(-1).substring(5, 7) + DateUtil.getmoutianMD(-1).substring(8);
                String tomorrow = DateUtil.getmoutianMD(1).substring(5, 7) + DateUtil.getmoutianMD(1).substring(8);
                // Boxed Long, held in an effectively final local so the nested anonymous callbacks
                // can capture it.
                Long fortuneEventId = getIntent().getLongExtra("eventId", 0);
                // The three localFortune commands run strictly one after another: today's request
                // is issued only inside yesterday's callback, and tomorrow's only inside today's.
                // A null chat list is skipped, but the chain still goes on to the next day.
                EventProxy.getInstance().command(fortuneEventId, "localFortune", yesterday, null, true, new CommandCallback() {
                    @Override
                    public void callback(Event event, List<Chat> yesterdayChats) {
                        if (yesterdayChats != null) {
                            yestodayList.addAll(yesterdayChats);
                        }
                        // Reached only after the yesterday command has called back, so
                        // yestodayList is already filled when today's request goes out.
                        EventProxy.getInstance().command(fortuneEventId, "localFortune", today, null, true, new CommandCallback() {
                            @Override
                            public void callback(Event todayEvent, List<Chat> todayChats) {
                                if (todayChats != null) {
                                    chatList.addAll(todayChats);
                                }
                                EventProxy.getInstance().command(fortuneEventId, "localFortune", tomorrow, null, true, new CommandCallback() {
                                    @Override
                                    public void callback(Event tomorrowEvent, List<Chat> tomorrowChats) {
                                        if (tomorrowChats != null) {
                                            tomorrowList.addAll(tomorrowChats);
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
                break;
            case FRAGMENT_SPACE:
                setActionBarTitle(getIntent().getStringExtra("title"));
                fragment = SpaceFragment.newInstance(getIntent().getLongExtra("eventId", 0), getIntent().getIntExtra("symbol", 0));
                break;
            case FRAGMENT_INVITE_FRIENDS:
                actionBar.show();
                String inviteOnChain = getIntent().getStringExtra("onChain");
                setActionBarTitle(getIntent().getStringExtra("title"));
                fragment = InviteFriendsFragment.newInstance(inviteOnChain);
                break;
            case FRAGMENT_ADD_FRIEND_QRCODE:
                title = getIntent().getStringExtra("title");
                String content = getIntent().getStringExtra("content");
                String onChain = getIntent().getStringExtra("onChain");
                byte[] data = getIntent().getByteArrayExtra("data");
                fragment = InviteQrCodeFragment.newInstance(title, content,onChain,data);
                break;
            case FRAGMENT_QRCODE:
                title = getIntent().getStringExtra("title");
                content = getIntent().getStringExtra("content");
                data = getIntent().getByteArrayExtra("data");
                fragment = QrCodeFragment.newInstance(title, content, data);
                break;
            case FRAGMENT_UPDATE_PASSWORD:
                fragment = ProfileUpdateFragment.newInstance(1);
                break;
            case FRAGMENT_UPDATE_USERINFO:
                fragment = ProfileUpdateFragment.newInstance(0);
                break;
            case FRAGMENT_UPDATE_ROOM:
                long number = getIntent().getLongExtra("number", 0);
                fragment = RoomUpdateFragment.newInstance(number);
                break;
            case FRAGMENT_IMAGE:
                actionBar.hide();
                content = getIntent().getStringExtra("content");
                fragment = LargeImageFragment.newInstance(content);
                break;
            case FRAGMENT_ENTER_TEXT:
                title = getIntent().getStringExtra("title");
                String hint = getIntent().getStringExtra("hint");
                content = getIntent().getStringExtra("content");
                String extra = getIntent().getStringExtra("extra");
                fragment = EnterTextFragment.newInstance(title, hint, content, extra);
                break;
            case FRAGMENT_SETTING:
                fragment = new SettingFragment();
                break;
            case FRAGMENT_ENTER_CASH_AMOUNT:
                title = getIntent().getStringExtra("title");
                fragment = CashAdmireFragment.newInstance(title);
                break;
            case FRAGMENT_VIDEO:
                actionBar.hide();
                content = getIntent().getStringExtra("content");
                boolean isMute = getIntent().getBooleanExtra("isMute", false);
                fragment = VideoFragment.newInstance(content, isMute);
                break;
            case FRAGMENT_QRCODE_SIGNIN:
                content = getIntent().getStringExtra("content");
                fragment = QrcodeSigninFragment.newInstance(content);
                break;
            case FRAGMENT_BIND_STRIPE_ACCOUNT:
                fragment = BindStripeAccountFragment.newInstance();
                break;
            case FRAGMENT_ADD_MUSIC:
                title = getIntent().getStringExtra("title");
                fragment = AudioChooseFragment.newInstance(title);
                break;
            case FRAGMENT_APP_MUSIC:
                setActionBarTitle("App Music");
                number = getIntent().getLongExtra("number", 0);
                fragment = AppMusicFragment.newInstance(number);
                break;
            case FRAGMENT_SAT_USER_STATUS:
                String cardTitle = getIntent().getStringExtra("text");
                setActionBarTitle(cardTitle);
                long eventId = getIntent().getLongExtra("number", 0);
                fragment = SatUserStatusFragment.newInstance(eventId, cardTitle, 1);
                break;
            case FRAGMENT_CUPID_TRIVIA:
                // The profile lookup runs while the fragment below is created at once. The title
                // arrives later, is taken from the returned event's DeviceName, and is posted to
                // the UI thread before it touches the action bar.
                UserProxy.getInstance().getProfile(getIntent().getLongExtra("accountId", 0), true, new EventCallback() {
                    @Override
                    public void callback(Event event) {
                        ContainerActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setActionBarTitle(event.DeviceName);
                            }
                        });

                    }
                });
                // channelId and chatIds are the extras put by go(Context, int, long, long[],
                // String, long); chatIds is null when that extra is absent. whenShowQuiz rebuilds
                // the same fragment from the same extras.
                fragment = CardFragment.newInstance(this, 2, getIntent().getLongExtra("channelId", 0), getIntent().getLongArrayExtra("chatIds"));
                break;
            case FRAGMENT_OTHERS_CUPID_PROFILE:
                actionBar.show();
                long accountId = getIntent().getLongExtra("number", 0);
                fragment = UserProfileDetailFragment.newInstances(accountId);
                break;
            case FRAGMENT_CUPID_TYPE:
                actionBar.show();
                // events is the static list left by the last go(Activity, List, int, int) call in
                // this process, and index is that call's position. If the process started fresh,
                // the list is whatever the static still holds, possibly null.
                fragment = CollegeMapDetailFragment.newInstance(events, index);
                break;
            case FRAGMENT_VOTE_RECEIVE_TYPE:
                actionBar.hide();
                // "number" is read with getIntExtra here, matching the int that go(Context, int,
                // int, Long, Long, int) puts. A long-valued "number", as other helpers put, would
                // read as the default 0.
                fragment = VoteLandingPageFragment.newInstance(getIntent().getLongExtra("channelId", 0),
                        getIntent().getIntExtra("number", 0),
                        getIntent().getLongExtra("chatId", 0),
                        getIntent().getIntExtra("endingFlag", 0));
                break;
            case FRAGMENT_SET_ALAMR:
                actionBar.show();
                setActionBarTitle(getString(R.string.remind_me));
                // times is the string array put by goSetAlamrFragment, and is null if none was
                // given.
                fragment = SetNotificationFragment.newInstance(this,
                        getIntent().getLongExtra("eventId", 0),
                        getIntent().getLongExtra("chatId", 0),
                        getIntent().getStringArrayExtra("times"));
                break;
            case FRAGMENT_NOTIFICATION_TYPE:
                actionBar.show();
                long channelId = getIntent().getLongExtra("channelId", 0);
                // fragment is still null when the switch ends, so the attach step after it adds
                // nothing for this case. Only when the fetched event comes back with ret equal to
                // 1 is the fragment built and added on the UI thread. commitAllowingStateLoss is
                // used because the callback can run after the activity has saved its state, where
                // commit() would throw IllegalStateException.
                EventProxy.getInstance().getEvent(channelId, true, new EventCallback() {
                    @Override
                    public void callback(Event event) {
                        if (ret == 1) {
                            runOnUiThread(() -> {
                                setActionBarTitle(event.getTitle());
                                fragment = QuizContainerFragment.newInstance(ContainerActivity.this, event, 0, null);
                                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).show(fragment).commitAllowingStateLoss();
                            });
                        }
                    }
                });
                break;
            case FRAGMENT_MONSTER_PROFILE:
                actionBar.show();
                number = getIntent().getLongExtra("number", 0);
                // Follows the same deferred pattern as the notification case: the event with id
                // "number" is fetched first, and only when ret is 1 is the title set and the
                // fragment added on the UI thread with commitAllowingStateLoss.
                EventProxy.getInstance().getEvent(number, true, new EventCallback() {
                    @Override
                    public void callback(Event event) {
                        if (ret == 1) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setActionBarTitle(event.getTitle());
                                    fragment = MonsterDetailFragment.newInstanceToEvent(event);
                                    getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).show(fragment).commitAllowingStateLoss();
                                }
                            });
                        }
                    }
                });
                break;
            case FRAGMENT_BACK_UP_ACCOUNT:
                fragment = BackUpAccountFragment.newInstance();
                break;
            case FRAGMENT_FORGET_ACCOUNT:
                fragment = ForgetPasswordFragment.newInstance();
                break;
            case FRAGMENT_VIDEONEARBY:
                fragment = VideoNearbyFragment.getInstance(getIntent().getLongExtra("eventId", 0));
                break;
            case FRAGMENT_MEDIALIVEGRAM:
                content = getIntent().getStringExtra("content");
                fragment = MediaLiveGramFragment.newInstance(content);
                break;
            case FRAGMENT_BACK_UP_ACCOUNT_FROMLOGIN:
                // Same fragment type as FRAGMENT_BACK_UP_ACCOUNT, but built through the overload
                // that takes the true argument.
                fragment = BackUpAccountFragment.newInstance(true);
                break;
            case FRAGMENT_AUTOMEDIALIVEGRAM:
                eventId = getIntent().getLongExtra("eventId", 0);
                onChain = getIntent().getStringExtra("onChain");
                // eventId and onChain come from govideoAuto; the third argument is always true
                // from this case.
                fragment = AutoPlayForLivegramFragment.getInstance(eventId,onChain,true);
                break;
            case FRAGMENT_SELECTSTYTEMROOM:
                actionBar.show();
                setActionBarTitle("My YouTube");
                number = getIntent().getLongExtra("number", 0);
                // The "eventId" extra is held under the name change; the six-argument go overload
                // puts its change argument under that key.
                long change = getIntent().getLongExtra("eventId", 0);
                // getStringArrayListExtra returns the list only when the stored value is an
                // ArrayList of strings. The helper that puts it casts a List to Serializable, so
                // an ArrayList passes through.
                ArrayList<String> idList = getIntent().getStringArrayListExtra("idList");
                boolean isshow = getIntent().getBooleanExtra("isshow", false);
                fragment = SelectSystemRoomFragment.getInstance(number, change,idList,isshow);
                break;
            case FRAGMENT_SUB_YOUTUBE:
                number = getIntent().getLongExtra("number", 0);
                fragment = YouTubeSubscriptionFragment.newInstance(number);
                break;
            case FRAGMENT_SELECTGROUPMEMBER:
                actionBar.show();
                setActionBarTitle(getString(R.string.select_member));
                onChain = getIntent().getStringExtra("onChain");
                String gk = getIntent().getStringExtra("gk");
                // A missing mode gives 3 and a missing isPremium gives true; go(Context, String,
                // String, int, int, boolean) always puts both.
                int mode = getIntent().getIntExtra("mode", 3);
                boolean isPremium = getIntent().getBooleanExtra("isPremium", true);
                fragment = SelectGroupMemberFragment.newInstance(onChain, gk, mode, isPremium);
                break;
            case FRAGMENT_CIRCLEFORM:
                actionBar.show();
                setActionBarTitle(getString(R.string.tip_create_circle));
                // A missing eventId gives -1 here, as when goCircleForm is passed a null Long.
                eventId = getIntent().getLongExtra("eventId", -1);
                fragment = CircleFormFragment.newInstance(eventId);
                break;
            case FRAGMENT_SUB_YOUTUBE_PAGE:
                eventId = getIntent().getLongExtra("eventId", 0);
                content = getIntent().getStringExtra("content");
                // isshow is reused to hold the "isyoutube" extra, which go(Context, int, String,
                // Long, boolean) puts.
                isshow = getIntent().getBooleanExtra("isyoutube", false);
                fragment = YouTubeSubPageFragment.newInstance(eventId, content,isshow);
                break;
            case FRAGMENT_AT_CONTACT_FRAGMENT:
                actionBar.show();
                title = getIntent().getStringExtra("title");
                setActionBarTitle(title);
                onChain = getIntent().getStringExtra("onChain");
                gk = getIntent().getStringExtra("gk");
                fragment = SelectAtMemberFragment.newInstance(onChain, gk);
                break;
            case FRAGMENT_YOUTUBE_OR_MYVIDEO:
                actionBar.show();
                setActionBarTitle("My YouTube");
                number = getIntent().getLongExtra("number", 0);
                eventId = getIntent().getLongExtra("eventId", 0);
                fragment = MyYoutubeOrVideoFragment.getInstance(number,eventId);
                break;
            case FRAGMENT_COLOR_THEMES:
                actionBar.show();
                setActionBarTitle(getApplication().getString(R.string.color_theme));
                fragment = ColorThemesFragment.getInstance();
                break;
            case FRAGMENT_CREATE_PLAYLIST:
                actionBar.show();
                setActionBarTitle(getApplication().getString(R.string.create_custom_playlist));
                // The primitive longs are boxed into Long locals before being passed to the
                // factory.
                Long number1 = getIntent().getLongExtra("number", 0);
                Long eventId1 = getIntent().getLongExtra("eventId", 0);
                fragment = CreatPlaylistFragment.getInstance(number1,eventId1);
                break;
            case FRAGMENT_CREATE_PLAYLIST_FORM_YOUTUBE:
                actionBar.show();
                setActionBarTitle(getApplication().getString(R.string.create_custom_playlist));
                String websiteUrl = getIntent().getStringExtra("content");
                // The URL is taken from the "content" extra; the true argument selects the
                // overload used only by this case.
                fragment = CreatPlaylistFragment.getInstance(websiteUrl,true);
                break;
            case FRAGMENT_CREATE_YOUTUBE_SUBSCRIBE:
                actionBar.show();
                setActionBarTitle(getApplication().getString(R.string.create_youtube_subscription));
                fragment = CreateYoutubeSubscribeFragment.getInstance();
                break;
            case FRAGMENT_BOT_FOLLOWER:
                title = getIntent().getStringExtra("title");
                fid = getIntent().getLongExtra("fid", -1);
                names = getIntent().getStringExtra("names");
                String botId = getIntent().getStringExtra("botId");
                fragment = BotFollowerContactFragment.newInstance(title, fid, names,botId);
                break;
            case FRAGMENT_CATTERY:
                actionBar.hide();
                long fatherId = getIntent().getLongExtra("fatherId", 0);
                long motherId = getIntent().getLongExtra("motherId", 0);
                fragment = CatteryFragment.newInstance(fatherId, motherId);
                break;
            case FRAGMENT_FORWARD_GROUP_MESSAGE:
                Intent intent = getIntent();
                actionBar.show();
                setActionBarTitle(getString(R.string.forward));
                // The four values are the Chat fields that goForward copies: FromID, OriginalID,
                // Address (stored as "originalItem") and Message.
                fragment = SelectForwardGroupFragment.newInstance(intent.getLongExtra("fromID", 0), intent.getLongExtra("originalID", 0), intent.getStringExtra("originalItem"), intent.getStringExtra("message"));
                break;
            case FRAGMENT_GET_ACCOUNT:
                content=getIntent().getStringExtra("content");
                // Keeps the text from the first "{" to the end; for example "key:{\"a\":1}"
                // becomes "{\"a\":1}", which Gson then maps onto KeyBean. With no "{" present,
                // indexOf returns -1 and substring throws StringIndexOutOfBoundsException; a null
                // content throws NullPointerException.
                String s = content.substring(content.indexOf("{"), content.length());
                Gson gson = new Gson();
                fragment=ForgetPasswordFragment.newInstance(gson.fromJson(s,KeyBean.class));
                break;
            case FRAGMENT_FORWARD_LIVE_BOARD:
                actionBar.show();
                setActionBarTitle(getString(R.string.chat_live_board));
                // This is the only case that turns on the swipe-back gesture, and only from the
                // left edge.
                SwipeBackLayout swipeBackLayout = getSwipeBackLayout();
                swipeBackLayout.setEnableGesture(true);
                swipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
                fragment = GroupLiveBoardFragment.newInstance(getIntent().getStringExtra("onChain"), getIntent().getStringExtra("gk"));
                break;
            case FRAGMENT_APPLICATION_LIST:
                actionBar.show();
                setActionBarTitle(getString(R.string.group_invite));
                fragment = ApplicationListFragment.newInstance(getIntent().getStringExtra("onChain"), getIntent().getStringExtra("gk"));
                break;
            case FRAGMENT_GROUP_PROFILE:
                actionBar.show();
                setActionBarTitle(getIntent().getStringExtra("title"));
                fragment = GroupItemProfileFragment.newInstance(getIntent().getStringExtra("onChain"), getIntent().getStringExtra("gk"));
                break;
            case FRAGMENT_GROUP_TRANSFER:
                actionBar.show();
                setActionBarTitle(getIntent().getStringExtra("title"));
                fragment = SelectTransferMemberFragment.newInstance(getIntent().getStringExtra("onChain"), getIntent().getStringExtra("gk"));
                break;
            case FRAGMENT_BOT_TRANSFER:
                actionBar.show();
                setActionBarTitle(getIntent().getStringExtra("title"));
                // Reuses the group transfer fragment, with botId passed in the slot that gk fills
                // above and an extra true argument.
                fragment = SelectTransferMemberFragment.newInstance(getIntent().getStringExtra("onChain"), getIntent().getStringExtra("botId"),true);
                break;
            case FRAGMENT_FORBIDDEN_LIST:
                actionBar.show();
                setActionBarTitle(getString(R.string.prohibited_list));
                fragment = ProhibitedListFragment.newInstance(getIntent().getStringExtra("onChain"), getIntent().getStringExtra("gk"));
                break;
            case FRAGMENT_REMOVE_LIST:
                actionBar.show();
                setActionBarTitle(getIntent().getStringExtra("title"));
                fragment = MemberRemoveFragment.newInstance(getIntent().getStringExtra("onChain"), getIntent().getStringExtra("gk"));
                break;
            case FRAGMENT_MEMBER_LIST:
                actionBar.show();
                setActionBarTitle(getIntent().getStringExtra("title"));
                fragment = MemberAllListFragment.newInstance(getIntent().getStringExtra("onChain"), getIntent().getStringExtra("gk"));
                break;
            case FRAGMENT_STREAMER_LIST:
                actionBar.show();
                setActionBarTitle(getString(R.string.streamer_list));
                fragment = StreamerListFragment.newInstance(getIntent().getStringExtra("onChain"), getIntent().getStringExtra("gk"));
                break;
            case FRAGMENT_CHOOSE_STREAMER_MEMBERS:
                // Sets neither the action bar visibility nor the title, and passes every value
                // read from the Intent straight to the fragment; fid again falls back to -1.
                fragment = ChooseStreamerFragment.newInstance(getIntent().getStringExtra("onChain"), getIntent().getStringExtra("gk"), getIntent().getStringExtra("title"), getIntent().getLongExtra("fid", -1), getIntent().getStringExtra("names"));
                break;
            case FRAGMENT_EDIT_GROUP_INFO:
                actionBar.show();
                setActionBarTitle(getIntent().getStringExtra("title"));
                fragment = UpdateGroupInfoFragment.newInstance(getIntent().getStringExtra("onChain"), getIntent().getStringExtra("gk"));
                break;
            case FRAGMENT_GROUP_INVITE:
                actionBar.show();
                setActionBarTitle(getIntent().getStringExtra("title"));
                fragment = GroupItemInviteFragment.newInstance(getIntent().getStringExtra("onChain"), getIntent().getStringExtra("gk"));
                break;
            case FRAGMENT_PROFILE_PRIVACY:
                actionBar.show();
                setActionBarTitle(getString(R.string.privacy));
                fragment = UpdatePrivacyFragment.newInstance();
                break;
            case FRAGMENT_GROUP_QRCODE:
                actionBar.show();
                setActionBarTitle(getString(R.string.tip_group_qrcode));
                fragment = GroupQrcodeFragment.newInstance(getIntent().getStringExtra("gk"), getIntent().getStringExtra("onChain"));
                break;
            case FRAGMENT_BOT_QRCODE:
                actionBar.show();
                setActionBarTitle(getString(R.string.tip_bot_qrcode));
                fragment = BotQrcodeFragment.newInstance(getIntent().getStringExtra("gk"), getIntent().getStringExtra("onChain"));
                break;
            case FRAGMENT_FRIEND_ITEM:
                actionBar.show();
                accountId = getIntent().getLongExtra("accountId", 0);
                fragment = FriendItemFragment.newInstance(accountId);
                break;
            case FRAGMENT_VIDEOPLAYLIST:
                actionBar.show();
                setActionBarTitle("Video");
                accountId = getIntent().getLongExtra("accountId", 0);
                fragment = BotVideoPlayListFragment.getInstance(accountId);
                break;
            case FRAGMENT_COMBINE_FORWARD:
                intent = getIntent();
                actionBar.show();
                setActionBarTitle(getString(R.string.forward));
                // A missing isCombine extra gives false.
                fragment = CombineForwardFragment.newInstance(intent.getStringExtra("onChain"), intent.getStringExtra("gk"), intent.getStringExtra("messageIds"), intent.getBooleanExtra("isCombine",false));
                break;
            case FRAGMENT_COMBINE_HISTORY:
                intent = getIntent();
                actionBar.show();
                setActionBarTitle(getString(R.string.tip_chat_history));
                fragment = CombineHistoryFragment.newInstance(intent.getStringExtra("onChain"), intent.getStringExtra("gk"), intent.getStringExtra("messageId"),intent.getStringExtra("message"));
                break;
            case FRAGMENT_REFLECT:
                // PluginManager supplies an object for the class path, which must be both a
                // Fragment and a ComponentFragment, or one of the two casts throws
                // ClassCastException. The fragment receives every extra of the Intent, flag
                // included, through setBundle.
                fragment = (Fragment) PluginManager.getPlugin(getIntent().getStringExtra(CLASS_PATH));
                ((ComponentFragment) fragment).setBundle(getIntent().getExtras());
                break;
        }

        // A flag with no matching case, or a case that sets no fragment, leaves fragment null, and
        // then nothing is added to the container. A recreated activity keeps the restored one.
        Fragment restored = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (restored != null) {
            fragment = restored;
        } else if (fragment != null) {
            // commit() throws IllegalStateException only after the activity has saved its state,
            // which cannot yet have happened while onCreate runs.
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).show(fragment).commit();
        }
    }


    /**
     * Unregistering before super.onDestroy ends bus delivery; without it the bus would keep a
     * reference to this activity and keep calling its handlers after it is destroyed.
     */
    @Override
    public void onDestroy() {
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    /**
     * Any SwitchLanguageEvent posted while this activity is registered closes it; the event's
     * contents are not read.
     */
    @Subscribe
    public void whenSwitchLanguage(final SwitchLanguageEvent event) {
        finish();
    }

    /**
     * Forwards the result to the fragment field, which by then may be the restored fragment, the
     * one created in onCreate, or one swapped in by a callback or bus handler. It relies on that
     * field having been set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        this.fragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The caller chooses the flag; the FRAGMENT_NOTIFICATION_TYPE case reads the "channelId" extra
     * put here.
     */
    public static void goNotificationChannel(Context context, int flag, long channelId) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", flag);
        intent.putExtra("channelId", channelId);
        context.startActivity(intent);
    }

    /**
     * Leaves out contractName, so the transfer case reads null for it. The result returns to the
     * caller under request code 49, as in the overload below.
     */
    public static void goTransferZodiac(Activity activity, String title, long tid) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag", FRAGMENT_TRANSFER_ZODIAC);
        intent.putExtra("title", title);
        intent.putExtra("tid", tid);
        activity.startActivityForResult(intent, 49);
    }

    public static void goTransferZodiac(Activity activity, String title, long tid, String contractName) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag", FRAGMENT_TRANSFER_ZODIAC);
        intent.putExtra("title", title);
        intent.putExtra("tid", tid);
        intent.putExtra("contractName", contractName);
        activity.startActivityForResult(intent, 49);
    }

    /**
     * Started for a result with request code 50; the claim case hides the action bar.
     */
    public static void goClaimZodiac(Activity activity) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag", FRAGMENT_CLAIM_ZODIAC);
        activity.startActivityForResult(intent, 50);
    }

    /**
     * Does not start this activity; the wallet screen is opened through WalletActivity.go.
     */
    public static void goWalletPortalActivity(Activity activity) {
        WalletActivity.go(activity);
    }

    /**
     * The charge screen, where the wechat channel tops up the wallet.
     */
    public static void goWeixinRecharge(Activity activity) {
        PaymentActivity.goPay(activity);
    }

    /**
     * Puts only the flag; the import case reads no extras.
     */
    public static void goImportZodiac(Context context) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", FRAGMENT_IMPORT_ZODIAC);
        context.startActivity(intent);
    }

    public static void goZodiacMotherList(Activity activity) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag", FRAGMENT_ZODIAC_BREED_LIST);
        activity.startActivity(intent);
    }

    /**
     * A Long argument binds to putExtra(String, Serializable), and the stored object is still a
     * Long, so getLongExtra reads it back. A null Long leaves the reader on its default of 0.
     */
    public static void goZodiacBreedStatus(Context context, Long father_id, Long mother_id, Long child_id) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", FRAGMENT_BREED_ZODIAC);
        intent.putExtra("father_id", father_id);
        intent.putExtra("mother_id", mother_id);
        intent.putExtra("child_id", child_id);
        context.startActivity(intent);
    }

    /**
     * The lottery case reads "type" with getIntExtra, defaulting to 0.
     */
    public static void goZodiacLottery(Context context, int type) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", FRAGMENT_ZODIAC_LOTTERY);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }


    /**
     * The flag is the caller's choice; the FRAGMENT_SET_ALAMR case reads eventId, chatId and times
     * under these keys.
     */
    public static void goSetAlamrFragment(Context context, int flag, Long eventId, Long chatId, String[] times) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", flag);
        intent.putExtra("eventId", eventId);
        intent.putExtra("chatId", chatId);
        intent.putExtra("times", times);
        context.startActivity(intent);
    }

    /**
     * Leaves the login for the main container; tabs names the tab asked for, null for the default.
     */
    public static void goContainer(Activity activity, String tabs) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("tabs", tabs);
        // NEW_TASK together with CLEAR_TASK removes the activities already in the task, so
        // MainActivity becomes its only activity; finish then also closes the calling activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Puts only the flag, for cases that read no extras or rely on their defaults, such as
     * FRAGMENT_MORE, FRAGMENT_SETTING or FRAGMENT_COLOR_THEMES.
     */
    public static void go(Context context, int flag) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", flag);
        context.startActivity(intent);
    }

    /**
     * Matches the FRAGMENT_SELECTGROUPMEMBER case, which reads all five values under these keys.
     */
    public static void go(Context context, String onChain, String gk, int mode, int flag, boolean isPremium) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", flag);
        intent.putExtra("gk", gk);
        intent.putExtra("mode", mode);
        intent.putExtra("onChain", onChain);
        intent.putExtra("isPremium", isPremium);
        context.startActivity(intent);
    }

    /**
     * Matches FRAGMENT_SUB_YOUTUBE_PAGE, which reads the boolean back as "isyoutube" into its
     * isshow local.
     */
    public static void go(Context context, int flag, String content, Long eventId, boolean isyoutube) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", flag);
        intent.putExtra("content", content);
        intent.putExtra("eventId", eventId);
        intent.putExtra("isyoutube", isyoutube);
        context.startActivity(intent);
    }

    /**
     * Matches FRAGMENT_CUPID_TRIVIA, which reads accountId for the profile lookup and channelId
     * and chatIds for the card fragment; whenShowQuiz reads the last two again from the same
     * Intent.
     */
    public static void go(Context context, int flag, long channelId, long[] chatIds, String title, long accountId) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", flag);
        intent.putExtra("channelId", channelId);
        intent.putExtra("chatIds", chatIds);
        intent.putExtra("title", title);
        intent.putExtra("accountId", accountId);
        context.startActivity(intent);
    }

    /**
     * Puts one string under "content", the key read by FRAGMENT_IMAGE, FRAGMENT_QRCODE_SIGNIN,
     * FRAGMENT_MEDIALIVEGRAM and FRAGMENT_CREATE_PLAYLIST_FORM_YOUTUBE.
     */
    public static void go(Context context, int flag, String content) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", flag);
        intent.putExtra("content", content);
        context.startActivity(intent);
    }

    /**
     * Matches FRAGMENT_VIDEO, which reads content and isMute; a missing isMute would read as
     * false.
     */
    public static void viewVideo(Context context, int flag, String content, boolean isMute) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", flag);
        intent.putExtra("isMute", isMute);
        intent.putExtra("content", content);
        context.startActivity(intent);
    }

    /**
     * number is put as an int, so FRAGMENT_VOTE_RECEIVE_TYPE reads it with getIntExtra, while
     * channelId and chatId are read as longs.
     */
    public static void go(Context context, int flag, int number, Long channelId, Long chatId, int endingFlag) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", flag);
        intent.putExtra("number", number);
        intent.putExtra("chatId", chatId);
        intent.putExtra("channelId", channelId);
        intent.putExtra("endingFlag", endingFlag);
        context.startActivity(intent);
    }

    /**
     * number is put as a Long object and read with getLongExtra by cases such as
     * FRAGMENT_UPDATE_ROOM, FRAGMENT_APP_MUSIC, FRAGMENT_MONSTER_PROFILE and FRAGMENT_SUB_YOUTUBE.
     */
    public static void go(Context context, int flag, Long number) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", flag);
        intent.putExtra("number", number);
        context.startActivity(intent);
    }

    /**
     * change is stored under "eventId", and idList under "idList" through a Serializable cast,
     * which throws ClassCastException if the list's class is not Serializable.
     */
    public static void go(Context context, int flag, Long number, Long change, List<String> idList, boolean isshow) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", flag);
        intent.putExtra("number", number);
        intent.putExtra("eventId", change);
        intent.putExtra("idList", (Serializable) idList);
        intent.putExtra("isshow", isshow);
        context.startActivity(intent);
    }

    /**
     * "number" and "text" are the keys that FRAGMENT_BROADCASTING_STATION and
     * FRAGMENT_SAT_USER_STATUS read for the id and the action bar title.
     */
    public static void go(Context context, int flag, Long number, String text) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", flag);
        intent.putExtra("number", number);
        intent.putExtra("text", text);
        context.startActivity(intent);
    }

    public static void go(Context context, int flag, Long number, Long change, String text) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", flag);
        intent.putExtra("number", number);
        intent.putExtra("cnumber", change);
        intent.putExtra("text", text);
        context.startActivity(intent);
    }

    /**
     * Matches FRAGMENT_QRCODE, which reads title, content and the byte array under these keys.
     */
    public static void go(Context context, int flag, String title, String content, byte[] data) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", flag);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("data", data);
        context.startActivity(intent);
    }

    /**
     * Adds onChain to the QR code extras, for FRAGMENT_ADD_FRIEND_QRCODE.
     */
    public static void go(Context context, int flag, String title, String content, String onChain, byte[] data) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", flag);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("data", data);
        intent.putExtra("onChain", onChain);
        context.startActivity(intent);
    }

    /**
     * The result comes back to the caller under its own requestCode; title, hint and content are
     * read by the FRAGMENT_ENTER_TEXT case, where extra is then null.
     */
    public static void goForResult(Activity activity, int flag, int requestCode, String title, String hint, String content) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag", flag);
        intent.putExtra("title", title);
        intent.putExtra("hint", hint);
        intent.putExtra("content", content);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Puts only a title, the one extra read by cases such as FRAGMENT_ENTER_CASH_AMOUNT,
     * FRAGMENT_ADD_MUSIC and FRAGMENT_ADD_FROM_CONTACT.
     */
    public static void goForResult(Activity activity, int flag, int requestCode, String title) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag", flag);
        intent.putExtra("title", title);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The full FRAGMENT_ENTER_TEXT set, adding the "extra" string that the shorter overload leaves
     * out.
     */
    public static void goForResult(Activity activity, int flag, int requestCode, String title, String hint, String content, String extra) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag", flag);
        intent.putExtra("title", title);
        intent.putExtra("hint", hint);
        intent.putExtra("content", content);
        intent.putExtra("extra", extra);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Matches FRAGMENT_AT_CONTACT_FRAGMENT, which uses the title for the action bar and passes
     * onChain and gk to the fragment.
     */
    public static void goForAtResult(Activity activity, int flag, int requestCode, String title, String onChain, String gk) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag", flag);
        intent.putExtra("title", title);
        intent.putExtra("onChain", onChain);
        intent.putExtra("gk", gk);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Always uses FRAGMENT_ENTER_CASH_AMOUNT, and the result returns under the fixed request code
     * 24.
     */
    public static void goForCash(Activity activity, String title) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag", FRAGMENT_ENTER_CASH_AMOUNT);
        intent.putExtra("title", title);
        activity.startActivityForResult(intent, 24);
    }

    /**
     * The title comes from the contact_friends string resource, read through the caller's
     * resources.
     */
    public static void goContact(Activity activity) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag", FRAGMENT_ADD_FROM_CONTACT);
        intent.putExtra("title", activity.getResources().getString(R.string.contact_friends));
        activity.startActivity(intent);
    }

    /**
     * The title comes from a string resource; fid and eosChain are passed on unchanged to the
     * member chooser.
     */
    public static void goChooseMembers(Activity activity, long fid, boolean eosChain) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag", FRAGMENT_CHOOSE_VROOM_MEMBERS);
        intent.putExtra("fid", fid);
        intent.putExtra("eosChain",eosChain);
        intent.putExtra("title", activity.getResources().getString(R.string.choose_vroom_members));
        activity.startActivity(intent);
    }

    /**
     * The title is the transfer_owner string; onChain and gk identify the group for the transfer
     * fragment.
     */
    public static void goGroupTransfer(FragmentActivity activity, String onChain, String gk) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag", FRAGMENT_GROUP_TRANSFER);
        intent.putExtra("onChain", onChain);
        intent.putExtra("gk", gk);
        intent.putExtra("title", activity.getString(R.string.transfer_owner));
        activity.startActivity(intent);
    }

    /**
     * Same title as the group transfer, but puts botId instead of gk, which the
     * FRAGMENT_BOT_TRANSFER case reads.
     */
    public static void goBotTransfer(FragmentActivity activity, String onChain, String botId) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag", FRAGMENT_BOT_TRANSFER);
        intent.putExtra("onChain", onChain);
        intent.putExtra("botId", botId);
        intent.putExtra("title", activity.getString(R.string.transfer_owner));
        activity.startActivity(intent);
    }

    /**
     * FRAGMENT_CHOOSE_MESSAGE_MEMBERS is private, so this helper is the way in from other classes.
     */
    public static void goMessageTarget(Activity activity, long fid, String names) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag", FRAGMENT_CHOOSE_MESSAGE_MEMBERS);
        intent.putExtra("fid", fid);
        intent.putExtra("title", activity.getResources().getString(R.string.choose_message_members));
        intent.putExtra("names", names);
        activity.startActivity(intent);
    }

    /**
     * The title is the member_list string, read back by the FRAGMENT_REMOVE_LIST case for the
     * action bar.
     */
    public static void goRemoveMember(Activity activity, String onChain, String gk) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag", FRAGMENT_REMOVE_LIST);
        intent.putExtra("onChain", onChain);
        intent.putExtra("gk", gk);
        intent.putExtra("title", activity.getString(R.string.member_list));
        activity.startActivity(intent);
    }

    /**
     * Reuses the choose_message_members title; the streamer chooser reads all five values.
     */
    public static void goSelectStreamer(Activity activity, String onChain, String gk, long fid, String names) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag", FRAGMENT_CHOOSE_STREAMER_MEMBERS);
        intent.putExtra("onChain", onChain);
        intent.putExtra("gk", gk);
        intent.putExtra("fid", fid);
        intent.putExtra("title", activity.getResources().getString(R.string.choose_message_members));
        intent.putExtra("names", names);
        activity.startActivity(intent);
    }

    /**
     * The title is the follower string; names and fid are passed through as given.
     */
    public static void goBotFollowerList(Activity activity, String botId, long fid, String names) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag", FRAGMENT_BOT_FOLLOWER);
        intent.putExtra("fid", fid);
        intent.putExtra("botId", botId);
        intent.putExtra("title", activity.getResources().getString(R.string.follower));
        intent.putExtra("names", names);
        activity.startActivity(intent);
    }


    /**
     * No flag is put here, so the flag comes from the bundle if it has one and otherwise defaults
     * to FRAGMENT_REFLECT. The bundle should then carry the CLASS_PATH key.
     */
    public static void reflectForResult(Activity activity, Bundle bundle, int requestCode) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Adds the pair fragment to the container on top of what is already there, rather than
     * replacing it, and makes it the fragment field, so later activity results go to it. It uses
     * commit(), so it has to run before the activity saves its state.
     */
    @Subscribe
    public void whenShowPair(ShowPairEvent event) {
        if (event != null) {
            actionBar.hide();
            fragment = PairFragment.newInstance(event.sum, event.correctNumber, event.activeUserId, event.accessedUserId, event.channelId);
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).show(fragment).commit();
            }
        }
    }

    /**
     * Builds the same card fragment as FRAGMENT_CUPID_TRIVIA from the launching Intent's channelId
     * and chatIds, then adds it on top of the current one and makes it the fragment field.
     */
    @Subscribe
    public void whenShowQuiz(ShowQuizEvent event) {
        if (event != null) {
            fragment = CardFragment.newInstance(this, 2, getIntent().getLongExtra("channelId", 0), getIntent().getLongArrayExtra("chatIds"));
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).show(fragment).commit();
            }
        }
    }


    /**
     * The list goes through the static events field rather than the Intent, so it is only
     * available while this process keeps it, and a later call overwrites it.
     */
    public static void go(Activity activity, List<Event> events, int index, int flag) {
        ContainerActivity.events = events;
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag", flag);
        intent.putExtra("index", index);
        activity.startActivity(intent);
    }

    /**
     * Starts the FRAGMENT_CALCULATE case. A missing radius would read as 100 there; here it is
     * always put.
     */
    public static void goCalculate(Activity activity, long eventId, String dataString, int monthOfYear, int dayOfMonth, int symbol, int fromFlag,int radius) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag", FRAGMENT_CALCULATE);
        intent.putExtra("eventId", eventId);
        intent.putExtra("dataString",dataString);
        intent.putExtra("monthOfYear", monthOfYear);
        intent.putExtra("dayOfMonth", dayOfMonth);
        intent.putExtra("symbol", symbol);
        intent.putExtra("fromFlag", fromFlag);
        intent.putExtra("radius", radius);
        activity.startActivity(intent);
    }

    /**
     * The space case uses title for the action bar, and reads eventId and symbol with 0 as the
     * default.
     */
    public static void goSpace(Activity activity, long eventId, String title,int symbol) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag", FRAGMENT_SPACE);
        intent.putExtra("eventId", eventId);
        intent.putExtra("title", title);
        intent.putExtra("symbol", symbol);
        activity.startActivity(intent);
    }

    /**
     * Matches FRAGMENT_INVITE_FRIENDS, which reads onChain and uses title for the action bar.
     */
    public static void go(Activity activity, String onChain, String title, int flag) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag", flag);
        intent.putExtra("onChain", onChain);
        intent.putExtra("title", title);
        activity.startActivity(intent);
    }
    /**
     * Puts eventId, the only extra the FRAGMENT_VIDEONEARBY case reads.
     */
    public static void govideoNearby(Activity activity, long eventId , int flag) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag", flag);
        intent.putExtra("eventId", eventId);
        activity.startActivity(intent);
    }
    /**
     * Matches FRAGMENT_AUTOMEDIALIVEGRAM, which reads eventId and onChain.
     */
    public static void govideoAuto(Activity activity, String onChain, long eventId, int flag) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag", flag);
        intent.putExtra("onChain", onChain);
        intent.putExtra("eventId", eventId);
        activity.startActivity(intent);
    }

    /**
     * A null eventId stores null, so the circle form case falls back to -1.
     */
    public static void goCircleForm(Activity activity, Long eventId) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag",FRAGMENT_CIRCLEFORM);
        intent.putExtra("eventId", eventId);
        activity.startActivity(intent);
    }

    /**
     * Puts no title; the application list case uses the group_invite string instead.
     */
    public static void goApplicationList(FragmentActivity activity, String onChain, String gk) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag",FRAGMENT_APPLICATION_LIST);
        intent.putExtra("onChain", onChain);
        intent.putExtra("gk", gk);
        activity.startActivity(intent);
    }

    /**
     * Unlike goForbiddenList and goStreamerList, puts a title, which FRAGMENT_MEMBER_LIST shows.
     */
    public static void goAllGroupMembers(FragmentActivity activity, String onChain, String gk) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag",FRAGMENT_MEMBER_LIST);
        intent.putExtra("onChain", onChain);
        intent.putExtra("gk", gk);
        intent.putExtra("title", activity.getString(R.string.member_list));
        activity.startActivity(intent);
    }

    /**
     * The forbidden list case takes its title from the prohibited_list resource, so none is put
     * here.
     */
    public static void goForbiddenList(FragmentActivity activity, String onChain, String gk) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag", FRAGMENT_FORBIDDEN_LIST);
        intent.putExtra("onChain", onChain);
        intent.putExtra("gk", gk);
        activity.startActivity(intent);
    }

    /**
     * The streamer list case sets its own title from the streamer_list resource.
     */
    public static void goStreamerList(FragmentActivity activity, String onChain, String gk) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag", FRAGMENT_STREAMER_LIST);
        intent.putExtra("onChain", onChain);
        intent.putExtra("gk", gk);
        activity.startActivity(intent);
    }
    /**
     * gk comes before onChain here, the same order the QR code fragment factory takes them.
     */
    public static void goGroupQrCode(FragmentActivity activity, String gk, String onChain) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag", FRAGMENT_GROUP_QRCODE);
        intent.putExtra("gk", gk);
        intent.putExtra("onChain", onChain);
        activity.startActivity(intent);
    }
    /**
     * Same extras as goGroupQrCode, under FRAGMENT_BOT_QRCODE.
     */
    public static void goBotQrCode(FragmentActivity activity, String gk, String onChain) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag", FRAGMENT_BOT_QRCODE);
        intent.putExtra("gk", gk);
        intent.putExtra("onChain", onChain);
        activity.startActivity(intent);
    }
    /**
     * title, onChain and gk are all read by FRAGMENT_GROUP_PROFILE.
     */
    public static void groupProfile(Activity activity , String onChain,String title,String gk){
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag",FRAGMENT_GROUP_PROFILE);
        intent.putExtra("onChain", onChain);
        intent.putExtra("title", title);
        intent.putExtra("gk",gk);
        activity.startActivity(intent);
    }
    /**
     * Matches FRAGMENT_GROUP_INVITE, which shows the given title.
     */
    public static void groupInvite(Activity activity , String onChain,String title,String gk){
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag",FRAGMENT_GROUP_INVITE);
        intent.putExtra("onChain", onChain);
        intent.putExtra("title", title);
        intent.putExtra("gk",gk);
        activity.startActivity(intent);
    }

    /**
     * The title is the edit_group_info string, read back by the edit case for the action bar.
     */
    public static void goEditGroupInfo(FragmentActivity activity, String onChain, String gk) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag",FRAGMENT_EDIT_GROUP_INFO);
        intent.putExtra("onChain", onChain);
        intent.putExtra("title", activity.getString(R.string.edit_group_info));
        intent.putExtra("gk",gk);
        activity.startActivity(intent);
    }
    /**
     * Copies four fields out of chat, storing Address as "originalItem"; a null chat throws
     * NullPointerException before anything starts.
     */
    public static void goForward(Activity activity, Chat chat, int flag) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag", flag);
        intent.putExtra("fromID", chat.FromID);
        intent.putExtra("originalID",chat.OriginalID);
        intent.putExtra("originalItem",chat.Address);
        intent.putExtra("message",chat.Message);
        activity.startActivity(intent);
    }

    /**
     * Matches FRAGMENT_COMBINE_FORWARD, which reads messageIds and isCombine along with onChain
     * and gk.
     */
    public static void goCombineForward(Activity activity, String onChain, String gk, String messageIds, boolean isCombine) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag", FRAGMENT_COMBINE_FORWARD);
        intent.putExtra("onChain", onChain);
        intent.putExtra("gk", gk);
        intent.putExtra("messageIds", messageIds);
        intent.putExtra("isCombine", isCombine);
        activity.startActivity(intent);
    }

    /**
     * Matches FRAGMENT_COMBINE_HISTORY, which reads a single messageId and the message text.
     */
    public static void chatHistory(Activity activity, String onChain, String gk, String messageId, String message) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag", FRAGMENT_COMBINE_HISTORY);
        intent.putExtra("onChain", onChain);
        intent.putExtra("gk", gk);
        intent.putExtra("messageId", messageId);
        intent.putExtra("message", message);
        activity.startActivity(intent);
    }

    /**
     * Opens the live board case, the one case that turns on the left-edge swipe-back gesture.
     */
    public static void goLiveBoard(FragmentActivity activity, String onChain, String gk){
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag",FRAGMENT_FORWARD_LIVE_BOARD);
        intent.putExtra("gk",gk);
        intent.putExtra("onChain", onChain);
        activity.startActivity(intent);
    }


    /**
     * The content must contain a "{" followed by JSON that Gson can map onto KeyBean, because the
     * FRAGMENT_GET_ACCOUNT case cuts the string there before parsing.
     */
    public static void goGetAccount(Context context, int flag, String content) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", flag);
        intent.putExtra("content", content);
        context.startActivity(intent);
    }
    /**
     * Puts only the flag; the privacy case reads no extras.
     */
    public static void goUpdatePrivacy(Context context) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("flag", FRAGMENT_PROFILE_PRIVACY);
        context.startActivity(intent);
    }


    /**
     * The friend item case reads accountId with a default of 0.
     */
    public static void goFriendItem(Activity activity, Long accountId) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag", FRAGMENT_FRIEND_ITEM);
        intent.putExtra("accountId", accountId);
        activity.startActivity(intent);
    }
    /**
     * The result comes back to the caller under the given requestCode; the playlist case reads
     * accountId and sets a fixed "Video" title.
     */
    public static void goVideoListPlay(Activity activity, Long accountId,int requestCode) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("flag", FRAGMENT_VIDEOPLAYLIST);
        intent.putExtra("accountId", accountId);
        activity.startActivityForResult(intent, requestCode);
    }

}
