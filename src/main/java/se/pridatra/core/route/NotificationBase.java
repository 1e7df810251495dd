package se.pridatra.core.route;

import se.pridatra.core.map.CameraEvent;
import se.pridatra.sound.route.traffic.DetourInfo;
import se.pridatra.sound.route.traffic.Disruption;

/** Where guidance sends what it has to tell while driving; the app shows each as a panel. */
public abstract class NotificationBase {
    public abstract void insertCameraWarning(CameraEvent cameraEvent);

    public abstract void insertCameraInfo(CameraEvent cameraEvent);

    public abstract void insertCameraDistance(CameraEvent cameraEvent);

    public abstract void clearDismissedDistancePosition();

    public abstract void insertWarning(DetourInfo warning);

    public abstract void insertFlowMessage(Disruption traffic);

    public abstract void insertRouteMessage(Disruption msg);

    public abstract void insertTripStatus();
}
