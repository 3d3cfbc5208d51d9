package org.conscrypt;

import java.security.NoSuchAlgorithmException;

/**
 * AlgorithmParameters "OAEP": an OAEPParameterSpec, encoded as RFC 8017 RSAES-OAEP-params.
 */
public class OAEPParameters extends JdkParameters {
    public OAEPParameters() throws NoSuchAlgorithmException {
        super("OAEP", "OAEP parameters");
    }
}
