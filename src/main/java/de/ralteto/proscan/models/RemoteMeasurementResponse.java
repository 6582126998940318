package de.ralteto.proscan.models;

/**
 * One entry of an aquarium's measurement list: only the id, the values are loaded separately.
 */
public class RemoteMeasurementResponse {
    private int id;

    public int getId() {return id;}
}
