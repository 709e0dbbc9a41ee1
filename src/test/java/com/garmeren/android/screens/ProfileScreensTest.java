/*
 * Checks the profile screens by driving them as a user would. It covers a password change from
 * ContainerActivity's done menu, the own name card's edit menu opening the editor, a saved work
 * start year, and profile edits of name, description and sex. Menus are reached by calling
 * onPreparePanel and onMenuItemSelected with the shadow's options menu. Results are confirmed on
 * the screen, through profile(), or by signing in with signIn, which blocks on a latch until the
 * login callback answers.
 */
package com.garmeren.android.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.EditNameCardActivity;
import com.garmeren.android.activities.NameCardActivity;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.LoginCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class ProfileScreensTest extends ScreenTestBase {

    @Test
    public void changePasswordIsSentFromTheDoneMenu() throws Exception {
        signUp("pat@example.com", "secret12");
        ContainerActivity screen = opened(caller -> ContainerActivity.go(caller, ContainerActivity.FRAGMENT_UPDATE_PASSWORD));
        ((EditText) screen.findViewById(R.id.old_password_edit_box)).setText("secret12");
        ((EditText) screen.findViewById(R.id.new_password_edit_box)).setText("better123");
        ((EditText) screen.findViewById(R.id.confirm_password_edit_box)).setText("better12");
        MenuItem done = shadowOf(screen).getOptionsMenu().findItem(R.id.action_done);
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, done);
        // The confirmation differs from the new password by one character, so the screen must
        // refuse it with this toast.
        assertEquals(screen.getString(R.string.error_confirm_old_new_password), ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.confirm_password_edit_box)).setText("better123");
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, done);
        String success = screen.getString(R.string.update_new_password_success);
        waitFor("the success dialog", () -> ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && success.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        // The new password answers 1 and the old one does not, which shows the server changed the
        // password rather than the screen only reporting success.
        assertEquals(1, signIn("pat@example.com", "better123"));
        assertNotEquals(1, signIn("pat@example.com", "secret12"));
    }

    @Test
    public void ownNameCardsEditMenuOpensTheEditor() throws Exception {
        signUp("kim@example.com", "secret12");
        NameCardActivity card = opened(caller -> NameCardActivity.goActivity(caller, AppConfiguration.get().ACCOUNT_ID));
        // the action bar prepares the menu before it shows it
        Menu menu = shadowOf(card).getOptionsMenu();
        card.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        // findItem gives null when preparing did not add the edit item, and selecting null would
        // not open the editor.
        MenuItem edit = menu.findItem(R.id.action_edit);
        card.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, edit);
        Intent next = shadowOf(card).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(EditNameCardActivity.class.getName(), next.getComponent().getClassName());
        // The editor receives the account ID as the "ACCOUNT_ID" long extra, and the 0 default
        // makes a missing extra fail the comparison.
        assertEquals((long) AppConfiguration.get().ACCOUNT_ID, next.getLongExtra("ACCOUNT_ID", 0));
    }

    @Test
    public void workStartYearSavedInTheEditorShowsOnReopeningAndOnTheCard() throws Exception {
        signUp("max@example.com", "secret12");
        EditNameCardActivity editor = editorOf(opened(caller -> NameCardActivity.goActivity(caller, AppConfiguration.get().ACCOUNT_ID)));
        ((EditText) editor.findViewById(R.id.year_edit_box)).setText("2015");
        Menu menu = shadowOf(editor).getOptionsMenu();
        editor.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        editor.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.action_done));
        // Saving is asynchronous, and the editor finishing is taken as the save having completed.
        waitFor("the name card saved", editor::isFinishing);

        NameCardActivity card = opened(caller -> NameCardActivity.goActivity(caller, AppConfiguration.get().ACCOUNT_ID));
        TextView years = card.findViewById(R.id.work_year_view);
        // Example: a current year ten past 2015 gives "10" followed by the suffix text; the value
        // comes from the clock, so the check holds in any year.
        String expected = (Calendar.getInstance().get(Calendar.YEAR) - 2015) + "\u5e74\u5de5\u4f5c\u7ecf\u9a8c";
        waitFor("the card's work years", () -> expected.equals(years.getText().toString()));
        EditText year = editorOf(card).findViewById(R.id.year_edit_box);
        // Reopening the editor through the card shows that the year was stored and read back, not
        // just left on the closed editor.
        waitFor("the saved year in the editor", () -> "2015".equals(year.getText().toString()));
    }

    /** The editor that the card's edit menu opens, once it shows the card. */
    private static EditNameCardActivity editorOf(NameCardActivity card) throws Exception {
        Menu menu = shadowOf(card).getOptionsMenu();
        card.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        card.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.action_edit));
        EditNameCardActivity editor = (EditNameCardActivity) started(shadowOf(card).getNextStartedActivity());
        TextView id = editor.findViewById(R.id.base_info_view);
        // A base info text starting with "#" is taken as the card's data having loaded into the
        // editor.
        waitFor("the name card loaded", () -> id.getText().toString().startsWith("#"));
        return editor;
    }

    @Test
    public void editProfileSavesTheNewNameAndDescription() throws Exception {
        signUp("lee@example.com", "secret12");
        ContainerActivity screen = opened(caller -> ContainerActivity.go(caller, ContainerActivity.FRAGMENT_UPDATE_USERINFO));
        EditText firstName = screen.findViewById(R.id.firstname_edit_box);
        // Waiting for the loaded first name ensures the edits below are made only after the load
        // has filled the fields.
        waitFor("the profile shown", () -> "Ann".equals(firstName.getText().toString()));
        firstName.setText("Nora");
        ((EditText) screen.findViewById(R.id.description_edit_box)).setText("Painter");
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(screen).getOptionsMenu().findItem(R.id.action_done));
        // Finishing alone does not show that the edit was stored, so the description read through
        // profile() is awaited as well.
        waitFor("the edit saved", () -> screen.isFinishing() && "Painter".equals(profile().Description));
        assertEquals("Nora", profile().FirstName);
    }

    @Test
    public void editProfileWithNoGenderPickedKeepsTheSexUnset() throws Exception {
        signUp("ida@example.com", "secret12");
        ContainerActivity screen = opened(caller -> ContainerActivity.go(caller, ContainerActivity.FRAGMENT_UPDATE_USERINFO));
        EditText firstName = screen.findViewById(R.id.firstname_edit_box);
        waitFor("the profile shown", () -> "Ann".equals(firstName.getText().toString()));
        ((EditText) screen.findViewById(R.id.description_edit_box)).setText("Potter");
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(screen).getOptionsMenu().findItem(R.id.action_done));
        waitFor("the edit saved", () -> screen.isFinishing() && "Potter".equals(profile().Description));
        // With no gender picked, the stored sex must be 0.
        assertEquals(Integer.valueOf(0), profile().m_Sex);
    }

    private static int signIn(String email, String password) throws InterruptedException {
        // The answer starts at -1, so an answer never set can be told apart from the ones the
        // callback sets.
        AtomicInteger answer = new AtomicInteger(-1);
        CountDownLatch done = new CountDownLatch(1);
        UserProxy.getInstance().login(email, password, null, null, null, null, null, null, new LoginCallback() {
            @Override
            public void callback(Event profile, User user, String account, String mail, String pwd, String token) {
                // ret is the result the LoginCallback holds when it is called, and the tests read
                // 1 as a successful sign-in.
                answer.set(ret);
                done.countDown();
            }
        });
        // await blocks until the callback counts down, so the answer is read only after it has
        // been set.
        await(done);
        return answer.get();
    }
}
