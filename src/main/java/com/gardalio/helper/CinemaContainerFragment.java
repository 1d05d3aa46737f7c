package com.gardalio.helper;

import android.net.Uri;

import com.gardalio.webtic2.CinemaListFragment;
import com.gardalio.webtic2.R;

/**
 * Cinema tab: the list of cinemas; a cinema deep link opens that cinema's page.
 */
public class CinemaContainerFragment extends BaseContainerFragment {

    @Override
    protected void initView() {
        replaceFragment(new CinemaListFragment(), false);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (MyStateManager.showCinema) {
            // Cleared before opening, so a later resume of this tab does not open the page again.
            MyStateManager.showCinema = false;
            // The id is both the title and the URL argument, encoded so spaces or slashes stay
            // inside one segment.
            replaceFragment(webPage(MyStateManager.showCinemaId, getString(R.string.cinema_url, Uri.encode(MyStateManager.showCinemaId))), true);
        }
    }
}
