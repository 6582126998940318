/*
 * Gson target whose only content is the aquarium record under the JSON key "data".
 */
package de.ralteto.proscan.models;

public class SingleRemoteAquariumResponse {

    private RemoteDataAquariumResponse data;

    public RemoteDataAquariumResponse getDataAquariumResponse() {return data;}
}
