/*
 * Converts byte arrays to uppercase hex text, compares byte ranges, and searches and replaces byte
 * patterns. find scans for the pattern's first byte and confirms each candidate with the ranged
 * equals. replaceAll calls find repeatedly and copies the gaps and the replacement bytes into one
 * output buffer.
 */
package fi.solnotec.util;

import java.io.ByteArrayOutputStream;

public class ByteArrayUtils {
    //----------------------------------------------------------------------------------------------
    //  CONSTANT FIELDS
    //----------------------------------------------------------------------------------------------
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    //----------------------------------------------------------------------------------------------
    //  STATIC METHODS
    //----------------------------------------------------------------------------------------------

    public final static String toHexString(byte[] array) {
        char[] hexChars = new char[array.length * 2];
        for (int j = 0; j < array.length; ++j) {
            // Masking with 0xFF turns a negative byte into 0..255 before the shift. For example
            // 0xAF is -81 as a byte and becomes 175. Then 175 >>> 4 = 10 picks 'A' and 175 & 0x0F
            // = 15 picks 'F'.
            int v = array[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public final static String toHexString(byte[] array, int start, int length) {
        // A range that runs past the end is cut to the end, so start 2 with length 10 on a 5-byte
        // array hexes only bytes 2 to 4.
        if (start + length > array.length) {
            length = array.length - start;
        }
        char[] hexChars = new char[length * 2];
        for (int j = 0; j < length; ++j) {
            int v = array[start + j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public final static boolean equals(byte[] array1, byte[] array2) {
        if (array1 == null || array2 == null ||
                array1.length == 0 ||
                array1.length != array2.length) {
            return false;
        }
        for (int i = 0; i < array1.length; i++) {
            if (array1[i] != array2[i]) {
                return false;
            }
        }
        return true;
    }

    public final static boolean equals(byte[] array1, int array1Start, byte[] array2, int array2Start, int length) {
        // Returns false when either range would run past its array, so a pattern that overhangs
        // the array's end never matches.
        if (array1 == null || array2 == null ||
                array1Start + length > array1.length ||
                array2Start + length > array2.length) {
            return false;
        }

        for (int i = 0; i < length; i++) {
            if (array1[array1Start + i] != array2[array2Start + i]) {
                return false;
            }
        }
        return true;
    }

    public final static int find(byte[] array, int arrayStart, int arrayLength, byte[] pattern, int patternStart, int patternLength) {
        if (arrayStart + arrayLength > array.length) {
            arrayLength = array.length - arrayStart;
        }
        int maxPosition = arrayStart + arrayLength;
        for (int i = arrayStart; i < maxPosition; i++) {
            // Only positions whose byte equals the pattern's first byte pay for the full
            // comparison.
            if (array[i] == pattern[patternStart]) {
                if (equals(array, i, pattern, patternStart, patternLength)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public final static byte[] replaceAll(byte[] array, byte[] find, byte[] replace) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(array.length);
        int position = 0;
        int findPosition = 0;
        while (position < array.length) {
            // Passing array.length as the length is cut by find's clamp to the bytes left after
            // position. Matches are replaced left to right without overlap. For example "aaa" with
            // find "aa" and replace "b" gives "ba", because the search resumes at index 2, where
            // "aa" no longer fits.
            findPosition = find(array, position, array.length, find, 0, find.length);
            if (findPosition == -1) {
                baos.write(array, position, array.length - position);
                break;
            }
            baos.write(array, position, findPosition - position);
            baos.write(replace, 0, replace.length);
            position = findPosition + find.length;
        }
        return baos.toByteArray();
    }
}
