package org.conscrypt.util;

import static org.junit.Assert.assertThrows;

import java.nio.ByteBuffer;

import org.junit.Test;

public class DerUtilsTest {
    @Test
    public void malformedElementsAreRefused() {
        // A SEQUENCE that claims five bytes but holds two.
        assertThrows(SerializationException.class,
                () -> DerUtils.readSequence(ByteBuffer.wrap(new byte[] {0x30, 0x05, 0x02, 0x01})));
        // An OCTET STRING where an INTEGER is expected.
        assertThrows(SerializationException.class,
                () -> DerUtils.readBigInteger(ByteBuffer.wrap(new byte[] {0x04, 0x01, 0x00})));
    }
}
