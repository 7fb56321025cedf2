/*
 * Holds the settings for a spherical media view: the sphere mesh density and its parts mapped to
 * texture regions, angular limits of the sphere and of the viewable scene, field of view and zoom,
 * layout/mapping/projection/effect choices, a default view rotation and barrel distortion
 * parameters. The constructor is protected, so instances come from subclasses or same-package
 * code, are filled through setters, and can be copied wholesale with set(config). The limit
 * getters return fresh RectF copies, but getDefaultViewRotation and the protected mesh list
 * getters hand out the live objects, so changes made through them alter this config.
 */
package fi.solnotec.orion360;

import android.graphics.Rect;
import android.graphics.RectF;

import fi.solnotec.math.QuatF;

import java.util.ArrayList;

public class OrionViewConfig { 
	 
	private static final String TAG = "OrionViewConfig";  
	/**
	 * Both counts stay zero until setSphereMeshDensity is called.
	 */
	private int mSphereMeshCols = 0,
				 mSphereMeshRows = 0;
	/**
	 * Stored with top above bottom (90 over -90), the reverse of Android screen rectangles, so for
	 * the default width() is 360 but height() is -180.
	 */
	private RectF mSphereLimits = new RectF(-180, 90, 180, -90);
	/**
	 * Each flag turns true only through its matching setter and false only through
	 * resetViewableSceneLimits; while a flag is false the matching edge in mViewableSceneLimits
	 * carries no meaning.
	 */
	private boolean mViewableSceneLimitEnabledTop = false;
	private boolean mViewableSceneLimitEnabledBottom = false;
	private boolean mViewableSceneLimitEnabledHorizontal = false;
	private RectF mViewableSceneLimits = new RectF();
	/**
	 * Parallel lists: the part at index i uses the texture region at the same index, so every add
	 * and clear touches both.
	 */
	private ArrayList<Rect> mSphereMeshParts = new ArrayList<Rect>();
	private ArrayList<RectF> mSphereMeshTextures = new ArrayList<RectF>();

	private Layout mTargetLayout = Layout.UNKNOWN;
	private Layout mSourceLayout = Layout.UNKNOWN;
	private Mapping mMapping = Mapping.UNKNOWN;
	private Projection mProjection = Projection.UNKNOWN;
	private ImageFX mImageFX = ImageFX.UNKNOWN;
	
	/**
	 * All zero until setFov and setZoom; nothing here checks that min <= fov <= max.
	 */
	private float mFov = 0,
				  mFovMax = 0,
				  mFovMin = 0,
				  mZoom = 0;

	private float mBarrelLeftImageOffsetX = 0,
				  mBarrelLeftImageOffsetY = 0,
				  mBarrelRightImageOffsetX = 0,
				  mBarrelRightImageOffsetY = 0,
				  mBarrelLensCenterOffsetX = 0,
				  mBarrelLensCenterOffsetY = 0,
				  mBarrelDistortionCoeffA = 1,
				  mBarrelDistortionCoeffB = 0,
				  mBarrelDistortionCoeffC = 0,
				  mBarrelDistortionCoeffD = 0,
				  mBarrelFillScale = 1;
		
	/**
	 * Starts as a new QuatF, but setDefaultViewRotation(null) or copying a config whose rotation
	 * is null leaves it null, so readers must handle null.
	 */
	private QuatF mDefaultViewRotation = new QuatF();
	
	/**
	 * Degrees per radian (about 57.2958); dividing an angle in degrees by it gives radians, e.g.
	 * 90 / RAD is about 1.5708.
	 */
	private final static float RAD = (float) (180/Math.PI);
	
	protected OrionViewConfig() {
		
	}
	
	public int getSphereMeshCols() {
		return mSphereMeshCols;
	}
	
	public int getSphereMeshRows() {
		return mSphereMeshRows;
	}

	/**
	 * Returns a copy, so editing the result does not change this config.
	 */
	public RectF getSphereLimits() {
		return new RectF(mSphereLimits);
	}

	public RectF getViewableSceneLimits() {
		return new RectF(mViewableSceneLimits);
	}

	public boolean isViewableLimitEnabledTop() {
		return mViewableSceneLimitEnabledTop;
	}
	
	public boolean isViewableLimitEnabledBottom() {
		return mViewableSceneLimitEnabledBottom;
	}

	public boolean isViewableLimitEnabledHorizontal() {
		return mViewableSceneLimitEnabledHorizontal;
	}
		
	public float getFov() {
		return mFov;
	}
	
	public float getFovMin() {
		return mFovMin;
	}
	
	public float getFovMax() {
		return mFovMax;
	}
	
	public float getZoom() {
		return mZoom;
	}
	
	public Layout getSourceLayout() {
		return mSourceLayout;
	}

	public Layout getTargetLayout() {
		return mTargetLayout;
	}
	
	public Mapping getMapping() {
		return mMapping;
	}
	
	public Projection getProjection() {
		return mProjection;
	}
	
	public ImageFX getImageFX() {
		return mImageFX;
	}
	
	/**
	 * Returns the live quaternion (possibly null); mutating it changes this config directly.
	 */
	public QuatF getDefaultViewRotation() {
		return mDefaultViewRotation;
	}
	
	public float getBarrelLeftImageOffsetX() {
		return mBarrelLeftImageOffsetX;
	}
	
	public float getBarrelLeftImageOffsetY() {
		return mBarrelLeftImageOffsetY;
	}
	
	public float getBarrelRightImageOffsetX() {
		return mBarrelRightImageOffsetX;
	}
	
	public float getBarrelRightImageOffsetY() {
		return mBarrelRightImageOffsetY;
	}
	
	public float getBarrelLensCenterOffsetX() {
		return mBarrelLensCenterOffsetX;
	}
	
	public float getBarrelLensCenterOffsetY() {
		return mBarrelLensCenterOffsetY;
	}
	
	public float getBarrelDistortionCoeffA() {
		return mBarrelDistortionCoeffA;
	}
	
	public float getBarrelDistortionCoeffB() {
		return mBarrelDistortionCoeffB;
	}
	
	public float getBarrelDistortionCoeffC() {
		return mBarrelDistortionCoeffC;
	}
	
	public float getBarrelDistortionCoeffD() {
		return mBarrelDistortionCoeffD;
	}
	
	public float getBarrelFillScale() {
		return mBarrelFillScale;
	}
	
	public void resetSphereMeshParts() {
		mSphereMeshParts.clear();
		mSphereMeshTextures.clear();
	}
	
	/**
	 * The y and v arguments are swapped when stored: y2 and v2 go into top, y1 and v1 into bottom.
	 * For example, (0, 0, 32, 16, 0, 0, 1, 1) stores Rect(0, 16, 32, 0) and RectF(0, 1, 1, 0).
	 */
	public void addSphereMeshPart(int mesh_x1, int mesh_y1, int mesh_x2, int mesh_y2, float u1, float v1, float u2, float v2) {
		mSphereMeshParts.add(new Rect(mesh_x1, mesh_y2, mesh_x2, mesh_y1));
		mSphereMeshTextures.add(new RectF(u1, v2, u2, v1));
	}

	/**
	 * Returns the live list rather than a copy; callers that add or remove must keep it the same
	 * length as the texture list.
	 */
	protected ArrayList<Rect> getSphereMeshParts() {
		return mSphereMeshParts;
	}
	
	protected ArrayList<RectF> getSphereMeshTextures() {
		return mSphereMeshTextures;
	}
	
	/**
	 * Copies every instance field of config into this object; a null config throws
	 * NullPointerException on the first field read.
	 */
	public void set(OrionViewConfig config) {
		mSphereMeshCols = config.mSphereMeshCols;
		mSphereMeshRows = config.mSphereMeshRows;
		// Set in place, so RectF copies returned earlier by the getters are unaffected either way.
		mSphereLimits.set(config.mSphereLimits);
		mViewableSceneLimits.set(config.mViewableSceneLimits);
		mViewableSceneLimitEnabledTop = config.mViewableSceneLimitEnabledTop;
		mViewableSceneLimitEnabledBottom = config.mViewableSceneLimitEnabledBottom;
		mViewableSceneLimitEnabledHorizontal = config.mViewableSceneLimitEnabledHorizontal;
		mFov = config.mFov;
		mFovMin = config.mFovMin;
		mFovMax = config.mFovMax;
		mZoom = config.mZoom;
		mTargetLayout = config.mTargetLayout;
		mSourceLayout = config.mSourceLayout;
		mMapping = config.mMapping;
		mProjection = config.mProjection;
		mImageFX = config.mImageFX;
		// The rotation is copied, so later in-place setters on either config leave the other
		// unaffected. A null here stays null.
		mDefaultViewRotation = (config.mDefaultViewRotation != null) ? new QuatF(config.mDefaultViewRotation) : null;
		// New lists, but the Rect and RectF elements are shared with the source config.
		mSphereMeshParts = new ArrayList<Rect>(config.mSphereMeshParts);
		mSphereMeshTextures = new ArrayList<RectF>(config.mSphereMeshTextures);
		mBarrelLeftImageOffsetX = config.mBarrelLeftImageOffsetX;
		mBarrelLeftImageOffsetY = config.mBarrelLeftImageOffsetY;
		mBarrelRightImageOffsetX = config.mBarrelRightImageOffsetX;
		mBarrelRightImageOffsetY = config.mBarrelRightImageOffsetY;
		mBarrelLensCenterOffsetX = config.mBarrelLensCenterOffsetX;
		mBarrelLensCenterOffsetY = config.mBarrelLensCenterOffsetY;
		mBarrelDistortionCoeffA = config.mBarrelDistortionCoeffA;
		mBarrelDistortionCoeffB = config.mBarrelDistortionCoeffB;
		mBarrelDistortionCoeffC = config.mBarrelDistortionCoeffC;
		mBarrelDistortionCoeffD = config.mBarrelDistortionCoeffD;
		mBarrelFillScale = config.mBarrelFillScale;
	}

	/**
	 * Sphere mesh subdivision density
	 * @param horizontal Number of mesh columns
	 * @param vertical Number of mesh rows
	 */
	public void setSphereMeshDensity(int horizontal, int vertical) {
		// Replaces any earlier parts with one part covering the whole grid and the whole texture
		// range 0..1, e.g. (32, 16) gives the single part Rect(0, 16, 32, 0) with texture RectF(0,
		// 1, 1, 0).
		mSphereMeshCols = horizontal;
		mSphereMeshRows = vertical;
		resetSphereMeshParts();
		addSphereMeshPart(0, 0, horizontal, vertical, 0, 0, 1, 1);
	}
	
	public void setSphereMeshVerticalLimits(float top, float bottom) {
		// Changes only top and bottom and keeps the current horizontal edges.
		mSphereLimits.set(mSphereLimits.left, top, mSphereLimits.right, bottom);
	}

	public void setSphereMeshHorizontalLimits(float left, float right) {
		// Changes only left and right and keeps the current vertical edges.
		mSphereLimits.set(left, mSphereLimits.top, right, mSphereLimits.bottom);
	}

	/**
	 * Media specific limit for maximum up looking angle.
	 * @param angle [deg]
	 */
	public void setViewableSceneLimitTop(float angle) {
		// Sets only the top edge and its flag; bottom and horizontal limits keep their current
		// values and flags.
		mViewableSceneLimits.top = angle;
		mViewableSceneLimitEnabledTop = true;
	}

	/**
	 * Sets only the bottom edge and its flag.
	 */
	public void setViewableSceneLimitBottom(float angle) {
		mViewableSceneLimits.bottom = angle;
		mViewableSceneLimitEnabledBottom = true;
	}

	/**
	 * Sets left and right together under one shared flag.
	 */
	public void setViewableSceneHorizontalLimits(float left, float right) {
		mViewableSceneLimits.left = left;
		mViewableSceneLimits.right = right;
		mViewableSceneLimitEnabledHorizontal = true;

	}

	public void resetViewableSceneLimits() {
		// Replaces the rectangle with an all-zero one and clears all three flags, so later reads
		// see no active limit.
		mViewableSceneLimits = new RectF();
		
		mViewableSceneLimitEnabledTop = false;
		mViewableSceneLimitEnabledBottom = false;
		mViewableSceneLimitEnabledHorizontal = false;
	}
	
	/**
	 * The three values are stored as given, with no clamping or ordering check.
	 */
	public void setFov(float fov, float min, float max) {
		mFov = fov;
		mFovMin = min;
		mFovMax = max;
	}
	
	public void setZoom(float zoom) {
		mZoom = zoom;
	}

	/**
	 * Override the default media layout
	 * @param layout Layout of the source media
	 */
	public final void setSourceLayout(Layout layout) {
		mSourceLayout = layout;
	}
	
	/**
	 * Override the default display target layout
	 * @param layout Layout in the display
	 */
	public final void setTargetLayout(Layout layout) {
		mTargetLayout = layout;
	}
	
	/**
	 * Override the media mapping
	 * @param mapping Mapping of the media
	 */
	public final void setMapping(Mapping mapping) {
		mMapping = mapping;
	}
	
	/**
	 * Override the media projection
	 * @param projection Projection of the media
	 */
	public final void setProjection(Projection projection) {
		mProjection = projection;
	}
	
	public final void setImageFX(ImageFX fx) {
		mImageFX = fx;
	}
	
	/**
	 * Set orientation the media must be aligned to
	 * @param quat Rotation, normalized when stored; null clears the rotation
	 */
	public final void setDefaultViewRotation(QuatF quat) {
		// Reuses the existing quaternion when there is one, so anyone holding the object from
		// getDefaultViewRotation sees the new value; the stored copy is normalized, and the
		// caller's quat is left unchanged.
		if(quat != null) {
			if(mDefaultViewRotation == null)
				mDefaultViewRotation = new QuatF();
			mDefaultViewRotation.set(quat);
			mDefaultViewRotation.normalize();
		} else {
			mDefaultViewRotation = null;
		}
	}
	
	/**
	 * Set the default rotation which the media will be aligned to
	 * @param w Quaternion w component
	 * @param x Quaternion x component
	 * @param y Quaternion y component
	 * @param z Quaternion z component
	 */
	public final void setDefaultViewRotation(float w, float x, float y, float z) {
		// Creates the quaternion if an earlier null cleared it, then stores the normalized (w, x,
		// y, z); unlike the QuatF overload this one never leaves the rotation null.
		if(mDefaultViewRotation == null)
			mDefaultViewRotation = new QuatF();
		mDefaultViewRotation.set(w, x, y, z);
		mDefaultViewRotation.normalize();
	}
	
	/**
	 * Set the default rotation that the media will be aligned to the forward axis
	 * @param yaw [degree] Horizontal rotation
	 * @param pitch [degree] Vertical rotation
	 * @param roll [degree] Rotation around forward axis
	 */
	public final void setDefaultViewRotationFromYawPitchRoll(float yaw, float pitch, float roll) {
		// Converts each angle from degrees to radians and builds one rotation per axis: Z for
		// roll, Y for yaw, X for pitch.
		if(mDefaultViewRotation == null)
			mDefaultViewRotation = new QuatF();
		
		QuatF quatRoll = QuatF.fromRotationAxisZ(roll/RAD);
		QuatF quatYawPitch = QuatF.fromRotationAxisY(yaw/RAD);
		QuatF quatPitch = QuatF.fromRotationAxisX(pitch/RAD);
		// Pitch is combined with yaw first, and roll then multiplies that product from the left;
		// quaternion products depend on order, so swapping them gives a different orientation.
		quatYawPitch = quatPitch.multiply(quatYawPitch);
		
		mDefaultViewRotation.setMultiply(quatRoll, quatYawPitch);
		mDefaultViewRotation.normalize();
	}
	
	public final void setBarrelImageOffset(float offset_left_x, float offset_left_y, float offset_right_x, float offset_right_y) {
		mBarrelLeftImageOffsetX  = offset_left_x;
		mBarrelLeftImageOffsetY = offset_left_y;
		mBarrelRightImageOffsetX  = offset_right_x;
		mBarrelRightImageOffsetY = offset_right_y;
	}
	
	public final void setBarrelLensCenterOffset(float x, float y) {
		mBarrelLensCenterOffsetX = x;
		mBarrelLensCenterOffsetY = y;
	}
	
	/**
	 * Defaults are A = 1 and B = C = D = 0; the values are stored as given.
	 */
	public final void setBarrelDistortionCoeffs(float A, float B, float C, float D) {
		mBarrelDistortionCoeffA = A;
		mBarrelDistortionCoeffB = B;
		mBarrelDistortionCoeffC = C;
		mBarrelDistortionCoeffD = D;
	}
	
	public final void setBarrelFillScale(float scale) {
		mBarrelFillScale = scale;
	}
	
	/**
	 * Checked exception carrying only a message.
	 */
	public static class NotSupportedException extends Exception {
		
		private static final long serialVersionUID = 1L;

		public NotSupportedException(String msg) {
			super(msg);
		}
	}
	
	/**
	 * Each constant stores a numeric code and a description, but only the description has a
	 * getter; the split layouts have empty descriptions.
	 */
	public enum Layout {
		UNKNOWN(0, "UNKNOWN"),
		FULL(1, "Single view"),
		SPLIT_HORIZONTAL(2, ""),
		SPLIT_VERTICAL(3, ""),
		SPLIT_STACKED(4, "");

		protected String description;
		protected int code;

		private Layout(int code, String description) {
			this.code = code;
			this.description = description;
		}
		
		public String getDescription() {
			return description;
		}
	}

	/**
	 * Same code-plus-description pattern as Layout; UNKNOWN is the field default until setMapping
	 * is called.
	 */
	public enum Mapping {
		UNKNOWN(0, "UNKNOWN"),
		SPHERE(1, "Sphere"),
		CUBE(2, "Cube"),
		PLANAR(3, "Planar");

		protected String description;
		protected int code;
		
		private Mapping(int code, String description) {
			this.code = code;
			this.description = description;
		}
		
		public String getDescription() {
			return description;
		}
	}

	/**
	 * Same pattern; UNKNOWN is the field default until setProjection is called.
	 */
	public enum Projection {
		UNKNOWN(0, "UNKNOWN"),
		SOURCE(1, "Source"),
		RECTILINEAR(2, "Rectilinear"),
		LITTLEPLANET(3, "Littleplanet"),
		MIRRORBALL(4, "Mirrorball");

		protected String description;
		protected int code;

		private Projection(int code, String description) {
			this.code = code;
			this.description = description;
		}
		
		public String getDescription() {
			return description;
		}
	}

	/**
	 * Colour effect choices; UNKNOWN is the field default, while NONE is a separate constant.
	 */
	public enum ImageFX {
		UNKNOWN(0, "Unknown"),
		NONE(1, "None"),
		ENHANCED_COLORS(2, "Enhanced colors"),
		BLACK_AND_WHITE(3, "Black & white"),
		SEPIA(4, "Sepia"),
		GOLD(5, "Gold"),
		COLD(6, "Cold"),
		TV_SCREEN(7, "TV-screen"),
		HORROR_MOVIE(8, "Horror movie"),
		SCANNER(9, "Scanner"),
		RED_ONLY(10, "Red only"),
		YELLOW_ONLY(11, "Yellow only"),
		BLUE_ONLY(12, "Blue only"),
		SWAP_RED_BLUE(13, "Red-blue swap");

		protected String description;
		protected int code;
		
		private ImageFX(int code, String description) {
			this.code = code;
			this.description = description;
		}
		
		public String getDescription() {
			return description;
		}
	}

}
