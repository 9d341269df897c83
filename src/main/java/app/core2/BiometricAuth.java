/*
 * Wraps androidx BiometricPrompt: the constructor builds a prompt and its dialog settings for an
 * activity, authenticate shows it, and results reach the AuthCallback given to setCallback.
 * checkAvailability separately maps BiometricManager's strong-biometric check onto three outcomes.
 */
package app.core2;

import android.content.Context;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import veldedex.seven.utils.GlobalApplication;

import java.util.concurrent.Executor;

public class BiometricAuth {
    public enum AuthResult {
        UNAVAILABLE,
        NONE_ENROLLED,
        SUCCESS
    }
    private BiometricPrompt prompt;
    private Context context;
    private AuthCallback callback;
    private BiometricPrompt.PromptInfo promptInfo;

    public BiometricAuth(Context context) {
        this.context = context;
        setUp();
    }

    /**
     * Static and based on the application context, so it can be called without a BiometricAuth or
     * an activity.
     */
    public static AuthResult checkAvailability() {
        BiometricManager biometricManager = BiometricManager.from(GlobalApplication.getAppContext());
        // 15: strong biometrics; 0: available; 11: nothing enrolled
        return switch (biometricManager.canAuthenticate(15)) {
            case 11 -> AuthResult.NONE_ENROLLED;
            case 0 -> AuthResult.SUCCESS;
            default -> AuthResult.UNAVAILABLE;
        };
    }

    private void setUp() {
        // The main executor makes every callback below run on the main thread.
        Executor executor = ContextCompat.getMainExecutor(context);
        // The context must be a FragmentActivity or the cast throws. The callbacks read the
        // callback field when they fire, so setCallback may come after construction, and a null
        // callback drops the result.
        prompt = new BiometricPrompt((FragmentActivity) context, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                if (callback != null)
                    callback.onError(errorCode, (String) errString);
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                if (callback != null)
                    callback.onSucceeded(result);
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                if (callback != null)
                    callback.onFailed();
            }
        });
        // Because device credentials are not allowed, the Builder requires the negative button
        // text, and build throws without it.
        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("生物辨識驗證").setSubtitle("請使用指紋或臉部辨識").setNegativeButtonText("取消").build();
    }

    public static BiometricAuth create(Context context) {
        return new BiometricAuth(context);
    }

    public void authenticate() {
        prompt.authenticate(promptInfo);
    }

    public void setCallback(AuthCallback callback) {
        this.callback = callback;
    }

    /**
     * onFailed reports a rejected attempt while the prompt stays open; onError reports that the
     * prompt ended, including cancellation.
     */
    public interface AuthCallback {
        void onFailed();

        void onSucceeded(BiometricPrompt.AuthenticationResult authResult);

        void onError(int errorCode, String errorMsg);
    }
}
