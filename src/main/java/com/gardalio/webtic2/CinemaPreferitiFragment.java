/*
 * Shows the cinemas whose ids are among the state manager's favourites, in data-file order. After
 * each long press the list is rebuilt, so a removed cinema disappears at once.
 */
package com.gardalio.webtic2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The favourite cinemas.
 */
public class CinemaPreferitiFragment extends CinemaBaseFragment {

    /**
     * Kept so that showPreferiti can rebind the list after a toggle.
     */
    private ListView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cinema_list, container, false);
        list = (ListView) rootView.findViewById(R.id.cinema_list);
        TextView empty = (TextView) rootView.findViewById(R.id.cinema_empty);
        empty.setText(R.string.NessunPreferito);
        list.setEmptyView(empty);
        showPreferiti();
        return rootView;
    }

    private void showPreferiti() {
        // The favourites are read again each time, so the list follows the change the base class
        // has just made.
        List<String> preferiti = stateManager.getPreferiti(getActivity());
        ArrayList<Cinema> cinemas = new ArrayList<Cinema>();
        for (Cinema cinema : Cinema.getAll(getActivity())) {
            if (preferiti.contains(cinema.id))
                cinemas.add(cinema);
        }
        showCinemas(list, cinemas);
    }

    @Override
    protected void switchPreferito(Cinema cinema) {
        // The base call must come first so that the rebuilt list reflects the toggle.
        super.switchPreferito(cinema);
        showPreferiti();
    }
}
