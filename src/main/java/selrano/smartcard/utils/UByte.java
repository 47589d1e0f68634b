package selrano.smartcard.utils;

/**
 * to handle unsigned bytes.
 */
public class UByte {
    
    /**
     * Returns the unsigned value.
     * @param b input signed byte
     * @return unsigned byte value
     */
    public static int valueOf(final byte b) {
        return 0xff & b;
    }
}
