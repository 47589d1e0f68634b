/*
 * Pairs a card type with the file of the PKCS#11 library used for it; both are fixed at
 * construction, and getPath resolves the file to an absolute path.
 */
package selrano.pkcs11;

import java.io.File;
import java.io.Serializable;

import selrano.smartcard.edoc.model.CardType;

/**
 * PKCS#11 driver (library) used for cards of the given type.
 */
public class Pkcs11Driver implements Serializable {

    private static final long serialVersionUID = 1L;

    private final CardType cardType;
    private final File file;

    public Pkcs11Driver(CardType cardType, File file) {
        this.cardType = cardType;
        this.file = file;
    }

    public String getPath() {
        // A relative file is resolved against the current working directory.
        return file.getAbsolutePath();
    }

    public CardType getCardType() {
        return cardType;
    }
}
