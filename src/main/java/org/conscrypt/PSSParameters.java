package org.conscrypt;

import java.security.NoSuchAlgorithmException;

/**
 * AlgorithmParameters "PSS": a PSSParameterSpec, encoded as RFC 8017 RSASSA-PSS-params.
 */
public class PSSParameters extends JdkParameters {
    public PSSParameters() throws NoSuchAlgorithmException {
        super("PSS", "PSS parameters");
    }
}
