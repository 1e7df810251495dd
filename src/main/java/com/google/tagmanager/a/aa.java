package com.google.tagmanager.a;

/**
 * An enum value of a message: a() gives its number.
 */
public interface aa {
  int a();
}
