/*
 * Timestamp validation outcomes with Slovak display labels, plus a mapping from a DSS validation
 * Indication to one of them.
 */
package selrano.model;

import eu.europa.esig.dss.validation.policy.rules.Indication;

/**
 * Timestamp validity.
 */
public enum TimestampValidity {
    VALID("Platná"), INVALID("Neplatná"), NA("Neurčitý výsledok overenia");

    private final String text;

    /**
     * Value specification.
     *
     * @param text
     *            Text
     */
    private TimestampValidity(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * Passed results map to VALID and failed ones to INVALID. Any other indication, INDETERMINATE
     * included, falls through to NA. A null indication makes the switch throw
     * NullPointerException.
     */
    public static TimestampValidity convertFromIndication(Indication indication) {
        switch (indication) {
        case TOTAL_PASSED:
        case PASSED:
            return TimestampValidity.VALID;
        case FAILED:
        case TOTAL_FAILED:
            return TimestampValidity.INVALID;
        default:
            return TimestampValidity.NA;
        }
    }
}
