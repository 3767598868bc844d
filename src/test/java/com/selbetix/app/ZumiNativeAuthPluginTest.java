/*
 * Drives signInWithGoogle against ShadowCredentialManager, which answers from the account each
 * test sets. On success the reply holds the email, an optional name and picture, and an ID token
 * whose payload carries the trimmed serverClientId as aud. A blank serverClientId is rejected with
 * INVALID_ARGS, a dismissed chooser with CANCELLED, and a phone with no account with
 * CREDENTIAL_ERROR and the provider's message.
 */
package com.selbetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.selbetix.stubs.ShadowCredentialManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class ZumiNativeAuthPluginTest {
    /**
     * A field initializer, so the app is launched again for each test that JUnit runs.
     */
    private final Page page = Page.start();

    @Test
    public void signInResolvesTheAccountAndAnIdTokenForTheTrimmedServerClientId() throws Exception {
        ShadowCredentialManager.setGoogleAccount("an@example.com", "Nguyễn An", "https://example.com/an.png");
        JSONObject data = page.call("ZumiNativeAuth", "signInWithGoogle", "{\"serverClientId\":\"  web.apps.example  \"}").getJSONObject("data");
        assertEquals("an@example.com", data.getString("email"));
        assertEquals("Nguyễn An", data.getString("displayName"));
        assertEquals("https://example.com/an.png", data.getString("profilePictureUri"));
        // The token's middle part is the base64url claims. The shadow copies the requested
        // serverClientId into aud, so aud shows what the plugin sent after trimming.
        String claims = new String(Base64.getUrlDecoder().decode(data.getString("idToken").split("\\.")[1]), StandardCharsets.UTF_8);
        assertEquals("web.apps.example", new JSONObject(claims).getString("aud"));

        ShadowCredentialManager.setGoogleAccount("binh@example.com", null, null);
        data = page.call("ZumiNativeAuth", "signInWithGoogle", "{\"serverClientId\":\"web.apps.example\"}").getJSONObject("data");
        assertEquals("binh@example.com", data.getString("email"));
        // A null name and picture leave the keys out instead of holding null.
        assertFalse(data.has("displayName") || data.has("profilePictureUri"));
    }

    @Test
    public void blankServerClientIdDismissalAndNoAccountAreRejected() throws Exception {
        assertRejected("INVALID_ARGS", "Missing serverClientId", "{\"serverClientId\":\"  \"}");
        ShadowCredentialManager.setGoogleAccount("an@example.com", null, null);
        // The account is set first, so the rejection comes only from the dismissal, which applies
        // to one request.
        ShadowCredentialManager.dismissChooser();
        assertRejected("CANCELLED", "Bạn đã huỷ đăng nhập Google.", "{\"serverClientId\":\"web.apps.example\"}");
        ShadowCredentialManager.setGoogleAccount(null, null, null);
        assertRejected("CREDENTIAL_ERROR", "No credentials available", "{\"serverClientId\":\"web.apps.example\"}");
    }

    private void assertRejected(String code, String message, String options) throws Exception {
        JSONObject error = page.call("ZumiNativeAuth", "signInWithGoogle", options).getJSONObject("error");
        assertEquals(code, error.getString("code"));
        assertEquals(message, error.getString("message"));
    }
}
