/*
 * Signs an XML eForm with EFormASiCWithXAdESContainer into an ASiC-E file and inspects the result
 * in three ways. As a ZIP it reads the data entry and the manifest. Through DocumentValidator it
 * compares the signed bytes with that entry. As a namespace-aware DOM it checks that the entry is
 * an XML data container holding the form as XML, with its identifier and version, and references
 * to the schema and stylesheet carrying SHA-256 digests.
 */
package selrano.model.document;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

import selrano.SigningTestSupport;
import selrano.model.Signature;
import selrano.view.EFormViewModel;

public class EFormASiCWithXAdESContainerTest {

	/**
	 * The namespace of the container's elements; child() finds elements in this namespace only.
	 */
	private static final String XDC = "http://data.gov.sk/def/container/xmldatacontainer+xml/1.1";
	// canonical XML already, so the digest of its canonical form is the digest of the file
	private static final String XSD = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"urn:test:ziadost\">"
			+ "<xs:element name=\"Ziadost\"></xs:element></xs:schema>";
	/**
	 * This is written in the same canonical shape as XSD, with explicit end tags and no XML
	 * declaration, so the SHA-256 of its raw bytes equals the digest of its canonical form.
	 */
	private static final String XSLT = "<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" version=\"1.0\">"
			+ "<xsl:output method=\"text\"></xsl:output></xsl:stylesheet>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void eFormIsSignedAsItsXmlDataContainerWithTheSchemaReferences() throws Throwable {
		// The text holds escaped &, quote, < and >, so after one parse of the container its form
		// must read Prosím & "A" <B>; text escaped twice would not compare equal.
		File eForm = write("ziadost.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<?xml-stylesheet type=\"text/xsl\" href=\"http://forms.example/ziadost/form.xslt\"?>\n"
				+ "<ns1:Ziadost xmlns:ns1=\"urn:test:ziadost\"><ns1:Text>Prosím &amp; \"A\" &lt;B&gt;</ns1:Text></ns1:Ziadost>");
		// The view model carries the XSLT and XSD files whose digests are checked, and the
		// reference URLs, identifier and version set next are the values expected in the
		// container.
		EFormViewModel model = new EFormViewModel(EFormViewModel.ViewType.TXT, write("form.xslt", XSLT), write("form.xsd", XSD));
		model.setUsedXsdReference("http://forms.example/ziadost/form.xsd");
		model.setUsedXsltReference("http://forms.example/ziadost/form.xslt");
		model.setXmlDataIdentifier("urn:test:ziadost");
		model.setXmlDataVersion("1.0");
		DocumentTab tab = SigningTestSupport.documentTab(eForm, DocumentTab.FileType.XML);
		tab.setEFormViewModel(model);
		EFormASiCWithXAdESContainer container = new EFormASiCWithXAdESContainer(tab, SigningTestSupport.signingCertificate());

		container.signFile();
		File asice = new File(tmp.getRoot(), "ziadost-podpis.asice");
		container.getFileDocument().save(asice.getAbsolutePath());

		byte[] xdc;
		try (ZipFile zip = new ZipFile(asice)) {
			// The container entry keeps the eForm's file name, and the manifest gives it the XML
			// data container media type.
			xdc = IOUtils.toByteArray(zip.getInputStream(zip.getEntry("ziadost.xml")));
			String manifest = IOUtils.toString(zip.getInputStream(zip.getEntry("META-INF/manifest.xml")), StandardCharsets.UTF_8);
			// The manifest text is the assertion message, so a failure prints it in full.
			assertTrue(manifest, manifest.contains("manifest:full-path=\"ziadost.xml\" manifest:media-type=\"application/vnd.gov.sk.xmldatacontainer+xml\""));
		}
		List<Signature> signatures = new DocumentValidator().retrieveDocumentSignatures(asice);
		assertEquals(1, signatures.size());
		// The validator's one signed document is byte for byte the container entry read from the
		// ZIP.
		assertArrayEquals(xdc, IOUtils.toByteArray(signatures.get(0).getSignedDocuments().get(0).openStream()));

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness getNamespaceURI returns null and getElementsByTagNameNS
		// finds nothing.
		factory.setNamespaceAware(true);
		Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xdc)).getDocumentElement();
		assertEquals(XDC, root.getNamespaceURI());
		Element xmlData = child(root, "XMLData");
		assertEquals("urn:test:ziadost", xmlData.getAttribute("Identifier"));
		assertEquals("1.0", xmlData.getAttribute("Version"));
		// Skips text nodes such as whitespace; null here means XMLData holds the form as text and
		// not as elements, and the assertion message then shows that text.
		Element form = firstElement(xmlData);
		assertNotNull("XMLData holds the eForm's XML: " + xmlData.getTextContent(), form);
		assertEquals("urn:test:ziadost", form.getNamespaceURI());
		// getTextContent returns the entities decoded once, as in the original form.
		assertEquals("Prosím & \"A\" <B>", form.getTextContent());

		Element schemas = child(root, "UsedSchemasReferenced");
		Element xsd = child(schemas, "UsedXSDReference");
		assertEquals("http://forms.example/ziadost/form.xsd", xsd.getTextContent());
		// DigestValue is the Base64 SHA-256 of the schema file, which sha256 recomputes from the
		// same string.
		assertEquals(sha256(XSD), xsd.getAttribute("DigestValue"));
		Element xslt = child(schemas, "UsedPresentationSchemaReference");
		assertEquals("http://forms.example/ziadost/form.xslt", xslt.getTextContent());
		assertEquals(sha256(XSLT), xslt.getAttribute("DigestValue"));
	}

	private File write(String name, String content) throws Exception {
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * getElementsByTagNameNS searches the whole subtree, not only direct children, and the first
	 * match in document order is taken; the assertion fails with the local name if none exists.
	 */
	private static Element child(Element parent, String localName) {
		Element found = (Element) parent.getElementsByTagNameNS(XDC, localName).item(0);
		assertNotNull(localName, found);
		return found;
	}

	/**
	 * Returns the first element child, or null if there is none.
	 */
	private static Element firstElement(Element parent) {
		for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}

	/**
	 * Base64 of SHA-256 over the UTF-8 bytes; this equals a canonical-form digest only when the
	 * input is already canonical XML.
	 */
	private static String sha256(String canonicalXml) throws Exception {
		return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(canonicalXml.getBytes(StandardCharsets.UTF_8)));
	}
}
