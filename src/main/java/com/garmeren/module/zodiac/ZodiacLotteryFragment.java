/*
 * Shows a lottery screen as a fragment that inflates its layout and keeps an integer type handed
 * in through newInstance. The type is written both to the field and to the argument bundle, and
 * onCreate reads it back from the arguments. A single progress field backs the showProgress and
 * hideProgress pair, which open and close a dialog.
 */
package com.garmeren.module.zodiac;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;

public class ZodiacLotteryFragment extends Fragment {
    private static final String TAG = "Lottery";
    private View wheelView;
    private TextView resultBtn;
    private ImageView resultImageView;
    private TextView resultTitleView;
    private TextView resultDescView;
    private View resultLayout;
    private boolean spinning = false;
    private int type;
    private ProgressDialog progress;
    enum ResultCode {
        SUCCESS, FAILED, UNAVILIABLE
    }

    public ZodiacLotteryFragment() {
    }

    public static ZodiacLotteryFragment newInstance(int type) {
        ZodiacLotteryFragment fragment = new ZodiacLotteryFragment();
        // The type is also kept in the arguments, so it is restored if the system recreates the
        // fragment.
        fragment.type = type;
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // getInt gives 0 when the key is absent, so a fragment made with the bare constructor
            // and an argument bundle without "type" ends up with type 0.
            type = args.getInt("type");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_zodiac_lottery, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    private void showProgress(){
        // Each call builds a new dialog and replaces the field, and setCancelable(false) stops the
        // back key from closing it.
        progress = new ProgressDialog(getContext());
        progress.setCancelable(false);
        progress.show();
    }
    private void hideProgress(){
        // Dismissing and clearing the field are posted to the UI thread, so this may be called
        // from a background callback, and nothing happens if the fragment is detached or no dialog
        // is showing.
        if(getActivity() != null && progress != null && progress.isShowing()){
            getActivity().runOnUiThread(() -> {
                progress.dismiss();
                progress = null;
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
