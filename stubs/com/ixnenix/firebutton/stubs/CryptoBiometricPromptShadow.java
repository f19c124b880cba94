// Stand-in for the phone's biometric sensor: a Robolectric shadow of the framework BiometricPrompt.
package com.ixnenix.firebutton.stubs;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import java.lang.reflect.Field;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBiometricPrompt;

/**
 * Robolectric's ShadowBiometricPrompt drops the CryptoObject and reports success with a null one,
 * so androidx's AuthenticationResult.getCryptoObject() would be null. This shadow keeps it and
 * {@link #succeed()} hands it back (after telling the keystore stand-in that the user authenticated).
 * Use with @Config(shadows = [CryptoBiometricPromptShadow::class]).
 */
@Implements(BiometricPrompt.class)
public class CryptoBiometricPromptShadow extends ShadowBiometricPrompt {
  private static volatile BiometricPrompt.CryptoObject lastCrypto;

  @Implementation
  @Override
  protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel,
      Executor executor, BiometricPrompt.AuthenticationCallback callback) {
    lastCrypto = crypto;
    super.authenticate(crypto, cancel, executor, callback);
  }

  @Implementation
  @Override
  protected void authenticate(CancellationSignal cancel, Executor executor,
      BiometricPrompt.AuthenticationCallback callback) {
    lastCrypto = null;
    super.authenticate(cancel, executor, callback);
  }

  @Resetter
  public static void resetCrypto() { lastCrypto = null; }

  /** A biometric success for the pending prompt; its callback runs on the prompt's executor. */
  public static void succeed() {
    try {
      Field current = ShadowBiometricPrompt.class.getDeclaredField("currentAuthenticateSession");
      current.setAccessible(true);
      Object session = current.get(null);
      if (session == null) throw new IllegalStateException("no BiometricPrompt is showing");
      current.set(null, null);
      BiometricPrompt.AuthenticationCallback callback = field(session, "callback");
      Executor executor = field(session, "executor");
      BiometricPrompt.CryptoObject crypto = lastCrypto;
      FakeAndroidKeyStore.reportUserAuthenticated();
      if (crypto != null && crypto.getCipher() != null) FakeAndroidKeyStore.authorizeCipher(crypto.getCipher());
      BiometricPrompt.AuthenticationResult result = new BiometricPrompt.AuthenticationResult(
          crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
      executor.execute(() -> callback.onAuthenticationSucceeded(result));
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T> T field(Object o, String name) throws ReflectiveOperationException {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return (T) f.get(o);
  }
}
