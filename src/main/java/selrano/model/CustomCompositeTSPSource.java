/*
 * Wraps the inherited timestamp request so that a DSSException thrown while getting a response is
 * rethrown as TimestampResponseException, built from the original exception; successful responses
 * pass through unchanged.
 */
package selrano.model;

import eu.europa.esig.dss.DSSException;
import eu.europa.esig.dss.DigestAlgorithm;
import eu.europa.esig.dss.x509.tsp.CompositeTSPSource;

import org.bouncycastle.tsp.TimeStampToken;

public class CustomCompositeTSPSource extends CompositeTSPSource {

    @Override
    public TimeStampToken getTimeStampResponse(DigestAlgorithm digestAlgorithm, byte[] digest) throws DSSException {
        try {
            return super.getTimeStampResponse(digestAlgorithm, digest);
        } catch (DSSException e) {
            throw new TimestampResponseException(e);
        }
    }
}
