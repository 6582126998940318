/*
 * Unwraps one aquarium record from the reply's top-level "data" key; null if absent.
 */
package de.ralteto.proscan.models.wrappers;

import de.ralteto.proscan.models.RemoteAquariumResponse;

public class RemoteWrapperAquarium {
    private RemoteAquariumResponse data;

    public RemoteAquariumResponse getData() {
        return data;
    }
}
