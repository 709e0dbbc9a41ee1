/*
 * Runs a step-by-step card payment: amount, description, card and confirm fragments are created
 * once and shown one at a time in a shared container. The toolbar's next action checks the current
 * step and advances. When EVENT_STARTUP is 63 the flow starts at the card step and takes the
 * amount from the host event's CashPoints. submitDonate builds a PayEntry and hands it to
 * PayProxy; success calls the subclass's recordPayInformation, and failure closes the progress
 * dialog and toasts the message.
 */
package com.garmeren.android.activities.abstractactivity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.common.pay.PayCallback;
import com.garmeren.android.common.pay.PayEntry;
import com.garmeren.android.common.pay.PayProxy;
import com.garmeren.android.model.Event;
import com.garmeren.module.fund.fragment.EditDonateAmountFragment;
import com.garmeren.module.fund.fragment.EditDonateConfirmFragment;
import com.garmeren.module.fund.fragment.EditDonateCreditFragment;
import com.garmeren.module.fund.fragment.EditDonateDescriptionFragment;

public abstract class StripePayActivity extends DefaultActivity {
	public static final String TAG = "CreateDonateActivity";

	/**
	 * Read in onCreate and at several steps. A subclass has to set it, along with amountTagText
	 * and confirmTagText, before super.onCreate runs for the start step and tags to take effect.
	 */
	protected int EVENT_STARTUP = -1;
	/**
	 * Tracks the step on top of the back stack; setFragment moves it forward and onBackPressed
	 * moves it back.
	 */
	private Fragment currentFragment;
	public EditDonateAmountFragment amountFragment;
	public EditDonateDescriptionFragment descriptionFragment;
	public EditDonateCreditFragment creditFragment;
	public EditDonateConfirmFragment confirmFragment;
	private ProgressDialog progressDialog;

	protected String amountTagText;
	protected String confirmTagText;
	/**
	 * Event being paid for: supplies CashPoints in the 63 flow and the Stripe account id on every
	 * payment, so it must be set before submitDonate.
	 */
	protected Event host;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_container);
		// Registered here and unregistered in onDestroy, bracketing the activity's life.
		EventBus.getBus().register(this);

		amountFragment = EditDonateAmountFragment.newInstance(amountTagText);
		descriptionFragment = EditDonateDescriptionFragment.newInstance();
		creditFragment = EditDonateCreditFragment.newInstance();
		confirmFragment = EditDonateConfirmFragment.newInstance(confirmTagText);

		// event type 63 skips amount and description, paying the host's cash points
		if(EVENT_STARTUP == 63)
			setFragment(creditFragment);
		else
			setFragment(amountFragment);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		else if (item.getItemId() == R.id.action_next) {
			if (currentFragment instanceof EditDonateCreditFragment) {
				// An empty string means the card passed validation; any other text is the error,
				// shown in a toast.
				String validate = creditFragment.validateCard();
				if (TextUtils.isEmpty(validate)) {
					// In the 63 flow the amount and description steps were skipped, so the host's
					// CashPoints and an empty description are bound instead.
					if(EVENT_STARTUP == 63)
						confirmFragment.bindData(host.CashPoints, creditFragment.getName(),
								"", creditFragment.getNumber(), creditFragment.getExpiredMonth(),
								creditFragment.getExpiredYear(), creditFragment.getCVC(),
								creditFragment.getCountry(), creditFragment.getZipcode());
					else
						confirmFragment.bindData(amountFragment.getAmount(), creditFragment.getName(),
								descriptionFragment.getDescription(), creditFragment.getNumber(),
								creditFragment.getExpiredMonth(), creditFragment.getExpiredYear(),
								creditFragment.getCVC(), creditFragment.getCountry(), creditFragment.getZipcode());
					setFragment(confirmFragment);
				}
				else
					Toast.makeText(this, validate, Toast.LENGTH_SHORT).show();
			}
			else if (currentFragment instanceof EditDonateAmountFragment) {
				Integer amount = amountFragment.getAmount();
				// Only a positive amount advances; zero stays on the amount step with a prompt.
				if (amount > 0)
					setFragment(descriptionFragment);
				else
					Toast.makeText(this, "Enter amount", Toast.LENGTH_SHORT).show();
			}
			else if (currentFragment instanceof EditDonateDescriptionFragment) {
				setFragment(creditFragment);
			}
		}
		return super.onOptionsItemSelected(item);
	}

	public void submitDonate() {
		final String number = creditFragment.getNumber();
		final Integer year = creditFragment.getExpiredYear();
		final Integer month = creditFragment.getExpiredMonth();
		final String cvc = creditFragment.getCVC();
		// Same split as in the confirm step, except the description here is a single space rather
		// than empty.
		final Integer amount = EVENT_STARTUP == 63 ? host.CashPoints : amountFragment.getAmount();
		final String description = EVENT_STARTUP == 63 ? " " : descriptionFragment.getDescription();
					PayEntry entry = new PayEntry();
					// The amount is multiplied by 100 before sending, so 25 becomes 2500; plugin 3
					// matches the id passed to pay below.
					entry.amount = amount * 100;
					entry.plugin = 3;
					entry.currency = "USD";

					entry.extra = new Bundle();
					entry.extra.putString("stripe_account_id", host.getTransferInfo("stripeAccountId"));
					entry.extra.putString("credit_card_number", number);
					entry.extra.putString("credit_card_cvc", cvc);
					entry.extra.putInt("credit_card_expired_year", year);
					entry.extra.putInt("credit_card_expired_month", month);

					// Optional card fields are added only when filled, so blank name, zip or
					// country leave no key in the bundle.
					if (!TextUtils.isEmpty(creditFragment.getName()))
						entry.extra.putString("credit_card_name", creditFragment.getName());
					if (!TextUtils.isEmpty(creditFragment.getZipcode()))
						entry.extra.putString("credit_card_zip", creditFragment.getZipcode());
					if (!TextUtils.isEmpty(creditFragment.getCountry()))
						entry.extra.putString("credit_card_country", creditFragment.getCountry());
					PayProxy payProxy = new PayProxy();
					payProxy.pay(3, StripePayActivity.this, entry, new PayCallback() {
						@Override
						public void payCallback(final int resultCode, final String message, Bundle bundle) {
							// Result code 1 means success. Any other code is handled through
							// runOnUiThread, so the dialog and toast work on whatever thread the
							// callback arrives.
							if (resultCode == 1) {
								recordPayInformation(amount, description);
							}
							else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										dismissProgress();
										Toast.makeText(StripePayActivity.this, message, Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					});
					// Card details are saved right after the payment request is issued, without
					// waiting for its result.
					creditFragment.saveInfo();
	}

	/**
	 * Receives the amount before scaling, e.g. 25 rather than 2500, plus the description used for
	 * the payment.
	 */
	protected abstract void recordPayInformation(int amount, String description);

	/**
	 * A dialog is created only when none is open, so repeated calls show one dialog. Both progress
	 * methods post to the UI thread, so they can be called from pay callbacks.
	 */
	protected void showProgress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(StripePayActivity.this);
					progressDialog.setCancelable(false);
					progressDialog.show();
				}
			}
		});

	}

	protected void dismissProgress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Clearing the field lets the next showProgress create a fresh dialog.
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		});
	}

	/**
	 * Each step is added on top of the earlier ones instead of replacing them, and each add goes
	 * on the back stack so back removes exactly that step.
	 */
	private void setFragment(Fragment fragment) {
		currentFragment = fragment;
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.fragment_container, currentFragment);
		ft.addToBackStack(null);
		ft.commit();		
	}
	
	/**
	 * super pops the top step first. The branches then move currentFragment back one step, or
	 * finish when the popped step was the first one: amount, or card in the 63 flow.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (currentFragment instanceof EditDonateDescriptionFragment) {
			currentFragment = amountFragment;
		}
		else if (currentFragment instanceof EditDonateAmountFragment) {
			finish();
		}
		else if (currentFragment instanceof EditDonateCreditFragment) {
			if(EVENT_STARTUP == 63) {
				finish();
			} else
			currentFragment = descriptionFragment;
		}
		else if (currentFragment instanceof EditDonateConfirmFragment) {
			currentFragment = creditFragment;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getBus().unregister(this);
	}
}
