/*
 * Signs an electronic form as an ASiC container with a XAdES signature, after first wrapping the
 * form's XML in an XML data container. signFile builds that container file from the original XML
 * and from the XSD and XSLT schemas supplied by the view model. It then swaps the inherited
 * document for the container, sets the container media type and a signature policy, and signs
 * through the certificate's token. Parameters, service and policy come from inherited factory
 * methods, and the presence of a TSA source decides whether the level is raised to baseline T.
 */
package selrano.model.document;

import com.sun.xml.bind.marshaller.DataWriter;
import com.sun.xml.bind.marshaller.NamespacePrefixMapper;

import eu.europa.esig.dss.BLevelParameters;
import eu.europa.esig.dss.DSSUtils;
import eu.europa.esig.dss.DigestAlgorithm;
import eu.europa.esig.dss.FileDocument;
import eu.europa.esig.dss.MimeType;
import eu.europa.esig.dss.Policy;
import eu.europa.esig.dss.SignatureLevel;
import eu.europa.esig.dss.SignatureValue;
import eu.europa.esig.dss.ToBeSigned;
import eu.europa.esig.dss.asic.ASiCWithXAdESSignatureParameters;
import eu.europa.esig.dss.asic.signature.ASiCWithXAdESService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import selrano.eformular.JaxbCharacterEscapeHandler;
import selrano.eformular.model.ObjectFactory;
import selrano.eformular.model.UsedPresentationSchemaContentTypeType;
import selrano.eformular.model.UsedPresentationSchemaReferenceSCType;
import selrano.eformular.model.UsedSchemasReferencedCType;
import selrano.eformular.model.UsedXSDReferenceSCType;
import selrano.eformular.model.XMLDataCType;
import selrano.eformular.model.XMLDataContainerCType;
import selrano.eformular.model.XMLDataContentTypeType;
import selrano.model.TimestampService;
import selrano.model.certificate.Pkcs11Certificate;
import selrano.view.EFormViewModel;

/**
 * Document signed with XadES signature
 */
public class EFormASiCWithXAdESContainer extends ASiCWithXAdESContainer{

    private static final ObjectFactory XML_DATA_CONTAINER_FACTORY = new ObjectFactory();
    private static final  String URN_OID_PREFIX = "urn:oid:";
    private static final String XDC_PREFIX = "xdc";

    /**
     * Supplies the schema files and their references, the data identifier and version, and the
     * view type used to build the container; it is set once from the document tab.
     */
    private EFormViewModel eFormViewModel;

    /** Create ASiCWithXAdES signature container without timestamp services */
    public EFormASiCWithXAdESContainer(DocumentTab docTab, Pkcs11Certificate selectedItem) {
        this(docTab, selectedItem, null);
    }

    /** Create ASiCWithXAdES signature container
     *
     *  @param docTab document tab
     *  @param selectedItem signing certificate
     *  @param tsServiceList list of supported TSAs
     */
    public EFormASiCWithXAdESContainer(DocumentTab docTab, Pkcs11Certificate selectedItem, List<TimestampService> tsServiceList) {
        super(docTab, selectedItem, tsServiceList);
        this.eFormViewModel = docTab.getEFormViewModel();
    }

    @Override
    public void signFile() throws Exception {
        // The container must be written first, because the signature covers the container file and
        // not the original XML.
        File toSignFile = createXMLDataContainer();
        document = new FileDocument(toSignFile);
        ASiCWithXAdESSignatureParameters params = createASiCWithXAdESParams();
        ASiCWithXAdESService service = createASiCWithXAdESService();

        // The level is raised to baseline T only when a timestamp source exists; otherwise the
        // level set by the inherited parameter factory is kept.
        if (tspSource != null) {
            params.setSignatureLevel(SignatureLevel.XAdES_BASELINE_T);
        }

        Policy signaturePolicy = createSignaturePolicy();

        BLevelParameters bLevelParameters = params.bLevel();
        bLevelParameters.setSignaturePolicy(signaturePolicy);

        // The media type must be set before getDataToSign and signDocument, which both take this
        // document as input.
        document.setMimeType(MimeType.fromMimeTypeString("application/vnd.gov.sk.xmldatacontainer+xml"));

        ToBeSigned dataToSign = service.getDataToSign(document, params);

        DigestAlgorithm digestAlgorithm = params.getDigestAlgorithm();
        // The token signs the bytes to be signed with the private key entry of the selected
        // certificate, using the digest algorithm from the parameters; signDocument then embeds
        // this value.
        SignatureValue signatureValue = cert.getToken().sign(dataToSign, digestAlgorithm, cert.getCert());

        // The inherited document field now holds the signed container instead of the unsigned data
        // container file.
        document = service.signDocument(document, params, signatureValue);
    }

    /** Create XML data container
     *
     * @return XDC container (File)
     * @throws Exception specific exception
     */
    private File createXMLDataContainer() throws Exception {
        // Initializes the XML security library, which must happen before
        // Canonicalizer.getInstance.
        Init.init();
        Canonicalizer canonicalizer = Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS);

        // Both schemas are canonicalized with C14N without comments and then hashed with SHA-256.
        // The recorded digests therefore depend on the canonical form rather than the raw bytes;
        // for example, adding a comment to the XSD leaves its digest unchanged.
        byte[] canonicalizedXsltSchema = canonicalizer.canonicalize(FileUtils.readFileToByteArray(eFormViewModel.getXsltSchema()));
        byte[] canonicalizedXsdSchema = canonicalizer.canonicalize(FileUtils.readFileToByteArray(eFormViewModel.getXsdSchema()));

        byte[] canonicalizedXsltSchemaDigestvalue = DSSUtils.digest(DigestAlgorithm.SHA256, canonicalizedXsltSchema);
        byte[] canonicalizedXsdSchemaDigestvalue = DSSUtils.digest(DigestAlgorithm.SHA256, canonicalizedXsdSchema);

        UsedXSDReferenceSCType usedXSDReferenceSCType = XML_DATA_CONTAINER_FACTORY.createUsedXSDReferenceSCType();
        // The digest method is written as the prefix followed by the SHA-256 OID. The transform
        // names the same canonicalization used above, so a reader of the container can recompute
        // the digest.
        usedXSDReferenceSCType.setDigestMethod(URN_OID_PREFIX + DigestAlgorithm.SHA256.getOid());
        usedXSDReferenceSCType.setDigestValue(canonicalizedXsdSchemaDigestvalue);
        usedXSDReferenceSCType.setTransformAlgorithm(Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS);
        usedXSDReferenceSCType.setValue(eFormViewModel.getUsedXsdReference());

        UsedPresentationSchemaReferenceSCType usedPresentationSchemaReferenceSCType = XML_DATA_CONTAINER_FACTORY.createUsedPresentationSchemaReferenceSCType();
        usedPresentationSchemaReferenceSCType.setValue(eFormViewModel.getUsedXsltReference());
        usedPresentationSchemaReferenceSCType.setTransformAlgorithm(Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS);
        usedPresentationSchemaReferenceSCType.setDigestMethod(URN_OID_PREFIX + DigestAlgorithm.SHA256.getOid());
        usedPresentationSchemaReferenceSCType.setDigestValue(canonicalizedXsltSchemaDigestvalue);
        usedPresentationSchemaReferenceSCType.setContentType(UsedPresentationSchemaContentTypeType.APPLICATION_XSLT_XML);
        // The view type's toString value becomes the media destination description, and the
        // language code is fixed to sk.
        usedPresentationSchemaReferenceSCType.setMediaDestinationTypeDescription(eFormViewModel.getViewType().toString());
        usedPresentationSchemaReferenceSCType.setLanguage("sk");

        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities from the signed document
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        docBuilderFactory.setExpandEntityReferences(false);
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        Document document = docBuilder.parse(originalFile);
        // Removes every top-level processing instruction before the form data is serialized. The
        // child list is live, so after a removal the next node shifts into the same index and i is
        // decremented to revisit it; for example, children [PI, PI, root] are checked at index 0
        // three times until only root remains.
        for (int i = 0; i < document.getChildNodes().getLength(); i++) {
            Node node = document.getChildNodes().item(i);
            try {
                if (node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
                    document.removeChild(node);
                    i--;
                }
            } catch (Exception e) {}
        }

        DOMSource domSource = new DOMSource(document);
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        // The XML declaration is omitted because the serialized text is placed inside the
        // container's XMLData element rather than written as a standalone document.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.transform(domSource, result);

        XMLDataCType xmlDataCType = XML_DATA_CONTAINER_FACTORY.createXMLDataCType();
        // The form data is added as a single string item of the mixed content, so the marshaller
        // writes it as character data through the escape handler given below.
        xmlDataCType.getContent().add(writer.toString());
        xmlDataCType.setIdentifier(eFormViewModel.getXmlDataIdentifier());
        xmlDataCType.setContentType(XMLDataContentTypeType.APPLICATION_XML_CHARSET_UTF_8);
        xmlDataCType.setVersion(eFormViewModel.getXmlDataVersion());

        UsedSchemasReferencedCType usedSchemasReferencedCType = XML_DATA_CONTAINER_FACTORY.createUsedSchemasReferencedCType();
        usedSchemasReferencedCType.setUsedPresentationSchemaReference(usedPresentationSchemaReferenceSCType);
        usedSchemasReferencedCType.setUsedXSDReference(usedXSDReferenceSCType);

        XMLDataContainerCType xmlDataContainerCType = XML_DATA_CONTAINER_FACTORY.createXMLDataContainerCType();
        xmlDataContainerCType.setXMLData(xmlDataCType);
        xmlDataContainerCType.setUsedSchemasReferenced(usedSchemasReferencedCType);
        JAXBElement<XMLDataContainerCType> xmlDataContainer = XML_DATA_CONTAINER_FACTORY.createXMLDataContainer(xmlDataContainerCType);
        JAXBContext jaxbContext = JAXBContext.newInstance(XMLDataContainerCType.class);
        Marshaller marshaller = jaxbContext.createMarshaller();

        // Returns the same prefix for every namespace URI and ignores the suggestion, so all
        // elements the marshaller writes use xdc.
        NamespacePrefixMapper npsm = new NamespacePrefixMapper() {
            @Override
            public String getPreferredPrefix(String namespaceUri, String suggestion, boolean requirePrefix) {
                return XDC_PREFIX;
            }

        };
        marshaller.setProperty("com.sun.xml.bind.namespacePrefixMapper", npsm);

        // The container goes to the system temp directory under the original file's name,
        // truncating any file of that name already there. It is deleted when the virtual machine
        // exits normally.
        File toSignFile = new File(System.getProperty("java.io.tmpdir"), originalFile.getName());

        toSignFile.deleteOnExit();

        // Writes UTF-8 to match the encoding given to DataWriter. Try-with-resources closes and
        // flushes the file before it is returned for signing.
        try (PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(toSignFile), StandardCharsets.UTF_8))) {
            DataWriter dataWriter = new DataWriter(printWriter, "UTF-8", new JaxbCharacterEscapeHandler());

            marshaller.marshal(xmlDataContainer, dataWriter);
        }

        return toSignFile;
    }
}
