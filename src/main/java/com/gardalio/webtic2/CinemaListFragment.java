/*
 * Shows every cinema of the data file as a two-line list, with an empty view when there are none.
 * Outside the tickets screen it also sets the Cinema tab's action bar.
 */
package com.gardalio.webtic2;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * All the cinemas. First screen of the Cinema tab, and a tab of the tickets screen.
 */
public class CinemaListFragment extends CinemaBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cinema_list, container, false);
        ListView list = (ListView) rootView.findViewById(R.id.cinema_list);
        list.setEmptyView(rootView.findViewById(R.id.cinema_empty));
        // Cinema.getAll gives an empty list if the file cannot be read, and then the cinema_empty
        // view shows.
        showCinemas(list, Cinema.getAll(getActivity()));
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // In the tickets screen the action bar is TicketsFragment's
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // Applies no up arrow, the cinema logo as custom view and a fixed background colour.
        if (!fromTickets && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setCustomView(R.layout.actionbar_logocinema);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#0e4071")));
        }
    }
}
