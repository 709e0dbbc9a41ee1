/*
 * Event carrying a single boolean, isSelect, which its constructor sets.
 */
package com.garmeren.module.linglongcat.events;

/**
 * 右侧功能菜单选中事件
 */
public class RtMenuSelectEvent {
    public boolean isSelect;
    public RtMenuSelectEvent(boolean isSelect){
        this.isSelect = isSelect;
    }
}
