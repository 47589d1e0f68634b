package selrano.smartcard.crypto;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.NoSuchPaddingException;
import javax.smartcardio.ResponseAPDU;

import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;

import selrano.smartcard.ber.BerTlvBase;
import selrano.smartcard.ber.BerTlvObject;
import selrano.smartcard.cardutils.Apdu;
import selrano.smartcard.errorhandling.EDocErrorCode;
import selrano.smartcard.errorhandling.EDocException;
import selrano.smartcard.utils.ByteArray;
import selrano.smartcard.utils.ILoggerEx;
import selrano.smartcard.utils.LoggerEx;
import selrano.smartcard.utils.UByte;

/**
 * Class implements Secure messaging over smart card
 * @see BlockCipherEx
 */
public class SecureMessaging {

	private static final ILoggerEx log = LoggerEx.getLogger(SecureMessaging.class);

	/** Session key (enc and mac keys) */
	private SessionKey sessionKey = null;

	/** Send sequence counter */
	private byte[] sendSeqCounter;

	private BlockCipherEx cipher;

	/**
	 * @param key
	 * @param sendSeqCounter
	 * @param cipher - cipher used for secure messaging
	 */
	public SecureMessaging(SessionKey key, byte[] sendSeqCounter, BlockCipherEx cipher) {
		this.sessionKey = key;
		// The array is stored as given, not copied, so incSSC also changes the caller's array.
		this.sendSeqCounter = sendSeqCounter;
		this.cipher = cipher;
	}

	/**
	 * Use this for 3DES, see {@link BlockCipherEx.TripleDES}.
	 * @param key
	 * @param sendSeqCounter
	 * @throws NoSuchPaddingException
	 * @throws NoSuchProviderException
	 * @throws NoSuchAlgorithmException
	 */
	public SecureMessaging(SessionKey key, byte[] sendSeqCounter)
			throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
		this(key, sendSeqCounter, new BlockCipherEx.TripleDES());
	}

	/**
	 * @return the SendSeqCounter
	 */
	public byte[] getSendSeqCounter() {
		return sendSeqCounter;
	}

	/**
	 * @param value the SendSeqCounter to set
	 */
	public void setSendSeqCounter(byte[] value) {
		sendSeqCounter = value;
		log.debug("SecureMessaging->SendSeqCounter: "+ByteArray.toHexString(sendSeqCounter));
	}

	/**
	 * @return the SessionKey
	 */
	public SessionKey getSessionKey() {
		return sessionKey;
	}

	/**
	 * @param value the SessionKey to set
	 */
	public void setSessionKey(SessionKey value) {
		sessionKey = value;
		log.debug("SecureMessaging->SessionKey: "+(sessionKey != null ? "set" : "null"));
	}

	/**
	 * Encodes an iterated command APDU with SM data objects.
	 *
	 * @param command APDU
	 * @return - iterated command APDU with SM data objects.
	 * @throws IllegalStateException
	 * @throws DataLengthException
	 * @throws NoSuchProviderException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws InvalidAlgorithmParameterException
	 */
	public Apdu encodeCommand(Apdu command)
			throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException, EDocException, DataLengthException, IllegalStateException, InvalidCipherTextException {
		Apdu retVal = new Apdu(command);
		ByteArrayOutputStream apduDataBuffer = new ByteArrayOutputStream();

		// Sets the secure messaging bits in CLA; macCalculation ORs in the same bits, so the MAC
		// covers the CLA byte actually sent.
		retVal.setCla((byte) (retVal.getCla() | 0x0C));

		// increment send sequnce counter
		this.incSSC();

		// Command data encoded as DO’87’ or DO'85'
		byte[] do87_85 = new byte[0];
		// Even INS puts the data in DO'87' with a padding indicator. Odd INS puts it in DO'85',
		// with no indicator byte.
		if (retVal.getIns() % 2 == 0) {
			if ((retVal.getData() != null) && (retVal.getData().length != 0)) {
				do87_85 = this.builtDO87(retVal.getData());
			}
		}
		else {
			if ((retVal.getData() != null) && (retVal.getData().length != 0)) {
				do87_85 = this.builtDO85(retVal.getData());
			}
		}

		byte[] do97 = new byte[0];

		// DO'97' is added only when the command carries Le. Otherwise the MAC input and the data
		// field leave it out.
		if (retVal.isSendLe()) {
			do97 = this.builtDO97(retVal.getLe());
		}

		apduDataBuffer.write(do87_85, 0, do87_85.length);
		apduDataBuffer.write(do97,0,do97.length);

		// Cryptographic Checksum - do8e
		byte[] do8E = { (byte)0x8E, (byte)0x08 };
		apduDataBuffer.write(do8E, 0, do8E.length);

		byte[] macBytes = this.macCalculation(do87_85, do97, retVal);
		apduDataBuffer.write(macBytes, 0, macBytes.length);

		int apduDataLen = apduDataBuffer.size();
		byte[] apduData = apduDataBuffer.toByteArray();

		// set data for new apdu
		retVal.setData(apduDataLen > 0 ? apduData : null);
		// The SM-wrapped command always asks for Le 00, whatever Le the plain command had.
		retVal.setLe((byte)0x00);

		return retVal;
	}

	/**
	 * Decodes an iterated response APDU with SM data objects.
	 * @param response - APDU
	 * @return response APDU with SM data objects.
	 */
	public ResponseAPDU decodeResponse(
			ResponseAPDU response)
			throws EDocException, DataLengthException, IllegalStateException,
			InvalidCipherTextException, InvalidKeyException,
			InvalidAlgorithmParameterException, NoSuchAlgorithmException,
			NoSuchProviderException {
		// The counter advances before the null check, so even a missing response keeps the SSC in
		// step with the command just sent.
		this.incSSC();
		if (response == null)
			return null;

		List<BerTlvObject> responseParts = new ArrayList<BerTlvObject>();

		byte[] responseSW = null;

		if ((response.getData() != null) && (response.getData().length > 0)) {
			responseSW = this.parseResponse(response.getData(),
					responseParts);
		}

		byte[] responseData = null;

		// The MAC is checked before anything is decrypted. A failed check, or a parse that left no
		// objects, ends in SM_MAC_VERIFICATION_FAILED.
		if (responseParts != null && this.checkMac(responseParts)) // verify mac
		{
			// The first object's tag picks the layout. 81 is plain data, 87 is encrypted data with
			// an indicator byte, and 85 is encrypted data without one. Anything else means only
			// DO'99' came back.
			int encDataTag = BerTlvBase.getTag(responseParts.get(0).encode());

			if (encDataTag == 0x81 && responseParts.get(1) != null) {
				// Data followed by the DO'99' status bytes gives the data+SW layout that
				// ResponseAPDU expects.
				responseData = ByteArray.concatenate(
						responseParts.get(0).toBytes(), responseParts.get(1)
								.toBytes());
			} else if (encDataTag == 0x87 && responseParts.get(1) != null) {
				cipher.setSymmetricKey(this.sessionKey.getEncKey());
				// AES derives its IV from the current SSC, while 3DES uses an all-zero 8-byte IV.
				cipher.setIv(cipher instanceof BlockCipherEx.AES ? ((BlockCipherEx.AES)cipher).getEncIV(sendSeqCounter) : new byte[8]);
				byte[] encData = responseParts.get(0).toBytes();
				// Skips the leading padding indicator byte of DO'87'.
				byte[] dec = cipher.decrypt(ByteArray.range(encData, 1,
						encData.length - 1));
				if (cipher instanceof BlockCipherEx.AES) {
					// Only the AES path strips the ISO 7816-4 padding here.
					dec = ByteArray.range(dec, 0, dec.length - new ISO7816d4Padding().padCount(dec));
				}
				responseData = ByteArray.concatenate(dec, responseParts.get(1)
						.toBytes());
			} else if (encDataTag == 0x85 && responseParts.get(1) != null) {
				cipher.setSymmetricKey(this.sessionKey.getEncKey());
				cipher.setIv(cipher instanceof BlockCipherEx.AES ? ((BlockCipherEx.AES)cipher).getEncIV(sendSeqCounter) : new byte[8]);

				byte[] dec = cipher
						.decrypt(responseParts.get(0).toBytes());
				responseData = ByteArray.concatenate(dec, responseParts.get(1)
						.toBytes());
			} else {
				responseData = responseSW;
			}

			return new ResponseAPDU(responseData);
		}
		else {
			log.error("SecureMessaging.DecodeResponse(): Verification of the APDU response MAC failed!");
			throw new EDocException(
					EDocErrorCode.SM_MAC_VERIFICATION_FAILED,
					"Verification of the APDU response MAC failed!");
		}
	}

	/**
	 * Checks if Secure Messaging is Active.
	 * @return is true, otherwise false.
	 */
	public boolean isActive() {
		return (sessionKey != null) && (sendSeqCounter != null);
	}

	/**
	 * Resets the session keys and SSC.
	 */
	public void reset() {
		// set SecureMessaging to default
		sendSeqCounter = new byte[8];
		sessionKey = null;
		log.debug("SecureMessaging->Reset(): Secure Messaging RESET!");
	}

	/**
	 * Increment SSC
	 */
	public void incSSC() {
		// Treats the array as a big-endian counter. For example, 00 00 00 00 00 00 00 FF becomes
		// 00 00 00 00 00 00 01 00, and all FF wraps to all 00 with no error.
		this.incrementSSC(sendSeqCounter.length - 1);
	}

	/**
	 * Decrement SSC
	 */
	public void decSSC() {
		// Undoes one incSSC, borrowing from the left; all 00 wraps to all FF.
		this.decrementSSC(sendSeqCounter.length - 1);
	}

	/**
	 * @param index
	 */
	private void incrementSSC(int index) {
		if (UByte.valueOf(sendSeqCounter[index]) == 0xff) {
			sendSeqCounter[index] = 0x00;
			if (index > 0)
				this.incrementSSC(index - 1);
		} else
			sendSeqCounter[index]++;
	}

	/**
	 * @param index
	 */
	private void decrementSSC(int index) {
		if (UByte.valueOf(sendSeqCounter[index]) == 0x00) {
			sendSeqCounter[index] = (byte) 0xff;
			if (index > 0)
				this.decrementSSC(index - 1);
		} else
			sendSeqCounter[index]--;
	}

	/**
	 * Build object DO’87’ and the encrypted data.
	 * @param data - plain data
	 * @return encoded data object DO'87'
	 * @throws DataLengthException
	 * @throws IllegalStateException
	 * @throws InvalidCipherTextException
	 * @throws EDocException
	 */
	private byte[] builtDO87(byte[] data)
			throws DataLengthException, IllegalStateException, InvalidCipherTextException,
			EDocException {
		// DO’87’ <L87> < encrypted data >
		// Enc(SMEnc, {PaddingIndicator | val})
		byte[] paddedData;
		cipher.setSymmetricKey(this.sessionKey.getEncKey());
		if (cipher instanceof BlockCipherEx.AES) {
			cipher.setIv(((BlockCipherEx.AES)cipher).getEncIV(sendSeqCounter));
		}

		if (cipher instanceof BlockCipherEx.AES) {
			// AES data is padded to a 16-byte block before encryption. The 3DES data go to the
			// cipher as they are.
			paddedData = Paddings.DesPadIso(data, 16);
		} else {
			paddedData = data;
		}
		// DO'87' content always begins with the padding indicator byte '01'
		byte[] encryptedData = ByteArray.concatenate(new byte[] { 0x01 }, cipher.encrypt(paddedData));

		// Build do87
		BerTlvObject ber = new BerTlvObject(0x87, encryptedData);
		return ber.encode();
	}

	/**
	 * Build object DO’85’ and the encrypted data.
	 * @param data - plain data
	 * @return encoded data object DO'85'
	 * @throws DataLengthException
	 * @throws IllegalStateException
	 * @throws InvalidCipherTextException
	 * @throws EDocException
	 */
	private byte[] builtDO85(byte[] data)
			throws DataLengthException, IllegalStateException, InvalidCipherTextException,
			EDocException {
		// DO’85’ <L85> < encrypted data >
		byte[] paddedData = data;
		cipher.setSymmetricKey(this.sessionKey.getEncKey());
		if (cipher instanceof BlockCipherEx.AES) {
			cipher.setIv(((BlockCipherEx.AES)cipher).getEncIV(sendSeqCounter));
		}

		BerTlvObject ber = new BerTlvObject(0x85, cipher.encrypt(paddedData));
		return ber.encode();
	}

	/**
	 * Build object DO’97' carrying the expected response length.
	 * @param ne - expected response length (Le)
	 * @return encoded data object DO'97
	 */
	private byte[] builtDO97(int ne) {
		// Only the low 16 bits of ne are kept. For example, ne 0x20 gives 00 20 and is sent as one
		// byte, 20. ne 256 gives 01 00 and is sent as two bytes. A high byte of FF is also cut
		// down to the low byte.
		byte[] data = ByteBuffer.allocate(2).putChar((char) ne).array();

		BerTlvObject ber = null;

		if ((data[0] == 0) || (UByte.valueOf(data[0]) == 255)) {
			ber = new BerTlvObject(0x97, new byte[] { data[1] });
		} else {
			ber = new BerTlvObject(0x97, data);
		}
		return ber.encode();
	}

	/**
	 * Calculate mac code of apdu.
	 * @param DO87 - DO87/85
	 * @param DO97 - DO97
	 * @param apdu - Apdu
	 * @return mac checksum
	 * @throws EDocException
	 * @throws NoSuchProviderException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidAlgorithmParameterException
	 * @throws InvalidKeyException
	 */
	private byte[] macCalculation(byte[] DO87, byte[] DO97,
			Apdu apdu) throws EDocException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
		byte[] dataToMac;
		byte[] header = new byte[4];
		// The same bits set by encodeCommand are ORed in again, so the result is the same whether
		// or not the apdu is already marked.
		header[0] = (byte) (apdu.getCla() | 0x0C);
		header[1] = (byte) apdu.getIns();
		header[2] = (byte) apdu.getP1();
		header[3] = (byte) apdu.getP2();

		if (cipher instanceof BlockCipherEx.AES) {
			dataToMac = ByteArray.concatenate(sendSeqCounter, Paddings.DesPadIso(header, 16));
		} else {
			dataToMac = ByteArray.concatenate(sendSeqCounter,
					Paddings.DesPad(header, Paddings.DesPaddingEnum.ISO));
		}

		// The MAC input is SSC, then the padded header, then DO'87'/'85', then DO'97'. This is the
		// same order as in the data field.
		if ((DO87.length != 0) && (DO97.length != 0)) {
			dataToMac = ByteArray.concatenate(dataToMac, DO87);
			dataToMac = ByteArray.concatenate(dataToMac, DO97);
		} else if ((DO87.length == 0) && (DO97.length == 0)) {
			dataToMac = ByteArray.concatenate(sendSeqCounter, header);
		} else if (DO87.length == 0) {
			dataToMac = ByteArray.concatenate(dataToMac, DO97);
		} else if (DO97.length == 0) {
			dataToMac = ByteArray.concatenate(dataToMac, DO87);
		}

		byte[] signature;
		if (cipher instanceof BlockCipherEx.AES) {
			MAC.CMAC cmac = new MAC.CMAC(this.sessionKey.getMacKey());
			// The CMAC is cut to 8 bytes to fit DO'8E'.
			signature = ByteArray.range(cmac.calculateMAC(Paddings.DesPadIso(
					dataToMac, 16)), 0, 8);
		}
		else {
			MAC.X919MAC retailMac = new MAC.X919MAC(this.sessionKey.getMacKey());
			signature = retailMac.calculateMAC(dataToMac);
		}

		return signature;
	}

	/**
	 * Parse data from a card response.
	 * @param response
	 * @param resultSet - received and parsed TLV objects
	 * @return received data
	 * @throws EDocException
	 */
	private byte[] parseResponse(byte[] response,
			List<BerTlvObject> resultSet) throws EDocException {
		byte[] retVal = null;
		BerTlvObject do81 = null;
		BerTlvObject do87_85 = null;
		BerTlvObject do99 = null;
		BerTlvObject mac = null;

		int nextTagIndex = 0;

		// data
		int tag = BerTlvBase.getTag(response);
		// Expected order: an optional DO'81', '87' or '85', then a required DO'99', then a
		// required DO'8E'. Any other layout throws SM_PARSE_RESPONSE_FAILED.
		if (tag == 0x81) {
			do81 = new BerTlvObject(tag, BerTlvBase.getValue(response));
			// goto next
			nextTagIndex = BerTlvBase.getNextTlvIndex(response, 0);
			response = ByteArray.range(response, nextTagIndex, response.length
					- nextTagIndex);
		}
		else {
			do81 = null;
		}

		if (tag == 0x87 || tag == 0x85) {
			do87_85 = new BerTlvObject(tag, BerTlvBase.getValue(response));
			// goto next
			nextTagIndex = BerTlvBase.getNextTlvIndex(response, 0);
			response = ByteArray.range(response, nextTagIndex, response.length
					- nextTagIndex);
		}
		else {
			do87_85 = null;
		}

		// do99
		tag = BerTlvBase.getTag(response);
		if (tag == 0x99) {
			do99 = new BerTlvObject(tag, BerTlvBase.getValue(response));
			// The returned value is the DO'99' content, the status bytes decodeResponse falls back
			// on.
			retVal = do99.toBytes();
		} else {
			throw new EDocException(
					EDocErrorCode.SM_PARSE_RESPONSE_FAILED,
					"Invalid data response structure");
		}

		// goto next
		nextTagIndex = BerTlvBase.getNextTlvIndex(response, 0);
		response = ByteArray.range(response, nextTagIndex, response.length
				- nextTagIndex);

		// mac
		tag = BerTlvBase.getTag(response);
		if (tag == 0x8E) {
			mac = new BerTlvObject(tag, BerTlvBase.getValue(response));
		}
		else {
			throw new EDocException(
					EDocErrorCode.SM_PARSE_RESPONSE_FAILED,
					"Invalid data response structure");
		}


		//store objects to resultSet
		if(do81!=null)
			resultSet.add(do81);
		if(do87_85!=null)
			resultSet.add(do87_85);
		if(do99!=null)
			resultSet.add(do99);
		if(mac!=null)
			resultSet.add(mac);
		return retVal;
	}

	/**
	 * Verify mac code.
	 * @param part parsed TLV objects {@link #parseResponse(byte[], List)}
	 * @return true if ok, otherwise false.
	 * @throws EDocException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws InvalidKeyException
	 * @throws InvalidAlgorithmParameterException
	 */
	private boolean checkMac(List<BerTlvObject> part) throws InvalidKeyException, InvalidAlgorithmParameterException, EDocException, NoSuchAlgorithmException, NoSuchProviderException {
		try {
			byte[] sum = null;
			// With three parts, the SSC, data object and DO'99' are MACed. With two parts, only
			// the SSC and DO'99' are MACed. The last part is always the received MAC.
			if (part.size() == 3) {
				sum = ByteArray.concatenate(this.sendSeqCounter, part.get(0).encode());
				sum = ByteArray.concatenate(sum, part.get(1).encode());
			}
			else if (part.size() ==2) {
				sum = ByteArray.concatenate(this.sendSeqCounter, part.get(0).encode());
			}
			else {
				throw new EDocException(EDocErrorCode.INVALID_VALUE, "Response returned from card is invalid, part.size() = " + part.size());
			}

			if (cipher instanceof BlockCipherEx.AES) {
				MAC.CMAC cmac = new MAC.CMAC(this.sessionKey.getMacKey());
				return ByteArray.compare(ByteArray.range(cmac.calculateMAC(Paddings.DesPadIso(sum, 16)), 0, 8),
				                   part.get(part.size() - 1).toBytes());
			}
			else if (cipher instanceof BlockCipherEx.TripleDES) {
				// For 3DES, a DO'85' response is verified with ISO padding done by the MAC. Other
				// responses are padded here and verified in ANSI mode.
				if((part.get(0).encode()[0] & 0xFF) == 0x85){
					MAC.X919MAC retailMac = new MAC.X919MAC(MAC.MACPadding.ISO);
					retailMac.setSymmetrickey(this.sessionKey.getMacKey());
					return retailMac.verify(sum, part.get(part.size()-1).toBytes());
				}else{
					MAC.X919MAC retailMac = new MAC.X919MAC(MAC.MACPadding.ANSI);
					retailMac.setSymmetrickey(this.sessionKey.getMacKey());
					return retailMac.verify(Paddings.DesPad(sum, Paddings.DesPaddingEnum.ISO),
					                        part.get(part.size() - 1).toBytes());
				}
			}
			else {
				throw new EDocException(EDocErrorCode.INVALID_VALUE, "Unsupported SM blockcipher");
			}
		}
		catch (Exception e) {
			// Any error, including a wrong part count or cipher type, counts as a failed MAC
			// rather than being thrown on.
			log.error(e, e);
			return false;
		}
	}
}
