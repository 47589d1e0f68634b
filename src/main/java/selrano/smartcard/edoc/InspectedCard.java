/*
 * Wraps one reader's card session: it connects with retries, identifies the document type by
 * probing the card, and passes insert, removal and unresponsive events to a shared callback.
 * getCardType expects connect to have succeeded first, because it locks the reader's card and
 * probes through the IsoCard built from the same reader. Recognition checks EF.DIR for the EID
 * application, then optionally the EVR application, then the login card application, and returns
 * the first match.
 */
package selrano.smartcard.edoc;

import javax.smartcardio.CardException;

import selrano.smartcard.ber.BerTlvObject;
import selrano.smartcard.cardutils.CardApplication;
import selrano.smartcard.cardutils.ElementaryFile;
import selrano.smartcard.cardutils.IsoCard;
import selrano.smartcard.edoc.model.CardType;
import selrano.smartcard.errorhandling.EDocErrorCode;
import selrano.smartcard.errorhandling.EDocException;
import selrano.smartcard.ifd.SCardReader;
import selrano.smartcard.utils.ByteArray;
import selrano.smartcard.utils.ILoggerEx;
import selrano.smartcard.utils.LoggerEx;

public class InspectedCard {
  private final ILoggerEx logger = LoggerEx.getLogger(InspectedCard.class);

  private SCardReader sCardReader = null;
  private IsoCard card = null;
  private IEventCallback eventCallback = null;

  /**
   * BER-TLV tag 0x4F, which marks an application identifier inside each EF.DIR record.
   */
  public static final int AID_TAG = 0x4f;

  /**
   * While false, getCardType skips the EVR application probe entirely.
   */
  private boolean evrEnabled = false;

  /**
   * Kept only for callers; nothing in this class reads it apart from its accessor.
   */
  private boolean isProcessed = false;

  public InspectedCard(SCardReader scr, IEventCallback eventCallback) {
    this.card = new IsoCard(scr);
    this.sCardReader = scr;
    this.eventCallback = eventCallback;
  }

  public SCardReader getsCardReader() {
    return sCardReader;
  }

  public void fireEventCardInserted() {
    eventCallback.cardInserted(this);
  }

  public void fireEventCardRemoved() {
    eventCallback.cardRemoved(this);
  }

  public void fireEventCardUnresponsive() {
    eventCallback.cardUnresponsive(this);
  }

  /**
   * Tries up to three connects, resetting with disconnect(true) before each retry; a throwing
   * disconnect also ends the attempts. Returns 0 on success, and every failure throws
   * CARD_CONNECT_FAILED, so -1 never reaches the caller.
   */
  public int connect() throws EDocException {
    int retVal = 0;

    try {
      try {
        sCardReader.connect();
      } catch (CardException e) {
        // Second attempt
        sCardReader.disconnect(true);
        try {
          sCardReader.connect();
        } catch (CardException e1) {
          // Third attempt
          sCardReader.disconnect(true);
          sCardReader.connect();
        }
      }
    } catch (CardException e) {
      retVal = -1;
      logger.error(e.getMessage(), e);
      throw new EDocException(EDocErrorCode.CARD_CONNECT_FAILED, "Card connect failed", e);
    } catch (Exception ex) {
      retVal = -1;
      logger.error(ex.getMessage(), ex);
      throw new EDocException(EDocErrorCode.CARD_CONNECT_FAILED, "Card connect failed", ex);
    }
    return retVal;
  }

  public void disconnect(boolean reset) throws EDocException {
    try {
      sCardReader.disconnect(reset);
    } catch (CardException e) {
      logger.error(e.getMessage(), e);
      throw new EDocException(EDocErrorCode.CARD_DISCONNECT_FAILED, "Card disconnect failed", e);
    } catch (Exception ex) {
      logger.error(ex.getMessage(), ex);
      throw new EDocException(EDocErrorCode.CARD_DISCONNECT_FAILED, "Card disconnect failed", ex);
    }
  }

  /**
   * Holds exclusive access for the whole probe when it can be obtained and releases it in finally
   * only if it was taken. Errors from selecting the MF or from the application probes become
   * CARD_TYPE_RECOGNITION_FAILED, while EF.DIR errors are already reduced to UNKNOWN so the later
   * probes still run.
   */
  public CardType getCardType() throws EDocException {
    try {
      boolean transaction = beginExclusive();
      try {
        card.selectMF();
        CardType retVal = getDocumentTypeUsingEFDir();
        if (retVal != CardType.UNKNOWN) {
          return retVal;
        }

        if (evrEnabled) {
          CardApplication cardApp = new CardApplication(card, CardApplication.EvrDfIso);
          if (cardApp.select()) {
            return CardType.EVR;
          }
        }

        {
          CardApplication cardApp = new CardApplication(card, CardApplication.LoginCardDfIso);
          if (cardApp.select()) {
            return CardType.LOGINCARD;
          }
        }
      } finally {
        if (transaction) {
          endExclusive();
        }
      }
    } catch (Exception ex) {
      logger.error(ex.getMessage(), ex);
      throw new EDocException(EDocErrorCode.CARD_TYPE_RECOGNITION_FAILED,
          "Cannot recognize card type", ex);
    }
    return CardType.UNKNOWN;
  }

  public boolean isEvrEnabled() {
    return evrEnabled;
  }

  public void setEvrEnabled(boolean evrEnabled) {
    this.evrEnabled = evrEnabled;
  }

  /**
   * A failure is only logged, and the caller then probes without exclusive access instead of
   * aborting.
   */
  private boolean beginExclusive() {
    try {
      sCardReader.getCard().beginExclusive();
      return true;
    } catch (Exception e) {
      logger.warn(e, e);
      return false;
    }
  }

  private boolean endExclusive() {
    try {
      sCardReader.getCard().endExclusive();
      return true;
    } catch (Exception e) {
      logger.warn(e, e);
      return false;
    }
  }

  /**
   * Walks EF.DIR one TLV record at a time: it decodes the record at the front, compares its 0x4F
   * element with the EID application identifier, then drops that record's encoded length and
   * repeats. For example, a 40-byte file whose first record encodes to 18 bytes is checked again
   * from byte 18, with 22 bytes left. The walk returns UNKNOWN when the bytes run out, when a 0x00
   * byte leads, or when any read or decode step throws.
   */
  private CardType getDocumentTypeUsingEFDir() {
    try {
      logger.debug("Trying to determine card type using EF Dir");

      ElementaryFile efDir = new ElementaryFile(card, FIDs.EFDIR, false);
      byte[] efDirContent = efDir.read();

      if (efDirContent == null || efDirContent.length <= 0) {
        logger.debug("EF Dir is null or empty");
        return CardType.UNKNOWN;
      }
      logger.debug("efDirContent = " + ByteArray.toHexString(efDirContent));

      while (true) {
        if (efDirContent == null || efDirContent.length <= 0) {
          break;
        }

        if (efDirContent[0] == 0x00) {
          break;
        }

        BerTlvObject obj = new BerTlvObject();
        obj.decode(efDirContent);
        BerTlvObject aid = obj.getElementByTag(AID_TAG);
        if (aid != null) {
          if (ByteArray.compare(aid.toBytes(), CardApplication.EidDfIso)) {
            logger.debug("EID card found");
            return CardType.EID;
          }
        }
        efDirContent = ByteArray.fromIndex(efDirContent, obj.encode().length);
      }
    } catch (Exception e) {
      logger.warn(e, e);
      return CardType.UNKNOWN;
    }
    return CardType.UNKNOWN;
  }

  /**
   * Only forwards the type to the callback; this object does not keep it.
   */
  public void setCardType(CardType cardType) {
    this.eventCallback.setCardType(cardType);
  }

  public boolean isProcessed() {
    return isProcessed;
  }

  public void setProcessed(boolean isProcessed) {
    this.isProcessed = isProcessed;
  }
}
