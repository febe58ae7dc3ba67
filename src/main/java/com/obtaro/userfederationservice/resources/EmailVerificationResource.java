/*
 * Sends a six-digit email verification code and checks it. The code, an attempt counter and the
 * verified flag live on the user's document in the MongoDB users collection, found by email and
 * realm name. sendVerificationEmail stores a fresh code with the counter reset to 0, then renders
 * a Freemarker template and mails it through Keycloak. validateVerificationCode counts every
 * check; on a match within the limit it marks the document verified, drops the code and clears
 * Keycloak's VERIFY_EMAIL required action. Each instance owns its own MongoDB client until close,
 * and both endpoints first run DatabaseSynchronizer.executeAggregationPipeline, answering 500 if
 * it throws.
 */
package com.obtaro.userfederationservice.resources;

import com.obtaro.userfederationservice.config.ConfigManager;
import com.obtaro.userfederationservice.utils.DatabaseSynchronizer;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.ReturnDocument;
import com.mongodb.client.model.Updates;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.StringWriter;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.keycloak.email.EmailException;
import org.keycloak.email.EmailSenderProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class EmailVerificationResource {
    private static final Logger log = LoggerFactory.getLogger(EmailVerificationResource.class);
    /** Checks of a mailed code, right or wrong, after which the code no longer counts until a new one is sent. */
    private static final int MAX_CODE_ATTEMPTS = 5;
    private final KeycloakSession session;
    private final MongoDatabase database;
    private final MongoClient mongoClient;
    /**
     * Per-instance template configuration, used only by sendEmail.
     */
    private final Configuration freemarkerConfig;

    public EmailVerificationResource(KeycloakSession session) {
        this.session = session;
        ConfigManager configManager = ConfigManager.getInstance();
        String mongoUri = configManager.getProperty("mongodb.connection-string");
        String dbName = configManager.getProperty("mongodb.database");
        this.mongoClient = MongoClients.create(mongoUri);
        this.database = mongoClient.getDatabase(dbName);
        
        // freemarker config
        this.freemarkerConfig = new Configuration(Configuration.VERSION_2_3_31);
        // Templates load from the classpath under theme-resources, so
        // "/templates/email_verification.ftl" resolves to
        // theme-resources/templates/email_verification.ftl.
        this.freemarkerConfig.setClassLoaderForTemplateLoading(this.getClass().getClassLoader(), "theme-resources");
        this.freemarkerConfig.setDefaultEncoding("UTF-8");
        // Freemarker does not log template errors itself; sendEmail logs them as E600.
        this.freemarkerConfig.setLogTemplateExceptions(false);
        
        // The pipeline runs here on each construction, in addition to the factory hooks and each
        // endpoint call.
        DatabaseSynchronizer.executeAggregationPipeline();
    }

    @POST
    @Path("send-verification-email")
    public Response sendVerificationEmail(@QueryParam("email") String email) {
        log.debug("Received request to send verification email. Email: {}", email);

        try {
			// A failure stops the request with 500 before the email parameter is even checked.
			DatabaseSynchronizer.executeAggregationPipeline();
		} catch (Exception e) {
			log.error("[E500] Error executing DatabaseSynchronizer aggregation pipeline.", e);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.entity("Failed to execute pipeline").build();
		}

        // Only null is rejected; an empty string goes on to the lookup and ends as "User not
        // found" unless a document has an empty email.
        if (email == null) {
            log.warn("Email parameter is missing in the request.");
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("Missing email").build();
        }

        try {
            RealmModel realm = session.getContext().getRealm();
            log.debug("Retrieved realm from session context. Realm: {}", realm.getName());
            
            MongoCollection<Document> collection = database.getCollection("users");
            log.debug("Accessed users collection in MongoDB.");

            log.debug("Searching for user document with email: {} in realm: {}", email, realm.getName());
            // Exact, case-sensitive match, unlike the availability checks. On an array-valued
            // email field, eq also matches any element.
            Document userDoc = collection.find(Filters.and(
                Filters.eq("email", email),
                Filters.eq("realm", realm.getName())
            )).first();

            // An unknown email in this realm answers 400 and nothing is written.
            if (userDoc == null) {
                log.warn("User not found with email: {} in realm: {}", email, realm.getName());
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity("User not found").build();
            }
            log.debug("User found: {}", userDoc.toJson());

            // Generate new verification code
            String verificationCode = generateVerificationCode();
            log.debug("Generated new verification code.");

            // Update the user's document with the new verification code
            log.debug("Updating verification code for user: {} in realm: {}", email, realm.getName());
            // Overwrites any earlier code and restarts the count at 0, so the previous code stops
            // working even if the mail below then fails.
            collection.updateOne(
                Filters.and(
                    Filters.eq("email", email),
                    Filters.eq("realm", realm.getName())
                ),
                new Document("$set", new Document("verificationCode", verificationCode).append("verificationAttempts", 0))
            );

            log.info("[I300] New verification code generated and updated for user: {}", email);

            // Send the verification code to the user's email
            log.debug("Attempting to send verification email to: {}", email);
            // An EmailException here falls to the catch below and becomes a 500, but the new code
            // is already stored.
            sendEmail(realm, userDoc, verificationCode);

        } catch (Exception e) {
            log.error("[E500] An unexpected error occurred.", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity("An unexpected error occurred").build();
        }

        return Response.ok("Verification code sent").build();
    }

    @PATCH
    @Path("validate-verification-password")
    public Response validateVerificationCode(@QueryParam("email") String email, @QueryParam("verificationCode") String verificationCode) {
    	
        try {
			// Runs before parameter checks, so even a malformed request triggers the pipeline.
			DatabaseSynchronizer.executeAggregationPipeline();
		} catch (Exception e) {
			log.error("[E500] Error executing DatabaseSynchronizer aggregation pipeline.", e);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.entity("Failed to execute pipeline").build();
		}
        try {
            // Missing parameters give 400 without counting an attempt.
            if (email == null || verificationCode == null) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity("Missing email or verification code").build();
            }

            RealmModel realm = session.getContext().getRealm();
            MongoCollection<Document> collection = database.getCollection("users");

            // The increment and the read happen in one atomic call, returning the document after
            // the increment, so concurrent checks each see their own count. $inc creates the field
            // as 1 if it is absent.
            Document userDoc = collection.findOneAndUpdate(Filters.and(
                Filters.eq("email", email),
                Filters.eq("realm", realm.getName())
            ), Updates.inc("verificationAttempts", 1), new FindOneAndUpdateOptions().returnDocument(ReturnDocument.AFTER));

            // No document means no attempt was recorded.
            if (userDoc == null) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity("User not found").build();
            }

            String storedCode = userDoc.getString("verificationCode");
            // After a send resets the count to 0, the first check reads 1 and the fifth reads 5
            // and still passes. The sixth reads 6 and fails even with the right code, until a new
            // send.
            if (storedCode != null && storedCode.equals(verificationCode)
                    && userDoc.getInteger("verificationAttempts") <= MAX_CODE_ATTEMPTS) {
                // Verification code is valid, set emailVerified to true
                collection.updateOne(
                    Filters.and(
                        Filters.eq("email", email),
                        Filters.eq("realm", realm.getName())
                    ),
                    new Document("$set", new Document("emailVerified", true))
                        .append("$unset", new Document("verificationCode", "")) // Remove the used verification code
                );

                // verificationAttempts keeps its value; the next send resets it.
                log.info("[I400] Email verified for user {}", email);

                // The MongoDB flag alone does not touch Keycloak's required actions, so the user
                // is also resolved through Keycloak. If that user is missing, it is only logged
                // and the response is still 200.
                UserModel user = session.users().getUserByEmail(realm, email);
                if (user != null) {
                    user.removeRequiredAction(UserModel.RequiredAction.VERIFY_EMAIL);
                    log.info("[I410] 'VERIFY_EMAIL' action removed for user {}", email);
                } else {
                    log.error("[E410] User not found in Keycloak: {}", email);
                }
                
                return Response.ok("Email verified").build();
            } else {
                // Covers a wrong code, no stored code (never sent or already used) and a count
                // above MAX_CODE_ATTEMPTS. The attempt has been counted in every case.
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity("Invalid verification code").build();
            }
        } catch (Exception e) {
            // Only the message is logged, and the same message goes back in the 500 body.
            log.error("[E500] Internal server error: {}", e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity("An error occurred: " + e.getMessage()).build();
        }
    }
    
    private String generateVerificationCode() {
        SecureRandom random = new SecureRandom();
        // nextInt(900000) gives 0 to 899999, so the code is always six digits from 100000 to
        // 999999; a draw of 42 yields "100042".
        int code = 100000 + random.nextInt(900000);
        return Integer.toString(code);
    }
    
    /**
     * Every failure surfaces as EmailException, which sendVerificationEmail turns into a 500.
     */
    private void sendEmail(RealmModel realm, Document userDoc, String verificationCode) throws EmailException {
        // Takes the address from the stored document, not the request. When the field is a list,
        // the first entry is used.
        String email = extractStringFromDocumentField(userDoc, "email");
        if (email == null || email.isEmpty()) {
            log.error("[E300] User email is missing for user {}", userDoc.get("email"));
            throw new EmailException("User email is missing");
        }

        // Mail is addressed to the Keycloak UserModel, so the address must also resolve through
        // Keycloak.
        UserModel user = session.users().getUserByEmail(realm, email);
        if (user == null) {
            log.error("[E400] User not found for email {}", email);
            throw new EmailException("User not found");
        }

        String subject = "Email Verification Code";
        
        Map<String, Object> templateData = new HashMap<>();
        // The template receives the address as Keycloak reports it, under userEmail.
        templateData.put("userEmail", user.getEmail());
        templateData.put("verificationCode", verificationCode);
        
        String htmlBody;
        try {
            // Looked up through freemarkerConfig on each send.
            Template template = freemarkerConfig.getTemplate("/templates/email_verification.ftl");
            StringWriter stringWriter = new StringWriter();
            template.process(templateData, stringWriter);
            htmlBody = stringWriter.toString();
        } catch (IOException | TemplateException e) {
            log.error("[E600] Failed to load or process FTL template", e);
            throw new EmailException("Failed to load FTL template", e);
        }

        try {
            EmailSenderProvider emailSender = session.getProvider(EmailSenderProvider.class);
            // The text body is null, so only the HTML body is sent, with the realm's SMTP
            // settings.
            emailSender.send(realm.getSmtpConfig(), user, subject, null, htmlBody);
            log.info("[I400] Verification email sent to {}", email);
        } catch (Exception e) {
            log.error("[E500] Error sending email to {}", email, e);
            throw new EmailException("Failed to send email", e);
        }
    }
    
    private String extractStringFromDocumentField(Document doc, String fieldName) {
        Object fieldValue = doc.get(fieldName);
        if (fieldValue instanceof String) {
            return (String) fieldValue;
        } else if (fieldValue instanceof List<?> list) {
            if (!list.isEmpty() && list.get(0) instanceof String) {
                return (String) list.get(0);
            }
        }
        // Missing fields, empty lists, non-string first items and other types all give null, which
        // sendEmail treats as a missing email.
        return null;
    }
    
    /**
     * Called from EmailVerificationResourceProvider.close; the Freemarker configuration needs no
     * release.
     */
    public void close() {
        if (mongoClient != null) {
            mongoClient.close();
            log.info("[I500] MongoDB client closed in EmailVerificationResource");
        }
    }
}
