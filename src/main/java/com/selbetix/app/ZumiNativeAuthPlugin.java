/*
 * Exposes a Capacitor plugin method that signs the user in with Google through Android's
 * Credential Manager and returns the Google ID token and profile fields to the web layer.
 * signInWithGoogle checks the serverClientId argument and the activity, then starts an
 * asynchronous credential request whose callback runs on the main thread. A result goes to
 * handleCredentialResult, which validates and parses the credential; each failure rejects the call
 * with its own error code.
 */
package com.selbetix.app;

import android.app.Activity;
import android.os.CancellationSignal;

import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

@CapacitorPlugin(name = "ZumiNativeAuth")
public class ZumiNativeAuthPlugin extends Plugin {

    @PluginMethod
    public void signInWithGoogle(final PluginCall call) {
        // The ID is trimmed before use; a missing or blank value rejects with INVALID_ARGS before
        // any credential UI is shown.
        String serverClientId = call.getString("serverClientId");
        if (serverClientId == null || serverClientId.trim().isEmpty()) {
            call.reject("Missing serverClientId", "INVALID_ARGS");
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            call.reject("Activity unavailable", "NO_ACTIVITY");
            return;
        }

        // The option names the server client for which the returned ID token is issued.
        GetSignInWithGoogleOption googleOption = new GetSignInWithGoogleOption.Builder(serverClientId.trim()).build();

        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(googleOption)
                .build();

        CredentialManager credentialManager = CredentialManager.create(activity);

        credentialManager.getCredentialAsync(
            activity,
            request,
            new CancellationSignal(),
            ContextCompat.getMainExecutor(activity),
            new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                @Override
                public void onResult(GetCredentialResponse response) {
                    handleCredentialResult(call, response.getCredential());
                }

                @Override
                public void onError(GetCredentialException e) {
                    // A user dismissal rejects with CANCELLED; any other error rejects with
                    // CREDENTIAL_ERROR, using the exception's message or a fallback text when it
                    // has none.
                    if (e instanceof GetCredentialCancellationException) {
                        call.reject("Bạn đã huỷ đăng nhập Google.", "CANCELLED");
                    } else {
                        String msg = e.getMessage() != null ? e.getMessage() : "Không thể đăng nhập bằng Google trên thiết bị.";
                        call.reject(msg, "CREDENTIAL_ERROR", e);
                    }
                }
            }
        );
    }

    private void handleCredentialResult(PluginCall call, Credential credential) {
        // Only a CustomCredential of the Google ID-token type is accepted; any other credential,
        // such as a password, rejects with UNEXPECTED_CREDENTIAL.
        if (!(credential instanceof CustomCredential)
                || !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
            call.reject("Loại thông tin đăng nhập không hợp lệ", "UNEXPECTED_CREDENTIAL");
            return;
        }

        try {
            // createFrom parses the credential's data bundle; a RuntimeException while parsing or
            // reading it rejects with PARSE_ERROR.
            GoogleIdTokenCredential googleCred = GoogleIdTokenCredential.createFrom(credential.getData());

            JSObject result = new JSObject();
            result.put("idToken", googleCred.getIdToken());
            // The credential's ID is returned under the key email.
            result.put("email", googleCred.getId());
            // Optional fields are left out of the result when absent rather than sent as null.
            if (googleCred.getDisplayName() != null) {
                result.put("displayName", googleCred.getDisplayName());
            }
            if (googleCred.getProfilePictureUri() != null) {
                result.put("profilePictureUri", googleCred.getProfilePictureUri().toString());
            }
            call.resolve(result);
        } catch (RuntimeException e) {
            call.reject("Không thể đọc Google ID Token", "PARSE_ERROR", e);
        }
    }
}
