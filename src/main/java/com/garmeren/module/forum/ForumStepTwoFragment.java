/*
 * Lets the user attach up to three photos or videos to a forum post, shows them as a horizontal
 * strip of thumbnails, and passes the choices on when an action-bar item is tapped. The add button
 * opens a picture/video chooser that starts a picker activity, and the picked path comes back
 * through onActivityResult. There it is appended to mPath and the adapter is refreshed. mPath is
 * the one list used by the adapter, by each row's delete button and by the event posted from
 * onOptionsItemSelected. That event also carries the location checkbox state and the trimmed link
 * text. The NEXT argument set by newInstance decides whether the menu shows a next or a done
 * action.
 */
package com.garmeren.module.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.activities.PickVideoActivity;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.view.DividerDecoration;
import com.garmeren.android.view.OptionListDialog;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ForumStepTwoFragment extends Fragment{

    private FragmentActivity mActivity;

    private View contentView;

    private RecyclerView rcyImagList;

    /**
     * Paths of the picked media, in the order they were added; the adapter reads it by position
     * and its size caps the add button at three.
     */
    private List<String> mPath = new ArrayList<>();

    private ImageViewChooseAdapter mAdapter;

    private ImageView pictureVideoSelect;

    /**
     * Set to "photo" or "video" when a chooser option is picked.
     */
    private String currentChoose;

    /**
     * Read from the NEXT argument; selects which menu resource onCreateOptionsMenu inflates.
     */
    private boolean next;

    private CheckBox locationCheckBox;

    private EditText linkEditBox;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentActivity) {
            mActivity = (FragmentActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.forum_accessories_step, container, false);
        setHasOptionsMenu(true);
        // getArguments() is only non-null when the fragment was built through newInstance, which
        // stores this flag.
        next = getArguments().getBoolean("NEXT");
        mActivity = getActivity();
        contentView = LayoutInflater.from(mActivity).inflate(R.layout.forum_accessories_step, null, false);
        pictureVideoSelect = (ImageView) contentView.findViewById(R.id.picture_video_select_btn);
        locationCheckBox = (CheckBox) contentView.findViewById(R.id.location_check_box);
        rcyImagList = (RecyclerView) contentView.findViewById(R.id.rcy_img_list);
        linkEditBox = (EditText) contentView.findViewById(R.id.link_edit_box);
        // Both init calls need the views found above; initListener touches pictureVideoSelect and
        // initView configures rcyImagList.
        initListener();
        initView();
        return contentView;
    }

    private void initView() {
        // Horizontal so the selected thumbnails sit side by side in one row.
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false);
        rcyImagList.setLayoutManager(mLinearLayoutManager);
        rcyImagList.addItemDecoration(new DividerDecoration(mActivity));
        // The adapter is kept across view re-creation, so rebinding a new RecyclerView shows the
        // same mPath entries.
        if (mAdapter == null) {
            mAdapter = new ImageViewChooseAdapter();
        }
        rcyImagList.setAdapter(mAdapter);
    }

    private void initListener() {
        pictureVideoSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The limit is checked before the chooser opens: with 0, 1 or 2 items the chooser
                // appears, and with 3 the snackbar below is shown instead.
                if (mPath.size()<3){
                    List<NameValue> list = new ArrayList<>();
                    NameValue pictureItem = new NameValue(getString(R.string.picture), 1);
                    NameValue videoItem = new NameValue(getString(R.string.video), 2);
                    list.add(pictureItem);
                    list.add(videoItem);
                    OptionListDialog.show(mActivity, list, new OptionListDialog.OnOptionActionListener() {
                        public void onOptionSelected(int option) {
                            // Option ids 1 and 2 are the values given to the two NameValue entries
                            // above, so their order in the list does not matter.
                            if (option == 1) {
                                currentChoose = "photo";
                                PickPhotoActivity.pickPhoto(mActivity, 1);
                            }
                            else if (option == 2) {
                                currentChoose = "video";
                                PickVideoActivity.pickVideo(mActivity);
                            }
                        }
                    });
                }else {
                    Snackbar.make(pictureVideoSelect,"picture or video can not more than three！", Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only one of the two menus is inflated; whichever item is tapped goes to
        // onOptionsItemSelected.
        if (next){
            inflater.inflate(R.menu.menu_action_next, menu);
        }else{
            inflater.inflate(R.menu.menu_action_done, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Built on every menu selection, whatever item was tapped, and snapshots the checkbox and
        // trimmed link text at that moment along with mPath.
        ForumStepTwoEvent event = new ForumStepTwoEvent(mPath,locationCheckBox.isChecked(),linkEditBox.getText().toString().trim());
        EventBus.getBus().post(event);
        return super.onOptionsItemSelected(item);
    }

    private class ImageViewChooseAdapter extends RecyclerView.Adapter<ImageItemHolder> {

        @Override
        public ImageItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_item_choose, parent, false);
            return new ImageItemHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ImageItemHolder holder, int position) {
            // Rows map one to one onto mPath, so position n shows the n-th added path.
            String imagePath = mPath.get(position);
            holder.bindData(imagePath);
        }

        @Override
        public int getItemCount() {
            return mPath.size();
        }
    }

    private class ImageItemHolder extends RecyclerView.ViewHolder{

        private final ImageView imageItem;

        private final ImageView delImageItem;

        /**
         * Remembered by bindData so the delete listener, set once in the constructor, knows which
         * path this recycled row currently shows.
         */
        private String path;

        private ImageItemHolder(View itemView) {
            super(itemView);
            imageItem = (ImageView) itemView.findViewById(R.id.image_item);
            delImageItem = (ImageView) itemView.findViewById(R.id.del_image_item);
            delImageItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // List.remove(Object) drops the first entry equal to this path, so if the same
                    // file was added twice the earliest copy goes.
                    mPath.remove(path);
                    mAdapter.notifyDataSetChanged();
                }
            });
        }

        public void bindData(String imagePath){
            path = imagePath;
            boolean isVideo = false;
            // Any path containing ".mp4" is treated as video, for example "/sdcard/clip.mp4";
            // every other path is loaded as an image.
            if (imagePath.contains(".mp4")){
                isVideo = true;
            }
            if (isVideo){
                // createVideoThumbnail returns null when it cannot decode a frame, which leaves
                // the ImageView empty.
                Bitmap bMap = ThumbnailUtils.createVideoThumbnail(imagePath, MediaStore.Video.Thumbnails.MICRO_KIND);
                imageItem.setImageBitmap(bMap);
            }else {
                // The resize takes the ImageView's layout parameter values, so the item layout
                // needs fixed pixel sizes for them to be real dimensions.
                Picasso.with(mActivity).load(new File(imagePath))
                        .resize(imageItem.getLayoutParams().width,imageItem.getLayoutParams().height)
                        .centerCrop()
                        .into(imageItem);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored, leaving mPath unchanged.
        if (resultCode == Activity.RESULT_OK){
            if (requestCode == 2){
                // A result with request code 2 is read from the "photos" extra; only the first
                // path is kept, so an array of three paths adds one entry.
                String[] e = data.getStringArrayExtra("photos");
                if (e.length > 0) {
                    mPath.add(e[0]);
                    mAdapter.notifyDataSetChanged();
                }
            }else if (requestCode == 10){
                // A result with request code 10 is read from the "videos" extra, again keeping
                // only the first path.
                String[] e = data.getStringArrayExtra("videos");
                if (e.length > 0) {
                    mPath.add(e[0]);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Creates the fragment with the NEXT flag that onCreateView reads back to choose between the
     * next and done menus.
     */
    public static Fragment newInstance(boolean next){
        Fragment fragment = new ForumStepTwoFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("NEXT",next);
        fragment.setArguments(bundle);
        return fragment;
    }
}
