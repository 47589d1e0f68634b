/*
 * Builds a key-store entry holding one certificate for a given subject name. It checks whether
 * CertificateUtils classifies that entry as a seal or a signature, and what name Pkcs11Certificate
 * shows for it.
 */
package selrano.utils;

import static org.junit.Assert.assertEquals;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.KSPrivateKeyEntry;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;

import org.junit.Test;

import selrano.TestDocuments;
import selrano.model.certificate.CertificateType;
import selrano.model.certificate.Pkcs11Certificate;

/**
 * The card's certificates as the program lists them for signing: their type, and the name shown (Pkcs11Certificate).
 */
public class CertificateUtilsTest {

	@Test
	public void sealOfAnOrganizationWhoseNameHoldsACommaIsListedAsASealByItsCommonName() throws Exception {
		// The backslash escapes the comma, so the organization value is "Firma, s.r.o." and must
		// not be split into another attribute.
		DSSPrivateKeyEntry seal = entry("CN=Podateľňa,O=Firma\\, s.r.o.,C=SK");

		assertEquals(CertificateType.ADESEAL, CertificateUtils.getCertificateType(seal));
		// The other constructor arguments are null; the displayed name is the CN value alone.
		assertEquals("Podateľňa", new Pkcs11Certificate(seal, null, CertificateType.ADESEAL, null).toString());
	}

	@Test
	public void certificateOfAPseudonymIsASignatureNotASeal() throws Exception {
		// Has an organization like the seal case, but also a PSEUDONYM attribute, and is expected
		// as ADESIG.
		assertEquals(CertificateType.ADESIG, CertificateUtils.getCertificateType(entry("CN=Agent,PSEUDONYM=Agent,O=Firma,C=SK")));
	}

	/**
	 * Wraps a new key pair and a certificate for subject in a KSPrivateKeyEntry under alias "key".
	 */
	private static DSSPrivateKeyEntry entry(String subject) throws Exception {
		KeyPair key = TestDocuments.newKey();
		return new KSPrivateKeyEntry("key", new KeyStore.PrivateKeyEntry(key.getPrivate(),
				new Certificate[] { TestDocuments.certificate(subject, key, null) }));
	}
}
