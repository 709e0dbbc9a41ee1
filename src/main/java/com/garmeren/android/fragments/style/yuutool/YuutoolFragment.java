/*
 * Hosts a child TabFragment for the configured home id in fragment_container, and adds it only
 * when no child tagged "home" exists. The view inflates fragment_yuutool and keeps its layout_view
 * container in mlayoutView. initData loads the home event and reads transfer info such as kMenu.
 * configMapKmenu then runs a command for that category id and appends a CategoryView built from
 * the results to mlayoutView. activate returns Result.NO whatever it is given.
 */
package com.garmeren.android.fragments.style.yuutool;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garmeren.android.ActivationFragment;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.fragments.TabFragment;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.CategoryView;

import java.util.List;

public class YuutoolFragment extends Fragment implements  ActivationFragment{
    private View contentView=null ;
    private LinearLayout mlayoutView = null ;
    /**
     * Android recreates fragments through a public no-argument constructor.
     */
    public YuutoolFragment(){

    }

    /**
     * Attaches an empty arguments bundle.
     */
    public static YuutoolFragment newInstance() {
        YuutoolFragment dst = new YuutoolFragment();
        Bundle args = new Bundle();
        dst.setArguments(args);
        return dst;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView =inflater.inflate(R.layout.fragment_yuutool,container,false);
        mlayoutView =(LinearLayout)contentView.findViewById(R.id.layout_view);
        ShowContentView();
      return contentView;
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    @Override
    public Result activate(Long title) {
        return Result.NO;
    }

    /**
     * The category id stays 0 when kMenu is missing or not a long. For example, "123" gives 123
     * and "abc" gives 0. Style is 0 when empty or not an integer, so "2" gives 2.
     */
    private void initData() {
        // Load the home event from the server
        EventProxy.getInstance().getEvent(AppConfiguration.get().homeId, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                getActivity().runOnUiThread(new Runnable() {
                    // Field of the Runnable, so it starts at 0 before kMenu is read.
                    private long categoryId;

                    @Override
                    public void run() {
                        String strKMenu =event.getTransferInfo("kMenu");
                        if(strKMenu!=null){
                            if(Util.isLong(strKMenu)) {
                                categoryId =Long.parseLong(strKMenu) ;
                            }
                        }
                        configMapKmenu(event,categoryId,true);
                        Double lat =event.getLat();
                        Double lng =event.getLng();

                        String strMapRadius = event.getTransferInfo("iRadius");
                        double mapRadius =Double.valueOf(strMapRadius);


                        String strMapStyle = event.getTransferInfo("Style");
                        int mapStyle = TextUtils.isEmpty(strMapStyle)? 0 : Util.isInteger(strMapStyle)?Integer.parseInt(strMapStyle):0;

                        String iCMD =event.getTransferInfo("iCMD");
                    }
                });
            }
        });

    }

    /**
     * Each successful callback creates a new CategoryView from getAll() and appends it to
     * mlayoutView, so repeated calls stack menus. kMenuMenuStyle defaults to 0 when absent, and
     * the view always uses style 10.
     */
    private void configMapKmenu(final Event event, long categoryId, final boolean admin) {
        // Load the category entries and add them as a menu view
        EventProxy.getInstance().command(categoryId, ":", null,null, admin, new CommandCallback() {
            @Override
            public void callback() {
                // Skips building the view when the fragment is no longer attached to an activity.
                if(getActivity()!=null){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            List<Entry> kmenuentryList = getAll();
                            if (event.hasTransferInfo("kMenuStyle")) {
                                int kmenuStyle = Integer.parseInt(event.getTransferInfo("kMenuStyle"));
                            }
                            int KmenuMenuStyle =0;
                            if (event.hasTransferInfo("kMenuMenuStyle")) {
                                KmenuMenuStyle = Integer.parseInt(event.getTransferInfo("kMenuMenuStyle"));
                            }
                            CategoryView categoryView =new CategoryView(getActivity());
                            categoryView.setStyle(10);
                            View view =categoryView.getContentView();
                            categoryView.setKmenuMenuStyle(KmenuMenuStyle);
                            categoryView.setData(kmenuentryList);
                            View conentView =categoryView.getContentView();
                            mlayoutView.addView(conentView);
                        }
                    });
                }

            }
        });


    }


    /**
     * Always creates a TabFragment instance through getInstance, but only commits it when no
     * "home" child exists.
     */
    private void ShowContentView(){
        TabFragment fragment = TabFragment.getInstance(AppConfiguration.get().homeId, new TabFragment.OnTabEventLoaded() {
            @Override
            public void onSelected(Event selectedEvent) {

            }

            @Override
            public void onLoaded(Event selectedEvent) {
                if(getActivity()!=null){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });

                }

            }
        });
        // The tag "home" identifies the child fragment. When the view is recreated, the
        // existing instance is kept and no other one is added.
        if (getChildFragmentManager().findFragmentByTag("home") == null) {
            // The transaction adds the fragment under the "home" tag, shows it and commits.
            getChildFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, "home").show(fragment).commit();
        }




    }
}
