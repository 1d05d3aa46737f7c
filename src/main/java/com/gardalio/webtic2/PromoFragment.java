/*
 * Builds the promotions screen as a WebFragment whose arguments hold the Promo title and the
 * promo_url resource under "title" and "url".
 */
package com.gardalio.webtic2;

import android.content.Context;
import android.os.Bundle;

/**
 * The promotions page, shown by WebFragment.
 */
public class PromoFragment extends WebFragment {

    public static PromoFragment newInstance(Context context) {
        PromoFragment fragment = new PromoFragment();
        Bundle args = new Bundle();
        args.putString("title", context.getString(R.string.Promo));
        args.putString("url", context.getString(R.string.promo_url));
        fragment.setArguments(args);
        return fragment;
    }
}
