package selrano.smartcard.ber;

import java.io.ByteArrayOutputStream;

import selrano.smartcard.errorhandling.EDocException;
import selrano.smartcard.utils.ByteArray;

/**
 * One BER-TLV data object; a constructed one (tag bit 0x20) holds further TLVs in its value.
 */
public class BerTlvObject extends BerTlvBase {
	private int tag;
	private byte[] value;
	/** bytes as decoded, so encode() gives back exactly what was read */
	private byte[] encoded;

	public BerTlvObject() {
	}

	public BerTlvObject(int tag, byte[] value) {
		this.tag = tag;
		this.value = value != null ? value : new byte[0];
	}

	/**
	 * Decodes the first TLV of data; bytes after it are ignored.
	 */
	public void decode(byte[] data) throws EDocException {
		int[] header = parseHeader(data, 0);
		tag = header[0];
		value = ByteArray.range(data, header[1], header[2]);
		encoded = ByteArray.range(data, 0, header[1] + header[2]);
	}

	public byte[] encode() {
		if (encoded != null) {
			return encoded.clone();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] tagBytes = tagBytes(tag);
		out.write(tagBytes, 0, tagBytes.length);
		int length = value.length;
		if (length > 0xFFFFFF) {
			throw new IllegalArgumentException("BER-TLV value too long: " + length);
		} else if (length >= 0x10000) {
			out.write(0x83);
			out.write(length >> 16);
			out.write(length >> 8);
		} else if (length >= 0x100) {
			out.write(0x82);
			out.write(length >> 8);
		} else if (length >= 0x80) {
			out.write(0x81);
		}
		out.write(length);
		out.write(value, 0, value.length);
		return out.toByteArray();
	}

	/**
	 * @return the value bytes
	 */
	public byte[] toBytes() {
		return value;
	}

	/**
	 * @return this object or the first nested one (depth first) with the given tag, null if none
	 */
	public BerTlvObject getElementByTag(int tag) throws EDocException {
		if (this.tag == tag) {
			return this;
		}
		if (value == null || (tagBytes(this.tag)[0] & 0x20) == 0) {
			return null;
		}
		int index = 0;
		while (index < value.length) {
			int b = value[index] & 0xFF;
			if (b == 0x00 || b == 0xFF) {
				// padding between data objects
				index++;
				continue;
			}
			int next = getNextTlvIndex(value, index);
			BerTlvObject child = new BerTlvObject();
			child.decode(ByteArray.range(value, index, next - index));
			BerTlvObject found = child.getElementByTag(tag);
			if (found != null) {
				return found;
			}
			index = next;
		}
		return null;
	}

	private static byte[] tagBytes(int tag) {
		int n = 1;
		while (n < 4 && (tag >>> (8 * n)) != 0) {
			n++;
		}
		byte[] retVal = new byte[n];
		for (int i = 0; i < n; i++) {
			retVal[i] = (byte) (tag >>> (8 * (n - 1 - i)));
		}
		return retVal;
	}
}
