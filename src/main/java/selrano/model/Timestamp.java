/*
 * Holds the details shown for one timestamp: issuer name, production time, validity, type and
 * issuer certificate. The constructor sets every field at once, and setters can replace any of
 * them later. Natural ordering runs by production time in reverse, so sorting a list puts the
 * latest timestamp first.
 */
package selrano.model;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Timestamp entity. Class is used for displaying basic timestamp information in JavaFX table, tree views.
 */
public class Timestamp implements Comparable<Timestamp> {
    /**
     * Timestamp's issuer
     */
    private String issuer;

    /**
     * Timestamp production time
     */
    private Date productionTime;

    /**
     * Timestamp validity
     */
    private TimestampValidity validity;

    /**
     * Timestamp type
     */
    private TimestampType type;

    /**
     * Stored as given, with no check that it matches the issuer string.
     */
    private X509Certificate issuerX509Certificate;

    public Timestamp(String issuer, Date productionTime, TimestampValidity validity, TimestampType type,
            X509Certificate issuerX509Certificate) {
        this.issuer = issuer;
        this.productionTime = productionTime;
        this.validity = validity;
        this.type = type;
        this.issuerX509Certificate = issuerX509Certificate;
    }

    public Date getProductionTime() {
        return productionTime;
    }

    public void setProductionTime(Date productionTime) {
        this.productionTime = productionTime;
    }

    public TimestampValidity getValidity() {
        return validity;
    }

    public void setValidity(TimestampValidity validity) {
        this.validity = validity;
    }

    public TimestampType getType() {
        return type;
    }

    public void setType(TimestampType type) {
        this.type = type;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public X509Certificate getIssuerX509Certificate() {
        return issuerX509Certificate;
    }

    public void setIssuerX509Certificate(X509Certificate issuerX509Certificate) {
        this.issuerX509Certificate = issuerX509Certificate;
    }

    @Override
    public int compareTo(Timestamp o) {
        // The arguments are swapped to give descending time order. With this at 10:00 and o at
        // 11:00, 11:00.compareTo(10:00) is positive, so this sorts after o. Both production times
        // must be non-null, or Date.compareTo throws NullPointerException.
        return o.getProductionTime().compareTo(productionTime);
    }

}
