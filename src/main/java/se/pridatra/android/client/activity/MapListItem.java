/*
 * Wraps one MapData as a CompositeItem row of MyMapsSelectActivity, showing the map's name and
 * size, with a checkbox bound to the checked field. A click flips checked and asks the activity to
 * work out the space figures again from all ticks.
 */
package se.pridatra.android.client.activity;

import android.view.View;

import se.pridatra.android.client.util.ActivityUtils;
import se.pridatra.android.client.util.CompositeItem;
import se.pridatra.android.client.util.ViewHolder;
import se.pridatra.route.MapData;

/** A map the user can tick for download; its size, and the space left, follow the ticks. */
final class MapListItem extends CompositeItem {
    final MyMapsSelectActivity activity;
    final MapData map;
    boolean checked;

    MapListItem(MyMapsSelectActivity activity, MapData map) {
        this.activity = activity;
        this.map = map;
    }

    boolean isChecked() {
        return checked;
    }

    @Override
    public String getTitle() {
        return map.name;
    }

    @Override
    public String getSubtitle() {
        // The size is divided by 1024 before formatting, and the int cast drops any remainder:
        // 3,146,000 gives 3072.
        return ActivityUtils.formatKilobytes(activity, (int) (map.getSize() / 1024));
    }

    @Override
    public void bindViewHolder(ViewHolder holder) {
        // Set on every bind, since a reused view still shows the checkbox state of the row it held
        // before.
        holder.checkBox1.setChecked(checked);
        holder.checkBox1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checked = !checked;
                activity.updateSpaceInfo();
            }
        });
    }
}
