/*
 * Switches one view between three states around a shared message: a spinner, nothing extra, or a
 * retry button. Callers may call showLoading, showEmpty and showError in any order, because each
 * call sets the message and both visibilities. Retry clicks go to whichever listener is set at the
 * moment of the click.
 */
package com.peldavel.jitsdk.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldavel.jitsdk.R;

/**
 * The state shown in place of a screen's content while it loads: a spinner with a message, a
 * message alone when there is nothing to show, or a message with a retry button after an error.
 */
public class NetworkLoading extends LinearLayout {

    public interface OnRetryClickListener {
        void onClick(View view);
    }

    private ProgressBar progress;
    private TextView message;
    private Button retry;
    private OnRetryClickListener retryClickListener;

    public NetworkLoading(Context context) {
        this(context, null);
    }

    public NetworkLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // attachToRoot is true, so the inflated children become this layout's own children, and
        // the findViewById calls below search them.
        LayoutInflater.from(context).inflate(R.layout.jitsdk_network_loading, this, true);
        progress = (ProgressBar) findViewById(R.id.jitsdk_loading_progress);
        message = (TextView) findViewById(R.id.jitsdk_loading_message);
        retry = (Button) findViewById(R.id.jitsdk_loading_retry);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null until setRetryClickListener is called, so a retry tapped before then does
                // nothing. A listener can also be set or replaced after construction.
                if (retryClickListener != null)
                    retryClickListener.onClick(v);
            }
        });
    }

    public void setRetryClickListener(OnRetryClickListener listener) {
        retryClickListener = listener;
    }

    public void showLoading(String msg) {
        show(msg, View.VISIBLE, View.GONE);
    }

    public void showEmpty(String msg) {
        show(msg, View.GONE, View.GONE);
    }

    public void showError(String msg) {
        show(msg, View.GONE, View.VISIBLE);
    }

    /**
     * All three views are set on every call, so no state keeps the spinner or button of the one
     * before.
     */
    private void show(String msg, int progressVisibility, int retryVisibility) {
        message.setText(msg);
        progress.setVisibility(progressVisibility);
        retry.setVisibility(retryVisibility);
    }
}
