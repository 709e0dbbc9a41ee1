/*
 * onCreate picks one of three screens from the intent extras, and the actionUrl extra takes
 * precedence over the filter number. None of the screens returns a result through setResult; each
 * sends its choice on the EventBus and then finishes. The cupid and option screens are built in
 * code without a layout file, while the college branch hosts CollegeDataFilterFragment in
 * activity_container.
 */
package com.garmeren.module.cupid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.events.DynActUrlFilterEvent;
import com.garmeren.android.events.FilterRefresh;
import com.garmeren.android.fragments.helper.TimelineSearchOptionBarHelper;
import com.garmeren.android.model.Event;
import com.garmeren.android.widget.optionfilter.OptionFilterBar;
import com.garmeren.android.widget.optionfilter.OptionMenuPanel;
import com.garmeren.module.cupid.fragment.CollegeDataFilterFragment;

/**
 * Filter screen for the home card stacks. Filter 1 picks gender, age range and distance for the
 * cupid stack and posts FilterRefresh; 2 and 3 show the college filter (2 saves the choice).
 * An event with a dynamic action url gets its option filters instead and posts DynActUrlFilterEvent.
 */
public class FilterHomeDataActivity extends DefaultActivity {
    /**
     * Key of the int extra; when it is missing, getIntExtra yields 0, which falls through to the
     * cupid filter.
     */
    private static final String FILTER = "filter";

    public static void goActivty(FragmentActivity activity, int filter) {
        Intent intent = new Intent(activity, FilterHomeDataActivity.class);
        intent.putExtra(FILTER, filter);
        activity.startActivity(intent);
    }

    /**
     * Always puts the actionUrl key, so this entry always leads to the option filter, even with a
     * null url.
     */
    public static void goActivty(FragmentActivity activity, boolean isBriefcase, String actionUrl, String transferInfo) {
        Intent intent = new Intent(activity, FilterHomeDataActivity.class);
        intent.putExtra("isBriefcase", isBriefcase);
        intent.putExtra("actionUrl", actionUrl);
        intent.putExtra("transferInfo", transferInfo);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int filter = getIntent().getIntExtra(FILTER, 0);
        // hasExtra checks the key, not the value, so a null actionUrl still selects this branch.
        if (getIntent().hasExtra("actionUrl")) {
            showOptionFilter();
        } else if (filter == 2 || filter == 3) {
            setContentView(R.layout.activity_container);
            // On recreation the fragment manager restores the fragment itself; adding it again
            // would stack a second copy.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment_container, CollegeDataFilterFragment.newInstance(filter == 2)).commit();
            }
        } else {
            showCupidFilter();
        }
    }

    private void showCupidFilter() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final RadioGroup genderGroup = new RadioGroup(this);
        genderGroup.setOrientation(LinearLayout.HORIZONTAL);
        // Gender 0 filters nothing; 1 and 2 match the stored sex.
        String[] genders = {"All", getString(R.string.male), getString(R.string.female)};
        for (int i = 0; i < genders.length; i++) {
            RadioButton button = new RadioButton(this);
            // Ids run from 1 to 3 so that the checked id minus one gives gender codes 0 to 2, and
            // check(1) starts on All; for example, picking the third button posts 2.
            button.setId(i + 1);
            button.setText(genders[i]);
            genderGroup.addView(button);
        }
        genderGroup.check(1);
        // These start values match the fallbacks passed to number() on confirm, so an untouched
        // form posts 18, 99 and 0.
        final EditText minAge = numberField("18");
        final EditText maxAge = numberField("99");
        final EditText distance = numberField("0");
        Button confirm = new Button(this);
        confirm.setText(R.string.sure);
        confirm.setOnClickListener(v -> {
            // The values are read only at confirm time, after which the screen closes.
            EventBus.getBus().post(new FilterRefresh(genderGroup.getCheckedRadioButtonId() - 1,
                    number(minAge, 18), number(maxAge, 99), number(distance, 0)));
            finish();
        });
        layout.addView(genderGroup);
        layout.addView(minAge);
        layout.addView(maxAge);
        layout.addView(distance);
        layout.addView(confirm);
        setContentView(layout);
    }

    private EditText numberField(String value) {
        EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setText(value);
        return editText;
    }

    /**
     * Empty text, or text that does not parse, gives the fallback; digits-only input can still
     * overflow, so 99999999999 also yields the fallback.
     */
    private int number(EditText editText, int defaultValue) {
        String text = editText.getText().toString().trim();
        try {
            return TextUtils.isEmpty(text) ? defaultValue : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private void showOptionFilter() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        OptionFilterBar filterBar = new OptionFilterBar(this);
        filterBar.setId(R.id.search_option_layout);
        OptionMenuPanel menuPanel = new OptionMenuPanel(this);
        menuPanel.setId(R.id.search_menu_layout);
        layout.addView(filterBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(menuPanel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(layout);
        Event event = new Event();
        // The Event is built only from the extras: FromID is 1 for a briefcase and 0 otherwise.
        event.FromID = getIntent().getBooleanExtra("isBriefcase", false) ? 1L : 0L;
        event.ActionUrl = getIntent().getStringExtra("actionUrl");
        event.TransferInfo = getIntent().getStringExtra("transferInfo");
        // The helper works on the layout that holds the bar and the panel; its callback posts the
        // query and list, then closes the screen.
        TimelineSearchOptionBarHelper helper = new TimelineSearchOptionBarHelper(this, layout, (query, queryList) -> {
            EventBus.getBus().post(new DynActUrlFilterEvent(query, queryList));
            finish();
        });
        helper.setEvent(event);
    }
}
