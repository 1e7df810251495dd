package com.briroto.android.json;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.HalVector;
import com.briroto.android.hal.StringUtils;

/**
 * Parser and listener stack in one object. Events go only to the listener on top of the stack, so
 * one must be pushed before parse. With none, the first event throws a NullPointerException, which
 * parse turns into false.
 */
public class JsonParserImpl implements JsonParser
{
	/**
	 * Default constructor sets up internal storage.
	 */
	public JsonParserImpl()
	{
		listenerStack = new HalVector(4);
		positionStack = new HalVector(4);
		depthStack = new HalVector(4);
		m_Depth = 0;
		builderStack = new HalVector(4);
		lexer = new JsonLexer();
		// Fetched once. The code reads token.type after each nextToken without refetching, so it
		// relies on this being the lexer's live lexeme.
		token = lexer.getLexeme();
		// Reused for every emitted value; listeners receive the same instance each time and must
		// copy what they keep.
		value = new JsonToken();
	}

	/**
	 * Parses data and generates events.
	 * @param data JSON data.
	 * @return Parser status.
	 */
	@Override
	public boolean parse(String data)
	{
		// Null or empty input returns false without any event.
		boolean result = false;

		// Make sure we can parse this.
		if ((null != data) && (data.length() != 0))
		{
			result = true;

			// Set it for the lexer.
			try
			{
				char buf[] = data.toCharArray();
				lexer.setInput(buf, 0, data.length());

				// Set the data.
				value.input = buf;

				// Parse the value.
				result = parseValue();
			}
			catch (JsonParseException e)
			{
				// A listener cancelled parsing; this is not reported as a failure.
			}
			catch (Exception e)
			{
				// Any other exception, including one from a missing listener, reports failure.
				result = false;
			}
		}

		return result;
	}

	/**
	 * @see com.briroto.android.json.JsonBuilder#push(com.briroto.android.json.JsonListener)
	 */
	@Override
	public void push(JsonListener listener)
	{
		listenerStack.addElement(listener);
		// Without a depth, position and depth are both the current depth, so pos - depth = 0 and
		// the later pop leaves m_Depth unchanged.
		positionStack.addElement(new Long(m_Depth));
		depthStack.addElement(new Long(m_Depth));
		m_Listener = listener;
	}

	/**
	 * @see com.briroto.android.json.JsonBuilder#push(com.briroto.android.json.JsonListener, int)
	 */
	@Override
	public void push(JsonListener listener, int depth)
	{
		listenerStack.addElement(listener);
		positionStack.addElement(new Long(m_Depth));
		depthStack.addElement(new Long(depth));
		// Depth restarts at the given value. Example: pushed at depth 3 with depth 0; the listener
		// pops itself inside endObject at depth 1, before that call's decrement. Pop sets 3 - 0 +
		// 1 = 4, and the decrement returns it to 3.
		m_Depth = depth;
		m_Listener = listener;
	}

	/**
	 * @see com.briroto.android.json.JsonBuilder#pop()
	 */
	@Override
	public void pop()
	{
		// Requires at least one pushed listener; the three stacks lose the same index so they stay
		// parallel.
		int size = listenerStack.size();
		Long pos;
		Long depth;

		// Remove the current listener.
		listenerStack.removeElementAt(size - 1);
		pos = (Long)positionStack.elementAt(size - 1);
		depth = (Long)depthStack.elementAt(size - 1);

		// Make sure we restore the old state if any.
		positionStack.removeElementAt(size - 1);
		depthStack.removeElementAt(size - 1);

		// The listener below becomes active; null once the stack is empty.
		m_Listener = (size - 1 > 0) ? (JsonListener)listenerStack.lastElement() : null;

		// Restores the outer depth while keeping the levels opened since the push: pos - depth +
		// current.
		m_Depth = (int)((long)pos - (long)depth + (long)m_Depth);
	}

	/**
	 * @see com.briroto.android.json.JsonBuilder#pushBuilder(com.briroto.android.core.GCommon)
	 */
	@Override
	public void pushBuilder(GCommon builder)
	{
		builderStack.addElement(builder);
	}

	/**
	 * @see com.briroto.android.json.JsonBuilder#popBuilder()
	 */
	@Override
	public void popBuilder()
	{
		builderStack.removeElementAt(builderStack.size() - 1);
	}

	/**
	 * @see com.briroto.android.json.JsonBuilder#peekBuilder()
	 */
	@Override
	public GCommon peekBuilder()
	{
		return (GCommon)builderStack.lastElement();
	}

	/**
	 * @see com.briroto.android.json.JsonBuilder#reset()
	 */
	@Override
	public void reset()
	{
		listenerStack.removeAllElements();
		positionStack.removeAllElements();
		depthStack.removeAllElements();
		m_Depth = 0;
		builderStack.removeAllElements();
		m_Listener = null;
	}

	/**
	 * Parses a single value (object, array or primitive) at the current position.
	 */
	private boolean parseValue() throws JsonParseException
	{
		boolean result = true;

		// Skip any whitespace.
		skipWhitespace();

		// The value.type codes set here must match JsonTreeBuilder.toValue: 1 boolean, 2 integer,
		// 3 real, 4 string.
		switch (token.type)
		{
			case 2: // '{'
				result = parseObject();
				break;
			case 4: // '['
				result = parseArray();
				break;
			case 6: // string
				// Send out the string.
				beginToken(4);
				value(value);
				break;
			case 7: // number
				// Send out the number.
				beginToken(2);
				value(value);
				break;
			case 8: // real number
				// Send out a floating point number.
				beginToken(3);
				value(value);
				break;
			case 9: // true
				// Booleans and null skip beginToken, so value.offset and value.length keep those of
				// the previous token.
				value.type = 1;
				value.boolValue = true;
				value(value);
				break;
			case 10: // false
				value.type = 1;
				value.boolValue = false;
				value(value);
				break;
			case 11: // null
				value.type = 5;
				value(value);
				break;
			default:
				result = reportError("Syntax error: value, object or array expected.", token);
				break;
		}

		return result;
	}

	/**
	 * Advances to the next token that is not a comment.
	 */
	private void skipWhitespace()
	{
		// Always advances at least once, so the token current on entry is never examined; tokens
		// of type 14 are passed over.
		do
		{
			lexer.nextToken();
		} while (token.type == 14);
	}

	/**
	 * Parses an object whose opening brace is the current token.
	 */
	private boolean parseObject() throws JsonParseException
	{
		boolean result = true;
		startObject();
		while (lexer.nextToken())
		{
			boolean hasMore = true;
			while ((token.type == 14) && hasMore)
			{
				hasMore = lexer.nextToken();
			}
			if (!hasMore)
			{
				// Every failure path emits endObject first, so start and end events stay paired
				// for the listener.
				endObject();
				return reportErrorAndSkip("Missing '}' or object member name", lexer.getLexeme(), 3);
			}

			if (token.type == 3)
			{
				endObject();
				return true;
			}
			else if (token.type == 6)
			{
				beginToken(4);
				// The key is emitted before the ':' is checked; on a missing ':' the listener
				// still gets endMember and endObject.
				key(value.getKey(true));

				// Now expect the ':'
				if (lexer.nextToken() && (token.type == 13))
				{
					if (parseValue())
					{
						if (lexer.nextToken() && ((token.type == 3) || (token.type == 12) || (token.type == 14)))
						{
							while ((token.type == 14) && hasMore)
							{
								hasMore = lexer.nextToken();
							}

							if (token.type == 3)
							{
								endMember();
								endObject();
								return true;
							}
						}
						else
						{
							// Report an error.
							endMember();
							endObject();
							return reportErrorAndSkip("Missing ',' or '}' in object declaration", lexer.getLexeme(), 3);
						}
					}
					else
					{
						endMember();
						endObject();
						// The failed value already reported its error, so this only skips, without
						// a second report.
						return skipToEnd(3);
					}
				}
				else
				{
					// Report an error.
					endMember();
					endObject();
					return reportErrorAndSkip("Missing ':' after object member name", lexer.getLexeme(), 3);
				}

				endMember();
			}
			else
			{
				break;
			}
		}

		endObject();
		// Reached when input runs out or a token other than a key or type 3 appears.
		result = reportErrorAndSkip("Missing '}' or object member name", lexer.getLexeme(), 3);
		return result;
	}

	/**
	 * Parses an array whose opening bracket is the current token.
	 */
	private boolean parseArray() throws JsonParseException
	{
		boolean result = true;
		startArray();
		// An empty array is found by peeking the character after '['; the ']' is then consumed as
		// a token.
		lexer.advance();
		if (lexer.peekChar() == ']')
		{
			lexer.nextToken();
			endArray();
			return result;
		}

		while (parseValue())
		{
			// Skip any whitespace.
			boolean hasMore = true;
			do
			{
				hasMore = lexer.nextToken();
			} while ((token.type == 14) && hasMore);
			// Only types 12 and 5 may follow an element; type 5 closes the array.
			if (!hasMore || ((token.type != 12) && (token.type != 5)))
			{
				endArray();
				return reportErrorAndSkip("Missing ',' or ']' in array declaration", lexer.getLexeme(), 5);
			}
			else if (token.type == 5)
			{
				endArray();
				return result;
			}
		}

		endArray();
		return skipToEnd(5);
	}

	/**
	 * Prepares for a new token value.
	 * @param token Type of the token.
	 */
	private void beginToken(int token)
	{
		// Save off the token.
		value.escaped = false;
		value.offset = this.token.offset;
		value.length = this.token.length;
		value.type = token;
	}

	/**
	 * Reports a parsing or other error.
	 * @param error Error message.
	 * @param token Token current being parsed.
	 * @return Always false.
	 */
	private boolean reportError(String error, JsonLexeme token) throws JsonParseException
	{
		// Report an error.
		onError(error);
		return false;
	}

	/**
	 * Reports a parsing or other error, then skips ahead.
	 * @param error Error message.
	 * @param token Token current being parsed.
	 * @param end Expected next token for recovery.
	 * @return Always false.
	 */
	private boolean reportErrorAndSkip(String error, JsonLexeme token, int end) throws JsonParseException
	{
		reportError(error, token);
		// Always false, so each enclosing parse level unwinds with false.
		return skipToEnd(end);
	}

	/**
	 * Skips tokens until the end of the input.
	 * @param end Expected end token.
	 * @return Always false.
	 */
	private boolean skipToEnd(int end)
	{
		// Consumes tokens until one of type 1; after any error the rest of the input is discarded.
		do
		{
			lexer.nextToken();
		} while ((token.type != 1) && (token.type != 1));

		return false;
	}

	// From JsonListener
	//-------------------------------------------------

	/**
	 * Stores a reference to the listener interface.
	 */
	private JsonListener m_Listener;

	/**
	 * Aborts parsing.
	 */
	public void fail() throws JsonParseException
	{
		// Unwinds every nested parse call at once. No further events are sent, including end
		// events for open containers. parse catches this and returns true.
		throw new JsonParseException();
	}

	/**
	 * @see com.briroto.android.json.JsonListener#startObject(int)
	 */
	public boolean startObject() throws JsonParseException
	{
		// Raised before the callback: when parsing starts at 0, a top-level object reports depth 1
		// and a nested one depth 2.
		m_Depth++;

		if (!m_Listener.startObject(m_Depth))
		{
			fail();
		}
		return true;
	}
	/**
	 * @see com.briroto.android.json.JsonListener#endObject(int)
	 */
	public boolean endObject() throws JsonParseException
	{
		if (!m_Listener.endObject(m_Depth))
		{
			fail();
		}
		m_Depth--;
		return true;
	}
	/**
	 * @see com.briroto.android.json.JsonListener#key(int, java.lang.String)
	 */
	public boolean key(String k) throws JsonParseException
	{
		if (!m_Listener.key(m_Depth, k))
		{
			fail();
		}
		return true;
	}
	/**
	 * @see com.briroto.android.json.JsonListener#endMember(int)
	 */
	public boolean endMember() throws JsonParseException
	{
		if (!m_Listener.endMember(m_Depth))
		{
			fail();
		}
		return true;
	}
	/**
	 * @see com.briroto.android.json.JsonListener#startArray(int)
	 */
	public boolean startArray() throws JsonParseException
	{
		m_Depth++;

		if (!m_Listener.startArray(m_Depth))
		{
			fail();
		}
		return true;
	}
	/**
	 * @see com.briroto.android.json.JsonListener#endArray(int)
	 */
	public boolean endArray() throws JsonParseException
	{
		if (!m_Listener.endArray(m_Depth))
		{
			fail();
		}
		m_Depth--;
		return true;
	}
	/**
	 * @see com.briroto.android.json.JsonListener#value(int, com.briroto.android.json.JsonToken)
	 */
	public boolean value(JsonToken v) throws JsonParseException
	{
		if (!m_Listener.value(m_Depth, v))
		{
			fail();
		}
		return true;
	}
	/**
	 * @see com.briroto.android.json.JsonListener#onError(java.lang.String)
	 */
	public boolean onError(String error) throws JsonParseException
	{
		if (!m_Listener.onError(error))
		{
			fail();
		}
		return true;
	}

	// End of JsonListener interface methods.
	//-------------------------------------------------

	/**
	 * Stores a map of all installed listeners.
	 */
	private HalVector listenerStack;
	/**
	 * Parallel to listenerStack: the depth before each push and the depth that push set. pop uses
	 * both to restore m_Depth.
	 */
	private HalVector positionStack;
	private HalVector depthStack;
	private int m_Depth;

	/**
	 * Stores a map of all installed builders.
	 */
	private HalVector builderStack;

	/**
	 * @see JsonLexer Manages the lexer internal state and retrieves tokens.
	 */
	private JsonLexer lexer;

	/**
	 * The latest token being parsed.
	 */
	private JsonLexeme token;

	/**
	 * Buffer for holding string, number and boolean values.
	 */
	private JsonToken value;
}
