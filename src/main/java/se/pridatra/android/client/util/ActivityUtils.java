package se.pridatra.android.client.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Date;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.map.TextUtil;
import se.pridatra.route.Destination;
import se.pridatra.sound.route.guidance.Maneuver;
import se.pridatra.sound.route.traffic.Disruption;

/** Helpers the screens and widgets share: icons, formatting, the keyboard and the network. */
public final class ActivityUtils {
    private ActivityUtils() {
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /** A favourite's star, or the map pin of any other destination. */
    public static RecyclableBitmap getDestinationIcon(Destination destination) {
        return RecyclableBitmap.fromResource(destination.type == 4 ? R.drawable.favourite_ic : R.drawable.details_map);
    }

    /** Slow traffic by its level (above 2 the worse one), any other disruption as an incident. */
    public static int getIconResource(Disruption disruption) {
        if (disruption.type == Disruption.TYPE_FLOW) {
            return disruption.level > 2 ? R.drawable.traffic_flow_speed_high_tr : R.drawable.traffic_flow_speed_medium_tr;
        }
        return R.drawable.traffic_incident_ic;
    }

    /**
     * The arrow of a maneuver, by the types Sound speaks: 4 turn, 8 and 16 bear, 12 onto the
     * motorway, 20 and 24 off it, 28 U-turn, 32 and 36 roundabout and fork, 44 destination,
     * 56 ferry, else straight on. The screen mirrors it for the other side.
     */
    public static int getManeuverIcon(Maneuver maneuver, boolean next, int iconSet) {
        switch (maneuver.getType()) {
        case 4:
            return R.drawable.maneuver_turn;
        case 8:
        case 16:
        case 12:
        case 20:
        case 24:
            return R.drawable.maneuver_bear;
        case 28:
            return R.drawable.maneuver_uturn;
        case 32:
        case 36:
            return R.drawable.maneuver_roundabout;
        case 44:
            return R.drawable.maneuver_destination;
        case 56:
            return R.drawable.maneuver_ferry;
        default:
            return R.drawable.maneuver_straight;
        }
    }

    /**
     * speed in km/h, or in m/s unless kph; withUnit adds the user's unit after a space. A fix's
     * unset speed (-1) shows as 0.
     */
    public static String formatSpeed(Context context, float speed, boolean withUnit, boolean rounded, boolean kph) {
        int value = Math.round(Math.max(0, kph ? speed : speed * 3.6f));
        return rounded ? TextUtil.formatSpeedRounded(value, withUnit) : TextUtil.formatSpeed(value, withUnit);
    }

    public static String formatSpeed(Context context, float kph, boolean withUnit, boolean rounded) {
        return formatSpeed(context, kph, withUnit, rounded, true);
    }

    public static String formatDate(Context context, Date date) {
        return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
    }

    public static String formatKilobytes(Context context, int kilobytes) {
        return Formatter.formatShortFileSize(context, kilobytes * 1024L);
    }

    /** An Android colour as the server takes it: RGB without alpha. */
    public static int convertColor(int color) {
        return color & 0xFFFFFF;
    }

    /** A recorded trip's kind: 1 business, else private. */
    public static int getTripTypeIcon(int type) {
        return type == 1 ? R.drawable.trip_business_ic : R.drawable.trip_private_ic;
    }

    /**
     * The numbered marker of a stop in the travel plan: blue for a via point, green for the
     * destination, with an orange ring when its settings were changed.
     */
    public static RecyclableBitmap createViaPointIcon(boolean via, boolean edited, int order) {
        int size = 48;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (edited) {
            paint.setColor(Color.rgb(255, 140, 0));
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        }
        paint.setColor(via ? Color.rgb(30, 90, 200) : Color.rgb(20, 140, 60));
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - 4, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(size / 2f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(Integer.toString(order), size / 2f, size / 2f - (paint.ascent() + paint.descent()) / 2, paint);
        return new RecyclableBitmap(bitmap, "via-" + via + edited + order, true);
    }
}
