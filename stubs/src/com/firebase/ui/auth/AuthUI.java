// Stand-in for FirebaseUI's AuthUI: builds the sign-in intent for the chosen providers and signs out.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.List;

public class AuthUI {
    public static final String ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN";
    public static final String EXTRA_PROVIDERS = "com.firebase.ui.auth.PROVIDERS";
    private static final AuthUI INSTANCE = new AuthUI();

    private AuthUI() {
    }

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    /**
     * Returns a platform Material theme, where FirebaseUI returns its own FirebaseUI style.
     */
    public static int getDefaultTheme() {
        return android.R.style.Theme_Material_Light_NoActionBar;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /** Nothing is kept signed in here, so signing out always completes. */
    public Task<Void> signOut(FragmentActivity activity) {
        return Tasks.forResult(null);
    }

    public static final class IdpConfig {
        private final String providerId;
        private final Bundle params;

        private IdpConfig(String providerId, Bundle params) {
            this.providerId = providerId;
            this.params = params;
        }

        public String getProviderId() {
            return providerId;
        }

        public Bundle getParams() {
            return params;
        }

        public static final class Builder {
            private final String providerId;
            private Bundle params = new Bundle();

            public Builder(String providerId) {
                this.providerId = providerId;
            }

            public Builder setParams(Bundle params) {
                this.params = params;
                return this;
            }

            public IdpConfig build() {
                return new IdpConfig(providerId, params);
            }
        }
    }

    public final class SignInIntentBuilder {
        private int theme = getDefaultTheme();
        private int logo = -1;
        private List<IdpConfig> providers = new ArrayList<>();
        private boolean credentialSelector;
        private boolean hintSelector;

        public SignInIntentBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public SignInIntentBuilder setLogo(int logo) {
            this.logo = logo;
            return this;
        }

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            this.providers = new ArrayList<>(providers);
            return this;
        }

        public SignInIntentBuilder setIsSmartLockEnabled(boolean enableCredentials, boolean enableHints) {
            credentialSelector = enableCredentials;
            hintSelector = enableHints;
            return this;
        }

        /**
         * Only provider ids reach the intent, while theme, logo, Smart Lock flags and IdpConfig
         * params are stored but never read; FirebaseUI passes them all to its sign-in flow.
         */
        public Intent build() {
            ArrayList<String> ids = new ArrayList<>();
            for (IdpConfig config : providers) {
                ids.add(config.getProviderId());
            }
            Intent intent = new Intent(ACTION_SIGN_IN);
            Context context = appContext();
            if (context != null) {
                intent.setClassName(context, KickoffActivity.class.getName());
            }
            intent.putStringArrayListExtra(EXTRA_PROVIDERS, ids);
            return intent;
        }
    }

    /**
     * Yields null when there is no default FirebaseApp, so build leaves the intent without a
     * target class, while FirebaseUI's getInstance already throws IllegalStateException then.
     */
    private static Context appContext() {
        try {
            return FirebaseApp.getInstance().getApplicationContext();
        } catch (IllegalStateException e) {
            return null;
        }
    }
}
