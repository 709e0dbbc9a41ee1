/*
 * Loads a user's profile for the account passed in the launching intent, shows its transfer-info
 * entries in a form, and saves the edited entries back as one transferinfo string. onCreate reads
 * the account ID and binds the views, then loadData fetches the profile; its callback parses the
 * transfer info into exMap and posts bindData to the UI thread. bindData copies map entries into
 * the boxes through setText, which also moves lowercase legacy keys to their camelCase names. On
 * the done action, submit has assembleTransferInfo write the boxes back into the same exMap and
 * serialize it, then posts it and closes the screen on success.
 */
package com.garmeren.android.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;

import java.util.List;
import java.util.Map;

public class EditNameCardActivity extends DefaultActivity {
    private ActionBar actionBar;
    /**
     * Profile returned by getProfile; it stays null until the load succeeds, and submit uses that
     * as its guard.
     */
    private Event mUser;
    /**
     * Transfer info parsed from mUser and shared by bindData, setText and assembleTransferInfo;
     * entries whose keys have no box on this form are kept and sent back unchanged.
     */
    private Map<String, String> exMap;

    private TextView baseInfoBox;

    private EditText yearBox;
    private EditText cityBox;
    private EditText phoneBox;
    private EditText skillBox1;
    private EditText skillBox2;
    private EditText skillBox3;
    private EditText skillBox4;
    private EditText courtBox1;
    private EditText courtBox2;
    private EditText courtBox3;
    private EditText companyBox1;
    private EditText positionBox1;
    private EditText workStartBox1;
    private EditText workEndBox1;
    private EditText companyBox2;
    private EditText positionBox2;
    private EditText workStartBox2;
    private EditText workEndBox2;
    private EditText schollBox1;
    private EditText degreeBox1;
    private EditText graduationBox1;
    private EditText schollBox2;
    private EditText degreeBox2;
    private EditText graduationBox2;

    /**
     * Account whose profile is edited; 0 when the intent carries no ACCOUNT_ID extra.
     */
    private Long accountID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_namcard);
        actionBar = getSupportActionBar();
        setActionBarTitle("\u7f16\u8f91\u540d\u7247");

        // goActivity stores the ID under this same key; the 0 default applies only when the screen
        // is started some other way.
        accountID = getIntent().getLongExtra("ACCOUNT_ID", 0L);

        baseInfoBox = (TextView) findViewById(R.id.base_info_view);
        yearBox = (EditText) findViewById(R.id.year_edit_box);
        cityBox = (EditText) findViewById(R.id.city_edit_box);
        phoneBox = (EditText) findViewById(R.id.phone_edit_box);
        skillBox1 = (EditText) findViewById(R.id.skill_edit_box1);
        skillBox2 = (EditText) findViewById(R.id.skill_edit_box2);
        skillBox3 = (EditText) findViewById(R.id.skill_edit_box3);
        skillBox4 = (EditText) findViewById(R.id.skill_edit_box4);
        courtBox1 = (EditText) findViewById(R.id.court_edit_box1);
        courtBox2 = (EditText) findViewById(R.id.court_edit_box2);
        courtBox3 = (EditText) findViewById(R.id.court_edit_box3);
        companyBox1 = (EditText) findViewById(R.id.company_edit_box1);
        positionBox1 = (EditText) findViewById(R.id.position_edit_box1);
        workStartBox1 = (EditText) findViewById(R.id.workstart_edit_box1);
        workEndBox1 = (EditText) findViewById(R.id.workend_edit_box1);
        companyBox2 = (EditText) findViewById(R.id.company_edit_box2);
        positionBox2 = (EditText) findViewById(R.id.position_edit_box2);
        workStartBox2 = (EditText) findViewById(R.id.workstart_edit_box2);
        workEndBox2 = (EditText) findViewById(R.id.workend_edit_box2);
        schollBox1 = (EditText) findViewById(R.id.school_edit_box1);
        degreeBox1 = (EditText) findViewById(R.id.degree_edit_box1);
        graduationBox1 = (EditText) findViewById(R.id.graduation_edit_box1);
        schollBox2 = (EditText) findViewById(R.id.school_edit_box2);
        degreeBox2 = (EditText) findViewById(R.id.degree_edit_box2);
        graduationBox2 = (EditText) findViewById(R.id.graduation_edit_box2);

        // The load is asynchronous, so the boxes stay empty until bindData runs, and it overwrites
        // only the boxes whose keys exist in the map.
        loadData();
    }

    /**
     * Fetches the profile for accountID. Success needs ret 1 and a non-null event; any other
     * result closes the screen without a message. exMap is assigned before bindData is posted, so
     * bindData always sees a parsed map.
     */
    private void loadData() {
        UserProxy.getInstance().getProfile(accountID, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret == 1 && event != null) {
                    mUser = event;
                    exMap = mUser.parseTransferInfo();

                    // Views may only be touched on the UI thread, so binding is posted there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bindData();
                        }
                    });
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Fills each box from exMap by key; a key missing from the map leaves its box as it is.
     */
    private void bindData() {
        baseInfoBox.setText("#"+mUser.ID);
        setText(yearBox, "workStartYear");
        setText(cityBox, "city");
        setText(phoneBox, "phone");
        setText(skillBox1, "skill1");
        setText(skillBox2, "skill2");
        setText(skillBox3, "skill3");
        setText(skillBox4, "skill4");
        setText(courtBox1, "court1");
        setText(courtBox2, "court2");
        setText(courtBox3, "court3");
        setText(companyBox1, "company1");
        setText(positionBox1, "position1");
        setText(workStartBox1, "workStart1");
        setText(workEndBox1, "workEnd1");
        setText(companyBox2, "company2");
        setText(positionBox2, "position2");
        setText(workStartBox2, "workStart2");
        setText(workEndBox2, "workEnd2");
        setText(schollBox1, "school1");
        setText(degreeBox1, "degree1");
        setText(graduationBox1, "graduation1");
        setText(schollBox2, "school2");
        setText(degreeBox2, "degree2");
        setText(graduationBox2, "graduation2");
    }

    /**
     * Shows exMap's value for key in editText, after renaming a legacy all-lowercase entry. For
     * key workStartYear and a map holding workstartyear=2010, that entry is removed and stored as
     * workStartYear=2010, unless workStartYear already exists, in which case the legacy value is
     * dropped. Keys that are already lowercase, such as city, skip the rename. The map is changed
     * in place, so the renamed key is the one assembleTransferInfo later writes.
     */
    private void setText(EditText editText, String key) {
        String lower = key.toLowerCase();
        if (!lower.equals(key) && exMap.containsKey(lower)) {
            String legacy = exMap.remove(lower);
            if (!exMap.containsKey(key)) {
                exMap.put(key, legacy);
            }
        }
        if(exMap.containsKey(key)) {
            editText.setText(exMap.get(key));
        }
    }

    /**
     * Writes every box back into exMap, then serializes the whole map. A non-empty box sets its
     * key and an empty box removes it, so clearing a field deletes that entry, including one
     * renamed from a legacy key.
     */
    private String assembleTransferInfo() {
        StringBuffer buffer = new StringBuffer();
        if (!TextUtils.isEmpty(yearBox.getText().toString())) {
            exMap.put("workStartYear", yearBox.getText().toString());
        } else {
            exMap.remove("workStartYear");
        }
        if (!TextUtils.isEmpty(cityBox.getText().toString())) {
            exMap.put("city", cityBox.getText().toString());
        } else {
            exMap.remove("city");
        }
        if (!TextUtils.isEmpty(phoneBox.getText().toString())) {
            exMap.put("phone", phoneBox.getText().toString());
        } else {
            exMap.remove("phone");
        }
        if (!TextUtils.isEmpty(skillBox1.getText().toString())) {
            exMap.put("skill1", skillBox1.getText().toString());
        } else {
            exMap.remove("skill1");
        }
        if (!TextUtils.isEmpty(skillBox2.getText().toString())) {
            exMap.put("skill2", skillBox2.getText().toString());
        } else {
            exMap.remove("skill2");
        }
        if (!TextUtils.isEmpty(skillBox3.getText().toString())) {
            exMap.put("skill3", skillBox3.getText().toString());
        } else {
            exMap.remove("skill3");
        }
        if (!TextUtils.isEmpty(skillBox4.getText().toString())) {
            exMap.put("skill4", skillBox4.getText().toString());
        } else {
            exMap.remove("skill4");
        }
        if (!TextUtils.isEmpty(courtBox1.getText().toString())) {
            exMap.put("court1", courtBox1.getText().toString());
        } else {
            exMap.remove("court1");
        }
        if (!TextUtils.isEmpty(courtBox2.getText().toString())) {
            exMap.put("court2", courtBox2.getText().toString());
        } else {
            exMap.remove("court2");
        }
        if (!TextUtils.isEmpty(courtBox3.getText().toString())) {
            exMap.put("court3", courtBox3.getText().toString());
        } else {
            exMap.remove("court3");
        }
        if (!TextUtils.isEmpty(companyBox1.getText().toString())) {
            exMap.put("company1", companyBox1.getText().toString());
        } else {
            exMap.remove("company1");
        }
        if (!TextUtils.isEmpty(positionBox1.getText().toString())) {
            exMap.put("position1", positionBox1.getText().toString());
        } else {
            exMap.remove("position1");
        }
        if (!TextUtils.isEmpty(workStartBox1.getText().toString())) {
            exMap.put("workStart1", workStartBox1.getText().toString());
        } else {
            exMap.remove("workStart1");
        }
        if (!TextUtils.isEmpty(workEndBox1.getText().toString())) {
            exMap.put("workEnd1", workEndBox1.getText().toString());
        } else {
            exMap.remove("workEnd1");
        }
        if (!TextUtils.isEmpty(companyBox2.getText().toString())) {
            exMap.put("company2", companyBox2.getText().toString());
        } else {
            exMap.remove("company2");
        }
        if (!TextUtils.isEmpty(positionBox2.getText().toString())) {
            exMap.put("position2", positionBox2.getText().toString());
        } else {
            exMap.remove("position2");
        }
        if (!TextUtils.isEmpty(workStartBox2.getText().toString())) {
            exMap.put("workStart2", workStartBox2.getText().toString());
        } else {
            exMap.remove("workStart2");
        }
        if (!TextUtils.isEmpty(workEndBox2.getText().toString())) {
            exMap.put("workEnd2", workEndBox2.getText().toString());
        } else {
            exMap.remove("workEnd2");
        }
        if (!TextUtils.isEmpty(schollBox1.getText().toString())) {
            exMap.put("school1", schollBox1.getText().toString());
        } else {
            exMap.remove("school1");
        }
        if (!TextUtils.isEmpty(degreeBox1.getText().toString())) {
            exMap.put("degree1", degreeBox1.getText().toString());
        } else {
            exMap.remove("degree1");
        }
        if (!TextUtils.isEmpty(graduationBox1.getText().toString())) {
            exMap.put("graduation1", graduationBox1.getText().toString());
        } else {
            exMap.remove("graduation1");
        }
        if (!TextUtils.isEmpty(schollBox2.getText().toString())) {
            exMap.put("school2", schollBox2.getText().toString());
        } else {
            exMap.remove("school2");
        }
        if (!TextUtils.isEmpty(degreeBox2.getText().toString())) {
            exMap.put("degree2", degreeBox2.getText().toString());
        } else {
            exMap.remove("degree2");
        }
        if (!TextUtils.isEmpty(graduationBox2.getText().toString())) {
            exMap.put("graduation2", graduationBox2.getText().toString());
        } else {
            exMap.remove("graduation2");
        }
        // Each entry becomes "#key=value " or, for an empty value, "#key "; for example city=X
        // plus an empty note gives "#city=X #note ", with a trailing space. The order is exMap's
        // iteration order.
        for (String key : exMap.keySet()) {
            String val = exMap.get(key);
            if (!TextUtils.isEmpty(val)) {
                buffer.append("#" + key + "=" + val);
            } else {
                buffer.append("#" + key);
            }
            buffer.append(" ");
        }
        return buffer.toString();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Adds the done action, whose selection triggers submit.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_action_done, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        // The up button closes the screen without saving, so edits are discarded.
        if (menuItemId == android.R.id.home) {
            finish();
        } else if (menuItemId == R.id.action_done) {
            submit();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the serialized map as the transferinfo parameter for mUser.ID. Does nothing before the
     * profile has loaded.
     */
    public void submit() {
        if (mUser == null || exMap == null) {
            return;
        }
        // The dialog cannot be cancelled, so it blocks input until the callback dismisses it.
        final ProgressDialog progress = ProgressDialog.show(this, null, getString(R.string.please_wait), false, false);
        List<NameValue> params = NameValue.list();
        // assembleTransferInfo also changes exMap, so after a failed send the map already matches
        // the boxes for the next try.
        params.add(new NameValue("transferinfo", assembleTransferInfo()));
        EventProxy.getInstance().eventApi(mUser.ID, params, new EventCallback() {
            @Override
            public void callback(Event result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        // The dialog is dismissed in both outcomes; only ret 1 closes the screen,
                        // and otherwise a toast is shown and the form stays open for another try.
                        if (ret == 1) {
                            finish();
                        } else {
                            Toast.makeText(EditNameCardActivity.this, R.string.tip_send_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Starts this screen for accountID, stored under the extra key that onCreate reads.
     */
    public static void goActivity(Context context, Long accountID) {
        Intent intent = new Intent(context, EditNameCardActivity.class);
        intent.putExtra("ACCOUNT_ID", accountID);
        context.startActivity(intent);
    }

    private void parseData() {

    }
}
