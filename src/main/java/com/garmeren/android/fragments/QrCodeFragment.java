/*
 * Shows a QR code that encodes content with iconBitmap drawn in its centre, and offers to save,
 * share or scan. The bitmap is built on a worker thread in generateQRCodeImage and handed to the
 * image view through imageHandler. Saving and sharing both write qrCodeBitmap to "qrcode.jpg" in
 * the "picture" directory. Sharing then fetches the current account's profile to build the title,
 * text and tag of a ShareEntry for ShareHelper. The menu's scan option starts CaptureActivity on
 * the host activity.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.CaptureActivity;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.xys.libzxing.zxing.encoding.EncodingUtils;

import java.io.File;
import java.util.List;

public class QrCodeFragment extends Fragment {
	private Activity mActivity;
	private ImageView imageView;
	public int qcType;
	public String content;
	public String title;
	public Bitmap iconBitmap;
	/**
	 * qrCodeBitmap is written by the worker thread and read on the UI thread. It stays null until
	 * generation succeeds, which is why every save and share path checks it first.
	 */
	public Bitmap qrCodeBitmap;
	/**
	 * iconBytes must be non-null because its length is read. The same bytes are stored in the
	 * arguments, so onCreate decodes them again after recreation.
	 */
	public static QrCodeFragment newInstance(String title, String content, byte[] iconBytes) {
		QrCodeFragment fragment = new QrCodeFragment();
		fragment.title = title;
		fragment.content = content;
		fragment.iconBitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("content", content);
		args.putByteArray("iconBytes", iconBytes);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			title = args.getString("title");
			content = args.getString("content");
			byte[] iconBytes = args.getByteArray("iconBytes");
			// BitmapFactory returns null for bytes it cannot decode, so iconBitmap can be null
			// from here on.
			iconBitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
		}
		mActivity = getActivity();
		setHasOptionsMenu(true);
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
		View view=inflater.inflate(R.layout.fragment_qr_code, container,false);
		view.setBackgroundResource(R.mipmap.bg_qrcode);
		imageView = view.findViewById(R.id.image_view);
		// A long press on the image does what the menu's share option does, except that the QR
		// content itself is what gets shared. Returning false leaves the long click unconsumed.
		imageView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (qrCodeBitmap != null && !qrCodeBitmap.isRecycled()) {
					File dirFile = FileUtil.getDirectory("picture");
					dirFile.mkdirs();
					// The file name is fixed, so each save overwrites the previous one.
					File saveFile = new File(dirFile, "qrcode.jpg");
					FileUtil.saveBitmap(qrCodeBitmap, saveFile);

					final File finalSaveFile = saveFile;
					UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
						@Override
						public void callback(final Event event) {
							// The profile arrives in a callback, and the work moves to the UI
							// thread before it reads resources and starts the share.
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (ret == 1) {
										String title = "";
										// Two titles are possible: when the encoded content equals
										// downloadUrl, the account "shares" the app; otherwise the
										// account "is live on" the app.
										if (content.equals(AppConfiguration.get().downloadUrl))
											title = event.getAccountName() + " share " + mActivity.getResources().getString(R.string.app_name) + " with you";
										else
											title = event.getAccountName() + " is live on " + mActivity.getResources().getString(R.string.app_name);

										String alpha = event.getContent();
										String content = QrCodeFragment.this.content;
										String tag = "";
										// The tag is the app id for the download QR and the
										// account name for any other content.
										if(QrCodeFragment.this.content.equals(AppConfiguration.get().downloadUrl))
											tag = AppConfiguration.get().APP;
										else
											tag = event.getAccountName();
										ShareEntry shareEntry = new ShareEntry(5, title, alpha, content, "", tag, finalSaveFile.getAbsolutePath(), null);
										ShareHelper.sendShare(mActivity, shareEntry);

									}
								}
							});
						}
					});

				}
				return false;
			}
		});
		return view;
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Generation starts only after the view exists, because the handler writes straight into
		// imageView.
		generateQRCodeImage();
	}

	/**
	 * This Handler binds to the looper of the thread that constructs the fragment. The worker
	 * thread posts an empty message here, and the message content is ignored.
	 */
	private Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			imageView.setImageBitmap(qrCodeBitmap);
		}
	};

	@Override
	public void onResume() {
		// The title is applied on every resume, and the host activity must be a DefaultActivity.
		super.onResume();
		((DefaultActivity) mActivity).setActionBarTitle(title);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_action_option, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.home) {
			mActivity.onBackPressed();
		}else if (item.getItemId() == R.id.action_option) {
			List<NameValue> optionList = NameValue.list();
			// Action ids: 0 saves, 1 shares and 2 scans. onOptionSelected branches on these same
			// numbers.
			optionList.add(new NameValue(getString(R.string.save_qr_code), 0));
			optionList.add(new NameValue(getString(R.string.share_qr_code), 1));
			optionList.add(new NameValue(getString(R.string.scan_qr_code), 2));

			OptionListDialog.show((FragmentActivity) mActivity, optionList, new OptionListDialog.OnOptionActionListener() {
				@Override
				public void onOptionSelected(int actionId) {
					if(actionId==0){
						if (qrCodeBitmap != null && !qrCodeBitmap.isRecycled()) {
							File dirFile = FileUtil.getDirectory("picture");
							dirFile.mkdirs();
							File saveFile = new File(dirFile, "qrcode.jpg");
							FileUtil.saveBitmap(qrCodeBitmap, saveFile);
							// The toast reports the absolute path of the saved file.
							Toast.makeText(getContext(), getString(R.string.save_to) + " " + saveFile.getAbsolutePath(), Toast.LENGTH_SHORT).show();
						}
					}else if (actionId==1){
						if (qrCodeBitmap != null && !qrCodeBitmap.isRecycled()) {
							File dirFile = FileUtil.getDirectory("picture");
							dirFile.mkdirs();
							File saveFile = new File(dirFile, "qrcode.jpg");
							FileUtil.saveBitmap(qrCodeBitmap, saveFile);

							final File finalSaveFile = saveFile;
							UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
								@Override
								public void callback(final Event event) {
									mActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (ret == 1) {
												String title = "";
												if (content.equals(AppConfiguration.get().downloadUrl))
													title = event.getAccountName() + " share " + mActivity.getResources().getString(R.string.app_name) + " with you";
												else
													title = event.getAccountName() + " is live on " + mActivity.getResources().getString(R.string.app_name);
												String alpha = event.getContent();
												// Unlike the long-press share, the shared content
												// here is a page address built from APP when the QR
												// holds downloadUrl. For any other QR content it is
												// an empty string.
												String content = "";
												if(QrCodeFragment.this.content.equals(AppConfiguration.get().downloadUrl))
													content = "http://app.host.example/conf/" + AppConfiguration.get().APP + ".html";
												String tag = "";
												if(QrCodeFragment.this.content.equals(AppConfiguration.get().downloadUrl))
													tag = AppConfiguration.get().APP;
                                                else
                                                    tag = event.getAccountName();
                                                ShareEntry shareEntry = new ShareEntry(5, title, alpha, content, "", tag, finalSaveFile.getAbsolutePath(), null);
												ShareHelper.sendShare(mActivity, shareEntry);

											}
										}
									});
								}
							});
						}
					}else if(actionId==2){
						Intent intent = new Intent(mActivity, CaptureActivity.class);
						// The scan is started from the activity with request code 15, so the
						// activity's onActivityResult gets the result, not this fragment's.
						mActivity.startActivityForResult(intent, 15);
					}
				}
			});

		}
		// Every item, handled or not, still falls through to the superclass result.
		return super.onOptionsItemSelected(item);
	}



	private void generateQRCodeImage() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The code is drawn 200dp square, converted to pixels for the current screen
				// density.
				qrCodeBitmap = EncodingUtils.createQRCode(content, Util.dip2px(getContext(),200), Util.dip2px(getContext(),200), iconBitmap);

				// If creation fails, nothing is posted, the image stays empty and the save and
				// share options do nothing.
				if (qrCodeBitmap == null || qrCodeBitmap.isRecycled()) {
					return;
				}
				imageHandler.sendEmptyMessage(0);
			}
		}).start();
	}
}
