/*
 * Turns one Destination of the travel plan into a CompositeItem row. Title and subtitle come
 * straight from the destination's name and address. The icon is asked of the owning
 * TravelPlanActivity, and the delete flag shows or hides the row's first button each time a view
 * holder is bound.
 */
package se.pridatra.android.client.activity;

import android.view.View;
import android.widget.ImageView;

import se.pridatra.android.client.util.CompositeItem;
import se.pridatra.android.client.util.ViewHolder;
import se.pridatra.route.Destination;

/** A stop of the travel plan: its number on the route, name and address, and a delete button when it may go. */
final class ItineraryItem extends CompositeItem {
    private final TravelPlanActivity activity;
    private final Destination destination;
    private final int order;
    private final boolean delete;

    ItineraryItem(TravelPlanActivity activity, Destination destination, int order, boolean delete) {
        this.activity = activity;
        this.destination = destination;
        this.order = order;
        this.delete = delete;
    }

    public Destination getDestination() {
        return destination;
    }

    /** 1 for the first stop. */
    public int getOrder() {
        return order;
    }

    @Override
    public String getTitle() {
        return destination.getName();
    }

    @Override
    public String getSubtitle() {
        return destination.getAddress();
    }

    @Override
    public void loadImage(ImageView view) {
        // The activity gets this whole item, not just the destination, so it can use both the
        // stop's order and its place.
        view.setImageBitmap(activity.getStopIcon(this));
    }

    @Override
    public void bindViewHolder(ViewHolder holder) {
        // button1 can be null in the holder; the row is then bound without touching any button.
        if (holder.button1 != null) {
            holder.button1.setVisibility(delete ? View.VISIBLE : View.GONE);
        }
    }
}
