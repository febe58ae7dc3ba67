/*
 * Base class for the plug-in's tests. It starts one in-memory MongoDB server per test class and
 * points the plug-in at it through the mongodb.connection-string system property, which
 * ConfigManager.getProperty prefers over the properties file. Before each test it reseeds the
 * users collection and wires fresh mocks, so that session.users() resolves users through the
 * plug-in's real provider. Subclasses build their parts from the ServiceLoader-registered
 * factories and read raw documents back with stored(). The calls run in this order: startMongo,
 * then seedAndWire and closeProvider around each test, then stopMongo.
 */
package com.obtaro.userfederationservice;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.obtaro.userfederationservice.config.ConfigManager;
import com.obtaro.userfederationservice.user.CustomUserStorageProvider;
import com.obtaro.userfederationservice.user.CustomUserStorageProviderFactory;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.keycloak.component.ComponentModel;
import org.keycloak.email.EmailSenderProvider;
import org.keycloak.models.KeycloakContext;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.SubjectCredentialManager;
import org.keycloak.models.UserModel;
import org.keycloak.models.UserProvider;
import org.keycloak.provider.ProviderFactory;
import org.keycloak.storage.UserStorageProviderFactory;

/**
 * MongoDB through mongo-java-server on a free port, seeded users of realm "demo", and Keycloak's session,
 * realm, user provider and mail sender as mocks, joined to the plug-in's parts as Keycloak joins them.
 */
public abstract class KeycloakTestSupport {
    /**
     * Static, so every test of a class shares it; seedAndWire drops and refills it before each
     * test.
     */
    protected static MongoCollection<Document> users;
    private static MongoServer server;
    private static MongoClient client;

    /**
     * These are instance fields, and JUnit by default makes a new instance per test, so stubbing
     * never carries over from one test to the next.
     */
    protected final KeycloakSession session = mock(KeycloakSession.class);
    protected final RealmModel realm = mock(RealmModel.class);
    protected final EmailSenderProvider emailSender = mock(EmailSenderProvider.class);
    /** Keycloak's credential store behind the users that session.users() hands out. */
    protected final SubjectCredentialManager credentials = mock(SubjectCredentialManager.class);
    protected CustomUserStorageProvider provider;

    @BeforeAll
    static void startMongo() {
        server = new MongoServer(new MemoryBackend());
        // bind() with no arguments picks a free port, and the URI is built from that port.
        String uri = "mongodb://localhost:" + server.bind().getPort();
        // Set before any plug-in code asks for the connection string; because system properties
        // win over the file, the provider connects to this server.
        System.setProperty("mongodb.connection-string", uri);
        client = MongoClients.create(uri);
        // The database name still comes from the configuration, so the test client and the plug-in
        // use the same database.
        users = client.getDatabase(ConfigManager.getInstance().getProperty("mongodb.database")).getCollection("users");
    }

    @AfterAll
    static void stopMongo() {
        client.close();
        server.shutdownNow();
    }

    @BeforeEach
    void seedAndWire() {
        // Dropping first means every test starts from the same three users, whatever earlier tests
        // inserted or changed.
        users.drop();
        // alice and carol belong to realm demo and dave to realm other; only carol has
        // emailVerified false.
        users.insertMany(List.of(
                user("u-alice", "alice", "Alice", "Archer", "demo", true),
                user("u-carol", "carol", "Carol", "Cole", "demo", false),
                user("u-dave", "dave", "Dave", "Dunn", "other", true)));

        when(realm.getName()).thenReturn("demo");
        when(realm.getSmtpConfig()).thenReturn(Map.of("host", "localhost"));
        KeycloakContext context = mock(KeycloakContext.class);
        when(context.getRealm()).thenReturn(realm);
        when(session.getContext()).thenReturn(context);
        when(session.getProvider(EmailSenderProvider.class)).thenReturn(emailSender);

        ComponentModel model = new ComponentModel();
        model.setId("mongo-users");
        // Built before session.users() is stubbed; the answers below read the provider field only
        // when a lookup actually happens.
        provider = (CustomUserStorageProvider) factory(UserStorageProviderFactory.class,
                CustomUserStorageProviderFactory.PROVIDER_ID).create(session, model);
        UserProvider userProvider = mock(UserProvider.class);
        when(session.users()).thenReturn(userProvider);
        // Lookups through session.users() are answered by the plug-in's own provider. Because of
        // eq(realm), any other realm object gets the mock's default null.
        when(userProvider.getUserByEmail(eq(realm), anyString()))
                .thenAnswer(call -> withCredentials(provider.getUserByEmail(realm, call.getArgument(1))));
        when(userProvider.getUserByUsername(eq(realm), anyString()))
                .thenAnswer(call -> withCredentials(provider.getUserByUsername(realm, call.getArgument(1))));
    }

    @AfterEach
    void closeProvider() {
        provider.close();
    }

    /** The registered factory of that type and id, found as Keycloak finds it. */
    @SuppressWarnings("rawtypes")
    protected static <F extends ProviderFactory> F factory(Class<F> type, String id) {
        // Loads every implementation of the type listed under META-INF/services and returns the
        // first whose getId equals id. If none matches, orElseThrow throws NoSuchElementException.
        return ServiceLoader.load(type).stream().map(ServiceLoader.Provider::get)
                .filter(factory -> factory.getId().equals(id)).findFirst().orElseThrow();
    }

    protected static Document stored(String username) {
        // Reads the raw document straight from MongoDB, bypassing the provider, and only in realm
        // demo; returns null when nothing matches.
        return users.find(new Document("username", username).append("realm", "demo")).first();
    }

    /**
     * Spies on the provider's user so that credentialManager() returns the shared credentials
     * mock, which lets tests verify password updates; every other call reaches the real user. A
     * null user stays null, so a not-found lookup stays not found.
     */
    private UserModel withCredentials(UserModel user) {
        if (user == null) {
            return null;
        }
        UserModel spied = spy(user);
        doReturn(credentials).when(spied).credentialManager();
        return spied;
    }

    private static Document user(String id, String username, String firstName, String lastName, String realm,
                                 boolean emailVerified) {
        return new Document("_id", id).append("username", username)
                .append("email", username + "@" + realm + ".local").append("password", username + "-pass")
                .append("firstName", firstName).append("lastName", lastName).append("realm", realm)
                .append("enabled", true).append("emailVerified", emailVerified)
                .append("roles", List.of("user")).append("groups", List.of());
    }
}
