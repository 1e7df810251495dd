/*
 * Holds the user's settings and the account's offers in one shared instance and persists them by
 * reflection. save() gathers each declared field that is neither static nor transient and writes
 * them as text properties to record 2. It writes lastDestination, serialized, to record 4, or
 * deletes that record when the destination is null. refresh() reads record 2 back, converting each
 * value by its field's type, then restores the destination. Setters other than
 * setPhoneRegistrationAllowed and setOffers change only memory, so callers must call save() to
 * keep the change.
 */
package se.pridatra.sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import se.pridatra.core.ui.RecordStorage;
import se.pridatra.route.Destination;
import se.pridatra.sound.io.ByteArrayReader;
import se.pridatra.sound.io.ByteWriter;
import se.pridatra.sound.logging.Logger;
import se.pridatra.sound.route.ZoomLevel;

/**
 * The user's settings and what the account offers. save() keeps every field that is not
 * transient in record 2 and the last destination in record 4; load() reads them back.
 */
public final class AppSettings {
    private static final int RECORD = 2;
    private static final int DESTINATION_RECORD = 4;
    private static AppSettings instance;

    // Map
    public int mapType;
    public int mapStyle;
    public int mapZoom;
    public int scalePercent;
    public int lastCenterX;
    public int lastCenterY;
    public boolean followCar = true;
    public boolean showCompass = true;
    public boolean mapLayerEnabled;
    public boolean showFavourites = true;
    public boolean showStreetNames = true;
    public boolean show3dMap;
    public boolean showPublicTransport;
    public int poiLevel = 5200;
    public boolean mapCreatorEnabled;
    /**
     * Transient, so it is neither saved nor restored, and it stays null until assigned.
     */
    public transient ZoomLevel[] zoomLevels;

    // Tile cache counters
    public long cacheBytes;
    public int cacheTileCount;
    public long cacheTrimTime;

    // Routing and guidance
    public int routeMethod;
    public int routeType;
    /**
     * Transient because it is kept in its own record as a serialized Destination, not as a
     * property.
     */
    public transient Destination lastDestination;
    public boolean allowAddStop = true;
    public boolean showArrivalTime;
    public int maneuverIconSet;
    public boolean automaticNightMode = true;
    public boolean saveTrips;
    public boolean muted;
    public boolean soundToggleOnly;
    public int speedAlertMode;
    public int speedAlertMarginIndex;
    public boolean trafficInfoEnabled = true;
    /**
     * Private fields are stored too: stored() takes each non-static, non-transient declared field
     * whatever its access, and the reflective get and set succeed because they run inside this
     * class. setOffers can't reach these fields, because getField finds public fields only.
     */
    private int trafficType = 65535;
    private int trafficFilter;
    private boolean trafficAlongRoutes = true;
    private boolean trafficImprovement;
    private boolean ttsEnabled;
    private boolean showJunctionViews = true;
    private boolean showSpeedCameras = true;
    private boolean speedCameraWarnings = true;
    private boolean extraSound = true;

    // General
    public int locale;
    private String language;
    private boolean imperialUnits;
    private boolean twelveHourClock;
    private boolean hideAds;
    private boolean pushNotifications = true;
    private boolean abroadMode;
    public boolean abroadDetected;
    public boolean askAbroadMode = true;
    public boolean setupComplete;
    /**
     * Transient: recent searches last only as long as this object.
     */
    public transient Vector oldFromSearches = new Vector();
    public transient Vector oldToSearches = new Vector();

    // What the account offers
    public boolean navigationEnabled;
    public boolean publicTransportEnabled;
    public boolean myMapsEnabled;
    public boolean speedAlertsEnabled;
    public boolean speedCamerasEnabled;
    public boolean trafficAvailable;
    public boolean ttsAvailable;
    public boolean junctionViewsAvailable;
    public boolean speedAlertsAvailable;
    public boolean speedCamerasAvailable;
    public boolean hideAdsAvailable;
    public boolean abroadModeAvailable;
    public boolean hybridMapAvailable;
    public boolean terrainMapAvailable;
    public boolean extraMapAvailable;
    public int upgradeAvailable;
    /** Whether the user lets the app register the phone number by SMS. */
    public boolean phoneRegistrationAllowed;
    public String upgradeTitle;
    public String upgradeMessage;
    /** The newest client version the server knows (0: none), and the upgrade prompt's state. */
    public int latestVersion;
    public boolean askForUpgrade = true;
    public long lastUpgradePrompt;

    private AppSettings() {
        String lang = Locale.getDefault().getLanguage();
        // Only a two-letter code found in the list is kept: "sv" stays, while "ja" or an empty
        // language becomes "en"; the length check stops a single letter such as "e" from matching
        // inside the list.
        language = "en sv de fr it es fi nl pt no pl ru cs tr".contains(lang) && lang.length() == 2 ? lang : "en";
    }

    public void setPhoneRegistrationAllowed(boolean allowed) {
        phoneRegistrationAllowed = allowed;
        // Saved at once, unlike the plain setters below.
        save();
    }

    /** Whether the client runs as a debug build. */
    public boolean isDebug() {
        return se.pridatra.android.client.config.AppConfig.debug;
    }

    public static synchronized AppSettings getInstance() {
        // Loaded lazily once; later calls share that instance.
        if (instance == null) {
            instance = load();
        }
        return instance;
    }

    /** Reads the saved settings, or the defaults when none are saved. */
    public static AppSettings load() {
        // Each call builds a separate object, not the one getInstance shares.
        AppSettings settings = new AppSettings();
        settings.refresh();
        return settings;
    }

    /** Reads the saved values into these settings again. */
    public void refresh() {
        byte[] data = RecordStorage.read(RECORD);
        // With nothing saved, the constructor's defaults stand and the destination is left as it
        // is.
        if (data == null) {
            return;
        }
        Properties values = new Properties();
        try {
            values.load(new ByteArrayInputStream(data));
            for (Field field : stored()) {
                String value = values.getProperty(field.getName());
                // A field with no saved value keeps its current value, which is its default after
                // construction.
                if (value != null) {
                    // A malformed number throws here and is caught below, which leaves later
                    // fields and the destination unread.
                    field.set(this, parse(field.getType(), value));
                }
            }
            byte[] dest = RecordStorage.read(DESTINATION_RECORD);
            // Read with the same Destination encoding that save() writes through writeTo.
            lastDestination = dest == null ? null : (Destination)new Destination().readFrom(new ByteArrayReader(dest, false));
        } catch (Exception e) {
            Logger.DebugLog.error("Failed to read the settings", e);
        }
    }

    private static Object parse(Class<?> type, String value) {
        // Types other than boolean, int and long, such as String, are kept as the text itself;
        // Boolean.valueOf gives false for anything but "true" in any letter case.
        if (type == boolean.class) return Boolean.valueOf(value);
        if (type == int.class) return Integer.valueOf(value);
        if (type == long.class) return Long.valueOf(value);
        return value;
    }

    public synchronized void save() {
        Properties values = new Properties();
        try {
            for (Field field : stored()) {
                Object value = field.get(this);
                // Null values, such as a null String, are left out, so refresh keeps that field's
                // current value instead of restoring null.
                if (value != null) {
                    values.setProperty(field.getName(), value.toString());
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            values.store(out, null);
            RecordStorage.write(RECORD, out.toByteArray(), true);
            if (lastDestination == null) {
                RecordStorage.delete(DESTINATION_RECORD);
            } else {
                ByteWriter w = new ByteWriter();
                lastDestination.writeTo(w);
                RecordStorage.write(DESTINATION_RECORD, w.toByteArray(), true);
            }
        } catch (IOException | IllegalAccessException e) {
            Logger.DebugLog.error("Failed to save the settings", e);
        }
    }

    /** Takes what the account offers from the server, name and value by turns, and saves it. */
    public void setOffers(Object[] offers) {
        try {
            // Pairs are read as name then value, and an unpaired last name is skipped. Example:
            // {"trafficAvailable", "true", "upgradeAvailable", "2"} sets true and 2.
            for (int i = 0; i + 1 < offers.length; i += 2) {
                // A private or unknown name throws NoSuchFieldException, which ends the loop; the
                // remaining pairs are skipped, but what was already set is still saved.
                Field field = AppSettings.class.getField((String) offers[i]);
                field.set(this, parse(field.getType(), (String) offers[i + 1]));
            }
        } catch (ReflectiveOperationException e) {
            Logger.DebugLog.error("Failed to read the offers", e);
        }
        save();
    }

    private static Field[] stored() {
        Vector<Field> fields = new Vector<Field>();
        for (Field field : AppSettings.class.getDeclaredFields()) {
            // A field is kept only if neither the STATIC nor the TRANSIENT bit is set, which
            // leaves out instance, the record numbers, soundSettings, the transient lists,
            // zoomLevels and lastDestination.
            if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
                fields.add(field);
            }
        }
        return fields.toArray(new Field[0]);
    }

    /** Where the spoken clips come from, and each clip's length in ms (by id) where it isn't measured. */
    public static final class SoundSettings {
        public boolean useExternalSounds;
        /**
         * One slot per name in Sound.soundNames, each 1000 ms by default; the settings hold this
         * object in a transient field, so these values are not saved.
         */
        public final int[] soundDurations = new int[Sound.soundNames.length];

        SoundSettings() {
            java.util.Arrays.fill(soundDurations, 1000);
        }
    }

    private final transient SoundSettings soundSettings = new SoundSettings();

    public SoundSettings getSoundSettings() {
        return soundSettings;
    }

    public ClientCapabilities getCapabilities() {
        // Built anew on each call from the current language.
        return new ClientCapabilities(language);
    }

    /** The two-letter code of the client's language. */
    public String getLanguage() {
        return language;
    }

    public boolean isImperial() {
        return imperialUnits;
    }

    public void setImperialUnits(boolean imperial) {
        imperialUnits = imperial;
    }

    public boolean isTwelveHour() {
        return twelveHourClock;
    }

    public void set12hClock(boolean twelveHour) {
        twelveHourClock = twelveHour;
    }

    public boolean hasTiles() {
        return zoomLevels != null && zoomLevels.length > 0;
    }

    /** The index among the zoom levels of the level with the given id, or -1. */
    public int indexOfCachedLevel(int id) {
        // The null check sits in the loop condition, so a null array returns -1 just like a
        // missing id.
        for (int i = 0; zoomLevels != null && i < zoomLevels.length; i++) {
            if (zoomLevels[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    public boolean isTrafficAvailable() {
        return trafficAvailable;
    }

    /** The traffic layers to show: the traffic type while traffic is offered, else 0. */
    public int trafficLayer() {
        // Example: with the default traffic type 65535 and traffic not offered, this gives 0, so
        // isTrafficEnabled is false whatever trafficInfoEnabled holds.
        return trafficAvailable ? trafficType : 0;
    }

    public boolean isTrafficEnabled() {
        // A traffic type of 0 also counts as disabled, even while traffic is offered.
        return trafficLayer() != 0;
    }

    public int getTrafficType() {
        return trafficType;
    }

    public void setTrafficType(int type) {
        trafficType = type;
    }

    public int getTrafficFilter() {
        return trafficFilter;
    }

    public void setTrafficFilter(int filter) {
        trafficFilter = filter;
    }

    public boolean isTrafficAlongRoutes() {
        return trafficAlongRoutes;
    }

    public void setTrafficAlongRoutes(boolean on) {
        trafficAlongRoutes = on;
    }

    public boolean isTrafficImprovement() {
        return trafficImprovement;
    }

    public void setTrafficImprovement(boolean on) {
        trafficImprovement = on;
    }

    public boolean isTtsEnabled() {
        return ttsEnabled;
    }

    public void setTtsEnabled(boolean on) {
        ttsEnabled = on;
    }

    public boolean isShowJunctionViews() {
        return showJunctionViews;
    }

    public void setShowJunctionViews(boolean on) {
        showJunctionViews = on;
    }

    public boolean isShowSpeedCameras() {
        return showSpeedCameras;
    }

    public void setShowSpeedCameras(boolean on) {
        showSpeedCameras = on;
    }

    public boolean isSpeedCameraWarnings() {
        return speedCameraWarnings;
    }

    public void setSpeedCameraWarnings(boolean on) {
        speedCameraWarnings = on;
    }

    public boolean isExtraSoundEnabled() {
        return extraSound;
    }

    public boolean isHideAds() {
        return hideAds;
    }

    public void setHideAds(boolean hide) {
        hideAds = hide;
    }

    public boolean isPushNotifications() {
        return pushNotifications;
    }

    public void togglePushNotifications() {
        pushNotifications = !pushNotifications;
    }

    public boolean isAbroadMode() {
        return abroadMode;
    }

    public void setAbroadMode(boolean on) {
        abroadMode = on;
    }
}
