package se.pridatra.android.client.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The map's scale bar: a bar with end ticks across the view, standing for the distance the map
 * screen gives (its text shows beside it). Nothing is drawn while the distance is 0.
 */
public final class MapRulerView extends View {
    private final Paint paint = new Paint();
    private int distance;

    public MapRulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(3);
    }

    /** The distance in metres the bar stands for. */
    public void setDistance(int meters) {
        distance = meters;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (distance > 0) {
            int w = getWidth() - 2;
            int h = getHeight() - 2;
            canvas.drawLine(1, h, w, h, paint);
            canvas.drawLine(1, 1, 1, h, paint);
            canvas.drawLine(w, 1, w, h, paint);
        }
    }
}
