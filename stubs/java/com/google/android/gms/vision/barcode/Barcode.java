// Stand-in for Play services' Mobile Vision Barcode: a detected code's raw value and format.
package com.google.android.gms.vision.barcode;

public class Barcode {

    public static final int CODE_128 = 1;
    public static final int EAN_13 = 32;
    public static final int QR_CODE = 256;

    public String rawValue;
    public int format;

    public Barcode(int format, String rawValue) {
        this.format = format;
        this.rawValue = rawValue;
    }
}
