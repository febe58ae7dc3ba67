/*
 * Serves EmailVerificationResource as a realm resource. It builds the resource lazily on first use
 * and closes it with the provider, which releases the MongoDB client that the resource holds.
 */
package com.obtaro.userfederationservice.providers;

import com.obtaro.userfederationservice.resources.EmailVerificationResource;

import jakarta.ws.rs.Path;

import org.keycloak.models.KeycloakSession;
import org.keycloak.services.resource.RealmResourceProvider;

public class EmailVerificationResourceProvider implements RealmResourceProvider {
    private final KeycloakSession session;
    private EmailVerificationResource resource;

    public EmailVerificationResourceProvider(KeycloakSession session) {
        this.session = session;
    }

    @Path("email-verification")
    public Object getResource() {
        // Built once per provider; later calls return the same instance instead of opening another
        // client.
        if (resource == null) {
            resource = new EmailVerificationResource(session);
        }
        return resource;
    }

    @Override
    public void close() {
        // Nothing to release if no request ever reached getResource.
        if (resource != null) {
            resource.close();
        }
    }
}
