/*
 * Runs three asynchronous ChainUtil calls, each started from the previous one's callback: a key
 * pair, then the accounts listed for its public key, then a signature over the first account name.
 * Any failed step ends in fail(), which re-enables the button and shows a toast on the main
 * thread. Success posts a LoginEvent on the bus and leaves the button disabled.
 */
package com.garmeren.module.garrifm;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.LoginEvent;

/**
 * Sign-up without typing anything: the chain api hands out a key pair with its account, the
 * account name is signed with the private key and the login is posted. The button stays
 * disabled while this runs; LoginActivity enables it again through setEnable.
 */
public class AutoCreateAccountFragment extends Fragment {
    private Button createBtn;

    public static AutoCreateAccountFragment newInstance() {
        AutoCreateAccountFragment fragment = new AutoCreateAccountFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The button is the whole view, and createBtn stays null until the view is created, which
        // is why setEnable checks it.
        createBtn = new Button(getContext());
        createBtn.setText(R.string.signup);
        createBtn.setOnClickListener(v -> create());
        return createBtn;
    }

    public void setEnable() {
        if (createBtn != null) {
            createBtn.setEnabled(true);
        }
    }

    private void create() {
        // Disabled first so that repeated taps cannot start a second chain while one is still in
        // flight.
        createBtn.setEnabled(false);
        ChainUtil.getKey(true, (success, key) -> {
            if (!success) {
                fail();
                return;
            }
            ChainUtil.getKeyAccounts(key.getPublicKey(), (ret, accounts) -> {
                if (!ret || accounts.isEmpty()) {
                    fail();
                    return;
                }
                // Only the first listed account is used; an empty list was already rejected above.
                String account = accounts.get(0);
                ChainUtil.sign(account, key.getPrivateKey(), (signed, sign) -> {
                    if (!signed || sign == null) {
                        fail();
                        return;
                    }
                    LoginEvent loginEvent = new LoginEvent(key.getPublicKey() + "@cybchain", sign.getSignature(), null, key.getPrivateKey(), "12", account);
                    // The activity may be gone by the time the callbacks return, and in that case
                    // nothing is posted.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> EventBus.getBus().post(loginEvent));
                    }
                });
            });
        });
    }

    private void fail() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                setEnable();
                Toast.makeText(getActivity(), "Sign up failed.", Toast.LENGTH_SHORT).show();
            });
        }
    }
}
