/*
 * Edits the price for answering questions and hands it back to the caller as an activity result.
 * It works in one of two modes: a pair of cash prices or a diamond amount. setCash or setDiamond
 * start it with request code 21 and extras, and onCreate shows the matching input layout filled
 * from those extras. The finish menu action checks the input, converts it back, and returns it
 * with the same type. Cash values travel as integer hundredths and are shown as decimals.
 */
package com.garmeren.module.ama;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.utils.Util;

public class AmaSetPointActivity extends DefaultActivity {

    private ActionBar actionBar;
    private EditText cnyEditBox;
    private EditText usdEditBox;
    private EditText diamondEditBox;

    /**
     * Set from the "type" extra in onCreate and read again on finish to choose which fields to
     * check and return; a missing extra gives 0, which is TYPE_CASH.
     */
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ama_set_point);
        actionBar = getSupportActionBar();
        setActionBarTitle(getString(R.string.set_price));

        diamondEditBox = (EditText) findViewById(R.id.diamond_edit_box);
        cnyEditBox = (EditText) findViewById(R.id.cny_edit_box);
        usdEditBox = (EditText) findViewById(R.id.usd_edit_box);

        // cash prices are passed in hundredths of the currency unit
        int cny = getIntent().getIntExtra("cny", 0);
        int usd = getIntent().getIntExtra("usd", 0);
        int amount = getIntent().getIntExtra("amount", 0);
        type = getIntent().getIntExtra("type", 0);
        if(type == GoSetPointEvent.TYPE_CASH) {
            findViewById(R.id.cash_edit_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.diamond_edit_layout).setVisibility(View.GONE);
            // Example: a cny extra of 1250 becomes 1250f / 100 = 12.5, so the box shows "12.5".
            cnyEditBox.setText("" + new Float(cny).floatValue() / 100);
            usdEditBox.setText("" + new Float(usd).floatValue() / 100);
        } else {
            findViewById(R.id.cash_edit_layout).setVisibility(View.GONE);
            findViewById(R.id.diamond_edit_layout).setVisibility(View.VISIBLE);
            // Diamond amounts are whole numbers, so they are shown without any scaling.
            diamondEditBox.setText("" + amount);
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Adds the finish action that submits the edited price.
        getMenuInflater().inflate(R.menu.menu_action_finish, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            // Leaves without calling setResult, so the caller gets Activity's default canceled
            // result.
            finish();
        } else if (id == R.id.action_finish) {
            Intent intent = new Intent();
            intent.putExtra("type", type);
            if(type == GoSetPointEvent.TYPE_CASH) {
                String cash = cnyEditBox.getText().toString();
                // An empty box is treated as a price of zero.
                if(TextUtils.isEmpty(cash)) {
                    cash = "0";
                }
                if(!Util.validateFloat(cash)) {
                    Toast.makeText(this, R.string.tip_point_should_be_integer, Toast.LENGTH_SHORT ).show();
                    // Invalid input shows a toast and returns without setting a result or
                    // finishing, so the user stays on the screen to correct it.
                    return super.onOptionsItemSelected(item);
                }
                // The limit counts characters, including the decimal point: "12345.67" has 8 and
                // is rejected.
                if(cash.length() > 7) {
                    Toast.makeText(this, R.string.tip_number_is_too_big_to_save, Toast.LENGTH_SHORT ).show();
                    return super.onOptionsItemSelected(item);
                }
                // Scales back to hundredths, and intValue truncates: "12.5" gives 1250, while
                // "0.999" gives 99.9 and then 99.
                intent.putExtra("cny", new Float(100 * Float.parseFloat(cash)).intValue());

                String listPriceString = usdEditBox.getText().toString();
                if(TextUtils.isEmpty(listPriceString)) {
                    listPriceString = "0";
                }
                if(!Util.validateFloat(listPriceString)) {
                    Toast.makeText(this, R.string.tip_point_should_be_integer, Toast.LENGTH_SHORT ).show();
                    return super.onOptionsItemSelected(item);
                }
                if(listPriceString.length() > 7) {
                    Toast.makeText(this, R.string.tip_number_is_too_big_to_save, Toast.LENGTH_SHORT ).show();
                    return super.onOptionsItemSelected(item);
                }
                // The usd box goes through the same empty, format and length checks as cny before
                // being scaled to hundredths.
                intent.putExtra("usd", new Float(100 * Float.parseFloat(listPriceString)).intValue());
            } else {
                String amount = diamondEditBox.getText().toString();
                if(TextUtils.isEmpty(amount)) {
                    amount = "0";
                }
                // Diamonds must be a whole number, so the integer check is used here instead of
                // the float check.
                if(!Util.isInteger(amount)) {
                    Toast.makeText(this, R.string.tip_point_should_be_integer, Toast.LENGTH_SHORT ).show();
                    return super.onOptionsItemSelected(item);
                }
                // At most 7 digits keeps the value at or below 9999999, well inside int range, so
                // parseInt cannot overflow.
                if(amount.length() > 7) {
                    Toast.makeText(this, R.string.tip_number_is_too_big_to_save, Toast.LENGTH_SHORT ).show();
                    return super.onOptionsItemSelected(item);
                }
                intent.putExtra("amount", Integer.parseInt(amount));
            }
            // The result holds "type" plus either "cny" and "usd" or "amount", matching the extras
            // this screen was started with.
            setResult(RESULT_OK, intent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the editor in cash mode with current prices in hundredths; the caller receives the
     * result in onActivityResult with request code 21.
     */
    public static void setCash(Activity activity, int cny, int usd) {
        Intent intent = new Intent(activity, AmaSetPointActivity.class);
        intent.putExtra("cny", cny);
        intent.putExtra("usd", usd);
        intent.putExtra("type", GoSetPointEvent.TYPE_CASH);
        activity.startActivityForResult(intent, 21);
    }
    /**
     * Opens the editor in diamond mode; the result comes back with the same request code 21 as
     * cash mode.
     */
    public static void setDiamond(Activity activity, int amount) {
        Intent intent = new Intent(activity, AmaSetPointActivity.class);
        intent.putExtra("amount", amount);
        intent.putExtra("type", GoSetPointEvent.TYPE_DIAMOND);
        activity.startActivityForResult(intent, 21);
    }
}
