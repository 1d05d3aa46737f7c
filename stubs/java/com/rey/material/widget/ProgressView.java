// Stand-in for Material (com.rey.material) ProgressView: a plain indeterminate ProgressBar.
package com.rey.material.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ProgressView extends ProgressBar {

    public ProgressView(Context context) {
        super(context);
        setIndeterminate(true);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
