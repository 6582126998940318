/*
 * Unwraps one full measurement from the top-level "data" key; getData returns null when the reply
 * has no such key.
 */
package de.ralteto.proscan.models.wrappers;

import de.ralteto.proscan.models.SingleRemoteMeasurementResponse;

public class SingleRemoteMeasurementWrapperResponse {
    private SingleRemoteMeasurementResponse data;

    public SingleRemoteMeasurementResponse getData() {
        return data;
    }
}
