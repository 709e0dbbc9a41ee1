/*
 * Loads the event whose id comes in the "EVENT_ID" extra, fills an age box and a spinner from two
 * of its fields, and sends the edited values back when the update card is tapped. A save with ret
 * 1 posts a CupidProfileRefreshEvent and closes the screen; any other ret shows a failure toast
 * and keeps the screen open. Both network callbacks hand their view work to the main thread
 * through runOnUiThread.
 */
package com.garmeren.module.cupid.activity;

import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.events.CupidProfileRefreshEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;

import java.util.List;

public class UpdateBasicProfileActivity extends DefaultActivity {

    /**
     * Id read from the "EVENT_ID" extra (0 when absent); both the load request and the save
     * request use it.
     */
    private long eventId;

    private EditText edtAge;
    private Spinner spinnerChoose;
    private CardView updateInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_basic_profile);
        EventBus.getBus().register(this);
        setActionBarTitle(getString(R.string.change_userinfo));
        eventId = getIntent().getLongExtra("EVENT_ID",0);
        init();
    }

    private void init(){
        // initView must run first, because initData's callback and initListener both use the view
        // fields it fills.
        initView();
        initData();
        initListener();
    }

    private void initData() {
        EventProxy.getInstance().getEvent(eventId, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                // Only ret 1 fills the form; any other result leaves the fields at their layout
                // defaults.
                if (super.ret == 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A Rank of 0 leaves the box empty instead of showing "0".
                            if (event.Rank != 0) {
                                edtAge.setText("" + event.Rank);
                            }
                            // FromID is used directly as the spinner position, so a FromID of 2
                            // selects the third entry.
                            spinnerChoose.setSelection(event.FromID.intValue());
                        }
                    });
                }
            }
        });
    }

    private void initView() {
        edtAge = (EditText) findViewById(R.id.edt_age);
        spinnerChoose = (Spinner) findViewById(R.id.spinner_choose);
        updateInfo = (CardView) findViewById(R.id.update_info);
    }

    private void initListener(){
        updateInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<NameValue> nameValues = NameValue.list();
                // The spinner position goes back as "fromid", matching how it was loaded; "rank"
                // is sent as trimmed text, so an empty box sends an empty string.
                nameValues.add(new NameValue("fromid", spinnerChoose.getSelectedItemPosition()));
                nameValues.add(new NameValue("rank", edtAge.getText().toString().trim()));
                EventProxy.getInstance().eventApi(eventId, nameValues, new EventCallback() {
                    @Override
                    public void callback(Event data) {
                        if (super.ret == 1) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The refresh event is posted before finish(), so listeners
                                    // hear about the change while this screen closes.
                                    EventBus.getBus().post(new CupidProfileRefreshEvent());
                                    finish();
                                }
                            });
                        } else {
                            // This toast is shown on the main thread, like the success path.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(UpdateBasicProfileActivity.this, R.string.tip_update_failed, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
            }
        });
    }

}
