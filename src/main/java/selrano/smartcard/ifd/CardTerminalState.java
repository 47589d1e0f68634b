/*
 * Pairs a card terminal with a settable flag saying whether a card is present, as recorded by the
 * caller.
 */
package selrano.smartcard.ifd;

import javax.smartcardio.CardTerminal;

public class CardTerminalState {
	private CardTerminal terminal = null;
	private boolean cardPresent = false;

	public CardTerminalState(CardTerminal terminal, boolean cardPresent) {		
		this.terminal = terminal;
		this.setCardPresent(cardPresent);
	}

	public CardTerminal getTerminal() {
		return terminal;
	}

	public String getTerminalName() {
		// Throws NullPointerException if the object was built with a null terminal.
		return terminal.getName();
	}
	
	public boolean isCardPresent() {
		return cardPresent;
	}

	public void setCardPresent(boolean cardPresent) {
		this.cardPresent = cardPresent;
	}	
}
