/*
 * Validates an X.509 certificate chain with PKIX against trust anchors from the platform's default
 * trust manager and from a key store opened by name through CryptoStore.openKeyStore. Anchors are
 * indexed by subject name in trustAnchors. validateChain first lets orderChain sort the chain, cut
 * it at the first trusted certificate and choose an anchor. It then walks issuer anchors upward,
 * narrowing a validation time to the certificates' validity periods. Finally it runs
 * CertPathValidator and maps each outcome to an int code.
 */
package com.e1c.mobile;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

public class CertChainValidator {

    private CertificateFactory certFactory;
    private CertPathValidator pathValidator;
    /**
     * Several anchors may share a subject name, hence a list per name; the map is filled only
     * during construction.
     */
    private final Map<X500Principal, List<TrustAnchor>> trustAnchors =
            new HashMap<>();

    /**
     * Initialising the factory with a null KeyStore loads the system trust store; its accepted
     * issuers are added first, then every certificate entry of the named store.
     */
    public CertChainValidator(String keyStoreName) {
        try {
            certFactory = CertificateFactory.getInstance("X509");
            pathValidator = CertPathValidator.getInstance("PKIX");

        } catch (NoSuchAlgorithmException|CertificateException  e) {
            e.printStackTrace();
        }

        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            X509TrustManager trustManager =  (X509TrustManager)tmf.getTrustManagers()[0];
            for (X509Certificate cert : trustManager.getAcceptedIssuers()) {
                TrustAnchor anchor = new TrustAnchor(cert, null);

                addTrustAnchor(trustAnchors, anchor);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }

        loadTrustAnchors(CryptoStore.openKeyStore(keyStoreName));
    }

    /**
     * Keys by the certificate's subject, or by the CA name for name-and-key anchors; duplicates
     * are appended, not merged.
     */
    static void addTrustAnchor(Map<X500Principal, List<TrustAnchor>> anchors,
                               TrustAnchor anchor) {
        X509Certificate cert = anchor.getTrustedCert();
        X500Principal subject = (cert != null)
                ? cert.getSubjectX500Principal()
                : anchor.getCA();
        List<TrustAnchor> list = anchors.get(subject);
        if (list == null) {
            list = new ArrayList<>(1);
            anchors.put(subject, list);
        }
        list.add(anchor);
    }

    /**
     * Returns the first anchor named like the certificate's issuer whose key verifies the
     * certificate's signature; any exception moves on to the next. A self-signed anchor
     * certificate finds its own anchor.
     */
    static TrustAnchor findIssuerAnchor(
            Map<X500Principal, List<TrustAnchor>> anchors,
            X509Certificate cert) {

        X500Principal issuer = cert.getIssuerX500Principal();
        List<TrustAnchor> list = anchors.get(issuer);
        if (list == null) {
            return null;
        }
        for (TrustAnchor anchor : list) {
            try {
                X509Certificate anchorCert = anchor.getTrustedCert();
                PublicKey publicKey = (anchorCert != null)
                        ? anchorCert.getPublicKey()
                        : anchor.getCAPublicKey();
                cert.verify(publicKey);
                return anchor;
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Matches an anchor with the certificate's subject and an equal public key, meaning the
     * certificate itself is trusted.
     */
    static TrustAnchor findSubjectKeyAnchor(
            Map<X500Principal, List<TrustAnchor>> anchors,
            X509Certificate cert) {
        X500Principal subject = cert.getSubjectX500Principal();
        List<TrustAnchor> list = anchors.get(subject);
        if (list == null) {
            return null;
        }
        PublicKey publicKey = cert.getPublicKey();
        for (TrustAnchor anchor : list) {
            try {
                X509Certificate anchorCert = anchor.getTrustedCert();
                PublicKey anchorKey = (anchorCert != null)
                        ? anchorCert.getPublicKey()
                        : anchor.getCAPublicKey();
                if (anchorKey.equals(publicKey)) {
                    return anchor;
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * A KeyStoreException stops the scan and returns false, keeping the anchors already added.
     */
    private boolean loadTrustAnchors(KeyStore keyStore) {
        try {
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                X509Certificate cert = (X509Certificate)keyStore.getCertificate(alias);
                if (cert != null) {
                    TrustAnchor anchor = new TrustAnchor(cert, null);
                    addTrustAnchor(trustAnchors, anchor);
                }
            }

            return true;
        } catch (KeyStoreException e) {

        }

        return false;
    }

    /**
     * Returns 0 if valid; 1 if the path cannot be built or allowSelfSigned is false and a
     * self-issued anchor ends the walk; 2 if there is no anchor or validation fails; 3 if
     * validation fails with revocation checks on.
     */
    public int validateChain(X509Certificate[] chain, boolean ignoreTime,
                             boolean useOCSP, boolean allowSelfSigned) {
        Set<TrustAnchor> anchors = new HashSet<>();
        chain = orderChain(chain, anchors);

        List<X509Certificate> allCerts = new ArrayList<>();
        allCerts.addAll(Arrays.asList(chain));
        for (TrustAnchor anchor : anchors) {
            allCerts.add(anchor.getTrustedCert());
        }
        // The walk starts at the anchor's certificate when one was chosen, otherwise at the top of
        // the trimmed chain.
        X509Certificate cert = allCerts.get(allCerts.size() - 1);
        long timestamp = 0;
        // the chain's own certificates count too: the time starts after the latest notBefore among them
        for (X509Certificate chainCert : chain) {
            if (!ignoreTime && chainCert.getNotBefore().getTime() > timestamp) {
                timestamp = chainCert.getNotBefore().getTime() + 1;
            }
        }
        // walk up the issuer anchors, narrowing the validation time to each certificate's validity
        while (true) {
            if (!ignoreTime) {
                Date notBefore = cert.getNotBefore();
                Date notAfter = cert.getNotAfter();

                // Example: a latest chain notBefore of 100 gives 101; an anchor expiring at 80
                // then lowers it to 79.
                if (notBefore.getTime() > timestamp) {
                    timestamp = notBefore.getTime() + 1;
                }
                if (notAfter.getTime() < timestamp) {
                    timestamp = notAfter.getTime() - 1;
                }
            }
            TrustAnchor anchor = findIssuerAnchor(trustAnchors, cert);
            if (anchor == null) {
                break;
            }
            X509Certificate trustedCert = anchor.getTrustedCert();
            // A different anchor certificate continues the walk. The same object means a
            // self-signed certificate, which gives 1 unless allowSelfSigned is set.
            if (trustedCert != cert) {
                allCerts.add(trustedCert);
                cert = trustedCert;
                continue;
            }
            if (!allowSelfSigned) {
                return 1;
            }
            break;
        }

        CertPath path;

        try {
            // Only the trimmed chain forms the path; the anchor is passed separately in
            // PKIXParameters.
            path = certFactory.generateCertPath(Arrays.asList(chain));
        } catch (CertificateException e) {
            return 1;
        }
        // An empty trimmed chain means its first certificate was itself an anchor, so validation
        // is skipped and 0 is returned.
        if (chain.length != 0) {
            if (anchors.isEmpty()) {
                return 2;
            }
            try {
                PKIXParameters pkixParams = new PKIXParameters(anchors);
                // With ignoreTime no date is set, and PKIX checks at the current time.
                if (!ignoreTime) {
                    pkixParams.setDate(new Date(timestamp));
                }
                pkixParams.setRevocationEnabled(useOCSP);
                pathValidator.validate(path, pkixParams);
            } catch (Exception e) {
                return useOCSP ? 3 : 2;
            }
        }
        return 0;
    }

    /**
     * Swaps each certificate's issuer into the next slot, cloning the caller's array before the
     * first swap, and stops at the first certificate whose issuer isn't later in the array. The
     * chain is then cut before the first certificate of that linked prefix that is an anchor by
     * subject and key, or cut to the prefix when none is. Example: [leaf, root] with root trusted
     * gives [leaf] and anchor root; [leaf, intermediate] keeps both and falls back to the
     * intermediate's issuer anchor.
     */
    private X509Certificate[] orderChain(X509Certificate[] chain,
                                         Set<TrustAnchor> anchors) {
        X509Certificate[] savedChain = chain;
        int i;
        for (i = 0; i < chain.length; i++) {
            boolean found = false;
            for (int j = i + 1; j < chain.length; j++) {
                if (chain[i].getIssuerDN().equals(chain[j].getSubjectDN())) {
                    found = true;

                    if (j != i + 1) {
                        if (chain == savedChain) {
                            chain = savedChain.clone();
                        }
                        X509Certificate tmp = chain[j];
                        chain[j] = chain[i + 1];
                        chain[i + 1] = tmp;
                    }
                    break;
                }
            }

            if (!found) {
                break;
            }
        }
        // The loop breaks at the latest on the last index, so i becomes the prefix length; for an
        // empty array it is 1, and chain[0] below throws.
        i++;

        int k;
        X509Certificate topCert;
        for (k = 0; k < i; k++) {
            topCert = chain[k];
            TrustAnchor anchor = findSubjectKeyAnchor(trustAnchors, topCert);
            if (anchor != null) {
                anchors.add(anchor);
                break;
            }
        }
        if (k != chain.length) {
            chain = Arrays.copyOf(chain, k);
        }
        // Only when no chain certificate is itself trusted is the anchor that signed the prefix's
        // top looked up.
        if (anchors.isEmpty()) {
            topCert = chain[k - 1];
            TrustAnchor anchor = findIssuerAnchor(trustAnchors, topCert);
            if (anchor != null) {
                anchors.add(anchor);
            }
        }

        return chain;
    }
}
