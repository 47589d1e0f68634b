/*
 * Turns the event thread's callbacks into Observable notifications carrying an SCardReaderEvent,
 * and owns the lifetime of that thread. startListen replaces any running thread with a new one;
 * stopListen asks the thread to stop and waits briefly. Each card or reader callback wraps the
 * terminal in a new, unconnected SCardReader. Observers are notified on the event thread, not on
 * the caller's thread.
 */
package selrano.smartcard.ifd;

import java.util.Observable;

import javax.smartcardio.CardTerminal;

import selrano.smartcard.utils.ILoggerEx;
import selrano.smartcard.utils.LoggerEx;

public class SCardReaderListener extends Observable {
	private final ILoggerEx log = LoggerEx.getLogger(SCardReaderListener.class);
	private SCardEventThread eventThread = null;

	/**
	 * Starts listening smart card events.
	 * 
	 * @return returncode: 0--> success, -1 --> exception.
	 */
	public int startListen(String[] terminalNamePrefixes) {
		int retVal = 0;
		try {
			// A finished Thread cannot be restarted, so an old thread is stopped and dropped, and
			// a fresh one is always created.
			if(this.eventThread != null) {
				if(this.eventThread.isAlive() == true) {
					this.eventThread.stopListen();
					// interrupt wakes the old thread if it is sleeping between polls, so it sees
					// the cleared running flag sooner.
					this.eventThread.interrupt();
				}
				this.eventThread = null;				
			}
			this.eventThread = new SCardEventThread(this);
			this.eventThread.startListen(terminalNamePrefixes);
		} catch(Exception ex) {
			log.error(ex.getMessage(), ex);
			retVal = -1;
		}
		return retVal;
	}

	/**
	 * Stops listening smart card events.
	 * 
	 * @return returncode: 0--> success, -1 --> exception.
	 */
	public int stopListen() {
		int retVal = 0;
		try {
			if(this.eventThread != null) {				
				this.eventThread.stopListen();				
				
				try {
					// Waits up to one second for the loop to notice the flag; one wait for change
					// is 500 ms, plus any delays.
					this.eventThread.join(1000);
				} catch (InterruptedException e) {
					log.warn(e.getMessage(), e);	
				}
				
				if(this.eventThread.isAlive() == true) {
					// A thread still alive after the join is interrupted and then dropped without
					// further waiting.
					this.eventThread.interrupt();
				}	
				this.eventThread = null;				
			}
		} catch(Exception ex) {
			log.error(ex.getMessage(), ex);
			retVal = -1;
		}
		return retVal;
	}

	public void cardInserted(CardTerminal terminal) {
		// notifyObservers does nothing unless setChanged was called first, so every callback pairs
		// the two.
		setChanged();
		notifyObservers(new SCardReaderEvent(new SCardReader(terminal), CardStateEnum.CardInserted, null));
	}

	public void cardRemoved(CardTerminal terminal) {
		setChanged();
		notifyObservers(new SCardReaderEvent(new SCardReader(terminal), CardStateEnum.CardRemoved, null));
	}

	public void numOfTerminalsChanged(int numOfTerminals) {
		setChanged();
		// No reader is attached to this event; the new count travels as the Integer payload.
		notifyObservers(new SCardReaderEvent(null, CardStateEnum.NumOfTerminalsChanged, new Integer(numOfTerminals)));
	}
	
	public void cardReaderConnected(CardTerminal terminal) {
		setChanged();
		notifyObservers(new SCardReaderEvent(new SCardReader(terminal), CardStateEnum.CardReaderConnected, null));		
	}

	public void cardReaderDisconnected(CardTerminal terminal) {
		setChanged();
		notifyObservers(new SCardReaderEvent(new SCardReader(terminal), CardStateEnum.CardReaderDisconnected, null));		
	}
}
