/*
 * Only turns off the change animations of DefaultItemAnimator in its constructor; add, remove and
 * move animations keep their defaults.
 */
package com.garmeren.module.cupid.view;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Item animator for the card stack: a rebound card is not cross-faded, so the card under a
 * swiped one does not flicker when it rises to the top.
 */
public class CardItemAnimator extends DefaultItemAnimator {

    public CardItemAnimator() {
        setSupportsChangeAnimations(false);
    }
}
