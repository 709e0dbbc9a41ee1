/*
 * Renders the header of a Chat entry: a composed zodiac picture tinted by its gene, a generation
 * label, the owner's face and name, the message and points, and buttons whose visibility and click
 * actions depend on whether the current account owns the chat and on its breeding flag. The
 * constructor registers the holder on the EventBus and onDestroy unregisters it; while it is
 * registered, ChatChangedEvent rebinds it and PopWindowDismissEvent closes its popup. Button
 * handlers call the proxies asynchronously, and their callbacks return to the UI thread through
 * runOnUiThread or mainHandler before they touch views. Lists of related chats go through showCats
 * into CatTileAdapter, which asks canBreedWith about each tile.
 */
package com.garmeren.module.linglongcat.holder;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.EditChatActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.RefreshChatItemListEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.android.widget.FragmentDialog;
import com.garmeren.module.linglongcat.events.ItemBackEvent;
import com.garmeren.module.linglongcat.events.PopWindowDismissEvent;
import com.garmeren.module.zodiac.ChatZodiacVerticalHolder;
import com.garmeren.module.zodiac.ZodiacBreedIncubator;
import com.garmeren.module.zodiac.utils.ZodiacUtils;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.otto.Subscribe;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

/**
 * Holds one bound Chat at a time; mActivity and channel come from BaseViewHolder and are read here
 * and by CatTileAdapter, and bindData uses mActivity at once, so it has to be set before the first
 * bind.
 */
public class ItemLinglongcatHeadViewHolder extends BaseViewHolder<Entry> {

    /**
     * The root view passed to the constructor; every child view is looked up inside it.
     */
    private View contentView;
    /**
     * The entry last bound, null until the first bindData with a Chat, which shareDog checks for;
     * handlers read it at click time, so a rebind points every handler at the new chat.
     */
    public Chat linglongcat;
    private ImageView profileView;
    private ImageView ownerImageView;
    private View shareBtn;
    private View favBtn;
    private View editBtn;
    private View donationBtn;
    private View parentBtn;
    private RelativeLayout themLayoiut;
    private RelativeLayout infoLayout;
    private LinearLayout pageViewLayout;
    private View themView;
    /**
     * Non-null only while the popup from showPopupLayout is open; its dismiss listener sets it
     * back to null, and whenClickParent checks it before dismissing.
     */
    private PopupWindow popupWindow;
    /**
     * Keeps the dialog that showCats opens for three-column lists.
     */
    private FragmentDialog dialog;
    private FontTextView msgView;
    private RoundedImageView backBtn;
    private TextView generateView;
    private TextView ownerNameView;
    /**
     * Bound to the looper of the thread that runs the constructor; showCats and shareDog post
     * through it so views are built there even when called from network callbacks.
     */
    private Handler mainHandler;

    private View clawBtn;
    ImageView actionBtn;
    private FontTextView fansBtn;
    private CardView cardView;

    public ItemLinglongcatHeadViewHolder(View convertView) {
        super(convertView);
        this.contentView = convertView;
        // From here on Otto delivers ChatChangedEvent and PopWindowDismissEvent to the @Subscribe
        // methods below.
        EventBus.getBus().register(this);
        pageViewLayout = contentView.findViewById(R.id.item_cat);
        themLayoiut = contentView.findViewById(R.id.theme_layout);
        infoLayout = contentView.findViewById(R.id.info_layout);
        themView = convertView.findViewById(R.id.theme_view);
        mainHandler = new Handler();
        profileView = convertView.findViewById(R.id.item_image_view);
        backBtn = convertView.findViewById(R.id.item_back);

        backBtn.setOnClickListener(v -> back());

        shareBtn = convertView.findViewById(R.id.item_share);
        // A disabled view delivers no clicks, so shareDog runs only once the button has been
        // enabled.
        shareBtn.setEnabled(false);
        shareBtn.setOnClickListener(v -> shareDog());
        generateView = convertView.findViewById(R.id.generation_view);
        ownerImageView = convertView.findViewById(R.id.user_head_view);
        favBtn = convertView.findViewById(R.id.item_fav);
        editBtn = convertView.findViewById(R.id.item_edit);
        donationBtn = convertView.findViewById(R.id.item_donation);
        clawBtn = convertView.findViewById(R.id.item_claw);
        parentBtn = convertView.findViewById(R.id.item_parent);
        actionBtn = convertView.findViewById(R.id.item_action);
        fansBtn = convertView.findViewById(R.id.item_fans);
        msgView = convertView.findViewById(R.id.message_view);
        ownerNameView = convertView.findViewById(R.id.user_name_view);
        cardView = convertView.findViewById(R.id.card_linglong);
    }

    /**
     * In MainActivity it posts ItemBackEvent for a subscriber to act on; in any other activity it
     * finishes that activity directly.
     */
    private void back() {
        if(mActivity instanceof MainActivity){
            EventBus.getBus().post(new ItemBackEvent());
        }else {
            mActivity.finish();
        }
    }

    @Override
    public void bindData(Entry entry) {
        // Only Chat entries are shown; anything else returns and leaves the views as they were.
        if (!(entry instanceof Chat)) {
            return;
        }
        linglongcat = (Chat) entry;
        // The fourth character of the "gene" extra is read as one hex digit and picks the
        // background colour; a gene string shorter than four characters throws here, and a cat
        // without a gene keeps the background.
        if (linglongcat.getExtraInfo("gene") != null) {
            String geneDigit = ""+linglongcat.getExtraInfo("gene").charAt(3);
            // The character is parsed in base 16, so a gene such as "00fA" gives 'A', which
            // becomes 10 and is passed with SubType to pick the colour.
            themLayoiut.setBackgroundColor(ImageUtil.getZodiacBgColor(linglongcat.SubType,Integer.valueOf(geneDigit,16)));
        }
        // composeZodiac receives Radius == 0 as a flag, together with the gene and xgene extras,
        // either of which may be null here.
        Bitmap bm = ImageUtil.composeZodiac(mActivity,linglongcat.SubType,linglongcat.Radius==0, linglongcat.getExtraInfo("gene"),linglongcat.getExtraInfo("xgene"), true);
        profileView.setImageBitmap(bm);
        // DecimalFormat("0") prints Radius with no fraction digits, so both the label and the
        // parse below see a whole number such as "3".
        String number = new DecimalFormat("0").format(linglongcat.Radius);
        boolean isChina = SystemUtil.isChinese(mActivity);
        // For a Chinese locale, 0 to 9 index the SystemUtil.gen table (Radius 3 uses gen[3]), 10
        // and above are spelled by toChineseNum with a fixed suffix, and a negative value leaves
        // the old text; other locales get "Gen " plus the number, e.g. "Gen 3".
        if (isChina){
            int num = Integer.parseInt(number);
            if (num >=0){
                String  str = "";
                if (num <=9){
                    str = SystemUtil.gen[num];
                }else {
                    str = SystemUtil.toChineseNum(num)+"世孙";
                }
                generateView.setText(str);
            }
        }else {
            generateView.setText("Gen ");
            generateView.append(number);
        }
        // A negative Radius hides the card; Radius -1 also routes the owner's single-state action
        // button to the release prompt.
        if (linglongcat.Radius<0){
            cardView.setVisibility(View.GONE);
        }
        // The absolute account ID is used for the face, as in showKennel's command, and the image
        // size is taken from the view's layout height.
        FaceLoader.load(mActivity, Math.abs(linglongcat.AccountID), Util.getShortName(linglongcat.m_FirstName, linglongcat.m_LastName), Util.getBackgroundColor(linglongcat.AccountID), ownerImageView.getLayoutParams().height, ownerImageView);

        if (!TextUtils.isEmpty(linglongcat.getAccountName())) {
            ownerNameView.setText(linglongcat.getAccountName());
        } else {
            // With no account name cached, the profile is fetched asynchronously; on success the
            // first and last names are copied into the bound chat on the UI thread before the name
            // view is set, and a destroyed activity skips the update.
            UserProxy.getInstance().getProfile(linglongcat.AccountID, new EventCallback() {
                @Override
                public void callback(Event event) {
                    if (ret == 1 && event != null) {
                        if (mActivity.isDestroyed()) {
                            return;
                        }
                        mActivity.runOnUiThread(() -> {
                            linglongcat.m_FirstName = event.FirstName;
                            linglongcat.m_LastName = event.LastName;
                            ownerNameView.setText(event.getAccountName());
                        });
                    }
                }
            });
        }
        // The owner sees edit and donation; anyone else sees the claw and favourite buttons, and
        // the favourite is drawn red when its ID is already in the local favourite cache.
        if (AppConfiguration.get().ACCOUNT_ID.longValue() == linglongcat.AccountID) {
            editBtn.setVisibility(View.VISIBLE);
            donationBtn.setVisibility(View.VISIBLE);
        } else {
            clawBtn.setVisibility(View.VISIBLE);
            favBtn.setVisibility(View.VISIBLE);
            boolean hasCollected = CacheMap.hasFavItemId(mActivity, linglongcat.ID);
            if (hasCollected) {
                favBtn.setBackgroundResource(R.drawable.oval_red_simple);
            }
        }

        // singleFlag yields cooldown, single, or anything else, which is treated as breeding;
        // owner and visitor share the cooldown and breeding dialogs, but only the owner's single
        // state gets a click action.
        int singleFlag = ZodiacUtils.singleFlag(linglongcat);
        if (AppConfiguration.get().ACCOUNT_ID.longValue() == linglongcat.AccountID) {
            if (singleFlag==ZodiacUtils.FLAG_COOLDOWN) {
                actionBtn.setImageResource(R.mipmap.cooldown);
                actionBtn.setOnClickListener(v -> ZodiacUtils.showDialag(linglongcat,mActivity));
            }else if (singleFlag==ZodiacUtils.FLAG_SINGLE){
                actionBtn.setImageResource(R.mipmap.bachelordom);
                // Radius 0 or more opens the father/mother choice, exactly -1 opens the release
                // prompt, and any other negative value does nothing.
                actionBtn.setOnClickListener(v -> {
                    if (linglongcat.Radius >=0){
                        showAction();
                    }else if (linglongcat.Radius ==-1){
                        showReleaseLACPop();
                    }

                });
            }else {
                actionBtn.setImageResource(R.mipmap.breed);
                actionBtn.setOnClickListener(v -> ZodiacUtils.showBreadingDialog(linglongcat,mActivity));
            }
        } else {
            if (singleFlag==ZodiacUtils.FLAG_COOLDOWN) {
                actionBtn.setImageResource(R.mipmap.cooldown);
                actionBtn.setOnClickListener(v -> ZodiacUtils.showDialag(linglongcat,mActivity));
            }else if (singleFlag==ZodiacUtils.FLAG_SINGLE){
                actionBtn.setImageResource(R.mipmap.bachelordom);
            }else {
                actionBtn.setImageResource(R.mipmap.breed);
                actionBtn.setOnClickListener(v -> ZodiacUtils.showBreadingDialog(linglongcat,mActivity));
            }
        }
        msgView.setText(linglongcat.Message);

        editBtn.setOnClickListener(v -> editCat());
        // parentBtn and clawBtn are disabled on every bind, so showParent and showKennel fire only
        // after something enables these buttons.
        parentBtn.setEnabled(false);

        parentBtn.setOnClickListener(v -> showParent());
        favBtn.setOnClickListener(v -> favCat());
        clawBtn.setEnabled(false);
        clawBtn.setOnClickListener(v -> showKennel());
        // The label is a fixed symbol followed by the chat's Points.
        fansBtn.setText("\uD83C\uDFF7 " + linglongcat.Points);
        fansBtn.setOnClickListener(v -> {
            // The owner's tap does nothing; any other account goes to ZodiacUtils.buy with the
            // fans view passed along.
            if (AppConfiguration.get().ACCOUNT_ID.longValue() == linglongcat.AccountID) {
            }else {
                new ZodiacUtils()
                        .buy(linglongcat,mActivity,fansBtn);

            }

        });

    }

    private void showReleaseLACPop() {
        // Fetches one fixed chat whose Message is inserted into the confirmation text; if the
        // fetch fails, no dialog appears.
        ChatProxy.getInstance().getChat(2418248L, true, new ChatCallback() {
            @Override
            public void callback(Chat chat) {
                super.callback(chat);
                if (ret==1&&chat!=null){

                    // The dialog is built through runOnUiThread because this callback may arrive
                    // off the UI thread.
                    mActivity.runOnUiThread(() -> new AlertDialog.Builder(mActivity).setMessage(mActivity.getString(R.string.release_lca_info,chat.Message)).setPositiveButton(R.string.yes, (dialogInterface, i) -> {
                        if (dialogInterface != null) {
                            dialogInterface.dismiss();
                        }
                        // Confirming sends a comment to the freeClaimId target carrying the cat's
                        // ID under tid, and a snackbar on actionBtn reports the result code.
                        List<NameValue> nvs = NameValue.list();
                        nvs.add(new NameValue("tid",linglongcat.ID));
                        CommentProxy.getInstance().sendComment(AppConfiguration.get().freeClaimId,null,126,81,nvs,new CommentCallback(){
                            @Override
                            public void callback(Comment comment) {

                                if (ret==1){
                                    Snackbar.make(actionBtn, R.string.tip_operation_success, Snackbar.LENGTH_SHORT).show();;
                                }else {
                                    Snackbar.make(actionBtn, R.string.tip_operation_failed, Snackbar.LENGTH_SHORT).show();
                                }

                            }
                        });
                    }).setNegativeButton(R.string.no, (dialogInterface, i) ->{
                        if (dialogInterface != null){
                            dialogInterface.dismiss();
                        }
                        dialogInterface.dismiss();

                    }).show());



                }
            }
        });

    }

    private void showKennel() {
        // The command text is ":@" followed by the owner's absolute account ID; the callback's
        // chats list is shown with three columns, which showCats opens as a FragmentDialog, and an
        // empty list shows nothing.
        EventProxy.getInstance().command(AppConfiguration.get().freeClaimId,":@" + Math.abs(linglongcat.AccountID), null, null, new CommandCallback() {
            @Override
            public void callback() {
                showCats(mActivity.getString(R.string.cattery),3,chats);
            }
        });
    }

    private void showAction() {
        // Father is always offered and mother only when PhotoID is not 1; the chosen position 1
        // calls selectParent with false and 2 with true, with actionBtn passed along.
        List<NameValue> fathers = NameValue.list();
        fathers.add(new NameValue(itemView.getResources().getString(R.string.as_father), 1));
        if (linglongcat.PhotoID!=1){
            fathers.add(new NameValue(itemView.getResources().getString(R.string.as_mother), 2));
        }

        OptionListDialog.show((FragmentActivity) mActivity, fathers, position -> {
            ZodiacBreedIncubator incubator = new ZodiacBreedIncubator();
            if (position == 1) {
                incubator.selectParent(mActivity,channel,linglongcat,false,actionBtn);
            }else if (position==2){
                incubator.selectParent(mActivity,channel,linglongcat,true,actionBtn);
            }

        });
    }

    private void editCat() {
        // Opens the text-only editor for the bound chat's ID.
        EditChatActivity.goActivityTextOnly(itemView.getContext(), linglongcat.getId());
    }

    private void transferCat() {
        // Opens the transfer screen with this chat's title and ID.
        ContainerActivity.goTransferZodiac(mActivity, linglongcat.getTitle(), linglongcat.getId());
    }

    private void showParent() {
        // The father (FromID) is fetched first and the mother (OriginalID) only inside its
        // callback, so the two-column popup appears only when both IDs are positive and both
        // fetches succeed; any miss shows nothing.
        if (linglongcat.FromID != null && linglongcat.FromID > 0){
            ChatProxy.getInstance().getChat(linglongcat.FromID, new ChatCallback() {
                @Override
                public void callback(Chat father) {
                    if (ret == 1 && father != null){
                        if (linglongcat.OriginalID != null && linglongcat.OriginalID > 0) {
                            ChatProxy.getInstance().getChat(linglongcat.OriginalID, new ChatCallback() {
                                @Override
                                public void callback(Chat mother) {
                                    if (ret == 1 && mother != null){
                                        // Father comes first and mother second in the grid.
                                        List<Chat> parents = Arrays.asList(father,mother);
                                        showCats(mActivity.getString(R.string.parent),2,parents);
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }


    private void favCat() {
        // The favourite is sent as a new chat of type 11 that copies the bound chat's fields, with
        // referenceid pointing back to it and geocode packing Lat, Log and Radius as
        // "lat,log,radius".
        List<NameValue> nvs = NameValue.list();
        nvs.add(new NameValue("address", linglongcat.Address));
        nvs.add(new NameValue("radius", linglongcat.Radius));
        nvs.add(new NameValue("points", linglongcat.Points));
        nvs.add(new NameValue("audiourl", linglongcat.AudioUrl));
        nvs.add(new NameValue("fileurl", linglongcat.FileUrl));
        nvs.add(new NameValue("geocode", linglongcat.Lat + "," + linglongcat.Log + "," + linglongcat.Radius));
        nvs.add(new NameValue("message", linglongcat.Message));
        nvs.add(new NameValue("pageurl", linglongcat.PageUrl));
        nvs.add(new NameValue("photoid", linglongcat.PhotoID));
        nvs.add(new NameValue("referenceid", linglongcat.ID));
        nvs.add(new NameValue("subtype", linglongcat.SubType));
        nvs.add(new NameValue("title", linglongcat.Title));
        nvs.add(new NameValue("extrainfo", linglongcat.ExtraInfo));
        nvs.add(new NameValue("type", 11));
        ChatProxy.getInstance().chatApi(138529L, null, nvs, new ChatCallback() {
            @Override
            public void callback(Chat chat) {
                if (ret == 1) {
                    // The ID is cached first so later binds draw the button red; removing the
                    // listener stops repeated taps from sending another favourite until the next
                    // bind sets it again, and the refresh event lets lists reload.
                    CacheMap.saveFavItemId(mActivity, linglongcat.ID);
                    mActivity.runOnUiThread(() -> {
                        favBtn.setBackgroundResource(R.drawable.oval_red_simple);
                        favBtn.setOnClickListener(null);
                        EventBus.getBus().post(new RefreshChatItemListEvent());

                        Snackbar.make(mActivity.getWindow().getDecorView(), R.string.tip_operation_success, Snackbar.LENGTH_SHORT).show();

                    });
                }
            }
        });
    }

    /**
     * Receives the chat of a tapped tile; only tiles that pass canBreedWith reach it. Both
     * showCats callers here pass null, and CatTileAdapter then sets no click handler.
     */
    interface OnCatSelectedListener {
        void onDogSelected(Chat chat);
    }

    private void showCats(final String title, final int row, final List<Chat> data) {
        showCats(title, row, data, null);
    }

    private void showCats(final String title, final int row, final List<Chat> data, final OnCatSelectedListener listener) {
        // An empty list shows nothing; the build is posted to mainHandler because the callers
        // arrive from network callbacks.
        if (data.size() > 0) {
            mainHandler.post(() -> {
                // Two tiles fit across after 55 dp of margin on each side; if dip2px gives 165 for
                // 55 dp on a 1080-pixel-wide screen, w = (1080 - 330) / 2 = 375.
                int w = (SystemUtil.getScreenWidth(mActivity) - Util.dip2px(mActivity, 55) * 2) / 2;
                RecyclerView recyclerView = new RecyclerView(mActivity);
                recyclerView.setBackgroundColor(mActivity.getResources().getColor(R.color.back));
                GridLayoutManager gridLayoutManager = new GridLayoutManager(mActivity, row, GridLayoutManager.VERTICAL, false);
                recyclerView.setLayoutManager(gridLayoutManager);

                recyclerView.setAdapter(new CatTileAdapter(this, data, w, listener, recyclerView));
                // Three columns open a FragmentDialog stored in dialog; any other count, such as
                // the two used for parents, opens the full-screen popup.
                if (row == 3) {
                    dialog = FragmentDialog.show((FragmentActivity) mActivity, title, recyclerView);
                } else {
                    showPopupLayout(title, recyclerView);
                }
            });
        }
    }

    private void showPopupLayout(String title, View view) {
        // The grid goes into the frame's content area at full width and wrap-content height, under
        // the given title.
        ViewGroup layout = (RelativeLayout) View.inflate(itemView.getContext(), R.layout.popup_window_layout_1, null);
        TextView titleView = layout.findViewById(R.id.window_title_view);
        titleView.setText(title);
        ViewGroup content = layout.findViewById(R.id.window_content_layout);
        content.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Focusable and outside-touchable with a background drawable set, the window can be
        // dismissed by the back key or a touch outside; the dismiss listener clears the field so
        // whenClickParent sees no stale window.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        popupWindow.setOnDismissListener(() -> {
            popupWindow = null;
        });
        // Reads the field when tapped, which is still set because the dismiss listener clears it
        // only afterwards.
        layout.findViewById(R.id.close_btn).setOnClickListener(v -> popupWindow.dismiss());
        // Title and content get listeners that only log, so taps on them are consumed by those
        // views.
        layout.findViewById(R.id.window_title_view).setOnClickListener(v -> {
            CLog.i("", "");
        });
        layout.findViewById(R.id.window_content_layout).setOnClickListener(v -> {
            CLog.i("", "");
        });
    }

    /**
     * This closes the parent popup when a PopWindowDismissEvent is posted. The holder is on the bus
     * from its constructor until its page's onDestroy.
     */
    @Subscribe
    public void whenClickParent(PopWindowDismissEvent event) {
        if (event == null) {
            return;
        }
        // Only a showing popup is dismissed; its dismiss listener then clears the field.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /** Called from ChatItemFragment.onDestroy: the head leaves the bus with its page. */
    @Override
    public void onDestroy() {
        EventBus.getBus().unregister(this);
    }

    @Override
    public void setTileWidth(int height) {
        // The value passed in becomes the theme view's height.
        themView.getLayoutParams().height = height;
    }

    private void shareDog() {
        // Share can be tapped before any bind, and with no chat there is nothing to send.
        if (linglongcat == null) {
            return;
        }

        // Only a successful result that includes the shared chat builds an entry; otherwise the
        // tap ends silently.
        ChatProxy.getInstance().newShareItem(1470426L, linglongcat.ID, linglongcat.Title, linglongcat.Message, 6, new ChatCallback() {
            @Override
            public void callback(Chat sharedChat, List<Comment> cmts) {
                if (ret == 1 && sharedChat != null) {
                    ShareEntry shareEntry;
                    // Heading is "From <account name> (<app name>)"; the body prefers Title and
                    // falls back to Message, the file URL is signed through TransferMgr only when
                    // FileUrl is set and is null otherwise, and the launcher icon is decoded as
                    // the preview bitmap.
                    shareEntry = new ShareEntry(5, "From " + sharedChat.getAccountName() + " (" + shareBtn.getContext().getResources().getString(R.string.app_name) + ")",
                            !TextUtils.isEmpty(linglongcat.Title) ? linglongcat.Title : linglongcat.Message,
                            sharedChat.getShareUrl(),
                            !TextUtils.isEmpty(linglongcat.FileUrl) ? TransferMgr.signUrl(linglongcat.FileUrl) : null, linglongcat.getAccountName(), "", linglongcat,
                            BitmapFactory.decodeResource(itemView.getResources(), R.mipmap.ic_launcher));
                    // Posted to mainHandler so the share UI starts on the holder's thread instead
                    // of the callback's.
                    mainHandler.post(() -> ShareHelper.sendShare(mActivity, shareEntry));

                }
            }
        });
    }

    /**
     * A tile's chat passes only if it has PhotoID 0 and a TakenTime already past, has the same
     * SubType, and is neither this cat, its mother or father, nor a child of it.
     */
    final boolean canBreedWith(Chat chat) {
        boolean isFemale = (chat.PhotoID == 0 && chat.TakenTime < System.currentTimeMillis())
                && chat.ID.longValue() != linglongcat.ID.longValue() //过滤自己
                && chat.SubType == linglongcat.SubType //同种类型
                && chat.ID.longValue() != linglongcat.OriginalID.longValue() //排除自己的母亲
                && chat.ID.longValue() != linglongcat.FromID.longValue() //排除自己的父亲
                && linglongcat.ID.longValue() != chat.OriginalID.longValue() //排除自己的子女
                && linglongcat.ID.longValue() != chat.FromID.longValue(); //排除自己的子女
        if (isFemale) {
            // When both chats have Radius 0 the sibling checks are skipped; otherwise sharing a
            // parent in any role excludes the pair. Example: the bound cat has FromID 10,
            // OriginalID 11 and Radius 2, so a chat with FromID 11 is rejected because its father
            // is the bound cat's mother.
            if (chat.Radius == 0 && linglongcat.Radius == 0) {
            } else {
                isFemale = chat.OriginalID.longValue() != linglongcat.OriginalID.longValue()
                        && chat.OriginalID.longValue() != linglongcat.FromID.longValue()//排除自己兄弟妹妹
                        && chat.FromID.longValue() != linglongcat.FromID.longValue()//排除和自己父亲相同的
                        && chat.FromID.longValue() != linglongcat.OriginalID.longValue();//排除和自己母亲相同的
            }
        }
        return isFemale;
    }

    public void setOrientation() {
        // Padding is 30 raw pixels, not dp.
        int pp = 30;
        infoLayout.setPadding(pp, pp, pp, pp);
        if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Both children are MATCH_PARENT with weight 1, so LinearLayout splits the negative
            // remainder evenly and each side takes half the width.
            themLayoiut.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
            infoLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
            pageViewLayout.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            // With MATCH_PARENT children, LinearLayout shares the negative remainder by weight:
            // for height S the theme layout gets S - 2S/3 = S/3 and the info layout S - S/3 =
            // 2S/3.
            themLayoiut.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 2.0f));
            infoLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
            pageViewLayout.setOrientation(LinearLayout.VERTICAL);
        }
    }

    @Subscribe
    public void whenChatChanged(ChatChangedEvent event) {
        // Type 0 rebinds with the event's chat without comparing IDs, so each registered holder
        // binds that chat; other types are ignored.
        if (event.type == 0) {
            bindData(event.chat);
        }
    }

    /**
     * Grid adapter for showCats: each tile is a ChatZodiacVerticalHolder given the owner's
     * activity and channel, sized to tileWidth and judged by the owner's canBreedWith.
     */
    static class CatTileAdapter extends RecyclerView.Adapter {
        final ItemLinglongcatHeadViewHolder owner;
        final List dogs;
        final int tileWidth;
        final ItemLinglongcatHeadViewHolder.OnCatSelectedListener listener;
        final RecyclerView listView;

        CatTileAdapter(ItemLinglongcatHeadViewHolder owner, List dogs, int tileWidth, ItemLinglongcatHeadViewHolder.OnCatSelectedListener listener, RecyclerView listview) {
            this.owner = owner;
            this.dogs = dogs;
            this.tileWidth = tileWidth;
            this.listener = listener;
            this.listView = listview;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false so the RecyclerView attaches the tile itself; the
            // false and 0L constructor arguments are passed as they stand.
            ChatZodiacVerticalHolder holder = new ChatZodiacVerticalHolder(
                    LayoutInflater.from(owner.mActivity)
                            .inflate(R.layout.chat_tile_zodiac_vertical, parent, false), false, 0L);
            holder.setChannel(owner.channel);
            holder.setAdapter(this);
            holder.setActivity(owner.mActivity);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder itemHolder, int position) {
            final Chat dog = (Chat) dogs.get(position);
            final ChatZodiacVerticalHolder holder = (ChatZodiacVerticalHolder) itemHolder;
            holder.setTileWidth(tileWidth);
            // With a listener, canBreed both marks the tile and gates its click: breedable tiles
            // report holder.chat, others show a "Negative" snackbar on the grid; without a
            // listener the tile binds plainly.
            final boolean canBreed = owner.canBreedWith(dog);
            if (listener != null) {
                holder.bindData(dog, canBreed);
            } else {
                holder.bindData(dog);
            }
            if (listener != null) {
                holder.setOnClickListener(view -> {
                    if (canBreed) {
                        listener.onDogSelected(holder.chat);
                    } else {
                        Snackbar.make(listView, "Negative", Snackbar.LENGTH_SHORT).show();
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Size of the list given to showCats, which never builds an adapter for an empty list.
            return dogs.size();
        }

    }
}
