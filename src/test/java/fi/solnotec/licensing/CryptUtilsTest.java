/*
 * Tests CryptUtils against the platform's own crypto. It covers salted digests that differ from
 * plain SHA-512, digests over a slice and from file to file, MIME base64 file encoding in both
 * directions, key decoding that also reports the key size, and block-wise RSA over files. Each
 * file lives in the rule's temporary folder, which is deleted after each test.
 */
package fi.solnotec.licensing;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CryptUtilsTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Writes the bytes into a new file in the temporary folder and returns that file.
     */
    private File file(String name, byte[] content) throws Exception {
        File file = mFolder.newFile(name);
        Files.write(file.toPath(), content);
        return file;
    }

    @Test
    public void saltedDigests() throws Exception {
        byte[] message = "licensed message".getBytes();
        byte[] digest = CryptUtils.generateDigest("SHA-512", message);
        assertEquals(64, digest.length);
        // The plain SHA-512 of the same bytes differs, which shows the salt goes into the digest.
        // A one-letter change also changes the result.
        assertFalse("salted", Arrays.equals(MessageDigest.getInstance("SHA-512").digest(message), digest));
        assertFalse(Arrays.equals(CryptUtils.generateDigest("SHA-512", "licensed messagf".getBytes()), digest));

        byte[] framed = "<<licensed message>>".getBytes();
        // Offset 2 with the message length selects exactly the bytes inside the angle brackets, so
        // the slice digests the same as the message alone.
        assertArrayEquals(digest, CryptUtils.generateDigest("SHA-512", framed, 2, message.length));

        File digestFile = mFolder.newFile("digest");
        CryptUtils.generateDigest("SHA-512", file("message", message), digestFile);
        // The file form writes the 64 raw digest bytes and nothing more.
        assertArrayEquals(digest, Files.readAllBytes(digestFile.toPath()));
    }

    @Test
    public void base64FilesRoundTrip() throws Exception {
        // The byte cast wraps, so the data runs through 0 to 255 and then 0 to 43 again.
        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        File encoded = mFolder.newFile("encoded");
        File decoded = mFolder.newFile("decoded");
        CryptUtils.encodeBase64(file("data", data), encoded);
        // The MIME decoder reads the file, so any line breaks the encoder inserts make no
        // difference to the comparison.
        assertArrayEquals(java.util.Base64.getMimeDecoder().decode(Files.readAllBytes(encoded.toPath())), data);
        CryptUtils.decodeBase64(encoded, decoded);
        assertArrayEquals(data, Files.readAllBytes(decoded.toPath()));
    }

    @Test
    public void keysAndBlockWiseRsaOnFiles() throws Exception {
        KeyPair keys = TestLicences.keyPair();
        File publicKey = file("public.der", keys.getPublic().getEncoded());
        File privateKey = file("private.der", keys.getPrivate().getEncoded());
        int[] size = new int[1];
        // The one-element array is a second output: the key size in bits.
        Key decoded = CryptUtils.decodeKey("RSA", publicKey, size);
        assertTrue(decoded instanceof RSAPublicKey);
        assertEquals(1024, size[0]);
        // Reset to zero so the next assertion proves that decoding the private key sets the size
        // itself.
        size[0] = 0;
        assertTrue(CryptUtils.decodeKey("RSA", privateKey, size) instanceof RSAPrivateKey);
        assertEquals(1024, size[0]);
        try {
            // An empty byte array holds no key and is refused with InvalidKeySpecException.
            CryptUtils.decodePublicKey("RSA", new byte[0]);
            fail("no key in no bytes");
        } catch (InvalidKeySpecException expected) {
        }

        // 300 bytes take three blocks of at most 117 bytes with a 1024-bit key.
        byte[] data = new byte[300];
        Arrays.fill(data, (byte) 7);
        data[299] = 1;
        File encrypted = mFolder.newFile("encrypted");
        File decrypted = mFolder.newFile("decrypted");
        CryptUtils.runCipher(true, "RSA", "RSA/ECB/PKCS1Padding", publicKey, file("plain", data), encrypted);
        // With a 1024-bit key each block encrypts to 128 bytes, so input blocks of 117, 117 and 66
        // bytes give 3 * 128 = 384 bytes.
        assertEquals(3 * 128, encrypted.length());
        CryptUtils.runCipher(false, "RSA", "RSA/ECB/PKCS1Padding", privateKey, encrypted, decrypted);
        assertArrayEquals(data, Files.readAllBytes(decrypted.toPath()));
    }
}
