/*
 * Shows route.legs as a list with one two-line row per leg. The first line is the departure time
 * and from-name, the second the arrival time and to-name. A row's position serves as both its item
 * index and its id.
 */
package se.pridatra.android.client.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import se.pridatra.map.TextUtil;
import se.pridatra.route.Route2;
import se.pridatra.route.RouteStop;

/** The legs of a public transport trip, each with its times and the stops it runs between. */
final class TripDetailsAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final Route2 route;

    TripDetailsAdapter(Context context, Route2 route) {
        this.inflater = LayoutInflater.from(context);
        this.route = route;
    }

    @Override
    public int getCount() {
        // The array is read on each call, so the count follows route.legs as it is when the list
        // asks.
        return route.legs.length;
    }

    @Override
    public Object getItem(int position) {
        return route.legs[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is used as it is; both of its text lines are overwritten below, so no
        // text from an earlier leg remains.
        if (view == null) {
            view = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        RouteStop stop = route.legs[position];
        ((TextView) view.findViewById(android.R.id.text1)).setText(TextUtil.formatTime(stop.departureTime) + " "
                + stop.fromName);
        ((TextView) view.findViewById(android.R.id.text2)).setText(TextUtil.formatTime(stop.arrivalTime) + " "
                + stop.toName);
        return view;
    }
}
