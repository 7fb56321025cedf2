/*
 * Checks licence handling in two layers. OrionContext is created when the first view is shown; it
 * looks for licence files in the app's internal and external files directories and keeps one
 * report per file it checks. OrionLicenseVerifier gives a status for a single file. The licences
 * here are signed by TestLicences with a key made in the test, so none of them is accepted.
 */
package fi.solnotec.orion360;

import android.os.Environment;

import fi.solnotec.licensing.LicenseStatus;
import fi.solnotec.licensing.TestLicences;
import fi.solnotec.util.FileUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

public class OrionContextTest extends ViewTestCase {

    private void write(File dir, String name, byte[] content) throws Exception {
        assertTrue(FileUtils.saveFile(new File(dir, name), content, true));
    }

    @Test
    public void licenceFilesAreFoundCheckedAndRefused() throws Exception {
        // Marks external storage as mounted, so that the licence in the external files directory
        // is found.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        KeyPair keys = TestLicences.keyPair();
        File internal = mActivity.getFilesDir();
        File external = mActivity.getExternalFilesDir(null);
        write(internal, "app.lic", TestLicences.signed("packagename=" + mActivity.getPackageName()
            + "\nenableFeatureExplicit=tags,screenshots\nlogo=none\n", keys.getPrivate()));
        write(internal, "other.lic", TestLicences.signed("packagename=com.example.other\n", keys.getPrivate()));
        // notes.txt is not a .lic file and gets no report, so only three of the four files appear
        // below.
        write(internal, "notes.txt", "packagename=*".getBytes(StandardCharsets.US_ASCII));
        write(external, "unsigned.lic", "packagename=*\n".getBytes(StandardCharsets.US_ASCII));

        show(new OrionImageView(mActivity));
        OrionContext context = OrionContext.getInstance();
        // Copied and sorted so that the comparison does not depend on the order in which the files
        // were searched.
        List<String> reports = new ArrayList<>(context.getLicenseVerificationReports());
        Collections.sort(reports);
        assertEquals(Arrays.asList(
            // The renderer stand-in has no public key: a well-signed licence is refused too.
            "app.lic: " + LicenseStatus.ERROR_INTERNAL.getMessage(),
            "other.lic: " + LicenseStatus.ACCESS_DENIED_INVALID_LICENSE.getMessage(),
            "unsigned.lic: " + LicenseStatus.ACCESS_DENIED_LICENSE_NOT_FOUND.getMessage()), reports);
        // No licence was accepted, so the context is not valid and no feature is on, not even the
        // tags feature that app.lic names.
        assertFalse(context.isLicenseValid());
        assertFalse(context.isLicenseFeatureEnabled("tags"));

        // verifyLicense and verifyLicenseFeature both throw LicenseVerificationException, carrying
        // every report the context holds.
        try {
            context.verifyLicense();
            fail();
        } catch (OrionImageView.LicenseVerificationException e) {
            assertEquals(3, e.validationReports.length);
            assertTrue(Arrays.asList(e.validationReports).containsAll(reports));
        }
        try {
            context.verifyLicenseFeature("tags");
            fail();
        } catch (OrionImageView.LicenseVerificationException e) {
            assertEquals(3, e.validationReports.length);
        }
    }

    @Test
    public void verifierReportsWhyALicenceIsRefused() throws Exception {
        KeyPair keys = TestLicences.keyPair();
        OrionLicenseVerifier verifier = new OrionLicenseVerifier();
        // A new verifier reads as not verified, and a missing private file name or public path
        // gives ERROR_IO.
        assertEquals(LicenseStatus.ACCESS_DENIED_NOT_VERIFIED, verifier.getLicenseStatus());
        assertFalse(verifier.verifyLicensePrivateFile(mActivity, "missing.lic"));
        assertEquals(LicenseStatus.ERROR_IO, verifier.getLicenseStatus());
        assertFalse(verifier.verifyLicensePublicFile(mActivity, "/no/such/file.lic"));
        assertEquals(LicenseStatus.ERROR_IO, verifier.getLicenseStatus());

        // The message is read before the signature: its features and logos are known even when
        // the key refuses the signature.
        write(mActivity.getFilesDir(), "app.lic", TestLicences.signed("packagename=" + mActivity.getPackageName()
            + "\nenableFeatureExplicit=tags,screenshots\nlogo=custom\n", keys.getPrivate()));
        // A private licence is named relative to the app's files directory; a public one, below,
        // is given as a full path.
        assertFalse(verifier.verifyLicensePrivateFile(mActivity, "app.lic"));
        assertEquals(LicenseStatus.ERROR_INTERNAL, verifier.getLicenseStatus());
        // Features keep the order of the comma-separated list, and the licence message maps each
        // key to its list of values.
        assertEquals(Arrays.asList("tags", "screenshots"), verifier.getEnabledFeatures());
        assertEquals(Arrays.asList("custom"), verifier.getEnabledLogos());
        assertEquals(Arrays.asList(mActivity.getPackageName()), verifier.getLicenseMessage().get("packagename"));

        // A second verification starts afresh.
        write(mActivity.getFilesDir(), "other.lic", TestLicences.signed("packagename=com.example.*\n", keys.getPrivate()));
        assertFalse(verifier.verifyLicensePublicFile(mActivity, new File(mActivity.getFilesDir(), "other.lic").getPath()));
        // This licence for other packages is refused as invalid, and the features and logos read
        // from app.lic are no longer reported.
        assertEquals(LicenseStatus.ACCESS_DENIED_INVALID_LICENSE, verifier.getLicenseStatus());
        assertTrue(verifier.getEnabledFeatures().isEmpty());
        assertTrue(verifier.getEnabledLogos().isEmpty());
    }
}
