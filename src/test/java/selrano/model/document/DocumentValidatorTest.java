/*
 * Checks what DocumentValidator reads from PDFs built by TestDocuments. It tests the signer's name
 * parts, unknown validity, empty time-stamp list and single signed document of a signed file, and
 * an empty result for an unsigned one. It also checks the street and serial number taken from a
 * subject whose organization holds an escaped comma, and a time-stamp whose token carries no
 * certificate.
 */
package selrano.model.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import selrano.TestDocuments;
import selrano.model.Signature;
import selrano.model.Timestamp;
import selrano.model.Validity;

public class DocumentValidatorTest {

	/**
	 * One folder serves every test in the class and is deleted after the last one, so each test
	 * uses its own file names.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void signedPdfGivesItsSignatureWithTheHoldersNamesAndUnsignedNone() throws Throwable {
		File unsigned = TestDocuments.pdf(folder.newFile("zmluva.pdf"), 1);
		File signed = TestDocuments.signedPdf(unsigned, folder.newFile("podpisana.pdf"), false);
		DocumentValidator validator = new DocumentValidator();

		List<Signature> signatures = validator.retrieveDocumentSignatures(signed);

		assertEquals(1, signatures.size());
		Signature signature = signatures.get(0);
		assertEquals("Ján Tester", signature.getCommonName());
		assertEquals("Ján", signature.getGivenName());
		assertEquals("Tester", signature.getSurname());
		// the trusted lists cannot be fetched here: the signature's trust stays unknown
		assertEquals(Validity.NA, signature.getSignatureValidity());
		// This file carries no time-stamp, so the signature's list is empty.
		assertTrue(signature.getTimestampList().isEmpty());
		assertEquals(1, signature.getSignedDocuments().size());
		// An unsigned PDF yields an empty list rather than an exception.
		assertTrue(validator.retrieveDocumentSignatures(unsigned).isEmpty());
	}

	@Test
	public void streetAndSerialNumberAreReadWhenTheOrganizationNameHoldsAComma() throws Throwable {
		// The Java literal "\\," puts a backslash before the comma, so the organization value is
		// "Firma, s.r.o."; STREET and SERIALNUMBER come after it and are only read right if that
		// escaped comma is not taken as a separator.
		File signed = TestDocuments.signedPdf(TestDocuments.pdf(folder.newFile("adresa.pdf"), 1), folder.newFile("adresa-podpis.pdf"),
				"CN=Ján Tester,O=Firma\\, s.r.o.,STREET=Hlavná 1,SERIALNUMBER=PNOSK-1234567890,C=SK", false, true);

		Signature signature = new DocumentValidator().retrieveDocumentSignatures(signed).get(0);

		assertEquals("Hlavná 1", signature.getStreet());
		assertEquals("PNOSK-1234567890", signature.getSerialNumber());
	}

	@Test
	public void timeStampWhoseTokenHoldsNoCertificateIsShownWithoutIt() throws Throwable {
		File signed = TestDocuments.signedPdf(TestDocuments.pdf(folder.newFile("ts.pdf"), 1), folder.newFile("ts-podpis.pdf"),
				"CN=Ján Tester,C=SK", true, false);

		// The one signature's time-stamp list.
		List<Timestamp> timestamps = new DocumentValidator().retrieveDocumentSignatures(signed).get(0).getTimestampList();

		assertEquals(1, timestamps.size());
		// A token without a certificate gives a time-stamp whose issuer certificate is null
		// instead of a failure.
		assertNull(timestamps.get(0).getIssuerX509Certificate());
	}
}
