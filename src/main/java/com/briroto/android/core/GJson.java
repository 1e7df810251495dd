package com.briroto.android.core;

import java.util.Enumeration;

/**
 * A JSON value with typed accessors for its elements and keys.
 */
public interface GJson extends GCommon {
	/**
	 * Gets the number of elements contained in this GJson object.
	 * @return the number of elements
	 */
	int					size();

	/**
	 * Gets the type of this GJson object.
	 * @return the type of GJson object
	 */
	int					getType();

	// Is Type methods
	/**
	 * Is true if this GJson object represents a null value.
	 */
	boolean				isNullValue();
	/**
	 * Is true if this GJson object represents a boolean value.
	 */
	boolean				isBooleanValue();
	/**
	 * Is true if this GJson object represents a number value.
	 */
	boolean				isNumberValue();
	/**
	 * Is true if this GJson object represents a string value.
	 */
	boolean				isStringValue();
	/**
	 * Is true if this GJson object represents an object value.
	 */
	boolean				isObjectValue();
	/**
	 * Is true if this GJson object represents a long value.
	 */
	boolean				isLongValue();
	/**
	 * Is true if this GJson object represents an empty value.
	 */
	boolean				isEmptyValue();
	/**
	 * Accessors take no argument, an int index or a String key.
	 */
	boolean				hasKey(String key);
	boolean				isNullKey(String key);

	void				reset();
	GJson getObject(String key);

	void				setNullAt(int idx);
	void				setDouble(double val);
	void				set(long val);
	void				set(boolean val);
	void				removeObject(GJson val);

	String				getString();
	String				getString(int idx);
	String				getString(String key);
	boolean				hasValueAt(int idx);
	void				putStringAt(int idx, String val);
	void				put(String key, String val);
	boolean				isArray();
	double				getDouble();
	boolean				getBool();
	double				getDouble(int idx);
	double				getDouble(String key);

	void				pushLong(long val);

	void				putDoubleAt(int idx, double val);
	void				putLongAt(int idx, long val);
	void				put(int idx, boolean val);

	/**
	 * Overloads resolve by static argument type. put(key, 5) picks the long version, because int
	 * widens to long more specifically than to double. put(key, 5f) picks double.
	 */
	void				put(String key, double val);
	void				put(String key, long val);


	void				pushDouble(double val);

	long				getLong();
	long				getLong(int idx);
	long				getLong(String key);


	Enumeration			getKeys();
	void				setString(String val);
	void				pushString(String val);

	GJson				getObjectAt(int idx);
	void				putNull(String key);
	void				put(String key, boolean val);

	void				insertObjectAt(int idx, GJson val);
	void				putObject(String key, GJson val);

	void				putObjectAt(int idx, GJson val);
	void				addObject(GJson val);
	void				pushBoolean(boolean val);

	void				remove(int idx);
	void				remove(String key);
}
