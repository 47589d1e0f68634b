package selrano;

import static org.junit.Assert.assertNotNull;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.Pkcs11SignatureToken;

import java.io.File;
import java.util.List;

import selrano.model.certificate.Pkcs11Certificate;
import selrano.model.document.DocumentTab;
import selrano.smartcard.edoc.model.CardType;
import selrano.utils.CardDiscoveryManager;
import selrano.utils.CardSlot;
import selrano.utils.CertificateUtils;

/**
 * The card's PKCS#11 driver as the tests reach it: SoftHSM provisioned by stubs/provision-softhsm.sh (.ci/run does it
 * and exports SOFTHSM2_CONF, CLICKSIGNER_PKCS11_LIBRARY and CLICKSIGNER_PKCS11_PIN).
 */
public final class SigningTestSupport {

	private SigningTestSupport() {
	}

	public static String library() {
		// Fails here with the hint rather than somewhere inside the driver.
		assertNotNull("SOFTHSM2_CONF is not set: provision the token with stubs/provision-softhsm.sh (see .ci/run)",
				System.getenv("SOFTHSM2_CONF"));
		String library = System.getenv("CLICKSIGNER_PKCS11_LIBRARY");
		// These defaults apply only when the variable is unset.
		return library != null ? library : "/usr/lib/softhsm/libsofthsm2.so";
	}

	public static String pin() {
		String pin = System.getenv("CLICKSIGNER_PKCS11_PIN");
		return pin != null ? pin : "123456";
	}

	/** The card's signing certificate, as SignVerifyPanelController loads it: first slot the eID driver lists, key with its PIN. */
	public static Pkcs11Certificate signingCertificate() throws Throwable {
		// Throws IndexOutOfBoundsException when the driver lists no slot or the token holds no
		// key.
		List<CardSlot> slots = new CardDiscoveryManager().detectPkcs11Slots(library(), CardType.EID);
		// The PIN is read from the environment each time the token asks for it.
		Pkcs11SignatureToken token = new Pkcs11SignatureToken(library(), () -> pin().toCharArray(), (int) slots.get(0).getSlotId());
		DSSPrivateKeyEntry key = token.getKeys().get(0);
		return new Pkcs11Certificate(key, token, CertificateUtils.getCertificateType(key), null);
	}

	/** A document tab as the program makes it for an opened file (a JavaFX Tab: made on the program's FX thread). */
	public static DocumentTab documentTab(File file, DocumentTab.FileType type) throws Exception {
		// The FX toolkit has to be running before a Tab can be made on its thread.
		ProgramTestSupport.startProgram();
		return ProgramTestSupport.onFx(() -> new DocumentTab(file, type));
	}
}
