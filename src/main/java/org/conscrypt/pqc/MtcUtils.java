/*
 * Parses the binary MTC proof fields, big-endian fixed-width integers and length-prefixed byte
 * strings read from a ByteBuffer, each failing with CertificateException on truncation. It also
 * reads the CA's ID, subtree signature algorithm and serial range from the trust anchor
 * certificate through DerUtils, rewrapping SerializationException as CertificateException, and
 * verifies the CA's signature over a subtree root. IDs travel as base-128 RELATIVE-OID bytes:
 * extractCaId builds one from the dotted subject attribute, getLogId appends 0 and the log number,
 * and oidName turns either back into a dotted name for the signed message. All members are static
 * and keep no state.
 */
package org.conscrypt.pqc;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.conscrypt.util.DerUtils;
import org.conscrypt.util.SerializationException;

/**
 * Helpers of {@link MtcVerifier}: reading the MTC proof, the CA's identity and range, and checking
 * the CA's signature over a subtree root.
 */
final class MtcUtils {
    /**
     * Compared with a certificate's signature algorithm OID in hasMtcSignatureAlgorithm.
     */
    static final String MTC_SIGNATURE_OID = "1.3.6.1.5.5.7.6.67";
    /** Subject attribute holding the CA's trust anchor ID as a dotted UTF8String. */
    private static final String CA_ID_ATTRIBUTE_OID = "1.3.6.1.4.1.44363.47.1";
    /** CA extension: SEQUENCE { logHash, sigAlg AlgorithmIdentifier, minSerial, maxSerial }. */
    private static final String CA_EXTENSION_OID = "1.3.6.1.4.1.44363.47.2";

    private MtcUtils() {}

    /**
     * At most 16 bits, so the cast to int keeps the value exact and non-negative.
     */
    static int readUint16(ByteBuffer buf) throws CertificateException {
        return (int) readUint(buf, 2);
    }

    /**
     * At most 24 bits, so the cast to int is exact.
     */
    static int readUint24(ByteBuffer buf) throws CertificateException {
        return (int) readUint(buf, 3);
    }

    /**
     * 48 bits always fit in a non-negative long.
     */
    static long readUint48(ByteBuffer buf) throws CertificateException {
        return readUint(buf, 6);
    }

    static byte[] readBytes(ByteBuffer buf, int n) throws CertificateException {
        // Checking before get turns a short buffer into CertificateException instead of
        // BufferUnderflowException and leaves the position unmoved.
        if (n > buf.remaining()) {
            throw new CertificateException("MTC data truncated");
        }
        byte[] bytes = new byte[n];
        buf.get(bytes);
        return bytes;
    }

    /** Checks that the entry extensions parse fully and that their types strictly ascend. */
    static void validateExtensions(byte[] extensions) throws CertificateException {
        ByteBuffer buf = ByteBuffer.wrap(extensions);
        // Starting at -1 lets type 0 come first; an equal type counts as out of order, so
        // duplicates are refused.
        int previousType = -1;
        while (buf.hasRemaining()) {
            int type = readUint16(buf);
            if (type <= previousType) {
                throw new CertificateException("MTC extensions not in ascending order");
            }
            // The body is skipped; readBytes throws if its declared length runs past the end. For
            // {0,2,0,0, 0,1,0,0} type 2 has an empty body, then type 1 is not above 2 and fails.
            readBytes(buf, readUint16(buf));
            previousType = type;
        }
    }

    /** True when start < end and start is a multiple of BIT_CEIL(end - start). */
    static boolean isValidSubtree(long start, long end) {
        if (start >= end) {
            return false;
        }
        long size = end - start;
        // Rounds size up to a power of two: size 4 stays 4, size 5 becomes 8.
        long bitCeil = Long.highestOneBit(size);
        if (bitCeil < size) {
            bitCeil <<= 1;
        }
        // [8, 16) has size 8 and 8 % 8 == 0, so it is valid; [6, 10) has size 4 and 6 % 4 == 2, so
        // it is not.
        return start % bitCeil == 0;
    }

    /** Returns the CA ID in binary (RELATIVE-OID contents) form, read from the CA's subject. */
    static byte[] extractCaId(TrustAnchor trustAnchor) throws CertificateException {
        byte[] subject = trustAnchor.getTrustedCert().getSubjectX500Principal().getEncoded();
        String dottedId;
        try {
            // Name SEQUENCE, then its first RDN SET (tag 0x31), then the first attribute; the
            // leftover checks require exactly one RDN holding exactly one attribute with the CA ID
            // OID.
            ByteBuffer name = DerUtils.readSequence(ByteBuffer.wrap(subject));
            ByteBuffer rdn = DerUtils.readElement(name, 0x31);
            ByteBuffer attribute = DerUtils.readSequence(rdn);
            if (name.hasRemaining() || rdn.hasRemaining()
                    || !CA_ID_ATTRIBUTE_OID.equals(DerUtils.readOid(attribute))) {
                throw new CertificateException("MTC CA subject is not a single trust anchor ID");
            }
            // Tag 0x0C is UTF8String; any other string type fails the parse.
            ByteBuffer value = DerUtils.readElement(attribute, 0x0C);
            dottedId = StandardCharsets.UTF_8.decode(value).toString();
        } catch (SerializationException e) {
            throw new CertificateException("Failed to parse MTC CA subject", e);
        }
        ByteArrayOutputStream id = new ByteArrayOutputStream();
        // The -1 limit keeps trailing empty pieces, so "1.2." or "" fail the digit check instead
        // of being dropped.
        for (String component : dottedId.split("\\.", -1)) {
            // At most 18 digits keeps Long.parseLong below the long range.
            if (!component.matches("[0-9]{1,18}")) {
                throw new CertificateException("Invalid MTC CA ID: " + dottedId);
            }
            // "32473.1" encodes as 81 FD 59 (32473 = 1*16384 + 125*128 + 89) followed by 01.
            writeComponent(id, Long.parseLong(component));
        }
        return id.toByteArray();
    }

    /** Returns the log ID: the CA ID followed by the components 0 and the log number. */
    static byte[] getLogId(byte[] caId, int logNumber) {
        // CA ID 81 FD 59 01 gives 81 FD 59 01 00 01, the dotted form 32473.1.0.1 for log 1.
        ByteArrayOutputStream logId = new ByteArrayOutputStream();
        logId.write(caId, 0, caId.length);
        writeComponent(logId, 0);
        writeComponent(logId, logNumber);
        return logId.toByteArray();
    }

    static void validateSerialInCaRange(TrustAnchor trustAnchor, BigInteger serial)
            throws CertificateException {
        try {
            // The extension is read fresh for each call; nothing is cached between calls.
            ByteBuffer extension = readCaExtension(trustAnchor);
            // Skips the first two SEQUENCEs, logHash and sigAlg, to reach the two INTEGERs.
            DerUtils.readSequence(extension);
            DerUtils.readSequence(extension);
            BigInteger minSerial = DerUtils.readBigInteger(extension);
            BigInteger maxSerial = DerUtils.readBigInteger(extension);
            // Both bounds are inclusive.
            if (serial.compareTo(minSerial) < 0 || serial.compareTo(maxSerial) > 0) {
                throw new CertificateException("MTC serial number outside the CA's range");
            }
        } catch (SerializationException e) {
            throw new CertificateException("Failed to parse MTC CA extension", e);
        }
    }

    /** Returns the OID of the CA's subtree signature algorithm, in dotted form. */
    static String extractCaSigAlg(TrustAnchor trustAnchor) throws CertificateException {
        try {
            ByteBuffer extension = readCaExtension(trustAnchor);
            DerUtils.readSequence(extension);
            // The second SEQUENCE is the AlgorithmIdentifier; only its OID is read and any
            // parameters are ignored.
            return DerUtils.readOid(DerUtils.readSequence(extension));
        } catch (SerializationException e) {
            throw new CertificateException("Failed to parse MTC CA extension", e);
        }
    }

    static MessageDigest getSha256Digest() throws CertificateException {
        try {
            // A new instance on each call, so callers never share digest state.
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new CertificateException("SHA-256 not available", e);
        }
    }

    static byte[] sha256(byte[] data) throws CertificateException {
        return getSha256Digest().digest(data);
    }

    /**
     * Returns the signature whose cosigner ID is caId from a list of {uint8-length cosigner ID,
     * uint16-length signature}, or null when there is none.
     */
    static byte[] findCaSignature(byte[] signatures, byte[] caId) throws CertificateException {
        ByteBuffer buf = ByteBuffer.wrap(signatures);
        byte[] found = null;
        while (buf.hasRemaining()) {
            // One-byte ID length, 0 to 255.
            int idLength = (int) readUint(buf, 1);
            if (idLength == 0) {
                throw new CertificateException("Empty cosigner ID in MTC proof");
            }
            byte[] cosignerId = readBytes(buf, idLength);
            byte[] signature = readBytes(buf, readUint16(buf));
            // Only the first match is kept, yet later entries are still parsed, so a malformed
            // tail fails the whole list.
            if (found == null && Arrays.equals(cosignerId, caId)) {
                found = signature;
            }
        }
        return found;
    }

    /** Checks the CA's signature over the subtree [start, end) with the given hash. */
    static void verifySignedSubtreeRoot(PublicKey publicKey, String sigAlg, byte[] caId,
            byte[] logId, long start, long end, byte[] subtreeHash, byte[] signature)
            throws CertificateException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        // "subtree/v1", a newline and a NUL: 12 ASCII bytes.
        byte[] label = "subtree/v1\n\0".getBytes(StandardCharsets.US_ASCII);
        message.write(label, 0, label.length);
        // Each name gets a one-byte length prefix; "oid/1.3.6.1.4.1.32473.1" is 23 bytes long.
        writeName(message, oidName(caId));
        // Eight zero bytes sit between the CA name and the log name.
        writeUint64(message, 0);
        writeName(message, oidName(logId));
        // Start and end as 8-byte big-endian values, then the raw subtree hash.
        writeUint64(message, start);
        writeUint64(message, end);
        message.write(subtreeHash, 0, subtreeHash.length);

        boolean valid;
        try {
            Signature verifier = Signature.getInstance(sigAlg);
            verifier.initVerify(publicKey);
            verifier.update(message.toByteArray());
            valid = verifier.verify(signature);
        } catch (GeneralSecurityException e) {
            throw new CertificateException("Cannot check the MTC subtree signature", e);
        }
        if (!valid) {
            throw new CertificateException("Invalid CA signature over the MTC subtree");
        }
    }

    static boolean hasMtcSignatureAlgorithm(X509Certificate cert) {
        // getSigAlgParams returns null when the AlgorithmIdentifier carries no parameters, so an
        // MTC OID with parameters is not accepted.
        return MTC_SIGNATURE_OID.equals(cert.getSigAlgOID()) && cert.getSigAlgParams() == null;
    }

    private static long readUint(ByteBuffer buf, int bytes) throws CertificateException {
        long value = 0;
        for (byte b : readBytes(buf, bytes)) {
            // Big-endian: bytes 01 02 read with width 2 give 258; widths here are at most 6, so
            // the long never overflows.
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    private static ByteBuffer readCaExtension(TrustAnchor trustAnchor)
            throws CertificateException, SerializationException {
        // getExtensionValue returns the extnValue still wrapped in a DER OCTET STRING, hence the
        // 0x04 unwrap before the SEQUENCE.
        byte[] value = trustAnchor.getTrustedCert().getExtensionValue(CA_EXTENSION_OID);
        if (value == null) {
            throw new CertificateException("MTC CA extension missing");
        }
        ByteBuffer octets = DerUtils.readElement(ByteBuffer.wrap(value), 0x04);
        return DerUtils.readSequence(octets);
    }

    /** Writes one component in base 128, the high bit set on every byte but the last. */
    private static void writeComponent(ByteArrayOutputStream out, long value) {
        // Zero has no set bits, so the shift starts at 0, the loop is skipped and a single 00 byte
        // is written.
        int bits = 64 - Long.numberOfLeadingZeros(value);
        // The first shift is the largest multiple of 7 below the bit length: 32473 has 15 bits, so
        // shifts 14 and 7 precede the final byte.
        for (int shift = (bits - 1) / 7 * 7; shift > 0; shift -= 7) {
            out.write((int) (value >>> shift) & 0x7F | 0x80);
        }
        out.write((int) value & 0x7F);
    }

    /** Returns "oid/1.3.6.1.4.1." followed by the dotted form of a binary ID. */
    private static String oidName(byte[] id) {
        StringBuilder name = new StringBuilder("oid/1.3.6.1.4.1");
        long value = 0;
        for (byte b : id) {
            // A byte with its high bit clear ends a component: 81 FD 59 builds ((1 << 7 | 0x7D) <<
            // 7) | 0x59 = 32473.
            value = (value << 7) | (b & 0x7F);
            if (b >= 0) {
                name.append('.').append(value);
                value = 0;
            }
        }
        return name.toString();
    }

    private static void writeName(ByteArrayOutputStream out, String name) {
        byte[] ascii = name.getBytes(StandardCharsets.US_ASCII);
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits of the length.
        out.write(ascii.length);
        out.write(ascii, 0, ascii.length);
    }

    private static void writeUint64(ByteArrayOutputStream out, long value) {
        // ByteBuffer is big-endian by default, so the high byte comes first.
        out.write(ByteBuffer.allocate(8).putLong(value).array(), 0, 8);
    }
}
