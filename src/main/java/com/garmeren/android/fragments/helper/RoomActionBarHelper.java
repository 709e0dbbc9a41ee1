/*
 * Connects four multi-select buttons (forward, favorite, delete, more) to one OnActionListener.
 * onClick maps each button id to an action code from 0 to 3. setVisible shows or hides the whole
 * bar.
 */
package com.garmeren.android.fragments.helper;

import android.app.Activity;
import android.view.View;

import com.garmeren.android.R;

public class RoomActionBarHelper implements View.OnClickListener{

    private Activity mActivity;
    private View mContentView;
    private OnActionListener mListener;

    private View forwardBtn;
    private View favoriteBtn;
    private View deleteBtn;
    private View moreBtn;

    public RoomActionBarHelper(Activity activity, OnActionListener listener){
        this.mActivity = activity;
        this.mListener = listener;
    }

    /**
     * Call this before setVisible, because setVisible uses mContentView. It returns this so it can
     * be chained after the constructor. All four ids must exist in contentView, or
     * setOnClickListener is called on null.
     */
    public RoomActionBarHelper initView(View contentView){
        mContentView = contentView;

        forwardBtn = mContentView.findViewById(R.id.forward_multi_btn);
        forwardBtn.setOnClickListener(this);

        favoriteBtn = mContentView.findViewById(R.id.favorite_multi_btn);
        favoriteBtn.setOnClickListener(this);

        deleteBtn = mContentView.findViewById(R.id.delete_multi_btn);
        deleteBtn.setOnClickListener(this);

        moreBtn = mContentView.findViewById(R.id.more_multi_btn);
        moreBtn.setOnClickListener(this);

        return this;
    }

    @Override
    public void onClick(View v) {
        // With no listener, clicks do nothing, and a view id outside the four produces no
        // callback.
        if(mListener != null){
            if(v.getId() == R.id.forward_multi_btn){
                mListener.onAction(0);
            }else if(v.getId() == R.id.favorite_multi_btn){
                mListener.onAction(1);
            }else if(v.getId() == R.id.delete_multi_btn){
                mListener.onAction(2);
            }else if(v.getId() == R.id.more_multi_btn){
                mListener.onAction(3);
            }
        }
    }

    public void setVisible(boolean visible){
        mContentView.setVisibility(visible? View.VISIBLE : View.GONE);
    }

    public interface OnActionListener{

        /**
         * The codes are 0 forward, 1 favorite, 2 delete and 3 more.
         */
        void onAction(int action);

    }
}
