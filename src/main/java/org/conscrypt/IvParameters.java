/*
 * Holds a cipher IV and converts it between an IvParameterSpec and a DER OCTET STRING with a
 * one-byte short-form length. Either engineInit sets the iv field and every getter reads it, so an
 * init call must come first. The format-taking methods accept only null or "ASN.1" and then defer
 * to their format-free forms. The nested subclasses inherit all behaviour unchanged.
 */
package org.conscrypt;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;

/**
 * AlgorithmParameters that hold a cipher's IV, encoded as a DER OCTET STRING.
 */
public class IvParameters extends AlgorithmParametersSpi {
    /**
     * Set by either engineInit; from a spec it holds whatever getIV returned, from an encoding it
     * holds a copy of the bytes after the two-byte header.
     */
    private byte[] iv;

    @Override
    protected void engineInit(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
        if (!(spec instanceof IvParameterSpec)) {
            throw new InvalidParameterSpecException("Only IvParameterSpec is supported");
        }
        iv = ((IvParameterSpec) spec).getIV();
    }

    @Override
    protected void engineInit(byte[] params) throws IOException {
        // Tag 0x04 and one short-form length byte; a long-form byte is negative and never matches.
        if (params.length < 2 || params[0] != 0x04 || params[1] != params.length - 2) {
            // For example {0x04, 2, 9, 9} passes as a two-byte IV, while {0x04, 1, 0, 0} fails
            // because the length byte says 1 but 2 bytes follow.
            throw new IOException("Invalid IV encoding");
        }
        // Skips the tag and length bytes, so the stored IV is only the contents.
        iv = Arrays.copyOfRange(params, 2, params.length);
    }

    @Override
    protected void engineInit(byte[] params, String format) throws IOException {
        // The format is checked before parsing, so an unsupported format throws without touching
        // iv.
        checkFormat(format);
        engineInit(params);
    }

    @Override
    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> spec)
            throws InvalidParameterSpecException {
        // Exact class comparison, so a subclass of IvParameterSpec is refused too.
        if (spec != IvParameterSpec.class) {
            throw new InvalidParameterSpecException("Only IvParameterSpec is supported");
        }
        return spec.cast(new IvParameterSpec(iv));
    }

    @Override
    protected byte[] engineGetEncoded() {
        // Two header bytes plus the IV: a 16-byte IV gives 18 bytes, 04 10 followed by the IV.
        byte[] encoded = new byte[iv.length + 2];
        encoded[0] = 0x04;
        encoded[1] = (byte) iv.length;
        System.arraycopy(iv, 0, encoded, 2, iv.length);
        return encoded;
    }

    @Override
    protected byte[] engineGetEncoded(String format) throws IOException {
        checkFormat(format);
        return engineGetEncoded();
    }

    @Override
    protected String engineToString() {
        return "IV parameters (" + iv.length + " bytes)";
    }

    private static void checkFormat(String format) throws IOException {
        // A null format stands for the default, which is taken as ASN.1.
        if (format != null && !format.equals("ASN.1")) {
            throw new IOException("Unsupported format: " + format);
        }
    }

    /**
     * These subclasses declare no members; they differ from IvParameters only in their class.
     */
    public static class AES extends IvParameters {}

    public static class ChaCha20 extends IvParameters {}

    public static class DESEDE extends IvParameters {}

    public static class XChaCha20 extends IvParameters {}
}
