/*
 * Static helpers that decode bytes as UTF-8 and fold longs, booleans and lists of elements into
 * int hash codes, using the formulas of the standard Java wrappers and List.hashCode.
 */
package com.google.tagmanager.a;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Helpers for UTF-8 handling and hash code computation.
 */
public final class z {
  public static final byte[] a = new byte[0];
  public static final ByteBuffer b = ByteBuffer.wrap(a);

  public static boolean a(byte[] data) {
    return az.a(data, 0, data.length);
  }

  public static String b(byte[] data) {
    try {
      return new String(data, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException("UTF-8 not supported?", e);
    }
  }

  public static int a(long v) {
      // XOR folds the high 32 bits into the low; e.g. 0x100000002 gives 1 ^ 2 = 3.
      return (int) (v ^ (v >>> 32));
  }

  public static int a(boolean flag) {
      return flag ? 1231 : 1237;
  }

  public static int a(aa element) {
    return element.a();
  }

  public static int a(List list) {
      int hashCode = 1;
      
      for (aa e : (List<aa>) list) {
        // Starting at 1 and multiplying by 31 makes element order matter, and an empty list gives
        // 1.
        hashCode = 31*hashCode + e.a();
      }
      
      return hashCode;
   }
}
