package com.briroto.android.json;

import com.briroto.android.core.GJson;

/**
 * Reads JSON text into a GJson tree and writes a tree back as text.
 */
public class JsonUtil
{
	private JsonUtil()
	{
	}

	/**
	 * @param json JSON text whose top level is an object or an array.
	 * @return The tree, or null when the text does not parse.
	 */
	public static GJson parse(String json)
	{
		JsonParser parser = new JsonParserImpl();
		JsonTreeBuilder builder = new JsonTreeBuilder(parser, 1);
		parser.push(builder);
		return parser.parse(json) ? builder.root() : null;
	}

	public static String serialize(GJson json)
	{
		StringBuilder data = new StringBuilder();
		JsonWriter.write(data, json);
		return data.toString();
	}
}
