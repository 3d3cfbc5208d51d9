package org.conscrypt.util;

/**
 * Thrown when DER input is malformed or is not what the reader expects.
 */
public class SerializationException extends Exception {
    private static final long serialVersionUID = 1L;

    public SerializationException(String message) {
        super(message);
    }
}
