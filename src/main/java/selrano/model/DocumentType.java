/*
 * Lists the four signature formats, each with a display label that toString returns in place of
 * the constant name.
 */
package selrano.model;

/**
 * Signature type.
 */
public enum DocumentType {
    PADES("PDF (PAdES)"), XADES("XAdES"), CADES("CAdES"), ASICE("ASiC-E");

    private final String text;

    /**
     * Value specification.
     *
     * @param text Text
     */
    private DocumentType(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
