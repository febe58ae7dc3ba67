/*
 * Serves Keycloak's user lookups, searches, group-member listings and password checks from the
 * MongoDB "users" collection, always limited to documents of the current realm. Matching documents
 * are turned into CustomUser objects by mapUser, which also writes on every read: it adds or pulls
 * the VERIFY_EMAIL required action, creates realm roles the document names but the realm lacks,
 * and joins the stored groups. Password checks compare the stored "password" field with the
 * submitted value. Each provider instance opens its own MongoClient in the constructor and
 * releases it in close, so that connection lasts only as long as the instance.
 */
package com.obtaro.userfederationservice.user;

import com.obtaro.userfederationservice.config.ConfigManager;
import com.obtaro.userfederationservice.utils.DatabaseSynchronizer;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.keycloak.component.ComponentModel;
import org.keycloak.credential.CredentialInput;
import org.keycloak.credential.CredentialInputValidator;
import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.storage.StorageId;
import org.keycloak.storage.UserStorageProvider;
import org.keycloak.storage.user.UserLookupProvider;
import org.keycloak.storage.user.UserQueryProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomUserStorageProvider implements UserStorageProvider,
        UserLookupProvider,
        CredentialInputValidator,
        UserQueryProvider {

    private static final Logger log = LoggerFactory.getLogger(CustomUserStorageProvider.class);

    private final KeycloakSession ksession;
    private final ComponentModel model;
    private final MongoClient mongoClient;
    private final MongoDatabase database;

    public CustomUserStorageProvider(KeycloakSession ksession, ComponentModel model) {
        this.ksession = ksession;
        this.model = model;

        // Initialize MongoDB connection
        ConfigManager configManager = ConfigManager.getInstance();
        String mongoUri = configManager.getProperty("mongodb.connection-string");
        String dbName = configManager.getProperty("mongodb.database");

        // One client per provider instance; close must run to release it.
        this.mongoClient = MongoClients.create(mongoUri);
        this.database = mongoClient.getDatabase(dbName);

        // Execute the aggregation pipeline
        DatabaseSynchronizer.executeAggregationPipeline();
    }

    @Override
    public void close() {
        log.info("[I30] close()");
        try {
            // Failures are logged and swallowed, so close never throws.
            mongoClient.close();
        } catch (Exception e) {
            log.error("[E30] Error closing MongoDB client", e);
        }
    }

    @Override
    public UserModel getUserById(RealmModel realm, String id) {
        log.info("[I35] getUserById({})", id);
        // Keycloak's ids for federated users have the form "f:componentId:externalId"; only the
        // external part is used.
        StorageId sid = new StorageId(id);

        // The external part is tried as a username first, then as an email, so either can serve as
        // the id.
        UserModel user = getUserByUsername(realm, sid.getExternalId());
        if (user == null) {
            user = getUserByEmail(realm, sid.getExternalId());
        }

        return user;
    }

    @Override
    public UserModel getUserByUsername(RealmModel realm, String username) {
        log.info("[I41] getUserByUsername({}, {})", realm.getName(), username);
        MongoCollection<Document> collection = database.getCollection("users");
        // When several documents share username and realm, the first one found is used; no match
        // gives null.
        Document userDoc = collection.find(
                Filters.and(
                        Filters.eq("username", username),
                        Filters.eq("realm", realm.getName())
                )
        ).first();

        return userDoc != null ? mapUser(realm, userDoc) : null;
    }

    @Override
    public UserModel getUserByEmail(RealmModel realm, String email) {
        log.info("[I48] getUserByEmail({})", email);
        MongoCollection<Document> collection = database.getCollection("users");
        Document userDoc = collection.find(
                Filters.and(
                        Filters.eq("email", email),
                        Filters.eq("realm", realm.getName())
                )
        ).first();

        return userDoc != null ? mapUser(realm, userDoc) : null;
    }

    @Override
    public boolean supportsCredentialType(String credentialType) {
        log.info("[I57] supportsCredentialType({})", credentialType);
        // Only "password" is handled; isConfiguredFor reuses this, so every user counts as having
        // a password.
        return "password".equals(credentialType);
    }

    @Override
    public boolean isConfiguredFor(RealmModel realm, UserModel user, String credentialType) {
        log.info("[I57] isConfiguredFor(realm={},user={},credentialType={})", 
                realm.getName(), user.getUsername(), credentialType);
        return supportsCredentialType(credentialType);
    }

    @Override
    public boolean isValid(RealmModel realm, UserModel user, CredentialInput credentialInput) {
        log.info("[I57] isValid(realm={},user={},credentialInput.type={})",
                realm.getName(), user.getUsername(), credentialInput.getType());
        
        if (!supportsCredentialType(credentialInput.getType())) {
            return false;
        }
    
        // The username is matched against both the username and the email field
        String usernameOrEmail = user.getUsername();
    
        // Retrieve user document by username or email
        MongoCollection<Document> collection = database.getCollection("users");
        // The login name is matched against username or email within the realm, and the first
        // document found supplies the password.
        Document userDoc = collection.find(
                Filters.or(
                        Filters.and(
                                Filters.eq("username", usernameOrEmail),
                                Filters.eq("realm", realm.getName())
                        ),
                        Filters.and(
                                Filters.eq("email", usernameOrEmail),
                                Filters.eq("realm", realm.getName())
                        )
                )
        ).first();
    
        if (userDoc != null) {
            String storedPassword = userDoc.getString("password");
            String challengeResponse = credentialInput.getChallengeResponse();
            // The stored value is compared as is with the submitted text, byte for byte in UTF-8,
            // and MessageDigest.isEqual does not stop at the first differing byte; a null on
            // either side fails.
            return storedPassword != null && challengeResponse != null
                    && MessageDigest.isEqual(storedPassword.getBytes(StandardCharsets.UTF_8),
                            challengeResponse.getBytes(StandardCharsets.UTF_8));
        }
    
        return false;
    }
    
    
    

    @Override
    public int getUsersCount(RealmModel realm) {
        log.info("[I93] getUsersCount: realm={}", realm.getName());
        MongoCollection<Document> collection = database.getCollection("users");
        // Counts every document carrying this realm name.
        long count = collection.countDocuments(Filters.eq("realm", realm.getName()));
        return (int) count;
    }

    @Override
public Stream<UserModel> getGroupMembersStream(RealmModel realm, GroupModel group, Integer firstResult, Integer maxResults) {
    // Log the group being queried
    log.info("[I113] getGroupMembersStream: realm={}, group={}", realm.getName(), group.getName());
    
    // Get the users collection
    MongoCollection<Document> collection = database.getCollection("users");
    // Missing paging defaults to skip 0 and 50 results, and Filters.eq on the groups array matches
    // documents whose array contains the id. Results are gathered into this list while the cursor
    // is open, so the returned stream does not depend on the closed cursor.
    List<UserModel> users = new ArrayList<>();
    
    // Query for users belonging to the specific group
    try (MongoCursor<Document> cursor = collection.find(
        Filters.and(
            Filters.eq("realm", realm.getName()),
            Filters.eq("groups", group.getId())
        )
    ).skip(firstResult != null ? firstResult : 0).limit(maxResults != null ? maxResults : 50).iterator()) {
        while (cursor.hasNext()) {
            Document doc = cursor.next();
            users.add(mapUser(realm, doc));
        }
    }
    
    return users.stream();
}


    /**
     * Only names that do not resolve in the realm are handled: each is created as a realm role and
     * granted, and a creation failure is logged while the rest continue. The grant stores the
     * plain name, which is already in the user's set when it came from the same stored list, so it
     * then writes nothing.
     */
    private void assignRoles(UserModel user, RealmModel realm, List<String> roles) {
        if (roles != null) {
            roles.forEach(roleName -> {
                if (KeycloakModelUtils.getRoleFromString(realm, roleName) == null) {
                    try {
                        user.grantRole(realm.addRole(roleName));
                        log.info("Added new role to realm: {}", roleName);
                    } catch (Exception e) {
                        log.error("Failed to add role '{}' to realm: {}", roleName, e.getMessage());
                    }
                }
            });
        }
    }
    

    private void assignGroups(UserModel user, RealmModel realm, List<String> groups) {
        log.info("[I250] Assigning groups to user: {}", user.getUsername());
        if (groups == null || groups.isEmpty()) {
            log.warn("[W2588] No groups provided for user: {}", user.getUsername());
            return;
        }
    
        // Unknown ids are logged and skipped; joinGroup writes only ids not already in the user's
        // set, and that set was loaded from the stored groups, so known ids usually cause no
        // write.
        for (String groupId : groups) {
            GroupModel group = realm.getGroupById(groupId);
            if (group != null) {
                user.joinGroup(group);
                log.info("[I25880] Group '{}' assigned to user: {}", groupId, user.getUsername());
            } else {
                log.warn("[W25881] Group '{}' not found in realm '{}'", groupId, realm.getName());
            }
        }
    }
    

    @Override
    public Stream<UserModel> searchForUserStream(RealmModel realm, Map<String, String> params, Integer firstResult, Integer maxResults) {
        log.info("[I139] searchForUserStream: realm={}", realm.getName());
        List<UserModel> users = new ArrayList<>();
        // Every query is scoped to the realm; each further condition is ANDed to it.
        List<Bson> filters = new ArrayList<>(List.of(Filters.eq("realm", realm.getName())));
        List<String> textFields = List.of(UserModel.USERNAME, UserModel.EMAIL, UserModel.FIRST_NAME, UserModel.LAST_NAME);
        String search = params.get(UserModel.SEARCH);
        if (search != null && !search.isBlank() && !search.trim().equals("*")) {
            // The text may stand anywhere in the username, email, first or last name; "*" stands for any text
            String pattern = Pattern.quote(search.trim()).replace("*", "\\E.*\\Q");
            filters.add(Filters.or(textFields.stream().map(field -> Filters.regex(field, pattern, "i")).toList()));
        }
        // An absent EXACT value or anything other than "true" gives false, so field values then
        // match as case-insensitive substrings.
        boolean exact = Boolean.parseBoolean(params.get(UserModel.EXACT));
        for (String field : textFields) {
            String value = params.get(field);
            if (value != null) {
                filters.add(exact ? Filters.eq(field, value) : Filters.regex(field, Pattern.quote(value), "i"));
            }
        }
        
        // A null or negative offset becomes 0, and a limit of 0 means no limit to MongoDB, so a
        // missing maxResults returns all matches.
        try (MongoCursor<Document> cursor = database.getCollection("users")
            .find(Filters.and(filters))
            .skip(firstResult != null && firstResult > 0 ? firstResult : 0)
            .limit(maxResults != null && maxResults > 0 ? maxResults : 0)
            .iterator()) {
            while (cursor.hasNext()) {
                Document doc = cursor.next();
                users.add(mapUser(realm, doc));
            }
        }
        
        return users.stream();
    }

    @Override
    public Stream<UserModel> searchForUserByUserAttributeStream(RealmModel realm, String attrName, String attrValue) {
        log.info("[I150] searchForUserByUserAttributeStream: realm={}, attrName={}, attrValue={}", realm.getName(), attrName, attrValue);


        MongoCollection<Document> collection = database.getCollection("users");
        List<UserModel> users = new ArrayList<>();
        // The attribute name is used directly as the document field name, and at most 50 matches
        // are returned, with no paging.
        try (MongoCursor<Document> cursor = collection.find(
                Filters.and(
                        Filters.eq(attrName, attrValue),
                        Filters.eq("realm", realm.getName())
                )
        ).skip(0).limit(50).iterator()) {
            while (cursor.hasNext()) {
                Document doc = cursor.next();
                users.add(mapUser(realm, doc));
            }
        }

        return users.stream();
    }

    private UserModel mapUser(RealmModel realm, Document doc) {

        // Text fields go through text() so values saved as lists by setAttribute still read as
        // strings; a missing enabled flag counts as true and a missing emailVerified flag as
        // false.
        CustomUser.Builder userBuilder = new CustomUser.Builder(ksession, realm, model, text(doc, "username"))
        .email(text(doc, "email"))
        .userId(doc.getString("_id"))
        .firstName(text(doc, "firstName"))
        .lastName(text(doc, "lastName"))
        .enabled(doc.getBoolean("enabled", true))
        .emailVerified(doc.getBoolean("emailVerified", false))
        .database(database);
    
        // Null lists become empty sets for the builder, but assignRoles and assignGroups get the
        // raw lists and handle null themselves.
        List<String> roles = doc.getList("roles", String.class);
        List<String> groups = doc.getList("groups", String.class);
    
        userBuilder.roles(new HashSet<>(roles != null ? roles : Collections.emptyList()));
        userBuilder.groups(new HashSet<>(groups != null ? groups : Collections.emptyList()));
    
        // Building runs CustomUser's constructor, which queries the document again to load roles
        // and groups.
        CustomUser user = userBuilder.build();

        // Every mapping writes: a verified user has VERIFY_EMAIL pulled, an unverified one gets it
        // added once through $addToSet.
        if (user.isEmailVerified()) {
            user.removeRequiredAction(UserModel.RequiredAction.VERIFY_EMAIL);
        } else {
            user.addRequiredAction(UserModel.RequiredAction.VERIFY_EMAIL);
        }

        assignRoles(user, realm, roles);
        assignGroups(user, realm, groups);
    
        return user;
    }

    /** A text field, which an edit through Keycloak's user profile (CustomUser.setAttribute) stores as a list. */
    private static String text(Document doc, String field) {
        // A list yields its first element, e.g. ["A","B"] gives "A" and an empty list gives null;
        // any other value is read with getString.
        return doc.get(field) instanceof List<?> values ? (values.isEmpty() ? null : (String) values.get(0)) : doc.getString(field);
    }
    }
