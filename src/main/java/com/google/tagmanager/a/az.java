/*
 * Checks that bytes are well-formed UTF-8 by decoding them with a fresh decoder, which reports
 * malformed input as CharacterCodingException by default.
 */
package com.google.tagmanager.a;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;

/**
 * UTF-8 validity check.
 */
final class az {
  private static final Charset UTF_8 = Charset.forName("UTF-8");

  private az() {
  }

  /** Whether bytes[index..limit) is well-formed UTF-8. */
  static boolean a(byte[] bytes, int index, int limit) {
    try {
      // limit is exclusive: for index 2 and limit 5, the wrapped slice is 3 bytes long.
      UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes, index, limit - index));
      return true;
    } catch (CharacterCodingException e) {
      return false;
    }
  }
}
