/*
 * Shows a Comment as a collapsible node row with its message, page URL, account id and creation
 * time. The first tap since the last bind expands the row, fetches related comments through
 * CommentProxy and adds one child view per result to endpointLayout. Tapping again collapses the
 * row. Each child calls its endpoint URL through CommonProxy on tap and offers to copy that URL on
 * long-press. bindData resets the expansion and cancels any pending fetch, so a reused holder
 * starts clean for the new node.
 */
package com.garmeren.android.view.timeline;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

import java.util.List;

import okhttp3.Call;

public class CcdnNodeHolder extends BaseViewHolder<Comment> {
    private TextView titleView;
    private TextView idView;
    private TextView pageurlView;
    private TextView timeView;
    private LinearLayout endpointLayout;
    private ImageView navView;
    private ProgressBar progressView;

    /**
     * Set in bindData and read by the expand click, which builds its request parameters from it.
     */
    private Comment node;
    /**
     * While non-null, endpoints have already been requested for the current bind. Re-expanding
     * then shows the children already added and makes no new request.
     */
    private Call call;

    public CcdnNodeHolder(View itemView) {
        super(itemView);
        titleView = (TextView) itemView.findViewById(R.id.title_view);
        idView = (TextView) itemView.findViewById(R.id.id_view);
        pageurlView = (TextView) itemView.findViewById(R.id.pageurl_view);
        timeView = (TextView) itemView.findViewById(R.id.time_view);
        endpointLayout = (LinearLayout) itemView.findViewById(R.id.endpoint_layout);
        navView = (ImageView) itemView.findViewById(R.id.nav_view);
        progressView = (ProgressBar) itemView.findViewById(R.id.progress_view);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expansion state is derived from endpointLayout's visibility, not from a separate
                // flag.
                if (endpointLayout.getVisibility() == View.GONE) {
                    endpointLayout.setVisibility(View.VISIBLE);
                    navView.setImageResource(R.mipmap.navbar_down);
                    // Fetches at most once per bind. If the fetch fails or returns nothing, call
                    // stays set, so later expands show an empty layout until bindData clears it.
                    if (call == null) {
                        List<NameValue> parms = NameValue.list();
                        parms.add(new NameValue("id", node.FollowingID));
                        parms.add(new NameValue("referenceid", node.ReferenceID));
                        // Requests type 6 and comment type 90, the same pair that addEndPointView
                        // checks before a child reacts to clicks.
                        parms.add(new NameValue("type", 6));
                        parms.add(new NameValue("commenttype", 90));
                        progressView.setVisibility(View.VISIBLE);
                        // The third argument is true only when the node's account id equals the
                        // signed-in account id. intValue() compares the numeric values rather than
                        // object references.
                        call = CommentProxy.getInstance().getList(parms, null,
                                node.AccountID.intValue() == AppConfiguration.get().ACCOUNT_ID.intValue(), 5, null,
                                new CommentListCallback() {
                            @Override
                            public void callback(final List<Comment> comments) {
                                // Posting through progressView runs the update on the UI thread,
                                // whichever thread delivers the callback.
                                progressView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressView.setVisibility(View.GONE);
                                        // ret comes from the callback object. A response with any
                                        // other value, or an empty list, adds nothing beyond
                                        // hiding the spinner.
                                        if (ret == 1 && comments.size() > 0) {
                                            for (final Comment endpoint : comments) {
                                                addEndPointView(endpoint);
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    }
                } else {
                    // Collapsing keeps the children and the call, so the next expand redisplays
                    // them without a new request.
                    progressView.setVisibility(View.GONE);
                    endpointLayout.setVisibility(View.GONE);
                    navView.setImageResource(R.mipmap.navbar_forward);
                }
            }
        });
    }

    @Override
    public void bindData(Comment data) {
        node = data;
        titleView.setText(node.Message);
        pageurlView.setText(node.PageUrl);
        idView.setText("UserID:" + node.AccountID);
        timeView.setText(DateUtil.formatTime(node.CreateTime, "yyyy-MM-dd HH:mm"));
        // Removes the previous node's endpoint views from this reused holder.
        endpointLayout.removeAllViews();
        endpointLayout.setVisibility(View.GONE);
        navView.setImageResource(R.mipmap.navbar_forward);
        progressView.setVisibility(View.GONE);
        // Cancels the pending request and clears it, so the next expand fetches for the newly
        // bound node.
        if (call != null) {
            call.cancel();
            call = null;
        }
    }

    private void addEndPointView(final Comment endpoint) {
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        View view = inflater.inflate(R.layout.endpoint_in_node_tile, endpointLayout, false);
        TextView setView = (TextView) view.findViewById(R.id.information_view);
        setView.setText(endpoint.Message);
        // Each child spans the full width, wraps its height and keeps a 2dp bottom margin from the
        // next child.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = Util.dip2px(mActivity, 2);
        endpointLayout.addView(view, layoutParams);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only endpoints with type 6 and comment type 90 react to a tap; others do
                // nothing.
                if (endpoint.Type == 6
                        && endpoint.CommentType == 90) {
                    String url = endpoint.PageUrl;
                    // Drops everything from the last dot onward, so "path/run.php" becomes
                    // "path/run". A URL without a dot is used as is.
                    if (url.contains(".")) {
                        url = url.substring(0, url.lastIndexOf("."));
                    }
                    // The dialog stays up until the CommonProxy callback dismisses it.
                    final ProgressDialog progressDialog = new ProgressDialog(mActivity);
                    progressDialog.setMessage("Trigger CCDN Endpoint...");
                    progressDialog.show();
                    CommonProxy.getInstance().call(url, new CommonProxy.OKCallback() {
                        @Override
                        public void callback(final int ret, final String message) {
                            // The callback may arrive on a background thread, so the dialogs are
                            // posted to itemView to run on the UI thread.
                            itemView.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog);
                                    // A ret of 1 shows the server's message; any other value shows
                                    // a fixed failure text.
                                    if (ret == 1) {
                                        alertDialog.setTitle("Success");
                                        alertDialog.setMessage(message);
                                    } else {
                                        alertDialog.setTitle("Failed");
                                        alertDialog.setMessage("Can't reach to CCDN Node");
                                    }
                                    // The only button uses the cancel label and just closes the
                                    // dialog.
                                    alertDialog.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    alertDialog.show();
                                }
                            });
                        }
                    });
                }
            }
        });
        // Returning true consumes the long press, so the tap listener does not also fire.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog);
                builder.setMessage("Do you want to copy trigger url to clipboard?").setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Copies the URL only for type 6 and comment type 90, stripped by the same
                        // last-dot rule as the tap handler.
                        if (endpoint.Type == 6
                                && endpoint.CommentType == 90) {
                            String url = endpoint.PageUrl;
                            if (url.contains(".")) {
                                url = url.substring(0, url.lastIndexOf("."));
                            }
                            SystemUtil.copy2Clipboard(mActivity, R.string.copied, url);
                        }
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
                return true;
            }
        });
    }

    @Override
    public void setTileWidth(int width) {
    }
}
