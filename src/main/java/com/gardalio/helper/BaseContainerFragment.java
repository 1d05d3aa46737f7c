package com.gardalio.helper;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardalio.webtic2.R;
import com.gardalio.webtic2.WebFragment;

/**
 * A tab of MainActivity: its screens live in its own child container, with one back stack per
 * tab. Subclasses add their first screen in initView, once.
 */
public class BaseContainerFragment extends Fragment {

    protected MyStateManager stateManager;
    /**
     * A field of the fragment, so it survives view recreation, such as a return from the back
     * stack. The first screen is then not added twice, and the child manager keeps the existing
     * one.
     */
    private boolean mIsViewInited = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.container_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Fetched on each activity creation. The cast needs DataManager to be the app's
        // Application class.
        stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();

        if (!mIsViewInited) {
            mIsViewInited = true;
            initView();
        }
    }

    /**
     * Adds the first screen of the tab.
     */
    protected void initView() {
    }

    @Override
    public void onResume() {
        super.onResume();

        // The tab shows: in-tab navigation (WebFragment's back, the logout) acts on this container
        stateManager.setCurFragment(this);
    }

    /**
     * A WebFragment showing the page at url, with its title in the header.
     */
    public static WebFragment webPage(String title, String url) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    public void replaceFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Replaces what the tab shows. With addToBackStack false, the previous screen cannot be
        // reached by popFragment.
        transaction.replace(R.id.container_framelayout, fragment);
        if (addToBackStack)
            transaction.addToBackStack(null);
        transaction.commit();
        // Runs the commit now, so the new screen is in place when this returns.
        getChildFragmentManager().executePendingTransactions();
    }

    /**
     * Goes back one screen in this tab; false when the tab is at its first screen.
     */
    public boolean popFragment() {
        // Only screens added with addToBackStack count. Each tab's first screen is added without
        // it, so it is never popped.
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            // popBackStack is asynchronous; the screen changes after this has returned true.
            getChildFragmentManager().popBackStack();
            return true;
        }
        return false;
    }
}
