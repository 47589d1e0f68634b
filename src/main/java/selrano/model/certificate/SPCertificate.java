/*
 * A PKCS#11 certificate that keeps its parent's construction and icon and differs only in
 * returning a fixed description string.
 */
package selrano.model.certificate;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.Pkcs11SignatureToken;

import javafx.scene.image.Image;

import selrano.smartcard.edoc.InspectedCard;

public class SPCertificate extends Pkcs11Certificate{

    public static final String SP_DESCRIPTION = "Karta SP, a. s.";

    public SPCertificate(DSSPrivateKeyEntry cert, Pkcs11SignatureToken token, CertificateType type, InspectedCard inspectedCard) {
        super(cert, token, type, inspectedCard);
    }

    @Override
    public Image getIcon(){
        return super.getIcon();
    }

    /**
     * The description is a constant, so every instance reports the same text whatever card or key
     * it wraps.
     */
    @Override
    public String getDescription(){
        return SP_DESCRIPTION;
    }
}
