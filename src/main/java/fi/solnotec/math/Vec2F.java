package fi.solnotec.math;

import android.util.Log;

import java.util.Locale;

/**
 * Vec2F represents 2D vector and points (x, y) and it's various
 * elementary operations.
 * <p>
 * The coordinates are kept in floating point format.
 * <p>
 * Methods that modify this are prefixed with "set". Other methods
 * do not modify this.
 */
public class Vec2F
{
	/** Example of default format used in string representation. */
	public static final String DEFAULT_FORMAT = "(% .4f, % .4f)";

	private static final String TAG = "Vec3F";

	/** Zero vector. */
	public static final Vec2F ZERO = new Vec2F(0.0f, 0.0f);

	/** X-coordinate. */
	public float x;

	/** Y-coordinate. */
	public float y;

	/**
	 * Construct at origin.
	 */
	public Vec2F() {
		x = y = 0.0f;
	}

	/**
	 * Constructs with the values in the String serialString.
	 *
	 * @param serialString String representation of coordinates.
	 */
	public Vec2F(final String serialString) {
		parseString(serialString);
	}

	/**
	 * Constructs as the given Vec2F v.
	 *
	 * @param v Vec2F copied.
	 */
	public Vec2F(final Vec2F v) {
		this.x = v.x;
		this.y = v.y;
	}

	/**
	 * Constructs as the given data point.
	 *
	 * @param point Data point.
	 */
	public Vec2F(final float[] point) {
		// The array needs at least two elements, and any beyond the second are ignored.
		this.x = point[0];
		this.y = point[1];
	}

	/**
	 * Construct as the given data point.
	 * @param newX X-coordinate.
	 * @param newY Y-coordinate.
	 */
	public Vec2F(final float newX, final float newY) {
		this.x = newX;
		this.y = newY;
	}

	// {{{ Vector algebra

	/**
	 * Set as the given Vec2F v.
	 *
	 * @param v Vec2F copied.
	 * @return this.
	 */
	public Vec2F set(final Vec2F v) {
		this.x = v.x;
		this.y = v.y;
		return this;
	}

	/**
	 * Set as the given data point.
	 *
	 * @param point Data point.
	 * @return this.
	 */
	public Vec2F set(final float[] point) {
		this.x = point[0];
		this.y = point[1];
		return this;
	}

	/**
	 * Set as the given data point.
	 *
	 * @param newX X-coordinate.
	 * @param newY Y-coordinate.
	 * @return this.
	 */
	public Vec2F set(final float newX, final float newY) {
		this.x = newX;
		this.y = newY;
		return this;
	}

	/**
	 * Set length to the given length.
	 *
	 * @param newLength New length.
	 * @return this.
	 */
	public Vec2F setLength(final double newLength) {
		final double currentLength = this.length();
		// Scale is the ratio of the lengths, e.g. (3, 4) has length 5, and a newLength of 10 gives
		// scale 2 and (6, 8). A zero vector has no direction to keep, so its coordinates become
		// NaN.
		final double scale = newLength / currentLength;
		this.x *= scale;
		this.y *= scale;
		return this;
	}

	/**
	 * Set as unit vector.
	 *
	 * @return this.
	 */
	public Vec2F setUnit() {
		// Each division runs in double and is narrowed back to float, so rounding can leave a
		// coordinate just outside [-1, 1]. The checks below snap it to ±1 and keep its sign.
		final double currentLength = this.length();
		this.x /= currentLength;
		this.y /= currentLength;
		// In case of numerical error
		if (Math.abs(this.x) > 1.0f) {
			this.x = Math.signum(this.x);
		}
		if (Math.abs(this.y) > 1.0f) {
			this.y = Math.signum(this.y);
		}

		return this;
	}

	/**
	 * Set maximum length of the Vec2F.
	 *
	 * @param newMaxLength Maximum allowed length.
	 * @return this.
	 */
	public Vec2F setMaxLength(final float newMaxLength) {
		if (newMaxLength > 0) {
			// The ratio is the current length over the maximum, e.g. length 10 with maximum 4
			// gives 2.5, and dividing by it brings the length to 4. A negative maximum matches
			// neither branch and leaves the vector unchanged.
			final float relativeLength = (float) (this.length() / newMaxLength);
			if (relativeLength > 1) {
				this.x /= relativeLength;
				this.y /= relativeLength;
			}
		} else if (newMaxLength == 0) {
			this.x = this.y = 0;
		}

		return this;
	}

	/**
	 * Set adding the given vector.
	 *
	 * @param v Vector added.
	 * @return this.
	 */
	public Vec2F setAdd(final Vec2F v) {
		this.x += v.x;
		this.y += v.y;
		return this;
	}

	/**
	 * Set as the sum of given vectors.
	 *
	 * @param v1 First summand Vec2F.
	 * @param v2 Second summand Vec2F.
	 * @return this.
	 */
	public Vec2F setSum(final Vec2F v1, final Vec2F v2) {
		this.x = v1.x + v2.x;
		this.y = v1.y + v2.y;
		return this;
	}

	/**
	 * Set as the difference of given vectors.
	 *
	 * @param v1 First Vec2F.
	 * @param v2 Second Vec2F.
	 * @return this.
	 */
	public Vec2F setDifference(final Vec2F v1, final Vec2F v2) {
		this.x = v1.x - v2.x;
		this.y = v1.y - v2.y;
		return this;
	}

	/**
	 * Set adding the scalar multiple of the given vector.
	 *
	 * @param scalar Scalar to multiply.
	 * @param v Vector added.
	 * @return this.
	 */
	public Vec2F setAddProduct(final double scalar, final Vec2F v) {
		this.x += (float) (scalar * v.x);
		this.y += (float) (scalar * v.y);
		return this;
	}

	/**
	 * Set subtracting the given vector.
	 *
	 * @param v Subtracted vector.
	 * @return this.
	 */
	public Vec2F setSubtract(final Vec2F v) {
		this.x -= v.x;
		this.y -= v.y;
		return this;
	}

	/**
	 * Set multiplying by the given scalar.
	 *
	 * @param scalar Multiplication scalar.
	 * @return this.
	 */
	public Vec2F setMultiply(final double scalar) {
		this.x *= scalar;
		this.y *= scalar;
		return this;
	}

	/**
	 * Set dividing by the given scalar.
	 *
	 * @param scalar Division scalar s: this.setDivide(s).
	 * @return this.
	 */
	public Vec2F setDivide(final double scalar) {
		this.x /= scalar;
		this.y /= scalar;
		return this;
	}

	/**
	 * Checks whether this is the zero vector.
	 *
	 * @return true if this is the zero vector.
	 */
	public boolean isNull() {
		// Exact comparison, so -0f counts as zero but any tiny nonzero value does not.
		return x == 0f && y == 0f;
	}

	/**
	 * Get the coordinates as a float array.
	 *
	 * @return Vec2F coordinates in float array.
	 */
	public float[] asFloatArray() {
		return new float[] {x, y};
	}

	/**
	 * Get the coordinates as a double array.
	 *
	 * @return Vec2F coordinates in double array.
	 */
	public double[] asDoubleArray() {
		return new double[] {x, y};
	}

	/**
	 * Adding the given vector <i>v</i>.
	 *
	 * @param v Added Vec2F.
	 * @return <i>This</i> + <i>v</i>.
	 */
	public Vec2F add(final Vec2F v) {
		return new Vec2F(x + v.x, y + v.y);
	}

	/**
	 * Subtracting the given vector <i>v</i>.
	 *
	 * @param v Subtracted Vec2F.
	 * @return <i>This</i> - <i>v</i>.
	 */
	public Vec2F subtract(final Vec2F v) {
		return new Vec2F(x - v.x, y - v.y);
	}

	/**
	 * Multiplying by the given scalar.
	 *
	 * @param scalar Multiplication scalar s: this.multiply(s)
	 * @return A Vec2F this * s;
	 */
	public Vec2F multiply(final double scalar) {
		return new Vec2F((float) (x * scalar),
		                 (float) (y * scalar));
	}

	/**
	 * Dividing by the given scalar.
	 *
	 * @param scalar Division scalar s: this.divide(s)
	 * @return A Vec2F this / s;
	 */
	public Vec2F divide(final double scalar) {
		return new Vec2F((float) (x / scalar),
		                 (float) (y / scalar));
	}

	/**
	 * Get length of vector.
	 *
	 * @return Length of vector.
	 */
	public double length() {
		// The squares are summed in float before widening, so coordinates above about 1.8e19 in
		// magnitude overflow to infinity.
		return Math.sqrt(x * x + y * y);
	}

	/**
	 * Get vector scaled to given length.
	 *
	 * @param newLength New length.
	 * @return Vec2F with length <i>newLength</i>.
	 */
	public Vec2F length(final float newLength) {
		final double scale = newLength / this.length();
		return new Vec2F((float) (x * scale),
		                 (float) (y * scale));
	}

	/**
	 * Get vector squared length (for performance).
	 *
	 * @return Vector squared length.
	 */
	public double lengthSqr() {
		return x * x + y * y;
	}

	/**
	 * Dot product with the given vector v.
	 *
	 * @param v Vec2F that is dotted.
	 * @return Scalar value of dot product.
	 */
	public double dot(final Vec2F v) {
		return x * v.x + y * v.y;
	}

	/**
	 * Angle between vectors.
	 *
	 * @param v Vec2F that is measured to.
	 * @return Angle in radians.
	 */
	public double angle(final Vec2F v) {
		// Result lies in [0, π] and has no sign, so it does not tell which way v lies from this.
		return Math.acos(this.dot(v) / (this.length() * v.length()));
	}

	/**
	 * Distance to the given point.
	 *
	 * @param point Given point.
	 * @return Distance.
	 */
	public double dist(final Vec2F point) {
		return point.subtract(this).length();
	}

	/**
	 * Get a unit vector of this vector.
	 *
	 * @return Unit vector of this vector.
	 */
	public Vec2F unit() {
		final double currentLength = this.length();
		return new Vec2F((float) (x / currentLength),
		                 (float) (y / currentLength));
	}

	/**
	 * Project to the given Vec2F v.
	 *
	 * @param v Vec2F to be projected onto.
	 * @return Projection to v.
	 */
	public Vec2F proj(final Vec2F v) {
		// Scales v by dot/|v|², e.g. (2, 3) onto (1, 0) gives 2 / 1 and so (2, 0). v must not be
		// the zero vector.
		return v.multiply(this.dot(v) / v.lengthSqr());
	}

	/**
	 * Rotate around Z-axis.
	 *
	 * @param angle Rotation angle in radians.
	 * @return Rotated Vec2F.
	 */
	public Vec2F rotateZ(final double angle) {
		final double sin = Math.sin(angle);
		final double cos = Math.cos(angle);
		// Counterclockwise rotation, e.g. (1, 0) rotated by π/2 gives about (0, 1).
		return new Vec2F((float) (x * cos - y * sin),
		                 (float) (x * sin + y * cos));
	}
	// }}}

	/**
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() {
		// Builds a new Vec2F instead of calling super.clone(), so a subclass instance comes back
		// as a plain Vec2F.
		return new Vec2F(x, y);
	}

	// {{{ Output

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Locale.US keeps '.' as the decimal separator on every device locale. The space flag pads
		// non-negative values so columns line up.
		return String.format(Locale.US, DEFAULT_FORMAT, x, y);
	}

	/**
	 * Converts to String with given amount of decimals.
	 *
	 * @param decimals Number of decimals (%.<b>decimals</b>f).
	 * @return String representation.
	 */
	public String toString(final int decimals) {
		return String.format("(% ." + decimals + "f, % ." + decimals + "f)", x, y);
	}

	/**
	 * Converts to String with printf format.
	 *
	 * @param format Format string.
	 * @return String representation.
	 * @see #toString
	 */
	public String toString(final String format) {
		return String.format(format, x, y);
	}

	/**
	 * Convert to serializable String.
	 *
	 * @return The coordinates as a String.
	 */
	public String serializeString() {
		// Float.toString output reads back exactly with Float.parseFloat. The single space must
		// match the separator that parseString splits on.
		return Float.toString(x) + " " + Float.toString(y);
	}

	/**
	 * Read Vec2F from String.
	 *
	 * @param serialString String representation of coordinates.
	 */
	public void parseString(final String serialString) {
		// An empty string leaves the coordinates as they were, which is (0, 0) for a new instance.
		if (serialString.length() == 0) {
			return;
		}

		// Splits on each single space, so "1  2" yields three fields and is rejected. Trailing
		// spaces are dropped by split.
		final String[] fields = serialString.split(" ");

		// Expect exactly two numbers
		if (fields.length == 2) {
			try {
				// If y fails to parse, x keeps the value just assigned.
				this.x = Float.parseFloat(fields[0]);
				this.y = Float.parseFloat(fields[1]);
			} catch (final NumberFormatException e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
		} else if (fields.length < 2) {
			Log.w(TAG, "Vec3F serial form contains too few data fields: " + fields.length);
		} else if (fields.length > 2) {
			Log.w(TAG, "Vec3F serial form contains too many data fields: " + fields.length);
		}
	}

	/**
	 * Read Vec2F from String and set it to given Vec2F.
	 *
	 * @param serialString String representation of coordinates.
	 * @param vector Vec2F to set, or null to create a new one.
	 * @return The given Vec2F, or a new one if it was null.
	 */
	public static Vec2F parseString(final String serialString,
	                                final Vec2F vector) {
		Vec2F result = vector;
		if (result != null) {
			// Parses into the given instance, so result is that same object.
			vector.parseString(serialString);
		} else {
			result = new Vec2F(serialString);
		}
		return result;
	}
	// }}}
}
