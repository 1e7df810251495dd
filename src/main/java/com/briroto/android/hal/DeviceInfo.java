/*
 * Static helpers that report app, device and locale details, generate random identifiers, format
 * UTC timestamps, and wrap SHA-1 hashing and payload encryption. The app lookups and the crypto
 * calls catch any Throwable and return a fixed default or null instead of throwing. Nothing is
 * stored between calls.
 */
package com.briroto.android.hal;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.briroto.android.hal.crypto.HexEncoder;
import com.briroto.android.hal.crypto.PayloadEncryptor;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

public class DeviceInfo
{
    /* ---------------------------
     * Identification
     * --------------------------- */
    public static final String randomId(final Context context)
    {
        // Returns a fresh random version 4 UUID in its 36-character text form on every call.
        return UUID.randomUUID().toString();
    }

    public static final double random()
    {
        return Math.random();
    }

    public static final int getPlatformType()
    {
        return 2;
    }

    public static final long getThreadId()
    {
        return Thread.currentThread().getId();
    }

    public static final String randomHexId()
    {
        // Formats a random int as eight uppercase hex digits, with negatives printed in
        // two's-complement form, so -1 gives FFFFFFFF and 255 gives 000000FF.
        return String.format("%08X", (new Random()).nextInt());
    }

    /* ---------------------------
     * App-specific info
     * --------------------------- */
    public static final String getAppId(final Context context)
    {
        String appId = "unknown_id";
        try
        {
            appId = context.getPackageName();
        }
        catch (Throwable e)
        {

        }

        return appId;
    }

    public static final String getAppName(final Context context)
    {
        String appName = "unknown";
        try
        {
            // Any failure, such as the package not being found, leaves the default "unknown".
            appName = (String)context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(context.getPackageName(), 0));
        }
        catch (Throwable e)
        {

        }

        return appName;
    }

    public static final String getAppVersion(final Context context)
    {
        String appVersion = "1.0.0";
        try
        {
            PackageInfo pObj = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Joins the version name and code with a dot, so name "2.1" and code 37 give "2.1.37".
            // On failure the default "1.0.0" is kept.
            appVersion = pObj.versionName + "." + pObj.versionCode;
        }
        catch (Throwable e)
        {

        }

        return appVersion;
    }

    public static final String getStoreName()
    {
        return "google";
    }

	/* ---------------------------
     * Platform-specific info
	 * --------------------------- */
    public static final String getOsName()
    {
        return "android";
    }

    public static final String getOsVersion()
    {
        return android.os.Build.VERSION.RELEASE;
    }

    public static final String getDeviceBrand()
    {
        return StringUtils.safeString(android.os.Build.BRAND);
    }

    public static final String getDeviceModel()
    {
        return StringUtils.safeString(android.os.Build.MODEL);
    }

    public static final String getDeviceName()
    {
        return StringUtils.safeString(android.os.Build.MODEL);
    }

    public static final String getLanguage()
    {
        Locale loc = Locale.getDefault();
        // "xx" stands in when there is no default locale, and the language code itself can still
        // be empty.
        return null == loc ? "xx" : loc.getLanguage();
    }

    public static final String getCountryCode()
    {
        Locale loc = Locale.getDefault();
        return null == loc ? "xx" : loc.getCountry();
    }

    public static final long getTimezoneOffset()
    {
        // Converts the raw offset from milliseconds to seconds and ignores daylight saving.
        // UTC+05:30 gives 19800000 / 1000 = 19800, and UTC-08:00 gives -28800.
        return TimeZone.getDefault().getRawOffset() / 1000;
    }

    public static final String formatTimestamp(final long time)
    {
        // Format (UTC) as yyyy-MM-dd HH:mm:ss.SSS
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
        // A new formatter on each call avoids sharing a SimpleDateFormat, which is not
        // thread-safe. time is in epoch milliseconds, so 0 gives 1970-01-01 00:00:00.000.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(time));
    }

    /* ---------------------------
     * Crypto stuff
     * --------------------------- */
    public static final String sha1Hex(final String msg)
    {
        String result = null;
        try
        {
            // Hashes the UTF-8 bytes of msg. A null msg or any other failure is caught and returns
            // null.
            byte[] input  = msg.getBytes("UTF-8");
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(input, 0, input.length);
            result = HexEncoder.toHex(md.digest(), 0);
        }
        catch (Throwable e)
        {

        }

        return result;
    }
    public static final String encrypt(final String msg)
    {
        String result = null;
        try
        {
            // Encrypts with the default key from CryptoKeys, and any failure yields null instead
            // of an exception.
            PayloadEncryptor enc = new PayloadEncryptor(CryptoKeys.getDefaultKey());
            result = enc.encrypt(msg);
        }
        catch (Throwable e)
        {

        }

        return result;
    }

    public static final String encryptWithKey(final String aeskey, final String msg)
    {
        String result = null;
        try
        {
            // Works like encrypt but with a key supplied by the caller, returning null on any
            // failure.
            PayloadEncryptor enc = new PayloadEncryptor(aeskey);
            result = enc.encrypt(msg);
        }
        catch (Throwable e)
        {

        }

        return result;
    }

    public static final String getSecret()
    {
        return CryptoKeys.getSecret();
    }

}
