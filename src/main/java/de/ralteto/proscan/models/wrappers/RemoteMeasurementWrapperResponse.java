/*
 * Unwraps an array of measurement records from the top-level "data" key; null when the key is
 * missing.
 */
package de.ralteto.proscan.models.wrappers;

import de.ralteto.proscan.models.RemoteMeasurementResponse;

public class RemoteMeasurementWrapperResponse {
    private RemoteMeasurementResponse[] data;

    public RemoteMeasurementResponse[] getData() {
        return data;
    }
}
