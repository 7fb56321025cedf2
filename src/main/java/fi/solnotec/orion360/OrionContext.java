/*
 * Keeps one shared engine context for all Orion views: the first view to be created builds it, it
 * is reference-counted per view, and it is torn down when the count returns to zero. Building it
 * checks license files from several storage locations and starts sensor fusion. It then creates
 * the native object and passes watermark and feature settings from the valid licenses to native
 * code. After that, lifecycle calls and per-tag calls mostly forward their arguments to native
 * methods. The three license lists filled at construction are the shared state that the license
 * query and verify methods read.
 */
package fi.solnotec.orion360;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.SoundPool;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import fi.solnotec.log.Logger;
import fi.solnotec.math.QuatF;
import fi.solnotec.math.Vec3F;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Orion RenderEngine. Only one instance per application is needed.
 */
final class OrionContext {
    private static final String TAG = "OrionContext"; //$NON-NLS-1$

    /**
     * Default logo name. It is enabled when no valid license lists any logo at all.
     */
    private static final String LICENSE_PARAM_LOGO_VALUE_SOLNOTEC = "solnotec"; //$NON-NLS-1$
    /**
     * Logo name that counts as a listed logo but enables nothing, so a license listing only this
     * value turns off the default watermark.
     */
    private static final String LICENSE_PARAM_LOGO_VALUE_NONE = "none"; //$NON-NLS-1$

    /**
     * Number of live views holding the context; shared by all views because it is static. It is
     * raised in onViewCreated and lowered in onViewDestroyed, and the context is destroyed when it
     * reaches zero.
     */
    private static int mOrionViewCount = 0;
    /**
     * Shared instance. It is null before the first counted view and again after the last one is
     * destroyed.
     */
    private static OrionContext mInstance = null;

    private Context mAppContext = null;

    private SoundPool mSoundPool;

    /**
     * Valid licenses in discovery order: external files, internal files, assets, then raw
     * resources. Entry 0 is the active license.
     */
    private List<OrionLicenseVerifier> mValidLicenses = new ArrayList<>();
    private List<OrionLicenseVerifier> mInvalidLicenses = new ArrayList<>();
    /**
     * One entry per invalid license, formatted as "name: status message". These strings are
     * attached to every LicenseVerificationException thrown here.
     */
    private List<String> mLicenseVerificationReports = new ArrayList<>();

    private OrionSensorFusion mSensorFusion;

    private OrionOrientationListener mOrientationListener = null;

    /**
     * Filled once in the constructor from the first two entries that
     * OrionCubeMapUV.UpdateCubemapWallIndex returns for wall 0.
     */
    private int currentUVIndex1 = 0;
    private int currentUVIndex2 = 0;

    ////////////////////////////////////////////////////////////////////////////////////////////
    // JNI functions
    ////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Invoke the native function.
     */
    protected native void nativeOnCreate();

    /**
     * Invoke the native function.
     */
    protected native void nativeOnDestroy();

    /**
     * Invoke the native function.
     */
    protected native void nativeOnResume();

    /**
     * Invoke the native function.
     */
    protected native void nativeOnPause();

    /**
     * Invoke the native function.
     */
    protected native void nativeLoadRawResource(String identifier, int unit,
                                                int format, long offset, long size);

    ////////////////////////////////////////////////////////////////////////////////////////////
    // JNI functions
    ////////////////////////////////////////////////////////////////////////////////////////////

    protected native void nativeCreateTag(int tagIdx);

    protected native void nativeHideTag(int tagIdx);

    protected native void nativeHideAllTags();

    protected native void nativeDeleteTag(int tagIdx);

    protected native void nativeDeleteAllTags();

    /**
     * Each native tag call is keyed by the integer tag index the Java wrappers pass through
     * unchanged.
     */
    protected native void nativeSetTagLocation(int tagIdx, float x, float y, float z);

    protected native void nativeSetTagRotation(int tagIdx, float w, float x, float y, float z);

    protected native void nativeSetTagAssetFilename(int tagIdx, String filename);

    protected native void nativeSetTagBitmap(int tagIdx, Bitmap bitmap, boolean allowDelete);

    protected native void nativeSetTagScale(int tagIdx, float scaleX, float scaleY);

    protected native void nativeSetTagAlpha(int tagIdx, float alpha);

    protected native void nativeSetTagTranslation(int tagIdx, float x, float y);

    ////////////////////////////////////////////////////////////////////////////////////////////
    // General
    ////////////////////////////////////////////////////////////////////////////////////////////

    static {
        Logger.logD(TAG, "Loading library 'Orion 360'..."); //$NON-NLS-1$
        try {
            // A load failure is only logged and not rethrown, so the class still initializes; a
            // later call to any native method then throws UnsatisfiedLinkError.
            System.loadLibrary("orion360");
        } catch (UnsatisfiedLinkError e) {
            Logger.logE(TAG, "Failed to load 'Orion 360'"); //$NON-NLS-1$
        }
        Logger.logD(TAG, "Library loaded."); //$NON-NLS-1$
    }

    /**
     * Returns a reference to the Orion 360 context, creating it on first use.
     *
     * @param view
     * @return Reference to Orion 360 Context
     */
    protected static OrionContext onViewCreated(OrionSurfaceView view) {
        // Views shown in the layout editor get no context and are not counted.
        if (view == null || view.isInEditMode()) {
            // No view, or view was created in visual Editor. No need to
            // initialize Orion Context here -> return NULL
            return null;
        }
        // Created lazily from the first counted view's context; later views reuse that instance
        // whatever their own context is.
        if (mInstance == null) {
            mInstance = new OrionContext(view.getContext());
        }
        // Each counted creation must be matched by one onViewDestroyed call, or the context is
        // never released.
        mOrionViewCount++;
        return mInstance;
    }

    /**
     * Releases the context once the last view is destroyed.
     *
     * @param view
     */
    protected static void onViewDestroyed(OrionSurfaceView view) {
        // A null view returns early without lowering the count.
        if (view == null) {
            return;
        }
        mOrionViewCount--;

        // Only an exact return to zero releases the context. Clearing mInstance means the next
        // view builds a fresh one, which scans licenses again.
        if (mOrionViewCount == 0) {
            if (mInstance != null) {
                mInstance.onDestroy();
            }
            mInstance = null;
        }
    }

    /**
     * Returns null when no counted view exists.
     */
    protected static OrionContext getInstance() {
        return mInstance;
    }

    /**
     * Construct new Context.
     *
     * @param context
     */
    private OrionContext(Context context) {
        Logger.logD(TAG, "Creating Orion 360 Context: thread = " //$NON-NLS-1$
                + Thread.currentThread().getName());

        this.mAppContext = context;

        // The license lists are filled before nativeOnCreate, and applyLicenseParams, which reads
        // them and calls native setters, runs after it.
        this.verifyAvailableLicenses();

        // create sensorfusion
        mSensorFusion = new OrionSensorFusion(mAppContext);

        // create the native object
        nativeOnCreate();

        // Apply license parameters.
        applyLicenseParams();

        //update UV Indices

        int[] currentUVIndices = OrionCubeMapUV.UpdateCubemapWallIndex(0);
        // Only the first two entries of the returned array are kept.
        currentUVIndex1 = currentUVIndices[0];
        currentUVIndex2 = currentUVIndices[1];
    }

    /**
     * Like every tag wrapper below, this passes the index straight to native code with no range or
     * existence check on the Java side.
     */
    @SuppressWarnings("UnusedParameters")
    protected void createTag(int tagIdx) {
        nativeCreateTag(tagIdx);
    }

    @SuppressWarnings("UnusedParameters")
    protected void deleteTag(int tagIdx) {
        nativeDeleteTag(tagIdx);
    }

    protected void deleteAllTags() {
        nativeDeleteAllTags();
    }

    @SuppressWarnings("UnusedParameters")
    protected void hideTag(int tagIdx) {
        nativeHideTag(tagIdx);
    }

    protected void hideAllTags() {
        nativeHideAllTags();
    }

    protected void setTagLocation(int tagIdx, Vec3F location) {
        // The vector is unpacked into three floats, so a null location throws NullPointerException
        // here.
        nativeSetTagLocation(tagIdx, location.x, location.y, location.z);

    }

    protected void setTagRotation(int tagIdx, QuatF rotation) {
        // Components go to native code in w, x, y, z order, not x, y, z, w.
        nativeSetTagRotation(tagIdx, rotation.w, rotation.x, rotation.y, rotation.z);
    }

    protected void setTagAssetFilename(int tagIdx, String filename) {
        nativeSetTagAssetFilename(tagIdx, filename);
    }

    protected void setTagBitmap(int tagIdx, Bitmap bitmap, boolean deleteFromMemory) {
        // The deleteFromMemory flag reaches native code as its allowDelete argument.
        nativeSetTagBitmap(tagIdx, bitmap, deleteFromMemory);
    }

    protected void setTagScale(int tagIdx, float scaleX, float scaleY) {
        nativeSetTagScale(tagIdx, scaleX, scaleY);
    }

    protected void setTagAlpha(int tagIdx, float alpha) {
        nativeSetTagAlpha(tagIdx, alpha);
    }

    protected void setTagTranslation(int tagIdx, float tx, float ty){
        nativeSetTagTranslation(tagIdx,tx,ty);
    }

    /**
     * Destroy allocated resources.
     */
    protected void onDestroy() {
        // Order: sensor fusion is destroyed first, the sound pool is released and cleared if one
        // exists, and the native object is destroyed last.
        Logger.logD(TAG, "onDestroy()"); //$NON-NLS-1$

        // Destroy sensor fusion

        if (mSensorFusion != null) {
            mSensorFusion.destroy();
        }
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }

        // Destroy the native object
        nativeOnDestroy();
    }

    /**
     * Resumes sensor input and the native engine.
     */
    protected void onResume() {
        // Sensor updates start before the native engine resumes; onPause below stops them before
        // the native engine pauses. mSensorFusion is set in the constructor, so no null check is
        // made.
        Logger.logD(TAG, "onResume(): thread = " //$NON-NLS-1$
                + Thread.currentThread().getName());
        // start listening for new data from SensorFusion
        mSensorFusion.startListening();

        // Call native onResume
        nativeOnResume();
    }

    /**
     * Pauses sensor input and the native engine.
     */
    protected void onPause() {
        Logger.logD(TAG, "onPause(): thread = " //$NON-NLS-1$
                + Thread.currentThread().getName());

        // Stop listening for new sensor data.
        mSensorFusion.stopListening();

        // Call native onPause
        nativeOnPause();

    }

    protected OrionSensorFusion GetSensorFusion() {
        return mSensorFusion;
    }

    /**
     * @return Possible license, null if no licenses are valid
     */
    private OrionLicenseVerifier getActiveLicense() {
        // The first valid license found wins; see the discovery order on mValidLicenses.
        if (mValidLicenses.size() == 0) {
            return null;
        }
        return mValidLicenses.get(0);
    }

    /**
     * Returns the live internal list, so a caller's changes affect later exception reports.
     */
    public final List<String> getLicenseVerificationReports() {
        return mLicenseVerificationReports;
    }

    /**
     * @return true if at least one valid license was found
     */
    public final boolean isLicenseValid() {
        return this.getActiveLicense() != null;
    }

    /**
     * @param featureName
     * @return Feature enabled status. Returns false if license not valid
     */
    public final boolean isLicenseFeatureEnabled(final String featureName) {
        // A feature counts as enabled if any valid license lists it, not only the active one.
        // Example: license A enables {x} and license B enables {y}; both "x" and "y" return true.
        if (this.getActiveLicense() == null) {
            return false;
        }

        for (final OrionLicenseVerifier license : this.mValidLicenses) {
            if (license.getEnabledFeatures().contains(featureName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @throws OrionImageView.LicenseVerificationException
     */
    public final void verifyLicense() throws OrionImageView.LicenseVerificationException {
        // The log line reports how many invalid license files were seen, and the exception carries
        // every per-file report.
        if (!this.isLicenseValid()) {
            Logger.logE(TAG, "No acceptable license key found in " + this.mInvalidLicenses.size() + " files"); //$NON-NLS-1$
            throw new OrionImageView.LicenseVerificationException("No valid license for the current application could be found",  //$NON-NLS-1$
                    mLicenseVerificationReports.toArray(new String[mLicenseVerificationReports.size()]));
        }
    }

    /**
     * @param featureName
     */
    public final void verifyLicenseFeature(final String featureName) throws OrionImageView.LicenseVerificationException {
        // Checked first so that a missing license raises the general error rather than the
        // feature-specific one.
        this.verifyLicense();

        if (!isLicenseFeatureEnabled(featureName)) {
            throw new OrionImageView.LicenseVerificationException("Feature '" + featureName //$NON-NLS-1$
                    + "' is not enabled in any found valid license", //$NON-NLS-1$
                    mLicenseVerificationReports.toArray(new String[mLicenseVerificationReports.size()]));
        }
    }

    /**
     * Collects license files from external files, internal files, assets and raw resources.
     */
    private final void verifyAvailableLicenses() {
        // The lists are cleared so the results reflect only this scan.
        this.mValidLicenses.clear();
        this.mInvalidLicenses.clear();
        this.mLicenseVerificationReports.clear();
        // An IOException from any listing ends the rest of the scan; licenses already added stay
        // in the lists.
        try {
            OrionLicenseVerifier licenseVerifier;

            // Check external storage
            final String extStorageState = Environment.getExternalStorageState();
            // A read-only mount is accepted because license files only need to be read.
            if (Environment.MEDIA_MOUNTED.equals(extStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
                final String[] files = this.mAppContext
                        .getExternalFilesDir(null).list();
                for (final String name : files) {
                    if (name.endsWith(".lic")) { //$NON-NLS-1$
                        licenseVerifier = new OrionLicenseVerifier();
                        // External files are passed as a full path built from the external files
                        // directory, a separator and the name. The internal branch below passes
                        // only the bare name.
                        if (licenseVerifier.verifyLicensePublicFile(mAppContext,
                                this.mAppContext.getExternalFilesDir(null)
                                        + File.separator + name)) {
                            Log.i(TAG,
                                    "Found valid license from private external files: " + name); //$NON-NLS-1$
                            this.mValidLicenses.add(licenseVerifier);
                        } else {
                            Log.i(TAG,
                                    "Found invalid license from private external files: " + name); //$NON-NLS-1$
                            this.mInvalidLicenses.add(licenseVerifier);
                            mLicenseVerificationReports.add(name + ": " + licenseVerifier.getLicenseStatus().getMessage()); //$NON-NLS-1$
                        }
                    }
                }
            }

            // Check internal storage (private)
            for (final String name : this.mAppContext.getFilesDir().list()) {
                if (name.endsWith(".lic")) { //$NON-NLS-1$
                    licenseVerifier = new OrionLicenseVerifier();
                    // Only the file name is passed, unlike the external branch, which passes a
                    // full path.
                    if (licenseVerifier.verifyLicensePrivateFile(mAppContext,
                            name)) {
                        Log.i(TAG,
                                "Found valid license from private internal files: " + name); //$NON-NLS-1$
                        this.mValidLicenses.add(licenseVerifier);
                    } else {
                        Log.i(TAG,
                                "Found invalid license from private internal files: " + name); //$NON-NLS-1$
                        this.mInvalidLicenses.add(licenseVerifier);
                        mLicenseVerificationReports.add(name + ": " + licenseVerifier.getLicenseStatus().getMessage()); //$NON-NLS-1$
                    }
                }
            }

            // Check assets.
            for (final String asset : this.mAppContext.getAssets().list("")) { //$NON-NLS-1$
                // AssetManager.list("") returns only top-level asset entries, so license files in
                // asset subfolders are not found.
                if (asset.endsWith(".lic")) { //$NON-NLS-1$
                    licenseVerifier = new OrionLicenseVerifier();
                    if (licenseVerifier.verifyLicenseAsset(mAppContext, asset)) {
                        Log.i(TAG, "Found valid license asset: " + asset); //$NON-NLS-1$
                        this.mValidLicenses.add(licenseVerifier);
                    } else {
                        Log.i(TAG,
                                "Found invalid license asset: " + asset); //$NON-NLS-1$
                        this.mInvalidLicenses.add(licenseVerifier);
                        mLicenseVerificationReports.add(asset + ": " + licenseVerifier.getLicenseStatus().getMessage()); //$NON-NLS-1$
                    }
                }
            }

            // Check resources.
            final String packageName = this.mAppContext.getPackageName();
            try {
                // Raw resources are found by reflection on the application's generated R$raw
                // class. Resource names cannot keep a ".lic" extension, so the suffix "_lic" marks
                // them instead: a field named demo_lic matches, while demo does not.
                final Class<?> rawClass = Class.forName(packageName
                        + ".R$raw"); //$NON-NLS-1$

                final List<Integer> rawIds = new ArrayList<>();
                final List<String> rawNames = new ArrayList<>();

                for (final Field field : rawClass.getFields()) {
                    final String rawName = packageName + ".R$raw." //$NON-NLS-1$
                            + field.getName();
                    if (field.getName().endsWith("_lic")) { //$NON-NLS-1$
                        // getInt(null) reads the static resource id. Reflection failures are
                        // caught below, and ids collected before a failure are discarded because
                        // verification runs only after collection.
                        rawIds.add(field.getInt(null));
                        rawNames.add(field.getName());
                    }
                }

                // rawIds and rawNames are parallel lists, so index i refers to the same resource
                // in both.
                for (int i = 0; i < rawIds.size(); ++i) {

                    licenseVerifier = new OrionLicenseVerifier();
                    if (licenseVerifier.verifyLicenseResource(mAppContext, rawIds.get(i))) {
                        Log.i(TAG,
                                "Found valid license resource: " + rawNames.get(i)); //$NON-NLS-1$
                        this.mValidLicenses.add(licenseVerifier);
                    } else {
                        Log.i(TAG,
                                "Found invalid license resource: " + rawNames.get(i)); //$NON-NLS-1$
                        this.mInvalidLicenses.add(licenseVerifier);
                        mLicenseVerificationReports.add(rawNames.get(i) + ": " + licenseVerifier.getLicenseStatus().getMessage()); //$NON-NLS-1$
                    }
                }
            } catch (final ClassNotFoundException e) {
                // Missing R$raw just means the application has no raw resources, so it is logged
                // at debug level rather than as an error.
                Logger.logD(TAG, "Application does not have raw resource folder (R.raw)"); //$NON-NLS-1$
            } catch (final java.lang.IllegalArgumentException e) {
                Logger.logE(TAG, Log.getStackTraceString(e));
            } catch (final IllegalAccessException e) {
                Logger.logE(TAG, Log.getStackTraceString(e));
            }

        } catch (final IOException e) {
            Logger.logE(TAG, "Encountered exception while validating license: " + e.getMessage()); //$NON-NLS-1$
        }
    }

    /**
     * Applies parameters from verified licenses.
     */
    final void applyLicenseParams() {

        // Watermark.
        this.nativeClearWatermarks();
        // Counts every logo entry across valid licenses, including "none" entries that enable
        // nothing.
        int watermarkCount = 0;
        for (final OrionLicenseVerifier validLicense : mValidLicenses) {

            for (final String logo : validLicense.getEnabledLogos()) {
                ++watermarkCount;

                // Examples: no valid licenses gives a count of 0, so the default logo is enabled.
                // A single license with ["none"] gives a count of 1 and enables no watermark. A
                // license with ["a", "none"] enables only "a".
                if (logo.equals(LICENSE_PARAM_LOGO_VALUE_NONE)) {
                    continue;
                }

                this.nativeEnableWatermark(logo);
            }
        }

        if (watermarkCount == 0) {
            this.nativeEnableWatermark(LICENSE_PARAM_LOGO_VALUE_SOLNOTEC);
        }

        // Features.
        this.nativeClearFeatures();
        // Features from every valid license are forwarded, so a feature listed by two licenses is
        // sent to native code twice.
        for (final OrionLicenseVerifier validLicense : mValidLicenses) {
            for (final String feature : validLicense.getEnabledFeatures()) {
                this.nativeEnableFeature(feature);
            }
        }
    }

    /**
     * Enables watermark.
     *
     * @param logo the logo name.
     */
    private native void nativeEnableWatermark(final String logo);

    /**
     * Clears all watermark settings.
     */
    private native void nativeClearWatermarks();

    /**
     * Enables feature.
     *
     * @param featureName the feature name.
     */
    private native void nativeEnableFeature(String featureName);

    /**
     * Clears feature settings.
     */
    private native void nativeClearFeatures();

    /**
     * Returns {file descriptor, start offset, length} for an uncompressed raw resource. It returns
     * {0, 0, 0} if the descriptor is null and null if the resource lookup throws
     * NotFoundException.
     */
    public long[] openRawResourceFd(int id) {

        Resources resources = mAppContext.getResources();
        AssetFileDescriptor afd = null;
        try {
            afd = resources.openRawResourceFd(id);
            if (afd != null) {
                ParcelFileDescriptor pfd = afd.getParcelFileDescriptor();
                long startOffset = afd.getStartOffset();
                long size = afd.getLength();

                // detachFd hands ownership of the descriptor to the caller, who must close it. The
                // int descriptor is widened to long to fit the array.
                return new long[]{pfd.detachFd(), startOffset, size};
            } else {
                Logger.logE(TAG, "Could not load asset: " + resources.getResourceName(id));
                return new long[3];
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing the AssetFileDescriptor after detachFd does not close the detached
                // descriptor, which stays open for the caller.
                if (afd != null)
                    afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
