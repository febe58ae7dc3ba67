/*
 * Exposes CredentialsManagementResource as a realm resource. It builds the resource on first use
 * and closes it when Keycloak closes the provider, which releases the MongoDB client that the
 * resource opens.
 */
package com.obtaro.userfederationservice.providers;

import com.obtaro.userfederationservice.resources.CredentialsManagementResource;

import jakarta.ws.rs.Path;

import org.keycloak.models.KeycloakSession;
import org.keycloak.services.resource.RealmResourceProvider;

public class CredentialsManagementResourceProvider implements RealmResourceProvider {
    private final KeycloakSession session;
    private CredentialsManagementResource resource;

    public CredentialsManagementResourceProvider(KeycloakSession session) {
        this.session = session;
    }
    
    @Path("credentials")
    public Object getResource() {
        // Created only on first call, so repeated lookups through the same provider share one
        // resource and one MongoDB client.
        if (resource == null) {
            resource = new CredentialsManagementResource(session);
        }
        return resource;
    }
    
    @Override
    public void close() {
        // Skipped when getResource was never called, since no resource was built.
        if (resource != null) {
            resource.close();
        }
    }
}
