/*
 * Declares callbacks for card reader connection changes, terminal count changes, card insertion,
 * removal or unresponsiveness, and the detected card type.
 */
package selrano.smartcard.edoc;

import javax.smartcardio.CardTerminal;

import selrano.smartcard.edoc.model.CardType;

public interface IEventCallback {
  public void setCardType(CardType cardType);

  public void cardInserted(InspectedCard card);

  public void cardRemoved(InspectedCard card);

  public void cardUnresponsive(InspectedCard card);

  public void numOfTerminalsChanged(int numOfTerminals);

  public void cardReaderConnected(CardTerminal terminal);

  public void cardReaderDisconnected(CardTerminal terminal);
}
