/*
 * Wraps a java.security.KeyStore so callers can pull out one certificate, the chains and one
 * private key without handling aliases themselves. Each constructor picks the store type and
 * provider, and the no-argument one registers the SpongyCastle provider first so that the "BC"
 * lookup in initialize can succeed. loadKeyStore must run before any getter, because an unloaded
 * KeyStore throws KeyStoreException from aliases(). The password given to loadKeyStore is kept in
 * pin and reused by getPrivateKey. Each getter walks the aliases and looks only at key entries.
 */
package cn.com.ixvolio.jcee.common.impl.pkcs12;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class PKIKeyStore {
    private KeyStore keyStore = null;
    private char[] pin = null;

    public PKIKeyStore() {
        // Position 1 makes this provider the most preferred one; if a provider with the same name
        // is already installed, insertProviderAt returns -1 and adds nothing.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
        initialize();
    }

    public PKIKeyStore(String provider) {
        try {
            // The argument is used as a store type with the default provider search, and the
            // SpongyCastle provider is not registered here; if the lookup fails, keyStore stays
            // null and later calls throw NullPointerException.
            keyStore = KeyStore.getInstance(provider);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
    }

    public PKIKeyStore(String keyStoreType, String provider) throws NoSuchProviderException {
        try {
            Security.insertProviderAt(new BouncyCastleProvider(), 1);
            // A null type falls back to PKCS12, while an unknown provider name escapes as
            // NoSuchProviderException rather than being printed.
            if (keyStoreType == null) {
                keyStoreType = "PKCS12";
            }
            keyStore = KeyStore.getInstance(keyStoreType, provider);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
    }

    private void initialize() {
        try {
            keyStore = KeyStore.getInstance("PKCS12", "BC");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadKeyStore(InputStream keyStream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        // Each key entry is later read with this same password, so a store whose entries use other
        // passwords fails in getPrivateKey.
        pin = password;
        keyStore.load(keyStream, pin);
    }

    /**
     * Returns the certificate of the first key entry in alias order, or null when there is no key
     * entry.
     */
    public X509Certificate getCertificate() throws KeyStoreException {
        Certificate certificate = null;
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (!keyStore.isKeyEntry(alias))
                continue;
            certificate = keyStore.getCertificate(alias);
            break;
        }

        return (X509Certificate) certificate;
    }

    /**
     * Concatenates the chains of every key entry in alias order. It returns null, not an empty
     * list, when nothing is found.
     */
    public List<X509Certificate> getCertificateChain() throws KeyStoreException {
        List<X509Certificate> chain = new ArrayList<X509Certificate>();
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (!keyStore.isKeyEntry(alias))
                continue;
            Certificate[] certs = keyStore.getCertificateChain(alias);
            for (Certificate cert : certs) {
                chain.add((X509Certificate) cert);
            }
        }

        return chain.size() > 0 ? chain : null;
    }

    public PrivateKey getPrivateKey() throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        PrivateKey priKey = null;
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (!keyStore.isKeyEntry(alias))
                continue;
            // A null key moves the loop on to the next key entry, so the result is the first key
            // that can be recovered.
            priKey = (PrivateKey) keyStore.getKey(alias, pin);
            if (priKey != null) {
                break;
            }
        }

        return priKey;
    }
}
