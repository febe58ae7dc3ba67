/*
 * User-storage factory registered under "custom-user-storage". Each create call builds a new
 * CustomUserStorageProvider from the session and the component model, and the help text names
 * MongoDB as the user store.
 */
package com.obtaro.userfederationservice.user;

import org.keycloak.component.ComponentModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.storage.UserStorageProviderFactory;

public class CustomUserStorageProviderFactory implements UserStorageProviderFactory<CustomUserStorageProvider> {
    public static final String PROVIDER_ID = "custom-user-storage";

    @Override
    public CustomUserStorageProvider create(KeycloakSession session, ComponentModel model) {
        return new CustomUserStorageProvider(session, model);
    }

    @Override
    public String getId() {
        return PROVIDER_ID;
    }

    @Override
    public String getHelpText() {
        return "Users stored in MongoDB";
    }
}
