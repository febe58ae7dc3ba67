/*
 * Represents one Keycloak user whose data sits in a MongoDB "users" collection, where a document
 * is found by its username and realm name. The username, email, id, names, birth date and the two
 * flags are held in memory, and each of their setters also writes the change straight to the
 * stored document through updateAttribute. Required actions and free attributes are written
 * without an in-memory copy, and required actions are read back from the document when asked for.
 * Roles and groups are sets of strings, reloaded from the document on construction and rewritten
 * in full when one is added or removed; they become Keycloak role and group models only when
 * requested. The nested Builder gathers the values, calls the constructor, then sets the birth
 * date, which the constructor does not take.
 */
package com.obtaro.userfederationservice.user;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.keycloak.common.util.MultivaluedHashMap;
import org.keycloak.component.ComponentModel;
import org.keycloak.credential.LegacyUserCredentialManager;
import org.keycloak.models.ClientModel;
import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.RoleModel;
import org.keycloak.models.SubjectCredentialManager;
import org.keycloak.models.UserModel;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.storage.adapter.AbstractUserAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomUser extends AbstractUserAdapter {

    private static final Logger log = LoggerFactory.getLogger(CustomUser.class);

    /**
     * Every read and write reopens the "users" collection from this handle.
     */
    private final MongoDatabase database;
    private String username;
    private String email;
    private String userId;
    private String firstName;
    private String lastName;
    private Date birthDate;
    private boolean enabled;
    private boolean emailVerified;
    /**
     * Role names as stored: a realm role by its name, a client role as "clientId.roleName"; never
     * null after construction.
     */
    private Set<String> roles;
    /**
     * Group ids as stored in the document; never null after construction.
     */
    private Set<String> groups;

    public CustomUser(KeycloakSession session, RealmModel realm, ComponentModel storageProviderModel,
                      String username, String email, String userId, String firstName, String lastName,
                      boolean enabled, boolean emailVerified, Set<String> roles, Set<String> groups,
                      MongoDatabase database) {
        super(session, realm, storageProviderModel);
        this.username = username;
        this.email = email;
        this.userId = userId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.database = database;
        this.enabled = enabled;
        this.emailVerified = emailVerified;
        this.roles = roles != null ? roles : new HashSet<>();
        this.groups = groups != null ? groups : new HashSet<>();
        // Must run last, because its query filters on username and realm, which have to be set
        // first; stored lists then replace the roles and groups just passed in.
        loadUserRolesAndGroups();
    }

    /**
     * $addToSet leaves the array unchanged when the name is already there, so repeated calls, such
     * as one per lookup of an unverified user, store the action once.
     */
    public void addRequiredAction(UserModel.RequiredAction action) {
        log.info("[I310] addRequiredAction: action={}", action.name());
        MongoCollection<Document> collection = database.getCollection("users");
        collection.updateOne(
                ownDocument(),
                new Document("$addToSet", new Document("requiredActions", action.name()))
        );
    }

    /**
     * Stores the whole list under the attribute name, replacing any earlier value; nothing changes
     * in memory, so the getters keep the old value until the user is mapped again.
     */
    public void setAttribute(String name, List<String> values) {
        log.info("[I320] setAttribute: name={}, values={}", name, values);
        MongoCollection<Document> collection = database.getCollection("users");
        collection.updateOne(ownDocument(),
                new Document("$set", new Document(name, values)));
    }

    public Set<RoleModel> getRoleMappings() {
        log.info("Retrieving role mappings for user: {}", username);
        if (roles == null || roles.isEmpty()) {
            log.warn("No roles found for user: {}", username);
            return Collections.emptySet();
        }
        
        // Each stored name goes through getRoleFromString, which reads "clientId.roleName" as a
        // client role and a bare name as a realm role; names that no longer resolve are logged and
        // dropped, so the result can be smaller than roles.
        Set<RoleModel> roleModels = roles.stream()
                .map(roleName -> {
                    RoleModel roleModel = KeycloakModelUtils.getRoleFromString(this.realm, roleName);
                    if (roleModel == null) {
                        log.warn("Role '{}' not found in realm '{}'", roleName, this.realm.getName());
                    }
                    return roleModel;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        log.info("User '{}' has roles: {}", username, roleModels.stream().map(RoleModel::getName).collect(Collectors.joining(", ")));
        return roleModels;
    }

    public Set<GroupModel> getGroups() {
        log.info("Retrieving groups for user: {}", username);
        if (groups == null || groups.isEmpty()) {
            log.warn("No groups found for user: {}", username);
            return Collections.emptySet();
        }
        
        // Stored ids are looked up through the session's group provider; groups that no longer
        // exist are logged and left out.
        Set<GroupModel> groupModels = groups.stream()
                .map(groupId -> {
                    GroupModel groupModel = this.session.groups().getGroupById(this.realm, groupId);
                    if (groupModel == null) {
                        log.warn("Group '{}' not found in realm '{}'", groupId, this.realm.getName());
                    }
                    return groupModel;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        log.info("User '{}' is a member of groups: {}", username, groupModels.stream().map(GroupModel::getName).collect(Collectors.joining(", ")));
        return groupModels;
    }

    @Override
    public void joinGroup(GroupModel group) {
        // The add result limits the write to new memberships; the full set then replaces the
        // stored groups array.
        if (groups.add(group.getId())) {
            updateAttribute("groups", new ArrayList<>(groups));
            log.info("User '{}' joined group '{}'", username, group.getName());
        }
    }

    /**
     * A missing document, an absent field or a null field leaves that set as the constructor
     * received it; only a stored list replaces it.
     */
    private void loadUserRolesAndGroups() {
        MongoCollection<Document> collection = database.getCollection("users");
        Document userDoc = collection.find(ownDocument()).first();
        
        if (userDoc != null) {
            // Load roles
            if (userDoc.containsKey("roles")) {
                List<String> rolesList = userDoc.getList("roles", String.class);
                if (rolesList != null) {
                    roles = new HashSet<>(rolesList);
                    log.info("Loaded roles for user '{}': {}", username, roles);
                } else {
                    log.warn("Roles field is null for user '{}'", username);
                }
            } else {
                log.warn("Roles field does not exist for user '{}'", username);
            }
    
            // Load groups
            if (userDoc.containsKey("groups")) {
                List<String> groupsList = userDoc.getList("groups", String.class);
                if (groupsList != null) {
                    groups = new HashSet<>(groupsList);
                    log.info("Loaded groups for user '{}': {}", username, groups);
                } else {
                    log.warn("Groups field is null for user '{}'", username);
                }
            } else {
                log.warn("Groups field does not exist for user '{}'", username);
            }
        } else {
            log.warn("No document found for user '{}'", username);
        }
    }
    


    @Override
    public void grantRole(RoleModel role) {
        // A duplicate grant makes add return false, so nothing is written; a new one rewrites the
        // whole roles array from the set.
        if (role != null && roles.add(storedName(role))) {
            updateAttribute("roles", new ArrayList<>(roles));
        } else {
            log.warn("Attempted to grant a null role or role already exists for user {}", username);
        }
    }

    /** How a role stands in "roles": a realm role by its name, a client role as "clientId.roleName". */
    private static String storedName(RoleModel role) {
        // A client role "view" of client "app" becomes "app.view", the form getRoleFromString
        // splits back into client and role on lookup.
        return role.isClientRole()
                ? KeycloakModelUtils.buildRoleQualifier(((ClientModel) role.getContainer()).getClientId(), role.getName())
                : role.getName();
    }

    public void deleteRoleMapping(RoleModel role) {
        // Removes by the same stored form grantRole uses, so a client role is matched by its
        // qualified name.
        if (role != null && roles.remove(storedName(role))) {
            updateAttribute("roles", new ArrayList<>(roles));
        } else {
            log.warn("Attempted to delete a null role or role does not exist for user {}", username);
        }
    }

    @Override
    public void removeRequiredAction(UserModel.RequiredAction action) {
        log.info("[I300] removeRequiredAction: action={}", action.name());
        MongoCollection<Document> collection = database.getCollection("users");
        // The document is read before the pull so that an absent action can be logged; any
        // failure, from the read or the write, is logged and not thrown to the caller.
        try {
            Document userDoc = collection.find(ownDocument()).first();
            if (userDoc != null && userDoc.containsKey("requiredActions")) {
                List<String> requiredActions = userDoc.getList("requiredActions", String.class);
                if (requiredActions != null && requiredActions.contains(action.name())) {
                    collection.updateOne(
                        ownDocument(),
                        new Document("$pull", new Document("requiredActions", action.name()))
                    );
                    log.info("[I301] Successfully removed required action: {}", action.name());
                } else {
                    log.warn("[W301] Action '{}' not found in requiredActions for user: {}", action.name(), getUsername());
                }
            } else {
                log.warn("[W302] No requiredActions found for user: {}", getUsername());
            }
        } catch (Exception e) {
            log.error("[E301] Failed to remove required action '{}' for user '{}': {}", action.name(), getUsername(), e.getMessage());
        }
    }
    
    

    @Override
    public boolean hasRole(RoleModel role) {
        // A null role is answered with false before the base class sees it.
        return role != null && super.hasRole(role);
    }

    public void leaveGroup(GroupModel group) {
        // A null group or one the user is not in is logged and changes nothing.
        if (group != null && groups.remove(group.getId())) {
            updateAttribute("groups", new ArrayList<>(groups));
        } else {
            log.warn("Attempted to leave a null group or group does not exist for user {}", username);
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        log.info("[I60] setEnabled({})", enabled);
        this.enabled = enabled;
        updateAttribute("enabled", enabled);
    }

    @Override
    public boolean isEmailVerified() {
        return emailVerified;
    }

    @Override
    public void setEmailVerified(boolean emailVerified) {
        log.info("[I70] setEmailVerified({})", emailVerified);
        this.emailVerified = emailVerified;
        updateAttribute("emailVerified", emailVerified);
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
        // Stored as a "yyyy-MM-dd" string, the same form getAttributes returns; a null date
        // removes the field through updateAttribute.
        updateAttribute("birthDate", birthDate != null ? new SimpleDateFormat("yyyy-MM-dd").format(birthDate) : null);
    }

    public Stream<String> getRequiredActionsStream() {
        MongoCollection<Document> collection = database.getCollection("users");
        // Read fresh on each call, since required actions exist only in the document.
        Document userDoc = collection.find(ownDocument()).first();
        if (userDoc != null && userDoc.containsKey("requiredActions")) {
            List<String> actions = userDoc.getList("requiredActions", String.class);
            if (actions != null) {
                return actions.stream();
            } else {
                log.warn("Required actions field exists but is null for user {}", username);
            }
        }
        return Stream.empty();
    }

    @Override
    public SubjectCredentialManager credentialManager() {
        // A new manager is made on each call, bound to this user.
        return new LegacyUserCredentialManager(session, realm, this);
    }

    /** The filter for this user's document: its username in its realm. */
    private Bson ownDocument() {
        // Username and realm name together pick the document, so the same username in two realms
        // stays separate; changing the username changes this key, which is why setUsername orders
        // its steps.
        return Filters.and(Filters.eq("username", username), Filters.eq("realm", realm.getName()));
    }

    private void updateAttribute(String attributeName, Object value) {
        // Without a name there is no field to address, so the call is dropped with a warning.
        if (attributeName == null) {
            log.warn("Attempted to update an attribute without a name for user {}", username);
            return;
        }
        MongoCollection<Document> collection = database.getCollection("users");
        // A null value becomes $unset, so the field is removed rather than stored as null.
        collection.updateOne(
            ownDocument(),
            value != null ? Updates.set(attributeName, value) : Updates.unset(attributeName)
        );
    }
    

    @Override
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        // Written before the field changes, because ownDocument still has to match the old
        // username; swapping the two lines would filter on the new name and update nothing.
        updateAttribute("username", username);
        this.username = username;
    }

    @Override
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
        updateAttribute("email", email);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
        updateAttribute("id", userId);
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
        updateAttribute("firstName", firstName);
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
        updateAttribute("lastName", lastName);
    }

    public Map<String, List<String>> getAttributes() {
        // Built from the in-memory fields only; name, preferred_username, given_name and
        // family_name repeat the same values under claim-style keys, and a missing birth date is
        // given as an empty string.
        MultivaluedHashMap<String, String> attributes = new MultivaluedHashMap<>();
        attributes.add("username", getUsername());
        attributes.add("email", getEmail());
        attributes.add("id", getUserId());
        attributes.add("firstName", getFirstName());
        attributes.add("lastName", getLastName());
        attributes.add("birthDate", birthDate != null ? new SimpleDateFormat("yyyy-MM-dd").format(birthDate) : "");
        attributes.add("name", getName());
        attributes.add("preferred_username", getPreferredUsername());
        attributes.add("given_name", getGivenName());
        attributes.add("family_name", getFamilyName());
        attributes.add("email_verified", Boolean.toString(isEmailVerified()));
        return attributes;
    }

    public String getName() {
        // Joins first and last name with one space, e.g. "A" and "B" give "A B".
        return firstName + " " + lastName;
    }

    public String getPreferredUsername() {
        return username;
    }

    public String getGivenName() {
        return firstName;
    }

    public String getFamilyName() {
        return lastName;
    }

    public Set<String> getRealmRoles() {
        // Keeps names that resolve to realm roles and names that resolve to nothing; an entry
        // naming an existing client role is dropped.
        return roles.stream().filter(name -> {
            RoleModel role = KeycloakModelUtils.getRoleFromString(realm, name);
            return role == null || !role.isClientRole();
        }).collect(Collectors.toSet());
    }

    public Map<String, Set<String>> getResourceRoles() {
        Map<String, Set<String>> resourceRoles = new HashMap<>();
        // A fixed answer for every user, not read from the document.
        resourceRoles.put("account", Set.of("manage-account", "manage-account-links", "view-profile"));
        return resourceRoles;
    }

    /**
     * Only session, realm, model and username are required up front; the other values stay null,
     * false or unset until their methods are called, and the constructor turns unset role and
     * group sets into empty ones.
     */
    static class Builder {
        private final KeycloakSession session;
        private final RealmModel realm;
        private final ComponentModel storageProviderModel;
        private String username;
        private String email;
        private String userId;
        private String firstName;
        private String lastName;
        private boolean enabled;
        private boolean emailVerified;
        private Set<String> roles;
        private Set<String> groups;
        private Date birthDate;
        private MongoDatabase database;

        Builder(KeycloakSession session, RealmModel realm, ComponentModel storageProviderModel, String username) {
            this.session = session;
            this.realm = realm;
            this.storageProviderModel = storageProviderModel;
            this.username = username;
        }

        Builder email(String email) {
            this.email = email;
            return this;
        }

        Builder userId(String userId) {
            this.userId = userId;
            return this;
        }

        Builder firstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        Builder lastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        Builder emailVerified(boolean emailVerified) {
            this.emailVerified = emailVerified;
            return this;
        }

        Builder roles(Set<String> roles) {
            this.roles = roles != null ? roles : new HashSet<>();
            return this;
        }

        Builder groups(Set<String> groups) {
            this.groups = groups != null ? groups : new HashSet<>();
            return this;
        }

        Builder birthDate(Date birthDate) {
            this.birthDate = birthDate;
            return this;
        }

        Builder database(MongoDatabase database) {
            this.database = database;
            return this;
        }

        CustomUser build() {
            CustomUser user = new CustomUser(session, realm, storageProviderModel, username, email, userId, firstName, lastName,
                    enabled, emailVerified, roles, groups, database);
            // Assigned after construction because the constructor takes no birth date; setting the
            // field directly writes nothing to the document, unlike setBirthDate.
            user.birthDate = birthDate;
            return user;
        }
    }
}
