/*
 * Unwraps a list of aquarium records from the top-level "data" key; the list is null if the key is
 * absent.
 */
package de.ralteto.proscan.models.wrappers;

import de.ralteto.proscan.models.RemoteDataAquariumResponse;

import java.util.List;

public class RemoteAquariumWrapperResponse {

    private List<RemoteDataAquariumResponse> data;

    public List<RemoteDataAquariumResponse> getDataAquariumResponse() {return data;}
}
