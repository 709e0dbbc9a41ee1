/*
 * Writes an account ID and password to an NFC tag as a single NDEF text record. goNFCRead starts
 * it with both values as extras. onCreate builds the text (#ID=... #Password=...) that
 * NFCReadActivity later parses. Each tag delivered to onNewIntent is written with createTextRecord
 * and writeTag, and a Snackbar reports success or failure.
 */
package com.garmeren.android.activities;

import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;

import java.nio.charset.Charset;
import java.util.Locale;

public class NFCWriteTextActivity extends NFCActivity {

    private TextView infoView;
    private String mText;
    private String userId;
    private String psw;
    private TextView textView;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_text);
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        infoView = (TextView) findViewById(R.id.textView);
        // A missing extra is null and appears in mText as the word null.
        userId = getIntent().getStringExtra("accountId");
        psw = getIntent().getStringExtra("password");
        mText = "(#ID="+userId+" #Password="+psw+")";

        // write this mText into a Tag
        textView = (TextView)findViewById(R.id.info);
        // When NFC is unavailable the instruction text is never set, but mText is already built,
        // so a tag delivered later is still written.
        if (!ifNFCUse()) {
            return;
        }
        textView.setText(getString(R.string.nfc_write_info)+userId+ getString(R.string.nfc_write_info1));
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (mText == null)
            return;
        Tag mytag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        // Every tag gets the same one-record message, so scanning again writes the same text
        // again.
        NdefMessage mMessage = new NdefMessage(new NdefRecord[]{
                createTextRecord(mText)
        });

        if (writeTag(mMessage, mytag)){
            Snackbar.make(textView,R.string.write_success,Snackbar.LENGTH_LONG).show();
        }else{
            Snackbar.make(textView,R.string.write_error,Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Creates an NDEF text record holding the given text
     */
    public static
    NdefRecord createTextRecord(String payload) {
        // The language code of Locale.CHINA is zh, so langBytes holds 2 bytes.
        Locale l = Locale.CHINA;
        byte[] langBytes = l.getLanguage().getBytes(Charset.forName("US-ASCII"));
        Charset utfEncoding = Charset.forName("UTF-8");
        byte[] textBytes = payload.getBytes(utfEncoding);
        int utfBit = 0;
        // In the status byte, bit 7 (the UTF-16 flag) is 0 and the low six bits hold the language
        // code length, so for zh it is 0x02. This is the layout NFCReadActivity.parseTextRecord
        // decodes.
        char status = (char) (utfBit + langBytes.length);
        // The payload is the status byte, the language code, then the UTF-8 text; for "ab" it is
        // 0x02 'z' 'h' 'a' 'b', 5 bytes.
        byte[] data = new byte[1 + langBytes.length + textBytes.length];
        data[0] = (byte) status;
        System.arraycopy(langBytes, 0, data, 1, langBytes.length);
        System.arraycopy(textBytes, 0, data, 1 + langBytes.length, textBytes.length);
        // TNF_WELL_KNOWN with RTD_TEXT is the exact pair that parseTextRecord checks before
        // decoding.
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT,
                new byte[0], data);
    }

    /**
     * Writes an NdefMessage to a NFC tag
     */
    public static boolean writeTag(NdefMessage message, Tag tag) {
        // Any exception, such as the NullPointerException from a null Ndef on a tag without NDEF
        // support, ends in a false result.
        try {
            Ndef ndef = Ndef.get(tag);
            ndef.connect();
            ndef.writeNdefMessage(message);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Starts the writing activity, not the reader, and only when enableNFC is nonzero; otherwise
     * the call does nothing.
     */
    public static void goNFCRead(Context context, String code, String password) {
            if (AppConfiguration.get().enableNFC !=0) {
                Intent intent = new Intent(context, NFCWriteTextActivity.class);
                intent.putExtra("accountId", code);
                intent.putExtra("password", password);
                context.startActivity(intent);
            }
    }

    /**
     * Same checks as the reader: with no adapter, or with NFC switched off, it sets the info text
     * and returns false.
     */
    protected Boolean ifNFCUse() {
        if (mNfcAdapter == null){
            infoView.setText(R.string.no_support_nfc);
            return false;
        }else if (mNfcAdapter != null && !mNfcAdapter.isEnabled()){
            infoView.setText(R.string.turn_on_nfc);
            return false;
        }
        return true;
    }
}
