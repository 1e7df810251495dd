package se.pridatra.android.client.widget;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.util.NotificationCallback;
import se.pridatra.core.map.CameraEvent;

/**
 * One panel of the guidance notifications. Its type is its kind and its rank, 0 the most urgent:
 * 0 camera warning, 1 camera info, 2 camera distance, 3 faster route, 4 traffic flow, 5 and 6
 * route messages, 7 trip status. It shows on the front panel (0) or the expanded one (1), waits
 * pushed back (2) or is off (-1); setState moves it (0 show, 1 expand, 2 push back, 3 dismiss,
 * 4 back to the front, 5 refresh). Once shown it lasts LIFETIME ms, a faster route until the user
 * answers.
 */
public final class NotificationWidget implements Comparable {
    public static final long LIFETIME = 10000;

    private final int type;
    private String title;
    private String description;
    private Object data;
    private int panel = -1;
    private boolean dismissed;
    private long shownAt;
    private final long createdAt = SystemClock.uptimeMillis();
    private View view;

    public NotificationWidget(int type, String title, String description) {
        this.type = type;
        this.title = title;
        this.description = description;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public int getPanel() {
        return panel;
    }

    public View getView() {
        return view;
    }

    /** The clip announcing it: the camera event's, the traffic info clip (55), or -1 for none. */
    public byte getId() {
        if (data instanceof CameraEvent) {
            return ((CameraEvent) data).sound;
        }
        return type >= 3 && type <= 6 ? (byte) 55 : (byte) -1;
    }

    /** Whole seconds it has waited in the queue. */
    public int getDelay() {
        return (int) ((SystemClock.uptimeMillis() - createdAt) / 1000);
    }

    public boolean isPersistent() {
        return type == 3;
    }

    public boolean isActive() {
        return !dismissed && (shownAt == 0 || isPersistent() || SystemClock.uptimeMillis() - shownAt < LIFETIME);
    }

    /** Starts its lifetime, unless it has been shown before. */
    public void markShown() {
        if (shownAt == 0) {
            shownAt = SystemClock.uptimeMillis();
        }
    }

    public void prepare() {
        markShown();
    }

    /** Below 0 when this is more urgent than other. */
    public int comparePriority(NotificationWidget other) {
        return type - other.type;
    }

    public int compareTo(Object o) {
        return comparePriority((NotificationWidget) o);
    }

    /** Takes the newer texts and data of an equal widget. */
    public void replaceWith(NotificationWidget other) {
        title = other.title;
        description = other.description;
        data = other.data;
    }

    public void setState(Context context, int state) {
        Activity activity = (Activity) context;
        switch (state) {
        case 0:
        case 4:
            show(activity, R.id.frontNotificationPanel, 0);
            break;
        case 1:
            show(activity, R.id.expandedNotificationPanel, 1);
            break;
        case 2:
            detach();
            panel = 2;
            break;
        case 3:
            detach();
            panel = -1;
            dismissed = true;
            break;
        case 5:
            bind();
            break;
        }
    }

    private void show(Activity activity, int panelId, int newPanel) {
        final NotificationCallback callback = activity instanceof NotificationCallback ? (NotificationCallback) activity : null;
        ViewGroup target = (ViewGroup) activity.findViewById(panelId);
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.notification_widget, target, false);
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (callback != null) {
                        callback.onNotificationClicked(v);
                    }
                }
            });
            view.findViewById(R.id.removeNotificationClick).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (callback != null) {
                        callback.onNotificationDismissed(v);
                    }
                }
            });
        }
        if (view.getParent() != target) {
            detach();
            target.removeAllViews();
            target.addView(view);
        }
        target.setVisibility(View.VISIBLE);
        panel = newPanel;
        bind();
    }

    private void bind() {
        if (view != null) {
            ((TextView) view.findViewById(R.id.text1)).setText(title);
            TextView text = (TextView) view.findViewById(R.id.text2);
            text.setText(description);
            text.setVisibility(description == null ? View.GONE : View.VISIBLE);
        }
    }

    private void detach() {
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /** The same kind about the same thing. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NotificationWidget)) {
            return false;
        }
        NotificationWidget n = (NotificationWidget) o;
        return type == n.type && (data == null ? n.data == null : data.equals(n.data)
                || data instanceof CameraEvent && n.data instanceof CameraEvent
                        && ((CameraEvent) data).position.equals(((CameraEvent) n.data).position));
    }

    @Override
    public int hashCode() {
        return type;
    }
}
