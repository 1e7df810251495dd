package se.pridatra.map;

import se.pridatra.android.data.loading.LoadingManager;
import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import se.pridatra.sound.AppContext;
import se.pridatra.sound.io.ByteArrayReader;
import se.pridatra.sound.io.ByteWriter;
import se.pridatra.sound.logging.CalendarDate;
import se.pridatra.sound.logging.Logger;
import se.pridatra.sound.logging.StringResources;
import se.pridatra.route.PositionFix;

public abstract class TextUtil {

  // Cosine of each whole degree, 0..359.
  final static float[] sineTable = {
      1.0f, 0.99985f, 0.99939f, 0.99863f, 0.99756f, 0.99619f, 0.99452f, 0.99255f, 0.99027f, 
      0.98769f, 0.98481f, 0.98163f, 0.97815f, 0.97437f, 0.97030f, 0.96593f, 
      0.96126f, 0.95630f, 0.95106f, 0.94552f, 0.93969f, 0.93358f, 0.92718f, 0.92050f, 
      0.91355f, 0.90631f, 0.89879f, 0.89101f, 0.88295f, 0.87462f, 0.86603f, 0.85717f, 0.84805f, 
      0.83867f, 0.82904f, 0.81915f, 0.80902f, 0.79864f, 0.78801f, 0.77715f, 
      0.76604f, 0.75471f, 0.74314f, 0.73135f, 0.71934f, 0.70711f, 0.69466f, 0.68200f, 
      0.66913f, 0.65606f, 0.64279f, 0.62932f, 0.61566f, 0.60182f, 0.58779f, 0.57358f, 0.55919f, 
      0.54464f, 0.52992f, 0.51504f, 0.50000f, 0.48481f, 0.46947f, 0.45399f, 
      0.43837f, 0.42262f, 0.40674f, 0.39073f, 0.37461f, 0.35837f, 0.34202f, 0.32557f, 
      0.30902f, 0.29237f, 0.27564f, 0.25882f, 0.24192f, 0.22495f, 0.20791f, 
      0.19081f, 0.17365f, 0.15643f, 0.13917f, 0.12187f, 0.10453f, 0.08716f, 0.06976f, 
      0.05234f, 0.03490f, 0.01745f, 0.00000f, -0.01745f, -0.03490f, -0.05234f, 
      -0.06976f, -0.08716f, -0.10453f, -0.12187f, -0.13917f, -0.15643f, -0.17365f, 
      -0.19081f, -0.20791f, -0.22495f, -0.24192f, -0.25882f, -0.27564f, 
      -0.29237f, -0.30902f, -0.32557f, -0.34202f, -0.35837f, -0.37461f, 
      -0.39073f, -0.40674f, -0.42262f, -0.43837f, -0.45399f, -0.46947f, 
      -0.48481f, -0.50000f, -0.51504f, -0.52992f, -0.54464f, -0.55919f, -0.57358f, 
      -0.58779f, -0.60182f, -0.61566f, -0.62932f, -0.64279f, -0.65606f, 
      -0.66913f, -0.68200f, -0.69466f, -0.70711f, -0.71934f, -0.73135f, -0.74314f, 
      -0.75471f, -0.76604f, -0.77715f, -0.78801f, -0.79864f, -0.80902f, 
      -0.81915f, -0.82904f, -0.83867f, -0.84805f, -0.85717f, -0.86603f, -0.87462f, 
      -0.88295f, -0.89101f, -0.89879f, -0.90631f, -0.91355f, -0.92050f, 
      -0.92718f, -0.93358f, -0.93969f, -0.94552f, -0.95106f, -0.95630f, -0.96126f, 
      -0.96593f, -0.97030f, -0.97437f, -0.97815f, -0.98163f, -0.98481f, 
      -0.98769f, -0.99027f, -0.99255f, -0.99452f, -0.99619f, -0.99756f, -0.99863f, 
      -0.99939f, -0.99985f,
      
      -1.00000f, -0.99985f, -0.99939f, -0.99863f, -0.99756f, -0.99619f, -0.99452f, 
      -0.99255f, -0.99027f, -0.98769f, -0.98481f, -0.98163f, -0.97815f, -0.97437f, 
      -0.97030f, -0.96593f, -0.96126f, -0.95630f, -0.95106f, -0.94552f, 
      -0.93969f, -0.93358f, -0.92718f, -0.92050f, -0.91355f, -0.90631f, -0.89879f, 
      -0.89101f, -0.88295f, -0.87462f, -0.86603f, -0.85717f, -0.84805f, 
      -0.83867f, -0.82904f, -0.81915f, -0.80902f, -0.79864f, -0.78801f, 
      -0.77715f, -0.76604f, -0.75471f, -0.74314f, -0.73135f, -0.71934f, 
      -0.70711f, -0.69466f, -0.68200f, -0.66913f, -0.65606f, -0.64279f, 
      -0.62932f, -0.61566f, -0.60182f, -0.58779f, -0.57358f, -0.55919f, 
      -0.54464f, -0.52992f, -0.51504f, -0.50000f, -0.48481f, -0.46947f, 
      -0.45399f, -0.43837f, -0.42262f, -0.40674f, -0.39073f, -0.37461f, 
      -0.35837f, -0.34202f, -0.32557f, -0.30902f, -0.29237f, -0.27564f, 
      -0.25882f, -0.24192f, -0.22495f, -0.20791f, -0.19081f, -0.17365f, 
      -0.15643f, -0.13917f, -0.12187f, -0.10453f, -0.08716f, -0.06976f, 
      -0.05234f, -0.03490f, -0.01745f, -0.00000f, 0.01745f, 0.03490f, 0.05234f, 
      0.06976f, 0.08716f, 0.10453f, 0.12187f, 0.13917f, 0.15643f, 0.17365f, 
      0.19081f, 0.20791f, 0.22495f, 0.24192f, 0.25882f, 0.27564f, 0.29237f, 
      0.30902f, 0.32557f, 0.34202f, 0.35837f, 0.37461f, 0.39073f, 0.40674f, 
      0.42262f, 0.43837f, 0.45399f, 0.46947f, 0.48481f, 0.50000f, 0.51504f, 
      0.52992f, 0.54464f, 0.55919f, 0.57358f, 0.58779f, 0.60182f, 0.61566f, 
      0.62932f, 0.64279f, 0.65606f, 0.66913f, 0.68200f, 0.69466f, 0.70711f, 
      0.71934f, 0.73135f, 0.74314f, 0.75471f, 0.76604f, 0.77715f, 0.78801f, 
      0.79864f, 0.80902f, 0.81915f, 0.82904f, 0.83867f, 0.84805f, 0.85717f, 0.86603f, 
      0.87462f, 0.88295f, 0.89101f, 0.89879f, 0.90631f, 0.91355f, 0.92050f, 
      0.92718f, 0.93358f, 0.93969f, 0.94552f, 0.95106f, 0.95630f, 0.96126f, 
      0.96593f, 0.97030f, 0.97437f, 0.97815f, 0.98163f, 0.98481f, 0.98769f, 
      0.99027f, 0.99255f, 0.99452f, 0.99619f, 0.99756f, 0.99863f, 0.99939f, 
      0.99985f,
  };

  public static String urlEncode(String s) {
    return percentEncode(s);
  }
  
  private static String percentEncode(String s) {
    StringBuffer sb = new StringBuffer();
    try {
      ByteWriter w = new ByteWriter();
      w.writeUTF(s);
      ByteArrayReader r = new ByteArrayReader(w.toByteArray(), false);
      // Skip the two length bytes written by writeUTF.
      r.read();
      r.read();
      int b = r.read();
      while (b >= 0) {
        if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9'
            || b == '.' || b == '-' || b == '*' || b == '_') {
          sb.append((char)b);
        } else  if (b == ' ') {
          sb.append('+');
        } else if (b == '#') {
          // skipped
        } else {
          if (b < 128) {
            appendHexEscape(b, sb);
          } else if (b < 224) {
            appendHexEscape(b, sb);
            appendHexEscape(r.read(), sb);
          } else if (b < 240) {
            appendHexEscape(b, sb);
            appendHexEscape(r.read(), sb);
            appendHexEscape(r.read(), sb);
          }
        }
        b = r.read();
      }
    } catch (IOException e) {
    }
    return sb.toString();
  }


  private static void appendHexEscape(int c, StringBuffer sb) {
    sb.append('%');
    if (c < 16) {
      sb.append('0');
    }
    sb.append(Integer.toHexString(c));
  }

  // Lookup: approximation
  public static final float cosApprox(float a) {
    while (a >= 360) a -= 360;
    return sineTable[(int)(0.5f + (a < 0 ? -a : a)) % 360];
  }

  public static final float cosDegrees(float a) {
    int i = (int)a;
    if (i < 0) {
      i += 360;
    } else if (i >= 360) {
      i -= 360;
    }
    return sineTable[i];
  }

  public static final float sinDegrees(float a) {
    return cosDegrees(a < 0 ? a + 270 : a - 90);
  }
  
  public static final boolean objectsEqual(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }

  /**
   * Strip spaces, dashes, line feeds, vertical tabs and carriage returns.
   * @param s The original number.
   * @return The stripped number.
   */
  public static String stripSeparators(String s) {
    int len = s.length();
    StringBuffer sb = new StringBuffer(len);
    for (int i = 0; i < len; i++) {
      char c = s.charAt(i);
      if (       c == ' '
          || c == '-' 
          || c == '\n' 
          || c == '\u000B' 
          || c == '\r') {
        continue;
      }
      sb.append(c);
    }
    return sb.toString();
  }


  /**
   * Returns true iff objects a and b both are null or if they both have the same value according to <code>equals</code>.
   */
  public static final boolean nullSafeEquals(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }


  public static Hashtable parseProperties(ByteArrayReader r) throws IOException {
    Hashtable h  = new Hashtable();
    StringBuffer sb = new StringBuffer();
    boolean eof = false;
    while (!eof) {
      String key = null;
      sb.setLength(0);
      int i;
      while ((i = r.read()) != -1) {
        if ((char)i == ':') {
          key = sb.toString().trim();
          sb.setLength(0);
          break;
        } else {
          sb.append((char)i);
        }
      }
      if (i != -1) {
        while ((i = r.read()) != -1) {
          if (i == '\n') {
            break;
          }
          sb.append((char)i);
        }
        if (i == -1) {
          eof = true;
        }
        h.put(key, sb.toString().trim());
      } else {
        break;
      }
    }
    r.close();
    return h;
  }

  /**
   * Convert a time stamp and a service offset to a CalendarDate,
   * adjusted by the local time zone offset.
   * @param timeStamp Time stamp in seconds.
   * @param serviceOffset in seconds.
   * @return A CalendarDate.
   */
  public static final CalendarDate timeFromOffset(long timeStamp, int serviceOffset) {
    return Logger.clock.fromMillis((timeStamp + serviceOffset - getTimeZoneOffset()) * 1000);
  }

  /**
   * Determine the local timezone offset by checking the current date.
   * Uses a java.util.Calendar.
   * @return the offset, in seconds.
   */
  public static final int getTimeZoneOffset() {
    Calendar c = Calendar.getInstance();
    return c.getTimeZone().getOffset(c.getTimeInMillis()) / 1000;
  }

  public static final String formatDate(CalendarDate date, boolean withTime) {
    int month = date.month() + 1;
    int day = date.dayOfMonth();
    String s;
    String sMonth = (month < 10 ? "0" : "") + month;
    String sDay = (day < 10 ? "0" : "") + day;
    if (AppContext.getInstance().settings.getLanguage().equals("fi")) {
      s = day + "." + month + "." + date.year();
    } else {
      s = date.year() + "-" + sMonth + "-" + sDay;
    }
    if (withTime) {
      return s + " " + formatTime(date);
    }
    return s;
  }

  /**
   * Format a duration in hours, minutes and seconds.
   * @param duration in seconds.
   * @param ddd If true, the clock form is always used.
   * @param mode 0 always shows seconds, 1 never does. Unless ddd is set,
   * a duration under one hour with a non-zero mode is shown as "x min".
   * @return On the form "h:mm", "h:mm:ss" or "x min".
   */
  public static final String formatDuration(int duration, boolean ddd, int mode) {
    int min = duration / 60;
    int hours = min / 60;
    int s = duration - (min * 60);
    min -= hours * 60;
    StringBuffer sb = new StringBuffer(6);
    if (hours == 0 && mode != 0 && !ddd) {
      sb.append(min);
      sb.append(" ");
      sb.append(Logger.Strings.get(24));
    } else {
      // Hours
      sb.append(hours);
      // Append minutes, possibly prefixed by a zero.
      sb.append(min < 10 ? ":0" : ":");
      sb.append(min);
      // Append seconds, possibly prefixed by a zero.
      if (((min == 0) && (hours == 0)) || (mode == 0)) {
        if (mode != 1) {
          sb.append(s < 10 ? ":0" : ":");
          sb.append(s);
        }
      }
    }
    return sb.toString();
  }


  /**
   * Format an elapsed duration.
   * Intended for times in hours, up to several days. 
   * @param duration in seconds. 
   * @return On the form "x d y t" or ["x t y min"] or "x min".
   */
  public static final String formatElapsed(int duration) {
    int min = duration / 60;
    int hours = min / 60;
    int days = hours / 24;
    min -= hours * 60;
    hours -= days * 24;
    StringBuffer sb = new StringBuffer(6);
    if (days == 0) {
      if (hours == 0) {
        sb.append(min);
        sb.append(Logger.Strings.get(24));
      } else {
        sb.append(hours);
        sb.append(Logger.Strings.get(23)).append(" ");
        sb.append(min);
        sb.append(Logger.Strings.get(24));
      }
    } else {
      sb.append(days);
      sb.append(Logger.Strings.get(22)).append(" ");
      sb.append(hours);
      sb.append(Logger.Strings.get(23));
    }
    return sb.toString();
  }


  /**
   * @return A string on the form "hh:mm" or "hh:mm am".
   */
  public static final String formatTime(CalendarDate date) {
    int minutes = date.minute();
    StringBuffer sb = new StringBuffer(8);
    boolean twelveHour = AppContext.getInstance().settings.isTwelveHour();
    int hours;
    if (twelveHour) {
      hours = date.hour12();
      if (hours == 0) hours = 12;
    } else {
      hours = date.hour24();
    }
    if (hours < 10) {
      sb.append("0");
    }
    sb.append(hours);
    sb.append(minutes < 10 ? ":0" : ":");
    sb.append(minutes);
    if (twelveHour) {
      sb.append(date.isPm() ? " pm" : " am");
    }
    return sb.toString();
  }


  /**
   * Format an unrounded distance in meters, with a space before the unit.
   * @param distance Distance in meters.
   * @param shorten Not used.
   * @return Formatted distance string, e.g. "999 m" or "1.1 km".
   */
  public static final String formatDistance(float distance, boolean shorten) {
    return formatDistanceFull(distance, false, false, true);
  }

  // Rounded distance with a space before the unit; the flags are not used.
  public static final String formatDistanceShort(float distance, boolean shorten, boolean nautical) {
    return formatDistanceFull(distance, false, true, true);
  }

  /**
   * Format a distance in meters.
   * @param distance Distance in meters.
   * @param shorten If true, format in nautical miles.
   * @param round If true, return a rounded distance.
   * @param ddd If true, separate value and unit by a space.
   * @return Formatted distance string.
   */
  public static final String formatDistanceFull(float distance, boolean shorten, boolean round, boolean ddd) {
    StringBuffer sb = new StringBuffer(20);
    if (shorten) {
      int dist = (int)distance / 185;
      sb.append(dist/10);
      if (dist < 1000) {
        sb.append(".");
        sb.append(dist % 10);
      }
      sb.append(ddd ? " nm" : "nm");
    } else {
      if (round) {
        return formatDistanceRounded(distance);
      }
      int meters = (int)distance;
      if (AppContext.getInstance().settings.isImperial()) {
        int miles = meters / 1609;
        if (miles > 10) {
          sb.append(miles);
          sb.append((ddd ? " " : "") + Logger.Strings.get(141));  // Miles
        } else if (miles > 0) {
          int dle = meters / 161;
          int mi = dle / 10;
          sb.append(mi);
          sb.append(".");
          sb.append(dle - mi*10);
          sb.append((ddd ? " " : "") + Logger.Strings.get(141));   // Miles
        } else {
          // Short distance.
          int yard = (1094 * meters) / 1000;
          sb.append(yard);
          sb.append((ddd ? " " : "") + Logger.Strings.get(142));  // Yards
        }

      } else {
        if (meters > 10000) {
          sb.append(meters/1000);
          sb.append((ddd ? " " : "") + Logger.Strings.get(139));  // km
        } else if (meters >= 1000) {
          int km = meters / 1000;
          int hundreds = (meters - km*1000) / 100;
          sb.append(km);
          sb.append(".");
          sb.append(hundreds);
          sb.append((ddd ? " " : "") + Logger.Strings.get(139)); // "km"
        } else {
          sb.append(meters);
          sb.append((ddd ? " " : "") + Logger.Strings.get(138)); // "m"
        }
      }
    }
    return sb.toString();
  }


  /**
   * Format a rounded distance in meters or kilometers (yards or miles in imperial units),
   * with a unit, e.g. "800 m" or "1.7 km".
   * @param distance A distance in meters.
   * @return A formatted, rounded distance.
   */
  public static final String formatDistanceRounded(float distance) {
    int meters = (int)distance;
    String s;
	StringResources Strings = Logger.Strings;
    if (AppContext.getInstance().settings.isImperial()) {
      int miles = meters / 1609;
      if (miles > 10) {
        s = Integer.toString(miles) + " " + Strings.get(141);  // Miles
      } else if (miles > 0) {
        int dle = meters / 161;
        int mi = dle / 10;
        s = Integer.toString(mi) + "." + (dle - mi*10) + " " + Strings.get(141);
      } else {
        int yard = (1094 * meters) / 1000;
        if (yard > 400) {
          yard += 50;
          s = Integer.toString(yard/100) + "00" + " " + Strings.get(142);  // Yards
        } else if (yard > 100) {
          yard += 25;
          s = Integer.toString(yard/50*50) + " " + Strings.get(142);  // Yards
        } else {
          // Short distance.
          if (yard >= 7) {
            yard += 5;
            s = Integer.toString(yard/10) + "0" + " " + Strings.get(142);   // Yards
          } else {
            s = "0" + " " + Strings.get(142);   // Yards
          }
        }
      }
    } else {
      if (meters > 10000) {
        meters += 500;
        s = Integer.toString(meters/1000) + " " + Strings.get(139);  // km
      } else if (meters >= 950) {
        meters += 50;
        int km = meters / 1000;
        int hundreds = (meters - km*1000) / 100;
        s = Integer.toString(km) + "." +  hundreds + " " + Strings.get(139);
      } else if (meters > 400) {
        meters += 50;
        s = Integer.toString(meters/100) + "00 " + Strings.get(138); // "m"
      } else if (meters > 100) {
        meters += 25;
        s = Integer.toString(meters/50*50) + " " + Strings.get(138);   // m
      } else {
        if (meters >= 8) {
          meters += 5;
          s = Integer.toString(meters/10) + "0 " + Strings.get(138);          // m
        } else {
          s = "0 " + Strings.get(138);
        }
      }
    }
    return s;
  }
  
  /**
   * Format a speed, in kilometers per hour (i.e. the input speed is in kph).
   * @param kph Speed in kilometers per hour, as an integer.
   * @param ddd If true, separate value and unit by a space.
   * @return The formatted speed.
   */
  public static String formatSpeed(int kph, boolean ddd) {
    boolean imperial = AppContext.getInstance().settings.isImperial();
    String s = Integer.toString(imperial ? (62*kph / 100) : kph);
    return ddd ? (s + " " + Logger.Strings.get(imperial ? 143 : 144)) : s;
  }
  
  /**
   * Format a speed rounded to a multiple of five (the input speed is in kph).
   * @param kph Speed in kilometers per hour, as an integer.
   * @param ddd If true, separate value and unit by a space.
   * @return The formatted speed.
   */
  public static String formatSpeedRounded(int kph, boolean ddd) {
    boolean imperial = AppContext.getInstance().settings.isImperial();
    String s = Integer.toString((((imperial ? (62*kph / 100) : kph)+2) / 5) * 5);
    return ddd ? (s + " " + Logger.Strings.get(imperial ? 143 : 144)) : s;
  }


  /**
   * Return a compass direction for the available eight main directions.
   * @param bearing The direction angle in degrees.
   * @return The direction string (e.g. "NE").
   */
  public static final String compassDirection(int bearing) {
    if (bearing < 0) {
      bearing += 360;
    }
    int n; 
    if (bearing > 22 && bearing < 67) {
      n = 395; // NE
    } else if (bearing >= 67 && bearing <= 112) {
      n = 394; // E
    } else if (bearing > 112 && bearing < 157) {
      n = 396; // SE
    } else if (bearing >= 157 && bearing <= 202) {
      n = 401; // S
    } else if (bearing > 202 && bearing < 247) {
      n = 399; // SW
    } else if (bearing >= 247 && bearing <= 292) {
      n = 397; // W
    } else if (bearing > 292 && bearing < 337) {
      n = 398; // NW
    } else {
      n = 400; // N
    }
    return Logger.Strings.get(n);
  }


  // Format a message with the first %1 replaced by a value
  public static String formatMessage(int id, String s) {
	return replaceFirst(Logger.Strings.get(id), "%1", s);
  }


  public static String replaceFirst(String s, String from, String to) {
    int i = s.indexOf(from);
    if (i != -1) {
      return s.substring(0, i) + to + s.substring(i+from.length());
    }
    return s;
  }
  
  public static String getText(int id) {
    return Logger.Strings.get(id);
  }

  /** The name of a road type: 0 a road, 1 a motorway, 2 a ferry line. */
  public static String getRoadTypeText(int type) {
    return Logger.Strings.get(1100 + type);
  }

  // Format a message with the first %1 replaced by value a and the second %2 replaced by value b.
  public static String formatMessagePair(int id, String a, String b) {
    String s = Logger.Strings.get(id);
    s = replaceFirst(s, "%1", a);
    return replaceFirst(s, "%2", b);
  }
  
  // Format a message with the first %1 replaced by value a and the rest unchanged.
  public static String fillPlaceholder(String s, String a) {
    return replaceFirst(s, "%1", a);
  }


/** Separate a string into an array of tokens.
 * Consecutive separators are ignored.
 * @param s The input string.
 * @param separators A string of separator characters to use.
 * @return An array of individual tokens.
 */
  public static String[] splitTokens(String s, String separators) {
    StringBuffer sb = new StringBuffer();
    Vector v = new Vector();
    char[] chars = s.toCharArray();
    int len = chars.length;
    for (int i = 0; i < len; i++) {
      if (separators.indexOf(chars[i]) != -1) {
        if (sb.length() > 0) {
          v.addElement(sb.toString());
          sb.setLength(0);
        }
      } else {
        sb.append(chars[i]);
      }
    }
    if (sb.length() > 0) {
      v.addElement(sb.toString());
    }
    String sA[] = new String[v.size()];
    for (int i = 0; i < sA.length; i++) {
      sA[i] = (String)v.elementAt(i);
    }
    return sA;
  }
  


  /** Sort the elements of an array using the <code>compareTo</code> method of each List item.
   *  @param sortOrder Not used; items are compared with order 0.
   */
  public static void sortItems(ListItemType[] items, int sortOrder) {
    int len = items.length;
    ListItemType x;
    for (int i = 1; i < len; i++) {
      x = items[i];
      int j = i;
      while (j != 0) {
        if (x.compareTo(items[j-1], 0) < 0) {
          items[j] = items[j-1];
        } else {
          break;
        }
        j--;
      }
      items[j] = x;
    }
  }

  /** Sort the elements of a vector of ListItem using the <code>compareTo</code> method of each List item.
   *  @param sortOrder The order passed to <code>compareTo</code>.
   */
  public static void sortVector(Vector vector, int sortOrder) {
    int len = vector.size();
    ListItemType x;
    for (int i = 1; i < len; i++) {
      x = (ListItemType)vector.elementAt(i);
      int j = i;
      while (j != 0) {
        if (x.compareTo(vector.elementAt(j-1), sortOrder) < 0) {
          vector.setElementAt(vector.elementAt(j-1), j);
        } else {
          break;
        }
        j--;
      }
      vector.setElementAt(x, j);
    }
  }


  public static String errorMessage(byte cmdCode, Object param) {
    String s;
    StringResources Strings = Logger.Strings;
    switch (cmdCode) {
      case -94: s = Logger.Strings.get(1040); break;
      case -20: // out of memory
        Logger.DebugLog.log("Util out of mem: " + (Runtime.getRuntime().freeMemory() / 1024));
        s = Logger.Strings.get(462);
        break;
      case -16:
        s = getText(423); 
        break; 
      case -15: s = Logger.Strings.get(430); break;
      case -14: 
        s = Logger.Strings.get(424) + "\n"
        + Logger.Strings.get(537); break;
      case -12: s = Logger.Strings.get(431); break;
      case -11:
      case -10:
        if (cmdCode == -10) {
          s = getText(423);
          break;
        }
        String message = Logger.Strings.get(576);
        String detail = Logger.Strings.get(427);
        s = (detail != null ? message + "\n\n" + detail : message)
        + "\n\n" + Logger.Strings.get(428);
        break;
      case 11: s = Logger.Strings.get(407); break;
      case 12: s = Logger.Strings.get(408); break;
      case 13: s = Logger.Strings.get(409); break;
      case 14: s = Logger.Strings.get(405); break;
      case 15: s = Logger.Strings.get(406); break;
      case 20: s = Logger.Strings.get(410); break;
      case 21: s = Logger.Strings.get(410); break;
      case 22: s = Logger.Strings.get(411); break;
      case 30: s = Logger.Strings.get(443); break;
      case 40: s = Logger.Strings.get(447); break;
      case 60: s = Logger.Strings.get(432); break;
      case 61: 
        s = Logger.Strings.get(433)
        + "\n\n" + formatMessage(434, Logger.Strings.get(6)); break;
      case 62: s = Logger.Strings.get(439); break;
      case 63: s = Logger.Strings.get(438); break;
      case 68: s = formatMessage(437,
          AppContext.getInstance().config.get("configSmsNumber"))  + "\n\n"
          + Logger.Strings.get(435);
          break;
      case 69: s = Logger.Strings.get(440); break;
      case 70:
        if (param != null) s = param.toString();
        else s = Logger.Strings.get(423);
        break;
      case 71: s = Logger.Strings.get(441); break;
      case 72: s = Logger.Strings.get(442); break;
      case 73: 
        s = Logger.Strings.get(1044)
        + "\n\n" + formatMessage(434, Logger.Strings.get(6)); break;
      default: s = getText(423);
    }
    return s;
  }

  /** Whether this client can use the map creator (the alternative map). */
  public static boolean isMapCreatorSupported() {
    return LoadingManager.getInstance().isAlternativeMapAvailable();
  }

  /** Whether the map is the alternative one: the user chose it and a downloaded map is there. */
  public static boolean isAlternativeMapActive() {
    return se.pridatra.android.platform.maps.DeviceInfo.isAlternativeMapEnabled() && isMapCreatorSupported();
  }

  public static boolean isLocationAvailable() {
    PositionFix pos = AppContext.getInstance().positionManager.position;
    return Logger.locations.isAvailable() && Logger.locations.isValid(pos);
  }
  

  /** 
   * Return a human readable date.
   * @param date The date to format.
   * @return a string on format: "weekday day month"
   */
  public static String formatDateLabel(CalendarDate date) {
    int month = date.month();
    int dayOfWeek = date.dayOfWeek();
    int dayOfMonth = date.dayOfMonth();
    String sm = "";
    String sd = "";
    // Months are zero-based.
    switch (month) {
      case 0: sm = Logger.Strings.get(103); break;   
      case 1: sm = Logger.Strings.get(104); break;
      case 2: sm = Logger.Strings.get(105); break;
      case 3: sm = Logger.Strings.get(106); break;
      case 4: sm = Logger.Strings.get(107); break;
      case 5: sm = Logger.Strings.get(108); break;
      case 6: sm = Logger.Strings.get(109); break;
      case 7: sm = Logger.Strings.get(110); break;
      case 8: sm = Logger.Strings.get(111); break;
      case 9: sm = Logger.Strings.get(112); break;
      case 10: sm = Logger.Strings.get(113); break;
      case 11: sm = Logger.Strings.get(114); break;
    }
    switch (dayOfWeek) {
      case 1:
        sd = Logger.Strings.get(93); break;
      case 2:
        sd = Logger.Strings.get(87); break;
      case 3:
        sd = Logger.Strings.get(88); break;
      case 4:
        sd = Logger.Strings.get(89); break;
      case 5:
        sd = Logger.Strings.get(90); break;
      case 6:
        sd = Logger.Strings.get(91); break;
      case 7:
        sd = Logger.Strings.get(92); break;
    }
    return sd + " " + dayOfMonth + " " + sm;
  }

  public static final String formatDateOffset(int serviceOffset) {
    return formatTime(Logger.clock.fromMillis(Logger.clock.now().getMillis()
        + (serviceOffset * 1000L)));
  }
  


	/** This method performs a minimal 'emailness' test for the input string: there should be at least six characters
	 * and there should be a '@' and it should not be in the first position.
	 * @param s The string to be tested.
	 * @return  Return true iff the string appears to be an email address, otherwise return false.
	 */
  public static boolean isValidEmail(String s){
		return (s.length() >= 6 && s.indexOf('@') > 0);
	}

}
