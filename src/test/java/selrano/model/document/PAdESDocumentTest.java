package selrano.model.document;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import selrano.SigningTestSupport;
import selrano.model.Signature;
import selrano.model.certificate.Pkcs11Certificate;

public class PAdESDocumentTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void pdfSignedWithTheCardKeyShowsItsSignerInTheValidator() throws Throwable {
		Pkcs11Certificate cert = SigningTestSupport.signingCertificate();
		File pdf = SigningTestSupport.onePagePdf(tmp.newFile("zmluva.pdf"), "Zmluva");
		PAdESDocument document = new PAdESDocument(SigningTestSupport.documentTab(pdf, DocumentTab.FileType.PDF), cert);

		document.signFile();
		File signed = new File(tmp.getRoot(), "zmluva-podpis.pdf");
		document.getFileDocument().save(signed.getAbsolutePath());

		List<Signature> signatures = new DocumentValidator().retrieveDocumentSignatures(signed);
		assertEquals(1, signatures.size());
		Signature signature = signatures.get(0);
		assertEquals("Ján", signature.getGivenName());
		assertEquals("Tester", signature.getSurname());
		assertArrayEquals(cert.getCert().getCertificate().getEncoded(), signature.getX509Certificate().getEncoded());
		assertEquals(1, signature.getSignedDocuments().size());
	}
}
