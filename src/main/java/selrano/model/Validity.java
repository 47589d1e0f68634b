/*
 * Signature validation outcomes with Slovak display labels, plus a conversion from a DSS
 * validation Indication.
 */
package selrano.model;

import eu.europa.esig.dss.validation.policy.rules.Indication;

/**
 * Signature validity
 */
public enum Validity {
    VALID("Platný"), INVALID("Neplatný"), NA("Neurčitý výsledok overenia");

    private final String text;

    /**
     * Value specification.
     *
     * @param text
     *            Text
     */
    private Validity(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * TOTAL_PASSED and PASSED give VALID, and FAILED and TOTAL_FAILED give INVALID. INDETERMINATE
     * and any indication not listed give NA. Switching on a null indication throws
     * NullPointerException.
     */
    public static Validity convertFromIndication(Indication indication) {

        switch (indication) {
        case TOTAL_PASSED:
            return Validity.VALID;
        case PASSED:
            return Validity.VALID;
        case INDETERMINATE:
            return Validity.NA;
        case FAILED:
            return Validity.INVALID;
        case TOTAL_FAILED:
            return Validity.INVALID;
        default:
            return Validity.NA;
        }
    }
}
