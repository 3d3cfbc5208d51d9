package org.conscrypt;

import java.security.NoSuchAlgorithmException;

/**
 * AlgorithmParameters "GCM": a GCMParameterSpec, encoded as RFC 5084 GCMParameters.
 */
public class GCMParameters extends JdkParameters {
    public GCMParameters() throws NoSuchAlgorithmException {
        super("GCM", "GCM parameters");
    }
}
