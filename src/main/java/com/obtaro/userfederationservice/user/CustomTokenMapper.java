/*
 * Writes a CustomUser's profile fields and roles onto each token as plain claims in the shapes of
 * realm_access and resource_access. The static block registers the claim-name and
 * include-in-tokens options once for the class, and setClaim is the only place claims are written.
 * Each call overwrites these claim names on the token.
 */
package com.obtaro.userfederationservice.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.keycloak.models.ClientSessionContext;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.ProtocolMapperModel;
import org.keycloak.models.UserSessionModel;
import org.keycloak.protocol.oidc.mappers.AbstractOIDCProtocolMapper;
import org.keycloak.protocol.oidc.mappers.OIDCAccessTokenMapper;
import org.keycloak.protocol.oidc.mappers.OIDCAttributeMapperHelper;
import org.keycloak.provider.ProviderConfigProperty;
import org.keycloak.representations.IDToken;

public class CustomTokenMapper extends AbstractOIDCProtocolMapper implements OIDCAccessTokenMapper {

    public static final String PROVIDER_ID = "custom-token-mapper";
    /**
     * Shared by every instance and filled once when the class loads; getConfigProperties returns
     * this same list.
     */
    private static final List<ProviderConfigProperty> configProperties = new ArrayList<>();

    static {
        OIDCAttributeMapperHelper.addTokenClaimNameConfig(configProperties);
        OIDCAttributeMapperHelper.addIncludeInTokensConfig(configProperties, CustomTokenMapper.class);
    }

    @Override
    protected void setClaim(IDToken token, ProtocolMapperModel mappingModel, UserSessionModel userSession, KeycloakSession keycloakSession, ClientSessionContext clientSessionCtx) {
        // The cast requires the session's user to be a CustomUser; any other UserModel
        // implementation throws ClassCastException here.
        CustomUser user = (CustomUser) userSession.getUser();

        token.getOtherClaims().put("name", user.getName());
        token.getOtherClaims().put("preferred_username",user.getPreferredUsername());
        token.getOtherClaims().put("given_name",user.getGivenName());
        token.getOtherClaims().put("family_name",user.getFamilyName());
        token.getOtherClaims().put("email", user.getEmail());
        token.getOtherClaims().put("id", user.getUserId());
        token.getOtherClaims().put("email_verified", user.isEmailVerified());

        Map<String, Object> realmAccess = new HashMap<>();
        // Nests the roles under a "roles" key, giving realm_access.roles.
        realmAccess.put("roles", user.getRealmRoles());
        token.getOtherClaims().put("realm_access", realmAccess);

        Map<String, Object> resourceAccess = new HashMap<>();
        // Each resource key gets its own map, so an entry "app" with roles {"r"} becomes
        // resource_access.app.roles = {"r"}; an empty role map gives an empty resource_access.
        for (Map.Entry<String, Set<String>> entry : user.getResourceRoles().entrySet()) {
            Map<String, Object> resourceRoles = new HashMap<>();
            resourceRoles.put("roles", entry.getValue());
            resourceAccess.put(entry.getKey(), resourceRoles);
        }
        token.getOtherClaims().put("resource_access", resourceAccess);

        token.getOtherClaims().put("allowed-origins", List.of("/*"));
    }

    @Override
    public String getDisplayType() {
        return "Custom Token Mapper";
    }

    @Override
    public String getDisplayCategory() {
        return TOKEN_MAPPER_CATEGORY;
    }

    @Override
    public String getHelpText() {
        return "Maps custom user attributes and roles to the token";
    }

    @Override
    public List<ProviderConfigProperty> getConfigProperties() {
        return configProperties;
    }

    @Override
    public String getId() {
        return PROVIDER_ID;
    }
}
