/*
 * Follows a two-player poker hand by turning each incoming command into table and player state,
 * then redrawing three tiles from that state. A receiver chosen by the room's SubType (API at 99
 * and above, IRC below) passes commands to one callback. In that callback updateContext changes
 * the pool and each player's bet, money and state first, and renderCommand then draws from the new
 * values, so the two must run in that order. Each command is credited to a player by comparing its
 * fromId with the host's IRC id, so any sender other than the host counts as the opponent.
 * playRecord clears the model and the tiles, then asks the receiver to load one record.
 */
package com.garmeren.android.poker.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garmeren.android.EventBus;
import com.garmeren.android.model.Like;
import com.garmeren.android.poker.R;
import com.garmeren.android.poker.core.command.BaseCommand;
import com.garmeren.android.poker.core.command.CallCommand;
import com.garmeren.android.poker.core.command.CheckCommand;
import com.garmeren.android.poker.core.command.ConnectCommand;
import com.garmeren.android.poker.core.command.DealCommand;
import com.garmeren.android.poker.core.command.FoldCommand;
import com.garmeren.android.poker.core.command.RaiseCommand;
import com.garmeren.android.poker.core.command.ResultCommand;
import com.garmeren.android.poker.core.event.PlayFinishEvent;
import com.garmeren.android.poker.core.model.Player;
import com.garmeren.android.poker.core.model.Table;
import com.garmeren.android.poker.core.watch.APIWatchReceiver;
import com.garmeren.android.poker.core.watch.IRCWatchReceiver;
import com.garmeren.android.poker.core.watch.WatchReceiver;
import com.garmeren.android.poker.view.PlayerCardTile;
import com.garmeren.android.poker.view.TableCardTile;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

public class GamePlayerFragment extends Fragment {

    /**
     * Called when a hand ends in a room with SubType 99 or more, either from the out button or
     * from a PlayFinishEvent on the bus.
     */
    public interface OnPlayFinishListener {
        void onFinish();
    }

    /**
     * Only newInstance sets this, so it is null in a fragment the system recreates; every call to
     * it checks for null first.
     */
    private OnPlayFinishListener mListener;
    private Like room;
    private Table mTable;
    private Player mHostPlayer;
    private Player mOpponentPlayer;
    /**
     * Read from the room's extra info in onViewCreated; every command's sender is compared with
     * this value to pick host or opponent.
     */
    private String hostIrcId;
    /**
     * Created in configDataReceiver and released in onDestroy.
     */
    private WatchReceiver mReceiver;

    private View outBtn;
    private PlayerCardTile hostTile;
    private PlayerCardTile otherTile;
    private TableCardTile tableTile;

    /**
     * Room and listener are set as fields; the room also goes in the arguments as JSON, so a
     * fragment recreated by the system after process death gets it back. The listener cannot go
     * in a Bundle and is null then.
     */
    public static GamePlayerFragment newInstance(Like room, OnPlayFinishListener listener){
        GamePlayerFragment fragment = new GamePlayerFragment();
        fragment.room = room;
        fragment.mListener = listener;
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
            // Reads the JSON copy only when the field is empty, so a fragment built by newInstance
            // keeps the object it was given.
            if (room == null)
                room = new Gson().fromJson(args.getString("room"), Like.class);
        }

        // A first table, replaced in onViewCreated at the same time both players are created.
        mTable = new Table(0);
        // Registration lasts from onCreate to onDestroy, not just while the view exists.
        EventBus.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game_player, container, false);

        outBtn = view.findViewById(R.id.out_btn);
        outBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // SubType 99 and above is the same threshold that picks the API receiver; those
                // rooms hand control back to the listener, and the others close the whole
                // activity.
                if (room.SubType >= 99) {
                    if (mListener != null) {
                        mListener.onFinish();
                    }
                } else {
                    getActivity().finish();
                }
            }
        });

        LinearLayout tableLayout = view.findViewById(R.id.table_layout);
        // The opponent, table and host tiles are all built into the same table_layout.
        otherTile = new PlayerCardTile(getContext(), tableLayout).createTile();
        otherTile.setshowCardFlag(true);
        tableTile = new TableCardTile(getContext(), tableLayout).createTile();
        hostTile = new PlayerCardTile(getContext(), tableLayout).createTile();
        hostTile.setshowCardFlag(true);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Both players start with zero money; after a starting deal their money goes negative by
        // the blind each one posted.
        hostIrcId = room.getExtraInfo("pokerIrcHostId");
        hostTile.setPlayerInfo(room.getAccountName(), 0);
        otherTile.setPlayerInfo(room.getExtraInfo("opponentUserName"), 0);
        mTable = new Table(0);
        mHostPlayer = new Player(hostIrcId, 0);
        mOpponentPlayer = new Player(room.getExtraInfo("opponentIrcId"), 0);

        // Runs after the players exist, because the callback's updateContext writes into them.
        configDataReceiver();
    }

    private void configDataReceiver(){
        // onReceive applies and draws every command. onLoad applies every command but draws only
        // deals, so the tiles refresh once at each deal.
        WatchReceiver.DataCallback callback = new WatchReceiver.DataCallback() {
            @Override
            public void onReceive(BaseCommand command) {
                updateContext(command);
                renderCommand(command);
            }

            @Override
            public void onLoad(BaseCommand command) {
                updateContext(command);

                if(command instanceof DealCommand){
                    renderCommand(command);
                }
            }
        };

        if (room.SubType >= 99) {
            mReceiver = new APIWatchReceiver(getContext(), room);
        } else {
            mReceiver = new IRCWatchReceiver(getContext(), room);
        }

        mReceiver.init();
        mReceiver.setCallback(callback);
    }

    /**
     * Changes the model only, with one branch per command type; a ConnectCommand changes nothing.
     * States set here are 1 after a deal, 2 call, 3 check, 4 raise, 5 fold, 6 winner and 7 loser.
     */
    private void updateContext(BaseCommand command){
        if(command instanceof ConnectCommand){

        }else if(command instanceof DealCommand){
            DealCommand dealCommand = (DealCommand)command;

            if(dealCommand.fromId.equals(hostIrcId)){ //Host is the dealer
                mHostPlayer.isDealer = true;
                mOpponentPlayer.isDealer = false;
                // tableState 0 posts the blinds: the dealer puts in CashPoints and the other
                // player twice that. With CashPoints 10 and the host dealing, the host has bet 10
                // and money -10, the opponent has bet 20 and money -20, and the pool is 30.
                if(dealCommand.tableState == 0) {
                    mHostPlayer.bet = room.CashPoints;
                    mHostPlayer.money = -room.CashPoints;
                    mOpponentPlayer.bet = room.CashPoints * 2;
                    mOpponentPlayer.money = -room.CashPoints * 2;
                    mTable.pool = room.CashPoints * 3;
                }else{
                    mHostPlayer.bet = 0;
                    mOpponentPlayer.bet = 0;
                }

            }else{ //Opponent is the dealer
                mHostPlayer.isDealer = false;
                mOpponentPlayer.isDealer = true;
                if(dealCommand.tableState == 0) {
                    mHostPlayer.bet = room.CashPoints*2;
                    mHostPlayer.money = -room.CashPoints*2;
                    mOpponentPlayer.bet = room.CashPoints;
                    mOpponentPlayer.money = -room.CashPoints;
                    mTable.pool = room.CashPoints * 3;
                }else{
                    mHostPlayer.bet = 0;
                    mOpponentPlayer.bet = 0;
                }
            }
            mHostPlayer.state = 1;
            mOpponentPlayer.state = 1;
        }else if(command instanceof CheckCommand) {
            if (command.fromId.equals(hostIrcId)) {
                mHostPlayer.state = 3;
            }else{
                mOpponentPlayer.state = 3;
            }
        }else if(command instanceof CallCommand) {
            CallCommand callCommand = (CallCommand)command;

            // The amount is added to the pool and to the caller's bet and taken from their money.
            // From the blinds example, a host call of 10 makes the pool 40, host bet 20 and host
            // money -20.
            mTable.pool += callCommand.bet;
            if (callCommand.fromId.equals(hostIrcId)) {
                mHostPlayer.state = 2;
                mHostPlayer.money -= callCommand.bet;
                mHostPlayer.bet += callCommand.bet;
            }else{
                mOpponentPlayer.state = 2;
                mOpponentPlayer.money -= callCommand.bet;
                mOpponentPlayer.bet += callCommand.bet;
            }
        }else if(command instanceof RaiseCommand){
            RaiseCommand raiseCommand = (RaiseCommand)command;

            mTable.pool += raiseCommand.bet;
            if(raiseCommand.fromId.equals(hostIrcId)) {
                mHostPlayer.state = 4;
                mHostPlayer.money -= raiseCommand.bet;
                mHostPlayer.bet += raiseCommand.bet;
            }else{
                mOpponentPlayer.state = 4;
                mOpponentPlayer.money -= raiseCommand.bet;
                mOpponentPlayer.bet += raiseCommand.bet;
            }
        }else if(command instanceof FoldCommand){
            // A fold zeroes the folder's bet but leaves money and the pool alone; the pot moves
            // only on a ResultCommand.
            if(command.fromId.equals(hostIrcId)){
                mHostPlayer.state = 5;
                mHostPlayer.bet = 0;
            }else{
                mOpponentPlayer.state = 5;
                mOpponentPlayer.bet = 0;
            }
        }else if(command instanceof ResultCommand){
            ResultCommand resultCommand = (ResultCommand)command;

            // The winner's money gains the whole pool. After the call example (pool 40, both
            // players at -20), a host win makes host money 20 while the opponent stays at -20.
            if(resultCommand.winnerId.equals(hostIrcId)){
                mHostPlayer.money += mTable.pool;
                mHostPlayer.bet = 0;
                mHostPlayer.state = 6;
                mOpponentPlayer.bet = 0;
                mOpponentPlayer.state = 7;
            }else{
                mOpponentPlayer.money += mTable.pool;
                mOpponentPlayer.bet = 0;
                mOpponentPlayer.state = 6;
                mHostPlayer.bet = 0;
                mHostPlayer.state = 7;
            }

            // Emptied after the payout; the next deal with tableState 0 sets it again.
            mTable.pool = 0;;
        }
    }

    /**
     * Draws from the values updateContext has just written, so it has to be called after it for
     * the same command.
     */
    private void renderCommand(BaseCommand command){
        if(command instanceof ConnectCommand){

        }else if(command instanceof DealCommand){
            DealCommand dealCommand = (DealCommand)command;

            tableTile.renderCommand(mTable, command);
            // At the start of a hand both player tiles render the deal itself; on later deals they
            // only refresh from the players' new bets and states.
            if(dealCommand.tableState == 0) {
                hostTile.renderCommand(mHostPlayer, dealCommand);
                otherTile.renderCommand(mOpponentPlayer, dealCommand);
            }else{
                hostTile.setInfo(mHostPlayer);
                otherTile.setInfo(mOpponentPlayer);
            }
        } else if (command instanceof CheckCommand) {
            if (command.fromId.equals(hostIrcId)) {
                hostTile.renderCommand(mHostPlayer, command);
            } else {
                otherTile.renderCommand(mOpponentPlayer, command);
            }
        } else if(command instanceof CallCommand){
            CallCommand callCommand = (CallCommand)command;

            if(callCommand.fromId.equals(hostIrcId)){
                hostTile.renderCommand(mHostPlayer, callCommand);
            }else {
                otherTile.renderCommand(mOpponentPlayer, callCommand);
            }
            tableTile.renderCommand(mTable, command);
        }else if(command instanceof RaiseCommand){
            RaiseCommand raiseCommand = (RaiseCommand)command;

            if(raiseCommand.fromId.equals(hostIrcId)){
                hostTile.renderCommand(mHostPlayer, raiseCommand);
            }else{
                otherTile.renderCommand(mOpponentPlayer, raiseCommand);
            }
            tableTile.renderCommand(mTable, command);
        }else if(command instanceof FoldCommand){
            if(command.fromId.equals(hostIrcId)){
                hostTile.renderCommand(mHostPlayer, command);
            }else{
                otherTile.renderCommand(mOpponentPlayer, command);
            }
        }else if(command instanceof ResultCommand){
            ResultCommand resultCommand = (ResultCommand)command;

            // A result updates all three tiles, because it changes the pool and both players.
            tableTile.renderCommand(mTable, resultCommand);
            hostTile.renderCommand(mHostPlayer, resultCommand);
            otherTile.renderCommand(mOpponentPlayer, resultCommand);
        }
    }

    @Override
    public void onDestroy() {
        // Null when the view was never created, since configDataReceiver is where it gets set.
        if(mReceiver != null){
            mReceiver.destroy();
        }
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void whenPlayFinish(PlayFinishEvent event){
        // Does something only when a listener was passed to newInstance.
        if(mListener != null){
            mListener.onFinish();
        }
    }

    /**
     * Needs the view to exist already, since it uses the players, tiles and receiver created
     * there. Model and tiles are cleared first so the loaded record's commands build up from zero.
     */
    public void playRecord(int index){
        mTable.reset();
        mHostPlayer.reset();
        mOpponentPlayer.reset();
        tableTile.clear();
        hostTile.clear();
        otherTile.clear();

        mReceiver.load(index);
    }
}
