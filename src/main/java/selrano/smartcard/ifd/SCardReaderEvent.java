/*
 * Bundles one reader change without setters: the reader it came from, which kind of change it was,
 * and an untyped payload.
 */
package selrano.smartcard.ifd;

public class SCardReaderEvent {
	private SCardReader scr = null;
	private CardStateEnum event = null;
	/**
	 * Untyped and possibly null, so callers must cast it before use.
	 */
	private Object data = null;

	public SCardReaderEvent(SCardReader scr, CardStateEnum event, Object data) {
		this.scr = scr;
		this.event = event;
		this.data = data; 
	}

	public SCardReader getReader() {
		return scr;
	}

	public CardStateEnum getEvent() {
		return event;
	}

	public Object getData() {
		return data;
	}

	@Override
	public String toString() {
		// Embeds the reader's own toString, so the reader part of this text follows that class's
		// format.
		return "SCardReaderEvent [scr=" + scr + ", event=" + event + ", data=" +data + "]";
	}	
}
