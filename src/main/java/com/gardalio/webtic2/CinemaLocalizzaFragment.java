/*
 * Lists the cinemas by straight-line distance from the state manager's current location, nearest
 * first, each line showing its distance in kilometres. Without a location the list stays empty and
 * the no-position message shows. The distances map filled in onCreateView is read both by the sort
 * and by place.
 */
package com.gardalio.webtic2;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

/**
 * The cinemas nearest first from the current location.
 */
public class CinemaLocalizzaFragment extends CinemaBaseFragment {

    /**
     * Keyed by Cinema objects, which define no equals or hashCode, so lookups work only with the
     * same instances that were put in.
     */
    private final HashMap<Cinema, Float> distances = new HashMap<Cinema, Float>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cinema_list, container, false);
        ListView list = (ListView) rootView.findViewById(R.id.cinema_list);
        TextView empty = (TextView) rootView.findViewById(R.id.cinema_empty);
        empty.setText(R.string.NessunaPosizione);
        list.setEmptyView(empty);

        ArrayList<Cinema> cinemas = new ArrayList<Cinema>();
        Location coord = stateManager.getCoordCur();
        if (coord != null) {
            // distanceBetween writes the metres into result[0], so one array serves the whole
            // loop.
            float[] result = new float[1];
            for (Cinema cinema : Cinema.getAll(getActivity())) {
                Location.distanceBetween(coord.getLatitude(), coord.getLongitude(), cinema.latitude, cinema.longitude, result);
                distances.put(cinema, result[0]);
                cinemas.add(cinema);
            }
            Collections.sort(cinemas, new Comparator<Cinema>() {
                @Override
                public int compare(Cinema a, Cinema b) {
                    return Float.compare(distances.get(a), distances.get(b));
                }
            });
        }
        showCinemas(list, cinemas);
        return rootView;
    }

    @Override
    protected String place(Cinema cinema) {
        // Metres become kilometres with one decimal and the Italian decimal comma: 12340 m gives "
        // - 12,3 km".
        return super.place(cinema) + String.format(Locale.ITALY, " - %.1f km", distances.get(cinema) / 1000);
    }
}
