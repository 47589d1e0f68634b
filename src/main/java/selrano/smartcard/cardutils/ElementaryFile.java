package selrano.smartcard.cardutils;

import java.io.ByteArrayOutputStream;

import javax.smartcardio.ResponseAPDU;

import selrano.smartcard.errorhandling.EDocErrorCode;
import selrano.smartcard.errorhandling.EDocException;

/**
 * Transparent EF read with SELECT and READ BINARY.
 */
public class ElementaryFile {
	private static final int CHUNK_SIZE = 256;

	private IsoCard card;
	private int fid;
	private boolean fromMF;

	/**
	 * @param fid file identifier, e.g. 0x2F00
	 * @param fromMF true: select by path from the MF, false: select under the current DF
	 */
	public ElementaryFile(IsoCard card, int fid, boolean fromMF) {
		this.card = card;
		this.fid = fid;
		this.fromMF = fromMF;
	}

	/**
	 * @return the whole file, null if the file cannot be selected
	 */
	public byte[] read() throws EDocException {
		if (!card.selectFile(fid, fromMF)) {
			return null;
		}
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		int offset = 0;
		int ne = CHUNK_SIZE;
		while (true) {
			ResponseAPDU resp = card.readBinary(offset, ne);
			int sw = resp.getSW();
			byte[] data = resp.getData();
			if (sw == 0x6B00) {
				// offset beyond the end of the file
				break;
			}
			if ((sw & 0xFF00) == 0x6C00 && ne != ((sw & 0xFF) == 0 ? 256 : sw & 0xFF)) {
				// wrong Le, SW2 tells the right one
				ne = (sw & 0xFF) == 0 ? 256 : sw & 0xFF;
				continue;
			}
			if (sw != IsoCard.SW_OK && sw != 0x6282) {
				throw new EDocException(EDocErrorCode.CANNOT_READ_DATA,
						String.format("READ BINARY of EF %04X at offset %d failed, SW=%04X", fid, offset, sw));
			}
			content.write(data, 0, data.length);
			offset += data.length;
			// 6282: end of file reached before ne bytes
			if (sw == 0x6282 || data.length < ne) {
				break;
			}
		}
		return content.toByteArray();
	}
}
