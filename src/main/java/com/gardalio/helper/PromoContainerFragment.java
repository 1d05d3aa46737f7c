/*
 * Builds the promotions fragment as the tab's root screen, outside the back stack, and also stores
 * it in MainActivity's promoFragment field.
 */
package com.gardalio.helper;

import com.gardalio.webtic2.MainActivity;
import com.gardalio.webtic2.PromoFragment;

/**
 * Promo tab: the promotions page.
 */
public class PromoContainerFragment extends BaseContainerFragment {

    @Override
    protected void initView() {
        // The host must be MainActivity, or the cast below throws.
        PromoFragment promoFragment = PromoFragment.newInstance(getActivity());
        ((MainActivity) getActivity()).promoFragment = promoFragment;
        replaceFragment(promoFragment, false);
    }
}
