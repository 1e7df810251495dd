/*
 * Builds a ResultReceiver for an activity with ListActivity as an additional class and adds an
 * extra. It writes the receiver to a Parcel and rebuilds it through CREATOR. The copy must still
 * match the activity, treat ListActivity as an additional class rather than the main one, report
 * Activity as its component class and keep the extra. A receiver built without the extra class
 * matches no additional class.
 */
package se.pridatra.android.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ListActivity;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultReceiverTest {

    @Test
    public void receiverTravelsInAParcelAndMatchesItsActivities() {
        // buildActivity(...).get() gives an instance without driving its lifecycle, which is
        // enough here.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        ResultReceiver receiver = new ResultReceiver(activity, ListActivity.class);
        receiver.getExtras().putString("query", "cafe");

        Parcel parcel = Parcel.obtain();
        receiver.writeToParcel(parcel, 0);
        // Rewinds to the start; otherwise createFromParcel would begin reading at the end of the
        // written data.
        parcel.setDataPosition(0);
        ResultReceiver back = ResultReceiver.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertTrue(back.matchesActivity(activity));
        assertFalse(back.matchesClass(ListActivity.class));
        assertTrue(back.matchesAdditional(ListActivity.class));
        // The component class is the class of the activity passed in, not the additional class.
        assertSame(Activity.class, back.getComponentClass());
        assertEquals("cafe", back.getExtras().getString("query"));
        assertFalse(new ResultReceiver(activity).matchesAdditional(ListActivity.class));
    }
}
