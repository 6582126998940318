package de.ralteto.proscan.models;

/**
 * One entry of the announcement list: only the id, the text is loaded separately.
 */
public class RemoteAnnouncementsResponse {
    private int id;

    public int getId() {return id;}
}
