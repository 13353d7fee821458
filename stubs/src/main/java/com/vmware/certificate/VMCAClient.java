/*
 * Stand-in for the client of the machine's certificate authority (outside code, a service of the
 * machine). It is a small working authority of its own that keeps its state in files under the
 * folder that the system property vmca.dir names (by default stubs/data/vmca under the working
 * folder):
 *   root.pem, root.key   the signing root (certificate chain, PKCS#8 key); made on first use
 *   roots/               earlier roots, kept so that their certificates can still be revoked
 *   certs/               the certificates it knows of (issued by it, or revoked), by thumbprint
 *   revoked.properties   thumbprint = revocation time (milliseconds)
 */
package com.vmware.certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class VMCAClient implements Iterable<X509Certificate> {

    /** Which certificates iterator() walks. */
    public enum certFilters {
        ACTIVE_CERTIFICATES, REVOKED_CERTIFICATES, EXPIRED_CERTIFICATES, ALL_CERTIFICATES
    }

    private static final long DAY = 24L * 60 * 60 * 1000;

    private final String _domain;
    private final String _server;
    private final File _dir;
    private certFilters _filter = certFilters.ALL_CERTIFICATES;

    /**
     * Connects as the given account to the authority of the given server. The stand-in serves the
     * authority kept in its folder; the password is not checked.
     */
    public VMCAClient(String user, String domain, String password, String server) {
        _domain = domain;
        _server = server;
        _dir = new File(System.getProperty("vmca.dir", "stubs/data/vmca"));
    }

    public synchronized void setEnumFilter(certFilters filter) {
        _filter = filter;
    }

    /**
     * The certificates that the filter last set selects, read from the folder now.
     */
    @Override
    public synchronized Iterator<X509Certificate> iterator() {
        List<X509Certificate> result = new ArrayList<X509Certificate>();
        try {
            Properties revoked = readRevoked();
            Date now = new Date();
            File[] files = new File(_dir, "certs").listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                X509Certificate cert = readCertificates(files[i]).get(0);
                boolean isRevoked = revoked.containsKey(thumbprint(cert));
                boolean isExpired = cert.getNotAfter().before(now);
                boolean isActive = !isRevoked && !isExpired && !cert.getNotBefore().after(now);
                if (_filter == certFilters.ALL_CERTIFICATES
                        || (_filter == certFilters.REVOKED_CERTIFICATES && isRevoked)
                        || (_filter == certFilters.EXPIRED_CERTIFICATES && isExpired && !isRevoked)
                        || (_filter == certFilters.ACTIVE_CERTIFICATES && isActive)) {
                    result.add(cert);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Certificate authority store not readable: " + _dir, e);
        }
        return result.iterator();
    }

    /**
     * The chain of the signing root, the root first.
     */
    public synchronized X509Certificate[] getRootCertificates() throws Exception {
        ensureRoot();
        return readCertificates(new File(_dir, "root.pem")).toArray(new X509Certificate[0]);
    }

    /**
     * The signing root itself, the first of its chain.
     */
    public synchronized X509Certificate getRootCertificate() throws Exception {
        return getRootCertificates()[0];
    }

    /**
     * Revokes a certificate that one of this authority's roots, current or earlier, signed.
     */
    public synchronized void revokeCertificate(X509Certificate certificate) throws Exception {
        ensureRoot();
        List<X509Certificate> roots = readCertificates(new File(_dir, "root.pem"));
        File[] earlier = new File(_dir, "roots").listFiles();
        for (int i = 0; earlier != null && i < earlier.length; i++) {
            roots.addAll(readCertificates(earlier[i]));
        }
        boolean issued = false;
        for (X509Certificate root : roots) {
            if (root.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
                try {
                    certificate.verify(root.getPublicKey());
                    issued = true;
                    break;
                } catch (Exception e) {
                    // signed by another key of the same name: try the next root
                }
            }
        }
        if (!issued) {
            throw new CertificateException("Certificate not issued by this authority: "
                    + certificate.getSubjectX500Principal());
        }
        String thumbprint = thumbprint(certificate);
        writePem(new File(new File(_dir, "certs"), thumbprint + ".pem"), certificate);
        Properties revoked = readRevoked();
        if (!revoked.containsKey(thumbprint)) {
            revoked.setProperty(thumbprint, Long.toString(System.currentTimeMillis()));
            try (OutputStream out = new FileOutputStream(new File(_dir, "revoked.properties"))) {
                revoked.store(out, "Revoked certificates: thumbprint = revocation time");
            }
        }
    }

    /**
     * Makes the given CA certificate chain and its key the signing root. The earlier root is kept
     * under roots/.
     */
    public synchronized void addRootCertificate(X509Certificate[] chain, PrivateKey key) throws Exception {
        if (chain == null || chain.length == 0) {
            throw new CertificateException("No root certificate given");
        }
        if (chain[0].getBasicConstraints() < 0) {
            throw new CertificateException("Not a CA certificate: " + chain[0].getSubjectX500Principal());
        }
        chain[0].checkValidity();
        // The key must be the one of the certificate: sign with it and check with the certificate.
        String algorithm = "SHA256with" + key.getAlgorithm();
        Signature signer = Signature.getInstance(algorithm);
        signer.initSign(key);
        byte[] probe = "vmca root key probe".getBytes(StandardCharsets.UTF_8);
        signer.update(probe);
        byte[] signature = signer.sign();
        Signature verifier = Signature.getInstance(algorithm);
        verifier.initVerify(chain[0].getPublicKey());
        verifier.update(probe);
        if (!verifier.verify(signature)) {
            throw new CertificateException("The private key does not belong to " + chain[0].getSubjectX500Principal());
        }
        File root = new File(_dir, "root.pem");
        if (root.isFile()) {
            File roots = new File(_dir, "roots");
            roots.mkdirs();
            Files.copy(root.toPath(), new File(roots, thumbprint(readCertificates(root).get(0)) + ".pem").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        writePem(new File(_dir, "root.key"), key);
        writePem(root, (Object[])chain);
    }

    /**
     * Issues a certificate for the key pair of the request, signed by the root, valid from start
     * to end.
     */
    public synchronized X509Certificate getCertificate(Request request, KeyPair keyPair, Date start, Date end)
            throws Exception {
        ensureRoot();
        X509Certificate root = readCertificates(new File(_dir, "root.pem")).get(0);
        PrivateKey rootKey = readKey(new File(_dir, "root.key"));
        BigInteger serial = new BigInteger(64, new SecureRandom());
        X500Name subject = new X500Name("O=" + _domain + ", CN=" + serial.toString(16));
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(root, serial, start, end, subject,
                keyPair.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        X509Certificate cert = sign(builder, rootKey);
        writePem(new File(new File(_dir, "certs"), thumbprint(cert) + ".pem"), cert);
        return cert;
    }

    /** Makes a self-signed root when the folder has none yet, as an authority does when set up. */
    private void ensureRoot() throws Exception {
        if (new File(_dir, "root.pem").isFile()) {
            return;
        }
        KeyPair keyPair = new Request().createKeyPair(2048);
        X500Name name = new X500Name("OU=" + _server + ", O=" + _domain + ", CN=CA");
        Date now = new Date();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name,
                BigInteger.valueOf(now.getTime()), new Date(now.getTime() - DAY),
                new Date(now.getTime() + 3650 * DAY), name, keyPair.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(0));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        X509Certificate root = sign(builder, keyPair.getPrivate());
        writePem(new File(_dir, "root.key"), keyPair.getPrivate());
        writePem(new File(_dir, "root.pem"), root);
    }

    private static X509Certificate sign(JcaX509v3CertificateBuilder builder, PrivateKey key) throws Exception {
        String algorithm = "SHA256with" + key.getAlgorithm();
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder(algorithm).build(key)));
    }

    private Properties readRevoked() throws IOException {
        Properties revoked = new Properties();
        File file = new File(_dir, "revoked.properties");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                revoked.load(in);
            }
        }
        return revoked;
    }

    private static List<X509Certificate> readCertificates(File file) throws Exception {
        List<X509Certificate> result = new ArrayList<X509Certificate>();
        try (InputStream in = new FileInputStream(file)) {
            for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                result.add((X509Certificate)cert);
            }
        }
        return result;
    }

    private static PrivateKey readKey(File file) throws Exception {
        String pem = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        try (PEMParser parser = new PEMParser(new StringReader(pem))) {
            return new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo)parser.readObject());
        }
    }

    private static void writePem(File file, Object... objects) throws IOException {
        file.getParentFile().mkdirs();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
                JcaPEMWriter pem = new JcaPEMWriter(out)) {
            for (Object object : objects) {
                pem.writeObject(object instanceof PrivateKey
                        ? new JcaPKCS8Generator((PrivateKey)object, null) : object);
            }
        }
    }

    private static String thumbprint(X509Certificate cert) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(cert.getEncoded());
        return String.format("%040x", new BigInteger(1, digest));
    }
}
