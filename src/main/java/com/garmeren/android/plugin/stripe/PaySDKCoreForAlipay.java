/*
 * Turns a payment into a Stripe Alipay source and sends the buyer to that source's redirect page.
 * pay builds the Stripe client from the app configuration and binds it to the payee's account. It
 * then asks Stripe for the source; the answer comes back on Stripe's callback, which opens the
 * redirect and reports status 1 with the source id, or reports status 0 with the error text.
 * onActivityResult and destroy keep no state, so they do nothing.
 */
package com.garmeren.android.plugin.stripe;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.common.pay.PayCallback;
import com.garmeren.android.common.pay.PayCore;
import com.garmeren.android.common.pay.PayEntry;
import com.stripe.android.SourceCallback;
import com.stripe.android.Stripe;
import com.stripe.android.model.Source;
import com.stripe.android.model.SourceParams;

/**
 * Alipay through Stripe: a single-use Alipay source of the entry's amount (in the currency's
 * smallest unit, as Stripe takes it) on the payee's connected account ("stripe_account_id"), made
 * with the configured publishable key. Its redirect opens Alipay for the buyer to authorize, and
 * the source comes back under "stripe_source". Stripe's refusals (no publishable key, no
 * connection) come back as its message.
 */
public class PaySDKCoreForAlipay implements PayCore {

    @Override
    public void pay(final Activity activity, PayEntry entry, final PayCallback callback) {
        AppConfiguration config = AppConfiguration.get();
        Stripe stripe;
        try {
            stripe = new Stripe(activity, config.stripePublishKey);
        } catch (IllegalArgumentException e) {
            // Stripe refuses a missing or secret key before any request.
            callback.payCallback(0, e.getMessage(), null);
            return;
        }
        // Set before createSource so the request goes to the account named in the entry's extras
        // and not to the key's own account.
        stripe.setStripeAccount(entry.extra.getString("stripe_account_id"));
        // The amount is cast and not scaled, so a fraction is dropped: for example 1999.7 becomes
        // 1999. The return url is the configured protocol followed by the web domain.
        stripe.createSource(SourceParams.createAlipaySingleUseParams((long) entry.amount, entry.currency, null, null,
                config.protocol + config.webDomain), new SourceCallback() {
            @Override
            public void onError(Exception error) {
                callback.payCallback(0, error.getLocalizedMessage(), null);
            }

            @Override
            public void onSuccess(Source source) {
                // Opens the redirect url in whatever app handles it, so the buyer can authorize
                // the source.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(source.getRedirect().getUrl())));
                Bundle data = new Bundle();
                data.putString("stripe_source", source.getId());
                // Status 1 is reported right after the redirect is opened, before the buyer has
                // acted on it.
                callback.payCallback(1, null, data);
            }
        });
    }

    @Override
    public boolean beInstalled(Activity context) {
        // Always reported as available, since the flow runs through a url redirect rather than
        // through an app that must be installed.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void destroy() {
    }
}
