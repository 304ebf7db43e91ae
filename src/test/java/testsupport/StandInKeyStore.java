/*
 * Puts in-memory JCA providers under the names "AndroidKeyStore" and
 * "AndroidKeyStoreBCWorkaround", so code that asks for those providers runs on a plain JVM.
 * install registers each service as a "Type.Algorithm" key naming a nested class, which the JCA
 * then loads and constructs on request. Generator and Store share the static KEYS map: a pair
 * generated under an alias is stored there, and the Store reads it back by that alias. RsaCipher
 * does its work through the JDK's own RSA cipher. install has to run before the app first asks for
 * either provider.
 */
package testsupport;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;

/**
 * Stand-in for the device's AndroidKeyStore, which Robolectric does not have (not the real one):
 * the providers "AndroidKeyStore" (KeyStore, RSA KeyPairGenerator taking the KeyPairGeneratorSpec
 * or KeyGenParameterSpec the app passes) and "AndroidKeyStoreBCWorkaround" (the RSA cipher
 * app/util/SecureStorage asks for). Keys are made by the JDK and kept in memory for the JVM; no key
 * or secret of the app is in here. AppRule installs it; {@link #install()} does it by hand.
 */
public final class StandInKeyStore extends Provider {

    /**
     * Static, so every Store and Generator instance sees the same pairs for as long as this class
     * stays loaded; nothing is ever written to disk.
     */
    private static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();

    /**
     * The name is what Security.getProvider and getInstance(type, providerName) match against.
     */
    private StandInKeyStore(String name) {
        super(name, "1.0", "test stand-in for the device's " + name);
    }

    /** Installs both providers (again: a new Robolectric sandbox has its own classes). */
    public static void install() {
        StandInKeyStore store = new StandInKeyStore("AndroidKeyStore");
        // The JCA creates the class named here by reflection through its no-argument constructor,
        // so each service class must be public and static.
        store.put("KeyStore.AndroidKeyStore", Store.class.getName());
        store.put("KeyPairGenerator.RSA", Generator.class.getName());
        StandInKeyStore cipher = new StandInKeyStore("AndroidKeyStoreBCWorkaround");
        // The whole transformation is the key, so this provider serves only exactly
        // "RSA/ECB/PKCS1Padding".
        cipher.put("Cipher.RSA/ECB/PKCS1Padding", RsaCipher.class.getName());
        for (Provider provider : new Provider[] {store, cipher}) {
            // addProvider does nothing when a provider with that name is already installed, so the
            // old one is removed first and this sandbox's instance takes its place.
            Security.removeProvider(provider.getName());
            Security.addProvider(provider);
        }
    }

    /** The alias's public key stands in for its certificate. */
    static final class StandInCertificate extends Certificate {
        private final PublicKey key;

        StandInCertificate(PublicKey key) {
            // "StandIn" is what getType reports.
            super("StandIn");
            this.key = key;
        }

        @Override public byte[] getEncoded() { return key.getEncoded(); }
        /**
         * Both verify methods return without throwing, so any check of this certificate passes.
         */
        @Override public void verify(PublicKey key) { }
        @Override public void verify(PublicKey key, String sigProvider) { }
        @Override public String toString() { return "stand-in certificate of " + key.getAlgorithm() + " key"; }
        @Override public PublicKey getPublicKey() { return key; }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            // The password is ignored; an unknown alias gives null.
            KeyPair pair = KEYS.get(alias);
            return pair == null ? null : pair.getPrivate();
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            // A chain of exactly one certificate, or null when the alias is unknown.
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[] {certificate};
        }
        @Override public Certificate engineGetCertificate(String alias) {
            KeyPair pair = KEYS.get(alias);
            // A new object on each call; Certificate.equals compares getEncoded, so two results
            // for the same alias still count as equal.
            return pair == null ? null : new StandInCertificate(pair.getPublic());
        }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            KeyPair pair = KEYS.get(alias);
            // The protection parameter is ignored.
            return pair == null ? null : new KeyStore.PrivateKeyEntry(pair.getPrivate(), engineGetCertificateChain(alias));
        }
        /**
         * Reports the moment of the call, not when the pair was made.
         */
        @Override public Date engineGetCreationDate(String alias) { return KEYS.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Needs a chain with at least one certificate, whose public key is paired with the
            // key; an empty or null chain throws, and so does a key that is not a PrivateKey.
            KEYS.put(alias, new KeyPair(chain[0].getPublicKey(), (PrivateKey) key));
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        /**
         * Walks the live key set of a ConcurrentHashMap, which is weakly consistent: aliases added
         * during the walk may or may not show up.
         */
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        /**
         * Every alias is held as a key entry; none is ever a certificate entry.
         */
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * store and load do nothing, so load(null) succeeds and the contents survive only in KEYS.
         */
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private String alias;
        /**
         * Used when initialize is never called.
         */
        private int keySize = 2048;

        @Override public void initialize(int keySize, SecureRandom random) {
            this.keySize = keySize;
        }

        /**
         * Only the two Android spec types are accepted; both carry the alias under which the pair
         * is stored.
         */
        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (params instanceof KeyPairGeneratorSpec) {
                alias = ((KeyPairGeneratorSpec) params).getKeystoreAlias();
                keySize = ((KeyPairGeneratorSpec) params).getKeySize();
            } else if (params instanceof KeyGenParameterSpec) {
                alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
                keySize = ((KeyGenParameterSpec) params).getKeySize();
            } else {
                throw new InvalidAlgorithmParameterException("not a key store spec: " + params);
            }
            // A size the spec leaves unset (zero or below) falls back to 2048.
            if (keySize <= 0) keySize = 2048;
        }

        @Override public KeyPair generateKeyPair() {
            try {
                // addProvider appends, so a plain getInstance("RSA") finds a provider listed
                // before this one rather than calling this class again.
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(keySize);
                KeyPair pair = generator.generateKeyPair();
                // Without an alias (only initialize(int), or no initialize at all) the pair is
                // returned but not stored; an alias used again overwrites the earlier pair.
                if (alias != null) KEYS.put(alias, pair);
                return pair;
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The JDK's RSA/ECB/PKCS1Padding under the provider name the app asks for. */
    public static final class RsaCipher extends CipherSpi {
        private final Cipher rsa;

        public RsaCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
            rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        }

        /**
         * Mode and padding are already set by the delegate's transformation, so requests to change
         * them are ignored.
         */
        @Override protected void engineSetMode(String mode) { }
        @Override protected void engineSetPadding(String padding) { }
        @Override protected int engineGetBlockSize() { return rsa.getBlockSize(); }
        @Override protected int engineGetOutputSize(int inputLen) { return rsa.getOutputSize(inputLen); }
        @Override protected byte[] engineGetIV() { return rsa.getIV(); }
        @Override protected AlgorithmParameters engineGetParameters() { return rsa.getParameters(); }
        @Override protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            rsa.init(opmode, key, random);
        }
        @Override protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
            rsa.init(opmode, key, params, random);
        }
        @Override protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
            rsa.init(opmode, key, params, random);
        }
        @Override protected byte[] engineUpdate(byte[] input, int offset, int len) {
            // A null input buffers nothing and yields null, or 0 bytes written in the overload
            // below.
            return input == null ? null : rsa.update(input, offset, len);
        }
        @Override protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outputOffset) throws javax.crypto.ShortBufferException {
            return input == null ? 0 : rsa.update(input, offset, len, output, outputOffset);
        }
        @Override protected byte[] engineDoFinal(byte[] input, int offset, int len) throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            // With null input, the delegate finishes only the data it has already buffered.
            return input == null ? rsa.doFinal() : rsa.doFinal(input, offset, len);
        }
        @Override protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outputOffset) throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return input == null ? rsa.doFinal(output, outputOffset) : rsa.doFinal(input, offset, len, output, outputOffset);
        }
    }
}
