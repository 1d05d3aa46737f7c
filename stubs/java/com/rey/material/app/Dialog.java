// Stand-in for Material (com.rey.material) Dialog: only its Builder, which makes a plain
// AlertDialog with a title and up to two actions. Either action dismisses the dialog.
package com.rey.material.app;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class Dialog {

    private Dialog() {
    }

    public static class Builder implements DialogFragment.Builder {

        private CharSequence mTitle;
        private CharSequence mPositive;
        private CharSequence mNegative;

        public Builder() {
        }

        public Builder title(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder positiveAction(CharSequence action) {
            mPositive = action;
            return this;
        }

        public Builder negativeAction(CharSequence action) {
            mNegative = action;
            return this;
        }

        /** Lets a subclass add its content to the dialog. */
        protected void onBuildContent(AlertDialog.Builder builder) {
        }

        @Override
        public android.app.Dialog build(final DialogFragment fragment) {
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity()).setTitle(mTitle);
            onBuildContent(builder);
            if (mPositive != null) {
                builder.setPositiveButton(mPositive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onPositiveActionClicked(fragment);
                    }
                });
            }
            if (mNegative != null) {
                builder.setNegativeButton(mNegative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onNegativeActionClicked(fragment);
                    }
                });
            }
            return builder.create();
        }

        @Override
        public void onPositiveActionClicked(DialogFragment fragment) {
            fragment.dismiss();
        }

        @Override
        public void onNegativeActionClicked(DialogFragment fragment) {
            fragment.dismiss();
        }
    }
}
