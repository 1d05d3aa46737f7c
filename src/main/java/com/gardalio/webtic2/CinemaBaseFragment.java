/*
 * Shared base of the cinema lists. onCreate fetches the application's state manager and the
 * fromTickets argument. showCinemas binds a list of Cinema to a two-line ListView whose tap and
 * long press go through openCinema and switchPreferito. Subclasses build their own list and may
 * override place for the second line, or switchPreferito to refresh after a change.
 */
package com.gardalio.webtic2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardalio.helper.BaseContainerFragment;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;

import java.util.List;

/**
 * What the cinema lists share: a tap opens the cinema's tickets page in the current tab, a long
 * press adds it to or removes it from the favourites.
 */
public abstract class CinemaBaseFragment extends Fragment {

    protected MyStateManager stateManager;
    /**
     * Set from the "fromTickets" argument; it is false when there are no arguments or the key is
     * absent.
     */
    protected boolean fromTickets = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();
        if (getArguments() != null)
            fromTickets = getArguments().getBoolean("fromTickets", false);
    }

    /**
     * Shows the cinemas in the list, name and place on two lines.
     */
    protected void showCinemas(ListView list, final List<Cinema> cinemas) {
        list.setAdapter(new ArrayAdapter<Cinema>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, cinemas) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The superclass fills text1 from the item's toString; both lines are then
                // overwritten from the cinemas list, so only name and place are shown.
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(android.R.id.text1)).setText(cinemas.get(position).name);
                ((TextView) row.findViewById(android.R.id.text2)).setText(place(cinemas.get(position)));
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openCinema(cinemas.get(position));
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                switchPreferito(cinemas.get(position));
                // Returning true consumes the long press, so the same touch does not also open the
                // page.
                return true;
            }
        });
    }

    protected String place(Cinema cinema) {
        // For example, city "Verona" and province "VR" give "Verona (VR)".
        return cinema.city + " (" + cinema.province + ")";
    }

    protected void openCinema(Cinema cinema) {
        stateManager.getCurFragment().replaceFragment(BaseContainerFragment.webPage(cinema.name, cinema.url), true);
    }

    protected void switchPreferito(Cinema cinema) {
        // The state manager returns true when the id was added and false when it was removed; the
        // toast reports which.
        boolean added = stateManager.switchPreferito(getActivity(), cinema.id);
        Toast.makeText(getActivity(), added ? R.string.PreferitoAggiunto : R.string.PreferitoRimosso, Toast.LENGTH_SHORT).show();
    }
}
