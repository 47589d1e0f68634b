/*
 * Wraps an existing DSSException as its cause, giving timestamp-response failures a type of their
 * own.
 */
package selrano.model;

import eu.europa.esig.dss.DSSException;

public class TimestampResponseException extends DSSException {
    public TimestampResponseException(DSSException e) {
        super(e);
    }
}
