/*
 * Signs a PDF with a PAdES signature using the selected PKCS#11 certificate. signFile reads the
 * original file, builds baseline B parameters from the certificate's key entry and raises them to
 * baseline T when a timestamp source is present. It then attaches a signature policy and signs
 * through the certificate token, storing the result in the inherited document field. The service
 * gets a certificate verifier with online OCSP and CRL sources and the trusted certificate source,
 * and the output is reported as PDF for saving.
 */
package selrano.model.document;

import eu.europa.esig.dss.BLevelParameters;
import eu.europa.esig.dss.DigestAlgorithm;
import eu.europa.esig.dss.FileDocument;
import eu.europa.esig.dss.Policy;
import eu.europa.esig.dss.SignatureLevel;
import eu.europa.esig.dss.SignatureValue;
import eu.europa.esig.dss.ToBeSigned;
import eu.europa.esig.dss.client.crl.OnlineCRLSource;
import eu.europa.esig.dss.client.http.commons.CommonsDataLoader;
import eu.europa.esig.dss.client.ocsp.OnlineOCSPSource;
import eu.europa.esig.dss.pades.PAdESSignatureParameters;
import eu.europa.esig.dss.pades.signature.PAdESService;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;

import java.util.List;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

import selrano.model.TimestampService;
import selrano.model.certificate.Pkcs11Certificate;
import selrano.model.certificate.TrustedCertificateSource;
import selrano.utils.RetentionFileChooser;

/** Class for PAdES signature
 */
public class PAdESDocument extends AdESDocument {

    /** Constructor
     *
     * @param docTab document tab
     * @param selectedItem selected signing certificate
     */
    public PAdESDocument(DocumentTab docTab, Pkcs11Certificate selectedItem) {
        super(docTab, selectedItem, null);
    }

    /** Constructor
     *
     * @param docTab document tab
     * @param selectedItem selected signing certificate
     * @param tsServiceList list of TSAs
     */
    public PAdESDocument(DocumentTab docTab, Pkcs11Certificate selectedItem, List<TimestampService> tsServiceList) {
        super(docTab, selectedItem, tsServiceList);
    }

    /** Sign file with initialized values
     *
     * @throws Exception Specific exception
     */
    @Override
    public void signFile() throws Exception {
        // Reads the unmodified original file on each call, so signing again starts from the
        // original and not from an earlier signed result.
        document = new FileDocument(originalFile);
        PAdESSignatureParameters params = createPAdESParams(cert.getCert());
        PAdESService service = createPAdESService();
        if (tspSource != null) {
            params.setSignatureLevel(SignatureLevel.PAdES_BASELINE_T);
        }
        Policy signaturePolicy = createSignaturePolicy();

        BLevelParameters bLevelParameters = params.bLevel();
        bLevelParameters.setSignaturePolicy(signaturePolicy);
        params.setSignatureSize(18944);

        // getDataToSign and signDocument must receive the same document and parameters, because
        // the value computed from the first is embedded by the second.
        ToBeSigned dataToSign = service.getDataToSign(document, params);
        DigestAlgorithm digestAlgorithm = params.getDigestAlgorithm();
        // The digest algorithm is the SHA-256 set in createPAdESParams, and the token signs with
        // the private key of the selected certificate.
        SignatureValue signatureValue = cert.getToken().sign(dataToSign, digestAlgorithm, cert.getCert());
        document = service.signDocument(document, params, signatureValue);
    }

    /** Create PAdESSignatureParameters
     *
     * @param privateKey signing private key
     * @return PAdES signature parameters
     */
    private PAdESSignatureParameters createPAdESParams(DSSPrivateKeyEntry privateKey) {
        // Builds baseline B parameters with SHA-256. The signing certificate and its chain both
        // come from the same private key entry.
        PAdESSignatureParameters parameters = new PAdESSignatureParameters();
        parameters.setSignatureLevel(SignatureLevel.PAdES_BASELINE_B);
        parameters.setDigestAlgorithm(DigestAlgorithm.SHA256);
        parameters.setSigningCertificate(privateKey.getCertificate());
        parameters.setCertificateChain(privateKey.getCertificateChain());

        return parameters;
    }

    /** Create PAdESService
     *
     * @return PAdES service
     */
    private PAdESService createPAdESService() {
        CommonCertificateVerifier commonCertificateVerifier = new CommonCertificateVerifier();
        commonCertificateVerifier.setDataLoader(new CommonsDataLoader());
        commonCertificateVerifier.setOcspSource(new OnlineOCSPSource());
        commonCertificateVerifier.setCrlSource(new OnlineCRLSource());
        commonCertificateVerifier.setTrustedCertSource(TrustedCertificateSource.getTrustedCertSource());
        // The TSA source is set on the service only when present, matching the baseline T level
        // chosen in signFile; without it the parameters stay at baseline B.
        PAdESService service = new PAdESService(commonCertificateVerifier);
        if (tspSource != null) {
            service.setTspSource(tspSource);
        }
        return service;
    }

    /** Create Policy
     *
     * @return Signature policy
     * @throws DecoderException Specific exception
     */
    @Override
    protected Policy createSignaturePolicy() throws DecoderException {
        // Overrides the inherited policy so that the digest is taken from the CMS-specific hash
        // constant, while the ID, URI and description constants are kept.
        Policy signaturePolicy = new Policy();
        signaturePolicy.setId(SIGNATURE_POLICY_OID);
        signaturePolicy.setDigestAlgorithm(DigestAlgorithm.SHA256);
        // The policy digest is the hex constant decoded to bytes; a string of odd length or with
        // non-hex characters throws DecoderException here.
        signaturePolicy.setDigestValue(Hex.decodeHex(CMS_SIGNATURE_POLICY_SHA256_HASH.toCharArray()));
        signaturePolicy.setSpuri(SIGNATURE_POLICY_URI);
        signaturePolicy.setDescription(SIGNATURE_POLICY_DESCRIPTION);

        return signaturePolicy;
    }

    /** Getter of output mode filter
     *
     * @return FilterMode pdf
     */
    @Override
    public RetentionFileChooser.FilterMode getDocumentOutputFilterMode() {
        // Tells callers to filter output file choices to PDF files, matching the PDF file type
        // reported below.
        return RetentionFileChooser.FilterMode.PDF_FILES;
    }

    /** File type getter
     *
     * @return file type pdf
     */
    @Override
    public DocumentTab.FileType getDocumentOutputFileType() {
        return DocumentTab.FileType.PDF;
    }
}
