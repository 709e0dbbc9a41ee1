/*
 * Collects a four- or six-digit PIN through a row of single-character fields, in one of two modes
 * chosen by whether a pin extra was passed in. With an expected pin (verify mode), the text
 * watcher compares the typed code once the last visible field is filled. On a match it returns the
 * code as the result; on a mismatch it clears the fields. Without one (entry mode), a Done menu
 * item appears, and pressing it either writes the code into a chat's extra info on the server,
 * when a positive chatId was given, or returns the code to the caller. The focus listener and text
 * watcher share currentPinView: focusing a field records and empties it, and typing into it moves
 * focus to the next field.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;

import java.util.List;

public class ValidatePinActivity extends DefaultActivity{
    private static final String TAG = "ValidatePinActivity";

    private EditText phonePinView1;
    private EditText phonePinView2;
    private EditText phonePinView3;
    private EditText phonePinView4;
    private EditText phonePinView5;
    private EditText phonePinView6;

    /**
     * Field that last gained focus, set only by onFocusChangeListener; afterTextChanged uses it to
     * choose the next field and to know when the code is complete. Null until some field gains
     * focus.
     */
    private EditText currentPinView;

    /**
     * When false, fields 5 and 6 are hidden and a code needs exactly 4 characters; when true, 6.
     */
    private boolean isSixLength = false;
    /**
     * Expected code; null or empty puts the screen in entry mode, with a Done menu and no
     * automatic check.
     */
    private String pin;
    private String message;
    /**
     * Holds -1 when the launching intent carried no chatId; only values above zero make the Done
     * action save a chat passcode.
     */
    private long chatId;
    /**
     * Always launches for a result with request code 0, so the caller receives the pin extra in
     * onActivityResult.
     */
    public static void startValidate(Activity activity, String pinCode, String title, String msg, final boolean isSix)
    {
        Intent intent = new Intent(activity, ValidatePinActivity.class);
        intent.putExtra("pin", pinCode);
        intent.putExtra("message", msg);
        intent.putExtra("title", title);
        intent.putExtra("isSixLength", isSix);
        activity.startActivityForResult(intent, 0);
    }

    public static void startValidate(Activity activity, long chatId,  String pinCode, String title, String msg, final boolean isSix)
    {
        Intent intent = new Intent(activity, ValidatePinActivity.class);
        intent.putExtra("pin", pinCode);
        intent.putExtra("message", msg);
        intent.putExtra("title", title);
        intent.putExtra("chatId", chatId);
        intent.putExtra("isSixLength", isSix);

        // With an empty pinCode the screen is in entry mode and is started without a result, so
        // nothing passed to setResult reaches the caller. A non-empty pinCode makes the caller
        // wait for the validated pin.
        if (TextUtils.isEmpty(pinCode)) {
            activity.startActivity(intent);
        } else {
            activity.startActivityForResult(intent, 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validate_pin);
        pin = getIntent().getStringExtra("pin");
        message = getIntent().getStringExtra("message");
        isSixLength = getIntent().getBooleanExtra("isSixLength", false);
        String title = getIntent().getStringExtra("title");
        // The -1 fallback for a missing extra is what the Done branch treats as no chat.
        chatId = getIntent().getLongExtra("chatId", -1);
        if (!TextUtils.isEmpty(title)) {
            setActionBarTitle(title);
        } else {
            setActionBarTitle(getString(R.string.pin));
        }

        TextView textView = findViewById(R.id.message_view);
        textView.setText(message);

        phonePinView1 = findViewById(R.id.phone_pin_view_1);
        phonePinView2 = findViewById(R.id.phone_pin_view_2);
        phonePinView3 = findViewById(R.id.phone_pin_view_3);
        phonePinView4 = findViewById(R.id.phone_pin_view_4);
        phonePinView5 = findViewById(R.id.phone_pin_view_5);
        phonePinView6 = findViewById(R.id.phone_pin_view_6);

        // GONE rather than INVISIBLE removes the two extra fields from the layout in four-digit
        // mode.
        if (isSixLength) {
            phonePinView5.setVisibility(View.VISIBLE);
            phonePinView6.setVisibility(View.VISIBLE);
        } else {
            phonePinView5.setVisibility(View.GONE);
            phonePinView6.setVisibility(View.GONE);
        }

        // One shared watcher and one focus listener serve all six fields, telling them apart
        // through currentPinView.
        phonePinView1.addTextChangedListener(textWatcher);
        phonePinView2.addTextChangedListener(textWatcher);
        phonePinView3.addTextChangedListener(textWatcher);
        phonePinView4.addTextChangedListener(textWatcher);
        phonePinView5.addTextChangedListener(textWatcher);
        phonePinView6.addTextChangedListener(textWatcher);

        phonePinView1.setOnFocusChangeListener(onFocusChangeListener);
        phonePinView2.setOnFocusChangeListener(onFocusChangeListener);
        phonePinView3.setOnFocusChangeListener(onFocusChangeListener);
        phonePinView4.setOnFocusChangeListener(onFocusChangeListener);
        phonePinView5.setOnFocusChangeListener(onFocusChangeListener);
        phonePinView6.setOnFocusChangeListener(onFocusChangeListener);
    }

    @Override
    public void onBackPressed() {
        // In verify mode, leaving returns RESULT_OK with an empty pin, so the caller must tell
        // cancellation from success by the extra rather than by the result code.
        if (!TextUtils.isEmpty(pin)) {
            cancel();
        } else {
            super.onBackPressed();
        }
    }

    private void cancel()
    {
        Intent intent = new Intent();
        intent.putExtra("pin", "");
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Done is offered only in entry mode; in verify mode completion is detected by the text
        // watcher.
        if (TextUtils.isEmpty(pin)) {
            getMenuInflater().inflate(R.menu.menu_action_done, menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (!TextUtils.isEmpty(pin)) {
                cancel();
            } else {
                finish();
            }
        } else if (item.getItemId() == R.id.action_done) {
            // Update
            if (chatId > 0) {
                // Joins the visible fields in order; in four-digit mode with fields holding 1, 2,
                // 3, 4 the code is "1234".
                final String code = phonePinView1.getText().toString() + phonePinView2.getText().toString() +
                        phonePinView3.getText().toString() + phonePinView4.getText().toString() +
                        (isSixLength ? phonePinView5.getText().toString() + phonePinView6.getText().toString() : "");
                // A blank field shortens the code, so unless its length matches the mode the Done
                // press does nothing and gives no feedback.
                if (code.length() == (isSixLength ? 6 : 4)) {
                    // Fetches the current chat first so the new passcode is merged into its
                    // existing extra info instead of overwriting it.
                    ChatProxy.getInstance().getChat(chatId, new ChatCallback() {
                        @Override
                        public void callback(final Chat chat) {
                            if (chat != null) {
                                String extrainfo = chat.ExtraInfo;
                                String newExtrainfo = "";
                                // Replaces the existing passcode token in place; with old passcode
                                // 0000 and code 1234, "#a=1 #passcode=0000" becomes "#a=1
                                // #passcode=1234".
                                if (chat.hasExtraInfo("passcode")) {
                                    String oldPasscode = "#passcode=" + chat.getExtraInfo("passcode");
                                    newExtrainfo = extrainfo.replaceAll(oldPasscode, "#passcode=" + code);
                                } else {
                                    // Otherwise appends a new token, space-separated when extra
                                    // info exists: "#a=1" becomes "#a=1 #passcode=1234", and empty
                                    // becomes "#passcode=1234".
                                    if (TextUtils.isEmpty(extrainfo)) {
                                        newExtrainfo = "#passcode=" + code;
                                    } else {
                                        newExtrainfo = extrainfo + " #passcode=" + code;
                                    }
                                }
                                List<NameValue> updateChatArgs = NameValue.list();
                                updateChatArgs.add(new NameValue("extrainfo", newExtrainfo));
                                updateChatArgs.add(new NameValue("tmp", System.currentTimeMillis()));
                                // Sends the merged extra info for this chat; the reply arrives in
                                // a callback, so UI work is posted with runOnUiThread.
                                ChatProxy.getInstance().chatApi(chat.getFollowingId(), chat.getId(), updateChatArgs, new ChatCallback() {
                                    @Override
                                    public void callback(final Chat chat) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // A ret of 1 counts as success: the updated chat is
                                                // posted on the event bus, then the activity closes
                                                // without setting a result.
                                                if (ret == 1) {
                                                    Toast.makeText(ValidatePinActivity.this, "successful", Toast.LENGTH_SHORT).show();
                                                    EventBus.getBus().post(new ChatChangedEvent(2, chat));
                                                    finish();
                                                } else {
                                                    Toast.makeText(ValidatePinActivity.this, "network error", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    });
                }
            } else {
                // No chat: the code goes back to the caller as the pin extra, but only once every
                // field for the current length is filled.
                if (isSixLength) {
                    String pinCode = phonePinView1.getText().toString() + phonePinView2.getText().toString() +
                            phonePinView3.getText().toString() + phonePinView4.getText().toString() +
                            phonePinView5.getText().toString() + phonePinView6.getText().toString();
                    if (pinCode.length() == 6) {
                        Intent intent = new Intent();
                        intent.putExtra("pin", pinCode);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                } else {
                    String pinCode = phonePinView1.getText().toString() + phonePinView2.getText().toString() +
                            phonePinView3.getText().toString() + phonePinView4.getText().toString();
                    if (pinCode.length() == 4) {
                        Intent intent = new Intent();
                        intent.putExtra("pin", pinCode);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume puts focus on the first field and opens the keyboard.
        phonePinView1.requestFocus();
        SystemUtil.showSoftKeyboard(phonePinView1);
    }

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Returns on empty text, which the focus listener's setText("") and the clearing after
            // a mismatch both produce, so clearing never advances focus or triggers a check.
            if (TextUtils.isEmpty(s.toString())) return;

            CLog.i(TAG, "text changed : " + s.toString() + " on " + currentPinView.getTag());
            // A non-empty edit moves focus one field to the right, and the newly focused field is
            // then emptied by the focus listener.
            if (currentPinView != null && currentPinView.getText().toString().length() != 0) {
                if (currentPinView == phonePinView1) {
                    phonePinView2.requestFocus();
                } else if (currentPinView == phonePinView2) {
                    phonePinView3.requestFocus();
                } else if (currentPinView == phonePinView3) {
                    phonePinView4.requestFocus();
                } else if (currentPinView == phonePinView4) {
                    if (isSixLength) {
                        phonePinView5.requestFocus();
                    } else {
                        // Only verify mode checks automatically at the last field; entry mode
                        // waits for Done.
                        if (!TextUtils.isEmpty(pin)) {
                            String pinCode = phonePinView1.getText().toString() + phonePinView2.getText().toString() +
                                    phonePinView3.getText().toString() + phonePinView4.getText().toString();
                            SystemUtil.hideSoftKeyboard(currentPinView);
                            // On a match the expected pin is returned as the pin extra.
                            if (pin.equals(pinCode)) {
                                Intent intent = new Intent();
                                intent.putExtra("pin", pin);
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                // Clears the fields and moves focus back to the first one.
                                phonePinView1.setText("");
                                phonePinView2.setText("");
                                phonePinView3.setText("");
                                phonePinView4.setText("");
                                // The message is anchored to the field that completed the code.
                                Snackbar.make(currentPinView, "Validate failed", Snackbar.LENGTH_LONG).show();
                                phonePinView1.requestFocus();
                                SystemUtil.showSoftKeyboard(phonePinView1);
                            }
                        }
                    }
                } else if (currentPinView == phonePinView5) {
                    if (isSixLength) {
                        phonePinView6.requestFocus();
                    }
                } else if (currentPinView == phonePinView6){
                    if (isSixLength) {
                        String pinCode = phonePinView1.getText().toString() + phonePinView2.getText().toString() +
                                phonePinView3.getText().toString() + phonePinView4.getText().toString() +
                                phonePinView5.getText().toString() + phonePinView6.getText().toString();
                        // The six-digit check mirrors the four-digit one but also returns chatId.
                        if (!TextUtils.isEmpty(pin)) {
                            SystemUtil.hideSoftKeyboard(currentPinView);
                            if (pin.equals(pinCode)) {
                                Intent intent = new Intent();
                                // chatId is sent as a string here, and as "-1" when none was
                                // passed in.
                                intent.putExtra("chatId", chatId + "");
                                intent.putExtra("pin", pin);
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                phonePinView1.setText("");
                                phonePinView2.setText("");
                                phonePinView3.setText("");
                                phonePinView4.setText("");
                                phonePinView5.setText("");
                                phonePinView6.setText("");
                                Snackbar.make(currentPinView, "Validate failed", Snackbar.LENGTH_LONG).show();
                                phonePinView1.requestFocus();
                                SystemUtil.showSoftKeyboard(phonePinView1);
                            }
                        }
                    }
                }
            }
        }
    };

    private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            CLog.i(TAG, "focus : " + hasFocus + " on " + v.getClass().getSimpleName() + v.getTag());
            if (hasFocus) {
                if (v instanceof EditText) {
                    // Clearing on focus means typing into a field replaces its character; the
                    // empty text this produces returns early in the watcher.
                    currentPinView = (EditText) v;
                    currentPinView.setText("");
                }
            }
        }
    };
}
