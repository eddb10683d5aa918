/*
 * Tests the crypto provider and the certificate store on a launched app. The tests cover the
 * algorithm lists and known-answer ciphers, importing, finding, saving and reloading certificates
 * and keys, and checking certificates against the store. Before each test the app is launched, the
 * key store is emptied and the default provider is created through TestKit.onEngine, so every test
 * starts from an empty store with one shared provider. The certificates, keys and containers come
 * from TestKit.
 */
package com.e1c.mobile;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import engine.Start;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {
    /**
     * The bytes that are encrypted, signed and verified below.
     */
    static final byte[] DATA = "signed text".getBytes();
    final byte[] ca = TestKit.caDer, leaf = TestKit.leafDer;
    ActivityController<App> app;
    CryptoProvider provider;

    @Before
    public void start() throws Exception {
        app = Start.launch("");
        CryptoStore.clearKeyStore(); // what App's destroy does, for a store left by another test
        // The empty name gives the provider named "Default", as the first test checks.
        provider = TestKit.onEngine(() -> CryptoProvider.create(""));
    }

    @Test
    public void providerListsAlgorithmsAndCiphers() throws Exception {
        assertEquals("Default", provider.getName());
        // An unknown provider name gives null rather than an exception.
        assertNull(CryptoProvider.create("NoSuchProvider"));
        assertTrue(asList(provider.getHashAlgorithms()).contains("SHA-256"));
        assertArrayEquals(new String[] {"RSA"}, provider.getSignAlgorithms());
        assertTrue(asList(provider.getEncryptAlgorithms()).containsAll(asList("AES128/CBC", "AES256/ECB", "3DES/CBC", "DES/ECB", "RC4", "Blowfish/CBC")));
        // Encrypting to the leaf certificate with edwc and decrypting through ddwk with the leaf's
        // private key gives DATA back.
        assertArrayEquals(DATA, provider.ddwk(provider.edwc(DATA, leaf), TestKit.leafKeys.getPrivate()));
        // known answers: FIPS-197 C.1 (AES-128 ECB) and SP 800-38A F.2.2 (CBC-AES128 decryption)
        Object ecb = provider.gci("AES", Hex.decode("000102030405060708090a0b0c0d0e0f"), null, true, true);
        // The cipher from gci encrypts one block to the standard's expected ciphertext.
        assertEquals("69c4e0d86a7b0430d8cdb78070b4c55a", Hex.toHexString(provider.ende(ecb, Hex.decode("00112233445566778899aabbccddeeff"))));
        Object cbc = provider.gci("AES/CBC/NoPadding", Hex.decode("2b7e151628aed2a6abf7158809cf4f3c"), Hex.decode("000102030405060708090a0b0c0d0e0f"), false, false);
        // With the CBC key, IV and no padding, the ciphertext block decrypts to the expected
        // plaintext.
        assertEquals("6bc1bee22e409f96e93d7e117393172a", Hex.toHexString(provider.ende(cbc, Hex.decode("7649abac8119b246cee98e9b12e9197d"))));
    }

    @Test
    public void storeKeepsCertificatesAndKeysAcrossARestart() throws Exception {
        byte[] pfx = TestKit.pkcs12("pfx");
        CryptoStore store = CryptoStore.create("me", "pw");
        // the leaf's certificate stands with its key: importing it alone again answers false
        assertEquals(asList(true, false, true, false, false), asList(store.importCertificate(ca), store.importCertificate(ca),
                store.importCryptoKeysContainer(pfx, "pfx"), store.importCryptoKeysContainer(pfx, "pfx"), store.importCertificate(leaf)));
        // After the imports above, the store holds four certificates.
        assertEquals(4, store.getCertificates().length);
        // The thumbprint is the SHA-1 of the certificate's DER bytes.
        assertArrayEquals(leaf, store.findByThumbprint(MessageDigest.getInstance("SHA-1").digest(leaf)));
        // The lookup takes the serial number as big-endian bytes together with the issuer's name.
        assertArrayEquals(leaf, store.findBySerialNumber(TestKit.leaf.getSerialNumber().toByteArray(), "Test CA")[0]);
        assertArrayEquals(ca, store.findBySubject("CN=Test CA")[0]);
        // another prefix sees none of these keys
        assertEquals(asList(1, 0), asList(store.findAllWithPrivateKey(new Object[1]).length, CryptoStore.create("you", "pw").findAllWithPrivateKey(new Object[1]).length));
        // a write that fails (a folder stands where the file goes) is done by the next save
        File file = new File(Utils.getDataDirectory(), "crypto.store");
        // The directory makes the save fail. After it is deleted, the next save writes the file.
        assertTrue(file.mkdir());
        CryptoStore.save("pw");
        assertTrue(file.delete());
        CryptoStore.save("pw");
        assertTrue(file.exists());

        // Destroying and relaunching makes the store come back from the saved file. The wrong
        // password opens nothing and gives null.
        app.destroy();
        Start.launch("");
        assertNull(CryptoStore.create("me", "wrong"));
        store = CryptoStore.create("me", "pw");
        assertEquals(4, store.getCertificates().length);
        // The stored private key that goes with the leaf signs DATA.
        Signature signer = store.createSignatureByCertificate(leaf, "SHA256withRSA", provider);
        signer.update(DATA);
        byte[] signature = signer.sign();
        // the hash as getHashAlgorithms names it
        assertEquals(asList(true, false, true), asList(CryptoStore.vs("RSA", "SHA-256", leaf, signature, DATA, null, provider),
                CryptoStore.vs("RSA", "SHA-256", leaf, signature, "other".getBytes(), null, provider),
                CryptoStore.vs("RSA", "SHA-256", leaf, signature, "other".getBytes(), DATA, provider)));

        // Both certificates and the imported container are deleted again, each answering true.
        assertEquals(asList(true, true, true, true), asList(store.deleteCertificate(ca), store.deleteCertificate(leaf),
                store.importCryptoKeysContainer(pfx, "pfx"), store.deleteCryptoKeysContainer(pfx, "pfx")));
        CryptoStore.save("pw");
        // Saving an empty store removes the file instead of writing one.
        assertFalse(file.exists());
    }

    @Test
    public void chainIsValidatedAgainstTheStore() throws Exception {
        // Only the CA is in the store under the prefix "me" that vc checks against.
        CryptoStore.create("me", "pw").importCertificate(ca);
        // Expired was valid only from three days ago to two days ago. Stranger issues itself and
        // does not chain to the stored CA.
        X509Certificate expired = TestKit.cert("CN=Old", TestKit.leafKeys, "CN=Test CA", TestKit.caKeys.getPrivate(), false, -3 * TestKit.DAY, -2 * TestKit.DAY);
        X509Certificate stranger = TestKit.cert("CN=Stranger", TestKit.leafKeys, "CN=Stranger", TestKit.leafKeys.getPrivate(), false, -TestKit.DAY, TestKit.DAY);
        // a leaf issued after its CA began is checked at a time when both are valid
        X509Certificate newer = TestKit.cert("CN=Newer", TestKit.leafKeys, "CN=Test CA", TestKit.caKeys.getPrivate(), false, -TestKit.DAY / 2, TestKit.DAY);
        // The leaf and newer both give 0, while stranger and expired both give 2.
        assertEquals(asList(0, 0, 2, 2), TestKit.onEngine(() -> asList(provider.vc(leaf, false, false, true, "me"), provider.vc(TestKit.der(newer), false, false, true, "me"),
                provider.vc(TestKit.der(stranger), false, false, true, "me"), provider.vc(TestKit.der(expired), false, false, true, "me"))));
    }
}
