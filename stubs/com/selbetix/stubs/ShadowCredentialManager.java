/*
 * Answers Sign in with Google from static fields set by the run, through the given executor.
 * Unlike the real CredentialManager, it never contacts the system credential service or shows a
 * chooser, and it ignores the context and cancellationSignal.
 */
package com.selbetix.stubs;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;

/**
 * Stand-in for the phone's credential service and Google's sign-in provider, which are not rebuilt
 * here: a Robolectric shadow of the framework CredentialManager that androidx.credentials calls.
 * For a Sign in with Google option it answers with a Google ID token credential for the phone's
 * Google account, whose unsigned ID token carries the request's serverClientId as its audience.
 * The account is given by the run (a test, or the start example's input).
 */
@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {
    private static String email;
    private static String displayName;
    private static String profilePictureUri;
    private static boolean dismissChooser;

    /** Puts a Google account on the phone; a null email leaves the phone without one. */
    public static void setGoogleAccount(String email, String displayName, String profilePictureUri) {
        ShadowCredentialManager.email = email;
        ShadowCredentialManager.displayName = displayName;
        ShadowCredentialManager.profilePictureUri = profilePictureUri;
    }

    /** The user dismisses the next account chooser; for a test's own call only. */
    public static void dismissChooser() {
        dismissChooser = true;
    }

    @Resetter
    public static void reset() {
        setGoogleAccount(null, null, null);
        dismissChooser = false;
    }

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        String serverClientId = null;
        for (CredentialOption option : request.getCredentialOptions()) {
            if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(option.getType())) {
                serverClientId = GetSignInWithGoogleOption.createFrom(option.getCredentialRetrievalData()).getServerClientId();
            }
        }
        if (dismissChooser) {
            dismissChooser = false;
            executor.execute(() -> callback.onError(new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "User cancelled the selector")));
        } else if (email == null || serverClientId == null) {
            executor.execute(() -> callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No credentials available")));
        } else {
            GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                    .setId(email)
                    .setIdToken(idToken(serverClientId))
                    .setDisplayName(displayName)
                    .setProfilePictureUri(profilePictureUri != null ? Uri.parse(profilePictureUri) : null)
                    .build();
            GetCredentialResponse response = new GetCredentialResponse(new Credential(credential.getType(), credential.getData()));
            executor.execute(() -> callback.onResult(response));
        }
    }

    /** An unsigned JWT: the header, the claims, and an empty signature. */
    private static String idToken(String audience) {
        try {
            // Real Google ID tokens are signed and carry more claims; only iss, aud, email and
            // name are set here.
            JSONObject claims = new JSONObject().put("iss", "https://accounts.google.com").put("aud", audience).put("email", email);
            if (displayName != null) claims.put("name", displayName);
            return base64Url("{\"alg\":\"none\"}") + "." + base64Url(claims.toString()) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64Url(String json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
}
