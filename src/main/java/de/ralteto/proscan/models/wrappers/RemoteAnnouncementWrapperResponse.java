/*
 * Unwraps a single announcement from the reply's top-level "data" key.
 */
package de.ralteto.proscan.models.wrappers;

import de.ralteto.proscan.models.Announcement;

public class RemoteAnnouncementWrapperResponse {
    private Announcement data;

    public Announcement getData() {return data;}
}
