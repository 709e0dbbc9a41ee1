package com.garmeren.module.zodiac;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.SignedInTestBase;
import com.garmeren.android.activities.ContainerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ImportEtherdogsFragmentTest extends SignedInTestBase {

    /** The import page, as the More menu's entry starts it. */
    private ActivityController<ContainerActivity> importPage() throws Exception {
        Activity more = Robolectric.buildActivity(Activity.class).setup().get();
        ContainerActivity.goImportZodiac(more);
        return Robolectric.buildActivity(ContainerActivity.class, next(more)).setup();
    }

    /** The user types an account id and taps Next. */
    private static void lookUp(Activity page, long account) {
        ((EditText) page.findViewById(R.id.id_edit_box)).setText(String.valueOf(account));
        shadowOf(page).clickMenuItem(R.id.action_next);
    }

    @Test
    public void anImportLeftBeforeItsAccountAnswerCameClosesCleanly() throws Exception {
        ActivityController<ContainerActivity> page = importPage();
        lookUp(page.get(), AppConfiguration.get().ACCOUNT_ID);
        // the user leaves before the main thread has run the account's answer
        page.pause().stop().destroy();
        awaitCalls();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.get().isDestroyed());
    }
}
