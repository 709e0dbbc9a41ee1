/*
 * Chooses which card holder to build for a chat from its Type and Radius and from transfer info
 * carried by the event. The second overload always builds a CalculatePagerHolder from its
 * arguments. Both overloads store the new holder in a field before returning it, so the field
 * keeps only the latest result.
 */
package com.garmeren.android.utils.factory;

import android.app.Activity;
import android.view.ViewGroup;

import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.view.timeline.CardDeforeHolder;
import com.garmeren.android.widget.HVViewPager;
import com.garmeren.module.cupid.holder.TextVoteHolder;
import com.garmeren.module.gram.GramCardHolder;
import com.garmeren.module.ibaa.holder.IbaaMessageViewHolder;
import com.garmeren.module.monster.holder.MonsterViewHolder;
import com.garmeren.module.xingzuo.CalculatePagerHolder;
import com.garmeren.module.zorro.holder.HeaderAnswerHolder;
import com.garmeren.module.zorro.holder.TextCardHolder;
import com.garmeren.module.zorro.holder.VotePhotoHolder;

public class CardHolderFactory {
    /**
     * Shared by both overloads; each call overwrites it.
     */
    private CardDeforeHolder holder=null;

    public CardDeforeHolder getHolder(HVViewPager pager, int position, Chat o, Activity mActivity, ViewGroup mViewGroup, Long SID, Event mEvent) {

        // Type 50 is split by Radius: zero goes to the text-style holders, any other value to
        // VotePhotoHolder.
        if (o != null && o.Type == 50) {
            if (o.Radius == 0){
                // Integer.parseInt throws NumberFormatException if the stored value is not integer
                // text; a value of "1" selects TextVoteHolder.
                if (mEvent.hasTransferInfo("textVoteStyle") && Integer.parseInt(mEvent.getTransferInfo("textVoteStyle")) == 1){
                    holder = new TextVoteHolder(mActivity,mViewGroup,SID,o);
                }else {
                    // Only the presence of the "show" key matters here; its value is not read.
                    if (mEvent.hasTransferInfo("show")) {
                        holder = new HeaderAnswerHolder(pager, position, mActivity, mViewGroup, SID, o, mEvent);
                    } else {
                        holder = new TextCardHolder(mActivity, mViewGroup, SID, o);
                    }
                }
            }
            else {
                holder = new VotePhotoHolder(mActivity,mViewGroup,SID,o);
            }
        } else if (o != null&&(o.Type==78||o.Type==79)){
            holder = new MonsterViewHolder(mActivity,mViewGroup,SID,o);
        }else if (o!=null&&o.Type == 14 && mEvent.hasTransferInfo("Style") && Integer.valueOf(mEvent.getTransferInfo("Style")) == 53){
            holder = new IbaaMessageViewHolder(mActivity,mViewGroup,o,mEvent);
        } else {
            // Every null chat also ends here, since each earlier branch requires o to be non-null.
            holder = new GramCardHolder(mActivity,mViewGroup,SID,o);
        }
        return holder ;
    }

    public CardDeforeHolder getHolder(Activity mActivity, ViewGroup mViewGroup,Chat o, Chat mHoroscopeChat, Chat mCareChat, int mViewer, HVViewPager mViewPager, int[] viewHeight, int slidePaddingTop) {
        holder = new CalculatePagerHolder(mActivity,mViewGroup,o,mHoroscopeChat,mCareChat,mViewer,mViewPager,viewHeight,slidePaddingTop);
        return holder;
    }

}
