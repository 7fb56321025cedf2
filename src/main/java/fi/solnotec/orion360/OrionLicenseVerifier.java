package fi.solnotec.orion360;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import fi.solnotec.licensing.CryptUtils;
import fi.solnotec.licensing.LicenseAnalyzer;
import fi.solnotec.licensing.LicenseParser;
import fi.solnotec.licensing.LicenseStatus;
import fi.solnotec.log.Logger;
import fi.solnotec.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Helper class to verify Orion360 license file.
 *
 */
public final class OrionLicenseVerifier {
    public static final String     TAG = "LicenseManager";

    /** Enabled features in license files */
    public static final String     LICENSE_FEATURE_PREVIEW         = "preview_image";
    public static final String     LICENSE_FEATURE_SCREENSHOTS     = "screenshots";
    public static final String     LICENSE_FEATURE_VIEWPORT_SPLIT  = "viewport_split";
    public static final String     LICENSE_FEATURE_TAGS            = "tags";

    /** Message keys from license message. */
    public static final String     LICENSE_PARAM_LOGO_KEY          = "logo";
    public static final String     LICENSE_PARAM_ENABLED_FEATURES_EXPLICIT_KEY = "enableFeatureExplicit";

    private LicenseStatus          mLicenseStatus = LicenseStatus.ACCESS_DENIED_NOT_VERIFIED;
    /**
     * Stays null until a verify method runs; afterwards it holds whatever the parser returned for
     * the most recent attempt, even a failed one.
     */
    private HashMap<String, ArrayList<String>> mMessage = null;
    private List<String>           mEnabledLogos = new ArrayList<String>();
    private List<String>           mEnabledFeatures = new ArrayList<String>();


    public final LicenseStatus getLicenseStatus() {
        return mLicenseStatus;
    }


    public final HashMap<String, ArrayList<String>> getLicenseMessage() {
        return mMessage;
    }


    public final List<String> getEnabledLogos() {
        return mEnabledLogos;
    }


    public final List<String> getEnabledFeatures() {
        return mEnabledFeatures;
    }


    /**
     * Verifies application license. License file is read from application
     * private directory.
     *
     * @param context Activity context
     * @param filename Filename in application private directory
     * @return True if license is valid, false otherwise
     */
    public final boolean verifyLicensePrivateFile(Context context, String filename) {
        byte[] messageData;
        try {
            // Any IOException, including a missing file, sets ERROR_IO and returns false without
            // touching the parsed message or lists.
            messageData = FileUtils.readFully(context.openFileInput(filename));
        } catch (IOException e) {
            mLicenseStatus = LicenseStatus.ERROR_IO;
            return false;
        }
        return verifyLicense(context, messageData);
    }


    /**
     * Verifies application license. License file is read from public storage
     * directory.
     *
     * @param context Activity context
     * @param filename Path in public storage
     * @return True if license is valid, false otherwise
     */
    public final boolean verifyLicensePublicFile(Context context, String filename) {
        BufferedInputStream inputStream = null;
        try {
            // A missing or unreadable path fails here with ERROR_IO before any stream needs
            // closing.
            inputStream = new BufferedInputStream(new FileInputStream(filename));
        } catch (IOException e) {
            mLicenseStatus = LicenseStatus.ERROR_IO;
            return false;
        }

        byte[] messageData = null;
        try {
            messageData = FileUtils.readFully(inputStream);
        } catch (IOException e) {
            mLicenseStatus = LicenseStatus.ERROR_IO;
            return false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Logger.logE(TAG, Log.getStackTraceString(e));
                }
            }
        }
        return verifyLicense(context, messageData);
    }


    /**
     * Verifies application license. License file is read from application assets.
     *
     * @param context Activity context
     * @param filename Asset filename
     * @return True if license is valid, false otherwise
     */
    public final boolean verifyLicenseAsset(Context context, String filename) {
        AssetManager assetManager = context.getAssets();
        byte[] messageData;
        try {
            // The asset name is relative to the APK assets folder, not a file system path.
            messageData = FileUtils.readFully(assetManager.open(filename));
        } catch (IOException e) {
            mLicenseStatus = LicenseStatus.ERROR_IO;
            return false;
        }
        return verifyLicense(context, messageData);
    }


    /**
     * Verifies application license. License file is read from application raw resources.
     *
     * @param context Activity context
     * @param resource Resource ID
     * @return True if license is valid, false otherwise
     */
    public final boolean verifyLicenseResource(Context context, int resource) {
        byte[] messageData;
        try {
            messageData = FileUtils.readFully(context.getResources().openRawResource(resource));
        } catch (IOException e) {
            mLicenseStatus = LicenseStatus.ERROR_IO;
            return false;
        }
        return verifyLicense(context, messageData);
    }


    /**
     * Verify license data.
     *
     * @param context Activity context
     * @param messageData License message ASCII-armored binary data
     * @return False if license is not valid, true if license is properly signed.
     */
    private boolean verifyLicense(Context context, byte[] messageData) {
        // Cleared first so a second verification never keeps logos or features from an earlier
        // license, whatever the outcome of this one.
        mEnabledLogos.clear();
        mEnabledFeatures.clear();

        mMessage = LicenseParser.parseLicenseMessage(messageData);
        LicenseStatus messageStatus = LicenseAnalyzer.verifyLicenseMessageValidity(mMessage, context.getPackageName());
        // ACCESS_DENIED_VALID_MESSAGE is the pass value for the message check; any other status
        // ends verification and is stored as the failure reason.
        if (messageStatus != LicenseStatus.ACCESS_DENIED_VALID_MESSAGE) {
            mLicenseStatus = messageStatus;
            return false;
        }

        // Logos and features are filled in before the signature is checked, so after a signature
        // failure these lists can be non-empty; callers should read getLicenseStatus before
        // trusting them.
        List<String> enabledLogos = mMessage.get(LICENSE_PARAM_LOGO_KEY);
        if (enabledLogos != null) {
            mEnabledLogos.addAll(enabledLogos);
        }

        List<String> enabledFeatures = mMessage.get(LICENSE_PARAM_ENABLED_FEATURES_EXPLICIT_KEY);
        if (enabledFeatures != null) {
            mEnabledFeatures.addAll(enabledFeatures);
        }

        LicenseStatus signatureStatus;
        try {
            // The key bytes come from native code and are decoded as RSA; a malformed key or
            // missing algorithm is reported as ERROR_INTERNAL rather than as a license problem.
            RSAPublicKey publicKey = CryptUtils.decodePublicKey("RSA", getPublicKey());
            signatureStatus = LicenseAnalyzer.verifyLicenseSignatureValidity(messageData, publicKey);
        } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
            mLicenseStatus = LicenseStatus.ERROR_INTERNAL;
            return false;
        }
        // Only ACCESS_DENIED_VALID_SIGNATURE counts as a good signature; it is turned into
        // ACCESS_GRANTED_VALID_LICENSE just below.
        if (signatureStatus != LicenseStatus.ACCESS_DENIED_VALID_SIGNATURE) {
            mLicenseStatus = signatureStatus;
            return false;
        }

        mLicenseStatus = LicenseStatus.ACCESS_GRANTED_VALID_LICENSE;
        return true;
    }


    /** Returns the public key for license verification. */
    static final native byte[] getPublicKey();
}
