/*
 * Hosts one child fragment in quiz_container and swaps it as the quiz moves on. When the view is
 * built and on each start, it makes 24 hourly times from the event's "show" value, and if one lies
 * ahead it shows a CountdownFragment with the time left. Bus events then replace the child:
 * PostEvent flags 1 to 3 switch to a one-minute countdown, a plain countdown or the event's card,
 * and QuizContinueEvent switches to the end page. Every swap uses replace and adds to the back
 * stack of the child fragment manager.
 */
package com.garmeren.module.zorro.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.PostEvent;
import com.garmeren.android.fragments.CardFragment;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.module.zorro.event.QuizContinueEvent;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

public class QuizContainerFragment extends Fragment {
    private Activity mActivity;
    private Fragment contentFragment;
    private LinearLayout quizContianer;
    private Event mEvent;
    private Chat mChat ;
    /**
     * Result of DateUtil.getTimeDifference for the next upcoming hour, handed to
     * CountdownFragment; it keeps its previous value when no hour lies ahead.
     */
    long[] times = new long[4];
    private int flag;
    /**
     * The event's "show" transfer value, appended after each two-digit hour in initFragment.
     */
    private String showNum;
    private static String TAG = "QuizContainerFragment";
    private boolean is= true,is1=true;

    /**
     * The event, flag and chat are also put in the arguments (event and chat as JSON), and onCreate
     * reads them back and takes the activity anew when the system recreated the fragment.
     */
    public static QuizContainerFragment newInstance(Activity mActivity, Event mEvent, int flag,Chat mChat) {
        Bundle args = new Bundle();
        args.putString("mEvent", new Gson().toJson(mEvent));
        args.putInt("flag", flag);
        args.putString("mChat", new Gson().toJson(mChat));
        QuizContainerFragment fragment = new QuizContainerFragment();
        fragment.setArguments(args);
        fragment.mActivity = mActivity;
        fragment.mEvent = mEvent;
        fragment.flag = flag;
        fragment.mChat = mChat;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a fragment with no event, such as one rebuilt by the system, is restored from the
        // arguments; one made by newInstance keeps the fields it was given.
        if (mEvent == null && getArguments() != null) {
            mActivity = getActivity();
            mEvent = new Gson().fromJson(getArguments().getString("mEvent"), Event.class);
            flag = getArguments().getInt("flag");
            mChat = new Gson().fromJson(getArguments().getString("mChat"), Chat.class);
        }
        // Registering for bus events here is matched by unregistering in onDestroy.
        EventBus.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quiz_container, container, false);
        quizContianer = (LinearLayout) view.findViewById(R.id.quiz_container);
        Log.e(TAG,"onCreateView: ");
        // initFragment runs here and again in onStart, so each start recomputes the countdown and
        // replaces the child.
        initFragment();
        return view;
    }

    private void initFragment() {
        showNum=mEvent.getTransferInfo("show");
        // One string for each hour, with the hour padded to two digits: i = 7 gives "07:" followed
        // by showNum, and i = 15 gives "15:" followed by showNum.
        String datetime[] = new String[24];
        for(int i=0;i<24;i++){
            if(i<10){
                datetime[i]="0"+i+":"+showNum;
            }else{
                datetime[i]=i+":"+showNum;
            }
        }
        long dateL[]= new long[datetime.length];
        for(int i=0;i<dateL.length;i++){
            // Each string is parsed by DateUtil.getStringToDate with this pattern, and the results
            // are compared with the current clock below.
            dateL[i]=DateUtil.getStringToDate(datetime[i],"yyyy-MM-dd HH:mm:ss");
        }
        // The first parsed time later than now is the next slot, and times receives the gap to it;
        // the clock is read again at each step.
        for(int i=0;i<dateL.length;i++){
            if(System.currentTimeMillis()<dateL[i]){
                times=DateUtil.getTimeDifference( dateL[i]-System.currentTimeMillis());
                break;
            }
        }
        // A CountdownFragment is created only when some hour lies ahead; otherwise contentFragment
        // keeps its previous value.
        for(int j=0;j<dateL.length;j++){
            if(System.currentTimeMillis()<dateL[j]) {
                contentFragment = CountdownFragment.newInstance(mActivity, mEvent, flag, times);
                break;
            }
        }

        // Nothing is committed while contentFragment is null, so on a first run with no upcoming
        // hour the container stays empty.
        if (contentFragment != null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.quiz_container, contentFragment, "countDown")
                    .addToBackStack("countDown")
                    .show(contentFragment)
                    .commit();
        }
    }

    @Override
    public void onStart() {
        Log.e(TAG,"onStart: ");
        initFragment();
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
    }

    @Subscribe
    public void whenCloseBtnClicked(PostEvent event) {
        // Flag 1 shows the one-minute countdown, flag 2 a countdown with null times, and flag 3
        // the event's card by ID and following id; any other flag is ignored.
        if(event.flag == 1){
            CLog.i("","==================");
            contentFragment = CountdownOneMinFragment.newInstance(mActivity, mEvent, flag,null );
            if (contentFragment != null) {
                // Uses commitAllowingStateLoss, so it does not throw if the event arrives after
                // state is saved; the commits for flags 2 and 3 do the same.
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.quiz_container, contentFragment, "countdownOneMinFragment")
                        .addToBackStack("countdownOneMinFragment")
                        .show(contentFragment)
                        .commitAllowingStateLoss();
            }
        }else if(event.flag == 2){
            contentFragment = CountdownFragment.newInstance(mActivity, mEvent, flag, null);
            if (contentFragment != null) {
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.quiz_container, contentFragment, "countDown")
                        .addToBackStack("countDown")
                        .show(contentFragment)
                        .commitAllowingStateLoss();
            }
        }else if(event.flag == 3){
            contentFragment = CardFragment.newInstance(mActivity, mEvent.ID, mEvent.getFollowingId(), flag);
            if (contentFragment != null) {
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.quiz_container, contentFragment, "cardFragment")
                        .addToBackStack("cardFragment")
                        .show(contentFragment)
                        .commitAllowingStateLoss();
            }
        }
    }
    @Subscribe
    public void whenMoveToNext(QuizContinueEvent event) {
        // A null event leaves the current child in place.
        if (event!=null) {
            // The end page gets the chat, flag and coins from the incoming event rather than this
            // fragment's own mChat and flag.
            contentFragment= EndPageFragment.newInstance(mActivity,mEvent,event.chat,event.flag,event.coins);
            if (contentFragment !=null){
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.quiz_container, contentFragment, "EndPageFragment")
                        .addToBackStack("EndPageFragment")
                        .show(contentFragment)
                        .commitAllowingStateLoss();
            }
        }
    }
}
