/*
 * Runs a two-step QR sign-in against the scanned url. When the view is created, it loads the
 * user's avatar and calls the url as step 0. A successful step 0 reveals the confirm button.
 * Confirm appends gid, udid and lg and calls again as step 1, and success there shows a toast and
 * closes the activity. Any network failure, or a reply with ret "99", shows the error text and
 * hides confirm.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.model.User;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.CodeUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class QrcodeSigninFragment extends Fragment {
	private Activity mActivity;
	private ImageView iconView;
	private View confirmView;
	private View cancelView;
	private TextView errorView;
	private String url;
	/**
	 * The url is also placed in the arguments, so onCreate can restore it after recreation.
	 */
	public static QrcodeSigninFragment newInstance(String url) {
		QrcodeSigninFragment fragment = new QrcodeSigninFragment();
		fragment.url = url;
		Bundle args = new Bundle();
		args.putString("url", url);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			url = args.getString("url");
		}
		mActivity = getActivity();
		setHasOptionsMenu(true);
		((DefaultActivity) mActivity).setActionBarTitle(getString(R.string.signin));
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if(context instanceof Activity){
			mActivity = (Activity)context;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.fragment_qrcode_signin, container,false);
		iconView = view.findViewById(R.id.icon_view);
		confirmView = view.findViewById(R.id.confirm_btn);
		confirmView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The field is copied before appending, so repeated taps never pile up parameters.
				// Example: "x?a=1" is sent as "x?a=1&gid=G&udid=U&lg=L".
				String url = QrcodeSigninFragment.this.url;
				url += "&gid=" + AppConfiguration.get().GID;
				url += "&udid=" + AppConfiguration.get().UDID;
				url += "&lg=" + SystemUtil.getLanguage(getContext());
				callApi(1, url);
			}
		});
		cancelView = view.findViewById(R.id.cancel_btn);
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.finish();
			}
		});
		errorView = view.findViewById(R.id.error_text_view);
		return view;
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		User user = UserProxy.getInstance().getHostUser();
		int size = iconView.getLayoutParams().width;
		FaceLoader.load(getContext(), AppConfiguration.get().ACCOUNT_ID, Util.getShortName(user.FirstName, user.LastName), Util.getBackgroundColor(AppConfiguration.get().ACCOUNT_ID), size, iconView);
		// Step 0 checks the url before the user confirms; confirm stays hidden until this
		// succeeds.
		callApi(0, url);
	}

	private void callApi(final int step, String url) {
		// The url must contain '?'. Only the text before the first '?' and the text between the
		// first and second '?' are signed: "p?a=1?b" signs "p" with "a=1".
		String parts[] = url.split("\\?");
		String signUrl = CodeUtil.getSigatureUrl(parts[0], parts[1]);
		// Each call builds its own client, with 3-second connect, read and write timeouts.
		OkHttpClient client = new OkHttpClient.Builder()
				.connectTimeout(3000, TimeUnit.MILLISECONDS)
				.readTimeout(3000, TimeUnit.MILLISECONDS)
				.writeTimeout(3000, TimeUnit.MILLISECONDS)
				.build();

		CLog.i("QrCodeSigninFirst", signUrl);

		Request request = new Request.Builder()
				.url(signUrl)
				.build();

		Call call = client.newCall(request);
		// OkHttp runs these callbacks on a background thread, so handleError and handleSuccess
		// post their view changes to the UI thread.
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				handleError(e.getMessage());
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				String body = response.body().string();
				CLog.i("QrcodeSigninFirst", body);

				try {
					JSONObject jsonObject = new JSONObject(body);
					// Only ret equal to "99" counts as failure. Any other JSON reply, even one
					// without ret, is treated as success. A body that is not JSON is only logged,
					// and the screen stays unchanged.
					if (jsonObject.has("ret") && "99".equals(jsonObject.getString("ret"))) {
						handleError(jsonObject.getString("error"));
					} else {
						handleSuccess(step);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * The confirm button is hidden on any error, so a failed step cannot go on to confirmation.
	 * The text reads the error string, then " : " and the message.
	 */
	private void handleError(final String msg) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				errorView.setVisibility(View.VISIBLE);
				confirmView.setVisibility(View.GONE);
				errorView.setText(R.string.error);
				errorView.append(" : " + msg);
			}
		});
	}

	private void handleSuccess(final int step) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Step 0 success only reveals confirm; any other step is the final login, which
				// shows a toast and finishes the activity.
				if (step == 0) {
					errorView.setVisibility(View.GONE);
					confirmView.setVisibility(View.VISIBLE);
				} else {
					Toast.makeText(getContext(), R.string.tip_login_success, Toast.LENGTH_SHORT).show();
					mActivity.finish();
				}
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			mActivity.onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

}
