/*
 * Single-precision quaternion arithmetic for rotations: building from components, arrays, text,
 * single-axis angles, Euler angle sequences or a 3x3 rotation matrix; Hamilton products;
 * inversion; interpolation; and reading the rotated axis vectors back out. There are two styles.
 * The set-prefixed methods, normalize and parseString write into this object, and several of them
 * return it for chaining. multiply, inverse, conjugate, diff, combineLinear and slerp return new
 * objects. Components are stored as float, while much of the intermediate arithmetic runs in
 * double and is narrowed on assignment. The text form is four space-separated numbers w x y z,
 * written by toString and read by parseString and create.
 */
package fi.solnotec.math;

import android.util.Log;

import java.util.Locale;

/**
 * A quaternion used for storing rotation information of objects.
 * <br><br>
 * Single precision.
 */
public class QuatF
{
    /**
     * Degrees per radian; the Deg factories divide degree arguments by it to get radians, e.g. 90
     * / RAD ≈ 1.5708.
     */
    public static final double RAD = 57.29577951308232;

    /**
     * Log tag used only when parseString fails to read a number.
     */
    private static final String TAG = "Quaternion";

    /** Identity quaternion, one that indicates no rotation. */
    public static final QuatF IDENTITY = new QuatF(1.0F, 0.0F, 0.0F, 0.0F);

    /**
     * An angle a about an axis is stored as cos(a/2) and sin(a/2) times the axis, so a 90° turn
     * about z is (cos 45°, 0, 0, sin 45°), with 0.5 * sqrt(2) ≈ 0.7071.
     */
    public static final QuatF ROTATE_Z_90 = new QuatF(0.5 * Math.sqrt(2), 0, 0, 0.5 * Math.sqrt(2));
    /**
     * Half angle 90°, so w = cos 90° = 0 and z = sin 90° = 1.
     */
    public static final QuatF ROTATE_Z_180 = new QuatF(0, 0, 0, 1.0);
    /**
     * Half angle 135°: w = cos 135° ≈ -0.7071, z = sin 135° ≈ 0.7071.
     */
    public static final QuatF ROTATE_Z_270 = new QuatF(-0.5 * Math.sqrt(2), 0, 0, 0.5 * Math.sqrt(2));

    /**
     * w is the scalar part and x, y, z the vector part, in the order used by every constructor,
     * the array forms and the text form; the fields are public and changed in place by the set
     * methods, normalize and parseString.
     */
    public float w, x, y, z;


    /**
     * Returns rot unchanged, possibly null, when input is null or empty; otherwise it parses into
     * rot if given, where a failed parse keeps rot's earlier values, or else builds a new
     * quaternion that starts as identity.
     */
    public static QuatF create(String input, QuatF rot)
    {
        if (input != null && input.length() > 0)
        {
            if (rot != null)
            {
                rot.parseString(input);
            }
            else
            {
                rot = new QuatF(input);
            }
            return rot;
        }
        else
        {
            return rot;
        }
    }


    public QuatF()
    {
        w = 1.0F;
        x = y = z = 0.0F;
    }

    public QuatF(QuatF q)
    {
        w = q.w;
        x = q.x;
        y = q.y;
        z = q.z;
    }

    /**
     * Narrows each double component to float, keeping about seven significant digits.
     */
    public QuatF(QuatD q)
    {
        w = (float) q.w;
        x = (float) q.x;
        y = (float) q.y;
        z = (float) q.z;
    }

    public QuatF(Matrix33f mat)
    {
        set(mat);
    }

    public QuatF(float f_w, float f_x, float f_y, float f_z)
    {
        w = f_w;
        x = f_x;
        y = f_y;
        z = f_z;
    }

    public QuatF(double f_w, double f_x, double f_y, double f_z)
    {
        w = (float) f_w;
        x = (float) f_x;
        y = (float) f_y;
        z = (float) f_z;
    }

    /**
     * Reads elements 0 to 3 as w, x, y, z; extra elements are ignored, and an array shorter than
     * four throws ArrayIndexOutOfBoundsException.
     */
    public QuatF(float[] array)
    {
        w = array[0];
        x = array[1];
        y = array[2];
        z = array[3];
    }

    public QuatF(double[] array)
    {
        w = (float) array[0];
        x = (float) array[1];
        y = (float) array[2];
        z = (float) array[3];
    }

    public QuatF(String input)
    {
        // Starting from identity means a string that parseString rejects still leaves a valid
        // rotation, though a failure partway keeps the numbers already assigned.
        this();
        parseString(input);
    }


    // Rotation by the given angle in radians around the x-axis
    public static QuatF fromRotationAxisX(double radians)
    {
        // Quaternions store half the angle: for radians = PI, cos(PI/2) ≈ 0 and sin(PI/2) = 1 give
        // (0, 1, 0, 0), a 180° turn about x.
        final double sa = Math.sin(radians / 2);
        final double ca = Math.cos(radians / 2);

        return new QuatF((float) ca, (float) sa, 0.0f, 0.0f);
    }

    public static QuatF fromRotationAxisY(double radians)
    {
        // Same half-angle form as fromRotationAxisX, with the sine placed in y.
        final double sa = Math.sin(radians / 2);
        final double ca = Math.cos(radians / 2);

        return new QuatF((float) ca, 0.0f, (float) sa, 0.0f);
    }

    public static QuatF fromRotationAxisZ(double radians)
    {
        final double sa = Math.sin(radians / 2);
        final double ca = Math.cos(radians / 2);

        return new QuatF((float) ca, 0.0f, 0.0f, (float) sa);
    }

    @Deprecated
    public static QuatF fromEulerAnglesZXY(double eulerZ, double eulerX, double eulerY)
    {
        // Builds one single-axis quaternion per angle in radians and composes them with multiply
        // as Y·(X·Z).
        final QuatF relZ = QuatF.fromRotationAxisZ(eulerZ);
        final QuatF relX = QuatF.fromRotationAxisX(eulerX);
        final QuatF relY = QuatF.fromRotationAxisY(eulerY);
        return relY.multiply(relX.multiply(relZ));
    }

    @Deprecated
    public static QuatF fromEulerAnglesZXYDeg(double eulerZdeg, double eulerXdeg, double eulerYdeg)
    {
        // Same product as fromEulerAnglesZXY after dividing each degree argument by RAD.
        final QuatF relZ = QuatF.fromRotationAxisZ(eulerZdeg / RAD);
        final QuatF relX = QuatF.fromRotationAxisX(eulerXdeg / RAD);
        final QuatF relY = QuatF.fromRotationAxisY(eulerYdeg / RAD);
        return relY.multiply(relX.multiply(relZ));
    }

    public static QuatF fromEulerRotationZXY(double y, double x, double z)
    {
        // The local named relZ holds the rotation about y and relY the one about z, so the result
        // is rotY·(rotX·rotZ), the same product as fromEulerAnglesZXY with the angles passed in y,
        // x, z order.
        final QuatF relZ = QuatF.fromRotationAxisY(y);
        final QuatF relX = QuatF.fromRotationAxisX(x);
        final QuatF relY = QuatF.fromRotationAxisZ(z);
        return relZ.multiply(relX.multiply(relY));
    }

    public static QuatF fromEulerRotationZXYDeg(double yDeg, double xDeg, double zDeg)
    {
        // Degree form of fromEulerRotationZXY; each angle is divided by RAD before building the
        // same product.
        final QuatF relZ = QuatF.fromRotationAxisY(yDeg / RAD);
        final QuatF relX = QuatF.fromRotationAxisX(xDeg / RAD);
        final QuatF relY = QuatF.fromRotationAxisZ(zDeg / RAD);
        return relZ.multiply(relX.multiply(relY));
    }


    public void set(QuatF q)
    {
        w = q.w;
        x = q.x;
        y = q.y;
        z = q.z;
    }

    public void set(float w, float x, float y, float z)
    {
        this.w = w;
        this.x = x;
        this.y = y;
        this.z = z;
    }


    /**
     * Create from input matrix v, mat -> quat.
     *
     * @param v Rotation matrix mapping local coordinates to world coordinates
     */
    public void set(Matrix33f v)
    {
        double tr;
        // The array is read row-major, with v_rc at index 3 * r + c; these entries match the
        // matrix whose columns are getAxisV1, V2 and V3, so for example v_21 - v_12 equals 4wx.
        final float v_00 = v.array[0];
        final float v_01 = v.array[1];
        final float v_02 = v.array[2];

        final float v_10 = v.array[3];
        final float v_11 = v.array[4];
        final float v_12 = v.array[5];

        final float v_20 = v.array[6];
        final float v_21 = v.array[7];
        final float v_22 = v.array[8];

        // A trace clearly above zero means 1 + trace > 1, so s > 1 and w = s/2 > 0.5, and dividing
        // by s is well conditioned. Identity: trace 3, s = 2, q = 0.25, giving w = 1 and x = y = z
        // = 0.
        if ((tr = v_00 + v_11 + v_22) > 1e-08)
        {
            double s = Math.sqrt(1.0f + tr);
            double q = 0.5 / s;

            w = (float) (s * 0.5);
            x = (float) ((v_21 - v_12) * q);
            y = (float) ((v_02 - v_20) * q);
            z = (float) ((v_10 - v_01) * q);
        }
        else
        {
            // Use the largest diagonal element for numerical stability
            if (v_00 > v_11 &&
                    v_00 > v_22)
            {
                // With the trace near or below zero, the component tied to the largest diagonal
                // entry comes from the square root. For a 180° turn about x the diagonal is (1,
                // -1, -1) with trace -1, so this branch gives s = 2, x = 1 and w = (v_21 - v_12) *
                // 0.25 = 0.
                double s = Math.sqrt(1.0f + v_00 - v_11 - v_22);
                double q = 0.5 / s;

                w = (float) ((v_21 - v_12) * q);
                x = (float) (s * 0.5);
                y = (float) ((v_10 + v_01) * q);
                z = (float) ((v_02 + v_20) * q);

            }
            else if (v_11 > v_22)
            {
                // Here y is the largest, so y takes the square root and the other components come
                // from sums and differences of the off-diagonal pairs.
                double s = Math.sqrt(1.0f - v_00 + v_11 - v_22);
                double q = 0.5 / s;

                w = (float) ((v_02 - v_20) * q);
                x = (float) ((v_10 + v_01) * q);
                y = (float) (s * 0.5);
                z = (float) ((v_21 + v_12) * q);

            }
            else
            {
                double s = Math.sqrt(1.0f - v_00 - v_11 + v_22);
                double q = 0.5 / s;

                w = (float) ((v_10 - v_01) * q);
                x = (float) ((v_02 + v_20) * q);
                y = (float) ((v_21 + v_12) * q);
                z = (float) (s * 0.5);
            }
        }

        // Rescales when rounding or a slightly non-orthogonal matrix leaves the length outside
        // normalize's tolerance.
        normalize();
    }


    // Inverse this quaternion, this' <- (this' inverse)
    public QuatF setInverse()
    {
        // Scales the conjugate by 1 / length, so the result has unit length and, for a unit
        // quaternion, equals its inverse; an all-zero quaternion gives an infinite mul and NaN
        // components.
        final double mul = 1.0 / Math.sqrt(
                (w * w) + (x * x) + (y * y) + (z * z));
        // Compound assignment narrows the double product back to float, so w needs no cast.
        w *= mul;
        x = (float) (-x * mul);
        y = (float) (-y * mul);
        z = (float) (-z * mul);
        return this;
    }

    public QuatF setMultiply(final QuatF u, final QuatF v)
    {
        // All eight components are copied to locals before any field is written, so this may be u
        // or v; q.setMultiply(q, r) gives q·r without corrupting inputs mid-calculation.
        final float u_w = u.w;
        final float v_w = v.w;
        final float u_x = u.x;
        final float v_x = v.x;
        final float u_y = u.y;
        final float v_y = v.y;
        final float u_z = u.z;
        final float v_z = v.z;

        z = (u_w * v_z) + (u_x * v_y) - (u_y * v_x) + (u_z * v_w);
        w = (u_w * v_w) - (u_x * v_x) - (u_y * v_y) - (u_z * v_z);
        x = (u_w * v_x) + (u_x * v_w) + (u_y * v_z) - (u_z * v_y);
        y = (u_w * v_y) - (u_x * v_z) + (u_y * v_w) + (u_z * v_x);

        return this;
    }

    /**
     * In place this = this·v, with v on the right; since locals are copied first, v may be this,
     * which squares it.
     */
    public QuatF setMultiplyR(final QuatF v)
    {
        final float u_w = w;
        final float u_x = x;
        final float u_y = y;
        final float u_z = z;

        final float v_w = v.w;
        final float v_x = v.x;
        final float v_y = v.y;
        final float v_z = v.z;

        w = (u_w * v_w) - (u_x * v_x) - (u_y * v_y) - (u_z * v_z);
        x = (u_w * v_x) + (u_x * v_w) + (u_y * v_z) - (u_z * v_y);
        y = (u_w * v_y) - (u_x * v_z) + (u_y * v_w) + (u_z * v_x);
        z = (u_w * v_z) + (u_x * v_y) - (u_y * v_x) + (u_z * v_w);

        return this;
    }

    /**
     * In place this = v·this: the formula of setMultiplyR with the factors swapped, which differs
     * because quaternion products do not commute.
     */
    public QuatF setMultiplyL(final QuatF v)
    {
        final float u_w = w;
        final float u_x = x;
        final float u_y = y;
        final float u_z = z;

        final float v_w = v.w;
        final float v_x = v.x;
        final float v_y = v.y;
        final float v_z = v.z;

        w = (v_w * u_w) - (v_x * u_x) - (v_y * u_y) - (v_z * u_z);
        x = (v_w * u_x) + (v_x * u_w) + (v_y * u_z) - (v_z * u_y);
        y = (v_w * u_y) - (v_x * u_z) + (v_y * u_w) + (v_z * u_x);
        z = (v_w * u_z) + (v_x * u_y) - (v_y * u_x) + (v_z * u_w);

        return this;
    }

    /**
     * Adds q·(0, v) to this, treating v as a pure quaternion: the scalar loses the dot product of
     * q's vector part with v, and the vector part gains q_w·v plus q's vector part crossed with v.
     * All four terms are computed before any field changes, so this may be q.
     */
    public QuatF setAddProduct(final QuatF q, final Vec3F v)
    {
        final double q_w = q.w;
        final double q_x = q.x;
        final double q_y = q.y;

        final double v_x = v.x;
        final double v_y = v.y;
        final double v_z = v.z;

        final double sub_w = (q_x * v_x) + (q_y * v_y) + (q.z * v.z);
        final double add_x = (q_w * v_x) + (q_y * v_z) - (q.z * v.y);
        final double add_y = (q_w * v_y) - (q_x * v_z) + (q.z * v.x);
        final double add_z = (q_w * v_z) + (q_x * v_y) - (q_y * v_x);

        // The sums are double; each compound assignment narrows back to float.
        w -= sub_w;
        x += add_x;
        y += add_y;
        z += add_z;

        return this;
    }

    /**
     * Adds (0, v)·q to this: the cross product now runs v × q's vector part, so the cross-term
     * signs are reversed from the (q, v) overload.
     */
    public QuatF setAddProduct(final Vec3F v, final QuatF q)
    {
        final double q_w = q.w;
        final double q_x = q.x;
        final double q_y = q.y;

        final double v_x = v.x;
        final double v_y = v.y;
        final double v_z = v.z;

        final double sub_w = (v_x * q_x) + (v_y * q_y) + (v.z * q.z);
        final double add_x = (v_x * q_w) + (v.y * q.z) - (v_z * q_y);
        final double add_y = (-v.x * q.z) + (v_y * q_w) + (v_z * q_x);
        final double add_z = (v_x * q_y) - (v_y * q_x) + (v_z * q_w);

        w -= sub_w;
        x += add_x;
        y += add_y;
        z += add_z;

        return this;
    }

    /**
     * Same as the (QuatF, Vec3F) overload, for a double-precision vector.
     */
    public QuatF setAddProduct(final QuatF q, final Vec3D v)
    {
        final double q_w = q.w;
        final double q_x = q.x;
        final double q_y = q.y;
        final double q_z = q.z;

        final double v_x = v.x;
        final double v_y = v.y;
        final double v_z = v.z;

        final double sub_w = (q_x * v_x) + (q_y * v_y) + (q_z * v_z);
        final double add_x = (q_w * v_x) + (q_y * v_z) - (q_z * v_y);
        final double add_y = (q_w * v_y) - (q_x * v_z) + (q_z * v_x);
        final double add_z = (q_w * v_z) + (q_x * v_y) - (q_y * v_x);

        w -= sub_w;
        x += add_x;
        y += add_y;
        z += add_z;

        return this;
    }

    /**
     * Vec3D form of the (v, q) overload: adds (0, v)·q.
     */
    public QuatF setAddProduct(final Vec3D v, final QuatF q)
    {
        final double q_w = q.w;
        final double q_x = q.x;
        final double q_y = q.y;
        final double q_z = q.z;

        final double v_x = v.x;
        final double v_y = v.y;
        final double v_z = v.z;

        final double sub_w = (v_x * q_x) + (v_y * q_y) + (v_z * q_z);
        final double add_x = (v_x * q_w) + (v_y * q_z) - (v_z * q_y);
        final double add_y = (-v_x * q_z) + (v_y * q_w) + (v_z * q_x);
        final double add_z = (v_x * q_y) - (v_y * q_x) + (v_z * q_w);

        w -= sub_w;
        x += add_x;
        y += add_y;
        z += add_z;

        return this;
    }


    /**
     * Get length 1 vector 1 (x-axis) of this rotation matrix in the target coordinate system.
     *
     * @return Vector 1
     */
    public Vec3F getAxisV1F()
    {
        // Column 1 of this quaternion's rotation matrix, i.e. the unit x axis rotated by it; it
        // has length 1 only when the quaternion does. Identity gives (1, 0, 0).
        return new Vec3F(
                (1.0f - 2.0f * (y * y + z * z)),
                (2.0f * (x * y + w * z)),
                (2.0f * (x * z - w * y)));
    }

    public Vec3D getAxisV1D()
    {
        // Same values as getAxisV1F: the arithmetic runs on float fields and float literals and is
        // then widened to double.
        return new Vec3D(
                (1.0f - 2.0f * (y * y + z * z)),
                (2.0f * (x * y + w * z)),
                (2.0f * (x * z - w * y)));
    }

    /**
     * Column 2: the y axis rotated by this quaternion.
     */
    public Vec3F getAxisV2F()
    {
        return new Vec3F(
                (2.0f * (x * y - w * z)),
                (1.0f - 2.0f * (x * x + z * z)),
                (2.0f * (y * z + w * x)));
    }

    public Vec3D getAxisV2D()
    {
        return new Vec3D(
                (2.0f * ( x * y - w*z)),
                (1.0f - 2.0f * (x*x + z *z)),
                (2.0f * (y * z + w * x)));
    }

    /**
     * Column 3: the z axis rotated. For ROTATE_Z_90 the three columns are (0, 1, 0), (-1, 0, 0)
     * and (0, 0, 1).
     */
    public Vec3F getAxisV3F()
    {
        return new Vec3F(
                (2.0f * (x * z + w * y)),
                (2.0f * (y * z - w * x)),
                (1.0f - 2.0f * (x * x + y * y)));
    }

    public Vec3D getAxisV3D()
    {
        return new Vec3D(
                (2.0f * (x * z + w * y)),
                (2.0f * (y * z - w * x)),
                (1.0f - 2.0f * (x * x + y * y)));
    }

    public Vec3F getAxisH1F()
    {
		// Row 1 of the same matrix, i.e. the V form with w negated; for ROTATE_Z_90 it gives (0,
		// -1, 0).
		return new Vec3F(
				(1.0f - 2.0f * (y * y + z * z)),
				(2.0f * (x * y - w * z)),
				(2.0f * (x * z + w * y)));
	}

    public Vec3D getAxisH1D()
    {
        return new Vec3D(
                (1.0f - 2.0f * (y * y + z * z)),
                (2.0f * ( x * y - w*z)),
                (2.0f * (x * z + w * y)));
    }

    public Vec3F getAxisH2F()
    {
		// Row 2; for ROTATE_Z_90 it gives (1, 0, 0).
		return new Vec3F(
				(2.0f * (x * y + w * z)),
				(1.0f - 2.0f * (x * x + z * z)),
				(2.0f * (y * z - w * x)));
	}

    public Vec3D getAxisH2D()
    {
        return new Vec3D(
                (2.0f * ( x * y + w*z)),
                (1.0f - 2.0f * (x*x + z *z)),
                (2.0f * (y * z - w * x)));
    }

    public Vec3F getAxisH3F()
    {
		return new Vec3F(
				(2.0f * (x * z - w * y)),
				(2.0f * (y * z + w * x)),
				(1.0f - 2.0f * (x * x + y * y)));
	}

    public Vec3D getAxisH3D()
    {
        return new Vec3D(
                (2.0f * (x * z - w * y)),
                (2.0f * (y * z + w * x)),
                (1.0f - 2.0f * (x * x + y * y)));
    }


    /**
     * Get inverse of this quaternion. Original quaternion not changed.
     *
     * @return Inverse of this quaternion
     */
    public QuatF inverse()
    {
        // Same scaling as setInverse but into a new object; a zero quaternion yields NaN
        // components.
        final double il = 1.0 / Math.sqrt(w * w + x * x + y * y + z * z);
        return new QuatF(
                 il * (this.w),
                -il * (this.x),
                -il * (this.y),
                -il * (this.z));
    }

    // Return the dot product of this quaternion and v
    public float dot(final QuatF v)
    {
        // For unit quaternions this is the cosine of half the angle between the rotations; 1 or -1
        // both mean the same rotation, since q and -q rotate alike.
        return (this.w * v.w + this.x * v.x + this.y * v.y + this.z * v.z);
    }


    // Find the difference of rotation from this to q
    // Assume that both are unit length rotations
    public QuatF diff(final QuatF q)
    {
        // A null q yields null rather than an exception.
        if (q == null)
        {
            return null;
        }
        else
        {
            // The result is inverse(this)·q, so this·result gives q for unit inputs; e.g. this =
            // ROTATE_Z_90 and q = ROTATE_Z_180 give a 90° turn about z. inverse() returns a fresh
            // object, so multiplying it in place leaves this unchanged.
            QuatF quat_diff;

            // Get the inverse of this quaternion:
            quat_diff = inverse();

            // Add rotation from input quaternion:
            quat_diff.setMultiplyR(q);

            return quat_diff;
        }
    }


    // Spherical linear interpolation from this quaternion to q1 at position 0 <= t <= 1
    public QuatF slerp(final QuatF q1, final float t)
    {
        // The signed dot is kept for the weights, while acos gets its absolute value clamped to 1,
        // because float rounding can push it just above 1 where acos returns NaN; the absolute
        // value keeps phi between 0 and PI/2.
        final double dt = dot(q1);

        // get angle between the two quaternions:
        final double phi = Math.acos(Math.min(1.0, Math.abs(dt)));
        final double sphi = Math.sin(phi);

        return slerp(q1, t, phi, dt, sphi);
    }

    /**
     * qt is the raw dot product; only its sign is used, to flip this quaternion's weight. For
     * example, t = 0.5 gives equal weights sin(phi/2) / sin(phi). For the same rotation at both
     * ends sphi is 0, and the weights take their limits 1 - t and t.
     */
    public QuatF slerp(final QuatF q1, final float t, final double phi, final double qt, final double sphi)
    {
        // calculate coefficients:
        final double phi1 = (1.0f - t) * phi;
        // With dot = 0, phi = PI/2 and sphi = 1; t = 0 gives weights 1 and 0, returning this,
        // negated when qt < 0.
        final double phi2 = t * phi;

        // do spherical interpolation:
        double cos1 = (sphi == 0.0) ? 1.0f - t : Math.sin(phi1) / sphi;
        // The result of combineLinear is returned without renormalizing.
        double cos2 = (sphi == 0.0) ? t : Math.sin(phi2) / sphi;

        // if difference is more than 90 degrees, invert second rotation of quaternion,
        // in order to rotate the shortest way around the sphere:
        return combineLinear(q1, (qt < 0.0) ? -cos1 : cos1, cos2);
    }


    // Linearly add two quaternions, the result need not be normalized this * cos1 + q1 * cos2
    public QuatF combineLinear(final QuatF q1, final double cos1, final double cos2)
    {
        // Weighted sum into a new object; neither input changes.
        return new QuatF(
                cos1 * w + cos2 * q1.w,
                cos1 * x + cos2 * q1.x,
                cos1 * y + cos2 * q1.y,
                cos1 * z + cos2 * q1.z);
    }


    // Get the conjugate of this quaternion. Original quaternion not changed.
    public QuatF conjugate()
    {
        // Negates only the vector part; for a unit quaternion this equals inverse() without the
        // square root.
        return new QuatF(w, -x, -y, -z);
    }


    /**
     * Multiply this quaternion with input quaternion, result = this * q.
     * <p>
     * Original quaternion not changed. Neither quaternion needs to be normalized. If input parameter is the
     * identity (1,0,0,0), the result equals this quaternion.
     *
     * @param q Multiplier quaternion
     * @return New quaternion result of multiplication: this * q
     */
    public QuatF multiply(final QuatF q)
    {
        // this quaternion orientation:
        final float q0 = this.w;
        final float q1 = this.x;
        final float q2 = this.y;
        final float q3 = this.z;

        // input quaternion q orientation:
        final float r0 = q.w;
        // Hamilton product this·q into a new object, the same formula setMultiplyR applies in
        // place; ROTATE_Z_90.multiply(ROTATE_Z_90) gives about (0, 0, 0, 1), i.e. ROTATE_Z_180.
        final float r1 = q.x;
        final float r2 = q.y;
        final float r3 = q.z;

        // 16 multiplications by float, 12 additions/subtractions

        return new QuatF(
                q0 * r0 - q1 * r1 - q2 * r2 - q3 * r3,
                q0 * r1 + q1 * r0 + q2 * r3 - q3 * r2,
                q0 * r2 - q1 * r3 + q2 * r0 + q3 * r1,
                q0 * r3 + q1 * r2 - q2 * r1 + q3 * r0);
    }


    /**
     * Multiply this quaternion with input quaternion q, store in result, result = this * q
     *
     * @param q      The second rotation
     * @param result Result quaternion for multiplication result
     */
    public QuatF multiply(final QuatF q, QuatF result)
    {
        // this quaternion, first rotation, orientation:
        final float a_w = this.w;
        final float a_x = this.x;
        final float a_y = this.y;
        final float a_z = this.z;

        // input quaternion q second rotation orientation:
        final float b_w = q.w;
        final float b_x = q.x;
        final float b_y = q.y;
        final float b_z = q.z;

        // A null result gets a new quaternion, so callers must use the return value; inputs are
        // already in locals, so result may be this or q.
        if (result == null)
        {
            result = new QuatF();
        }

        result.z = a_w * b_z + a_x * b_y - a_y * b_x + a_z * b_w;
        result.w = a_w * b_w - a_x * b_x - a_y * b_y - a_z * b_z;
        result.x = a_w * b_x + a_x * b_w + a_y * b_z - a_z * b_y;
        result.y = a_w * b_y - a_x * b_z + a_y * b_w + a_z * b_x;

        // 16 multiplications by float, 12 additions/subtractions

        return result;
    }

    /**
     * Normalize this quaternion: convert this set of coordinates into a vector length 1.
     *
     * @return this Normalized quaternion
     */
    public QuatF normalize()
    {
        // Rescales only when the squared length is off 1 by more than 0.005, skipping the square
        // root for nearly unit quaternions: 1.004 is left as is, 1.01 is scaled by 1 / sqrt(1.01)
        // ≈ 0.995. A zero quaternion gives an infinite scale and NaN components.
        final double mag2 = w * w + x * x + y * y + z * z;

        if (Math.abs(mag2 - 1.0) > 5.0E-3)
        {
            final double mag = 1.0 / Math.sqrt(mag2);
            w *= mag;
            x *= mag;
            y *= mag;
            z *= mag;
        }

        return this;
    }

    @Override
    public String toString()
    {
        // %2f is width 2 with the default six decimals, so identity prints 1.000000 0.000000
        // 0.000000 0.000000; Locale.US fixes '.' as the separator that Float.parseFloat in
        // parseString reads back.
        return String.format(Locale.US, "%2f %2f %2f %2f", w, x, y, z);
    }

    public String toString(int decimals)
    {
        // %% escapes the percent sign, so decimals = 3 builds the pattern "%2.3f %2.3f %2.3f
        // %2.3f", which the next line applies to w, x, y, z.
        String format = String.format(Locale.US, "%%2.%df %%2.%df %%2.%df %%2.%df", decimals, decimals, decimals, decimals);
        return String.format(Locale.US, format, w, x, y, z);
    }


    public void parseString(String input)
    {
        // A null input throws NullPointerException here; an empty one changes nothing.
        if (input.length() > 0)
        {
            // Splits on single spaces, so two spaces in a row give an empty token that fails to
            // parse; tokens past the fourth are ignored, and fewer than four leave the quaternion
            // unchanged.
            String[] values = input.split(" ");

            if (values.length >= 4)
            {
                try
                {
                    // Fields are assigned one at a time, so a bad token keeps the values read
                    // before it; parsed values are not normalized.
                    this.w = Float.parseFloat(values[0]);
                    this.x = Float.parseFloat(values[1]);
                    this.y = Float.parseFloat(values[2]);
                    this.z = Float.parseFloat(values[3]);
                }
                catch (Exception e)
                {
                    // Parse errors are logged, not thrown, so a caller cannot tell a failed parse
                    // from a successful one.
                    Log.w(TAG, Log.getStackTraceString(e));
                }
            }
        }
    }
}
