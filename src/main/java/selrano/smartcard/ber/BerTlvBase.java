package selrano.smartcard.ber;

import selrano.smartcard.errorhandling.EDocErrorCode;
import selrano.smartcard.errorhandling.EDocException;
import selrano.smartcard.utils.ByteArray;

/**
 * BER-TLV parsing (ISO/IEC 7816-4 / X.690): multi-byte tags, short and long form lengths.
 */
public abstract class BerTlvBase {

	/**
	 * @return tag of the first TLV in data, multi-byte tags as one int (e.g. 0x5F20)
	 */
	public static int getTag(byte[] data) throws EDocException {
		return parseHeader(data, 0)[0];
	}

	/**
	 * @return value of the first TLV in data
	 */
	public static byte[] getValue(byte[] data) throws EDocException {
		int[] header = parseHeader(data, 0);
		return ByteArray.range(data, header[1], header[2]);
	}

	/**
	 * @return index of the byte following the TLV that starts at index
	 */
	public static int getNextTlvIndex(byte[] data, int index) throws EDocException {
		int[] header = parseHeader(data, index);
		return header[1] + header[2];
	}

	/**
	 * @return {tag, index of the value, length of the value} of the TLV starting at index
	 */
	protected static int[] parseHeader(byte[] data, int index) throws EDocException {
		int i = index;
		if (data == null || i < 0 || i >= data.length) {
			throw parseError("no TLV at index " + index);
		}
		int tag = data[i++] & 0xFF;
		if ((tag & 0x1F) == 0x1F) {
			int b;
			do {
				if (i >= data.length || i - index >= 4) {
					throw parseError("bad tag at index " + index);
				}
				b = data[i++] & 0xFF;
				tag = (tag << 8) | b;
			} while ((b & 0x80) != 0);
		}
		if (i >= data.length) {
			throw parseError("missing length at index " + index);
		}
		int length = data[i++] & 0xFF;
		if (length > 0x80) {
			int numBytes = length & 0x7F;
			if (numBytes > 3 || i + numBytes > data.length) {
				throw parseError("unsupported length at index " + index);
			}
			length = 0;
			for (int n = 0; n < numBytes; n++) {
				length = (length << 8) | (data[i++] & 0xFF);
			}
		} else if (length == 0x80) {
			throw parseError("indefinite length at index " + index);
		}
		if (length > data.length - i) {
			throw parseError("TLV at index " + index + " is truncated");
		}
		return new int[] { tag, i, length };
	}

	private static EDocException parseError(String message) {
		return new EDocException(EDocErrorCode.PARSE_ERROR, "BER-TLV: " + message);
	}
}
