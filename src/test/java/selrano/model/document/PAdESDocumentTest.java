/*
 * Signs one shared one-page PDF with the SigningTestSupport certificate through PAdESDocument,
 * saves it, and reads it back with DocumentValidator. Class setup starts two stub TSA processes,
 * one open and one that requires a name and password, each on a free port with its own temporary
 * directory. Tests pass TimestampService lists that mix these with a URL where nothing listens.
 * They check that the stamp comes from the first service that answers, that both authentication
 * kinds work, and that signFile throws TimestampResponseException when no service answers.
 * tearDown destroys every started process.
 */
package selrano.model.document;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import selrano.SigningTestSupport;
import selrano.TestDocuments;
import selrano.model.Signature;
import selrano.model.Timestamp;
import selrano.model.TimestampResponseException;
import selrano.model.TimestampService;
import selrano.model.certificate.Pkcs11Certificate;

/**
 * Signing a PDF with the card's key (SoftHSM, see SigningTestSupport), also with a time-stamp from time-stamp servers of
 * stubs/tsa-server.py that this test starts on free ports.
 */
public class PAdESDocumentTest {

	/**
	 * Every started stub process is kept here so that tearDown can destroy them all.
	 */
	private static final List<Process> tsaServers = new ArrayList<>();
	/**
	 * Base URLs of the open stub and the stub that requires a name and password.
	 */
	private static String openTsa;
	private static String passwordTsa;
	/**
	 * Kept so that a test can read the open stub's tsa.crt from this directory.
	 */
	private static File openTsaDir;
	private static Pkcs11Certificate cert;
	private static File pdf;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void setUp() throws Throwable {
		cert = SigningTestSupport.signingCertificate();
		openTsaDir = Files.createTempDirectory("stub-tsa").toFile();
		openTsa = startTsa(openTsaDir);
		passwordTsa = startTsa(Files.createTempDirectory("stub-tsa").toFile(), "--user", "tsa", "--password", "tsa-secret");
		// One input PDF is shared by all tests; each test builds its own PAdESDocument over it.
		pdf = TestDocuments.pdf(File.createTempFile("ts-test", ".pdf"), 1);
		pdf.deleteOnExit();
	}

	@AfterClass
	public static void tearDown() {
		tsaServers.forEach(Process::destroy);
	}

	@Test
	public void pdfSignedWithTheCardKeyShowsItsSignerInTheValidator() throws Throwable {
		// The two-argument constructor takes no time-stamp services, so the result is checked only
		// for its signer.
		PAdESDocument document = new PAdESDocument(SigningTestSupport.documentTab(pdf, DocumentTab.FileType.PDF), cert);

		document.signFile();
		File signed = new File(tmp.getRoot(), "zmluva-podpis.pdf");
		document.getFileDocument().save(signed.getAbsolutePath());

		List<Signature> signatures = new DocumentValidator().retrieveDocumentSignatures(signed);
		assertEquals(1, signatures.size());
		Signature signature = signatures.get(0);
		assertEquals("Ján", signature.getGivenName());
		assertEquals("Tester", signature.getSurname());
		// Comparing the DER encodings shows that the certificate in the PDF is the card's own.
		assertArrayEquals(cert.getCert().getCertificate().getEncoded(), signature.getX509Certificate().getEncoded());
		assertEquals(1, signature.getSignedDocuments().size());
	}

	@Test
	public void signatureIsTimestampedByTheFirstServiceThatAnswers() throws Throwable {
		TimestampService second = new TimestampService(passwordTsa, "tsa", "tsa-secret".toCharArray());
		// The list is ordered dead URL, open stub, then password stub; exactly one stamp is
		// expected.
		List<Signature> signatures = signAndVerify(Arrays.asList(new TimestampService(deadUrl()), new TimestampService(openTsa), second));

		assertEquals(1, signatures.size());
		List<Timestamp> timestamps = signatures.get(0).getTimestampList();
		assertEquals(1, timestamps.size());
		assertEquals("ClickSigner test TSA (not trusted)", timestamps.get(0).getIssuer());
		try (FileInputStream in = new FileInputStream(new File(openTsaDir, "tsa.crt"))) {
			// Comparing with the tsa.crt in openTsaDir ties the stamp to the open stub, whatever
			// name the two stubs share.
			assertEquals(CertificateFactory.getInstance("X.509").generateCertificate(in), timestamps.get(0).getIssuerX509Certificate());
		}
	}

	@Test
	public void serviceWithNameAndPasswordIsAuthenticated() throws Throwable {
		TimestampService service = new TimestampService(passwordTsa, "tsa", "tsa-secret".toCharArray());

		assertEquals(1, signAndVerify(Arrays.asList(service)).get(0).getTimestampList().size());
	}

	@Test
	public void serviceWithACertificateLoadsItWithItsPassword() throws Throwable {
		// An empty PKCS12 client keystore under "p12pass"; the open stub needs no authentication,
		// so the test shows only that the service can load the file with its password.
		File p12 = File.createTempFile("ts-client", ".p12");
		p12.deleteOnExit();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		try (FileOutputStream out = new FileOutputStream(p12)) {
			ks.store(out, "p12pass".toCharArray());
		}
		TimestampService service = new TimestampService(openTsa, p12, "p12pass".toCharArray());

		assertEquals(1, signAndVerify(Arrays.asList(service)).get(0).getTimestampList().size());
	}

	@Test
	public void noAnsweringServiceGivesTimestampResponseException() throws Throwable {
		// Neither service can stamp: nothing listens on the first URL and the second gets a wrong
		// password, so signFile must throw rather than return.
		TimestampService wrongPassword = new TimestampService(passwordTsa, "tsa", "wrong".toCharArray());
		PAdESDocument document = newDocument(Arrays.asList(new TimestampService(deadUrl()), wrongPassword));
		try {
			document.signFile();
			fail("signed without a time-stamp");
		} catch (TimestampResponseException expected) {
		}
	}

	/**
	 * Signs with the given services, saves to a temporary file and returns the signatures the
	 * validator reads from it.
	 */
	private static List<Signature> signAndVerify(List<TimestampService> services) throws Throwable {
		return new DocumentValidator().retrieveDocumentSignatures(sign(services));
	}

	/**
	 * The signed copy is deleted when the JVM exits.
	 */
	private static File sign(List<TimestampService> services) throws Exception {
		PAdESDocument document = newDocument(services);
		document.signFile();
		File signed = File.createTempFile("ts-test-signed", ".pdf");
		signed.deleteOnExit();
		document.getFileDocument().save(signed.getAbsolutePath());
		return signed;
	}

	private static PAdESDocument newDocument(List<TimestampService> services) throws Exception {
		return new PAdESDocument(SigningTestSupport.documentTab(pdf, DocumentTab.FileType.PDF), cert, services);
	}

	/** a URL on which nothing listens */
	private static String deadUrl() throws Exception {
		return "http://127.0.0.1:" + freePort() + "/";
	}

	/**
	 * Binding to port 0 lets the system choose a free port; the socket is closed before the number
	 * is returned, so it can be handed to a stub.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** starts stubs/tsa-server.py on a free port with its key and certificate in dir, returns its URL once it listens */
	private static String startTsa(File dir, String... auth) throws Exception {
		int port = freePort();
		List<String> cmd = new ArrayList<>(Arrays.asList("python3", "stubs/tsa-server.py", "--port", String.valueOf(port),
				"--dir", dir.toString()));
		cmd.addAll(Arrays.asList(auth));
		// Error output is merged into standard output, so the one reader sees the start line or
		// any error text.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		tsaServers.add(p);
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		// Blocks until the stub prints its first line; any line other than the "stub TSA on" start
		// line, or the end of the stream, fails with that line in the message.
		String line = out.readLine();
		assertTrue("stub TSA did not start: " + line, line != null && line.startsWith("stub TSA on"));
		Thread drain = new Thread(() -> out.lines().count()); // its log, so that it never blocks on a full pipe
		// A daemon thread does not keep the JVM running after the tests.
		drain.setDaemon(true);
		drain.start();
		return "http://127.0.0.1:" + port + "/";
	}
}
