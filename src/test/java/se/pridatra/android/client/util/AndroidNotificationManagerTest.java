/*
 * Drives the notification manager against a Robolectric activity that supplies the two
 * notification panels and records every id passed to it, with a recording sound player in place of
 * real playback. A detour and a camera warning are queued, the main looper runs what they posted,
 * and the queue is advanced twice: once while both entries are live, and once after the widget
 * lifetime has passed. The checks cover queue sizes, the title in the front panel, the first and
 * last recorded ids, and the first and last sound bytes played.
 */
package se.pridatra.android.client.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.se.pridatra.lp.Navigation.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.pridatra.android.client.widget.NotificationWidget;
import se.pridatra.core.map.CameraEvent;
import se.pridatra.route.GeoPoint;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.logging.Logger;
import se.pridatra.sound.logging.SoundPlayer;
import se.pridatra.sound.route.guidance.PlaybackListener;
import se.pridatra.sound.route.traffic.DetourInfo;

@RunWith(RobolectricTestRunner.class)
public class AndroidNotificationManagerTest {
    /** The guidance screen's part: the two panels and the callbacks. */
    public static class Host extends Activity implements NotificationCallback {
        /**
         * Ids from setNotificationId in call order; the test reads only the first and the latest.
         */
        final List<Integer> shown = new ArrayList<Integer>();

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            LinearLayout root = new LinearLayout(this);
            FrameLayout front = new FrameLayout(this);
            front.setId(R.id.frontNotificationPanel);
            FrameLayout expanded = new FrameLayout(this);
            expanded.setId(R.id.expandedNotificationPanel);
            root.addView(front);
            root.addView(expanded);
            setContentView(root);
        }

        public void setNotificationId(int id) { shown.add(id); }
        /**
         * These callbacks do nothing because the test checks only ids, panel text and sounds.
         */
        public void dismissNotification() { }
        public void onNotificationClicked(View popup) { }
        public void onNotificationDismissed(View popup) { }
        /**
         * Hands the manager this activity as its Context.
         */
        public Context getContext() { return this; }
    }

    @Test
    public void cameraWarningThenDetourAndTheExpiredOneDropped() throws Exception {
        // AppContext is set up with the Robolectric application before any manager call.
        AppContext.initialize(RuntimeEnvironment.getApplication());
        final List<Byte> clips = new ArrayList<Byte>();
        // Swaps the static player so each play call records the first byte of the clip array;
        // isPlaying always answers false. The field is static, so the swap outlasts this test
        // within the same JVM.
        Logger.soundPlayer = new SoundPlayer() {
            public void play(byte[] sounds, int count, PlaybackListener listener) { clips.add(sounds[0]); }
            public boolean isPlaying() { return false; }
        };
        // setup() runs create, start and resume, so Host.onCreate has built both panels.
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        AndroidNotificationManager manager = new AndroidNotificationManager();
        manager.setListener(host);
        DetourInfo detour = new DetourInfo();
        detour.name = "E4 north";
        detour.extraTime = -300;

        // The detour is queued before the camera warning.
        manager.insertWarning(detour);
        manager.insertCameraWarning(new CameraEvent(new GeoPoint(59.3f, 18f), 70, 100, (byte) 50));
        // Runs the work the two inserts posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        manager.stopUpdates();
        manager.advanceQueue();
        // With both warnings still within their lifetime, advancing leaves two entries.
        assertEquals(2, manager.notifications.size());

        // Moves the Robolectric clock one second past NotificationWidget.LIFETIME so an entry
        // outlives its lifetime.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(NotificationWidget.LIFETIME + 1000));
        manager.advanceQueue();
        // One entry remains and the front panel shows the detour's name, so the camera warning is
        // the one dropped.
        assertEquals(1, manager.notifications.size());
        TextView title = (TextView) host.findViewById(R.id.frontNotificationPanel).findViewById(R.id.text1);
        assertEquals("E4 north", title.getText().toString());
        // The latest call passed 3 and the first passed 0.
        assertEquals(3, (int) host.shown.get(host.shown.size() - 1));
        assertEquals(0, (int) host.shown.get(0));
        // The first clip starts with the byte given to the CameraEvent (50); the last is expected
        // to start with 55.
        assertEquals(Byte.valueOf((byte) 50), clips.get(0));
        assertEquals(Byte.valueOf((byte) 55), clips.get(clips.size() - 1));
    }
}
