/*
 * Wraps a Bouncy Castle block cipher, unpadded or padded, for one-shot encryption and decryption
 * of whole byte arrays. The key and IV are mutable fields set before use, and each encrypt or
 * decrypt call reinitialises the shared cipher from them, so one instance can switch direction
 * between calls. The TripleDES and AES subclasses choose the engine in CBC mode. AES also derives
 * an IV by encrypting a 16-byte send sequence counter under a zero IV.
 */
package selrano.smartcard.crypto;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.BlockCipherPadding;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import selrano.smartcard.errorhandling.EDocErrorCode;
import selrano.smartcard.errorhandling.EDocException;
import selrano.smartcard.utils.ByteArray;

public class BlockCipherEx
{
    
    /**
     * Is a PaddedBufferedBlockCipher when a padding is given, else a plain BufferedBlockCipher. It
     * is reused by every call to process.
     */
    protected BufferedBlockCipher cipher;
    /**
     * When null, process passes only the key to the cipher, with no ParametersWithIV.
     */
    protected byte[] iv;
    protected byte[] symmetricKey;
    
    
    public byte[] getIv() {
        return iv;
    }
    
    /**
     * The length must equal the cipher's block size: 8 bytes for TripleDES and 16 for AES.
     */
    public void setIv(byte[] iv) throws EDocException {
        if (iv.length != this.cipher.getBlockSize())
            throw new EDocException(EDocErrorCode.INVALID_ARGUMENT, "IV must be " + this.cipher.getBlockSize() + " bytes length");
        this.iv = iv;
    }
    
    public byte[] getSymmetricKey() {
        return symmetricKey;
    }
    
    /**
     * The length is not checked here; the engine checks it when process calls init.
     */
    public void setSymmetricKey(byte[] key) {
        this.symmetricKey = key;
    }
    
    public BlockCipher getUnderlyingCipher() {
        return cipher.getUnderlyingCipher();
    }
    
    
    /**
     * Without padding, doFinal throws DataLengthException unless the input is a whole number of
     * blocks.
     */
    protected BlockCipherEx(BlockCipher blockCipher) {
        cipher = new BufferedBlockCipher(blockCipher);
    }
    
    /**
     * Padding is added when encrypting and removed when decrypting, inside doFinal.
     */
    protected BlockCipherEx(BlockCipher blockCipher, BlockCipherPadding padding) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
        cipher = new PaddedBufferedBlockCipher(blockCipher, padding);
    }
    
    
    /**
     * @param rawData data to encrypt
     * @return encrypted data
     */
    public byte[] encrypt(byte[] rawData) throws DataLengthException, IllegalStateException, InvalidCipherTextException, EDocException {
        return process(rawData, true);
    }
    
    /**
     * @param encryptedData data to decrypt
     * @return decrypted data
     */
    public byte[] decrypt(byte[] encryptedData) throws DataLengthException, IllegalStateException, InvalidCipherTextException, EDocException {
        return process(encryptedData, false);
    }
    
    private byte[] process(byte[] input, boolean forEncryption) throws DataLengthException, IllegalStateException, InvalidCipherTextException, EDocException {
        if (symmetricKey == null)
            throw new EDocException(EDocErrorCode.INVALID_VALUE, "Key is not set");
        
        CipherParameters keyParams = new KeyParameter(symmetricKey);
        if (iv != null) {
            keyParams = new ParametersWithIV(keyParams, iv);
        }
        // init resets the cipher, so nothing buffered by an earlier call carries over, and the CBC
        // chain restarts from the IV on every call.
        cipher.init(forEncryption, keyParams);
        // This is an upper bound, not the exact size. For padded TripleDES, 10 input bytes give
        // 16. Decrypting 16 bytes also reports 16, even though removing the padding leaves fewer,
        // which is why the result is trimmed below.
        int outputLength = cipher.getOutputSize(input.length);
        byte[] output = new byte[outputLength];
        int bytesProcessed;
        
        bytesProcessed = cipher.processBytes(input, 0, input.length, output, 0);
        
        // Flushes the last block and adds or strips padding. On decryption, bad padding raises
        // InvalidCipherTextException.
        bytesProcessed += cipher.doFinal(output, bytesProcessed);
        
        // Keeps only the first bytesProcessed bytes, dropping the unused tail of the upper-bound
        // buffer.
        output = ByteArray.range(output, 0, bytesProcessed);
        
        return output;
    }
    
    
    /**
     * The no-argument form uses ISO 7816-4 padding: an 0x80 byte, then zeros up to the block
     * boundary.
     */
    public static class TripleDES extends BlockCipherEx {
        public TripleDES()
        throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
            super(new CBCBlockCipher(new DESedeEngine()), new ISO7816d4Padding());
        }
        
        public TripleDES(BlockCipherPadding padding)
        throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
            super(new CBCBlockCipher(new DESedeEngine()), padding);
        }
    }
    
    public static class AES extends BlockCipherEx {
        /**
         * Unlike TripleDES, the no-argument AES is unpadded, so its inputs must be multiples of 16
         * bytes.
         */
        public AES() {
            super(new CBCBlockCipher(new AESEngine()));
        }
        
        public AES(BlockCipherPadding padding)
        throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
            super(new CBCBlockCipher(new AESEngine()), padding);
        }
        
        
        public byte[] getEncIV(byte[] macSSC)
        throws EDocException, DataLengthException, IllegalStateException, InvalidCipherTextException {
            // The zero IV is assigned before the checks and bypasses setIv. It stays in place
            // afterwards, even when a check throws.
            this.iv = new byte[16];
            
            if (macSSC.length != 16)
                throw new EDocException(EDocErrorCode.INVALID_ARGUMENT, "Invalid MAC send sequence counter length");
            
            if (this.symmetricKey == null)
                throw new EDocException(EDocErrorCode.INVALID_VALUE, "Symmetric key not set");
            
            // With the unpadded AES and a zero IV, the 16-byte counter encrypts to exactly one
            // 16-byte block.
            return this.encrypt(macSSC);
        }
        
        
    }
    
    
}
