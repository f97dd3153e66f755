package app.util;

import java.nio.charset.Charset;

/**
 * Byte-order, bounds-check and rethrow helpers.
 */
final class Util {
	private static final String formatMessage = restore("");
	
	public static final Charset CHARSET = Charset.forName(restore(""));
	
	public static int reverseBytes(int i) {
		return ((i >>> 24)) | ((i >> 8) & 0xff00) | ((i << 8) & 0xff0000) | ((i << 24));
	}

	public static short reverseBytes(short s) {
		int i = s & 0xFFFF;
		return (short) ((i << 8) | (i >>> 8));
	}

	public static void checkOffsetAndCount(long size, long offset, long byteCount) {
		if ((offset | byteCount) < 0 || offset > size || size - offset < byteCount) {
			throw new ArrayIndexOutOfBoundsException(String.format(formatMessage, size, offset, byteCount));
		}
	}

	/**
	 * Rethrows {@code t} even if it is a checked exception that isn't declared. Note that this doesn't upgrade {@code t} to be a {@code
	 * RuntimeException}: the underlying exception information (such as its stack trace) remains unchanged.
	 */
	public static void sneakyThrow(Throwable t) {
		sneakyRethrow(t);
		throw null;
	}

	public static boolean rangeEquals(byte[] a, int aOffset, byte[] b, int bOffset, int byteCount) {
		for (int i = 0; i < byteCount; i++) {
			if (a[i + aOffset] != b[i + bOffset]) return false;
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> void sneakyRethrow(Throwable t) throws T {
		throw (T) t;
	}

	// Decodes an encoded string literal.
	private static String restore(String s) {
    char[] ctab = s.toCharArray();

		for (int idx = 0; idx < ctab.length; idx++)
    {
        int key;
        switch (idx % 5)
        {
            case 0: key = 88; break;
            case 1: key = 30; break;
            case 2: key = 10; break;
            case 3: key = 23; break;
            default: key = 126; break;
        }
        ctab[idx] = (char) (ctab[idx] ^ key);
    }

    return new String(ctab).intern();
	}
	
}
