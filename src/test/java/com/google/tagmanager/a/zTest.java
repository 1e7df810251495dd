/*
 * Feeds byte arrays, longs, booleans and lists to static methods of this package and compares
 * their answers with the JDK. The expected strings come from String's UTF-8 encoding, and the
 * expected hashes from Long.hashCode, Boolean.hashCode and List.hashCode.
 */
package com.google.tagmanager.a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class zTest {
    /**
     * Casting an int to byte keeps its low 8 bits, so 0xC0 becomes the byte -64.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    public void checksAndDecodesUtf8() {
        // The text holds characters of 2, 3 and 4 UTF-8 bytes (å, 東, 😀) plus two ", " pairs, 13
        // bytes in all.
        byte[] text = "å, 東, 😀".getBytes(StandardCharsets.UTF_8);
        assertTrue(z.a(text));
        assertEquals("å, 東, 😀", z.b(text));
        // The field passed here is the one checked below to be empty, so an empty array is
        // expected to pass.
        assertTrue(z.a(z.a));
        assertFalse(z.a(bytes(0xC0, 0xAF)));          // overlong '/'
        assertFalse(z.a(bytes(0xED, 0xA0, 0x80)));    // a surrogate
        assertFalse(z.a(bytes(0xE6, 0x9D)));          // cut off
        assertFalse(z.a(bytes(0xF4, 0x90, 0x80, 0x80))); // above U+10FFFF
        assertArrayEquals(new byte[0], z.a);
        assertEquals(0, z.b.remaining());
    }

    @Test
    public void hashesLikeTheJavaTypes() {
        // Long.hashCode XORs the high and low 32 bits of the value.
        assertEquals(Long.hashCode(0x123456789ABCDEFL), z.a(0x123456789ABCDEFL));
        // Boolean.hashCode gives 1231 for true and 1237 for false.
        assertEquals(Boolean.hashCode(true), z.a(true));
        assertEquals(Boolean.hashCode(false), z.a(false));
        aa two = () -> 2;
        aa seven = () -> 7;
        assertEquals(7, z.a(seven));
        // The expected value follows List.hashCode: start at 1, then 31*1+2 = 33, then 31*33+7 =
        // 1030.
        assertEquals(Arrays.asList(2, 7).hashCode(), z.a(Arrays.asList(two, seven)));
        // An empty list hashes to List.hashCode's starting value, 1.
        assertEquals(1, z.a(Collections.emptyList()));
    }
}
