/*
 * Pads byte arrays out to a block boundary, either with zeros only (ANSI) or with a 0x80 marker
 * followed by zeros (ISO). DesPad picks the 8-byte routine from the enum, and the public
 * two-argument DesPadIso takes any block size; each routine builds a pad array and appends it with
 * ByteArray.concatenate.
 */
package selrano.smartcard.crypto;

import selrano.smartcard.errorhandling.EDocErrorCode;
import selrano.smartcard.errorhandling.EDocException;
import selrano.smartcard.utils.ByteArray;

/**
 * Crypto paddings.
 */
public class Paddings
{
    
    public enum DesPaddingEnum {ANSI, ISO}
    
    public static byte[] DesPad(byte[] data, DesPaddingEnum padding) throws EDocException {
        switch (padding) {
            case ANSI:
                return DesPadAnsi(data);
            case ISO:
                return DesPadIso(data);
            default:
                throw new EDocException(EDocErrorCode.INVALID_ARGUMENT, "Unsupported DES padding: " + padding.toString());
        }
    }
    
    private static byte[] DesPadAnsi(byte[] data) {
        // The outer % 8 makes aligned input get no padding, so 16 bytes stay 16, while 13 bytes
        // get 3 zeros to reach 16.
        int padBytesLen = (8 - (data.length % 8)) % 8; //number of bytes needed to pad
        byte[] padBytes = new byte[padBytesLen];
        
        for (int i = 0; i < padBytesLen; i++) {
            padBytes[i] = 0x00;
        }
        
        return ByteArray.concatenate(data, padBytes);
    }
    
    private static byte[] DesPadIso(byte[] data) {
        int padBytesLen = (8 - ((data.length + 1) % 8)) % 8; //number of zero bytes after the 0x80 marker
        // The increment counts the marker, so ISO padding always adds at least one byte: 7 bytes
        // gain 1 (8 total), and 8 bytes gain 8 (16 total).
        padBytesLen++;
        byte[] padBytes = new byte[padBytesLen];
        
        padBytes[0] = (byte) 0x80;
        
        for (int i = 1; i < padBytesLen; i++) {
            padBytes[i] = 0x00;
        }
        
        
        return ByteArray.concatenate(data, padBytes);
    }
    
    public static byte[] DesPadIso(byte[] data, int blocksize) {
        // Same rule for any block size; with blocksize 16 and 20 bytes, 21 % 16 = 5 gives 11 zeros
        // plus the marker, 32 total. A blocksize of zero throws ArithmeticException here.
        int padBytesLen = (blocksize - ((data.length + 1) % blocksize)) % blocksize; //number of zero bytes after the 0x80 marker
        padBytesLen++;
        byte[] padBytes = new byte[padBytesLen];
        
        padBytes[0] = (byte) 0x80;
        
        for (int i = 1; i < padBytesLen; i++) {
            padBytes[i] = 0x00;
        }
        
        
        return ByteArray.concatenate(data, padBytes);
    }
}
