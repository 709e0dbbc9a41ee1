/*
 * Backs a RecyclerView with one list of Entry rows built from optional header objects, a menu
 * section and a normal data section, then picks a tile holder for each row. joinInitData rebuilds
 * the full `list` in a fixed order, and filtEntries copies the rows that pass the text filter into
 * `shows`, which is what the RecyclerView and the sticky-header adapter read. The append methods
 * grow both lists in place. getItemViewType maps each row to a view type from its class, its own
 * fields, the adapter style and the main Event, and onCreateViewHolder builds the holder for that
 * type. setMainEvent must run before any Chat, Like or Event row is typed or any holder is
 * created, because those paths read mEvent directly.
 */
package com.garmeren.android.fragments.helper;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.ExtraObject;
import com.garmeren.android.model.Geo;
import com.garmeren.android.model.Like;
import com.garmeren.android.model.Photo;
import com.garmeren.android.model.Quiz;
import com.garmeren.android.utils.CustomizeFactory;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.APPSHolder;
import com.garmeren.android.view.timeline.CcdnNodeHolder;
import com.garmeren.android.view.timeline.CcdnPointHolder;
import com.garmeren.android.view.timeline.ChainMessageViewHolder;
import com.garmeren.android.view.timeline.ChannelSATSquareHolder;
import com.garmeren.android.view.timeline.ChannelSquareHolder;
import com.garmeren.android.view.timeline.ChatBriefHolder;
import com.garmeren.android.view.timeline.ChatChainViewHolder;
import com.garmeren.android.view.timeline.ChatEosChainViewHolder;
import com.garmeren.android.view.timeline.ChatEosHotHolder;
import com.garmeren.android.view.timeline.ChatFullHolder;
import com.garmeren.android.view.timeline.ChatNewsHolder;
import com.garmeren.android.view.timeline.ChatNormalHolder;
import com.garmeren.android.view.timeline.ChatPeriscopeHolder;
import com.garmeren.android.view.timeline.ChatRedHolder;
import com.garmeren.android.view.timeline.ChatRichHolder;
import com.garmeren.android.view.timeline.ChatSimpleHolder;
import com.garmeren.android.view.timeline.ChatSimpleNormalHolder;
import com.garmeren.android.view.timeline.ChatSquareHolder;
import com.garmeren.android.view.timeline.ChatTimeLineEmpty;
import com.garmeren.android.view.timeline.ChatTrashHolder;
import com.garmeren.android.view.timeline.ChatTwilioHolder;
import com.garmeren.android.view.timeline.ChatUserItemHolder;
import com.garmeren.android.view.timeline.ChatVSHolder;
import com.garmeren.android.view.timeline.ChatVerifyHolder;
import com.garmeren.android.view.timeline.ChatVerticalHolder;
import com.garmeren.android.view.timeline.ChatYkItem2Holder;
import com.garmeren.android.view.timeline.ChatYkItem3Holder;
import com.garmeren.android.view.timeline.ChatYkItem4Holder;
import com.garmeren.android.view.timeline.ChatYkItem5Holder;
import com.garmeren.android.view.timeline.CommentEosStoryHolder;
import com.garmeren.android.view.timeline.CommentViewHolder;
import com.garmeren.android.view.timeline.EosBotItemViewHolder;
import com.garmeren.android.view.timeline.EosEventViewHolder;
import com.garmeren.android.view.timeline.EosGroupInviteItemViewHolder;
import com.garmeren.android.view.timeline.EosGroupRoomItemViewHolder;
import com.garmeren.android.view.timeline.EosRoomUserItemViewHolder;
import com.garmeren.android.view.timeline.EventAdminHolder;
import com.garmeren.android.view.timeline.EventExpertHolder;
import com.garmeren.android.view.timeline.EventGroupHolder;
import com.garmeren.android.view.timeline.EventLawyerHolder;
import com.garmeren.android.view.timeline.EventPeopleHolder;
import com.garmeren.android.view.timeline.EventProfileHolder;
import com.garmeren.android.view.timeline.EventRestaurantViewHolder;
import com.garmeren.android.view.timeline.EventSubListViewHolder;
import com.garmeren.android.view.timeline.EventTopHolder;
import com.garmeren.android.view.timeline.EventViewHolder;
import com.garmeren.android.view.timeline.FMItemViewHolder;
import com.garmeren.android.view.timeline.MapEventViewHolder;
import com.garmeren.android.view.timeline.MatchReplayHolder;
import com.garmeren.android.view.timeline.MatchReserveHolder;
import com.garmeren.android.view.timeline.NewsFileHolder;
import com.garmeren.android.view.timeline.PhotoEosStoryHolder;
import com.garmeren.android.view.timeline.PhotoViewHolder;
import com.garmeren.android.view.timeline.RoomHorizotalHolder;
import com.garmeren.android.view.timeline.RoomSquareHolder;
import com.garmeren.android.view.timeline.RoomViewHolder;
import com.garmeren.android.view.timeline.SearchUserNormalHolder;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.adrolling.AdsForJsViewHolder;
import com.garmeren.module.ama.AmaContentTile;
import com.garmeren.module.businesscardcircle.MpLinkItemHolder;
import com.garmeren.module.businesscardcircle.MplinkProfileHolder;
import com.garmeren.module.elridex.ChatCobeHolder;
import com.garmeren.module.elridex.ChatCoverUrlHolder;
import com.garmeren.module.elridex.CobeRankListHeadHolder;
import com.garmeren.module.elridex.CobeRankListHolder;
import com.garmeren.module.elridex.CobeShopHolder;
import com.garmeren.module.forum.EventSubjectHolder;
import com.garmeren.module.forum.ForumTopicHolder;
import com.garmeren.module.fund.holder.FundItemChatViewHolder;
import com.garmeren.module.fund.holder.FundViewHolder;
import com.garmeren.module.ibaa.ItemIbaaFlashViewHolder;
import com.garmeren.module.ibaa.holder.RadioStationHolder;
import com.garmeren.module.job.JobBoardHolder;
import com.garmeren.module.linglongcat.holder.CatShopHolder;
import com.garmeren.module.linglongcat.holder.ChatLinglongcatBreadHolder;
import com.garmeren.module.market.MarketPlaceHolder;
import com.garmeren.module.poker.RoomPlayerHolder;
import com.garmeren.module.poker.RoomTrainHolder;
import com.garmeren.module.poker.RoomWatchHolder;
import com.garmeren.module.sat.SatExpertHolder;
import com.garmeren.module.shop.ChatShopUsHolder;
import com.garmeren.module.team.ChatMemberHolder;
import com.garmeren.module.team.EventMemberHolder;
import com.garmeren.module.zodiac.ChatEtherdogBreedHolder;
import com.garmeren.module.zodiac.ChatZodiacBreedHolder;
import com.garmeren.module.zodiac.ChatZodiacHorizontalHolder;
import com.garmeren.module.zodiac.ChatZodiacVerticalHolder;
import com.garmeren.module.zorro.holder.ChatQuizHolder;
import com.google.gson.Gson;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds two parallel lists: `list` has every loaded row, and `shows` has the filtered rows plus
 * the footer. Positions passed in by the RecyclerView and by the sticky-header adapter always
 * index into `shows`, never into `list`.
 */
public class MainListAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        private static final String TAG = "MainListAdapter";
        private Activity mActivity;
        /**
         * Layout style code for the list. It drives most of the branches in getItemViewType and is
         * passed into several holders. Values above 100 switch the list to customized tiles loaded
         * through CustomizeFactory.
         */
        private int style;
        /**
         * Width handed to every holder on each bind, through setTileWidth in onBindViewHolder.
         */
        private int tileWidth;
        /**
         * Package prefix for customized tiles. The class name is built as prefix +
         * ".tile.CustomizeTile" + style. When this is empty, customized view types fall back to a
         * blank holder.
         */
        private String customizeStylePackage;
        private Event mEvent;
        /**
         * showBigMax is read from the main event's "showBig" transfer info, and 0 turns big-tile
         * tagging off. showBigIndex counts chats since the last tag. It lives across setData,
         * setChatData and both append calls, so the count carries over page boundaries and is
         * never reset between loads.
         */
        private int showBigMax = 0, showBigIndex = 0;

        private static final int VIEWTYPE_TOP = 0;
        private static final int VIEWTYPE_CATEGORY = 1;
        private static final int VIEWTYPE_CATEGORY2 = 2;
        private static final int VIEWTYPE_FOOTER = 3;
        private static final int VIEWTYPE_FORM_60 = 4;
        private static final int VIEWTYPE_EVENT_GROUP = 5;
        private static final int VIEWTYPE_DESCRIPTION = 6;
        private static final int VIEWTYPE_MAP = 7;
        private static final int VIEWTYPE_AUTOPLAY = 8;
        private static final int VIEWTYPE_SEARCH = 9;
        private static final int VIEWTYPE_CHAT_NORMAL = 11;
        private static final int VIEWTYPE_CHAT_SQUARE = 12;
        private static final int VIEWTYPE_CHAT_FULL = 13;
        private static final int VIEWTYPE_LIKE = 14;
        private static final int VIEWTYPE_COMMENT = 15;
        private static final int VIEWTYPE_EVENT_HORIZOTAL = 16;
        private static final int VIEWTYPE_EVENT_SQUARE = 17;
        private static final int VIEWTYPE_EVENT_OVAL = 18;
        private static final int VIEWTYPE_EVENT_DEFAULT = 19;
        private static final int VIEWTYPE_CHAT_AMA = 20;
        private static final int VIEWTYPE_OTHER = 21;
        private static final int VIEWTYPE_CHAT_SIMPLE = 22;
        private static final int VIEWTYPE_EVENT_PEOPLE = 23;
        private static final int VIEWTYPE_CHAT_RICH = 24;
        private static final int VIEWTYPE_CHAT_YK_ITEM_2 = 25;
        private static final int VIEWTYPE_EVENT_ADMIN = 26;
        private static final int VIEWTYPE_CHAT_VERIFY = 27;
        private static final int VIEWTYPE_EVENT_EXPERT = 28;
        private static final int VIEWTYPE_EVENT_LAWYER = 29;
        private static final int VIEWTYPE_EVENT_SLIM = 30;
        private static final int VIEWTYPE_EVENT_TITLE = 31;
        private static final int VIEWTYPE_CHAT_RED = 32;
        private static final int VIEWTYPE_CHAT_BRIEF = 33;
        private static final int VIEWTYPE_CHAT_YK_ITEM_3 = 34;
        private static final int VIEWTYPE_CHAT_YK_ITEM_4 = 35;
        private static final int VIEWTYPE_CHAT_YK_ITEM_5 = 36;
        private static final int VIEWTYPE_CHAT_TRASH = 37;
        private static final int VIEWTYPE_CHAT_PERISCOPE = 38;
        private static final int VIEWTYPE_PHOTO = 39;
        private static final int VIEWTYPE_CHAT_AUTO_MOBILES = 40;
        private static final int VIEWTYPE_CHAT_JOB_BOARD = 41;
        private static final int VIEWTYPE_CHAT_MARKET_PLACE = 42;
        private static final int VIEWTYPE_CHAT_APPS = 43;
        private static final int VIEWTYPE_CHAT_FILE = 44;
        private static final int VIEWTYPE_MAP_HORIZOTAL = 45;
        private static final int VIEWTYPE_EVENT_FUND = 46;
        private static final int VIEWTYPE_CHAT_FUND = 47;
        private static final int VIEWTYPE_MATCH_RESERVE = 48;
        private static final int VIEWTYPE_MATCH_REPLAY = 49;
        private static final int VIEWTYPE_EVENT_TOP = 50;
        private static final int VIEWTYPE_EVENT_MEMBER = 51;
        private static final int VIEWTYPE_LIKE_PLAY = 52;
        private static final int VIEWTYPE_LIKE_TRAIN = 53;
        private static final int VIEWTYPE_LIKE_WATCH = 54;
        private static final int VIEWTYPE_CHAT_MEMBER = 55;
        private static final int VIEWTYPE_CHAT_ZORRO = 56;
        private static final int VIEWTYPE_EVENT_HOR_2 = 57;
        private static final int VIEWTYPE_ROOM_SQUARE = 58;
        private static final int VIEWTYPE_ROOM_HORIZOTAL = 59;
        private static final int VIEWTYPE_CHANNEL_SQUARE = 60;
        private static final int VIEWTYPE_CHAT_AMA_EXPERT = 61;
        private static final int VIEWTYPE_CHAT_SIMPLE_NORMAL = 62;
        private static final int VIEWTYPE_COMMENT_CCDN_NODE = 63;
        private static final int VIEWTYPE_COMMENT_CCDN_POINT = 64;
        private static final int VIEWTYPE_CHAT_PRACTICE_TEXT = 65;
        private static final int VIEWTYPE_CHANNEL_SQUARE_SPECIAL = 66;
        private static final int VIEWTYPE_CHAT_SHOP = 67;
        private static final int VIEWTYPE_CHAT_NEWS = 68;
        private static final int VIEWTYPE_CHAT_NEWS_BIG = 69;
        private static final int VIEWTYPE_CHAT_ZODIAC_VERTICAL = 70;
        private static final int VIEWTYPE_CHAT_VERTICAL = 71;
        private static final int VIEWTYPE_CHAT_TWILIO = 72;
        private static final int VIEWTYPE_CHAT_QUIZ = 73;
        private static final int VIEWTYPE_CHAT_FLASH = 75;
        private static final int VIEWTYPE_CHAT_CATSHOP = 76;
        private static final int VIEWTYPE_CHAT_ZODIAC_HORIZONTAL = 77;
        private static final int VIEWTYPE_CHAT_ETHERDOG_BREED = 78;
        private static final int VIEWTYPE_CHAT_CHAIN = 79;
        private static final int VIEWTYPE_EVENT_DINING_ROOM = 80;
        private static final int VIEWTYPE_EVENT_DOCTORS = 81;
        private static final int VIEWTYPE_CHAT_LINGLONGCAT_BREED = 82;
        private static final int VIEWTYPE_CHAT_ZODIAC_BREED = 83;
        private static final int VIEWTYPE_EVENT_PROFILE = 84;
        private static final int VIEWTYPE_CHAT_EOS_CHAIN = 85;
        private static final int VIEWTYPE_CHAT_COBE = 86;
        private static final int VIEWTYPE_CHAT_COVERURL = 87;
        private static final int VIEWTYPE_CHAT_CHAIN_MESSAGE = 88;
        private static final int VIEWTYPE__EVENT_COBE_RANKLIST_HEAD = 89;
        private static final int VIEWTYPE_EVENT_COBE_PROFILE = 90;
        private static final int VIEWTYPE_COBE_SHOP = 91;
        private static final int VIEWTYPE_CHAT_USER_ITEM = 92;
        private static final int VIEWTYPE_CHAT_RADIO_STATION = 93;
        private static final int VIEWTYPE_CHAT_EOS_HOT = 94;
        private static final int VIEWTYPE_COMMENT_EOS_ITEM= 95;
        private static final int VIEWTYPE_CHAT_EOS_PHOTO= 96;
        private static final int VIEWTYPE_EVENT_EOS_USER= 97;
        private static final int VIEWTYPE_EVENT_EOS_USER_FORADS= 98;
        private static final int VIEWTYPE_CHAT_ROOM_ITEM= 99;
        private static final int VIEWTYPE_CHAT_GROUP_ROOM_ITEM= 100;
        private static final int VIEWTYPE_GROUP_INVITE_ITEM= 101;
        private static final int VIEWTYPE_BOT_ITEM = 102;
        private static final int VIEWTYPE_MPLINK_ITEM= 103;
        private static final int VIEWTYPE_MPLINK_LIST= 104;
        private static final int VIEWTYPE_GARRIFM_ITEM = 105;
        private static final int VIEWTYPE_GARRIFM_ITEM_FOR_EVENTLIST = 106;
        private static final int VIEWTYPE_SEARCH_USER_ITEM = 107;
        private static final int VIEWTYPE_CHAT_TIME_LINE_EMPTY = 108;

        /**
         * Set to the most recently created holder by each onCreateViewHolder call and exposed
         * through getHolder, so it refers to whichever row type was inflated last.
         */
        BaseViewHolder holder = null;

        /**
         * Current search text. filtEntries reads it. Null or empty lets every row through.
         */
        private String filterText;
        /**
         * Created eagerly so it is never null. It only shows up as a row once its contentView is
         * set, and only when homeStyle is not 302.
         */
        public FootObject footObject = new FootObject();

        /**
         * extList holds the menu or extension section set by insertData, and norList holds the
         * main data section from setData or setChatData. newList and newMenuList keep the last
         * incoming batch, and are only used for the change check before the real lists are
         * replaced.
         */
        List<Entry> extList = new ArrayList<>(), norList = new ArrayList<>(), newList = new ArrayList<>(), newMenuList = new ArrayList<>();// 扩展区域
        /**
         * Unfiltered rows in display order: header objects, then extList, then norList, then
         * anything appended. It excludes the footer. getDataIds, getLastItemTime, getNextDataPage
         * and setSearchData all read from here.
         */
        public List<Entry> list = new ArrayList<>();
        /**
         * Rows actually displayed, in order: the entries of `list` that pass the filter, followed
         * by the footer when it is active. getItemCount, getItem and both view-type lookups use
         * this list.
         */
        public List<Entry> shows = new ArrayList<>();
        /**
         * This list object and the next are passed by reference into the flash and radio station
         * holders, so every holder of those types shares the same list instance with this adapter.
         */
        public List<Long> idsposition = new ArrayList<>();
        /**
         * Shared with every RadioStationHolder that onCreateViewHolder builds.
         */
        public List<Long> radioStationIDList  = new ArrayList<>();

        public DescriptionObject descriptionObject;
        public MapObject mapObject;
        public AutoplayObject autoplayobject;
        public SearchObject searchObject;
        public TopObject topObject;
        public KMenuObject kMenuObject;
        public KMenuObject2 kMenuObject2;
        public Form60Object form60Object;

        /**
         * Passed into ChatZodiacVerticalHolder when it is created. Call setIsShop before those
         * holders are inflated, because existing holders keep the values they were built with.
         */
        private boolean isShop = false;
        private Long fishId = 0L;

        public MainListAdapter(Activity activity) {
            mActivity = activity;
        }
        /**
         * Only stores the two values. No rows are refreshed, so holders that already exist are not
         * affected.
         */
        public void setIsShop(boolean isShop, Long fishId) {
            this.isShop = isShop;
            this.fishId = fishId;
        }
        /**
         * Must be called before any Chat, Like or Event row is typed, because getItemViewType
         * dereferences mEvent on those paths. When the event has no "showBig" entry, showBigMax
         * keeps its previous value and is not reset to 0.
         */
        public void setMainEvent(Event event) {
            this.mEvent = event;
            if (mEvent.hasTransferInfo("showBig")) {
                // The transfer value must be an integer string. Integer.parseInt throws
                // NumberFormatException for anything else, such as an empty string.
                showBigMax = Integer.parseInt(mEvent.getTransferInfo("showBig"));
            }
        }
        /**
         * Rebuilds `shows` from the full `list` under the new filter and refreshes the whole view.
         * The footer is not appended on this path.
         */
        public boolean setTextFilter(String filter) {
            filterText = filter;
            shows.clear();
            filtEntries(list);
            notifyDataSetChanged();
            // True only when more than one row is left. For example, if only the search row
            // survives, shows has one entry and the result is false.
            return shows.size() > 1;
        }
        public BaseViewHolder getHolder() {
            return holder;
        }

        public void setStyle(int style) {
            this.style = style;
        }

        public void setTileWidth(int width) {
            tileWidth = width;
        }

        public void setCustomizeStylePackage(String packageName) {
            customizeStylePackage = packageName;
        }

        /**
         * The position indexes the filtered `shows` list. An index outside it throws
         * IndexOutOfBoundsException.
         */
        public Entry getItem(int postion) {
            return shows.get(postion);
        }

        /**
         * Replaces the normal data section and rebuilds every row. Items are tagged for big
         * display before joinInitData runs, so getItemViewType sees the tags on the first layout
         * pass.
         */
        public void setData(List<Entry> items) {
            norList.clear();
            norList.addAll(items);
            // The tags change the passed-in Chat objects themselves, which are also the objects
            // now held in norList. Non-Chat entries do not advance the counter.
            for (Entry entry : items) {
                // With showBigMax = 3, the first three chats raise the index to 3. The next chat
                // that has a FileUrl gets " #t_showBig" added to its ExtraInfo and the count
                // restarts at 0. A chat with no FileUrl at that point is skipped, and the tag
                // moves to the next chat that has one.
                if (entry instanceof Chat && showBigMax > 0) {
                    Chat chat = (Chat) entry;
                    if (showBigIndex < showBigMax) {
                        showBigIndex++;
                    } else if (!TextUtils.isEmpty(chat.FileUrl)) {
                        chat.ExtraInfo = chat.ExtraInfo + " #t_showBig";
                        showBigIndex = 0;
                    }
                }
            }
            // Rebuilds `list` and `shows` from scratch, including the header objects, so any
            // earlier appendData results are discarded.
            joinInitData();
        }

        /**
         * Only reloads when the new chats differ from the current normal section. This avoids a
         * full rebuild and notifyDataSetChanged when a refresh returns the same content.
         */
        public void setChatData(List<Chat> newchatlist) {
            newList.clear();
            newList.addAll(newchatlist);

            // Compares the two lists by hashing their Gson JSON, so any field difference that
            // shows up in the serialized form triggers a reload. When either side is empty, the
            // comparison is skipped and the data is always loaded.
            if (newList.size() > 0 && norList.size() > 0) {
                Gson gson = new Gson();
                String newmd5 = gson.toJson(newList);
                String oldmd5 = gson.toJson(norList);
                String newstr = Util.md5(newmd5);
                String oldstr = Util.md5(oldmd5);
                if (!newstr.equals(oldstr)) {
                    loadNewChatData(newchatlist);
                }
            } else {
                // Either list is empty here. For example, on a first load norList is empty, so the
                // new chats go in without comparison, and an empty incoming list clears the
                // section.
                loadNewChatData(newchatlist);
            }


        }

        /**
         * Applies the same big-tile counter as setData, except every item is a Chat so every item
         * counts, and then rebuilds all rows.
         */
        private void loadNewChatData(List<Chat> newchatlist) {
            norList.clear();
            norList.addAll(newchatlist);
            for (Chat chat : newchatlist) {
                if (showBigMax > 0) {
                    if (showBigIndex < showBigMax) {
                        showBigIndex++;
                    } else if (!TextUtils.isEmpty(chat.FileUrl)) {
                        chat.ExtraInfo = chat.ExtraInfo + " #t_showBig";
                        showBigIndex = 0;
                    }
                }
            }
            joinInitData();
        }

        /**
         * True when either the menu section or the normal section has entries. Header objects and
         * appended rows are not counted.
         */
        public boolean hasData() {
            return extList.size() > 0 || norList.size() > 0;
        }

        /**
         * Collects ids for the Chat rows in `list`. A chat with relationItems contributes those
         * ids instead of its own. Returns null only when `list` is null.
         */
        public long[] getDataIds() {
            long[] tagerIds = null;
            if (list != null) {
                List<Long> itemIds = new ArrayList<Long>();
                for (Entry entry : list) {
                    // Non-Chat rows and chats with a null or non-positive id are skipped. For
                    // example, chats with ids 5 and 0 plus an Event give [5].
                    if (entry instanceof Chat && entry.getId() != null && entry.getId() > 0) {
                        Chat chat = (Chat) entry;
                        if (chat.relationItems != null && chat.relationItems.size() > 0) {
                            itemIds.addAll(chat.relationItems);
                        } else {
                            itemIds.add(entry.getId());
                        }
                    }
                }
                // Copies the boxed Longs into a primitive array of exactly the collected size. An
                // empty list gives a zero-length array rather than null.
                tagerIds = new long[itemIds.size()];
                for (int i = 0; i < itemIds.size(); i++) {
                    tagerIds[i] = itemIds.get(i);
                }
            }
            return tagerIds;
        }

        /**
         * Sets the menu or extension section that sits between the header objects and the main
         * data. Like setChatData, it only rebuilds when the content changed.
         */
        public void insertData(List<Entry> content) {
            newMenuList.clear();
            newMenuList.addAll(content);
            // The JSON-hash comparison runs only when both lists are non-empty. Otherwise extList
            // is replaced and the rows are rebuilt unconditionally.
            if (newMenuList.size() > 0 && extList.size() > 0) {
                Gson gson = new Gson();
                String newmd5 = gson.toJson(newMenuList);
                String oldmd5 = gson.toJson(extList);
                String newstr = Util.md5(newmd5);
                String oldstr = Util.md5(oldmd5);
                if (!newstr.equals(oldstr)) {
                    extList.clear();
                    extList.addAll(content);
                    joinInitData();
                }
            } else {
                extList.clear();
                extList.addAll(content);
                joinInitData();
            }


        }

        /**
         * Rebuilds both lists from the current header objects and sections. Anything added earlier
         * through appendData or appendChatData is dropped. A header object set to null is simply
         * left out.
         */
        private void joinInitData() {
            list.clear();
            shows.clear();
            List<Entry> lst = new ArrayList<>();
            // Fixed header order: the form row, the search row when its position is 0, map, top,
            // the two category menus, the extension entries, the search row when its position is
            // 1, the description, autoplay, then the main data.
            if (form60Object != null)
                lst.add(form60Object);
            // SearchObject.position picks the slot for the search row. 0 puts it at the top, 1
            // puts it after the extension entries, and any other value leaves it out.
            if (searchObject != null && searchObject.position == 0)
                lst.add(searchObject);
            if (mapObject != null)
                lst.add(mapObject);
            if (topObject != null)
                lst.add(topObject);
            if (kMenuObject != null) {
                lst.add(kMenuObject);
            }
            if (kMenuObject2 != null) {
                lst.add(kMenuObject2);
            }
            lst.addAll(extList);
            if (searchObject != null && searchObject.position == 1) {
                lst.add(searchObject);
            }
            if (descriptionObject != null)
                lst.add(descriptionObject);
            // Autoplay is only shown when the main section has data, so an empty feed has no
            // autoplay row.
            if (autoplayobject != null && norList.size() > 0)
                lst.add(autoplayobject);
            lst.addAll(norList);

            // `list` gets every row, while `shows` only gets the rows that pass the current
            // filter. The header objects are always kept, except that a non-search header whose
            // title, content and account name all fail a non-empty filter is dropped.
            list.addAll(lst);
            filtEntries(lst);
            // The footer goes last, and only when it has a view and the app's homeStyle is not
            // 302.
            if (footObject.contentView != null && AppConfiguration.get().homeStyle != 302) {
                shows.add(footObject);
            }
            notifyDataSetChanged();
        }

        /**
         * Adds a page of rows without rebuilding the headers. The footer is taken out first and
         * put back afterwards so that it stays the last row.
         */
        public void appendData(List<Entry> items) {
            // Removes the footer only when it has a view, which matches the condition under which
            // it was added.
            if (footObject.contentView != null)
                shows.remove(footObject);
            for (Entry entry : items) {
                if (entry instanceof Chat) {
                    if (showBigMax > 0) {
                        Chat chat = (Chat) entry;
                        if (showBigIndex < showBigMax) {
                            showBigIndex++;
                        } else if (!TextUtils.isEmpty(chat.FileUrl)) {
                            chat.ExtraInfo = chat.ExtraInfo + " #t_showBig";
                            showBigIndex = 0;
                        }
                    }
                }
            }
            // New rows go into `list` unfiltered but into `shows` only if they pass the current
            // filter. A later setTextFilter can therefore still reveal them.
            list.addAll(items);
            filtEntries(items);
            if (footObject.contentView != null && AppConfiguration.get().homeStyle != 302) {
                shows.add(footObject);
            }
            notifyDataSetChanged();
        }
        /**
         * Same as appendData, but only for chats. Unlike appendData, every chat is added to
         * `shows` without going through the text filter.
         */
        public void appendChatData(List<Chat> items) {
            if (footObject.contentView != null)
                shows.remove(footObject);
            for (Chat chat : items) {
                if (showBigMax > 0) {
                    if (showBigIndex < showBigMax) {
                        showBigIndex++;
                    } else if (!TextUtils.isEmpty(chat.FileUrl)) {
                        chat.ExtraInfo = chat.ExtraInfo + " #t_showBig";
                        showBigIndex = 0;
                    }
                }
            }
            list.addAll(items);
            // Skips filtEntries, so an active filter does not hide these chats until the next
            // setTextFilter or joinInitData.
            shows.addAll(items);
            if (footObject.contentView != null && AppConfiguration.get().homeStyle != 302) {
                shows.add(footObject);
            }
            notifyDataSetChanged();
        }
        /**
         * Appends the rows of `items` that pass the filter to `shows`. It never clears `shows`, so
         * callers clear it first when they need a full rebuild.
         */
        private void filtEntries(List<Entry> items) {
            for (Entry item : items) {
                // The search row always passes, and every row passes when the filter is null or
                // empty.
                if (!(item instanceof SearchObject) && !TextUtils.isEmpty(filterText)) {
                    boolean match = false;
                    // A row matches when its lowercased title, content or account name contains
                    // filterText. Only the row side is lowercased, so a filter with capitals never
                    // matches. For example, "abc" matches the title "ABC def", but "ABC" does not.
                    if (!TextUtils.isEmpty(item.getTitle()) && item.getTitle().toLowerCase().contains(filterText)) {
                        match = true;
                    } else if (!TextUtils.isEmpty(item.getContent()) && item.getContent().toLowerCase().contains(filterText)) {
                        match = true;
                    } else if (!TextUtils.isEmpty(item.getAccountName()) && item.getAccountName().toLowerCase().contains(filterText)) {
                        match = true;
                    }
                    if (match) {
                        shows.add(item);
                    }
                } else {

                    shows.add(item);
                }
            }
        }


        /**
         * Filters the current rows together with extra search results. The extra items are shown
         * but not stored in `list`, so a later setTextFilter only searches the original rows.
         */
        public boolean setSearchData(List<Entry> items, String filter) {
            List<Entry> entries = new ArrayList<>();
            entries.addAll(list);
            entries.addAll(items);
            filterText = filter;
            shows.clear();
            filtEntries(entries);
            notifyDataSetChanged();
            // Same rule as setTextFilter: true only when more than one row remains after
            // filtering.
            return shows.size() > 1;
        }

        /**
         * Walks `list` from the end and returns the time of the last row whose time is positive,
         * or 0 when no row has one. Header objects and rows with no time are skipped.
         */
        public Long getLastItemTime() {
            // i runs from 1 to size, so list.get(size - i) visits indexes size-1 down to 0.
            for (int i = 1; i <= list.size(); i++) {
                Entry entry = list.get(list.size() - i);
                if (entry.getTime() != null && entry.getTime() > 0) {
                    return entry.getTime();
                }
            }
            return 0L;
        }

        /**
         * Counts content rows (Event, Chat, Geo, Comment, Like, Quiz) in `list` and adds one.
         * Header objects are not counted.
         */
        public int getNextDataPage() {
            int page = 0;
            for (Entry entry : list) {
                if (entry instanceof Event || entry instanceof Chat || entry instanceof Geo || entry instanceof Comment || entry instanceof Like || entry instanceof Quiz) {
                    page++;
                }
            }
            // For example, 20 content rows plus 3 headers give 21, while a list with no content
            // rows gives 0 instead of 1.
            if (page > 0) {
                page++;
            }
            return page;
        }

        /**
         * Builds the holder for a view type from getItemViewType. Header types wrap the header
         * object's own contentView, so those objects must still be set when this runs. The other
         * types inflate a layout into the parent. After the switch, every holder gets the
         * activity, the main event and this adapter, and is recorded for onDestroy.
         */
        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case VIEWTYPE_TOP:
                    holder = new JustViewHolder(topObject.contentView);
                    break;
                case VIEWTYPE_CATEGORY:
                    holder = new JustViewHolder(kMenuObject.contentView);
                    break;
                case VIEWTYPE_CATEGORY2:
                    holder = new JustViewHolder(kMenuObject2.contentView);
                    break;
                case VIEWTYPE_FOOTER:
                    holder = new JustViewHolder(footObject.contentView);
                    break;
                case VIEWTYPE_FORM_60:
                    holder = new JustViewHolder(form60Object.contentView);
                    break;
                case VIEWTYPE_EVENT_GROUP:
                    holder = new EventGroupHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_group, parent, false));
                    break;
                case VIEWTYPE_DESCRIPTION:
                    holder = new JustViewHolder(descriptionObject.contentView);
                    break;
                case VIEWTYPE_MAP:
                    holder = new JustViewHolder(mapObject.contentView);
                    break;
                case VIEWTYPE_AUTOPLAY:
                    holder = new JustViewHolder(autoplayobject.contentView);
                    break;
                case VIEWTYPE_SEARCH:
                    holder = new JustViewHolder(searchObject.contentView);
                    break;
                case VIEWTYPE_CHAT_NORMAL:
                    // When the configured APP is "poollive", normal, full and red chat rows all
                    // use the VS tile instead of their own layout.
                    if ("poollive".equals(AppConfiguration.get().APP))
                        holder = new ChatVSHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_vs, parent, false));
                    else
                        holder = new ChatNormalHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_normal, parent, false));
                    break;
                case VIEWTYPE_CHAT_SQUARE:
                    holder = new ChatSquareHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_square, parent, false));
                    break;
                case VIEWTYPE_CHAT_FULL:
                    if ("poollive".equals(AppConfiguration.get().APP))
                        holder = new ChatVSHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_vs, parent, false));
                    else
                        holder = new ChatFullHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_full, parent, false));
                    break;
                case VIEWTYPE_LIKE:
                    holder = new RoomViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.room_tile, parent, false));
                    break;
                case VIEWTYPE_COMMENT:
                    holder = new CommentViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.activities_list_tile, parent, false));
                    break;
                case VIEWTYPE_EVENT_HORIZOTAL:
                    if ("poollive".equals(AppConfiguration.get().APP))
                        holder = new EventViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_poollive_lmenu, parent, false), -2);
                    else
                        holder = new EventViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_horizontal, parent, false), -2);
                    // Marks the row to take the full width of a staggered grid.
                    // onViewAttachedToWindow applies this flag when the view is attached.
                    holder.shouldFullSpan = true;
                    break;
                case VIEWTYPE_EVENT_SQUARE:
                    holder = new EventViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_square, parent, false), style);
                    break;
                case VIEWTYPE_EVENT_OVAL:
                    holder = new EventViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_oval, parent, false), style);
                    break;
                case VIEWTYPE_EVENT_DEFAULT:
                    if ("poollive".equals(AppConfiguration.get().APP))
                        holder = new EventSubjectHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_subject_layout, parent, false),style);
                    else
                        holder = new EventViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_default, parent, false), style);
                    break;
                case VIEWTYPE_CHAT_AMA:
                    holder = new AmaContentTile(LayoutInflater.from(mActivity).inflate(R.layout.ama_tile, parent, false));
                    break;
                case VIEWTYPE_CHAT_SIMPLE:
                    holder = new ChatSimpleHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_simple, parent, false));
                    break;
                case VIEWTYPE_EVENT_PEOPLE:
                    holder = new EventPeopleHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_people, parent, false), style);
                    break;
                case VIEWTYPE_CHAT_RICH:
                    holder = new ChatRichHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_rich, parent, false));
                    break;
                case VIEWTYPE_CHAT_YK_ITEM_2:
                    holder = new ChatYkItem2Holder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_yk_item2, parent, false));
                    break;
                case VIEWTYPE_EVENT_ADMIN:
                    holder = new EventAdminHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_admin, parent, false), style);
                    break;
                case VIEWTYPE_CHAT_VERIFY:
                    holder = new ChatVerifyHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_verify, parent, false));
                    break;
                case VIEWTYPE_EVENT_EXPERT:
                    holder = new EventExpertHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_expert, parent, false), style);
                    break;
                case VIEWTYPE_EVENT_LAWYER:
                    holder = new EventLawyerHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_lawyer, parent, false), style);
                    break;
                case VIEWTYPE_EVENT_SLIM:
                    holder = new EventViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_slim, parent, false), style);
                    break;
                case VIEWTYPE_EVENT_TITLE:
                    holder = new EventViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_title, parent, false), style);
                    break;
                case VIEWTYPE_CHAT_RED:
                    if ("poollive".equals(AppConfiguration.get().APP))
                        holder = new ChatVSHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_vs, parent, false));
                    else
                        holder = new ChatRedHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_red, parent, false));
                    break;
                case VIEWTYPE_CHAT_BRIEF:
                    holder = new ChatBriefHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_brief, parent, false));
                    break;
                case VIEWTYPE_CHAT_YK_ITEM_3:
                    holder = new ChatYkItem3Holder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_yk_item3, parent, false));
                    break;
                case VIEWTYPE_CHAT_YK_ITEM_4:
                    holder = new ChatYkItem4Holder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_yk_item4, parent, false));
                    break;
                case VIEWTYPE_CHAT_YK_ITEM_5:
                    holder = new ChatYkItem5Holder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_yk_item5, parent, false));
                    break;
                case VIEWTYPE_CHAT_TRASH:
                    holder = new ChatTrashHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_trash, parent, false));
                    break;
                case VIEWTYPE_CHAT_PERISCOPE:
                    holder = new ChatPeriscopeHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_periscope, parent, false));
                    break;
                case VIEWTYPE_PHOTO:
                    holder = new PhotoViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.photo_tile, parent, false));
                    break;
                case VIEWTYPE_CHAT_AUTO_MOBILES:
                    holder = new ForumTopicHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_forum_topic, parent, false));
                    break;
                case VIEWTYPE_CHAT_JOB_BOARD:
                    holder = new JobBoardHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_job_board, parent, false));
                    break;
                case VIEWTYPE_CHAT_MARKET_PLACE:
                    holder = new MarketPlaceHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_market_place, parent, false));
                    break;
                case VIEWTYPE_CHAT_APPS:
                    holder = new APPSHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_apps_list, parent, false));
                    break;
                case VIEWTYPE_CHAT_FILE:
                    holder = new NewsFileHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_news_file, parent, false));
                    break;
                case VIEWTYPE_MAP_HORIZOTAL:
                    holder = new MapEventViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_horizontal, parent, false), -2);
                    holder.shouldFullSpan = true;
                    break;
                case VIEWTYPE_EVENT_FUND:
                    holder = new FundViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_fund, parent, false));
                    break;
                case VIEWTYPE_CHAT_FUND:
                    holder = new FundItemChatViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.fund_item_chat, parent, false));
                    break;
                case VIEWTYPE_MATCH_RESERVE:
                    holder = new MatchReserveHolder(LayoutInflater.from(mActivity).inflate(R.layout.match_tile_view, parent, false));
                    break;
                case VIEWTYPE_MATCH_REPLAY:
                    holder = new MatchReplayHolder(LayoutInflater.from(mActivity).inflate(R.layout.match_tile_view, parent, false));
                    break;
                case VIEWTYPE_EVENT_TOP:
                    holder = new EventTopHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_top_view, parent, false));
                    break;
                case VIEWTYPE_EVENT_MEMBER:
                    holder = new EventMemberHolder(LayoutInflater.from(mActivity).inflate(R.layout.room_tile, parent, false));
                    break;
                case VIEWTYPE_LIKE_PLAY:
                    holder = new RoomPlayerHolder(LayoutInflater.from(mActivity).inflate(R.layout.room_play_tile, parent, false));
                    break;
                case VIEWTYPE_LIKE_TRAIN:
                    holder = new RoomTrainHolder(LayoutInflater.from(mActivity).inflate(R.layout.room_train_tile, parent, false));
                    break;
                case VIEWTYPE_LIKE_WATCH:
                    holder = new RoomWatchHolder(LayoutInflater.from(mActivity).inflate(R.layout.room_watch_tile, parent, false));
                    break;
                case VIEWTYPE_CHAT_MEMBER:
                    holder = new ChatMemberHolder(LayoutInflater.from(mActivity).inflate(R.layout.room_tile, parent, false));
                    break;
                case VIEWTYPE_EVENT_HOR_2:
                    holder = new EventViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_hor_2, parent, false), -2);
                    holder.shouldFullSpan = true;
                    break;
                case VIEWTYPE_ROOM_SQUARE:
                    holder = new RoomSquareHolder(LayoutInflater.from(mActivity).inflate(R.layout.room_tile_square, parent, false));
                    break;
                case VIEWTYPE_ROOM_HORIZOTAL:
                    holder = new RoomHorizotalHolder(LayoutInflater.from(mActivity).inflate(R.layout.room_tile_horizotal, parent, false));
                    break;
                case VIEWTYPE_CHANNEL_SQUARE:
                    holder = new ChannelSquareHolder(LayoutInflater.from(mActivity).inflate(R.layout.room_tile_square, parent, false));
                    break;
                case VIEWTYPE_CHAT_AMA_EXPERT:
                    holder = new SatExpertHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_sat_expert_remark, parent, false),style);
                    break;
                case VIEWTYPE_CHAT_SIMPLE_NORMAL:
                    holder = new ChatSimpleNormalHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_simple_normal, parent, false));
                    break;
                case VIEWTYPE_COMMENT_CCDN_NODE:
                    holder = new CcdnNodeHolder(LayoutInflater.from(mActivity).inflate(R.layout.ccdn_node_tile, parent, false));
                    break;
                case VIEWTYPE_COMMENT_CCDN_POINT:
                    holder = new CcdnPointHolder(LayoutInflater.from(mActivity).inflate(R.layout.ccdn_point_tile, parent, false));
                    break;
                case VIEWTYPE_CHANNEL_SQUARE_SPECIAL:
                    holder = new ChannelSATSquareHolder(LayoutInflater.from(mActivity).inflate(R.layout.room_tile_square_special, parent, false));
                    break;
                case VIEWTYPE_CHAT_SHOP:
                    holder = new ChatShopUsHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_shop_us, parent, false));
                    break;
                case VIEWTYPE_CHAT_NEWS:
                    holder = new ChatNewsHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_news, parent, false));
                    break;
                case VIEWTYPE_CHAT_NEWS_BIG:
                    holder = new ChatNewsHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_news_big, parent, false));
                    break;
                case VIEWTYPE_CHAT_ZODIAC_VERTICAL:
                    // isShop and fishId are fixed into the holder when it is created, so setIsShop
                    // must run before these rows are inflated.
                    holder = new ChatZodiacVerticalHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_zodiac_vertical, parent, false),isShop,fishId);
                    break;
                case VIEWTYPE_CHAT_VERTICAL:
                    holder = new ChatVerticalHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_vertical, parent, false));
                    break;
                case VIEWTYPE_CHAT_TWILIO:
                    holder = new ChatTwilioHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_twilio, parent, false));
                    break;
                case VIEWTYPE_CHAT_QUIZ:
                    holder = new ChatQuizHolder(LayoutInflater.from(mActivity).inflate(R.layout.vote_photo_card_view, parent, false));
                    break;
                case VIEWTYPE_CHAT_CATSHOP:
                    holder = new CatShopHolder(LayoutInflater.from(mActivity).inflate(R.layout.cat_shop_item, parent, false),mEvent);
                    break;
                case VIEWTYPE_CHAT_FLASH:
                    // The holder receives the shared idsposition list itself, so changes made
                    // through the adapter field and through the holder affect the same list.
                    holder = new ItemIbaaFlashViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_flash_ibaa, parent, false),idsposition);
                    break;
                case VIEWTYPE_CHAT_ZODIAC_HORIZONTAL:
                    holder = new ChatZodiacHorizontalHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_zodiac_horizontal, parent, false));
                    break;
                case VIEWTYPE_CHAT_ETHERDOG_BREED:
                    holder = new ChatEtherdogBreedHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_etherdog_breed, parent, false));
                    break;
                case VIEWTYPE_CHAT_CHAIN:
                    holder = new ChatChainViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_chain_item, parent, false));
                    break;
                case VIEWTYPE_EVENT_DINING_ROOM:
                    holder = new EventRestaurantViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_restaurant_event, parent, false));
                    holder.shouldFullSpan = true;
                    break;
                case VIEWTYPE_EVENT_DOCTORS:
                    holder = new EventRestaurantViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_doctors_event, parent, false));
                    holder.shouldFullSpan = true;
                    break;
                case VIEWTYPE_CHAT_LINGLONGCAT_BREED:
                    holder = new ChatLinglongcatBreadHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_linglongcat_breed, parent, false));
                    break;
                case VIEWTYPE_CHAT_ZODIAC_BREED:
                    holder = new ChatZodiacBreedHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_zodiac_breed, parent, false));
                    break;
                case VIEWTYPE_EVENT_PROFILE:
                    holder = new EventProfileHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_profile, parent, false));
                    break;
                case VIEWTYPE_CHAT_EOS_CHAIN:
                    holder = new ChatEosChainViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_chain_item, parent, false));
                    break;
                case VIEWTYPE_CHAT_COBE:
                    holder = new ChatCobeHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_cobe, parent, false));
                    break;
                case VIEWTYPE_CHAT_COVERURL:
                    holder = new ChatCoverUrlHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_coverurl, parent, false),mEvent);
                    break;
                case VIEWTYPE_CHAT_CHAIN_MESSAGE:
                    holder = new ChainMessageViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_chain_message_item, parent, false));
                    break;
                case VIEWTYPE__EVENT_COBE_RANKLIST_HEAD:
                    holder = new CobeRankListHeadHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_cobe_head_ranklist, parent, false));
                    break;
                case VIEWTYPE_EVENT_COBE_PROFILE:
                    // Passes the full unfiltered `list`, not `shows`, so this holder sees rows
                    // that the current filter hides.
                    holder = new CobeRankListHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_cobe_profile, parent, false),list);
                    break;
                case VIEWTYPE_COBE_SHOP:
                    holder = new CobeShopHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_cobe_shop_layout, parent, false));
                    break;
                case VIEWTYPE_CHAT_USER_ITEM:
                    holder = new ChatUserItemHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_user_people, parent, false));
                    break;
                case VIEWTYPE_CHAT_RADIO_STATION:
                    // Every radio station holder shares radioStationIDList with the adapter and
                    // with the other holders.
                    holder = new RadioStationHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_radiostation_ui, parent, false),radioStationIDList,mActivity);
                    break;
                case VIEWTYPE_CHAT_EOS_HOT:
                    holder = new ChatEosHotHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_eos_hot, parent, false));
                    break;
                case VIEWTYPE_COMMENT_EOS_ITEM:
                    holder = new CommentEosStoryHolder(LayoutInflater.from(mActivity).inflate(R.layout.comment_eos_story_item, parent, false));
                    break;
                case VIEWTYPE_CHAT_EOS_PHOTO:
                    holder = new PhotoEosStoryHolder(LayoutInflater.from(mActivity).inflate(R.layout.photo_eos_story_item, parent, false));
                    break;
                case VIEWTYPE_EVENT_EOS_USER:
                    holder = new EosEventViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_horizontal, parent, false));
                    holder.shouldFullSpan = true;
                    break;
                case VIEWTYPE_EVENT_EOS_USER_FORADS:
                    holder = new AdsForJsViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_ads_forjs, parent, false));
                    break;
                case VIEWTYPE_CHAT_ROOM_ITEM:
                    holder = new EosRoomUserItemViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_room_tile, parent, false),false);
                    break;
                case VIEWTYPE_CHAT_GROUP_ROOM_ITEM:
                    holder = new EosGroupRoomItemViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_room_tile, parent, false),false);
                    break;
                case VIEWTYPE_GROUP_INVITE_ITEM:
                    holder = new EosGroupInviteItemViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.group_invite_item, parent, false));
                    break;
                case VIEWTYPE_BOT_ITEM:
                    holder = new EosBotItemViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.bot_item, parent, false));
                    break;
                case VIEWTYPE_MPLINK_ITEM:
                    holder = new MpLinkItemHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_mp_link, parent, false));
                    break;
                case VIEWTYPE_MPLINK_LIST:
                    holder = new MplinkProfileHolder(LayoutInflater.from(mActivity).inflate(R.layout.mplink_profile_item, parent, false));
                    break;
                case VIEWTYPE_GARRIFM_ITEM:
                    holder = new FMItemViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_fm_show, parent, false));
                    break;
                case VIEWTYPE_GARRIFM_ITEM_FOR_EVENTLIST:
                    holder = new EventSubListViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_event_sublist, parent, false));
                    break;
                case VIEWTYPE_SEARCH_USER_ITEM:
                    holder = new SearchUserNormalHolder(LayoutInflater.from(mActivity).inflate(R.layout.search_user_item, parent, false));
                    break;
                case VIEWTYPE_CHAT_TIME_LINE_EMPTY:
                    holder = new ChatTimeLineEmpty(LayoutInflater.from(mActivity).inflate(R.layout.chat_time_line_empty, parent, false));
                    break;
                // Reached by OTHER (21), by the customized types that getItemViewType gives when
                // style is above 100, and by any other value with no case. The default branch
                // starts from null so that a failed customized lookup cannot return the previously
                // created holder.
                default:
                    // do not hand out the previously created holder again
                    holder = null;
                    // Customized types come from getItemViewType as 108 + style with style above
                    // 100, so they are at least 209 and never collide with a built-in case. For
                    // example, style 105 gives type 213 and the class name prefix +
                    // ".tile.CustomizeTile105".
                    if (viewType > 100) {
                        if (!TextUtils.isEmpty(customizeStylePackage))
                            holder = CustomizeFactory.createViewHolder(mActivity, customizeStylePackage + ".tile.CustomizeTile" + style, parent);
                    }
                    // Fallback when no customized tile could be created or the type is unknown, as
                    // for OTHER (21). It is an empty TextView that ignores binding, so the row
                    // renders blank instead of crashing.
                    if (holder == null) {
                        holder = new BaseViewHolder(new TextView(mActivity)) {
                            @Override
                            public void bindData(Entry entry) {

                            }

                            @Override
                            public void setTileWidth(int width) {

                            }
                        };
                    }
                    break;

            }
            // These setters run for every path, including header and fallback holders, so a holder
            // can rely on the activity, the main event and the adapter being set before its first
            // bind.
            holder.setActivity(mActivity);
            holder.setChannel(mEvent);
            holder.setAdapter(this);
            // Every holder created is kept here and never removed, so the list grows with each
            // inflation until onDestroy walks it.
            allHolders.add(holder);
            return holder;
        }
        /**
         * Strong references to every holder ever created. onDestroy uses them to release resources
         * from all of them, including holders that are not currently on screen.
         */
        private List<BaseViewHolder> allHolders = new ArrayList<>();
        /**
         * Width is set before bindData so a holder can size itself while binding. After that, the
         * holder also receives the whole `shows` list for binding that depends on neighbouring
         * rows.
         */
        @Override
        public void onBindViewHolder(BaseViewHolder baseViewHolder, int i) {
            baseViewHolder.setTileWidth(tileWidth);
            baseViewHolder.bindData(shows.get(i));
            baseViewHolder.bindDates(shows);
        }

        /**
         * Forwards recycling to the holder so it can release per-row state before it is rebound to
         * another position.
         */
        @Override
        public void onViewRecycled(BaseViewHolder holder) {
        super.onViewRecycled(holder);
            holder.onRecycled();
        }

        /**
         * Counts the filtered rows including the footer, not the unfiltered `list`.
         */
        @Override
        public int getItemCount() {
            return shows.size();
        }

        /**
         * Header object types are checked first, so they win over every style. After those, a
         * style above 100 makes all remaining rows use the style number, offset past the built-in
         * view types, as the view type.
         */
        @Override
        public int getItemViewType(int postion) {
            Entry entry = shows.get(postion);
            if (entry instanceof TopObject)
                return VIEWTYPE_TOP;
            if (entry instanceof DescriptionObject)
                return VIEWTYPE_DESCRIPTION;
            if (entry instanceof KMenuObject)
                return VIEWTYPE_CATEGORY;
            if (entry instanceof KMenuObject2)
                return VIEWTYPE_CATEGORY2;
            if (entry instanceof MapObject)
                return VIEWTYPE_MAP;
            if (entry instanceof FootObject)
                return VIEWTYPE_FOOTER;
            if (entry instanceof SearchObject)
                return VIEWTYPE_SEARCH;
            if (entry instanceof Form60Object)
                return VIEWTYPE_FORM_60;
            if (entry instanceof AutoplayObject)
                return VIEWTYPE_AUTOPLAY;
            // EventGroup rows are never added by joinInitData itself. They reach this branch only
            // if a caller puts one into a section list.
            if (entry instanceof EventGroup)
                return VIEWTYPE_EVENT_GROUP;

            // customized styles use the style value offset past the built-in view types
            if (style > 100)
                return VIEWTYPE_CHAT_TIME_LINE_EMPTY + style;
            // Comment rows are typed before Chat and Event rows. A Comment with CommentType 90
            // picks the node tile for Type 1 or the point tile for Type 6, and every other Comment
            // uses the default comment tile.
            if (entry instanceof Comment) {
                Comment comment = (Comment) entry;
                if(comment.CommentType == 90){
                    if(comment.Type == 1)
                        return VIEWTYPE_COMMENT_CCDN_NODE;
                    else if (comment.Type == 6){
                        return VIEWTYPE_COMMENT_CCDN_POINT;
                    }
                }
                return VIEWTYPE_COMMENT;
            }
            // Like rows depend only on the style value and the main event. Styles 40, 41, 42, 46
            // and 44 pick room tiles. Otherwise, a main event that has "timeline" together with
            // kMenuChannelMenuStyle "4" uses the horizontal room tile, and anything else uses the
            // default.
            if (entry instanceof Like) {
                Like like = (Like) entry;
                if (style == 40)
                    return VIEWTYPE_LIKE_PLAY;
                else if (style == 41)
                    return VIEWTYPE_LIKE_TRAIN;
                else if (style == 42)
                    return VIEWTYPE_LIKE_WATCH;
                else if (style == 46)
                    return VIEWTYPE_ROOM_HORIZOTAL;
                else if (style == 44)
                    return VIEWTYPE_ROOM_SQUARE;
                else if (mEvent.hasTransferInfo("timeline")
                        && "4".equals(mEvent.getTransferInfo("kMenuChannelMenuStyle"))) {
                    return VIEWTYPE_ROOM_HORIZOTAL;
                } else
                    return VIEWTYPE_LIKE;
            }
            // Photo rows always use the photo tile, regardless of style.
            if (entry instanceof Photo) {
                return VIEWTYPE_PHOTO;
            }
            // The checks run in a strict order and the first match wins. Row-specific flags come
            // first, then the main event's identity and kind, then chat Type, then style, and
            // finally app-wide settings and the normal tile. Inserting a new check earlier in the
            // chain changes the result for every case after it.
            if (entry instanceof Chat) {
                Chat notice = (Chat) entry;
                // A radio chat needs both the "localRadio" extra info and Type 14. Style 49 later
                // routes any chat to the radio tile as well.
                if(notice.hasExtraInfo("localRadio") && notice.Type == 14)
                    return  VIEWTYPE_CHAT_RADIO_STATION;
                if (notice.hasExtraInfo("timeLineEmpty"))
                    return VIEWTYPE_CHAT_TIME_LINE_EMPTY;
                // Every chat in the main event with ID 99 uses the trash tile, ahead of any Type
                // or style rule.
                if (mEvent.ID == 99L)
                    return VIEWTYPE_CHAT_TRASH;
                // Chats in any of the three configured verification events use the verify tile.
                // This is only checked when verifyId is configured.
                if (AppConfiguration.get().verifyId != null
                        && (mEvent.ID.longValue() == AppConfiguration.get().verifyId.longValue()
                        || mEvent.ID.longValue() == AppConfiguration.get().verifyingId.longValue()
                        || mEvent.ID.longValue() == AppConfiguration.get().verifiedId.longValue()))
                    return VIEWTYPE_CHAT_VERIFY;
                // Forum events and chats with Type 29 share one tile. A forum event therefore
                // overrides every Type and style rule that follows.
                if (mEvent.isForum() || notice.Type == 29)
                    return VIEWTYPE_CHAT_AUTO_MOBILES;
                // StartUp 55 on the main event makes every remaining chat an ads tile, and this is
                // checked before job and team events.
                if (mEvent.StartUp == 55) {
                    return VIEWTYPE_EVENT_EOS_USER_FORADS;
                }
                if (mEvent.isJob() || notice.Type == 28)
                    return VIEWTYPE_CHAT_JOB_BOARD;
                if (mEvent.isTeam())
                    return VIEWTYPE_CHAT_MEMBER;
                if (notice.Type == 16)
                    return VIEWTYPE_CHAT_AMA;
                if (notice.Type == 96)
                    return VIEWTYPE_CHAT_AMA_EXPERT;
                if (notice.Type == 40)
                    return VIEWTYPE_CHAT_APPS;
                if (notice.Type == 33)
                    return VIEWTYPE_CHAT_FUND;
                if (notice.Type == 66)
                    return VIEWTYPE_CHAT_SHOP;
                if (notice.Type == Chat.TYPE_TWILIO)
                    return VIEWTYPE_CHAT_TWILIO;
                // Type 83 chats never reach the style checks. Without the "onchain" extra info
                // they always use the chain tile. With it, Radius picks among the on-chain tiles.
                if(notice.Type == 83){
                    // Radius mapping: 5 and 6 give a chain message, 9, 3 and 8 give a user item, 4
                    // gives a search user, 7 gives a story, hot or photo tile, 14 gives a room,
                    // 15, 23 and 24 give a group room, 16 gives an invite, 17, 18 and 20 give a
                    // bot, and any other value gives the EOS chain tile.
                    if (notice.hasExtraInfo("onchain")){
                        if(notice.Radius == 5 || notice.Radius == 6){
                            return VIEWTYPE_CHAT_CHAIN_MESSAGE;
                        }else{
                            if(notice.Radius == 9 || notice.Radius == 3 || notice.Radius == 8){
                                return VIEWTYPE_CHAT_USER_ITEM;
                            }else if(notice.Radius == 4){
                                return VIEWTYPE_SEARCH_USER_ITEM;
                            }else if(notice.Radius == 7){
                                // An "onChainStyle" of "33" gives the photo story tile. Otherwise,
                                // a chat with an Address and a Message uses the comment story
                                // tile, and one with an empty Message or no Address uses the hot
                                // tile.
                                if(notice.hasExtraInfo("onChainStyle") && notice.getExtraInfo("onChainStyle").equals("33")){
                                    return VIEWTYPE_CHAT_EOS_PHOTO;
                                }
                                // The inner else binds to the Message check and the outer else
                                // binds to the Address check. Address set and Message empty gives
                                // hot, Address set and Message set gives comment, and Address
                                // empty gives hot.
                                if(!TextUtils.isEmpty(notice.Address))
                                if(TextUtils.isEmpty(notice.Message))
                                    return VIEWTYPE_CHAT_EOS_HOT;
                                else
                                    return VIEWTYPE_COMMENT_EOS_ITEM;
                                else
                                    return VIEWTYPE_CHAT_EOS_HOT;
                            }else if(notice.Radius == 14){
                                return VIEWTYPE_CHAT_ROOM_ITEM;
                            }else if(notice.Radius == 15 || notice.Radius == 23 || notice.Radius == 24){
                                return VIEWTYPE_CHAT_GROUP_ROOM_ITEM;
                            }else if(notice.Radius == 16){
                                return VIEWTYPE_GROUP_INVITE_ITEM;
                            }else if(notice.Radius == 17 || notice.Radius == 18 || notice.Radius  == 20){
                                return VIEWTYPE_BOT_ITEM;
                            }else{
                                return VIEWTYPE_CHAT_EOS_CHAIN;
                            }
                        }
                    }
                    return VIEWTYPE_CHAT_CHAIN;
                }
                // Style checks only run after every Type-based rule above has failed, so, for
                // example, a Type 16 chat stays an AMA tile under any style.
                if (style == 1 || style == 6)
                    return VIEWTYPE_CHAT_SQUARE;
                if (style == 2)
                    return VIEWTYPE_CHAT_SIMPLE;
                if (style == 3)
                    return VIEWTYPE_CHAT_SIMPLE_NORMAL;
                if (style == 4)
                    return VIEWTYPE_CHAT_VERTICAL;
                if (style == 14)
                    return VIEWTYPE_CHAT_RICH;
                if (style == 10)
                    return VIEWTYPE_CHAT_RED;
                if (style == 11)
                    return VIEWTYPE_CHAT_BRIEF;
                if (style == 15)
                    return VIEWTYPE_CHAT_YK_ITEM_2;
                if (style == 17)
                    return VIEWTYPE_CHAT_YK_ITEM_3;
                if (style == 18)
                    return VIEWTYPE_CHAT_YK_ITEM_4;
                if (style == 19)
                    return VIEWTYPE_CHAT_YK_ITEM_5;
                // Style 21 uses a zodiac horizontal tile when the chat Type is 81 or the main
                // event's sourceType is "81". Otherwise it uses the file tile when the chat has
                // "file" extra info, and the periscope tile when it does not.
                if (style == 21) {
                    if (notice.Type == 81)
                        return VIEWTYPE_CHAT_ZODIAC_HORIZONTAL;
                    else if ("81".equals(mEvent.getTransferInfo("sourceType")))
                        return VIEWTYPE_CHAT_ZODIAC_HORIZONTAL;
                    else if (notice.hasExtraInfo("file")) {
                        return VIEWTYPE_CHAT_FILE;
                    } else
                        return VIEWTYPE_CHAT_PERISCOPE;
                }
                // Style 33 combines with showBig tagging. When the main event has "showBig", chats
                // tagged by the counter in setData and the append methods get the big news tile
                // and the others get the normal news tile. Without it, style 33 falls back to the
                // match reserve tile.
                if (style == 33) {
                    if (mEvent.hasTransferInfo("showBig")) {
                        if (notice.hasExtraInfo("t_showBig"))
                            return VIEWTYPE_CHAT_NEWS_BIG;
                        return VIEWTYPE_CHAT_NEWS;
                    }
                    return VIEWTYPE_MATCH_RESERVE;
                }
                if (style == 34)
                    return VIEWTYPE_MATCH_REPLAY;
                if (style == 35)
                    return VIEWTYPE_CHAT_ZODIAC_VERTICAL;
                if (style == 36)
                    return VIEWTYPE_CHAT_CATSHOP;
                // Style 37 with Type 81: PhotoID above 0 gives a breed tile, which is the
                // linglongcat one when SubType is 23 and the zodiac one otherwise. No photo gives
                // the horizontal zodiac tile. Any other Type uses the square chat tile.
                if (style == 37) {
                    if (notice.Type == 81) {
                        if (notice.PhotoID > 0) {
                            if (notice.SubType == 23)
                                return VIEWTYPE_CHAT_LINGLONGCAT_BREED;
                            return VIEWTYPE_CHAT_ZODIAC_BREED;
                        }
                        return VIEWTYPE_CHAT_ZODIAC_HORIZONTAL;
                    }
                    return VIEWTYPE_CHAT_SQUARE;
                }
                if (style == 38)
                    return VIEWTYPE_CHAT_ZODIAC_HORIZONTAL;
                if (style == 39) {
                    if (notice.PhotoID > 0)
                        return VIEWTYPE_CHAT_ETHERDOG_BREED;
                    return VIEWTYPE_CHAT_ZODIAC_HORIZONTAL;
                }
                // For chats, style 41 means the cobe tiles, with Type -3 using the cover URL
                // variant. The same style value means the train tile for Like rows.
                if (style == 41) {
                    if (notice.Type == -3)
                        return VIEWTYPE_CHAT_COVERURL;
                    return VIEWTYPE_CHAT_COBE;
                }
                if (style == 53)
                    return VIEWTYPE_CHAT_FLASH;
                if (style == 48)
                    return VIEWTYPE_COBE_SHOP;
                if (style == 49)
                    return VIEWTYPE_CHAT_RADIO_STATION;
                if (style == 99)
                    return VIEWTYPE_MPLINK_LIST;
                if (style == 61)
                    return VIEWTYPE_GARRIFM_ITEM;
                // This app-wide profile style is checked only after every listed style, so it
                // affects only chats whose style has no rule of its own.
                if (AppConfiguration.get().profileStyle == 99)
                    return VIEWTYPE_MPLINK_ITEM;
                // Type 14 chats use the full tile when no zorroDomain is configured. With one,
                // they use the file tile if they carry "file" extra info and the periscope tile if
                // not.
                if (notice.Type == 14) {
                    if (TextUtils.isEmpty(AppConfiguration.get().zorroDomain))
                        return VIEWTYPE_CHAT_FULL;
                    if (notice.hasExtraInfo("file"))
                        return VIEWTYPE_CHAT_FILE;
                    return VIEWTYPE_CHAT_PERISCOPE;
                }
                // The quiz tile needs all three conditions together: main event StartUp 50, a
                // "qb_source" transfer entry, and chat Type 50.
                if (mEvent.StartUp == 50 && mEvent.hasTransferInfo("qb_source") && notice.Type == 50)
                    return VIEWTYPE_CHAT_QUIZ;
                // Default for chats that match no rule above. The created holder still depends on
                // the APP setting, as shown in onCreateViewHolder.
                return VIEWTYPE_CHAT_NORMAL;
            }
            // Event rows are checked in this order: on-chain users first, then a main event menu
            // style of "4" turning every event into a channel square, then "t_lmenu" events, team
            // events, and finally the style mapping.
            if (entry instanceof Event) {
                Event event = (Event) entry;
                // On-chain user events need both the "onChain" transfer entry and Radius 101, and
                // StartUp 55 turns them into the ads tile.
                if (event.hasTransferInfo("onChain") && event.Radius == 101) {
                    if(event.StartUp == 55){
                        return VIEWTYPE_EVENT_EOS_USER_FORADS;
                    }
                    return VIEWTYPE_EVENT_EOS_USER;
                }
                // This depends on the main event, not the row, so every event in such a channel
                // becomes a channel square, or the special square when style is 46.
                if (mEvent.hasTransferInfo("kMenuChannelMenuStyle")
                        && "4".equals(mEvent.getTransferInfo("kMenuChannelMenuStyle"))) {
                    if(style == 46)
                        return VIEWTYPE_CHANNEL_SQUARE_SPECIAL;
                    return VIEWTYPE_CHANNEL_SQUARE;
                }
                // "t_lmenu" events use the horizontal tile, or the top tile under styles 33 and
                // 34. This is checked before team events and the other style rules.
                if (event.hasTransferInfo("t_lmenu")) {
                    if (style == 33 || style == 34)
                        return VIEWTYPE_EVENT_TOP;
                    return VIEWTYPE_EVENT_HORIZOTAL;
                } else if (mEvent.isTeam())
                    return VIEWTYPE_EVENT_MEMBER;
                else if (style == 1 || style == 17 || style == 15)
                    return VIEWTYPE_EVENT_SQUARE;
                else if (style == 2 || style == 20)
                    return VIEWTYPE_EVENT_OVAL;
                else if (style == 4)
                    return VIEWTYPE_EVENT_SLIM;
                else if (style == 6)
                    return VIEWTYPE_EVENT_PEOPLE;
                else if (style == 46)
                    return VIEWTYPE_EVENT_PROFILE;
                else if (style == 47){
                    if(event.relationItems != null && event.relationItems.size()>0)
                        return  VIEWTYPE__EVENT_COBE_RANKLIST_HEAD;
                    else
                        return VIEWTYPE_EVENT_COBE_PROFILE;
                }
                else if (style == 8)
                    return VIEWTYPE_EVENT_ADMIN;
                else if (style == 13)
                    return VIEWTYPE_EVENT_EXPERT;
                else if (style == 12)
                    return VIEWTYPE_EVENT_LAWYER;
                else if (style == 16)
                    return VIEWTYPE_EVENT_TITLE;
                else if (style == 31) {
                    // Under style 31, events with Rank 1039 and Type 1 use the restaurant holder.
                    // OriginalID 3 gives the dining room layout, and 1, 2 or 4 give the doctors
                    // layout. Every other event uses the horizontal map tile.
                    if (event.Rank == 1039 && event.Type == 1 && event.OriginalID == 3) {
                        return VIEWTYPE_EVENT_DINING_ROOM;
                    }else if(event.Type == 1 && event.Rank == 1039 && (event.OriginalID == 1 || event.OriginalID == 2 || event.OriginalID == 4 )) {
                        return VIEWTYPE_EVENT_DOCTORS;
                    }
                    return VIEWTYPE_MAP_HORIZOTAL;
                }
                else if (style == 28)
                    return VIEWTYPE_EVENT_FUND;
                else if (style == 34)
                    return VIEWTYPE_EVENT_HOR_2;
                else if (style == 61)
                    return VIEWTYPE_GARRIFM_ITEM_FOR_EVENTLIST;
                else
                    return VIEWTYPE_EVENT_DEFAULT;

            }
            // Rows of any other class get type 21. It has no case in onCreateViewHolder, so these
            // rows get the blank TextView holder.
            return VIEWTYPE_OTHER;
        }

        /**
         * Marks the row whose id equals the selected entry's id with state -1 and resets every
         * other row with an id to 0. Only the positions whose state actually changed are
         * refreshed. The selected entry must have a non-null id.
         */
        public void selectCategory(Entry selected) {
            for (int i = 0; i < shows.size(); i++) {
                Entry item = shows.get(i);
                // Rows with no id, such as header objects, keep their state and are never
                // refreshed here.
                if (item.getId() == null) {
                    continue;
                }
                int oldState = item.state;
                // Ids are compared as long values, because comparing the Long objects with ==
                // would only compare references.
                if (item.getId().longValue() == selected.getId().longValue()) {
                    item.state = -1;
                } else {
                    item.state = 0;
                }
                // For example, moving the selection from row 2 to row 5 refreshes only those two
                // rows, instead of every row.
                if (oldState != item.state) {
                    notifyItemChanged(i);
                }
            }
        }

        /**
         * In a StaggeredGridLayoutManager, header rows and rows flagged shouldFullSpan are
         * stretched across all spans. Under any other layout manager, the layout params are a
         * different class and nothing changes.
         */
        @Override
        public void onViewAttachedToWindow(BaseViewHolder holder) {
            // Every JustViewHolder, meaning every header object and the footer, spans the full
            // width, as do the event, map, restaurant and on-chain user holders that set the flag.
            if (holder instanceof JustViewHolder || holder.shouldFullSpan) {
                if (holder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
                    ((StaggeredGridLayoutManager.LayoutParams)holder.itemView.getLayoutParams()).setFullSpan(true);
                }
            }
        }

        /**
         * A row that carries a list of events. It is typed as the event group tile ahead of any
         * style rule.
         */
        public static class EventGroup extends ExtraObject {
            public List<Event> events;
        }

        public static class MapObject extends ExtraObject {

        }

        public static class AutoplayObject extends ExtraObject {

        }

        public static class Form60Object extends ExtraObject {

        }

        /**
         * position picks where joinInitData places the search row: 0 for the top, 1 after the
         * extension entries, and any other value leaves it out.
         */
        public static class SearchObject extends ExtraObject {
            public int position = 0;
        }

        public static class DescriptionObject extends ExtraObject {

        }

        /**
         * The only header object here that overrides getItemType, which makes it return 7.
         */
        public static class TopObject extends ExtraObject {
            @Override
            public int getItemType() {
                return 7;
            }
        }

        public static class KMenuObject2 extends ExtraObject {

        }

        public static class KMenuObject extends ExtraObject {

        }

        /**
         * Supplies sticky section headers from the same `shows` list as the main adapter, so
         * positions line up with the visible rows. Rows that return the same header id share one
         * header, and -1 means the row has no header.
         */
        private StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> stickyHeaderAdapter = new StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemCount() {
                return shows.size();
            }

            @Override
            public long getHeaderId(int position) {
                // Like rows, Event rows with a positive id and Type 83 chats are grouped by the
                // uppercased first character of t_Spell. For example, "apple" becomes 'A', which
                // is 65. An empty t_Spell gives -1.
                Entry item = shows.get(position);
                long char_number = -1;
                if (item instanceof Like) {
                    Like like = (Like) item;
                    if (!TextUtils.isEmpty(like.t_Spell)) {
                        char_number = like.t_Spell.toUpperCase().charAt(0);
                    }
                } else if (item instanceof Event && item.getId() > 0) {
                    char_number = -1;
                    Event event = (Event) item;
                    if (!TextUtils.isEmpty(event.t_Spell)) {
                        char_number = event.t_Spell.toUpperCase().charAt(0);
                    }
                }else if(item instanceof Chat){
                    char_number = -1;
                    Chat chat = (Chat) item;
                    // Type 14 chats are grouped by calendar day. The create time is formatted to
                    // yyyy-MM-dd and parsed back, which gives that day's midnight in the default
                    // time zone, so every chat from the same day shares one header id. A missing
                    // CreateTime gives -1.
                    if(chat.Type == 14){
                        if(chat.CreateTime == null) {
                            return  -1;
                        }
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        long dateStamp = 0;
                        try {
                            // If parsing fails, dateStamp stays 0, so all such chats share a
                            // single header.
                            dateStamp = dateFormat.parse(DateUtil.formatTime(chat.CreateTime,"yyyy-MM-dd")).getTime();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        return  dateStamp;
                    }
                    if(chat.Type == 83){
                        if (!TextUtils.isEmpty(chat.t_Spell)) {
                            char_number = chat.t_Spell.toUpperCase().charAt(0);
                        }
                    }
                }
                return char_number;
            }

            // The header view is the inflated first-letter layout. onBindHeaderViewHolder casts
            // that view to a TextView, so the layout's root must be a TextView.
            @Override
            public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.first_letter_header_view, parent, false);
                return new RecyclerView.ViewHolder(view) {
                };
            }

            // Header text follows the same grouping rules as getHeaderId. It shows the uppercase
            // first letter of t_Spell, or, for Type 14 chats, a relative date in the news date
            // colour. When t_Spell is empty, the text is left unchanged.
            @Override
            public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
                TextView textView = (TextView) holder.itemView;
                Entry item = shows.get(position);
                if (item instanceof Like) {
                    Like like = (Like) item;
                    if (!TextUtils.isEmpty(like.t_Spell)) {
                        textView.setText(String.valueOf(like.t_Spell.toUpperCase().charAt(0)));
                    }
                } else if (item instanceof Event) {
                    Event event = (Event) item;
                    if (!TextUtils.isEmpty(event.t_Spell)) {
                        textView.setText(String.valueOf(event.t_Spell.toUpperCase().charAt(0)));
                    }
                }else if(item instanceof Chat){
                    Chat chat = (Chat) item;
                    // Type 14 chats return here, so the letter logic below is never applied to
                    // them.
                    if(chat.Type == 14){
                        if(chat.Type == 14){
                            DateUtil.formatTime(chat.CreateTime,"yyyy-MM-dd");
                            textView.setTextColor(mActivity.getResources().getColor(R.color.news_date_text));
                            textView.setText(DateUtil.getDateTimeAgo24(textView.getContext(), chat.CreateTime, true));
                        }
                        return;
                    }
                    if(chat.Type == 83){
                        if (!TextUtils.isEmpty(chat.t_Spell)) {
                            textView.setText(String.valueOf(chat.t_Spell.toUpperCase().charAt(0)));
                        }
                    }
                }
            }
        };

        /**
         * Exposes the header adapter for a sticky-header decoration. It shares `shows` with this
         * adapter, so both always see the same rows.
         */
        public StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> getStickyHeaderAdapter() {
            return stickyHeaderAdapter;
        }

    /**
     * Removes the first Chat whose id matches from `shows` and from `list`. Both the item and the
     * stored row must be Chats, so passing a non-Chat removes nothing. Ids are compared as long
     * values, so both must be non-null.
     */
    public void deleteItem(Entry itemchat) {
        if (shows!= null) {
            for(Iterator<Entry> it = shows.iterator(); it.hasNext();){
                Entry temp = it.next();
                if(itemchat instanceof Chat && temp instanceof  Chat && itemchat.getId().longValue() == temp.getId().longValue()) {
                    it.remove();
                    // The view is refreshed only when the row was visible in `shows`. A row hidden
                    // by the filter is removed from `list` silently.
                    notifyDataSetChanged();
                    break;
                }
            }
        }
        // The row is also dropped from `list`, so it does not come back when setTextFilter or
        // setSearchData filters again.
        if (list != null) {
            for(Iterator<Entry> it = list.iterator(); it.hasNext();){
                Entry temp = it.next();
                if(itemchat instanceof Chat && temp instanceof  Chat && itemchat.getId().longValue() == temp.getId().longValue()) {
                    it.remove();
                    break;
                }
            }
        }
    }
        /**
         * Calls onDestroy on every holder this adapter ever created, including recycled and
         * off-screen ones. It does not clear allHolders, so a second call reaches the same holders
         * again.
         */
        public void onDestroy() {
            if(allHolders != null && allHolders.size()>0){
                for(BaseViewHolder holder : allHolders){
                    holder.onDestroy();
                }
            }
        }
}
