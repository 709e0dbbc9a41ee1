/*
 * Sets up a screen's top bar from the transfer-info keys of an Event: the title, an optional
 * search box, the left and right image buttons, the overflow menu button and two shop-points
 * labels. loadView must run first, because it looks up every view and registers the helper on the
 * event bus. configTopPanelUI and setSecondTop then work out an action string and an icon for each
 * button, and configTopBtn, configFinalResult and setTopBtnStyle apply them. The chosen action is
 * stored as the button's tag, and onClick reads it back to run that command against mEvent or, for
 * the right button, mSecondEvent. onDestroy removes the bus registrations made along the way.
 */
package com.garmeren.android.fragments.helper;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.ChangedHeadIconEvent;
import com.garmeren.android.events.DrawerMenuItemSelectedEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.StringUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.EventMenuPopup;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.FontTextView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Acts as the click listener for both the left and right top buttons and dispatches on the tag
 * each one carries.
 */
public class EventActionBarHelper implements View.OnClickListener {
    /**
     * Starts true, so the first pulldown click reports false to the listener, the second true, and
     * so on.
     */
    private boolean isShowPull = true;
    private PulldownListener pulldownListener;
    /**
     * Set by ChangeProfileIconEventHandler and read in onResume, so the avatar is reloaded once
     * when the screen comes back rather than when the bus event arrives.
     */
    private boolean needRefreshProfileIcon = false;
    private ImageView profileIconView;
    private RoundedImageView topLeftBtn;
    private RoundedImageView topRightBtn;
    private RoundedImageView rightMenuBtn;
    private ImageView menuBtn;
    private TextView topTitleView;
    private View tabContainer;
    private View tabLayout;
    /**
     * The main event whose transfer info drives the title and both buttons.
     */
    private Event mEvent;
    private View mContentView;
    private FragmentActivity mActivity;
    /**
     * Secondary event set by setSecondTop; while non-null, right-button clicks run their command
     * against it. configRightBtn resets it to null when its button setup finishes synchronously.
     */
    private Event mSecondEvent;
    private SearchListener searchListener;
    private ChangeProfileIconEventHandler changeProfileIconEventHandler;
    /**
     * Set from the device language each time configTopPanelUI handles a jMenuTitle.
     */
    private boolean isChainese;
    /**
     * pointsOfShop belongs to the left button and pointsOfShop1 to the right; updatePointOfShop
     * writes the same value to both.
     */
    private FontTextView pointsOfShop, pointsOfShop1;

    /**
     * Only stores references; views stay null until loadView has run.
     */
    public EventActionBarHelper(FragmentActivity mActivity, Event mEvent) {
        this.mActivity = mActivity;
        this.mEvent = mEvent;
    }

    /**
     * Must be called before any other configuration method, since every view field is assigned
     * here.
     */
    public void loadView(View contentView) {
        mContentView = contentView;
        // With no activity the view is kept but nothing is looked up or registered, so the view
        // fields remain null.
        if (mActivity == null) {
            return;
        }
        // runOnUiThread runs at once on the UI thread; from any other thread the lookups happen
        // later, so calls made right after this return may still see null fields.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Balanced by the unregister in onDestroy.
                EventBus.getBus().register(EventActionBarHelper.this);
                tabContainer = mContentView.findViewById(R.id.tabs_container);
                menuBtn = mContentView.findViewById(R.id.menu_btn);
                menuBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The popup is offered only outside MainActivity, matching
                        // configRightMenuBtn, which shows this button there.
                        if (!(mActivity instanceof MainActivity)) {
                            EventMenuPopup popup = new EventMenuPopup(mActivity, mEvent);
                            popup.popupMenu();
                        }
                    }
                });

                topTitleView = mContentView.findViewById(R.id.top_title);
                EditText edtSearch = mContentView.findViewById(R.id.edt_search);
                LinearLayout llSearchView = mContentView.findViewById(R.id.ll_search_view);
                topRightBtn = mContentView.findViewById(R.id.top_right_btn);
                rightMenuBtn = mContentView.findViewById(R.id.right_menu_btn);
                // The right menu button is hidden when there is no event, when the event carries
                // rtHidden, or when the configured rtMenu id is 0.
                if (mEvent == null || mEvent.hasTransferInfo("rtHidden") || AppConfiguration.get().rtMenu == 0) {
                    rightMenuBtn.setVisibility(View.GONE);
                } else {
                    rightMenuBtn.setVisibility(View.VISIBLE);
                }
                // Some layouts have no search bar, so all search setup is skipped when it is
                // missing.
                if (llSearchView != null) {
                    if (mEvent != null && mEvent.hasTransferInfo("iSearch")) {
                        // The iSearch value is used both as the switch that shows the bar and as
                        // the hint text.
                        Drawable drawable = mActivity.getResources().getDrawable(R.mipmap.search_grey);
                        // Bounds are in pixels: left and top offsets of 0 and a 70 by 70 icon.
                        drawable.setBounds(0, 0, 70, 70);   //第一0是距左边距离，第二0是距上边距离，70分别是长宽
                        edtSearch.setCompoundDrawables(drawable, null, null, null);//只放左边
                        llSearchView.setVisibility(View.VISIBLE);
                        edtSearch.setHint(mEvent.getTransferInfo("iSearch"));
                    } else {
                        llSearchView.setVisibility(View.GONE);
                        // The title only needs forcing visible when the search bar is hidden and
                        // does not take its place.
                        topTitleView.setVisibility(View.VISIBLE);
                    }
                    // Attached whatever the bar's visibility; every edit is forwarded as the full
                    // text once a SearchListener is set.
                    edtSearch.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            if (searchListener != null)
                                searchListener.searchTextChanged(s.toString());
                        }
                    });
                }

                rightMenuBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the timeline for the configured rtMenu id, the same value whose
                        // zero hides this button above.
                        EventTimelineActivity.goActivity(mActivity, AppConfiguration.get().rtMenu);
                    }
                });
                // Both top buttons share onClick, which acts on the tag set later by
                // setTopBtnStyle.
                topRightBtn.setOnClickListener(EventActionBarHelper.this);


                topLeftBtn = mContentView.findViewById(R.id.top_left_btn);
                topLeftBtn.setOnClickListener(EventActionBarHelper.this);

                tabLayout = mContentView.findViewById(R.id.tabs);

                pointsOfShop = mContentView.findViewById(R.id.points_of_shop);
                pointsOfShop1 = mContentView.findViewById(R.id.points_of_shop1);
            }
        });
    }

    /**
     * Needs loadView to have run, since topTitleView is assigned there.
     */
    public void setTitle(String title) {
        topTitleView.setText(title);
    }

    /**
     * Colours the parent of the tab container, which is the whole bar area, not just the tabs.
     */
    public void setBackgroundColor(int color) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((View) tabContainer.getParent()).setBackgroundColor(color);
            }
        });
    }

    /**
     * The right and left buttons are handled separately: whichever act key the secondary event
     * defines, it becomes mSecondEvent and drives that button, while the other button falls back
     * to the main event. For example, a secondTop with rtAct but no ltAct gives a right button
     * from secondTop and a left button from mEvent.
     */
    public void setSecondTop(Event secondTop) {
        if (secondTop.hasTransferInfo("rtAct")) {
            mSecondEvent = secondTop;
            configRightBtn(mSecondEvent);
        } else {
            configRightBtn(mEvent);
        }
        if (secondTop.hasTransferInfo("ltAct")) {
            mSecondEvent = secondTop;
            configLeftBtn(mSecondEvent);
        } else {
            configLeftBtn(mEvent);
        }
        // The overflow menu follows secondTop only when it defines its own mtMenu.
        if (secondTop.hasTransferInfo("mtMenu")) {
            configRightMenuBtn(secondTop);
        } else {
            configRightMenuBtn(mEvent);
        }
    }

    /**
     * Fills in the whole bar from mEvent; isFixedTop means the tabs sit in the bar and replace the
     * title.
     */
    public void configTopPanelUI(boolean isFixedTop) {
        if (tabLayout != null) {
            if (isFixedTop) {
                tabLayout.setVisibility(View.VISIBLE);
            } else {
                tabLayout.setVisibility(View.GONE);
            }
        }

        // DeviceName becomes the title unless the app is poollive and this event is the configured
        // home event.
        if (!TextUtils.isEmpty(mEvent.DeviceName)) {
            if ("poollive".equals(AppConfiguration.get().APP) && AppConfiguration.get().homeId
                    .longValue() == mEvent.getId().longValue()) {
                topTitleView.setVisibility(View.GONE);
            } else {
                topTitleView.setText(mEvent.DeviceName);
            }
        }
        // With jMenuStyle "1" the tabs go below the bar (see configFinalResult), so the title
        // stays visible even with fixed tabs.
        if ("1".equals(mEvent.getTransferInfo("jMenuStyle"))) {
            //fixed tabs: keep the title view visible
            topTitleView.setVisibility(View.VISIBLE);
        } else {
            topTitleView.setVisibility(isFixedTop ? View.GONE : View.VISIBLE);
        }

        // Picks a localized title: a "zh" locale uses the <cn> section of the raw TransferInfo and
        // any other language uses the <en> section. The substring runs from the opening tag up to
        // the closing tag, and StringUtil.getString then looks up jMenuTitle inside it. With no
        // such section, langStr stays empty and the plain jMenuTitle value is shown.
        if (mEvent.hasTransferInfo("jMenuTitle")) {
            String lang = mActivity.getResources().getConfiguration().locale.getLanguage();
            String transferInfo = mEvent.TransferInfo;
            String langStr = "";
            String titl = mEvent.getTransferInfo("jMenuTitle");

            isChainese = "zh".equals(lang) ? true : false;
            if (isChainese) {
                if (transferInfo.contains("<cn>")) {
                    langStr = transferInfo.substring(transferInfo.indexOf("<cn>"), transferInfo.indexOf("</cn>"));
                }
                if (!TextUtils.isEmpty(langStr)) {
                    titl = StringUtil.getString("jMenuTitle", langStr);
                }
            } else {

                if (transferInfo.contains("<en>")) {
                    langStr = transferInfo.substring(transferInfo.indexOf("<en>"), transferInfo.indexOf("</en>"));
                }
                if (!TextUtils.isEmpty(langStr)) {
                    titl = StringUtil.getString("jMenuTitle", langStr);
                }
            }
            topTitleView.setText(titl);
        }

        // The arrow marks the title as clickable; the mtMenu value is parsed as a numeric menu id
        // in showMtMenuDialog.
        if (mEvent.hasTransferInfo("mtMenu")) {
            topTitleView.append("▼");
            topTitleView.setOnClickListener(v -> showMtMenuDialog(mEvent.getTransferInfo("mtMenu")));
        }

        // Buttons are configured last, after the title, from the main event; setSecondTop can
        // later redo them from a secondary event.
        configLeftBtn(mEvent);
        configRightBtn(mEvent);
        configRightMenuBtn(mEvent);
    }

    /**
     * Starts from ltAct and ltIcon, then applies overrides in order. Outside MainActivity the
     * button is always a back button. Inside it, an rtID together with ltIcon "navLogo" gives the
     * logo, and with no rtID a positive ltMenu gives the drawer.
     */
    private void configLeftBtn(Event event) {
        String ltAction = event.getTransferInfo("ltAct");
        String ltIcon = event.getTransferInfo("ltIcon");
        String imageID = event.getTransferInfo("rtID");
        if (mActivity != null) {
            if (!(mActivity instanceof MainActivity)) {
                ltAction = "func://back";
                ltIcon = "icon_back";
            } else {
                // rtID is only read here as a switch that allows the logo.
                if (!TextUtils.isEmpty(imageID)) {//only mainactivity have logo
                    if ("navLogo".equals(ltIcon)) {
                        ltAction = "logo://";
                        ltIcon = "icon_logo";
                    }
                } else {
                    if (AppConfiguration.get().ltMenu > 0) {
                        ltAction = "menu://drawer";
                        // homeStyle 302 uses the icon_menu1 asset and every other style uses
                        // icon_menu.
                        if (AppConfiguration.get().homeStyle.longValue() == 302) {
                            ltIcon = "icon_menu1";
                        } else {
                            ltIcon = "icon_menu";
                        }
                    }
                }
            }
        }
        // Runs after the block above, so in MainActivity any non-zero ltMenu, negative values
        // included, replaces even the logo with the drawer button.
        if (AppConfiguration.get().ltMenu != 0 && mActivity instanceof MainActivity) {
            ltAction = "menu://drawer";
            if (AppConfiguration.get().homeStyle.longValue() == 302) {
                ltIcon = "icon_menu1";
            } else {
                ltIcon = "icon_menu";
            }
        }

        // icon_shop_points is a marker rather than an asset: it reveals the left points label,
        // starts a points fetch and falls back to the icon_shop image.
        if (ltIcon != null && ltIcon.equals("icon_shop_points")) {
            pointsOfShop.setVisibility(View.VISIBLE);
            updatePointOfShop(AppConfiguration.get().ACCOUNT_ID);
            ltIcon = "icon_shop";
        }

        configTopBtn(event, ltAction, ltIcon, topLeftBtn);
    }

    public void configRightBtn(Event event) {
        String rtAction = event.getTransferInfo("rtAct");
        String rtIcon = event.getTransferInfo("rtIcon");
        String anotherImageID = event.getTransferInfo("rtID");
        if (TextUtils.isEmpty(rtAction)) {
            rtAction = event.getTransferInfo("rtAction");
        }
        if (TextUtils.isEmpty(rtAction) && event.hasTransferInfo("rtapi")) {
            rtAction = "api://" + event.getTransferInfo("rtapi");
            rtIcon = "icon_add";
        }
        // Each prefix check below forces the icon that goes with that kind of action, whatever
        // rtIcon said.
        if (!TextUtils.isEmpty(rtAction) && rtAction.startsWith("forward")) {
            rtIcon = "icon_star";
        }
        // Resets the icon to the raw rtIcon for local search actions.
        if (!TextUtils.isEmpty(rtAction) && rtAction.startsWith("localERAsearch://")) {
            rtIcon = event.getTransferInfo("rtIcon");
        }
        if (!TextUtils.isEmpty(rtAction) && rtAction.startsWith("qrScan://")) {
            rtIcon = "icon_qrscan";
        }
        if (!TextUtils.isEmpty(rtAction) && rtAction.startsWith("addPlaylist://")) {
            rtIcon = "icon_add";
        }
        if (!TextUtils.isEmpty(rtAction) && rtAction.startsWith("addPlaylistYoutube://")) {
            rtIcon = "icon_add";
        }
        if (event.isPlace()) {
            if (event.Type != 1) {
                rtIcon = "icon_camera";
                rtAction = "post://" + event.ID;
            } else if (!TextUtils.isEmpty(rtAction) && (rtAction.startsWith("forward"))) {
                rtIcon = "icon_star";
            }
        }

        if (!TextUtils.isEmpty(rtAction) && rtAction.startsWith("menu://")) {
            rtAction = "right" + rtAction;
        }
        if (mActivity != null) {
            // A Voice icon keeps its action; otherwise any rtID turns the button into a search
            // that redirects to that id.
            if ("Voice".equals(rtIcon)) {
                rtIcon = "icon_voice";
            } else if (!TextUtils.isEmpty(anotherImageID)) {
                rtAction = "redirect://" + anotherImageID;
                rtIcon = "icon_search";
            }
        }

        // myTeams overrides all earlier choices with an add-team action.
        if (event.hasTransferInfo("myTeams")) {
            rtAction = "addTeam://";
            rtIcon = "icon_add";
        }
        if (!TextUtils.isEmpty(rtAction) && rtAction.startsWith("addChatGroup://")) {
            rtIcon = "icon_add";
        }

        if (!TextUtils.isEmpty(rtAction) && rtAction.startsWith("AddBot://")) {
            rtIcon = "icon_add";
        }
        // Local profile of the current user, used for the premium checks below.
        Event currentEvent = UserProxy.getInstance().getLocalProfile(AppConfiguration.get().PROFILE_ID);
        // Clearing both values hides the button. iPremium hides it for an expired profile or a
        // Rank other than 1. iHost hides it unless the account id appears in its comma list; the
        // added commas make the match exact, so iHost "12,345" with account 34 checks ",12,345,"
        // for ",34," and hides the button.
        if ((event.hasTransferInfo("iPremium") && currentEvent != null && currentEvent.isExpired())
                || (event.hasTransferInfo("iPremium") && currentEvent != null && currentEvent.Rank != 1)
                || (event.hasTransferInfo("iHost") && !(("," + event.getTransferInfo("iHost") + ",").contains("," + AppConfiguration.get().ACCOUNT_ID + ",")))) {
            rtIcon = "";
            rtAction = "";
        }

        // Same marker as on the left, but it reveals the right-side label.
        if (rtIcon != null && rtIcon.equals("icon_shop_points")) {
            pointsOfShop1.setVisibility(View.VISIBLE);
            updatePointOfShop(AppConfiguration.get().ACCOUNT_ID);
            rtIcon = "icon_shop";
        }

        // mSecondEvent is dropped only when configTopBtn reports a finished synchronous setup;
        // empty actions, group checks and the message, invite, chat-group, bot and story families
        // keep it.
        if (configTopBtn(event, rtAction, rtIcon, topRightBtn)) {
            mSecondEvent = null;
        }
    }

    /**
     * The overflow button shows when the event has mtMenu or the screen is not MainActivity,
     * unless rtHidden is set. Its tag is cleared in every case, so it never carries an action.
     */
    private void configRightMenuBtn(Event event) {
        if (event.hasTransferInfo("mtMenu") || !(mActivity instanceof MainActivity)) {
            menuBtn.setVisibility(View.VISIBLE);
            if (event.hasTransferInfo("rtHidden")) {
                menuBtn.setVisibility(View.GONE);
            } else {
                menuBtn.setImageResource(R.mipmap.dots_vertical);
            }
            menuBtn.setTag(null);
        } else {
            menuBtn.setVisibility(View.GONE);
            menuBtn.setTag(null);
        }
    }

    /**
     * Chooses visibility and the final icon for one button and applies them through
     * configFinalResult. The return value only tells configRightBtn whether to clear mSecondEvent.
     */
    private boolean configTopBtn(Event event, String action, String icon, RoundedImageView button) {
        if (TextUtils.isEmpty(action)) {
            configFinalResult(false, action, icon, button);
            return false;
        }
        // A post action without an icon gets camera for places and add otherwise.
        if (action.startsWith("post://") && TextUtils.isEmpty(icon)) {
            String resultIcon;
            if (event.isPlace()) {
                resultIcon = "icon_camera";
            } else {
                resultIcon = "icon_add";
            }
            final String groupId = event.getTransferInfo("iGroup");
            // For a numeric iGroup, visibility waits on the group check: the button is shown only
            // when the callback's ret is 1, and it is applied on the UI thread.
            if (!TextUtils.isEmpty(groupId) && Util.isLong(groupId)) {
                ActivityHelper.isInGroup(mActivity, Long.parseLong(groupId), new BaseCallback() {
                    @Override
                    public void callback() {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ret == 1) {
                                    configFinalResult(true, action, resultIcon, button);
                                } else {
                                    configFinalResult(false, action, resultIcon, button);
                                }
                            }
                        });
                    }
                });
                return false;
            }
            configFinalResult(true, action, resultIcon, button);
            return true;
        }
        // The event's owner sees the add-member action; anyone else gets a remove-member action
        // with icon_out instead.
        if (action.startsWith("addMember://")) {
            if (event.AccountID == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                configFinalResult(true, action, icon, button);
            } else {
                configFinalResult(true, "removeMember://", "icon_out", button);
            }
            return true;
        }
        if (action.startsWith("forward://")) {
            configFinalResult(true, action, "icon_star", button);
            return true;
        }
        // Menu-style actions are shown only in MainActivity, and an empty icon defaults to the
        // homeStyle menu icon; other message actions are always shown.
        if (action.startsWith("sendMessage://")) {
            if (action.contains("menu://")) {
                if (TextUtils.isEmpty(icon)) {
                    if (AppConfiguration.get().homeStyle.longValue() == 302) {
                        icon = "icon_menu1";
                    } else {
                        icon = "icon_menu";
                    }
                }
                configFinalResult(mActivity != null && mActivity instanceof MainActivity, action, icon, button);
            } else {
                configFinalResult(true, action, icon, button);
            }
            return false;
        }
        if (action.startsWith("Invite://") || action.startsWith("addChatGroup://") || action.startsWith("AddBot://") || action.startsWith("story://")) {
            if (action.contains("menu://")) {
                if (TextUtils.isEmpty(icon)) {
                    if (AppConfiguration.get().homeStyle.longValue() == 302) {
                        icon = "icon_menu1";
                    } else {
                        icon = "icon_menu";
                    }
                }
                configFinalResult(mActivity != null && mActivity instanceof MainActivity, action, icon, button);
            } else {
                configFinalResult(true, action, icon, button);
            }
            return false;
        }
        // Same menu rule for all remaining actions, which return true.
        if (action.contains("menu://")) {
            if (TextUtils.isEmpty(icon)) {
                if (AppConfiguration.get().homeStyle.longValue() == 302) {
                    icon = "icon_menu1";
                } else {
                    icon = "icon_menu";
                }
            }
            configFinalResult(mActivity != null && mActivity instanceof MainActivity, action, icon, button);
        } else {
            configFinalResult(true, action, icon, button);
        }
        return true;
    }

    /**
     * Every call marks its button as selected, so the margin logic below runs only after both
     * buttons have been configured at least once, and on every call after that.
     */
    private synchronized void configFinalResult(boolean show, String action, String icon, RoundedImageView view) {
        view.setSelected(true);
        if (show) {
            setTopBtnStyle(action, icon, view);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
        if (topLeftBtn.isSelected() && topRightBtn.isSelected()) {
            RelativeLayout.LayoutParams params = (RelativeLayout
                    .LayoutParams) tabContainer.getLayoutParams();
            // jMenuStyle "1" moves the tab strip below the bar by one button height, removes side
            // margins and applies the bar colours to the tabs.
            if ("1".equals(mEvent.getTransferInfo("jMenuStyle"))) {
                params.topMargin = topRightBtn.getLayoutParams().height;
                params.rightMargin = 0;
                params.leftMargin = 0;
                //tablayout colors
                ((TabLayout) tabLayout).setTabTextColors(mActivity.getResources().getColor(R.color.barForeLight), mActivity.getResources().getColor(R.color.barTint));
                ((TabLayout) tabLayout).setSelectedTabIndicatorColor(mActivity.getResources().getColor(R.color.barTint));
                tabContainer.setBackgroundColor(mActivity.getResources().getColor(R.color.barFore));
            } else {
                // Otherwise the tabs leave room on the right: with a button height of 48px, the
                // margin is 96 when both the overflow and right buttons are visible, and 48
                // otherwise.
                if (menuBtn.getVisibility() == View.VISIBLE && topRightBtn.getVisibility() == View.VISIBLE) {
                    params.rightMargin = topRightBtn.getLayoutParams().height * 2;
                } else {
                    params.rightMargin = topRightBtn.getLayoutParams().height;
                }
            }
        }
    }

    /**
     * The tag set here is what onClick later reads as the command.
     */
    private void setTopBtnStyle(String action, String icon, RoundedImageView profileIconView) {

        profileIconView.setTag(action);
        // The profile action shows the host user's face as a round image with a 3dp border and 8dp
        // padding.
        if (action.startsWith("me://")) {
            profileIconView.setOval(true);
            profileIconView.setBorderWidth((float) Util.dip2px(mActivity, 3));
            int padding = Util.dip2px(mActivity, 8);
            profileIconView.setPadding(padding, padding, padding, padding);
            final User mUser = UserProxy.getInstance().getHostUser();
            if (mUser != null) {
                FaceLoader.load(mActivity,
                        Math.abs(mUser.ID),
                        Util.getShortName(mUser.FirstName, mUser.LastName), Util.getBackgroundColor(mUser.ID),
                        profileIconView.getLayoutParams().width, profileIconView);
            }

            // Kept so onResume can reload the avatar; a new bus handler is created and registered
            // on each call.
            this.profileIconView = profileIconView;
            changeProfileIconEventHandler = new ChangeProfileIconEventHandler();
            changeProfileIconEventHandler.imageView = profileIconView;
            EventBus.getBus().register(changeProfileIconEventHandler);
        } else if (action.startsWith("logo://")) {
            int defaultMargin = Util.dip2px(mActivity, 10);
            int marginLeft = Util.dip2px(mActivity, 5);
            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(marginLeft, defaultMargin, defaultMargin, defaultMargin);
            profileIconView.setLayoutParams(params);
            profileIconView.setPadding(0, 0, 0, 0);
            profileIconView.setOval(false);
            getTopButtonRes(icon, profileIconView, action);
        } else {
            // icon_demo gets 5dp padding and every other icon 12dp.
            if (!TextUtils.isEmpty(icon) && icon.equals("icon_demo")) {
                int padding = Util.dip2px(mActivity, 5);
                profileIconView.setPadding(padding, padding, padding, padding);
            } else {
                int padding = Util.dip2px(mActivity, 12);
                profileIconView.setPadding(padding, padding, padding, padding);
            }
            profileIconView.setBorderWidth(0.0F);
            profileIconView.setOval(false);
            getTopButtonRes(icon, profileIconView, action);
        }
    }

    private void getTopButtonRes(String icon, RoundedImageView profileIconView, String action) {
        if (!TextUtils.isEmpty(icon)) {
            if (!icon.endsWith(".png")) {
                icon += ".png";
            }
            if (icon.startsWith("http://")) {
                Picasso.with(mActivity).load(icon).into(profileIconView);
            } else {
                Bitmap bitmap = ImageUtil.loadAssetsImage(mActivity, icon);
                if (bitmap != null) {
                    profileIconView.setImageBitmap(bitmap);
                }
                // Asset icons are tinted poollive green in that app, except the logo. In other
                // apps they get barFore, except icon_demo and when homeStyle is 302.
                if ("poollive".equals(
                        AppConfiguration.get().APP) && !action.startsWith("logo://")) {
                    profileIconView.setColorFilter(mActivity.getResources().getColor(R.color.poollive_green));
                } else if (!"poollive".equals(AppConfiguration.get().APP)) {
                    if (!(icon.equals("icon_demo" +
                            ".png")) && (AppConfiguration.get().homeStyle.longValue() != 302)) {
                        profileIconView.setColorFilter(mActivity.getResources().getColor(R.color.barFore));
                    }
                }
            }
        } else {
            if (!TextUtils.isEmpty(action) && action.equals("sendMessage://")) {
                profileIconView.setImageResource(R.mipmap.send_message);
                profileIconView.setColorFilter(mActivity.getResources().getColor(R.color.barFore));
            } else {
                profileIconView.setImageResource(R.mipmap.phone);
                if ("poollive".equals(
                        AppConfiguration.get().APP) && !action.startsWith("logo://")) {
                    profileIconView.setColorFilter(mActivity.getResources().getColor(R.color.poollive_green));
                } else if (!"poollive".equals(AppConfiguration.get().APP)) {
                    profileIconView.setColorFilter(mActivity.getResources().getColor(R.color.barFore));
                }
            }
        }
    }

    /**
     * The right button's height doubles as the bar height; needs loadView to have run.
     */
    public int getActionBarSize() {
        return topRightBtn.getLayoutParams().height;
    }

    /**
     * Reloads the avatar once after a profile-icon change; the flag is cleared even when no avatar
     * view exists.
     */
    public void onResume() {
        if (needRefreshProfileIcon) {
            if (profileIconView != null) {
                final User mUser = UserProxy.getInstance().getHostUser();
                if (mUser != null) {
                    FaceLoader.load(mActivity,
                            Math.abs(mUser.ID),
                            Util.getShortName(mUser.FirstName, mUser.LastName), Util.getBackgroundColor(mUser.ID),
                            profileIconView.getLayoutParams().width, profileIconView);
                }

            }
            needRefreshProfileIcon = false;
        }
    }

    /**
     * Otto throws IllegalArgumentException when unregistering an object that was never registered,
     * as happens when loadView returned early.
     */
    public void onDestroy() {
        try {
            EventBus.getBus().unregister(this);

            if (changeProfileIconEventHandler != null) {
                EventBus.getBus().unregister(changeProfileIconEventHandler);
                changeProfileIconEventHandler = null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Buttons without a tag, such as hidden ones, do nothing on click.
     */
    @Override
    public void onClick(View v) {
        if (v.getTag() != null) {
            String action = v.getTag().toString();
            Event mEvenCommand = mEvent;
            // Only the right button switches to the secondary event; the left button always uses
            // mEvent.
            if (v.getId() == R.id.top_right_btn) {
                if (mSecondEvent != null) {
                    mEvenCommand = mSecondEvent;
                }
            }
            // Pulldown actions stay local: they toggle isShowPull and report the new state instead
            // of running a command.
            if (action.startsWith("pulldown://")) {
                isShowPull = !isShowPull;
                pulldownListener.showPulldown(isShowPull);
            } else {
                ActivityHelper.executeActionCommand(mActivity, mEvenCommand, action);
            }
        }
    }

    /**
     * Holds a single listener; a new one replaces the previous one.
     */
    public void addSearchListener(SearchListener searchListener) {
        this.searchListener = searchListener;
    }

    public void addPulldownListener(PulldownListener listener) {
        pulldownListener = listener;
    }

    /**
     * Fetches the menu's events and, if any come back, lists them under a leading "Switch" entry.
     * That entry has the value -1 and each event's value is its position in events. The index
     * passed to onOptionSelected is used directly as a position in events for the posted
     * selection.
     */
    private void showMtMenuDialog(String menuId) {
        EventProxy.getInstance().command(Long.parseLong(menuId), ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                super.callback();
                if (ret == 1 && events.size() > 0 && mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            List<NameValue> values = NameValue.list();
                            NameValue firstItem = new NameValue("Switch", -1);
                            values.add(firstItem);
                            for (int i = 0 ; i < events.size() ; i++) {
                                Event event = events.get(i);
                                values.add(new NameValue(event.DeviceName, i));
                            }
                            OptionListDialog.show(mActivity, values, new OptionListDialog.OnOptionActionListener() {
                                @Override
                                public void onOptionSelected(int index) {
                                    EventBus.getBus().post(
                                            new DrawerMenuItemSelectedEvent(DrawerMenuItemSelectedEvent.From.MTMENU, events.get(index))
                                    );
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Only swaps the reference; the bar keeps its current setup until configTopPanelUI runs again.
     */
    public void setmEvent(Event mEvent) {
        this.mEvent = mEvent;
    }

    /**
     * Only raises the flag; the avatar reload itself happens in onResume.
     */
    public class ChangeProfileIconEventHandler {
        public ImageView imageView;

        @Subscribe
        public void whenProfileIconChanged(ChangedHeadIconEvent event) {
            needRefreshProfileIcon = true;
        }
    }

    /**
     * Fetches the account's profile and, on ret 1, writes its Points to both labels on the UI
     * thread, whichever side asked for them.
     */
    public void updatePointOfShop(Long AccountId) {
        UserProxy.getInstance().getProfile(AccountId, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                super.callback(event);
                if (mActivity != null && ret == 1 && pointsOfShop != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pointsOfShop.setText(event.Points + "");
                            pointsOfShop1.setText(event.Points + "");
                        }
                    });
                }
            }
        });
    }
}
