package com.gardalio.helper;

import android.net.Uri;

import com.gardalio.webtic2.R;

/**
 * Film tab: the films page; a film or schedafilm deep link opens that film's page or info sheet.
 */
public class FilmContainerFragment extends BaseContainerFragment {

    @Override
    protected void initView() {
        replaceFragment(webPage(getString(R.string.Film), getString(R.string.films_url)), false);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (MyStateManager.showFilm || MyStateManager.showSchedaFilm) {
            // When both flags are set, showFilm wins. Both are cleared so that only one page
            // opens.
            int page = MyStateManager.showFilm ? R.string.film_url : R.string.schedafilm_url;
            MyStateManager.showFilm = false;
            MyStateManager.showSchedaFilm = false;
            replaceFragment(webPage(MyStateManager.showFilmId, getString(page, Uri.encode(MyStateManager.showFilmId))), true);
        }
    }
}
