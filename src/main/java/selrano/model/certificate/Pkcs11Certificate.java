/*
 * Wraps a private key entry from a PKCS#11 token together with its certificate type and inspected
 * card. From the X.509 certificate it derives a map of subject DN attributes and the validity
 * dates. The DN map supplies the display name through toString. The expiry date drives isValid,
 * which together with the type's qualification picks the icon and description.
 */
package selrano.model.certificate;

import com.google.common.base.Splitter;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.Pkcs11SignatureToken;

import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.scene.image.Image;

import selrano.smartcard.edoc.InspectedCard;
import selrano.view.Icons;

public class Pkcs11Certificate {

    public static final String QUALIFIED_CERT_DESCRIPTION = "Kvalifikovaný certifikát";
    public static final String NOT_QUALIFIED_CERT_DESCRIPTION = "Nekvalifikovaný certifikát";
    public static final String INVALID_CERT_DESCRIPTION = "Neplatný certifikát";

    protected DSSPrivateKeyEntry cert;
    protected Pkcs11SignatureToken token;
    protected Map<String, String> subjectDN;
    private InspectedCard inspectedCard;
    private CertificateType type;
    private Date validFrom;
    private Date validTo;

    /**
     * The subject DN is split on ", " only where an even number of quotes follows, so commas
     * inside quoted values stay intact. For example, CN=A, O="X, Y", CN=B yields CN=A and O="X,
     * Y". Each piece is cut at its first '=', so values may contain '='. When keys repeat, the
     * first value wins.
     */
    public Pkcs11Certificate(DSSPrivateKeyEntry cert, Pkcs11SignatureToken token, CertificateType type, InspectedCard inspectedCard){
        this.inspectedCard = inspectedCard;
        this.cert = cert;
        this.token = token;
        this.type = type;

        // attributes are separated by ", " outside the quotes of a value
        this.subjectDN = Splitter.onPattern(", (?=([^\"]*\"[^\"]*\")*[^\"]*$)")
                                 .splitToList(cert.getCertificate().getCertificate().getSubjectDN().getName())
                                 .stream()
                                 .map(kv -> kv.split("=", 2))
                                 .collect(Collectors.toMap(kv -> kv[0], kv -> kv[1], (d1, d2) -> d1));
        // Both dates are read once here; setValidTo later changes what isValid reports.
        this.validFrom = cert.getCertificate().getCertificate().getNotBefore();
        this.validTo = cert.getCertificate().getCertificate().getNotAfter();
    }

    /**
     * Inclusive at the expiry instant, so a date equal to validTo still counts as valid; the start
     * date is not checked.
     */
    public boolean isValidToDate(Date date){
        return date.equals(validTo) || date.before(validTo);
    }

    /**
     * Compares against the current clock on each call, so the result can change during the
     * object's lifetime.
     */
    public boolean isValid() {
        return isValidToDate(new Date());
    }

    @Override
    public String toString(){
        // Returns null when the DN has no CN attribute.
        return subjectDN.get("CN");
    }

    public Image getIcon(){
        // Expiry takes precedence over type, so an expired qualified certificate still gets the
        // invalid icon; getDescription below uses the same order.
        if (!isValid()){
            return Icons.getImage(Icons.INVALID_ICON, 65, 65);
        }
        else if (CertificateType.IsQualified(type)){
            return Icons.getImage(Icons.QUALIFIED_ICON, 65, 65);
        }
        else{
            return Icons.getImage(Icons.NOT_QUALIFIED_ICON, 65, 65);
        }
    }

    public String getDescription(){
        if (!isValid()){
            return INVALID_CERT_DESCRIPTION;
        }
        else if (CertificateType.IsQualified(type)){
            return QUALIFIED_CERT_DESCRIPTION;
        }
        else{
            return NOT_QUALIFIED_CERT_DESCRIPTION;
        }
    }

    public DSSPrivateKeyEntry getCert() {
        return cert;
    }

    public void setCert(DSSPrivateKeyEntry cert) {
        this.cert = cert;
    }

    public Pkcs11SignatureToken getToken() {
        return token;
    }

    public void setToken(Pkcs11SignatureToken token) {
        this.token = token;
    }

    public CertificateType getType() {
        return type;
    }

    public void setType(CertificateType type) {
        this.type = type;
    }

    public Date getValidTo() {
        return validTo;
    }

    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    public InspectedCard getInspectedCard() {
        return inspectedCard;
    }

    public void setInspectedCard(InspectedCard inspectedCard) {
        this.inspectedCard = inspectedCard;
    }
}
