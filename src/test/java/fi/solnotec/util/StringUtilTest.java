/*
 * Checks three parts of StringUtil under Robolectric. These are joining of arrays and collections,
 * message digests returned as URL-safe Base64 without padding, and byte counts formatted in SI or
 * binary units.
 */
package fi.solnotec.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class StringUtilTest {

    @Test
    public void join() {
        // The separator goes only between items, never at either end, and an empty array or
        // collection gives the empty string.
        assertEquals("1, 2, 3", StringUtil.join(", ", new int[] {1, 2, 3}));
        assertEquals("a;b", StringUtil.join(";", new String[] {"a", "b"}));
        assertEquals("x-1", StringUtil.join("-", Arrays.asList("x", 1)));
        assertEquals("", StringUtil.join(", ", new int[0]));
        assertEquals("", StringUtil.join(", ", new String[0]));
        assertEquals("", StringUtil.join(", ", Collections.emptyList()));
    }

    @Test
    public void digestsAreUrlSafeBase64WithoutPadding() throws Exception {
        // The expected values are fixed digests of "abc". The URL-safe alphabet shows as '-' and
        // '_'. No '=' padding follows from the lengths: 32 bytes give 43 characters, 20 give 27
        // and 16 give 22.
        assertEquals("ungWv48Bz-pBQUDeXa4iI7ADYaOWF3qctBD_YfIAFa0", StringUtil.getDigestSHA256("abc"));
        assertEquals("qZk-NkcGgWq6PiVxeFDCbJzQ2J0", StringUtil.getDigestSHA1("abc"));
        assertEquals("kAFQmDzST7DWlj99KOF_cg", StringUtil.getDigestMD5("abc"));
        // Several parts digest as their concatenation, in order.
        List<String> parts = new ArrayList<>(Arrays.asList("a", "bc"));
        assertEquals(StringUtil.getDigestSHA256("abc"), StringUtil.getDigestSHA256("a", "bc"));
        assertEquals(StringUtil.getDigestSHA256("abc"), StringUtil.getDigestSHA256(parts));
        assertEquals(StringUtil.getDigestSHA1("abc"), StringUtil.getDigestSHA1("ab".getBytes(), "c".getBytes()));
        assertEquals(StringUtil.getDigestMD5("abc"), StringUtil.getDigestMD5(parts));
        assertEquals(StringUtil.getDigestMD5("abc"), StringUtil.getDigestMD5("abc".getBytes()));
        assertEquals(StringUtil.getDigestSHA1("abc"), StringUtil.getDigestSHA1(parts));
        assertEquals(StringUtil.getDigestSHA256("abc"), StringUtil.getDigestSHA256("abc".getBytes()));
        Collections.reverse(parts);
        // Reversed, the parts digest as "bca", so the result differs: part order matters.
        assertNotEquals(StringUtil.getDigestSHA256("abc"), StringUtil.getDigestSHA256(parts));
        assertNull("no such algorithm", catchDigest("NO-SUCH"));
    }

    /**
     * Returns null only when getDigest throws NoSuchAlgorithmException, which lets the test assert
     * on an unknown algorithm name.
     */
    private static String catchDigest(String algorithm) {
        try {
            return StringUtil.getDigest(algorithm, "abc");
        } catch (java.security.NoSuchAlgorithmException e) {
            return null;
        }
    }

    @Test
    public void humanReadableByteCounts() {
        // Values below the unit base (1000 for SI, 1024 for binary) print as whole bytes with a
        // plain B, negatives included.
        assertEquals("999 B", StringUtil.getHumanReadableByteCount(999, true));
        assertEquals("1023 B", StringUtil.getHumanReadableByteCount(1023, false));
        assertEquals("-5 B", StringUtil.getHumanReadableByteCount(-5, true));
        assertEquals("1.0 kB", StringUtil.getHumanReadableByteCount(1000, true));
        // 1536 / 1024 = 1.5 KiB, and 1500000 / 1000 / 1000 = 1.5 MB, each with one decimal.
        assertEquals("1.5 KiB", StringUtil.getHumanReadableByteCount(1536, false));
        assertEquals("1.5 MB", StringUtil.getHumanReadableByteCount(1500000, true));
        // Long.MAX_VALUE is just under 2^63 bytes, which is 8 EiB, so it rounds to 8.0.
        assertEquals("8.0 EiB", StringUtil.getHumanReadableByteCount(Long.MAX_VALUE, false));
    }
}
