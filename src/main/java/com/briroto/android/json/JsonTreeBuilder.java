package com.briroto.android.json;

import com.briroto.android.core.GJson;
import com.briroto.android.hal.HalVector;
import com.briroto.android.sync.JsonValue;

/**
 * Listener that builds a JSON tree from parser events.
 */
public class JsonTreeBuilder extends JsonListenerAdapter
{
	/**
	 * Inits default builder properties.
	 */
	public JsonTreeBuilder(JsonBuilder builder, int depth)
	{
		// This builder pops itself off m_Builder when a container closes at depth m_Depth, or when
		// a member ends with no root yet, so later events go to the listener below.
		m_Builder = builder;
		m_Depth = depth;
		m_ContainerStack = new HalVector();
		m_Root = null;
		m_Current = null;
		m_Previous = null;
		m_KeyStack = new HalVector();
		m_HasValueStack = new HalVector();
	}

	/**
	 * Access the root object tree.
	 * @return Root JSON tree.
	 */
	public GJson root()
	{
		return m_Root;
	}

	/**
	 * @see com.briroto.android.json.JsonListenerAdapter#startArray(int)
	 */
	@Override
	public boolean startArray(int depth)
	{
		// Construct a new array object.
		m_Current = new JsonValue(1);
		// Every container goes on the stack; the first one opened becomes the root.
		m_ContainerStack.addElement(m_Current);

		// Check for root.
		if (null == m_Root)
		{
			m_Root = m_Current;
		}
		return true;
	}

	/**
	 * @see com.briroto.android.json.JsonListenerAdapter#endArray(int)
	 */
	@Override
	public boolean endArray(int depth)
	{
		// The finished container is kept in m_Previous. It is appended here only when the parent
		// is an array; a parent object takes it in endMember under the pending key.
		m_Previous = m_Current;
		m_ContainerStack.removeElementAt(m_ContainerStack.size() - 1);
		if (m_ContainerStack.size() > 0)
		{
			m_Current = (GJson)m_ContainerStack.lastElement();
		}
		else
		{
			m_Current = null;
		}

		// The value should be added if the current value type is the array type.
		if ((null != m_Current) && (1 == m_Current.getType()))
		{
			m_Current.addObject(m_Previous);
		}

		// If this is the depth we want.
		if (m_Depth == depth)
		{
			// Detach from the parent.
			m_Builder.pop();
		}
		return true;
	}

	/**
	 * @see com.briroto.android.json.JsonListenerAdapter#startObject(int)
	 */
	@Override
	public boolean startObject(int depth)
	{
		// Construct a new object.
		m_Current = new JsonValue(2);
		m_ContainerStack.addElement(m_Current);

		// Check for root.
		if (null == m_Root)
		{
			m_Root = m_Current;
		}
		return true;
	}

	/**
	 * @see com.briroto.android.json.JsonListenerAdapter#endObject(int)
	 */
	@Override
	public boolean endObject(int depth)
	{
		m_Previous = m_Current;
		m_ContainerStack.removeElementAt(m_ContainerStack.size() - 1);
		if (m_ContainerStack.size() > 0)
		{
			m_Current = (GJson)m_ContainerStack.lastElement();
		}
		else
		{
			m_Current = null;
		}

		// The value should be added if the current value type is the array type.
		if ((null != m_Current) && (1 == m_Current.getType()))
		{
			m_Current.addObject(m_Previous);
		}

		// If this is the depth we want.
		if (m_Depth == depth)
		{
			// Detach from the parent.
			m_Builder.pop();
		}
		return true;
	}

	/**
	 * @see com.briroto.android.json.JsonListenerAdapter#key(int, java.lang.String)
	 */
	@Override
	public boolean key(int depth, String key)
	{
		// Add new key/value support.
		m_KeyStack.addElement(new String(key.toCharArray()));
		// The flag starts false and value() sets it when a primitive is stored under this key, so
		// endMember knows whether to store m_Previous instead. Keys and flags are pushed and
		// popped together.
		m_HasValueStack.addElement(new JsonValue(false));
		return true;
	}

	/**
	 * @see com.briroto.android.json.JsonListenerAdapter#endMember(int)
	 */
	@Override
	public boolean endMember(int depth)
	{
		// Check if there is a key/value.
		if (null == m_Root)
		{
			// Root value, will be the 'current' value.
			m_Root = m_Current;
			// A lone primitive member value: value() left it in m_Current, and it becomes the root
			// here.
			m_Builder.pop();
		}
		else
		{
			int len = m_HasValueStack.size();
			if (len == 0)
			{
				// No value, nothing to do.
				m_Builder.pop();
			}
			else
			{
				// No primitive value was stored, so the member value is the last finished container.
				if (!((GJson)m_HasValueStack.lastElement()).getBool())
				{
					// Get the key.
					String key = (String)m_KeyStack.lastElement();

					// Construct the key/value.
					m_Current.putObject(key, m_Previous);
				}

				// Remove the key and has value.
				m_KeyStack.removeElementAt(m_KeyStack.size() - 1);
				m_HasValueStack.removeElementAt(len - 1);
			}
		}
		return true;
	}

	/**
	 * @see com.briroto.android.json.JsonListenerAdapter#value(int, com.briroto.android.json.JsonToken)
	 */
	@Override
	public boolean value(int depth, JsonToken value)
	{
		// Get the value.
		GJson vv = toValue(value);

		// Set it.
		if (null == m_Root)
		{
			// Root value, will be the 'current' value.
			m_Current = vv;
		}
		else if (m_Current.getType() == 1)
		{
			// Arrays append the value; objects put it under the latest key, whose flag then keeps
			// endMember from overwriting it with m_Previous.
			m_Current.addObject(vv);
		}
		else if (m_Current.getType() == 2)
		{
			// Get the key.
			String key = (String)m_KeyStack.lastElement();

			// Construct the key/value.
			m_Current.putObject(key, vv);

			// Now we have a value.
			((GJson)m_HasValueStack.lastElement()).set(true);
		}
		return true;
	}

	/**
	 * Converts from token data to an object.
	 * @param value Token value.
	 * @return New value.
	 */
	private GJson toValue(JsonToken value)
	{
		GJson obj;
		switch (value.getType())
		{
			case 1: // boolean
				// Cases match the value.type codes the parser sets; any other code gives a
				// JsonValue built with no argument.
				obj = new JsonValue(value.getBoolean());
				break;
			case 2: // integer
				obj = new JsonValue(value.getLong());
				break;
			case 3: // real number
				obj = new JsonValue(value.getDouble());
				break;
			case 4: // string
				obj = new JsonValue(value.getString(false));
				break;
			default:
				obj = new JsonValue();
				break;
		}
		return obj;
	}

	/**
	 * Store a reference to the builder so that when the
	 * depth changes it can detach from its parent.
	 */
	private JsonBuilder m_Builder;

	/**
	 * Depth of the builder so it can know when to detach.
	 */
	private int m_Depth;

	/**
	 * Handle to the root object.
	 */
	private GJson m_Root;

	/**
	 * Handle to the current object.
	 */
	private GJson m_Current;

	/**
	 * The container finished by the latest 'end' event.
	 */
	private GJson m_Previous;

	/**
	 * Stack of open containers.
	 */
	private HalVector m_ContainerStack;

	/**
	 * Stack of pending member keys.
	 */
	private HalVector m_KeyStack;

	/**
	 * Stack of flags telling whether the pending member already has a value.
	 */
	private HalVector m_HasValueStack;
}
