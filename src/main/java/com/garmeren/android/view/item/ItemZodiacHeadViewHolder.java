/*
 * Fills the header of an item detail screen. It shows an image composed from the item's genes, its
 * title, points, generation, bio, owner, and its two parent items. bindData casts the Entry to a
 * Chat, stores it in zodiac and fills every view. It then starts asynchronous loads for the
 * owner's name and the parent images, and each load posts its view update to the UI thread. Four
 * action buttons get listeners chosen by whether the signed-in account owns the item, so the owner
 * can edit and transfer while others can favourite and browse the owner's items. The listeners and
 * callbacks all read the shared zodiac field, which holds whichever item was bound last.
 */
package com.garmeren.android.view.item;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.EditChatActivity;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.UserInfoActivity;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.zodiac.ZodiacBreedIncubator;
import com.garmeren.module.zodiac.utils.ZodiacUtils;

import java.text.DecimalFormat;
import java.util.List;

public class ItemZodiacHeadViewHolder extends BaseViewHolder<Entry> {

    public ImageView zodiacView;
    public ImageView fatherView;
    public ImageView motherView;
    public ImageView actionBtn1;
    public ImageView actionBtn2;
    public ImageView actionBtn3;
    public ImageView actionBtn4;
    /**
     * The item bound by bindData. The father and mother fields are overwritten by the parent
     * lookups when they return.
     */
    public Chat zodiac;
    public Chat father;
    public Chat mother;
    private TextView titleView;
    private TextView pointsView;
    private ImageView ownerImageView;
    private TextView ownerNameView;
    private TextView generateView;
    private TextView messageView;
    private ProgressDialog progress;
    /**
     * Created with no looper argument, so it posts to the thread that built the holder. shareDog
     * uses it to send the share.
     */
    private Handler mainHandler = new Handler();
    private View bioTag;
    private View parentTag;
    private View mainZodiacLayout;
    /**
     * The button's original background is captured once, so each bind can restore it after a
     * favourite highlight was set on a recycled holder.
     */
    private Drawable actionBtn1Background;

    public ItemZodiacHeadViewHolder(View itemView) {
        super(itemView);
        zodiacView = (ImageView) itemView.findViewById(R.id.item_image_view);
        fatherView = (ImageView) itemView.findViewById(R.id.father_view);
        motherView = (ImageView) itemView.findViewById(R.id.mother_view);

        actionBtn1 = (ImageView) itemView.findViewById(R.id.action_btn_1);
        actionBtn1Background = actionBtn1.getBackground();
        actionBtn2 = (ImageView) itemView.findViewById(R.id.action_btn_2);
        actionBtn3 = (ImageView) itemView.findViewById(R.id.action_btn_3);
        actionBtn4 = (ImageView) itemView.findViewById(R.id.action_btn_4);
        pointsView = (TextView) itemView.findViewById(R.id.points_view);
        titleView = (TextView) itemView.findViewById(R.id.item_title_view);

        ownerImageView = (ImageView) itemView.findViewById(R.id.user_head_view);
        // The account id is read at tap time, so the owner of the currently bound item is opened.
        ownerImageView.setOnClickListener(v -> UserInfoActivity.goActivity(itemView.getContext(), zodiac.AccountID, true));
        ownerNameView = (TextView) itemView.findViewById(R.id.user_name_view);
        generateView = (TextView) itemView.findViewById(R.id.generation_view);
        messageView = (TextView) itemView.findViewById(R.id.message_view);

        bioTag = itemView.findViewById(R.id.bio_tag_view);
        parentTag = itemView.findViewById(R.id.parent_tag_view);
        mainZodiacLayout = itemView.findViewById(R.id.main_zodiac_laytou);
        fatherView.setOnClickListener(v1 -> {
            if (zodiac != null) {
                // The father view opens the item with id FromID, and the mother view below opens
                // OriginalID. Neither does anything before the first bind.
                ItemActivity.goActivity(mActivity, zodiac.FromID);
            }
        });
        motherView.setOnClickListener(v1 -> {
            if (zodiac != null) {
                ItemActivity.goActivity(mActivity, zodiac.OriginalID);
            }
        });

    }

    @Override
    public void bindData(Entry bean) {
        // The main image and its layout are made square by giving both a height equal to the
        // screen width.
        int width = SystemUtil.getScreenWidth(mActivity);
        zodiacView.getLayoutParams().height = width;
        mainZodiacLayout.getLayoutParams().height = width;
        zodiac = (Chat) bean;
        // Radius is used as the generation number, and whether it is exactly 0.0 is passed to the
        // composer as a flag.
        Bitmap bitmap = ImageUtil.composeZodiac(mActivity, zodiac.SubType, zodiac.Radius == 0.0, zodiac.getExtraInfo("gene"), zodiac.getExtraInfo("xgene"), true);
        zodiacView.setImageBitmap(bitmap);
        titleView.setText(zodiac.Title + " " + zodiac.ID);
        pointsView.setText(" \ud83c\udff7 " + zodiac.Points);
        // Only a viewer who does not own the item starts a purchase. The owner's taps do nothing.
        pointsView.setOnClickListener(v -> {
            if (AppConfiguration.get().ACCOUNT_ID.longValue() != zodiac.AccountID.longValue()) {
                ZodiacUtils zodiacUtils = new ZodiacUtils();
                zodiacUtils.buy(zodiac, mActivity, pointsView);
            }
        });
        if (!TextUtils.isEmpty(zodiac.Message)) {
            messageView.setText(zodiac.Message);
            bioTag.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.VISIBLE);
        } else {
            bioTag.setVisibility(View.GONE);
            messageView.setVisibility(View.GONE);
        }
        // DecimalFormat("0") prints the generation with no decimals, e.g. a Radius of 2.0 shows as
        // "2".
        generateView.setText(mActivity.getResources().getString(R.string.generation) + new DecimalFormat("0").format(zodiac.Radius));
        FaceLoader.load(mActivity, Math.abs(zodiac.AccountID), Util.getShortName(zodiac.m_FirstName, zodiac.m_LastName), Util.getBackgroundColor(zodiac.AccountID), ownerImageView.getLayoutParams().height, ownerImageView);

        // The saved background is restored before branching, which clears a red favourite
        // highlight left over from an earlier bind.
        actionBtn1.setBackground(actionBtn1Background);
        // The Long ids are compared with longValue(), so equal values match even when they are
        // different Long objects.
        if (AppConfiguration.get().ACCOUNT_ID.longValue() == zodiac.AccountID.longValue()) {
            actionBtn1.setImageResource(R.mipmap.edit_persion_info);
            actionBtn1.setOnClickListener(v -> {
                editDog();
            });
            actionBtn3.setImageResource(R.mipmap.transfer);
            actionBtn3.setOnClickListener(v -> {
                // Transfer only starts when LiveCount is 0. Otherwise the tap is ignored.
                if (zodiac.LiveCount == 0)
                    transferDog();
            });
        } else {
            actionBtn1.setImageResource(R.mipmap.heart);
            // An item already marked as a favourite keeps its highlight and gets no new click
            // listener. The holder is recycled, so a listener set on an earlier bind is cleared.
            if (CacheMap.hasFavItemId(mActivity, zodiac.ID)) {
                actionBtn1.setBackgroundResource(R.drawable.oval_red_simple);
                actionBtn1.setOnClickListener(null);
            } else {
                actionBtn1.setOnClickListener(v -> {
                    favDog();
                });
            }
            actionBtn3.setImageResource(R.mipmap.claw);
            actionBtn3.setOnClickListener(v -> {
                showKennel();
            });
        }
        actionBtn2.setOnClickListener(v -> shareDog());
        actionBtn4.setOnClickListener(v -> {

            List<NameValue> actions = NameValue.list();
            String desc = mActivity.getString(R.string.status) + ": ";
            if (AppConfiguration.get().ACCOUNT_ID.longValue() == zodiac.AccountID.longValue()) {
                // For the owner, FLAG_COOLDOWN shows the ZodiacUtils dialog, FLAG_SINGLE offers parent
                // selection when LiveCount is 0, and any other code shows the remaining breeding
                // time.
                int returnCode = ZodiacUtils.singleFlag(zodiac);
                if (returnCode == ZodiacUtils.FLAG_COOLDOWN) {
                    ZodiacUtils.showDialag(zodiac, mActivity);
                } else if (returnCode == ZodiacUtils.FLAG_SINGLE) {
                    if (zodiac.LiveCount == 0) {
                        showAction();
                    }
                } else {
                    desc += mActivity.getString(R.string.breeding);
                    desc += "\n\n";
                    // The remaining time is TakenTime minus the current time in milliseconds.
                    // Dividing by 1000 gives seconds, e.g. 90,000 ms becomes 90 s. A time already
                    // past shows zeros instead.
                    long time = zodiac.TakenTime - System.currentTimeMillis();
                    if (time > 0) {
                        desc += DateUtil.getDurationTime(time / 1000, "hr", "min", "sec");
                    } else {
                        desc += "0 ' 0 ' 0";
                    }
                    // The status text is added as a single option with value -1, and the empty
                    // handler makes the dialog purely informational.
                    actions.add(new NameValue(desc, -1));
                    OptionListDialog.show((FragmentActivity) mActivity, actions, option -> {
                    });
                }
            } else {
                // Viewers who are not the owner see "single", or the breeding label with its
                // remaining time computed the same way as for the owner.
                if (ZodiacUtils.isSingle(zodiac)) {
                    desc += mActivity.getString(R.string.single);
                } else {
                    desc += mActivity.getString(R.string.breeding);
                    desc += "\n\n";
                    long time = zodiac.TakenTime - System.currentTimeMillis();
                    if (time > 0) {
                        desc += DateUtil.getDurationTime(time / 1000, "hr", "min", "sec");
                    } else {
                        desc += "0 ' 0 ' 0";
                    }
                }
                actions.add(new NameValue(desc, -1));
                OptionListDialog.show((FragmentActivity) mActivity, actions, option -> {
                });
            }

        });
        // A name already on the item is shown directly. Otherwise the profile is fetched.
        if (!TextUtils.isEmpty(zodiac.getAccountName())) {
            ownerNameView.setText(zodiac.getAccountName());
        } else {
            // The item is captured before the request, so the fetched names go into that item even
            // if the holder is rebound. The text is set only while it is still the bound item.
            final Chat owned = zodiac;
            UserProxy.getInstance().getProfile(zodiac.AccountID, new EventCallback() {
                @Override
                public void callback(final Event event) {
                    if (this.ret == 1 && event != null) {
                        // No update is posted once the activity has been destroyed.
                        if (mActivity.isDestroyed()) {
                            return;
                        }
                        mActivity.runOnUiThread(() -> {
                            owned.m_FirstName = event.FirstName;
                            owned.m_LastName = event.LastName;
                            if (zodiac == owned) {
                                ownerNameView.setText(event.getAccountName());
                            }
                        });
                    }
                }
            });
        }
        // A null or non-positive FromID hides the father view and skips the lookup. The mother
        // view follows the same rule with OriginalID.
        if (zodiac.FromID != null && zodiac.FromID > 0) {
            fatherView.setVisibility(View.VISIBLE);
            ChatProxy.getInstance().getChat(zodiac.FromID, new ChatCallback() {
                @Override
                public void callback(final Chat father) {
                    if (this.ret == 1 && father != null) {
                        // The loaded parent is stored in the field, and the posted runnable reads
                        // the field rather than the callback argument.
                        ItemZodiacHeadViewHolder.this.father = father;
                        mActivity.runOnUiThread(() -> {
                            Chat parent = ItemZodiacHeadViewHolder.this.father;
                            Bitmap bitmap = ImageUtil.composeZodiac(mActivity, parent.SubType, parent.Radius == 0.0, parent.getExtraInfo("gene"), parent.getExtraInfo("xgene"), true);
                            fatherView.setImageBitmap(bitmap);
                        });
                    }
                }
            });
        } else {
            fatherView.setVisibility(View.GONE);
        }
        if (zodiac.OriginalID != null && zodiac.OriginalID > 0) {
            motherView.setVisibility(View.VISIBLE);
            ChatProxy.getInstance().getChat(zodiac.OriginalID, new ChatCallback() {
                @Override
                public void callback(final Chat mother) {
                    if (this.ret == 1 && mother != null) {
                        ItemZodiacHeadViewHolder.this.mother = mother;
                        mActivity.runOnUiThread(() -> {
                            Chat parent = ItemZodiacHeadViewHolder.this.mother;
                            Bitmap bitmap = ImageUtil.composeZodiac(mActivity, parent.SubType, parent.Radius == 0.0, parent.getExtraInfo("gene"), parent.getExtraInfo("xgene"), true);
                            motherView.setImageBitmap(bitmap);
                        });
                    }
                }
            });
        } else {
            motherView.setVisibility(View.GONE);
        }

        // This check runs before the async loads return, so it depends only on the ids. The tag is
        // made visible again when either parent id is set.
        if (motherView.getVisibility() == View.GONE && fatherView.getVisibility() == View.GONE) {
            parentTag.setVisibility(View.GONE);
        } else {
            parentTag.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void setTileWidth(int width) {

    }

    /**
     * Copies the item's fields into a property list and sends it through chatApi, with the item's
     * own ID as referenceid and type 11. For example, a Lat of 1.5, a Log of 2.5 and a Radius of
     * 3.0 send geocode "1.5,2.5,3.0".
     */
    private void favDog() {
        List<NameValue> properties = NameValue.list();
        properties.add(new NameValue("address", zodiac.Address));
        properties.add(new NameValue("radius", zodiac.Radius));
        properties.add(new NameValue("points", zodiac.Points));
        properties.add(new NameValue("audiourl", zodiac.AudioUrl));
        properties.add(new NameValue("fileurl", zodiac.FileUrl));
        properties.add(new NameValue("geocode", zodiac.Lat + "," + zodiac.Log + "," + zodiac.Radius));
        properties.add(new NameValue("message", zodiac.Message));
        properties.add(new NameValue("pageurl", zodiac.PageUrl));
        properties.add(new NameValue("photoid", zodiac.PhotoID));
        properties.add(new NameValue("referenceid", zodiac.ID));
        properties.add(new NameValue("subtype", zodiac.SubType));
        properties.add(new NameValue("title", zodiac.Title));
        properties.add(new NameValue("extrainfo", zodiac.ExtraInfo));
        properties.add(new NameValue("type", 11));
        ChatProxy.getInstance().chatApi(138529L, null, properties, new ChatCallback() {
            @Override
            public void callback(Chat chat) {
                if (this.ret == 1) {
                    // The id is cached locally on success, so later binds find it with
                    // hasFavItemId and keep the button highlighted without a listener.
                    CacheMap.saveFavItemId(mActivity, zodiac.ID);

                    // The same highlight and listener removal that bindData applies to cached
                    // favourites is applied here right away on the UI thread, followed by a
                    // success snackbar.
                    mActivity.runOnUiThread(() -> {
                        actionBtn1.setBackgroundResource(R.drawable.oval_red_simple);
                        actionBtn1.setOnClickListener(null);
                        Snackbar.make(mActivity.getWindow().getDecorView(), R.string.tip_operation_success, Snackbar.LENGTH_SHORT).show();
                    });
                }
            }
        });
    }

    private void editDog() {
        EditChatActivity.goActivityTextOnly(itemView.getContext(), zodiac.getId());
    }

    private void transferDog() {
        ContainerActivity.goTransferZodiac(mActivity, zodiac.getTitle(), zodiac.getId());
    }

    private void showKennel() {
        int titleRes = R.string.nest;
        // The dialog title depends on SubType: 16 uses the kennel string, 23 the cattery string,
        // and every other value the nest string. The filter passed on is ":@" followed by the
        // owner's absolute account id.
        if (zodiac.SubType == 16) {
            titleRes = R.string.kennel;
        } else if (zodiac.SubType == 23) {
            titleRes = R.string.cattery;
        }
        ZodiacBreedIncubator.showDogs(mActivity, channel, mActivity.getString(titleRes), 3, zodiac, ":@" + Math.abs(zodiac.AccountID), null);
    }

    private void shareDog() {
        // This returns early if no item has been bound yet.
        if (zodiac == null) {
            return;
        }

        ChatProxy.getInstance().newShareItem(1470426L, zodiac.ID, zodiac.Title, zodiac.Message, 6, new ChatCallback() {
            @Override
            public void callback(final Chat chat, final List<Comment> items) {
                if (this.ret == 1 && chat != null) {
                    // The share text uses the item's Title, or its Message when the Title is
                    // empty. The image URL is signed only when FileUrl is non-empty and is null
                    // otherwise, and the app launcher icon is attached as the bitmap.
                    ShareEntry shareEntry = new ShareEntry(5, "From " + chat.getAccountName() + " (" + actionBtn2.getContext().getResources().getString(R.string.app_name) + ")", !TextUtils.isEmpty(zodiac.Title) ? zodiac.Title : zodiac.Message, chat.getShareUrl(), (!TextUtils.isEmpty(zodiac.FileUrl) ? TransferMgr.signUrl(zodiac.FileUrl) : null), zodiac.getAccountName(), "", zodiac, BitmapFactory.decodeResource(itemView.getResources(), R.mipmap.ic_launcher));
                    // The share is sent through mainHandler rather than directly from the network
                    // callback.
                    mainHandler.post(() -> ShareHelper.sendShare(mActivity, shareEntry));

                }
            }
        });
    }

    /**
     * Offers to use the item as a father (option 1), or as a mother (option 2) unless PhotoID is
     * 1. The chosen option decides the boolean passed to selectParent, and any other option value
     * does nothing.
     */
    private void showAction() {
        List<NameValue> actions = NameValue.list();
        actions.add(new NameValue(itemView.getResources().getString(R.string.as_father), 1));
        if (zodiac.PhotoID != 1) {
            actions.add(new NameValue(itemView.getResources().getString(R.string.as_mother), 2));
        }
        OptionListDialog.show((FragmentActivity) mActivity, actions, option -> {
            ZodiacBreedIncubator incubator = new ZodiacBreedIncubator();
            if (option == 1) {
                incubator.selectParent(mActivity, channel, zodiac, false, actionBtn4);
            } else if (option == 2) {
                incubator.selectParent(mActivity, channel, zodiac, true, actionBtn4);
            }
        });
    }

}
