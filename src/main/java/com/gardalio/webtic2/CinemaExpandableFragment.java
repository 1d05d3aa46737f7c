/*
 * Groups the cinemas by province in an expandable list with every group open. onCreateView reads
 * all cinemas, sorts provinces through a TreeMap and copies keys and values into two parallel
 * lists. Their shared index is the group position used by the adapter and both listeners. A tap on
 * a cinema opens its page and a long press toggles it as favourite, through openCinema and
 * switchPreferito from the base class rather than its showCinemas.
 */
package com.gardalio.webtic2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * The cinemas grouped by province.
 */
public class CinemaExpandableFragment extends CinemaBaseFragment {

    /**
     * Group titles in ascending order; entry i names the group whose cinemas are entry i of
     * cinemas.
     */
    private final ArrayList<String> province = new ArrayList<String>();
    private final ArrayList<ArrayList<Cinema>> cinemas = new ArrayList<ArrayList<Cinema>>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cinema_expandable, container, false);

        // The TreeMap orders provinces by natural, case-sensitive String order, while cinemas
        // within a province keep their order in the data file.
        TreeMap<String, ArrayList<Cinema>> byProvince = new TreeMap<String, ArrayList<Cinema>>();
        for (Cinema cinema : Cinema.getAll(getActivity())) {
            if (!byProvince.containsKey(cinema.province))
                byProvince.put(cinema.province, new ArrayList<Cinema>());
            byProvince.get(cinema.province).add(cinema);
        }
        // Both lists are emptied before refilling because onCreateView can run again on the same
        // fragment instance when its view is rebuilt, and the old groups would otherwise stay.
        province.clear();
        province.addAll(byProvince.keySet());
        cinemas.clear();
        // A TreeMap's keySet and values iterate in the same key order, which keeps the two lists
        // aligned.
        cinemas.addAll(byProvince.values());

        final ExpandableListView list = (ExpandableListView) rootView.findViewById(R.id.cinema_expandable);
        list.setAdapter(new BaseExpandableListAdapter() {
            @Override
            public int getGroupCount() {
                return province.size();
            }

            @Override
            public int getChildrenCount(int groupPosition) {
                return cinemas.get(groupPosition).size();
            }

            @Override
            public Object getGroup(int groupPosition) {
                return province.get(groupPosition);
            }

            @Override
            public Object getChild(int groupPosition, int childPosition) {
                return cinemas.get(groupPosition).get(childPosition);
            }

            @Override
            public long getGroupId(int groupPosition) {
                // Ids are plain positions, and hasStableIds reports false to match.
                return groupPosition;
            }

            @Override
            public long getChildId(int groupPosition, int childPosition) {
                return childPosition;
            }

            @Override
            public boolean hasStableIds() {
                return false;
            }

            @Override
            public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
                if (convertView == null)
                    convertView = LayoutInflater.from(getActivity()).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
                ((TextView) convertView.findViewById(android.R.id.text1)).setText(province.get(groupPosition));
                return convertView;
            }

            @Override
            public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                if (convertView == null)
                    convertView = LayoutInflater.from(getActivity()).inflate(android.R.layout.simple_list_item_2, parent, false);
                Cinema cinema = cinemas.get(groupPosition).get(childPosition);
                ((TextView) convertView.findViewById(android.R.id.text1)).setText(cinema.name);
                ((TextView) convertView.findViewById(android.R.id.text2)).setText(place(cinema));
                return convertView;
            }

            @Override
            public boolean isChildSelectable(int groupPosition, int childPosition) {
                return true;
            }
        });

        // Expanding needs the adapter to be set already; every group starts open.
        for (int i = 0; i < province.size(); i++)
            list.expandGroup(i);

        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                openCinema(cinemas.get(groupPosition).get(childPosition));
                return true;
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener gets a flat position over the visible rows, headers included, and
                // getExpandableListPosition turns it into a packed group and child position. With
                // province A of two cinemas and province B, both expanded, flat 0 is A's header, 1
                // and 2 are A's cinemas, and 3 is B's header.
                long packed = list.getExpandableListPosition(position);
                // A long press on a province header returns false, leaving the event unconsumed
                // and no favourite changed.
                if (ExpandableListView.getPackedPositionType(packed) != ExpandableListView.PACKED_POSITION_TYPE_CHILD)
                    return false;
                switchPreferito(cinemas.get(ExpandableListView.getPackedPositionGroup(packed)).get(ExpandableListView.getPackedPositionChild(packed)));
                return true;
            }
        });
        return rootView;
    }
}
