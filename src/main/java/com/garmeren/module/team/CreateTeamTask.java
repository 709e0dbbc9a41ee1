/*
 * Creates a team in stages through asynchronous server calls, coordinated by shared flags and ids.
 * start() requests the chat, stream and bot channel events; each success stores its id, and
 * whichever completes the set creates the team event that embeds all three ids. The team's success
 * then adds the host as a member, creates two default rooms tied to the chat and bot channels, and
 * points each channel's originalid at the team. createFinish hands the team to the callback once
 * the member and both rooms are done, while a failed step hides the progress dialog and shows a
 * retry toast. Calling start() again reruns steps whose flags are still false.
 */
package com.garmeren.module.team;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;

import java.util.List;

public class CreateTeamTask {

    private Activity mActivity;
    private String teamTitle;
    private Event mTeam;
    private ProgressDialog progressDialog;
    /**
     * Per-step completion, indexed by the CHANNEL_* and ADD_HOST_MEMBER constants; the flags
     * persist across start() calls so that a retry skips finished channel and team steps.
     */
    private boolean[] flags = new boolean[]{false, false, false, false, false};
    private boolean memberAdded = false;
    private boolean defaultChatCreated = false;
    private boolean defaultBotCreated = false;
    /**
     * Server ids of the chat, stream, bot and team events, indexed by the same constants; each
     * stays 0 until its creation succeeds.
     */
    private Long[] ids = new Long[]{0L, 0L, 0L, 0L};
    private CreateCallback mCallback;

    private static final int CHANNEL_CHAT = 0;
    private static final int CHANNEL_STREAM = 1;
    private static final int CHANNEL_BOT = 2;
    private static final int CHANNEL_TEAM = 3;
    private static final int ADD_HOST_MEMBER = 4;

    public CreateTeamTask(Activity activity, String teamTitle, CreateCallback callback) {
        this.teamTitle = teamTitle;
        mActivity = activity;
        mCallback = callback;
    }

    /**
     * Shows a new progress dialog on every call, then picks the resume point. Missing channels are
     * requested first, and the team or its follow-up steps are requested only once all three
     * channel flags are set. For example, if chat and bot succeeded but stream failed, a retry
     * requests only the stream, and that success triggers the team.
     */
    public void start() {
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.show();
        if (!flags[CHANNEL_CHAT] || !flags[CHANNEL_STREAM] || !flags[CHANNEL_BOT]) {
            if (!flags[CHANNEL_CHAT]) {
                createEvent(CHANNEL_CHAT);
            }
            if (!flags[CHANNEL_STREAM]) {
                createEvent(CHANNEL_STREAM);
            }
            if (!flags[CHANNEL_BOT]) {
                createEvent(CHANNEL_BOT);
            }
        } else {
            if (!flags[CHANNEL_TEAM]) {
                createEvent(CHANNEL_TEAM);
            } else {
                if (!flags[ADD_HOST_MEMBER]) {
                    addHostAsMember();
                }
                // A default room whose request failed is made again.
                if (!defaultChatCreated) {
                    createDefaultRoom(teamTitle + " Talk", 65, ids[CHANNEL_CHAT]);
                }
                if (!defaultBotCreated) {
                    createDefaultRoom(teamTitle + " Bulletin Board", 69, ids[CHANNEL_BOT]);
                }
            }
        }
    }

    /**
     * Builds the field list for one event kind and sends it as a new event (null id); any other
     * channelType returns without making a request.
     */
    private void createEvent(final int channelType) {
        List<NameValue> nvs = NameValue.list();
        if (channelType == CHANNEL_CHAT) {
            nvs.add(new NameValue("startup", 2));
            nvs.add(new NameValue("title", "Groups"));
            nvs.add(new NameValue("actionurl", "like://1037556?q=referenceid=this"));
            nvs.add(new NameValue("transferinfo", "#timeline #rtAct=groupAdd:// #rtIcon=icon_add #room #iCMD=:@"));
        } else if (channelType == CHANNEL_STREAM) {
            nvs.add(new NameValue("startup", 14));
            nvs.add(new NameValue("title", "Streams"));
            nvs.add(new NameValue("transferinfo", "#rtAct=post:// #rtIcon=icon_add #iCMD=:"));
        } else if (channelType == CHANNEL_BOT) {
            nvs.add(new NameValue("startup", 2));
            nvs.add(new NameValue("title", "Bots"));
            nvs.add(new NameValue("actionurl", "like://1037556?q=referenceid=this"));
            nvs.add(new NameValue("transferinfo", "#timeline #rtAct=botAdd:// #rtIcon=icon_add #room #iCMD=:%%"));
        } else if (channelType == CHANNEL_TEAM) {
            nvs.add(new NameValue("weekendflag", 12));
            nvs.add(new NameValue("startup", 35));
            nvs.add(new NameValue("title", teamTitle));
            String style = "31";
            String freeLimits = "5";
            String paidLimits = "50";
            // The three channel ids are spliced into transferinfo, so this step must follow their
            // creation; with ids 101, 102 and 103 the string contains #TeamChatId=101
            // #TeamStreamId=102 #TeamBotId=103.
            String transInfo = "#itext=Search #itextLocalOnly #timeline #rtAct=addMember:// #TeamIcon=icon_team_home #TeamChatIcon=icon_team_chat #TeamStreamIcon=icon_team_stream #TeamBotIcon=icon_team_bot #TeamMeIcon=icon_team_me #rtIcon=icon_add #iCMD=: #TeamChatId=" + ids[CHANNEL_CHAT] + " #TeamStreamId=" + ids[CHANNEL_STREAM] + " #TeamBotId=" + ids[CHANNEL_BOT] + " #Style=" + style + " #teamFreeMax=" + freeLimits + " #teamMax=" + paidLimits;
            nvs.add(new NameValue("transferinfo", transInfo));
        } else {
            return;
        }

        EventProxy.getInstance().eventApi(null, nvs, new EventCallback() {
            @Override
            public synchronized void callback(Event event) {
                if (ret == 1) {
                    ids[channelType] = event.ID;
                    // Indexes 0 to 2 are channels; the last channel to succeed sees all three
                    // flags set and requests the team.
                    if (channelType < CHANNEL_TEAM) {
                        flags[channelType] = true;
                        if (flags[CHANNEL_CHAT] && flags[CHANNEL_STREAM] && flags[CHANNEL_BOT]) {
                            createEvent(CHANNEL_TEAM);
                        }
                    } else {
                        // mTeam must be set before addHostAsMember and updateChannelOriginalId
                        // run, because both read its ID.
                        mTeam = event;
                        flags[CHANNEL_TEAM] = true;
                        addHostAsMember();
                        createDefaultRoom(teamTitle + " Talk", 65, ids[CHANNEL_CHAT]);
                        createDefaultRoom(teamTitle + " Bulletin Board", 69, ids[CHANNEL_BOT]);
                        // The originalid updates are not tracked, so createFinish does not wait
                        // for them.
                        updateChannelOriginalId(ids[CHANNEL_CHAT]);
                        updateChannelOriginalId(ids[CHANNEL_BOT]);
                        updateChannelOriginalId(ids[CHANNEL_STREAM]);
                    }
                } else {
                    // Any result other than 1, for a channel or for the team, ends this run with
                    // the failure toast.
                    createFailed();
                }
            }
        });
    }

    /**
     * Sends :+<profile id> as a command on the team event; memberAdded is set whatever result the
     * callback carries.
     */
    private void addHostAsMember() {
        EventProxy.getInstance().command(mTeam.ID, ":+" + AppConfiguration.get().PROFILE_ID, null, null, new CommandCallback() {
            @Override
            public void callback() {
                memberAdded = true;
                createFinish();
            }
        });
    }

    private void createDefaultRoom(String title, final int type, final Long refId) {
        List<NameValue> likeProperyList = NameValue.list();
        likeProperyList.add(new NameValue("title", title));
        likeProperyList.add(new NameValue("type", type));
        likeProperyList.add(new NameValue("referenceid", refId));

        LikeProxy.getInstance().likeApi(1037556L, null, likeProperyList, new LikeCallback() {
            @Override
            public void callback(Like bean) {
                if (ret == 1 && bean != null) {
                    String cmd = ":+" + bean.ID + "+@" + AppConfiguration.get().ACCOUNT_ID + "|";
                    EventProxy.getInstance().command(1037556L, cmd, null, null, new CommandCallback() {
                        @Override
                        public void callback() {
                            if (type == 65) {
                                defaultChatCreated = true;
                            } else {
                                defaultBotCreated = true;
                            }
                            createFinish();
                        }
                    });
                } else {
                    // A failed or empty Like result leaves that room's flag false, so a retry
                    // creates the room again.
                    createFailed();
                }
            }
        });
    }

    /**
     * Sets the channel event's originalid to the team id; nothing is done with the response.
     */
    private void updateChannelOriginalId(Long eventId) {
        List<NameValue> nvs = NameValue.list();
        nvs.add(new NameValue("originalid", mTeam.ID));
        EventProxy.getInstance().eventApi(eventId, nvs, new EventCallback() {
            @Override
            public void callback(Event event) {

            }
        });
    }

    /**
     * The hide and the toast both go through runOnUiThread, so this can be called from any
     * callback.
     */
    private void createFailed() {
        hideProgress();
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mActivity, "Create failed, please retry.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void hideProgress() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Several failed requests may each ask to hide the same dialog
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    /**
     * Finishes only when the host member and both default rooms are done. If a room request fails,
     * the callback never fires; the dialog is hidden and an error is shown.
     */
    private void createFinish() {
        if (memberAdded && defaultChatCreated && defaultBotCreated) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCallback.callback(mTeam);
                }
            });

            // A dialog already hidden after a failure is not hidden again.
            if (progressDialog != null && progressDialog.isShowing()) {
                hideProgress();
            }
        }
    }

    /**
     * Receives the finished team on the UI thread.
     */
    public interface CreateCallback {

        public void callback(Event team);

    }
}
