/*
 * Checks the smart-card secure messaging code against values computed here by other means.
 * MAC.CMAC is compared with an RFC 4493 AES-CMAC example. SecureMessaging.decodeResponse is fed a
 * response built with JCE AES and Bouncy Castle CMAC under the same keys and send sequence
 * counter.
 */
package selrano.smartcard.crypto;

import static org.junit.Assert.assertArrayEquals;

import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.smartcardio.ResponseAPDU;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Test;

import selrano.smartcard.cardutils.Apdu;
import selrano.smartcard.utils.ByteArray;

public class SecureMessagingTest {
	/**
	 * The encryption key, also used for the CMAC example.
	 */
	private static final byte[] ENC_KEY = hex("2b7e151628aed2a6abf7158809cf4f3c");
	/**
	 * The key of the response MAC.
	 */
	private static final byte[] MAC_KEY = hex("000102030405060708090a0b0c0d0e0f");

	@Test
	public void cmacOfRfc4493Example() throws Exception {
		assertArrayEquals(hex("070a16b46b4d4144f79bdd9dd04a287c"),
				new MAC.CMAC(ENC_KEY).calculateMAC(hex("6bc1bee22e409f96e93d7e117393172a")));
	}

	@Test
	public void aesResponseIsDecryptedWithIvFromSsc() throws Exception {
		// The send sequence counter starts as 16 zero bytes, and AES is the block cipher.
		SecureMessaging sm = new SecureMessaging(new SessionKey(ENC_KEY, MAC_KEY), new byte[16], new BlockCipherEx.AES());
		Apdu update = new Apdu(0x00, 0xD6, 0x00, 0x00);
		update.setData(hex("0102"));
		// Encoding the command advances the counter, so the card's answer below is built with the
		// next value, 2.
		sm.encodeCommand(update);

		// the card's answer to it (SSC 2): DO'87' with 01 and the data encrypted under IV = E(SSC), DO'99', DO'8E'
		byte[] ssc = hex("00000000000000000000000000000002");
		// The IV is the ECB encryption of the counter under the encryption key.
		Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
		ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ENC_KEY, "AES"));
		Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding");
		cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ENC_KEY, "AES"), new IvParameterSpec(ecb.doFinal(ssc)));
		// In 87 11 01, 0x11 = 17 counts the 01 padding indicator plus 16 bytes of ciphertext;
		// 0a0b0c is ISO-padded with 80 and zeros to one block.
		byte[] do87 = ByteArray.concatenate(hex("871101"), cbc.doFinal(hex("0a0b0c80000000000000000000000000")));
		// DO'99' carries the status word 9000.
		byte[] do99 = hex("99029000");
		CMac cmac = new CMac(new AESEngine());
		cmac.init(new KeyParameter(MAC_KEY));
		// The MAC input is counter (16) + DO'87' (19) + DO'99' (4) = 39 bytes, padded to 48.
		byte[] macInput = Paddings.DesPadIso(ByteArray.concatenate(ByteArray.concatenate(ssc, do87), do99), 16);
		cmac.update(macInput, 0, macInput.length);
		byte[] mac = new byte[16];
		cmac.doFinal(mac, 0);
		// DO'8E' holds the first 8 bytes of the 16-byte CMAC.
		byte[] response = ByteArray.concatenate(ByteArray.concatenate(do87, do99), ByteArray.concatenate(hex("8e08"), ByteArray.range(mac, 0, 8)));

		ResponseAPDU plain = sm.decodeResponse(new ResponseAPDU(ByteArray.concatenate(response, hex("9000"))));
		// The decoded response is the decrypted data without padding, followed by the status word
		// taken from DO'99'.
		assertArrayEquals(hex("0a0b0c9000"), plain.getBytes());
	}

	private static byte[] hex(String s) {
		return HexFormat.of().parseHex(s);
	}
}
