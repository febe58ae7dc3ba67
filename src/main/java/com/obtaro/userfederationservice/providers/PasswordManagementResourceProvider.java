/*
 * Hands Keycloak a PasswordManagementResource for the realm. It builds the resource on the first
 * getResource call, reuses it afterwards, and calls its close method when Keycloak closes the
 * provider.
 */
package com.obtaro.userfederationservice.providers;

import com.obtaro.userfederationservice.resources.PasswordManagementResource;

import jakarta.ws.rs.Path;

import org.keycloak.models.KeycloakSession;
import org.keycloak.services.resource.RealmResourceProvider;

public class PasswordManagementResourceProvider  implements RealmResourceProvider {
    private final KeycloakSession session;
    private PasswordManagementResource resource;

    public PasswordManagementResourceProvider(KeycloakSession session) {
        this.session = session;
    }

    @Path("password-management")
    public Object getResource() {
        // Lazy creation means no resource exists until a request needs one.
        if (resource == null) {
            resource = new PasswordManagementResource(session);
        }
        return resource;
    }

    @Override
    public void close() {
        // Guards against closing a resource that was never built.
        if (resource != null) {
            resource.close();
        }
    }
}
