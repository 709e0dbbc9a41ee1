/*
 * Binds an item's action bar (edit, share, forward, favourite, like, delete, report, fix,
 * transfer, breed, buy, sell) and runs each button's action. The constructor finds every button
 * view once and attaches click handlers that read the `entry` field at click time, so they always
 * act on whatever `bindData` stored last. `bindData` sets colours and visibility from `CacheMap`,
 * the item's own fields and the signed-in account, then asks the server for the parent event to
 * decide between delete and report. Server calls return through callbacks that read `ret` and
 * switch to the UI thread before touching views.
 */
package com.garmeren.android.view.item;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.EditChatActivity;
import com.garmeren.android.activities.SelectEventActivity;
import com.garmeren.android.activities.SelectRoomActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.ToDeleteChatItemEvent;
import com.garmeren.android.events.ToFavChatItemEvent;
import com.garmeren.android.events.ToLikeChatItemEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.BroadcastFixer;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.zodiac.ZodiacBreedIncubator;

import java.io.File;
import java.util.List;

public class ItemActionBarViewHolder extends BaseViewHolder<Entry> {
    private static final String TAG = "ItemActionBarViewHolder";
    /**
     * Set only by `bindData`, from the like cache or `Chat.m_Like`; the like handler reads it to
     * choose between unliking and liking.
     */
    public boolean liked;
    /**
     * Replaced on every `bindData`; `bindData` stops early on null, so handlers would then see
     * null here.
     */
    public Entry entry;
    /**
     * Used for dialogs and `runOnUiThread`; the event-lookup callback in `bindData` skips all view
     * updates while this is null.
     */
    public FragmentActivity activity;
    private boolean b;
    public View transferBtn, buyBtn, sellBtn,fixBtn;
    public View breedBtn;
    public View editBtn;
    public View shareBtn;
    public View forwardBtn;
    public View deleteBtn;
    public View reportBtn;
    public View likeBtn;
    public ImageView likeImage;
    public TextView likeText;

    public View favBtn;
    public ImageView favImage;
    public TextView favText;

    public ItemActionBarViewHolder(View itemView){
        super(itemView);
        liked = false;
        b = false;

        fixBtn = itemView.findViewById(R.id.action_fix_btn);
        sellBtn = itemView.findViewById(R.id.action_sell_btn);
        buyBtn = itemView.findViewById(R.id.action_buy_btn);
        breedBtn = itemView.findViewById(R.id.action_breed_btn);
        transferBtn = itemView.findViewById(R.id.action_transfer_btn);
        editBtn = itemView.findViewById(R.id.action_edit_btn);
        shareBtn = itemView.findViewById(R.id.action_share_btn);
        forwardBtn = itemView.findViewById(R.id.action_forward_btn);
        favBtn = itemView.findViewById(R.id.action_fav_btn);
        favImage = itemView.findViewById(R.id.action_fav_img);
        favText = itemView.findViewById(R.id.action_fav_txt);
        likeBtn = itemView.findViewById(R.id.action_like_btn);
        likeImage = itemView.findViewById(R.id.action_like_img);
        likeText = itemView.findViewById(R.id.action_like_txt);
        deleteBtn = itemView.findViewById(R.id.action_delete_btn);
        reportBtn = itemView.findViewById(R.id.action_report_btn);

        // Casts to `Chat` without a check; `bindData` only ever shows this button for a `Chat`
        // owned by the signed-in account. On success the new `PageUrl` is written onto the same
        // `Chat` object, so later binds see it.
        fixBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Chat chat = (Chat) entry;
                new BroadcastFixer(fixBtn.getContext(), chat, new ChatCallback() {
                    @Override
                    public void callback(Chat item, List<Comment> comments) {
                        if (ret==1) {
                            chat.PageUrl = item.PageUrl;
                        }
                    }
                }).executeFix();
            }
        });
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Items without a positive id are skipped. A non-`Chat` opens the full editor; a
                // `Chat` of type 81 opens the text-only editor.
                if (entry.getId() > 0) {
                    if(entry instanceof Chat)
                    {
                        Chat chat=(Chat)entry;
                        if(chat.Type==81)
                        {
                            EditChatActivity.goActivityTextOnly(v.getContext(), entry.getId());
                        }
                    }
                    else {
                        EditChatActivity.goActivity(v.getContext(), entry.getId());
                    }
                }
            }
        });
        shareBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The share URL comes from a share item the server creates first, not from the
                // local chat, so nothing is shared if that call fails or returns no item.
                if (entry.getId() > 0&&entry instanceof Chat) {
                    final Chat chat=(Chat)entry;
                    ChatProxy.getInstance().newShareItem(1470426L, chat.ID, chat.Title, chat.Message, 6, new ChatCallback() {
                        public void callback(final Chat item, List<Comment> comments) {
                            if (ret== 1&&item!=null) {
                                // This local `entry` hides the field of the same name. The text
                                // falls back to `Message` when `Title` is empty, and a file URL is
                                // signed only when `FileUrl` is non-empty, else null.
                                final ShareEntry entry = new ShareEntry(5, "From " + item.getAccountName()+" (" + shareBtn.getContext().getResources().getString(R.string.app_name)+")",
                                        TextUtils.isEmpty(chat.Title)?chat.Message:chat.Title,
                                        item.getShareUrl(), TextUtils.isEmpty(chat.FileUrl)?null:TransferMgr.signUrl(chat.FileUrl), chat.getAccountName(), "", chat, BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher));
                                // The share starts on the UI thread because it is launched from
                                // inside a network callback.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ShareHelper.sendShare(mActivity, entry);
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
        forwardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (entry.getId() > 0) {
                    // The numbers given here are the ids `onOptionSelected` switches on, so each
                    // added option and its case label must stay paired.
                    List<NameValue> nameValueList=NameValue.list();
                    nameValueList.add(new NameValue(forwardBtn.getContext().getResources().getString(R.string.forward_channel),0));
                    nameValueList.add(new NameValue(forwardBtn.getContext().getResources().getString(R.string.forward_friend_group),1));
                    nameValueList.add(new NameValue(forwardBtn.getContext().getResources().getString(R.string.forward_channel_briefcase_top),2));
                    nameValueList.add(new NameValue(forwardBtn.getContext().getResources().getString(R.string.forward_room_top),3));
                    nameValueList.add(new NameValue(forwardBtn.getContext().getResources().getString(R.string.copy_url),4));
                    nameValueList.add(new NameValue(forwardBtn.getContext().getResources().getString(R.string.copy_internal_url),5));
                    OptionListDialog.show(activity, nameValueList, new OptionListDialog.OnOptionActionListener() {
                        @Override
                        public void onOptionSelected(int optionId) {
                            switch (optionId)
                            {
                                case 0:
                                {
                                    SelectEventActivity.pickEvent(activity,5);
                                }
                                    break;
                                case 1:
                                {
                                    SelectRoomActivity.pickRoom(activity,7);
                                }
                                    break;
                                case 2:
                                {
                                    SelectEventActivity.pickEvent(activity,6);
                                }
                                    break;
                                case 3:
                                {
                                    SelectRoomActivity.pickRoom(activity,8);
                                }
                                    break;
                                case 4:
                                {
                                    // Like the share button, this first asks the server for a
                                    // share item and copies that item's URL; a non-`Chat` entry
                                    // copies nothing.
                                    if (entry instanceof Chat)
                                    {
                                        final Chat chat=(Chat)entry;
                                        ChatProxy.getInstance().newShareItem(1470426L, chat.ID, chat.Title, chat.Message, 6, new ChatCallback() {
                                            public void callback(final Chat item, List<Comment> comments) {
                                                if (ret== 1&&item!=null) {
                                                    SystemUtil.copy2Clipboard(forwardBtn.getContext(),R.string.copied,item.getShareUrl());
                                                }
                                            }
                                        });
                                    }
                                }
                                    break;
                                case 5:
                                {
                                    String url= "chat://"+entry.getId();
                                    SystemUtil.copy2Clipboard(forwardBtn.getContext(),R.string.copied,url);
                                }
                                break;

                            }
                        }
                    });

                }
            }
        });
        buyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        sellBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        // Passes the bound item's title and id; `bindData` shows this button only for type-81
        // chats owned by the signed-in account.
        transferBtn.setOnClickListener(v -> ContainerActivity.goTransferZodiac(mActivity,entry.getTitle(),entry.getId()));

        // A one-way action: it runs only while the button is unselected, and this handler has no
        // path that clears a favourite. The server save happens only when `homeStyle` is 302, but
        // the event is posted either way; once the id is cached, `bindData` disables the button.
        favBtn.setOnClickListener(v -> {
            if (entry.getId() > 0 && entry instanceof Chat) {
                if (!favBtn.isSelected()) {
                    favBtn.setSelected(true);
                    favImage.setColorFilter(Color.YELLOW);
                    favText.setTextColor(Color.YELLOW);
                    if (AppConfiguration.get().homeStyle==302) {
                        favItem(entry);
                    }
                    // Only a Chat gets here, so the cast holds; favItem casts the same way.
                    EventBus.getBus().post(new ToFavChatItemEvent((Chat) entry));
                }
            }
        });

        likeBtn.setOnClickListener(v -> {
            // `liked` comes from the last bind, not from earlier clicks, so after a like the next
            // click still takes the like path; the unlike path only posts an event and calls no
            // server.
            if (liked) {
                likeBtn.setSelected(false);
                likeImage.setColorFilter(mActivity.getResources().getColor(R.color.foreLight));
                likeText.setTextColor(mActivity.getResources().getColor(R.color.foreLight));
                EventBus.getBus().post(new ToLikeChatItemEvent(false));
            } else {
                // `isSelected` keeps repeated taps from posting the like event twice before the
                // next bind resets the selection.
                if (entry.getId() > 0) {
                    if (!likeBtn.isSelected()) {
                        likeBtn.setSelected(true);
                        likeImage.setColorFilter(Color.RED);
                        likeText.setTextColor(Color.RED);
                        EventBus.getBus().post(new ToLikeChatItemEvent(true));
                        if (AppConfiguration.get().homeStyle==302) {
                            likeItem(entry);
                        }
                    }
                }
            }
        });
        // Nothing happens until the dialog is confirmed. For a `Chat`, the local copy is removed
        // and then a `ChatChangedEvent` with code 2 and a `ToDeleteChatItemEvent` are posted, in
        // that order; this handler makes no server call.
        deleteBtn.setOnClickListener(v -> {
            if (entry.getId() > 0) {
                new AlertDialog.Builder(deleteBtn.getContext(), R.style.GarmerenDialog)
                        .setTitle(R.string.delete)
                        .setMessage(R.string.delete_this_item)
                        .setPositiveButton(R.string.confirm, (di,i)-> {
                            // Non-Chat entries skip the local removal and the delete event.
                            if(entry instanceof Chat)
                            {
                                Chat chat=(Chat)entry;
                                ChatProxy.getInstance().removeLocalChat(chat.getId());
                                EventBus.getBus().post(new ChatChangedEvent(2,chat));
                                EventBus.getBus().post(new ToDeleteChatItemEvent(chat));
                            }
                        })
                        .setNegativeButton(R.string.cancel, (di,i)-> di.dismiss())
                        .show();
            }
        });
        reportBtn.setOnClickListener(v -> {
            if (entry.getId() > 0) {
                new AlertDialog.Builder(reportBtn.getContext(), R.style.GarmerenDialog)
                        .setMessage(R.string.tip_report_this_item)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Sends the report as a share item to the configured report event.
                                // For id 42 titled "Hi", the title is "Report item ID:(42)" and
                                // the message is "Title:(Hi) from user : " plus the account name.
                                // The dialog closes at once, without waiting for the reply.
                                ChatProxy.getInstance().newShareItem(AppConfiguration.get().reportEventId, entry.getId(), "Report item ID:(" + entry.getId() + ")", "Title:(" + entry.getTitle() + ") from user : " + entry.getAccountName(), 6, new ChatCallback() {
                                    @Override
                                    public void callback(Chat item, List<Comment> comments) {
                                        if (ret== 1) {
                                            Snackbar.make(reportBtn, R.string.tip_reported, Snackbar.LENGTH_SHORT).show();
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
                        })
                        .show();
            }
        });

        // Option 1 calls `selectParent` with false and option 2 with true; any other id does
        // nothing. `entry` is cast to `Chat` unchecked, and `bindData` shows this button only for
        // type-81 chats.
        breedBtn.setOnClickListener(v->{
            List<NameValue> actionList = NameValue.list();
            actionList.add(new NameValue(v.getResources().getString(R.string.as_father),1));
            actionList.add(new NameValue(v.getResources().getString(R.string.as_mother),2));
            OptionListDialog.show((FragmentActivity) mActivity, actionList, action -> {
                ZodiacBreedIncubator breedIncubator = new ZodiacBreedIncubator();
                if (action == 1){
                    breedIncubator.selectParent(mActivity,channel,(Chat)entry,false,reportBtn);
                }else if (action == 2){
                    breedIncubator.selectParent(mActivity,channel,(Chat)entry,true,reportBtn);
                }
            });
        });

    }

    /**
     * Sends the like as a comment on the item, addressed by its following id and its id, with a
     * single "photoid" value of 0. On success the id goes into `CacheMap`, which `bindData` checks
     * first on later binds; on failure a toast is shown and the cache is left unchanged.
     */
    public void likeItem(final Entry mItem) {
        List<NameValue> nvs=NameValue.list();
        nvs.add(new NameValue("photoid",0));
        CommentProxy.getInstance().sendComment(mItem.getFollowingId(), mItem.getId(), 6, 2, nvs, new CommentCallback() {
            public void callback(final Comment item) {
                // The result is handled on the UI thread, because the toast needs it and the
                // callback comes from the network call.
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (ret== 1) {
                            CacheMap.saveLikeItemId(mActivity,mItem.getId());
                        } else {
                            Toast.makeText(mActivity, R.string.tip_send_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Stores a copy of the chat as a new item through `chatApi`, carrying its content fields and
     * its id as "referenceid". It casts to `Chat` unchecked; the only caller runs it after an
     * `instanceof Chat` check.
     */
    private void favItem(final Entry entry){

        final Chat chat = (Chat) entry;

        final List<NameValue> array=NameValue.list();
        array.add(new NameValue("address", chat.Address));
        array.add(new NameValue("points", chat.Points));
        array.add(new NameValue("audiourl", chat.AudioUrl));
        array.add(new NameValue("fileurl", chat.FileUrl));
        // The three coordinates are joined with commas, e.g. `Lat` 1.5, `Log` 2.5 and `Radius` 100
        // give "1.5,2.5,100".
        array.add(new NameValue("geocode", chat.Lat + "," + chat.Log + "," + chat.Radius));
        array.add(new NameValue("message", chat.Message));
        array.add(new NameValue("pageurl", chat.PageUrl));
        array.add(new NameValue("photoid", chat.PhotoID));
        array.add(new NameValue("referenceid", chat.ID));
        array.add(new NameValue("subtype", chat.SubType));
        array.add(new NameValue("title", chat.Title));
        array.add(new NameValue("extrainfo", chat.ExtraInfo));
        // Type 14 is kept as 14; every other type is stored as 11, e.g. type 3 becomes 11.
        array.add(new NameValue("type", chat.Type==14?14:11));
        ChatProxy.getInstance().chatApi(138529L, null, array, new ChatCallback() {
            @Override
            public void callback(Chat item) {
                // On failure it returns with no message, and the id is not cached, so the next
                // bind re-enables the button.
                if (ret != 1) {
                    return;
                }
                // The cache is written straight from the callback; only the toast is moved to the
                // UI thread.
                CacheMap.saveFavItemId(mActivity,chat.ID);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity, R.string.tip_operation_success, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
    /**
     * Applies state in a fixed order: edit, favourite and like colours, then owner-based like,
     * edit and fix, then type-81 zodiac buttons, and last the async event lookup for delete and
     * report. Later steps may override views set by earlier ones, so the order matters.
     */
    @Override
    public void bindData(Entry entry) {
        this.entry = entry;

        if(this.entry==null){
            return;
        }

        if (entry.getId() > 0) {
            editBtn.setVisibility(View.VISIBLE);
        } else {
            editBtn.setVisibility(View.GONE);
        }
        // The favourite look needs both a cached id and a positive id. When the item is not a
        // favourite, the selection is also cleared, because views are reused across items.
        if(CacheMap.hasFavItemId(mActivity,this.entry.getId())&&this.entry.getId() > 0)
        {
            favImage.setColorFilter(Color.YELLOW);
            favText.setTextColor(Color.YELLOW);
            favBtn.setEnabled(false);
        }
        else {
            favImage.setColorFilter(mActivity.getResources().getColor(R.color.foreLight));
            favText.setTextColor(mActivity.getResources().getColor(R.color.foreLight));
            favBtn.setEnabled(true);
            favBtn.setSelected(false);
        }
        // A cached like wins; otherwise a `Chat` counts as liked when `m_Like` is 1, and any other
        // entry counts as not liked.
        if(CacheMap.hasLikeItemId(mActivity,this.entry.getId()))
        {
            likeImage.setColorFilter(Color.RED);
            likeText.setTextColor(Color.RED);
            liked = true;
        }
        else
        {

            if(this.entry instanceof Chat)
            {
                if(((Chat)this.entry).m_Like==1) {
                    likeImage.setColorFilter(Color.RED);
                    likeText.setTextColor(Color.RED);
                    liked = true;
                }
                else {
                    liked=false;
                    likeImage.setColorFilter(mActivity.getResources().getColor(R.color.foreLight));
                    likeText.setTextColor(mActivity.getResources().getColor(R.color.foreLight));
                    likeBtn.setEnabled(true);
                }
            }
            else {
                liked=false;
                likeImage.setColorFilter(mActivity.getResources().getColor(R.color.foreLight));
                likeText.setTextColor(mActivity.getResources().getColor(R.color.foreLight));
                likeBtn.setEnabled(true);
            }
        }
        // The account id is compared by absolute value, so a negated id still counts as the
        // signed-in user's. Owners get no like button.
        if (Math.abs(entry.getAccountId()) == AppConfiguration.get().ACCOUNT_ID) {
            likeBtn.setVisibility(View.GONE);
            if(this.entry instanceof Chat) {
                Chat c = (Chat) this.entry;
                File file = new File(FileUtil.getDirectory("cache"), c.getId().toString());
                // Fix appears only when `PageUrl` is set, does not contain "vod", and a cache file
                // named after the chat id exists.
                if (c.PageUrl != null && !c.PageUrl.contains("vod") && file.exists()) {
                    fixBtn.setVisibility(View.VISIBLE);
                }
                else
                {
                    fixBtn.setVisibility(View.GONE);
                }
            }
            else
            {
                fixBtn.setVisibility(View.GONE);
            }
        } else {
            // Non-owners see the vote count as the like label and never see edit or fix, whatever
            // the earlier steps set.
            likeBtn.setSelected(false);
            likeBtn.setVisibility(View.VISIBLE);
            if (this.entry instanceof Chat) {
                Chat c = (Chat) this.entry;
                likeText.setText("" + c.VoteNumber);
            }
            editBtn.setVisibility(View.GONE);
            fixBtn.setVisibility(View.GONE);
        }

        if (this.entry instanceof Chat) {
            Chat c = (Chat) this.entry;
            // Type-81 chats use the transfer, sell and breed buttons instead of the forward,
            // report, delete and fix ones; ownership here compares `AccountID` directly, without
            // `Math.abs`.
            if (c.Type == 81){
                forwardBtn.setVisibility(View.GONE);
                reportBtn.setVisibility(View.GONE);
                deleteBtn.setVisibility(View.GONE);
                fixBtn.setVisibility(View.GONE);

                if (c.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()){
                    transferBtn.setVisibility(View.VISIBLE);
                }else{
                    transferBtn.setVisibility(View.GONE);
                }

                if (c.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue() && c.PhotoID == 0 && c.Points == 0){
                    sellBtn.setVisibility(View.VISIBLE);
                }else{
                    sellBtn.setVisibility(View.GONE);
                }
                buyBtn.setVisibility(View.GONE);

                // Breeding needs ownership, a `PhotoID` of 0, and a `TakenTime` that is already
                // past the current time in milliseconds.
                if (c.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue() && c.PhotoID == 0 && c.TakenTime<System.currentTimeMillis()){
                    breedBtn.setVisibility(View.VISIBLE);
                }else {
                    breedBtn.setVisibility(View.GONE);
                }
                buyBtn.setVisibility(View.GONE);
                sellBtn.setVisibility(View.GONE);
                // Returning here skips the event lookup, so delete and report stay hidden for
                // type-81 chats.
                return;
            }else{
                transferBtn.setVisibility(View.GONE);
                buyBtn.setVisibility(View.GONE);
                sellBtn.setVisibility(View.GONE);
                breedBtn.setVisibility(View.GONE);
            }
        }
        // The lambda needs an effectively final local, so the possibly-null `Chat` cast is copied
        // into `finalChat`.
        Chat chat = null;
        if (this.entry instanceof Chat) {
            chat = (Chat) this.entry;
        }
        final Chat finalChat = chat;
        // Looks up the item's parent event; the reply may arrive after the holder has been
        // rebound, and the check below reads the current `entry` field, not the captured one.
        EventProxy.getInstance().getEvent(this.entry.getFollowingId(), false, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (activity != null) {
                    activity.runOnUiThread(() -> {

                            // The item's owner or the event's owner gets delete instead of report;
                            // a failed or empty lookup hides both buttons.
                            if (ret== 1 && event != null) {
                                if (Math.abs(ItemActionBarViewHolder.this.entry.getAccountId()) == AppConfiguration.get().ACCOUNT_ID
                                        || AppConfiguration.get().ACCOUNT_ID == Math.abs(event.AccountID)) {
                                    deleteBtn.setVisibility(View.VISIBLE);
                                    reportBtn.setVisibility(View.GONE);
                                } else {
                                    // Other users get delete only if the event's "group" transfer
                                    // info parses as a long and the group check succeeds; an
                                    // unparseable value goes straight to the report branch.
                                    String group = event.getTransferInfo("group");
                                    if (Util.isLong(group)) {
                                        ActivityHelper.isInGroup(itemView.getContext(), Long.parseLong(group), new BaseCallback() {
                                            @Override
                                            public void callback() {
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (ret== 1) {
                                                            deleteBtn.setVisibility(View.VISIBLE);
                                                            reportBtn.setVisibility(View.GONE);
                                                        } else {

                                                            deleteBtn.setVisibility(View.GONE);

                                                            if(finalChat!=null&&finalChat.Type==81)
                                                            {
                                                                reportBtn.setVisibility(View.GONE);
                                                            }
                                                            else {
                                                                reportBtn.setVisibility(View.VISIBLE);
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    } else {
                                        deleteBtn.setVisibility(View.GONE);

                                        if(finalChat!=null&&finalChat.Type==81)
                                        {
                                            reportBtn.setVisibility(View.GONE);
                                        }
                                        else {
                                            reportBtn.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            } else {
                                deleteBtn.setVisibility(View.GONE);
                                reportBtn.setVisibility(View.GONE);
                            }
                    });
                }
            }
        });
    }

    /**
     * Ignores the width; the action bar does not change with tile size.
     */
    @Override
    public void setTileWidth(int width) {

    }
}
