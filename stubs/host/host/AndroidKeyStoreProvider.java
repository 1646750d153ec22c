// Stand-in for part of Android: the device's "AndroidKeyStore" (Robolectric has none). Keys that
// its KeyGenerator makes for a KeyGenParameterSpec are kept in memory under the spec's alias.
package host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
    static final Map<String, Key> keys = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the device key store");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null));
        putService(new Service(this, "KeyGenerator", "AES", AesGenerator.class.getName(), null, null));
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        String alias;
        SecureRandom random = new SecureRandom();

        @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec required"); }

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
            if (random != null) this.random = random;
        }

        @Override protected void engineInit(int keySize, SecureRandom random) { engineInit(random); }

        /**
         * Every key is 256 bits, whatever key size the spec asks for, and the spec's purposes and
         * block modes are not kept. The SecretKeySpec also gives its raw bytes from getEncoded,
         * while keys from the device key store give null there.
         */
        @Override protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            keys.put(alias, key);
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { keys.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public int engineSize() { return keys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Writes nothing, and the static map is gone when the process ends. The device key store,
         * by contrast, keeps its keys across restarts.
         */
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }
}
