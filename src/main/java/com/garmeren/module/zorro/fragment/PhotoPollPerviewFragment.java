/*
 * Shows a preview of a photo poll and publishes it. The poll is built from up to four local image
 * paths, a question, a description and an answer position. newInstance or the argument Bundle
 * supplies the data. onCreateView inflates the layout, binds views in initView, then initData
 * fills them, picks one of four layouts by the count of non-null paths, and wires the publish
 * button. Publishing goes through submitPhoto, which creates the chat via submit, then in
 * NextStepTask.nextStep uploads the first image and writes its URL into the chat's extra info.
 * When more images remain, it uploads each further path containing ".img" and sends the growing
 * extra-info string kept in str.
 */
package com.garmeren.module.zorro.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.FontEditText;
import com.garmeren.android.widget.FontTextView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoPollPerviewFragment extends Fragment {
    private static final String TAG = "PhotoPollPerviewFragment";
    /**
     * Used for UI-thread posting, Picasso, TransferMgr, dialogs and finishing. It is set by
     * newInstance and again by onAttach when the context is an Activity.
     */
    private Activity mActivity;

    /**
     * descriptionTv shows the description above layouts with other than one photo; descriptionTv1
     * shows it in the single-photo layout.
     */
    private FontTextView userNameTv;
    private FontTextView questionTv;
    private FontTextView descriptionTv;
    private FontTextView descriptionTv1;
    //photoStyle1
    private RelativeLayout photoStyle1;
    /**
     * Each photoStyleN container holds N image views; initData makes at most one container
     * visible, matching the photo count.
     */
    private RoundedImageView imageView1Style1;

    private RelativeLayout photoStyle2;
    private RoundedImageView imageView1Style2;
    private RoundedImageView imageView2Style2;

    private RelativeLayout photoStyle3;
    private RoundedImageView imageView1Style3;
    private RoundedImageView imageView2Style3;
    private RoundedImageView imageView3Style3;

    private RelativeLayout photoStyle4;
    private RoundedImageView imageView1Style4;
    private RoundedImageView imageView2Style4;
    private RoundedImageView imageView3Style4;
    private RoundedImageView imageView4Style4;

    /**
     * Selector images for the single-photo layout; image1Select1 is hidden in both branches, and
     * image2Select1 and image3Select1 act as a two-way choice.
     */
    private RoundedImageView image1Select1;
    private RoundedImageView image2Select1;
    private RoundedImageView image3Select1;

    private RoundedImageView image1Select2;
    private RoundedImageView image2Select2;

    private RoundedImageView image1Select3;
    private RoundedImageView image2Select3;
    private RoundedImageView image3Select3;

    private RoundedImageView image1Select4;
    private RoundedImageView image2Select4;
    private RoundedImageView image3Select4;
    private RoundedImageView image4Select4;

    /**
     * Both are read only when publish is tapped, and their text is sent only when there is exactly
     * one photo.
     */
    private FontEditText yesEdit; //yes文字
    private FontEditText noEdit; //no文字

    private FontTextView publishBtn;//提交按钮

    /**
     * May contain null entries; initData copies only the non-null ones into imagePathLiat.
     */
    private List<String> pathList;//照片路径
    private String question; //问题
    private String description; //描述
    private long eventId;
    /**
     * A value of 1 hides every selector and makes submitPhoto send photoid 0.
     */
    private int fragmentFlag;//哪个Fragment
    /**
     * In the 2 to 4 photo layouts its initial value only decides which selector is marked; in the
     * single-photo layout taps change it to 2 or 3. Unless fragmentFlag is 1, it is sent as
     * photoid.
     */
    private int answerLocation; //答案位置
    /**
     * Non-null paths in their original order; its size selects the layout, is sent as subtype and
     * drives how many uploads follow.
     */
    private List<String> imagePathLiat = new ArrayList<>();

    /**
     * Created in submitPhoto; dismissed on the failure paths and when an additional image's chat
     * update returns.
     */
    private ProgressDialog progress;
    /**
     * Captured from the edit texts at click time so the later upload callback can build the
     * single-photo extra info.
     */
    private String yes, no;
    /**
     * Accumulates " #n=url " entries from additional-image uploads; it lives on the instance so
     * each callback sees what earlier ones appended, and the shown code only ever appends to it.
     */
    private String str = "";


    /**
     * Every value is put on instance fields and also in the Bundle, so onCreate can restore
     * pathList, question, description, fragmentFlag, answerLocation and eventId when the system
     * recreates this fragment. mActivity is set here and set again in onAttach.
     */
    public static PhotoPollPerviewFragment newInstance(Activity activity, List<String> imagePathList, String question, String description, int fragmentFlag, int answerLocation, long eventId) {
        // putStringArrayList needs an ArrayList, so the list is copied; a null list is stored as
        // null.
        Bundle args = new Bundle();
        args.putStringArrayList("pathList", imagePathList == null ? null : new ArrayList<>(imagePathList));
        args.putString("question", question);
        args.putString("description", description);
        args.putInt("fragmentFlag", fragmentFlag);
        args.putInt("answerLocation", answerLocation);
        args.putLong("eventId", eventId);
        PhotoPollPerviewFragment pollPerviewFragment = new PhotoPollPerviewFragment();
        pollPerviewFragment.setArguments(args);

        // Fields are also set directly so a freshly made instance already holds its data; onCreate
        // then sees pathList non-null and skips the Bundle.
        pollPerviewFragment.mActivity = activity;
        pollPerviewFragment.pathList = imagePathList;
        pollPerviewFragment.question = question;
        pollPerviewFragment.description = description;
        pollPerviewFragment.fragmentFlag = fragmentFlag;
        pollPerviewFragment.answerLocation = answerLocation;
        pollPerviewFragment.eventId = eventId;
        return pollPerviewFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The Bundle is read only when pathList is still null, as after the system recreates the
        // fragment through its no-arg constructor.
        if (args != null && pathList == null) {
            pathList = args.getStringArrayList("pathList");
            question = args.getString("question");
            description = args.getString("description");
            fragmentFlag = args.getInt("fragmentFlag");
            answerLocation = args.getInt("answerLocation");
            eventId = args.getLong("eventId");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_photo_poll_perview, container, false);
        // Registration here is undone in onDestroy.
        EventBus.getBus().register(this);
        // initView must run first, because initData writes to the view fields it assigns.
        initView(view);
        initData();
        return view;
    }

    private void initData() {
        // The profile callback may arrive off the main thread, so the text update is posted to the
        // UI thread.
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        userNameTv.setText(event.DeviceName);
                    }
                });
            }
        });

        // An empty or null question leaves the layout's own text in place.
        if (!TextUtils.isEmpty(question)) {
            questionTv.setText(question);
        }

        // pathList must be non-null here. Nulls are skipped, so a list of a, null, b yields two
        // paths and the two-photo layout.
        for (int i = 0; i < pathList.size(); i++) {
            if (pathList.get(i) != null) {
                imagePathLiat.add(pathList.get(i));
            }
        }

        // With exactly one photo this stays hidden, because that layout shows the description in
        // descriptionTv1 instead.
        if (!TextUtils.isEmpty(description) && imagePathLiat.size() != 1) {
            descriptionTv.setVisibility(View.VISIBLE);
            descriptionTv.setText(description);
        }

        // A size of 0 or above 4 matches no branch, so no photo container is shown.
        if (imagePathLiat != null) {
            if (imagePathLiat.size() == 1) {//1张
                photoStyle1.setVisibility(View.VISIBLE);
                descriptionTv1.setVisibility(View.VISIBLE);
                // Unlike descriptionTv, this is filled even when the description is empty.
                descriptionTv1.setText("" + description);
                // Width is the screen width and height is the screen width minus 40dp as converted
                // by Util.dip2px. On a 1080px-wide screen where 40dp converts to 120px, the image
                // is center-cropped to 1080x960.
                Picasso.with(mActivity).load(new File(imagePathLiat.get(0)))
                        .resize(SystemUtil.getScreenWidth(mActivity), SystemUtil.getScreenWidth(mActivity) - Util.dip2px(getContext(), 40))
                        .centerCrop()
                        .into(imageView1Style1);
                // With fragmentFlag 1 the preview offers no answer choice.
                if (fragmentFlag == 1) {
                    image1Select1.setVisibility(View.GONE);
                    image2Select1.setVisibility(View.GONE);
                    image3Select1.setVisibility(View.GONE);
                } else {
                    image1Select1.setVisibility(View.GONE);
                    image2Select1.setVisibility(View.VISIBLE);
                    image3Select1.setVisibility(View.VISIBLE);

                    // Each tap sets radiobutton1 on the tapped selector and radiobutton2 on the
                    // other, so exactly one looks chosen, and it records answerLocation.
                    image2Select1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            image2Select1.setImageResource(R.mipmap.radiobutton1);
                            image3Select1.setImageResource(R.mipmap.radiobutton2);
                            answerLocation = 2;
                        }
                    });

                    image3Select1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            image2Select1.setImageResource(R.mipmap.radiobutton2);
                            image3Select1.setImageResource(R.mipmap.radiobutton1);
                            answerLocation = 3;
                        }
                    });
                }
            } else if (imagePathLiat.size() == 2) {//2张
                photoStyle2.setVisibility(View.VISIBLE);
                // Each image is half of the screen width minus 42dp wide, and the screen width
                // minus 40dp high. With 1080px, 42dp as 126px and 40dp as 120px, that gives
                // (1080-126)/2 = 477 by 960.
                Picasso.with(mActivity).load(new File(imagePathLiat.get(0))).resize((SystemUtil.getScreenWidth(mActivity) - Util.dip2px(getContext(), 42)) / 2, SystemUtil.getScreenWidth(mActivity) - Util.dip2px(getContext(), 40)).centerCrop().into(imageView1Style2);

                Picasso.with(mActivity).load(new File(imagePathLiat.get(1))).resize((SystemUtil.getScreenWidth(mActivity) - Util.dip2px(getContext(), 42)) / 2, SystemUtil.getScreenWidth(mActivity) - Util.dip2px(getContext(), 40)).centerCrop().into(imageView2Style2);

                if (fragmentFlag == 1) {
                    image1Select2.setVisibility(View.GONE);
                    image2Select2.setVisibility(View.GONE);
                } else {
                    image1Select2.setVisibility(View.VISIBLE);
                    image2Select2.setVisibility(View.VISIBLE);
                    // In the 2 to 4 photo layouts no click listeners are set, so the passed-in
                    // answerLocation only marks one selector; a value outside the matched range
                    // marks none.
                    if (answerLocation == 1) {
                        image1Select2.setImageResource(R.mipmap.radiobutton1);
                    } else if (answerLocation == 2) {
                        image2Select2.setImageResource(R.mipmap.radiobutton1);
                    }
                }

            } else if (imagePathLiat.size() == 3) {//3张
                photoStyle3.setVisibility(View.VISIBLE);
                // The first two images are half-width and half-height; the third, below, spans the
                // width minus 40dp at the same height. With the numbers above that is 477x480
                // twice, then 960x480.
                Picasso.with(mActivity).load(new File(imagePathLiat.get(0))).resize((SystemUtil.getScreenWidth(mActivity) - Util.dip2px(getContext(), 42)) / 2, (SystemUtil.getScreenWidth(mActivity) - Util.dip2px(getContext(), 40)) / 2).centerCrop().into(imageView1Style3);

                Picasso.with(mActivity).load(new File(imagePathLiat.get(1))).resize((SystemUtil.getScreenWidth(mActivity) - Util.dip2px(getContext(), 42)) / 2, (SystemUtil.getScreenWidth(mActivity) - Util.dip2px(getContext(), 40)) / 2).centerCrop().into(imageView2Style3);

                Picasso.with(mActivity).load(new File(imagePathLiat.get(2))).resize(SystemUtil.getScreenWidth(mActivity) - Util.dip2px(getContext(), 40), (SystemUtil.getScreenWidth(mActivity) - Util.dip2px(getContext(), 40)) / 2).centerCrop().into(imageView3Style3);

                if (fragmentFlag == 1) {
                    image1Select3.setVisibility(View.GONE);
                    image2Select3.setVisibility(View.GONE);
                    image3Select3.setVisibility(View.GONE);
                } else {
                    image1Select3.setVisibility(View.VISIBLE);
                    image2Select3.setVisibility(View.VISIBLE);
                    image3Select3.setVisibility(View.VISIBLE);
                    if (answerLocation == 1) {
                        image1Select3.setImageResource(R.mipmap.radiobutton1);
                    } else if (answerLocation == 2) {
                        image2Select3.setImageResource(R.mipmap.radiobutton1);
                    } else if (answerLocation == 3) {
                        image3Select3.setImageResource(R.mipmap.radiobutton1);
                    }
                }
            } else if (imagePathLiat.size() == 4) {//4张
                photoStyle4.setVisibility(View.VISIBLE);

                // All four tiles are squares whose side is half of the screen width minus 42dp,
                // for example 477x477 on a 1080px screen where 42dp is 126px.
                Picasso.with(mActivity).load(new File(imagePathLiat.get(0))).resize((SystemUtil.getScreenWidth(mActivity) - Util.dip2px(getContext(), 42)) / 2, (SystemUtil.getScreenWidth(mActivity) - Util.dip2px(getContext(), 42)) / 2).centerCrop().into(imageView1Style4);
                Picasso.with(mActivity).load(new File(imagePathLiat.get(1))).resize((SystemUtil.getScreenWidth(mActivity) - Util.dip2px(getContext(), 42)) / 2, (SystemUtil.getScreenWidth(mActivity) - Util.dip2px(getContext(), 42)) / 2).centerCrop().into(imageView2Style4);
                Picasso.with(mActivity).load(new File(imagePathLiat.get(2))).resize((SystemUtil.getScreenWidth(mActivity) - Util.dip2px(getContext(), 42)) / 2, (SystemUtil.getScreenWidth(mActivity) - Util.dip2px(getContext(), 42)) / 2).centerCrop().into(imageView3Style4);
                Picasso.with(mActivity).load(new File(imagePathLiat.get(3))).resize((SystemUtil.getScreenWidth(mActivity) - Util.dip2px(getContext(), 42)) / 2, (SystemUtil.getScreenWidth(mActivity) - Util.dip2px(getContext(), 42)) / 2).centerCrop().into(imageView4Style4);

                if (fragmentFlag == 1) {
                    image1Select4.setVisibility(View.GONE);
                    image2Select4.setVisibility(View.GONE);
                    image3Select4.setVisibility(View.GONE);
                    image4Select4.setVisibility(View.GONE);
                } else {
                    image1Select4.setVisibility(View.VISIBLE);
                    image2Select4.setVisibility(View.VISIBLE);
                    image3Select4.setVisibility(View.VISIBLE);
                    image4Select4.setVisibility(View.VISIBLE);
                    if (answerLocation == 1) {
                        image1Select4.setImageResource(R.mipmap.radiobutton1);
                    } else if (answerLocation == 2) {
                        image2Select4.setImageResource(R.mipmap.radiobutton1);
                    } else if (answerLocation == 3) {
                        image3Select4.setImageResource(R.mipmap.radiobutton1);
                    } else if (answerLocation == 4) {
                        image4Select4.setImageResource(R.mipmap.radiobutton1);
                    }
                }
            }
        }

        /**
         * publish
         */
        publishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed values are stored in fields before submitPhoto, because they are read
                // later inside the upload success callback.
                yes = yesEdit.getText().toString().trim();
                no = noEdit.getText().toString().trim();
                submitPhoto();

            }
        });
    }

    private void submitPhoto() {
        // The last argument makes the dialog non-cancelable, so it stays until code dismisses it.
        progress = ProgressDialog.show(mActivity, null, null, false, false);

        // title, type and geocode are always sent; type and geocode are fixed values.
        List<NameValue> nameValueList = NameValue.list();
        nameValueList.add(new NameValue("title", question));
        nameValueList.add(new NameValue("type", 50));
        nameValueList.add(new NameValue("geocode", "0,0,1"));

        // message is added only for a non-empty description.
        if (!TextUtils.isEmpty(description)) {
            nameValueList.add(new NameValue("message", description));
        }
        // photoid is 0 when fragmentFlag is 1, otherwise answerLocation; for example two photos
        // with answerLocation 2 send photoid 2.
        int photoId = 0;
        if (fragmentFlag != 1) {
            photoId = answerLocation;
        }
        nameValueList.add(new NameValue("photoid", photoId));
        // subtype equals the number of non-null photos, so 1 to 4 for the shown layouts.
        nameValueList.add(new NameValue("subtype", imagePathLiat.size()));

        // submit creates the chat and, on success, sets nChat before calling nextStep, so nextStep
        // can rely on nChat being the created chat.
        submit(nameValueList, new NextStepTask() {
            @Override
            void nextStep() {
                // The remote key combines the account ID, the new chat's ID and the current time
                // in milliseconds, giving "flash/<account>/sc<chatId>-<millis>.jpg".
                String path = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + nChat.ID + "-" + System.currentTimeMillis() + ".jpg";
                final TransferMgr transferMgr = new TransferMgr(mActivity);
                // Only the first image is uploaded here; the others wait until the chat has been
                // updated with this one.
                transferMgr.upload(path, imagePathLiat.get(0), new TransferUploadListener() {
                    @Override
                    public void onSuccess(Long taskId, String filePath, String key) {
                        // After a successful upload the local file at the reported path is deleted
                        // when it exists.
                        File file = new File(filePath);
                        if (file.exists()) {
                            file.delete(); //删除本地文件
                        }

                        // The extra info is "#1=<url> #2=<yes> #3=<no>" for a single photo, for
                        // example "#1=u #2=Yes #3=No", and just "#1=<url>" otherwise.
                        String url = transferMgr.getDownloadUrl(key);
                        List<NameValue> nameValues = NameValue.list();
                        String string = "";
                        if (imagePathLiat.size() == 1) {
                            string="#1="+url+" #2="+yes+" #3="+no;
                        }else {
                            string="#1="+url;
                        }

                        nameValues.add(new NameValue("extrainfo", string));
                        nameValues.add(new NameValue("fileurl", url));

                        // Kept in a final local so the later additional-image callbacks can prefix
                        // their extra info with it.
                        final String finalExtrainof = string;
                        // This call passes a null first argument and the created chat's ID to
                        // update that chat with extrainfo and fileurl.
                        ChatProxy.getInstance().chatApi(null, nChat.getId(), nameValues, new ChatCallback() {
                            @Override
                            public void callback(Chat chat, final List<Comment> comments) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Nothing past this check runs unless ret equals 1.
                                        if (ret == 1) {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    EventBus.getBus().post(new ChatChangedEvent(2, chat));

                                                    // With one photo the activity finishes at once;
                                                    // otherwise the remaining images are uploaded first.
                                                    if (imagePathLiat.size() > 1) {

                                                        // Index 0 was uploaded already; of the rest, only
                                                        // paths containing ".img" are uploaded, and others
                                                        // are passed over.
                                                        for (int i = 1; i < imagePathLiat.size(); i++) {
                                                            if (imagePathLiat.get(i).contains(".img")){
                                                                // Adding i to the time keeps the keys of uploads
                                                                // started in the same millisecond apart. This key
                                                                // uses getFollowingId rather than the chat ID.
                                                                String path2 = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + nChat.getFollowingId() + "-" + (System.currentTimeMillis() + i) + ".jpg";

                                                                // A separate TransferMgr per upload is captured as
                                                                // final so its own callback can resolve the download
                                                                // URL.
                                                                final TransferMgr transferMgr = new TransferMgr(mActivity);
                                                                final int finalPosition = i;
                                                                transferMgr.upload(path2, imagePathLiat.get(i), new TransferUploadListener() {
                                                                    @Override
                                                                    public void onSuccess(Long taskId, String filePath, String key) {

                                                                        mActivity.runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                String url2 = transferMgr.getDownloadUrl(key);
                                                                                final String[] options = {""};

                                                                                // Entries are appended in completion order. If
                                                                                // images 2 and 3 finish in that order, str becomes
                                                                                // "#2=u2 #3=u3 ", and the second update sends "#1=u1
                                                                                // #2=u2 #3=u3 ".
                                                                                str = str+"#"+ (finalPosition +1)+"="+url2+" ";

                                                                                if (str!=null){
                                                                                    options[0] =  finalExtrainof+" "+str;
                                                                                }else {
                                                                                    options[0] = finalExtrainof;
                                                                                }

                                                                                List<NameValue> nameValues2 = NameValue.list();
                                                                                nameValues2.add(new NameValue("extrainfo",options[0]));
                                                                                // Each update resends the whole accumulated extra
                                                                                // info to the same chat, this time passing eventId.
                                                                                ChatProxy.getInstance().chatApi(eventId, nChat.ID, nameValues2, new ChatCallback() {
                                                                                    @Override
                                                                                    public void callback(Chat chat, List<Comment> commentList) {
                                                                                        mActivity.runOnUiThread(new Runnable() {
                                                                                            @Override
                                                                                            public void run() {
                                                                                                // The first update reply to arrive dismisses the
                                                                                                // dialog and finishes the activity, even when other
                                                                                                // additional uploads are still running.
                                                                                                progress.dismiss();//关闭进度条
                                                                                                mActivity.finish();
                                                                                            }
                                                                                        });

                                                                                    }
                                                                                });
                                                                            }
                                                                        });
                                                                    }

                                                                    @Override
                                                                    public void onFailure(Long taskId) {
                                                                        // A failed additional upload dismisses the dialog
                                                                        // and shows the failure toast, leaving the activity
                                                                        // open.
                                                                        mActivity.runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                progress.dismiss();
                                                                                Toast.makeText(mActivity, R.string.tip_submit_failed, Toast.LENGTH_SHORT).show();
                                                                            }
                                                                        });
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    }else {
                                                        mActivity.finish();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onFailure(Long taskId) {
                        // If the first image fails to upload, the dialog is dismissed and the
                        // toast shown; the chat created by submit is not touched again.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress.dismiss();
                                Toast.makeText(mActivity, R.string.tip_submit_failed, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        });
    }

    private void initView(View view) {
        // Every field looked up here is written by initData, so this must run before it.
        userNameTv = view.findViewById(R.id.username_text_photo_poll);
        questionTv = view.findViewById(R.id.question_text_photo_poll);
        descriptionTv = view.findViewById(R.id.description_text_photo_poll);
        descriptionTv1 = view.findViewById(R.id.description_tv);

        photoStyle1 = view.findViewById(R.id.photo_style1);
        photoStyle2 = view.findViewById(R.id.photo_style2);
        photoStyle3 = view.findViewById(R.id.photo_style3);
        photoStyle4 = view.findViewById(R.id.photo_style4);

        imageView1Style1 = view.findViewById(R.id.imageView1_photo_style1);
        imageView1Style2 = view.findViewById(R.id.image1_photo_style2);
        imageView2Style2 = view.findViewById(R.id.image2_photo_style2);
        imageView1Style3 = view.findViewById(R.id.image1_photo_style3);
        imageView2Style3 = view.findViewById(R.id.image2_photo_style3);
        imageView3Style3 = view.findViewById(R.id.image3_photo_style3);
        imageView1Style4 = view.findViewById(R.id.image1_photo_style4);
        imageView2Style4 = view.findViewById(R.id.image2_photo_style4);
        imageView3Style4 = view.findViewById(R.id.image3_photo_style4);
        imageView4Style4 = view.findViewById(R.id.image4_photo_style4);


        image1Select1 = view.findViewById(R.id.image1_select_photo_style1);
        image2Select1 = view.findViewById(R.id.image2_select_photo_style1);
        image3Select1 = view.findViewById(R.id.image3_select_photo_style1);

        image1Select2 = view.findViewById(R.id.image1_select_photo_style2);
        image2Select2 = view.findViewById(R.id.image2_select_photo_style2);

        image1Select3 = view.findViewById(R.id.image1_select_photo_style3);
        image2Select3 = view.findViewById(R.id.image2_select_photo_style3);
        image3Select3 = view.findViewById(R.id.image3_select_photo_style3);

        image1Select4 = view.findViewById(R.id.image1_select_photo_style4);
        image2Select4 = view.findViewById(R.id.image2_select_photo_style4);
        image3Select4 = view.findViewById(R.id.image3_select_photo_style4);
        image4Select4 = view.findViewById(R.id.image4_select_photo_style4);

        publishBtn = view.findViewById(R.id.publish_photo_poll);
        yesEdit = view.findViewById(R.id.yes_edit);
        noEdit = view.findViewById(R.id.no_edit);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView.
        EventBus.getBus().unregister(this);
    }

    /**
     * nChat is filled by submit right before nextStep is called and is null until then.
     */
    private abstract class NextStepTask {
        Chat nChat;

        abstract void nextStep();
    }


    /**
     * This call creates the chat under eventId, with a null chat ID. On failure, or when chat is
     * null, it shows a toast and closes the progress dialog.
     */
    private void submit(List<NameValue> nameValues, final NextStepTask nextStepTask) {
        // When a task is given, the created chat is passed on to it.
        ChatProxy.getInstance().chatApi(eventId, null, nameValues, new ChatCallback() {
            @Override
            public void callback(final Chat chat, final List<Comment> comments) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Success needs both ret equal to 1 and a non-null chat; anything else
                        // takes the failure branch at the end.
                        if (ret == 1 && chat != null) {
                            if (nextStepTask != null) {
                                nextStepTask.nChat = chat;
                                nextStepTask.nextStep();
                            } else {
                                // Without a task, the event is posted here directly and the
                                // additional ".img" images are attached as comments instead of
                                // through extra info.
                                EventBus.getBus().post(new ChatChangedEvent(2, chat));
                                if (imagePathLiat.size() > 1) {

                                    for (int i = 1; i < imagePathLiat.size(); i++) {
                                        if (imagePathLiat.get(i).contains(".img")){
                                            // Unlike the loop in submitPhoto, no index is added to
                                            // the time here.
                                            String path = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + chat.getFollowingId() + "-" + System.currentTimeMillis() + ".jpg";

                                            final TransferMgr transferMgr = new TransferMgr(mActivity);
                                            transferMgr.upload(path, imagePathLiat.get(i), new TransferUploadListener() {
                                                @Override
                                                public void onSuccess(Long taskId, String filePath, String key) {

                                                    String url = transferMgr.getDownloadUrl(key);
                                                    List<NameValue> nameValues = NameValue.list();
                                                    // Each comment carries the uploaded image's URL as
                                                    // pageurl and a fixed message, and is sent with the
                                                    // chat's following ID and chat ID.
                                                    nameValues.add(new NameValue("pageurl", url));
                                                    nameValues.add(new NameValue("message", "host post"));

                                                    CommentProxy.getInstance().sendComment(chat.getFollowingId(), chat.getId(), 6, 48, nameValues, new CommentCallback() {

                                                        @Override
                                                        public void callback(Comment comment) {
                                                            mActivity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (ret == 1) {

                                                                    }
                                                                }
                                                            });
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onFailure(Long taskId) {

                                                }
                                            });
                                        }
                                    }
                                }else {
                                    // With at most one image there is nothing left to upload, so
                                    // the page closes.
                                    mActivity.finish();//关闭当前页面
                                }
                            }
                        } else {
                            // The dialog opened in submitPhoto is closed before the failure toast
                            // appears.
                            progress.dismiss();
                            Toast.makeText(mActivity, R.string.tip_submit_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context replaces mActivity; otherwise the value from newInstance stays.
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }
}
