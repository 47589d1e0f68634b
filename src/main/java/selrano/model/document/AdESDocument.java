/*
 * Base for signing a document tab's file with a chosen PKCS#11 certificate. Subclasses supply the
 * signing, the output filter mode and file type, and the signature policy. When timestamp services
 * are given, the constructor builds one composite TSP source whose online sources are keyed by
 * service URL. createTSPSource sets up each source's data loader according to the service's
 * authentication type. The result is held in document and exposed through getFileDocument.
 */
package selrano.model.document;

import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.Policy;
import eu.europa.esig.dss.client.http.commons.TimestampDataLoader;
import eu.europa.esig.dss.client.tsp.OnlineTSPSource;
import eu.europa.esig.dss.x509.tsp.TSPSource;

import java.io.File;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.DecoderException;
import org.springframework.util.ObjectUtils;

import selrano.model.CustomCompositeTSPSource;
import selrano.model.TimestampService;
import selrano.model.certificate.Pkcs11Certificate;
import selrano.utils.RetentionFileChooser;

public abstract class AdESDocument {

    /**
     * Shared with subclasses through protected access; separate SHA-256 values exist for CMS and
     * XML signatures.
     */
    protected static final String SIGNATURE_POLICY_OID = "1.3.158.36061701.1.2.2";
    protected static final String SIGNATURE_POLICY_URI = "http://ep.nbu.gov.sk/trusted_data/20161002000000zsignaturepolicy.der";
    protected static final String CMS_SIGNATURE_POLICY_SHA256_HASH = "1A5A86D067512E00DB45FCD8DFB9A0574749D1D1F2A7189ED9F2DFE6ADE82DBD";
    protected static final String XML_SIGNATURE_POLICY_SHA256_HASH = "C876D4CA4A875295C838244A40B422CC9ECA3BB397E0E0E6CB8D6242F37F8A9F";
    protected static final String SIGNATURE_POLICY_DESCRIPTION = "EN: El. signature/seal, optional el. time-stamp over OCSP, according to Regulation (EU) No 910/2014. SK: El. podpis/pečať, voliteľná el. časová pečiatka nad OCSP, podľa nariadenia (EÚ) č. 910/2014.";

    protected File originalFile; // TODO could be DSSDocument?
    protected Pkcs11Certificate cert;
    protected CustomCompositeTSPSource tspSource;
    protected DSSDocument document;

    /**
     * Passes a null service list, so no TSP source is built and tspSource stays null.
     */
    public AdESDocument(DocumentTab docTab, Pkcs11Certificate selectedItem) {
        this(docTab, selectedItem, null);
    }

    public AdESDocument(DocumentTab docTab, Pkcs11Certificate selectedItem, List<TimestampService> tsServiceList){
        originalFile = docTab.getDocument();
        cert = selectedItem;

        // ObjectUtils.isEmpty treats both null and an empty list as empty, so either leaves
        // tspSource null. LinkedHashMap keeps the services in list order. A duplicate URL replaces
        // the earlier source but keeps its position.
        if (!ObjectUtils.isEmpty(tsServiceList)){
            Map<String, TSPSource> tspSources = new LinkedHashMap<>();
            for (TimestampService ts : tsServiceList) {
                tspSources.put(ts.getUrlAddress(), createTSPSource(ts));
            }
            CustomCompositeTSPSource compositeTSPSource = new CustomCompositeTSPSource();
            compositeTSPSource.setTspSources(tspSources);
            tspSource = compositeTSPSource;
        }
    }

    public abstract void signFile() throws Exception;

    public abstract RetentionFileChooser.FilterMode getDocumentOutputFilterMode();

    public abstract DocumentTab.FileType getDocumentOutputFileType();

    /**
     * Each service gets its own data loader. Services of type TS_NO_AUTH use it without
     * credentials.
     */
    protected TSPSource createTSPSource(TimestampService ts) {

        OnlineTSPSource tspSource = new OnlineTSPSource(ts.getUrlAddress());
        TimestampDataLoader timestampDataLoader = new TimestampDataLoader();

        tspSource.setDataLoader(timestampDataLoader);

        if (!ts.getTimestampServiceType().equals(TimestampService.TimestampServiceType.TS_NO_AUTH)){ // TODO this could be nicer
            if (ts.getTimestampServiceType().equals(TimestampService.TimestampServiceType.TS_CERT_AUTH)){
                // TODO timestampDataLoader.setSslKeystore(); --> implement this for clients which require client certificate for SSL authentication
                timestampDataLoader.setKeyStoreAsTrustMaterial(true);
                // The service's certificate file serves as the SSL keystore, loaded as trust
                // material and opened with the service's certificate password.
                timestampDataLoader.setSslKeystorePath(ts.getCert().getAbsolutePath());
                timestampDataLoader.setSslKeystorePassword(new String(ts.getCertPassword()));
            }
            else if (ts.getTimestampServiceType().equals(TimestampService.TimestampServiceType.TS_NAME_PASSWORD_AUTH)){
                // The credentials are tied to the host parsed from the service URL. URI.create
                // throws IllegalArgumentException for a malformed URL.
                timestampDataLoader.addAuthentication(URI.create(ts.getUrlAddress()).getHost(), -1, null, ts.getName(), new String(ts.getPassword()));
            }
        }

        return tspSource;
    }

    protected abstract Policy createSignaturePolicy() throws DecoderException;

    /**
     * Returns null until setFileDocument or a subclass assigns document.
     */
    public DSSDocument getFileDocument() {
        return document;
    }

    public void setFileDocument(DSSDocument fileDocument) {
        this.document = fileDocument;
    }

    public File getOriginalFile() {
        return originalFile;
    }

    public void setOriginalFile(File originalFile) {
        this.originalFile = originalFile;
    }

    public CustomCompositeTSPSource getTspSource() {
        return tspSource;
    }

    public void setTspSource(CustomCompositeTSPSource tspSource) {
        this.tspSource = tspSource;
    }
}
