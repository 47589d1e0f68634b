/*
 * Validates a signed file with the DSS library and turns each signature found into a Signature
 * model object. Each call builds a new certificate verifier with online OCSP and CRL sources and
 * the application's trusted certificate source, and attaches it to a validator chosen from the
 * file's content. The resulting reports are then combined with per-signature data taken directly
 * from the validator's parsed signatures.
 */
package selrano.model.document;

import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.FileDocument;
import eu.europa.esig.dss.client.crl.OnlineCRLSource;
import eu.europa.esig.dss.client.http.commons.CommonsDataLoader;
import eu.europa.esig.dss.client.ocsp.OnlineOCSPSource;
import eu.europa.esig.dss.validation.AdvancedSignature;
import eu.europa.esig.dss.validation.CertificateVerifier;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.validation.SignedDocumentValidator;
import eu.europa.esig.dss.validation.TimestampToken;
import eu.europa.esig.dss.validation.reports.DetailedReport;
import eu.europa.esig.dss.validation.reports.Reports;
import eu.europa.esig.dss.validation.reports.wrapper.CertificateWrapper;
import eu.europa.esig.dss.validation.reports.wrapper.DiagnosticData;
import eu.europa.esig.dss.validation.reports.wrapper.SignatureWrapper;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

import selrano.model.Signature;
import selrano.model.certificate.TrustedCertificateSource;

/**
 * Has no fields, so every call builds its own verifier and validator and nothing carries over
 * between files.
 */
@Component
public class DocumentValidator {
	
	public List<Signature> retrieveDocumentSignatures(File file) throws Throwable {	    
		
		CertificateVerifier cv = new CommonCertificateVerifier();
	    
		cv.setDataLoader(new CommonsDataLoader());
        cv.setOcspSource(new OnlineOCSPSource());
        cv.setCrlSource(new OnlineCRLSource());
        cv.setTrustedCertSource(TrustedCertificateSource.getTrustedCertSource());
	    
	    // Load the document
	    final DSSDocument document = new FileDocument(file);
	    
	    // Initialize the tool
	    final SignedDocumentValidator documentValidator = SignedDocumentValidator.fromDocument(document);
	    
	    // The verifier must be attached before validateDocument, because the trust and revocation
	    // checks made during validation go through it.
	    documentValidator.setCertificateVerifier(cv);
	    
	    // Call the validation process
	    
	    Reports reports = documentValidator.validateDocument();
	    
	    // Retrieve DiagnosticData
	    DiagnosticData diagnosticData = reports.getDiagnosticData();
	    
	    // Retrieve DetailedReport
	    DetailedReport detailedReport = reports.getDetailedReport();	  
	    
	    List<Signature> signatures = new ArrayList<>();
		
	    // One Signature is built per ID in the diagnostic data, so a file with no signatures
	    // yields an empty list.
	    for (String signatureId : diagnosticData.getSignatureIdList()) {
	    	
	    	SignatureWrapper sw = diagnosticData.getSignatureById(signatureId);
	    	CertificateWrapper cw = diagnosticData.getUsedCertificateById(sw.getSigningCertificateId());
	    	
	    	List<DSSDocument> documents = documentValidator.getOriginalDocuments(signatureId);
	    	X509Certificate x509Certificate = null;
	    	List<TimestampToken> tsTokens = null;
	    	// Scans all parsed signatures for the one with this ID. If none matches, the
	    	// certificate and timestamp list stay null and reach the Signature constructor as
	    	// null. If several match, the last one wins.
	    	for (AdvancedSignature as : documentValidator.getSignatures() ){
	    		if(signatureId.equals(as.getId())){
	    			tsTokens = as.getSignatureTimestamps();
	    			x509Certificate = as.getSigningCertificateToken().getCertificate();
	    		}
	    	}
	    	
	        Signature signature = new Signature(sw, cw, detailedReport, x509Certificate, documents, diagnosticData.getUsedCertificates(), tsTokens);
	        signatures.add(signature);
		}	       
		// Reverses the order so the last ID in the diagnostic list comes first; for example, IDs
		// [A, B, C] give signatures for C, B, A.
		Collections.reverse(signatures);
   	
		return signatures;
		
	}
		
}
