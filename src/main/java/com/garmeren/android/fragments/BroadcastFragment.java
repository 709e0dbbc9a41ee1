/*
 * Defines the shared contract for fragments that record or stream. Subclasses supply camera,
 * encoding, filter, mute and upload behavior. This base class holds the state they share: the RTMP
 * domain and vhost, the stream type, the record mode and the session config. The static
 * newInstance methods choose the concrete subclass, and the caller receives progress through
 * OnBroadcastListener.
 */
package com.garmeren.android.fragments;

import android.support.v4.app.Fragment;

import com.garmeren.android.transfer.TransferMgr;

import io.kickflip.sdk.av.SessionConfig;

/**
 * Abstract Fragment class to handle recording/streaming
 */
public abstract class BroadcastFragment extends Fragment {
    private static final String TAG = "BroadcastFragment";

    protected String rtmpDomain;
    protected String rtmpVhost;
    public void setRtmpDomain(String domain){
        rtmpDomain = domain;
    }
    public void setRtmpVhost(String vhost){
        // A new vhost is also pushed into the session config when one exists; while mSessionConfig
        // is null, only the field changes. setRtmpDomain never touches the config.
        rtmpVhost = vhost;
        if(mSessionConfig!=null)
            mSessionConfig.setRtmpVhost(vhost);
    }
    public int mStreamType;
    public void setStreamType(int streamType){
        mStreamType = streamType;
    }
    public abstract void changeCameraLens();
    public abstract boolean isReady();
    public abstract void setupBroadcaster();
    public abstract void resetBitrate(float bitRatePerSecond);

    public abstract void startBroadcasting(Long messageId, String url, String thumbUrl);


    protected OnBroadcastListener onBroadcastListener;
    public abstract void setNeedContinue();
    public abstract void stopBroadcasting();

    public abstract boolean isRecording();

    public abstract void releaseBroadcaster();
    public abstract void uploadComplete();

    protected int recordMode;

    public int getRecordMode() {
        return recordMode;
    }

    public abstract int getFilter();

    public abstract void setMediaType(int mediaType, int filter, boolean resetBit);

    public abstract void applyFilter(int filter);

    public abstract void setMute(boolean mute);

    protected SessionConfig mSessionConfig;

    /**
     * Callbacks that the creator passes to newInstance; which events fire them is decided by the
     * subclasses.
     */
    public interface OnBroadcastListener {
        void onManifest(String manifestUrl);
        void exeContinue();
        void onThumbnail(String manifestUrl);
        void onSegment();
    }
    public abstract boolean canDownload();
    public static BroadcastFragment newInstance(boolean callBack, int encodeType, int streamType, boolean isHls, OnBroadcastListener onBroadcastListener) {
        // callBack true selects MainBroadcastFragment and false selects RtmpBroadcastFragment;
        // every other argument is passed through unchanged.
        if(callBack)
            return MainBroadcastFragment.getInstance(encodeType,streamType, isHls,onBroadcastListener);
        else
            return RtmpBroadcastFragment.getInstance(encodeType,streamType, isHls,onBroadcastListener);
    }

    public static BroadcastFragment newInstance(boolean callBack,int encodeType, int streamType, boolean isHls, OnBroadcastListener onBroadcastListener, TransferMgr transferMgr) {
        // Makes the same choice as the overload above and also hands the TransferMgr to the chosen
        // subclass.
        if(callBack)
            return MainBroadcastFragment.getInstance(encodeType,streamType, isHls,onBroadcastListener,transferMgr);
        else
            return RtmpBroadcastFragment.getInstance(encodeType,streamType, isHls,onBroadcastListener,transferMgr);
    }

    public abstract void setNextStep();

    public abstract TransferMgr getTransferMgr();

    public abstract int getMediaSource();
}
