/*
 * Contract through which a notification popup gets its id, reports clicks and dismissal, and
 * obtains a Context.
 */
package se.pridatra.android.client.util;

import android.content.Context;
import android.view.View;

public interface NotificationCallback {
  public void setNotificationId(int id);
  public void dismissNotification();
  public void onNotificationClicked(View popup);
  public void onNotificationDismissed(View popup);

  public Context getContext();
}
