// Stand-in for Material (com.rey.material) SimpleDialog: only its Builder, a dialog with a
// message. The style id is not applied: the dialog uses the activity's alert dialog theme.
package com.rey.material.app;

import android.app.AlertDialog;

public final class SimpleDialog {

    private SimpleDialog() {
    }

    public static class Builder extends Dialog.Builder {

        private CharSequence mMessage;

        public Builder(int styleId) {
        }

        public Builder message(CharSequence message) {
            mMessage = message;
            return this;
        }

        @Override
        protected void onBuildContent(AlertDialog.Builder builder) {
            builder.setMessage(mMessage);
        }
    }
}
