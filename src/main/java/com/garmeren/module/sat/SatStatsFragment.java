/*
 * Shows statistics for one SAT question. upData sets a section label and icon and a difficulty
 * icon from a SatSubject. It then asks CommonProxy for the stats of that question's item_id and,
 * once the reply arrives, writes the total response count and the percent correct into the views.
 * onCreateView must run before upData, because upData writes straight into the views found there.
 * The Chat and chat id given to newInstance, and restored in onCreate, feed shareAction, which
 * registers a share item through ChatProxy and then opens the share sheet with the returned chat.
 */
package com.garmeren.module.sat;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.widget.FontTextView;
import com.google.gson.Gson;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;

public class SatStatsFragment extends Fragment {

    private static final String SECTION_MATH = "Math";
    private static final String SECTION_READING = "Reading";
    private static final String SECTION_WRITING_AND_LANGUAGE = "Writing and Language";
    private static final String Math_with_Calculator = "Math with Calculator";
    private static final String Math_without_Calculator = "Math without Calculator";

    private static final String QUESTION_DIFFICULTY_1 = "Easy";
    private static final String QUESTION_DIFFICULTY_2 = "Medium";
    private static final String QUESTION_DIFFICULTY_3 = "Hard";

    /**
     * Filled from the stats reply on the network callback thread and read in the Runnable posted
     * to the UI thread; each upData call replaces it.
     */
    private SatStats mSatStats;

    private FontTextView tvSection;
    private RoundedImageView imageDifficulty;
    private RoundedImageView imageSection;
    private FontTextView numCorrectResponses;
    private FontTextView numTotalResponses;
    private FontTextView share;

    /**
     * Set directly by newInstance and, after recreation, rebuilt from the JSON kept in the
     * arguments; shareAction reads its ID, Title, Message and FileUrl.
     */
    private Chat mChat;
    private Long mChatId;

    private SatSubject mSatSubject;

    public SatStatsFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching, since the FragmentManager adds the returned view to
        // container itself.
        View view = inflater.inflate(R.layout.fragment_sat_stats, container, false);
        tvSection = (FontTextView) view.findViewById(R.id.tv_section);
        numCorrectResponses = (FontTextView) view.findViewById(R.id.tv_correctresponses_count);
        numTotalResponses = (FontTextView) view.findViewById(R.id.tv_totalresponses_count);
        imageDifficulty = (RoundedImageView) view.findViewById(R.id.image_difficulty);
        imageSection = (RoundedImageView) view.findViewById(R.id.image_section);
        return view;
    }


    /**
     * The chat id and chat are kept in fields and also in the arguments bundle (the chat as JSON),
     * so a fragment recreated by the system has them back.
     */
    public static SatStatsFragment newInstance(Long chatid,Chat chat) {
        SatStatsFragment satQusetionFragment = new SatStatsFragment();
        Bundle args = new Bundle();
        args.putSerializable("mChatId", chatid);
        args.putString("mChat", new Gson().toJson(chat));
        satQusetionFragment.setArguments(args);
        satQusetionFragment.mChatId=chatid;
        satQusetionFragment.mChat=chat;
        return satQusetionFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // The id is always read back from the arguments, while the chat is parsed only when
            // newInstance has not already set it on this same object.
            mChatId = (Long) args.getSerializable("mChatId");
            if (mChat == null)
                mChat = new Gson().fromJson(args.getString("mChat"), Chat.class);
        }
    }

    /**
     * Creates the directory when it is missing, then writes bm as a JPEG at quality 80. mkdir
     * creates only the last path segment, so the parent directory must already exist. If opening
     * or writing fails, the stack trace is printed and the File is returned anyway, so the caller
     * gets a path even when nothing was written.
     */
    public File saveFile(Bitmap bm, String path, String fileName) {
        File dirFile = new File(path);
        if (!dirFile.exists()) {
            //不存在，则创建一个目录
            dirFile.mkdir();
        }
        File myCaptureFile = new File(path, fileName);
        try {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
            bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            bos.flush();
            bos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return myCaptureFile;
    }

    public void shareAction() {
        // Registers the current chat as a share item. The callback can run off the UI thread, so
        // the share sheet is opened through runOnUiThread. Nothing is shown when the reply is not
        // a success, when no chat comes back, or when the fragment is no longer attached to an
        // activity.
        ChatProxy.getInstance().newShareItem(1470426L, mChat.ID, mChat.Title, mChat.Message, 6, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                if (ret == 1) {
                    if (chat == null) {
                        return;
                    }
                    if (getActivity() == null) {
                        return;
                    }
                    // The heading reads "From <account name> (<app name>)". The text is the chat's
                    // Title, or its Message when the title is empty. The attachment URL is signed
                    // through TransferMgr only when FileUrl is non-empty; otherwise null is
                    // passed.
                    final ShareEntry entry = new ShareEntry(5, "From " + chat.getAccountName() + " (" + getActivity().getResources().getString(R.string.app_name) + ")", TextUtils.isEmpty(mChat.Title) ? mChat.Message : mChat.Title, chat.getShareUrl()
                            , TextUtils.isEmpty(mChat.FileUrl) ? null : TransferMgr.signUrl(mChat.FileUrl), chat.getAccountName(), "", mChat);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ShareHelper.sendShare(getActivity(), entry);
                        }
                    });
                }
            }
        });
    }

    /**
     * The parameter has the same name as the field, so every read below uses the argument rather
     * than the field.
     */
    public void upData(SatSubject mSatSubject) {
            this.mSatSubject = mSatSubject;
            if (mSatSubject != null && mSatSubject.section != null) {
                tvSection.setText(mSatSubject.section);
                // Section names are compared case-insensitively. A section other than Reading,
                // Writing and Language or Math keeps its text, but imageSection is left as it was.
                if (SECTION_READING.equalsIgnoreCase(mSatSubject.section)) {
                    imageSection.setImageResource(R.mipmap.sat_reading);
                } else if (SECTION_WRITING_AND_LANGUAGE.equalsIgnoreCase(mSatSubject.section)) {
                    imageSection.setImageResource(R.mipmap.sat_writing);
                } else if (SECTION_MATH.equalsIgnoreCase(mSatSubject.section)) {
                    // For Math, the label becomes the sub-section when one is given. Any
                    // sub-section other than Math with Calculator gets the no-calculator icon, and
                    // Math with no sub-section gets the calculator icon.
                    if (mSatSubject.sub_section != null) {
                        tvSection.setText(mSatSubject.sub_section);
                        if (Math_with_Calculator.equalsIgnoreCase(mSatSubject.sub_section)) {
                            imageSection.setImageResource(R.mipmap.icon_calculator_ok);
                        } else {
                            imageSection.setImageResource(R.mipmap.icon_calculator_no);
                        }
                    } else {
                        imageSection.setImageResource(R.mipmap.icon_calculator_ok);
                    }
                }
            }
            // Easy, missing and unrecognised difficulties all show difficulty_1; Medium shows
            // difficulty_2 and Hard shows difficulty_3.
            if (mSatSubject.difficulty != null) {
                if (QUESTION_DIFFICULTY_1.equalsIgnoreCase(mSatSubject.difficulty)) {
                    imageDifficulty.setImageResource(R.mipmap.difficulty_1);
                } else if (QUESTION_DIFFICULTY_2.equalsIgnoreCase(mSatSubject.difficulty)) {
                    imageDifficulty.setImageResource(R.mipmap.difficulty_2);
                } else if (QUESTION_DIFFICULTY_3.equalsIgnoreCase(mSatSubject.difficulty)) {
                    imageDifficulty.setImageResource(R.mipmap.difficulty_3);
                } else {
                    imageDifficulty.setImageResource(R.mipmap.difficulty_1);
                }
            } else {
                imageDifficulty.setImageResource(R.mipmap.difficulty_1);
            }
            // Stats load asynchronously after the icons are set, so the count views keep whatever
            // text they held until the reply is handled.
            CommonProxy.getInstance().searchSatStats(mSatSubject.item_id,new CommonProxy.OKCallback() {
                @Override
                public void callback(int ret, String response) {
                    if (ret == 1) {
                        if (getActivity() == null) {
                            return;
                        }
                        Gson gson = new Gson();
                        // A reply that does not contain the substring itemId is not parsed, and
                        // the counts keep their earlier text.
                        if (response.indexOf("itemId") != -1) {
                            mSatStats = gson.fromJson(response, SatStats.class);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A parsed object whose item id is null leaves both counts
                                    // untouched.
                                    if (mSatStats.getItemId() != null) {
                                        numTotalResponses.setText(String.valueOf(mSatStats.getNumTotalResponses()));
                                        DecimalFormat df = new DecimalFormat("0.00");
                                        // Percent correct, with two decimals. For example, 3
                                        // correct out of 8 gives 3*100.0f/8 = 37.5, shown as
                                        // 37.50%. A total of 0 shows 0.00% instead of dividing by
                                        // zero.
                                        String p = df.format(mSatStats.getNumTotalResponses() == 0 ? 0 : mSatStats.getNumCorrectResponses()*100.0f/mSatStats.getNumTotalResponses());
                                        numCorrectResponses.setText(p + "%");
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }

}
