// Stand-in for Material (com.rey.material) DialogFragment: shows the dialog its Builder makes.
// The builder lives in a field only, so a fragment recreated after its process or configuration
// went away has nothing to show and closes itself.
package com.rey.material.app;

import android.app.Dialog;
import android.os.Bundle;

public class DialogFragment extends android.support.v4.app.DialogFragment {

    private Builder mBuilder;

    public DialogFragment() {
    }

    public static DialogFragment newInstance(Builder builder) {
        DialogFragment fragment = new DialogFragment();
        fragment.mBuilder = builder;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (mBuilder == null) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }
        return mBuilder.build(this);
    }

    public interface Builder {

        /** Makes the dialog shown by the fragment; its actions report back with the fragment. */
        Dialog build(DialogFragment fragment);

        void onPositiveActionClicked(DialogFragment fragment);

        void onNegativeActionClicked(DialogFragment fragment);
    }
}
