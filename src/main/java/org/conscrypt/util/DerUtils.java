package org.conscrypt.util;

import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * Readers of DER elements. Each reads the element at the buffer's position and moves the position
 * past it.
 */
public final class DerUtils {
    private DerUtils() {}

    /** Reads an element with the given tag and returns a buffer over its contents. */
    public static ByteBuffer readElement(ByteBuffer buf, int tag) throws SerializationException {
        if (!hasTag(buf, tag)) {
            throw new SerializationException("Expected DER tag " + tag);
        }
        buf.get();
        int length = readLength(buf);
        if (length > buf.remaining()) {
            throw new SerializationException("DER element runs past the end of its buffer");
        }
        ByteBuffer contents = buf.slice();
        contents.limit(length);
        buf.position(buf.position() + length);
        return contents;
    }

    /** Reads a SEQUENCE and returns a buffer over its contents. */
    public static ByteBuffer readSequence(ByteBuffer buf) throws SerializationException {
        return readElement(buf, 0x30);
    }

    /** Reads a SEQUENCE and returns its whole encoding. */
    public static byte[] readSequenceElement(ByteBuffer buf) throws SerializationException {
        return readWhole(buf, 0x30);
    }

    /**
     * Returns the whole encoding of the next element when it has the given tag, else null without
     * moving the position.
     */
    public static byte[] readOptionalElement(ByteBuffer buf, int tag)
            throws SerializationException {
        return hasTag(buf, tag) ? readWhole(buf, tag) : null;
    }

    public static BigInteger readBigInteger(ByteBuffer buf) throws SerializationException {
        ByteBuffer contents = readElement(buf, 0x02);
        if (!contents.hasRemaining()) {
            throw new SerializationException("Empty DER INTEGER");
        }
        byte[] value = new byte[contents.remaining()];
        contents.get(value);
        return new BigInteger(value);
    }

    /** Reads an OBJECT IDENTIFIER and returns it in dotted decimal. */
    public static String readOid(ByteBuffer buf) throws SerializationException {
        ByteBuffer contents = readElement(buf, 0x06);
        int length = contents.remaining();
        if (length == 0 || (contents.get(length - 1) & 0x80) != 0) {
            throw new SerializationException("Malformed DER OBJECT IDENTIFIER");
        }
        StringBuilder oid = new StringBuilder();
        BigInteger value = BigInteger.ZERO;
        while (contents.hasRemaining()) {
            int b = contents.get() & 0xFF;
            value = value.shiftLeft(7).or(BigInteger.valueOf(b & 0x7F));
            if (b >= 0x80) {
                continue;
            }
            if (oid.length() == 0) {
                // The first subidentifier holds the first two arcs as 40 * first + second.
                int first = value.min(BigInteger.valueOf(80)).intValue() / 40;
                value = value.subtract(BigInteger.valueOf(40L * first));
                oid.append(first).append('.');
            } else {
                oid.append('.');
            }
            oid.append(value);
            value = BigInteger.ZERO;
        }
        return oid.toString();
    }

    private static boolean hasTag(ByteBuffer buf, int tag) {
        return buf.hasRemaining() && (buf.get(buf.position()) & 0xFF) == tag;
    }

    private static byte[] readWhole(ByteBuffer buf, int tag) throws SerializationException {
        int start = buf.position();
        readElement(buf, tag);
        byte[] encoding = new byte[buf.position() - start];
        ByteBuffer copy = buf.duplicate();
        copy.position(start);
        copy.get(encoding);
        return encoding;
    }

    private static int readLength(ByteBuffer buf) throws SerializationException {
        if (!buf.hasRemaining()) {
            throw new SerializationException("Missing DER length");
        }
        int first = buf.get() & 0xFF;
        if (first < 0x80) {
            return first;
        }
        int count = first & 0x7F;
        if (count == 0 || count > 3 || count > buf.remaining()) {
            throw new SerializationException("Malformed DER length");
        }
        int length = 0;
        for (int i = 0; i < count; i++) {
            length = (length << 8) | (buf.get() & 0xFF);
        }
        return length;
    }
}
