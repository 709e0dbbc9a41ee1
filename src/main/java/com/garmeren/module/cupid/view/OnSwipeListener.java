package com.garmeren.module.cupid.view;

import android.support.v7.widget.RecyclerView;

/**
 * This Listener is to listen when the user moves or swipes a card. While
 * moving, the onSwiping method will be invoked with the card's view holder,
 * ratio, the swipe progress of the card, and direction, where the user
 * swipes the card.
 * <br/>
 * If the card is swiped, the onSwiped method will be called back with the
 * card's view holder, data, the data of the card, and pos.
 * <br/>
 * If all the cards are swiped, the onSwipedClear method will be called back.
 *
 * @param <T>: the type of data
 */
public interface OnSwipeListener<T> {
    /**
     * Called repeatedly while a card is being dragged, so work done here should stay light. The
     * ratio reports how far the swipe has progressed.
     */
    void onSwiping(RecyclerView.ViewHolder viewHolder, float ratio, int direction);

    /**
     * Called once a card has been fully swiped away, with that card's data and its position.
     */
    void onSwiped(RecyclerView.ViewHolder viewHolder, T data, int pos);

    /**
     * Called after the last card has been swiped, when none remain.
     */
    void onSwipedClear();
}
