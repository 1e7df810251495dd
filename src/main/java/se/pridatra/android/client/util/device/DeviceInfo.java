/*
 * Exposes platform facts as constants fixed once when the class loads: API-level flags computed
 * from Build.VERSION.SDK_INT, and a text dump made of the CPU ABI followed by the contents of
 * /proc/cpuinfo. Nothing is cached by getCpuInfo, so each call rereads the file.
 */
package se.pridatra.android.client.util.device;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public final class DeviceInfo {

	public static final boolean hasFroyo = Build.VERSION.SDK_INT >= 8;
	public static final boolean hasGingerbread = Build.VERSION.SDK_INT >= 9;
	public static final boolean hasHoneycomb = Build.VERSION.SDK_INT >= 11;
	public static final boolean hasIceCreamSandwich = Build.VERSION.SDK_INT >= 14;
	/**
	 * Holds for API 10 and lower, so it is always the opposite of hasHoneycomb, just as
	 * belowIceCreamSandwich is the opposite of hasIceCreamSandwich.
	 */
	public static final boolean belowHoneycombMr2 = Build.VERSION.SDK_INT <= 10;
	public static final boolean belowIceCreamSandwich = Build.VERSION.SDK_INT <= 13;
	/**
	 * Light icons for a dark action bar; the app's theme has a dark one from Honeycomb on.
	 */
	public static final boolean useInvertedIcons = hasHoneycomb;

	/**
	 * The result always starts with the "abi:" line; if the file is absent it is the only line,
	 * and if reading throws partway, the lines appended so far are still returned.
	 */
	public static String getCpuInfo() {
		StringBuffer buf = new StringBuffer();
		buf.append("abi: ").append(Build.CPU_ABI).append("\n");
		if (new File("/proc/cpuinfo").exists()) {
			try {
				BufferedReader br = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
				String aLine;
				while ((aLine = br.readLine()) != null) {
					buf.append(aLine + "\n");
				}
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return buf.toString();
	}

}
