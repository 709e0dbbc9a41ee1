/*
 * One playing-card view: createTile inflates it into a horizontal container with content width and
 * an 8 dp left margin. setCard fills in the rank and suit and shows the card face up with a short
 * slide, or face down; the values are written either way, so showCard can later turn it over
 * without new data. clearCard turns it face down while keeping those values, and hideCard makes it
 * invisible.
 */
package com.garmeren.android.poker.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.poker.R;
import com.garmeren.android.poker.core.model.Card;
import com.garmeren.android.utils.Util;

public class PokerCardTile {
    /**
     * Indexed by card.suit; setCard draws indexes 0 and 2 in black and 1 and 3 in red.
     */
    public final static int[] RES_SUITS = new int[]{R.mipmap.card_spade, R.mipmap.card_heart, R.mipmap.card_club, R.mipmap.card_diamond};

    private Context mContext;
    private LinearLayout mContainer;
    private View cardView;
    private TextView numberUpView;
    private TextView numberDownView;
    private ImageView suitView;
    private ImageView backgroundView;

    public PokerCardTile(Context context, LinearLayout container){
        mContext = context;
        mContainer = container;
    }

    public PokerCardTile createTile(){
        cardView = LayoutInflater.from(mContext).inflate(R.layout.poker_card_tile, mContainer, false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.leftMargin = Util.dip2px(mContext, 8);
        mContainer.addView(cardView, params);
        numberUpView = (TextView) cardView.findViewById(R.id.number_up_view);
        numberDownView = (TextView) cardView.findViewById(R.id.number_down_view);
        suitView = (ImageView) cardView.findViewById(R.id.suit_view);
        backgroundView = (ImageView) cardView.findViewById(R.id.background_view);
        return this;
    }

    public void setCard(boolean flag, Card card){
        // startCardAnimation also makes the view visible, so both branches leave the card shown.
        if(flag) startCardAnimation();
        else cardView.setVisibility(View.VISIBLE);

        numberUpView.setVisibility(flag ? View.VISIBLE : View.GONE);
        numberDownView.setVisibility(flag ? View.VISIBLE : View.GONE);
        suitView.setVisibility(flag ? View.VISIBLE : View.GONE);
        backgroundView.setImageResource(flag ? R.mipmap.card_front : R.mipmap.card_back);

        // Rank comes from Card.NUMBERS at card.num and is written even for a face-down card.
        numberUpView.setText(Card.NUMBERS[card.num]);
        numberDownView.setText(Card.NUMBERS[card.num]);

        if(card.suit == 2 || card.suit == 0){
            numberUpView.setTextColor(Color.BLACK);
            numberDownView.setTextColor(Color.BLACK);
        }else{
            numberUpView.setTextColor(Color.RED);
            numberDownView.setTextColor(Color.RED);
        }

        suitView.setImageResource(RES_SUITS[card.suit]);
    }

    public void clearCard(){

        // Undoes hideCard and hides the rank and suit without clearing them.
        cardView.setVisibility(View.VISIBLE);

        numberUpView.setVisibility(View.GONE);
        numberDownView.setVisibility(View.GONE);
        suitView.setVisibility(View.GONE);
        backgroundView.setImageResource(R.mipmap.card_back);

    }

    public void showCard(){
        cardView.setVisibility(View.VISIBLE);

        numberUpView.setVisibility(View.VISIBLE);
        numberDownView.setVisibility(View.VISIBLE);
        suitView.setVisibility(View.VISIBLE);
        backgroundView.setImageResource(R.mipmap.card_front);
    }

    /**
     * INVISIBLE rather than GONE, so the card keeps its space and neighbouring cards do not shift.
     */
    public void hideCard(){
        cardView.setVisibility(View.INVISIBLE);
    }

    private void startCardAnimation(){

        cardView.setVisibility(View.VISIBLE);

        float x = cardView.getX();
        float y = cardView.getY();

        // A 250 ms slide that starts horizontally offset by minus the layout width minus x and
        // ends at 0; x and y are the card's position in its parent.
        TranslateAnimation animation = new TranslateAnimation(-cardView.getLayoutParams().width-x, 0, y, y);

        animation.setDuration(250);

        cardView.startAnimation(animation);

    }
}
