package com.peldavel.jitsdk.helper;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A date picker opened on the "Year", "Month" (0-based) and "Day" arguments; the chosen date goes
 * to the listener given at creation.
 */
public class DatePickerDialogFragment extends DialogFragment {

    private DatePickerDialog.OnDateSetListener listener;

    /**
     * The framework recreates the fragment through this constructor. The listener is then null, so
     * the chosen date is not delivered.
     */
    public DatePickerDialogFragment() {
    }

    public DatePickerDialogFragment(DatePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Arguments must be set, or args is null. A missing key reads as 0.
        return new DatePickerDialog(getActivity(), listener, args.getInt("Year"), args.getInt("Month"), args.getInt("Day"));
    }
}
