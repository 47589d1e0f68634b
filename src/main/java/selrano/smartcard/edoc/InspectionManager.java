/*
 * Turns reader listener notifications into card sessions and callback events. startMonitoring
 * registers this object as observer of a new SCardReaderListener, and update then dispatches each
 * SCardReaderEvent by its state to a handler. Inserted cards become InspectedCard objects kept in
 * a list until their terminal reports removal, while reader and terminal-count changes go straight
 * to the callback. The handlers and start/stop all synchronize on this manager, so their bodies
 * never overlap.
 */
package selrano.smartcard.edoc;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import selrano.smartcard.edoc.model.CardType;
import selrano.smartcard.errorhandling.EDocException;
import selrano.smartcard.ifd.CardStateEnum;
import selrano.smartcard.ifd.SCardReader;
import selrano.smartcard.ifd.SCardReaderEvent;
import selrano.smartcard.ifd.SCardReaderListener;
import selrano.smartcard.utils.ILoggerEx;
import selrano.smartcard.utils.LoggerEx;

public class InspectionManager implements Observer, IInspectionManager {
  private static final ILoggerEx log = LoggerEx.getLogger(InspectionManager.class);

  private SCardReaderListener sCardReaderListener = null;
  private IEventCallback eventCallback;
  private List<InspectedCard> inspectedCards = new ArrayList<>();
  /**
   * Holds one or more terminal name prefixes separated by semicolons, split apart when monitoring
   * starts.
   */
  private String terminalNamePrefix = "";

  public InspectionManager(IEventCallback eventCallback) {
    this.eventCallback = eventCallback;
  }

  @Override
  public synchronized int startMonitoring() {
    try {
      sCardReaderListener = new SCardReaderListener();
      sCardReaderListener.addObserver(this);
      // NullPointerException if getTerminalNamePrefix() == null
      sCardReaderListener.startListen(getTerminalNamePrefix().split(";"));
    } catch (Exception ex) {
      log.error(ex.getMessage(), ex);
      return -1;
    }
    return 0;
  }

  @Override
  public synchronized int stopMonitoring() {
    int retVal = 0;
    try {
      if (sCardReaderListener != null) {
        sCardReaderListener.stopListen();
        sCardReaderListener.deleteObserver(this);
      }
    } catch (Exception ex) {
      log.error(ex.getMessage(), ex);
      retVal = -1;
    }
    return retVal;
  }

  @Override
  public void update(Observable obj, Object arg) {
    try {
      if (arg instanceof SCardReaderEvent) {
        SCardReaderEvent scrEvent = (SCardReaderEvent) arg;

        CardStateEnum state = scrEvent.getEvent();
        log.debug("scrEvent=" + scrEvent);
        switch (state) {
          case CardInserted:
            handleInsertedCard(scrEvent.getReader());
            break;
          case CardRemoved:
            handleRemovedCard(scrEvent.getReader());
            break;
          case NumOfTerminalsChanged:
            // The event data must be an Integer; anything else throws and ends in the catch below.
            int numOfTerminals = ((Integer) scrEvent.getData()).intValue();
            handleNumOfTerminalsChanged(numOfTerminals);
            break;
          case CardReaderConnected:
            handleCardReaderConnected(scrEvent.getReader());
            break;
          case CardReaderDisconnected:
            handleCardReaderDisconnected(scrEvent.getReader());
            break;
          default:
            break;
        }
      }
    } catch (Exception ex) {
      log.error(ex.getMessage(), ex);
    }
  }

  public String getTerminalNamePrefix() {
    return terminalNamePrefix;
  }

  public void setTerminalNamePrefix(String terminalNamePrefix) {
    this.terminalNamePrefix = terminalNamePrefix;
  }

  public void destroy() {
    stopMonitoring();
  }

  /**
   * The card is listed and cardInserted fired before connecting, so a card that fails to connect
   * or be identified is still tracked and its removal is handled later. If connect or getCardType
   * throws, cardUnresponsive fires instead of a card type being set.
   */
  private synchronized void handleInsertedCard(SCardReader scr) throws EDocException, URISyntaxException {
    InspectedCard inspectedCard = new InspectedCard(scr, eventCallback);
    inspectedCard.fireEventCardInserted();
    inspectedCards.add(inspectedCard);

    try {
      int retCode = inspectedCard.connect();
      if (retCode == 0) {
        CardType cardType = inspectedCard.getCardType();
        inspectedCard.setCardType(cardType);
        log.debug("Connected card with type=" + cardType.value());
      } else {
        inspectedCard.fireEventCardUnresponsive();

        log.error("Card connect failed, retCode=" + retCode);
      }
    } catch (EDocException e) {
      inspectedCard.fireEventCardUnresponsive();
    }
  }

  /**
   * Matches by terminal and removes at most one listed card per event. If disconnect throws, the
   * error is only logged, and the card stays listed without a removed event.
   */
  private synchronized void handleRemovedCard(SCardReader scr) {
    try {
      InspectedCard inspectedCard = inspectedCards
          .stream()
          .filter(x -> x.getsCardReader().getTerminal().equals(scr.getTerminal()))
          .findAny()
          .orElse(null);

      if (inspectedCard != null) {
        inspectedCard.disconnect(true);
        inspectedCard.fireEventCardRemoved();
        inspectedCards.remove(inspectedCard);
      }
    } catch (Exception ex) {
      log.error(ex.getMessage(), ex);
    }
  }

  private synchronized void handleNumOfTerminalsChanged(int numOfTerminals) {
    eventCallback.numOfTerminalsChanged(numOfTerminals);
  }

  private synchronized void handleCardReaderConnected(SCardReader scr) {
    eventCallback.cardReaderConnected(scr.getTerminal());
  }

  private synchronized void handleCardReaderDisconnected(SCardReader scr) {
    eventCallback.cardReaderDisconnected(scr.getTerminal());
  }

  /**
   * Returns the live internal list rather than a copy, without taking this manager's lock.
   */
  public List<InspectedCard> getInspectedCards() {
    return inspectedCards;
  }
}
