/*
 * Shows a web page in a WebView, loaded either from a "url" argument or from raw "html". It also
 * offers an optional header with a title and a back button, and a progress dialog while pages
 * load. onCreate reads the arguments into fields, and onCreateView uses them to configure and load
 * the browser. A WebViewClient keeps every followed link inside the same WebView and shows the
 * dialog again for each one. The WebView is destroyed with the fragment.
 */
package com.gardalio.webtic2;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;

public class WebFragment extends Fragment {

    private ActionBar actionBar;
    private View rootView;
    private TextView title;
    public WebView browser;
    private RelativeLayout header;
    private MyStateManager stateManager;
    private boolean loaded = false;
    /**
     * Defaults to true; WebActivity passes false to hide the header.
     */
    private Boolean haveHeader = true;
    private String pagetitle = "";
    private String pageurl = "";
    private String html = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each field keeps its default when its key is missing, so a bare fragment starts with no
        // title, no url and no html.
        if (getArguments() != null) {
            if (getArguments().containsKey("title")) {
                pagetitle = getArguments().getString("title");
            }
            if (getArguments().containsKey("url")) {
                pageurl = getArguments().getString("url");
            }
            if (getArguments().containsKey("html")) {
                html = getArguments().getString("html");
            }
            if (getArguments().containsKey("header")) {
                haveHeader = getArguments().getBoolean("header");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_web, container, false);
        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();

        ImageButton back = (ImageButton) rootView.findViewById(R.id.backBtn);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back first steps through the WebView history. With no history it defers to
                // WebActivity when that is the host, and otherwise pops the state manager's
                // current container.
                if(browser != null && browser.canGoBack())
                    browser.goBack();
                else if(getActivity() != null && getActivity() instanceof WebActivity)
                    getActivity().onBackPressed();
                else stateManager.getCurFragment().popFragment();
            }
        });

        header = (RelativeLayout) rootView.findViewById(R.id.header);
        if(!haveHeader) header.setVisibility(View.GONE);

        browser = (WebView) rootView.findViewById(R.id.webview);
        title = (TextView) rootView.findViewById(R.id.page_title);
        title.setText(pagetitle);

        // Declared final so the WebViewClient below can show and dismiss the same dialog.
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getActivity().getString(R.string.Loading));
        pDialog.setIndeterminate(true);
        pDialog.setCancelable(false);
        // Any exception from showing the dialog is ignored, so loading goes ahead without it.
        try {
            pDialog.show();
        }
        catch (Exception e) {
        }

        try {
            browser.getSettings().setJavaScriptEnabled(true);
            browser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            browser.getSettings().setLoadWithOverviewMode(true);
            browser.getSettings().setDomStorageEnabled(true);
            browser.getSettings().setSupportZoom(true);
            browser.getSettings().setUseWideViewPort(true);
            browser.getSettings().setPluginState(WebSettings.PluginState.ON);

            // A non-empty url wins over html; when both are null or empty nothing is loaded.
            if (pageurl != null && !pageurl.equals("")) {
                browser.loadUrl(pageurl);
            } else if (html != null && !html.equals("")) {
                // A null base URL loads the string as a UTF-8 text/html document.
                browser.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            }
        } catch (Exception e){
            // Setup or load errors are only logged, and only when Constants.DEBUG is set.
            if(Constants.DEBUG) Log.e("WebFragment", e.getLocalizedMessage());
        }

        browser.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation the page starts shows the loading dialog again, and
                // onPageFinished hides it.
                if(pDialog != null) {
                    try {
                        pDialog.show();
                    }
                    catch (Exception e) {
                    }
                }
                view.loadUrl(url);
                return true; // then it is not handled by default action
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if(pDialog != null) {
                    try {
                        // dismiss removes the window; the same dialog is shown again on the next link.
                        pDialog.dismiss();
                    }
                    catch (Exception e) {
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_title);
            // Gives the action bar a fixed dark blue background and puts the page title into the
            // custom title view.
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#0e4071")));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

            TextView tv = (TextView) actionBar.getCustomView().findViewById(R.id.actionBarTitle);
            tv.setText(pagetitle);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroying the WebView frees its resources when the fragment goes; the check covers a
        // fragment whose view was never created.
        if (browser != null)
            browser.destroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
