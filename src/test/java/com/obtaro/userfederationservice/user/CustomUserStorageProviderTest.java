/*
 * Exercises the user storage provider and the users it returns against the seeded MongoDB. It
 * covers lookups by username, email and id, the password check, search, paging and counting within
 * the current realm, group membership, role mappings, edits written back to the right document,
 * and the claims the token mapper adds. Realm, group, role and client models are mocks, stubbed
 * only as far as each test needs, and results are read either through the provider or raw with
 * stored().
 */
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

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.keycloak.models.ClientModel;
import org.keycloak.models.ClientSessionContext;
import org.keycloak.models.GroupModel;
import org.keycloak.models.ProtocolMapperModel;
import org.keycloak.models.RoleModel;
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
        // dave exists, but in realm other, so a lookup in demo returns null.
        assertNull(provider.getUserByUsername(realm, "dave"), "a user of another realm");

        // The seeded password is the username followed by -pass.
        assertTrue(provider.isValid(realm, alice, UserCredentialModel.password("alice-pass")));
        assertFalse(provider.isValid(realm, alice, UserCredentialModel.password("wrong")));

        assertEquals(List.of(), alice.getRequiredActionsStream().toList());
        UserModel carol = provider.getUserByUsername(realm, "carol");
        // carol's emailVerified false shows up as the VERIFY_EMAIL required action, while alice
        // has none.
        assertEquals(List.of("VERIFY_EMAIL"), carol.getRequiredActionsStream().toList());
    }

    private Set<String> search(Map<String, String> params, Integer first, Integer max) {
        // Collected into a set so the assertions don't depend on the order the provider returns.
        return provider.searchForUserStream(realm, params, first, max).map(UserModel::getUsername).collect(Collectors.toSet());
    }

    @Test
    void searchAndCountStayInTheRealm() {
        // Empty params list the whole realm: alice and carol, but not dave.
        assertEquals(Set.of("alice", "carol"), search(Map.of(), 0, 10));
        // Matching ignores case: CAR finds carol.
        assertEquals(Set.of("carol"), search(Map.of(UserModel.SEARCH, "CAR"), 0, 10));
        // A lone * lists everyone in the realm.
        assertEquals(Set.of("alice", "carol"), search(Map.of(UserModel.SEARCH, "*"), 0, 10));
        assertEquals(Set.of("alice"), search(Map.of(UserModel.USERNAME, "alice", UserModel.EXACT, "true"), 0, 10));
        // With EXACT true, a partial username such as ali finds nobody.
        assertEquals(Set.of(), search(Map.of(UserModel.USERNAME, "ali", UserModel.EXACT, "true"), 0, 10));
        // first 1 with max 1 skips one of the two demo users and returns the other.
        assertEquals(1, search(Map.of(), 1, 1).size());
        assertEquals(2, provider.getUsersCount(realm));
        // Searching the lastName attribute for Cole finds only carol.
        assertEquals(List.of("carol"), provider.searchForUserByUserAttributeStream(realm, "lastName", "Cole")
                .map(UserModel::getUsername).toList());
    }

    @Test
    void userWhoJoinedAGroupIsListedAmongItsMembers() {
        GroupModel staff = mock(GroupModel.class);
        when(staff.getId()).thenReturn("g-staff");
        when(staff.getName()).thenReturn("staff");
        when(realm.getGroupById("g-staff")).thenReturn(staff);

        // The membership is joined through one user object and read back through the provider's
        // member listing.
        provider.getUserByUsername(realm, "alice").joinGroup(staff);

        assertEquals(List.of("alice"), provider.getGroupMembersStream(realm, staff, 0, 10)
                .map(UserModel::getUsername).toList());
    }

    @Test
    void rolesCountThroughCompositesAndClientRolesStayClientRoles() {
        // user is the seeded realm role and is composite over reader; viewer is a client role of
        // demo-app; a realm role also named viewer checks that the two are kept apart.
        RoleModel user = mock(RoleModel.class);
        RoleModel reader = mock(RoleModel.class);
        when(realm.getRole("user")).thenReturn(user);
        when(user.hasRole(reader)).thenReturn(true);
        ClientModel app = mock(ClientModel.class);
        when(app.getClientId()).thenReturn("demo-app");
        RoleModel viewer = mock(RoleModel.class);
        when(viewer.getName()).thenReturn("viewer");
        when(viewer.isClientRole()).thenReturn(true);
        when(viewer.getContainer()).thenReturn(app);
        when(app.getRole("viewer")).thenReturn(viewer);
        when(realm.getClientByClientId("demo-app")).thenReturn(app);
        RoleModel realmViewer = mock(RoleModel.class);
        when(realm.getRole("viewer")).thenReturn(realmViewer);

        UserModel alice = provider.getUserByUsername(realm, "alice");
        // hasRole follows composites: alice holds user, and user contains reader.
        assertTrue(alice.hasRole(reader), "through the composite role user");
        alice.grantRole(viewer);

        // A fresh lookup after the grant, so the assertions see what the provider returns now.
        CustomUser reloaded = (CustomUser) provider.getUserByUsername(realm, "alice");
        assertEquals(Set.of(user, viewer), reloaded.getRoleMappingsStream().collect(Collectors.toSet()));
        // Only the client role viewer was granted, so the realm role with the same name is not
        // held.
        assertFalse(reloaded.hasRole(realmViewer));
        // getRealmRoles still lists only user, because the client role does not count as a realm
        // role.
        assertEquals(Set.of("user"), reloaded.getRealmRoles());
    }

    @Test
    void editsReachTheUsersOwnDocument() {
        // A second alice, in realm other with her own id and roles, to show that edits don't cross
        // realms.
        users.insertOne(new Document("_id", "u-alice-other").append("username", "alice").append("realm", "other")
                .append("roles", List.of("auditor")));
        // Changing the stubbed realm name makes the provider look in realm other.
        when(realm.getName()).thenReturn("other");
        CustomUser otherAlice = (CustomUser) provider.getUserByUsername(realm, "alice");
        assertEquals(Set.of("auditor"), otherAlice.getRealmRoles());
        otherAlice.setFirstName("Other");
        when(realm.getName()).thenReturn("demo");
        // demo's alice keeps her firstName Alice, so the edit reached only the other document.
        assertEquals("Alice", stored("alice").getString("firstName"));

        UserModel alice = provider.getUserByUsername(realm, "alice");
        // The rename is then checked by looking up the new name, and the last name set on the old
        // object shows up there too.
        alice.setUsername("alicia");
        alice.setAttribute(UserModel.LAST_NAME, List.of("Arrow"));
        UserModel alicia = provider.getUserByUsername(realm, "alicia");
        assertEquals("Arrow", alicia.getLastName());
    }

    @Test
    void tokenMapperPutsTheUsersClaimsIntoTheAccessToken() {
        AbstractOIDCProtocolMapper mapper = (AbstractOIDCProtocolMapper) factory(ProtocolMapper.class,
                CustomTokenMapper.PROVIDER_ID);
        ProtocolMapperModel mapping = new ProtocolMapperModel();
        // With access.token.claim set to true, transformAccessToken adds the claims to the access
        // token.
        mapping.setConfig(Map.of("access.token.claim", "true"));
        UserSessionModel userSession = mock(UserSessionModel.class);
        UserModel alice = provider.getUserByUsername(realm, "alice");
        // The mapper takes the user from the user session.
        when(userSession.getUser()).thenReturn(alice);

        AccessToken token = mapper.transformAccessToken(new AccessToken(), mapping, session, userSession,
                mock(ClientSessionContext.class));

        Map<String, Object> claims = token.getOtherClaims();
        // name is the first and last name joined by a space: Alice Archer.
        assertEquals("Alice Archer", claims.get("name"));
        assertEquals("alice", claims.get("preferred_username"));
        assertEquals("alice@demo.local", claims.get("email"));
        assertEquals("u-alice", claims.get("id"));
        assertEquals(true, claims.get("email_verified"));
        // realm_access holds the realm role names as a set under roles.
        assertEquals(Map.of("roles", Set.of("user")), claims.get("realm_access"));
    }
}
