/*
 * Verifies a Merkle Tree Certificate leaf, whose X.509 signature field carries an inclusion proof
 * instead of a signature. verifyMTC parses that proof into extensions, a subtree interval [start,
 * end), inclusion-proof nodes and cosigner signatures. It splits the serial number into a log
 * number (top 16 bits) and a leaf index (low 48 bits), and rebuilds the log entry from the
 * TBSCertificate with the public key replaced by its SHA-256 hash. It hashes the entry as a leaf,
 * folds the proof nodes into a subtree hash and checks the CA's signature over that subtree.
 * Checks on the CA certificate and both validity periods run last, and every failure surfaces as
 * CertificateException.
 */
package org.conscrypt.pqc;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Objects;

import org.conscrypt.util.DerUtils;
import org.conscrypt.util.SerializationException;

public final class MtcVerifier {
    /**
     * Static helpers only; the private constructor prevents instances.
     */
    private MtcVerifier() {}

    /**
     * Verifies the Merkle Tree Certificates (MTC) proof of a given leaf certificate against
     * a trusted CA's trust anchor. The proof resides in the signature field of the
     * X509Certificate.
     *
     * @param leafCert The MTC leaf certificate to verify.
     * @param trustAnchor The trust anchor from the relying party's trust store.
     * @throws CertificateException If any verification step fails.
     */
    public static void verifyMTC(X509Certificate leafCert, TrustAnchor trustAnchor)
            throws CertificateException {
        if (leafCert == null) {
            throw new CertificateException("MTC leaf certificate is null");
        }

        // Verify the signature algorithm matches the MTC algorithm
        if (!MtcUtils.hasMtcSignatureAlgorithm(leafCert)) {
            throw new CertificateException("Unacceptable signature algorithm for MTC: "
                    + leafCert.getSigAlgOID());
        }

        // These bytes are the proof structure, so no signature over the TBSCertificate is checked
        // with a key here; the CA's key is used only on the subtree root.
        byte[] mtcProofBytes = leafCert.getSignature();
        if (mtcProofBytes == null) {
            throw new CertificateException("Missing MTC proof");
        }

        // 1. Parse MTCProof
        ByteBuffer proofBuf = ByteBuffer.wrap(mtcProofBytes);

        // Fields are read in wire order: uint16-prefixed extensions, two uint48 bounds, a
        // uint16-prefixed inclusion proof and uint24-prefixed signatures. Each read advances
        // proofBuf, so the order cannot change.
        int extensionsLen = MtcUtils.readUint16(proofBuf);
        byte[] extensions = MtcUtils.readBytes(proofBuf, extensionsLen);
        MtcUtils.validateExtensions(extensions);

        long start = MtcUtils.readUint48(proofBuf);
        long end = MtcUtils.readUint48(proofBuf);

        int proofLen = MtcUtils.readUint16(proofBuf);
        byte[] inclusionProof = MtcUtils.readBytes(proofBuf, proofLen);

        int signaturesLen = MtcUtils.readUint24(proofBuf);
        byte[] signaturesBytes = MtcUtils.readBytes(proofBuf, signaturesLen);

        // The declared lengths must use up the proof exactly; any leftover byte rejects it.
        if (proofBuf.hasRemaining()) {
            throw new CertificateException("Trailing data in MTC proof");
        }

        BigInteger serialNumber = leafCert.getSerialNumber();
        // The serial must be positive and fit in 64 bits, so longValue() later loses no bits. For
        // example, 0x0002000000000007 becomes log number 2 and index 7.
        if (serialNumber == null || serialNumber.signum() <= 0 || serialNumber.bitLength() > 64) {
            throw new CertificateException("Invalid or missing serial number in MTC certificate");
        }

        if (trustAnchor == null || trustAnchor.getTrustedCert() == null) {
            throw new CertificateException(
                    "No issuing CA trust anchor found for MTC certificate: "
                            + leafCert.getIssuerX500Principal());
        }

        // Verify that the serial number falls within the CA tree's log ID range
        MtcUtils.validateSerialInCaRange(trustAnchor, serialNumber);

        // 2. Extract log_number and index
        int logNumber = extractLogNumber(serialNumber);

        // Validate that subtree boundaries are sane
        validateSubtreeInterval(start, end, proofLen);

        long index = extractIndex(serialNumber, start, end);

        // 3. Verify that the MTC leaf issuer matches trust anchor
        if (!Objects.equals(
                leafCert.getIssuerX500Principal(),
                trustAnchor.getTrustedCert().getSubjectX500Principal())) {
            throw new CertificateException(
                    "MTC leaf issuer does not match CA trust anchor subject");
        }

        // 4. Extract CA cosigner ID and construct Log ID
        byte[] caCosignerId = MtcUtils.extractCaId(trustAnchor);
        // The log ID is built from the CA cosigner ID and the log number taken from the serial,
        // and it is part of what the CA signature must cover.
        byte[] logIdBytes = MtcUtils.getLogId(caCosignerId, logNumber);

        // 5. Construct MerkleTreeCertEntry and calculate leaf hash
        byte[] tbsCertEntryData = constructTbsCertEntryData(leafCert);
        byte[] entry = constructMerkleTreeCertEntry(extensions, tbsCertEntryData);
        byte[] leafHash = computeLeafHash(entry);

        // 6. Calculate Subtree Hash
        byte[] subtreeHash =
                evaluateInclusionProof(inclusionProof, index, start, end, leafHash);

        // 7. Verify the issuing CA's signature over the subtree root
        verifyMtcCaSignedSubtreeRoot(signaturesBytes, trustAnchor, caCosignerId, logIdBytes,
                start, end, subtreeHash);

        // 8. Validate the trust anchor properties
        X509Certificate caCert = trustAnchor.getTrustedCert();
        // The CA certificate is checked only after the proof and signature have passed.
        // checkValidity reports expiry or not-yet-valid with CertificateException subclasses.
        caCert.checkValidity();

        // getBasicConstraints returns -1 when the certificate is not a CA.
        if (caCert.getBasicConstraints() == -1) {
            throw new CertificateException("MTC CA certificate missing BasicConstraints cA=TRUE");
        }

        boolean[] keyUsage = caCert.getKeyUsage();
        // A null array means the KeyUsage extension is absent, which is accepted. Bit 5 is
        // keyCertSign.
        if (keyUsage != null && (keyUsage.length <= 5 || !keyUsage[5])) {
            throw new CertificateException("MTC CA certificate missing keyCertSign KeyUsage");
        }

        // Verify the end-entity certificate validity period
        leafCert.checkValidity();
    }

    /**
     * Requires a non-empty interval that MtcUtils accepts as a subtree, and a proof length that is
     * a whole number of 32-byte SHA-256 nodes.
     */
    private static void validateSubtreeInterval(long start, long end, int proofLen)
            throws CertificateException {
        if (start >= end) {
            throw new CertificateException("Invalid MTC proof subtree interval: start >= end");
        }

        if (!MtcUtils.isValidSubtree(start, end)) {
            throw new CertificateException(
                    "Invalid MTC proof subtree interval [" + start + ", " + end + ")");
        }

        if (proofLen < 0 || (proofLen % 32) != 0) {
            throw new CertificateException("Invalid MTC inclusion proof length: " + proofLen);
        }
    }

    private static int extractLogNumber(BigInteger serialNumber) throws CertificateException {
        // The unsigned shift keeps the top 16 bits as 0..65535 even when bit 63 of the serial is
        // set.
        int logNumber = (int) (serialNumber.longValue() >>> 48);
        if (logNumber == 0) {
            throw new CertificateException("Invalid log_number 0 in MTC serial number");
        }

        return logNumber;
    }

    private static long extractIndex(BigInteger serialNumber, long start, long end)
            throws CertificateException {
        // The low 48 bits give the leaf's position in the log, which must lie inside the proven
        // subtree.
        long index = serialNumber.longValue() & 0xFFFFFFFFFFFFL;
        if (index < start || index >= end) {
            throw new CertificateException(
                    "Certificate index " + index + " is outside MTC proof subtree range [" + start + ", " + end + ")");
        }

        return index;
    }

    private static byte[] constructMerkleTreeCertEntry(byte[] extensions, byte[] tbsCertEntryData)
            throws CertificateException {
        // MerkleTreeCertEntry:
        //   uint16 extensions_length;
        //   opaque extensions<0..2^16-1>;
        //   uint16 type = tbs_cert_entry;
        //   followed by the TBS cert entry data
        int totalLen = 2 + extensions.length + 2 + tbsCertEntryData.length;
        // For example, 10 bytes of extensions and 500 bytes of TBS data give 2+10+2+500 = 514
        // bytes, well under the limit.
        if (totalLen > 65535) {
            throw new CertificateException("MTCLogEntry exceeds maximum size of 65535 bytes");
        }

        // ByteBuffer writes big-endian by default, so putShort emits each uint16 in network byte
        // order.
        ByteBuffer buf = ByteBuffer.allocate(totalLen);

        // Extensions: uint16 length followed by data
        buf.putShort((short) extensions.length);
        buf.put(extensions);

        // CertDataType: tbs_cert_entry (1)
        buf.putShort((short) 1);

        // Data
        buf.put(tbsCertEntryData);

        // The buffer was allocated to exactly totalLen and filled completely, so the backing array
        // is the whole entry.
        return buf.array();
    }

    /**
     * Re-encodes the TBSCertificate contents without their outer SEQUENCE header. The serial
     * number and signature AlgorithmIdentifier are left out, and the SubjectPublicKeyInfo is
     * replaced by its AlgorithmIdentifier plus a SHA-256 of the whole SPKI. Elements are read in
     * DER order from tbsSeq, so each read depends on the one before it.
     */
    private static byte[] constructTbsCertEntryData(X509Certificate leafCert)
            throws CertificateException {
        try {
            ByteBuffer tbsBuf = ByteBuffer.wrap(leafCert.getTBSCertificate());

            // Assert outer SEQUENCE matches
            ByteBuffer tbsSeq = DerUtils.readSequence(tbsBuf);
            if (tbsBuf.hasRemaining()) {
                throw new CertificateException("Trailing data outside TBSCertificate SEQUENCE");
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // 1. Version (DEFAULT v1, OMITTED if V1)
            byte[] versionOpt = DerUtils.readOptionalElement(tbsSeq, 0xA0);
            // When present, the version is copied as its complete [0]-tagged element.
            if (versionOpt != null) {
                out.write(versionOpt, 0, versionOpt.length);
            }

            // 2. Serial Number
            DerUtils.readBigInteger(tbsSeq);

            // 3. Signature AlgorithmIdentifier (must be the MTC algorithm without parameters)
            ByteBuffer sigAlgSeq = DerUtils.readSequence(tbsSeq);
            // The serial number was consumed above without being written. The signature algorithm
            // must be the MTC OID, and any trailing bytes (parameters) reject it.
            String oid = DerUtils.readOid(sigAlgSeq);
            if (!MtcUtils.MTC_SIGNATURE_OID.equals(oid) || sigAlgSeq.hasRemaining()) {
                throw new CertificateException("Invalid TBSCertificate.signature AlgorithmIdentifier");
            }

            // 4. Issuer Name
            byte[] issuer = DerUtils.readSequenceElement(tbsSeq);
            out.write(issuer, 0, issuer.length);

            // 5. Validity
            byte[] validity = DerUtils.readSequenceElement(tbsSeq);
            out.write(validity, 0, validity.length);

            // 6. Subject Name
            byte[] subject = DerUtils.readSequenceElement(tbsSeq);
            out.write(subject, 0, subject.length);

            // 7. SubjectPublicKeyInfo
            byte[] spki = DerUtils.readSequenceElement(tbsSeq);
            ByteBuffer spkiBuf = ByteBuffer.wrap(spki);
            ByteBuffer spkiSeq = DerUtils.readSequence(spkiBuf);

            // a. AlgorithmIdentifier
            byte[] spkiAlg = DerUtils.readSequenceElement(spkiSeq);
            out.write(spkiAlg, 0, spkiAlg.length);

            // b. The public key is replaced by the hash of the whole SubjectPublicKeyInfo:
            // subjectPublicKeyHash OCTET STRING SIZE (32)
            byte[] spkiHash = MtcUtils.sha256(spki);
            out.write(0x04); // OCTET STRING tag
            // A single length byte is valid DER here because the 32-byte hash length is below 128.
            out.write(spkiHash.length); // OCTET STRING length
            out.write(spkiHash, 0, spkiHash.length);

            // 8. Append remaining elements (issuerUniqueID, subjectUniqueID, extensions) unchanged.
            byte[] rest = new byte[tbsSeq.remaining()];
            // Whatever follows the SPKI is copied verbatim.
            tbsSeq.get(rest);
            out.write(rest, 0, rest.length);

            return out.toByteArray();
        } catch (SerializationException e) {
            // DER parse failures are rethrown as CertificateException so callers see one exception
            // type.
            throw new CertificateException("Failed to parse TBSCertificate DER", e);
        }
    }

    private static byte[] computeLeafHash(byte[] mtcEntry) throws CertificateException {
        MessageDigest sha256 = MtcUtils.getSha256Digest();
        // The 0x00 prefix separates leaf hashes from interior-node hashes, which use 0x01.
        sha256.update((byte) 0x00); // leaf_data marker byte
        return sha256.digest(mtcEntry);
    }

    private static byte[] evaluateInclusionProof(
            byte[] inclusionProof, long index, long start, long end, byte[] leafHash)
            throws CertificateException {
        // fn is the leaf's position inside the subtree and sn is the last position. For [0,4) and
        // index 2: fn=2, sn=3. The first node p1 takes the left branch, giving r=H(01,r,p1), fn=1,
        // sn=1. The second node p2 takes the right branch, giving r=H(01,p2,r), fn=0, sn=0. Both
        // nodes are used and sn ends at 0.
        long fn = index - start;
        long sn = end - start - 1;
        byte[] r = leafHash;

        ByteBuffer proofBuf = ByteBuffer.wrap(inclusionProof);
        while (proofBuf.hasRemaining()) {
            // Once sn is 0 the root has been reached, so any further node makes the proof too
            // long.
            if (sn == 0) {
                throw new CertificateException("Inclusion proof contains too many nodes");
            }

            if (proofBuf.remaining() < 32) {
                throw new CertificateException("Invalid inclusion proof node length");
            }

            byte[] p = new byte[32];
            proofBuf.get(p);

            // A fresh digest is taken for each node, so no state carries over between levels.
            MessageDigest sha256 = MtcUtils.getSha256Digest();
            sha256.update((byte) 0x01); // node_data marker byte

            // An even fn below sn is a left child, so the proof node is its right sibling.
            if ((fn & 1) == 0 && fn != sn) {
                sha256.update(r);
                sha256.update(p);
                r = sha256.digest();
            } else {
                sha256.update(p);
                sha256.update(r);
                r = sha256.digest();
                // On the right edge of an unbalanced subtree, fn==sn can be even. For [0,3) and
                // index 2, fn=sn=2; this loop shifts them to 1 before the common shift, so one
                // node reaches the root.
                while ((fn & 1) == 0) {
                    fn >>>= 1;
                    sn >>>= 1;
                }
            }
            fn >>>= 1;
            sn >>>= 1;
        }

        // A nonzero sn here means the proof ended before reaching the subtree root.
        if (sn != 0) {
            throw new CertificateException("Inclusion proof incomplete: remaining sn=" + sn);
        }

        return r; // Return 32-byte subtree hash
    }

    private static void verifyMtcCaSignedSubtreeRoot(
            byte[] signatures,
            TrustAnchor trustAnchor,
            byte[] caCosignerId,
            byte[] logIdBytes,
            long start,
            long end,
            byte[] subtreeHash)
            throws CertificateException {
        // Picks the signature tagged with the CA cosigner ID out of the signature list. It
        // verifies that signature with the trust anchor's public key and algorithm over the log
        // ID, the interval and the subtree hash.
        if (signatures == null || signatures.length == 0) {
            throw new CertificateException("MTC proof contains no signatures");
        }

        PublicKey caPublicKey = trustAnchor.getTrustedCert().getPublicKey();
        if (caPublicKey == null) {
            throw new CertificateException("No public key found for MTC trust anchor");
        }

        byte[] caSig = MtcUtils.findCaSignature(signatures, caCosignerId);
        if (caSig == null) {
            throw new CertificateException("No signature from issuing CA found in MTC proof");
        }

        String sigAlg = MtcUtils.extractCaSigAlg(trustAnchor);
        MtcUtils.verifySignedSubtreeRoot(
                caPublicKey, sigAlg, caCosignerId, logIdBytes, start, end, subtreeHash, caSig);
    }
}
