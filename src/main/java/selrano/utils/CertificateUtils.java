/*
 * Classifies signing certificates and shows a certificate in the desktop viewer.
 * getCertificateType checks, in order, the qualified-statements extension, the subject name
 * attributes, the key usage bits and the extended key usage, and returns a CertificateType or
 * null. getCertificateTypeByKeyUsageBit is a simpler classifier that looks only at key usage bits.
 * showCertificateDetail writes the certificate as PEM to a temporary .cer file and opens it with
 * the system's default handler.
 */
package selrano.utils;

import com.google.common.base.Splitter;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.tsl.KeyUsageBit;

import java.awt.Desktop;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;
import org.springframework.util.ObjectUtils;

import selrano.model.certificate.CertificateType;

public class CertificateUtils {

    private static final Logger log = Logger.getLogger(CertificateUtils.class);

    private static final String QC_STATEMENTS_OID = "1.3.6.1.5.5.7.1.3";
    private static final String QC_COMPLIANCE_OID = "0.4.0.1862.1.1";

    private static final String KEY_USAGE_OID = "2.5.29.15";
    private static final String NON_REPUDIATION_OID = "1.0.13888";

    private static final String EXTENDED_KEY_USAGE_OID = "2.5.29.37";
    private static final String ANY_EXTENDED_KEY_USAGE_OID = "2.5.29.37.0";
    private static final String ID_KP_EMAIL_PROTECTION_OID = "1.3.6.1.5.5.7.3.4";

    private static final String PSEUDONYM = "OID.2.5.4.65";
    private static final String SURNAME = "SURNAME";
    private static final String GIVEN_NAME = "GIVENNAME";
    private static final String ORGANIZATION_NAME = "O";

    public static CertificateType getCertificateType(DSSPrivateKeyEntry entry) throws IOException {
        X509Certificate cert = entry.getCertificate().getCertificate();

        byte[] extensionValue = cert.getExtensionValue(QC_STATEMENTS_OID);

        // parseExtensionValue unwraps the extension's octet string. Its text form, with every
        // bracket removed and split on ", ", lists the statement ids, and the compliance id alone
        // returns QESIG before any other check.
        if (extensionValue != null) {
            List<String> extensionValueList = Splitter.on(", ")
                    .splitToList(JcaX509ExtensionUtils.parseExtensionValue(extensionValue).toString()
                            .replaceAll("\\[|\\]", ""));
            if (extensionValueList.contains(QC_COMPLIANCE_OID)) {
                return CertificateType.QESIG;
            }
        }

        CertificateType certType = null;
        if (cert.getSubjectDN() != null && !ObjectUtils.isEmpty(cert.getSubjectDN().getName())) {
            // attributes are separated by ", " outside the quotes of a value
            Map<String, String> subjectDN = Splitter.onPattern(", (?=([^\"]*\"[^\"]*\")*[^\"]*$)").splitToList(cert.getSubjectDN().getName()).stream()
                    .map(kv -> kv.split("=", 2)).collect(Collectors.toMap(kv -> kv[0], kv -> kv[1], (d1, d2) -> d1));

            // A subject naming a person by pseudonym, surname or given name is ADESIG; one naming
            // only an organisation is ADESEAL; one with neither returns null.
            if (subjectDN.get(PSEUDONYM) == null && subjectDN.get(SURNAME) == null && subjectDN.get(GIVEN_NAME) == null) {
                if (subjectDN.get(ORGANIZATION_NAME) != null && subjectDN.get(PSEUDONYM) == null
                        && subjectDN.get(SURNAME) == null && subjectDN.get(GIVEN_NAME) == null) {
                certType = CertificateType.ADESEAL;
                } else {
                    return null;
                }
            } else {
                certType = CertificateType.ADESIG;
            }

            List<KeyUsageBit> usageBits = entry.getCertificate().getKeyUsageBits();

            // Without non-repudiation the method ends with null.
            if (usageBits != null && usageBits.contains(KeyUsageBit.nonRepudiation)) {

                extensionValue = cert.getExtensionValue(EXTENDED_KEY_USAGE_OID);

                // When the extended key usage is present, the type is kept only for
                // anyExtendedKeyUsage or when email protection is the single listed purpose, and
                // an absent extension keeps it. Example: a list holding only 1.3.6.1.5.5.7.3.4
                // keeps the type, while that id plus another returns null.
                if (extensionValue != null) {
                    List<String> extensionValueList = Splitter.on(", ")
                            .splitToList(JcaX509ExtensionUtils.parseExtensionValue(extensionValue).toString()
                                    .replaceAll("\\[|\\]", ""));

                    if (extensionValueList.contains(ANY_EXTENDED_KEY_USAGE_OID)
                            || (extensionValueList.size() == 1
                                    && extensionValueList.contains(ID_KP_EMAIL_PROTECTION_OID))) {
                        return certType;
                    } else {
                        return null;
                    }
                }
                return certType;
            }
        } else {
            // certType is still null here, so an empty subject name also gives null.
            return certType;
        }
        
        return null;
    }

    /**
     * Non-repudiation is checked first, so a set holding both bits yields QESIG; a null set throws
     * NullPointerException.
     */
    public static CertificateType getCertificateTypeByKeyUsageBit(Set<KeyUsageBit> bits) {
        if (bits.contains(KeyUsageBit.nonRepudiation)) {
            return CertificateType.QESIG;
        } else if (bits.contains(KeyUsageBit.digitalSignature)) {
            return CertificateType.ADESIG;
        } else {
            return null;
        }
    }

    public static void showCertificateDetail(X509Certificate certificateX509)
            throws CertificateException, IOException {
        // The certificate is parsed again from its DER encoding, so the PEM body holds exactly
        // those bytes.
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

        InputStream in = new ByteArrayInputStream(certificateX509.getEncoded());
        Certificate certificate = certFactory.generateCertificate(in);

        StringWriter stringWriter = new StringWriter();
        PemWriter pemWriter = new PemWriter(stringWriter);
        PemObject pemObject = new PemObject("CERTIFICATE", certificate.getEncoded());
        pemWriter.writeObject(pemObject);
        pemWriter.flush();

        File tempFile = File.createTempFile("tmpCrt", ".cer");
        // The file is removed when the JVM exits, not when the viewer closes.
        tempFile.deleteOnExit();
        BufferedWriter writer = new BufferedWriter((new FileWriter(tempFile)));
        writer.write(stringWriter.toString());

        stringWriter.close();
        // Closing the writer flushes the text into the file, and this happens before the viewer
        // thread starts, so the file is complete when it is opened.
        writer.close();
        pemWriter.close();

        // off the JavaFX thread: on Linux AWT's Desktop goes through GTK and never returns on the thread that runs GTK's loop
        new Thread(() -> {
            try {
                Desktop.getDesktop().open(tempFile);
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }).start();
    }

}
