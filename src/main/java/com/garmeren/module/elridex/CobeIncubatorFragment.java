/*
 * Shows an incubation screen: a pager with one page per chat returned for postId, plus a
 * placeholder page for starting a new incubation while that count is below incubateMax.
 * onCreateView calls loadDatas, which reads fee, duration and limit from the postId event and then
 * calls loadIncubating; that runs the event's command and hands the resulting chats to
 * IncubatorPageAdapter. Starting (activeCobeIncubate) and finishing (finishCobeIncubate) both post
 * a comment against freeClaimId with commenttype 81 and type 124 or 125, then reload the pager.
 * Proxy callbacks treat ret==1 as success and post view work to the UI thread only after a
 * getActivity() null check.
 */
package com.garmeren.module.elridex;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.Lists;
import com.garmeren.android.utils.StringUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.FontTextView;
import com.makeramen.roundedimageview.RoundedImageView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class CobeIncubatorFragment extends Fragment{
    /**
     * Launch mode from newInstance; the value 2 shows the close button instead of the message
     * strip.
     */
    private int from;
    private RoundedImageView closeBtn;
    private LinearLayout msgLayout;
    private FontTextView msg;
    /**
     * Event for postId, set by loadDatas; loadIncubating dereferences it, so it must be non-null
     * before that call.
     */
    private Event postEvent;
    /**
     * Fee shown on the placeholder page and passed to the selector; stays 0 unless the postId
     * event supplies incubateFee.
     */
    private int incubateFee=0;
    /**
     * Number of diamonds drawn per incubating page, and the total days used to count filled ones.
     */
    private int incubateDuration=7;
    /**
     * When the adapter holds this many chats, the add placeholder page is left out.
     */
    private int incubateMax=7;

    private ViewPager viewPager;
    private IncubatorPageAdapter pageAdapter;

    /**
     * from is also kept in the arguments, so it is restored if the system recreates the
     * fragment.
     */
    public static CobeIncubatorFragment newInstance(int from) {
        CobeIncubatorFragment fragment = new CobeIncubatorFragment();
        fragment.from=from;
        Bundle args = new Bundle();
        args.putInt("from", from);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, from keeps its field value, and any value other than 2 takes the
        // message-layout branch below.
        Bundle args = getArguments();
        if (args != null) {
            from = args.getInt("from");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentMain = inflater.inflate(R.layout.fragment_cobe_incubator, container, false);
        closeBtn=fragmentMain.findViewById(R.id.close_btn);
        msgLayout=fragmentMain.findViewById(R.id.message_layout);
        msg=fragmentMain.findViewById(R.id.message_view);
        // This literal text stays visible unless lodeMessage later finds a comment of type 124 or
        // 125 and replaces it.
        msg.setText("sampleuser激活孵化器获得了好友#12121 xxx激活孵化器获得了好友#12134 acd激活孵化器获得了好友#126546");
        lodeMessage();
        if(from==2){
            closeBtn.setVisibility(View.VISIBLE);
            msgLayout.setVisibility(View.GONE);
        }else {
            closeBtn.setVisibility(View.GONE);
            msgLayout.setVisibility(View.VISIBLE);
        }
        // Closing ends the whole host activity, not just this fragment.
        closeBtn.setOnClickListener(v -> getActivity().finish());
        viewPager=fragmentMain.findViewById(R.id.incubator_pager);
        pageAdapter=new IncubatorPageAdapter();
        viewPager.setAdapter(pageAdapter);
        // Kicks off the async chain loadDatas, then loadIncubating, which fills the pager that is
        // empty until then.
        loadDatas();

        return fragmentMain;
    }

    /**
     * Fetches comments of commenttype 81 on the freeClaimId event, the same commenttype that
     * activeCobeIncubate and finishCobeIncubate post with.
     */
    private void lodeMessage(){
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("id", AppConfiguration.get().freeClaimId));
        params.add(new NameValue("commenttype", Integer.valueOf(81)));
        CommentProxy.getInstance().getList(params,null,true,null,null,new CommentListCallback(){
            @Override
            public void callback(List<Comment> comments) {
                if (getActivity()!=null){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(ret==1&&comments.size()>0){
                                getActivity().runOnUiThread(()->{
                                    for(Comment comment:comments){
                                        // 124: incubation started, 125: incubation finished
                                        if(comment.Type.intValue()==124||comment.Type.intValue()==125){
                                            // The message is written twice with tab spacing, so
                                            // the strip repeats the same text.
                                            msg.setText(comment.Message+"\t\t\t"+comment.Message);
                                            // Only the first matching comment, in the order the
                                            // proxy returns them, is shown.
                                            break;
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs the freeClaimId event's command, keeps only the Chat entries from the result, and opens
     * CobeIncubatorSelector with them; a chosen chat goes to activeCobeIncubate.
     */
    public void showCobeSelector(){
        EventProxy.getInstance().getEvent(AppConfiguration.get().freeClaimId, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                if(ret==1&&event!=null){
                    // Used as the command when the event has no iCMD transfer info.
                    String cmd = ":";
                    if (event.hasTransferInfo("iCMD")) {
                        cmd = event.getTransferInfo("iCMD");
                    }
                    EventProxy.getInstance().command(AppConfiguration.get().freeClaimId,cmd,null,null,true, new CommandCallback() {
                        @Override
                        public void callback() {
                            if(ret==1) {
                                // getAll may return mixed Entry types; the instanceof check below
                                // drops anything that is not a Chat.
                                List<Entry> entries=getAll();
                                List<Chat> cobes=new ArrayList<>();
                                cobes.clear();
                                for(int i=0;i<entries.size();i++){
                                    if(entries.get(i) instanceof Chat){
                                        cobes.add((Chat) entries.get(i));
                                    }
                                }
                                if(getActivity()!=null){
                                    getActivity().runOnUiThread(()->{
                                        CobeIncubatorSelector.show(getActivity(), incubateDuration,incubateFee, cobes, chat -> {
                                                    activeCobeIncubate(chat);
                                                });
                                    });
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Records the start of an incubation as a type 124 comment whose tid is the chat's ID, then
     * rebuilds the pager so the new incubating chat appears.
     */
    public void activeCobeIncubate(Chat chat){
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("tid",chat.ID));
        // The message combines localized strings with the chat's account id and title; lodeMessage
        // later shows such messages in the strip.
        String msg=getString(R.string.user)+chat.getAccountId()+getString(R.string.start_incubatot_cobe)+chat.getTitle();
        params.add(new NameValue("message", msg));
        CommentProxy.getInstance().sendComment(AppConfiguration.get().freeClaimId, null, 124, 81, params, new CommentCallback() {
            @Override
            public void callback(Comment comment) {
                if(ret==1){
                    if (getActivity()!=null) {
                        getActivity().runOnUiThread(() -> {
                            loadIncubating();
                        });
                    }
                }
            }
        });
    }


    /**
     * Posts a type 125 comment carrying the chat's ID and ReferenceID, then re-fetches that chat
     * and shows the result dialog for its ReferenceID.
     */
    public void finishCobeIncubate(Chat cobe){
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("tid",cobe.ID));
        params.add(new NameValue("referenceid",cobe.ReferenceID));
        String msg=getString(R.string.user)+ AppConfiguration.get().ACCOUNT_ID+getString(R.string.finish_incubator_succeed)+cobe.getId()+getString(R.string.new_cobe)+cobe.ReferenceID;
        params.add(new NameValue("message", msg));
        CommentProxy.getInstance().sendComment(AppConfiguration.get().freeClaimId, null, 125, 81, params, new CommentCallback() {
            @Override
            public void callback(Comment comment) {
                if(ret==1&&comment!=null){
                    // The chat is fetched again after the comment succeeds, and the dialog uses
                    // the ReferenceID from this fresh copy, not the one passed in.
                    ChatProxy.getInstance().getChat(cobe.ID,true,new ChatCallback(){
                        @Override
                        public void callback(Chat newCobe) {
                            super.callback(newCobe);
                            if(ret==1&&newCobe!=null){
                                FragmentActivity activity = getActivity();
                                if (activity == null) {
                                    return;
                                }
                                activity.runOnUiThread(()->{
                                    showFinishCobeIncubateDialog(newCobe.ReferenceID);
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds a full-screen dialog right away and fills its image, title and properties later, when
     * the async getChat for Id returns.
     */
    private void showFinishCobeIncubateDialog(Long Id){
        View mView = LayoutInflater.from(getActivity()).inflate(R.layout.cobe_finish_incubate_dialog, null);
        Dialog dialog = new Dialog(getActivity(), R.style.dialog_background);
        RoundedImageView cobeImage=mView.findViewById(R.id.cobe_image);
        FontTextView titleView=mView.findViewById(R.id.title_view);
        FontTextView prorertyView=mView.findViewById(R.id.property_view);
        FontTextView sureBtn=mView.findViewById(R.id.sure_btn);
        // Views are captured by the callback, so they update after the dialog is already showing;
        // if the fetch fails they keep their layout defaults.
        ChatProxy.getInstance().getChat(Id, true, new ChatCallback() {
            @Override
            public void callback(Chat cobe) {
                super.callback(cobe);
                if(ret==1&&cobe!=null){
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(()->{
                        // The image is composed only when gene info exists; otherwise the image
                        // view stays as inflated.
                        if(cobe.hasExtraInfo("gene")){
                            cobeImage.setImageBitmap(ImageUtil.composeZodiac(getActivity(),
                                    cobe.SubType, cobe.Radius==0,
                                    cobe.getExtraInfo("gene"), cobe.getExtraInfo("xgene"),false));
                        }

                        titleView.setText(cobe.getTitle()+"\t#"+cobe.getId());
                        prorertyView.setText(getString(R.string.rare_value) + new DecimalFormat("0").format(cobe.Radius) +
                                "\t\t\t" + getString(R.string.constellation) + StringUtil.getConstellation(cobe.CreateTime,getActivity()));
                    });
                }
            }
        });

        dialog.setContentView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.dialog_anim_style);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.x = 0;
        int height = getActivity().getWindowManager().getDefaultDisplay().getHeight();
        // y is set to the display height while the window is also match_parent, with the animation
        // style applied above.
        lp.y = height;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.onWindowAttributesChanged(lp);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        // Confirming reloads the pager, so the claimed chat's page reflects its new state.
        sureBtn.setOnClickListener(v ->{
            dialog.dismiss();
            loadIncubating();
        });
    }


    /**
     * Reads incubation settings from the postId event's transfer info, keeping the field defaults
     * for any key that is absent.
     */
    public void loadDatas(){
        EventProxy.getInstance().getEvent(AppConfiguration.get().postId, new EventCallback() {
            @Override
            public void callback(Event event) {
                if(ret==1&&event!=null){
                    postEvent=event;
                    if(postEvent.hasTransferInfo("incubateFee")){
                        // Integer.parseInt throws NumberFormatException on a non-numeric value,
                        // which would abort this callback before loadIncubating.
                        incubateFee=Integer.parseInt(postEvent.getTransferInfo("incubateFee"));
                    }
                    if(postEvent.hasTransferInfo("incubateDuration")){
                        incubateDuration=Integer.parseInt(postEvent.getTransferInfo("incubateDuration"));
                    }
                    if(postEvent.hasTransferInfo("incubateMax")){
                        incubateMax=Integer.parseInt(postEvent.getTransferInfo("incubateMax"));
                    }
                    // Called only after postEvent is assigned, which loadIncubating relies on.
                    loadIncubating();
                }
            }
        });
    }

    /**
     * Runs the postId event's command (or ":" without iCMD) and replaces the adapter contents with
     * the chats the command returns.
     */
    private void loadIncubating(){
        String cmd = ":";
        if (postEvent.hasTransferInfo("iCMD")) {
            cmd = postEvent.getTransferInfo("iCMD");
        }
        EventProxy.getInstance().command(AppConfiguration.get().postId,cmd,null,null,true, new CommandCallback() {
            @Override
            public void callback() {
                if(ret==1){
                    List<Chat> mchat=new ArrayList<>();
                    for(Chat mycobe:chats){
                        if(mycobe.TakenTime<System.currentTimeMillis()){
                            mchat.add(mycobe);
                        }
                    }
                    if(getActivity()!=null){
                        getActivity().runOnUiThread(()->{
                            // Clearing and notifying first drops the old pages before append
                            // rebuilds every list from the new chats.
                            pageAdapter.items.clear();
                            pageAdapter.notifyDataSetChanged();
                            pageAdapter.append(chats);
                        });
                    }
                }
            }
        });
    }

    /**
     * items backs the pager pages, cobes holds the real chats, and pagerList holds those still
     * incubating. Every mutator rebuilds items from cobes and adds the placeholder page when under
     * the limit.
     */
    private class IncubatorPageAdapter extends PagerAdapter {
        List<Chat> items = new ArrayList<>();
        List<Chat> cobes = new ArrayList<>();
        /**
         * Counted by the placeholder page and compared with the freeClaimId command's entries to
         * decide whether adding is allowed.
         */
        List<Chat> pagerList = new ArrayList<>();
        // Placeholder page that offers starting a new incubation
        Chat addCobe=new Chat();
        public IncubatorPageAdapter() {
        }

        /**
         * Replaces all three lists. Example: with incubateMax 7 and 3 chats, items has 4 pages,
         * the last being addCobe; with 7 chats there is no placeholder.
         */
        public void append(List<Chat> entries) {
            items.clear();
            cobes.clear();
            pagerList.clear();
            cobes.addAll(entries);
            items.addAll(cobes);
            if(cobes.size()<incubateMax){
                items.add(addCobe);
            }
            for(Chat mycobe:entries){
                // A TakenTime in the future means the chat is still incubating, so it counts
                // toward pagerList.
                if(mycobe.TakenTime>System.currentTimeMillis()){
                    pagerList.add(mycobe);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Adds one chat without touching pagerList, then rebuilds items with the placeholder rule.
         */
        public void append(Chat entry) {
            items.clear();
            cobes.add(entry);
            items.addAll(cobes);
            if(cobes.size()<incubateMax){
                items.add(addCobe);
            }
            notifyDataSetChanged();
        }

        public void remove(Chat entry) {
            items.clear();
            // Passes cobes to Lists.filter with a predicate that keeps entries whose ID differs
            // from entry's; items is then rebuilt from cobes.
            Lists.filter(cobes, item -> item.ID.longValue()!=entry.ID.longValue());
            items.addAll(cobes);
            if(cobes.size()<incubateMax){
                items.add(addCobe);
            }
            notifyDataSetChanged();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            final Chat cobe=items.get(position);
            View view = LayoutInflater.from(getContext()).inflate(R.layout.cobe_incubator_pager, null, false);
            CardView claimIncubatorBtn=view.findViewById(R.id.claim_incubator_btn);
            ImageView cobeImageView=view.findViewById(R.id.cobe_image_view);
            LinearLayout progressLayout=view.findViewById(R.id.progress_layout);
            TextView indexTextView=view.findViewById(R.id.index_text_view);
            TextView leftTimeView=view.findViewById(R.id.left_time_view);
            FontTextView claimBtn=view.findViewById(R.id.claim_btn);
            if(cobe.hasExtraInfo("gene")){
                cobeImageView.setImageBitmap(ImageUtil.composeZodiac(getActivity(),
                        cobe.SubType,cobe.Radius==0, cobe.getExtraInfo("gene"), cobe.getExtraInfo("xgene"),false));
                indexTextView.setText((position+1)+getString(R.string.incubator_bottom_info));
                // Remaining time in milliseconds until TakenTime; a negative value means
                // incubation has ended and the chat is claimable.
                long leftTime=cobe.TakenTime-System.currentTimeMillis();
                if(leftTime>=0){
                    // Integer division rounds down. Example: 2.5 days left gives leftDays 2, so
                    // with incubateDuration 7 the loop below draws 5 filled and 2 empty diamonds.
                    long leftDays=leftTime/Constant.TIME_ONE_DAY;
                    leftTimeView.setText(getString(R.string.left)+leftDays+getString(R.string.day1));

                    // One equal-weight cell per duration day, each holding a 30dp diamond image.
                    for(int i=0;i<incubateDuration;i++){
                        LinearLayout layout = new LinearLayout(getContext());
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.weight = 1;
                        params.gravity = Gravity.CENTER;
                        progressLayout.addView(layout, params);
                        ImageView imageView = new ImageView(getContext());
                        layout.addView(imageView, new LinearLayout.LayoutParams(Util.dip2px(getContext(), 30),
                                Util.dip2px(getContext(),30)));
                        imageView.setImageResource(i<(incubateDuration-leftDays)?R.mipmap.diamond_already:R.mipmap.diamond_placeholder);
                    }
                    claimIncubatorBtn.setVisibility(View.GONE);
                }else{
                    leftTimeView.setText(R.string.incubator_info1);
                    claimBtn.setText(getString(R.string.claim));
                    claimIncubatorBtn.setVisibility(View.VISIBLE);
                    claimIncubatorBtn.setClickable(true);
                    // Claiming starts finishCobeIncubate for this page's chat.
                    claimIncubatorBtn.setOnClickListener(v -> {
                        finishCobeIncubate(cobe);
                    });
                }
            }else{
                // Placeholder page: the add control is set up only after the freeClaimId command
                // returns.
                claimIncubatorBtn.setClickable(false);
                EventProxy.getInstance().getEvent(AppConfiguration.get().freeClaimId, new EventCallback() {
                    @Override
                    public void callback(Event event) {
                        if(ret==1&&event!=null){
                            String cmd = ":";
                            if (event.hasTransferInfo("iCMD")) {
                                cmd = event.getTransferInfo("iCMD");
                            }
                            // This call omits the boolean argument that showCobeSelector passes
                            // for the same command.
                            EventProxy.getInstance().command(AppConfiguration.get().freeClaimId,cmd,null,null,new CommandCallback() {
                                @Override
                                public void callback() {
                                    if(ret==1){
                                        FragmentActivity activity = getActivity();
                                        if (activity == null) {
                                            return;
                                        }
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                List<Entry> entries=getAll();
                                                cobeImageView.setBackgroundResource(R.mipmap.cobe_incubator_bubble);
                                                cobeImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                                cobeImageView.setImageResource(R.mipmap.incubator_add_white);
                                                // Adding is allowed only while the command returns
                                                // more entries than there are chats still
                                                // incubating; otherwise the image is tinted red and
                                                // the button greyed.
                                                if(entries.size()>pagerList.size()){
                                                    cobeImageView.setOnClickListener(v -> {
                                                        showCobeSelector();
                                                    });
                                                    claimBtn.setText(getString(R.string.incubator_selector_info3)+incubateFee+getString(R.string.incubator_selector_info4));
                                                }else{
                                                    cobeImageView.setClickable(false);
                                                    cobeImageView.setColorFilter(Color.RED);
                                                    claimBtn.setText(R.string.no_incubator_info);
                                                    claimBtn.setBackgroundColor(Color.GRAY);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                });
            }
            // The inflated view itself is added and returned as the page key, matching
            // isViewFromObject.
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return view;
        }

        /**
         * Removes exactly the view that instantiateItem added for this position.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            container.removeView((View) view);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * POSITION_NONE makes ViewPager destroy and re-instantiate every page on
         * notifyDataSetChanged, since page contents depend on the rebuilt items list.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * Keys are the page views themselves, so identity comparison is enough.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }


}
