/*
 * Waits for an NDEF tag, joins the tag's type with the text of its first record, and pulls an ID
 * and password out of the bracketed part. It posts them on the shared EventBus as an NFCTextEvent
 * and then closes. goNFCRead starts it with a fromFlag extra that decides what is posted. onCreate
 * registers with the bus and onDestroy unregisters. onNewIntent does the reading, using readNfcTag
 * and parseTextRecord, which decodes an NFC Forum text record.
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
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.utils.StringUtil;
import com.garmeren.module.zodiac.NFCTextEvent;

import java.util.Arrays;

/**
 * 判断NFC 是否可用, 获取NFC中的标签
 */
public class NFCReadActivity extends NFCActivity {
    /**
     * Values of the fromFlag extra: 1 posts the ID only, while 2 and 3 post the ID and the
     * password. Any other value, including the default 0, posts nothing, though the activity still
     * finishes once an ID is found.
     */
    public static int IDFLAD = 1;
    public static int LOGININ = 2;
    public static int CYBCHANGE = 3;

    // TextArea to showString the information
    private TextView ifo_NFC;
    private String mTagText;
    private int fromFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_text);
        // mNfcAdapter belongs to NFCActivity and must be set before ifNFCUse reads it; it is null
        // on devices without NFC.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        ifo_NFC = (TextView) findViewById(R.id.textView);
        fromFlag = getIntent().getIntExtra("fromFlag", 0);

        EventBus.getBus().register( this);

        // shows the NFC state in the info view
        ifNFCUse();
    }

    /**
     * Parses the NDEF Message from the intent and posts the ID and password it holds
     */
    @Override
    public void onNewIntent(Intent intent) {
        //从Intent中获取Tag
        Tag tag= intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // Ndef.get returns null for tags that don't support NDEF, which leads to the no-support
        // message below.
        Ndef ndef= Ndef.get(tag);
        if(ndef!=null) {
            // The tag type starts mTagText and readNfcTag appends the record text to it, so the ID
            // search runs over both.
            mTagText= ndef.getType();
            readNfcTag(intent);
            // NFCWriteTextActivity writes text shaped like (#ID=7 #Password=x), and only what lies
            // between the brackets is searched for the two values.
            String string = StringUtil.subString(mTagText, "(", ")");
            String id=StringUtil.getString("ID",string);
            String password=StringUtil.getString("Password",string);
            if (!TextUtils.isEmpty(id)) {
                if (fromFlag == IDFLAD){
                    EventBus.getBus().post(new NFCTextEvent(fromFlag, id));
                }else if(fromFlag == LOGININ || fromFlag == CYBCHANGE){
                    EventBus.getBus().post(new NFCTextEvent(fromFlag, id, password));
                }
                // Any non-empty ID finishes the activity whatever fromFlag is; an empty ID keeps
                // it open for another scan.
                finish();
            } else {
                Snackbar.make(ifo_NFC, R.string.nfc_reader_error, Snackbar.LENGTH_LONG).show();
            }
        }else {
            Snackbar.make(ifo_NFC, R.string.nfc_reader_no_support, Snackbar.LENGTH_LONG).show();
        }
    }

    private void readNfcTag(Intent intent) {
        // Only NDEF_DISCOVERED intents carry parsed messages; for any other action mTagText stays
        // the tag type alone.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            NdefMessage[] msgs = null;
            int contentSize = 0;
            if (rawMsgs != null) {
                msgs = new NdefMessage[rawMsgs.length];
                for (int i = 0; i < rawMsgs.length; i++) {
                    msgs[i] = (NdefMessage) rawMsgs[i];
                    contentSize += msgs[i].toByteArray().length;
                }
            }
            try {
                if (msgs != null) {
                    // Only the first record of the first message is read. An empty array throws
                    // here and, like a parse failure, is swallowed, so mTagText is left unchanged.
                    // A record that isn't text yields null, which string concatenation appends as
                    // the word null.
                    NdefRecord record = msgs[0].getRecords()[0];
                    String textRecord = parseTextRecord(record);
                    mTagText += (textRecord);
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * Decodes an NFC Forum Text record payload laid out as a status byte, then the language code,
     * then the text. Returns null unless the record is well-known RTD_TEXT. Throws
     * IllegalArgumentException when the payload is empty or too short, or when its encoding can't
     * be decoded.
     */
    public static String parseTextRecord(NdefRecord ndefRecord) {
        if (ndefRecord.getTnf() != NdefRecord.TNF_WELL_KNOWN) {
            return null;
        }

        if (!Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_TEXT)) {
            return null;
        }
        try {
            byte[] payload = ndefRecord.getPayload();
            // Bit 7 of the status byte selects UTF-16 over UTF-8, and the low six bits give the
            // language code length. For the payload 0x02 'z' 'h' 'a' 'b' this means UTF-8 with
            // length 2, and the text is the 2 bytes from offset 3, "ab".
            String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16";
            int languageCodeLength = payload[0] & 0077;
            String languageCode = new String(payload, 1, languageCodeLength, "US-ASCII");
            return new String(payload, languageCodeLength + 1,
                    payload.length - languageCodeLength - 1, textEncoding);
        } catch (Exception e) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Starts the reader only when enableNFC is nonzero; otherwise the call does nothing. loginFlag
     * becomes the fromFlag extra.
     */
    public static void goNFCRead(Context context, int loginFlag) {
        if (AppConfiguration.get().enableNFC != 0) {
            Intent intent = new Intent(context, NFCReadActivity.class);
            intent.putExtra("fromFlag", loginFlag);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate.
        EventBus.getBus().unregister( this);
    }

    /**
     * Shows why NFC can't be used and returns false when there is no adapter or NFC is switched
     * off. onCreate ignores the returned value.
     */
    protected Boolean ifNFCUse() {
        if (mNfcAdapter == null) {
            ifo_NFC.setText(R.string.no_support_nfc);
            return false;
        } else if (!mNfcAdapter.isEnabled()) {
            ifo_NFC.setText(R.string.turn_on_nfc);
            return false;
        } else {
            return true;
        }
    }
}
