// Stand-in for Fetch2's Download: a snapshot of one download's record.
package com.tonyodev.fetch2;

import android.net.Uri;

import java.io.Serializable;

public interface Download extends Serializable {

    int getId();

    String getUrl();

    String getFile();

    Uri getFileUri();

    int getGroup();

    Status getStatus();

    /** 0..100; 0 while the size is unknown. */
    int getProgress();
}
