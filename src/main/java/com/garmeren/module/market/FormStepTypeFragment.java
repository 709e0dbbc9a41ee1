/*
 * Lets the user pick one goods type from a list and publish that pick on the app event bus. Once
 * the view is built, initData asks EventProxy to run a command for the event id passed through
 * newInstance. It then keeps only the entries whose post-photo flag is 0 in mData and refreshes
 * the list on the UI thread. Tapping a row stores its title in choose and rebinds every row.
 * bindData checks the row whose title equals choose and copies that event's id into goodsType,
 * which the submit button posts as a FormStepTypeEvent; while goodsType is still null, the button
 * shows a snackbar instead.
 */
package com.garmeren.module.market;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.FormStepTypeEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.widget.BaseViewHolder;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class FormStepTypeFragment extends Fragment {
    /**
     * Id of the event whose title matches choose, set only while a row is being bound; it stays
     * null until a picked row has been bound, and the submit button checks for that.
     */
    private Long goodsType;
    /**
     * Title of the picked row, or an empty string after the checked row is tapped again; rows are
     * matched against it by title text, not by id.
     */
    private String choose;
    private View contentView;
    private Button btnSubmit;
    private TypeListAdapter mAdapter;
    /**
     * Filtered entries behind the adapter; it is cleared and refilled in place, so the adapter
     * keeps reading the same list object.
     */
    private List<Entry> mData = new ArrayList<>();
    private Activity mActivity;
    private RecyclerView rcyTypeList;
    private Long event_id;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            this.mActivity = (Activity) context;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_form_step_type, container, false);
        this.setHasOptionsMenu(false);
        rcyTypeList = (RecyclerView) contentView.findViewById(R.id.rcy_type_lit);

        btnSubmit = (Button) contentView.findViewById(R.id.btn_submit);
        // mActivity is set again here because onAttach only sets it when the context is an
        // Activity, and the data callback uses it to reach the UI thread.
        mActivity = getActivity();
        // Needs the bundle built by newInstance; getLong returns 0 when the key is absent.
        event_id = getArguments().getLong("EVENT_ID");

        // The listener and adapter are set up before initData, so mAdapter already exists when the
        // asynchronous callback refreshes it.
        initListener();
        initAdapter();
        initData();
        return contentView;
    }


    private void initAdapter() {
        LinearLayoutManager manager = new LinearLayoutManager(mActivity);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        rcyTypeList.setLayoutManager(manager);
        if (mAdapter == null) {
            mAdapter = new TypeListAdapter();
        }
        rcyTypeList.setAdapter(mAdapter);
    }

    private void initListener() {
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (goodsType != null) {
                    EventBus.getBus().post(new FormStepTypeEvent(goodsType));
                } else {
                    Snackbar.make(btnSubmit, R.string.choose_goods_type, Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void initData() {
        EventProxy.getInstance().command(event_id, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                // The command callback may arrive off the main thread, so the list change and the
                // adapter refresh are posted to the UI thread together.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mData != null) {
                            mData.clear();
                        }
                        List<Entry> all = getAll();
                        for (int i = 0; i < all.size(); i++) {
                            // Each entry is cast to Event, and only entries whose post-photo flag
                            // is 0 are listed.
                            if (((Event) all.get(i)).getPostPhotoFlag() == 0) {
                                mData.add(all.get(i));
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        });

    }

    public static FormStepTypeFragment newInstance(Long eventId) {
        FormStepTypeFragment fragment = new FormStepTypeFragment();
        Bundle bundle = new Bundle();
        // putLong takes a primitive long, so eventId is unboxed here and must not be null.
        bundle.putLong("EVENT_ID", eventId);
        fragment.setArguments(bundle);
        return fragment;
    }

    private class TypeListAdapter extends RecyclerView.Adapter<TypeItemHolder> {

        @Override
        public TypeItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.goods_type_item,
                    parent, false);
            return new TypeItemHolder(view);
        }

        @Override
        public void onBindViewHolder(TypeItemHolder holder, int position) {
            holder.bindData((Event) mData.get(position));
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }
    }

    private class TypeItemHolder extends BaseViewHolder<Event> {
        private final TextView tvWorkTitle;
        private final RadioButton rbnIsChoose;
        private final RoundedImageView typeIcon;

        private TypeItemHolder(View view) {
            super(view);
            tvWorkTitle = ((TextView) view.findViewById(R.id.tv_work_title));
            rbnIsChoose = ((RadioButton) view.findViewById(R.id.rbn_is_choose));
            typeIcon = (RoundedImageView) view.findViewById(R.id.type_icon);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the checked row clears the pick, and tapping any other row makes its
                    // title the pick; the full rebind then updates every radio button and
                    // goodsType.
                    if (rbnIsChoose.isChecked()) {
                        choose = "";
                    } else {
                        choose = tvWorkTitle.getText().toString();
                    }
                    mAdapter.notifyDataSetChanged();
                }
            });
        }


        @Override
        public void setTileWidth(int width) {

        }

        @Override
        public void bindData(Event event) {
            tvWorkTitle.setText(event.getTitle());
            if (event.HostPhotoUrl != null) {
                Picasso.with(mActivity).load(event.HostPhotoUrl).into(typeIcon);
            }
            //标题与选择的一致时选中RadioButton并记录类型
            if (event.getTitle().equals(choose)) {
                rbnIsChoose.setChecked(true);
                goodsType = event.getId();
            } else {
                rbnIsChoose.setChecked(false);
            }
        }
    }
}
