/*
 * Specializes the PKCS#11 certificate for the eID card by replacing the qualified or non-qualified
 * icon and description with an eID-specific pair while the certificate has not expired.
 */
package selrano.model.certificate;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.Pkcs11SignatureToken;

import javafx.scene.image.Image;

import selrano.smartcard.edoc.InspectedCard;
import selrano.view.Icons;

public class EIDCertificate extends Pkcs11Certificate{

    public static final String EID_DESCRIPTION = "Občiansky preukaz";

    public EIDCertificate(DSSPrivateKeyEntry cert, Pkcs11SignatureToken token, CertificateType type, InspectedCard inspectedCard) {
        super(cert, token, type, inspectedCard);
    }

    @Override
    public Image getIcon(){
        // isValid checks only the expiry date, so an expired eID certificate shows the invalid
        // icon and description whatever its type.
        if (isValid()){
            return Icons.getImage(Icons.EID_ICON, 65, 65);
        }
        else{
            return Icons.getImage(Icons.INVALID_ICON, 65, 65);
        }
    }

    @Override
    public String getDescription(){
        if (isValid()){
            return EID_DESCRIPTION;
        }
        else{
            return INVALID_CERT_DESCRIPTION;
        }
    }
}
