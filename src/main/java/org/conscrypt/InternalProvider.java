package org.conscrypt;

import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

/**
 * Provider registration and initialization for Conscrypt internal algorithm support.
 */
final class InternalProvider extends Provider {
    /**
     * This provider is never added to the global Security list; lookups pass it explicitly, so
     * these parameter classes are reachable only through the helpers below.
     */
    private static final Provider INSTANCE = new InternalProvider();

    private InternalProvider() {
        super("ConscryptInternal", 1.0, "");

        // Register IV based parameters
        put("AlgorithmParameters.AES", IvParameters.AES.class.getName());
        put("AlgorithmParameters.ChaCha20", IvParameters.ChaCha20.class.getName());
        put("AlgorithmParameters.DESEDE", IvParameters.DESEDE.class.getName());
        put("AlgorithmParameters.GCM", GCMParameters.class.getName());
        put("AlgorithmParameters.XChaCha20", IvParameters.XChaCha20.class.getName());

        // Register OAEP and PSS parameters
        put("AlgorithmParameters.OAEP", OAEPParameters.class.getName());
        put("AlgorithmParameters.PSS", PSSParameters.class.getName());
    }

    /**
     * Retrieves parameters for the given IV using the "AES", "DESEDE", etc... algorithm name.
     * Returns null if the IV is null or empty, or if the parameters can't be created.
     */
    static AlgorithmParameters getIvParameters(String algorithm, byte[] iv) {
        if (iv == null || iv.length == 0) {
            return null;
        }

        try {
            // Algorithm names are matched case-insensitively by the JCA lookup, so "DESede" also
            // finds the "DESEDE" entry.
            AlgorithmParameters params = AlgorithmParameters.getInstance(algorithm, INSTANCE);
            params.init(new IvParameterSpec(iv));
            return params;
        } catch (NoSuchAlgorithmException | InvalidParameterSpecException e) {
            // An unregistered algorithm name or an IV the parameter class rejects both yield null,
            // not an exception.
            return null;
        }
    }

    /**
     * Returns a new instance of GCM parameters.
     */
    static AlgorithmParameters getGcmParametersInstance() {
        // "GCM" is registered in the constructor, so this failure should not occur; the same holds
        // for OAEP and PSS below.
        try {
            return AlgorithmParameters.getInstance("GCM", INSTANCE);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("GCM not supported", e);
        }
    }

    /**
     * Returns a new instance of OAEP parameters.
     */
    static AlgorithmParameters getOaepParametersInstance() {
        try {
            return AlgorithmParameters.getInstance("OAEP", INSTANCE);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("OAEP not supported", e);
        }
    }

    /**
     * Returns a new instance of PSS parameters.
     */
    static AlgorithmParameters getPssParametersInstance() {
        try {
            return AlgorithmParameters.getInstance("PSS", INSTANCE);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("PSS not supported", e);
        }
    }
}
