// Stand-in for the in-app update library (com.sanojpunchihewa.updatemanager). There is no app
// store here: the store's version code is what setStoreVersionCode set (tests only; none by
// default). When it is newer than the app's, listeners hear of it and start() opens the store
// page; otherwise there is nothing to report or to do.
package com.sanojpunchihewa.updatemanager;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

public class UpdateManager {

    private static final String TAG = "UpdateManager";

    private static int storeVersionCode;

    private final AppCompatActivity mActivity;
    private int mMode;

    private UpdateManager(AppCompatActivity activity) {
        mActivity = activity;
    }

    public static UpdateManager Builder(AppCompatActivity activity) {
        return new UpdateManager(activity);
    }

    /** The version code the store offers; 0 means none. */
    public static void setStoreVersionCode(int versionCode) {
        storeVersionCode = versionCode;
    }

    public UpdateManager mode(int mode) {
        mMode = mode;
        return this;
    }

    public UpdateManager addUpdateInfoListener(final UpdateInfoListener listener) {
        if (isUpdateAvailable()) {
            final int code = storeVersionCode;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onReceiveVersionCode(code);
                    listener.onReceiveStalenessDays(0);
                }
            });
        }
        return this;
    }

    /** No update is downloaded in the app: the store page does the download. */
    public UpdateManager addFlexibleUpdateDownloadListener(FlexibleUpdateDownloadListener listener) {
        return this;
    }

    public void start() {
        if (!isUpdateAvailable()) {
            return;
        }
        Log.d(TAG, "start: mode " + mMode + ", opening the store page");
        mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + mActivity.getPackageName())));
    }

    private boolean isUpdateAvailable() {
        try {
            int installed = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
            return storeVersionCode > installed;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public interface UpdateInfoListener {
        void onReceiveVersionCode(int code);

        void onReceiveStalenessDays(int days);
    }

    public interface FlexibleUpdateDownloadListener {
        void onDownloadProgress(long bytesDownloaded, long totalBytes);
    }
}
