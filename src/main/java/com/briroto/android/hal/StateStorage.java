package com.briroto.android.hal;

/**
 * Where an app environment keeps its state; no member is called on it.
 */
interface StateStorage
{
}
