package com.briroto.android.json;

/**
 * A value handed to JsonListener.value. Type codes: 1 boolean, 2 integer, 3 real number,
 * 4 string, 5 null. For the others, offset and length mark the value's text in input (a string's
 * text without its quotes, escapes not yet decoded).
 */
public class JsonToken
{
	char[] input;
	/**
	 * Cleared by the parser for each new value.
	 */
	boolean escaped;
	int offset;
	int length;
	int type;
	boolean boolValue;

	public int getType()
	{
		return type;
	}

	public boolean getBoolean()
	{
		return boolValue;
	}

	public long getLong()
	{
		return (3 == type) ? (long)getDouble() : Long.parseLong(text());
	}

	public double getDouble()
	{
		return Double.parseDouble(text());
	}

	/**
	 * @param intern True to return the interned string.
	 * @return The member name, escapes decoded.
	 */
	public String getKey(boolean intern)
	{
		return getString(intern);
	}

	/**
	 * @param intern True to return the interned string.
	 * @return The string value, escapes decoded.
	 */
	public String getString(boolean intern)
	{
		String s = unescape();
		return intern ? s.intern() : s;
	}

	private String text()
	{
		return new String(input, offset, length);
	}

	private String unescape()
	{
		int end = offset + length;
		StringBuilder out = new StringBuilder(length);
		for (int i = offset; i < end; ++i)
		{
			char c = input[i];
			if ((c != '\\') || (i + 1 >= end))
			{
				out.append(c);
				continue;
			}
			c = input[++i];
			switch (c)
			{
				case 'b': out.append('\b'); break;
				case 'f': out.append('\f'); break;
				case 'n': out.append('\n'); break;
				case 'r': out.append('\r'); break;
				case 't': out.append('\t'); break;
				case 'u':
					out.append((char)Integer.parseInt(new String(input, i + 1, 4), 16));
					i += 4;
					break;
				default: // '"', '\\', '/'
					out.append(c);
					break;
			}
		}
		return out.toString();
	}
}
