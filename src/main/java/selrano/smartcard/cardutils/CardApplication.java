package selrano.smartcard.cardutils;

import selrano.smartcard.errorhandling.EDocException;

/**
 * Card application selected by its AID.
 */
public class CardApplication {
	// Slovak eID signing application (PKCS#15 "ESIGN")
	public static final byte[] EidDfIso = { (byte) 0xE8, 0x28, (byte) 0xBD, 0x08, 0x0F, (byte) 0xA0, 0x00, 0x00, 0x01, 0x67, 0x45, 0x53, 0x49, 0x47, 0x4E };
	// vehicle registration card application "EVR-01"
	public static final byte[] EvrDfIso = { (byte) 0xA0, 0x00, 0x00, 0x04, 0x56, 0x45, 0x56, 0x52, 0x2D, 0x30, 0x31 };
	// PKCS#15 application "PKCS-15"
	public static final byte[] LoginCardDfIso = { (byte) 0xA0, 0x00, 0x00, 0x00, 0x63, 0x50, 0x4B, 0x43, 0x53, 0x2D, 0x31, 0x35 };

	private IsoCard card;
	private byte[] aid;

	public CardApplication(IsoCard card, byte[] aid) {
		this.card = card;
		this.aid = aid;
	}

	/**
	 * @return true if the card has the application and selected it
	 */
	public boolean select() throws EDocException {
		return card.selectAid(aid);
	}
}
