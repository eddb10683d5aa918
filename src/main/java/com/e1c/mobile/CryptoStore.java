/*
 * Keeps certificates and private keys in one process-wide KeyStore, which is loaded from and
 * written back to the file crypto.store in Utils.getDataDirectory(). openKeyStore or create must
 * run first, because the import, delete, lookup and signing methods all read the static keyStore.
 * Instances differ only by an alias prefix, and entries added here are stored under the prefix, a
 * colon and the lowercase hex SHA-1 of the certificate bytes. Imports and deletions change only
 * the in-memory store and set modified, and nothing reaches the file until save is called with the
 * password that the next load will use.
 */
package com.e1c.mobile;

import android.support.annotation.Keep;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

class CryptoStore {
    /**
     * Shared by every instance and cached after the first successful open; it is null until then
     * and again after clearKeyStore.
     */
    private static KeyStore keyStore;
    /**
     * Set by every import or delete; save writes the file only when this is true, and it is reset
     * once the file is written, so a failed write is done again by the next save.
     */
    private static boolean modified;

    /**
     * Leading part of every alias this instance writes, and the startsWith filter that its lookups
     * apply.
     */
    private String aliasPrefix;

    public CryptoStore(String aliasPrefix) {
        this.aliasPrefix = aliasPrefix;
    }

    /**
     * Creates and loads the store on the first call only; later calls return the cached store and
     * ignore password until clearKeyStore drops it. Any load failure, such as a wrong password or
     * a damaged file, is printed and leaves the cache null, so this returns null and the next call
     * tries again.
     */
    public static KeyStore openKeyStore(String password) {

        if (keyStore == null) {
            try {
                final KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
                loadKeyStoreFile(keystore, password);
                // Cached only after the load succeeds, so a failed load is not kept as an empty
                // store.
                keyStore = keystore;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return keyStore;
    }

    /**
     * Returns null when the shared store cannot be opened, so callers must check before using the
     * instance; password matters only on the first open.
     */
    @Keep
    public static CryptoStore create(String aliasPrefix, String password) {
        CryptoStore result;
        if (openKeyStore(password) != null) {
            result = new CryptoStore(aliasPrefix);
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Drops the cached store without saving, so the next openKeyStore reloads the file and loses
     * any imports and deletions not yet saved; modified keeps its value.
     */
    public static void clearKeyStore() {
        keyStore = null;
    }

    /**
     * Does nothing unless the store is open and has changed since the last successful write.
     * password protects the written file and must be the one later passed to openKeyStore, or that
     * load fails.
     */
    @Keep
    public static void save(String password) {
        if (modified && null != keyStore) {
            final File file = new File(Utils.getDataDirectory(), "crypto.store");
            FileOutputStream fileOut = null;
            try {
                // A store with entries replaces the file's contents, while an empty store deletes
                // the file, so the next load sees no file and starts empty. In both cases modified
                // is cleared, but any caught exception leaves it set for the next save.
                if (keyStore.size() > 0) {
                    if (!file.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        file.createNewFile();
                    }
                    fileOut = new FileOutputStream(file);
                    keyStore.store(fileOut, password.toCharArray());
                } else {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
                modified = false;
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (null != fileOut) {
                    try {
                        fileOut.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Fills store from crypto.store. When the file is missing, or ends early with EOFException
     * (for example a zero-length file), it leaves the store empty through load(null, null). Other
     * read, format and password errors propagate to openKeyStore.
     */
    private static void loadKeyStoreFile(KeyStore store, String password)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        final File file = new File(Utils.getDataDirectory(), "crypto.store");
        FileInputStream in = null;
        try {
            if (file.exists()) {
                in = new FileInputStream(file);
                try {
                    store.load(in, password.toCharArray());
                } catch (EOFException e) {
                    store.load(null, null);
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            } else {
                store.load(null, null);
            }
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Parses one encoded certificate with the X.509 factory of provider, or with the default
     * provider when provider is null.
     */
    public static X509Certificate parseCertificate(byte[] certificate, Provider provider)
            throws CertificateException {
        CertificateFactory certificateFactory;
        if (provider != null) {
            certificateFactory = CertificateFactory.getInstance("X.509", provider);
        } else {
            certificateFactory = CertificateFactory.getInstance("X.509");
        }

        InputStream in = null;
        try {
            in = new ByteArrayInputStream(certificate);
            return (X509Certificate) certificateFactory.generateCertificate(in);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Produces lowercase hex, two characters per byte, so a 20-byte SHA-1 digest gives 40
     * characters. Masking with 0xf0 before the shift removes the sign extension of negative bytes:
     * 0xAB becomes 10 and 11, written as ab.
     */
    private static String toHex(byte[] bytes) {
        char[] hexChars = new char[]{'0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

        StringBuffer result = new StringBuffer(bytes.length * 2);

        for (int ix = 0; ix < bytes.length; ++ix) {
            result.append(hexChars[(bytes[ix] & 0xf0) >> 4]);
            result.append(hexChars[bytes[ix] & 0x0f]);
        }

        return result.toString();
    }

    /**
     * Hashes exactly the bytes given, so two different encodings of one certificate give different
     * thumbprints.
     */
    private static String thumbprint(byte[] certificate) throws NoSuchAlgorithmException {
        final MessageDigest digest = MessageDigest.getInstance("SHA-1");
        digest.update(certificate);
        return toHex(digest.digest());
    }

    /**
     * For prefix p the alias is p:, then 40 hex characters. Import and delete look up this exact
     * alias, while findByThumbprint and createSignatureByCertificate match its suffix.
     */
    private String aliasForCertificate(byte[] certificate) throws NoSuchAlgorithmException {
        return aliasPrefix + ":" + thumbprint(certificate);
    }

    /**
     * Adds a certificate-only entry and returns true, or returns false and leaves the store
     * unchanged when the alias already exists. The alias is hashed from bytes as passed, not from
     * the parsed certificate's encoding, so later deletes and lookups must pass the same bytes.
     * Parse and store errors are printed and rethrown.
     */
    @Keep
    public boolean importCertificate(byte[] bytes)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException {
        try {
            // Parsing comes first, so bytes that are not a certificate throw even when their alias
            // exists.
            final X509Certificate certificate = parseCertificate(bytes, keyStore.getProvider());
            final String alias = aliasForCertificate(bytes);
            // alias with this thumbprint already exists, do nothing
            if (keyStore.containsAlias(alias)) {
                return false;
            }
            keyStore.setCertificateEntry(alias, certificate);
            modified = true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return true;
    }

    /**
     * Removes whatever entry sits under the alias of these bytes, a key entry included, because
     * only the alias is checked; returns false when there is none. The bytes are only hashed,
     * never parsed.
     */
    @Keep
    public boolean deleteCertificate(byte[] bytes)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
        try {
            final String alias = aliasForCertificate(bytes);
            if (!keyStore.containsAlias(alias)) {
                return false;
            }
            keyStore.deleteEntry(alias);
            modified = true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return true;
    }

    /**
     * Opens bytes as a PKCS#12 container with password and returns its first key entry in alias
     * order, or null when it has none. A wrong password or damaged data throws from load.
     */
    private KeyStore.Entry findPrivateKeyEntry(byte[] bytes, String password)
            throws IOException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException {
        ByteArrayInputStream is = new ByteArrayInputStream(bytes);
        final KeyStore pfx = KeyStore.getInstance("PKCS12");
        pfx.load(is, password.toCharArray());
        Enumeration aliases = pfx.aliases();
        while (aliases.hasMoreElements()) {
            String pfxAlias = (String) aliases.nextElement();
            if (pfx.isKeyEntry(pfxAlias)) {
                // a key entry is read with the container's password; a null one is refused
                return pfx.getEntry(pfxAlias, new KeyStore.PasswordProtection(password.toCharArray()));
            }
        }
        // On null, the cast in both callers still passes, but getCertificate then throws a
        // NullPointerException, which they print and rethrow.
        return null;
    }

    /**
     * Copies the private key entry of a PKCS#12 container into the store and returns true, or
     * returns false when an entry with its certificate's alias already exists. The alias hashes
     * getEncoded() of the container's certificate, so an importCertificate with those same DER
     * bytes gives the same alias and blocks this import, and the reverse.
     */
    @Keep
    public boolean importCryptoKeysContainer(byte[] bytes, String password)
            throws IOException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException {
        try {
            final KeyStore.Entry privateKeyEntry =
                    findPrivateKeyEntry(bytes, password);
            final Certificate certificate =
                    ((KeyStore.PrivateKeyEntry)privateKeyEntry).getCertificate();
            final String alias = aliasForCertificate(certificate.getEncoded());
            // alias with this thumbprint already exists, do nothing (a key entry is not read without its password)
            if (keyStore.containsAlias(alias)) {
                return false;
            }
            // stored under the empty password that getKey reads it with; a null one is refused
            keyStore.setEntry(alias, privateKeyEntry,
                    new KeyStore.PasswordProtection("".toCharArray()));
            modified = true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return true;
    }

    /**
     * Loads the container again only to derive its alias, then removes that entry if it is a key
     * entry. A certificate-only entry under the same alias is left in place and false is returned.
     * The container password must still open the container.
     */
    @Keep
    public boolean deleteCryptoKeysContainer(byte[] bytes, String password)
            throws IOException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException {
        try {
            KeyStore.Entry privateKeyEntry = findPrivateKeyEntry(bytes, password);
            Certificate certificate =
                    ((KeyStore.PrivateKeyEntry)privateKeyEntry).getCertificate();
            privateKeyEntry = null;
            final String alias = aliasForCertificate(certificate.getEncoded());
            certificate = null;
            // Return false if it has not been found or it is not a key entry,
            // so there is silently ignore it (a key entry is not read without its password)
            if (!keyStore.containsAlias(alias) || !keyStore.isKeyEntry(alias)) {
                return false;
            }
            keyStore.deleteEntry(alias);
            modified = true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return true;
    }

    /**
     * Returns two slots for each certificate under this prefix: its encoding, then an empty array
     * when the entry holds a private key, or null when it holds only a certificate. For a plain
     * certificate A and a key entry B the result is A, null, B, empty. On a store error it returns
     * null.
     */
    @Keep
    public byte[][] getCertificates() {
        byte byteArrays[][] = null;
        try {
            Enumeration aliases = keyStore.aliases();
            ArrayList<byte[]> result = new ArrayList<byte[]>();
            while (aliases.hasMoreElements()) {
                String alias = (String) aliases.nextElement();
                if (alias.startsWith(aliasPrefix)) {
                    final Certificate certificate = keyStore.getCertificate(alias);
                    if (certificate != null) {
                        result.add(certificate.getEncoded());
                        // If isKeyEntry == true then add a sign about it presence a private key
                        result.add(keyStore.isKeyEntry(alias) ? new byte[0] : null);
                    }
                }
            }
            byteArrays = new byte[result.size()][];
            result.toArray(byteArrays);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        return byteArrays;
    }

    /**
     * bytes is a raw SHA-1 digest, turned into the same lowercase hex used in aliases, and the
     * first prefixed alias ending with it wins. Returns that certificate's encoding, or null when
     * nothing matches or a store error occurs.
     */
    @Keep
    public byte[] findByThumbprint(byte[] bytes) {
        try {
            final String expectedSuffix = toHex(bytes);
            final Enumeration aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = (String) aliases.nextElement();
                if (alias.startsWith(aliasPrefix) && alias.endsWith(expectedSuffix)) {
                    return keyStore.getCertificate(alias).getEncoded();
                }
            }
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Collects every prefixed certificate whose serial number equals bytes read as a signed
     * big-endian integer; for example, 01 00 gives 256. A null or empty issuerString skips the
     * issuer test; otherwise it must occur as a substring of the issuer name. Returns an empty
     * array when nothing matches and null on a store error.
     */
    @Keep
    public byte[][] findBySerialNumber(byte[] bytes, String issuerString) {
        byte byteArrays[][] = null;
        boolean checkIssuerString = null != issuerString && issuerString.length() > 0;
        try {
            // A leading byte of 0x80 or more reads as negative, so a positive serial whose top bit
            // is set needs a leading zero byte to match. An empty array throws
            // NumberFormatException, which is not caught here.
            final BigInteger expectedSerialNumber = new BigInteger(bytes);
            final Enumeration aliases = keyStore.aliases();
            ArrayList<byte[]> result = new ArrayList<>();
            while (aliases.hasMoreElements()) {
                String alias = (String) aliases.nextElement();
                if (alias.startsWith(aliasPrefix)) {
                    final X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
                    if (null != certificate
                            && certificate.getSerialNumber().equals(expectedSerialNumber)
                            && (!checkIssuerString || certificate.getIssuerDN().getName().contains(issuerString))) {
                        result.add(certificate.getEncoded());
                    }
                }
            }
            byteArrays = new byte[result.size()][];
            result.toArray(byteArrays);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        return byteArrays;
    }

    /**
     * Does a case-sensitive substring match against the subject name of each prefixed certificate.
     * Returns an empty array when nothing matches and null on a store error.
     */
    @Keep
    public byte[][] findBySubject(String subjectString) {
        byte byteArrays[][] = null;
        try {
            final Enumeration aliases = keyStore.aliases();
            ArrayList<byte[]> result = new ArrayList<>();
            while (aliases.hasMoreElements()) {
                String alias = (String) aliases.nextElement();
                if (alias.startsWith(aliasPrefix)) {
                    final X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
                    if (null != certificate && certificate.getSubjectDN().getName().contains(subjectString)) {
                        result.add(certificate.getEncoded());
                    }
                }
            }
            byteArrays = new byte[result.size()][];
            result.toArray(byteArrays);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        return byteArrays;
    }

    /**
     * Returns a Signature ready to sign with the private key stored for the certificate bytes. It
     * returns null when no prefixed alias ends with their thumbprint, when the matching entry
     * holds no key, or when the algorithm is unavailable.
     */
    @Keep
    public Signature createSignatureByCertificate(byte[] bytes,
                                                  String algorithm, CryptoProvider provider)
            throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        Signature result = null;
        PrivateKey privateKey = null;
        final String expectedSuffix = thumbprint(bytes);
        final Enumeration aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            final String alias = (String) aliases.nextElement();
            if (alias.startsWith(aliasPrefix) && alias.endsWith(expectedSuffix)) {
                // Read with the empty password that importCryptoKeysContainer stored it under;
                // only the first matching alias is tried.
                privateKey = (PrivateKey) keyStore.getKey(alias, "".toCharArray());
                break;
            }
        }
        if (null != privateKey) {
            try {
                // A null CryptoProvider, or a null provider field inside it, falls back to the
                // default provider lookup.
                if (null == provider || null == provider.provider) {
                    result = Signature.getInstance(algorithm);
                } else {
                    result = Signature.getInstance(algorithm, provider.provider);
                }
                result.initSign(privateKey);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Verifies signature against the public key of encodedCertificate. When filename is not null,
     * its bytes are verified in place of data. Any failure, including an unknown algorithm or a
     * bad certificate, is printed and reported as false rather than thrown.
     */
    @Keep
    public static boolean vs(String algorithm, String hashAlgorithm, byte[] encodedCertificate,
                          byte[] signature, byte[] data, byte[] filename, CryptoProvider cryptoProvider) {
        Utils.logInfo("CryptoStore.verifySignature( "
                + algorithm + ", " + hashAlgorithm
                + " )");
        try {
            Provider provider = cryptoProvider == null ? null : cryptoProvider.provider;
            final X509Certificate certificate = parseCertificate(encodedCertificate, provider);
            // For example "RSA" and "SHA-256" form "SHA256WITHRSA", the JCA name: digest first.
            String algorithmKey = hashAlgorithm.replace("-", "") + "WITH" + algorithm;
            final Signature sig = provider == null
                    ? Signature.getInstance(algorithmKey)
                    : Signature.getInstance(algorithmKey, provider);
            Utils.logInfo("algorithm = " + algorithmKey);
            sig.initVerify(certificate.getPublicKey());
            sig.update(filename != null ? filename : data);
            boolean result = sig.verify(signature);
            Utils.logInfo("sig.verify(signature) = " + result);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the certificates of all prefixed key entries and puts the list of their aliases into
     * container[0] in the same order, so index i in the result matches index i in that list.
     * getKeyByAlias relies on this, so it must be called after this method with the same
     * container. On an error it prints the exception and returns null or the array built so far.
     */
    @Keep
    public byte[][] findAllWithPrivateKey(Object[] container) {
        byte byteArrays[][] = null;
        try {
            Enumeration aliases = keyStore.aliases();
            ArrayList<byte[]> certificates = new ArrayList<>();
            ArrayList<String> keyAliases = new ArrayList<>();
            while (aliases.hasMoreElements()) {
                String alias = (String) aliases.nextElement();
                if (alias.startsWith(aliasPrefix) && keyStore.isKeyEntry(alias)) {
                    certificates.add(((X509Certificate) keyStore.getCertificate(alias)).getEncoded());
                    keyAliases.add(alias);
                }
            }
            byteArrays = new byte[certificates.size()][];
            certificates.toArray(byteArrays);
            container[0] = keyAliases;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return byteArrays;
    }

    /**
     * Reads the private key of the alias at index in the list that findAllWithPrivateKey left in
     * container[0], using the empty password that keys are stored under. A store error yields
     * null, while an index out of range or an unfilled container throws.
     */
    @Keep
    Object getKeyByAlias(Object[] container, int index) {
        PrivateKey result = null;
        String alias = ((ArrayList<String>)container[0]).get(index);
        try {
            result = (PrivateKey) keyStore.getKey(alias, "".toCharArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
