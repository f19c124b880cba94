// Stand-in for the phone's Android Keystore ("AndroidKeyStore" JCA provider), which Robolectric lacks.
package com.ixnenix.firebutton.stubs;

import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.UserNotAuthenticatedException;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.*;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import javax.crypto.*;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the "AndroidKeyStore" JCA provider, which Robolectric lacks: an in-memory
 * KeyStore, an AES KeyGenerator taking KeyGenParameterSpec, and AES/GCM/NoPadding (delegating to the
 * JDK) for its keys. A key made with setUserAuthenticationRequired(true) is gated as on a phone: for a
 * time-bound key (validity > 0 s) Cipher.init throws UserNotAuthenticatedException until
 * {@link #reportUserAuthenticated()} opens a window for any Cipher; for an auth-per-use key (validity
 * 0 or -1) Cipher.init starts an operation and only an operation that BiometricPrompt authorised
 * ({@link #authorizeCipher}) may update or finish, so a fresh init needs a new prompt. Register with
 * install() in @Before; the provider is JVM-global.
 */
public final class FakeAndroidKeyStore extends Provider {
  public static final String NAME = "AndroidKeyStore";
  private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();
  private static volatile long authenticatedAt = -1; // SystemClock.elapsedRealtime() of last success
  public static volatile int cipherInits;             // for tests: proves the stand-in was used

  /** Opaque like a real keystore key: no encoding, no format (so JDK/Conscrypt AES skip it). */
  public static final class Key implements SecretKey {
    final String alias; final SecretKeySpec raw; final boolean authRequired; final int validitySeconds;
    final KeyGenParameterSpec spec;
    Key(KeyGenParameterSpec s, SecretKeySpec raw) {
      this.spec = s; this.alias = s.getKeystoreAlias(); this.raw = raw;
      this.authRequired = s.isUserAuthenticationRequired(); this.validitySeconds = s.getUserAuthenticationValidityDurationSeconds();
    }
    @Override public String getAlgorithm() { return "AES"; }
    @Override public String getFormat() { return null; }
    @Override public byte[] getEncoded() { return null; }
  }

  public FakeAndroidKeyStore() {
    super(NAME, "1.0", "in-memory AndroidKeyStore stand-in for tests");
    add("KeyStore", NAME, KeyStoreImpl::new, null);
    add("KeyGenerator", "AES", KeyGenImpl::new, null);
    add("SecretKeyFactory", "AES", KeyFactoryImpl::new, null); // getKeySpec(key, KeyInfo.class)
    // SupportedKeyClasses: delayed provider selection offers us only our own keys
    add("Cipher", "AES/GCM/NoPadding", GcmImpl::new, Map.of("SupportedKeyClasses", Key.class.getName()));
  }

  private void add(String type, String alg, Supplier<Object> f, Map<String, String> attrs) {
    putService(new Service(this, type, alg, f.getClass().getName(), null, attrs) {
      @Override public Object newInstance(Object param) { return f.get(); }
    });
  }

  /**
   * What BiometricPrompt does with a CryptoObject's Cipher: authorises the operation that its last init
   * started. Needs --add-opens java.base/javax.crypto=ALL-UNNAMED.
   */
  public static void authorizeCipher(Cipher c) {
    Object op;
    try {
      Field spi = Cipher.class.getDeclaredField("spi"); spi.setAccessible(true); op = spi.get(c);
    } catch (ReflectiveOperationException | RuntimeException e) {
      throw new IllegalStateException("authorizeCipher needs --add-opens java.base/javax.crypto=ALL-UNNAMED", e);
    }
    if (!(op instanceof GcmImpl) || ((GcmImpl) op).d == null) throw new IllegalStateException("Crypto primitive not initialized");
    ((GcmImpl) op).authorized = true;
  }

  public static void install() {
    Security.removeProvider(NAME); // a provider left by another sandbox would hold foreign classes
    Security.insertProviderAt(new FakeAndroidKeyStore(), 1);
    reset();
  }
  public static void reset() { KEYS.clear(); authenticatedAt = -1; cipherInits = 0; }
  public static void reportUserAuthenticated() { authenticatedAt = SystemClock.elapsedRealtime(); }
  public static void revokeUserAuthentication() { authenticatedAt = -1; }

  static void checkAuth(Key k) throws UserNotAuthenticatedException {
    if (!k.authRequired || k.validitySeconds <= 0) return; // auth-per-use keys are checked when the operation runs
    if (authenticatedAt < 0 || SystemClock.elapsedRealtime() - authenticatedAt > k.validitySeconds * 1000L) {
      throw new UserNotAuthenticatedException("User not authenticated");
    }
  }

  public static final class KeyStoreImpl extends KeyStoreSpi {
    @Override public java.security.Key engineGetKey(String a, char[] p) { return KEYS.get(a); }
    @Override public KeyStore.Entry engineGetEntry(String a, KeyStore.ProtectionParameter p) {
      Key k = KEYS.get(a); return k == null ? null : new KeyStore.SecretKeyEntry(k);
    }
    @Override public boolean engineEntryInstanceOf(String a, Class<? extends KeyStore.Entry> c) {
      return KEYS.containsKey(a) && c == KeyStore.SecretKeyEntry.class;
    }
    @Override public Certificate[] engineGetCertificateChain(String a) { return null; }
    @Override public Certificate engineGetCertificate(String a) { return null; }
    /**
     * The creation date here is the time of the call, not the time the key was made, unlike the
     * Android Keystore, which reports when the entry was created.
     */
    @Override public Date engineGetCreationDate(String a) { return KEYS.containsKey(a) ? new Date() : null; }
    @Override public void engineSetKeyEntry(String a, java.security.Key k, char[] p, Certificate[] c) throws KeyStoreException {
      if (!(k instanceof Key)) throw new KeyStoreException("only keys made by the stand-in KeyGenerator");
      KEYS.put(a, (Key) k);
    }
    @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) throws KeyStoreException { throw new KeyStoreException("unsupported"); }
    @Override public void engineSetCertificateEntry(String a, Certificate c) throws KeyStoreException { throw new KeyStoreException("unsupported"); }
    @Override public void engineDeleteEntry(String a) { KEYS.remove(a); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(new ArrayList<>(KEYS.keySet())); }
    @Override public boolean engineContainsAlias(String a) { return KEYS.containsKey(a); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String a) { return KEYS.containsKey(a); }
    @Override public boolean engineIsCertificateEntry(String a) { return false; }
    @Override public String engineGetCertificateAlias(Certificate c) { return null; }
    /**
     * Storing does nothing and loading ignores its stream here, unlike the Android Keystore, which
     * refuses to be written to an OutputStream and rejects a non-null InputStream on load.
     */
    @Override public void engineStore(OutputStream s, char[] p) {}
    @Override public void engineLoad(InputStream s, char[] p) {}
  }

  public static final class KeyGenImpl extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec; private SecureRandom random;
    @Override protected void engineInit(SecureRandom r) { throw new IllegalStateException("needs a KeyGenParameterSpec"); }
    @Override protected void engineInit(int size, SecureRandom r) { throw new IllegalStateException("needs a KeyGenParameterSpec"); }
    @Override protected void engineInit(AlgorithmParameterSpec p, SecureRandom r) throws InvalidAlgorithmParameterException {
      if (!(p instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
      spec = (KeyGenParameterSpec) p; random = r != null ? r : new SecureRandom();
    }
    @SuppressWarnings("deprecation")
    @Override protected SecretKey engineGenerateKey() {
      int bits = spec.getKeySize() > 0 ? spec.getKeySize() : 128;
      byte[] b = new byte[bits / 8]; random.nextBytes(b);
      Key k = new Key(spec, new SecretKeySpec(b, "AES"));
      KEYS.put(k.alias, k);
      return k;
    }
  }

  public static final class KeyFactoryImpl extends SecretKeyFactorySpi {
    @Override protected SecretKey engineGenerateSecret(KeySpec s) throws InvalidKeySpecException { throw new InvalidKeySpecException("keystore keys cannot be imported"); }
    @Override protected SecretKey engineTranslateKey(SecretKey k) throws InvalidKeyException {
      if (k instanceof Key) return k; throw new InvalidKeyException("not a keystore key");
    }
    @SuppressWarnings("deprecation")
    @Override protected KeySpec engineGetKeySpec(SecretKey key, Class<?> c) throws InvalidKeySpecException {
      if (!(key instanceof Key) || c != KeyInfo.class) throw new InvalidKeySpecException("only KeyInfo of keystore keys");
      Key k = (Key) key; KeyGenParameterSpec s = k.spec;
      return new KeyInfo(k.alias, false, KeyProperties.ORIGIN_GENERATED, k.raw.getEncoded().length * 8,
          s.getKeyValidityStart(), s.getKeyValidityForOriginationEnd(), s.getKeyValidityForConsumptionEnd(),
          s.getPurposes(), s.getEncryptionPaddings(), s.getSignaturePaddings(), new String[0], s.getBlockModes(),
          s.isUserAuthenticationRequired(), s.getUserAuthenticationValidityDurationSeconds(), s.getUserAuthenticationType(),
          false, s.isUserAuthenticationValidWhileOnBody(), s.isUnlockedDeviceRequired(), s.isUserPresenceRequired(),
          s.isInvalidatedByBiometricEnrollment(), s.isUserConfirmationRequired(),
          KeyProperties.SECURITY_LEVEL_SOFTWARE, KeyProperties.UNRESTRICTED_USAGE_COUNT); // hidden ctor, API 35 shape
    }
  }

  public static final class GcmImpl extends CipherSpi {
    private Cipher d; private Key key; volatile boolean authorized;
    private Cipher d() { if (d == null) throw new IllegalStateException("Cipher not initialized"); return d; }
    /** The operation's cipher once its auth-per-use key is authorised, as the keystore's update and finish demand. */
    private Cipher op() throws IllegalBlockSizeException {
      Cipher c = d();
      if (key.authRequired && key.validitySeconds <= 0 && !authorized) throw new IllegalBlockSizeException("Key user not authenticated");
      return c;
    }
    private Cipher updating() { try { return op(); } catch (IllegalBlockSizeException e) { throw new ProviderException(e); } }
    private void init(int mode, java.security.Key key, AlgorithmParameterSpec spec, AlgorithmParameters ap, SecureRandom r)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
      if (!(key instanceof Key)) throw new InvalidKeyException("not an AndroidKeyStore stand-in key");
      Key k = (Key) key; checkAuth(k); this.key = k; authorized = false; // each init is a new keystore operation
      try { d = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE"); }
      catch (GeneralSecurityException e) { throw new ProviderException(e); }
      if (ap != null) d.init(mode, k.raw, ap, r); else d.init(mode, k.raw, spec, r);
      cipherInits++;
    }
    @Override protected void engineInit(int m, java.security.Key k, SecureRandom r) throws InvalidKeyException {
      try { init(m, k, null, null, r); } catch (InvalidAlgorithmParameterException e) { throw new InvalidKeyException(e); }
    }
    @Override protected void engineInit(int m, java.security.Key k, AlgorithmParameterSpec p, SecureRandom r) throws InvalidKeyException, InvalidAlgorithmParameterException { init(m, k, p, null, r); }
    @Override protected void engineInit(int m, java.security.Key k, AlgorithmParameters p, SecureRandom r) throws InvalidKeyException, InvalidAlgorithmParameterException { init(m, k, null, p, r); }
    @Override protected void engineSetMode(String m) throws NoSuchAlgorithmException { if (!"GCM".equalsIgnoreCase(m)) throw new NoSuchAlgorithmException(m); }
    @Override protected void engineSetPadding(String p) throws NoSuchPaddingException { if (!"NoPadding".equalsIgnoreCase(p)) throw new NoSuchPaddingException(p); }
    @Override protected int engineGetBlockSize() { return 16; }
    @Override protected int engineGetOutputSize(int n) { return d().getOutputSize(n); }
    @Override protected byte[] engineGetIV() { return d == null ? null : d.getIV(); }
    @Override protected AlgorithmParameters engineGetParameters() { return d == null ? null : d.getParameters(); }
    @Override protected void engineUpdateAAD(byte[] a, int o, int l) { d().updateAAD(a, o, l); }
    @Override protected void engineUpdateAAD(ByteBuffer b) { d().updateAAD(b); }
    @Override protected byte[] engineUpdate(byte[] in, int o, int l) { return updating().update(in, o, l); }
    @Override protected int engineUpdate(byte[] in, int o, int l, byte[] out, int oo) throws ShortBufferException { return updating().update(in, o, l, out, oo); }
    @Override protected byte[] engineDoFinal(byte[] in, int o, int l) throws IllegalBlockSizeException, BadPaddingException { return op().doFinal(in, o, l); }
    @Override protected int engineDoFinal(byte[] in, int o, int l, byte[] out, int oo) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException { return op().doFinal(in, o, l, out, oo); }
  }
}
