/*
 * Simulates a tap at the centre of a 480x800 map view and checks that the helper makes its hidden
 * popup visible. The popup then holds a single MapItem named with the app's GENERAL_MAP_POSITION
 * string. The helper is built on a map surface with the activity and its resources, restores its
 * stored position, and has its view size set directly.
 */
package se.pridatra.android.client.util;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.widget.MapItem;
import se.pridatra.android.client.widget.MapPopupView;
import se.pridatra.android.client.widget.MapViewSurface;
import se.pridatra.sound.AppContext;

@RunWith(RobolectricTestRunner.class)
public class TiledMapHelperTest {

    @Test
    public void aTapOnTheMapShowsItsPositionInThePopup() throws Exception {
        AppContext.initialize(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TiledMapHelper map = new TiledMapHelper(new MapViewSurface(activity, null), activity, activity.getResources());
        map.restorePosition();
        MapPopupView popup = new MapPopupView(activity, null);
        // Starts hidden, so seeing VISIBLE afterwards shows that the tap revealed it.
        popup.setVisibility(View.INVISIBLE);
        map.setPopupView(popup);
        // Set by hand because no layout pass runs in the test; (240, 400) is then the exact
        // centre.
        map.viewWidth = 480;
        map.viewHeight = 800;

        // DOWN and UP at the same point with the same times form a tap with no movement and no
        // elapsed time.
        map.onTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 240, 400, 0));
        map.onTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 240, 400, 0));

        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals(1, popup.getAdapter().getCount());
        assertEquals(activity.getString(R.string.GENERAL_MAP_POSITION), ((MapItem) popup.getAdapter().getItem(0)).getItem().getName());
    }
}
