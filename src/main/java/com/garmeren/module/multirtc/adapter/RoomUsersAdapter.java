/*
 * Drives the grid of participant tiles: each row is a user id string, and the literal string
 * "null" marks an empty tile. notifyUserSetChanged seeds the list and records whether the local
 * account is the host. notifyUsersSetChanged then places or frees one id in a nine-slot working
 * list, where slots 0 and 1 follow special rules for visitors and for the local user. It compacts
 * that list into the shown list and reports the size to a callback. The constructor's type picks
 * one holder class for all rows.
 */
package com.garmeren.module.multirtc.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.common.rtc.RTCCore;
import com.garmeren.android.model.Chat;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.multirtc.holder.ItemUserInterviewViewHolder;
import com.garmeren.module.multirtc.holder.ItemUserVideoViewHolder;
import com.garmeren.module.multirtc.util.DataChangedCallBack;

import java.util.ArrayList;
import java.util.List;

/**
 * 房间用户能看到的adapter
 */

public class RoomUsersAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    private final Activity mActivity;

    /**
     * Working list for slot placement; notifyUsersSetChanged rebuilds it from userDatas and clears
     * it when done, while getItemCount reads only userDatas.
     */
    private List<String> data;
    private List<String> userDatas;
    private static final int ITEMVIEWTYPE_USER_ICON = 10;//等待桌面屏幕,显示摄像头buffer
    private static final int ITEMVIEWTYPE_USER_RECORD = 11;//等待桌面屏幕,显示录屏
    private RTCCore rtcCore;
    private String account;
    private int type = 0;//默认显示等待摄像头
    private DataChangedCallBack dataChangedCallBack;
    private int width;
    private boolean isHost;//是否房主

    public RoomUsersAdapter(Activity activity, int type) {
        this.mActivity = activity;
        this.type = type;

        if (data == null) {
            data = new ArrayList<>();
        }
        if (userDatas == null) {
            userDatas = new ArrayList<>();
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder baseViewHolder = null;
        // rtcCore and isHost are handed to the holder when it is built, so setRtcCore and
        // notifyUserSetChanged need to run first for new holders to receive those values.
        switch (viewType) {
            case ITEMVIEWTYPE_USER_ICON:
                View itemUserIcon = LayoutInflater.from(mActivity).inflate(R.layout.twilio_user_icon,
                        parent, false);
                baseViewHolder = new ItemUserVideoViewHolder(itemUserIcon, rtcCore, isHost);
                break;
            case ITEMVIEWTYPE_USER_RECORD:
                View itemUserRecord = LayoutInflater.from(mActivity).inflate(R.layout.twilio_user_record,
                        parent, false);
                baseViewHolder = new ItemUserInterviewViewHolder(itemUserRecord, rtcCore, isHost);
                break;
        }
        baseViewHolder.setActivity(mActivity);

        return baseViewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets the same view type: 1 selects the record layout, any other value the
        // camera tile.
        if (type == 1) {
            return ITEMVIEWTYPE_USER_RECORD;
        }
        return ITEMVIEWTYPE_USER_ICON;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.setTileWidth(width);
        // Each id, including the "null" placeholder, reaches the holder as a Chat's Message, and
        // the tile width is set before each bind.
        Chat chat = new Chat();
        chat.Message = userDatas.get(position);
        holder.bindData(chat);
    }

    @Override
    public int getItemCount() {
        return userDatas.size();
    }

    /**
     * 第一次刷新数据
     */
    public void notifyUserSetChanged(String userId, String account, Integer type, DataChangedCallBack dataChangedCallBack) {
        this.account = account;
        this.dataChangedCallBack = dataChangedCallBack;
        isHost = userId.equals(account);//本人是否是房主，加入房间
        // The parameter type shadows the field, so the holder choice made in getItemViewType is
        // unaffected here.
        if (type == -2) {
            data.add("null");//访客先占位
        } else {
            data.add(userId);//第一个加进去
        }
        userDatas.addAll(data);
        RoomUsersAdapter.this.notifyDataSetChanged();
    }

    /**
     * 增加或删除userid,第0个位置留空显示访客,第1个位置显示房东，然后按照走马灯规则显示其他位置
     *
     * @param userId 被增加或减少的id
     * @param type 加入类型，-2为访客
     * @param removeOrAdd 是否是增加
     */
    public void notifyUsersSetChanged(String userId, Integer type, boolean removeOrAdd) {
        //*-*-*-*-*-*-*-*-*-*填充九个初始值-*-*-*-*-*-*-*-*-*-*-*
        if (userDatas.size() > 0){//1、初次从userDatas里取出数据放入data
            data.clear();
            data.addAll(userDatas);
        }
        userDatas.clear();
        // Pads data to nine entries; if it already holds nine or more, nothing is added.
        for (int i = 0; i < 9; i++) {//2、先占位null，保证50%的宽高比
            if (data.size() < 9) {
                data.add("null");
            }
        }
        //*-*-*-*-*-*-*-*-*-*填充九个初始值-*-*-*-*-*-*-*-*-*-*-*
        if (!removeOrAdd) {//要移除的用户,然后遍历把null显示出来
            for (int i = 0; i < data.size(); i++) {
                if (data.get(i).equals(userId)) {
                    data.set(i, "null");//对号入座
                    break;
                }
            }
        } else {//增加用户
            if (type == -2) {//访客加入只取访客位
                if (!data.contains(userId)) {//避免重复进房间
                    if (!userId.equals(account)){//不是本人，是其他用户加入
                        for (int i = 0; i < data.size(); i++) {
                            if (data.get(i).equals("null")) {
                                if (i != 0){//跳过访客位
                                    data.set(i, userId);//放入第一个空位
                                    break;
                                }
                            }
                        }
                    }else {//是自己加入
                        data.set(0, userId);//添加入data集合的0
                    }
                }

            } else if (!data.contains(userId)) {//如果不是访客,判断是否重复进入房间
                if (isHost || !userId.equals(account)) {//房主加入，或者是其他用户加入
                    // When the local user is host, any arriving id takes the first empty slot, 0
                    // included; otherwise other users take the first empty slot except 1, which
                    // the local non-host user claims in the else branch below.
                    for (int i = 0; i < data.size(); i++) {
                        if (data.get(i).equals("null")) {
                            if (isHost) {//房主，放到第一个空位
                                data.set(i, userId);
                                break;
                            }else {//是其他人

                                if (i != 1){//不是房主,放在除房主外的其他位置
                                    data.set(i, userId);//放入非1的空位置
                                    break;
                                }
                            }
                        }
                    }
                } else {//不是房主，是自己加入
                    data.set(1, userId);//添加入data集合的1
                }
            }
        }

        // Real ids are copied in order and empty slots dropped, so later tiles shift forward; a
        // "null" survives only at index 0 when this call's type is -2, or at index 1 when the
        // local user is not host.
        for (int i = 0; i < data.size(); i++) {//2、0、1的位置要留给访客和房主,其余位置，先添null，判断完后删除所有null后从小势力排列,位置序号都向前移
            if (!data.get(i).equals("null")) {
                userDatas.add(data.get(i));
            } else {//其他情况依次添加null
                if (type == -2 && i == 0) {
                    userDatas.add(data.get(i));
                } else if (!isHost && i == 1) {
                    userDatas.add("null");
                }
            }
        }
        data.clear();
        // Pads the shown list to 2, 4 or 9 tiles for sizes 0-1, 3 and 5-8; sizes 2, 4 and 9 or
        // more stay as they are.
        if (userDatas.size() < 2) {//加入一个参会人员,2-9行自动收缩
            loadNullData(2);
        } else if (userDatas.size() > 2 && userDatas.size() < 4) {//自动收缩下一行
            loadNullData(4);
        } else if (userDatas.size() > 4 && userDatas.size() < 9) {//自动收缩下一行
            loadNullData(9);
        }
        //2个用户进房间，退出一个剩一个时去掉多余的null
        if (userDatas.size() == 2 && userDatas.get(1).equals("null")){
            userDatas.remove(1);
        }
        // This method does not notify the RecyclerView itself; the callback receives the new tile
        // count.
        if (dataChangedCallBack != null) {
            dataChangedCallBack.changed(userDatas.size());
        }
    }

    /**
     * 填充null
     */
    private void loadNullData(int needAddIndex) {
        // Appends "null" until the list reaches needAddIndex; at most needAddIndex entries are
        // added and a longer list is left unchanged.
        for (int i = 0; i < needAddIndex; i++) {
            if (userDatas.size() < needAddIndex) {
                userDatas.add("null");
            }
        }
    }

    public void clear() {
        if (data != null) {
            data.clear();
        }
        if (userDatas != null) {
            userDatas.clear();
        }
    }

    public void setRtcCore(RTCCore rtcCore) {
        this.rtcCore = rtcCore;
    }

    public void notifyScreenDataSetChanged(String account) {
        // Redraws only the first tile whose id equals account, found with indexOf.
        RoomUsersAdapter.this.notifyItemChanged(userDatas.indexOf(account));
    }

    public void setTileWidth(int width) {
        this.width = width;
    }
}
