/*
 * Unwraps an announcement array from the top-level "data" key; it is null rather than empty when
 * the key is missing.
 */
package de.ralteto.proscan.models.wrappers;

import de.ralteto.proscan.models.RemoteAnnouncementsResponse;

public class RemoteAnnouncementsWrapperResponse {

    private RemoteAnnouncementsResponse[] data;

    public RemoteAnnouncementsResponse[] getData() {return data;}
}
