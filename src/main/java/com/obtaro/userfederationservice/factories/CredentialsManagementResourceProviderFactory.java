/*
 * Registers the realm resource whose id is "credentials". Each create call returns a new
 * CredentialsManagementResourceProvider bound to the session it is given. The lifecycle hooks are
 * empty, so the factory keeps no state between calls.
 */
package com.obtaro.userfederationservice.factories;

import com.obtaro.userfederationservice.providers.CredentialsManagementResourceProvider;

import org.keycloak.Config;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.services.resource.RealmResourceProvider;
import org.keycloak.services.resource.RealmResourceProviderFactory;

public class CredentialsManagementResourceProviderFactory implements RealmResourceProviderFactory {
    /**
     * ResourcesTest looks this factory up by comparing getId() with this same string, so renaming
     * it also breaks that lookup.
     */
    public static final String ID = "credentials";

    @Override
    public RealmResourceProvider create(KeycloakSession session) {
        return new CredentialsManagementResourceProvider(session);
    }

    @Override
    public void init(Config.Scope config) {
    }

    @Override
    public void postInit(KeycloakSessionFactory factory) {
    }

    @Override
    public void close() {
    }

    @Override
    public String getId() {
        return ID;
    }
}
