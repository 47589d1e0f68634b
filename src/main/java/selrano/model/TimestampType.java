/*
 * Two timestamp kinds, qualified and non-qualified, share one Slovak label. toString joins the
 * label and the kind, so QETS gives "Časová pečiatka (Kvalifikovaná)".
 */
package selrano.model;

/**
 * Timestamp type.
 */
public enum TimestampType {
    QETS("Časová pečiatka", "Kvalifikovaná"), ADETS("Časová pečiatka", "Nekvalifikovaná");

    private final String text;
    private final String type;

    /**
     * Value specification.
     *
     * @param text
     *            Text
     */
    private TimestampType(String text, String type) {
        this.text = text;
        this.type = type;
    }

    @Override
    public String toString() {
        return text + " (" + type + ")";
    }

    /**
     * Returns only the qualification word, without the shared label.
     */
    public String getType() {
        return type;
    }

}
