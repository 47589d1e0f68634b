/*
 * Builds a trusted-list certificate source once per process and hands the same instance to every
 * caller. The first call to getTrustedCertSource creates the source and attaches it to a TSL
 * repository. It then runs a validation job that downloads the list of trusted lists and
 * signature-checks it and each listed TSL. The list URL, code, root scheme URI and
 * official-journal URL come from configuration. The official-journal content is checked against a
 * PKCS12 keystore loaded from the classpath.
 */
package selrano.model.certificate;

import eu.europa.esig.dss.client.http.commons.CommonsDataLoader;
import eu.europa.esig.dss.tsl.TrustedListsCertificateSource;
import eu.europa.esig.dss.tsl.service.TSLRepository;
import eu.europa.esig.dss.tsl.service.TSLValidationJob;
import eu.europa.esig.dss.x509.KeyStoreCertificateSource;

import java.util.Properties;

import org.apache.log4j.Logger;

import selrano.utils.PropertyProvider;

public class TrustedCertificateSource {

    private static final Logger log = Logger.getLogger(TrustedCertificateSource.class);
    /**
     * Properties are read when the class initializes, so a missing key leaves the matching
     * constant null before any job runs.
     */
    private static Properties properties = PropertyProvider.getConfigProperties();
    private static final String LOTL_URL = properties.getProperty("lotl.url");
    private static final String LOTL_CODE = properties.getProperty("lotl.code");
    private static final String LOTL_ROOT_SCHEME_INFO_URI = properties.getProperty("lotl.root.scheme.info.uri");
    private static final String OJ_URL = properties.getProperty("oj.url");

    private static TrustedListsCertificateSource trustedCertSource;

    private TrustedCertificateSource() {}

    /**
     * Synchronized so that two first callers cannot both run the download; every later call
     * returns the cached instance.
     */
    public synchronized static TrustedListsCertificateSource getTrustedCertSource() {
        if (trustedCertSource == null) {
            initTrustedSource();
        }
        return trustedCertSource;
    }

    private static void initTrustedSource(){
        trustedCertSource = new TrustedListsCertificateSource();
        TSLRepository tslRepository = new TSLRepository();
        tslRepository.setTrustedListsCertificateSource(trustedCertSource);

        TSLValidationJob job = new TSLValidationJob();
        CommonsDataLoader dataLoader = new CommonsDataLoader();
        job.setDataLoader(dataLoader);
        job.setCheckLOTLSignature(true);
        job.setCheckTSLSignatures(true);

        job.setLotlUrl(LOTL_URL);
        job.setLotlCode(LOTL_CODE);
        job.setLotlRootSchemeInfoUri(LOTL_ROOT_SCHEME_INFO_URI);

        // If the keystore cannot be loaded, the error is logged and null is handed to the job
        // instead of aborting initialization.
        KeyStoreCertificateSource keyStoreCertificateSource = null;
        try {
            keyStoreCertificateSource = new KeyStoreCertificateSource(TrustedCertificateSource.class.getClassLoader().getResourceAsStream("keystore.p12"),
                    "PKCS12", "dss-password");
        }
        catch (Exception e){
            log.error(e.getMessage(), e);
        }

        job.setOjUrl(OJ_URL);
        job.setOjContentKeyStore(keyStoreCertificateSource);

        job.setRepository(tslRepository);

        // A failed refresh is logged as a warning and the job falls back to initRepository, so
        // callers still receive a source object rather than an exception.
        try{
            job.refresh();
        }
        catch(Exception e){
            log.warn(e.getMessage(), e);
            job.initRepository();
        }
    }
}
