/*
 * Links a GameController to the instant-messaging channel and the event bus. Local moves go
 * through sendCommand, which sends them to the peer and then applies them. Peer messages arrive as
 * bus events, are parsed, applied and passed on to mCallback. Commands the controller emits are
 * forwarded to the peer unless they are OperableCommand or FinishCommand, and each sent message is
 * also posted as a backup event. The proxy registers on the bus when built, so dispose must
 * unregister it and cancel any pending next hand.
 */
package com.garmeren.android.poker.core;

import android.content.Context;
import android.os.Handler;

import com.garmeren.android.EventBus;
import com.garmeren.android.events.IMMessageEvent;
import com.garmeren.android.poker.core.command.BaseCommand;
import com.garmeren.android.poker.core.command.FinishCommand;
import com.garmeren.android.poker.core.command.OperableCommand;
import com.garmeren.android.poker.core.command.ResultCommand;
import com.garmeren.android.poker.core.event.BackupMessageEvent;
import com.garmeren.android.poker.core.event.GameServerInitialEvent;
import com.garmeren.android.poker.core.model.Player;
import com.garmeren.android.poker.core.model.Table;
import com.garmeren.android.service.IMService;
import com.squareup.otto.Subscribe;

public class GameProxy {
    private Context mContext;
    private Handler mainHandler = new Handler();
    public GameProxyCallback mCallback;
    private GameController mController;

    public interface GameProxyCallback {
        void commandCallback(BaseCommand command);
    }

    public GameProxy(Context context, int size, String hostId, int money, String selfId, int otherMoney) {
        mContext = context;
        EventBus.getBus().register(this);
        mController = new GameController(size, hostId, money, selfId, otherMoney);
        mController.setCallback(new GameController.GameCallback() {
            @Override
            public void initial(final String hostId, final String selfId) {
                // The initial event is posted through the main Handler instead of from inside the
                // controller call.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getBus().post(new GameServerInitialEvent(hostId, selfId));
                    }
                });
            }

            @Override
            public void destroy() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            public void callback(BaseCommand command) {
                // Turn notices and game ends are not sent to the peer, but every command still
                // reaches mCallback.
                if (!(command instanceof OperableCommand) && !(command instanceof FinishCommand)) {
                    sendIMMessage(command);
                }
                mCallback.commandCallback(command);
            }
        });
    }

    public void setCallback(GameProxyCallback callback) {
        mCallback = callback;
    }

    public Table getTable() {
        return mController.getTable();
    }

    public Player getPlayer(String id) {
        return mController.getTable().getTruePlayer(id);
    }

    public void sendCommand(BaseCommand command) {
        sendIMMessage(command);
        mController.onReceiveCommand(command);
    }

    public void sendIMMessage(BaseCommand command) {
        // Also posts a backup event tagged with the current round and flagged true only for
        // results.
        IMService.sendMessage(mContext, command.toString());
        EventBus.getBus().post(new BackupMessageEvent(command instanceof ResultCommand, mController.getRound(), command.toString()));
    }

    @Subscribe
    public void whenIMMessageComming(IMMessageEvent event) {
        // The command is applied to the controller before mCallback sees it, so the callback reads
        // the updated table.
        BaseCommand command = BaseCommand.parseCommand(event.text);
        mController.onReceiveCommand(command);
        mCallback.commandCallback(command);
    }

    public int getMaxBet() {
        return mController.getTable().maxBet;
    }

    public void dispose() {
        EventBus.getBus().unregister(this);
        mController.dispose();
    }
}
