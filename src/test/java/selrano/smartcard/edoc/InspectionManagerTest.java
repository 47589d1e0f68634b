/*
 * Runs two tests against the PC/SC layer. The first starts InspectionManager with a callback that
 * queues the terminal count, the name of the reader holding an inserted card, the card type and
 * unresponsive events. It expects the first three in that order, each within 20 seconds. The
 * second checks that a second startListen on an SCardReaderListener leaves the thread of the first
 * call finished.
 */
package selrano.smartcard.edoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.smartcardio.CardTerminal;

import org.junit.Test;

import selrano.smartcard.edoc.model.CardType;
import selrano.smartcard.ifd.SCardReaderListener;

/**
 * Needs pcscd with vsmartcard-vpcd and stubs/virtual-card.py inserted (.ci/run starts them).
 */
public class InspectionManagerTest {

	@Test
	public void virtualCardInTheReaderIsRecognisedAsEid() throws Exception {
		// poll with a timeout waits for the next event and returns null when none comes, which
		// fails the check with its hint.
		BlockingQueue<Object> events = new LinkedBlockingQueue<>();
		InspectionManager manager = new InspectionManager(new IEventCallback() {
			public void setCardType(CardType cardType) { events.add(cardType); }
			public void cardInserted(InspectedCard card) { events.add(card.getsCardReader().getTerminal().getName()); }
			public void cardRemoved(InspectedCard card) { }
			public void cardUnresponsive(InspectedCard card) { events.add("unresponsive"); }
			public void numOfTerminalsChanged(int numOfTerminals) { events.add(numOfTerminals); }
			public void cardReaderConnected(CardTerminal terminal) { }
			public void cardReaderDisconnected(CardTerminal terminal) { }
		});
		// startMonitoring is expected to return 0.
		assertEquals(0, manager.startMonitoring());
		try {
			Object readers = events.poll(20, TimeUnit.SECONDS);
			// The first event must be a positive terminal count; an "unresponsive" string here
			// also fails.
			assertTrue("no card reader: start pcscd with vsmartcard-vpcd (see .ci/run)", readers instanceof Integer && (Integer) readers > 0);
			Object reader = events.poll(20, TimeUnit.SECONDS);
			// The second must be the name of the reader holding the card, which begins with
			// "Virtual PCD".
			assertTrue("no card inserted: start stubs/virtual-card.py (see .ci/run)", String.valueOf(reader).startsWith("Virtual PCD"));
			assertEquals(CardType.EID, events.poll(20, TimeUnit.SECONDS));
		} finally {
			// Runs even after a failed assertion: monitoring stops and every inspected card is
			// disconnected.
			manager.stopMonitoring();
			for (InspectedCard card : manager.getInspectedCards()) {
				card.disconnect(false);
			}
		}
	}

	@Test
	public void secondStartListenEndsTheFirstThread() throws Exception {
		BlockingQueue<Thread> threads = new LinkedBlockingQueue<>();
		SCardReaderListener listener = new SCardReaderListener();
		// The observer records the thread that delivers each notification, so the first one
		// identifies the thread of the first startListen.
		listener.addObserver((o, event) -> threads.add(Thread.currentThread()));
		listener.startListen(new String[] { "" });
		// If no notification arrives within 20 seconds, first is null and join throws
		// NullPointerException.
		Thread first = threads.poll(20, TimeUnit.SECONDS);
		listener.startListen(new String[] { "" });
		listener.stopListen();
		// Waits up to 5 seconds for the first listening thread to end after the restart and the
		// stop.
		first.join(5000);
		assertFalse(first.isAlive());
	}
}
