package com.gardalio.helper;

import android.os.Bundle;

import com.gardalio.webtic2.LoginFragment;
import com.gardalio.webtic2.TicketsFragment;

/**
 * Tickets tab: the cinemas to buy tickets from once logged in, else the login.
 */
public class TicketsContainerFragment extends BaseContainerFragment {

    @Override
    protected void initView() {
        // Decided only when the tab is first shown; a later login does not swap the screen here.
        if (stateManager.getIsLogged()) {
            replaceFragment(new TicketsFragment(), false);
        }
        else {
            LoginFragment loginFragment = new LoginFragment();
            Bundle args = new Bundle();
            args.putBoolean("fromTickets", true);
            loginFragment.setArguments(args);
            replaceFragment(loginFragment, false);
        }
    }
}
