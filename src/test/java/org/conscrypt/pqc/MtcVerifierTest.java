/*
 * Issues a test CA whose subject carries the trust anchor ID 32473.1 and whose CA extension names
 * ECDSA with SHA-256 and the serial range of log 1. It then issues leaf certificates whose
 * signatureValue is an MTC proof, and checks that MtcVerifier.verifyMTC accepts a correct one and
 * refuses five broken ones. leaf assembles the entry from the TBS fields, hashes it into a Merkle
 * tree with filler leaves, collects its inclusion path through root and signs the subtree message
 * with a chosen key. issueCa runs once and the tests only read its fields.
 */
package org.conscrypt.pqc;

import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

public class MtcVerifierTest {
    /**
     * Serials of log 1 are LOG_1 | index, with the index in the low 48 bits; the CA range is
     * [LOG_1, 2 * LOG_1 - 1].
     */
    private static final long LOG_1 = 1L << 48;
    /**
     * The base-128 form of 32473.1, as extractCaId derives it from the CA subject.
     */
    private static final byte[] CA_ID = {(byte) 0x81, (byte) 0xFD, 0x59, 0x01};
    private static final byte[] NO_EXTENSIONS = {};
    /**
     * Validity runs from a day before now to a day after, in milliseconds.
     */
    private static final Date NOT_BEFORE = new Date(System.currentTimeMillis() - 86400000L);
    private static final Date NOT_AFTER = new Date(System.currentTimeMillis() + 86400000L);

    private static KeyPair caKeys;
    private static X509Certificate ca;

    @BeforeClass
    public static void issueCa() throws Exception {
        caKeys = ecKeys();
        X500Name subject = new X500Name(new RDN[] {new RDN(
                new ASN1ObjectIdentifier("1.3.6.1.4.1.44363.47.1"), new DERUTF8String("32473.1"))});
        // The order matches what MtcUtils reads: one SEQUENCE skipped, then the signature
        // algorithm, then the minimum and maximum serial.
        ASN1Encodable range = new DERSequence(new ASN1Encodable[] {
                new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256),
                new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256),
                new ASN1Integer(LOG_1), new ASN1Integer(2 * LOG_1 - 1)});
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.ONE,
                NOT_BEFORE, NOT_AFTER, subject, caKeys.getPublic())
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
                .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign))
                .addExtension(new ASN1ObjectIdentifier("1.3.6.1.4.1.44363.47.2"), true, range);
        ca = new JcaX509CertificateConverter().getCertificate(builder.build(
                new JcaContentSignerBuilder("SHA256withECDSA").build(caKeys.getPrivate())));
    }

    @Test
    public void verifiesProofAndCaSignature() throws Exception {
        // Index 13 lies in the valid subtree [8, 16) at position 5.
        MtcVerifier.verifyMTC(leaf(LOG_1 | 13, 8, 16, NO_EXTENSIONS, caKeys.getPrivate(), false),
                new TrustAnchor(ca, null));
    }

    @Test
    public void refusesBrokenProofs() throws Exception {
        PrivateKey caKey = caKeys.getPrivate();
        // Type 2 with an empty body, then type 1, which breaks the ascending order.
        byte[] unordered = {0, 2, 0, 0, 0, 1, 0, 0};
        // In turn: a flipped proof node, a subtree signed by an unrelated key, a serial in log 2
        // above the CA range, the invalid subtree [6, 10), and unordered extensions.
        X509Certificate[] broken = {
                leaf(LOG_1 | 13, 8, 16, NO_EXTENSIONS, caKey, true),
                leaf(LOG_1 | 13, 8, 16, NO_EXTENSIONS, ecKeys().getPrivate(), false),
                leaf(2 * LOG_1 | 13, 8, 16, NO_EXTENSIONS, caKey, false),
                leaf(LOG_1 | 7, 6, 10, NO_EXTENSIONS, caKey, false),
                leaf(LOG_1 | 13, 8, 16, unordered, caKey, false)};
        for (X509Certificate leaf : broken) {
            assertThrows(CertificateException.class,
                    () -> MtcVerifier.verifyMTC(leaf, new TrustAnchor(ca, null)));
        }
    }

    /**
     * Issues a leaf whose signature value is the proof of its entry, at the index in the low 48 bits
     * of its serial, in the subtree [start, end), signed by subtreeKey.
     */
    private static X509Certificate leaf(long serial, long start, long end, byte[] extensions,
            PrivateKey subtreeKey, boolean changeProofNode) throws Exception {
        // An AlgorithmIdentifier with the MTC OID and no parameters, as hasMtcSignatureAlgorithm
        // requires.
        AlgorithmIdentifier mtc =
                new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.3.6.1.5.5.7.6.67"));
        // Produces an empty signature; the builder is used only to obtain the TBS, and the real
        // certificate is assembled later.
        ContentSigner noSignature = new ContentSigner() {
            @Override
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return mtc;
            }

            @Override
            public OutputStream getOutputStream() {
                return new ByteArrayOutputStream();
            }

            @Override
            public byte[] getSignature() {
                return new byte[0];
            }
        };
        // The issuer is the CA's subject, read from its encoding.
        TBSCertificate tbs = new JcaX509v3CertificateBuilder(
                X500Name.getInstance(ca.getSubjectX500Principal().getEncoded()),
                BigInteger.valueOf(serial), NOT_BEFORE, NOT_AFTER, new X500Name("CN=leaf"),
                ecKeys().getPublic())
                .addExtension(Extension.basicConstraints, false, new BasicConstraints(false))
                .build(noSignature).toASN1Structure().getTBSCertificate();
        ByteArrayOutputStream entry = new ByteArrayOutputStream();
        // Entry: uint16-prefixed extensions, the two-byte value 1, then the TBS version, issuer,
        // validity, subject and key algorithm, then an OCTET STRING (04 20) holding the SHA-256 of
        // the public key info, then the TBS extensions under tag [3].
        put(entry, extensions.length, 2);
        entry.write(extensions);
        put(entry, 1, 2);
        entry.write(new DERTaggedObject(true, 0, tbs.getVersion()).getEncoded());
        entry.write(tbs.getIssuer().getEncoded());
        entry.write(tbs.getValidity().getEncoded());
        entry.write(tbs.getSubject().getEncoded());
        entry.write(tbs.getSubjectPublicKeyInfo().getAlgorithm().getEncoded());
        entry.write(new byte[] {0x04, 0x20});
        entry.write(sha256(tbs.getSubjectPublicKeyInfo().getEncoded()));
        entry.write(new DERTaggedObject(true, 3, tbs.getExtensions()).getEncoded());

        byte[][] leaves = new byte[(int) (end - start)][];
        for (int i = 0; i < leaves.length; i++) {
            // Filler leaves are hashes of the single byte i, so every leaf differs.
            leaves[i] = sha256(new byte[] {(byte) i});
        }
        // The position inside the subtree: 13 - 8 = 5.
        int index = (int) ((serial & 0xFFFFFFFFFFFFL) - start);
        // Leaf hashes take a 0x00 prefix; interior nodes use 0x01.
        leaves[index] = sha256(new byte[] {0x00}, entry.toByteArray());
        ByteArrayOutputStream path = new ByteArrayOutputStream();
        // The path is written from the leaf's sibling upward: for 8 leaves and index 5 it is
        // leaves[4], then the hash of [6, 8), then the hash of [0, 4), 96 bytes in all.
        byte[] root = root(leaves, 0, leaves.length, index, path);
        byte[] nodes = path.toByteArray();
        if (changeProofNode) {
            // Flipping one bit of the leaf-level sibling changes the root the verifier computes.
            nodes[0] ^= 1;
        }

        ByteArrayOutputStream message = new ByteArrayOutputStream();
        // The label, the length-prefixed CA name, timestamp 0 and the length-prefixed log origin.
        message.write(("subtree/v1\n\0\27oid/1.3.6.1.4.1.32473.1\0\0\0\0\0\0\0\0"
                + "\33oid/1.3.6.1.4.1.32473.1.0.1").getBytes(StandardCharsets.US_ASCII));
        // Start and end as 8-byte big-endian values, then the root, matching
        // verifySignedSubtreeRoot.
        put(message, start, 8);
        put(message, end, 8);
        message.write(root);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(subtreeKey);
        signer.update(message.toByteArray());
        byte[] signature = signer.sign();

        ByteArrayOutputStream proof = new ByteArrayOutputStream();
        put(proof, extensions.length, 2);
        proof.write(extensions);
        // Start and end take 6 bytes each here, against 8 in the signed message.
        put(proof, start, 6);
        put(proof, end, 6);
        put(proof, nodes.length, 2);
        proof.write(nodes);
        // uint24 length of the signature list: one entry of 1 ID-length byte, 4 ID bytes, 2
        // signature-length bytes and the signature.
        put(proof, 1 + CA_ID.length + 2 + signature.length, 3);
        put(proof, CA_ID.length, 1);
        proof.write(CA_ID);
        put(proof, signature.length, 2);
        proof.write(signature);
        // The proof rides as the BIT STRING signatureValue after the TBS and the MTC algorithm.
        byte[] certificate = new DERSequence(
                new ASN1Encodable[] {tbs, mtc, new DERBitString(proof.toByteArray())}).getEncoded();
        // The certificate is parsed here and its signature is not checked during parsing.
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate));
    }

    /** The Merkle tree hash of leaves[from, to); writes the inclusion proof of leaves[index]. */
    private static byte[] root(byte[][] leaves, int from, int to, int index,
            ByteArrayOutputStream path) throws Exception {
        if (to - from == 1) {
            return leaves[from];
        }
        // Splits at the largest power of two below the size: 8 leaves split 4 + 4, 5 leaves 4 + 1.
        int split = from + Integer.highestOneBit(to - from - 1);
        boolean inLeft = index < split;
        // The subtree without the index writes its nodes into this throwaway stream, so only the
        // index's side adds to the path.
        ByteArrayOutputStream unused = new ByteArrayOutputStream();
        byte[] left = root(leaves, from, split, index, inLeft ? path : unused);
        byte[] right = root(leaves, split, to, index, inLeft ? unused : path);
        // Each level's sibling is written after the deeper levels, which orders the path
        // bottom-up.
        path.write(inLeft ? right : left);
        return sha256(new byte[] {0x01}, left, right);
    }

    private static byte[] sha256(byte[]... parts) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (byte[] part : parts) {
            digest.update(part);
        }
        return digest.digest();
    }

    private static void put(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = bytes - 1; i >= 0; i--) {
            // Big-endian; write(int) keeps the low 8 bits, so put(out, 258, 2) writes 01 02.
            out.write((int) (value >>> (8 * i)));
        }
    }

    private static KeyPair ecKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // 256-bit EC keys, as used with SHA256withECDSA.
        generator.initialize(256);
        return generator.generateKeyPair();
    }
}
