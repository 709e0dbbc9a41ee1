/*
 * Runs a password-reset flow of up to four step fragments inside the activity's fragment
 * container. The current step number is saved in the instance state and restored in onCreate,
 * while the step fragment itself is found again in the fragment manager. A KeyBean posted on the
 * event bus moves the flow to the next step and adds that step's fragment. The Next menu item
 * calls nextAction on the current step. Activity results with certain request codes are passed on
 * to the current step.
 */
package com.garmeren.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.model.KeyBean;
import com.squareup.otto.Subscribe;

public class ForgetPasswordFragment extends Fragment {
    private View contentView;
    private KeyBean bean;
    private Fragment fragment;
    public static final int FRAGMENT_STEP_FIRST = 1;
    public static final int FRAGMENT_STEP_SECOND = 2;
    public static final int FRAGMENT_STEP_THREE = 3;
    public static final int FRAGMENT_STEP_FOUR = 4;
    /**
     * Current step, 1 to 4. The KeyBean factory sets it to 2, and whenChanged advances it.
     */
    public int FRAGMRNT_OPTION = FRAGMENT_STEP_FIRST;
    private static final String KEY_FRAGMENT_OPTION = "fragment_option";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            // The saved step wins over the default; without saved state, the value from the
            // factory stays.
            FRAGMRNT_OPTION = savedInstanceState.getInt(KEY_FRAGMENT_OPTION, FRAGMRNT_OPTION);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_FRAGMENT_OPTION, FRAGMRNT_OPTION);
    }

    public static ForgetPasswordFragment newInstance() {
        return new ForgetPasswordFragment();
    }

    /**
     * Starts at step two with an existing KeyBean; the bean is held only in a field and is not
     * saved in the instance state.
     */
    public static ForgetPasswordFragment newInstance(KeyBean bean) {
        ForgetPasswordFragment fragment = new ForgetPasswordFragment();
        fragment.bean = bean;
        fragment.FRAGMRNT_OPTION = FRAGMENT_STEP_SECOND;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_back_up_account, container, false);
        // Registration happens here with the view, while unregistration happens in onDestroy.
        EventBus.getBus().register(this);
        if (savedInstanceState != null) {
            // The step fragments are restored by the activity's fragment manager; reuse the top one.
            fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }
        // Without a step fragment restored from the fragment manager, the fragment for the current
        // step is created and added.
        if (fragment == null) {
            loadFragment();
        }
        return contentView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request codes 101, 12 and 6 are forwarded, and only to the current step, which must
        // exist at that point.
        if (requestCode == 101 || requestCode == 12 || requestCode == 6) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Each call adds a new step on top with add, not replace, so earlier steps stay in the
     * container underneath.
     */
    private void loadFragment() {
        if (FRAGMRNT_OPTION == FRAGMENT_STEP_FIRST) {
            fragment = PassWordOneStepFragemt.newInstance();
        } else if (FRAGMRNT_OPTION == FRAGMENT_STEP_SECOND) {
            fragment = PassWordTwoStepFragemt.newInstance(bean);
        } else if (FRAGMRNT_OPTION == FRAGMENT_STEP_THREE) {
            fragment = PassWordThreeStepFragemt.newInstance(bean);
        } else if (FRAGMRNT_OPTION == FRAGMENT_STEP_FOUR) {
            fragment = PassWordFourStepFragemt.newInstance();
        }
        if (fragment != null)
            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).show(fragment).commit();
    }

    @Subscribe
    public void whenChanged(KeyBean bean) {
        this.bean = bean;
        if (fragment instanceof PassWordOneStepFragemt) {
            FRAGMRNT_OPTION = FRAGMENT_STEP_SECOND;
        } else if (fragment instanceof PassWordTwoStepFragemt) {
            FRAGMRNT_OPTION = FRAGMENT_STEP_THREE;
        } else if (fragment instanceof PassWordThreeStepFragemt) {
            FRAGMRNT_OPTION = FRAGMENT_STEP_FOUR;
        }
        loadFragment();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_next, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Next reaches only steps one to three; on step four the item does nothing.
        if (id == R.id.action_next) {
            if (fragment instanceof PassWordOneStepFragemt) {
                ((PassWordOneStepFragemt) fragment).nextAction();
            } else if (fragment instanceof PassWordTwoStepFragemt) {
                ((PassWordTwoStepFragemt) fragment).nextAction();
            } else if (fragment instanceof PassWordThreeStepFragemt) {
                ((PassWordThreeStepFragemt) fragment).nextAction();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Leaves the bus so step events no longer reach a destroyed fragment.
        super.onDestroy();
        EventBus.getBus().unregister(this);
    }
}
