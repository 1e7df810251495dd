package se.pridatra.android.client.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Opens (type 0) or closes (type 1) a view by growing or shrinking its height between 0 and the
 * height it has in its layout; a closed view ends up gone.
 */
public final class ExpandCollapseAnimation extends Animation {
    private final View view;
    private final int type;
    private final int height;

    public ExpandCollapseAnimation(View view, int type) {
        this.view = view;
        this.type = type;
        int h = view.getLayoutParams().height;
        if (h <= 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            h = view.getMeasuredHeight();
        }
        height = h;
        if (type == 0) {
            view.getLayoutParams().height = 0;
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float open = type == 0 ? interpolatedTime : 1 - interpolatedTime;
        view.getLayoutParams().height = (int) (height * open);
        if (interpolatedTime >= 1) {
            view.getLayoutParams().height = height;
            if (type == 1) {
                view.setVisibility(View.GONE);
            }
        }
        view.requestLayout();
    }
}
