/*
 * Lets the user log in to the chain with a private key that is typed in, read by NFC, or picked
 * from a locally stored list. Stored keys live in a PersistStorage named by the md5 of "eos_keys_"
 * plus the app value: a "keys" entry holds the comma-joined items, and each item is also a storage
 * key whose value is the text shown in the list. On import, ChainUtil first derives the public
 * key, then takes the account from the input's tag or from the first key account of that public
 * key, and signs. After a successful sign it stores the key in AppConfiguration.pvk and posts a
 * LoginEvent on the bus. The input's tag carries the chosen account from a list pick or NFC read
 * to the import click. The fragment registers on the bus in onCreateView and unregisters in
 * onDestroy.
 */
package com.garmeren.module.eos.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.NFCReadActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.Sign;
import com.garmeren.android.eos.callback.KeyAccountCallback;
import com.garmeren.android.eos.callback.PublicKeyCallback;
import com.garmeren.android.eos.callback.SignChainCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.LoginEvent;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.CodeUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.module.zodiac.NFCTextEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExistAccountFragment extends Fragment{

    private final static String TAG = "ExistAccountFragment";

    private TextView importPrivateKey;
    private EditText privateKeyInput;
    private ImageView downLoadMore;

    private View contentView;
    private ProgressDialog progress;
    private Activity activity;

    private PersistStorage storage;
    private RecyclerView listView;

    private CardView cardViewLayout;
    /**
     * Set to true only in initData, and only when the stored "keys" list yields at least one
     * entry. The arrow button uses it to decide between toggling the list and showing a toast.
     */
    private boolean hasLocalData = false;
    /**
     * Created lazily and kept on the fragment, so the same adapter is reused when the view is
     * inflated again.
     */
    private KeyDataAdapter adapter;

    public static ExistAccountFragment newInstance() {
        ExistAccountFragment fragment = new ExistAccountFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onCreateView also assigns activity from getActivity(), so the host is set even when this
        // branch does not run.
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_chain_account_exist, container, false);
        // Otto's Bus throws IllegalArgumentException when an object registers twice. onCreateView
        // can run again for the same instance before onDestroy unregisters it, so the second
        // register is caught and logged.
        try {
            EventBus.getBus().register(this);
        } catch (IllegalArgumentException ex) {
            CLog.i(TAG, "Object already registered");
        }

        activity = getActivity();

        init();

        return contentView;
    }

    /**
     * Order matters: initView looks up the views that initData (listView) and initListener (every
     * button and the input) use.
     */
    private void init() {
        initView();
        initData();
        initListener();
    }

    private void initData() {
        // This is the same storage name FriendItemFragment uses for "_user_pvk" entries.
        storage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
        String keys = storage.getString("keys", "");
        // If "keys" is absent or blank, no adapter is attached and hasLocalData stays false.
        if (!TextUtils.isEmpty(keys.trim())){
            String [] keyArray = keys.split(",");
            // split drops trailing empty strings, so a value such as "," or ",," gives a
            // zero-length array, and the list is left unset.
            if (keyArray.length > 0){
                // Arrays.asList is fixed-size, so the list is copied into an ArrayList before
                // remove(). remove("") drops only the first empty entry: "a,,,b" splits to [a, "",
                // "", b] and becomes [a, "", b].
                List<String> keyList = new ArrayList<>(Arrays.asList(keyArray));
                keyList.remove("");
                LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
                listView.setLayoutManager(layoutManager);
                if (adapter == null){
                    adapter = new KeyDataAdapter();
                }
                adapter.setData(keyList);
                listView.setAdapter(adapter);
                hasLocalData = true;
            }
        }
    }

    private void initView() {
        importPrivateKey = contentView.findViewById(R.id.import_private_key);
        privateKeyInput = contentView.findViewById(R.id.private_key_input);
        downLoadMore = contentView.findViewById(R.id.down_load_more);
        listView = contentView.findViewById(R.id.rcy_list);
        cardViewLayout = contentView.findViewById(R.id.card_view_layout);
    }

    private void initListener(){
        // Any change to the input drops the account tag. A list pick or NFC read sets the new
        // tag right after setting the text.
        privateKeyInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                privateKeyInput.setTag(null);
            }
        });
        downLoadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pivot is set to the centre so the 0/180 rotation flips the arrow in place:
                // 180 while the stored list is shown, 0 while it is hidden.
                if (hasLocalData) {
                    downLoadMore.setPivotX(downLoadMore.getWidth() / 2);
                    downLoadMore.setPivotY(downLoadMore.getHeight() / 2);
                    if (cardViewLayout.getVisibility() == View.VISIBLE){
                        cardViewLayout.setVisibility(View.GONE);
                        downLoadMore.setRotation(0);
                    } else{
                        cardViewLayout.setVisibility(View.VISIBLE);
                        downLoadMore.setRotation(180);
                    }
                } else {
                    Toast.makeText(activity, "no local private keys", Toast.LENGTH_SHORT).show();
                }
            }
        });

        importPrivateKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With empty input the click starts an NFC read instead. The result comes back
                // through whenReadNFCFinish, flagged CYBCHANGE.
                if (TextUtils.isEmpty(privateKeyInput.getText().toString())){
                    NFCReadActivity.goNFCRead(activity, NFCReadActivity.CYBCHANGE);
                } else {
                    // A dialog that is already showing is reused, so repeated clicks do not stack
                    // dialogs.
                    if (progress == null || !progress.isShowing()) {
                        progress = ProgressDialog.show(activity, null, getString(R.string.checking), false, false);
                    }

                    // Deriving the public key doubles as a check on the key: if it fails, the else
                    // branch below reports "private key is error." and signs nothing.
                    ChainUtil.getPublicKey(privateKeyInput.getText().toString(), new PublicKeyCallback() {
                        @Override
                        public void callback(boolean success, final String puk) {
                            // A non-null tag means the account is already known from a list pick
                            // or NFC read, so the account lookup is skipped and the key signs for
                            // that account directly.
                            if (success && privateKeyInput.getTag() != null) {
                                ChainUtil.sign(privateKeyInput.getTag().toString(), privateKeyInput.getText().toString(), new SignChainCallback() {
                                    @Override
                                    public void callback(boolean success, Sign sign) {
                                        // Every path that ends the chain dismisses the dialog. In
                                        // this branch a failed sign clears the tag and shows a message.
                                        progress.dismiss();
                                        if (success && sign != null) {
                                            LoginEvent event = new LoginEvent(puk + "@cybchain", sign.getSignature(), null,
                                                    privateKeyInput.getTag().toString(), "12", privateKeyInput.getTag().toString());
                                            // The key is put in AppConfiguration before the event
                                            // is posted, so subscribers to the LoginEvent can read
                                            // it.
                                            AppConfiguration.get().pvk = privateKeyInput.getText().toString();
                                            EventBus.getBus().post(event);
                                        } else {
                                            privateKeyInput.setTag(null);
                                            Toast.makeText(activity, "failed.", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            } else {
                                // With no tag, the account comes from the chain's key accounts for
                                // the derived public key.
                                if (success) {
                                    ChainUtil.getKeyAccounts(puk, new KeyAccountCallback() {
                                        @Override
                                        public void callback(boolean success, final List<String> accounts) {
                                            // Only the first returned account is used. The size
                                            // check guards accounts.get(0).
                                            if (success && accounts.size() > 0) {
                                                // The tag is set before signing because the
                                                // LoginEvent built in the sign callback reads the
                                                // account back from the tag.
                                                privateKeyInput.setTag(accounts.get(0)); // 本地用tag保存当前所使用的key account.
                                                ChainUtil.sign(accounts.get(0), privateKeyInput.getText().toString(), new SignChainCallback() {
                                                    @Override
                                                    public void callback(boolean success, Sign sign) {
                                                        progress.dismiss();
                                                        if (success && sign != null) {
                                                            LoginEvent event = new LoginEvent(puk + "@cybchain", sign.getSignature(), null,
                                                                    privateKeyInput.getTag().toString(), "12", privateKeyInput.getTag().toString());

                                                            AppConfiguration.get().pvk = privateKeyInput.getText().toString();
                                                            EventBus.getBus().post(event);
                                                        } else {
                                                            Toast.makeText(activity, "failed.", Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                });
                                            } else {
                                                progress.dismiss();
                                                Toast.makeText(activity, "private key is error.", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                } else {
                                    progress.dismiss();
                                    Toast.makeText(activity, "private key is error.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreateView, so events stop arriving once the fragment
        // is destroyed.
        EventBus.getBus().unregister(this);
    }

    /**
     * Otto delivers NFC results here. Only reads started with the CYBCHANGE flag, such as the
     * import click above, fill the input.
     */
    @Subscribe
    public void whenReadNFCFinish(NFCTextEvent event) {
        if (event == null) {
            return;
        }
        if (event.fromFlag == NFCReadActivity.CYBCHANGE) {
            // setText fires the text watcher, which clears the tag, so the tag must be set after
            // the text, as the next line does.
            privateKeyInput.setText(event.psw);
            privateKeyInput.setTag(event.id);
        }
    }

    private class KeyDataAdapter extends RecyclerView.Adapter<KeyItemHolder>{

        /**
         * getItemViewType always returns this value, so onCreateViewHolder always inflates a
         * holder and never returns null.
         */
        private final static int ITEMVIEWTYPE_KEY = 10;
        private List<String> datas;

        @Override
        public KeyItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            KeyItemHolder holder = null;
            switch (viewType){
                case ITEMVIEWTYPE_KEY:
                    holder = new KeyItemHolder(LayoutInflater.from(activity).inflate(R.layout.private_key_item, parent, false));
                    break;
            }

            return holder;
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
         * Stores the list reference without copying. After a delete, the caller passes the new
         * list and calls notifyDataSetChanged.
         */
        public void setData(List<String> keys){
            this.datas = keys;
        }

        @Override
        public int getItemViewType(int position) {
            return ITEMVIEWTYPE_KEY;
        }
    }

    private class KeyItemHolder extends RecyclerView.ViewHolder {

        private TextView tvKey ;
        private final ImageView ivDel;
        /**
         * The raw item from the "keys" list. It is the storage key of the shown text, and the
         * delete handler searches for it.
         */
        private String key;
        /**
         * CodeUtil.decrypt(key), computed in bindData, is the text that a tap puts into the input.
         */
        private String decrypt;

        private KeyItemHolder(View itemView) {
            super(itemView);
            tvKey = itemView.findViewById(R.id.tv_key);
            ivDel = itemView.findViewById(R.id.iv_del);

            tvKey.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Text before tag again: setText clears the tag through the watcher, then the
                    // tag becomes the shown text, which the import click treats as the account.
                    privateKeyInput.setText(decrypt);
                    privateKeyInput.setTag(tvKey.getText().toString());
                    downLoadMore.setPivotX(downLoadMore.getWidth() / 2);
                    downLoadMore.setPivotY(downLoadMore.getHeight() / 2);
                    if (cardViewLayout.getVisibility() == View.VISIBLE){
                        cardViewLayout.setVisibility(View.GONE);
                        downLoadMore.setRotation(0);
                    }
                }
            });

            ivDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Re-reads "keys" from storage rather than from the adapter list, then removes
                    // both this item's own storage entry and its place in the list.
                    String keys = storage.getString("keys", "");
                    String [] keyArray = keys.split(",");
                    if (keyArray.length > 0){
                        storage.remove(key);
                        List<String> keyList = new ArrayList<>(Arrays.asList(keyArray));
                        int position = keyList.indexOf(key);
                        keyList.remove(position);
                        // Rejoins the remaining items with commas and no trailing comma: [a, b, c]
                        // with b deleted gives "a,c".
                        String newKeys = "";
                        for (int i = 0; i < keyList.size(); i++) {
                            if (TextUtils.isEmpty(newKeys)){
                                newKeys = keyList.get(i);
                            }else{
                                newKeys += "," + keyList.get(i);
                            }
                        }
                        storage.putString("keys", newKeys);
                        // The rebuilt string is committed before the adapter receives the new
                        // list, so the list shown and the stored list match.
                        storage.commit();
                        adapter.setData(keyList);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }


        /**
         * Called for each bind, because holders are recycled and key/decrypt must follow the item
         * currently shown.
         */
        public void bindData(String item) {
            this.key = item;
            this.decrypt = CodeUtil.decrypt(item);

            // Looks up the shown text by the item itself, falling back to an empty string when no
            // entry exists.
            String value = storage.getString(item, "");
            tvKey.setText(value);
        }
    }
}
