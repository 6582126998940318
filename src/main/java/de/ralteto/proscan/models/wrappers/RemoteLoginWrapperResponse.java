/*
 * Unwraps the login flags from the reply's top-level "data" key; null if absent.
 */
package de.ralteto.proscan.models.wrappers;

import de.ralteto.proscan.models.RemoteLoginResponse;

public class RemoteLoginWrapperResponse {
    private RemoteLoginResponse data;

    public RemoteLoginResponse getData() {
        return data;
    }
}
