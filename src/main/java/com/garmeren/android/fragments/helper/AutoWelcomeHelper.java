/*
 * Builds the welcome screen's login controls. It adds a sign-in card to the top bar and a row of
 * icon buttons for other login types. When agreement is enabled, each control first checks that
 * the terms and policy were accepted. The sign-in card reads a comma-joined key list from per-app
 * storage and shows it in a dialog. Tapping an entry decrypts its key, derives a public key
 * through ChainUtil, signs the entry's account name and posts a LoginEvent on the EventBus, while
 * the delete icon rewrites the stored list and refreshes the shared adapter. Every other control
 * only posts a LoginSwitchEvent carrying a login type index.
 */
package com.garmeren.android.fragments.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.NFCReadActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.Sign;
import com.garmeren.android.eos.callback.PublicKeyCallback;
import com.garmeren.android.eos.callback.SignChainCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.LoginEvent;
import com.garmeren.android.events.LoginSwitchEvent;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.utils.AESHelpUtils;
import com.garmeren.android.utils.CodeUtil;
import com.garmeren.android.utils.ResConstant;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AutoWelcomeHelper extends BaseWelcomeHelper {

    /**
     * Null until the sign-in card is first tapped. KeyItemHolder reads and writes it, and holders
     * are only created after that tap has assigned it.
     */
    private PersistStorage storage;
    /**
     * Created on the first dialog opening and reused afterwards; setData swaps its list each time
     * the dialog is built and after each delete.
     */
    private KeyDataAdapter adapter;
    private RecyclerView listView;
    /**
     * Kept in a field so that a second tap while a check is running does not open another progress
     * dialog. The public-key or sign callback dismisses it.
     */
    private ProgressDialog progress;

    public AutoWelcomeHelper(FragmentActivity mActivity, View contentView) {
        super(mActivity, contentView);
    }

    /**
     * One row of the key dialog. key is the stored list entry, decrypt is its CodeUtil decryption,
     * and accountName is the storage value saved under key, which is also used as a second storage
     * key and as the row's view tag.
     */
    private class KeyItemHolder extends RecyclerView.ViewHolder {
        private final ImageView ivDel;
        private TextView tvKey;
        private String key;
        private String decrypt;
        String accountName;

        private KeyItemHolder(View view) {
            super(view);
            tvKey = view.findViewById(R.id.tv_key);
            ivDel = view.findViewById(R.id.iv_del);
            tvKey.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An empty decryption cannot be signed with, so the row opens NFC reading
                    // instead.
                    if (!TextUtils.isEmpty(decrypt)) {
                        if (progress == null || !progress.isShowing()) {
                            progress = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.checking), false, false);
                        }
                        // Two chained asynchronous steps: signing starts only after getPublicKey
                        // reports success. A failed public-key step dismisses the progress dialog
                        // and shows a toast without touching the key dialog.
                        ChainUtil.getPublicKey(decrypt, new PublicKeyCallback() {
                            @Override
                            public void callback(boolean success, String puk) {
                                if (success && tvKey.getTag().toString() != null) {
                                    // The signed text is the row tag, which bindData set to
                                    // accountName; that same value fills two of the LoginEvent
                                    // arguments.
                                    ChainUtil.sign(tvKey.getTag().toString(), decrypt, new SignChainCallback() {
                                        @Override
                                        public void callback(boolean success, Sign result) {
                                            progress.dismiss();
                                            // The key dialog closes after every sign callback, but
                                            // a LoginEvent is posted only when a signature came
                                            // back.
                                            if (dialog != null && dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                            if (success && result != null) {
                                                // The first argument is the derived public key with
                                                // "@cybchain" appended. pvk is assigned before the
                                                // post, so it is already set when the event goes
                                                // out.
                                                LoginEvent event = new LoginEvent(puk + "@cybchain", result.getSignature(), null, tvKey.getTag().toString(), "12", tvKey.getTag().toString());
                                                AppConfiguration.get().pvk = decrypt;
                                                EventBus.getBus().post(event);
                                            }
                                        }
                                    });
                                } else {
                                    progress.dismiss();
                                    Toast.makeText(mActivity, "private key is error.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        NFCReadActivity.goNFCRead(mActivity, NFCReadActivity.CYBCHANGE);
                    }
                }
            });
            ivDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Deleting removes this row's key from the comma-joined keys list, removes the
                    // two storage entries tied to it, then writes the list back and commits.
                    String keys = storage.getString("keys", "");
                    String[] keyData = keys.split(",");
                    if (keyData.length > 0) {
                        // Both the key entry and the accountName entry are removed, so the hex
                        // account string stored under accountName goes too.
                        storage.remove(key);
                        storage.remove(accountName);
                        List<String> values = new ArrayList<String>(Arrays.asList(keyData));
                        values.remove(values.indexOf(key));
                        // Rejoins the remaining entries with commas and no leading separator; for
                        // example, [a, b, c] minus b gives "a,c".
                        keys = "";
                        for (int j = 0; j < values.size(); j++) {
                            if (TextUtils.isEmpty(keys)) {
                                keys = values.get(j);
                            } else {
                                keys = keys + "," + values.get(j);
                            }
                        }
                        storage.putString("keys", keys);
                        storage.commit();
                        // The adapter now shows the list read back from storage minus this key.
                        // The dialog is closed after the delete, so the user reopens it to see the
                        // change.
                        adapter.setData(values);
                        adapter.notifyDataSetChanged();
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                }
            });
        }

        /**
         * Runs on every bind, including reused holders, so all per-row fields are reset here. The
         * shown name takes two storage reads: key gives accountName, and accountName gives a hex
         * string, falling back to accountName itself. hexStr2Str then turns that hex string into
         * the text.
         */
        public void bindData(String key) {
            this.key = key;
            this.decrypt = CodeUtil.decrypt(key);
            accountName = storage.getString(key, "");
            String accountHex = storage.getString(accountName, accountName);
            String account = AESHelpUtils.hexStr2Str(accountHex);
            tvKey.setText(account);
            tvKey.setTag(accountName);
        }
    }

    /**
     * The key list dialog, rebuilt on every sign-in tap; holders close it after a delete or a sign
     * attempt.
     */
    Dialog dialog;

    private class KeyDataAdapter extends RecyclerView.Adapter<KeyItemHolder> {
        /**
         * Only this one view type is ever returned, so onCreateViewHolder always takes its first
         * case.
         */
        private final static int ITEMVIEWTYPE_KEY = 10;
        /**
         * Must be set through setData before the adapter is attached, since getItemCount and
         * onBindViewHolder read it directly.
         */
        private List<String> datas;


        @Override
        public int getItemViewType(int position) {
            return ITEMVIEWTYPE_KEY;
        }

        @Override
        public KeyItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case ITEMVIEWTYPE_KEY:
                    return new KeyItemHolder(LayoutInflater.from(mActivity).inflate(R.layout.private_key_item, parent, false));
                default:
                    return null;
            }
        }

        @Override
        public void onBindViewHolder(KeyItemHolder holder, int position) {
            holder.bindData(datas.get(position));
        }

        @Override
        public int getItemCount() {
            return datas.size();
        }

        /**
         * Replaces the list by reference and does not notify; callers attach the adapter or call
         * notifyDataSetChanged afterwards.
         */
        public void setData(List<String> keyList) {
            this.datas = keyList;
        }
    }

    /**
     * Puts the sign-in card in the vertical top bar. It then fills buttonBar with one icon for
     * each non-empty entry among the first four buttons, plus a trailing more icon, although
     * buttonBar itself is set to GONE here. Entries are login type indices as decimal strings into
     * the ResConstant arrays.
     */
    @Override
    public void configButtons(List<String> buttons) {
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        buttonBar.setVisibility(View.GONE);
        topButtonBar.setOrientation(LinearLayout.VERTICAL);
        ButtonHolder holder = new ButtonHolder();
        holder.loadView(mActivity);
        holder.setLoginButton(mActivity.getResources().getColor(R.color.barForeLight), R.string.signin);
        holder.button.setOnClickListener(v -> {
            // With agreement enabled, both the terms flag and the policy flag must be set.
            // Otherwise only a tips dialog appears, and the same check guards every button below.
            if (AppConfiguration.get().agreeEnabled == 1 && (!AppConfiguration.get().termsFlag || !AppConfiguration.get().policyFlag)) {
                new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setTitle(R.string.tips)
                        .setMessage(R.string.agree_info).setPositiveButton(R.string.know, (dialog, which) -> dialog.dismiss()).show();
            } else {
                // The storage name is an MD5 of the APP value, so each app reads its own key list.
                // The field is assigned here so the holders use the same storage.
                storage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
                String key = storage.getString("keys", "");
                // With no stored keys the dialog is skipped and a LoginSwitchEvent is posted
                // instead.
                if (!TextUtils.isEmpty(key)) {
                    String[] keyData = key.split(",");
                    if (keyData.length > 0) {
                        List<String> values = new ArrayList<>(Arrays.asList(keyData));
                        // List.remove(Object) drops only the first empty entry; for example, ",a"
                        // splits to ["", "a"] and leaves ["a"].
                        values.remove("");
                        dialog = new Dialog(mActivity);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        View view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_list, null);
                        listView = view.findViewById(R.id.list_view);
                        LinearLayoutManager manager = new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false);
                        listView.setLayoutManager(manager);
                        if (adapter == null) {
                            adapter = new KeyDataAdapter();
                        }
                        adapter.setData(values);
                        listView.setAdapter(adapter);
                        dialog.setContentView(view);
                        // Copies the window's current attributes and makes the dialog full width
                        // with content height; the copy is applied only after show().
                        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                        Window window = dialog.getWindow();
                        layoutParams.copyFrom(window.getAttributes());
                        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        dialog.show();
                        window.setAttributes(layoutParams);
                    }
                } else {
                    EventBus.getBus().post(new LoginSwitchEvent(25));
                }
            }
        });
        // Only indices 0 to 3 become icons, and later entries go to the more menu. Empty entries
        // still use up one of the four slots: for [a, "", b, c, d], icons are made for a, b and c,
        // and d is listed in the menu.
        for (int i = 0; i < buttons.size(); i++) {
            if (i < 4) {
                String button = buttons.get(i);
                if (!TextUtils.isEmpty(button)) {
                    // parseInt throws on a non-numeric entry, and index must lie within both
                    // WELCOME_ICONS and WELCOME_COLORS.
                    final int index = Integer.parseInt(button);
                    ImageView buttonView = new ImageView(mActivity);
                    buttonView.setImageBitmap(Util.drawOverIcon(BitmapFactory.decodeResource(mActivity.getResources(), ResConstant.WELCOME_ICONS[index]), mActivity.getResources().getColor(ResConstant.WELCOME_COLORS[index])));
                    // Each icon is 40dp high with weight 1, so the icons split the bar's width
                    // equally.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Util.dip2px(mActivity, 40));
                    params.weight = 1;
                    buttonBar.addView(buttonView, params);
                    buttonView.setOnClickListener(v -> {
                        if (AppConfiguration.get().agreeEnabled == 1 && (!AppConfiguration.get().termsFlag || !AppConfiguration.get().policyFlag)) {
                            new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setTitle(R.string.tips)
                                    .setMessage(R.string.agree_info).setPositiveButton(R.string.know, (dialog, which) -> dialog.dismiss()).show();
                        } else {
                            EventBus.getBus().post(new LoginSwitchEvent(index));
                        }
                    });
                }
            }
        }
        // The more icon is always added, even with four or fewer buttons, because its menu always
        // holds the ID entry.
        ImageView buttonView = new ImageView(mActivity);
        buttonView.setImageBitmap(Util.drawOverIcon(BitmapFactory.decodeResource(mActivity.getResources(), R.mipmap.dots_white), mActivity.getResources().getColor(R.color.live_yellow)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Util.dip2px(mActivity, 40));
        params.weight = 1;
        buttonBar.addView(buttonView, params);
        buttonView.setOnClickListener(v -> {
            // The menu list is rebuilt on each tap from entries at index 4 and beyond, each
            // labelled with login_with and its WELCOME_TEXTS name.
            List<NameValue> values = NameValue.list();
            if (buttons.size() > 4) {
                for (int i = 4; i < buttons.size(); i++) {
                    String button = buttons.get(i);
                    if (!TextUtils.isEmpty(button)) {
                        int index = Integer.parseInt(button);
                        String type = mActivity.getResources().getString(ResConstant.WELCOME_TEXTS[index]);
                        String loginWith = mActivity.getResources().getString(R.string.login_with, type);
                        values.add(new NameValue(loginWith, index));
                    }
                }
            }
            // The ID entry always comes last with value 1, a value initView strips from buttons,
            // so it never appears twice.
            String typeId = mActivity.getResources().getString(R.string.login_with, "ID");
            values.add(new NameValue(typeId, 1));
            OptionListDialog.show(mActivity, values, new OptionListDialog.OnOptionActionListener() {
                @Override
                public void onOptionSelected(int value) {
                    if (AppConfiguration.get().agreeEnabled == 1 && (!AppConfiguration.get().termsFlag || !AppConfiguration.get().policyFlag)) {
                        new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setTitle(R.string.tips)
                                .setMessage(R.string.agree_info).setPositiveButton(R.string.know, (dialog, which) -> dialog.dismiss()).show();
                    } else {
                        EventBus.getBus().post(new LoginSwitchEvent(value));
                    }
                }
            });
        });
    }

    /**
     * loadView inflates a login option card with its icon hidden and adds it to topButtonBar with
     * a 10dp bottom margin and 30dp side margins. It must run before setLoginButton, because it
     * assigns the views that setLoginButton uses.
     */
    class ButtonHolder {
        CardView button;
        ImageView icon;
        TextView text;

        ButtonHolder loadView(Context context) {
            button = (CardView) LayoutInflater.from(context).inflate(R.layout.login_option_layout, null, false);
            icon = button.findViewById(R.id.login_button_icon);
            text = button.findViewById(R.id.login_button_text);
            icon.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = Util.dip2px(mActivity, 10);
            params.leftMargin = Util.dip2px(mActivity, 30);
            params.rightMargin = Util.dip2px(mActivity, 30);
            topButtonBar.addView(button, params);
            return this;
        }

        void setLoginButton(int color, int resId) {
            button.setCardBackgroundColor(color);
            text.setText(resId);
        }

    }


}
