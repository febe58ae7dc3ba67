/*
 * Drives the credentials, email-verification and password-management realm resources, each built
 * from its registered factory against the mocked session. A mailed code is read from the HTML
 * handed to the mocked mail sender, and otherThan makes a wrong code of the same form. The bearer
 * token is faked by intercepting every construction of BearerTokenAuthenticator. The tests pin the
 * statuses and stored effects: 400 for unknown addresses and wrong codes, a code cleared once
 * used, a code refused after five wrong checks, and password changes that reach the credentials
 * mock only through the expected paths.
 */
package com.obtaro.userfederationservice.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.obtaro.userfederationservice.KeycloakTestSupport;

import com.mongodb.client.model.Updates;

import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.keycloak.credential.CredentialInput;
import org.keycloak.models.UserModel;
import org.keycloak.services.managers.AppAuthManager.BearerTokenAuthenticator;
import org.keycloak.services.managers.AuthenticationManager.AuthResult;
import org.keycloak.services.resource.RealmResourceProviderFactory;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedConstruction;

class ResourcesTest extends KeycloakTestSupport {

    /** The resource that Keycloak serves under /realms/{realm}/{id}. */
    @SuppressWarnings("unchecked")
    private <R> R resource(String id) {
        // getResource returns Object; the unchecked cast lets each test assign the resource type
        // it expects, and a wrong id fails with ClassCastException at that assignment.
        return (R) factory(RealmResourceProviderFactory.class, id).create(session).getResource();
    }

    /** The code in the last mail handed to Keycloak's mail sender, after checking who it went to. */
    private String mailedCode(String email) throws Exception {
        ArgumentCaptor<String> html = ArgumentCaptor.forClass(String.class);
        // Checks that the send used the realm's SMTP map, went to the user with that email and had
        // a null text part, and captures the HTML body. verify expects exactly one send since the
        // last clear.
        verify(emailSender).send(eq(realm.getSmtpConfig()), argThat((UserModel user) -> email.equals(user.getEmail())),
                anyString(), isNull(), html.capture());
        // Clearing here means the next mailedCode call sees only mails sent after this one.
        clearInvocations(emailSender);
        // The code is the six digits inside a strong tag; for example, <strong>482913</strong>
        // yields 482913.
        Matcher code = Pattern.compile("<strong>(\\d{6})</strong>").matcher(html.getValue());
        assertTrue(code.find(), html.getValue());
        assertTrue(html.getValue().contains(email), html.getValue());
        return code.group(1);
    }

    /** A well-formed code that isn't the one mailed. */
    private static String otherThan(String code) {
        // Two candidates are enough, because the mailed code can equal at most one of them.
        return code.equals("100000") ? "100001" : "100000";
    }

    /** The request's bearer token, as Keycloak checks it: that of the username's session, or none when null. */
    private MockedConstruction<BearerTokenAuthenticator> bearerTokenOf(String username) {
        // The AuthResult carries only the user; its other three parts are null.
        AuthResult auth = username == null ? null
                : new AuthResult(provider.getUserByUsername(realm, username), null, null, null);
        // While the returned handle is open, every BearerTokenAuthenticator built answers
        // authenticate() with this result. Closing the handle in try-with-resources restores
        // normal construction.
        return mockConstruction(BearerTokenAuthenticator.class, (mock, context) -> when(mock.authenticate()).thenReturn(auth));
    }

    private void assertPasswordSetTo(String password) {
        // Matches a password-type input with exactly that value. Since verify means one such call,
        // earlier updates with other values don't interfere.
        verify(credentials).updateCredential(argThat((CredentialInput input) ->
                "password".equals(input.getType()) && password.equals(input.getChallengeResponse())));
    }

    @Test
    void credentialsAvailabilityIgnoresCaseAndRefusesEmptyValues() {
        CredentialsManagementResource credentials = resource("credentials");

        assertEquals(false, credentials.checkEmailAvailability("ALICE@Demo.Local").getEntity());
        assertEquals(true, credentials.checkEmailAvailability("new@demo.local").getEntity());
        // Read as a pattern, "loca." would match alice's address; the address is reported free, so
        // the value is compared literally.
        assertEquals(true, credentials.checkEmailAvailability("alice@demo.loca.").getEntity(), "no regex");
        // dave's address exists only in realm other, so it is free in demo.
        assertEquals(true, credentials.checkEmailAvailability("dave@other.local").getEntity(), "other realm");
        assertEquals(false, credentials.checkUsernameAvailability("Carol").getEntity());
        assertEquals(true, credentials.checkUsernameAvailability("erin").getEntity());
        // An empty value is answered with a bad request, not with an availability flag.
        assertEquals(400, credentials.checkEmailAvailability("").getStatus());
        assertEquals(400, credentials.checkUsernameAvailability("").getStatus());
        credentials.close();
    }

    @Test
    void emailVerificationMailsACodeThatVerifiesTheEmail() throws Exception {
        EmailVerificationResource verification = resource("email-verification");

        assertEquals(200, verification.sendVerificationEmail("carol@demo.local").getStatus());
        String code = mailedCode("carol@demo.local");
        // The code that was mailed is the one stored on carol's document as verificationCode.
        assertEquals(code, stored("carol").getString("verificationCode"));

        String wrong = otherThan(code);
        assertEquals(400, verification.validateVerificationCode("carol@demo.local", wrong).getStatus());
        // A wrong code leaves emailVerified unchanged.
        assertFalse(stored("carol").getBoolean("emailVerified"));
        assertEquals(200, verification.validateVerificationCode("carol@demo.local", code).getStatus());
        assertTrue(stored("carol").getBoolean("emailVerified"));
        // After the right code, emailVerified is set and verificationCode is removed.
        assertNull(stored("carol").get("verificationCode"));

        assertEquals(400, verification.sendVerificationEmail("nobody@demo.local").getStatus());
        verification.close();
    }

    @Test
    void forgottenPasswordCodeIsValidatedAndPasswordPatched() throws Exception {
        PasswordManagementResource passwords = resource("password-management");

        assertEquals(200, passwords.sendForgetPasswordEmail("alice@demo.local").getStatus());
        String code = mailedCode("alice@demo.local");
        String wrong = otherThan(code);
        assertEquals(400, passwords.validateForgetPasswordCode("alice@demo.local", wrong).getStatus());
        assertEquals(200, passwords.validateForgetPasswordCode("alice@demo.local", code).getStatus());
        // A successful check leaves no verificationCode on the document; the last test shows that
        // the same code still works for resetPassword afterwards.
        assertNull(stored("alice").get("verificationCode"));

        assertEquals(400, passwords.sendForgetPasswordEmail("nobody@demo.local").getStatus());
        passwords.close();
    }

    @Test
    void onlyTheSignedInUserPatchesTheirPassword() {
        PasswordManagementResource passwords = resource("password-management");

        try (MockedConstruction<BearerTokenAuthenticator> token = bearerTokenOf(null)) {
            // Without a token the request is refused with 401.
            assertEquals(401, passwords.patchPassword("alice@demo.local", "taken-over").getStatus());
        }
        try (MockedConstruction<BearerTokenAuthenticator> token = bearerTokenOf("carol")) {
            // carol's token can't change alice's password: the response is 403 and the credential
            // store is never touched.
            assertEquals(403, passwords.patchPassword("alice@demo.local", "taken-over").getStatus());
            verify(credentials, never()).updateCredential(any());
            // An unknown address gets 400 even with a valid token.
            assertEquals(400, passwords.patchPassword("nobody@demo.local", "new-pass").getStatus());
        }
        try (MockedConstruction<BearerTokenAuthenticator> token = bearerTokenOf("alice")) {
            assertEquals(200, passwords.patchPassword("alice@demo.local", "new-pass").getStatus());
            assertPasswordSetTo("new-pass");
        }
        passwords.close();
    }

    @Test
    void aMailedCodeStopsCountingAfterFiveChecks() throws Exception {
        EmailVerificationResource verification = resource("email-verification");
        verification.sendVerificationEmail("carol@demo.local");
        String code = mailedCode("carol@demo.local");
        // Five wrong checks use up the code, so the sixth check fails even with the right code.
        for (int i = 0; i < 5; i++) {
            verification.validateVerificationCode("carol@demo.local", otherThan(code));
        }
        assertEquals(400, verification.validateVerificationCode("carol@demo.local", code).getStatus());
        verification.close();

        PasswordManagementResource passwords = resource("password-management");
        passwords.sendForgetPasswordEmail("alice@demo.local");
        code = mailedCode("alice@demo.local");
        // Each round makes one wrong check and one wrong reset. After five rounds, both endpoints
        // refuse the right code and no password was ever set.
        for (int i = 0; i < 5; i++) {
            passwords.validateForgetPasswordCode("alice@demo.local", otherThan(code));
            passwords.resetPassword(Map.of("username", "alice", "otp", otherThan(code), "newPassword", "x"));
        }
        assertEquals(400, passwords.validateForgetPasswordCode("alice@demo.local", code).getStatus());
        assertEquals(400, passwords.resetPassword(
                Map.of("username", "alice", "otp", code, "newPassword", "guessed")).getStatus());
        verify(credentials, never()).updateCredential(any());
        passwords.close();
    }

    @Test
    void anEmailStoredAsAListStillGetsItsCode() throws Exception {
        // Stores carol's email as a one-element array; MongoDB matches an equality query on an
        // array against its elements, and both mail flows must still find her.
        users.updateOne(new Document("username", "carol"), Updates.set("email", List.of("carol@demo.local")));

        EmailVerificationResource verification = resource("email-verification");
        assertEquals(200, verification.sendVerificationEmail("carol@demo.local").getStatus());
        mailedCode("carol@demo.local");
        verification.close();
        PasswordManagementResource passwords = resource("password-management");
        assertEquals(200, passwords.sendForgetPasswordEmail("carol@demo.local").getStatus());
        mailedCode("carol@demo.local");
        passwords.close();
    }

    @Test
    void mailedCodeResetsThePasswordWithOrWithoutValidationFirst() throws Exception {
        PasswordManagementResource passwords = resource("password-management");

        passwords.sendForgetPasswordEmail("alice@demo.local");
        String code = mailedCode("alice@demo.local");
        String wrong = otherThan(code);
        // A reset with a wrong code is refused and leaves the credentials mock untouched.
        Response refused = passwords.resetPassword(Map.of("username", "alice", "otp", wrong, "newPassword", "x"));
        assertEquals(400, refused.getStatus());
        verify(credentials, never()).updateCredential(any());
        assertEquals(200, passwords.resetPassword(
                Map.of("username", "alice", "otp", code, "newPassword", "first-pass")).getStatus());
        assertPasswordSetTo("first-pass");
        // A successful reset removes passwordResetOtp, so the same code is refused the second
        // time.
        assertNull(stored("alice").get("passwordResetOtp"));
        assertEquals(400, passwords.resetPassword(
                Map.of("username", "alice", "otp", code, "newPassword", "again")).getStatus(), "used once");

        passwords.sendForgetPasswordEmail("alice@demo.local");
        code = mailedCode("alice@demo.local");
        // A successful check does not use up the code for resetPassword: the same code then resets
        // the password.
        assertEquals(200, passwords.validateForgetPasswordCode("alice@demo.local", code).getStatus());
        assertEquals(200, passwords.resetPassword(
                Map.of("username", "alice", "otp", code, "newPassword", "second-pass")).getStatus());
        assertPasswordSetTo("second-pass");
        passwords.close();
    }
}
