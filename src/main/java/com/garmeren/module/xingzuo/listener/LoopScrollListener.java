/*
 * LoopView calls this with the index it lands on, once after each settle.
 */
package com.garmeren.module.xingzuo.listener;

/**
 * Told which item a LoopView settled on.
 */
public interface LoopScrollListener {
    void onItemSelect(int item);
}
