/*
 * While the view is shown, invalidates it on the UI thread and schedules a new task one second
 * later. A fresh instance is needed because a TimerTask can be scheduled only once.
 */
package se.pridatra.android.client.util;

import android.app.Activity;

import java.util.TimerTask;

final class RedrawTask extends TimerTask
{
  final LinearRouteOverviewView view;


  RedrawTask(LinearRouteOverviewView view)
  {
    super();
    this.view = view;
  }

    public final void run() {
        if (this.view.isShown()) {
            ((Activity) this.view.getContext()).runOnUiThread(new Runnable() {
                public final void run() {
                    RedrawTask.this.view.invalidate();
                }
            });
            this.view.timer.schedule(new RedrawTask(this.view), 1000L);
        }
    }
}
