/*
 * Tests the licence pieces. LicenseParser turns the text before the begin marker into lists of
 * values per key, and the text between the markers into signature bytes. LicenseAnalyzer matches
 * package-name patterns and checks the RSA signature, reporting a distinct status for each way a
 * licence fails. Every LicenseStatus also round-trips through its code.
 */
package fi.solnotec.licensing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

    /**
     * Tests build licence text in ASCII, so string offsets equal byte offsets.
     */
    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Builds a parsed message that holds only the packagename key, with the given patterns as its
     * values.
     */
    private static HashMap<String, ArrayList<String>> packages(String... names) {
        HashMap<String, ArrayList<String>> message = new HashMap<>();
        message.put("packagename", new ArrayList<>(Arrays.asList(names)));
        return message;
    }

    @Test
    public void messageLinesBecomeKeysWithValues() {
        // Lines that start with #, // or %, empty lines and a line without '=' add no key. A
        // repeated key appends its values, whitespace around a line is trimmed, and only the first
        // '=' splits. The last line before the begin marker needs no newline. The comma splits the
        // packagename value in two; no other key uses one here.
        HashMap<String, ArrayList<String>> message = LicenseParser.parseLicenseMessage(bytes(
            "packagename=com.example.app,com.example.other\n# comment=1\n// comment=2\n% comment=3\n\n"
            + "no pair here\nlogo=one\n  logo=two  \nkey=a=b\nlast=line" + TestLicences.BEGIN + "c2ln\n"
            + TestLicences.END));
        assertEquals(Arrays.asList("com.example.app", "com.example.other"), message.get("packagename"));
        assertEquals(Arrays.asList("one", "two"), message.get("logo"));
        assertEquals(Arrays.asList("a=b"), message.get("key"));
        assertEquals(Arrays.asList("line"), message.get("last"));
        assertEquals(4, message.size());

        // The body between the markers becomes the signature bytes. A missing end marker, or a
        // body of "a", gives null instead.
        assertArrayEquals(bytes("sig"), LicenseParser.parseLicenseSignature(bytes("a=1\n" + TestLicences.BEGIN
            + "c2ln\n" + TestLicences.END)));
        // Missing markers.
        assertNull(LicenseParser.parseLicenseMessage(bytes("packagename=a\n")));
        assertNull(LicenseParser.parseLicenseSignature(bytes("packagename=a\n")));
        assertNull(LicenseParser.parseLicenseSignature(bytes("a=1\n" + TestLicences.BEGIN + "c2ln\n")));
        assertNull(LicenseParser.parseLicenseSignature(bytes("a=1\n" + TestLicences.BEGIN + "a\n"
            + TestLicences.END)));
    }

    @Test
    public void packageNamePatterns() {
        String app = "com.example.app";
        // Both a null map and an empty map count as no licence, not as an invalid one.
        assertEquals(LicenseStatus.ACCESS_DENIED_LICENSE_NOT_FOUND, LicenseAnalyzer.verifyLicenseMessageValidity(null, app));
        assertEquals(LicenseStatus.ACCESS_DENIED_LICENSE_NOT_FOUND,
            LicenseAnalyzer.verifyLicenseMessageValidity(new HashMap<String, ArrayList<String>>(), app));
        // These patterns all match the full name, and '*' stands for any run of characters.
        for (String match : new String[] {app, "*", "com.example.*", "*.app", "com.*.app", "*example*", "c*e*p"}) {
            assertEquals(match, LicenseStatus.ACCESS_DENIED_VALID_MESSAGE,
                LicenseAnalyzer.verifyLicenseMessageValidity(packages(match), app));
        }
        // A pattern must cover the whole name: "com.example" and "com.example.ap" fail as
        // prefixes, and "*.apps" fails on one extra letter.
        for (String other : new String[] {"com.example", "com.example.app2", "*.apps", "com.*.application",
                "org.*", "*other*", "com.example.ap"}) {
            assertEquals(other, LicenseStatus.ACCESS_DENIED_INVALID_LICENSE,
                LicenseAnalyzer.verifyLicenseMessageValidity(packages(other), app));
        }
        // One matching pattern among several is enough.
        assertEquals(LicenseStatus.ACCESS_DENIED_VALID_MESSAGE,
            LicenseAnalyzer.verifyLicenseMessageValidity(packages("org.*", "*.app"), app));
    }

    @Test
    public void signatures() throws Exception {
        KeyPair keys = TestLicences.keyPair();
        RSAPublicKey key = (RSAPublicKey) keys.getPublic();
        String message = "packagename=com.example.app\n";
        byte[] licence = TestLicences.signed(message, keys.getPrivate());
        assertEquals(LicenseStatus.ACCESS_DENIED_VALID_SIGNATURE,
            LicenseAnalyzer.verifyLicenseSignatureValidity(licence, key));

        byte[] changed = licence.clone();
        // indexOf in the message serves as a byte offset into the licence, which relies on the
        // signed licence beginning with the message text.
        changed[message.indexOf("app")] = 'x';
        assertEquals(LicenseStatus.INVALID_SIGNATURE_MISMATCH,
            LicenseAnalyzer.verifyLicenseSignatureValidity(changed, key));
        // A signature from another key gives INVALID_SIGNATURE, the same status as an unusable
        // body. INVALID_SIGNATURE_MISMATCH comes only from the altered message.
        assertEquals("another key", LicenseStatus.INVALID_SIGNATURE,
            LicenseAnalyzer.verifyLicenseSignatureValidity(licence, (RSAPublicKey) TestLicences.keyPair().getPublic()));
        assertEquals(LicenseStatus.INVALID_SIGNATURE, LicenseAnalyzer.verifyLicenseSignatureValidity(
            bytes(message + TestLicences.BEGIN + "a\n" + TestLicences.END), key));
        // The checks run from the outside in: no end marker gives SIGNATURE_NOT_FOUND, no markers
        // at all gives MESSAGE_NOT_FOUND, and null gives LICENSE_NOT_FOUND.
        assertEquals(LicenseStatus.INVALID_SIGNATURE_NOT_FOUND,
            LicenseAnalyzer.verifyLicenseSignatureValidity(bytes(message + TestLicences.BEGIN + "c2ln\n"), key));
        assertEquals(LicenseStatus.INVALID_MESSAGE_NOT_FOUND,
            LicenseAnalyzer.verifyLicenseSignatureValidity(bytes(message), key));
        assertEquals(LicenseStatus.ACCESS_DENIED_LICENSE_NOT_FOUND,
            LicenseAnalyzer.verifyLicenseSignatureValidity(null, key));
    }

    @Test
    public void statusCodesAndMessages() {
        // Every status round-trips through its code and has its own message rather than the
        // fallback text. Code 1 maps to no status, so fromValue returns null for it.
        for (LicenseStatus status : LicenseStatus.values()) {
            assertSame(status, LicenseStatus.fromValue(status.code));
            assertNotEquals("Unknown license status", status.getMessage());
        }
        assertNull(LicenseStatus.fromValue(1));
    }
}
