/*
 * Shows a deletable strip of picked Chat media, one thumbnail per item with a delete button. The
 * list is created lazily by getItemCount or setData, so getItems can return null before either
 * runs. setData appends a single item rather than replacing the list. Each holder remembers its
 * bound Chat so the delete button can remove it and refresh the whole list.
 */
package com.garmeren.android.fragments.helper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageViewChooseAdapter extends RecyclerView.Adapter<ImageViewChooseAdapter.ImageItemHolder> {

    private ArrayList<Chat> datas;
    private final Activity activity;

    public ImageViewChooseAdapter(final Activity activity) {
        this.activity = activity;
    }

    @Override
    public ImageItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.image_item_choose_view, parent, false);
        return new ImageItemHolder(view);
    }

    @Override
    public void onBindViewHolder(ImageItemHolder holder, int position) {
        Chat data = datas.get(position);
        holder.bindData(data);
    }

    @Override
    public int getItemCount() {
        // Creating the list here keeps onBindViewHolder and getItems from seeing null once the
        // recycler has asked for a count.
        if (datas == null) {
            datas = new ArrayList<>();
        }
        return datas.size();
    }

    public void setData(Chat data) {
        if (datas == null) {
            datas = new ArrayList<>();
        }
        // A null argument adds nothing but still triggers a refresh.
        if (data != null) {
            datas.add(data);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's live list, so changes made by the caller show on the next refresh.
     */
    public List<Chat> getItems() {
        return datas;
    }

    public class ImageItemHolder extends RecyclerView.ViewHolder {

        private final ImageView imageItem;
        private final ImageView delImageItem;
        private Chat chat;

        private ImageItemHolder(View itemView) {
            super(itemView);
            imageItem = itemView.findViewById(R.id.image_item);
            delImageItem = itemView.findViewById(R.id.del_image_item);
            delImageItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the first element equal to the bound Chat, then redraws every item
                    // instead of only this one.
                    datas.remove(chat);
                    notifyDataSetChanged();
                }
            });
        }

        public void bindData(Chat data) {
            chat = data;
            // Type 1 loads PageUrl as a local file through Picasso, sized to the image view's
            // layout-param width and height with a center crop, so those must be fixed sizes.
            if(data.Type == 1) {
                Picasso.with(activity).load(new File(data.PageUrl))
                        .resize(imageItem.getLayoutParams().width, imageItem.getLayoutParams().height).centerCrop()
                        .into(imageItem);
            } else if(data.PageUrl.endsWith("mp4")|| data.PageUrl.endsWith("vod")){
                // Paths ending in mp4 or vod get a MICRO_KIND video frame, decoded synchronously
                // on the calling thread.
                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(data.PageUrl,MediaStore.Images.Thumbnails.MICRO_KIND);
                imageItem.setImageBitmap(bitmap);
            } else {
                Picasso.with(activity).load(new File(data.PageUrl))
                        .resize(imageItem.getLayoutParams().width, imageItem.getLayoutParams().height).centerCrop()
                        .into(imageItem);
            }
        }
    }
}
