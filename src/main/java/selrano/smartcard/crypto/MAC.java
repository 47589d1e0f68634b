/*
 * Computes and checks message authentication codes with Bouncy Castle. The choice is either ISO
 * 9797-1 algorithm 3 over DES, with ISO 7816-4 or zero padding, or CMAC over AES. The Mac engine
 * is picked by name once at construction. The key and IV are mutable fields applied on every
 * calculateMAC call, which reinitialises the engine. verify recomputes the MAC and compares it.
 * Subclasses preset the algorithm, key and IV.
 */
package selrano.smartcard.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.engines.AESFastEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import selrano.smartcard.errorhandling.EDocErrorCode;
import selrano.smartcard.errorhandling.EDocException;
import selrano.smartcard.utils.ByteArray;

public class MAC
{
    /**
     * This single engine is reused and reinitialised by every calculateMAC call.
     */
    protected Mac mac;
    protected byte[] symmetrickey;
    /**
     * Defaults to eight zero bytes, so DES-based instances use a zero IV unless it is changed.
     */
    protected byte[] iv = new byte[8];
    
    
    public byte[] getSymmetrickey() {
        return this.symmetrickey;
    }
    
    public void setSymmetrickey(byte[] symmetrickey) {
        this.symmetrickey = symmetrickey;
    }
    
    
    public byte[] getIv() {
        return this.iv;
    }
    
    /**
     * Eight bytes matches the DES block size used by ISO9797Alg3Mac.
     */
    public void setIv(byte[] iv) throws EDocException {
        if (iv.length != 8)
            throw new EDocException(EDocErrorCode.INVALID_ARGUMENT, "IV must be 8bytes long");
        this.iv = iv;
    }
    
    
    /**
     * ISO selects ISO 7816-4 padding. ANSI builds ISO9797Alg3Mac without a padding object, so
     * Bouncy Castle pads with zeros. OTHER is accepted only for cmac.
     */
    public enum MACPadding {
        ANSI, ISO, OTHER
    }
    
    
    /**
     * Passes OTHER, so only "cmac" works with this constructor; "ISO9797Alg3" throws "Unknown mac
     * padding".
     */
    public MAC(String macName)
    throws NoSuchAlgorithmException, NoSuchProviderException, EDocException {
        this.mac = createMac(macName, MACPadding.OTHER);
    }
    
    public MAC(String macName, MACPadding padding) throws EDocException {
        this.mac = createMac(macName, padding);
    }
    
    
    /**
     * Names are matched ignoring case, so "CMAC" and "cmac" both select CMac.
     */
    private Mac createMac(String name, MACPadding padding) throws EDocException {
        if (name.equalsIgnoreCase("ISO9797Alg3")) {
            if (padding.equals(MACPadding.ISO))
                return new ISO9797Alg3Mac(new DESEngine(), new ISO7816d4Padding());
            else if (padding.equals(MACPadding.ANSI))
                return new ISO9797Alg3Mac(new DESEngine());
            else
                throw new EDocException(EDocErrorCode.INVALID_ARGUMENT, "Unknown mac padding");
        } else if (name.equalsIgnoreCase("cmac")) {
            return new CMac(new AESFastEngine());
        } else
            throw new EDocException(EDocErrorCode.INVALID_ARGUMENT, "Unknown mac name");
    }
    
    public byte[] calculateMAC(byte[] rawData)
    throws EDocException, InvalidKeyException, InvalidAlgorithmParameterException {
        if (this.symmetrickey == null)
            throw new EDocException(EDocErrorCode.INVALID_ARGUMENT, "Key is not set");
        CipherParameters keyParams = new KeyParameter(this.symmetrickey);
        // CMac accepts only a plain key parameter, which is why the CMAC subclass sets iv to null.
        if (this.iv != null)
            keyParams = new ParametersWithIV(keyParams, this.iv);
        mac.init(keyParams);
        mac.update(rawData, 0, rawData.length);
        // The MAC size is 8 bytes for ISO9797Alg3Mac and 16 for AES CMac.
        byte[] retVal = new byte[mac.getMacSize()];
        int bytesProcessed = mac.doFinal(retVal, 0);
        retVal = ByteArray.range(retVal, 0, bytesProcessed);
        return retVal;
    }
    
    
    /**
     * Returns false on a length mismatch, or at the first differing byte.
     */
    public boolean verify(byte[] orgData, byte[] macData)
    throws InvalidKeyException, InvalidAlgorithmParameterException, EDocException {
        byte[] newMac = this.calculateMAC(orgData);
        if (newMac.length != macData.length)
            return false;
        for (int i = 0; i < newMac.length; i++)
            if (newMac[i] != macData[i])
                return false;
        return true;
    }
    
    
    public static class X919MAC extends MAC {
        public X919MAC(MACPadding padd)
        throws NoSuchAlgorithmException, NoSuchProviderException, EDocException {
            super("ISO9797Alg3", padd);
        }
        
        public X919MAC(byte[] symmetricKey)
        throws NoSuchAlgorithmException, NoSuchProviderException, EDocException {
            // Defaults to ISO 7816-4 padding.
            this(MACPadding.ISO);
            this.symmetrickey = symmetricKey;
        }
        
        public X919MAC(byte[] symmetricKey, byte[] iv)
        throws NoSuchAlgorithmException, NoSuchProviderException, EDocException {
            this(symmetricKey);
            // Assigned directly, so the 8-byte check in setIv is skipped.
            this.iv = iv;
        }
        
        public X919MAC(byte[] symmetricKey, byte[] iv, MACPadding padd)
        throws NoSuchAlgorithmException, NoSuchProviderException, EDocException {
            this(padd);
            this.symmetrickey = symmetricKey;
            this.iv = iv;
        }
    }
    
    
    public static class CMAC extends MAC {
        public CMAC(byte[] symmetricKey)
        throws NoSuchAlgorithmException, NoSuchProviderException, EDocException {
            // Uses the one-argument constructor, which passes OTHER padding, the only padding that
            // constructor accepts for cmac.
            super("cmac");
            this.symmetrickey = symmetricKey;
            this.iv = null;
        }
    }
    
    
}
