package com.obtaro.userfederationservice.utils;

import com.obtaro.userfederationservice.config.ConfigManager;
import com.fasterxml.jackson.core.type.TypeReference;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.util.List;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseSynchronizer {

    private static final Logger log = LoggerFactory.getLogger(DatabaseSynchronizer.class);

    public static void executeAggregationPipeline() {
        // Load configuration from ConfigManager
        ConfigManager configManager = ConfigManager.getInstance();

        // MongoDB configuration
        String mongoUri = configManager.getProperty("mongodb.connection-string");
        String dbName = configManager.getProperty("mongodb.database");

        // Create MongoDB client and database; the client is closed on every way out of this method
        try (MongoClient mongoClient = MongoClients.create(mongoUri)) {
            MongoDatabase database = mongoClient.getDatabase(dbName);

            // Load aggregation pipeline from JSON in ConfigManager
            List<Document> pipeline = configManager.getJsonConfiguration(
                    "mongodb.aggregation.pipeline.file",
                    new TypeReference<List<Document>>() {});

            // A missing or empty pipeline only logs a warning; no collection is queried.
            if (pipeline == null || pipeline.isEmpty()) {
                log.warn("[W260] Aggregation pipeline configuration is missing or empty.");
                return;
            }

            // Execution errors are logged and swallowed, never reaching callers; failures loading
            // config or creating the client occur outside this try and still propagate.
            try {
                // Execute the aggregation pipeline
                MongoCollection<Document> usersCollection = database.getCollection("users");
                // aggregate() is lazy; the forEach is what sends the pipeline to the server, so
                // dropping it would run nothing. Every result document is logged.
                usersCollection.aggregate(pipeline).forEach(doc -> log.info("[I260] Aggregation result: {}", doc.toJson()));

                log.info("[I260] Aggregation pipeline executed successfully.");
            } catch (Exception e) {
                log.error("[E261] Error executing aggregation pipeline", e);
            }
        }
    }
}
