/*
 * Renders one event row in a sub-list: a cover image, the device name, and an overflow icon that
 * opens a delete confirmation. bindData stores the event in mEvent, and the overflow click handler
 * and the delete callback read that field later, so the dialog acts on whichever event was bound
 * last. Confirming the dialog sends a delete request through EventProxy. Its callback moves to the
 * UI thread, shows a toast for result 1 or 0, and on 1 posts DeleteTeamEvent on the shared bus so
 * other listeners can drop the row. Tapping the row opens a ContainerActivity screen only for
 * events whose StartUp is 15.
 */
package com.garmeren.android.view.timeline;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.team.DeleteTeamEvent;
import com.squareup.picasso.Picasso;

public class EventSubListViewHolder extends BaseViewHolder<Event> {

    private ImageView icon;
    private TextView title;
    private ImageView moreImageView;
    /**
     * Set by bindData and read at click time by the delete flow; null until the first bind.
     */
    Event mEvent;

    public EventSubListViewHolder(View itemView) {
        super(itemView);

        icon = itemView.findViewById(R.id.image_url);
        title = itemView.findViewById(R.id.tv_title);
        moreImageView = itemView.findViewById(R.id.iv_more);

        // Attached once per holder rather than on each bind, which works because the dialog reads
        // mEvent when it runs rather than capturing an event here.
        moreImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNormalDialog();
            }
        });
    }

    private void showNormalDialog(){
        // A new dialog is built on every tap of the overflow icon, using the activity supplied by
        // the base holder.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog);
        builder.setTitle(mActivity.getResources().getString(R.string.delete_this_item));
        builder.setPositiveButton(mActivity.getResources().getString(R.string.sure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is dismissed before the request is sent, so it does not stay open
                // while the network call is pending.
                dialog.dismiss();
                EventProxy.getInstance().deleteEvent(mEvent.ID, new BaseCallback(){
                    @Override
                    public void callback() {
                        // The delete callback is not assumed to run on the UI thread, so the toast
                        // and the bus post are moved there with runOnUiThread.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // ret comes from BaseCallback: 1 shows success and posts the
                                // removal event, 0 shows failure, and any other value shows
                                // nothing.
                                if (ret == 1){
                                    Toast.makeText(mActivity, mActivity.getString(R.string.delecte_success), Toast.LENGTH_SHORT).show();
                                    EventBus.getBus().post(new DeleteTeamEvent(mEvent));
                                }else if (ret == 0){
                                    Toast.makeText(mActivity, mActivity.getString(R.string.delecte_failed), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
            }
        });
        builder.setNegativeButton(mActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    @Override
    public void bindData(final Event data) {
        mEvent = data;

        // The overflow icon is made visible only for the signed-in account's own events and is
        // hidden for all others, so a recycled view does not keep an earlier state.
        if(data.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()){
            moreImageView.setVisibility(View.VISIBLE);
        } else {
            moreImageView.setVisibility(View.GONE);
        }

        // The cover URL is signed through TransferMgr before Picasso loads it; with an empty URL
        // nothing is loaded and the icon is left as it was.
        if (!TextUtils.isEmpty(mEvent.CoverUrl)) {
            Picasso.with(mActivity).load(TransferMgr.signUrl(mEvent.CoverUrl)).into(icon);
        }
        title.setText(data.DeviceName);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only StartUp 15 reacts to taps; OriginalID 1 opens screen 56 with a
                // transfer-info value and the event ID, OriginalID 0 opens screen 54 with the ID,
                // and any other value does nothing.
                if (data.StartUp == 15) {
                    if (data.OriginalID == 1) {
                        ContainerActivity.go(mActivity, 56, data.getTransferInfo("youtubeChannelId"), data.ID, false);
                    }else if (data.OriginalID == 0){
                        ContainerActivity.go(mActivity, 54, data.ID);
                    }
                }
            }
        });
    }

    /**
     * Width hints from the list are ignored; the row keeps its layout-defined size.
     */
    @Override
    public void setTileWidth(int width) {

    }
}
