/*
 * Runs a background polling loop that watches the PC/SC card terminals whose names start with one
 * of the given prefixes, and reports reader and card changes to an SCardReaderListener.
 * startListen stores the prefixes and starts the thread. run first reports the terminal count and
 * any card already present, then repeatedly waits up to 500 ms for a change, re-lists the filtered
 * terminals and compares them with the stored CardTerminalState list to fire disconnect, connect,
 * insert and remove callbacks. When waiting fails, it rebuilds the JDK's internal PC/SC context by
 * reflection and empties the stored list, so the next pass reports every terminal as newly
 * connected. All listener callbacks run on this thread.
 */
package selrano.smartcard.ifd;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import selrano.smartcard.utils.ILoggerEx;
import selrano.smartcard.utils.LoggerEx;

public class SCardEventThread extends Thread {
	private static final ILoggerEx log = LoggerEx.getLogger(SCardEventThread.class);
	/**
	 * Written by stopListen from another thread and read on every loop pass, so volatile makes the
	 * stop request visible to the loop.
	 */
	private volatile boolean running = false;
	private SCardReaderListener listener = null;
	private Vector<CardTerminalState> cardTerminalStates = null; 
	/**
	 * Last terminal count already reported; the loop compares it with the list size to decide
	 * whether to fire numOfTerminalsChanged.
	 */
	private int numOfTerminals = -1;
	private String[] terminalNamePrefixes = new String[]{};

	public SCardEventThread(SCardReaderListener listener) {
		this.listener = listener;
		// As a daemon, this thread does not keep the JVM running on its own.
		this.setDaemon(true);
	}

	public void stopListen() {
		running = false;
	}

	/**
	 * Prefixes must be set before start() so the first getTerminals call sees them; a Thread can
	 * be started only once, so each listening session needs a new instance.
	 */
	public void startListen(String[] terminalNamePrefixes) {
		this.terminalNamePrefixes = terminalNamePrefixes;
		running = true;
		this.start();
	}

	@Override
	public void run() {
		cardTerminalStates = new Vector<CardTerminalState>();
		TerminalFactory factory = TerminalFactory.getDefault();
		List<CardTerminal> terminals = null;

		try {
			terminals = getTerminals(factory);
		} catch(Exception e) {
			log.error(e.getMessage(), e);
		}

		try {
			if(terminals != null) {
				listener.numOfTerminalsChanged(terminals.size());
				
				for(CardTerminal terminal : terminals) {
					CardTerminalState state = new CardTerminalState(terminal,	terminal.isCardPresent());						
					cardTerminalStates.add(state);

					if(state.isCardPresent() == true) {
						log.info("Terminal=" + terminal.getName() + ": card inserted");
						listener.cardInserted(terminal);
					}
				}
			}
		} catch(Exception e) {
			log.error(e.getMessage(), e);
		}

		// Seeds the count with what was just reported, so the first loop pass fires no duplicate
		// count event.
		numOfTerminals = cardTerminalStates.size();
		while(running) {
			try {
				// A change made by the previous pass is reported here, at the start of the next
				// pass. For example, 2 stored terminals with one removed gives a size of 1, which
				// differs from 2, so numOfTerminalsChanged(1) fires.
				if(numOfTerminals != cardTerminalStates.size()) {
					listener.numOfTerminalsChanged(cardTerminalStates.size());
				}
				numOfTerminals = cardTerminalStates.size();

				try {
					// Blocks for at most 500 ms; a timeout returns normally, so the loop also
					// re-lists terminals about twice a second when nothing changes.
					factory.terminals().waitForChange(500);
					terminals = getTerminals(factory);
				} catch(Exception e) {
					// waiting failed: re-establish the PC/SC context via reflection
					Class<?> pcscterminal = Class.forName("sun.security.smartcardio.PCSCTerminals");

					Field contextId = pcscterminal.getDeclaredField("contextId");
					contextId.setAccessible(true);

					// The context is rebuilt only when the static contextId is nonzero; after the
					// rebuild, the cached terminal map is cleared so terminals are looked up again
					// under the new context.
					if(contextId.getLong(pcscterminal) != 0L) {
						Class<?> pcsc = Class.forName("sun.security.smartcardio.PCSC");
						Method SCardEstablishContext = pcsc.getDeclaredMethod("SCardEstablishContext", new Class[] { int.class });
						SCardEstablishContext.setAccessible(true);
						Field SCARD_SCOPE_USER = pcsc.getDeclaredField("SCARD_SCOPE_USER");
						SCARD_SCOPE_USER.setAccessible(true);

						long newId = (Long) SCardEstablishContext.invoke(pcsc, SCARD_SCOPE_USER.getInt(pcsc));
						contextId.setLong(pcscterminal, newId);
						factory = TerminalFactory.getDefault();

						CardTerminals cardTerminals = factory.terminals();

						Field fieldTerminals = pcscterminal.getDeclaredField("terminals");
						fieldTerminals.setAccessible(true);

						Class<?> classMap = Class.forName("java.util.Map");
						Method clearMap = classMap.getDeclaredMethod("clear");
						clearMap.invoke(fieldTerminals.get(cardTerminals));
					}

					// we know that an error occurred, so re-initiate the complete list... //
					terminals = null;
					cardTerminalStates.removeAllElements();
				}

				// Only the recovery path leaves terminals null; it sleeps before retrying instead
				// of diffing against nothing.
				if(terminals == null) {
					Thread.sleep(500);
					continue;
				}

				// remove...
				ArrayList<CardTerminalState> toRemove = new ArrayList<CardTerminalState>();
				// Removal candidates are collected first and removed afterwards, because removing
				// from the Vector while iterating over it would break the iteration.
				for(CardTerminalState storedState : cardTerminalStates) {
					boolean found = false;

					for(CardTerminal terminal : terminals) {
						if(terminal.equals(storedState.getTerminal())) {
							found = true;
							break;
						}
					}

					if(found == false) {
						toRemove.add(storedState);
					}
				}

				for(CardTerminalState state : toRemove) {
					listener.cardReaderDisconnected(state.getTerminal());
					log.info("Removed terminal=" + state.getTerminalName());
					cardTerminalStates.remove(state);
				}

				// add new or inserted state change events here...
				for(CardTerminal terminal : terminals) {
					boolean found = false;

					for(CardTerminalState storedState : cardTerminalStates) {
						// Stored states are matched by terminal name here, while the removal pass
						// above matches by CardTerminal equality.
						if(storedState.getTerminalName().equals(terminal.getName()) == false) {
							continue;
						}
						found = true;
						boolean isCardPresent = terminal.isCardPresent();
						
						if(storedState.isCardPresent() != isCardPresent) {						
							storedState.setCardPresent(isCardPresent);
							
							if(isCardPresent == true) {
								log.info("Terminal=" + terminal.getName() + ": card inserted");
								listener.cardInserted(terminal);
							} else {
								log.info("Terminal=" + terminal.getName() + ": card removed");
								listener.cardRemoved(terminal);
							}
						}
						break;
					}

					if(found == false) {
						CardTerminalState state = new CardTerminalState(terminal, terminal.isCardPresent());						
						cardTerminalStates.add(state);
						listener.cardReaderConnected(terminal);

						if(state.isCardPresent() == true) {
							log.info("New terminal=" + terminal.getName() + ": card inserted");
							
							// short delay before reporting the card of a new terminal
							Thread.sleep(500);
							listener.cardInserted(terminal);
						}
					}
				}
			} catch(Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Counts every terminal the default factory lists, ignoring the prefixes, and gives 0 when
	 * listing fails.
	 */
	public static int getNumOfTerminals() {
		try {
			return TerminalFactory.getDefault().terminals().list().size();
		} catch(Exception e) {
			return 0;
		}		
	}
		
	private List<CardTerminal> getTerminals(TerminalFactory factory) throws CardException {
		List<CardTerminal> retVal = new ArrayList<CardTerminal>();
		
		try {
			List<CardTerminal> terminals = factory.terminals().list();		
			for(CardTerminal terminal : terminals) {
				for(String prefix : terminalNamePrefixes) {
					// The first matching prefix adds the terminal and stops, so a terminal is
					// added at most once. An empty prefix array selects no terminals.
					if(terminal.getName().startsWith(prefix) == true) {
						retVal.add(terminal);
						break;
					}
				}
			}
		} catch(Exception e) {
			// A listing failure is logged, not thrown, so the caller gets the terminals matched so
			// far, or an empty list.
			log.info(e, e);
		}
		
		return retVal;		
	}
}
