// Stand-in for Fresco's DraweeController: loads one image into the view it is attached to.
package com.facebook.drawee.interfaces;

import android.widget.ImageView;

public interface DraweeController {

    /** The view now shows this controller: load the image into it. */
    void onAttach(ImageView view);

    /** The view shows something else now: a load still running is dropped. */
    void onDetach();
}
