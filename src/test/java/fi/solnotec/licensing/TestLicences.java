package fi.solnotec.licensing;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Base64;

/** Licence files signed the way the licence check verifies them, with a key the tests make. */
public final class TestLicences {
    public static final String BEGIN = "========== BEGIN-SIGNATURE-V1 ==========\n";
    public static final String END = "=========== END-SIGNATURE-V1 ===========";

    /**
     * Makes a fresh RSA key pair on each call. The 1024-bit size matches the key size that signed
     * passes to runCipher.
     */
    public static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    /** The message, then its salted SHA-512 digest encrypted with the private key, in Base64. */
    public static byte[] signed(String message, PrivateKey key) throws Exception {
        // Characters outside US-ASCII turn into '?' before the digest is taken, so test messages
        // should stay ASCII.
        byte[] digest = CryptUtils.generateDigest("SHA-512", message.getBytes(StandardCharsets.US_ASCII));
        byte[] signature = CryptUtils.runCipher(true, key, 1024, "RSA/ECB/PKCS1Padding", digest);
        // The message must end with a newline, because BEGIN follows it directly. The MIME encoder
        // breaks lines every 76 characters with CRLF: a 128-byte signature gives 172 characters on
        // three lines.
        return (message + BEGIN + Base64.getMimeEncoder().encodeToString(signature) + "\n" + END + "\n")
            .getBytes(StandardCharsets.US_ASCII);
    }
}
