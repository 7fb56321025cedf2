/*
 * Checks ByteArrayUtils hex formatting, whole and ranged equality, bounded search and replace-all
 * on ASCII byte arrays built by b.
 */
package fi.solnotec.util;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.*;

public class ByteArrayUtilsTest {

    /**
     * US-ASCII gives one byte per character, so byte indices equal string indices in the find
     * cases.
     */
    private static byte[] b(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    public void hexAndEquality() {
        byte[] bytes = {0x00, 0x7f, (byte) 0xff, 0x0a};
        // Two uppercase hex digits per byte, with leading zeros kept.
        assertEquals("007FFF0A", ByteArrayUtils.toHexString(bytes));
        // The arguments are offset and length; a length of 10 running past the end stops at the
        // last byte, giving the two bytes from index 2.
        assertEquals("FF0A", ByteArrayUtils.toHexString(bytes, 2, 10));
        assertEquals("7F", ByteArrayUtils.toHexString(bytes, 1, 1));

        assertTrue(ByteArrayUtils.equals(b("abc"), b("abc")));
        assertFalse(ByteArrayUtils.equals(b("abc"), b("abd")));
        assertFalse(ByteArrayUtils.equals(b("abc"), b("ab")));
        assertFalse(ByteArrayUtils.equals(null, b("a")));
        assertFalse("two empty arrays are not equal", ByteArrayUtils.equals(new byte[0], new byte[0]));
        // Compares 3 bytes from offset 1 of the first array with offset 0 of the second: "abc"
        // against "abc".
        assertTrue(ByteArrayUtils.equals(b("xabc"), 1, b("abcy"), 0, 3));
        assertFalse(ByteArrayUtils.equals(b("xabc"), 2, b("abcy"), 0, 3));
    }

    @Test
    public void find() {
        byte[] text = b("one two one two");
        // The arguments are the text, start, end, pattern, pattern offset and pattern length; the
        // result is an index into the text.
        assertEquals(0, ByteArrayUtils.find(text, 0, text.length, b("one"), 0, 3));
        // Starting at 1 skips the match at 0, so the next one, at 8, is found.
        assertEquals(8, ByteArrayUtils.find(text, 1, text.length, b("one"), 0, 3));
        // Only "two" of "xtwo" is searched for, and it is found at 4.
        assertEquals(4, ByteArrayUtils.find(text, 0, text.length, b("xtwo"), 1, 3));
        // End 7 excludes the "one" at 8.
        assertEquals("outside the range", -1, ByteArrayUtils.find(text, 1, 7, b("one"), 0, 3));
        // "two" at 12 would need a fourth byte at index 15, beyond the 15-byte text.
        assertEquals("running past the end", -1, ByteArrayUtils.find(text, 0, text.length, b("twos"), 0, 4));
        assertEquals(-1, ByteArrayUtils.find(text, 0, text.length, b("three"), 0, 5));
    }

    @Test
    public void replaceAll() {
        // Matches are replaced left to right without overlap: "aa" at 0 becomes "b" and the
        // leftover "a" stays.
        assertArrayEquals(b("ba"), ByteArrayUtils.replaceAll(b("aaa"), b("aa"), b("b")));
        assertArrayEquals(b("1 + 1 = two"), ByteArrayUtils.replaceAll(b("one + one = two"), b("one"), b("1")));
        // Replacement text that contains the pattern is not searched again.
        assertArrayEquals(b("<<x>>"), ByteArrayUtils.replaceAll(b("x"), b("x"), b("<<x>>")));
        assertArrayEquals(b("unchanged"), ByteArrayUtils.replaceAll(b("unchanged"), b("zz"), b("y")));
        // An empty replacement deletes each match.
        assertArrayEquals(b("ac"), ByteArrayUtils.replaceAll(b("abc"), b("b"), new byte[0]));
    }
}
