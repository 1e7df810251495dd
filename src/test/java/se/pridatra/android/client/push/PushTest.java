/*
 * Builds GCMIntentService with Robolectric, passes onMessage intents with subject, message, type
 * and category extras, and reads the resulting notifications from the shadow NotificationManager.
 * The intent saved in each notification's content PendingIntent tells which screen it opens: a
 * component class for app screens, the data string for a web page. Notifications build up in the
 * manager within a test, so the i-th message is the i-th notification.
 */
package se.pridatra.android.client.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.pridatra.android.client.activity.ShowMapActivity;

/** Push messages as the push service receives them: each kind shows a notification that opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Test
    public void eachKindOfMessageOpensItsScreen() {
        Context app = RuntimeEnvironment.getApplication();
        GCMIntentService push = Robolectric.setupService(GCMIntentService.class);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // type, category (a shop category, or the page of type 2), and the screen the notification opens
        String[][] messages = {{"0", null, "ShowMapActivity"}, {"1", null, "ShopActivity"},
            {"1", "nav", "ShopProductActivity"}, {"2", "http://127.0.0.1/news", "http://127.0.0.1/news"}};
        // Each pass adds one notification, so after message i there are i+1.
        for (int i = 0; i < messages.length; i++) {
            Bundle extras = new Bundle();
            extras.putString("subject", "Subject " + i);
            extras.putString("message", "Message " + i);
            extras.putString("type", messages[i][0]);
            // The first two rows store a null category.
            extras.putString("category", messages[i][1]);
            push.onMessage(app, new Intent().putExtras(extras));

            List<Notification> shown = shadowOf(manager).getAllNotifications();
            assertEquals(i + 1, shown.size());
            Notification notification = shown.get(i);
            // The ticker text is the message's subject.
            assertEquals("Subject " + i, notification.tickerText.toString());
            Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
            // Type 2 opens a web address and has no component, so its data string is compared
            // instead.
            String screen = opens.getComponent() != null ? opens.getComponent().getClassName() : opens.getDataString();
            assertTrue(screen, screen.endsWith(messages[i][2]));
        }
        // The product notification carries its category as the categoryId extra.
        assertEquals("nav", shadowOf(shadowOf(manager).getAllNotifications().get(2).contentIntent).getSavedIntent()
                .getStringExtra("categoryId"));
    }

    @Test
    public void twoProductMessagesOpenTheirOwnProducts() {
        Context app = RuntimeEnvironment.getApplication();
        GCMIntentService push = Robolectric.setupService(GCMIntentService.class);
        // Two product messages in a row: the second notification must keep its own category and
        // not take the first's.
        for (String category : new String[] {"nav", "traffic"}) {
            push.onMessage(app, new Intent().putExtra("subject", category).putExtra("message", category)
                    .putExtra("type", "1").putExtra("category", category));
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("traffic", shadowOf(shadowOf(manager).getAllNotifications().get(1).contentIntent).getSavedIntent()
                .getStringExtra("categoryId"));
    }

    @Test
    public void aMessageOfAnotherTypeOpensTheMap() {
        Context app = RuntimeEnvironment.getApplication();
        GCMIntentService push = Robolectric.setupService(GCMIntentService.class);
        // Type 3 is none of 0, 1 or 2 and has no category, and it still opens the map.
        push.onMessage(app, new Intent().putExtra("subject", "News").putExtra("message", "News").putExtra("type", "3"));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(ShowMapActivity.class.getName(), shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent)
                .getSavedIntent().getComponent().getClassName());
    }
}
