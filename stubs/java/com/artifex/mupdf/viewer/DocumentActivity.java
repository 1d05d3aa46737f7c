// Stand-in for the MuPDF viewer's DocumentActivity. It renders nothing: it shows the name of the
// file it was opened on (ACTION_VIEW with a file Uri as data).
package com.artifex.mupdf.viewer;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

public class DocumentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        TextView name = new TextView(this);
        name.setText(uri.getLastPathSegment());
        setContentView(name);
    }
}
