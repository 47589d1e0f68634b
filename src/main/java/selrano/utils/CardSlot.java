/*
 * Holds the id and name of a PKCS#11 slot; neither changes, and only the id is exposed.
 */
package selrano.utils;

/**
 * PKCS#11 slot of an inserted card.
 */
public class CardSlot {

    private final long slotId;
    private final String slotName;

    public CardSlot(long slotId, String slotName) {
        this.slotId = slotId;
        this.slotName = slotName;
    }

    public long getSlotId() {
        return slotId;
    }
}
