package com.briroto.android.json;

import com.briroto.android.core.GJson;
import com.briroto.android.hal.StringUtils;

import java.util.Enumeration;

/**
 * Utility class for writing JSON data to a string.
 */
class JsonWriter
{
	/**
	 * Not instantiable.
	 */
	private JsonWriter()
	{
	}

	/**
	 * Function that maps a JSON tree to a string.
	 * @param data Output string buffer.
	 * @param obj JSON object to write.
	 */
	public static void write(StringBuilder data, GJson obj)
	{
		// Object can be of various types.
		if (null == obj)
		{
			// Null object.
			data.append("null");
		}
		else
		{
			// What kind of value are we dealing with?
			switch (obj.getType())
			{
				// These GJson type codes differ from the JsonToken codes the parser emits; a type
				// not listed writes nothing.
				case 1: // array
					writeArray(data, obj);
					break;
				case 2: // object
					writeObject(data, obj);
					break;
				case 32: // string
				{
					String str = obj.getString();

					// Empty strings become a pair of quotes; this is checked again after escaping
					// in case escape returns empty.
					if (StringUtils.isEmpty(str))
					{
						data.append("\"\"");
						break;
					}

					// Apply any necessary escaping.
					str = StringUtils.escape(str);

					// Make sure we have the quotes around it.
					if (StringUtils.isEmpty(str))
					{
						data.append("\"\"");
					}
					else
					{
						data.append('"');
						data.append(str);
						data.append('"');
					}
					break;
				}
				case 8: // integer
					data.append(obj.getLong());
					break;
				case 4: // real number
					// Handle inline specially.
					double ddd = obj.getDouble();

					// NaN and infinity, which JSON cannot hold, are written as null.
					if (Double.isNaN(ddd) || Double.isInfinite(ddd))
					{
						data.append("null");
					}
					else
					{
						data.append(ddd);
					}
					break;
				case 16: // boolean
					if (obj.getBool())
					{
						data.append("true");
					}
					else
					{
						data.append("false");
					}
					break;
				case 64: // null
					data.append("null");
					break;
			}
		}
	}

	/**
	 * Maps a JSON array graph to a string.
	 * @param data Output string buffer.
	 * @param array Data to operate on.
	 */
	private static void writeArray(StringBuilder data, GJson array)
	{
		data.append('[');

		// Get the array size.
		int size = array.size();
		for (int i = 0; i < size; ++i)
		{
			// Map the current.
			write(data, array.getObjectAt(i));
			// Comma only between elements, none after the last.
			if (i < size - 1)
			{
				// Mark the next element in the stream.
				data.append(',');
			}
		}

		data.append(']');
	}

	/**
	 * Maps a JSON object graph to a string.
	 * @param data Output string buffer.
	 * @param obj JSON object to map.
	 */
	private static void writeObject(StringBuilder data, GJson obj)
	{
		data.append('{');

		Enumeration keys = obj.getKeys();

		// Enumerate all keys and map each member.
		boolean hasNext = keys.hasMoreElements();
		// hasNext is read ahead, so a comma follows a member only when another key remains; an
		// object with no keys gives {}.
		while (hasNext)
		{
			// Get the key.
			String key = (String)keys.nextElement();

			// Write the key out.
			data.append('"');
			// Keys get the same escaping as string values.
			data.append(StringUtils.escape(key));
			data.append("\":");

			// Map out the object value.
			write(data, obj.getObject(key));

			// Look for the next element.
			hasNext = keys.hasMoreElements();

			// If there is another element, then append a comma.
			if (hasNext)
			{
				data.append(',');
			}
		}

		data.append('}');
	}
}
