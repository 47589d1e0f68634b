/*
 * Fixtures for the tests: blank PDFs made with PDFBox, and PAdES-signed PDFs made with DSS from a
 * throwaway RSA key held in an in-memory PKCS12 key store. When a time-stamp is wanted, a token is
 * generated locally with BouncyCastle instead of asking a network service. Certificates are issued
 * by a key that is made and dropped at once, so no chain to them exists. It also polls the
 * program's FX thread for conditions and looks up windows by label text.
 */
package selrano;

import static selrano.ProgramTestSupport.onFx;

import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.FileDocument;
import eu.europa.esig.dss.SignatureLevel;
import eu.europa.esig.dss.pades.PAdESSignatureParameters;
import eu.europa.esig.dss.pades.signature.PAdESService;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.KeyStoreSignatureTokenConnection;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.Callable;

import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.stage.Window;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * Documents the tests make (PDFs, PDFs signed with keys made here), and waiting for what the program shows.
 */
public final class TestDocuments {

	private TestDocuments() {
	}

	/**
	 * With pages 0 the document has no pages; an existing file is overwritten.
	 */
	public static File pdf(File file, int pages) throws Exception {
		try (PDDocument document = new PDDocument()) {
			for (int i = 0; i < pages; i++) {
				document.addPage(new PDPage());
			}
			document.save(file);
		}
		return file;
	}

	/** Signs the PDF as PAdES for "Ján Tester", with a time-stamp of a TSA made here when timestamped. */
	public static File signedPdf(File unsigned, File signed, boolean timestamped) throws Exception {
		return signedPdf(unsigned, signed, "CN=Ján Tester,GIVENNAME=Ján,SURNAME=Tester,C=SK", timestamped, true);
	}

	/** Signs the PDF as PAdES for the subject; the time-stamp token holds the TSA's certificate when tsaCertInToken. */
	public static File signedPdf(File unsigned, File signed, String subject, boolean timestamped, boolean tsaCertInToken)
			throws Exception {
		// A new key per call, so every signed PDF has its own signer.
		KeyPair key = newKey();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		// load(null, null) initializes an empty key store, which setKeyEntry requires first.
		keyStore.load(null, null);
		keyStore.setKeyEntry("signer", key.getPrivate(), "pass".toCharArray(),
				new Certificate[] { certificate(subject, key, null) });
		ByteArrayOutputStream p12 = new ByteArrayOutputStream();
		// The store is serialized with the same password as the entry, because the token
		// connection opens it with that one protection parameter.
		keyStore.store(p12, "pass".toCharArray());
		try (KeyStoreSignatureTokenConnection token = new KeyStoreSignatureTokenConnection(p12.toByteArray(), "PKCS12",
				new KeyStore.PasswordProtection("pass".toCharArray()))) {
			DSSPrivateKeyEntry entry = token.getKeys().get(0);
			PAdESSignatureParameters parameters = new PAdESSignatureParameters();
			// BASELINE_T makes DSS call the TSP source set below; BASELINE_B signs without it.
			parameters.setSignatureLevel(timestamped ? SignatureLevel.PAdES_BASELINE_T : SignatureLevel.PAdES_BASELINE_B);
			parameters.setSigningCertificate(entry.getCertificate());
			PAdESService service = new PAdESService(new CommonCertificateVerifier());
			if (timestamped) {
				KeyPair tsaKey = newKey();
				X509Certificate tsaCert = certificate("CN=Test TSA", tsaKey, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
				// DSS hands this source the digest algorithm and digest to stamp; the token is
				// signed with the TSA key, always with serial one and the current time.
				service.setTspSource((algorithm, digest) -> {
					try {
						TimeStampTokenGenerator generator = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build(
								"SHA256withRSA", tsaKey.getPrivate(), tsaCert), new JcaDigestCalculatorProviderBuilder().build().get(
								new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.3.14.3.2.26"))), new ASN1ObjectIdentifier("1.2.3.4"));
						if (tsaCertInToken) {
							generator.addCertificates(new JcaCertStore(Collections.singletonList(tsaCert)));
						}
						TimeStampRequestGenerator request = new TimeStampRequestGenerator();
						// The request asks for certificates, but the generator only holds the TSA
						// certificate when tsaCertInToken, so false yields a token without it.
						request.setCertReq(true);
						return generator.generate(request.generate(new ASN1ObjectIdentifier(algorithm.getOid()), digest),
								BigInteger.ONE, new Date());
					} catch (Exception e) {
						// Checked exceptions are wrapped because the source lambda cannot throw
						// them.
						throw new IllegalStateException(e);
					}
				});
			}
			DSSDocument document = new FileDocument(unsigned);
			// The three DSS steps go in this order: getDataToSign builds the bytes to sign from
			// the parameters, the token signs them with the parameters' digest algorithm, and
			// signDocument embeds that value, so both calls must use the same parameters object.
			service.signDocument(document, parameters, token.sign(service.getDataToSign(document, parameters),
					parameters.getDigestAlgorithm(), entry)).save(signed.getPath());
		}
		return signed;
	}

	public static KeyPair newKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/** issued by a CA the documents do not hold, as DSS takes no self-signed certificate for a signing one */
	public static X509Certificate certificate(String subject, KeyPair key, ExtendedKeyUsage usage) throws Exception {
		// Validity runs from one day before to one day after now, so the certificate is valid at
		// signing and time-stamp time; the nanoTime serial differs between certificates made in
		// one run.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=Test CA"),
				BigInteger.valueOf(System.nanoTime()), new Date(System.currentTimeMillis() - 86_400_000L),
				new Date(System.currentTimeMillis() + 86_400_000L), new X500Name(subject), key.getPublic());
		builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
		if (usage != null) {
			builder.addExtension(Extension.extendedKeyUsage, true, usage);
		}
		// The issuer key is generated here and dropped, so the issuer named in the certificate
		// exists nowhere.
		return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA")
				.build(newKey().getPrivate())));
	}

	/** Where the stand-in desktop (src/test/resources/desktop) writes down each file and address handed to it. */
	public static File desktopLog() {
		// With XDG_DATA_HOME unset the parent is null and the path resolves to a relative file
		// named "opened".
		return new File(System.getenv("XDG_DATA_HOME"), "opened");
	}

	/** Polls on the FX thread until the condition holds (60 s at most). */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 60_000;
		// Boolean.TRUE.equals treats a null result as false; the condition runs on the FX thread
		// while sleeping happens on the test thread, so the FX thread keeps working between
		// checks, and a condition true at once returns without sleeping.
		while (!Boolean.TRUE.equals(onFx(condition))) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(100);
		}
	}

	/** The showing window with a label holding the text, or null. */
	public static Window windowWithText(String text) {
		for (Window window : Window.getWindows()) {
			// Windows not showing are skipped, as their scene may be unset; String.valueOf turns a
			// null label text into "null" so contains never throws.
			for (Node node : window.isShowing() ? window.getScene().getRoot().lookupAll(".label") : Collections.<Node> emptySet()) {
				if (node instanceof Labeled && String.valueOf(((Labeled) node).getText()).contains(text)) {
					return window;
				}
			}
		}
		return null;
	}
}
