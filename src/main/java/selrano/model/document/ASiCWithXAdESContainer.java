/*
 * Signs a file as an ASiC-E container holding a XAdES signature made with a key on a PKCS#11
 * token. signFile wraps the original file and builds baseline-B parameters with SHA-256 and the
 * certificate chain, raising the level to T when a timestamp source exists. It then attaches the
 * signature policy, asks the service for the bytes to sign, signs them on the token and stores the
 * signed container in the inherited document field. The service verifies certificates through
 * online OCSP and CRL sources and the shared trusted-list source. The output filter and file type
 * both report ASiC-E.
 */
package selrano.model.document;

import eu.europa.esig.dss.ASiCContainerType;
import eu.europa.esig.dss.BLevelParameters;
import eu.europa.esig.dss.DigestAlgorithm;
import eu.europa.esig.dss.FileDocument;
import eu.europa.esig.dss.Policy;
import eu.europa.esig.dss.SignatureLevel;
import eu.europa.esig.dss.SignatureValue;
import eu.europa.esig.dss.ToBeSigned;
import eu.europa.esig.dss.asic.ASiCWithXAdESSignatureParameters;
import eu.europa.esig.dss.asic.signature.ASiCWithXAdESService;
import eu.europa.esig.dss.client.crl.OnlineCRLSource;
import eu.europa.esig.dss.client.ocsp.OnlineOCSPSource;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;

import java.util.List;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

import selrano.model.TimestampService;
import selrano.model.certificate.Pkcs11Certificate;
import selrano.model.certificate.TrustedCertificateSource;
import selrano.utils.RetentionFileChooser;

public class ASiCWithXAdESContainer extends AdESDocument {

    public ASiCWithXAdESContainer(DocumentTab docTab, Pkcs11Certificate selectedItem) {
        this(docTab, selectedItem, null);
    }

    public ASiCWithXAdESContainer(DocumentTab docTab, Pkcs11Certificate selectedItem, List<TimestampService> tsServiceList){
        super(docTab, selectedItem, tsServiceList);
    }

    @Override
    public void signFile() throws Exception {
        document = new FileDocument(originalFile);

        final ASiCWithXAdESSignatureParameters params = createASiCWithXAdESParams();
        final ASiCWithXAdESService service = createASiCWithXAdESService();

        // This override of the B default must match createASiCWithXAdESService, which attaches the
        // timestamp source under the same condition; a T-level signature needs a timestamp.
        if (tspSource != null){
            params.setSignatureLevel(SignatureLevel.XAdES_BASELINE_T);
        }

        final Policy signaturePolicy = createSignaturePolicy();
        final BLevelParameters bLevelParameters = params.bLevel();
        bLevelParameters.setSignaturePolicy(signaturePolicy);

        // Order matters: parameters must be final before getDataToSign, the token must use the
        // same digest algorithm, and signDocument embeds that exact value. Changing params in
        // between would produce a signature that does not match the container.
        final ToBeSigned dataToSign = service.getDataToSign(document, params);
        final DigestAlgorithm digestAlgorithm = params.getDigestAlgorithm();
        final SignatureValue signatureValue = cert.getToken().sign(dataToSign, digestAlgorithm, cert.getCert());
        document = service.signDocument(document, params, signatureValue);
    }

    protected ASiCWithXAdESService createASiCWithXAdESService() {
        CommonCertificateVerifier commonCertificateVerifier = new CommonCertificateVerifier();
        commonCertificateVerifier.setOcspSource(new OnlineOCSPSource());
        commonCertificateVerifier.setCrlSource(new OnlineCRLSource());
        // The trusted source is a lazily built singleton, so the first signing in a process may
        // wait while trusted lists are downloaded.
        commonCertificateVerifier.setTrustedCertSource(TrustedCertificateSource.getTrustedCertSource());

        ASiCWithXAdESService service = new ASiCWithXAdESService(commonCertificateVerifier);

        if (tspSource != null){
            service.setTspSource(tspSource);
        }

        return service;
    }

    protected ASiCWithXAdESSignatureParameters createASiCWithXAdESParams() {
        ASiCWithXAdESSignatureParameters signatureParams = new ASiCWithXAdESSignatureParameters();
        signatureParams.setSignatureLevel(SignatureLevel.XAdES_BASELINE_B);
        signatureParams.setDigestAlgorithm(DigestAlgorithm.SHA256);
        signatureParams.aSiC().setContainerType(ASiCContainerType.ASiC_E);
        signatureParams.setSigningCertificate(cert.getCert().getCertificate());
        signatureParams.setCertificateChain(cert.getCert().getCertificateChain());
        signatureParams.setEn319132(false);

        return signatureParams;
    }

    @Override
    protected Policy createSignaturePolicy() throws DecoderException {
        Policy signaturePolicy = new Policy();
        signaturePolicy.setId(SIGNATURE_POLICY_OID);
        signaturePolicy.setDigestAlgorithm(DigestAlgorithm.SHA256);
        // The expected policy hash comes from an inherited hex constant. decodeHex throws
        // DecoderException on odd length or non-hex characters, and that exception propagates out
        // of signFile.
        signaturePolicy.setDigestValue(Hex.decodeHex(XML_SIGNATURE_POLICY_SHA256_HASH.toCharArray()));
        signaturePolicy.setSpuri(SIGNATURE_POLICY_URI);
        signaturePolicy.setDescription(SIGNATURE_POLICY_DESCRIPTION);

        return  signaturePolicy;
    }

    @Override
    public RetentionFileChooser.FilterMode getDocumentOutputFilterMode(){
        return RetentionFileChooser.FilterMode.ASICE_FILES;
    }

    @Override
    public DocumentTab.FileType getDocumentOutputFileType(){
        return DocumentTab.FileType.ASICE;
    }
}
