package se.pridatra.android.client.activity;

import se.pridatra.route.Destination;

/** Something shown on a screen that stands for a destination. */
interface DestinationHolder {
    Destination getDestination();
}
