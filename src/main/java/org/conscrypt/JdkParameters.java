/*
 * Forwards each AlgorithmParametersSpi call except engineToString to a JDK AlgorithmParameters
 * fetched by algorithm name at construction, so parsing, encoding and spec conversion follow that
 * implementation. engineToString answers locally with the fixed description. Construction throws
 * NoSuchAlgorithmException when no installed provider offers the name. Subclasses only supply the
 * name and description.
 */
package org.conscrypt;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.AlgorithmParametersSpi;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * Parameters whose DER work is handed on to the JDK's AlgorithmParameters of the same name.
 */
abstract class JdkParameters extends AlgorithmParametersSpi {
    private final AlgorithmParameters jdk;
    private final String description;

    JdkParameters(String algorithm, String description) throws NoSuchAlgorithmException {
        // AlgorithmParameters.getInstance takes the first provider, in preference order, that
        // supports the name.
        this.jdk = AlgorithmParameters.getInstance(algorithm);
        this.description = description;
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
        // The wrapped object accepts one init; a second init of any kind throws because it is
        // already initialized.
        jdk.init(spec);
    }

    @Override
    protected void engineInit(byte[] params) throws IOException {
        jdk.init(params);
    }

    @Override
    protected void engineInit(byte[] params, String format) throws IOException {
        jdk.init(params, format);
    }

    @Override
    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> spec)
            throws InvalidParameterSpecException {
        // Throws InvalidParameterSpecException when the wrapped object is uninitialized or cannot
        // produce the requested spec class.
        return jdk.getParameterSpec(spec);
    }

    @Override
    protected byte[] engineGetEncoded() throws IOException {
        return jdk.getEncoded();
    }

    @Override
    protected byte[] engineGetEncoded(String format) throws IOException {
        return jdk.getEncoded(format);
    }

    @Override
    protected String engineToString() {
        return description;
    }
}
