package com.briroto.android.hal;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Static string helpers used across the library.
 */
public final class StringUtils
{
	private StringUtils()
	{
	}

	/**
	 * The argument is an Iterable collection (ObservableList, GArray, GList, ...).
	 */
	public static Iterable toIterable(Object o)
	{
		return (Iterable)o;
	}

	public static boolean isEmpty(String s)
	{
		return (null == s) || (0 == s.length());
	}

	public static String emptyString()
	{
		return "";
	}

	/**
	 * @return The string, or "" for null.
	 */
	public static String safeString(String s)
	{
		return (null == s) ? "" : s;
	}

	public static String toNonNull(String s)
	{
		return safeString(s);
	}

	/**
	 * Null-safe string equality; two nulls are equal.
	 */
	public static boolean isEqual(String a, String b)
	{
		return (null == a) ? (null == b) : a.equals(b);
	}

	public static boolean equalStrings(String a, String b)
	{
		return isEqual(a, b);
	}

	public static boolean safeEquals(String a, String b)
	{
		return isEqual(a, b);
	}

	public static String toString(long value)
	{
		return String.valueOf(value);
	}

	public static double toDouble(String s)
	{
		return Double.parseDouble(s.trim());
	}

	public static String urlEncode(String s)
	{
		try
		{
			return URLEncoder.encode(safeString(s), "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Escapes a string for use inside JSON quotes (the quotes are not added); null gives "".
	 */
	public static String escapeJson(String s)
	{
		if (null == s)
		{
			return "";
		}
		StringBuilder out = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); ++i)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '"': out.append("\\\""); break;
				case '\\': out.append("\\\\"); break;
				case '\b': out.append("\\b"); break;
				case '\f': out.append("\\f"); break;
				case '\n': out.append("\\n"); break;
				case '\r': out.append("\\r"); break;
				case '\t': out.append("\\t"); break;
				default:
					if (c < 0x20)
					{
						out.append(String.format("\\u%04x", (int)c));
					}
					else
					{
						out.append(c);
					}
			}
		}
		return out.toString();
	}

	public static String escape(String s)
	{
		return escapeJson(s);
	}
}
