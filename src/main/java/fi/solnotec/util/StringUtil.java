package fi.solnotec.util;

import android.util.Base64;
import android.util.Log;

import fi.solnotec.log.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

/**
 * This class provides shortcuts and additional functionalities for Strings.
 */
public class StringUtil
{
	private final static String TAG = "StringUtil";

	//=== Public Methods =================================================================================================================

	/**
	 * Static method. Returns a string which contains the given integers, separated by the separator.
	 * If the array is empty, the method will return an empty string.
	 *
	 * @param sep Separator. Can also contain multiple characters.
	 * @param array an array with integers.
	 *
	 * @return String in format "obj1 + sep + obj2 ... + sep + objN".
	 */
	public static String join(final String sep, int[] array)
	{
		// A null array throws NullPointerException here.
		if (array.length == 0)
		{
			return "";
		}

		final StringBuilder stringBuilder = new StringBuilder();
		// The first item is written without a separator, so n items get n - 1 separators: join(",
		// ", {1, 2, 3}) gives "1, 2, 3".
		stringBuilder.append(Integer.toString(array[0]));

		for (int i = 1; i < array.length; i++)
		{
			stringBuilder.append(sep).append(array[i]);
		}

		return stringBuilder.toString();
	}

	/**
	 * Simple util class method that concatenates a collection of objects into a single nicely separated string. The objects must support toString() method.
	 * If no objects are in the collection, the method will return an empty string.
	 *
	 * @param sep the separator to place between the items, such as ", " or ";".
	 * @param collection a Java Collection that contains the objects.
	 *
	 * @return the combined string with separators.
	 */
	public static <T> String join(final String sep, final Collection<? extends Object> collection)
	{
		// This check is needed because it.next() on an empty collection would throw
		// NoSuchElementException. Each element's toString() is called, so a null element throws
		// NullPointerException.
		if (collection.size() == 0)
		{
			return "";
		}

		final StringBuilder stringBuilder = new StringBuilder();
		final Iterator<?> it = collection.iterator();

		stringBuilder.append(it.next().toString());

		while (it.hasNext())
		{
			stringBuilder.append(sep).append(it.next().toString());
		}

		return stringBuilder.toString();
	}

	/**
	 * Static method. Returns a string which contains the given strings, separated by the separator.
	 * If the array is empty, the method will return an empty string.
	 *
	 * @param sep Separator. Can also contain multiple characters.
	 * @param array an array with strings.
	 *
	 * @return String in format "obj1 + sep + obj2 ... + sep + objN".
	 */
	public static <T> String join(final String sep, String[] array)
	{
		if (array.length == 0)
		{
			return "";
		}

		final StringBuilder stringBuilder = new StringBuilder();
		// A null element throws NullPointerException through toString().
		stringBuilder.append(array[0].toString());

		for (int i = 1; i < array.length; i++)
		{
			stringBuilder.append(sep).append(array[i].toString());
		}

		return stringBuilder.toString();
	}

	/**
	 * Gets the MD5 digest of the given strings.
	 *
	 * @param base strings to digest, in order.
	 * @return Base64 encoded digest, or null if the algorithm is not available.
	 */
	public static String getDigestMD5(String... base)
	{
		String digest = null;
		try
		{
			// Each wrapper in this family logs the stack trace and returns null instead of
			// throwing when the algorithm is missing, so callers must check for null.
			digest = getDigest("MD5", base);
		}
		catch (NoSuchAlgorithmException ex)
		{
			Logger.logE(TAG, Log.getStackTraceString(ex));
		}
		return digest;
	}

	/**
	 * Gets the MD5 digest of the given binary data.
	 *
	 * @param base data to digest, in order.
	 * @return Base64 encoded digest, or null if the algorithm is not available.
	 */
	public static String getDigestMD5(byte[]... base)
	{
		String digest = null;
		try
		{
			digest = getDigest("MD5", base);
		}
		catch (NoSuchAlgorithmException ex)
		{
			Logger.logE(TAG, Log.getStackTraceString(ex));
		}
		return digest;
	}

	/**
	 * Gets the MD5 digest of the given strings.
	 *
	 * @param base strings to digest, in iteration order.
	 * @return Base64 encoded digest, or null if the algorithm is not available.
	 */
	public static String getDigestMD5(Collection<String> base)
	{
		String digest = null;
		try
		{
			digest = getDigest("MD5", base);
		}
		catch (NoSuchAlgorithmException ex)
		{
			Logger.logE(TAG, Log.getStackTraceString(ex));
		}
		return digest;
	}

	/**
	 * Gets the SHA-256 digest of the given strings.
	 *
	 * @param base strings to digest, in order.
	 * @return Base64 encoded digest, or null if the algorithm is not available.
	 */
	public static String getDigestSHA256(String... base)
	{
		String digest = null;
		try
		{
			digest = getDigest("SHA-256", base);
		}
		catch (NoSuchAlgorithmException ex)
		{
			Logger.logE(TAG, Log.getStackTraceString(ex));
		}
		return digest;
	}

	/**
	 * Gets the SHA-256 digest of the given binary data.
	 *
	 * @param base data to digest, in order.
	 * @return Base64 encoded digest, or null if the algorithm is not available.
	 */
	public static String getDigestSHA256(byte[]... base)
	{
		String digest = null;
		try
		{
			digest = getDigest("SHA-256", base);
		}
		catch (NoSuchAlgorithmException ex)
		{
			Logger.logE(TAG, Log.getStackTraceString(ex));
		}
		return digest;
	}

	/**
	 * Gets the SHA-256 digest of the given strings.
	 *
	 * @param base strings to digest, in iteration order.
	 * @return Base64 encoded digest, or null if the algorithm is not available.
	 */
	public static String getDigestSHA256(Collection<String> base)
	{
		String digest = null;
		try
		{
			digest = getDigest("SHA-256", base);
		}
		catch (NoSuchAlgorithmException ex)
		{
			Logger.logE(TAG, Log.getStackTraceString(ex));
		}
		return digest;
	}

	/**
	 * Gets the SHA-1 digest of the given strings.
	 *
	 * @param base strings to digest, in order.
	 * @return Base64 encoded digest, or null if the algorithm is not available.
	 */
	public static String getDigestSHA1(String... base)
	{
		String digest = null;
		try
		{
			digest = getDigest("SHA-1", base);
		}
		catch (NoSuchAlgorithmException ex)
		{
			Logger.logE(TAG, Log.getStackTraceString(ex));
		}
		return digest;
	}

	/**
	 * Gets the SHA-1 digest of the given binary data.
	 *
	 * @param base data to digest, in order.
	 * @return Base64 encoded digest, or null if the algorithm is not available.
	 */
	public static String getDigestSHA1(byte[]... base)
	{
		String digest = null;
		try
		{
			digest = getDigest("SHA-1", base);
		}
		catch (NoSuchAlgorithmException ex)
		{
			Logger.logE(TAG, Log.getStackTraceString(ex));
		}
		return digest;
	}

	/**
	 * Gets the SHA-1 digest of the given strings.
	 *
	 * @param base strings to digest, in iteration order.
	 * @return Base64 encoded digest, or null if the algorithm is not available.
	 */
	public static String getDigestSHA1(Collection<String> base)
	{
		String digest = null;
		try
		{
			digest = getDigest("SHA-1", base);
		}
		catch (NoSuchAlgorithmException ex)
		{
			Logger.logE(TAG, Log.getStackTraceString(ex));
		}
		return digest;
	}

	/**
	 * Gets the digest of the given strings (their default charset bytes).
	 *
	 * @param algorithm String with the algorithm. For example "MD5", "SHA-256", "SHA-1", ...
	 * @param base strings to digest, in order.
	 * @return Base64 encoded digest.
	 * @throws NoSuchAlgorithmException if the algorithm is not available.
	 */
	public static String getDigest(String algorithm, String... base) throws NoSuchAlgorithmException
	{
		MessageDigest digest = java.security.MessageDigest.getInstance(algorithm);
		for(String s : base)
		{
			// The strings are fed one after another with no separator, so ("ab", "c") and ("a",
			// "bc") give the same digest. getBytes() uses the platform default charset. An empty
			// argument list gives the digest of zero bytes.
			digest.update(s.getBytes());
		}

		byte[] digestData = digest.digest();

		return getDigest(digestData);
	}

	/**
	 * Gets the digest of the given binary data.
	 *
	 * @param algorithm String with the algorithm. For example "MD5", "SHA-256", "SHA-1", ...
	 * @param base data to digest, in order.
	 * @return Base64 encoded digest.
	 * @throws NoSuchAlgorithmException if the algorithm is not available.
	 */
	public static String getDigest(String algorithm, byte[]... base) throws NoSuchAlgorithmException
	{
		MessageDigest digest = java.security.MessageDigest.getInstance(algorithm);
		for(byte[] b : base)
		{
			digest.update(b);
		}

		byte[] digestData = digest.digest();

		return getDigest(digestData);
	}

	/**
	 * Gets the digest of the given strings (their default charset bytes).
	 *
	 * @param algorithm String with the algorithm. For example "MD5", "SHA-256", "SHA-1", ...
	 * @param base strings to digest, in iteration order.
	 * @return Base64 encoded digest.
	 * @throws NoSuchAlgorithmException if the algorithm is not available.
	 */
	public static String getDigest(String algorithm, Collection<String> base) throws NoSuchAlgorithmException
	{
		MessageDigest digest = java.security.MessageDigest.getInstance(algorithm);
		for(String s : base)
		{
			// Same rules as the varargs version. The result follows the collection's iteration
			// order, so the same strings in another order give another digest.
			digest.update(s.getBytes());
		}

		byte[] digestData = digest.digest();

		return getDigest(digestData);
	}

	/**
	 * Encodes the given digest as URL safe Base64 without padding or line wrapping.
	 *
	 * @param base digest bytes.
	 * @return encoded digest.
	 * @throws NoSuchAlgorithmException never thrown by this method itself.
	 */
	public static String getDigest(byte[] base) throws NoSuchAlgorithmException
	{
		// The encoding uses "-" and "_" instead of "+" and "/", with no trailing "=" and no line
		// breaks, so the result fits in a URL or file name. A 32 byte SHA-256 digest gives 43
		// characters, a 20 byte SHA-1 digest 27 and a 16 byte MD5 digest 22.
		return android.util.Base64.encodeToString(base, android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
	}

	/**
	 * Formats the given byte count (bytes) to human readable format.
	 *
	 * @param bytes according to this value, the boundary is decided (1 kB / 1 KiB, 1 MB / 1 MiB, etc).
	 * @param si set true if you want to use standard International System units. To use JEDEC memory size convention, set the flag false.
	 * @return formatted string. For example 63.5 kB or 5.3 MiB.
	 */
	public static String getHumanReadableByteCount(long bytes, boolean si)
	{
		int unit = si ? 1000 : 1024;
		// Values below one unit, negative values included, are printed as whole bytes with no
		// prefix.
		if (bytes < unit)
		{
			return bytes + " B";
		}
		// exp is the largest power of unit not above bytes. Example: 1536 with si false gives exp
		// 1, prefix "Ki" and "1.5 KiB"; 1500000 with si true gives exp 2 and "1.5 MB".
		// Long.MAX_VALUE gives exp 6, the last prefix 'E'.
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		// exp is at least 1 here, so charAt(exp - 1) picks from the prefix list; the binary form
		// adds "i", as in "MiB".
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		// Locale.US keeps the decimal point a dot whatever the device locale.
		return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}
}
