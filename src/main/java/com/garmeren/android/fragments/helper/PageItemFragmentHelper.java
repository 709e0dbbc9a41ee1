/*
 * Decides which Fragment shows one pager page for a section Event. The constructor stores the
 * section and tab context. getPagerItemFragmentHelper then tests the event's transfer-info keys,
 * StartUp, Rank, Radius and Address in a fixed order and returns the fragment for the first match.
 * SectionFragment is the fallback. Because the first match wins, moving a branch changes which
 * fragment an event that fits several rules gets.
 */
package com.garmeren.android.fragments.helper;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.fragments.AutoPlayMomentsFragment;
import com.garmeren.android.fragments.BrowserFragment;
import com.garmeren.android.fragments.CardFragment;
import com.garmeren.android.fragments.EventFragment;
import com.garmeren.android.fragments.PagerFragment;
import com.garmeren.android.fragments.SectionFragment;
import com.garmeren.android.fragments.SplitChannelFragment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CodeUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.module.adrolling.SplitChannelForAdsFragment;
import com.garmeren.module.cupid.fragment.HomeCollegeFragment;
import com.garmeren.module.cupid.fragment.HomeCupidFragment;
import com.garmeren.module.eos.fragment.ChainSectionFragment;
import com.garmeren.module.ibaa.StationMapChannelFragment;
import com.garmeren.module.livegram.fragment.AutoPlayForLivegramFragment;
import com.garmeren.module.zorro.fragment.QuizContainerFragment;

public class PageItemFragmentHelper {
    private final Event sectionEvent;
    private final int position;
    private final String command;
    private final Event tabEvent;
    private final EventFragment tabFragment;
    private Activity mActivity;
    /**
     * viewedID is a Long that may be null, and it is forwarded only in the ChainSectionFragment
     * branch where Radius is 20.
     */
    private Long viewedID;

    public PageItemFragmentHelper(Activity activity, Event sectionEvent, int position, String command, Event tabEvent, EventFragment tabFragment, Long viewedID){
        this.sectionEvent = sectionEvent;
        this.position = position;
        this.command = command;
        this.tabEvent = tabEvent;
        this.tabFragment = tabFragment;
        this.mActivity = activity;
        this.viewedID = viewedID;
    }

    public Fragment getPagerItemFragmentHelper() {
        // Style counts only when it is non-empty and Util.isInteger accepts it. Otherwise style
        // stays -1, which fails the 70 test. For example, "abc" gives -1.
        String styleStr = sectionEvent.getTransferInfo("Style");
        int style = -1;
        if(!TextUtils.isEmpty(styleStr) && Util.isInteger(styleStr)){
            style = Integer.parseInt(styleStr);
        }
        // With style 70, StartUp 23 gives HomeCollegeFragment; every other StartUp, including 70,
        // gives HomeCupidFragment.
        if(style == 70){
            if(sectionEvent.StartUp.intValue() == 23)
                return HomeCollegeFragment.newInstance(sectionEvent.getId());
            else if(sectionEvent.StartUp.intValue() == 70)
                return HomeCupidFragment.newInstance(sectionEvent.getId());
            else
                return HomeCupidFragment.newInstance(sectionEvent.getId());
        }else if(sectionEvent.Rank.intValue() == 55 &&
                sectionEvent.StartUp.intValue() == 9){
            // This branch handles Rank 55 with StartUp 9, passing an empty string and true.
            return StationMapChannelFragment.newInstance(sectionEvent.ID,
                    "", true);
        }else if("1".equals(sectionEvent.getTransferInfo("timelineStyle")) ||
                "2".equals(sectionEvent.getTransferInfo("timelineStyle"))){
            // For timelineStyle "1" or "2": if StartUp is 50 or qb_source is present, the "show"
            // key chooses QuizContainerFragment over CardFragment. Otherwise the page is a
            // PagerFragment.
            if(sectionEvent.StartUp.intValue() == 50 || sectionEvent.hasTransferInfo("qb_source")){
                if(sectionEvent.hasTransferInfo("show"))
                    return QuizContainerFragment.newInstance(mActivity, sectionEvent, 0, null);
                else
                    return CardFragment.newInstance(mActivity, sectionEvent.ID, sectionEvent.getFollowingId(), 0);
            }else
                return PagerFragment.getInstance(sectionEvent.ID);
        }else if("4".equals(sectionEvent.getTransferInfo("kMenuChannelMenuStyle")) ||
                sectionEvent.hasTransferInfo("iRadius")){
            // iCMD takes priority, and command is used when iCMD is null or empty.
            String key = sectionEvent.getTransferInfo("iCMD");
            // The ads variant needs all three conditions: StartUp 55, an onChain key, and Radius
            // 101, 102 or 103. Any other case gets the plain SplitChannelFragment.
            if(sectionEvent.StartUp.intValue() == 55 && sectionEvent.hasTransferInfo("onChain") &&
                    (sectionEvent.Radius == 101 || sectionEvent.Radius == 102 || sectionEvent.Radius == 103)){
                return SplitChannelForAdsFragment.newInstance(mActivity, sectionEvent.ID, TextUtils.isEmpty(key) ? command : key, tabFragment);
            }else{
                return SplitChannelFragment.newInstance(mActivity, sectionEvent.ID, TextUtils.isEmpty(key) ? command : key, tabFragment);
            }
        }else if(sectionEvent.hasTransferInfo("onChain")){
            // This branch is reached only by events with onChain that failed every earlier test.
            // videogramStyle is checked before Radius.
            if(sectionEvent.hasTransferInfo("videogramStyle"))
                return AutoPlayForLivegramFragment.getInstance(sectionEvent.ID, sectionEvent.getTransferInfo("onChain"));
            else if(sectionEvent.Radius == 20)
                return ChainSectionFragment.getInstance(sectionEvent.ID, command, sectionEvent.getTransferInfo("onChain"), tabEvent, viewedID);
            else
                return ChainSectionFragment.getInstance(sectionEvent.ID, command, sectionEvent.getTransferInfo("onChain"), tabEvent);
        }else if(sectionEvent.hasTransferInfo("Style") &&
                sectionEvent.getTransferInfo("Style").equals("51")){
            // Style "51" is tested as a string here. Its only effect earlier is that it did not
            // match 70.
            return AutoPlayMomentsFragment.getInstance(sectionEvent.ID, tabFragment, "");
        }else if(Util.validateUrl(sectionEvent.Address)){
            String url = sectionEvent.Address;
            // Parameters are added only when webParam1 is "gid". The result is "?gid=<GID>", then
            // "&sig=<MD5 of the GID text>" if webParam2 is "sig", then
            // "&app=<APP>&aid=<ACCOUNT_ID>". For example, GID 42 without sig gives Address +
            // "?gid=42&app=…&aid=…".
            if(sectionEvent.hasTransferInfo("webParam1") && "gid".equals(sectionEvent.getTransferInfo("webParam1"))){
                url += "?gid=" + AppConfiguration.get().GID;
                if(sectionEvent.hasTransferInfo("webParam2") && "sig".equals(sectionEvent.getTransferInfo("webParam2"))){
                    url += "&sig=" + CodeUtil.getEncodedMD5(String.valueOf(AppConfiguration.get().GID));
                }
                url += "&app=" + AppConfiguration.get().APP;
                url += "&aid=" + AppConfiguration.get().ACCOUNT_ID;
            }
            Log.i("url", url);

            return BrowserFragment.newInstance(url);
        }else if(position == 0){
            return SectionFragment.getInstance(sectionEvent.ID, command, tabEvent);
        } else {
            return SectionFragment.getInstance(sectionEvent.ID, null,
                    command, tabEvent.getId());
        }
    }
}
