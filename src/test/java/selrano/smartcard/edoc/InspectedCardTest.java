/*
 * Runs InspectedCard.connect over a FakeCard, reached through an anonymous CardTerminal and an
 * SCardReader, and checks the CardType it derives from the EF.DIR bytes the fake returns. FakeCard
 * answers only SELECT by AID, SELECT by file id and READ BINARY. It keeps the last selected EF, so
 * that reads return slices of EF.DIR; when EF.DIR is null every read fails with 6D00. tlv() and
 * cat() build the EF.DIR records.
 */
package selrano.smartcard.edoc;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.junit.Test;

import selrano.smartcard.cardutils.CardApplication;
import selrano.smartcard.edoc.model.CardType;
import selrano.smartcard.ifd.SCardReader;

public class InspectedCardTest {
  /**
   * The only AID that FakeCard's SELECT by name accepts; any other gets 6A82.
   */
  private static final byte[] OTHER_AID = {(byte) 0xA0, 0x00, 0x00, 0x01, 0x51, 0x00, 0x00};

  @Test
  public void efDirListingEidAidGivesEid() throws Exception {
    // first record: 0x82 length and longer than one READ BINARY chunk
    byte[] efDir = cat(tlv(0x61, cat(tlv(0x4F, OTHER_AID), tlv(0x53, new byte[300]))),
        tlv(0x61, cat(tlv(0x4F, CardApplication.EidDfIso), tlv(0x50, "eID".getBytes()))));
    // EID is found only if connect reads past the long first record to the second one, whose 4F
    // holds CardApplication.EidDfIso.
    assertEquals(CardType.EID, cardType(efDir));
  }

  @Test
  public void efDirWithoutEidAidGivesUnknown() throws Exception {
    // The single record carries a foreign AID and is followed by four zero bytes of padding.
    assertEquals(CardType.UNKNOWN, cardType(cat(tlv(0x61, tlv(0x4F, OTHER_AID)), new byte[4])));
  }

  @Test
  public void unreadableEfDirGivesUnknown() throws Exception {
    // READ BINARY of EF.DIR fails
    assertEquals(CardType.UNKNOWN, cardType(null));
  }

  /**
   * The terminal hands back the same fake card for any protocol and always reports a card present.
   */
  private static CardType cardType(byte[] efDir) throws Exception {
    Card fakeCard = new FakeCard(efDir);
    CardTerminal terminal = new CardTerminal() {
      public String getName() { return "Fake reader"; }
      public Card connect(String protocol) { return fakeCard; }
      public boolean isCardPresent() { return true; }
      public boolean waitForCardPresent(long timeout) { return true; }
      public boolean waitForCardAbsent(long timeout) { return false; }
    };
    InspectedCard card = new InspectedCard(new SCardReader(terminal), null);
    card.connect();
    return card.getCardType();
  }

  private static byte[] tlv(int tag, byte[] value) {
    int n = value.length;
    // Lengths below 0x80 take one byte; longer ones take 82 and two big-endian bytes, e.g. 300
    // gives 82 01 2C, which covers lengths up to 65535; the tag is written as one byte.
    byte[] len = n < 0x80 ? new byte[] {(byte) n} : new byte[] {(byte) 0x82, (byte) (n >> 8), (byte) n};
    return cat(new byte[] {(byte) tag}, len, value);
  }

  private static byte[] cat(byte[]... parts) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Arrays.stream(parts).forEach(out::writeBytes);
    return out.toByteArray();
  }

  /** Card with MF 3F00 holding EF.DIR 2F00 and one application OTHER_AID. */
  private static class FakeCard extends Card {
    /**
     * May be null, for an EF.DIR that cannot be read.
     */
    private final byte[] efDir;
    /**
     * Set by every SELECT by file id: EF.DIR for 2F00, null for anything else, so after selecting
     * the MF a READ BINARY gets 6D00.
     */
    private byte[] currentEf;

    FakeCard(byte[] efDir) {
      this.efDir = efDir;
    }

    // SELECT MF/EF/AID, READ BINARY
    ResponseAPDU answer(CommandAPDU c) {
      byte[] d = c.getData();
      // P1 = 04 is SELECT by name, with the AID in the data.
      if (c.getINS() == 0xA4 && c.getP1() == 0x04) {
        return sw(Arrays.equals(d, OTHER_AID) ? 0x9000 : 0x6A82);
      }
      if (c.getINS() == 0xA4) {
        // The file id is the two data bytes, big-endian.
        int fid = (d[0] & 0xFF) << 8 | (d[1] & 0xFF);
        currentEf = fid == 0x2F00 ? efDir : null;
        // && binds tighter than ||, so 2F00 is accepted with any P1 and 3F00 only with P1 = 00.
        return sw(fid == 0x2F00 || fid == 0x3F00 && c.getP1() == 0x00 ? 0x9000 : 0x6A82);
      }
      if (c.getINS() == 0xB0 && currentEf != null) {
        // The offset is P1 as the high byte and P2 as the low byte.
        int offset = c.getP1() << 8 | c.getP2();
        // n is the number of bytes left from the offset, capped at Ne. An offset past the end
        // makes n negative and returns 6B00. A short read returns its bytes with 6282, e.g. Ne 256
        // at offset 300 of a 320-byte file gives 20 bytes.
        int n = Math.min(c.getNe(), currentEf.length - offset);
        return n < 0 ? sw(0x6B00) : sw(n < c.getNe() ? 0x6282 : 0x9000, Arrays.copyOfRange(currentEf, offset, offset + n));
      }
      // Any other instruction, or READ BINARY with no EF selected, gets 6D00.
      return sw(0x6D00);
    }

    /**
     * The response data followed by SW1 and SW2.
     */
    private static ResponseAPDU sw(int sw, byte... data) {
      return new ResponseAPDU(cat(data, new byte[] {(byte) (sw >> 8), (byte) sw}));
    }

    /**
     * Every CommandAPDU sent on the basic channel goes to answer; the ByteBuffer form is not
     * supported.
     */
    private final CardChannel channel = new CardChannel() {
      public Card getCard() { return FakeCard.this; }
      public int getChannelNumber() { return 0; }
      public ResponseAPDU transmit(CommandAPDU c) { return answer(c); }
      public int transmit(ByteBuffer c, ByteBuffer r) { throw new UnsupportedOperationException(); }
      public void close() { }
    };

    /**
     * A minimal two-byte ATR.
     */
    public ATR getATR() { return new ATR(new byte[] {0x3B, 0x00}); }
    public String getProtocol() { return "T=1"; }
    public CardChannel getBasicChannel() { return channel; }
    public CardChannel openLogicalChannel() { throw new UnsupportedOperationException(); }
    public void beginExclusive() { }
    public void endExclusive() { }
    public byte[] transmitControlCommand(int code, byte[] cmd) { throw new UnsupportedOperationException(); }
    public void disconnect(boolean reset) { }
  }
}
