/*
 * Takes a YouTube channel URL typed by the user and, when the Next menu action is chosen, opens
 * ContainerActivity with code 63 and the channel id cut from that URL. The layout is inflated and
 * the options menu enabled in onCreateView, and onOptionsItemSelected then reads the text field
 * set there.
 */
package com.garmeren.module.garrifm;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.widget.FontEditText;

public class CreateYoutubeSubscribeFragment extends Fragment {

    private View contentView;
    private FontEditText edt_youtube;
    private Activity mActivity;

    public static CreateYoutubeSubscribeFragment getInstance(){
        return  new CreateYoutubeSubscribeFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach runs before onCreate, so this assignment only repeats the one made there; both
        // set the activity used for the toast and for navigation.
        mActivity = getActivity();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            this.mActivity = (Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_create_youtubesub,container,false);
        // Without this call the fragment's onCreateOptionsMenu is never invoked and the Next
        // action does not appear.
        setHasOptionsMenu(true);
        edt_youtube = (FontEditText) contentView.findViewById(R.id.edt_youtube);
        return contentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_next, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_next){
            if(TextUtils.isEmpty(edt_youtube.getText().toString().trim()) || !edt_youtube.getText().toString().trim().contains("www.youtube.com/channel")){
                Toast.makeText(mActivity,mActivity.getResources().getString(R.string.please_enter_youtube_url),Toast.LENGTH_SHORT).show();
            }else{
                String channelId = edt_youtube.getText().toString().trim().substring(edt_youtube.getText().toString().trim().lastIndexOf("/") + 1);
                ContainerActivity.go(mActivity,63 , channelId);
            }
        }
        // The superclass result is returned whether or not the Next action was handled here.
        return super.onOptionsItemSelected(item);
    }
}
