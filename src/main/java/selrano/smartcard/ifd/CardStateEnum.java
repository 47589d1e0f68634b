/*
 * Names each kind of card or reader change an event reports.
 */
package selrano.smartcard.ifd;

public enum CardStateEnum {
	CardInserted,
	CardRemoved,
	NumOfTerminalsChanged,
	CardReaderConnected,
	CardReaderDisconnected
}
