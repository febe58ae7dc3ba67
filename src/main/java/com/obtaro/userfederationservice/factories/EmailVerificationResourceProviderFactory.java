/*
 * Registers the email-verification realm resource with Keycloak and gives each session a new
 * EmailVerificationResourceProvider. DatabaseSynchronizer.executeAggregationPipeline runs at three
 * points: when the factory is configured, after every factory is initialised, and on each provider
 * creation.
 */
package com.obtaro.userfederationservice.factories;

import com.obtaro.userfederationservice.providers.EmailVerificationResourceProvider;
import com.obtaro.userfederationservice.utils.DatabaseSynchronizer;

import org.keycloak.Config;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.services.resource.RealmResourceProvider;
import org.keycloak.services.resource.RealmResourceProviderFactory;

public class EmailVerificationResourceProviderFactory implements RealmResourceProviderFactory {
    /**
     * Keycloak exposes the provider under the realm's resource path using this ID, so changing it
     * changes the public URL.
     */
    public static final String ID = "email-verification";

    @Override
    public RealmResourceProvider create(KeycloakSession session) {  
        DatabaseSynchronizer.executeAggregationPipeline();
        return new EmailVerificationResourceProvider(session);
    }

    @Override
    public void init(Config.Scope config) {
        DatabaseSynchronizer.executeAggregationPipeline();
    }

    @Override
    public void postInit(KeycloakSessionFactory factory) {
        DatabaseSynchronizer.executeAggregationPipeline();
    }

    @Override
    public void close() {
    }

    @Override
    public String getId() {
        return ID;
    }
}
