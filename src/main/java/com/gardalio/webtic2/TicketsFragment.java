/*
 * Builds the tickets screen: a three-tab host whose tabs show favourite cinemas, the cinema list
 * and cinema location, plus a logout icon and a branded action bar. onCreateView registers the
 * parent container with the shared state manager, wires the logout icon, and calls initView to
 * build the tabs. It then opens the second tab when the favourites list is empty. The tab-change
 * listener swaps each tab indicator between its selected and unselected layouts by child index, so
 * the order in which tabs are added must match the order the listener assumes. Logging out uses
 * the registered container to replace this screen with the login fragment.
 */
package com.gardalio.webtic2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.gardalio.helper.BaseContainerFragment;
import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;

/**
 * Tab fragment hosted inside a BaseContainerFragment; it needs that parent and a MainActivity
 * host, because both are cast without checks.
 */
public class TicketsFragment extends Fragment {

    private View rootView;
    private ActionBar actionBar;
    private MyStateManager stateManager;
    private ImageView logout;
    private TextView title;
    private boolean loaded = false;
    private FragmentTabHost mTabHost;
    /**
     * The three tab ids are compared in onTabChanged, and initView adds them in this order, which
     * ties TAG_1, TAG_2 and TAG_3 to tab widget child indexes 0, 1 and 2.
     */
    private static final String TAG_1 = "tab1";
    private static final String TAG_2 = "tab2";
    private static final String TAG_3 = "tab3";
    /**
     * Stays null unless the fragment arguments carry a "cinema" key.
     */
    private String toCinema = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tickets, container, false);
        setHasOptionsMenu(false);
        // Rebuilds the host's options menu so that no menu items from a previous screen remain
        // while this fragment is shown.
        getActivity().invalidateOptionsMenu();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((MainActivity) getActivity()).mTabHost.getTabWidget().setVisibility(View.VISIBLE);

        // Arguments are optional; without them, or without the "cinema" key, toCinema keeps its
        // null default.
        if(getArguments() != null)
        {
            if(getArguments().containsKey("cinema"))
                toCinema = getArguments().getString("cinema");
        }

        // The application object is cast to DataManager to reach the shared state manager.
        stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();
        // Registering the parent container here is what lets logout() later call
        // getCurFragment().replaceFragment on the container that hosts this screen.
        stateManager.setCurFragment((BaseContainerFragment) getParentFragment());

        //LOGOUT
        logout = (ImageView) rootView.findViewById(R.id.logout);
        // The logout icon is recoloured with the state manager's primary colour before it is put
        // on the ImageView.
        Drawable logoutIcon = getResources().getDrawable(R.drawable.logout);
        logoutIcon = stateManager.setPrimaryDrawableColor(getActivity(), logoutIcon);
        logout.setImageDrawable(logoutIcon);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               logout();
            }
        });

        // initView must run before the check below, because that check uses mTabHost, which
        // initView creates.
        initView();

        // With an empty favourites list the screen opens on index 1, the cinema tab; a null list
        // leaves the first tab selected.
        if(stateManager != null && stateManager.getPreferiti(getActivity())!=null && stateManager.getPreferiti(getActivity()).size() == 0)
            mTabHost.setCurrentTab(1);

        return rootView;
    }

    /**
     * Sets up the FragmentTabHost over the child fragment manager, installs the indicator-swapping
     * listener, and then adds the three tabs.
     */
    private void initView(){
        mTabHost = (FragmentTabHost) rootView.findViewById(android.R.id.tabhost);
        // Tab content fragments go into R.id.realtabcontent and are managed by the child fragment
        // manager, so they belong to this fragment.
        mTabHost.setup( getActivity(), getChildFragmentManager(), R.id.realtabcontent);
        mTabHost.getTabWidget().setDividerDrawable(null);

        // The listener is installed before any tab is added, so it can fire while only some
        // indicators exist; each lookup checks for null because getChildTabViewAt returns null for
        // an index that has no tab yet.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                // Each branch shows tabSelected and hides tabUnselected on the chosen index and
                // does the reverse on the other two. For example, selecting TAG_2 marks index 1 as
                // selected and indexes 0 and 2 as unselected.
                if (tabId.equals(TAG_1)) {
                    RelativeLayout tabView_child = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(0);
                    if (tabView_child != null) {

                        RelativeLayout selected = (RelativeLayout) tabView_child.findViewById(R.id.tabSelected);
                        RelativeLayout unselected = (RelativeLayout) tabView_child.findViewById(R.id.tabUnselected);
                        selected.setVisibility(View.VISIBLE);
                        unselected.setVisibility(View.GONE);
                    }

                    tabView_child = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(1);
                    if (tabView_child != null) {

                        RelativeLayout selected = (RelativeLayout) tabView_child.findViewById(R.id.tabSelected);
                        RelativeLayout unselected = (RelativeLayout) tabView_child.findViewById(R.id.tabUnselected);
                        selected.setVisibility(View.GONE);
                        unselected.setVisibility(View.VISIBLE);
                    }

                    tabView_child = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(2);
                    if (tabView_child != null) {

                        RelativeLayout selected = (RelativeLayout) tabView_child.findViewById(R.id.tabSelected);
                        RelativeLayout unselected = (RelativeLayout) tabView_child.findViewById(R.id.tabUnselected);
                        selected.setVisibility(View.GONE);
                        unselected.setVisibility(View.VISIBLE);
                    }

                } else if (tabId.equals(TAG_2)) {
                    RelativeLayout tabView_child = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(0);
                    if (tabView_child != null) {

                        RelativeLayout selected = (RelativeLayout) tabView_child.findViewById(R.id.tabSelected);
                        RelativeLayout unselected = (RelativeLayout) tabView_child.findViewById(R.id.tabUnselected);
                        selected.setVisibility(View.GONE);
                        unselected.setVisibility(View.VISIBLE);
                    }

                    tabView_child = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(1);
                    if (tabView_child != null) {

                        RelativeLayout selected = (RelativeLayout) tabView_child.findViewById(R.id.tabSelected);
                        RelativeLayout unselected = (RelativeLayout) tabView_child.findViewById(R.id.tabUnselected);
                        selected.setVisibility(View.VISIBLE);
                        unselected.setVisibility(View.GONE);
                    }

                    tabView_child = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(2);
                    if (tabView_child != null) {

                        RelativeLayout selected = (RelativeLayout) tabView_child.findViewById(R.id.tabSelected);
                        RelativeLayout unselected = (RelativeLayout) tabView_child.findViewById(R.id.tabUnselected);
                        selected.setVisibility(View.GONE);
                        unselected.setVisibility(View.VISIBLE);
                    }
                } else if (tabId.equals(TAG_3)) {
                    RelativeLayout tabView_child = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(0);
                    if (tabView_child != null) {

                        RelativeLayout selected = (RelativeLayout) tabView_child.findViewById(R.id.tabSelected);
                        RelativeLayout unselected = (RelativeLayout) tabView_child.findViewById(R.id.tabUnselected);
                        selected.setVisibility(View.GONE);
                        unselected.setVisibility(View.VISIBLE);
                    }

                    tabView_child = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(1);
                    if (tabView_child != null) {

                        RelativeLayout selected = (RelativeLayout) tabView_child.findViewById(R.id.tabSelected);
                        RelativeLayout unselected = (RelativeLayout) tabView_child.findViewById(R.id.tabUnselected);
                        selected.setVisibility(View.GONE);
                        unselected.setVisibility(View.VISIBLE);
                    }

                    tabView_child = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(2);
                    if (tabView_child != null) {

                        RelativeLayout selected = (RelativeLayout) tabView_child.findViewById(R.id.tabSelected);
                        RelativeLayout unselected = (RelativeLayout) tabView_child.findViewById(R.id.tabUnselected);
                        selected.setVisibility(View.VISIBLE);
                        unselected.setVisibility(View.GONE);
                    }
                }
            }
        });

        // The same Bundle object is passed to all three tab fragments, and "fromTickets" tells
        // each one that it was opened from this screen.
        Bundle args = new Bundle();
        args.putBoolean("fromTickets", true);

        mTabHost.addTab(mTabHost.newTabSpec(TAG_1).setIndicator(createTabIndicator(getString(R.string.Preferiti).toUpperCase())), CinemaPreferitiFragment.class, args);

        // Constants.HaveProvinces decides which fragment backs the cinema tab: the expandable one
        // when true, the flat list otherwise. The tab id stays TAG_2 in both cases.
        if(Constants.HaveProvinces)
            mTabHost.addTab(mTabHost.newTabSpec(TAG_2).setIndicator(createTabIndicator(getString(R.string.Cinema).toUpperCase())), CinemaExpandableFragment.class, args);
        else
            mTabHost.addTab(mTabHost.newTabSpec(TAG_2).setIndicator(createTabIndicator(getString(R.string.Cinema).toUpperCase())), CinemaListFragment.class, args);

        mTabHost.addTab(mTabHost.newTabSpec(TAG_3).setIndicator(createTabIndicator(getString(R.string.Localizza).toUpperCase())), CinemaLocalizzaFragment.class, args);
    }

    /**
     * Inflates the tab_indicator layout against the tab widget without attaching it and puts the
     * same upper-cased title into both of its title views, so the label is the same whichever
     * layout the listener shows.
     */
    private View createTabIndicator(String title) {
        View tabIndicator = LayoutInflater.from(getActivity()).inflate(R.layout.tab_indicator, mTabHost.getTabWidget(), false);
        TextView mTitleTextView = (TextView) tabIndicator.findViewById(R.id.text_view_tab_title1);
        mTitleTextView.setText(title);
        mTitleTextView = (TextView) tabIndicator.findViewById(R.id.text_view_tab_title2);
        mTitleTextView.setText(title);

        return tabIndicator;
    }

    /**
     * Styles the window and action bar once the view exists: a black status bar on Lollipop and
     * later, and the logo custom view with no title or up arrow.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getActivity().getResources().getColor(R.color.WebticBlack));
        }

        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setCustomView(R.layout.actionbar_logowebtic);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.WebticBlack)));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

            // The home button in the custom action bar view is shown only when Constants.HaveHome
            // is set. It is tinted white, and a click asks MainActivity to show its home screen.
            if (Constants.HaveHome) {
                ImageView navBarHome = (ImageView) actionBar.getCustomView().findViewById(R.id.actionBarHome);
                stateManager.setDrawableColor(getActivity(), navBarHome.getDrawable(), getActivity().getResources().getColor(R.color.white));
                navBarHome.setVisibility(View.VISIBLE);
                navBarHome.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) getActivity()).showHome();
                    }
                });
            }
        }
    }

    /**
     * Asks for confirmation in a dialog that can't be dismissed by tapping outside it or pressing
     * back. Only the "Si" button clears the logged-in flag and swaps the registered container's
     * content for a LoginFragment flagged "fromTickets"; "No" only closes the dialog.
     */
    private void logout(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.LogoutMessage))
                .setCancelable(false)
                .setTitle(getString(R.string.Logout))

                .setNegativeButton(getString(R.string.Si),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        stateManager.setIsLogged(false);
                        LoginFragment newFragment = new LoginFragment();
                        Bundle args = new Bundle();
                        args.putBoolean("fromTickets", true);
                        newFragment.setArguments(args);
                        // Depends on onCreateView having stored the parent container in the state
                        // manager.
                        stateManager.getCurFragment().replaceFragment(newFragment,false);
                    }
                })
                .setNeutralButton(getString(R.string.No),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }
}
