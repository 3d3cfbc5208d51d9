/*
 * Exercises the parameter objects that InternalProvider hands out. IV parameters must encode as a
 * DER OCTET STRING with a one-byte length and decode back, and malformed encodings must be
 * refused. GCM parameters must produce a fixed DER encoding, while OAEP and PSS parameters must
 * round-trip their specs through getEncoded and init.
 */
package org.conscrypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;

import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.junit.Test;

public class InternalProviderTest {
    @Test
    public void ivParametersEncodeAndRoundTrip() throws Exception {
        // Names and IV lengths pair by index; filling with i + 1 gives each case distinct bytes.
        String[] names = {"AES", "ChaCha20", "DESede", "XChaCha20"};
        int[] lengths = {16, 12, 8, 24};
        for (int i = 0; i < names.length; i++) {
            byte[] iv = new byte[lengths[i]];
            Arrays.fill(iv, (byte) (i + 1));
            AlgorithmParameters params = InternalProvider.getIvParameters(names[i], iv);
            byte[] encoded = params.getEncoded();
            // The encoding is the tag 0x04, the IV length, then the IV itself.
            assertEquals(0x04, encoded[0]);
            assertEquals(iv.length, encoded[1]);
            assertArrayEquals(iv, Arrays.copyOfRange(encoded, 2, encoded.length));
            assertArrayEquals(iv, params.getParameterSpec(IvParameterSpec.class).getIV());

            // A fresh IvParameters.AES decodes every case, since the subclasses share the parsing;
            // the protected engine methods are reachable from this package.
            IvParameters decoded = new IvParameters.AES();
            decoded.engineInit(encoded);
            assertArrayEquals(iv, decoded.engineGetParameterSpec(IvParameterSpec.class).getIV());
        }
        // The test expects null for a null IV, an empty IV and a name with no IV parameters.
        assertNull(InternalProvider.getIvParameters("AES", null));
        assertNull(InternalProvider.getIvParameters("AES", new byte[0]));
        assertNull(InternalProvider.getIvParameters("Blowfish", new byte[8]));
    }

    @Test
    public void ivParametersRefuseBadEncoding() {
        IvParameters params = new IvParameters.AES();
        // Wrong tag, 0x05 instead of 0x04.
        assertThrows(IOException.class, () -> params.engineInit(new byte[] {0x05, 1, 0}));
        // The length byte says 1 but two bytes follow.
        assertThrows(IOException.class, () -> params.engineInit(new byte[] {0x04, 1, 0, 0}));
    }

    @Test
    public void gcmParametersEncodeAndRoundTrip() throws Exception {
        // SEQUENCE of 17 bytes: OCTET STRING 04 0c with the 12 IV bytes (14 bytes), then INTEGER
        // 02 01 16 (3 bytes), the tag length 128 bits given as 16 bytes.
        byte[] expected = {0x30, 0x11, 0x04, 0x0c, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 2, 1, 16};
        // The IV is bytes 4 to 15 of the expected encoding.
        byte[] iv = Arrays.copyOfRange(expected, 4, 16);
        AlgorithmParameters params = InternalProvider.getGcmParametersInstance();
        params.init(new GCMParameterSpec(128, iv));
        assertArrayEquals(expected, params.getEncoded());

        AlgorithmParameters decoded = InternalProvider.getGcmParametersInstance();
        decoded.init(expected);
        GCMParameterSpec spec = decoded.getParameterSpec(GCMParameterSpec.class);
        assertEquals(128, spec.getTLen());
        assertArrayEquals(iv, spec.getIV());
        // The decoded object refuses a spec class other than GCMParameterSpec.
        assertThrows(InvalidParameterSpecException.class,
                () -> decoded.getParameterSpec(IvParameterSpec.class));
    }

    @Test
    public void oaepParametersRoundTrip() throws Exception {
        byte[] label = {1, 2, 3};
        AlgorithmParameters params = InternalProvider.getOaepParametersInstance();
        // An explicit label is used so that the PSource survives the round trip and can be
        // checked.
        params.init(new OAEPParameterSpec(
                "SHA-256", "MGF1", MGF1ParameterSpec.SHA256, new PSource.PSpecified(label)));

        AlgorithmParameters decoded = InternalProvider.getOaepParametersInstance();
        decoded.init(params.getEncoded());
        OAEPParameterSpec spec = decoded.getParameterSpec(OAEPParameterSpec.class);
        assertEquals("SHA-256", spec.getDigestAlgorithm());
        assertEquals("SHA-256",
                ((MGF1ParameterSpec) spec.getMGFParameters()).getDigestAlgorithm());
        assertArrayEquals(label, ((PSource.PSpecified) spec.getPSource()).getValue());
    }

    @Test
    public void pssParametersRoundTrip() throws Exception {
        AlgorithmParameters params = InternalProvider.getPssParametersInstance();
        // Salt length 32 and trailer field 1.
        params.init(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));

        AlgorithmParameters decoded = InternalProvider.getPssParametersInstance();
        decoded.init(params.getEncoded());
        PSSParameterSpec spec = decoded.getParameterSpec(PSSParameterSpec.class);
        assertEquals("SHA-256", spec.getDigestAlgorithm());
        assertEquals("SHA-256",
                ((MGF1ParameterSpec) spec.getMGFParameters()).getDigestAlgorithm());
        assertEquals(32, spec.getSaltLength());
    }
}
