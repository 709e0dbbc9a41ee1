/*
 * Builds and updates the table panel: createTile inflates it into the container with equal weight,
 * finds the pot text and adds five PokerCardTile slots, all hidden at first. renderCommand applies
 * a game command and the current Table: deals choose slots by tableState, and every command except
 * a connect rewrites the pot text from table.pool. clear returns the panel to an empty pot and
 * five hidden, face-down cards. createTile must run before the other methods, which use the views
 * it sets.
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
import com.garmeren.android.poker.core.model.Table;

public class TableCardTile {

    private Context mContext;
    private LinearLayout mContainer;
    private TextView poolView;
    private PokerCardTile flopView1;
    private PokerCardTile flopView2;
    private PokerCardTile flopView3;
    private PokerCardTile turnView;
    private PokerCardTile riverView;

    public TableCardTile(Context context, LinearLayout container){
        mContext = context;
        mContainer = container;
    }

    public TableCardTile createTile(){
        View v = LayoutInflater.from(mContext).inflate(R.layout.table_card_layout, mContainer, false);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.weight = 1;
        mContainer.addView(v, params);
        poolView = (TextView) v.findViewById(R.id.pool_money_view);

        LinearLayout cardLayout = (LinearLayout) v.findViewById(R.id.table_card_layout);
        flopView1 = new PokerCardTile(mContext, cardLayout).createTile();
        // Each slot is created and hidden at once; INVISIBLE keeps its space, so later cards
        // appear in place without shifting the row.
        flopView1.hideCard();
        flopView2 = new PokerCardTile(mContext, cardLayout).createTile();
        flopView2.hideCard();
        flopView3 = new PokerCardTile(mContext, cardLayout).createTile();
        flopView3.hideCard();
        turnView = new PokerCardTile(mContext, cardLayout).createTile();
        turnView.hideCard();
        riverView = new PokerCardTile(mContext, cardLayout).createTile();
        riverView.hideCard();

        return this;
    }

    public void renderCommand(Table table, BaseCommand command){
        if(command instanceof ConnectCommand){
            // A connect leaves the panel unchanged.
            return;
        }else if(command instanceof DealCommand){
            DealCommand dealCommand = (DealCommand) command;
            // tableState 0 hides all five without clearing them; the old values stay until the
            // next setCard overwrites them.
            if(dealCommand.tableState == 0){
                flopView1.hideCard();
                flopView2.hideCard();
                flopView3.hideCard();
                turnView.hideCard();
                riverView.hideCard();
            }else if(dealCommand.tableState == 1){
                // tableState 1 fills flopView1 to flopView3 from cards 0, 1 and 2 and needs at
                // least three; 2 and 3 each take card 0 for turnView and riverView. Any other
                // value only updates the pot.
                flopView1.setCard(true, dealCommand.cards.get(0));
                flopView2.setCard(true, dealCommand.cards.get(1));
                flopView3.setCard(true, dealCommand.cards.get(2));
            }else if(dealCommand.tableState == 2){
                turnView.setCard(true, dealCommand.cards.get(0));
            }else if(dealCommand.tableState == 3){
                riverView.setCard(true, dealCommand.cards.get(0));
            }
            poolView.setText(table.pool + "");
        }else if(command instanceof CallCommand){
            poolView.setText(table.pool + "");
        }else if(command instanceof CheckCommand){
            poolView.setText(table.pool + "");
        }else if(command instanceof FoldCommand){
            poolView.setText(table.pool + "");
        }else if(command instanceof RaiseCommand){
            poolView.setText(table.pool + "");
        }else if(command instanceof ResultCommand){
            poolView.setText(table.pool + "");
        }
    }

    public void clear(){

        poolView.setText("0");

        // clearCard then hideCard leaves each slot face down and invisible; setCard with true
        // makes it visible again through its animation.
        flopView1.clearCard();
        flopView1.hideCard();
        flopView2.clearCard();
        flopView2.hideCard();
        flopView3.clearCard();
        flopView3.hideCard();
        turnView.clearCard();
        turnView.hideCard();
        riverView.clearCard();
        riverView.hideCard();
    }


}
