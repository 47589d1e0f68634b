/*
 * Wraps one CardTerminal and, after connect, the card and its basic logical channel, then sends
 * APDUs over that channel. connect must be called before any transmit: without a channel, the
 * single-command overloads return null. disconnect releases the card and clears both references,
 * so a later connect can start over.
 */
package selrano.smartcard.ifd;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import selrano.smartcard.errorhandling.EDocErrorCode;
import selrano.smartcard.errorhandling.EDocException;
import selrano.smartcard.utils.ByteArray;
import selrano.smartcard.utils.ILoggerEx;
import selrano.smartcard.utils.LoggerEx;

public class SCardReader {
	private final ILoggerEx log = LoggerEx.getLogger(SCardReader.class);
	private CardTerminal terminal = null;
	private Card card = null;
	private CardChannel channel = null;

	public SCardReader(CardTerminal terminal) {		
		this.terminal = terminal;
	}

	public CardTerminal getTerminal() {
		return this.terminal;
	}

	public Card getCard() {
		return this.card;
	}
	
	public CardChannel getChannel() {
		return this.channel;
	}
	
	public void connect() throws CardException {
		// "*" accepts whichever protocol the terminal and card negotiate.
		card = terminal.connect("*");
		channel = card.getBasicChannel();
	}

	public void disconnect(boolean reset) throws CardException {
		if(card != null) {
			card.disconnect(reset);
			card = null;
			channel = null;
		}
	}

	public ResponseAPDU transmit(byte[] cmd) throws EDocException {
		ResponseAPDU respAPDU = null;
		try {
			if(channel != null) {
				// Raw responses are read into a 1024-byte buffer, and the ResponseAPDU is built
				// from only the numBytes actually written. For example, a 2-byte status word
				// yields a 2-byte response, not the whole buffer.
				ByteBuffer resp = ByteBuffer.allocate(1024);
				int numBytes = channel.transmit(ByteBuffer.wrap(cmd), resp);
				byte[] respBytes = resp.array();
				respAPDU = new ResponseAPDU(ByteArray.range(respBytes, 0, numBytes));
			}
		} catch(Exception exc) {
			log.error(exc, exc);
			// Failures are logged and wrapped as APDU_COMMAND_FAILED with the cause kept, unlike
			// the CommandAPDU overloads, which return null.
			throw new EDocException(EDocErrorCode.APDU_COMMAND_FAILED, "APDU transmit failed, error=" + exc.getMessage(), exc);
		}
		return respAPDU;
	}

	public ResponseAPDU transmit(CommandAPDU cmd) {
		ResponseAPDU respAPDU = null;
		try {
			if(channel != null) {
				respAPDU = channel.transmit(cmd);
			}
		} catch(Exception exc) {
			respAPDU = null;			
			log.error("APDU transmit failed, error=" + exc.getMessage(), exc);
		}
		return respAPDU;
	}
	
	public ArrayList<ResponseAPDU> transmit(ArrayList<CommandAPDU> cmds) {
		ArrayList<ResponseAPDU> respList = new ArrayList<ResponseAPDU>();
		try {
			ResponseAPDU respAPDU;

			for(CommandAPDU cmd : cmds) {
				 // The commands are sent in list order, and the first failure ends the loop.
				 respAPDU = channel.transmit(cmd);
				 respList.add(respAPDU);
			}
		} catch(Exception exc) {
			// A failure discards the responses already gathered, so callers get either one
			// response per command or null. With no connection, the channel access fails and null
			// is returned as well.
			respList = null; 
			log.error("APDU transmit failed, error=" + exc.getMessage(), exc);
		}
		return respList;
	}
}
