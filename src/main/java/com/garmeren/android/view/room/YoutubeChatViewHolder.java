/*
 * Shows a chat message whose body is JSON with parallel "ids", "covers" and "titles" arrays as a
 * horizontal strip of video tiles. The constructor sets up a RecyclerView whose inline adapter
 * reads the shared videos list. bindData refills that list from the message and notifies the
 * adapter, so the strip only changes after a bind. Tapping a tile opens a YouTube watch URL built
 * from the id stored in the tile's tag.
 */
package com.garmeren.android.view.room;

import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.CLog;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeChatViewHolder extends BaseChatViewHolder {
    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the holder.
     */
    public Handler uiHandler = new Handler();
    public RecyclerView listView;
    /**
     * Written only by bindData and read by the adapter; it is cleared on every bind.
     */
    private List<YoutubeItem> videos = new ArrayList<>();

    /**
     * One video, built from the same index of the three JSON arrays.
     */
    private class YoutubeItem {
        String id;
        String cover;
        String title;

        public YoutubeItem(String id, String cover, String title) {
            this.id = id;
            this.cover = cover;
            this.title = title;
        }
    }

    public YoutubeChatViewHolder(View view, boolean isMine) {
        super(view, isMine);
        listView = (RecyclerView) view.findViewById(R.id.video_list_view);
        // Horizontal and not reversed, so index 0 is the leftmost tile.
        listView.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false));
        listView.setAdapter(new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                LayoutInflater inflater = LayoutInflater.from(mActivity);
                // attachToRoot is false because RecyclerView adds the view itself; passing
                // listView still lets the parent supply layout params.
                View view = inflater.inflate(R.layout.chat_item_youtube_content_item, listView, false);
                // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is enough
                // here.
                RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) {
                };
                // The listener is attached once per created view and reads the tag at click time,
                // so a recycled tile opens the video it was last bound to.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ContainerActivity.go(mActivity, 12, "https://www.youtube.com/watch?v=" + v.getTag().toString());
                    }
                });
                return holder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
                ImageView coverView = (ImageView) holder.itemView.findViewById(R.id.video_cover_view);
                TextView titleView = (TextView) holder.itemView.findViewById(R.id.video_title_view);
                // The tag carries the video id to the click listener above.
                holder.itemView.setTag(videos.get(i).id.toString());
                titleView.setText(videos.get(i).title.toString());
                String coverPath = videos.get(i).cover.toString();
                Picasso.with(mActivity).load(coverPath).into(coverView);
            }

            @Override
            public int getItemCount() {
                return videos.size();
            }
        });
    }

    @Override
    public void bindData(final Chat chat) {
        super.bindData(chat);

        // Clearing first means an empty or unparsable message leaves an empty strip rather than
        // the previous chat's videos.
        videos.clear();
        goItemBtn.setVisibility(View.GONE);
        CLog.e("Youtube", chat.Message);
        if (!TextUtils.isEmpty(chat.Message)) {
            try {
                JSONObject json = new JSONObject(chat.Message);
                // A missing key throws JSONException before anything is added, so the strip stays
                // empty.
                JSONArray ids = json.getJSONArray("ids");
                JSONArray covers = json.getJSONArray("covers");
                JSONArray titles = json.getJSONArray("titles");
                // The loop is bounded by ids only. If titles is shorter, getString throws partway:
                // with 3 ids and 2 titles, two items are kept before the catch.
                for (int i = 0; i < ids.length(); i++) {
                    videos.add(new YoutubeItem(ids.getString(i), covers.getString(i), titles.getString(i)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Runs on every path, including empty message and parse failure, so the adapter always
        // redraws from the current list.
        listView.getAdapter().notifyDataSetChanged();
    }

    @Override
    protected void configClick() {

    }

    @Override
    protected void executeClick() {
        Chat chat = this.chat;
    }

    @Override
    protected List<NameValue> getExtraAction() {
        // Returns a new list from NameValue.list() with nothing added to it.
        return NameValue.list();
    }
}
