package com.peldavel.jitsdk.fragments;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.gardalio.webtic2.MainActivity;
import com.peldavel.jitsdk.JitSDK;
import com.peldavel.jitsdk.helper.FragNavController;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import testsupport.Await;

/** What the tests of the YorCode tab's screens share: the activity, its top SDK screen, waits and taps. */
abstract class YorCodeScreens {

    protected MainActivity activity;

    /** Waits, letting the looper's clock run too (the screens post delayed work). */
    protected static void await(BooleanSupplier condition) {
        Await.until(() -> {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    protected FragNavController nav() {
        return JitSDK.getInstance(activity).getFragmentNavigation();
    }

    /** The SDK screen on top of the YorCode tab, dialogs aside. */
    protected Fragment top() {
        Fragment tab = activity == null ? null : activity.getSupportFragmentManager().findFragmentByTag("tab6");
        List<Fragment> all = tab == null ? new ArrayList<>() : tab.getChildFragmentManager().getFragments();
        for (int i = all.size() - 1; i >= 0; i--)
            if (!(all.get(i) instanceof DialogFragment))
                return all.get(i);
        return null;
    }

    protected static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected String text(int id) {
        return ((TextView) top().getView().findViewById(id)).getText().toString();
    }

    protected static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }
}
