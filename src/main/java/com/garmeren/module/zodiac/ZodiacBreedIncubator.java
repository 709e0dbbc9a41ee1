/*
 * Runs the breeding flow for Chat records: it checks a configured claim event for paired chats,
 * picks a partner, confirms the step, and then opens a status screen. check loads the event from
 * AppConfiguration.freeClaimId and runs its command, then posts a notification at most once a day
 * when a returned chat already has a partner. selectParent fetches candidates and shows them in a
 * grid through showDogs, where each tile is marked with canBreedWith. The picked chat then goes to
 * one of several confirmation flows, chosen by freeClaimType, which end in goBreed or a wallet
 * screen. Every server step is an asynchronous proxy callback that reads the callback's ret and
 * result, and UI work goes back through runOnUiThread. State lives in the static popupWindow, a
 * "breed"+GID preferences file holding the last notification date, and a PersistStorage named
 * "autobreed_"+GID that clear empties.
 */
package com.garmeren.module.zodiac;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.ContainerImmerseActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.ProfileCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Profile;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.Lists;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.FragmentDialog;
import com.garmeren.module.linglongcat.events.RefreshProfileEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class ZodiacBreedIncubator
{
    private static final String TAG = "ZodiacIncubator";
    /**
     * Set only by showPopupLayout and replaced on every call, so it refers to the most recently
     * shown popup.
     */
    private static PopupWindow popupWindow;

    /**
     * trigger and checkin both end in check, which never reads its isCheckIn flag, so the two
     * entry points run the same path.
     */
    public static void trigger(final Activity activity)
    {
        check(activity, false);
    }

    public static void checkin(final Activity activity)
    {
        check(activity, true);
    }

    /**
     * Returns at once when no freeClaimId is configured. Otherwise it loads that event and sends
     * the event's command to the same ID, then scans the chats returned. The first chat with a
     * nonzero PhotoID, while freeClaimType is not 24, causes popNotification and ends the scan. A
     * ret other than 1, a null event or an empty result does nothing.
     */
    public static void check(final Activity activity, boolean isCheckIn)
    {
        if (AppConfiguration.get().freeClaimId == null)
        {
            return;
        }

        EventProxy.getInstance().getEvent(AppConfiguration.get().freeClaimId, new EventCallback()
        {
            @Override
            public void callback(Event event)
            {
                if (ret == 1 && event != null)
                {
                    // An event without "iCMD" transfer info sends the bare ":" command instead.
                    EventProxy.getInstance().command(AppConfiguration.get().freeClaimId, event.hasTransferInfo("iCMD") ? event.getTransferInfo("iCMD") : ":", null, null, true, new CommandCallback()
                    {
                        @Override
                        public void callback()
                        {
                            if (ret == 1 && chats.size() > 0)
                            {
                                for (Chat chat : chats)
                                {
                                    // PhotoID is the field that birth and show read as the
                                    // father's ID, so a nonzero value marks a chat that already
                                    // has a partner. One such chat is enough, because the loop
                                    // returns after the first notification.
                                    if (chat.PhotoID > 0 && AppConfiguration.get().freeClaimType != 24)
                                    {
                                        popNotification(activity);
                                        return;
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Picks a random breedable pair from the given chats and starts breeding them.
     */
    private static void breed(final Activity activity, List<Chat> chats)
    {
        // Seeded from the clock; the same instance breaks ties in the comparator and picks the
        // starting index.
        final Random random = new Random(System.currentTimeMillis());
        // The predicate matches chats with PhotoID 0 and a TakenTime already in the past, which
        // are the same first two conditions canBreedWith applies to the mother.
        Lists.filter(chats, chat -> chat.PhotoID == 0 && chat.TakenTime < System.currentTimeMillis());

        // Only when the two ReferenceID values sum to zero are chats ordered by ascending Type.
        // For example, Types 5 and 2 compare as 1, so Type 2 comes first. Equal Types get a random
        // difference between -99 and 99. Any other pair compares as -1.
        Comparator<Chat> comparator = (chat, t1) -> {
            if ((t1.ReferenceID + chat.ReferenceID) == 0)
            {
                if (chat.Type == t1.Type)
                {
                    return random.nextInt(100) - random.nextInt(100);
                }
                else if (chat.Type > t1.Type)
                {
                    return 1;
                }
                else
                {
                    return -1;
                }
            }
            return -1;
        };
        Collections.sort(chats, comparator);

        // Checked before random.nextInt, which throws IllegalArgumentException for a bound of 0.
        if (chats.size() <= 0)
        {
            return;
        }
        // Walks the list as a ring from a random start: each step takes the current chat as father
        // and the next as mother, wrapping to 0 at the end. With 3 chats and start 1 it tries
        // (1,2), (2,0) and (0,1), then nulls both when index is back at 1. With a single chat the
        // only pair is the chat with itself, which canBreedWith rejects because the IDs match.
        int firstIndex = random.nextInt(chats.size());
        int index = firstIndex;

        Chat mother, father;
        do
        {
            father = chats.get(index);
            ++index;
            if (index == chats.size())
            {
                index = 0;
            }
            mother = chats.get(index);
            if (canBreedWith(father, mother))
            {
                break;
            }
            if (index == firstIndex)
            {
                mother = father = null;
                break;
            }
        } while (true);
        // Both are null only after every adjacent pair in the ring failed.
        if (father == null && mother == null)
        {
            return;
        }

        // The nested callbacks below need final references to the chosen pair.
        final Chat mt = mother;
        final Chat ft = father;
        List<NameValue> nameValues = NameValue.list();
        nameValues.add(new NameValue("photoid", father.ID));
        // Sends comment type 8 with 81 on the mother, with the father's ID as photoid, then
        // reloads the mother. On success it opens the status view with child -1. These are the
        // same calls goBreed makes, but this path finishes through showCurrentStatus.
        CommentProxy.getInstance().sendComment(null, mother.ID, 8, 81, nameValues, new CommentCallback()
        {
            @Override
            public void callback(Comment data)
            {
                if (ret == 1 && data != null)
                {
                    ChatProxy.getInstance().getChat(mt.ID, true, new ChatCallback()
                    {
                        @Override
                        public void callback(Chat data)
                        {
                            if (ret == 1 && data != null)
                            {
                                showCurrentStatus(activity, ft.ID, mt.ID, -1L);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Loads the father from mother.PhotoID, then sends comment type 10 with 81 on the mother with
     * that father as photoid. It then loads the child from the returned comment's ReferenceID.
     * With freeClaimType 23 the success path shows a snackbar, posts RefreshProfileEvent and
     * finishes the activity; any other type opens the status view with the child's ID. A failed
     * comment or child lookup shows a failure snackbar, while a failed father lookup shows
     * nothing.
     */
    public static void birth(final Activity activity, final Chat mother)
    {
        ChatProxy.getInstance().getChat(mother.PhotoID, new ChatCallback()
        {
            @Override
            public void callback(Chat data)
            {
                if (ret == 1 && data != null)
                {
                    final Chat father = data;
                    List<NameValue> nameValues = NameValue.list();
                    nameValues.add(new NameValue("photoid", father.ID));
                    CommentProxy.getInstance().sendComment(null, mother.ID, 10, 81, nameValues, new CommentCallback()
                    {
                        @Override
                        public void callback(Comment data)
                        {
                            if (ret == 1 && data != null)
                            {
                                ChatProxy.getInstance().getChat(data.ReferenceID, new ChatCallback()
                                {
                                    @Override
                                    public void callback(Chat chat)
                                    {
                                        if (ret == 1 && chat != null)
                                        {

                                            if (AppConfiguration.get().freeClaimType != 23)
                                            {
                                                showCurrentStatus(activity, father.ID, mother.ID, chat.ID);
                                            }
                                            else
                                            {
                                                activity.runOnUiThread(() -> {
                                                    Snackbar.make(activity.getWindow().getDecorView(), R.string.tip_operation_success, Snackbar.LENGTH_SHORT).show();
                                                    EventBus.getBus().post(new RefreshProfileEvent());
                                                    activity.finish();
                                                });
                                            }
                                            // Queued on the UI thread after either success branch,
                                            // so listeners hear the mother changed even when the
                                            // activity is finishing.
                                            activity.runOnUiThread(() -> EventBus.getBus().post(new ChatChangedEvent(1, mother)));
                                        }
                                        else
                                        {
                                            activity.runOnUiThread(() -> {
                                                Snackbar.make(activity.getWindow().getDecorView(), R.string.tip_operation_failed, Snackbar.LENGTH_SHORT).show();
                                            });
                                        }
                                    }
                                });
                            }
                            else
                            {
                                activity.runOnUiThread(() -> {
                                    Snackbar.make(activity.getWindow().getDecorView(), R.string.tip_operation_failed, Snackbar.LENGTH_SHORT).show();
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Loads the father from mother.PhotoID and passes child 0, whereas breed and goBreed pass -1
     * and birth passes the new child's ID.
     */
    public static void show(final Activity activity, final Chat mother)
    {
        ChatProxy.getInstance().getChat(mother.PhotoID, new ChatCallback()
        {
            @Override
            public void callback(Chat chat)
            {
                if (ret == 1 && chat != null)
                {
                    showCurrentStatus(activity, chat.ID, mother.ID, 0L);
                }
            }
        });
    }

    /**
     * Does nothing for a destroyed activity. While ZodiacBreedStatusFragment.instance is non-null,
     * only the child ID is posted as an event and father and mother are dropped; otherwise a new
     * status screen starts with all three IDs.
     */
    public static void showCurrentStatus(final Activity activity, Long father, Long mother, Long child)
    {
        if (!activity.isDestroyed())
        {
            activity.runOnUiThread(() -> {
                if (ZodiacBreedStatusFragment.instance != null)
                {
                    EventBus.getBus().post(new ZodiacBreedStatusEvent(child));
                }
                else
                {
                    ContainerActivity.goZodiacBreedStatus(activity, father, mother, child);
                }
            });
        }
    }

    /**
     * Limits notifications to one per day: it returns when the saved date is today, and it saves
     * today only after notify has run inside the UI runnable.
     */
    public static void popNotification(final Activity activity)
    {
        if (checkNotificationDate(activity))
        {
            return;
        }

        if (activity.isDestroyed())
        {
            return;
        }
        activity.runOnUiThread(() -> {
            Intent intent = new Intent(activity, MainActivity.class);
            // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity at the top receives the
            // intent, carrying breedStatusId as channelId, instead of a new instance being
            // stacked.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("channelId", AppConfiguration.get().breedStatusId);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent and
            // replaces its extras.
            PendingIntent mPendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationManager mNotifyMgr = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

            Notification notification = new NotificationCompat.Builder(activity).setSmallIcon(R.mipmap.breed_white).setLargeIcon(BitmapFactory.decodeResource(activity.getResources(), R.mipmap.claw)).setTicker(activity.getString(R.string.soon_to_be_parent)).setWhen(System.currentTimeMillis()).setContentTitle(activity.getString(R.string.app_name)).setContentText(activity.getString(R.string.soon_to_be_parent)).setContentIntent(mPendingIntent).build();
            // Auto-cancel removes the notification when it is tapped, and DEFAULT_ALL turns on the
            // default sound, vibration and lights.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults = Notification.DEFAULT_ALL;
            // The fixed ID 101 makes a new notice replace one that is still shown.
            mNotifyMgr.notify(101, notification);
            saveNotificationDate(activity);
        });
    }

    /**
     * Sends ":@" plus the absolute AccountID as a command to the freeClaim event, and shows the
     * returned chats in a three-span grid. The grid's title asks for whichever parent etherdog is
     * not. The picked chat is routed by freeClaimType. Type 0 goes to zodiacBreading and type 16
     * to payGasFeeBreading. Type 23 goes to payGasFeeBreading when either Radius is at most 1, and
     * to the cattery screen otherwise. Every other value goes to freeBreading.
     */
    public void selectParent(final Activity mActivity, final Event channel, final Chat etherdog, final boolean asMother, final View view)
    {
        // Math.abs keeps a negative AccountID from producing a ":@-" command.
        String command = ":@" + Math.abs(etherdog.AccountID);

        EventProxy.getInstance().command(AppConfiguration.get().freeClaimId, command, null, null, null, null, false, new CommandCallback()
        {
            @Override
            public void callback()
            {
                // Here chats is the callback's result. etherdog is passed as the mating chat, so
                // each tile is checked with canBreedWith against it.
                showDogs(mActivity, channel, mActivity.getString(asMother ? R.string.select_father : R.string.select_mother), 3, etherdog, chats, chat -> {
                    if (AppConfiguration.get().freeClaimType == 0)
                    {
                        zodiacBreading(mActivity, channel, etherdog, asMother, view, chat);
                    }
                    else if (AppConfiguration.get().freeClaimType == 16)
                    {
                        payGasFeeBreading(mActivity, channel, etherdog, asMother, view, chat);
                    }
                    else if (AppConfiguration.get().freeClaimType == 23)
                    {
                        if (etherdog.Radius <= 1 || chat.Radius <= 1)
                        {
                            payGasFeeBreading(mActivity, channel, etherdog, asMother, view, chat);
                        }
                        else
                        {
                            // Father ID goes first, which is the picked chat when etherdog is the
                            // mother, matching the father-then-mother order of goBreed.
                            ContainerImmerseActivity.goCattery(mActivity, asMother ? chat.ID : etherdog.ID, asMother ? etherdog.ID : chat.ID);
                            FragmentDialog.cancleDialog();
                        }
                    }
                    else
                    {
                        freeBreading(mActivity, channel, etherdog, asMother, view, chat);
                    }
                });
            }
        });
    }

    /**
     * Shows a yes/no confirmation. Yes shows a toast and calls goBreed with the picked chat as
     * father when etherdog is the mother, and with etherdog as father otherwise.
     */
    private void freeBreading(final Activity activity, Event event, final Chat etherdog, final boolean asMother, final View view, final Chat chat)
    {
        new AlertDialog.Builder(activity).setTitle(R.string.breed).setMessage(R.string.tip_confirm_start_breed).setPositiveButton(R.string.yes, (dialog, which) -> {
            if (dialog != null)
            {
                dialog.dismiss();
            }
            Toast.makeText(activity, R.string.bread_successiful, Toast.LENGTH_LONG).show();
            goBreed(activity, asMother ? chat : etherdog, asMother ? etherdog : chat);
        }).setNegativeButton(R.string.no, (dialog, which) -> {
            if (dialog != null)
            {
                dialog.dismiss();
            }
            dialog.dismiss();
        }).show();
    }

    /**
     * After confirmation it loads the moreId event, or the homeId event when moreId is 0, and
     * shows a gas fee dialog. Recharge opens the wallet portal. No shows a recharge toast for
     * freeClaimType 20 or 15, and calls goBreed for any other type.
     */
    private void payGasFeeBreading(final Activity activity, Event event, final Chat etherdog, final boolean asMother, final View view, final Chat chat)
    {
        new AlertDialog.Builder(activity).setTitle(R.string.breed).setMessage(R.string.tip_confirm_start_breed).setPositiveButton(R.string.yes, (dialog, which) -> {
            if (dialog != null)
            {
                dialog.dismiss();
            }
            EventProxy.getInstance().getEvent(AppConfiguration.get().moreId != 0 ? AppConfiguration.get().moreId : AppConfiguration.get().homeId, true, new EventCallback()
            {
                @Override
                public void callback(Event event)
                {
                    if (ret == 1 && event != null)
                    {
                        // The inner dialog's buttons decide between topping up and breeding; the
                        // event passed into this method is not read, and the loaded event only
                        // supplies the fee text.
                        AlertDialog dialog1 = new AlertDialog.Builder(activity).setTitle(R.string.tip_gas_fee).setView(R.layout.view_dialog_gas_fee_remain).setPositiveButton(R.string.recharge, (dialog, which) -> {
                            if (dialog != null)
                            {
                                dialog.dismiss();
                            }
                            ContainerActivity.goWalletPortalActivity(activity);
                        }).setNegativeButton(R.string.no, (dialog, which) -> {
                            if (dialog != null)
                            {
                                dialog.dismiss();
                            }
                            if (AppConfiguration.get().freeClaimType == 20 || AppConfiguration.get().freeClaimType == 15)
                            {
                                Toast.makeText(activity, R.string.tip_need_recharge, Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                goBreed(activity, asMother ? chat : etherdog, asMother ? etherdog : chat);
                            }
                        }).show();

                        // The fee text is set after show(), because an AlertDialog's layout views
                        // can only be found once it has been shown. Event 859 formats Expense
                        // divided by 100000 as an int: 2500000 shows 25.
                        if (event.ID.longValue() == 859L)
                        {
                            ((TextView) dialog1.findViewById(R.id.gas_fee_remain)).setText(String.format(activity.getString(R.string.gas_fee_remain), (int) (event.Expense / 100000)));
                        }
                        else
                        {
                            // Other events print Expense as a decimal fraction: below 10000 it
                            // gets the prefix "0.000", so 1234 reads 0.0001234 ether, and
                            // otherwise "0.", so 56789 reads 0.56789 ether.
                            if (event.Expense < 10000)
                            {
                                ((TextView) dialog1.findViewById(R.id.gas_fee_remain)).setText("0.000" + event.Expense + " ether");
                            }
                            else
                            {
                                ((TextView) dialog1.findViewById(R.id.gas_fee_remain)).setText("0." + event.Expense + " ether");
                            }
                        }
                    }
                }
            });

        }).setNegativeButton(R.string.no, (dialog, which) -> {
            if (dialog != null)
            {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Assigns chat1 and chat2 to mother and father by asMother, then fetches the current account's
     * profile. A Wallet below 20 offers a top-up, so Wallet 19 sends nothing. Otherwise, after the
     * breed_tip confirmation, it sends comment type 8 with 81 and pricemode 1 on chat1. Only when
     * that succeeds does it call goBreed for the pair.
     */
    private void zodiacBreading(final Activity activity, Event event, final Chat chat1, final boolean asMother, final View view, final Chat chat2)
    {

        activity.runOnUiThread(() -> {
            final Chat father, mother;
            if (asMother)
            {
                mother = chat1;
                father = chat2;
            }
            else
            {
                mother = chat2;
                father = chat1;
            }
            UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new ProfileCallback()
            {
                @Override
                public void callback(Profile data)
                {
                    if (ret == 1 && data != null)
                    {
                        if (data.Wallet < 20)
                        {
                            new AlertDialog.Builder(activity).setTitle(R.string.tip_cann_breed).setMessage(R.string.tip_are_low_in_budget).setPositiveButton(R.string.top_up, (dialog, which) -> {
                                if (dialog != null)
                                {
                                    dialog.dismiss();
                                }
                                ContainerActivity.goWeixinRecharge(activity);
                            }).setNegativeButton(R.string.cancel, (dialog, which) -> {
                                if (dialog != null)
                                {
                                    dialog.dismiss();
                                }
                            }).show();
                        }
                        else
                        {
                            new AlertDialog.Builder(activity).setTitle(R.string.notic).setMessage(R.string.breed_tip).setPositiveButton(R.string.cont, (dialog, which) -> {
                                if (dialog != null)
                                {
                                    dialog.dismiss();
                                }
                                // The pricemode comment goes on chat1, which is the etherdog
                                // whichever parent it is, and carries no photoid; pairing is left
                                // to goBreed.
                                List<NameValue> nameValues = NameValue.list();
                                nameValues.add(new NameValue("pricemode", 1));
                                CommentProxy.getInstance().sendComment(null, chat1.ID, 8, 81, nameValues, new CommentCallback()
                                {
                                    @Override
                                    public void callback(Comment data)
                                    {
                                        if (ret == 1 && data != null)
                                        {
                                            goBreed(activity, father, mother);
                                        }
                                    }
                                });
                            }).setNegativeButton(R.string.cancel, (dialog, which) -> {
                                if (dialog != null)
                                {
                                    dialog.dismiss();
                                }
                            }).show();
                        }
                    }
                }
            });
        });
    }

    /**
     * Sends comment type 8 with 81 on the mother with the father's ID as photoid, reloads the
     * mother with the true flag, and on success opens the status screen with child -1. A failure
     * at either step ends without any message.
     */
    static void goBreed(final Activity mActivity, final Chat father, final Chat mother)
    {
        List<NameValue> nameValues = NameValue.list();
        nameValues.add(new NameValue("photoid", father.ID));
        CommentProxy.getInstance().sendComment(null, mother.ID, 8, 81, nameValues, new CommentCallback()
        {
            @Override
            public void callback(Comment data)
            {
                if (ret == 1 && data != null)
                {
                    ChatProxy.getInstance().getChat(mother.ID, true, new ChatCallback()
                    {
                        @Override
                        public void callback(Chat data)
                        {
                            if (ret == 1 && data != null)
                            {
                                mActivity.runOnUiThread(() -> {
                                    ContainerActivity.goZodiacBreedStatus(mActivity, father.ID, mother.ID, -1L);
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows a given list with a null category, so no command is sent on open or when scrolling.
     */
    public static void showDogs(final Activity activity, Event channel, String title, int rows, final Chat mating, final List<Chat> chats, OnDogSelectedListener onDogSelectedListener)
    {
        showDogs(activity, channel, title, rows, null, mating, chats, onDogSelectedListener);
    }

    /**
     * Starts with an empty list that is filled, and paged on scroll, by sending category as a
     * command.
     */
    public static void showDogs(final Activity activity, Event channel, String title, int rows, final Chat mating, final String category, OnDogSelectedListener onDogSelectedListener)
    {
        showDogs(activity, channel, title, rows, category, mating, null, onDogSelectedListener);
    }

    /**
     * Builds a RecyclerView grid with rows spans, wires paging for category lists, and shows it
     * either in a FragmentDialog or a popup. Everything runs on the UI thread because it creates
     * views.
     */
    private static void showDogs(final Activity mActivity, Event channel, String title, int rows, final String category, final Chat mating, List<Chat> chats, OnDogSelectedListener onDogSelectedListener)
    {
        mActivity.runOnUiThread(() -> {
            int screenWdith = SystemUtil.getScreenWidth(mActivity);
            // Leaves 55 dp on each side and halves the rest. For example, a 1080-pixel screen
            // where 55 dp converts to 165 px gives (1080 - 330) / 2 = 375 px per tile.
            int tileWidth = (screenWdith - Util.dip2px(mActivity, 55) * 2) / 2;

            final RecyclerView listView = new RecyclerView(mActivity);
            listView.setBackgroundColor(mActivity.getResources().getColor(R.color.back));
            final GridLayoutManager layoutManager = new GridLayoutManager(mActivity, rows, GridLayoutManager.VERTICAL, false);
            listView.setLayoutManager(layoutManager);

            final ZodiacSimpleListAdapter adapter = new ZodiacSimpleListAdapter(mActivity, tileWidth, channel, mating, chats, onDogSelectedListener);
            listView.setAdapter(adapter);
            listView.addOnScrollListener(new RecyclerView.OnScrollListener()
            {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy)
                {
                    super.onScrolled(recyclerView, dx, dy);
                    // Paging starts when the last item is visible, the scroll is downward, no
                    // request is running and a category exists. The list's selected state serves
                    // as the in-flight flag: it is set before the command and cleared in its
                    // callback on the UI thread.
                    if (layoutManager.findLastVisibleItemPosition() >= layoutManager.getItemCount() - 1 && dy > 0 && !listView.isSelected() && !TextUtils.isEmpty(category))
                    {
                        listView.setSelected(true);
                        // The adapter's last positive item time and size+1 are passed as the
                        // paging arguments.
                        EventProxy.getInstance().command(AppConfiguration.get().freeClaimId, category, null, adapter.getLastItemTime(), adapter.getNextDataPage(), new CommandCallback()
                        {
                            @Override
                            public void callback()
                            {
                                mActivity.runOnUiThread(() -> {
                                    listView.setSelected(false);
                                    // chats here is the callback's result, which is appended
                                    // through setDogs; an empty page leaves the list unchanged.
                                    if (ret == 1 && chats.size() > 0)
                                    {
                                        adapter.setDogs(chats);
                                    }
                                });
                            }
                        });
                    }
                }
            });

            // rows 3 uses FragmentDialog, which needs the activity to be a FragmentActivity or the
            // cast throws ClassCastException; any other row count uses the popup.
            if (rows == 3)
            {
                FragmentDialog.show((FragmentActivity) mActivity, title, listView);
            }
            else
            {
                showPopupLayout(mActivity, title, listView);
            }
            // The first load for category lists sets the same flag, so scrolling cannot start a
            // second request until this one returns.
            if (!TextUtils.isEmpty(category))
            {
                listView.setSelected(true);
                EventProxy.getInstance().command(AppConfiguration.get().freeClaimId, category, null, null, new CommandCallback()
                {
                    @Override
                    public void callback()
                    {
                        mActivity.runOnUiThread(() -> {
                            listView.setSelected(false);
                            if (ret == 1 && chats.size() > 0)
                            {
                                adapter.setDogs(chats);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Inflates the popup layout, puts the title and content view into it, shows it full screen at
     * the centre and stores it in popupWindow. The close button and taps on the outer layout
     * dismiss it. The title and content have listeners that only log, so taps on them are handled
     * there and don't reach the outer layout's dismiss.
     */
    private static PopupWindow showPopupLayout(Activity activity, String title, View contentView)
    {
        ViewGroup mLayout = (RelativeLayout) View.inflate(activity, R.layout.popup_window_layout_1, null);
        ((TextView) mLayout.findViewById(R.id.window_title_view)).setText(title);
        ((ViewGroup) mLayout.findViewById(R.id.window_content_layout)).addView(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        PopupWindow window = new PopupWindow(mLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setFocusable(true);
        window.setOutsideTouchable(true);
        // A background drawable is set so the focusable, outside-touchable window reacts to
        // outside touches and the back key on older platform versions.
        window.setBackgroundDrawable(new BitmapDrawable());
        window.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        mLayout.findViewById(R.id.close_btn).setOnClickListener(view -> window.dismiss());
        mLayout.findViewById(R.id.window_title_view).setOnClickListener(view -> CLog.i("", ""));
        mLayout.findViewById(R.id.window_content_layout).setOnClickListener(view -> CLog.i("", ""));
        mLayout.setOnClickListener(view -> window.dismiss());

        popupWindow = window;
        return window;
    }

    /**
     * Grid adapter over a list that only grows. Each tile is marked breedable against etherdog
     * through canBreedWith, and with a listener a tap either reports the chat or shows a
     * "Negative" snackbar.
     */
    private static class ZodiacSimpleListAdapter extends RecyclerView.Adapter
    {
        private Activity mActivity;
        private List<Chat> dogs;
        private int tileWidth;
        private Event channel;
        private Chat etherdog;
        private OnDogSelectedListener onDogSelectedListener;

        ZodiacSimpleListAdapter(Activity mActivity, int tileWidth, Event channel, Chat etherdog, List<Chat> dogs, OnDogSelectedListener onDogSelectedListener)
        {
            this.mActivity = mActivity;
            this.tileWidth = tileWidth;
            this.channel = channel;
            // A null list becomes a new ArrayList so setDogs can append. A list that is passed in
            // is kept and appended to directly.
            this.dogs = dogs == null ? new ArrayList<>() : dogs;
            this.etherdog = etherdog;
            this.onDogSelectedListener = onDogSelectedListener;
        }

        /**
         * Appends instead of replacing, so each page of results lands at the end. Items returned
         * twice by the command are shown twice.
         */
        public void setDogs(List<Chat> chats)
        {
            this.dogs.addAll(chats);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
        {
            ChatZodiacVerticalHolder vh = new ChatZodiacVerticalHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_zodiac_vertical, viewGroup, false), false, 0L);
            vh.setChannel(channel);
            vh.setAdapter(this);
            vh.setActivity(mActivity);
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
        {
            final Chat chat = dogs.get(position);
            ((ChatZodiacVerticalHolder) viewHolder).setTileWidth(tileWidth);
            // Computed per bind, so canBreedWith also sees the current time for TakenTime when a
            // tile scrolls back into view.
            final boolean breedable = canBreedWith(etherdog, chat);

            // Without a listener the tile is bound without the breedable flag, and no click
            // handler is set below.
            if (onDogSelectedListener != null)
            {
                ((ChatZodiacVerticalHolder) viewHolder).bindData(chat, breedable);
            }
            else
            {
                ((ChatZodiacVerticalHolder) viewHolder).bindData(chat);
            }

            if (onDogSelectedListener != null)
            {
                ((ChatZodiacVerticalHolder) viewHolder).setOnClickListener(view -> {
                    if (breedable)
                    {
                        // Reads the holder's chat at click time, which is the chat bound to that
                        // holder most recently.
                        onDogSelectedListener.onDogSelected(((ChatZodiacVerticalHolder) viewHolder).chat);
                    }
                    else
                    {
                        Snackbar.make(((ChatZodiacVerticalHolder) viewHolder).itemView, "Negative", Snackbar.LENGTH_SHORT).show();
                    }
                });
            }
        }

        @Override
        public int getItemCount()
        {
            return dogs.size();
        }

        /**
         * Scans from the end and returns the first positive time found. For example, times [5, 0,
         * null] skip null and 0 and return 5. An empty list, or one with no positive time, gives
         * 0.
         */
        public Long getLastItemTime()
        {
            for (int i = 1; i <= this.dogs.size(); i++)
            {
                Chat item = this.dogs.get(this.dogs.size() - i);
                if (item.getTime() != null && item.getTime() > 0)
                {
                    return item.getTime();
                }
            }
            return 0L;
        }

        /**
         * Returns size plus one, or 0 for an empty list, so 12 loaded items give 13.
         */
        public int getNextDataPage()
        {
            int res = this.dogs.size();
            return res > 0 ? res + 1 : res;
        }
    }

    /**
     * The mother must have PhotoID 0, a TakenTime in the past, an ID different from master's, the
     * same SubType and a Radius of at least 0. Neither chat's ID may equal the other's OriginalID
     * or FromID. When both Radius values are 0 that is enough; otherwise no OriginalID or FromID
     * may be shared in any combination, so master FromID 7 against mother OriginalID 7 fails.
     * Every compared ID must be non-null, since longValue would throw NullPointerException.
     */
    private static boolean canBreedWith(Chat master, Chat mother)
    {
        boolean flag = mother.PhotoID == 0 && mother.TakenTime < System.currentTimeMillis() && mother.ID.longValue() != master.ID.longValue() && mother.SubType == master.SubType && mother.ID.longValue() != master.OriginalID.longValue() && mother.ID.longValue() != master.FromID.longValue() && master.ID.longValue() != mother.OriginalID.longValue() && master.ID.longValue() != mother.FromID.longValue() && mother.Radius >= 0;

        if (flag)
        {
            if (mother.Radius == 0 && master.Radius == 0)
            {
                return flag;
            }

            return mother.OriginalID.longValue() != master.OriginalID.longValue() && mother.OriginalID.longValue() != master.FromID.longValue() && mother.FromID.longValue() != master.FromID.longValue() && mother.FromID.longValue() != master.OriginalID.longValue();
        }

        return flag;
    }

    /**
     * Keyed by GID, so each GID keeps its own date. commit writes synchronously, so a later check
     * in the same process sees the new value.
     */
    private static void saveNotificationDate(Context context)
    {
        SharedPreferences sp = context.getSharedPreferences("breed" + AppConfiguration.get().GID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("notification_date", DateUtil.getToday());
        editor.commit();
    }

    /**
     * Returns true when the saved notification_date equals today's string from DateUtil, which
     * makes popNotification skip.
     */
    private static boolean checkNotificationDate(Context context)
    {
        SharedPreferences sp = context.getSharedPreferences("breed" + AppConfiguration.get().GID, Context.MODE_PRIVATE);
        String date = sp.getString("notification_date", "");
        return date.equals(DateUtil.getToday());
    }

    /**
     * Removes the stored auto-breed state.
     */
    public static void clear()
    {
        // The storage name includes GID, so only the current GID's stored father, mother, child,
        // progress and check_in entries are removed.
        PersistStorage persistStorage = PersistStorage.getStorage("autobreed_" + AppConfiguration.get().GID);
        persistStorage.remove("father");
        persistStorage.remove("mother");
        persistStorage.remove("child");
        persistStorage.remove("progress");
        persistStorage.remove("check_in");
        persistStorage.commit();
    }

    /**
     * Receives the chat of a tapped tile from showDogs; the adapter calls it only for chats that
     * pass canBreedWith against the mating chat.
     */
    public interface OnDogSelectedListener
    {
        void onDogSelected(Chat chat);
    }
}
