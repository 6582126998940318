/*
 * Unwraps the top-level "data" object of a post-measurement reply; getData returns null if the key
 * is missing.
 */
package de.ralteto.proscan.models.wrappers;

import de.ralteto.proscan.models.PostMeasurementResponse;

public class PostMeasurementWrapperResponse {
    private PostMeasurementResponse data;

    public PostMeasurementResponse getData() {
        return data;
    }
}
