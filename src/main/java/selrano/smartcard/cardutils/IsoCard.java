package selrano.smartcard.cardutils;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import selrano.smartcard.errorhandling.EDocErrorCode;
import selrano.smartcard.errorhandling.EDocException;
import selrano.smartcard.ifd.SCardReader;
import selrano.smartcard.utils.ILoggerEx;
import selrano.smartcard.utils.LoggerEx;

/**
 * ISO/IEC 7816-4 commands (SELECT, READ BINARY) sent through an {@link SCardReader}.
 */
public class IsoCard {
	private final ILoggerEx log = LoggerEx.getLogger(IsoCard.class);

	public static final int SW_OK = 0x9000;

	private static final int INS_SELECT = 0xA4;
	private static final int INS_READ_BINARY = 0xB0;
	/** P2 of SELECT: no response data */
	private static final int P2_NO_FCI = 0x0C;

	private SCardReader reader;

	public IsoCard(SCardReader reader) {
		this.reader = reader;
	}

	/**
	 * @return true if the card answered 9000
	 */
	public boolean selectMF() throws EDocException {
		return transmit(new CommandAPDU(0x00, INS_SELECT, 0x00, P2_NO_FCI, new byte[] { 0x3F, 0x00 })).getSW() == SW_OK;
	}

	/**
	 * Selects an EF by its FID: under the current DF, or by path from the MF if fromMF.
	 * @return true if the card answered 9000
	 */
	public boolean selectFile(int fid, boolean fromMF) throws EDocException {
		byte[] fidBytes = new byte[] { (byte) (fid >> 8), (byte) fid };
		return transmit(new CommandAPDU(0x00, INS_SELECT, fromMF ? 0x08 : 0x02, P2_NO_FCI, fidBytes)).getSW() == SW_OK;
	}

	/**
	 * Selects an application by its AID.
	 * @return true if the card answered 9000
	 */
	public boolean selectAid(byte[] aid) throws EDocException {
		return transmit(new CommandAPDU(0x00, INS_SELECT, 0x04, P2_NO_FCI, aid)).getSW() == SW_OK;
	}

	/**
	 * READ BINARY of the current EF.
	 * @param offset 0..0x7FFF
	 * @param ne number of bytes asked for, 1..256
	 */
	public ResponseAPDU readBinary(int offset, int ne) throws EDocException {
		if (offset < 0 || offset > 0x7FFF) {
			throw new EDocException(EDocErrorCode.INVALID_ARGUMENT, "READ BINARY offset out of range: " + offset);
		}
		return transmit(new CommandAPDU(0x00, INS_READ_BINARY, offset >> 8, offset & 0xFF, ne));
	}

	private ResponseAPDU transmit(CommandAPDU cmd) throws EDocException {
		ResponseAPDU resp = reader.transmit(cmd);
		if (resp == null) {
			throw new EDocException(EDocErrorCode.APDU_COMMAND_FAILED, "No response to APDU " + cmd);
		}
		log.trace(cmd + " -> " + resp);
		return resp;
	}
}
