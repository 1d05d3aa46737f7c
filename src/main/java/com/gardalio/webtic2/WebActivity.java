/*
 * Full-screen host for a WebFragment: it forwards the "html" and "url" extras to the fragment with
 * the header turned off. It routes the up arrow and the back key through its back-stack check.
 * Other code can recolour the status bar through updateStatusBarColor.
 */
package com.gardalio.webtic2;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

public class WebActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        // Bundle.getString returns null for a missing key, so html and url can be null even when
        // extras exist; WebFragment checks for both null and empty values.
        String html = "";
        String url = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            html = extras.getString("html");
            url = extras.getString("url");
        }

        Bundle args = new Bundle();
        args.putString("html", html);
        args.putString("url", url);
        args.putBoolean("header", false);

        WebFragment frag = new WebFragment();
        frag.setArguments(args);

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the existing one, and the frag built above goes unused.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.web_container, frag)
                    .commitNow();
        }
    }

    /**
     * Takes a colour string that Color.parseColor accepts, such as "#0e4071"; before Lollipop it
     * does nothing.
     */
    public void updateStatusBarColor(String color){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(color));
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Pops the platform fragment manager's back stack when it has entries; otherwise the
        // default back handling closes the activity.
        if (getFragmentManager().getBackStackEntryCount() > 0)
            getFragmentManager().popBackStack();
        else
            super.onBackPressed();
    }
}
