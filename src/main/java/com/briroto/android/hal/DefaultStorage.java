package com.briroto.android.hal;

/**
 * The state storage an app environment has until another is set.
 */
class DefaultStorage implements StateStorage
{
}
