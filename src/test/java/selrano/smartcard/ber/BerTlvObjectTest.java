/*
 * Decodes and encodes BER-TLV bytes with BerTlvObject and BerTlvBase, using byte strings that
 * hex() parses from spaced hex. It covers long-form lengths, finding a tag inside nested
 * constructed objects, walking a run of records that ends in 00 padding, and two- and three-byte
 * tags.
 */
package selrano.smartcard.ber;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import org.junit.Test;

import selrano.smartcard.utils.ByteArray;

public class BerTlvObjectTest {

	@Test
	public void longFormLength() throws Exception {
		byte[] v200 = new byte[200], v300 = new byte[300];
		Arrays.fill(v200, (byte) 1);
		Arrays.fill(v300, (byte) 2);
		BerTlvObject obj = new BerTlvObject();
		// 81 means one length byte follows: 0xC8 = 200, the value's size; toBytes returns the
		// value without tag or length.
		obj.decode(ByteArray.concatenate(hex("53 81 C8"), v200));
		assertArrayEquals(v200, obj.toBytes());
		// 82 means two length bytes: 0x012C = 300; decoding again on the same object replaces the
		// earlier value.
		obj.decode(ByteArray.concatenate(hex("53 82 01 2C"), v300));
		assertArrayEquals(v300, obj.toBytes());
		// Encoding 300 bytes produces the same 82 01 2C form.
		assertArrayEquals(ByteArray.concatenate(hex("53 82 01 2C"), v300), new BerTlvObject(0x53, v300).encode());
	}

	@Test
	public void nestedTemplateLookup() throws Exception {
		BerTlvObject obj = new BerTlvObject();
		// 61 0D is a 13-byte template holding 50 02 "AB" and 73 07, and 73 in turn holds 4F 05
		// with the AID, so the lookup descends through two levels.
		obj.decode(hex("61 0D 50 02 41 42 73 07 4F 05 A0 00 00 00 01"));
		assertArrayEquals(hex("A0 00 00 00 01"), obj.getElementByTag(0x4F).toBytes());
		// the value of a primitive object is not searched
		obj.decode(hex("61 05 53 03 4F 01 99"));
		assertNull(obj.getElementByTag(0x4F));
	}

	@Test
	public void recordsInARow() throws Exception {
		// the second record uses a non-minimal long form length, then 00 padding
		byte[] dir = hex("61 03 4F 01 11 61 81 03 4F 01 22 61 04 4F 02 33 33 00 00");
		List<String> aids = new ArrayList<String>();
		// The walk stops at the end of the bytes or at a leading 00, which is padding and not a
		// tag.
		while (dir.length > 0 && dir[0] != 0x00) {
			BerTlvObject obj = new BerTlvObject();
			obj.decode(dir);
			aids.add(ByteArray.toHexString(obj.getElementByTag(0x4F).toBytes()));
			// The next record is reached by skipping encode().length bytes, so for the 61 81 03
			// record this lands on the third 61 only if the encoding is 6 bytes long, as it was
			// read.
			dir = ByteArray.fromIndex(dir, obj.encode().length);
		}
		assertEquals(Arrays.asList("11", "22", "3333"), aids);
	}

	@Test
	public void multiByteTag() throws Exception {
		// 5F has all five low tag bits set, so the tag continues; 2D has its top bit clear and
		// ends it: tag 0x5F2D, length 2, 5 bytes in all.
		byte[] data = hex("5F 2D 02 73 6B BF 81 02 03 4F 01 07");
		assertEquals(0x5F2D, BerTlvBase.getTag(data));
		assertEquals(5, BerTlvBase.getNextTlvIndex(data, 0));
		assertArrayEquals(ByteArray.range(data, 0, 5), new BerTlvObject(0x5F2D, hex("73 6B")).encode());
		// BF 81 02: 81 has its top bit set, so one more byte follows; the tag has the constructed
		// bit set and holds 4F 01 07.
		assertEquals(0xBF8102, BerTlvBase.getTag(ByteArray.fromIndex(data, 5)));
		BerTlvObject obj = new BerTlvObject();
		obj.decode(ByteArray.fromIndex(data, 5));
		assertArrayEquals(hex("07"), obj.getElementByTag(0x4F).toBytes());
	}

	/**
	 * The spaces are removed because HexFormat.parseHex accepts only hex digits.
	 */
	private static byte[] hex(String s) {
		return HexFormat.of().parseHex(s.replace(" ", ""));
	}
}
