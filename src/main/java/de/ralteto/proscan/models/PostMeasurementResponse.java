/*
 * Gson target for the reply to posting a measurement; only id is read, and it is 0 if the key is
 * absent.
 */
package de.ralteto.proscan.models;

public class PostMeasurementResponse {
    private int id;

    public int getId() {
        return id;
    }
}
