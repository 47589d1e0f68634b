/*
 * Describes one timestamp server: its URL plus optional credentials for either name and password
 * or client-certificate authentication. The constructor chosen sets the type, and it fills only
 * the fields that type needs; the rest stay null. Equality compares the type, the URL and all
 * credential fields. Hashing and toString use only the URL, so the URL serves as both the display
 * text and the hash key.
 */
package selrano.model;

import java.io.File;
import java.io.Serializable;
import java.util.Objects;

/**
 * Service for obtaining timestamps
 */
public class TimestampService implements Serializable {
    /**
     * Selects which credential fields apply: none, a name with a password, or a certificate file
     * with its password.
     */
    public enum TimestampServiceType {
        TS_NO_AUTH, TS_NAME_PASSWORD_AUTH, TS_CERT_AUTH
    }

    /**
     * Timestamp service type
     */
    private TimestampServiceType timestampServiceType;

    /**
     * Url address of the timestamp server
     */
    private String urlAddress;

    /**
     * Timestamp server name for authentication(if needed)
     */
    private String name;

    /**
     * Timestamp server password for authentication(if needed)
     */
    private char[] password;

    /**
     * Client certificate, for authentication(if needed)
     */
    private File cert;

    /**
     * Client certificate password for authentication(if needed)
     */
    private char[] certPassword;

    /**
     * Unauthenticated server: name, password, certificate and certificate password all remain
     * null.
     */
    public TimestampService(String urlAddress) {
        this.urlAddress = urlAddress;
        this.timestampServiceType = TimestampServiceType.TS_NO_AUTH;
    }

    /**
     * Name and password authentication: the certificate and certificate password stay null.
     */
    public TimestampService(String urlAddress, String name, char[] password) {
        this.urlAddress = urlAddress;
        this.name = name;
        this.password = password;
        this.timestampServiceType = TimestampServiceType.TS_NAME_PASSWORD_AUTH;
    }

    /**
     * Certificate authentication: name and password stay null, and the certificate password is
     * kept together with the file.
     */
    public TimestampService(String urlAddress, File cert, char[] certPassword) {
        this.urlAddress = urlAddress;
        this.cert = cert;
        this.certPassword = certPassword;
        this.timestampServiceType = TimestampServiceType.TS_CERT_AUTH;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof TimestampService)) {
            return false;
        }
        TimestampService ts = (TimestampService) o;
        // Each field goes through Objects.equals, so two null values count as equal; this lets
        // services of different types with unused fields compare cleanly.
        return Objects.equals(this.timestampServiceType, ts.getTimestampServiceType()) && Objects.equals(this.urlAddress, ts.getUrlAddress())
                && Objects.equals(this.name, ts.getName()) && Objects.equals(this.password, ts.getPassword())
                && Objects.equals(this.cert, ts.getCert()) && Objects.equals(this.certPassword, ts.getCertPassword());
    }

    @Override
    public int hashCode() {
        // Hashing only the URL stays consistent with equals, since equal services must share a
        // URL. Services that differ only in credentials land in the same bucket.
        return Objects.hash(this.urlAddress);
    }

    @Override
    public String toString() {
        return urlAddress;
    }

    public TimestampServiceType getTimestampServiceType() {
        return timestampServiceType;
    }

    /**
     * Changing the type neither clears nor fills credential fields, so callers must keep those
     * fields in line with the new type.
     */
    public void setTimestampServiceType(TimestampServiceType timestampServiceType) {
        this.timestampServiceType = timestampServiceType;
    }

    public String getUrlAddress() {
        return urlAddress;
    }

    public void setUrlAddress(String urlAddress) {
        this.urlAddress = urlAddress;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public char[] getPassword() {
        return password;
    }

    public void setPassword(char[] password) {
        this.password = password;
    }

    public File getCert() {
        return cert;
    }

    public void setCert(File cert) {
        this.cert = cert;
    }

    public char[] getCertPassword() {
        return certPassword;
    }

    public void setCertPassword(char[] certPassword) {
        this.certPassword = certPassword;
    }

}
