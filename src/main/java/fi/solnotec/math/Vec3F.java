package fi.solnotec.math;

import android.util.Log;

import java.util.Locale;

/** Vector in 3-dimensional space with floating point values. */
public class Vec3F {
    private static final String TAG = "Vec3F";

    /** Vector with all components 0. */
    public static final Vec3F ZERO = new Vec3F(0, 0, 0);
    /** Unit vector to the positive X direction. */
    public static final Vec3F AXIS_RIGHT = new Vec3F(1, 0, 0);
    /** Unit vector to the negative X direction. */
    public static final Vec3F AXIS_LEFT = new Vec3F(-1, 0, 0);
    /** Unit vector to the positive Y direction. */
    public static final Vec3F AXIS_UP = new Vec3F(0, 1, 0);
    /** Unit vector to the negative Y direction. */
    public static final Vec3F AXIS_DOWN = new Vec3F(0, -1, 0);
    /** Unit vector to the negative Z direction. */
    public static final Vec3F AXIS_FRONT = new Vec3F(0, 0, -1);
    /** Unit vector to the positive Z direction. */
    public static final Vec3F AXIS_BACK = new Vec3F(0, 0, 1);

    /** Default format for a string representation. */
    public static final String DEFAULT_FORMAT = "(% .4f, % .4f, % .4f)";

    /** X component. */
    public float x;

    /** Y component. */
    public float y;

    /** Z component. */
    public float z;

    /** Default constructor. */
    public Vec3F() {
        x = y = z = 0;
    }

    /**
     * Components start at 0, so they stay 0 for any field that parseString does not set.
     */
    public Vec3F(String string) {
        parseString(string);
    }

    /**
     * Copy constructor.
     * @param v Vector to copy from.
     */
    public Vec3F(Vec3F v) {
        x = v.x;
        y = v.y;
        z = v.z;
    }

    public Vec3F(Vec3D v) {
        x = (float)v.x;
        y = (float)v.y;
        z = (float)v.z;
    }

    /**
     * array needs at least three elements; any extra elements are ignored.
     */
    public Vec3F(float[] array) {
        x = array[0];
        y = array[1];
        z = array[2];
    }

    /**
     * Constructor to create a vector with given components.
     * @param x X component value
     * @param y Y component value
     * @param z Z component value
     */
    public Vec3F(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Returns the left-right angle in the XZ plane in radians.
     * @return Yaw (angle on the XZ plane) in radians
     */
    public float getYaw() {
        // Measured from the front axis (0, 0, -1), which gives 0; AXIS_RIGHT gives PI/2.
        return (float)Math.atan2(x, -z);
    }

    /**
     * Returns the up-down angle in the plane perpendicular to the YAW in radians.
     * @return Pitch (angle on vertical plane) in radians
     */
    public float getPitch() {
        // Assumes a unit vector; Math.asin returns NaN when |y| > 1.
        return (float)Math.asin(y);
    }

    public Vec3F set(Vec3F v) {
        this.x = v.x;
        this.y = v.y;
        this.z = v.z;
        return this;
    }

    public Vec3F set(float[] array) {
        this.x = array[0];
        this.y = array[1];
        this.z = array[2];
        return this;
    }

    public Vec3F set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public Vec3F setLength(double newLength) {
        // The vector must be non-zero, or ratio is infinite and the components become NaN. A
        // negative newLength reverses the direction.
        double ratio = newLength / length();
        x *= ratio;
        y *= ratio;
        z *= ratio;
        return this;
    }

    public Vec3F setUnit() {
        // A zero vector has length 0, so every component becomes NaN.
        double length = length();
        x /= length;
        y /= length;
        z /= length;
        // Float rounding after division can leave a component just past ±1; clamping keeps values
        // valid for Math.asin in getPitch.
        if (Math.abs(x) > 1) x = Math.signum(x);
        if (Math.abs(y) > 1) y = Math.signum(y);
        if (Math.abs(z) > 1) z = Math.signum(z);
        return this;
    }

    /**
     * Limits the length of the vector. If the vector is longer than the given maximum,
     * scales this vector to match it.
     * @param maximum Maximum length the vector can get.
     * @return This vector.
     */
    public Vec3F setMaxLength(float maximum) {
        // A negative or NaN maximum leaves the vector unchanged. Example: length 10 with maximum 4
        // gives ratio 2.5, so (6, 8, 0) becomes (2.4, 3.2, 0).
        if (maximum > 0) {
            float ratio = (float)(length() / maximum);
            if (ratio > 1) {
                x /= ratio;
                y /= ratio;
                z /= ratio;
            }
        } else if (maximum == 0) {
            x = y = z = 0;
        }
        return this;
    }

    public Vec3F setAdd(Vec3F v) {
        this.x += v.x;
        this.y += v.y;
        this.z += v.z;
        return this;
    }

    public Vec3F setSum(Vec3F v1, Vec3F v2) {
        this.x = v1.x + v2.x;
        this.y = v1.y + v2.y;
        this.z = v1.z + v2.z;
        return this;
    }

    public Vec3F setDifference(Vec3F v1, Vec3F v2) {
        this.x = v1.x - v2.x;
        this.y = v1.y - v2.y;
        this.z = v1.z - v2.z;
        return this;
    }

    /**
     * The product is computed in double and rounded to float once per component.
     */
    public Vec3F setAddProduct(double d, Vec3D v) {
        this.x += (float)(d * v.x);
        this.y += (float)(d * v.y);
        this.z += (float)(d * v.z);
        return this;
    }

    public Vec3F setSubtract(Vec3F v) {
        this.x -= v.x;
        this.y -= v.y;
        this.z -= v.z;
        return this;
    }

    public Vec3F setMultiply(double d) {
        this.x *= d;
        this.y *= d;
        this.z *= d;
        return this;
    }

    public Vec3F setDivide(double d) {
        this.x /= d;
        this.y /= d;
        this.z /= d;
        return this;
    }

    /**
     * Set value of this vector V to a vector product V x B.
     * @param b the second vector.
     * @return Value of this vector.
     */
    public Vec3F setCross(Vec3F b) {
        // x and y are saved before being overwritten, and this.z is still the old value on the
        // next line because z is assigned last.
        float ax = this.x, ay = this.y, bz = b.z;
        x = ay * bz - b.y * this.z;
        y = this.z * b.x - ax * bz;
        z = ax * b.y - ay * b.x;
        return this;
    }

    /**
     * Set value of a vector product v = a x b.
     * @param a first vector product factor
     * @param b second vector product factor
     * @return Value of this vector.
     */
    public Vec3F setCross(Vec3F a, Vec3F b) {
        // All six input components are copied before any write, so this vector may be a or b
        // itself.
        float az = a.z, ay = a.y, bx = b.x, bz = b.z, by = b.y, ax = a.x;
        z = ax * by - ay * bx;
        x = ay * bz - az * by;
        y = az * bx - bz * ax;
        return this;
    }

    /**
     * Set value of this vector to a vector rotated with a quaternion.
     * @param q Specifies the rotation.
     * @param v Original vector to be rotated.
     * @return This.
     */
    public Vec3F setRotate(QuatF q, Vec3F v) {
        // These terms form the rotation matrix of q, which is a pure rotation only when q has unit
        // length; a longer q also scales the vector.
        double xx = q.x * q.x;
        double yy = q.y * q.y;
        double zz = q.z * q.z;
        double xy = q.x * q.y;
        double xz = q.x * q.z;
        double yz = q.y * q.z;
        double wx = q.w * q.x;
        double wy = q.w * q.y;
        double wz = q.w * q.z;
        // Read the source components first, v may be this vector.
        float vx = v.x, vy = v.y, vz = v.z;

        x = (float)((1 - 2 * (yy + zz)) * vx + 2 * (xy - wz) * vy + 2 * (xz + wy) * vz);
        y = (float)(2 * (xy + wz) * vx + (1 - 2 * (xx + zz)) * vy + 2 * (yz - wx) * vz);
        z = (float)(2 * (xz - wy) * vx + 2 * (yz + wx) * vy + (1 - 2 * (xx + yy)) * vz);
        return this;
    }

    /**
     * Exact +90 degree rotation about Y with no trigonometric rounding, (x, y, z) to (z, y, -x);
     * AXIS_RIGHT becomes AXIS_FRONT. Matches rotateY(PI/2).
     */
    public Vec3F setRotateJ90() {
        float oldZ = z;
        z = -x;
        x = oldZ;
        return this;
    }

    /**
     * Inverse of setRotateJ90, (x, y, z) to (-z, y, x).
     */
    public Vec3F setRotateJMinus90() {
        float oldZ = z;
        z = x;
        x = -oldZ;
        return this;
    }

    /**
     * Exact +90 degree rotation about X, (x, y, z) to (x, -z, y); AXIS_UP becomes AXIS_BACK.
     * Matches rotateX(PI/2).
     */
    public Vec3F setRotateI90() {
        float oldY = y;
        y = -z;
        z = oldY;
        return this;
    }

    /**
     * Inverse of setRotateI90, (x, y, z) to (x, z, -y).
     */
    public Vec3F setRotateIMinus90() {
        float oldY = y;
        y = z;
        z = -oldY;
        return this;
    }

    /**
     * Set the value of this vector to a result of a matrix-vector multiplication
     * M*v (matrix * vector) where M = param m, r = this vector and v = param v.
     * @param m Matrix M.
     * @param v Vector v.
     * @return Reference to this vector itself (after modification).
     */
    public Vec3F setMultiply(Matrix33f m, Vec3F v) {
        // Rows of the matrix are stored consecutively. x and y go to temporaries and z is written
        // only after all three sums have read v, so v may be this vector.
        float rx = m.array[0] * v.x + m.array[1] * v.y + m.array[2] * v.z;
        float ry = m.array[3] * v.x + m.array[4] * v.y + m.array[5] * v.z;
        z        = m.array[6] * v.x + m.array[7] * v.y + m.array[8] * v.z;
        x = rx;
        y = ry;
        return this;
    }

    /**
     * Store the result of a matrix-vector multiplication M*v (matrix * vector)
     * into dest, where M = param m and v = param v.
     * @param dest Result array.
     * @param m Matrix M.
     * @param v Vector v.
     */
    public static void setMultiply(float[] dest, Matrix33f m, float[] v) {
        // dest is written only after all three sums are computed, so dest may be the same array as
        // v.
        float rx = m.array[0] * v[0] + m.array[1] * v[1] + m.array[2] * v[2];
        float ry = m.array[3] * v[0] + m.array[4] * v[1] + m.array[5] * v[2];
        dest[2]  = m.array[6] * v[0] + m.array[7] * v[1] + m.array[8] * v[2];
        dest[0] = rx;
        dest[1] = ry;
    }

    /**
     * Store the result of a matrix-vector multiplication M*v (matrix * vector)
     * into dest, where M = param m and v = param v.
     * @param dest Result array.
     * @param m Matrix M.
     * @param v Vector v.
     */
    public static void setMultiplyMatrixVector(float[] dest, float[] m, float[] v) {
        float rx = m[0] * v[0] + m[1] * v[1] + m[2] * v[2];
        float ry = m[3] * v[0] + m[4] * v[1] + m[5] * v[2];
        dest[2]  = m[6] * v[0] + m[7] * v[1] + m[8] * v[2];
        dest[0] = rx;
        dest[1] = ry;
    }

    /**
     * Set the value of this vector to a result of a vector-matrix multiplication
     * v*M (vector * matrix) where M = param m, r = this vector and v = param v.
     * @param v Vector v.
     * @param m Matrix M.
     */
    public void setMultiply(Vec3F v, Matrix33f m) {
        // Uses the columns of the matrix, which is M transposed times v. Results are buffered so v
        // may be this vector.
        float rx = v.x * m.array[0] + v.y * m.array[3] + v.z * m.array[6];
        float ry = v.x * m.array[1] + v.y * m.array[4] + v.z * m.array[7];
        z        = v.x * m.array[2] + v.y * m.array[5] + v.z * m.array[8];
        x = rx;
        y = ry;
    }

    /**
     * Store the result of a vector-matrix multiplication v*M (vector * matrix)
     * into dest, where M = param m and v = param v.
     * @param dest Result array.
     * @param v Vector v.
     * @param m Matrix M.
     */
    public static void setMultiply(float[] dest, float[] v, Matrix33f m) {
        float rx = v[0] * m.array[0] + v[1] * m.array[3] + v[2] * m.array[6];
        float ry = v[0] * m.array[1] + v[1] * m.array[4] + v[2] * m.array[7];
        dest[2] = v[0] * m.array[2] + v[1] * m.array[5] + v[2] * m.array[8];
        dest[0] = rx;
        dest[1] = ry;
    }

    /**
     * Store the result of a vector-matrix multiplication v*M (vector * matrix)
     * into dest, where M = param m and v = param v.
     * @param dest Result array.
     * @param v Vector v.
     * @param m Matrix M.
     */
    public static void setMultiplyVectorMatrix(float[] dest, float[] v, float[] m) {
        float rx = v[0] * m[0] + v[1] * m[3] + v[2] * m[6];
        float ry = v[0] * m[1] + v[1] * m[4] + v[2] * m[7];
        dest[2]  = v[0] * m[2] + v[1] * m[5] + v[2] * m[8];
        dest[0] = rx;
        dest[1] = ry;
    }

    /**
     * Check if all components of the vector are zero.
     * @return True, if all components are zero,
     * otherwise false.
     */
    public boolean isNull() {
        // -0.0 counts as zero, while NaN counts as non-zero.
        if (x != 0 || y != 0 || z != 0) return false;
        return true;
    }

    /**
     * Returns array containing vector values in the order: x, y, z.
     * @return Vector value array.
     */
    public float[] asFloatArray() {
        return new float[] { x, y, z };
    }

    /**
     * Returns array containing vector values in the order: x, y, z.
     * @return Vector value array.
     */
    public double[] asDoubleArray() {
        return new double[] { x, y, z };
    }

    /**
     * Add a vector to this vector and return the result
     * @param v Adding vector
     * @return Resulting vector.
     */
    public Vec3F add(Vec3F v) {
        return new Vec3F(x + v.x, y + v.y, z + v.z);
    }

    /**
     * Subtract a vector from this vector and return the result.
     * @param v Subtractor vector
     * @return Resulting vector.
     */
    public Vec3F subtract(Vec3F v) {
        return new Vec3F(x - v.x, y - v.y, z - v.z);
    }

    /**
     * Multiplies vector with given scalar and returns a new vector with the result.
     * @param d scalar
     * @return Vector scaled by the multiplication.
     */
    public Vec3F multiply(double d) {
        return new Vec3F((float)(x * d), (float)(y * d), (float)(z * d));
    }

    /**
     * Divides vector with given scalar and returns a new vector with the result.
     * @param d scalar
     * @return Vector scaled by the division.
     */
    public Vec3F divide(double d) {
        return new Vec3F((float)(x / d), (float)(y / d), (float)(z / d));
    }

    /**
     * Calculate and return the length of a vector.
     * @return Length of vector.
     */
    public double length() {
        return Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Set the length of a vector and return a vector with the new length.
     * @return Vector with given length and direction of this vector.
     */
    public Vec3F length(float len) {
        double ratio = len / length();
        return new Vec3F((float)(x * ratio), (float)(y * ratio), (float)(z * ratio));
    }

    /**
     * Calculate and return the square of the length of a vector.
     * @return Square of the length of the vector.
     */
    public double lengthSqr() {
        return x * x + y * y + z * z;
    }

    /**
     * Calculate the dot product between this vector a b.
     * @return The dot product.
     */
    public double dot(Vec3F b) {
        return x * b.x + y * b.y + z * b.z;
    }

    /**
     * Calculate the cross product (vector PRODUCT) between to vectors, this vector a b.
     * Leaves the original vectors untouched. For even more optimilized cross product
     * without any temporary objects, see setCross(a, b).
     * @return The vector a x b.
     */
    public Vec3F cross(Vec3F b) {
        return new Vec3F(
                y * b.z - z * b.y,
                z * b.x - x * b.z,
                x * b.y - y * b.x);
    }

    /**
     * Calculate and return an angle between this vector and a given vector in radians.
     * @return Angle in radians, range 0...PI (0 deg ... 180 deg).
     */
    public double angle(Vec3F b) {
        // Either vector having zero length gives NaN.
        return Math.acos(dot(b) / (length() * b.length()));
    }

    /**
     * Calculates and returns distance to point defined by given position.
     * @return the distance from this vector to a given vector.
     */
    public double dist(Vec3F b) {
        return b.subtract(this).length();
    }

    /**
     * Calculate the unit vector from this vector.
     * @return Unit vector.
     */
    public Vec3F unit() {
        double length = length();
        return new Vec3F((float)(x / length), (float)(y / length), (float)(z / length));
    }

    /**
     * Calculate the projection of this vector onto a vector.
     * @param b the other vector.
     * @return Calculate the projection of this vector onto a vector.
     */
    public Vec3F proj(Vec3F b) {
        // b must be non-zero. Example: (2, 3, 0) onto (1, 0, 0) gives dot 2 over lengthSqr 1, so
        // (2, 0, 0).
        return b.multiply(dot(b) / b.lengthSqr());
    }

    /**
     * Rotates a vector with a quaternion and returns the result. Does not change
     * the original vectors.
     * @param q Quaternion specifying the rotation.
     * @return Rotated vector.
     */
    public Vec3F rotate(QuatF q) {
        double xx = q.x * q.x;
        double yy = q.y * q.y;
        double zz = q.z * q.z;
        double xy = q.x * q.y;
        double xz = q.x * q.z;
        double yz = q.y * q.z;
        double wx = q.w * q.x;
        double wy = q.w * q.y;
        double wz = q.w * q.z;

        return new Vec3F(
                (float)((1 - 2 * (yy + zz)) * x + 2 * (xy - wz) * y + 2 * (xz + wy) * z),
                (float)(2 * (xy + wz) * x + (1 - 2 * (xx + zz)) * y + 2 * (yz - wx) * z),
                (float)(2 * (xz - wy) * x + 2 * (yz + wx) * y + (1 - 2 * (xx + yy)) * z));
    }

    /**
     * Rotates this vector about an arbitrary axis by an arbitrary angle defined in radians.
     * @param v the axis specifying vector
     * @param angle the rotation angle
     * @return the new rotated vector
     */
    public Vec3F rotate(Vec3F v, double angle) {
        // The axis is normalized, so only its direction matters, but it must be non-zero. A
        // positive angle turns counterclockwise when looking down the axis toward the origin.
        Vec3F axis = v.divide(v.length());
        double sin = Math.sin(angle);
        double cos = Math.cos(angle);
        double oneMinusCos = 1 - cos;
        double xc = oneMinusCos * axis.x;
        double zc = oneMinusCos * axis.z;
        double xyc = xc * axis.y;
        double yzc = axis.y * zc;
        double xs = sin * axis.x;
        double ys = sin * axis.y;
        double zs = sin * axis.z;

        return new Vec3F(
                (float)(x * (xc * axis.x + cos) + y * (xyc - zs) + z * (xc * axis.z + ys)),
                (float)(x * (xyc + zs) + y * (oneMinusCos * axis.y * axis.y + cos) + z * (yzc - xs)),
                (float)(x * (xc * axis.z - ys) + y * (yzc + xs) + z * (zc * axis.z + cos)));
    }


    public Vec3F rotateX(double radians) {
        double sinAngle = Math.sin(radians);
        double cosAngle = Math.cos(radians);
        return new Vec3F(
                x,
                (float)(y * cosAngle - z * sinAngle),
                (float)(y * sinAngle + z * cosAngle));
    }

    public Vec3F rotateY(double radians) {
        double sinAngle = Math.sin(radians);
        double cosAngle = Math.cos(radians);
        return new Vec3F(
                (float)(x * cosAngle + z * sinAngle),
                y,
                (float)(x * -sinAngle + z * cosAngle));
    }

    /**
     * Example: (1, 0, 0) rotated by PI/2 gives approximately (0, 1, 0), with a tiny x left over
     * from cos(PI/2).
     */
    public Vec3F rotateZ(double radians) {
        double sinAngle = Math.sin(radians);
        double cosAngle = Math.cos(radians);
        return new Vec3F(
                (float)(x * cosAngle - y * sinAngle),
                (float)(x * sinAngle + y * cosAngle),
                z);
    }

    public Object clone() {
        return new Vec3F(x, y, z);
    }

    public String toString() {
        // Locale.US keeps the decimal point a dot regardless of the device locale.
        return String.format(Locale.US, DEFAULT_FORMAT, x, y, z);
    }

    /**
     * Uses the default locale, so the decimal separator may be a comma.
     */
    public String toString(int digitsPrecision) {
        return String.format("(% ." + digitsPrecision + "f, % ." + digitsPrecision + "f, % ." + digitsPrecision + "f)", x, y, z);
    }

    public String toString(String format) {
        return String.format(format, x, y, z);
    }

    /**
     * Returns string containing vector values in the order: x, y, z.
     * @return Serialization string.
     */
    public String serializeString() {
        // Float.toString does not depend on the locale, and Float.parseFloat reads its output back
        // to the same value.
        return Float.toString(x) + " " + Float.toString(y) + " " + Float.toString(z);
    }

    /**
     * Parses string containing vector values in the order: x, y, z.
     */
    public void parseString(String string) {
        // An empty string, or a wrong field count, leaves all components unchanged.
        if (string.length() == 0) return;
        // Fields must be separated by exactly one space; repeated spaces produce empty fields and
        // change the count.
        String[] f = string.split(" ");
        if (f.length == 3) {
            try {
                // If a later field fails to parse, the components already assigned keep their new
                // values.
                x = Float.parseFloat(f[0]);
                y = Float.parseFloat(f[1]);
                z = Float.parseFloat(f[2]);
            } catch (NumberFormatException e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else if (f.length < 3) {
            Log.w(TAG, "Vec3F serial form contains too few data fields: " + f.length);
        } else if (f.length > 3) {
            Log.w(TAG, "Vec3F serial form contains too many data fields: " + f.length);
        }
    }

    /**
     * Parses string containing vector values in the order: x, y, z.
     */
    public static Vec3F parseString(String s, Vec3F dest) {
        // Reuses dest when given, otherwise allocates a new vector.
        if (dest != null) {
            dest.parseString(s);
        } else {
            dest = new Vec3F(s);
        }
        return dest;
    }

}
