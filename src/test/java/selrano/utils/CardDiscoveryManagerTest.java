/*
 * Tests PKCS#11 slot detection with the library from SigningTestSupport. It checks the slot ids
 * listed for an unknown card and for an eID card, and that a driver file that cannot be loaded
 * gives no slots. A last case runs a single-slot driver in a separate JVM and reads back the count
 * that JVM prints.
 */
package selrano.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import selrano.SigningTestSupport;
import selrano.smartcard.edoc.model.CardType;

public class CardDiscoveryManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void provisionedTokenIsSlotZeroAndAnEidCardDropsTheSecondSlot() throws Throwable {
		CardDiscoveryManager manager = new CardDiscoveryManager();
		// The same library gives slots 0 and 1 for CardType.UNKNOWN and only slot 0 for EID.
		assertEquals(List.of(0L, 1L), ids(manager.detectPkcs11Slots(SigningTestSupport.library(), CardType.UNKNOWN)));
		assertEquals(List.of(0L), ids(manager.detectPkcs11Slots(SigningTestSupport.library(), CardType.EID)));
	}

	@Test
	public void driverThatCannotBeLoadedHasNoSlots() throws Throwable {
		// A library path that cannot be loaded yields an empty list, not an exception.
		assertTrue(new CardDiscoveryManager().detectPkcs11Slots("/nonexistent/libpkcs11.so", CardType.EID).isEmpty());
	}

	@Test
	public void eidDriverWithASingleSlotKeepsIt() throws Exception {
		// a SoftHSM without tokens lists one slot, its empty one; it reads its configuration once, so ask a JVM of its own
		File conf = tmp.newFile("softhsm2.conf");
		FileUtils.writeStringToFile(conf, "directories.tokendir = " + tmp.newFolder() + "\n", StandardCharsets.UTF_8);
		// The child JVM runs this class's main with the cryptoki module added, the internal
		// PKCS#11 wrapper package exported to unnamed modules, and this JVM's class path.
		ProcessBuilder java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--add-modules", "jdk.crypto.cryptoki",
				"--add-exports", "jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
				CardDiscoveryManagerTest.class.getName()).redirectError(Redirect.INHERIT);
		// Points the child's SoftHSM at the config that names the fresh, empty token folder.
		java.environment().put("SOFTHSM2_CONF", conf.getPath());

		// The child's errors go to this process's stderr, so its stdout holds only the printed
		// count, trimmed here.
		assertEquals("1", IOUtils.toString(java.start().getInputStream(), StandardCharsets.UTF_8).trim());
	}

	/** For the case above: the number of slots the driver lists for an eID card. */
	public static void main(String[] args) throws Throwable {
		// Prints the count with print, not println, so the parent reads just the number.
		System.out.print(new CardDiscoveryManager().detectPkcs11Slots(SigningTestSupport.library(), CardType.EID).size());
	}

	/**
	 * Maps slots to their ids in list order so they can be compared with List.of.
	 */
	private static List<Long> ids(List<CardSlot> slots) {
		return slots.stream().map(CardSlot::getSlotId).collect(Collectors.toList());
	}
}
