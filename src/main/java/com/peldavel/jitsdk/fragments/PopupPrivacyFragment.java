/*
 * Builds a dialog with the privacy notice's title and text and one close button; that button has
 * no listener, so pressing it only dismisses the dialog.
 */
package com.peldavel.jitsdk.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.peldavel.jitsdk.R;

/**
 * The privacy notice shown from the privacy form's info button.
 */
public class PopupPrivacyFragment extends DialogFragment {

    public PopupPrivacyFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.jitsdk_privacy_popup_title)
                .setMessage(R.string.jitsdk_privacy_popup_text)
                .setPositiveButton(R.string.jitsdk_close, null)
                .create();
    }
}
