/*
 * A three-step wizard for moving another account's items to the current account. In step 1 the
 * user types an account id or reads it by NFC, and the profile lookup must succeed before step 2
 * opens. In step 2 that account's items fill a 3-column grid, page by page, through EventProxy
 * commands. In step 3 a password is entered and sent as a comment, and the activity finishes on
 * success. The `step` field and the three layout visibilities carry the wizard state, `listLoad`
 * drops replies from abandoned lists, and the list view's selected flag serves as the
 * one-request-at-a-time loading lock.
 */
package com.garmeren.module.zodiac;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.NFCReadActivity;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.FontTextView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class ImportEtherdogsFragment extends Fragment {
    /**
     * Each step change shows one of these layouts and hides the other two.
     */
    View firstStepLayout, secondStepLayout, thirdStepLayout;
    EditText idEditBox;
    TextView listTitleView;
    private EditText pwdEditBox;
    private FontTextView nfcReadBtn;
    RecyclerView listView;
    ZodiacSimpleListAdapter listAdapter;
    Activity mActivity;

    /**
     * Only takes the values 1, 2 and 3, and changes only through menu actions or the profile
     * lookup reply.
     */
    int step = 1;

    /**
     * Counts the lists started in step 2. A page answer that comes after its list was dropped is
     * ignored.
     */
    int listLoad = 0;

    public static ImportEtherdogsFragment newInstance() {
        return new ImportEtherdogsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept only when the context is an Activity; onCreate then replaces it with getActivity().
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        // Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_import_etherdogs, container, false);

        // Registration lets whenReadNFCFinish receive NFC results; onDestroy removes it.
        EventBus.getBus().register(this);

        nfcReadBtn = root.findViewById(R.id.nfc_read_btn);
        listTitleView = root.findViewById(R.id.list_title_view);
        firstStepLayout = root.findViewById(R.id.first_step_layout);
        secondStepLayout = root.findViewById(R.id.second_step_layout);
        thirdStepLayout = root.findViewById(R.id.third_step_layout);
        idEditBox = root.findViewById(R.id.id_edit_box);
        pwdEditBox = root.findViewById(R.id.password_edit_box);

        listView = root.findViewById(R.id.list_view);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        // Screen width minus two 55dp margins, halved, is passed to every tile. For example, if
        // dip2px gives 165 on a 1080 px screen, the width is (1080 - 330) / 2 = 375.
        int widthOffset = (SystemUtil.getScreenWidth(mActivity) - Util.dip2px(mActivity, 55f) * 2) / 2;
        listAdapter = new ZodiacSimpleListAdapter(widthOffset);
        listView.setLayoutManager(layoutManager);
        listView.setAdapter(listAdapter);

        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int lastPosition = layoutManager.findLastVisibleItemPosition();
                // Paging starts only when the final item is visible.
                if (lastPosition >= layoutManager.getItemCount() - 1) {
                    // Only downward scrolls count, so layout passes with dy of 0 do not load
                    // pages.
                    if (dy > 0) {
                        // The selected flag is the in-flight lock: set here, cleared in the reply,
                        // so only one page request runs at a time.
                        if (!listView.isSelected()) {
                            listView.setSelected(true);
                            // Captures the list generation so that a reply arriving after a step-2
                            // back press is ignored.
                            int load = listLoad;
                            // Asks for the page after the loaded items, using the adapter's last
                            // known item time and its page number for the same account.
                            EventProxy.getInstance().command(
                                    AppConfiguration.get().freeClaimId,
                                    ":@" + idEditBox.getText().toString(),
                                    null,
                                    listAdapter.getLastItemTime(),
                                    listAdapter.getNextDataPage(),
                                    new CommandCallback() {
                                        @Override
                                        public void callback() {
                                            mActivity.runOnUiThread(() -> {
                                                // A stale reply returns early, leaving the lock as
                                                // it is; the next profile lookup sets it again.
                                                if (load != listLoad) return;
                                                listView.setSelected(false);
                                                // The lock is released on any reply, but only a
                                                // successful non-empty page is appended.
                                                if (ret == 1 && chats.size() > 0) {
                                                    listAdapter.setDogs(chats);
                                                }
                                            });
                                        }
                                    });
                        }
                    }
                }
            }
        });

        firstStepLayout.setVisibility(View.VISIBLE);

        return root;
    }

    private void goNFCRead() {
        // The IDFLAD flag tags the result so that whenReadNFCFinish accepts it.
        NFCReadActivity.goNFCRead(mActivity, NFCReadActivity.IDFLAD);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_next, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home button moves back one step instead of leaving, except from step 1.
        if (id == android.R.id.home) {
            if (step == 1) {
                mActivity.onBackPressed();
            } else if (step == 2) {
                step = 1;
                // Bumping the generation invalidates pending page replies, and clearing the grid
                // makes the next account start empty.
                listLoad++;
                listAdapter.clearDogs();
                firstStepLayout.setVisibility(View.VISIBLE);
                secondStepLayout.setVisibility(View.GONE);
                thirdStepLayout.setVisibility(View.GONE);
            } else if (step == 3) {
                // Going back from step 3 keeps the loaded list, so the user can return without
                // reloading it.
                step = 2;
                firstStepLayout.setVisibility(View.GONE);
                secondStepLayout.setVisibility(View.VISIBLE);
                thirdStepLayout.setVisibility(View.GONE);
            }

        } else if (id == R.id.action_next) {
            if (step == 1) {
                // An empty id box starts an NFC read; the returned id fills the box for the next
                // Next press.
                if (TextUtils.isEmpty(idEditBox.getText().toString())) {
                    goNFCRead();
                } else {
                    // A non-numeric id starts no lookup and shows no message.
                    if (Util.isLong(idEditBox.getText().toString())) {
                        UserProxy.getInstance().getProfile(Long.parseLong(idEditBox.getText().toString()), new EventCallback() {
                            @Override
                            public void callback(Event channel) {
                                if (null != mActivity) {
                                    mActivity.runOnUiThread(() -> {
                                        // The reply may arrive after the fragment is detached,
                                        // when views and getString are no longer usable.
                                        if (!isAdded()) return;
                                        if (ret == 1 && channel != null) {
                                            step = 2;
                                            firstStepLayout.setVisibility(View.GONE);
                                            secondStepLayout.setVisibility(View.VISIBLE);
                                            thirdStepLayout.setVisibility(View.GONE);
                                            listTitleView.setText(getString(R.string.crypte_collection_of_account, idEditBox.getText().toString()));
                                            // The lock is set before the first load, so the scroll
                                            // listener cannot send a parallel request while it
                                            // runs.
                                            listView.setSelected(true);
                                            int load = listLoad;
                                            // The first page passes null for both the time and the
                                            // page, unlike the scroll requests.
                                            EventProxy.getInstance().command(
                                                    AppConfiguration.get().freeClaimId,
                                                    ":@" + idEditBox.getText().toString(),
                                                    null,
                                                    null,
                                                    new CommandCallback() {
                                                        @Override
                                                        public void callback() {
                                                            mActivity.runOnUiThread(() -> {
                                                                if (load != listLoad) return;
                                                                listView.setSelected(false);
                                                                if (ret == 1 && chats.size() > 0) {
                                                                    listAdapter.setDogs(chats);
                                                                }
                                                            });
                                                        }
                                                    }
                                            );
                                        } else {
                                            Snackbar.make(firstStepLayout, R.string.account_not_exist, Snackbar.LENGTH_SHORT)
                                                        .show();
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            } else if (step == 2) {
                // Step 3 is blocked while the grid is empty.
                if (listAdapter.getItemCount() == 0) {
                    return super.onOptionsItemSelected(item);
                }

                step = 3;
                firstStepLayout.setVisibility(View.GONE);
                secondStepLayout.setVisibility(View.GONE);
                thirdStepLayout.setVisibility(View.VISIBLE);
            } else if (step == 3) {
                // An empty password stops here with a hint, and nothing is sent.
                if (TextUtils.isEmpty(pwdEditBox.getText().toString())) {
                    Snackbar.make(pwdEditBox, R.string.tip_enter_password, Snackbar.LENGTH_SHORT).show();
                    return super.onOptionsItemSelected(item);
                }

                ProgressDialog dialog = new ProgressDialog(getContext());
                // The non-cancelable dialog blocks further input until the send reply dismisses
                // it.
                dialog.setCancelable(false);
                dialog.show();

                // From is the typed source id and to is the current account; the password is sent
                // under the "audiourl" key.
                List<NameValue> values = NameValue.list();
                values.add(new NameValue("from", idEditBox.getText().toString()));
                values.add(new NameValue("to", AppConfiguration.get().ACCOUNT_ID));
                values.add(new NameValue("audiourl", pwdEditBox.getText().toString()));

                CommentProxy.getInstance().sendComment(AppConfiguration.get().freeClaimId, null, 1, 81, values, new CommentCallback() {
                    @Override
                    public void callback(Comment comment) {
                        // The dialog is dismissed only inside this branch, so it stays up if
                        // mActivity is null.
                        if (mActivity != null) {
                            mActivity.runOnUiThread(() -> {
                                dialog.dismiss();

                                if (ret == 1) {
                                    Snackbar.make(pwdEditBox, R.string.tip_operation_success, Snackbar.LENGTH_SHORT).show();
                                    // On success the whole activity closes; on failure the server
                                    // error is shown, and the user stays on step 3 to retry.
                                    mActivity.finish();
                                } else {
                                    Snackbar.make(pwdEditBox, error, Snackbar.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
            }
        }

        // Every branch, handled or not, ends by passing the item to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Subscribe
    public void whenReadNFCFinish(NFCTextEvent event) {
        // Ignores null events and reads started with a different flag.
        if (null != event && event.fromFlag == NFCReadActivity.IDFLAD) {
            // Only fills the box; the user must press Next again to look up the account.
            idEditBox.setText(event.id);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
    }

    /**
     * Grid adapter holding the chats loaded for the entered account, in arrival order.
     */
    class ZodiacSimpleListAdapter extends RecyclerView.Adapter {
        private List<Chat> dogs;
        private int tileWidth = 0;

        ZodiacSimpleListAdapter(int width) {
            dogs = new ArrayList<>();

            tileWidth = width;
        }

        public void setDogs(List<Chat> chats) {
            // Appends rather than replaces, so each scroll page adds to the earlier ones.
            dogs.addAll(chats);
            notifyDataSetChanged();
        }

        public void clearDogs() {
            dogs.clear();
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each holder gets an empty Event plus this adapter and the activity before any
            // binding.
            ChatZodiacVerticalHolder chatZodiacVerticalHolder = new ChatZodiacVerticalHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_zodiac_vertical, parent, false), false, 0L);
            chatZodiacVerticalHolder.setChannel(new Event());
            chatZodiacVerticalHolder.setAdapter(this);
            chatZodiacVerticalHolder.setActivity(mActivity);
            return chatZodiacVerticalHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Chat chat = dogs.get(position);
            ChatZodiacVerticalHolder chatZodiacVerticalHolder = (ChatZodiacVerticalHolder) holder;
            // Every bind applies the width computed in onCreateView.
            chatZodiacVerticalHolder.setTileWidth(tileWidth);
            chatZodiacVerticalHolder.bindData(chat, true);
            // The no-op listener makes tiles display-only in this wizard.
            chatZodiacVerticalHolder.setOnClickListener(v -> {
                // do nothing
            });
        }

        @Override
        public int getItemCount() {
            return dogs.size();
        }

        /**
         * Walks from the last item backwards and returns the first positive time. For example,
         * times [5, 0, null] give 5; an empty list or no positive time gives 0.
         */
        public Long getLastItemTime() {
            for (int i = 1; i <= dogs.size(); i++) {
                Chat item = dogs.get(dogs.size() - i);
                Long time = item.getTime();
                if (time != null && time > 0) {
                    return item.getTime();
                }
            }

            return 0l;
        }

        /**
         * Returns the item count plus one when items exist, else 0. For example, 20 loaded items
         * give 21 and an empty list gives 0.
         */
        public int getNextDataPage() {
            int page = dogs.size();
            if (page > 0) {
                return page + 1;
            } else {
                return page;
            }
        }
    }
}
