package selrano.smartcard.utils;

import java.util.Arrays;

import org.apache.commons.codec.binary.Hex;

/**
 * Byte array helpers.
 */
public class ByteArray {

    public static String toHexString(byte[] data) {
        return data == null ? "null" : Hex.encodeHexString(data).toUpperCase();
    }

    /**
     * @return true if both arrays hold the same bytes
     */
    public static boolean compare(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    /**
     * @return the bytes from index to the end
     */
    public static byte[] fromIndex(byte[] data, int index) {
        return Arrays.copyOfRange(data, index, data.length);
    }

    /**
     * @return length bytes starting at from
     */
    public static byte[] range(byte[] data, int from, int length) {
        if (from < 0 || length < 0 || from + length > data.length) {
            throw new IndexOutOfBoundsException("range(" + from + ", " + length + ") of " + data.length + " bytes");
        }
        return Arrays.copyOfRange(data, from, from + length);
    }

    public static byte[] concatenate(byte[] a, byte[] b) {
        byte[] retVal = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, retVal, a.length, b.length);
        return retVal;
    }
}
