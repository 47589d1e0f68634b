/*
 * Lists the slots that hold a token, using a PKCS#11 library loaded from a remembered path. The
 * public detectPkcs11Slots stores the path and loads the library through instantiatePKCS11, which
 * builds its settings with loadSunPKCS11Properties. It returns one CardSlot per slot id, named by
 * the trimmed slot description. For EID cards the second slot is dropped.
 */
package selrano.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import selrano.smartcard.edoc.model.CardType;

import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

@Component
public class CardDiscoveryManager {

    private static final Logger log = Logger.getLogger(CardDiscoveryManager.class);

    private final String PROP_PKCS11_LIBRARY = "library";
    /**
     * Kept across calls: a null location passed to detectPkcs11Slots leaves the previous value in
     * use.
     */
    private String pkcs11Location;

    public List<CardSlot> detectPkcs11Slots(final String pkcs11Location, final CardType cardType) throws Throwable {
        final List<CardSlot> cardSlots = detectPkcs11Slots(pkcs11Location);
        // Only for EID cards with two or more slots; for example, slots [A, B, C] become [A, C].
        if (cardSlots.size() > 1 && CardType.EID.equals(cardType)) {
            cardSlots.remove(1);
        }
        return cardSlots;

    }

    private List<CardSlot> detectPkcs11Slots(final String pkcs11Location) throws Throwable {
        if (pkcs11Location != null) {
            this.pkcs11Location = pkcs11Location;
        }

        long[] slotIds = null;
        final List<CardSlot> cardSlots = new ArrayList<>();

        PKCS11 pkcs11 = null;

        try {
            pkcs11 = instantiatePKCS11();

            // getting slot list will be possible only if card is inserted
            slotIds = pkcs11.C_GetSlotList(true);

            for (int i = 0; i < slotIds.length; i++) {
                CK_SLOT_INFO slotInfo = pkcs11.C_GetSlotInfo(slotIds[i]);
                // The slot description is a fixed-width, blank-padded field, so its trailing
                // spaces are trimmed.
                String slotName = new String(slotInfo.slotDescription);
                slotName = StringUtils.trimTrailingWhitespace(slotName);

                if (slotName != null) {
                    CK_TOKEN_INFO tokenInfo = pkcs11.C_GetTokenInfo(slotIds[i]);
                    StringUtils.trimWhitespace(new String(tokenInfo.label));
                } else {
                    slotName = slotInfo.toString();
                }
                cardSlots.add(new CardSlot(slotIds[i], slotName));
            }

        } catch (Throwable e) {
            // Other failures, including a NullPointerException when no library location was ever
            // set, are logged, and the slots collected so far are returned, possibly none.
            log.error(e.getMessage(), e);

            // Only the loader's message for a library file that cannot be found is passed on to
            // the caller.
            if (e.getMessage() != null && e.getMessage().startsWith("The specified module could not be found.")) {
                throw e;
            }
        }

        return cardSlots;
    }

    public PKCS11 instantiatePKCS11() throws IOException, PKCS11Exception {
        final Properties props = loadSunPKCS11Properties();
        String functionList = "C_GetFunctionList";
        // "functionList" overrides the name of the entry point that returns the library's function
        // table; otherwise the standard C_GetFunctionList is used.
        if (props.containsKey("functionList")) {
            functionList = props.getProperty("functionList");
        }

        // Load PKCS11 library
        final CK_C_INITIALIZE_ARGS initArgs = new CK_C_INITIALIZE_ARGS();
        // CKF_OS_LOCKING_OK tells the library it may use the operating system's own locking for
        // multithreaded access.
        initArgs.flags = PKCS11Constants.CKF_OS_LOCKING_OK;

        // The false argument means C_Initialize is called with these arguments rather than
        // skipped.
        return PKCS11.getInstance(props.getProperty(PROP_PKCS11_LIBRARY), functionList, initArgs, false);
    }

    public Properties loadSunPKCS11Properties() throws IOException {
        final Properties props = new Properties();
        // setProperty rejects a null value with NullPointerException, so a location must be set
        // before this runs.
        props.setProperty(PROP_PKCS11_LIBRARY, pkcs11Location);
        return props;
    }

    public String getPkcs11Location() {
        return pkcs11Location;
    }

    public void setPkcs11Location(String pkcs11Location) {
        this.pkcs11Location = pkcs11Location;
    }

}
