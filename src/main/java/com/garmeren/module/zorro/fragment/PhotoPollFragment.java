/*
 * Builds a photo poll or quiz where the user enters a question and an optional description, picks
 * up to four images through PickPhotoActivity, and in some modes marks one image as the answer.
 * The Next button then posts a PhotoPreviewFragmentEvent on the bus. Clicking an image slot
 * records in the imageFlag fields which slot is waiting and launches the picker. onActivityResult
 * loads the returned file into that slot, stores its path in the view tag and in imagePathList,
 * and keeps answer pointing at that slot if it was the one marked. The selection argument decides
 * how many slots are visible, and fragmentFlag decides whether selectors appear and whether an
 * answer is required.
 */
package com.garmeren.module.zorro.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.widget.FontEditText;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.zorro.event.PhotoPreviewFragmentEvent;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoPollFragment extends Fragment {
    private static final String TAG = "PhotoPollFragment";
    /**
     * Taken in onCreate and again in onAttach, and used as the Context for toasts, the photo
     * picker and Picasso.
     */
    private Activity mActivity;
    private ImageView imageView1, imageView2, imageView3, imageView4;
    private RoundedImageView selectImage1, selectImage2, selectImage3, selectImage4;
    private FontEditText questionEdit, descriptionEdit;
    private FontTextView nextBtn;
    /**
     * At most one of these is true: each image click sets its own flag and clears the other three,
     * and onActivityResult clears it after filling that slot.
     */
    private boolean imageFlag1 = false, imageFlag2 = false, imageFlag3 = false, imageFlag4 = false;
    /**
     * Index i holds the file path shown in image slot i+1, or null while that slot is empty;
     * initView adds four nulls so indexes 0 to 3 can be replaced in place.
     */
    private List<String> imagePathList = new ArrayList<>();
    private String path;
    /**
     * fragmentFlag 1 hides the answer selectors and 3 requires a marked answer; selection 1, 2 or
     * 3 is the number of visible slots, any other value shows four, and selection 1 also requires
     * a description.
     */
    private int fragmentFlag = 0,selection;
    /**
     * One-based position of answer in imagePathList, or 0 when there is none; it is recomputed on
     * every Next click.
     */
    private int answerLocation = 0;
    /**
     * Path of the image marked as correct, copied from that slot's tag; it stays null until a
     * selector is clicked on a slot that has a photo.
     */
    private String answer = null;
    private String question,description;
    /**
     * Request code passed to the picker for every slot; the imageFlag fields, not the code, tell
     * which slot the result belongs to.
     */
    private static final int POLL_PHOTHO = 1;
    /**
     * Both values are also stored in the arguments Bundle and read back in onCreate, so they are
     * kept if the system recreates the fragment.
     */
    public static PhotoPollFragment newInstance(int flag,int selection) {
        Bundle args = new Bundle();
        args.putInt("fragmentFlag", flag);
        args.putInt("selection", selection);
        PhotoPollFragment fragment = new PhotoPollFragment();
        fragment.setArguments(args);
        // The fields are also set directly, so they hold the values even before onCreate runs.
        fragment.fragmentFlag = flag;
        fragment.selection = selection;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        if (getArguments() != null) {
            // The current field values act as defaults when a key is missing from the arguments.
            fragmentFlag = getArguments().getInt("fragmentFlag", fragmentFlag);
            selection = getArguments().getInt("selection", selection);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_pull, container, false);
        // Registered here and unregistered in onDestroy.
        EventBus.getBus().register(this);
        initView(view);
        // Each of the four image listeners marks its own slot as the pick target and clears the
        // others before launching the picker.
        imageView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageFlag1 = true;
                imageFlag2 = imageFlag3 = imageFlag4 = false;
                PickPhotoActivity.pickPhoto(mActivity, POLL_PHOTHO);
            }
        });
        imageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageFlag2 = true;
                imageFlag1 = imageFlag3 = imageFlag4 = false;
                PickPhotoActivity.pickPhoto(mActivity, POLL_PHOTHO);
            }
        });
        imageView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageFlag3 = true;
                imageFlag1 = imageFlag2 = imageFlag4 = false;
                PickPhotoActivity.pickPhoto(mActivity, POLL_PHOTHO);
            }
        });

        imageView4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageFlag4 = true;
                imageFlag1 = imageFlag2 = imageFlag3 = false;
                PickPhotoActivity.pickPhoto(mActivity, POLL_PHOTHO);
            }
        });
        // Flag 1 hides all four selectors, so no answer can be marked; every other flag shows
        // them.
        if (fragmentFlag == 1) {
            selectImage1.setVisibility(View.GONE);
            selectImage2.setVisibility(View.GONE);
            selectImage3.setVisibility(View.GONE);
            selectImage4.setVisibility(View.GONE);
        } else {
            selectImage1.setVisibility(View.VISIBLE);
            selectImage2.setVisibility(View.VISIBLE);
            selectImage3.setVisibility(View.VISIBLE);
            selectImage4.setVisibility(View.VISIBLE);
        }
        // Each selector accepts a click only once its slot's tag holds a non-blank path. It then
        // shows radiobutton1 on itself and radiobutton2 on the other three, and makes that path
        // the answer. An empty slot shows the vote_info1 toast instead.
        selectImage1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageView1.getTag() == null || TextUtils.isEmpty(imageView1.getTag().toString().trim())) {
                    Toast.makeText(mActivity, R.string.vote_info1, Toast.LENGTH_LONG).show();
                } else {
                    selectImage1.setImageResource(R.mipmap.radiobutton1);
                    selectImage2.setImageResource(R.mipmap.radiobutton2);
                    selectImage3.setImageResource(R.mipmap.radiobutton2);
                    selectImage4.setImageResource(R.mipmap.radiobutton2);
                    answer = imageView1.getTag().toString().trim();
                }
            }
        });
        selectImage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageView2.getTag() == null || TextUtils.isEmpty(imageView2.getTag().toString().trim())) {
                    Toast.makeText(mActivity, R.string.vote_info1, Toast.LENGTH_LONG).show();
                } else {
                    selectImage1.setImageResource(R.mipmap.radiobutton2);
                    selectImage2.setImageResource(R.mipmap.radiobutton1);
                    selectImage3.setImageResource(R.mipmap.radiobutton2);
                    selectImage4.setImageResource(R.mipmap.radiobutton2);
                    answer = imageView2.getTag().toString().trim();
                }
            }
        });
        selectImage3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageView3.getTag() == null || TextUtils.isEmpty(imageView3.getTag().toString().trim())) {
                    Toast.makeText(mActivity, R.string.vote_info1, Toast.LENGTH_LONG).show();
                } else {
                    selectImage1.setImageResource(R.mipmap.radiobutton2);
                    selectImage2.setImageResource(R.mipmap.radiobutton2);
                    selectImage3.setImageResource(R.mipmap.radiobutton1);
                    selectImage4.setImageResource(R.mipmap.radiobutton2);
                    answer = imageView3.getTag().toString().trim();
                }
            }
        });
        selectImage4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageView4.getTag() == null || TextUtils.isEmpty(imageView4.getTag().toString().trim())) {
                    Toast.makeText(mActivity, R.string.vote_info1, Toast.LENGTH_LONG).show();
                } else {
                    selectImage1.setImageResource(R.mipmap.radiobutton2);
                    selectImage2.setImageResource(R.mipmap.radiobutton2);
                    selectImage3.setImageResource(R.mipmap.radiobutton2);
                    selectImage4.setImageResource(R.mipmap.radiobutton1);
                    answer = imageView4.getTag().toString().trim();
                }
            }
        });
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is reset first so an earlier value never carries over. Only mode 3
                // with an answer searches, and if the same path sits in two slots the later index
                // wins. Example: answer equal to imagePathList.get(2) gives answerLocation 3.
                answerLocation = 0;
                if (fragmentFlag == 3 && !TextUtils.isEmpty(answer)) {
                    for (int i = 0; i < imagePathList.size(); ++i) {
                        if (answer.equals(imagePathList.get(i))) {
                            answerLocation = i + 1;
                        }
                    }
                }
                question = questionEdit.getText().toString().trim();
                description = descriptionEdit.getText().toString().trim();
                // Slot 0 must hold a path in every mode, and TextUtils.isEmpty treats its initial
                // null as empty, so both the question and the first photo are required.
                if ( TextUtils.isEmpty(question) || TextUtils.isEmpty(imagePathList.get(0))) {
                    Toast.makeText(mActivity, R.string.vote_info3, Toast.LENGTH_LONG).show();
                } else {
                    // Quiz mode 3 also needs a marked answer, checked before the same selection-1
                    // description rule used in the other modes.
                    if (fragmentFlag == 3) {
                        if (TextUtils.isEmpty(answer)) {
                            Toast.makeText(mActivity, R.string.vote_info1, Toast.LENGTH_LONG).show();
                        } else {
                            // With a single slot, the description must be filled in; otherwise the
                            // event is posted with an empty description allowed.
                            if (selection == 1) {
                                if (TextUtils.isEmpty(description)){
                                    Toast.makeText(mActivity, R.string.vote_info2, Toast.LENGTH_LONG).show();
                                } else {
                                    EventBus.getBus().post(new PhotoPreviewFragmentEvent(fragmentFlag, answerLocation, question, description, imagePathList));
                                }
                            } else {
                                EventBus.getBus().post(new PhotoPreviewFragmentEvent(fragmentFlag, answerLocation, question, description, imagePathList));
                            }
                        }
                    } else {
                        // Outside quiz mode selection 1 also needs the description filled in; any
                        // other selection posts the event directly.
                        if (selection == 1) {
                            if (TextUtils.isEmpty(description)) {
                                Toast.makeText(mActivity, R.string.vote_info2, Toast.LENGTH_LONG).show();
                            } else {
                                EventBus.getBus().post(new PhotoPreviewFragmentEvent(fragmentFlag, answerLocation, question, description, imagePathList));
                            }
                        } else {
                            EventBus.getBus().post(new PhotoPreviewFragmentEvent(fragmentFlag, answerLocation, question, description, imagePathList));
                        }
                    }
                }
            }
        });
        return view;
    }

    private void initView(View view) {
        questionEdit = (FontEditText) view.findViewById(R.id.question_poll_photo_et);
        descriptionEdit = (FontEditText) view.findViewById(R.id.description_poll_photo_et);
        imageView1 = (ImageView) view.findViewById(R.id.picture1_poll);
        imageView2 = (ImageView) view.findViewById(R.id.picture2_poll);
        imageView3 = (ImageView) view.findViewById(R.id.picture3_poll);
        imageView4 = (ImageView) view.findViewById(R.id.picture4_poll);
        nextBtn = (FontTextView) view.findViewById(R.id.next_photo_poll);
        selectImage1 = (RoundedImageView) view.findViewById(R.id.select1_image);
        selectImage2 = (RoundedImageView) view.findViewById(R.id.select2_image);
        selectImage3 = (RoundedImageView) view.findViewById(R.id.select3_image);
        selectImage4 = (RoundedImageView) view.findViewById(R.id.select4_image);
        // Selection 1 shows one slot and presets the question, 2 shows two, and 3 shows three; any
        // other value leaves all four visible.
        if (selection == 1) {
            questionEdit.setText("Do you like it?");
            imageView2.setVisibility(View.GONE);
            imageView3.setVisibility(View.GONE);
            imageView4.setVisibility(View.GONE);
        } else if (selection == 2) {
            imageView3.setVisibility(View.GONE);
            imageView4.setVisibility(View.GONE);
        } else if (selection == 3) {
            imageView4.setVisibility(View.GONE);
        }
        // Pre-filling lets onActivityResult replace entries by index and lets the Next handler
        // call get(0) before any photo is picked.
        for (int i = 0; i < 4; ++i) {
            imagePathList.add(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity mActivity = this.mActivity;
        // Acts only on a successful result whose request code is 2; any other result leaves the
        // slots and the button as they are.
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            // Any accepted result makes Next clickable and turns it green.
            nextBtn.setClickable(true);
            nextBtn.setBackgroundColor(getResources().getColor(R.color.next_green));
            // Only the first returned path is used; an empty array changes nothing beyond the
            // button.
            String[] photos = data.getStringArrayExtra("photos");
            if (photos.length > 0) {
                path = photos[0];
                if (imageFlag1) {
                    // If this slot was the marked answer, the answer moves to the new path so the
                    // search in the Next handler still finds it.
                    if (answer != null && answer.equals(imageView1.getTag())) answer = path;
                    imageView1.setTag(path);
                    // Picasso decodes the file, resizes it to the view's layout width and height,
                    // and center-crops it into the slot.
                    Picasso.with(mActivity).load(new File(path)).resize(imageView1.getLayoutParams().width, imageView1.getLayoutParams().height).centerCrop().into(imageView1);
                    imageFlag1 = false;
                    // Removing and then adding at the same index replaces the slot's path and
                    // keeps the list at four entries.
                    imagePathList.remove(0);
                    imagePathList.add(0, path);
                }
                // Slots two to four repeat the same steps at their own index, and because at most
                // one flag is set, a single result changes only one slot.
                if (imageFlag2) {
                    if (answer != null && answer.equals(imageView2.getTag())) answer = path;
                    imageView2.setTag(path);
                    Picasso.with(mActivity).load(new File(path)).resize(imageView2.getLayoutParams().width, imageView2.getLayoutParams().height).centerCrop().into(imageView2);
                    imageFlag2 = false;
                    imagePathList.remove(1);
                    imagePathList.add(1, path);
                }
                if (imageFlag3) {
                    if (answer != null && answer.equals(imageView3.getTag())) answer = path;
                    imageView3.setTag(path);
                    Picasso.with(mActivity).load(new File(path)).resize(imageView3.getLayoutParams().width, imageView3.getLayoutParams().height).centerCrop().into(imageView3);
                    imageFlag3 = false;
                    imagePathList.remove(2);
                    imagePathList.add(2, path);
                }
                if (imageFlag4) {
                    if (answer != null && answer.equals(imageView4.getTag())) answer = path;
                    imageView4.setTag(path);
                    Picasso.with(mActivity).load(new File(path)).resize(imageView4.getLayoutParams().width, imageView4.getLayoutParams().height).centerCrop().into(imageView4);
                    imageFlag4 = false;
                    imagePathList.remove(3);
                    imagePathList.add(3, path);
                }
            }
        }
    }
}
