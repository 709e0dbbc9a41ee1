/*
 * Shows one story from a Chat as a list row and wires the row's buttons to actions on that story.
 * bindData stores the chat, reloads the stored private key, shows the relative time and, when the
 * message is JSON, the parsed title, description and first cover image. It then fetches the
 * author's profile in the background. The click listeners are attached once in the constructor and
 * read the fields that bindData sets (mData, eosHotNewsBean, pvk, mProfile), so each tap acts on
 * the chat bound most recently. The actions are forward, comment, open the full image, favorite,
 * open the author profile, re-send the story to a contract with the stored key, and a delete/share
 * menu.
 */
package com.garmeren.module.eos.holder;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.StreamEntry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.eos.activity.EosStoryItemActivity;
import com.garmeren.module.eos.control.OnItemClickListener;
import com.google.gson.Gson;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.List;

public class ChainImageStoryViewHolder extends BaseViewHolder<Chat> {
    /**
     * Action codes placed in NameValue entries for OptionListDialog and handed back to
     * onOptionSelected; they only need to differ from one another within this holder.
     */
    private static final int ACTION_SHARE = 2;
    private static final int ACTION_COPY = 3;
    private static final int ACTION_DELECT = 4;
    private final TextView tvUserName;
    private final ImageView userIcon;
    private final TextView titleView;
    private final FontTextView timeContentView;
    private final ImageView ivUserLike;
    private final TextView textContentView;
    private final ImageView ivForwardView;
    private final ImageView ivMore;
    public ImageView imageView;
    /**
     * The chat last passed to bindData; listeners read this field rather than a captured value, so
     * a recycled holder acts on its current row.
     */
    private Chat mData;
    /**
     * Private key read from a PersistStorage store named by the md5 of "eos_keys_" plus APP, under
     * key "_user_pvk" plus ACCOUNT_ID; empty string when nothing is stored.
     */
    private String pvk;
    /**
     * Set only when the bound message parses as JSON; the cover click, share and copy actions
     * depend on it.
     */
    private EosHotNewsBean eosHotNewsBean;
    /**
     * Author profile, filled by the asynchronous profile callback in bindData; until it arrives
     * the comment button does nothing.
     */
    private Event mProfile;

    public ChainImageStoryViewHolder(View convertView, final OnItemClickListener onItemClickListener) {
        super(convertView);
        imageView = (ImageView) convertView.findViewById(R.id.cover_image_view);
        tvUserName = (TextView) convertView.findViewById(R.id.from_text_view);
        userIcon = (ImageView) convertView.findViewById(R.id.user_icon);
        titleView = (TextView) convertView.findViewById(R.id.title_view);
        timeContentView = (FontTextView) convertView.findViewById(R.id.time_view);
        ivUserLike = (ImageView) convertView.findViewById(R.id.iv_user_like);
        textContentView = (TextView) convertView.findViewById(R.id.message_view);
        ivForwardView = (ImageView) convertView.findViewById(R.id.iv_forward_view);
        ivMore = (ImageView) convertView.findViewById(R.id.iv_more);
        ImageView mShareItemButton = (ImageView) convertView.findViewById(R.id.share_item);
        ImageView mCommentView = (ImageView) convertView.findViewById(R.id.iv_comment_view);
        mShareItemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwarding is skipped entirely when no profileGroupChatId is configured, even
                // with a bound chat.
                if (mData != null && !TextUtils.isEmpty(AppConfiguration.get().profileGroupChatId)) {
                    ContainerActivity.goForward(mActivity, mData, 65);
                }
            }
        });
        mCommentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mProfile is the last of these to become non-null because it waits on the profile
                // request, so taps made before the author loads are ignored.
                if (mData == null || mActivity == null || mProfile == null)
                    return;
                EosStoryItemActivity.goBot(mActivity, mData, mProfile.FirstName);
            }
        });
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (eosHotNewsBean != null && !TextUtils.isEmpty(eosHotNewsBean.getImage_url())) {
                    String url = eosHotNewsBean.getImage_url();
                    // image_url may hold several comma-separated entries; only the first is
                    // opened, e.g. "a.jpg,b.jpg" gives "a.jpg", the same entry bindData shows as
                    // the cover.
                    if (eosHotNewsBean.getImage_url().contains(",")) {
                        url = eosHotNewsBean.getImage_url().split(",")[0];
                    }
                    ContainerActivity.go(mActivity, 4, TransferMgr.signUrl(url));
                }

            }
        });

        ivUserLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A favorite needs both a bound chat and a configured bot id; sendFavorite relies
                // on these checks and does not repeat them.
                if (mData == null) return;
                if (TextUtils.isEmpty(AppConfiguration.get().profileBotId)) return;
                sendFavorite();

            }
        });
        userIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mData.getAccountId() != null) {
                    ActivityHelper.goProfile(mActivity, mData.getAccountId());
                }
            }
        });
        // Visibility of the forward row is fixed once here from profileContractId; the forward
        // listener checks the same setting again before sending.
        if (!TextUtils.isEmpty(AppConfiguration.get().profileContractId)) {
            convertView.findViewById(R.id.lin_forward_view).setVisibility(View.VISIBLE);
        } else {
            convertView.findViewById(R.id.lin_forward_view).setVisibility(View.GONE);
        }
        ivForwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If bindData found no key, it is read again on tap, so a key saved after binding
                // becomes usable without rebinding the row.
                if (TextUtils.isEmpty(pvk)) {
                    PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
                    pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                }
                if (!TextUtils.isEmpty(pvk) && mData != null) {
                    // Only JSON stories are re-sent; for a plain-text message the tap does nothing
                    // and shows no toast.
                    if (ChainUtil.isJson(mData.Message)) {
                        if (TextUtils.isEmpty(AppConfiguration.get().profileContractId)) return;
                        final Gson gson = new Gson();
                        EosHotNewsBean eosDiscoveryInfoBean = gson.fromJson(mData.Message, EosHotNewsBean.class);
                        // The copy is stamped with the current time in milliseconds before
                        // re-serialising, so it keeps every other field of the original story but
                        // carries a new create time.
                        eosDiscoveryInfoBean.setCreate_time(System.currentTimeMillis());
                        String message = gson.toJson(eosDiscoveryInfoBean);
                        ChainUtil.sendStory(AppConfiguration.get().profileContractId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), message, "", pvk,
                                new StateCallback() {
                                    @Override
                                    public void callback(boolean result) {
                                        // The result arrives through StateCallback and is reported
                                        // only as a short toast; nothing in the row changes.
                                        if (result) {
                                            Toast.makeText(mActivity, "Send complete", Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(mActivity, "Send failed", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                    }

                }
            }
        });
        ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu list is rebuilt on every tap, so the Delete entry always reflects the
                // current chat's author.
                List<NameValue> list = NameValue.list();
                // Delete is offered only when the chat's account id equals the configured
                // ACCOUNT_ID, i.e. on the user's own stories; Share is always added after it.
                if (mData.getAccountId() != null && mData.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
                    list.add(new NameValue(itemView.getContext().getString(R.string.delete), ACTION_DELECT));
                }
                list.add(new NameValue(itemView.getContext().getString(R.string.share), ACTION_SHARE));
                if (list.size() > 0) {
                    // The cast requires the holder's activity to be a FragmentActivity for the
                    // dialog to show.
                    OptionListDialog.show((FragmentActivity) mActivity, list,
                            new OptionListDialog.OnOptionActionListener() {
                                @Override
                                public void onOptionSelected(int action) {
                                    switch (action) {
                                        case ACTION_DELECT:
                                            if (mData != null) {
                                                // Deletion is left to the listener given to the
                                                // constructor; the holder does not change its own
                                                // views.
                                                onItemClickListener.onItemDelect(mData);
                                            }
                                            break;
                                        case ACTION_SHARE:
                                            // Without a parsed story there is nothing to share; a
                                            // missing link or image URL becomes an empty string
                                            // and the launcher icon is decoded as the share
                                            // bitmap.
                                            if (eosHotNewsBean == null)
                                                return;
                                            ShareEntry entry = null;
                                            entry = new ShareEntry(5, eosHotNewsBean.getTitle(), eosHotNewsBean.getDescription(), eosHotNewsBean != null && !TextUtils.isEmpty(eosHotNewsBean.getLink_url()) ? eosHotNewsBean.getLink_url()
                                                    : "", eosHotNewsBean.getImage_url() == null ? "" : eosHotNewsBean.getImage_url(), AppConfiguration.get().EOS_ACCOUNT_NAME, "", null, BitmapFactory.decodeResource(mActivity.getResources(), R.mipmap.ic_launcher));
                                            ShareHelper.sendShare(mActivity, entry);
                                            break;
                                        case ACTION_COPY:
                                            // Copies the story description to the system clipboard
                                            // and confirms with a toast.
                                            ClipboardManager clipboard = (ClipboardManager)
                                                    mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                                            clipboard.setText(eosHotNewsBean.getDescription());
                                            Toast.makeText(mActivity, "copy successful.", Toast.LENGTH_SHORT).show();
                                            break;
                                    }
                                }
                            });
                }
            }
        });
    }

    @Override
    public void bindData(Chat chat) {
        this.mData = chat;
        ivMore.setVisibility(View.VISIBLE);
        PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
        pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        //显示日期
        if (mData.CreateTime != null) {
            // CreateTime is treated as seconds and converted to milliseconds, e.g. 60 becomes
            // 60000; when it is null the time view is left unchanged.
            timeContentView.setText(DateUtil.getDateTimeAgo24(mActivity, mData.CreateTime.longValue() * 1000));
        }
        // Only JSON messages fill the title, cover and description; the parsed bean is kept for
        // the click handlers.
        if (ChainUtil.isJson(chat.Message)) {
            eosHotNewsBean = new Gson().fromJson(chat.Message, EosHotNewsBean.class);
            // An empty title hides its view instead of leaving a blank line in the row.
            if (TextUtils.isEmpty(eosHotNewsBean.getTitle())) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(eosHotNewsBean.getTitle());
            }

            // The cover loads only when image_url is non-empty, and only its first comma-separated
            // entry, e.g. "x,y" loads "x".
            if (!TextUtils.isEmpty(eosHotNewsBean.getImage_url())) {
                if (eosHotNewsBean.getImage_url().contains(",")) {
                    loadImage(eosHotNewsBean.getImage_url().split(",")[0]);
                } else {
                    loadImage(eosHotNewsBean.getImage_url());
                }
            }

            // The description view is hidden when the text is empty, the same rule as the title.
            if (!TextUtils.isEmpty(eosHotNewsBean.getDescription())) {
                textContentView.setVisibility(View.VISIBLE);
                textContentView.setText(eosHotNewsBean.getDescription());
            } else {
                textContentView.setVisibility(View.GONE);
            }
        }
        if (mData.getAccountId() != null) {
            // The author's name and face are filled in asynchronously. Views are updated inside
            // runOnUiThread, and only when the result is accepted, an event is present and the
            // holder still shows the same chat.
            final Chat boundData = mData;
            UserProxy.getInstance().getProfile(mData.getAccountId(), new EventCallback() {
                @Override
                public void callback(final Event event) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // ret is read from the enclosing callback object; the views change
                            // only when the comparison with the captured chat still holds.
                            if (ret == 1 && event != null && boundData == mData) {
                                mProfile = event;
                                tvUserName.setText(event.FirstName);
                                // The face is sized to the icon's layout width and uses a short
                                // name and background color derived from the account.
                                FaceLoader.load(userIcon.getContext(), event.getAccountId(), Util.getShortName(event.getAccountName(), ""),
                                        Util.getBackgroundColor(event.getAccountId()), userIcon.getLayoutParams().width, userIcon);
                            }
                        }
                    });
                }
            });
        } else {
            // With no author, name and face are cleared so a recycled row does not keep showing
            // the previous author.
            tvUserName.setText(null);
            userIcon.setImageBitmap(null);
        }
    }

    @Override
    public void setTileWidth(int width) {
    }

    /**
     * Parses mData.Message again instead of reusing eosHotNewsBean, so the favorite is built from
     * the message bound at the time of the tap. It is sent as a bot chat comment carrying the
     * chat's FromID, OriginalID and Address.
     */
    private void sendFavorite() {
        final Gson gson = new Gson();
        EosHotNewsBean eosDiscoveryInfoBean = gson.fromJson(mData.Message, EosHotNewsBean.class);
        // Here the time is in seconds, e.g. 1700000123456 ms becomes 1700000123, and style is
        // forced to 0 before serialising.
        eosDiscoveryInfoBean.setCreate_time(System.currentTimeMillis() / 1000);
        eosDiscoveryInfoBean.setStyle(0);
        String message = gson.toJson(eosDiscoveryInfoBean);

        ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), AppConfiguration.get().favBot,
                message, pvk, mData.FromID, mData.OriginalID, mData.Address, new IDCallback() {

                    @Override
                    public void callback(boolean reslut, String id, String errorStr) {
                        // Success or failure is only reported by a toast with the matching string
                        // resource; the like icon is not changed.
                        if (reslut) {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Chooses the image source from the form of the path: an http or https URL is signed and
     * loaded remotely, an all-digit string is treated as a StreamEntry id, and anything else as a
     * local file path.
     */
    private void loadImage(String path) {
        Picasso picasso = Picasso.with(imageView.getContext());
        RequestCreator requestCreator;
        if (path.startsWith("http://") || path.startsWith("https://")) {
            String signedUrl = TransferMgr.signUrl(path);
            CLog.i("ImageUrl", signedUrl);
            requestCreator = picasso.load(signedUrl);
        } else if (Util.validateNumber(path)) {
            // e.g. "42" loads StreamEntry record 42 and shows its file; when no record exists, the
            // photolib_white placeholder is shown instead.
            StreamEntry streamEntry = StreamEntry.load(StreamEntry.class, Long.parseLong(path));
            requestCreator = streamEntry == null ? picasso.load(R.mipmap.photolib_white) : picasso.load(new File(streamEntry.path));
        } else {
            requestCreator = picasso.load(new File(path));
        }
        // Both callbacks are empty, so the outcome of a load has no effect on the row.
        Callback callback = new Callback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError() {

            }
        };

        // The suffix test is case-insensitive, so "PHOTO.JPG" matches; jpg paths keep the view's
        // current scale type while all others are set to CENTER_CROP before loading.
        if (path.toLowerCase().endsWith("jpg")) {
            requestCreator.into(imageView, callback);
        } else {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            requestCreator.into(imageView, callback);
        }
    }
}
