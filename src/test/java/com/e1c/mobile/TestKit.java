package com.e1c.mobile;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/** For the network and crypto tests: the engine's thread, and keys and certificates made at run time. */
final class TestKit {
    /**
     * NOW is fixed once, so both certificates share one validity window.
     */
    static final long DAY = 86400000L, NOW = new Date().getTime();
    /**
     * Key generation is slow, so each pair is made once when the class loads and then reused.
     */
    static final KeyPair caKeys = keys(), leafKeys = keys();
    /** A CA, and a leaf for 127.0.0.1 signed by it, valid from a day ago for two days. */
    static final X509Certificate ca = cert("CN=Test CA", caKeys, "CN=Test CA", caKeys.getPrivate(), true, -DAY, DAY);
    /**
     * The leaf is not a CA and is signed with the CA's key, giving a two-certificate chain.
     */
    static final X509Certificate leaf = cert("CN=Test Leaf", leafKeys, "CN=Test CA", caKeys.getPrivate(), false, -DAY, DAY);
    static final byte[] caDer = der(ca), leafDer = der(leaf);

    /** Runs an engine call on a thread of its own, as the engine does, and hands back its result or failure. */
    static <T> T onEngine(Callable<T> call) throws Exception {
        ExecutorService engine = Executors.newSingleThreadExecutor();
        try {
            // A failure inside call comes out of get wrapped in ExecutionException.
            return engine.submit(call).get();
        } finally {
            engine.shutdown();
        }
    }

    static KeyPair keys() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A certificate valid from NOW+from to NOW+to (ms). */
    static X509Certificate cert(String subject, KeyPair keys, String issuer, PrivateKey issuerKey, boolean isCa, long from, long to) {
        try {
            X509V3CertificateGenerator g = new X509V3CertificateGenerator();
            // A random non-negative serial below 2^63, so certificates made in one run differ.
            g.setSerialNumber(new BigInteger(63, new SecureRandom()));
            g.setIssuerDN(new X500Principal(issuer));
            g.setSubjectDN(new X500Principal(subject));
            g.setNotBefore(new Date(NOW + from));
            g.setNotAfter(new Date(NOW + to));
            g.setPublicKey(keys.getPublic());
            g.setSignatureAlgorithm("SHA256withRSA");
            g.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCa));
            // The IP subject alternative name lets a client that checks hostnames accept the leaf
            // when it connects to 127.0.0.1.
            g.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
            return g.generate(issuerKey);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static byte[] der(X509Certificate cert) {
        try {
            return cert.getEncoded();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The leaf's key and chain in a PKCS#12 store. */
    static KeyStore leafStore(String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // load(null, null) makes an empty store. Entries cannot be set before a load.
        ks.load(null, null);
        // The chain runs from the leaf to the CA.
        ks.setKeyEntry("leaf", leafKeys.getPrivate(), password.toCharArray(), new X509Certificate[] {leaf, ca});
        return ks;
    }

    static byte[] pkcs12(String password) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        leafStore(password).store(out, password.toCharArray());
        return out.toByteArray();
    }

    /** A server's TLS context: the leaf as its certificate, trusting client certificates from the CA. */
    static SSLContext serverContext() throws Exception {
        // The empty password here must match the empty array given to kmf.init below.
        KeyStore ks = leafStore("");
        // The CA as a trusted entry is what the trust managers check client chains against.
        ks.setCertificateEntry("ca", ca);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, new char[0]);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext context = SSLContext.getInstance("TLS");
        // A null SecureRandom lets the provider use its default.
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }
}
