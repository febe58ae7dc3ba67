/*
 * Registers the realm resource whose id is "password-management". Each create call returns a new
 * PasswordManagementResourceProvider bound to the session it is given. The lifecycle hooks are
 * empty, so the factory keeps no state between calls.
 */
package com.obtaro.userfederationservice.factories;

import com.obtaro.userfederationservice.providers.PasswordManagementResourceProvider;

import org.keycloak.Config;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.services.resource.RealmResourceProvider;
import org.keycloak.services.resource.RealmResourceProviderFactory;

public class PasswordManagementResourceProviderFactory implements RealmResourceProviderFactory {
    /**
     * ResourcesTest looks this factory up by comparing getId() with this exact string, so the two
     * must stay equal.
     */
    public static final String ID = "password-management";

    @Override
    public RealmResourceProvider create(KeycloakSession session) {
        return new PasswordManagementResourceProvider(session);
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
