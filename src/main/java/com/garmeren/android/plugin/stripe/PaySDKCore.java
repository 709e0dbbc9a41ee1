/*
 * Runs one tokenization per pay call. The callback is reached from onError, from onSuccess, or
 * from the caught key exception.
 */
package com.garmeren.android.plugin.stripe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.common.pay.PayCallback;
import com.garmeren.android.common.pay.PayCore;
import com.garmeren.android.common.pay.PayEntry;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

/**
 * Card payments through Stripe. The card in entry.extra is tokenized with the configured
 * publishable key on the payee's connected account ("stripe_account_id"); the token comes back
 * under "stripe_token". Stripe's refusals (no publishable key, a declined card, no connection)
 * come back as its message.
 */
public class PaySDKCore implements PayCore {

    @Override
    public void pay(Activity activity, PayEntry entry, final PayCallback callback) {
        // extra must be present, because a null bundle throws here before any callback.
        Bundle extra = entry.extra;
        // A missing month or year reads as 0 through Bundle.getInt, and missing strings read as
        // null.
        Card card = new Card(extra.getString("credit_card_number"), extra.getInt("credit_card_expired_month"),
                extra.getInt("credit_card_expired_year"), extra.getString("credit_card_cvc"));
        // Name, zip and country are optional to this code and may stay null.
        card.setName(extra.getString("credit_card_name"));
        card.setAddressZip(extra.getString("credit_card_zip"));
        card.setAddressCountry(extra.getString("credit_card_country"));

        Stripe stripe = new Stripe(activity);
        // The token is created on this connected account rather than on the platform's own.
        stripe.setStripeAccount(extra.getString("stripe_account_id"));
        try {
            // The key is read at each payment, so a changed configuration takes effect on the next
            // pay call.
            stripe.createToken(card, AppConfiguration.get().stripePublishKey, new TokenCallback() {
                @Override
                public void onError(Exception error) {
                    // The callback gets result 0 with the error's localized message and no data.
                    callback.payCallback(0, error.getLocalizedMessage(), null);
                }

                @Override
                public void onSuccess(Token token) {
                    Bundle data = new Bundle();
                    // Only the token id is passed on, not the card.
                    data.putString("stripe_token", token.getId());
                    callback.payCallback(1, null, data);
                }
            });
        } catch (IllegalArgumentException e) {
            // Stripe refuses a missing or secret key before any request.
            callback.payCallback(0, e.getMessage(), null);
        }
    }

    @Override
    public boolean beInstalled(Activity context) {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void destroy() {
    }
}
