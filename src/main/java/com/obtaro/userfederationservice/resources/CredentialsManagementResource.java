/*
 * Tells callers whether an email or username is still free in the current realm by looking it up
 * in the MongoDB users collection. Each instance opens its own MongoDB client from the
 * mongodb.connection-string and mongodb.database properties and keeps it until close is called by
 * the owning provider. Both lookups match the whole value case-insensitively and answer with a
 * JSON boolean, true when no user document matches.
 */
package com.obtaro.userfederationservice.resources;

import com.obtaro.userfederationservice.config.ConfigManager;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.regex.Pattern;

import org.bson.Document;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;

@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class CredentialsManagementResource {
    private final KeycloakSession session;
    private final MongoDatabase database;
    private final MongoClient mongoClient;

    public CredentialsManagementResource(KeycloakSession session) {
        this.session = session;
        ConfigManager configManager = ConfigManager.getInstance();
        String mongoUri = configManager.getProperty("mongodb.connection-string");
        String dbName = configManager.getProperty("mongodb.database");
        // A new client per resource instance; it stays open until close runs.
        this.mongoClient = MongoClients.create(mongoUri);
        this.database = mongoClient.getDatabase(dbName);
    }

    @GET
    @Path("email/{email}")
    public Response checkEmailAvailability(@PathParam("email") String email) {
        // Rejected with 400 before any database work.
        if (email == null || email.isEmpty()) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("Email parameter is missing or empty")
                    .build();
        }

        try {
            // The current realm's name scopes the lookup, so the same address can exist in another
            // realm and still count as available here.
            RealmModel realm = session.getContext().getRealm();
            MongoCollection<Document> collection = database.getCollection("users");

            Document userDoc = collection.find(Filters.and(
                    Filters.regex("email", "^" + Pattern.quote(email) + "$", "i"), // case insensitive
                    Filters.eq("realm", realm.getName())
            )).first();

            // 200 with body true when free, false when taken.
            return Response.ok(userDoc == null).build();
        } catch (Exception e) {
            // Any driver or realm lookup failure becomes a 500 that carries the exception message.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity("An error occurred: " + e.getMessage())
                    .build();
        }
    }

    @GET
    @Path("username/{username}")
    public Response checkUsernameAvailability(@PathParam("username") String username) {
        if (username == null || username.isEmpty()) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("Username parameter is missing or empty")
                    .build();
        }

        try {
            RealmModel realm = session.getContext().getRealm();
            MongoCollection<Document> collection = database.getCollection("users");

            // Same full-match, case-insensitive rule as the email check, applied to the username
            // field.
            Document userDoc = collection.find(Filters.and(
                    Filters.regex("username", "^" + Pattern.quote(username) + "$", "i"), // case insensitive
                    Filters.eq("realm", realm.getName())
            )).first();

            return Response.ok(userDoc == null).build();
        } catch (Exception e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity("An error occurred: " + e.getMessage())
                    .build();
        }
    }

    /**
     * Called from CredentialsManagementResourceProvider.close.
     */
    public void close() {
        if (mongoClient != null) {
            mongoClient.close();
        }
    }
}
