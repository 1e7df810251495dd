package com.briroto.android.hal;

/**
 * Where a module reports its results; no member is called on it.
 */
interface ModuleCallback
{
}
