package com.gardalio.helper;

/**
 * Build flags of the app: which tabs and services it has.
 */
public final class Constants {

    /**
     * Turns the push and adv-page debug logs on. The flags are compile-time constants, so code
     * under a false flag drops out of the build.
     */
    public static final boolean DEBUG = false;

    public static final boolean HaveYorCode = true;
    public static final boolean HavePromo = true;
    public static final boolean HaveInterstitial = true;
    public static final boolean Caligoo = true;
    public static final boolean HaveProvinces = true;

    // No Home activity exists
    public static final boolean HaveHome = false;
    public static final boolean SingleCinema = false;
    public static final boolean StartCinema = false;
    public static final boolean ActionBarLight = false;
}
