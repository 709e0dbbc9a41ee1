/*
 * Edits one chat that is stored locally as Gson JSON, either in a ChatMessage row or in an Item
 * row of type 2. onCreate picks a layout mode from the configured freeClaimType and the
 * readOnly/textOnly extras. loadData then fills the fields, and for chat type 81 it fetches an
 * event whose ETH transfer info sets a minimum point value. The finish menu action builds a
 * name/value parameter list and always routes it through addChat, which checks and deducts account
 * points before editChat sends the update. A picked photo is uploaded and its URL sent as fileurl.
 * Each successful update is written back to the same local row, announced with a ChatChangedEvent,
 * and closes the screen.
 */
package com.garmeren.android.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.AccountProxy;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.AccountCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Account;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.ChatMessage;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Item;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.StringUtil;
import com.garmeren.android.widget.FontTextView;
import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditChatActivity extends DefaultActivity implements View.OnClickListener {

    private static final String TAG = "EditChatActivity";

    private ActionBar actionBar;
    private LinearLayout adContainer;
    private EditText titleEditBox;
    private EditText contentEditBox;
    private EditText linkEditBox;
    private EditText cashPointEditBox;
    private EditText fileUrlEditBox;
    private EditText pageUrlEditBox;
    private EditText cdnUrlEditBox;
    private EditText shopUrlEditBox;
    private View shopurlTitleBar;
    private EditText durationEditBox;
    private EditText extraInfoEditBox;
    private EditText nameEdit;
    private EditText infoEdit;
    private View selectPhotoView;
    private TextView locationEditView;
    private TextView addressEditView;
    private CheckBox privateCheckBox;
    /**
     * Holds the tags parsed from the chat's ExtraInfo while EXPIRED_TIME is still ahead, and is
     * empty otherwise. The finish action adds or removes the shopurl tag, then serializes the
     * whole map into the extrainfo parameter.
     */
    private Map<String, String> exMap;
    private AdsProxy adsProxy;
    private ProgressDialog progress;
    private TextView headBar;
    private RelativeLayout pointLayout;
    EditText pointEdit;
    private TextView pointText;
    /**
     * Event fetched for chat type 81. Only when it is non-null and has ETH transfer info does the
     * finish action enter the point-checking branch.
     */
    private Event mEvent;
    /**
     * loadData sets chatMessage when a ChatMessage row matches the id, and otherwise sets item.
     * saveToLocal writes back to whichever of the two is non-null.
     */
    private ChatMessage chatMessage;
    /**
     * Set from the readOnly extra. When true, and freeClaimType is not 24, onCreate shows the
     * file, page, CDN, duration and extra-info rows.
     */
    private boolean readOnly = false; // contains all URL parameters.
    /**
     * Set from the textOnly extra. When it applies, onCreate hides the attachment, advanced, link,
     * address, cash point and private views, and the finish action sends only title and message.
     */
    private boolean textOnly = false;
    private Item item;
    private FontTextView doneBtn;
    String key = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getString(R.string.edit));
        setContentView(R.layout.activity_edit_chat);
        actionBar = getSupportActionBar();

        pointLayout = (RelativeLayout) findViewById(R.id.point_edit_layout);
        pointEdit = (EditText) findViewById(R.id.point_edit_box);
        pointText = (TextView) findViewById(R.id.point_text_view);

        adContainer = (LinearLayout) findViewById(R.id.ad_container);
        headBar = (TextView) findViewById(R.id.header_bar);
        titleEditBox = (EditText) findViewById(R.id.title_edit_box);
        contentEditBox = (EditText) findViewById(R.id.content_edit_box);
        linkEditBox = (EditText) findViewById(R.id.link_edit_box);
        cashPointEditBox = (EditText) findViewById(R.id.cashpoint_edit_box);
        shopurlTitleBar = findViewById(R.id.shopurl_title_bar);
        shopUrlEditBox = (EditText) findViewById(R.id.shopurl_edit_box);
        locationEditView = (TextView) findViewById(R.id.location_edit_view);
        locationEditView.setOnClickListener(this);
        addressEditView = (TextView) findViewById(R.id.address_edit_view);
        addressEditView.setOnClickListener(this);
        selectPhotoView = findViewById(R.id.select_photo_view);
        selectPhotoView.setOnClickListener(this);
        fileUrlEditBox = (EditText) findViewById(R.id.fileurl_edit_box);
        pageUrlEditBox = (EditText) findViewById(R.id.pageurl_edit_box);
        cdnUrlEditBox = (EditText) findViewById(R.id.cdnurl_edit_box);
        durationEditBox = (EditText) findViewById(R.id.duration_edit_box);
        extraInfoEditBox = (EditText) findViewById(R.id.extrainfo_edit_box);
        privateCheckBox = (CheckBox) findViewById(R.id.private_check_box);

        // goActivityReadOnly and goActivityTextOnly supply these extras. Both default to false, so
        // goActivity opens the default mode.
        readOnly = getIntent().getBooleanExtra("readOnly", false);
        textOnly = getIntent().getBooleanExtra("textOnly", false);

        infoEdit = (EditText) findViewById(R.id.info_box);
        nameEdit = (EditText) findViewById(R.id.name_box);
        doneBtn = (FontTextView) findViewById(R.id.down_btn);

        // freeClaimType 24 takes precedence over both extras. It swaps the default edit layout for
        // the cobe layout, whose name and info boxes are the ones the finish action reads in that
        // mode.
        if(AppConfiguration.get().freeClaimType == 24){
            findViewById(R.id.default_edit_layout).setVisibility(View.GONE);
            findViewById(R.id.cobe_edit_layout).setVisibility(View.VISIBLE);

        }else if (readOnly) {
            // Rows are toggled through each box's parent view, so the whole container holding the
            // box changes, not only the box itself.
            View view = (View) fileUrlEditBox.getParent();
            view.setVisibility(View.VISIBLE);
            view = (View) pageUrlEditBox.getParent();
            view.setVisibility(View.VISIBLE);
            view = (View) cdnUrlEditBox.getParent();
            view.setVisibility(View.VISIBLE);
            view = (View) durationEditBox.getParent();
            view.setVisibility(View.VISIBLE);
            view = (View) extraInfoEditBox.getParent();
            view.setVisibility(View.VISIBLE);
            setActionBarTitle(getString(R.string.edit));
        } else if (textOnly) {
            View view = (View) fileUrlEditBox.getParent();
            view.setVisibility(View.GONE);
            view = (View) pageUrlEditBox.getParent();
            view.setVisibility(View.GONE);
            view = (View) cdnUrlEditBox.getParent();
            view.setVisibility(View.GONE);
            view = (View) durationEditBox.getParent();
            view.setVisibility(View.GONE);
            view = (View) extraInfoEditBox.getParent();
            view.setVisibility(View.GONE);
            selectPhotoView.setVisibility(View.GONE);
            findViewById(R.id.attachment_title_bar).setVisibility(View.GONE);
            findViewById(R.id.advanced_title_bar).setVisibility(View.GONE);
            findViewById(R.id.content_seperator).setVisibility(View.GONE);
            findViewById(R.id.link_seperator).setVisibility(View.GONE);
            findViewById(R.id.private_seperator).setVisibility(View.GONE);
            findViewById(R.id.location_seperator).setVisibility(View.GONE);
            findViewById(R.id.fileurl_seperator).setVisibility(View.GONE);
            findViewById(R.id.pageurl_seperator).setVisibility(View.GONE);
            findViewById(R.id.cdnurl_seperator).setVisibility(View.GONE);
            findViewById(R.id.duration_seperator).setVisibility(View.GONE);
            findViewById(R.id.extrainfo_seperator).setVisibility(View.GONE);
            shopurlTitleBar.setVisibility(View.GONE);
            shopUrlEditBox.setVisibility(View.GONE);
            view = (View) addressEditView.getParent();
            view.setVisibility(View.GONE);
            view = (View) cashPointEditBox.getParent();
            view.setVisibility(View.GONE);
            view = (View) privateCheckBox.getParent();
            view.setVisibility(View.GONE);
            view = (View) linkEditBox.getParent();
            view.setVisibility(View.GONE);
            setActionBarTitle(getString(R.string.edit));
        } else {
            // Default mode hides only the advanced rows and their separators. Every other row
            // keeps the visibility the layout gives it.
            findViewById(R.id.fileurl_seperator).setVisibility(View.GONE);
            findViewById(R.id.pageurl_seperator).setVisibility(View.GONE);
            findViewById(R.id.cdnurl_seperator).setVisibility(View.GONE);
            findViewById(R.id.duration_seperator).setVisibility(View.GONE);
            findViewById(R.id.extrainfo_seperator).setVisibility(View.GONE);

            View view = (View) fileUrlEditBox.getParent();
            view.setVisibility(View.GONE);
            view = (View) pageUrlEditBox.getParent();
            view.setVisibility(View.GONE);
            view = (View) cdnUrlEditBox.getParent();
            view.setVisibility(View.GONE);
            view = (View) durationEditBox.getParent();
            view.setVisibility(View.GONE);
            view = (View) extraInfoEditBox.getParent();
            view.setVisibility(View.GONE);
        }

        // loadData must run after every view lookup above, because it writes into all of these
        // boxes, including the cobe name and info boxes.
        loadData();
        adsProxy = new AdsProxy();
        // Ads are inserted into adContainer, and onDestroy releases them.
        adsProxy.insertAds(this, adContainer, 0);
    }

    /**
     * Sends only the cobe name and info boxes straight to the chat API, with no points check. On
     * success it stores the returned chat locally, posts a ChatChangedEvent and closes the screen.
     * On failure it shows an update-failed snackbar.
     */
    private void done() {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", nameEdit.getText().toString()));
        params.add(new NameValue("message", infoEdit.getText().toString()));
        ChatProxy.getInstance().chatApi(null, chat.ID, params, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> commentList) {
                if (ret == 1) {
                    saveToLocal(chat);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                            EventBus.getBus().post(new ChatChangedEvent(0, chat));
                            finish();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                            Snackbar.make(titleEditBox, R.string.tip_update_failed, Snackbar.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * The chat being edited, decoded by loadData from the local row's JSON. Every save path sends
     * its updates for this chat's ID.
     */
    Chat chat;

    private void loadData() {
        // The itemId extra is tried first as a ChatMessage id, then as the id of an Item row of
        // type 2. Both kinds of row keep the chat as JSON in content.
        Long itemId = getIntent().getLongExtra("itemId", 0L);
        chatMessage = new Select().from(ChatMessage.class).where("id=?", itemId).executeSingle();
        if (chatMessage != null) {
            chat = new Gson().fromJson(chatMessage.content, Chat.class);
        } else {
            item = new Select().from(Item.class).where("id=? and type=?", itemId, 2).executeSingle();
            chat = new Gson().fromJson(item.content, Chat.class);
        }
        // Both the default title/content boxes and the cobe name/info boxes are filled, so either
        // layout shows the current values.
        titleEditBox.setText(chat.Title);
        nameEdit.setText(chat.Title);
        contentEditBox.setText(chat.Message);
        infoEdit.setText(chat.Message);

        linkEditBox.setText(chat.PageUrl);
        // Geocode is shown as Lat,Log,Radius. The same text is sent back unchanged as the geocode
        // parameter on a plain save.
        locationEditView.setText(chat.Lat+","+chat.Log+","+chat.Radius);
        addressEditView.setText(chat.Address);
        cashPointEditBox.setText(""+chat.CashPoints);

        // The header shows the chat_edit_base text followed by # and the chat ID.
        headBar.setText(getString(R.string.chat_edit_base) + " #" + chat.ID.toString());
        // A negative AccountID marks the chat private. On save, the checkbox maps to pf 11 when
        // checked and 12 when not.
        privateCheckBox.setChecked(chat.AccountID < 0);
        // zodiacPoints keeps the loaded Points value, so the point branch sends a points parameter
        // only when the user changed it.
        zodiacPoints = Integer.parseInt("" + chat.Points);

        if (!TextUtils.isEmpty(chat.FileUrl)) {
            fileUrlEditBox.setText(chat.FileUrl);
        }

        if (!TextUtils.isEmpty(chat.PageUrl)) {
            pageUrlEditBox.setText(chat.PageUrl);
        }

        // The CDN box shows PageUrl passed through TransferMgr.signUrl, not FileUrl.
        if (!TextUtils.isEmpty(chat.PageUrl)) {
            cdnUrlEditBox.setText(TransferMgr.signUrl(chat.PageUrl));
        }

        // The duration box is filled from PhotoID. The point logic also reads PhotoID, and a value
        // of 0 or 1 enables the point editor.
        durationEditBox.setText("" + chat.PhotoID);

        if (!TextUtils.isEmpty(chat.ExtraInfo)) {
            extraInfoEditBox.setText(chat.ExtraInfo);
        }

        // The shop URL box is offered only while the configured EXPIRED_TIME lies in the future.
        // In that case exMap holds every tag already in ExtraInfo, so saving keeps them.
        if (AppConfiguration.get().EXPIRED_TIME > System.currentTimeMillis()) {
            String shopurl = chat.getExtraInfo("shopurl");
            exMap = chat.parseExtraInfo();
            if (!TextUtils.isEmpty(shopurl)) {
                shopUrlEditBox.setText(shopurl);
            }
            shopUrlEditBox.setVisibility(View.VISIBLE);
            shopurlTitleBar.setVisibility(View.VISIBLE);
        } else {
            // With an empty map, the saved extrainfo holds at most a shopurl tag, and that tag
            // appears only if the hidden box has text.
            exMap = new HashMap<>();
            shopUrlEditBox.setVisibility(View.GONE);
            shopurlTitleBar.setVisibility(View.GONE);
        }

        //for point
        if (chat.Type == 81) {
            // The event is looked up by freeClaimId, the same id that addChat claims points
            // against.
            EventProxy.getInstance().getEvent(AppConfiguration.get().freeClaimId, true, new EventCallback() {
                @Override
                public void callback(Event event) {
                    super.callback(event);
                    if (ret == 1 && event != null) {
                        // mEvent is assigned on the main thread, the same thread that runs the
                        // finish action, so the point layout and the save logic see the event
                        // together.
                        runOnUiThread(() -> {
                            mEvent = event;
                            if (event.hasTransferInfo("ETH")) {
                                String ethPrice = event.getTransferInfo("ETH");
                                String point = getPoint(chat, ethPrice) + "";
                                // The point editor appears only for PhotoID 0 or 1. With
                                // freeClaimType 23 it is hidden again unless Radius is -1.
                                if (!TextUtils.isEmpty(point) && (chat.PhotoID == 0 || chat.PhotoID == 1)) {
                                    pointLayout.setVisibility(View.VISIBLE);
                                    pointText.setText(getString(R.string.point_info1) + point + getString(R.string.point_info2));
                                    pointEdit.setText(chat.Points + "");
                                    if (AppConfiguration.get().freeClaimType == 23 && chat.Radius != -1) {
                                        pointLayout.setVisibility(View.GONE);
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Computes the minimum points from an ETH price string as the minimum USD price times 1000,
     * integer-divided by the price. For example, DeviceFrom 0 gives a price of 2, and with
     * ethPrice 250 the result is 2*1000/250 = 8, while any price above 2000 yields 0. With
     * freeClaimType 23, Radius -1 fixes the result at 38 and Radius 0 or 1 fixes it at 100. An
     * empty or non-numeric price returns 0.
     */
    private int getPoint(Chat chat, String ethPrice) {
        if (!ethPrice.isEmpty() && StringUtil.isNumeric(ethPrice)) {
            if (AppConfiguration.get().freeClaimType == 23) {
                if (chat.Radius == -1) return 38;
                else if (chat.Radius == 0 || chat.Radius == 1) return 100;
                return (wlsItemZodiacMinPriceInUSD(chat) * 1000 / Integer.parseInt(ethPrice));
            } else {
                return (wlsItemZodiacMinPriceInUSD(chat) * 1000 / Integer.parseInt(ethPrice));
            }
        }
        return 0;
    }

    /**
     * The minimum USD price is read from DeviceFrom, with 0 replaced by 2.
     */
    private int wlsItemZodiacMinPriceInUSD(Chat chat) {
        int minPrice = chat.DeviceFrom;
        return minPrice == 0 ? 2 : minPrice;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Adds the finish item that onOptionsItemSelected handles as action_finish.
        this.getMenuInflater().inflate(R.menu.menu_action_finish, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * points holds the value last parsed from the point box, and addChat deducts it. On paths that
     * never parse the box it keeps its earlier value, which starts at 0.
     */
    int points, zodiacPoints;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_finish:
                // The shopurl tag is taken from the box, or removed when the box is empty, before
                // the map is serialized.
                if (!TextUtils.isEmpty(shopUrlEditBox.getText().toString()))
                    exMap.put("shopurl", shopUrlEditBox.getText().toString());
                else
                    exMap.remove("shopurl");
                // Each tag becomes #key=value, or just #key when the value is empty, followed by a
                // space, in the map's iteration order. For example, shopurl=x and hot with no
                // value give "#shopurl=x #hot ".
                StringBuffer sb = new StringBuffer();
                for (String key : exMap.keySet()) {
                    String value = exMap.get(key);
                    if (!TextUtils.isEmpty(value)) {
                        sb.append("#" + key + "=" + value);
                    } else {
                        sb.append("#" + key);
                    }
                    sb.append(" ");
                }

                List<NameValue> nameValueList = NameValue.list();

                // The point branch applies only after the type-81 event has loaded with ETH info
                // and PhotoID is 0 or 1, the same condition that showed the point editor.
                if (mEvent != null && mEvent.hasTransferInfo("ETH") && (chat.PhotoID == 0 || chat.PhotoID == 1)) {

                    // In cobe mode only name and info are sent, with pointType 2, so addChat
                    // appends no point parameters.
                    if (AppConfiguration.get().freeClaimType == 24) {
                        showProgress();
                        nameValueList.add(new NameValue("title", nameEdit.getText().toString()));
                        nameValueList.add(new NameValue("message", infoEdit.getText().toString()));
                        addChat(chat, nameValueList, 2);
                    } else {
                        // An empty or blank box counts as 0 points.
                        if (TextUtils.isEmpty(pointEdit.getText().toString().trim()))
                            points = 0;
                        else
                            points = Integer.parseInt(pointEdit.getText().toString().trim());

                        // A negative value is rejected, 0 saves with photoid 0, a positive value
                        // below getPoint is rejected, and anything else saves with photoid 1. For
                        // example, with a minimum of 8, entering 5 shows point_min while 8 goes
                        // through.
                        if (points < 0) {
                            Snackbar.make(titleEditBox, R.string.point_zero, Snackbar.LENGTH_SHORT).show();
                        } else if (points == 0) {
                            showProgress();
                            nameValueList.add(new NameValue("title", titleEditBox.getText().toString()));
                            nameValueList.add(new NameValue("message", contentEditBox.getText().toString()));
                            nameValueList.add(new NameValue("photoid", 0));
                            if (zodiacPoints != points) {
                                nameValueList.add(new NameValue("points", points));
                            }
                            // With freeClaimType 0 the call uses pointType 0, which makes addChat
                            // append the points value after the deduction. Any other freeClaimType
                            // uses pointType 2.
                            if (AppConfiguration.get().freeClaimType == 0) {
                                addChat(chat, nameValueList, 0);
                            } else {
                                addChat(chat, nameValueList, 2);
                            }
                        } else if (points < getPoint(chat, mEvent.getTransferInfo("ETH"))) {
                            Snackbar.make(titleEditBox, R.string.point_min, Snackbar.LENGTH_SHORT).show();
                        } else {
                            showProgress();
                            nameValueList.add(new NameValue("title", titleEditBox.getText().toString()));
                            nameValueList.add(new NameValue("message", contentEditBox.getText().toString()));
                            // With freeClaimType 0, pointType 1 makes addChat append photoid 2
                            // after the points are deducted, following the photoid 1 added here.
                            nameValueList.add(new NameValue("photoid", 1));
                            if (zodiacPoints != points) {
                                nameValueList.add(new NameValue("points", points));
                            }
                            if (AppConfiguration.get().freeClaimType == 0) {
                                addChat(chat, nameValueList, 1);
                            } else {
                                addChat(chat, nameValueList, 2);
                            }
                        }
                    }
                } else {
                    // Plain save: title and message come from whichever layout is active. The
                    // remaining fields are added only outside textOnly mode.
                    showProgress();
                    if (AppConfiguration.get().freeClaimType == 24) {
                        nameValueList.add(new NameValue("title", nameEdit.getText().toString()));
                        nameValueList.add(new NameValue("message", infoEdit.getText().toString()));
                    } else {
                        nameValueList.add(new NameValue("title", titleEditBox.getText().toString()));
                        nameValueList.add(new NameValue("message", contentEditBox.getText().toString()));
                    }
                    if (!textOnly) {
                        nameValueList.add(new NameValue("pageurl", linkEditBox.getText().toString()));
                        nameValueList.add(new NameValue("geocode", locationEditView.getText().toString()));
                        nameValueList.add(new NameValue("address", addressEditView.getText().toString()));
                        nameValueList.add(new NameValue("cashpoints", cashPointEditBox.getText().toString()));
                        nameValueList.add(new NameValue("extrainfo", sb));
                        // pf carries the private checkbox as 11 when checked and 12 when not.
                        nameValueList.add(new NameValue("pf", privateCheckBox.isChecked() ? "11" : "12"));
                    }
                    // This branch also passes through addChat, so the profile is fetched and
                    // claimPoint is called with -points before the edit is sent.
                    addChat(chat, nameValueList, 2);
                }
                break;
        }
        // This line is also reached after home and finish are handled, and the return value comes
        // from the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the current profile and requires its Points to be at least points. It then calls
     * claimPoint with -points for freeClaimId, and only on success applies the pointType step and
     * sends the edit through editChat. pointType 0 appends points, 1 appends photoid 2, and any
     * other value appends nothing. Each failure, whether the profile fetch, the balance check or
     * the claim, dismisses the progress dialog and shows its own snackbar on the UI thread.
     */
    private void addChat(final Chat chat, final List<NameValue> nameValueList, final int pointType) {
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new AccountCallback() {
            @Override
            public void callback(Account account) {
                super.callback(account);
                if (account != null && ret == 1) {
                    if (account.Points >= points) {
                        AccountProxy.getInstance().claimPoint(AppConfiguration.get().ACCOUNT_ID, AppConfiguration.get().freeClaimId, -points, new AccountCallback() {
                            @Override
                            public void callback(Account account) {
                                super.callback(account);
                                // The account is refreshed whenever the claim returns one, even
                                // when ret is not 1.
                                if (account != null)
                                    UserProxy.getInstance().refresh();
                                if (ret == 1) {
                                    if (pointType == 0)
                                        nameValueList.add(new NameValue("points", points));
                                    else if (pointType == 1)
                                        nameValueList.add(new NameValue("photoid", 2));

                                    editChat(chat, nameValueList);
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismissProgress();
                                            Snackbar.make(titleEditBox, R.string.tip_network, Snackbar.LENGTH_SHORT)
                                                    .show();
                                        }
                                    });
                                }
                            }
                        });
                    }else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgress();
                                Snackbar.make(fileUrlEditBox, R.string.tip_not_enough_points, Snackbar.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                            Snackbar.make(fileUrlEditBox, R.string.tip_get_profile_failed, Snackbar.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends the parameters for chat.ID. On success the returned chat replaces the local JSON, a
     * ChatChangedEvent carrying it is posted, and the activity finishes. On failure the progress
     * dialog is dismissed and an update-failed snackbar is shown.
     */
    public void editChat(final Chat chat, List<NameValue> nameValueList) {
        ChatProxy.getInstance().chatApi(null, chat.ID, nameValueList, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> commentList) {
                if (ret == 1) {
                    // saveToLocal runs on the callback's own thread, before the UI work is posted.
                    saveToLocal(chat);

                    runOnUiThread(() -> {
                        EventBus.getBus().post(new ChatChangedEvent(0, chat));
                        finish();
                    });

                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                            Snackbar.make(titleEditBox, R.string.tip_update_failed, Snackbar.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * For request code 2 with a photos extra, uploads the first photo, deletes the local copy, and
     * saves its URL to the chat as fileurl. Success posts a ChatChangedEvent and finishes, as
     * editChat does.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 2) {
                String[] photos = data.getStringArrayExtra("photos");
                if (photos.length > 0) {
                    showProgress();
                    String localFile = photos[0];
                    TransferMgr transferMgr = new TransferMgr(this);
                    String key;
                    // Type 14 chats, and chats whose PageUrl ends in m3u8, use the flash/ prefix;
                    // all others use file/. The suffix is the current millis mod 10000, so it lies
                    // in 0..9999. For example, chat 42 at a time ending in 1234 ms gives
                    // sc42-1234.jpg under the following id.
                    if (chat.Type == 14 || !TextUtils.isEmpty(chat.PageUrl) && chat.PageUrl.endsWith("m3u8")) {
                        key = "flash/" + chat.getFollowingId() + "/sc" + chat.ID + "-" + System.currentTimeMillis() % 10000 + ".jpg";
                    } else {
                        key = "file/" + chat.getFollowingId() + "/sc" + chat.ID + "-" + System.currentTimeMillis() % 10000 + ".jpg";
                    }
                    transferMgr.upload(key, localFile, new TransferUploadListener() {
                        @Override
                        public void onSuccess(Long account, String localFile, String objectKey) {
                            // The upload succeeded, so the picked local file is deleted.
                            File file = new File(localFile);
                            if (file.exists()) {
                                file.delete();
                            }
                            String url = "http://";
                            if (objectKey.startsWith("file")) {
                                if (TransferMgr.mOss != null)
                                    url += transferMgr.getDownloadUrl(objectKey);
                                else
                                    url += TransferConfig.get().getS3Bucket() + "/" + objectKey;
                            } else {
                                url += transferMgr.getDownloadUrl(objectKey);
                            }
                            List<NameValue> params = NameValue.list();
                            params.add(new NameValue("fileurl", url));
                            if (chat == null) {
                                dismissProgress();
                                return;
                            }
                            ChatProxy.getInstance().chatApi(null, chat.getId(), params, new ChatCallback() {
                                @Override
                                public void callback(final Chat chat, List<Comment> commentList) {
                                    // ret is read inside the posted runnable, so the dialog
                                    // dismissal and the outcome check both run on the UI thread.
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            dismissProgress();
                                            if (ret == 1) {
                                                saveToLocal(chat);

                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        EventBus.getBus().post(new ChatChangedEvent(0, chat));
                                                        finish();
                                                    }
                                                });

                                            } else {
                                                Snackbar.make(titleEditBox, R.string.tip_update_failed, Snackbar.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onFailure(Long account) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Snackbar.make(titleEditBox, R.string.tip_upload_image_file_failed, Snackbar.LENGTH_SHORT).show();
                                    dismissProgress();
                                }
                            });
                        }
                    });
                }
            }
        }
    }

    /**
     * Writes the server's chat back as JSON into the row loadData read it from. If neither row is
     * set, nothing is saved.
     */
    private void saveToLocal(Chat chat) {
        if (chatMessage != null) {
            chatMessage.content = new Gson().toJson(chat);
            chatMessage.save();
        } else if(item != null){
            item.content = new Gson().toJson(chat);
            item.save();
        }
    }

    /**
     * Each call creates a new non-cancelable dialog and replaces the reference, so dismissProgress
     * closes only the latest one.
     */
    private void showProgress() {
        progress = ProgressDialog.show(this, "", getString(R.string.please_wait), false, false);
    }

    /**
     * Does nothing when no dialog was created or it is no longer showing.
     */
    final void dismissProgress() {
        if (progress != null) {
            if (progress.isShowing()) {
                progress.dismiss();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_photo_view:
                // Opens the photo picker with request code 1.
                PickPhotoActivity.pickPhoto(EditChatActivity.this, 1);
                break;
            case R.id.location_edit_view:

                break;
            case R.id.address_edit_view:

                break;
        }
    }

    //cleanup and destroy ads if we allocated some.
    @Override
    public void onDestroy() {
        if (adsProxy != null) {
            adsProxy.destroy();
        }
        super.onDestroy();
    }

    /**
     * Opens the editor in default mode for a local row id, which loadData matches against
     * ChatMessage rows first and then Item rows.
     */
    public static void goActivity(Context source, Long itemId) {
        Intent intent = new Intent(source, EditChatActivity.class);
        intent.putExtra("itemId", itemId);
        source.startActivity(intent);
    }

    public static void goActivityReadOnly(Context source, Long itemId) {
        Intent intent = new Intent(source, EditChatActivity.class);
        intent.putExtra("itemId", itemId);
        intent.putExtra("readOnly", true);
        source.startActivity(intent);
    }

    public static void goActivityTextOnly(Context source, Long itemId) {
        Intent intent = new Intent(source, EditChatActivity.class);
        intent.putExtra("itemId", itemId);
        intent.putExtra("textOnly", true);
        source.startActivity(intent);
    }

    /**
     * Builds the same intent as goActivity. The cobe layout comes from freeClaimType in onCreate,
     * not from an extra.
     */
    public static void goActivityCobe(Context source, Long itemId){
        Intent intent = new Intent(source, EditChatActivity.class);
        intent.putExtra("itemId", itemId);
        source.startActivity(intent);
    }
}
