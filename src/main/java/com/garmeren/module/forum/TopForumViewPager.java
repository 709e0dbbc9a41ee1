/*
 * Shows a horizontally paging header with one page per image or video path, a dot indicator and a
 * timer that flips pages on its own. getContentView inflates the layout and creates the pager,
 * indicator and adapter. setData, redraw and setInformation use fields that are assigned only
 * there, so it must be called first. setData copies the paths into the adapter and schedules a
 * delayed message; every page selection re-arms that message, and playNext moves to the next page
 * or wraps to the first. Each page is a holder that loads a still image through Picasso or, for a
 * video path, grabs a frame on a background thread and caches it as a thumbnail file.
 */
package com.garmeren.module.forum;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.transfer.StreamEntry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.PagerFlipperBar;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TopForumViewPager implements  ViewPager.OnPageChangeListener{
    private ViewPager viewPager;
    private List<String> mDatas;
    private TopAdapter adapter;
    private Context context;
    private int height;
    private PagerFlipperBar flipperBar;
    private TextView infoView;
    /**
     * Id of the most recently scheduled auto-advance message. Each new schedule increments it, so
     * pause can remove exactly the one pending message.
     */
    private int lastMessageId = 0;

    /**
     * Any message delivered here advances the pager by one page; the message's id is not read.
     */
    private Handler scheduleHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            playNext();
        }
    };

    private View contentView;


    public TopForumViewPager(Context context, int height){
        this.context = context;
        this.height = height;
    }

    /**
     * Inflates only on the first call; later calls return the same view and keep the same adapter.
     */
    public View getContentView(){
        if(contentView == null){
            contentView = LayoutInflater.from(context).inflate(R.layout.top_view_pager, null, false);
            contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            viewPager = (ViewPager) contentView.findViewById(R.id.top_view_pager);
            flipperBar = (PagerFlipperBar)contentView.findViewById(R.id.flipper_bar);
            flipperBar.setSize(context.getResources().getDimensionPixelSize(R.dimen.view_pager_flipper_radius), context.getResources().getDimensionPixelSize(R.dimen.content_margin));
            flipperBar.setPointColor(context.getResources().getColor(R.color.black_black_small), context.getResources().getColor(R.color.grey));
            infoView = (TextView)contentView.findViewById(R.id.info_view);
            viewPager.addOnPageChangeListener(this);
            adapter = new TopAdapter();
            viewPager.setAdapter(adapter);
        }
        return contentView;

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }




    /**
     * Restarts the 3 second timer on every selection, whether it came from a swipe or from
     * playNext, so a manual swipe postpones the next automatic flip. mDatas is read without a null
     * check, so setData must have run.
     */
    @Override
    public void onPageSelected(int position) {
        flipperBar.setIndex(position);
        pause();
        // Only with two or more pages is there another page to rotate to.
        if(mDatas.size() > 1){
            scheduleHandler.sendEmptyMessageDelayed(++lastMessageId, 3000);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    public void redraw() {
        adapter.notifyDataSetChanged();
    }

    public void setInformation(String information){
        infoView.setVisibility(View.VISIBLE);
        infoView.setText(information);
    }

    /**
     * The list is copied into adapter.items, while mDatas keeps the caller's reference for the
     * size checks in onPageSelected and playNext.
     */
    public void setData(List<String> mDatas) {
        this.mDatas = mDatas;
        viewPager.setVisibility(View.VISIBLE);
        adapter.items.clear();
        adapter.items.addAll(mDatas);
        // The holder array is sized to match items, so instantiateItem and destroyItem can index
        // it by position.
        adapter.holders = new TopHolder[adapter.items.size()];

        adapter.notifyDataSetChanged();
        viewPager.setCurrentItem(0);
        if(mDatas.size() > 1){
            flipperBar.setVisibility(View.VISIBLE);
            // Example: four paths give four dots, with the first one highlighted.
            flipperBar.reset(mDatas.size(), 0);
        }
        else {

            flipperBar.setVisibility(View.GONE);
        }
        // Cancels any flip still pending from an earlier list before scheduling a fresh one.
        pause();
        if(this.mDatas.size() > 1){
            scheduleHandler.sendEmptyMessageDelayed(++lastMessageId, 3000);
        }
    }


    /**
     * Only the current id can still be pending, because every schedule is preceded by this call,
     * which removes the one before it.
     */
    public void pause(){
        scheduleHandler.removeMessages(lastMessageId);
    }


    /**
     * Example: with three paths, index 0 goes to 1, 1 goes to 2, and 2 wraps to 0. The animated
     * change fires onPageSelected, which schedules the following flip.
     */
    private void playNext(){
        int index = viewPager.getCurrentItem();
        int nextIndex = index;

        if(index < mDatas.size() - 1){
            nextIndex = index + 1;
            viewPager.setCurrentItem(nextIndex, true);
        }
        else {
            nextIndex = 0;
            viewPager.setCurrentItem(nextIndex, true);
        }
    }


    /**
     * Each instantiated page gets a new holder, recorded in holders by position so destroyItem can
     * find its view. The page object is the item view itself, which isViewFromObject compares by
     * identity.
     */
    private class TopAdapter extends PagerAdapter {
        TopHolder[] holders;
        List<String> items = new ArrayList<>();

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container,int position) {
            String event = items.get(position);
            TopHolder holder = new TopHolder(event);
            holder.initView();
            holder.bindData();
            container.addView(holder.mItemView);
            holders[position] = holder;
            return holder.mItemView;
        }

        @Override
        public void destroyItem(ViewGroup container,int position,Object object) {
            // A null slot means no holder is recorded for this position, so nothing is removed.
            TopHolder holder = holders[position];
            if(holder!=null) {
                container.removeView(holder.mItemView);
                holders[position] = null;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view==object;
        }
    }


    /**
     * One page, with its path, its views and, for video paths, the thumbnail loader thread.
     * initView must run before bindData, because bindData writes into the views that initView
     * creates.
     */
    private class TopHolder{
        View mItemView;
        public String path;
        private ImageView mImageView;
        private ImageView enterPlay;
        private ThumbLoader loader;
        TopHolder(String path){
                this.path = path;
        }
        /**
         * Receives the bitmap decoded on ThumbLoader's thread and sets it from this handler's
         * thread, since views are not touched from the loader thread.
         */
        private Handler uiHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                Bitmap bitmap = (Bitmap) msg.obj;
                mImageView.setImageBitmap(bitmap);
            }
        };


        public void initView(){
            mItemView = LayoutInflater.from(context).inflate(R.layout.forum_top_view, null, false);
            mImageView = (ImageView)mItemView.findViewById(R.id.top_image_view);
            enterPlay = (ImageView)mItemView.findViewById(R.id.enter_play);
            mItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tags set in bindData choose the target. An image page, with the play
                    // icon hidden and the image tag set, calls ContainerActivity.go with code 4
                    // and its path. Otherwise a video page uses code 12 and the video path.
                    if(enterPlay.getVisibility() != View.VISIBLE && !TextUtils.isEmpty((String) mImageView.getTag())){
                        ContainerActivity.go(context, 4, mImageView.getTag().toString());
                    }else if(!TextUtils.isEmpty((String) enterPlay.getTag())){
                        ContainerActivity.go(context, 12, enterPlay.getTag().toString());
                    }
                }
            });

            enterPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!TextUtils.isEmpty((String) enterPlay.getTag())){
                        ContainerActivity.go(context, 12, enterPlay.getTag().toString());
                    }
                }
            });

        }

        public void bindData() {
            if(!TextUtils.isEmpty(this.path)){
                // Paths ending in .vod or .mp4 are treated as video; any other non-empty path is
                // treated as an image.
                if(this.path.endsWith(".vod") || this.path.endsWith(".mp4")){
                    enterPlay.setVisibility(View.VISIBLE);
                    // Stops an earlier loader before replacing it, so its frame is not posted to
                    // this page.
                    if(loader!=null) {
                        loader.triggerStop();
                        loader = null;
                    }
                    loader = new ThumbLoader(this.path);
                    enterPlay.setTag(this.path);
                    loader.load();
                }else{
                    mImageView.setTag(this.path);
                    enterPlay.setVisibility(View.GONE);
                    Picasso picasso = Picasso.with(context);
                    RequestCreator creator;
                    // A web URL is loaded directly. A string that Util.validateNumber accepts is
                    // parsed as a long id and looked up as a StreamEntry, whose local file is
                    // shown, with a placeholder when no entry exists. Anything else is treated as
                    // a local file path.
                    if (this.path.startsWith("http://") || this.path.startsWith("https://")) {
                        creator = picasso.load(this.path);
                    } else if (Util.validateNumber(this.path)) {
                        StreamEntry entry = StreamEntry.load(StreamEntry.class, Long.parseLong(this.path));
                        creator = entry == null ? picasso.load(R.mipmap.photolib_white) : picasso.load(new File(entry.path));
                    } else {
                        creator = picasso.load(new File(this.path));
                    }
                    // A failed load shows this colour resource instead of an image.
                    creator.error(R.color.action_blue);
                    creator.into(mImageView);
                }
            }
        }


        private class ThumbLoader extends Thread{
            private final String videoUrl;

            /**
             * Cleared by triggerStop and checked after decoding, so a stopped loader still saves
             * the thumbnail but does not post it to the view.
             */
            private boolean running = true;

            private  MediaMetadataRetriever retriever;

            /**
             * Destination of the cached thumbnail; load sets it before start, so run can rely on
             * it.
             */
            String mPath;
            ThumbLoader(String videoUrl){
                this.videoUrl = videoUrl;
            }

            @Override
            public void run() {
                retriever = new MediaMetadataRetriever();

                Bitmap bitmap = null;
                // The headers map stays empty; only the URL signed by TransferMgr.signUrl reaches
                // the retriever.
                HashMap<String, String> mHeaders = new HashMap<String, String>();
                String url = TransferMgr.signUrl(videoUrl);
                try {
                    retriever.setDataSource(url, mHeaders);
                    bitmap = retriever.getFrameAtTime();
                }
                catch(Exception e2) {
                    e2.printStackTrace();
                }
                finally {
                    try {
                        retriever.release();
                    } catch(Exception e3) {
                        // Ignore failures while cleaning up.
                    }
                }
                if(bitmap!=null){
                    // The file is saved before the bitmap is posted, so a later bindData for the
                    // same URL finds the .thumb file and starts no thread.
                    FileUtil.saveBitmap(bitmap, new File(mPath));
                    if(running) {
                        Message message = uiHandler.obtainMessage(0,bitmap);
                        uiHandler.sendMessage(message);
                    }
                }

                // Clears the enclosing holder's loader field, not a field of this thread.
                loader = null;
            }

            /**
             * Sets running to false so a frame decoded later is not posted, and releases the
             * retriever if run has already created one.
             */
            private void  triggerStop(){
                running = false;
                if(retriever!=null){
                    try {
                        retriever.release();
                    } catch (Exception e) {
                    }
                }
            }
            /**
             * The cache file is the video directory plus the file name parsed from the URL, with
             * .thumb appended. If that file exists, Picasso shows it and no thread is started.
             */
            private void load(){

                String fileName = Util.parseFileName(videoUrl);
                File directory = FileUtil.getDirectory("video");
                File file = new File(directory, fileName + ".thumb");

                if(!directory.exists()){
                    directory.mkdirs();
                }

                if(file.exists()){
                    Picasso.with(context).load(file).into(mImageView);
                }else{

                    mPath = file.getAbsolutePath();

                    // run executes on the new thread. mPath has already been assigned above, so
                    // run can write the thumbnail there.
                    start();
                    loader = this;
                }
            }
        }
    }
}
