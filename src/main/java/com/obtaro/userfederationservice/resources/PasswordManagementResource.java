/*
 * Serves HTTP endpoints for a reset-by-emailed-code password flow and for a signed-in password
 * change, reading a MongoDB "users" collection and writing passwords through Keycloak's user
 * store. sendForgetPasswordEmail stores one six-digit code under both verificationCode and
 * passwordResetOtp, zeroes both attempt counters and mails the code. validateForgetPasswordCode
 * checks the first copy and marks the email verified, while resetPassword checks the second copy
 * on its own and sets the Keycloak password. patchPassword uses no codes and instead requires a
 * bearer token whose user matches the email. The constructor opens a MongoClient that only close
 * releases.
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

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.bson.Document;
import org.keycloak.email.EmailException;
import org.keycloak.email.EmailSenderProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserCredentialModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.credential.PasswordUserCredentialModel;
import org.keycloak.services.managers.AppAuthManager;
import org.keycloak.services.managers.AuthenticationManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class PasswordManagementResource {
    private static final Logger log = LoggerFactory.getLogger(PasswordManagementResource.class);
    /** Checks of a mailed code, right or wrong, after which the code no longer counts until a new one is sent. */
    private static final int MAX_CODE_ATTEMPTS = 5;
    private final KeycloakSession session;
    private final MongoDatabase database;
    /**
     * Owned by this instance: opened in the constructor and released only in close.
     */
    private final MongoClient mongoClient;

    /**
     * Reads the connection string and database name from ConfigManager, connects, and runs the
     * synchronizer pipeline once before any endpoint can be called on this instance.
     */
    public PasswordManagementResource(KeycloakSession session) {
        this.session = session;
        ConfigManager configManager = ConfigManager.getInstance();
        String mongoUri = configManager.getProperty("mongodb.connection-string");
        String dbName = configManager.getProperty("mongodb.database");
        this.mongoClient = MongoClients.create(mongoUri);
        this.database = mongoClient.getDatabase(dbName);

        // Execute the MongoDB aggregation pipeline
        DatabaseSynchronizer.executeAggregationPipeline();
    }
    /**
     * Returns 500 if the pipeline throws, 400 for a missing email or no document matching both
     * email and realm name, 500 if mailing fails, otherwise 200.
     */
    @POST
    @Path("send-forget-password-email")
    public Response sendForgetPasswordEmail(@QueryParam("email") String email) {
        log.debug("Received request to send forget password verification email. Email: {}", email);
        try {
            DatabaseSynchronizer.executeAggregationPipeline();
        } catch (Exception e) {
            log.error("[E500] Error executing DatabaseSynchronizer aggregation pipeline.", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Failed to execute pipeline").build();
        }
        if (email == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("Missing email").build();
        }

        final RealmModel realm = session.getContext().getRealm();
        MongoCollection<Document> collection = database.getCollection("users");
        // Matching on realm name as well as email keeps the same address in another realm from
        // being picked.
        Document userDoc = collection.find(Filters.and(Filters.eq("email", email), Filters.eq("realm", realm.getName()))).first();

        if (userDoc == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("User not found").build();
        }

        String otpCode = generateVerificationCode();
        // Writing the same code to both fields and zeroing both counters means a repeat request
        // replaces any earlier code and gives each check a fresh allowance. The write happens
        // before mailing, so the new code is stored even when the mail then fails.
        collection.updateOne(Filters.and(Filters.eq("email", email), Filters.eq("realm", realm.getName())),
            new Document("$set", new Document("verificationCode", otpCode).append("passwordResetOtp", otpCode)
                .append("verificationAttempts", 0).append("passwordResetAttempts", 0)));
        log.info("[I600] OTP for password reset generated for user {}", email);

        try {
            sendVerificationEmail(realm, userDoc, otpCode);
        } catch (EmailException e) {
            log.error("[E600] Error sending OTP to {}", email, e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Failed to send OTP email").build();
        }

        return Response.ok("OTP sent for password reset").build();
    }

    /**
     * Returns 500 if the pipeline throws, 400 for missing input, an unknown user or a rejected
     * code, otherwise 200 after marking the email verified.
     */
    @PATCH
    @Path("validate-forget-password-code")
    public Response validateForgetPasswordCode(@QueryParam("email") String email,
                                               @QueryParam("verificationCode") String verificationCode

                                            ) {
        try {
            DatabaseSynchronizer.executeAggregationPipeline();
        } catch (Exception e) {
            log.error("[E500] Error executing DatabaseSynchronizer aggregation pipeline.", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Failed to execute pipeline").build();
        }
        if (email == null || verificationCode == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("Missing email or verification code").build();
        }

        final RealmModel realm = session.getContext().getRealm();
        MongoCollection<Document> collection = database.getCollection("users");
        // Incrementing and reading in one findOneAndUpdate with ReturnDocument.AFTER makes the
        // count seen include this request. For example, the sixth check reads 6, which exceeds 5,
        // and is refused even with the right code. A missing user yields null, since no upsert is
        // set.
        Document userDoc = collection.findOneAndUpdate(Filters.and(Filters.eq("email", email), Filters.eq("realm", realm.getName())),
            Updates.inc("verificationAttempts", 1), new FindOneAndUpdateOptions().returnDocument(ReturnDocument.AFTER));

        if (userDoc == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("User not found").build();
        }

        String storedOtp = userDoc.getString("verificationCode");
        // storedOtp is null when no code was ever sent or a previous success already removed it.
        if (storedOtp == null || !storedOtp.equals(verificationCode) || userDoc.getInteger("verificationAttempts") > MAX_CODE_ATTEMPTS) {
            return Response.status(Response.Status.BAD_REQUEST).entity("Invalid OTP").build();
        }

        // Removing verificationCode stops the same code from verifying twice, while
        // passwordResetOtp stays so resetPassword can still accept it.
        collection.updateOne(Filters.and(Filters.eq("email", email), Filters.eq("realm", realm.getName())),
            new Document("$set", new Document("emailVerified", true)).append("$unset", new Document("verificationCode", "")));
        log.info("[I400] Email verified for user {}", email);

        return Response.ok("Email verified").build();
    }

    /**
     * Looks the user up by username rather than email and checks passwordResetOtp, so it does not
     * depend on validateForgetPasswordCode having run.
     */
    @POST
    @Path("reset-password")
    public Response resetPassword(Map<String, String> payload) {
        String username = payload.get("username");
        String otp = payload.get("otp");
        String newPassword = payload.get("newPassword");

        if (username == null || otp == null || newPassword == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("Missing username, OTP, or new password").build();
        }

        final RealmModel realm = session.getContext().getRealm();
        MongoCollection<Document> collection = database.getCollection("users");
        // Same atomic increment-then-read as in validation, applied to the separate
        // passwordResetAttempts counter.
        Document userDoc = collection.findOneAndUpdate(Filters.and(Filters.eq("username", username), Filters.eq("realm", realm.getName())),
            Updates.inc("passwordResetAttempts", 1), new FindOneAndUpdateOptions().returnDocument(ReturnDocument.AFTER));

        if (userDoc == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("User not found").build();
        }

        String storedOtp = userDoc.getString("passwordResetOtp");
        if (storedOtp == null || !storedOtp.equals(otp) || userDoc.getInteger("passwordResetAttempts") > MAX_CODE_ATTEMPTS) {
            return Response.status(Response.Status.BAD_REQUEST).entity("Invalid OTP").build();
        }

        // The Mongo match alone is not enough: the password is stored on the Keycloak user, so a
        // username missing there gives 400 and leaves the code in place.
        UserModel user = session.users().getUserByUsername(realm, username);
        if (user != null) {
            PasswordUserCredentialModel model = UserCredentialModel.password(newPassword);
            user.credentialManager().updateCredential(model);
            log.info("[I610] Password reset for user {}", username);

            // Clear OTP after successful password reset
            collection.updateOne(Filters.and(Filters.eq("username", username), Filters.eq("realm", realm.getName())),
                new Document("$unset", new Document("passwordResetOtp", "")));

            return Response.ok("Password reset successful").build();
        } else {
            log.error("[E610] User not found in Keycloak: {}", username);
            return Response.status(Response.Status.BAD_REQUEST).entity("User not found in Keycloak").build();
        }
    }

    /**
     * Returns 400 for missing input or no Keycloak user with that email, 401 without a valid
     * bearer token, 403 when the token belongs to someone else, 500 if the update throws.
     */
    @PATCH
    @Path("patch-password")
    public Response patchPassword(@QueryParam("email") String email,
                                  @QueryParam("password") String password) {
        if (email == null || password == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("Missing email or password").build();
        }

        AuthenticationManager.AuthResult auth = new AppAuthManager.BearerTokenAuthenticator(session).authenticate();
        if (auth == null) {
            return Response.status(Response.Status.UNAUTHORIZED).entity("Missing or invalid bearer token").build();
        }

        final RealmModel realm = session.getContext().getRealm();
        UserModel user = session.users().getUserByEmail(realm, email);

        if (user == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("User not found").build();
        }
        // Comparing ids ties the change to the token holder, so a valid token cannot set another
        // user's password.
        if (!user.getId().equals(auth.getUser().getId())) {
            return Response.status(Response.Status.FORBIDDEN).entity("Not the signed-in user").build();
        }

        try {
            PasswordUserCredentialModel model = UserCredentialModel.password(password);
            user.credentialManager().updateCredential(model);
            log.info("[I620] Password updated for user {}", email);
            return Response.ok("Password updated successfully").build();
        } catch (Exception e) {
            log.error("[E620] Error updating password for user {}", email, e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Failed to update password").build();
        }
    }

    private String generateVerificationCode() {
        Random random = new SecureRandom();
        // nextInt(900000) yields 0 to 899999, so adding 100000 always gives a six-digit string
        // with no leading zero.
        int code = 100000 + random.nextInt(900000); // Generates a random number between 100000 and 999999
        return Integer.toString(code);
    }

    /**
     * Resolves the address from the Mongo document, finds the Keycloak user by that address, and
     * sends an HTML-only message through the realm's SMTP settings. Any failure is raised as
     * EmailException, which the caller turns into a 500.
     */
    private void sendVerificationEmail(RealmModel realm, Document userDoc, String verificationCode) throws EmailException {
        String email = extractStringFromDocumentField(userDoc, "email");
        if (email == null || email.isEmpty()) {
            // Logs the raw field, because the extracted value was null or empty.
            log.error("[E300] User email is missing for user {}", userDoc.get("email"));
            throw new EmailException("User email is missing");
        }

        UserModel user = session.users().getUserByEmail(realm, email);
        if (user == null) {
            log.error("[E400] User not found for email {}", email);
            throw new EmailException("User not found");
        }

        String subject = "Email Verification Code";
        String htmlBody = "<html><head><title>Email Verification</title></head><body>" +
            "<p>Hello " + user.getEmail() + ",</p>" +
            "<p>Your email verification code is: <strong>" + verificationCode + "</strong></p>" +
            "<p>Please use this code to verify your email address.</p>" +
            "<br><p>Thank you!</p></body></html>";

        try {
            EmailSenderProvider emailSender = session.getProvider(EmailSenderProvider.class);
            // The plain-text body is null, so only the HTML part is sent.
            emailSender.send(realm.getSmtpConfig(), user, subject, null, htmlBody);
            log.info("[I400] Verification email sent to {}", email);
        } catch (Exception e) {
            log.error("[E500] Error sending email to {}", email, e);
            throw new EmailException("Failed to send email", e);
        }
    }

    /**
     * Returns a String field as is, or the first element of a list whose first element is a
     * String. For example, a list of two address strings yields the first one. A missing field, an
     * empty list or any other type gives null.
     */
    private String extractStringFromDocumentField(Document doc, String fieldName) {
        Object fieldValue = doc.get(fieldName);
        if (fieldValue instanceof String) {
            return (String) fieldValue;
        } else if (fieldValue instanceof List<?> list) {
            if (!list.isEmpty() && list.get(0) instanceof String) {
                return (String) list.get(0);
            }
        }
        return null;
    }

    /**
     * Closing the client makes the collections the endpoints use unusable, so it belongs at the
     * end of this instance's life.
     */
    public void close() {
        if (mongoClient != null) {
            mongoClient.close();
            log.info("[I500] MongoDB client closed in PasswordManagementResource");
        }
    }
}
