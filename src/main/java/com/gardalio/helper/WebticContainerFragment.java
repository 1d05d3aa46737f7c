/*
 * Shows the Webtic site in a WebFragment as the tab's root screen, not added to the back stack.
 */
package com.gardalio.helper;

import com.gardalio.webtic2.R;

/**
 * Webtic tab: the Webtic site.
 */
public class WebticContainerFragment extends BaseContainerFragment {

    @Override
    protected void initView() {
        replaceFragment(webPage(getString(R.string.Webtic), getString(R.string.webtic_url)), false);
    }
}
