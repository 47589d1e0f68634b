package selrano.smartcard.crypto;

import static org.junit.Assert.assertArrayEquals;

import java.util.HexFormat;

import org.junit.Test;

public class SecureMessagingTest {
	private static final byte[] ENC_KEY = hex("2b7e151628aed2a6abf7158809cf4f3c");

	@Test
	public void cmacOfRfc4493Example() throws Exception {
		assertArrayEquals(hex("070a16b46b4d4144f79bdd9dd04a287c"),
				new MAC.CMAC(ENC_KEY).calculateMAC(hex("6bc1bee22e409f96e93d7e117393172a")));
	}

	private static byte[] hex(String s) {
		return HexFormat.of().parseHex(s);
	}
}
