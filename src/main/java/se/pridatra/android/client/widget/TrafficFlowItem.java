/*
 * A list entry for a traffic disruption that sorts by the disruption's order value and takes its
 * title and subtitle from it. Flow-type disruptions show a label bitmap that is built on first
 * load and reused; other types show an icon resource chosen from the disruption.
 */
package se.pridatra.android.client.widget;

import android.widget.ImageView;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.opengl.TextureFactory;
import se.pridatra.android.client.util.ActivityUtils;
import se.pridatra.android.client.util.CompositeItem;
import se.pridatra.android.client.util.RecyclableBitmap;
import se.pridatra.sound.route.traffic.Disruption;

public final class TrafficFlowItem extends CompositeItem implements Comparable {

	private Disruption flow;

	private RecyclableBitmap bitmap = null;

	@Override
	public final int compareTo(Object o) {
		TrafficFlowItem item = (TrafficFlowItem) o;
		// Ascending by order, with equal orders comparing as 0; explicit comparisons avoid the
		// overflow that subtracting ints could cause.
		return flow.order < item.flow.order ? -1 : (flow.order == item.flow.order ? 0 : 1);
	}

	public TrafficFlowItem(Disruption flow) {
		this.flow = flow;
	}

	public final Disruption getFlow() {
		return flow;
	}

	@Override
	public final void loadImage(ImageView image) {
		// type 9 is a traffic flow speed item
		if (flow.type == Disruption.TYPE_FLOW) {
			// Built only once, so a later change to the level or label does not show.
			if (bitmap == null) {
				// Levels above 2 get the high-speed background, and 2 or below the medium one; a
				// missing label gives empty text.
				int d = flow.level > 2 ? R.drawable.traffic_flow_speed_high_tr : R.drawable.traffic_flow_speed_medium_tr;
				bitmap = TextureFactory.createLabelBitmap(flow.label != null ? flow.label.getText() : "", flow.level, d);
			}
			image.setImageBitmap(bitmap.getBitmap());
		} else {
			image.setImageResource(ActivityUtils.getIconResource(flow));
		}
	}

	@Override
	public final String getTitle() {
		return flow.getTitle();
	}

	@Override
	public final String getSubtitle() {
		return flow.getSubtitle();
	}

}
