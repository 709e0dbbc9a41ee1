/*
 * Screen with one text box for a team name. Its done action runs CreateTeamTask and, once the task
 * reports the new team, posts CreateTeamEvent on the event bus and closes. createTeam is the
 * static entry point that starts this screen.
 */
package com.garmeren.module.team;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.model.Event;

public class CreateTeamActivity extends DefaultActivity {

    private EditText teamNameTextBox;
    private CreateTeamTask mTask;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle("Create Teams");
        setContentView(R.layout.activity_create_team);

        teamNameTextBox = (EditText) findViewById(R.id.team_name_text_box);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_action_done, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_done) {
            // An empty name shows a toast and starts nothing.
            if (!TextUtils.isEmpty(teamNameTextBox.getText().toString())) {
                // The task is created once and then reused, so a retry after a failure resumes
                // from the steps already done. The title captured on the first tap is kept even if
                // the text is edited later.
                if (mTask == null) {
                    mTask = new CreateTeamTask(this, teamNameTextBox.getText().toString(), new CreateTeamTask.CreateCallback() {
                        @Override
                        public void callback(Event team) {
                            EventBus.getBus().post(new CreateTeamEvent(team));
                            finish();
                        }
                    });
                }
                mTask.start();
            } else {
                Toast.makeText(this, "Please enter team name.", Toast.LENGTH_SHORT).show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public static void createTeam(final Activity activity) {
        Intent intent = new Intent(activity, CreateTeamActivity.class);
        activity.startActivity(intent);
    }

}
