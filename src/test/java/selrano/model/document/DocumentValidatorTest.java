package selrano.model.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import selrano.TestDocuments;
import selrano.model.Signature;
import selrano.model.Validity;

public class DocumentValidatorTest {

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
		assertTrue(signature.getTimestampList().isEmpty());
		assertEquals(1, signature.getSignedDocuments().size());
		assertTrue(validator.retrieveDocumentSignatures(unsigned).isEmpty());
	}
}
