package com.peldavel.jitsdk.fragments;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardalio.webtic2.MainActivity;
import com.peldavel.jitsdk.JitSDK;
import com.peldavel.jitsdk.helper.FragNavController;

import org.robolectric.shadows.ShadowDialog;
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
        // Each check first runs the main looper's clock 50 ms on, so delayed posts fall due while
        // waiting.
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
        // Null when there is no activity yet or the tab's fragment does not exist, so top()
        // returns null instead of throwing.
        Fragment tab = activity == null ? null : activity.getSupportFragmentManager().findFragmentByTag("tab6");
        List<Fragment> all = tab == null ? new ArrayList<>() : tab.getChildFragmentManager().getFragments();
        // The latest fragment in the tab's child manager is on top; dialog fragments are passed
        // over.
        for (int i = all.size() - 1; i >= 0; i--)
            if (!(all.get(i) instanceof DialogFragment))
                return all.get(i);
        return null;
    }

    protected static View row(RecyclerView list, int position) {
        // Rows off screen have no holder, so the list scrolls first and waits for the layout.
        list.scrollToPosition(position);
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected String text(int id) {
        return ((TextView) top().getView().findViewById(id)).getText().toString();
    }

    /** The SDK's message dialog (the Material library's) on screen, or null. */
    protected static com.rey.material.app.Dialog sdkDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog stays the latest one, so it must also be showing to count.
        return dialog instanceof com.rey.material.app.Dialog && dialog.isShowing() ? (com.rey.material.app.Dialog) dialog : null;
    }

    /** The message a user reads in the dialog: its text that is neither its title nor an action. */
    protected static String message(com.rey.material.app.Dialog dialog) {
        List<View> views = new ArrayList<>();
        views.add(dialog.getWindow().getDecorView());
        // A breadth-first walk over the view tree; the list grows while it is read.
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view instanceof ViewGroup)
                for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++)
                    views.add(((ViewGroup) view).getChildAt(c));
            else if (view instanceof TextView && view.getId() == View.NO_ID && view.isShown())
                return ((TextView) view).getText().toString();
        }
        return null;
    }

    /** Taps one of the dialog's actions (Dialog.ACTION_POSITIVE or ACTION_NEGATIVE); the dialog closes. */
    protected static void action(com.rey.material.app.Dialog dialog, int action) {
        // The action constant is the id of its button.
        click(dialog.findViewById(action));
        await(() -> !dialog.isShowing());
    }

    protected static void click(View view) {
        view.performClick();
        // Runs the work the tap posted, so its effects are visible when click returns.
        ShadowLooper.idleMainLooper();
    }
}
