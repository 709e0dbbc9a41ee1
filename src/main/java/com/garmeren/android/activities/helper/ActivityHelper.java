package com.garmeren.android.activities.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.AllAppsActivity;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.CaptureActivity;
import com.garmeren.android.activities.ChatFormActivity;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.ContainerImmerseActivity;
import com.garmeren.android.activities.CreateBotActivity;
import com.garmeren.android.activities.CustomFormActivity;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.ItemImmerseActivity;
import com.garmeren.android.activities.LoginActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.MonsterAddActivity;
import com.garmeren.android.activities.MyPetAddActivity;
import com.garmeren.android.activities.PaymentActivity;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.activities.PickVideoActivity;
import com.garmeren.android.activities.PollSubmitActivity;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.activities.ScreenRecordActivity;
import com.garmeren.android.activities.SearchActivity;
import com.garmeren.android.activities.SelectRoomActivity;
import com.garmeren.android.activities.StoryActivity;
import com.garmeren.android.activities.UserInfoActivity;
import com.garmeren.android.common.login.LoginProxy;
import com.garmeren.android.common.push.PushProxy;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.ethereum.EthUtil;
import com.garmeren.android.events.BackToHomePager;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.LogoutEvent;
import com.garmeren.android.events.OpenDrawEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.AddContentDialog;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.module.eos.activity.AddEosStoryActivity;
import com.garmeren.module.eos.activity.ChainChatRoomActivity;
import com.garmeren.module.eos.activity.CreateGroupRoomActivity;
import com.garmeren.module.eos.activity.EosActivity;
import com.garmeren.module.eos.activity.EosMessageActivity;
import com.garmeren.module.forum.ForumFormActivity;
import com.garmeren.module.fund.activity.CreateFundActivity;
import com.garmeren.module.job.JobFormActivity;
import com.garmeren.module.linglongcat.events.ItemSkipEvent;
import com.garmeren.module.market.MarketFormActivity;
import com.garmeren.module.market.MatchFormActivity;
import com.garmeren.module.multirtc.activity.TwilioRoomActivity;
import com.garmeren.module.multirtc.util.VerifiersDialog;
import com.garmeren.module.multirtc.util.VerifiersResultListener;
import com.garmeren.module.poker.CreatePokerGameFragment;
import com.garmeren.module.sat.SatActivity;
import com.garmeren.module.sat.SatAmaSetPointActivity;
import com.garmeren.module.shop.ShopAddActivity;
import com.garmeren.module.team.LeaveTeamEvent;
import com.garmeren.module.team.SelectProfileActivity;
import com.garmeren.module.zodiac.WalletActivity;
import com.garmeren.module.zodiac.ZodiacBreedIncubator;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Every member is static, so callers pass the Activity or Context that launches screens and hosts
 * dialogs; askedFloatWindow is the only state kept between calls.
 */
public class ActivityHelper {
    /**
     * Set once broadcast action "11" has shown the overlay-permission prompt. Nothing here resets
     * it, so later "11" taps in the same process skip the prompt and go straight to screen
     * recording, even if the permission is still missing.
     */
    private static boolean askedFloatWindow = false;

    /**
     * Shortcut that always asks the profile screen to refresh.
     */
    public static void goProfile(Context context, Long accountID) {
        goProfile(context, accountID, true);
    }

    /**
     * Delegates to UserInfoActivity; refresh is passed through unchanged.
     */
    public static void goProfile(Context context, Long accountID, boolean refresh) {
        UserInfoActivity.goActivity(context, accountID, refresh);
    }

	/**
	 * Opens a card container (mode 21) over the related item IDs; a null or empty list opens
	 * nothing. The boxed list is copied into a long[] in the same order, so [4, 9] becomes {4, 9}.
	 */
	public static void goCardItem(Context context, Long eventId, List<Long> relationItems, String title, long accountId) {
        if (relationItems != null && relationItems.size() > 0){
			long[] items = new long[relationItems.size()];
			for(int i = 0; i < relationItems.size(); i++) {
				items[i] = relationItems.get(i);
			}
			ContainerActivity.go(context, 21, eventId, items, title, accountId);
		}
	}

    /**
     * Chooses the screen for a chat item, testing in order with the first match winning. The order
     * is Type 11, then a negative FromID (the sender is an event), then Type 14 video outside a
     * Style 53 channel, then item types 28/29/30/78/79/81, then any nonzero ReferenceID, and last
     * per-type handling of plain items. channel may be null; it only supplies the player's channel
     * ID and the Style 53 check.
     */
    public static void goItem(final Activity mActivity, final Event channel, final Chat chat){
        if (chat.Type == 11) {
            if (chat.SubType == 1) {
                // IDs can be stored negated; Math.abs maps a ReferenceID of -15 to timeline 15.
                EventTimelineActivity.goActivity(mActivity, Math.abs(chat.ReferenceID));
            } else if (chat.SubType == 3) {
                RoomActivity.goActivity(mActivity, Math.abs(chat.ReferenceID));
            }else{
                // Other subtypes load the referenced chat and run goItem again on it, so the
                // outcome depends on that chat's own Type. Nothing happens unless ret is 1 and a
                // chat came back.
                ChatProxy.getInstance().getChat(Math.abs(chat.ReferenceID), new ChatCallback() {
                    @Override
                    public void callback(Chat chat) {
                        if (ret == 1 && chat != null) {
                            ActivityHelper.goItem(mActivity, channel, chat);
                        }
                    }
                });
            }
		}else if (chat.FromID < 0) {
			// A negative FromID marks an event as the sender; its absolute value is loaded, and
			// goEvent opens it on the UI thread.
			EventProxy.getInstance().getEvent(Math.abs(chat.FromID), new EventCallback() {
				@Override
				public void callback(final Event event) {
					if (ret == 1) {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ActivityHelper.goEvent(mActivity, event);
							}
						});
					}
				}
            });
        }else if (chat.Type == 14 && (channel == null || !channel.hasTransferInfo("Style") || !"53".equals(channel.getTransferInfo("Style")))) {
            // Type 14 reaches this branch unless its channel has Style 53; such chats are handled
            // by the later branches instead. Here, more than one related item plays them all in
            // AutoPlayActivity, and one or none plays this item alone.
            if (chat.relationItems != null && chat.relationItems.size() > 1) {
                Long[] ids = new Long[chat.relationItems.size()];
                ids = chat.relationItems.toArray(ids);
                AutoPlayActivity.goPlay(mActivity, Util.toPrimitives(ids));
            }else {
                // Plays the referenced item when ReferenceID is nonzero, else the chat itself:
                // ReferenceID -77 plays 77, and ReferenceID 0 plays chat.ID. The channel ID is
                // null when there is no channel.
                HLSPlayerActivity.play(mActivity, channel != null ? channel.ID : null, chat.ReferenceID != 0 ? Math.abs(chat.ReferenceID) : chat.ID, null, null, chat.ID);
            }
        }else if (chat.Type == 28 || chat.Type == 30 || chat.Type == 81 || chat.Type == 79 || chat.Type == 78 || chat.Type == 29) {
        	// With home style 302 the item is shown in place. Inside MainActivity an ItemSkipEvent
        	// is posted; in any other activity the immersive item screen opens. Both paths run
        	// through runOnUiThread.
        	if (AppConfiguration.get().homeStyle == 302) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mActivity instanceof MainActivity) {
                            EventBus.getBus().post(new ItemSkipEvent(1, chat));
                        } else {
                            ItemImmerseActivity.goImmerse(mActivity, chat.ID);
                        }
                    }
                });
			} else if (chat.Type == 81 && chat.SubType == 16) {
				// Outside style 302, only Type 81 SubType 16 uses the immersive screen; the other
				// listed types open ItemActivity.
				ItemImmerseActivity.goImmerse(mActivity, chat.ID);
			} else {
				ItemActivity.goActivity(mActivity, chat.ID);
			}
        }else if (chat.ReferenceID != 0) {
            // Chats that still reference something open a timeline for SubType 1, a room for 3 or
            // the player for 6; any other subtype opens nothing.
            if (chat.SubType == 1) {
                EventTimelineActivity.goActivity(mActivity, Math.abs(chat.ReferenceID));
            } else if (chat.SubType == 3) {
                RoomActivity.goActivity(mActivity, Math.abs(chat.ReferenceID));
            } else if (chat.SubType == 6) {
				HLSPlayerActivity.play(mActivity, channel != null ? channel.ID : null, Math.abs(chat.ReferenceID), null, null, chat.ID);
			}
        }else {
        	// Here ReferenceID is 0 and FromID is not negative, so the chat's own ID drives each
        	// launch.
        	if (chat.Type == 1 && chat.SubType == 104)
        	{
        		ItemActivity.goActivity(mActivity, chat.ID);
        	}
        	else if (chat.Type == 75) {
        		// showData receives the chat before the SAT screen is launched with mode 20, the
        		// following ID, the chat ID and the title.
        		SatActivity.showData(chat);
				SatActivity.go(mActivity, 20, chat.FollowingID, chat.ID, chat.Title);

			}
        	else if (chat.Type == 50) {
				// Type 50 opens the card container over the chat's related items, keyed by its
				// following ID and owner account.
				goCardItem(mActivity, chat.getFollowingId(), chat.relationItems, chat.Title, chat.AccountID);
			}
        	else if (chat.Type == 83) {

			}
			else if (chat.Type == 51) {
				// Type 83, matched by the empty branch above, opens nothing instead of reaching
				// the player fallback. Type 51 plays this single chat as a moment.
				AutoPlayActivity.goPlayMoment(mActivity, new long[]{chat.ID}, true);
			} else if (chat.relationItems != null && chat.relationItems.size() > 1){
				Long[] ids = new Long[chat.relationItems.size()];
				ids = chat.relationItems.toArray(ids);
				AutoPlayActivity.goPlay(mActivity, Util.toPrimitives(ids));
			}else if (chat.hasExtraInfo("file")) {
				// Items with a "file" extra open in BrowserActivity on a URL signed by
				// TransferMgr. A link ending in pdf is wrapped in a hosted PDF viewer page, and
				// doc/docx/xls/xlsx/ppt/pptx links in a hosted office viewer, each with the signed
				// URL percent-encoded as a query value. Any other file uses the signed URL itself.
				// The suffix checks are case-sensitive, so "REPORT.PDF" goes the direct way.
				String pageUrl = null;
				if (chat.PageUrl != null && chat.PageUrl.endsWith("pdf")) {
					pageUrl = "https://mozilla.github.io/pdf.js/web/viewer.html?file=" + Uri.encode(TransferMgr.signUrl(chat.PageUrl));
				}else if(chat.PageUrl != null && (chat.PageUrl.endsWith("doc")
						|| chat.PageUrl.endsWith("docx")
						|| chat.PageUrl.endsWith("xlsx")
						|| chat.PageUrl.endsWith("xls")
						|| chat.PageUrl.endsWith("ppt")
						|| chat.PageUrl.endsWith("pptx")
				)){
					pageUrl = "https://view.officeapps.live.com/op/view.aspx?src=" + Uri.encode(TransferMgr.signUrl(chat.PageUrl));
				}else{
					pageUrl = TransferMgr.signUrl(chat.PageUrl);
				}
                // A Type 14 chat from a Style 53 channel passes true as the last BrowserActivity
                // argument; every other file passes false.
                if (channel != null && channel.hasTransferInfo("Style")&&"53".equals(channel.getTransferInfo("Style")) && chat.Type == 14){
					BrowserActivity.open(mActivity, chat.Title, pageUrl, chat.ID, 6, chat.FileUrl, true);
				}else {
					BrowserActivity.open(mActivity, chat.Title, pageUrl, chat.ID, 6, chat.FileUrl, false);
				}
			} else {
				// In this branch ReferenceID is 0, so the player always gets chat.ID as the item
				// and 0 as the last argument.
				HLSPlayerActivity.play(mActivity, channel != null ? channel.ID : null, chat.ReferenceID != 0 ? Math.abs(chat.ReferenceID) : chat.ID, null, null, chat.ReferenceID != 0 ? chat.ID : 0);
            }
		}
    }

    /**
     * Opens a pager (mode 22) over the list at position indexOf plus one: the first event gives 1,
     * and an event not in the list gives 0.
     */
    public static void goEvent(Activity activity,List<Event> events,Event event){
		ContainerActivity.go(activity, events, events.indexOf(event) + 1, 22);
	}

    /**
     * Chooses the screen for an event; conditions are tested in order and the first match wins.
     * For example, an event with a URL Address but StartUp 23 opens the Cupid container, not the
     * browser. Events that match nothing, and events that reach the fallback carrying a
     * "spaceStyle" key, open nothing.
     */
    public static void goEvent(Activity activity, Event event){
        // ID 0 opens container mode 2, the same screen that the second option of showAddDialog and
        // virtual Rank 36 open.
        if (event.ID == 0) {
			ContainerActivity.go(activity, 2);
        } else if (event.hasTransferInfo("botID") && (!TextUtils.isEmpty(AppConfiguration.get().profileBotId) || event.hasTransferInfo("onChain"))) {
            // A bot event opens a bot chat room only when a chain ID is available. The configured
            // profileBotId wins; otherwise the event's "onChain" value is used.
            ChainChatRoomActivity.goBotChatRoom(activity,4, TextUtils.isEmpty(AppConfiguration.get().profileBotId)?event.getTransferInfo("onChain"):AppConfiguration.get().profileBotId, event.getTransferInfo("botID"), String.valueOf(event.getAccountId()), event.DeviceName);
        }else if(event.isUserProfile() && !event.hasTransferInfo("onChain")){
            // User profiles go to the profile screen unless they are on-chain; on-chain profiles
            // fall through to the later branches.
            ActivityHelper.goProfile(activity, event.AccountID);
        }else if (event.isEducation()) {
            // Opens BrowserActivity on a URL whose query is built from the event ID and the host
            // user's UserID and Password.
            final User host = UserProxy.getInstance().getHostUser();
            BrowserActivity.open(activity, event.DeviceName, "https://school.example/index.php?key=" + event.ID + "&email=" + host.UserID + "&password=" + host.Password + "&top=0", event.ID, 1, event.CoverUrl, false);
        }else if(event.isVirtual()){
            // Virtual events act as shortcuts dispatched by Rank, and ranks not listed do nothing.
            // Ranks 32 and 84 both start the QR capture screen with request code 15, which reaches
            // the calling activity's onActivityResult.
            if(event.Rank == 31){
                goProfile(activity,AppConfiguration.get().ACCOUNT_ID, true);
            }else if(event.Rank == 32){
                Intent intent = new Intent(activity, CaptureActivity.class);
                activity.startActivityForResult(intent,15);
            }else if(event.Rank == 33){
                Event thisEvent = UserProxy.getInstance().getLocalProfile(AppConfiguration.get().PROFILE_ID);
                if(!TextUtils.isEmpty(thisEvent.Address) && thisEvent.Address.contains("room://")){
                    String targetId = thisEvent.Address.substring(thisEvent.Address.lastIndexOf("/")+1);
                    if(Util.isLong(targetId)){
                        RoomActivity.goActivity(activity,Long.parseLong(targetId));
                    }
                }
            }else if(event.Rank == 36){
                ContainerActivity.go(activity, 2);
            }else if (event.Rank == 100 || event.Rank == 101) {
				// Ranks 100 and 101 go through goWallet, which may first create a wallet address;
				// ranks 102 and 83 both open EosActivity.
				goWallet(activity);
			}else if (event.Rank == 102) {
				EosActivity.go(activity);
			}else if (event.Rank == 40){
                 ZodiacBreedIncubator.checkin(activity);
            }else if (event.Rank == 83){
                 EosActivity.go(activity);
            }else if (event.Rank == 55){
                 ContainerActivity.go(activity, 39, event.ID, event.DeviceName);
            }
			else if (event.Rank == 61){
				SearchActivity.search(activity, activity.getResources().getString(R.string.search), event.getTransferInfo("itext"), event.ID, false);

			} else if (event.Rank == 62){
				// Rank 62 passes the "addContent" value parsed as a Long (0 when absent) and
				// whether "addYouTube" is present. A non-numeric addContent throws
				// NumberFormatException.
				ContainerActivity.go(activity, 58, event.hasTransferInfo("addContent")?(Long.valueOf(event.getTransferInfo("addContent"))):0L, event.ID, new ArrayList<>(), event.hasTransferInfo("addYouTube"));
			} else if (event.Rank == 84){
				Intent intent = new Intent(activity, CaptureActivity.class);
				activity.startActivityForResult(intent,15);
			}else if (event.Rank == 85 && !TextUtils.isEmpty(AppConfiguration.get().profileInviteContractId)){
                User host = UserProxy.getInstance().getHostUser();
                FaceLoader.load(activity, AppConfiguration.get().ACCOUNT_ID, Util.getShortName(host.FirstName, host.LastName), Util.getRandomColor(), Util.dip2px(activity, 50), bitmap -> {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                    byte[] byteArray = baos.toByteArray();
                    ContainerActivity.go(activity, 43, host.FirstName, String.valueOf(AppConfiguration.get().ACCOUNT_ID), AppConfiguration.get().profileInviteContractId, byteArray);
                });
            }
        }else if (event.isCupidProfile() || event.StartUp == 23) {
            // Cupid profiles, or any event with StartUp 23, open container mode 23 with the event
            // ID and account name.
            ContainerActivity.go(activity, 23, event.getId(), event.getAccountName());
        }
        else if (Util.validateUrl(event.Address)){
            // A valid URL Address opens through a plain ACTION_VIEW intent when "forceSafari" is
            // set, so whichever app handles the URI shows it; otherwise it opens inside
            // BrowserActivity.
            if (event.hasTransferInfo("forceSafari")) {
                Intent intent= new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri uri = Uri.parse(event.Address);
                intent.setData(uri);
                activity.startActivity(intent);
            }else {
                BrowserActivity.open(activity,event.DeviceName,event.Address,event.ID,1,event.CoverUrl,false);
            }
		}else if (event.hasTransferInfo("commentSource") && event.hasTransferInfo("Style") && "75".equals(event.getTransferInfo("Style"))) {
        	// Comment-source events with Style 75 open container mode 19.
        	ContainerActivity.go(activity, 19, event.ID, event.DeviceName);
        }else if(event.StartUp == 63){
            EventTimelineActivity.goActivity(activity, event.ID);
        }else if (event.ID == 19) {
        	// Event ID 19 opens the payment screen, but only if none of the StartUp and URL checks
        	// above matched.
        	PaymentActivity.goPay(activity);
        }
		else if(!event.hasTransferInfo("spaceStyle")) {
			EventTimelineActivity.goActivity(activity, event.ID);
		}
	}

    /**
     * Makes sure the current account has a wallet address before showing WalletActivity. The
     * profile is fetched; if its "czAddress" entry is missing, empty or the text "null", EthUtil
     * creates a wallet. The wallet's publicKey is merged into the transfer info and saved with
     * eventApi, and WalletActivity opens as soon as that call answers. Nothing opens if the
     * profile fetch fails.
     */
    private static void goWallet(final Activity context) {
            UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                @Override
                public void callback(final Event profile) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ret == 1 && profile != null) {
                                if (!profile.hasTransferInfo("czAddress") || profile.getTransferInfo("czAddress").equals("null") || TextUtils.isEmpty(profile.getTransferInfo("czAddress"))) {
                                    // The parsed existing map is reused, so other transfer-info
                                    // keys are kept and only czAddress is added or replaced.
                                    Map<String, String> previousTransferInfoMap = profile.parseTransferInfo();
                                    Map<String, String> wallet = EthUtil.createWallet(AppConfiguration.get().ACCOUNT_ID);
                                    previousTransferInfoMap.put("czAddress", wallet.get("publicKey"));
                                    List<NameValue> profileParams = NameValue.list();
                                    profileParams.add(new NameValue("transferinfo", profile.joinTransferInfo(previousTransferInfoMap)));

                                    // The whole joined map is sent as the single "transferinfo"
                                    // value for the profile event.
                                    EventProxy.getInstance().eventApi(profile.ID, profileParams, new EventCallback() {
                                        @Override
                                        public void callback(final Event event) {
                                            context.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    WalletActivity.go(context);
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    WalletActivity.go(context);
                                }
                            }
                        }
                    });

                }
            });

    }

    /**
     * Same as the three-argument form with no actionId.
     */
    public static void goPost(final Activity context, Long postID){
        goPost(context, postID, null);
    }

    /**
     * Loads the event by ID, then continues on the UI thread with the private goPost. Nothing
     * happens if the fetch fails or the activity is already finishing.
     */
    public static void goPost(final Activity context, Long postID, final String actionId) {
        EventProxy.getInstance().getEvent(postID, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (ret == 1 && event != null && !context.isFinishing()) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            goPost(context, event, actionId);
                        }
                    });
                }
            }
        });
    }

    /**
     * Entry point for an event that is already loaded. With no actionId, broadcast events take the
     * action from the configuration or from the event.
     */
    public static void goPost(final Activity activity, final Event event) {
        goPost(activity, event,null);
    }

    /**
     * Gate before posting. A "passCode" entry shows VerifiersDialog first and continues only on
     * success. On-chain events with StartUp 83 open the chain container (mode 42) instead of a
     * post form, whether or not a pass code was needed. Everything else goes to goToPost.
     */
    private static void goPost(final Activity activity, final Event event, String actionId) {
            if (event.hasTransferInfo("passCode")){
                final VerifiersDialog verifiersDialog = new VerifiersDialog(activity);
                verifiersDialog.init(event.getTransferInfo("passCode"));
                verifiersDialog.show(new VerifiersResultListener() {
                    @Override
                    public void error() {
                        Toast.makeText(activity, "Sorry, incorrect password, please try again", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void success() {
                        verifiersDialog.dismiss();
                        // After a correct pass code the same StartUp 83 on-chain rule applies as
                        // in the branch below, but qrLifeTime is not stored.
                        if(event.hasTransferInfo("onChain") && event.StartUp == 83){
                            ContainerActivity.go(activity, event.getTransferInfo("onChain"), event.getTitle(),42);
                        }else {
                            goToPost(activity, event, actionId);
                        }
                    }
                });
            } else if (event.StartUp == 83 && event.hasTransferInfo("onChain")) {
                // The event's qrLifeTime is written into AppConfiguration and persisted before the
                // container opens.
                if (event.hasTransferInfo("qrLifeTime")){
                    AppConfiguration.get().qrLifeTime = event.getTransferInfo("qrLifeTime");
                    AppConfiguration.save();
                }
                ContainerActivity.go(activity, event.getTransferInfo("onChain"), event.getTitle(),42);
            }else {
                goToPost(activity, event, actionId);
            }
    }

    /**
     * Opens the post form that fits the event kind, tested in this order: invite with Rank above
     * 0, market, cupid, story or place, broadcast, video room, live cast, forum, job, fund,
     * all-apps, match post, music, pet. actionId is used only by broadcast and pet events. Kinds
     * not listed open nothing.
     */
    private static void goToPost(final Activity activity,final Event event,String actionId) {
            if(event.isInvite() && event.Rank > 0){
                //跳转到添加用户界面
                View view = LayoutInflater.from(activity).inflate(R.layout.normal_enter_dialog, null);
                final EditText editUserId = (EditText) view.findViewById(R.id.enter_user_id);
                final LinearLayout llUserInfoView = (LinearLayout) view.findViewById(R.id.ll_user_info_view);
                final ImageView ivUserIcon = (ImageView) view.findViewById(R.id.iv_user_icon);
                final TextView tvUserName = (TextView) view.findViewById(R.id.tv_user_name);
                // Only digits can be typed, so the later Long.valueOf receives digit text.
                editUserId.setInputType(InputType.TYPE_CLASS_NUMBER);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.GarmerenDialog);
                builder.setView(view);
                builder.create();
                final AlertDialog dialog = builder.show();
                // Every edit first hides the user preview; afterTextChanged then looks up the
                // typed ID and shows the preview again only when a profile comes back. The OK
                // button later checks the preview's visibility, so a visible preview means the
                // last lookup found a user.
                editUserId.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        llUserInfoView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        llUserInfoView.setVisibility(View.GONE);
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // One lookup is sent for each non-empty edit, and each answer updates the
                        // same preview views on the UI thread.
                        if(!TextUtils.isEmpty(editUserId.getText().toString())) {
                            UserProxy.getInstance().getProfile(Long.valueOf(editUserId.getText().toString()), new EventCallback() {
                                @Override
                                public void callback(final Event ev) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (ret == 1 && ev != null) {
                                                // The icon is sized to the ImageView's layout width,
                                                // and tapping the preview opens that user's profile.
                                                llUserInfoView.setVisibility(View.VISIBLE);
                                                tvUserName.setText(ev.getAccountName());
                                                String thumbnailText = Util.getShortName(ev.FirstName, ev.LastName);
                                                FaceLoader.load(ivUserIcon.getContext(),
                                                        Math.abs(ev.AccountID),
                                                        thumbnailText,
                                                        Util.getBackgroundColor(Math.abs(ev.AccountID)),
                                                        ivUserIcon.getLayoutParams().width,
                                                        ivUserIcon);
                                                llUserInfoView.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        ActivityHelper.goProfile(activity, Math.abs(ev.AccountID));
                                                    }
                                                });
                                            } else {
                                                llUserInfoView.setVisibility(View.GONE);
                                            }
                                        }
                                    });

                                }
                            });
                        }
                    }
                });
                View tv_cancel = view.findViewById(R.id.tv_cancel);
                tv_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                View tv_ok = view.findViewById(R.id.tv_ok);
                tv_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Empty input does nothing, and typing one's own account ID shows a toast.
                        // Otherwise the invite is sent only when the preview is visible; if it is
                        // hidden, a toast says the user does not exist.
                        if(TextUtils.isEmpty(editUserId.getText().toString())){
                        }else if(editUserId.getText().toString().equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID))) {
                            Toast.makeText(activity, "you can't invite yourself!", Toast.LENGTH_SHORT).show();
                        }else {
                            if(llUserInfoView.getVisibility()==View.VISIBLE){
                                // The invite chat carries the event's StartUp as type, the typed
                                // ID as originalid, the event's Rank as subtype and the current
                                // time in milliseconds as tmp.
                                List<NameValue> params = NameValue.list();
                                params.add(new NameValue("type", event.StartUp));
                                params.add(new NameValue("originalid", editUserId.getText().toString()));
                                params.add(new NameValue("subtype", event.Rank));
                                params.add(new NameValue("tmp", System.currentTimeMillis()));
                                ChatProxy.getInstance().chatApi(event.ID, null, params, new ChatCallback() {
                                    @Override
                                    public void callback(final Chat chat) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // On success the dialog closes, and ChatChangedEvent
                                                // with code 2 is posted with the new chat.
                                                if (ret == 1) {
                                                    dialog.cancel();
                                                    EventBus.getBus().post(new ChatChangedEvent(2, chat));
                                                }
                                            }
                                        });
                                    }
                                });
                            }else{
                                Toast.makeText(activity, "User is not exit!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }else if (event.isMarket()) {
                // Markets with a "dynActurl" and at least one of sField_1 to sField_5 use the
                // generic custom form; the others use the market form.
                if (event.hasTransferInfo("dynActurl") && (event.hasTransferInfo("sField_1")
                        || event.hasTransferInfo("sField_2") || event.hasTransferInfo("sField_3")
                        || event.hasTransferInfo("sField_4") || event.hasTransferInfo("sField_5"))) {
                    CustomFormActivity.doCommonForm(activity, event);
                } else {
                    MarketFormActivity.doMarketPostForm(activity, event.ID, event.DeviceName, event.isBriefcase());
                }
            } else if (event.isCupidProfile()) {
                // Cupid profiles open the same container mode 23 as in goEvent.
                ContainerActivity.go(activity, 23, event.getId(), event.getAccountName());
            } else if (event.isStory() || event.isPlace()) {
                // Stories and places open StoryActivity on the event itself.
                StoryActivity.go(activity, event.getId());
            } else if (event.isBroadcast()) {
                // actionId resolution: an explicit argument wins. Otherwise the configured
                // actionId is used, and an "actionID" entry on the event overrides it. For
                // example, argument null, config 3 and event actionID "5" give "5", which opens
                // the link form.
                if(TextUtils.isEmpty(actionId)){
                    actionId = AppConfiguration.get().actionId != null?AppConfiguration.get().actionId.toString():null;
                    if(event.hasTransferInfo("actionID")){
                        actionId = event.getTransferInfo("actionID");
                    }
                }
                // A "liveTo" entry forces screen-cast live whatever the actionId is.
                if(event.hasTransferInfo("liveTo")){
                    ActivityHelper.goScreenCastLive(activity,event);
                }else if("0".equals(actionId)){
                    // Action "0" writes a story: on-chain events use the on-chain story screen,
                    // profile style 99 posts to the profile, and the rest post to the configured
                    // postId.
                    if (event.hasTransferInfo("onChain")){
                        AddEosStoryActivity.show(activity,event);
                    }else if (AppConfiguration.get().profileStyle == 99){
                        StoryActivity.go(activity, AppConfiguration.get().PROFILE_ID);
                    }else {
                        StoryActivity.go(activity, AppConfiguration.get().postId);
                    }
                }else if("1".equals(actionId)){
                    HLSRecorderActivity.goActivity(activity, event.getId(), null, 0);
                }else if("2".equals(actionId)){
                    HLSRecorderActivity.goActivity(activity, event.getId(), null, 1);
                }else if("3".equals(actionId)){
                    PickPhotoActivity.pickPhotoForBroadcast(activity, 1);
                }else if("4".equals(actionId)){
                    PickVideoActivity.pickVideoForContent(activity);
                }else if("5".equals(actionId)){
                    ChatFormActivity.doLinkForm(activity, event.getId());
                }else if("6".equals(actionId)){
                    ChatFormActivity.doRemuxForm(activity, event.getId());
                }else if("7".equals(actionId)){
                    goScreenCastLive(activity,event);
                }else if("8".equals(actionId) || "9".equals(actionId) || "10".equals(actionId)){
                    // Actions 8, 9 and 10 pass their own number as the last recorder argument,
                    // whereas actions 1 and 2 pass 0 and 1.
                    HLSRecorderActivity.goActivity(activity, event.getId(), null, Integer.parseInt(actionId));
                }else if("11".equals(actionId)){
                    if(!askedFloatWindow && !SystemUtil.canFloatWindow(activity)){
                        new android.app.AlertDialog.Builder(activity, R.style.GarmerenDialog)
                                .setTitle(R.string.tips)
                                .setMessage(R.string.tip_allow_popup_float_window)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                        intent.setData(Uri.parse("package:" + activity.getPackageName()));
                                        activity.startActivityForResult(intent, 35);
                                    }
                                })
                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {}
                                }).show();
                        askedFloatWindow = true;
                        return;
                    }
                    ScreenRecordActivity.goBroadcast(activity, event.ID, Integer.parseInt(event.getTransferInfo("actionId")));
                }else if("24".equals(actionId)){
                    ContainerImmerseActivity.goCobeIncubator(activity, 1);
                }else {
                    // Any other action falls back to AddContentDialog, and the cast means the
                    // activity must be a FragmentActivity here.
                    AddContentDialog.show((FragmentActivity) activity, event);
                }
            } else if (event.isVroom()) {
                // A video room event goes through goRTCRoom. A "liveTo" entry on an event of none
                // of the kinds above still opens screen-cast live.
                goRTCRoom(activity, event);
            } else if (event.hasTransferInfo("liveTo")) {
                goScreenCastLive(activity, event);
            } else if (event.isForum()) {
                ForumFormActivity.doChatMsgForm(activity, event.ID, event.DeviceName, event.isBriefcase());
            } else if (event.isJob()) {
                JobFormActivity.doJobPostForm(activity, event.ID, event.DeviceName, event.isBriefcase());
            } else if (event.isFund()) {
                CreateFundActivity.createFund(activity, event.ID);
            } else if (event.isAllApps()) {
                AllAppsActivity.creatApp(activity, event);
            } else if (event.isMatchPost()) {
                MatchFormActivity.doMarchForm(activity, event.ID, event.DeviceName, event.isBriefcase());
            } else if(event.isAppMusic()){
                ContainerActivity.go(activity, 16, event.getId());
            }else if (event.isMyPet()){
                MyPetAddActivity.doCommonForm(activity, event, actionId);
            }

    }

    /**
     * Starts screen-cast broadcasting when the app may draw over other apps. Otherwise it offers
     * to open this package's overlay permission settings with request code 35 and starts nothing.
     * Unlike action "11", this asks every time.
     */
    public static void goScreenCastLive(final Activity activity,final Event event){
        if(SystemUtil.canFloatWindow(activity)){
            ScreenRecordActivity.goBroadcast(activity, event.getId(), true);
        }else {
            new android.app.AlertDialog.Builder(activity, R.style.GarmerenDialog)
                    .setTitle(R.string.tips)
                    .setMessage(R.string.tip_allow_popup_float_window)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                            intent.setData(Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivityForResult(intent, 35);
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    }).show();
        }
    }

    /**
     * Loads the event and then applies the checks below; if the load fails, callback is never
     * called.
     */
    public static void checkEventCanPost(final Activity activity, long eventId, final AddContentDialog.AddCallback callback) {
        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret == 1 && event != null) {
                    checkEventCanPost(activity, event, callback);
                }
            }
        });
    }

    /**
     * Decides whether the current account may post to the event and reports it through callback,
     * in this order. A null event is denied, "global" is allowed, and the owner is allowed. An
     * "iHost" list without the account is denied, and an "iPremium" event is denied when the local
     * profile is expired. A numeric "iGroup" asks isInGroup; anything else is allowed. Only the
     * group branch answers later on the UI thread; the others answer at once on the calling
     * thread.
     */
    public static void checkEventCanPost(final Activity activity, final Event event, final AddContentDialog.AddCallback callback) {
        if(event != null){
            Event thisEvent = UserProxy.getInstance().getLocalProfile(AppConfiguration.get().PROFILE_ID);
            if (event.hasTransferInfo("global")) {
                callback.callback(true, event);
            } else if (event.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                callback.callback(true, event);
            }else if (event.hasTransferInfo("iHost")&& !("," + event.getTransferInfo("iHost") + ",")
                    .contains(AppConfiguration.get().ACCOUNT_ID.toString())){
                // The iHost value is wrapped in commas and searched for the account ID as text;
                // iHost "5,12" becomes ",5,12,", which contains "12".
                callback.callback(false, event);
            } else if (event.hasTransferInfo("iPremium")&& thisEvent.isExpired()){
                callback.callback(false, event);
            }else {
                String groupInString = event.getTransferInfo("iGroup");
                // A missing or non-numeric iGroup skips the membership check and allows posting.
                if (!TextUtils.isEmpty(groupInString) && Util.isLong(groupInString)) {
                    final long groupId = Long.parseLong(groupInString);
                    ActivityHelper.isInGroup(activity, groupId, new BaseCallback() {
                        @Override
                        public void callback() {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (ret == 1) {
                                        callback.callback(true, event);
                                    } else {
                                        callback.callback(false, event);
                                    }
                                }
                            });
                        }
                    });
                }else{
                    callback.callback(true, event);
                }
            }
        }else{
            callback.callback(false, event);
        }
    }

    /**
     * Reports through callback.ret whether the current account belongs to the group, with 1 for
     * yes and 0 for no. CacheMap answers first, and -1 there means unknown. In that case the
     * member list is fetched and scanned, and the result is cached before the callback runs. If
     * the fetch fails or returns null, the callback is not called at all.
     */
    public static void isInGroup(final Context context, final long groupId, final BaseCallback callback) {
        int ret = CacheMap.isInGroup(context, AppConfiguration.get().ACCOUNT_ID, groupId);
        if (ret == -1) {
            LikeProxy.getInstance().getMembers(1037556L, groupId, false,new CommentListCallback() {
                @Override
                public void callback(List<Comment> comments) {
                    if (ret == 1 && comments != null) {
                        // The scan stops at the first member whose AccountID equals the current
                        // account. The cache is written before the callback, so the next call for
                        // this group is answered from CacheMap.
                        for(Comment comment : comments){
                            if (comment.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                                callback.ret = 1;
                                CacheMap.saveInGroup(context, AppConfiguration.get().ACCOUNT_ID, groupId, 1);
                                callback.callback();
                                return;
                            }
                        }

                        CacheMap.saveInGroup(context, AppConfiguration.get().ACCOUNT_ID, groupId, 0);
                        callback.ret = 0;
                        callback.callback();
                    }
                }
            });
        } else {
            callback.ret = ret;
            callback.callback();
        }
    }

    /**
     * Clears the host user's local session: the stored password and current flag are wiped and
     * saved, and the login plugin chosen from FBID is logged out. Push is then unregistered, GID
     * is cleared and saved, the DAO cache is emptied and the HTTP token is set to empty. Nothing
     * happens when there is no host user.
     */
    public static void logoutCache(final Activity activity){
        User user = UserProxy.getInstance().getHostUser();
        if(user!=null) {
            user.Password = null;
            user.isCurrent = 0;
            user.save();
            LoginProxy login = new LoginProxy();
            // A non-numeric FBID or a plugin failure is printed and ignored, so the rest of the
            // cleanup still runs.
            try {
                login.logout(login.constant2plugin(Integer.parseInt(user.FBID)), activity);
            } catch (Exception e) {
                e.printStackTrace();
            }
            PushProxy pushProxy = new PushProxy();
            pushProxy.unregister(activity);
            AppConfiguration.get().GID = null;
            AppConfiguration.save();

            DaoCore.clearCache();
            CommonProxy.getInstance().setToken("", null);
        }
    }

    /**
     * Full logout: the session is cleared first, then LoginActivity starts and a LogoutEvent is
     * posted on the EventBus.
     */
    public static void logoutLocal(Activity activity){
        logoutCache(activity);
        LoginActivity.goActivity(activity, -1);
        EventBus.getBus().post(new LogoutEvent());
    }

    public static void executeActionCommand(final FragmentActivity mActivity, final Event mEvent, final String cmd) {
        // Guest means the current ACCOUNT_ID equals the configured guestId; a null guestId means
        // there is no guest mode.
        if(AppConfiguration.get().guestId != null && AppConfiguration.get().ACCOUNT_ID.longValue() == AppConfiguration.get().guestId.longValue()){
            AlertDialog dialog = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                    .setTitle(R.string.tips)
                    .setMessage("You are currently logged in as Guest, would you like to log out and log in again?")
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // After the local logout, an SNS "clear" call for the configured
                            // endpoint runs when one is set, and the activity finishes only when
                            // that call answers. Without an endpoint it finishes at once.
                            ActivityHelper.logoutLocal(mActivity);
                            if(!TextUtils.isEmpty(AppConfiguration.get().endpoint)) {
                                EventProxy.getInstance().snsApi("clear", AppConfiguration.get().endpoint, null, new CommandCallback() {
                                    @Override
                                    public void callback() {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mActivity.finish();
                                            }
                                        });
                                    }
                                });
                            }else{
                                mActivity.finish();
                            }
                        }
                    }).create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }else if(cmd.startsWith("redirect://")){
            String targetEventId = cmd.substring(cmd.lastIndexOf("/")+1);
            if(Util.isLong(targetEventId)) {
                EventProxy.getInstance().getEvent(Long.parseLong(targetEventId), new EventCallback() {
                    @Override
                    public void callback(final Event event) {
                        if (ret == 1 && mActivity != null && event != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // For a StartUp 50 event with "addQuiz", the event's ":"
                                    // command runs first, then its type 6 comment list is loaded.
                                    // If the size of chats equals the number of comments, the poll
                                    // form (mode 18) opens for the team ID in "addQuiz"; otherwise
                                    // the event opens. A failed command stops here.
                                    if(event.StartUp == 50 && event.hasTransferInfo("addQuiz")){
                                        EventProxy.getInstance().command(Long.parseLong(targetEventId), ":", null, null, true, new CommandCallback() {
                                            @Override
                                            public void callback() {
                                                if (ret == 1) {
                                                    mActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            CommentProxy.getInstance().getList(event.ID, null, 6, null, true, null,null, new CommentListCallback() {
                                                                @Override
                                                                public void callback(List<Comment> comments) {
                                                                    mActivity.runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            if(chats.size() == comments.size()){
                                                                                Long teamId = Long.parseLong(event.getTransferInfo("addQuiz"));
                                                                                PollSubmitActivity.doMarchForm(mActivity, 18, teamId, 0,4,2);
                                                                            }else{
                                                                                goEvent(mActivity, event);
                                                                            }
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }else{
                                        goEvent(mActivity, event);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }else if(cmd.startsWith("addCircle://")){
            ContainerActivity.goCircleForm(mActivity, mEvent.getId());
        }else if (cmd.startsWith("Invite://")){
            String targetId = cmd.substring(cmd.lastIndexOf("/")+1);
            if (Util.isLong(targetId)){
                ActivityHelper.goPost(mActivity, Long.parseLong(targetId),null);
            }
        }else if(cmd.startsWith("me://")){
                ActivityHelper.goProfile(mActivity, AppConfiguration.get().ACCOUNT_ID, true);
        }else if(cmd.startsWith("OnChainSendGroupMsg://"))
        {
            EosMessageActivity.go(mActivity, mEvent);
        }else if(cmd.startsWith("qrScan://")){
            Intent intent = new Intent(mActivity, CaptureActivity.class);
            mActivity.startActivityForResult(intent,15);
        }
		else if(cmd.startsWith("post://")){
			String targetId = null;
			if(mEvent.StartUp == 51)
			{
                AddEosStoryActivity.show(mActivity,mEvent);

			}else {
			    String actionId = null;
				if(cmd.contains("?")){
					targetId = cmd.substring(cmd.indexOf("/")+2,cmd.indexOf("?"));
                    Map<String,String> urlPara = Util.parseUrlParas(cmd.substring( cmd.indexOf("?")+1));
					if(urlPara.containsKey("subtype")){
						actionId = urlPara.get("subtype");
					}else if(urlPara.containsKey("actionid")){
						actionId = urlPara.get("actionid");
					}
				}else{
					targetId = cmd.substring(cmd.indexOf("/")+2);
				}
				if(Util.isLong(targetId)){
					ActivityHelper.goPost(mActivity, Long.parseLong(targetId), actionId);
				}else{
					ActivityHelper.goPost(mActivity, mEvent.ID, actionId);
				}
			}
		}else if(cmd.startsWith("chatAdd://")){
            showAddDialog(mActivity);
        }else if (cmd.startsWith("addEvent://")){
            if (mEvent.isMonster()) {
                MonsterAddActivity.doCommonForm(mActivity, mEvent);
            }else if (cmd.contains("?")) {
                Map<String, String> urlPara = Util.parseUrlParas(cmd.substring(cmd.indexOf("?") + 1));
                if (urlPara.containsKey("startup") && (Integer.valueOf(urlPara.get("startup")) == 63)) {
						ShopAddActivity.createShop(mActivity, mEvent.ID, Integer.valueOf(urlPara.get("startup")));
                }
            }
        }else if(cmd.startsWith("groupAdd://")){
            ContainerActivity.goForResult(mActivity, 9, 43, "Create Group", mActivity.getString(R.string.enter_the_title), "", mEvent.ID.toString());
		} else if(cmd.startsWith("addMember://")){
        	addTeamMember(mActivity, mEvent);
		} else if(cmd.startsWith("removeMember://")){
        	removeMemberFromTeam(mActivity, mEvent);
		} else if(cmd.startsWith("botAdd://")){
        	if (cmd.contains("?")) { //Add Game Bot From URL
				String eventId = cmd.substring(cmd.lastIndexOf("/") + 1, cmd.lastIndexOf("?"));
				Bundle arg = new Bundle();
                arg.putLong("eventid", Long.parseLong(eventId));
                arg.putString("para_text", cmd.substring(cmd.lastIndexOf("?") + 1));
                arg.putString("class_path", CreatePokerGameFragment.class.getName());
				ContainerActivity.reflectForResult(mActivity, arg, 44);
			}else{
                showAddBotDialog(mActivity, mEvent);
            }
		} else if(cmd.startsWith("AddBot://") && (!TextUtils.isEmpty(AppConfiguration.get().profileBotId) || mEvent.hasTransferInfo("onChain"))){
            CreateGroupRoomActivity.createBot(mActivity, mEvent.getId(), TextUtils.isEmpty(AppConfiguration.get().profileBotId)?mEvent.getTransferInfo("onChain"):AppConfiguration.get().profileBotId, CreateGroupRoomActivity.FRAGMENT_CREATE_BOT);
        }else if(cmd.startsWith("qrcode://")){
            Intent intent = new Intent(mActivity, CaptureActivity.class);
            mActivity.startActivityForResult(intent,15);
        }else if(cmd.startsWith("appqrcode://")){
            Bitmap bitmap = BitmapFactory.decodeResource(mActivity.getResources(),R.mipmap.ic_launcher);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] byteArray = baos.toByteArray();

            ContainerActivity.go(mActivity, 3,mActivity.getString(R.string.qr_code_for_app_downloads), AppConfiguration.get().downloadUrl, byteArray);
        }else if(cmd.endsWith("back")){
        	// Reached by any command ending in "back" that matched no earlier prefix. MainActivity
        	// posts BackToHomePager; any other activity finishes.
        	if (mActivity instanceof MainActivity) {
        		EventBus.getBus().post(new BackToHomePager());
        	}else {
        		mActivity.finish();
			}
        }else if(cmd.startsWith("menu://")){
            if (cmd.length() > 7) {
                String id = cmd.substring(cmd.lastIndexOf("/") + 1);
                if (Util.isLong(id)) {
                    EventBus.getBus().post(new OpenDrawEvent(0, mActivity.hashCode(), Long.parseLong(id)));
                } else {
                    EventBus.getBus().post(new OpenDrawEvent(0, mActivity.hashCode(), id));
                }
            }else if (AppConfiguration.get().ltMenu > 0) {
                EventBus.getBus().post(new OpenDrawEvent(0, mActivity.hashCode()));
            }
        }else if(cmd.startsWith("leftmenu://") || cmd.startsWith("rightmenu://")){
            String id = cmd.substring(cmd.lastIndexOf("/") + 1);
            if (id.contains(",") && mActivity instanceof MainActivity){
                showRtMenu(mActivity, mEvent, id);
            } else if (Util.isLong(id) && mActivity instanceof MainActivity) {
                showRtMenu(mActivity, mEvent, id);
            }else{
                int menuRtn = 1;
                if(cmd.startsWith("leftmenu://")){
                    menuRtn = 0;
                }
                OpenDrawEvent openEvent = new OpenDrawEvent(menuRtn, mEvent.hashCode());
                if (Util.isLong(id)) {
                    openEvent.extraLong = Long.parseLong(id);
                } else {
                    openEvent.extraText = id;
                }

                EventBus.getBus().post(openEvent);
            }

        }
        else if (cmd.startsWith("api://")) {
            ContainerActivity.goForResult(mActivity, 9, 36, mEvent.hasTransferInfo("rtform")?mEvent.getTransferInfo("rtform").replaceAll("_"," "):mActivity.getString(R.string.create), mActivity.getString(R.string.enter_the_title), "", cmd.substring("api://".length()));
        }else if (cmd.startsWith("invite://")) {
            Toast.makeText(mActivity, cmd, Toast.LENGTH_SHORT).show();
        }else if (cmd.startsWith("botAsk://")) {
            Toast.makeText(mActivity, cmd, Toast.LENGTH_SHORT).show();
        }else if(cmd.startsWith("addTeam")){
            ContainerActivity.goForResult(mActivity, 9, 45, "Create Team", mActivity.getString(R.string.enter_the_title), "", mEvent.ID.toString());
        }else if (cmd.startsWith("addQuiz://")){
            if (cmd.length() > 10){
                if (getPhotoid(cmd) == 0){
                    PollSubmitActivity.doMarchForm(mActivity, 17, mEvent.ID, getRadius(cmd), getSelection(cmd), getPhotoid(cmd));
                }else if(getPhotoid(cmd) > 0){
                    PollSubmitActivity.doMarchForm(mActivity, 18, mEvent.ID, getRadius(cmd), getSelection(cmd), getPhotoid(cmd));
                }
            }else{
                showPullOrQuziDialog(mActivity, mEvent.ID);
            }

        }else if (cmd.startsWith("joinchat://")){
            String targetId = cmd.substring(cmd.lastIndexOf("/")+1);
            if (Util.isLong(targetId)){
                RoomActivity.goActivity(mActivity, Long.parseLong(targetId));
            }
        }else if (cmd.startsWith("forward://")){
            String targetId = cmd.substring(cmd.lastIndexOf("/")+1);
            if (Util.isLong(targetId)){
                ChatProxy.getInstance().chatApi(Long.parseLong(targetId), null, mEvent.generateForwardParams(), new ChatCallback() {
                    @Override
                    public void callback(Chat chat, List<Comment> comments) {
                        if (ret == 1) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mActivity, R.string.tip_operation_success, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
            }
        }else if (cmd.startsWith("voice://")){
            HLSRecorderActivity.goActivity(mActivity, AppConfiguration.get().postId,null,1);
        }else if (cmd.startsWith("setAMA://")){
            SatAmaSetPointActivity.setCash(mActivity, mEvent.ID, 1);
        }else if (cmd.startsWith("setting://")){
            ContainerActivity.go(mActivity, 0);
        }else if(cmd.startsWith("addCampaign://")){
        	if (mEvent.isFund())
			{
				CreateFundActivity.createFund(mActivity, AppConfiguration.get().postId);
			}
        }else if(cmd.startsWith("sendMessage://")) {
        	if(mEvent.hasTransferInfo("onChain")){
                EosMessageActivity.go(mActivity, mEvent);
            }

        }else if (cmd.startsWith("localERAsearch://")){
            SearchActivity.search(mActivity, mActivity.getResources().getString(R.string.search), mEvent.getTransferInfo("itext"), mEvent.ID, true);
		}else if(cmd.startsWith("story://") && mEvent.hasTransferInfo("onChain")){
            AddEosStoryActivity.show(mActivity,mEvent);
        }else if (cmd.startsWith("addPlaylist://")){
            ContainerActivity.go(mActivity,60,0L,"0");
        }else if (cmd.startsWith("addPlaylistYoutube://")){
			ContainerActivity.go(mActivity, 62);
		}else if (cmd.startsWith("addChatGroup://") && mEvent.hasTransferInfo("onChain")){
			CreateGroupRoomActivity.createGroupRoom(mActivity,mEvent);
		}
    }

    /**
     * Builds a sheet of menu rows from mEvent's transfer info. Each ID N needs an "rtActN" command
     * and may have an "rtTextN" label and an "rtIconN" asset name, loaded with ".png" appended.
     * Tapping a row dismisses the sheet and runs its rtActN through executeActionCommand, so one
     * menu entry can open another. A cancel row is always appended last.
     */
    private static void showRtMenu(final FragmentActivity activity, final Event mEvent, final String id) {
        final Dialog dialog = new Dialog(activity, R.style.dialog_background);
        View contentView = LayoutInflater.from(activity).inflate(R.layout.menu_group_dialog,null);
        ViewGroup llContentLayout = (ViewGroup)contentView.findViewById(R.id.ll_content_layout);
        if(id.contains(",")){
            // "1,2,3" splits into the IDs 1, 2 and 3, and IDs without an rtAct entry add no row.
            String[] subMenu = id.split(",");
            for (int i = 0; i < subMenu.length;i++){
                final String subId = subMenu[i];
                if(mEvent.hasTransferInfo("rtAct" + subId)){
                    View shareView = View.inflate(activity, R.layout.item_menu_view, null);
                    TextView menuText = (TextView) shareView.findViewById(R.id.menu_text);
                    ImageView menuIcon = (ImageView)shareView.findViewById(R.id.menu_icon);
                    RelativeLayout layout = (RelativeLayout) shareView.findViewById(R.id.ll_item);
                    // Row shapes follow the position in the split list, not among the shown rows.
                    // For "1,2,3", row 1 gets the rounded top, row 3 the rounded bottom and row 2
                    // the middle; if rtAct1 is missing, row 2 still has the middle shape.
                    if(i == 0) {
                        layout.setBackgroundResource(R.drawable.rounder_corners_top_grey_white);
                    }else if (i == subMenu.length-1){
                        layout.setBackgroundResource(R.drawable.rounder_corners_buttom_grey_white);
                    }else{
                        layout.setBackgroundResource(R.drawable.rounder_corners_middle_grey_white);
                    }
                    if(mEvent.hasTransferInfo("rtIcon" + subId)){
                        Bitmap bmp = ImageUtil.loadAssetsImage(activity,mEvent.getTransferInfo("rtIcon" + subId)+".png");
                        if(bmp != null) {
                            menuIcon.setVisibility(View.VISIBLE);
                            menuIcon.setImageBitmap(bmp);
                        }else {
                            menuIcon.setVisibility(View.INVISIBLE);
                        }
                    }
                    else {
                        menuIcon.setVisibility(View.INVISIBLE);
                    }
                    menuText.setText(mEvent.getTransferInfo("rtText" + subId));
                    llContentLayout.addView(shareView);
                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            executeActionCommand(activity, mEvent,mEvent.getTransferInfo("rtAct" + subId));
                        }
                    });
                }
            }
        }
        else if(Util.isLong(id)){
            // A single numeric ID gives at most one row, with the middle shape.
            if(mEvent.hasTransferInfo("rtAct" + id)){
                View shareView = View.inflate(activity, R.layout.item_menu_view, null);
                TextView menuText = (TextView) shareView.findViewById(R.id.menu_text);
                ImageView menuIcon = (ImageView)shareView.findViewById(R.id.menu_icon);
                RelativeLayout layout = (RelativeLayout) shareView.findViewById(R.id.ll_item);
                layout.setBackgroundResource(R.drawable.rounder_corners_middle_grey_white);
                if(mEvent.hasTransferInfo("rtIcon" + id)){
                    Bitmap bmp = ImageUtil.loadAssetsImage(activity,mEvent.getTransferInfo("rtIcon" + id)+".png");
                    if(bmp != null) {
                        menuIcon.setVisibility(View.VISIBLE);
                        menuIcon.setImageBitmap(bmp);
                    }else {
                        menuIcon.setVisibility(View.INVISIBLE);
                    }
                }
                else {
                    menuIcon.setVisibility(View.INVISIBLE);
                }
                menuText.setText(mEvent.getTransferInfo("rtText" + id));

                llContentLayout.addView(shareView);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        executeActionCommand(activity, mEvent, mEvent.getTransferInfo("rtAct" + id));
                    }
                });
            }
        }
        // Added after every menu row, so the cancel row is always the last one in the list.
        View shareView = View.inflate(activity, R.layout.item_menu_cancel_view, null);
        RelativeLayout layout = (RelativeLayout) shareView.findViewById(R.id.ll_item);
        llContentLayout.addView(shareView);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // The dialog gets full width and wrap-content height, and its y offset is set to the
        // display height before being applied through onWindowAttributesChanged.
        dialog.setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.dialog_anim_style); // 添加动画
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.x = 0;
        lp.y = activity.getWindowManager().getDefaultDisplay().getHeight();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Sheet that offers the "quzi" form (mode 18) or the "pull" form (mode 17) for the event, both
     * with 5, 5, 5 as the last three form arguments, plus a dismiss option. Each choice dismisses
     * the dialog after starting the form.
     */
    private static void showPullOrQuziDialog(final Activity activity, final long eventId) {
        View rootView = LayoutInflater.from(activity).inflate(R.layout.zorro_pull_or_quzi_select,null);
        final Dialog dialog = new Dialog(activity, R.style.dialog_background);
        TextView quziSelectTV = (TextView)rootView.findViewById(R.id.select_quzi);
        TextView pullSelectTV = (TextView)rootView.findViewById(R.id.select_pull);
        TextView abolishTV = (TextView)rootView.findViewById(R.id.select_abolish_poollive);
        dialog.setContentView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.dialog_anim_style);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.x = 0;
        lp.y = activity.getWindowManager().getDefaultDisplay().getHeight();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        quziSelectTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PollSubmitActivity.doMarchForm(activity, 18, eventId, 5,5,5);
                dialog.dismiss();
            }
        });
        pullSelectTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PollSubmitActivity.doMarchForm(activity, 17, eventId, 5,5,5);
                dialog.dismiss();
            }
        });
        abolishTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Runs the event's ":" command, then on success compares the size of the callback's events
     * list with the limits. The limits come from "teamMax" (default 50) and "teamFreeMax" (default
     * 5). At or above the max a toast refuses; below the free limit, or while the event is not
     * expired, the profile picker opens with request code 41. For example, 7 entries on an expired
     * team with the defaults are neither full nor under 5, so nothing opens.
     */
    private static void addTeamMember(final Activity activity,final Event event) {
        EventProxy.getInstance().command(event.ID, ":", null, null, new CommandCallback() {
            @Override
            public void callback() {
                if (ret == 1) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int max,freeMax;
                            if(event.hasTransferInfo("teamFreeMax")){
                                freeMax = Integer.parseInt(event.getTransferInfo("teamFreeMax"));
                            }else{
                                freeMax = 5;
                            }
                            if(event.hasTransferInfo("teamMax")){
                                max = Integer.parseInt(event.getTransferInfo("teamMax"));
                            }else{
                                max = 50;
                            }
                            if(events.size() >= max) {
                                Toast.makeText(activity,"You can't add more members.", Toast.LENGTH_SHORT).show();
                            }else if(events.size() < freeMax || !event.isExpired()){
                                SelectProfileActivity.search(activity, 41);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Offers three bot options, and the chosen option's value (11, 12 or 13) is passed to
     * CreateBotActivity as the status argument for this event.
     */
    public static void showAddBotDialog(final FragmentActivity activity, final Event event) {
        List<NameValue> botList = NameValue.list();
        botList.add(new NameValue("Youtube", 11));
        botList.add(new NameValue("AMA", 12));
        botList.add(new NameValue("Translation", 13));
        OptionListDialog.show(activity, botList, new OptionListDialog.OnOptionActionListener() {
            @Override
            public void onOptionSelected(int status) {
                CreateBotActivity.createBot(activity, event.ID, status);
            }
        });
    }

    /**
     * The option value, not its label, picks the case: 0 picks a room with request code 16, 1
     * opens container mode 2, and 2 starts QR capture with request code 15.
     */
    public static void showAddDialog(final FragmentActivity mActivity) {
        List<NameValue> addOptions = NameValue.list();
        addOptions.add(new NameValue((mActivity.getString(R.string.create_group)), 0));
        addOptions.add(new NameValue((mActivity.getString(R.string.new_friends)), 1));
        addOptions.add(new NameValue((mActivity.getString(R.string.scan_qr_code)), 2));

        OptionListDialog.show(mActivity, addOptions, new OptionListDialog.OnOptionActionListener() {
            @Override
            public void onOptionSelected(int status) {
                switch (status) {
                    case 0:
                        SelectRoomActivity.pickRoom(mActivity, 16);
                        break;
                    case 1:
                        ContainerActivity.go(mActivity, 2);
                        break;
                    case 2:
                        Intent intent = new Intent(mActivity, CaptureActivity.class);
                        mActivity.startActivityForResult(intent, 15);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * After confirmation, sends the command ":-" followed by the current PROFILE_ID (":-42" for
     * profile 42) to the team event and posts LeaveTeamEvent on success. Cancelling only dismisses
     * the dialog.
     */
    private static void removeMemberFromTeam(final FragmentActivity mActivity,final Event mEvent){
        new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                .setTitle("Warning").setMessage("Do you want to leave this team ?")
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventProxy.getInstance().command(mEvent.ID, ":-"+ AppConfiguration.get().PROFILE_ID, null, null, new CommandCallback() {
                            @Override
                            public void callback() {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(ret == 1){
                                            EventBus.getBus().post(new LeaveTeamEvent());
                                        }
                                    }
                                });
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    public static int getRadius(String url){
        String s= "" + url.charAt(url.indexOf("=")+1);
        return Integer.parseInt(s);
    }

    /**
     * Reads the last character as a digit, so the example above gives 0; only 0 to 9 can come
     * back.
     */
    public static int getPhotoid(String url){
        String a = "" + url.charAt(url.length() - 1);
        return Integer.parseInt(a);
    }

    public static int getSelection(String url){
        String sec = "" + url.charAt(url.lastIndexOf("&")-1);
        return Integer.parseInt(sec);
    }

    /**
     * Parses everything after the first "=" as a long, so "x?c=42" gives 42. Without "=" it
     * returns 0, and any text after the number makes Long.parseLong throw.
     */
    public static long getChannelId(String cmd) {
        long channelId = 0;
        if (cmd.contains("=")) {
            String s = cmd.substring(cmd.indexOf("=")+1);
            channelId = Long.parseLong(s);
        }
        return channelId;
    }

	/**
	 * StartUp 83 rooms open the member chooser, passing whether the event has an "onchain" key;
	 * every other room opens TwilioRoomActivity.
	 */
	public static void goRTCRoom(final Activity activity, Event event) {
        if (event.StartUp == 83) {
            ContainerActivity.goChooseMembers(activity, event.getId(), event.hasTransferInfo("onchain"));
        } else {
            TwilioRoomActivity.goActivity(activity, event);
        }
	}
}
