/*
 * Shows a user's profile card. onCreate sizes the square cover and finds the views, then loadData
 * fetches the profile for the ACCOUNT_ID extra. On the UI thread the callback stores the Event in
 * mUser and its parsed key-value map in exMap. bindData then fills in and reveals only the views
 * whose keys are present. The call, chat and ask buttons need mUser and exMap and ignore taps
 * until loading is done, and the owner of the card also gets an edit menu.
 */
package com.garmeren.android.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.module.ama.AmaActivity;

import java.util.Map;

public class NameCardActivity extends DefaultActivity {

    /**
     * Null until loadData succeeds; the click handlers check it so that taps before then do
     * nothing.
     */
    private Event mUser;
    private ImageView coverImageView;
    private View maskView;
    private ImageView headIconView;
    private TextView userNameView;
    private TextView yearView;
    private TextView companyJobView;
    private TextView cityView;
    private TextView skillView1;
    private TextView skillView2;
    private TextView skillView3;
    private TextView skillView4;
    private TextView companyView1;
    private TextView schoolView1;
    private TextView schoolView2;
    private TextView positionView1;
    private TextView companyView2;
    private TextView positionView2;
    private TextView descriptionView;
    /**
     * Profile fields parsed from the Event. bindData and setText read them with lowercase keys,
     * and the call button reads phone.
     */
    private Map<String, String> exMap;
    private View callBtn;
    private View chatBtn;
    private View askBtn;
    private TextView degreeView1;
    private TextView graduationView1;
    private TextView degreeView2;
    private TextView graduationView2;
    private TextView workdateView1;
    private TextView workdateView2;
    private TextView courtView1;
    private TextView courtView2;
    private TextView courtView3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_name_card);
        getSupportActionBar();
        setActionBarTitle(getString(R.string.card));
        maskView = findViewById(R.id.mask_view);
        coverImageView = (ImageView) findViewById(R.id.cover_image_view);
        // The cover and its mask are made square, as tall as the screen is wide.
        coverImageView.getLayoutParams().height = SystemUtil.getScreenWidth(this);
        maskView.getLayoutParams().height = SystemUtil.getScreenWidth(this);

        userNameView = (TextView) findViewById(R.id.user_name_view);
        headIconView = (ImageView) findViewById(R.id.head_icon_view);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) headIconView.getLayoutParams();
        // The head icon's top margin is the cover height minus 30dp, so the icon starts 30dp
        // before the cover's bottom edge.
        layoutParams.topMargin = SystemUtil.getScreenWidth(this) - Util.dip2px(this, 30);

        yearView = (TextView) findViewById(R.id.work_year_view);
        companyJobView = (TextView) findViewById(R.id.company_job_view);
        cityView = (TextView) findViewById(R.id.city_view);
        skillView1 = (TextView) findViewById(R.id.skill1_view);
        skillView2 = (TextView) findViewById(R.id.skill2_view);
        skillView3 = (TextView) findViewById(R.id.skill3_view);
        skillView4 = (TextView) findViewById(R.id.skill4_view);

        courtView1 = (TextView) findViewById(R.id.court1_view);
        courtView2 = (TextView) findViewById(R.id.court2_view);
        courtView3 = (TextView) findViewById(R.id.court3_view);

        companyView1 = (TextView) findViewById(R.id.company1_view);
        positionView1 = (TextView) findViewById(R.id.position1_view);
        workdateView1 = (TextView) findViewById(R.id.workdate1_view);

        companyView2 = (TextView) findViewById(R.id.company2_view);
        positionView2 = (TextView) findViewById(R.id.position2_view);
        workdateView2 = (TextView) findViewById(R.id.workdate2_view);

        schoolView1 = (TextView) findViewById(R.id.school1_view);
        degreeView1 = (TextView) findViewById(R.id.degree1_view);
        graduationView1 = (TextView) findViewById(R.id.graduation1_view);

        schoolView2 = (TextView) findViewById(R.id.school2_view);
        degreeView2 = (TextView) findViewById(R.id.degree2_view);
        graduationView2 = (TextView) findViewById(R.id.graduation2_view);

        descriptionView = (TextView) findViewById(R.id.description_view);
        callBtn = findViewById(R.id.phone_button);
        callBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // exMap is set at the same moment as mUser, so this check also covers the phone
                // lookup below.
                if (mUser == null) {
                    return;
                }
                // From Android 6.0 CALL_PHONE is a runtime permission. The call goes ahead here
                // only when requestCallPhonePermission returns true; otherwise
                // onRequestPermissionsResult places it once the permission is granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (SystemUtil.requestCallPhonePermission(NameCardActivity.this)){
                        SystemUtil.callPhone(NameCardActivity.this,exMap.get("phone"));
                    }
                }else {
                    SystemUtil.callPhone(NameCardActivity.this,exMap.get("phone"));
                }
            }
        });
        chatBtn = findViewById(R.id.chat_button);
        chatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUser == null)
                    return;
                // Sends a command built from the shown account ID. Only a result of ret 1 with at
                // least one Like opens RoomActivity, using the first Like's ID; any other result
                // does nothing.
                EventProxy.getInstance().command(1037556L, ":?@" + mUser.AccountID, null, null, new CommandCallback() {
                    @Override
                    public void callback() {
                        if (ret == 1 && likes != null && likes.size() > 0) {
                            final Like room = likes.get(0);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    RoomActivity.goActivity(NameCardActivity.this, room.ID);
                                }
                            });
                        }
                    }
                });
            }
        });

        askBtn = findViewById(R.id.ask_button);
        askBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUser == null)
                    return;
                AmaActivity.goActivity(NameCardActivity.this, 16L, mUser.AccountID);
            }
        });
        // A missing extra loads account 0.
        loadData(getIntent().getLongExtra("ACCOUNT_ID", 0));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // requestCode and grantResults are not consulted. Only the current CALL_PHONE state
        // decides, so any permission result places the call if CALL_PHONE is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            SystemUtil.callPhone(this,exMap.get("phone"));
        }
    }

    /**
     * Fetches the profile asynchronously. If ret is not 1 or no event arrives, the activity
     * closes, because there is nothing to show.
     */
    private void loadData(Long accoutId) {

        UserProxy.getInstance().getProfile(accoutId, new EventCallback() {
            @Override
            public void callback(final Event event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the UI thread because it assigns the shared fields and touches
                        // views.
                        if (ret == 1 && event != null) {
                            mUser = event;
                            exMap = mUser.parseTransferInfo();
                            // EditNameCardActivity saves these keys in camelCase; bindData reads them lowercased.
                            for (String key : new String[]{"workStartYear", "workStart1", "workEnd1", "workStart2", "workEnd2"})
                                if (exMap.containsKey(key)) exMap.put(key.toLowerCase(), exMap.get(key));
                            // bindData needs both mUser and exMap, so it must come after both are
                            // assigned.
                            bindData();
                        } else {
                            finish();
                        }
                    }
                });
            }
        });
    }

    /**
     * Fills the card from mUser and exMap, so it may only run after loadData has set both. Views
     * whose keys are absent keep whatever state the layout gives them.
     */
    private void bindData() {
        FaceLoader.load(headIconView.getContext(), mUser.AccountID, Util.getShortName(mUser.FirstName, mUser.LastName), Util.getBackgroundColor(mUser.AccountID), headIconView.getLayoutParams().width, headIconView);
        // The cover shows the same avatar, loaded at twice the head icon's width.
        FaceLoader.load(headIconView.getContext(), mUser.AccountID, Util.getShortName(mUser.FirstName, mUser.LastName), Util.getBackgroundColor(mUser.AccountID), headIconView.getLayoutParams().width * 2, coverImageView);
        userNameView.setText(mUser.getAccountName());
        if (!TextUtils.isEmpty(mUser.Description)) {
            descriptionView.setText(mUser.Description);
        }
        // Reads workstartyear, the lowercase copy made in loadData. A result of 0 shows the
        // just-started text and a positive one such as 3 shows 3年工作经验, while a negative one leaves
        // yearView as it is.
        Integer durationYear = DateUtil.durationYear(exMap.get("workStartYear".toLowerCase()));
        if (durationYear == 0) {
            yearView.setText("刚参加工作");
        } else if (durationYear > 0) {
            yearView.setText(durationYear + "年工作经验");
        }
        // The headline joins the first company and position with a space and is set if either key
        // exists.
        if (exMap.containsKey("company1") || exMap.containsKey("position1")) {
            companyJobView.setText(Util.joinString(new String[]{exMap.get("company1"), exMap.get("position1")}, " "));
        }
        setText(cityView, "city");
        setText(skillView1, "skill1");
        setText(skillView2, "skill2");
        setText(skillView3, "skill3");
        setText(skillView4, "skill4");

        setText(courtView1, "court1");
        setText(courtView2, "court2");
        setText(courtView3, "court3");

        setText(companyView1, "company1");
        setText(positionView1, "position1");
        setText(companyView2, "company2");
        setText(positionView2, "position2");
        setText(schoolView1, "school1");
        setText(schoolView2, "school2");

        setText(degreeView1, "degree1");
        setText(degreeView2, "degree2");
        setText(graduationView1, "graduation1");
        setText(graduationView2, "graduation2");

        // The first work period joins start and end with a hyphen and is shown if either key is
        // present; the second period below follows the same rule.
        if (exMap.containsKey("workStart1".toLowerCase()) || exMap.containsKey("workEnd1".toLowerCase())) {
            workdateView1.setText(Util.joinString(new String[]{exMap.get("workStart1".toLowerCase()), exMap.get("workEnd1".toLowerCase())}, "-"));
            workdateView1.setVisibility(View.VISIBLE);
        }
        if (exMap.containsKey("workStart2".toLowerCase()) || exMap.containsKey("workEnd2".toLowerCase())) {
            workdateView2.setText(Util.joinString(new String[]{exMap.get("workStart2".toLowerCase()), exMap.get("workEnd2".toLowerCase())}, "-"));
            workdateView2.setVisibility(View.VISIBLE);
        }

        String phone = exMap.get("phone");
        // The call button is hidden when no phone is stored, so its handler runs only when there
        // is a number.
        callBtn.setVisibility(TextUtils.isEmpty(phone) ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows a field only when exMap holds the lowercased key. A key saved in camelCase is found
     * only if loadData copied it to lowercase.
     */
    private void setText(TextView textView, String key) {
        if (exMap.containsKey(key.toLowerCase())) {
            textView.setText(exMap.get(key.toLowerCase()));
            textView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The edit menu appears only when the shown account equals the ACCOUNT_ID in
        // AppConfiguration.
        if (getIntent().getLongExtra("ACCOUNT_ID", 0) == AppConfiguration.get().ACCOUNT_ID) {
            getMenuInflater().inflate(R.menu.menu_action_edit, menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_edit) {
            // Edits the configured account, which is the shown one, because the edit item exists
            // only in that case.
            EditNameCardActivity.goActivity(this, AppConfiguration.get().ACCOUNT_ID);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pairs with onCreate, which reads ACCOUNT_ID as a long and falls back to 0 when it is
     * missing.
     */
    public static void goActivity(Context context, Long accountId) {
        Intent intent = new Intent(context, NameCardActivity.class);
        intent.putExtra("ACCOUNT_ID", accountId);
        context.startActivity(intent);
    }
}
