package selrano.model;

/**
 * Timestamp types as parsed from the TL
 */
public class TrustedServiceTypes {

    private TrustedServiceTypes() {
    }

    public static final String QTST = "uri.etsi.org/TrstSvc/Svctype/TSA/QTST";

    /**
     * Substring match, so a scheme prefix before the URI is accepted.
     */
    public static boolean isQualifiedTimestampService(String type) {
        return type.contains(QTST);
    }
}
