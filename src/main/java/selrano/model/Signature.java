/*
 * Builds a display-ready summary of one validated signature from DSS report wrappers. Holder name
 * and address fields come from the certificate wrapper and from the parsed subject DN. Signing
 * time, validity and qualification come from the detailed report. A sorted list of timestamps is
 * also built. For each timestamp, the issuer is looked up among the used certificates by id, the
 * timestamp is classed QETS or ADETS, and it is matched to a certificate carried by the supplied
 * timestamp tokens. getLastValidOrInvalidOrNATimestamp later chooses from that sorted list by
 * validity.
 */
package selrano.model;

import com.google.common.base.Splitter;

import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.validation.TimestampToken;
import eu.europa.esig.dss.validation.process.qualification.trust.TrustedServiceStatus;
import eu.europa.esig.dss.validation.reports.DetailedReport;
import eu.europa.esig.dss.validation.reports.wrapper.CertificateWrapper;
import eu.europa.esig.dss.validation.reports.wrapper.SignatureWrapper;
import eu.europa.esig.dss.validation.reports.wrapper.TimestampWrapper;
import eu.europa.esig.dss.validation.reports.wrapper.TrustedServiceWrapper;
import eu.europa.esig.dss.x509.CertificateToken;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import selrano.model.certificate.CertificateType;
import selrano.utils.Utils;

/**
 * Signature entity. Class is used for displaying basic signature information in JavaFX table, tree views.
 */
public class Signature {
    /**
     * Common name
     */
    private String commonName;

    /**
     * Certificate in X.509 format
     */
    private X509Certificate x509Certificate;

    /**
     * Display first name
     */
    private String givenName;

    /**
     * Display last name
     */
    private String surname;

    /**
     * Display locality
     */
    private String city;

    /**
     * Display address
     */
    private String street;

    /**
     * Display country
     */
    private String country;

    /**
     * Display serial number
     */
    private String serialNumber;

    /**
     * Display organization
     */
    private String organization;

    /**
     * Display organizational unit
     */
    private String organizationalUnit;

    /**
     * Display organization identifier
     */
    private String ouSerialNumber;

    /**
     * Signature validity
     */
    private Validity signatureValidity;

    /**
     * Signature production time
     */
    private Date signatureDate;

    /**
     * Qualification of the certificate
     */
    private CertificateType certType;

    /**
     * Signature contained timestamps
     */
    private List<Timestamp> timestampList;

    /**
     * Signed documents
     */
    private List<DSSDocument> signedDocuments;

    /**
     * The subject DN of x509Certificate is parsed here, so it must be non-null. The detailed
     * report is queried by the ids of the signature and of each timestamp, so it must come from
     * the same validation as sWrapper.
     */
    public Signature(SignatureWrapper sWrapper, CertificateWrapper cw, DetailedReport detailedReport,
            X509Certificate x509Certificate, List<DSSDocument> documents, List<CertificateWrapper> usedCertificates,
            List<TimestampToken> tsTokens) {

        this.x509Certificate = x509Certificate;

        this.commonName = cw.getCommonName();
        this.givenName = Utils.nvl(cw.getGivenName());
        this.surname = Utils.nvl(cw.getSurname());
        this.city = Utils.nvl(cw.getLocality());

        // Repeated attributes of the subject DN are joined with ";"; a comma escaped in a value separates no attributes
        Map<String, String> subjectDN = Splitter.onPattern("(?<!\\\\),").trimResults().splitToList(x509Certificate.getSubjectDN().getName()).stream().map(kv -> kv.split("=", 2))
                .collect(Collectors.toMap(kv -> kv[0], kv -> kv[1], (d1, d2) -> d1 + ";" + d2));
        // Keys are attribute names as getSubjectDN().getName() renders them. For example, "CN=A,
        // SERIALNUMBER=X1, SERIALNUMBER=Y2" gives the map {CN=A, SERIALNUMBER=X1;Y2}.
        this.street = Utils.nvl(subjectDN.get("STREET"));
        this.country = Utils.nvl(cw.getCountryName());
        // The joined SERIALNUMBER values are split back apart. With "X1;Y2", serialNumber becomes
        // X1 and ouSerialNumber becomes Y2. A single value leaves ouSerialNumber empty, and a
        // third or later value is dropped.
        String[] serialNumbers = Utils.nvl(subjectDN.get("SERIALNUMBER")).split(";");
        // String.split drops trailing empty strings, so a value made only of separators yields an
        // empty array, which this guard covers.
        this.serialNumber = serialNumbers.length > 0 ? serialNumbers[0] : "";
        this.organization = Utils.nvl(cw.getOrganizationName());
        this.ouSerialNumber = serialNumbers.length > 1 ? serialNumbers[1] : "";
        this.organizationalUnit = Utils.nvl(cw.getOrganizationalUnit());

        this.signatureDate = sWrapper.getDateTime();
        // Both results are looked up by this signature's id and converted into the view's own
        // enums.
        this.signatureValidity = Validity.convertFromIndication(detailedReport.getHighestIndication(sWrapper.getId()));
        this.certType = CertificateType.convertFromQualification(detailedReport.getSignatureQualification(sWrapper.getId()));

        this.timestampList = new ArrayList<>();
        for (TimestampWrapper tw : sWrapper.getTimestampList()) {
            // Finds the issuer by matching its certificate id to the timestamp's signing
            // certificate id. When there is no match, the value is null: the issuer name then
            // becomes "" and the type stays ADETS.
            CertificateWrapper issuerCw = usedCertificates.stream().filter(x -> x.getId().equals(tw.getSigningCertificateId())).findFirst().orElse(null);
            TimestampValidity tsValidity = TimestampValidity.convertFromIndication(detailedReport.getTimestampValidationIndication(tw.getId()));
            // ADETS is the default. It is raised to QETS only when the issuer is trusted and at
            // least one of its trusted services both has a status acceptable after eIDAS and is a
            // qualified timestamp service type. The first such service ends the search.
            TimestampType tsType = TimestampType.ADETS;
            if (issuerCw != null && issuerCw.isTrusted()) {
                for (TrustedServiceWrapper tsw : issuerCw.getTrustedServices()) {
                    if (TrustedServiceStatus.isAcceptableStatusAfterEIDAS(tsw.getStatus()) && TrustedServiceTypes.isQualifiedTimestampService(tsw.getType())) {
                        tsType = TimestampType.QETS;
                        break;
                    }
                }
            }
            // Searches the certificates embedded in the supplied timestamp tokens for one whose
            // DSS id string equals the timestamp's signing certificate id. The check at the top of
            // the outer loop stops it after the first hit. If nothing matches, the Timestamp gets
            // a null certificate.
            CertificateToken tsIssuerCertToken = null;
            for (TimestampToken tsToken : tsTokens) {
                if (tsIssuerCertToken != null) {
                    break;
                }
                for (CertificateToken certToken : tsToken.getCertificates()) {
                    if (certToken.getDSSIdAsString().equals(tw.getSigningCertificateId())) {
                        tsIssuerCertToken = certToken;
                        break;
                    }
                }
            }
            timestampList.add(new Timestamp(issuerCw != null ? issuerCw.getCommonName() : "", tw.getProductionTime(), tsValidity, tsType,
                    tsIssuerCertToken != null ? tsIssuerCertToken.getCertificate() : null));
        }
        // Uses Timestamp's natural ordering. getLastValidOrInvalidOrNATimestamp returns the first
        // match in this order, so what it treats as latest depends on that compareTo.
        Collections.sort(timestampList);

        // The list is stored as given, not copied, so later changes by the caller show through
        // getSignedDocuments.
        this.signedDocuments = documents;
    }

    /**
     * Get the latest valid or invalid timestamp. If there is none, get the latest timestamp.
     *
     * @return the latest timestamp
     */
    public Timestamp getLastValidOrInvalidOrNATimestamp() {
        // Makes three passes over the sorted list: the first VALID entry wins, otherwise the first
        // INVALID, otherwise the first NA. For example, [NA, INVALID] returns the INVALID entry.
        // It returns null for an empty list or when no entry has one of these three validities.
        for (Timestamp ts : timestampList) {
            if (TimestampValidity.VALID.equals(ts.getValidity())) {
                return ts;
            }
        }
        for (Timestamp ts : timestampList) {
            if (TimestampValidity.INVALID.equals(ts.getValidity())) {
                return ts;
            }
        }
        for (Timestamp ts : timestampList) {
            if (TimestampValidity.NA.equals(ts.getValidity())) {
                return ts;
            }
        }
        return null;
    }

    public String getCommonName() {
        return commonName;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    /**
     * Returns only the common name, so a table or tree cell that renders items with toString shows
     * the holder's name.
     */
    @Override
    public String toString() {
        return commonName;
    }

    public X509Certificate getX509Certificate() {
        return x509Certificate;
    }

    public String getGivenName() {
        return givenName;
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public Validity getSignatureValidity() {
        return signatureValidity;
    }

    public void setSignatureValidity(Validity signatureValidity) {
        this.signatureValidity = signatureValidity;
    }

    public Date getSignatureDate() {
        return signatureDate;
    }

    public void setSignatureDate(Date signatureDate) {
        this.signatureDate = signatureDate;
    }

    public CertificateType getCertType() {
        return certType;
    }

    public void setCertType(CertificateType certType) {
        this.certType = certType;
    }

    public List<Timestamp> getTimestampList() {
        return timestampList;
    }

    /**
     * A list set here replaces the one sorted in the constructor and is not sorted itself, which
     * changes what getLastValidOrInvalidOrNATimestamp picks.
     */
    public void setTimestampList(List<Timestamp> timestampList) {
        this.timestampList = timestampList;
    }

    public void setX509Certificate(X509Certificate certificateX509) {
        this.x509Certificate = certificateX509;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getOrganizationalUnit() {
        return organizationalUnit;
    }

    public void setOrganizationalUnit(String organizationalUnit) {
        this.organizationalUnit = organizationalUnit;
    }

    public List<DSSDocument> getSignedDocuments() {
        return signedDocuments;
    }

    public void setSignedDocuments(List<DSSDocument> signedDocuments) {
        this.signedDocuments = signedDocuments;
    }

    /**
     * Holds the second SERIALNUMBER value found in the subject DN, or an empty string when the DN
     * holds fewer than two.
     */
    public String getOuSerialNumber() {
        return ouSerialNumber;
    }

    public void setOuSerialNumber(String ouSerialNumber) {
        this.ouSerialNumber = ouSerialNumber;
    }

}
