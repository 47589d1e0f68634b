package selrano.smartcard.crypto;

import java.util.Arrays;

/**
 * Session key (enc and mac keys) for {@link SecureMessaging}
 */
public class SessionKey {
	private byte[] encKey;
	private byte[] macKey;

	/**
	 * @param enc - encryption key in raw form
	 * @param mac - MAC key in raw form
	 */
	public SessionKey(byte[] enc, byte[] mac) {
		encKey = enc;
		macKey = mac;
	}

	/**
	 * @return the encKey
	 */
	public byte[] getEncKey() {
		return encKey;
	}

	/**
	 * @return the macKey
	 */
	public byte[] getMacKey() {
		return macKey;
	}

	@Override
	public String toString() {
		return "SessionKey [encKey=" + Arrays.toString(encKey) + ", macKey="
				+ Arrays.toString(macKey) + "]";
	}

}
