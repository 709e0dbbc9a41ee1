/*
 * Binds a Chat into a detail header, drawing its picture from its gene and xgene extras with
 * ImageUtil.composeZodiac and filling in its title, message, generation, owner face and name. The
 * icons, labels and click handlers depend on two things: whether the signed-in account owns the
 * chat, and the state that ZodiacUtils.singleFlag reports. Every click handler reads the shared
 * etherdog field, so it acts on the chat from the latest bind. Network callbacks switch back to
 * the UI thread before they touch views. The holder joins the event bus when it is built and must
 * leave it through onDestroy, and a matching ChatChangedEvent rebinds it.
 */
package com.garmeren.module.zodiac;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.EditChatActivity;
import com.garmeren.android.activities.UserInfoActivity;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.zodiac.utils.ZodiacUtils;
import com.squareup.otto.Subscribe;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class ItemEtherdogHeadViewHolder extends BaseViewHolder<Chat> {

    private ImageView profileView;

    private TextView titleView;

    private View backBtn;

    private View shareBtn;

    private ImageView leftProfileBtn;

    private ImageView rightProfileBtn;

    private TextView leftActionBtn;

    private TextView centerActionBtn;

    private TextView rightActionBtn;

    private ImageView ownerImageView;

    private TextView ownerNameView;

    private TextView generateView;

    private TextView messageView;

    private ProgressDialog progress;

    /**
     * The chat from the latest bindData, read by the click handlers and by whenChatChanged to
     * match incoming events; it stays null until the first bind.
     */
    public Chat etherdog;

    private Handler mainHandler;

    public ItemEtherdogHeadViewHolder(View itemView) {
        super(itemView);

        // Registered on the bus in the constructor so whenChatChanged can rebind this row, until
        // its page's onDestroy.
        EventBus.getBus().register(this);

        // A no-argument Handler is tied to the Looper of the thread that builds this holder;
        // shareDog posts to it so the share sheet opens on that thread.
        mainHandler = new Handler();

        profileView = (ImageView) itemView.findViewById(R.id.item_image_view);
        titleView = (TextView) itemView.findViewById(R.id.item_title_view);
        backBtn = itemView.findViewById(R.id.item_back);
        backBtn.setOnClickListener((view) -> mActivity.finish());
        shareBtn = itemView.findViewById(R.id.item_share);
        shareBtn.setOnClickListener((view) -> {
            shareDog();
        });
        leftProfileBtn = (ImageView) itemView.findViewById(R.id.left_profile_btn);
        rightProfileBtn = (ImageView) itemView.findViewById(R.id.right_profile_btn);
        leftActionBtn = (TextView) itemView.findViewById(R.id.left_action_btn);
        centerActionBtn = (TextView) itemView.findViewById(R.id.center_action_btn);
        rightActionBtn = (TextView) itemView.findViewById(R.id.right_action_btn);
        ownerImageView = (ImageView) itemView.findViewById(R.id.user_head_view);
        // The listener reads etherdog when it is clicked, not when it is built, so it opens the
        // owner of whichever chat is bound at that moment.
        ownerImageView.setOnClickListener((view) ->
                UserInfoActivity.goActivity(itemView.getContext(), etherdog.AccountID, true));
        ownerNameView = (TextView) itemView.findViewById(R.id.user_name_view);
        generateView = (TextView) itemView.findViewById(R.id.generation_view);
        messageView = (TextView) itemView.findViewById(R.id.message_view);
    }

    /** Called from ChatItemFragment.onDestroy: the head leaves the bus with its page. */
    @Override
    public void onDestroy() {
        EventBus.getBus().unregister(this);
    }

    /**
     * Tile width has no effect on this header.
     */
    @Override
    public void setTileWidth(int tileWidth) {

    }

    /**
     * This private preferences file holds a single key, notification_time, which
     * saveNotificationFlag writes and bindData reads.
     */
    private static final String preferenceFileName = "etherdogs_currenttime";

    /**
     * Stores the current time with commit, which writes synchronously, so the next bindData reads
     * the new value.
     */
    private void saveNotificationFlag() {
        SharedPreferences preferences = mActivity.getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("notification_time", System.currentTimeMillis());
        editor.commit();
    }

    @Override
    public void bindData(Chat eth) {
        // The instanceof test fails only for null, so a null chat leaves the row exactly as it
        // was.
        if (eth instanceof Chat) {
            etherdog = eth;
            // Radius == 0 is passed as a flag, so a generation-zero chat is drawn differently from
            // its descendants.
            Bitmap bitmap = ImageUtil.composeZodiac(mActivity, etherdog.SubType, etherdog.Radius == 0,
                    etherdog.getExtraInfo("gene"),
                    etherdog.getExtraInfo("xgene"),false);
            profileView.setImageBitmap(bitmap);

            titleView.setText(etherdog.Title + " " + etherdog.ID);

            messageView.setText(etherdog.Message);

            generateView.setText(mActivity.getResources().getString(R.string.generation) + " ");
            // DecimalFormat("0") prints Radius with no decimals using half-even rounding, so 3
            // shows as 3 and 2.5 shows as 2 after the generation label.
            generateView.append(new DecimalFormat("0").format(etherdog.Radius));

            // The absolute value of AccountID selects the face, while the signed AccountID still
            // picks the background colour.
            FaceLoader.load(mActivity, Math.abs(etherdog.AccountID),
                    Util.getShortName(etherdog.m_FirstName, etherdog.m_LastName),
                    Util.getBackgroundColor(etherdog.AccountID), ownerImageView.getLayoutParams().height, ownerImageView);

            leftActionBtn.setText("\uD83C\uDFF7 " + etherdog.Points);
            leftActionBtn.setOnClickListener((view) -> {
                // longValue unboxes both Longs; comparing the boxed objects with != would compare
                // identity rather than value. Buying is offered only to accounts that do not own
                // the chat.
                if (AppConfiguration.get().ACCOUNT_ID.longValue() != etherdog.AccountID.longValue()) {
                    new ZodiacUtils().buy(etherdog,mActivity,leftActionBtn);
                }
            });
            rightActionBtn.setOnClickListener((view) -> {
                showParent();
            });

            // Owners get edit and transfer actions. Everyone else gets a favourite heart and a
            // view of the owner's other items.
            if (AppConfiguration.get().ACCOUNT_ID.longValue() == etherdog.AccountID.longValue()) {
                leftProfileBtn.setImageResource(R.mipmap.edit_persion_info);
                leftProfileBtn.setOnClickListener((view) -> {
                    editDog();
                });

                rightProfileBtn.setImageResource(R.mipmap.transfer);
                rightProfileBtn.setOnClickListener((view) -> {
                    transferDog();
                });
            } else {
                leftProfileBtn.setImageResource(R.mipmap.heart);
                // An item already recorded in CacheMap shows the red oval and gets no new click
                // listener, so it cannot be favourited a second time.
                if (CacheMap.hasFavItemId(mActivity, etherdog.ID)) {
                    leftProfileBtn.setBackgroundResource(R.drawable.oval_red_simple);
                } else {
                    leftProfileBtn.setOnClickListener((view) -> {
                        favDog();
                    });
                }

                rightProfileBtn.setImageResource(R.mipmap.claw);
                rightProfileBtn.setOnClickListener((view) -> {
                    showKennel();
                });
            }
            // singleFlag is read once and drives both the centre button here and the once-a-day
            // report below.
            int singleFlag = ZodiacUtils.singleFlag(etherdog);
            if (AppConfiguration.get().ACCOUNT_ID.longValue() == etherdog.AccountID.longValue()) {
                if (singleFlag == ZodiacUtils.FLAG_COOLDOWN) {
                    centerActionBtn.setText(R.string.cooldowning);
                    centerActionBtn.setOnClickListener(view -> ZodiacUtils.showDialag(etherdog,mActivity));
                } else if (singleFlag == ZodiacUtils.FLAG_SINGLE) {
                    centerActionBtn.setText(mActivity.getString(R.string.breed));
                    centerActionBtn.setOnClickListener((view) -> {
                        showAction();
                    });
                } else {
                    centerActionBtn.setText(mActivity.getString(R.string.breeding));
                    centerActionBtn.setOnClickListener(view -> ZodiacUtils.showBreadingDialog(etherdog,mActivity));
                }
            } else {
                if (singleFlag == ZodiacUtils.FLAG_COOLDOWN) {
                    centerActionBtn.setText(R.string.cooldowning);
                    centerActionBtn.setOnClickListener(view -> ZodiacUtils.showDialag(etherdog,mActivity));
                } else if (singleFlag == ZodiacUtils.FLAG_SINGLE) {
                    // Non-owners see the single label but get no breed action.
                    centerActionBtn.setText(mActivity.getString(R.string.single));
                } else {
                    centerActionBtn.setText(mActivity.getString(R.string.breeding));
                    centerActionBtn.setOnClickListener(view -> ZodiacUtils.showBreadingDialog(etherdog, mActivity));
                }
                // Only non-owners get the lighter text colour.
                centerActionBtn.setTextColor(mActivity.getResources().getColor(R.color.foreLight));
            }
            // Report the last visit time once a day while breeding
            List<NameValue> nameValue = NameValue.list();
            SharedPreferences preferences = mActivity.getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE);
            // When no time is stored yet, the default is now, so the difference is close to zero
            // and no LastVisitTime is sent on the first bind.
            Long time = preferences.getLong("notification_time", System.currentTimeMillis());
            // LastVisitTime is added only in the breeding state and only after at least
            // Constant.TIME_ONE_DAY has passed since the stored time. For example, with a stored
            // time one day plus one hour old, the stored value is sent.
            if (System.currentTimeMillis() - time >= Constant.TIME_ONE_DAY && singleFlag == ZodiacUtils.FLAG_BREEDING) {
                nameValue.add(new NameValue("LastVisitTime", time));
            }
            ChatProxy.getInstance().chatApi(eth.FollowingID, eth.ID, nameValue, new ChatCallback() {
                @Override
                public void callback(Chat chat) {
                    super.callback(chat);
                    // The timestamp is rewritten after every response, whatever its result code,
                    // so the one-day window is measured from the latest reply.
                    mActivity.runOnUiThread(() -> saveNotificationFlag());
                }
            });

            if (!TextUtils.isEmpty(etherdog.getAccountName())) {
                ownerNameView.setText(etherdog.getAccountName());
            } else {
                // When the chat has no account name, the profile is fetched and its names are
                // copied onto the chat. This happens on the UI thread, so view and model change
                // together.
                UserProxy.getInstance().getProfile(etherdog.AccountID, new EventCallback() {
                    @Override
                    public void callback(Event account) {
                        if (ret == 1 && account != null) {
                            // The callback can arrive after the page has closed. Touching its
                            // views then is skipped.
                            if (mActivity.isDestroyed()){
                                return;
                            }
                            mActivity.runOnUiThread(() -> {
                                etherdog.m_FirstName = account.FirstName;
                                etherdog.m_LastName = account.LastName;
                                ownerNameView.setText(account.getAccountName());
                            });
                        }
                    }
                });
            }
        }
    }

    private void shareDog() {
        // Sharing before the first bind does nothing.
        if (etherdog == null) {
            return;
        }

        ChatProxy.getInstance().newShareItem(1470426L, etherdog.ID, etherdog.Title, etherdog.Message, 6,
                new ChatCallback() {
                    @Override
                    public void callback(Chat share, List<Comment> customers) {
                        if (ret == 1 && share != null) {
                            // The shared text uses the title, or the message when the title is
                            // empty. An image URL is signed only when FileUrl is non-empty;
                            // otherwise it is null.
                            ShareEntry shareEntry = new ShareEntry(5, "From " + share.getAccountName() +
                                    " (" + shareBtn.getContext().getResources().getString(R.string.app_name) + ")",
                                    !TextUtils.isEmpty(etherdog.Title) ? etherdog.Title : etherdog.Message,
                                    share.getShareUrl(),
                                    !TextUtils.isEmpty(etherdog.FileUrl) ? TransferMgr.signUrl(etherdog.FileUrl) : null,
                                    etherdog.getAccountName(), "", etherdog, BitmapFactory.decodeResource(itemView.getResources(), R.mipmap.ic_launcher));

                            mainHandler.post(() -> {
                                ShareHelper.sendShare(mActivity, shareEntry);
                            });

                        }
                    }
                }
        );
    }

    private void transferDog() {
        ContainerActivity.goTransferZodiac(mActivity, etherdog.getTitle(), etherdog.getId());
    }

    private void showKennel() {
        int title = R.string.nest;
        // SubType 16 selects the kennel title, SubType 23 the cattery title, and every other value
        // keeps the nest title.
        if (etherdog.SubType == 16) {
            title = R.string.kennel;
        } else if (etherdog.SubType == 23) {
            title = R.string.cattery;
        }

        // The filter string is ":@" followed by the owner's absolute account id, so it lists that
        // owner's items.
        ZodiacBreedIncubator.showDogs(mActivity, channel, mActivity.getString(title),
                3, etherdog, ":@" + Math.abs(etherdog.AccountID), null);
    }

    private void showParent() {
        // Without a positive FromID, no parents are fetched and the button does nothing.
        if (etherdog.FromID == null || etherdog.FromID <= 0) {
            return;
        }

        ChatProxy.getInstance().getChat(etherdog.FromID, new ChatCallback() {
            @Override
            public void callback(Chat father) {
                if (ret == 1 && father != null && etherdog.OriginalID != null && etherdog.OriginalID > 0) {
                    // The parents are fetched one after the other: the father by FromID, then the
                    // mother by OriginalID. The dialog opens only when both requests return ret 1
                    // with a chat, and a missing or non-positive OriginalID stops it after the
                    // first fetch.
                    ChatProxy.getInstance().getChat(etherdog.OriginalID, new ChatCallback() {
                        @Override
                        public void callback(Chat mother) {
                            if (ret == 1 && mother != null) {
                                // The list order is fixed: father first, then mother.
                                List<Chat> parents = Arrays.asList(father, mother);
                                ZodiacBreedIncubator.showDogs(mActivity, channel,
                                        mActivity.getString(R.string.parent),
                                        2, etherdog, parents, null);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds a new item of type 11 that copies this chat's fields and points back to it through
     * referenceid.
     */
    private void favDog() {
        List<NameValue> nameValues = NameValue.list();
        nameValues.add(new NameValue("address", etherdog.Address));
        nameValues.add(new NameValue("radius", etherdog.Radius));
        nameValues.add(new NameValue("points", etherdog.Points));
        nameValues.add(new NameValue("audiourl", etherdog.AudioUrl));
        nameValues.add(new NameValue("fileurl", etherdog.FileUrl));
        // geocode joins Lat, Log and Radius with commas in that order.
        nameValues.add(new NameValue("geocode", etherdog.Lat + "," + etherdog.Log + "," + etherdog.Radius));
        nameValues.add(new NameValue("message", etherdog.Message));
        nameValues.add(new NameValue("pageurl", etherdog.PageUrl));
        nameValues.add(new NameValue("photoid", etherdog.PhotoID));
        nameValues.add(new NameValue("referenceid", etherdog.ID));
        nameValues.add(new NameValue("subtype", etherdog.SubType));
        nameValues.add(new NameValue("title", etherdog.Title));
        nameValues.add(new NameValue("extrainfo", etherdog.ExtraInfo));
        nameValues.add(new NameValue("type", 11));
        ChatProxy.getInstance().chatApi(138529L, null, nameValues, new ChatCallback() {
            @Override
            public void callback(Chat chat) {
                if (ret == 1) {
                    // The favourite is saved to CacheMap before the UI changes, so a later bind
                    // shows it as already favourited.
                    CacheMap.saveFavItemId(mActivity, etherdog.ID);
                    mActivity.runOnUiThread(() -> {
                        leftProfileBtn.setBackgroundResource(R.drawable.oval_red_simple);
                        // Removing the listener stops a second request while the page stays open.
                        leftProfileBtn.setOnClickListener(null);

                        Snackbar.make(mActivity.getWindow().getDecorView(), R.string.tip_operation_success, Snackbar.LENGTH_SHORT).show();
                    });
                }
            }
        });
    }

    private void editDog() {
        EditChatActivity.goActivityTextOnly(mActivity, etherdog.getId());
    }

    private void showAction() {
        List<NameValue> selections = NameValue.list();
        selections.add(new NameValue(itemView.getResources().getString(R.string.as_father), 1));
        // The mother choice is offered only when PhotoID is not 1; the father choice is always
        // listed.
        if (etherdog.PhotoID != 1) {
            selections.add(new NameValue(itemView.getResources().getString(R.string.as_mother), 2));
        }

        // Choice 1 calls selectParent with false and choice 2 with true; any other value does
        // nothing.
        OptionListDialog.show((FragmentActivity)mActivity, selections,i -> {
            ZodiacBreedIncubator zodiacBreedIncubator = new ZodiacBreedIncubator();
            if (i == 1) {
                zodiacBreedIncubator.selectParent(mActivity, channel, etherdog, false, centerActionBtn);
            } else if (i == 2) {
                zodiacBreedIncubator.selectParent(mActivity, channel, etherdog, true, centerActionBtn);
            }
        });
    }

    @Subscribe
    public void whenChatChanged(ChatChangedEvent event) {
        // Only type-0 changes for the chat shown in this row rebind it.
        if (event.type == 0 && event.chat != null && etherdog != null
                && Objects.equals(etherdog.ID, event.chat.ID)) {
            // Rebinding runs all of bindData again, including the chatApi report and, when the
            // name is empty, the profile fetch.
            bindData(event.chat);
        }
    }

    private interface OnDogSelectedListener {

        void onDogSelected(Chat dog);
    }
}
