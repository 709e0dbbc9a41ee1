/*
 * Runs a two-player poker table screen for the local user, either as host (banker) or as guest.
 * onViewCreated compares the user's IRC id with the room's host id and loads the needed profiles.
 * Each loaded profile is posted as a JoinGameEvent, drawn on its tile and passed to startupGame,
 * which creates a single GameProxy once enough profiles are known and then joins the room's IRC
 * channel. Commands from the proxy and those sent by the local buttons both go through configView,
 * which redraws the three tiles and shows or hides the action buttons. onDestroy disposes the
 * proxy, leaves the channel and unregisters from the bus.
 */
package com.garmeren.android.poker.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.events.IMJoinPartEvent;
import com.garmeren.android.events.IMQuitEvent;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.poker.R;
import com.garmeren.android.poker.core.GameProxy;
import com.garmeren.android.poker.core.command.BaseCommand;
import com.garmeren.android.poker.core.command.CallCommand;
import com.garmeren.android.poker.core.command.CheckCommand;
import com.garmeren.android.poker.core.command.ConnectCommand;
import com.garmeren.android.poker.core.command.DisconnectCommand;
import com.garmeren.android.poker.core.command.FinishCommand;
import com.garmeren.android.poker.core.command.FoldCommand;
import com.garmeren.android.poker.core.command.OperableCommand;
import com.garmeren.android.poker.core.command.OutCommand;
import com.garmeren.android.poker.core.command.RaiseCommand;
import com.garmeren.android.poker.core.event.FinishAndResultEvent;
import com.garmeren.android.poker.core.event.GameServerDestroyEvent;
import com.garmeren.android.poker.core.event.JoinGameEvent;
import com.garmeren.android.poker.view.PlayerCardTile;
import com.garmeren.android.poker.view.TableCardTile;
import com.garmeren.android.service.IMService;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

public class GameControlFragment extends Fragment {
    /**
     * Filled by loadProfile; selfProfile gates the ready button, and startupGame reads both
     * profiles' CashPoints.
     */
    private Event selfProfile, opponentProfile;
    private String selfIrcId, hostIrcId, ircRoomId;
    /**
     * Null until startupGame succeeds, and set back to null in onDestroy.
     */
    private GameProxy mGameProxy;
    private Like room;
    private PlayerCardTile opponentTile, selfTile;
    private TableCardTile tableTile;
    private View actionLayout, betLayout;
    private TextView readyBtn, raiseBtn, betBtn;
    private SeekBar betSeekBar;
    private View foldBtn, checkBtn, callBtn;

    /**
     * The room is set on the field for immediate use and also stored as JSON in the arguments, so
     * onCreate can rebuild it when the fragment is recreated without the field.
     */
    public static GameControlFragment newInstance(Like room) {
        GameControlFragment fragment = new GameControlFragment();
        fragment.room = room;
        Bundle args = new Bundle();
        args.putString("room", new Gson().toJson(room));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // The field wins when newInstance already set it; only a recreated fragment parses the
            // JSON copy.
            if (room == null)
                room = new Gson().fromJson(args.getString("room"), Like.class);
        }
        EventBus.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_game_control, container, false);
        actionLayout = layout.findViewById(R.id.action_layout);
        LinearLayout tableLayout = (LinearLayout) layout.findViewById(R.id.table_layout);
        // Only the self tile has showCardFlag set to true; the opponent's cards stay hidden.
        opponentTile = new PlayerCardTile(getContext(), tableLayout).createTile();
        opponentTile.setshowCardFlag(false);
        tableTile = new TableCardTile(getContext(), tableLayout).createTile();
        selfTile = new PlayerCardTile(getContext(), tableLayout).createTile();
        selfTile.setshowCardFlag(true);

        betLayout = layout.findViewById(R.id.bet_layout);
        betSeekBar = (SeekBar) layout.findViewById(R.id.bet_seek_view);
        betBtn = (TextView) layout.findViewById(R.id.bet_btn);
        readyBtn = (TextView) layout.findViewById(R.id.ready_btn);
        this.raiseBtn = (TextView) layout.findViewById(R.id.raise_btn);
        callBtn = layout.findViewById(R.id.call_btn);
        checkBtn = layout.findViewById(R.id.check_btn);
        foldBtn = layout.findViewById(R.id.fold_btn);

        betSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // min comes from the tag the raise button sets before resetting progress, and the
                // range above it is the player's remaining money. Example: min 30 and money 230
                // give max 200, so progress 50 yields 30 + 200 * 50 / 100 = 130, progress 0 yields
                // 30 and progress 100 yields 230.
                int min = (Integer) seekBar.getTag();
                int max = mGameProxy.getTable().getTruePlayer(selfIrcId).money - min;
                if (max > 0) {
                    int bet = min + max * i / 100;
                    betBtn.setText("" + bet);
                    betBtn.setTag(new Integer(bet));
                } else {
                    // When money does not exceed min, every slider position bets exactly min.
                    betBtn.setText("" + min);
                    betBtn.setTag(new Integer(min));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Toggles the bet panel; opening it resets the slider and the bet button to the minimum
        // raise.
        raiseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (betLayout.getVisibility() != View.VISIBLE) {
                    betLayout.setVisibility(View.VISIBLE);
                    // The minimum raise is what is still owed to match the highest bet, plus 10.
                    // Example: highest bet 50 and own bet 20 give 40.
                    Integer min = mGameProxy.getMaxBet() - mGameProxy.getTable().getTruePlayer(selfIrcId).bet + 10;
                    betSeekBar.setTag(min);
                    betSeekBar.setProgress(0);
                    // Set directly because setProgress(0) fires no change callback when the
                    // progress is already 0.
                    betBtn.setTag(min);
                    betBtn.setText("" + min);
                } else {
                    betLayout.setVisibility(View.GONE);
                }
            }
        });

        checkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each action hides the controls, sends its command, then passes the same command
                // to configView to redraw the local view.
                actionLayout.setVisibility(View.INVISIBLE);
                betLayout.setVisibility(View.GONE);
                CheckCommand command = new CheckCommand(selfIrcId);
                mGameProxy.sendCommand(command);
                configView(command);
            }
        });

        callBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionLayout.setVisibility(View.INVISIBLE);
                betLayout.setVisibility(View.GONE);
                // The call amount is what is still owed to match the highest bet; for example, a
                // highest bet of 50 and an own bet of 20 give 30.
                CallCommand command = new CallCommand(selfIrcId, mGameProxy.getMaxBet() - mGameProxy.getTable().getTruePlayer(selfIrcId).bet);
                mGameProxy.sendCommand(command);
                configView(command);
            }
        });

        foldBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionLayout.setVisibility(View.INVISIBLE);
                betLayout.setVisibility(View.GONE);
                FoldCommand command = new FoldCommand(selfIrcId);
                mGameProxy.sendCommand(command);
                configView(command);
            }
        });

        readyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // executeReady reads selfProfile.CashPoints, so the click does nothing until the
                // user's own profile has loaded.
                if (selfProfile != null) {
                    executeReady(true);
                }
            }
        });

        betBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionLayout.setVisibility(View.INVISIBLE);
                // The amount is the Integer tag left by the raise button or by the slider.
                RaiseCommand command = new RaiseCommand(selfIrcId, (Integer) betBtn.getTag());
                mGameProxy.sendCommand(command);
                betLayout.setVisibility(View.GONE);
                configView(command);
            }
        });

        return layout;
    }

    /**
     * Puts the ready button into a disabled waiting state. With send true it also announces the
     * player with a ConnectCommand carrying the profile's CashPoints; the host calls it with false
     * once its own profile loads.
     */
    private void executeReady(boolean send) {
        readyBtn.setText("Waiting");
        readyBtn.setBackgroundColor(0x00000000);
        readyBtn.setEnabled(false);
        if (send) {
            ConnectCommand command = new ConnectCommand(selfIrcId, selfProfile.CashPoints);
            mGameProxy.sendCommand(command);
        }
    }

    /**
     * Requires mGameProxy to exist, since it is used without a check.
     */
    public void executeOutGame() {
        OutCommand command = new OutCommand(selfIrcId);
        mGameProxy.sendCommand(command);
    }

    public boolean isPlaying() {
        // Returns false before a proxy exists.
        return mGameProxy != null && mGameProxy.getTable().isBusy;
    }

    public Event getOpponentProfile() {
        return opponentProfile;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        selfIrcId = IMService.getIMID();
        hostIrcId = room.getExtraInfo("pokerIrcHostId");
        ircRoomId = "#pir" + room.ID;
        // The host loads only its own profile. A guest also loads the profile for room.AccountID,
        // which becomes the opponent because it does not match the guest's own account.
        if (selfIrcId.equals(hostIrcId)) {
            loadProfile(AppConfiguration.get().ACCOUNT_ID);
        } else {
            loadProfile(room.AccountID);
            loadProfile(AppConfiguration.get().ACCOUNT_ID);
        }
    }

    private void loadProfile(Long accountID) {
        // The result is handed to the UI thread, and it is skipped when the fragment has no
        // activity.
        UserProxy.getInstance().getProfile(accountID, new EventCallback() {
            @Override
            public void callback(final Event profile) {
                if (ret == 1) {
                    if (profile != null && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                EventBus.getBus().post(new JoinGameEvent(profile));
                                // A profile is the user's own when its AccountID matches the
                                // configured account; any other becomes the opponent. Both
                                // branches call startupGame, which acts only once enough is known.
                                if (profile.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                                    GameControlFragment.this.selfProfile = profile;
                                    selfTile.setPlayerInfo(profile.getAccountName(), profile.CashPoints);
                                    if (selfIrcId.equals(hostIrcId)) {
                                        executeReady(false);
                                    }
                                    startupGame();
                                } else if (profile != null) {
                                    GameControlFragment.this.opponentProfile = profile;
                                    opponentTile.setPlayerInfo(profile.getAccountName(), profile.CashPoints);
                                    startupGame();
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Called once per loaded profile; the null check together with synchronized keeps it to a
     * single GameProxy. Example: for a guest whose own profile loads first, this returns without
     * starting, and the proxy is made when the opponent's profile arrives.
     */
    private synchronized void startupGame() {
        if (mGameProxy != null) {
            return;
        }
        boolean canStartup = false;
        int bankerBalance = 0, playerBalance = 0;
        String bankerId = null, playerId = null;
        // The host starts with only its own profile, so playerId stays null and playerBalance
        // stays 0.
        if (selfIrcId.equals(hostIrcId)) {
            bankerId = hostIrcId;
            bankerBalance = selfProfile.CashPoints;
            canStartup = true;
        } else if (selfProfile != null && opponentProfile != null) {
            bankerId = hostIrcId;
            playerId = selfIrcId;
            // For a guest the banker is the host, funded from the opponent profile's CashPoints.
            bankerBalance = opponentProfile.CashPoints;
            playerBalance = selfProfile.CashPoints;
            canStartup = true;
        }
        if (canStartup) {
            mGameProxy = new GameProxy(getContext(), room.CashPoints, bankerId, bankerBalance, playerId, playerBalance);
            mGameProxy.setCallback(new GameProxy.GameProxyCallback() {
                @Override
                public void commandCallback(BaseCommand baseCommand) {
                    GameControlFragment.this.configView(baseCommand);
                }
            });

            // The channel is joined only after the proxy and its callback are in place.
            IMService.joinChannel(getContext(), ircRoomId);
        }
    }

    private void configView(BaseCommand baseCommand) {
        // Every command redraws all three tiles before the buttons are adjusted.
        selfTile.renderCommand(mGameProxy.getTable().getTruePlayer(selfIrcId), baseCommand);
        opponentTile.renderCommand(mGameProxy.getTable().getFalsePlayer(selfIrcId), baseCommand);
        tableTile.renderCommand(mGameProxy.getTable(), baseCommand);
        if (baseCommand instanceof OperableCommand) {
            if (((OperableCommand) baseCommand).enable) {
                actionLayout.setVisibility(View.VISIBLE);
                readyBtn.setVisibility(View.GONE);
                foldBtn.setVisibility(View.VISIBLE);
                this.raiseBtn.setVisibility(View.VISIBLE);
                // Check replaces call when the user's own bet already equals the highest bet,
                // since nothing is owed.
                if (mGameProxy.getMaxBet() == mGameProxy.getTable().getTruePlayer(selfIrcId).bet) {
                    checkBtn.setVisibility(View.VISIBLE);
                    callBtn.setVisibility(View.GONE);
                } else {
                    checkBtn.setVisibility(View.GONE);
                    callBtn.setVisibility(View.VISIBLE);
                }
                // With no bet on the table, the raise button reads Bet.
                raiseBtn.setText(mGameProxy.getMaxBet() == 0 ? "Bet" : "Raise");
            } else {
                // A disabled operable command hides the actions and brings back the ready button.
                actionLayout.setVisibility(View.INVISIBLE);
                readyBtn.setVisibility(View.VISIBLE);
            }
        } else if (baseCommand instanceof FinishCommand) {
            // A finished game is announced on the bus with both a server-destroy event and a
            // finish-and-result event.
            EventBus.getBus().post(new GameServerDestroyEvent());
            EventBus.getBus().post(new FinishAndResultEvent());
        }
    }

    @Subscribe
    public void whenSomeoneJoin(IMJoinPartEvent event) {
        // action 1: someone joined the channel
        if (event.action == 1 && opponentProfile == null) {
            // Join notices for the user's own account are ignored; other joins load a profile as
            // the opponent until opponentProfile is set.
            if (event.accountId.longValue() != AppConfiguration.get().ACCOUNT_ID.longValue()) {
                loadProfile(event.accountId);
            }
        }
    }

    @Subscribe
    public void whenSomeQuit(IMQuitEvent event) {
        DisconnectCommand command = new DisconnectCommand(event.ircId);
        // mGameProxy is null before startupGame succeeds; there is no game to disconnect from yet.
        if (mGameProxy != null) {
            mGameProxy.sendCommand(command);
        }
    }

    @Override
    public void onDestroy() {
        // The proxy is disposed and cleared first, then the channel is left and the bus
        // unregistered.
        if (mGameProxy != null) {
            mGameProxy.dispose();
            mGameProxy = null;
        }
        IMService.partChannel(getContext());
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }
}
