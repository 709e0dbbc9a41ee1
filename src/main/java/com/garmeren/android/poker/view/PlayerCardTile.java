/*
 * Builds and updates one player's panel in a row: createTile inflates it into the container with
 * equal weight and adds two PokerCardTile hand cards, and every other method uses the views it
 * finds, so it must run first. renderCommand maps a game command plus the player's current Player
 * state to the panel: a connect shows STATES[1], a deal at tableState 0 sets the hand for the
 * player it belongs to, and a result turns both hand cards face up. Other commands only refresh
 * money, state, bet and the dealer flag through setInfo.
 */
package com.garmeren.android.poker.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.poker.R;
import com.garmeren.android.poker.core.command.BaseCommand;
import com.garmeren.android.poker.core.command.CallCommand;
import com.garmeren.android.poker.core.command.CheckCommand;
import com.garmeren.android.poker.core.command.ConnectCommand;
import com.garmeren.android.poker.core.command.DealCommand;
import com.garmeren.android.poker.core.command.FoldCommand;
import com.garmeren.android.poker.core.command.RaiseCommand;
import com.garmeren.android.poker.core.command.ResultCommand;
import com.garmeren.android.poker.core.model.Player;

public class PlayerCardTile {

    private Context mContext;
    private LinearLayout mContainer;
    private View dealerFlagView;
    private TextView nameView;
    private TextView moneyView;
    private TextView stateView;
    private TextView betView;
    private PokerCardTile handView1;
    private PokerCardTile handView2;
    /**
     * Hand cards are dealt face down unless setshowCardFlag(true) was called before the deal.
     */
    private boolean showCard = false;

    public PlayerCardTile(Context context, LinearLayout container){
        mContext = context;
        mContainer = container;
    }

    public PlayerCardTile createTile(){
        View v = LayoutInflater.from(mContext).inflate(R.layout.player_card_layout, mContainer, false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Weight 1 with MATCH_PARENT lets several panels in the same container split it equally.
        params.weight = 1;
        mContainer.addView(v, params);

        dealerFlagView = v.findViewById(R.id.dealer_flag_view);
        nameView = (TextView) v.findViewById(R.id.player_name_view);
        moneyView = (TextView) v.findViewById(R.id.player_money_view);
        stateView = (TextView) v.findViewById(R.id.state_text_view);
        betView = (TextView) v.findViewById(R.id.bet_view);

        LinearLayout handCardLayout = (LinearLayout) v.findViewById(R.id.hand_card_layout);
        handView1 = new PokerCardTile(mContext, handCardLayout).createTile();
        handView2 = new PokerCardTile(mContext, handCardLayout).createTile();

        return this;
    }

    public void setshowCardFlag(boolean showCardFlag){
        showCard = showCardFlag;
    }

    /**
     * Resets to a waiting seat with zeros and both cards face down; the name is kept.
     */
    public void clear(){
        dealerFlagView.setVisibility(View.INVISIBLE);
        moneyView.setText("0");
        stateView.setText("Waiting");
        betView.setText("0");
        handView1.clearCard();
        handView2.clearCard();
    }

    public void renderCommand(Player player, BaseCommand command){
        if(command instanceof ConnectCommand){
            stateView.setText(Player.STATES[1]);
        }else if(command instanceof DealCommand){
            DealCommand dealCommand = (DealCommand) command;
            if(dealCommand.tableState == 0){
                // A deal reaches every panel, so only the player whose id equals belongId takes
                // the cards, and the list needs at least two; deals with other tableState values
                // change just the info here.
                if(dealCommand.belongId.equals(player.id)){
                    handView1.setCard(showCard, dealCommand.cards.get(0));
                    handView2.setCard(showCard, dealCommand.cards.get(1));
                }
            }
            setInfo(player);
        }else if(command instanceof CallCommand){
            setInfo(player);
        }else if(command instanceof CheckCommand){
            setInfo(player);
        }else if(command instanceof FoldCommand){
            setInfo(player);
        }else if(command instanceof RaiseCommand){
            setInfo(player);
        }else if(command instanceof ResultCommand){
            setInfo(player);
            // Reveals both hand cards even when showCard is false.
            handView1.showCard();
            handView2.showCard();
        }
    }

    public void setInfo(Player player){
        moneyView.setText(player.money + "");
        // player.state is used as an index, so it must lie within Player.STATES.
        stateView.setText(Player.STATES[player.state]);
        betView.setText(player.bet + "");
        dealerFlagView.setVisibility(player.isDealer ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The money set here is replaced by the next setInfo.
     */
    public void setPlayerInfo(String name, int money){
        nameView.setText(name);
        moneyView.setText(money+"");
    }


}
