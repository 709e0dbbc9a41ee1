/*
 * Shows one job item as a list with the item, a state row and reason comments, plus a bottom bar
 * whose buttons depend on which account is viewing and on the job's SubType. onCreateView builds
 * the views and click handlers. onViewCreated then loads the item's comments through CommentProxy,
 * and ChangeOfferState uses them to set the offer button, the offer list and the type 59 reason
 * rows. Button clicks move the job between SubType values with ChatProxy.chatApi, often followed
 * by sendComment and finishing the activity. Proxy callbacks post UI work with runOnUiThread, and
 * an Otto subscription adds or removes rows while the fragment is registered.
 */
package com.garmeren.module.job;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.RTCActivity;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.fragments.BaseItemFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.DividerDecoration;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.view.item.ItemMapHeadViewHolder;
import com.garmeren.android.view.item.ItemStateViewHolder;
import com.garmeren.android.view.item.ItemStateViewStateHolder;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.otto.Subscribe;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

/**
 * Compares the viewer's id, AppConfiguration.get().ACCOUNT_ID, with absolute values of item and
 * chat ids throughout, so a negative id matches the same account.
 */
public class JobItemFragment extends BaseItemFragment {
    private static final String TAG = "JobItemFragment";
    private EditText setReason;
    private AlertDialog dialog;
    /**
     * Type 59 comments from the latest load; rebuilt in ChangeOfferState and appended to the list
     * after a second copy of the item.
     */
    private List<Entry> reasonData;
    private TextView callButton, chatButton;
    /**
     * Whether the current account already has a type 28 comment on this item; offerItemJob
     * branches on it to send an offer or delete the existing ones.
     */
    private boolean isOffered;
    private TextView offerButton;
    private boolean isLoadMore = false;
    /**
     * Rows of the list, held by the fragment but changed only through CommentAdapter; position 0
     * is the item itself and position 1 is always drawn as the state row.
     */
    List<Entry> mData = new ArrayList<>();
    private CommentAdapter listAdapter;
    private LinearLayout actionBottomBar;
    private TextView finishButton;
    /**
     * Set in onViewCreated only when the item is a Chat; the click handlers and the visibility
     * code read it without a null check, so the fragment needs a Chat item.
     */
    private Chat mChat;
    /**
     * Last rating from the score bar; -1 means it never changed, which the done button turns into
     * 5. It is not reset when setScore opens another dialog.
     */
    private float mRating = -1;
    /**
     * Type 28 comments collected by ChangeOfferState for the viewer matching the item's account;
     * handed to JobOfferListActivity by the offer button.
     */
    private List<Comment> offerComment=new ArrayList<>();

    /**
     * Builds the fragment with an empty arguments bundle and keeps the item in the mItem field
     * directly.
     */
    public static JobItemFragment newInstance(Entry item) {
        JobItemFragment fragment = new JobItemFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.mItem = item;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        tileWidth = SystemUtil.getScreenWidth(mActivity);
    }
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_job_item, container, false);
        // Undone in onDestroy; while registered, JobCommentDataRefreshEvent posts reach the
        // subscriber method below.
        EventBus.getBus().register(this);

        RecyclerView listView = (RecyclerView) view.findViewById(R.id.list_view);

        actionBottomBar = (LinearLayout) view.findViewById(R.id.action_bottom_bar);
        finishButton = (TextView) view.findViewById(R.id.finish_button);
        chatButton = (TextView) view.findViewById(R.id.chat_button);
        callButton = (TextView) view.findViewById(R.id.call_button);
        offerButton = (TextView) view.findViewById(R.id.offer_button);
        // Created here because onViewCreated, which runs after onCreateView, appends the item to
        // it straight away.
        listAdapter = new CommentAdapter();

        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(mLayoutManager);
        listView.addItemDecoration(new DividerDecoration(mActivity));
        listView.setAdapter(listAdapter);

        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // True only while scrolling down with the last row on screen, for example last
                // visible position 4 of 5 rows and dy of 12.
                if (mLayoutManager.findLastVisibleItemPosition() >= mLayoutManager
                        .getItemCount() - 1 && dy > 0) {
                    if (isLoadMore) {
                        CLog.i(TAG, "Ignore load");
                    } else {
                        mItem.getId();
                    }
                }
            }
        });

        offerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The viewer matching the item's account opens the list of received offers; any
                // other viewer sends or withdraws their own offer.
                if (Math.abs(mItem.getAccountId()) == AppConfiguration.get().ACCOUNT_ID) {
                    // offerComment is filled by ChangeOfferState, so until the first load finishes
                    // this shows the none-offers message.
                    if (offerComment.size()>0){
                        JobOfferListActivity.goJobOffer(mActivity,offerComment,mChat.CashPoints,mChat.getId(),mChat.getFollowingId());
                    }else {
                        Snackbar.make(offerButton,R.string.none_offers, Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    offerItemJob(isOffered);
                }
            }
        });

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A helper returning false ends the click here, before the call options appear.
                if (!SystemUtil.requestFloatWindowPermission(mActivity)) {
                    return;
                }
                if (!SystemUtil.requestRecordPermission(mActivity)) {
                    return;
                }

                List<NameValue> options = new ArrayList<>();
                NameValue videoCall = new NameValue(mActivity.getString(R.string.video_call), 0);
                NameValue audioCall = new NameValue(mActivity.getString(R.string.audio_call), 1);
                options.add(videoCall);
                options.add(audioCall);

                OptionListDialog.show((FragmentActivity) mActivity, options, new OptionListDialog.OnOptionActionListener() {
                    @Override
                    public void onOptionSelected(int index) {
                        // The peer is OriginalID when the viewer matches the item's account,
                        // otherwise the chat's account id; both id and like are captured by the
                        // callbacks below.
                        Long id = Math.abs(mItem.getAccountId()) == AppConfiguration.get().ACCOUNT_ID ? mChat.OriginalID : mChat.getAccountId();
                        // The command id and text are passed as given with the peer's absolute id
                        // appended; the reply's likes list supplies the call target.
                        EventProxy.getInstance().command(1037556L, ":?@" + Math.abs(id), null, null, new CommandCallback() {
                            @Override
                            public void callback() {
                                // ret == 1 is the success value throughout this file; only the
                                // first Like is used, and a failure or an empty list does nothing.
                                if (ret == 1 && likes != null && likes.size() > 0) {
                                    Like like = likes.get(0);
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Starts the call on the main thread with the Like's
                                            // FollowingID and ID, the peer id and the viewer's id;
                                            // 22 is passed through as given.
                                            RTCActivity.call(mActivity, null, like.FollowingID, 22, like.ID, id, AppConfiguration.get().ACCOUNT_ID);
                                        }
                                    });
                                }
                            }
                        });
                    }
                });

            }
        });


        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same peer choice and lookup as the call button; only the Like's ID is needed to
                // open the room.
                Long id = Math.abs(mItem.getAccountId()) == AppConfiguration.get().ACCOUNT_ID ? mChat.OriginalID : mChat.getAccountId();
                EventProxy.getInstance().command(1037556L, ":?@" + Math.abs(id), null, null, new CommandCallback() {
                    @Override
                    public void callback() {
                        if (ret == 1 && likes != null && likes.size() > 0) {
                            Like like = likes.get(0);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    RoomActivity.goActivity(mActivity, like.ID);
                                }
                            });
                        }
                    }
                });
            }
        });

        //显示两个菜单 完成和杜绝
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Viewers matching the item's account act on SubType 2 and 4, viewers matching
                // OriginalID act on SubType 1, and other viewers reach neither branch, which
                // matches onViewCreated hiding this button for them.
                if (Math.abs(mItem.getAccountId()) == AppConfiguration.get().ACCOUNT_ID) {
                    // The option values 1 and 2 set here are the ones onOptionSelected tests
                    // below.
                    if (mChat.SubType == 2) {
                        List<NameValue> options = new ArrayList<>();
                        NameValue later = new NameValue(getString(R.string.finish_job), 1);
                        NameValue grading = new NameValue(getString(R.string.disapprove_job), 2);
                        options.add(later);
                        options.add(grading);
                        OptionListDialog.show((FragmentActivity) mActivity, options, new OptionListDialog.OnOptionActionListener() {
                            @Override
                            public void onOptionSelected(int index) {
                                if (index == 1) {
                                    List<NameValue> params = NameValue.list();
                                    params.add(new NameValue("subtype", 3));
                                    // Moves the job to SubType 3; the rating dialog opens only
                                    // after chatApi reports success, and it is posted to the main
                                    // thread because the callback is not on it.
                                    ChatProxy.getInstance().chatApi(null, mItem.getId(), params, new ChatCallback() {
                                        @Override
                                        public void callback(Chat chat, List<Comment> chats) {
                                            if (ret == 1) {
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        setScore();
                                                    }
                                                });
                                            } else {
                                                showTryAgain();
                                            }
                                        }
                                    });
                                } else if (index == 2) {
                                    // Opens the reason dialog, whose two buttons set SubType 4 or
                                    // 1.
                                    setReason();
                                }
                            }
                        });
                    } else if (mChat.SubType == 1) {
                        Snackbar.make(offerButton, R.string.progress_job, Snackbar.LENGTH_SHORT).show();
                    } else if (mChat.SubType == 3) {
                        Snackbar.make(offerButton, R.string.finished_job, Snackbar.LENGTH_SHORT).show();
                    } else if (mChat.SubType == 4) {
                        List<NameValue> options = new ArrayList<>();
                        NameValue later = new NameValue(getString(R.string.finish_job), 1);
                        NameValue grading = new NameValue(getString(R.string.job_state_redo), 2);
                        options.add(later);
                        options.add(grading);
                        OptionListDialog.show((FragmentActivity) mActivity, options, new OptionListDialog.OnOptionActionListener() {
                            @Override
                            public void onOptionSelected(int index) {
                                if (index == 1) {
                                    // This local dialog shadows the dialog field, so the field
                                    // used by setReason and offerItemJob is left untouched.
                                    AlertDialog dialog = new AlertDialog.Builder(mActivity,R.style.GarmerenDialog)
                                            .setTitle(R.string.tips)
                                            .setMessage(R.string.finished_state)
                                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(final DialogInterface dialog, int which) {
                                                    List<NameValue> params = NameValue.list();
                                                    params.add(new NameValue("subtype", 3));
                                                    // Same SubType 3 update as the SubType 2 path,
                                                    // behind a confirmation; the dialog closes only on
                                                    // success, so the user can press yes again after a
                                                    // failure.
                                                    ChatProxy.getInstance().chatApi(null, mItem.getId(), params, new ChatCallback() {
                                                        @Override
                                                        public void callback(Chat chat, List<Comment> chats) {
                                                            if (ret == 1) {
                                                                dialog.dismiss();
                                                                mActivity.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        setScore();
                                                                    }
                                                                });
                                                            } else {
                                                                showTryAgain();
                                                            }
                                                        }
                                                    });
                                                }
                                            }).create();
                                    dialog.setCanceledOnTouchOutside(true);
                                    dialog.show();
                                } else if (index == 2) {
                                    // Sends the job back to SubType 1 with the current time as
                                    // tmp, then closes the activity on success.
                                    List<NameValue> params = NameValue.list();
                                    params.add(new NameValue("subtype", 1));
                                    params.add(new NameValue("tmp", System.currentTimeMillis()));
                                    ChatProxy.getInstance().chatApi(null, mItem.getId(), params, new ChatCallback() {
                                        @Override
                                        public void callback(Chat chat, List<Comment> chats) {
                                            if (ret == 1) {
                                                mActivity.finish();
                                            } else {
                                                showTryAgain();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        Snackbar.make(offerButton, R.string.can_not, Snackbar.LENGTH_SHORT).show();
                    }
                } else if (Math.abs(mChat.OriginalID) == AppConfiguration.get().ACCOUNT_ID) {
                    // 更确定地知道是不是服务者
                    // mJob ===2 确认完成 ===3 已经结束
                    if (mChat.SubType == 1) {
                        // On yes, SubType becomes 2 with a tmp timestamp and the activity finishes
                        // once chatApi succeeds; the local dialog again shadows the field.
                        AlertDialog dialog = new AlertDialog.Builder(mActivity,R.style.GarmerenDialog)
                            .setTitle(R.string.tips)
                            .setMessage(R.string.sure_finished)
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    List<NameValue> params = NameValue.list();
                                    params.add(new NameValue("subtype", 2));
                                    params.add(new NameValue("tmp", System.currentTimeMillis()));
                                    ChatProxy.getInstance().chatApi(null, mItem.getId(), params, new ChatCallback() {
                                        @Override
                                        public void callback(Chat chat, List<Comment> chats) {
                                            if (ret == 1) {
                                                mActivity.finish();
                                            } else {
                                                Snackbar.make(offerButton, R.string.try_again, Snackbar.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            }).create();
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.show();
                    } else if (mChat.SubType == 2) {
                        // For the OriginalID viewer, SubType 2, 3 and 4 only show a status
                        // message.
                        Snackbar.make(offerButton, R.string.confirmation, Snackbar.LENGTH_SHORT).show();
                    } else if (mChat.SubType == 3) {
                        Snackbar.make(offerButton, R.string.finished, Snackbar.LENGTH_SHORT).show();
                    } else if (mChat.SubType==4){
                        Snackbar.make(offerButton, R.string.disapprove_state, Snackbar.LENGTH_SHORT).show();
                    } else {
                        Snackbar.make(offerButton, R.string.can_not, Snackbar.LENGTH_SHORT).show();
                    }
                }
            }
        });
        return view;
    }

    //拒绝完成
    private void setReason() {
        // Keeps the dialog's text box in the setReason field, which doChangeState reads, so this
        // must run before either button can call it.
        View inflate = LayoutInflater.from(mActivity).inflate(R.layout.disapprove_state_dialog, null);
        setReason = (EditText) inflate.findViewById(R.id.set_reason);
        TextView redo = (TextView) inflate.findViewById(R.id.tv_redo);
        TextView submitReason = (TextView) inflate.findViewById(R.id.send_reason);
        submitReason.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Submit moves the job to SubType 4 and redo moves it to 1; both need a non-blank
                // reason first.
                doChangeState(4);
            }
        });
        redo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doChangeState(1);
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity,R.style.GarmerenDialog);
        builder.setView(inflate);
        builder.create();
        // Kept in the dialog field; success in doChangeState finishes the activity rather than
        // dismissing this.
        dialog = builder.show();
    }

    /**
     * Requires a non-blank reason, then updates SubType and, only if that succeeds, posts the
     * reason as a type 59 comment, the type ChangeOfferState shows as reason rows. The activity
     * finishes only when both calls succeed; a reason of "  late  " is sent as "late".
     */
    private void doChangeState(int subtype) {
        if (TextUtils.isEmpty(setReason.getText().toString().trim())) {
            Snackbar.make(setReason, getString(R.string.please_enter_your_reason), Snackbar.LENGTH_SHORT).show();
        } else {
            List<NameValue> params = NameValue.list();
            params.add(new NameValue("subtype", subtype));
            params.add(new NameValue("tmp", System.currentTimeMillis()));
            ChatProxy.getInstance().chatApi(null, mItem.getId(), params, new ChatCallback() {
                @Override
                public void callback(Chat chat, List<Comment> chats) {
                    if (ret == 1) {
                        List<NameValue> params = NameValue.list();
                        // The text is read again from the same EditText after the first call
                        // returns.
                        params.add(new NameValue("message", setReason.getText().toString().trim()));
                        CommentProxy.getInstance().sendComment(mItem.getFollowingId(), mItem.getId(), 6, 59, params, new CommentCallback() {
                            @Override
                            public void callback(Comment comment) {
                                if (ret == 1 && comment != null) {
                                    mActivity.finish();
                                } else {
                                    showTryAgain();
                                }
                            }
                        });
                    } else {
                        showTryAgain();
                    }
                }
            });
        }
    }

    /**
     * The proxies call back off the main thread, where a Toast cannot be made.
     */
    private void showTryAgain() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mActivity, R.string.try_again, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Either opens the price dialog or, when an offer exists, deletes every type 28 comment from
     * this account. The parameter shadows the field of the same name, so the field is written
     * through JobItemFragment.this.
     */
    private void offerItemJob(boolean isOffered) {
        //提供服务
        //1.判断是否已经报价
        //2.有 删除
        //3.无 就发
        if (!isOffered) {
            View inflate = LayoutInflater.from(mActivity).inflate(R.layout.job_offer_dialog, null);
            final EditText setPrice = (EditText) inflate.findViewById(R.id.set_price);
            final EditText setRemarks = (EditText) inflate.findViewById(R.id.set_remarks);
            final TextView confirm = (TextView) inflate.findViewById(R.id.offer_job);
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Empty input and a literal "0" are rejected, but "0.00" or "00" pass and send
                    // a zero price; non-numeric text is rejected below with the same message.
                    if (TextUtils.isEmpty(setPrice.getText().toString().trim()) || setPrice.getText().toString().trim().equals("0")) {
                        Snackbar.make(offerButton, R.string.estimate_job, Snackbar.LENGTH_SHORT).show();
                    } else {
                        List<NameValue> params = NameValue.list();
                        // Remarks go out as the message and may be empty.
                        params.add(new NameValue("message", setRemarks.getText().toString().trim()));
                        float price;
                        try {
                            price = Float.parseFloat(setPrice.getText().toString().trim());
                        } catch (NumberFormatException e) {
                            Snackbar.make(offerButton, R.string.estimate_job, Snackbar.LENGTH_SHORT).show();
                            return;
                        }
                        // US symbols make the separator a dot, which Float.parseFloat needs; with
                        // the ".00" pattern 0.5 formats as ".50", which still parses back to 0.5.
                        DecimalFormat df = new DecimalFormat(".00", DecimalFormatSymbols.getInstance(Locale.US));
                        String p = df.format(price);
                        float i = Float.parseFloat(p);

                        // Price is kept as an integer count of hundredths, rounded to two decimals
                        // first. For example, "12.345" formats to "12.35", parses back as 12.35f,
                        // and becomes 1235; rounding keeps float error from costing a cent.
                        int finalprice = Math.round(i * 100);
                        // The hundredths value is sent under the photoid key.
                        params.add(new NameValue("photoid", finalprice));

                        // Sent as a type 28 comment, the type ChangeOfferState counts as an offer.
                        CommentProxy.getInstance().sendComment(mItem.getFollowingId(), mItem.getId(), 6, 28, params, new CommentCallback() {
                            @Override
                            public void callback(Comment comment) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (ret == 1) {
                                            // Caches the returned comment and switches the button
                                            // to the del_offer text, so the next click takes the
                                            // delete branch.
                                            CommentProxy.getInstance().cacheComment(mItem.getFollowingId(), mItem.getId(), 6, 0, comment);
                                            offerButton.setText(mActivity.getString(R.string.del_offer));
                                            JobItemFragment.this.isOffered = true;
                                            Toast.makeText(mActivity, R.string.success_offered, Toast.LENGTH_SHORT).show();
                                            dialog.dismiss();
                                        } else {
                                            Snackbar.make(offerButton, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity,R.style.GarmerenDialog);
            builder.setView(inflate);
            builder.create();
            // Stored so the confirm handler above can dismiss this dialog after a successful send.
            dialog = builder.show();
        }else {
            // Fetches the comments again, with true in the same position as loadMore's
            // excludeMode, and sorts them before deleting.
            CommentProxy.getInstance().getList(mItem.getFollowingId(), mItem.getId(), 6, null, true, null, null, new CommentListCallback() {
                @Override
                public void callback(List<Comment> data) {
                    // A failed or empty fetch shows no message and leaves isOffered true.
                    if (mActivity != null) {
                        if (ret == 1) {
                            if (data.size() > 0) {
                                Collections.sort(data, new Comparator<Comment>() {
                                    @Override
                                    public int compare(Comment o1, Comment o2) {
                                        // Newest first; equal CreateTime values compare as 0.
                                        return o1.CreateTime < o2.CreateTime ? 1 : (o1.CreateTime > o2.CreateTime ? -1 : 0);
                                    }
                                });
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (int i = 0; i < data.size(); i++) {
                                            Comment comment = data.get(i);
                                            // Only type 28 comments by the current account are
                                            // deleted; each successful delete resets the button,
                                            // so with two matches the reset runs twice.
                                            if (comment.CommentType==28&&Math.abs(comment.getAccountId())==AppConfiguration.get().ACCOUNT_ID){
                                                CommentProxy.getInstance().deleteComment(comment.getFollowingId(), comment.getId(), new BaseCallback() {
                                                    @Override
                                                    public void callback() {
                                                        mActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (ret==1){
                                                                    JobItemFragment.this.isOffered=false;
                                                                    offerButton.setText(mActivity.getString(R.string.offer));
                                                                }else {
                                                                    Snackbar.make(offerButton, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                                                                }
                                                            }
                                                        });
                                                    }
                                                });
                                            }
                                        }
                                    }
                                });

                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Shows a rating dialog that a touch outside cannot close; done stores the rating with
     * chatApi, then posts the text as a type 60 comment and finishes the activity once both
     * succeed.
     */
    private void setScore() {
        final View inflate = LayoutInflater.from(mActivity).inflate(R.layout.rating_popupwindow, null);
        final MaterialRatingBar setCoreBar = (MaterialRatingBar) inflate.findViewById(R.id.rtb_core);
        final EditText contentEditBox = (EditText) inflate.findViewById(R.id.content_edit_box);
        TextView done = (TextView) inflate.findViewById(R.id.tv_done);
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity,R.style.GarmerenDialog);
        builder.setView(inflate);
        builder.create();
        builder.show().setCanceledOnTouchOutside(false);
        setCoreBar.setOnRatingChangeListener(new MaterialRatingBar.OnRatingChangeListener() {
            @Override
            public void onRatingChanged(MaterialRatingBar ratingBar, float rating) {
                // Hint by range: 1.5 gives not_satisfied, 2.5 so_so, 3.5 satisfied, 4.5
                // very_satisfied and exactly 5 perfect; a value outside 0 to 5 keeps the previous
                // hint.
                if (rating >= 0 && rating < 2) {
                    contentEditBox.setHint(R.string.not_satisfied);
                } else if (rating >= 2 && rating < 3) {
                    contentEditBox.setHint(R.string.so_so);
                } else if (rating >= 3 && rating < 4) {
                    contentEditBox.setHint(R.string.satisfied);
                } else if (rating >= 4 && rating < 5) {
                    contentEditBox.setHint(R.string.very_satisfied);
                }else if (rating==5){
                    contentEditBox.setHint(R.string.perfect);
                }
                mRating = rating;
            }
        });

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<NameValue> params = NameValue.list();
                // A bar that was never changed sends 5; otherwise the rating is truncated, so 3.5
                // sends 3.
                int rating = mRating == -1 ? 5 : (int) mRating;
                params.add(new NameValue("photoid",rating));
                // The rating goes under the photoid key, on the chat's absolute id.
                ChatProxy.getInstance().chatApi(null,Math.abs(mChat.getId()),params,new ChatCallback() {
                    @Override
                    public void callback(Chat chat, List<Comment> chats) {
                        if (ret==1){
                            List<NameValue> params=NameValue.list();
                            // An empty text box sends the current hint instead, for example the
                            // very_satisfied text after a 4.5 rating.
                            params.add(new NameValue("message",TextUtils.isEmpty(contentEditBox.getText().toString().trim())  ? contentEditBox.getHint().toString() : contentEditBox.getText().toString().trim()));
                            CommentProxy.getInstance().sendComment(mItem.getFollowingId(), mItem.getId(), 6, 60, params, new CommentCallback() {
                                @Override
                                public void callback(Comment comment) {
                                    if (ret==1&&comment!=null){
                                        mActivity.finish();
                                    }else {
                                        showTryAgain();
                                    }
                                }
                            });
                        }else {
                            showTryAgain();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        //简介

        listAdapter.appendData(mItem);
        // The item was appended first so it sits at position 0; mChat is set only for a Chat item,
        // and everything below reads it.
        if (mItem instanceof Chat) {
            mChat = (Chat) mItem;
        }

        // Only items with a positive id load comments; excludeMode is true when the chat's
        // AccountID equals the viewer's id by int value.
        if (mItem.getId() > 0) {
            loadMore(null, mChat.AccountID.intValue() == AppConfiguration.get().ACCOUNT_ID.intValue());
        }

        // For the item's account, offers show at SubType 0 and call, chat and finish after that;
        // finish is highlighted at SubType 2 or 4, the states where its click offers choices.
        if (Math.abs(mItem.getAccountId()) == AppConfiguration.get().ACCOUNT_ID) {
            actionBottomBar.setVisibility(View.VISIBLE);
            offerButton.setVisibility(mChat.SubType == 0 ? View.VISIBLE : View.GONE);
            callButton.setVisibility(mChat.SubType == 0 ? View.GONE : View.VISIBLE);
            chatButton.setVisibility(mChat.SubType == 0 ? View.GONE : View.VISIBLE);
            finishButton.setVisibility(mChat.SubType == 0 ? View.GONE : View.VISIBLE);
            finishButton.setTextColor((mChat.SubType == 2 || mChat.SubType == 4) ? mActivity.getResources().getColorStateList(R.color.barForeLight) : mActivity.getResources().getColorStateList(R.color.black_black_small));
        } else if (Math.abs(mChat.OriginalID) == AppConfiguration.get().ACCOUNT_ID) {
            // For the OriginalID viewer, finish is highlighted at SubType 1, the only state where
            // its click asks for confirmation; chat stays visible at every SubType.
            actionBottomBar.setVisibility(View.VISIBLE);
            offerButton.setVisibility(mChat.SubType == 0 ? View.VISIBLE : View.GONE);
            finishButton.setVisibility(mChat.SubType == 0 ? View.GONE : View.VISIBLE);
            chatButton.setVisibility(View.VISIBLE);
            callButton.setVisibility(mChat.SubType == 0 ? View.GONE : View.VISIBLE);
            finishButton.setTextColor(mChat.SubType == 1 ? mActivity.getResources().getColorStateList(R.color.barForeLight) : mActivity.getResources().getColorStateList(R.color.black_black_small));
        } else {
            // Other viewers get the bar only at SubType 0, when they can offer; finish stays
            // hidden for them.
            actionBottomBar.setVisibility(mChat.SubType == 0 ? View.VISIBLE : View.GONE);
            offerButton.setVisibility(mChat.SubType == 0 ? View.VISIBLE : View.GONE);
            finishButton.setVisibility(View.GONE);
            callButton.setVisibility(mChat.SubType == 0 ? View.GONE : View.VISIBLE);
            chatButton.setVisibility(View.VISIBLE);
            finishButton.setTextColor(mActivity.getResources().getColorStateList(R.color.black_black_small));
        }
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Lifecycle calls reach the header holder only when it is an ItemMapHeadViewHolder; the
        // same check repeats in the methods below.
        if (headViewholder != null) {
            if (headViewholder instanceof ItemMapHeadViewHolder) {
                ((ItemMapHeadViewHolder) headViewholder).onLowMemory();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the header holder add its own state to the outgoing bundle.
        if (headViewholder != null) {
            if (headViewholder instanceof ItemMapHeadViewHolder) {
                ((ItemMapHeadViewHolder) headViewholder).onSaveInstanceState(outState);
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        if (headViewholder != null) {
            if (headViewholder instanceof ItemMapHeadViewHolder) {
                ((ItemMapHeadViewHolder) headViewholder).onResume();
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        if (headViewholder != null) {
            if (headViewholder instanceof ItemMapHeadViewHolder) {
                ((ItemMapHeadViewHolder) headViewholder).onPause();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreateView.
        EventBus.getBus().unregister(this);
        if (headViewholder != null) {
            if (headViewholder instanceof ItemMapHeadViewHolder) {
                ((ItemMapHeadViewHolder) headViewholder).onDestroy();
            }
        }
    }

    /**
     * Fetches the item's comments, sorts them newest first as offerItemJob does, and passes them
     * to ChangeOfferState on the main thread. Nothing happens if the activity is gone or ret is
     * not 1; an empty successful list still reaches ChangeOfferState.
     */
    private void loadMore(Long time, boolean excludeMode) {
        CommentProxy.getInstance().getList(mItem.getFollowingId(), mItem.getId(), 6, time, excludeMode, null, null, new CommentListCallback() {
            @Override
            public void callback(List<Comment> comments) {
                if (mActivity != null) {
                    if (ret==1){
                        if (comments.size() > 0) {
                            Collections.sort(comments, new Comparator<Comment>() {
                                @Override
                                public int compare(Comment o1, Comment o2) {
                                    return o1.CreateTime < o2.CreateTime ? 1 : (o1.CreateTime > o2.CreateTime ? -1 : 0);
                                }
                            });
                        }
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ChangeOfferState(comments);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Sets the offer state from a loaded list, then adds reason rows. For a viewer not matching
     * the chat's account it sets isOffered; for the matching viewer it rebuilds offerComment and
     * shows the count.
     */
    private void ChangeOfferState(List<Comment> comments) {
        if (Math.abs(mChat.getAccountId())!=AppConfiguration.get().ACCOUNT_ID){
            // isOffered ends true if any type 28 comment is by the viewer, else false; with an
            // empty list the loop never runs and isOffered keeps its old value.
            for (int i = 0; i < comments.size(); i++) {
                if (Math.abs(comments.get(i).getAccountId())==AppConfiguration.get().ACCOUNT_ID&&comments.get(i).CommentType==28){
                    isOffered=true;
                    break;
                }
                isOffered=false;
            }
            offerButton.setText(isOffered?this.mActivity.getString(R.string.del_offer):mActivity.getString(R.string.offer));
        }else {
            // Cleared first so repeated loads do not add the same offers twice.
            if (offerComment.size()!=0){
                offerComment.clear();
            }

            for (int i = 0; i < comments.size(); i++) {
                if (comments.get(i).CommentType==28){
                    offerComment.add(comments.get(i));
                }
            }

            // At SubType 0 the button shows the count; three offers give "3 " followed by the
            // offered text.
            offerButton.setText(mChat.SubType==0?offerComment.size()+" "+mActivity.getString(R.string.offered):mActivity.getString(R.string.offer));
        }


        // Created on first use and cleared on each call, so it holds only this load's type 59
        // comments.
        if (reasonData == null) {
            reasonData = new ArrayList<>();
        }
        reasonData.clear();

        for (int i = 0; i < comments.size(); i++) {
            if (comments.get(i).CommentType == 59) {
                reasonData.add(comments.get(i));
            }
        }

        // With reasons present, the item is inserted again at index 1, drawn as the state row, and
        // the reasons follow at the end, so [item] becomes [item, item, r1, r2]. With none, no
        // rows are added.
        if (reasonData.size() > 0) {
            listAdapter.appendData(mItem);
            listAdapter.appendData(reasonData);
        }
    }

    /**
     * Delivered by Otto only while registered; add inserts the comment at index 1 through
     * appendData, otherwise the comment is removed by equality.
     */
    @Subscribe
    public void JobCommentDataRefreshEvent(JobCommentDataRefreshEvent event) {
        if (event.add) {
            listAdapter.appendData(event.comment);
        } else {
            listAdapter.deleteData(event.comment);
        }
    }


    /**
     * Draws mData with a view type chosen by position and class; each holder gets this adapter and
     * the activity.
     */
    private class CommentAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        private static final int ITEMVIEWTYPE_TYPE_JOB = 12;
        private static final int ITEMVIEWTYPE_ACTION_STATE = 13;
        private static final int ITEMVIEWTYPE_TYPE_DISAPPROVE = 14;
        private static final int ITEMVIEWTYPE_TYPE_STATE = 15;

        /**
         * Inserts at index 1 when the list is non-empty, so the first call puts the item at 0 and
         * later calls push the old row 1 down.
         */
        public void appendData(Entry item) {
            if (mData.size() >= 1) {
                mData.add(1, item);
            } else {
                mData.add(item);
            }
            notifyDataSetChanged();
        }

        /**
         * Appends at the end; a null or empty list is ignored without a refresh.
         */
        public void appendData(List<Entry> item) {
            if (item != null && item.size() > 0) {
                mData.addAll(item);
                notifyDataSetChanged();
            }
        }

        /**
         * Removes the first equal entry, if any; the refresh runs even when nothing matched.
         */
        void deleteData(Entry item) {
            if (mData.size() > 0)
                mData.remove(item);
            notifyDataSetChanged();
        }

        /**
         * Returns the last row's taken time only when that row is a Comment, otherwise null.
         */
        public Long getLastItemTime() {
            if (mData.size() > 0) {
                Entry entry = mData.get(mData.size() - 1);
                if (entry instanceof Comment) {
                    return entry.getTakenTime();
                }
            }
            return null;
        }


        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseViewHolder holder = null;
            // getItemViewType returns only these four values, so holder is set for every type it
            // yields.
            switch (viewType) {
                case ITEMVIEWTYPE_TYPE_JOB:
                    View uploadLayout = LayoutInflater.from(mActivity).inflate(R.layout.item_job_comment, parent, false);
                    holder = new ItemJobViewHolder(uploadLayout);
                    break;
                case ITEMVIEWTYPE_ACTION_STATE:
                    View actionStateLayout = LayoutInflater.from(mActivity).inflate(R.layout.item_job_state, parent, false);
                    holder = new ItemStateViewHolder(actionStateLayout);
                    break;
                case ITEMVIEWTYPE_TYPE_DISAPPROVE:
                    View actionCommentLayout = LayoutInflater.from(mActivity).inflate(R.layout.item_job_disapprove_comment, parent, false);
                    // Disapprove rows also get the item.
                    holder = new ItemJobCommentViewHolder(actionCommentLayout, mItem);
                    break;
                case ITEMVIEWTYPE_TYPE_STATE:
                    View jobStateLayout = LayoutInflater.from(mActivity).inflate(R.layout.item_job_state_title, parent, false);
                    holder = new ItemStateViewStateHolder(jobStateLayout);
                    break;
            }

            // Holders get this adapter and the activity only while mActivity is set.
            if (holder != null && mActivity != null) {
                holder.setAdapter(listAdapter);
                holder.setActivity(mActivity);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            Entry item = mData.get(position);
            holder.bindData(item);
        }


        @Override
        public int getItemCount() {
            return mData.size();
        }


        @Override
        public int getItemViewType(int position) {
            int type;
            // Position decides first, so entries at 0 and 1 are drawn as the item and state rows
            // whatever their class; later rows use the disapprove layout for a Comment and the
            // action state layout otherwise.
            if (position == 0) {
                type = ITEMVIEWTYPE_TYPE_JOB;
            } else if (position == 1) {
                type = ITEMVIEWTYPE_TYPE_STATE;
            } else if (mData.get(position) instanceof Comment) {
                type = ITEMVIEWTYPE_TYPE_DISAPPROVE;
            } else {
                type = ITEMVIEWTYPE_ACTION_STATE;
            }
            return type;
        }
    }
}
