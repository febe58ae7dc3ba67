package com.obtaro.userfederationservice.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.obtaro.userfederationservice.KeycloakTestSupport;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.keycloak.models.ClientSessionContext;
import org.keycloak.models.GroupModel;
import org.keycloak.models.ProtocolMapperModel;
import org.keycloak.models.UserCredentialModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.UserSessionModel;
import org.keycloak.protocol.ProtocolMapper;
import org.keycloak.protocol.oidc.mappers.AbstractOIDCProtocolMapper;
import org.keycloak.representations.AccessToken;

class CustomUserStorageProviderTest extends KeycloakTestSupport {

    @Test
    void loginFindsTheUserByUsernameOrEmailAndChecksThePassword() {
        UserModel alice = provider.getUserByUsername(realm, "alice");
        assertEquals("alice", provider.getUserByEmail(realm, "alice@demo.local").getUsername());
        assertEquals("alice", provider.getUserById(realm, alice.getId()).getUsername());
        assertNull(provider.getUserByUsername(realm, "dave"), "a user of another realm");

        assertTrue(provider.isValid(realm, alice, UserCredentialModel.password("alice-pass")));
        assertFalse(provider.isValid(realm, alice, UserCredentialModel.password("wrong")));

        assertEquals(List.of(), alice.getRequiredActionsStream().toList());
        UserModel carol = provider.getUserByUsername(realm, "carol");
        assertEquals(List.of("VERIFY_EMAIL"), carol.getRequiredActionsStream().toList());
    }

    @Test
    void searchAndCountStayInTheRealm() {
        assertEquals(Set.of("alice", "carol"), provider.searchForUserStream(realm, Map.of(), 0, 10)
                .map(UserModel::getUsername).collect(Collectors.toSet()));
        assertEquals(2, provider.getUsersCount(realm));
        assertEquals(List.of("carol"), provider.searchForUserByUserAttributeStream(realm, "lastName", "Cole")
                .map(UserModel::getUsername).toList());
    }

    @Test
    void userWhoJoinedAGroupIsListedAmongItsMembers() {
        GroupModel staff = mock(GroupModel.class);
        when(staff.getId()).thenReturn("g-staff");
        when(staff.getName()).thenReturn("staff");
        when(realm.getGroupById("g-staff")).thenReturn(staff);

        provider.getUserByUsername(realm, "alice").joinGroup(staff);

        assertEquals(List.of("alice"), provider.getGroupMembersStream(realm, staff, 0, 10)
                .map(UserModel::getUsername).toList());
    }

    @Test
    void tokenMapperPutsTheUsersClaimsIntoTheAccessToken() {
        AbstractOIDCProtocolMapper mapper = (AbstractOIDCProtocolMapper) factory(ProtocolMapper.class,
                CustomTokenMapper.PROVIDER_ID);
        ProtocolMapperModel mapping = new ProtocolMapperModel();
        mapping.setConfig(Map.of("access.token.claim", "true"));
        UserSessionModel userSession = mock(UserSessionModel.class);
        UserModel alice = provider.getUserByUsername(realm, "alice");
        when(userSession.getUser()).thenReturn(alice);

        AccessToken token = mapper.transformAccessToken(new AccessToken(), mapping, session, userSession,
                mock(ClientSessionContext.class));

        Map<String, Object> claims = token.getOtherClaims();
        assertEquals("Alice Archer", claims.get("name"));
        assertEquals("alice", claims.get("preferred_username"));
        assertEquals("alice@demo.local", claims.get("email"));
        assertEquals("u-alice", claims.get("id"));
        assertEquals(true, claims.get("email_verified"));
        assertEquals(Map.of("roles", Set.of("user")), claims.get("realm_access"));
    }
}
