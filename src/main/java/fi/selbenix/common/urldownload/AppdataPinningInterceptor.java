/*
 * Lets requests to one fixed app data host through only when the TLS peer chain leads to a pinned
 * root. A root is pinned when it is a system root in the Android CA store whose SHA-256
 * fingerprint is in a fixed list. The first constructor call scans that store once and fills two
 * static lists in step: the pinned roots' subject key identifiers and the root certificates
 * themselves. For each request to that host, intercept reads the connection's handshake and walks
 * the peer chain from the leaf. It accepts the first certificate whose authority key identifier
 * names a pinned root and whose signature verifies with a pinned root's key. Accepted chains are
 * cached per instance. The ASN.1 helpers at the end collect object identifier strings from DER
 * data.
 */
package fi.selbenix.common.urldownload;

import fi.selbenix.bouncycastle.asn1.ASN1Encodable;
import fi.selbenix.bouncycastle.asn1.ASN1InputStream;
import fi.selbenix.bouncycastle.asn1.ASN1ObjectIdentifier;
import fi.selbenix.bouncycastle.asn1.ASN1OctetString;
import fi.selbenix.bouncycastle.asn1.ASN1Primitive;
import fi.selbenix.bouncycastle.asn1.ASN1Sequence;
import fi.selbenix.bouncycastle.asn1.DEROctetString;
import fi.selbenix.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import fi.selbenix.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import fi.selbenix.common.Log;
import fi.selbenix.okhttp3.Connection;
import fi.selbenix.okhttp3.Handshake;
import fi.selbenix.okhttp3.Interceptor;
import fi.selbenix.okhttp3.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Interceptor that only lets requests to the app data host through when the
 * peer certificate chain is issued by one of the known system root certificates.
 */
public class AppdataPinningInterceptor implements Interceptor {

    /**
     * Receives the dotted string form of each object identifier, in the order
     * searchObjectForIdentifiers meets them.
     */
    public interface ObjectIdentifierSearchRunnable {
        void onFoundObjectIdentifier(String identifier);
    }

    /**
     * Peer chains this instance has already accepted. A later handshake whose certificate list is
     * equal (element by element, by Certificate.equals on the encoded forms) is accepted without
     * any signature checks.
     */
    public final List<List<Certificate>> mKnownValidCertificateChains;
    /**
     * Subject key identifiers of the pinned roots, shared by all instances and null until the
     * first constructor runs. isMatchingRootCertificateFound iterates it, so an instance must be
     * constructed before that method is called.
     */
    public static List<byte[]> sSystemSubjectKeyIdentifiers = null;
    /**
     * The pinned roots found in the device's system store, used to check signatures.
     */
    private static final List<X509Certificate> sSystemRootCertificates = new CopyOnWriteArrayList<>();

    // SHA-256 fingerprints of the accepted root certificates.
    public static List<byte[]> FINGERPRINTS = Arrays.asList(
        new byte[] { (byte) 0x8e, (byte) 0xcd, (byte) 0xe6, (byte) 0x88, 0x4f, 0x3d, (byte) 0x87, (byte) 0xb1, 0x12, 0x5b, (byte) 0xa3, 0x1a, (byte) 0xc3, (byte) 0xfc, (byte) 0xb1, 0x3d, 0x70, 0x16, (byte) 0xde, 0x7f, 0x57, (byte) 0xcc, (byte) 0x90, 0x4f, (byte) 0xe1, (byte) 0xcb, (byte) 0x97, (byte) 0xc6, (byte) 0xae,  (byte) 0x98, 0x19, 0x6e },
        new byte[] { 0x1b, (byte) 0xa5, (byte) 0xb2, (byte) 0xaa, (byte) 0x8c, 0x65, 0x40, 0x1a, (byte) 0x82, (byte) 0x96, 0x01, 0x18, (byte) 0xf8, 0x0b, (byte) 0xec, 0x4f, 0x62, 0x30, 0x4d, (byte) 0x83, (byte) 0xce, (byte) 0xc4, 0x71, 0x3a, 0x19, (byte) 0xc3, (byte) 0x9c, 0x01, 0x1e, (byte) 0xa4, 0x6d, (byte) 0xb4 },
        new byte[] { 0x18, (byte) 0xce, 0x6c, (byte) 0xfe, 0x7b, (byte) 0xf1, 0x4e, 0x60, (byte) 0xb2, (byte) 0xe3, 0x47, (byte) 0xb8, (byte) 0xdf, (byte) 0xe8, 0x68, (byte) 0xcb, 0x31, (byte) 0xd0, 0x2e, (byte) 0xbb, 0x3a, (byte) 0xda, 0x27, 0x15, 0x69, (byte) 0xf5, 0x03, 0x43, (byte) 0xb4, 0x6d, (byte) 0xb3, (byte) 0xa4 },
        new byte[] { (byte) 0xe3, 0x5d, 0x28, 0x41, (byte) 0x9e, (byte) 0xd0, 0x20, 0x25, (byte) 0xcf, (byte) 0xa6, (byte) 0x90, 0x38, (byte) 0xcd, 0x62, 0x39, 0x62, 0x45, (byte) 0x8d, (byte) 0xa5, (byte) 0xc6, (byte) 0x95, (byte) 0xfb, (byte) 0xde, (byte) 0xa3, (byte) 0xc2, 0x2b, 0x0b, (byte) 0xfb, 0x25, (byte) 0x89, 0x70, (byte) 0x92 },
        new byte[] { 0x16, (byte) 0xaf, 0x57, (byte) 0xa9, (byte) 0xf6, 0x76, (byte) 0xb0, (byte) 0xab, 0x12, 0x60, (byte) 0x95, (byte) 0xaa, 0x5e, (byte) 0xba, (byte) 0xde, (byte) 0xf2, 0x2a, (byte) 0xb3, 0x11, 0x19, (byte) 0xd6, 0x44, (byte) 0xac, (byte) 0x95, (byte) 0xcd, 0x4b, (byte) 0x93, (byte) 0xdb, (byte) 0xf3, (byte) 0xf2, 0x6a, (byte) 0xeb },
        new byte[] { 0x17, (byte) 0x93, (byte) 0x92, 0x7a, 0x06, 0x14, 0x54, (byte) 0x97, (byte) 0x89, (byte) 0xad, (byte) 0xce, 0x2f, (byte) 0x8f, 0x34, (byte) 0xf7, (byte) 0xf0, (byte) 0xb6, 0x6d, 0x0f, 0x3a, (byte)  0xe3, (byte) 0xa3, (byte) 0xb8, 0x4d, 0x21, (byte) 0xec, 0x15, (byte) 0xdb, (byte) 0xba, 0x4f, (byte) 0xad, (byte) 0xc7 },
        new byte[] { 0x52, (byte) 0xf0, (byte) 0xe1, (byte) 0xc4, (byte) 0xe5, (byte) 0x8e, (byte) 0xc6, 0x29, 0x29, 0x1b, 0x60, 0x31, 0x7f, 0x07, 0x46, 0x71, (byte) 0xb8, 0x5d, 0x7e, (byte) 0xa8, 0x0d, 0x5b, 0x07, 0x27, 0x34, 0x63, 0x53, 0x4b, 0x32, (byte) 0xb4, 0x02, 0x34 },
        new byte[] { 0x3e, (byte) 0x90, (byte) 0x99, (byte) 0xb5, 0x01, 0x5e, (byte) 0x8f, 0x48, 0x6c, 0x00, (byte) 0xbc, (byte) 0xea, (byte) 0x9d, 0x11, 0x1e, (byte) 0xe7, 0x21, (byte) 0xfa, (byte) 0xba, 0x35, 0x5a, (byte) 0x89, (byte) 0xbc, (byte) 0xf1, (byte) 0xdf, 0x69, 0x56, 0x1e, 0x3d, (byte) 0xc6, 0x32, 0x5c },
        new byte[] { 0x43, 0x48, (byte) 0xa0, (byte) 0xe9, 0x44, 0x4c, 0x78, (byte) 0xcb, 0x26, 0x5e, 0x05, (byte) 0x8d, 0x5e, (byte) 0x89, 0x44, (byte) 0xb4, (byte) 0xd8, 0x4f, (byte) 0x96, 0x62, (byte) 0xbd, 0x26, (byte) 0xdb, 0x25, 0x7f, (byte) 0x89, 0x34, (byte) 0xa4, 0x43, (byte) 0xc7, 0x01, 0x61 },
        new byte[] { (byte) 0xcb, 0x3c, (byte) 0xcb, (byte) 0xb7, 0x60, 0x31, (byte) 0xe5, (byte) 0xe0, 0x13, (byte) 0x8f, (byte) 0x8d, (byte) 0xd3, (byte) 0x9a, 0x23, (byte) 0xf9, (byte) 0xde, 0x47, (byte) 0xff, (byte) 0xc3, 0x5e, 0x43, (byte) 0xc1, 0x14, 0x4c, (byte) 0xea, 0x27, (byte) 0xd4, 0x6a, 0x5a, (byte) 0xb1, (byte) 0xcb, 0x5f },
        new byte[] { 0x31, (byte) 0xad, 0x66, 0x48, (byte) 0xf8, 0x10, 0x41, 0x38, (byte) 0xc7, 0x38, (byte) 0xf3, (byte) 0x9e, (byte) 0xa4, 0x32, 0x01, 0x33, 0x39, 0x3e, 0x3a, 0x18,  (byte) 0xcc, 0x02, 0x29, 0x6e, (byte) 0xf9, 0x7c, 0x2a, (byte) 0xc9, (byte) 0xef, 0x67, 0x31, (byte) 0xd0 },
        new byte[] { (byte) 0x74, 0x31, (byte) 0xe5, (byte) 0xf4, (byte) 0xc3, (byte) 0xc1, (byte) 0xce, 0x46, (byte) 0x90, 0x77, 0x4f, 0x0b, 0x61, (byte) 0xe0, 0x54, 0x40, (byte) 0x88, 0x3b, (byte) 0xa9, (byte) 0xa0, 0x1e, (byte) 0xd0, 0x0b,  (byte) 0xa6, (byte) 0xab, (byte) 0xd7, (byte) 0x80, 0x6e, (byte) 0xd3, (byte) 0xb1, 0x18, (byte) 0xcf },
        new byte[] { 0x55, 0x2f, 0x7b, (byte) 0xdc, (byte) 0xf1, (byte) 0xa7, (byte) 0xaf, (byte) 0x9e, 0x6c, (byte) 0xe6, 0x72, 0x01, 0x7f, 0x4f, 0x12, (byte) 0xab, (byte) 0xf7, 0x72, 0x40, (byte) 0xc7, (byte) 0x8e, 0x76, 0x1a, (byte) 0xc2, 0x03, (byte) 0xd1, (byte) 0xd9, (byte) 0xd2, 0x0a, (byte) 0xc8, (byte) 0x99, (byte) 0x88 },
        new byte[] { 0x6, (byte) 0x87, 0x26, 0x03, 0x31, (byte) 0xa7, 0x24, 0x03, (byte) 0xd9, 0x09, (byte) 0xf1, 0x05, (byte) 0xe6, (byte) 0x9b, (byte) 0xcf, 0x0d, 0x32, (byte) 0xe1, (byte) 0xbd, 0x24, (byte) 0x93, (byte) 0xff, (byte) 0xc6, (byte) 0xd9, 0x20, 0x6d, 0x11, (byte) 0xbc, (byte) 0xd6, 0x77, 0x07, 0x39 },
        new byte[] { (byte) 0xcb, (byte) 0xb5, 0x22, (byte) 0xd7, (byte) 0xb7, (byte) 0xf1, 0x27, (byte) 0xad, 0x6a, 0x01, 0x13, (byte) 0x86, 0x5b, (byte) 0xdf, 0x1c, (byte) 0xd4, 0x10, 0x2e, 0x7d, 0x07, 0x59, (byte) 0xaf, 0x63, 0x5a, 0x7c,  (byte) 0xf4, 0x72, 0x0d, (byte) 0xc9, 0x63, (byte) 0xc5, 0x3b },
        new byte[] { (byte) 0x96, (byte) 0xbc, (byte) 0xec, 0x06, 0x26, 0x49, 0x76, (byte) 0xf3, 0x74, 0x60, 0x77, (byte) 0x9a, (byte) 0xcf, 0x28, (byte) 0xc5, (byte) 0xa7, (byte) 0xcf, (byte)  0xe8, (byte) 0xa3, (byte) 0xc0, (byte) 0xaa, (byte) 0xe1, 0x1a, (byte) 0x8f, (byte) 0xfc, (byte) 0xee, 0x05, (byte) 0xc0, (byte) 0xbd, (byte) 0xdf, 0x08, (byte) 0xc6 }
    );

    public AppdataPinningInterceptor() {
        // An empty result is still non-null, so later instances don't rescan the store. With no
        // pinned roots found, every chain to the host is rejected.
        if (sSystemSubjectKeyIdentifiers == null) {
            sSystemSubjectKeyIdentifiers = getSystemSubjectKeyIdentifiers();
        }
        mKnownValidCertificateChains = Collections.synchronizedList(new ArrayList<>());
    }

    /**
     * Returns the keyIdentifier field of the authority key identifier extension. Returns null when
     * the extension is absent or cannot be parsed, with the parse error logged.
     */
    public static byte[] getCertificateAuthorityKeyIdentifier(X509Certificate certificate) {
        // OID of the authority key identifier extension
        byte[] keyIdentifier = certificate.getExtensionValue("2.5.29.35");
        if (keyIdentifier == null) {
            return null;
        }
        try {
            // getExtensionValue returns the extension value still wrapped in a DER OCTET STRING,
            // so it is unwrapped before being parsed as the extension structure.
            AuthorityKeyIdentifier authorityKeyIdentifier = AuthorityKeyIdentifier.getInstance(ASN1OctetString.getInstance(keyIdentifier).getOctets());
            return authorityKeyIdentifier.getKeyIdentifier();
        }
        catch (Exception e) {
            Log.error(e);
            return null;
        }
    }

    /**
     * Hashes the certificate's full DER encoding. A null result (encoding or digest failure) makes
     * the store scan skip that certificate.
     */
    public static byte[] getCertificateSha256Fingerprint(X509Certificate certificate) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(certificate.getEncoded());
            return md.digest();
        }
        catch (Exception e) {
            Log.error(e);
            return null;
        }
    }

    /**
     * Same extraction as the authority key identifier helper, but for the subject key identifier
     * extension; returns null when it is absent or unparsable.
     */
    public static byte[] getCertificateSubjectKeyIdentifier(X509Certificate certificate) {
        // OID of the subject key identifier extension
        byte[] keyIdentifier = certificate.getExtensionValue("2.5.29.14");
        if (keyIdentifier == null) {
            return null;
        }
        try {
            SubjectKeyIdentifier subjectKeyIdentifier = SubjectKeyIdentifier.getInstance(ASN1OctetString.getInstance(keyIdentifier).getOctets());
            return subjectKeyIdentifier.getKeyIdentifier();
        }
        catch (Exception e) {
            Log.error(e);
            return null;
        }
    }

    /**
     * Parses only the first ASN.1 object in data and ignores any bytes after it. Malformed input
     * throws IOException to the caller.
     */
    public static ASN1Primitive getDerObject(byte[] data) throws IOException {
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(data)) {
            try (ASN1InputStream asn1InputStream = new ASN1InputStream(inputStream)) {
                return asn1InputStream.readObject();
            }
        }
    }

    /**
     * Loads the Android CA store (load(null, null) must run before aliases can be read) and keeps
     * each system certificate whose fingerprint is listed and that has a subject key identifier.
     * Any exception stops the scan but returns what was collected so far.
     */
    public static List<byte[]> getSystemSubjectKeyIdentifiers() {
        List<byte[]> result = new ArrayList<>();

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
            if (keyStore != null) {
                keyStore.load(null, null);
                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();

                    // Only system aliases are considered, so CA certificates the user installed
                    // can never become pinned roots.
                    if (alias.contains("system")) {
                        X509Certificate certificate = (X509Certificate)keyStore.getCertificate(alias);

                        byte[] sha256Fingerprint = getCertificateSha256Fingerprint(certificate);
                        if (sha256Fingerprint == null) {
                            continue;
                        }

                        boolean isExpectedCertificate = false;
                        for (byte[] expectedFingerprint : FINGERPRINTS) {
                            if (Arrays.equals(expectedFingerprint, sha256Fingerprint)) {
                                isExpectedCertificate = true;
                                break;
                            }
                        }
                        if (!isExpectedCertificate) {
                            continue;
                        }

                        // A listed root without a subject key identifier is dropped entirely,
                        // because chains are matched to roots through that identifier.
                        byte[] subjectKeyIdentifier = getCertificateSubjectKeyIdentifier(certificate);
                        if (subjectKeyIdentifier == null) {
                            continue;
                        }

                        // Both lists grow only here and together, so every stored identifier
                        // belongs to a stored root certificate.
                        result.add(subjectKeyIdentifier);
                        sSystemRootCertificates.add(certificate);
                    }
                }
            }
        }
        catch (Exception e) {
            Log.error(e);
        }

        return result;
    }

    /**
     * True when a certificate in the signed path from the leaf is issued by a pinned root. Throws when
     * there is no connection, no handshake or no certificates.
     */
    private boolean isCertificateValid(Connection connection) throws IOException {
        if (connection == null) {
            throw new IOException("no connection");
        }

        Handshake handshake = connection.handshake();
        if (handshake == null) {
            throw new IOException("no handshake");
        }

        List<Certificate> peerCertificates = handshake.peerCertificates();
        if (peerCertificates.isEmpty()) {
            throw new IOException("no certificates");
        }

        // Cache hit: skips the walk below.
        if (mKnownValidCertificateChains.contains(peerCertificates)) {
            return true;
        }
        else {
            // The chain is followed from the leaf while each certificate is signed by the next.
            // The certificate issued directly by the pinned root is normally the last one the
            // server sends.
            for (int i = 0; i < peerCertificates.size(); ++i) {
                X509Certificate peerCertificate = (X509Certificate)peerCertificates.get(i);
                // Verifies the previous certificate with this one's public key. At the first
                // certificate that does not sign its predecessor, the walk stops, so certificates
                // past a break in the chain are never examined. For example, with [leaf,
                // intermediate], the intermediate is checked only if the leaf verifies against the
                // intermediate's key.
                if (i > 0 && !isSignedBy((X509Certificate)peerCertificates.get(i - 1), peerCertificate)) {
                    break;
                }
                // The identifier comparison alone could be satisfied by any certificate carrying a
                // copied identifier, so a real signature check against the pinned root keys is
                // also required. If the leaf itself is issued by a pinned root, the walk succeeds
                // at index 0.
                if (isMatchingRootCertificateFound(peerCertificate) && isSignedByPinnedRoot(peerCertificate)) {
                    mKnownValidCertificateChains.add(peerCertificates);
                    return true;
                }
            }
        }

        // Reached when the walk ends or breaks without a match; intercept then fails the request.
        return false;
    }

    public static boolean isMatchingRootCertificateFound(X509Certificate certificate) {
        boolean result = false;

        byte[] authorityKeyIdentifier = getCertificateAuthorityKeyIdentifier(certificate);
        for (byte[] systemSubjectKeyIdentifier : sSystemSubjectKeyIdentifiers) {
            if (Arrays.equals(authorityKeyIdentifier, systemSubjectKeyIdentifier)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * True only if certificate's signature verifies with issuer's public key. Any verification
     * exception, from a wrong key to an unsupported algorithm, becomes false.
     */
    private static boolean isSignedBy(X509Certificate certificate, X509Certificate issuer) {
        try {
            certificate.verify(issuer.getPublicKey());
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Tries every pinned root, not only the one whose identifier matched.
     */
    private static boolean isSignedByPinnedRoot(X509Certificate certificate) {
        for (X509Certificate root : sSystemRootCertificates) {
            if (isSignedBy(certificate, root)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses data as DER and returns every object identifier the recursive search reports, in
     * encounter order.
     */
    public static List<String> parseObjectIdentifiers(byte[] data) throws IOException {
        List<String> result = new ArrayList<>();

        searchObjectForIdentifiers(getDerObject(data), identifier -> result.add(identifier));

        return result;
    }

    /**
     * Descends in two ways: the content of a DEROctetString is parsed again as DER, and nested
     * sequences are searched. Identifiers sitting directly in a sequence are reported. Other
     * element types are ignored, including octet strings nested inside a sequence. Example:
     * SEQUENCE { OID 1.2.3, SEQUENCE { OID 4.5 } } reports "1.2.3", then "4.5". Malformed inner
     * DER throws IOException.
     */
    public static void searchObjectForIdentifiers(ASN1Primitive object, ObjectIdentifierSearchRunnable callback) throws IOException {
        if (object instanceof DEROctetString) {
            DEROctetString octetString = (DEROctetString)object;
            searchObjectForIdentifiers(getDerObject(octetString.getOctets()), callback);
        }
        else if (object instanceof ASN1Sequence) {
            ASN1Sequence asn1Sequence = (ASN1Sequence)object;
            for (int i = 0; i < asn1Sequence.size(); ++i) {
                ASN1Encodable encodable = asn1Sequence.getObjectAt(i);
                if (encodable instanceof ASN1Sequence) {
                    searchObjectForIdentifiers((ASN1Sequence)encodable, callback);
                }
                else if (encodable instanceof ASN1ObjectIdentifier) {
                    callback.onFoundObjectIdentifier(encodable.toString());
                }
            }
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {

        String host = chain.request().url().host();
        // Other hosts proceed unchecked. For this host, OkHttp gives application interceptors a
        // null connection, so this check passes only when the interceptor is registered as a
        // network interceptor; otherwise it throws "no connection".
        if ("appdata.publisher.example".equals(host)) {
            if (!isCertificateValid(chain.connection())) {
                throw new IOException("certificate validation failed");
            }
        }

        return chain.proceed(chain.request());
    }

}
