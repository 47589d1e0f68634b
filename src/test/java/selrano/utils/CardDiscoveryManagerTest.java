package selrano.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import selrano.SigningTestSupport;
import selrano.smartcard.edoc.model.CardType;

public class CardDiscoveryManagerTest {

	@Test
	public void provisionedTokenIsSlotZeroAndAnEidCardDropsTheSecondSlot() throws Throwable {
		CardDiscoveryManager manager = new CardDiscoveryManager();
		assertEquals(List.of(0L, 1L), ids(manager.detectPkcs11Slots(SigningTestSupport.library(), CardType.UNKNOWN)));
		assertEquals(List.of(0L), ids(manager.detectPkcs11Slots(SigningTestSupport.library(), CardType.EID)));
	}

	@Test
	public void driverThatCannotBeLoadedHasNoSlots() throws Throwable {
		assertTrue(new CardDiscoveryManager().detectPkcs11Slots("/nonexistent/libpkcs11.so", CardType.EID).isEmpty());
	}

	private static List<Long> ids(List<CardSlot> slots) {
		return slots.stream().map(CardSlot::getSlotId).collect(Collectors.toList());
	}
}
