/*
 * Holds a quaternion in double precision and provides what is needed to use it as a 3D rotation:
 * building one from a 3x3 matrix, arrays, another quaternion or text, Hamilton products in either
 * order, inverse and conjugate, spherical interpolation, and reading off rotated axis vectors. The
 * set-prefixed methods change this instance in place, and those that compute products return this
 * so calls can chain. multiply, inverse, conjugate, combineLinear and slerp return a new object
 * instead. The axis getters match a rotation matrix only for unit length, which set(Matrix33f)
 * restores through normalize. toString and parseString share a space-separated "w x y z" text
 * form, which create reuses.
 */
package fi.solnotec.math;

import android.util.Log;

import java.util.Locale;

public class QuatD {
    private static final String TAG = "Quaternion";
    
    /**
     * The identity rotation (w = 1, vector part zero). It is a shared mutable instance with public
     * fields, so writing to it changes it for every user.
     */
    public static final QuatD ZERO = new QuatD(1,0,0,0);
    
    /**
     * w is the scalar part and x, y, z the vector part; the products below follow the Hamilton
     * convention with this order.
     */
    public double w,x,y,z;

    /**
     * Parses into q when q is given, so the caller's object is reused; otherwise it allocates. A
     * null or empty str returns q unchanged, which is null when q is null.
     */
    public static QuatD create(String str, QuatD q) {
        if (str!=null && str.length()>0) {
            if (q!=null) {
                q.parseString(str);
                return q;
            } else {
                return new QuatD(str);
            }
        } else {
            return q;
        }
    }
    
    public QuatD() {
        this(1,0,0,0);
    }

    public QuatD(QuatF q) {
        this.w = q.w;
        this.x = q.x;
        this.y = q.y;
        this.z = q.z;
    }
    
    public QuatD(QuatD q) {
        this.w = q.w;
        this.x = q.x;
        this.y = q.y;
        this.z = q.z;
    }
    
    public QuatD(Matrix33f m) {
        set(m);
    }
    
    public QuatD(double w, double x, double y, double z) {
        this.w = w;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Reads elements 0 to 3 as w, x, y, z; an array shorter than four throws
     * ArrayIndexOutOfBoundsException, and extra elements are ignored.
     */
    public QuatD(float[] a) {
        this.w = a[0];
        this.x = a[1];
        this.y = a[2];
        this.z = a[3];
    }

    public QuatD(double[] a) {
        this.w = a[0];
        this.x = a[1];
        this.y = a[2];
        this.z = a[3];
    }

    /**
     * Starts as the identity, so fields that parseString does not assign keep its values. A null
     * str throws NullPointerException.
     */
    public QuatD(String str) {
        this();
        parseString(str);
    }
    
    
    public void set(QuatD q) {
        this.w = q.w;
        this.x = q.x;
        this.y = q.y;
        this.z = q.z;
    }
    
    public void set(double w, double x, double y, double z) {
        this.w = w;
        this.x = x;
        this.y = y;
        this.z = z;
    }
    
    public void set(Matrix33f m) {
        float[] a = m.array;
        // Indices 0, 4 and 8 are the diagonal of the 3x3 array, so t is the trace. For the
        // identity matrix, t = 3, s = 2 and t2 = 0.25, giving w = 1 and x = y = z = 0.
        double t = a[0] + a[4] + a[8];
        if (t > 1e-8) {
            double s = Math.sqrt(t + 1);
            double t2 = 0.5f/s;
            this.w = 0.5f * s;
            this.x = (a[7] - a[5]) * t2;
            this.y = (a[2] - a[6]) * t2;
            this.z = (a[3] - a[1]) * t2;
        } else if (a[0] > a[4] && a[0] > a[8]) {
            double s = Math.sqrt(1.0f + a[0] - a[4] - a[8]);
            double t2 = 0.5f/s;
            this.w = (a[7] - a[5]) * t2;
            this.x = 0.5f * s;
            this.y = (a[3] + a[1]) * t2;
            this.z = (a[6] + a[2]) * t2;
        } else if (a[4] > a[8]) {
            double s = Math.sqrt(1.0f - a[0] + a[4] - a[8]);
            double t2 = 0.5f/s;
            this.w = (a[2] - a[6]) * t2;
            this.x = (a[3] + a[1]) * t2;
            this.y = 0.5f * s;
            this.z = (a[7] + a[5]) * t2;
        } else {
            double s = Math.sqrt(1.0f - a[0] - a[4] + a[8]);
            double t2 = 0.5f / s;
            this.w = (a[3] - a[1]) * t2;
            this.x = (a[2] + a[6]) * t2;
            this.y = (a[7] + a[5]) * t2;
            this.z = 0.5f * s;
        }
        // Float rounding in the matrix leaves the norm slightly off one; normalize rescales it
        // only past its tolerance.
        normalize();
    }

    /**
     * Scales by 1/|q| and not 1/|q|², so the result is the unit-length conjugate, which is the
     * true inverse only when the quaternion is already unit length. A zero quaternion gives NaN
     * components.
     */
    public QuatD setInverse() {
        double n = this.w*this.w + this.x*this.x + this.y*this.y + this.z*this.z;
        double m = 1 / Math.sqrt(n);
        this.w *= m;
        this.x = -this.x * m;
        this.y = -this.y * m;
        this.z = -this.z * m;
        return this;
    }
    
    /**
     * All inputs are copied to locals before any field is written, so this may be q0 or q1. The
     * result is q0 * q1.
     */
    public QuatD setMultiply(QuatD q0, QuatD q1) {
        double aw = q0.w, bw = q1.w;
        double ax = q0.x, bx = q1.x;
        double ay = q0.y, by = q1.y;
        double az = q0.z, bz = q1.z;

        z = aw * bz + ax * by - ay * bx + az * bw;
        w = aw * bw - ax * bx - ay * by - az * bz;
        x = aw * bx + ax * bw + ay * bz - az * by;
        y = aw * by - ax * bz + ay * bw + az * bx;
        return this;
    }

    /**
     * this = this * q1; the locals make this safe when q1 is this.
     */
    public QuatD setMultiplyR(QuatD q1) {
        double aw = this.w, bw = q1.w;
        double ax = this.x, bx = q1.x;
        double ay = this.y, by = q1.y;
        double az = this.z, bz = q1.z;

        w = aw * bw - ax * bx - ay * by - az * bz;
        x = aw * bx + ax * bw + ay * bz - az * by;
        y = aw * by - ax * bz + ay * bw + az * bx;
        z = aw * bz + ax * by - ay * bx + az * bw;
        return this;
    }

    /**
     * this = q0 * this, the product taken from the left, with q0 as the first factor.
     */
    public QuatD setMultiplyL(QuatD q0) {
        double aw = this.w, bw = q0.w;
        double ax = this.x, bx = q0.x;
        double ay = this.y, by = q0.y;
        double az = this.z, bz = q0.z;

        w = aw * bw - bx * ax - by * ay - bz * az;
        x = aw * bx + bw * ax + by * az - bz * ay;
        y = aw * by - bx * az + bw * ay + bz * ax;
        z = aw * bz + bx * ay - by * ax + bw * az;
        return this;
    }

    /**
     * Adds q0 * (0, v.x, v.y, v.z), treating v as a pure quaternion, to this without any scaling.
     * The locals are shifted by one letter: bw, bx and by hold v.x, v.y and v.z.
     */
    public QuatD setAddProduct(QuatD q0, Vec3F v) {
        double aw = q0.w, bw = v.x;
        double ax = q0.x, bx = v.y;
        double ay = q0.y, by = v.z;
        double az = q0.z;

        this.w += -ax * bw - bx * ay - az * by;
        this.x +=  aw * bw + ay * by - az * bx;
        this.y +=  aw * bx - ax * by + az * bw;
        this.z +=  aw * by + ax * bx - ay * bw;
        return this;
    }

    /**
     * Adds (0, v) * q1 to this, the same product as the previous method but with v as the left
     * factor.
     */
    public QuatD setAddProduct(Vec3F v, QuatD q1) {
        double aw = q1.w, bw = v.x;
        double ax = q1.x, bx = v.y;
        double ay = q1.y, by = v.z;
        double az = q1.z;

        this.w += -bw * ax - bx * ay - by * az;
        this.x +=  aw * bw + bx * az - ay * by;
        this.y += -bw * az + aw * bx + ax * by;
        this.z +=  bw * ay - bx * ax + aw * by;
        return this;
    }

    /**
     * The Vec3D twin of setAddProduct(QuatD, Vec3F), with the same shifted local names.
     */
    public QuatD setAddProduct(QuatD q0, Vec3D v) {
        double aw = q0.w, bw = v.x;
        double ax = q0.x, bx = v.y;
        double ay = q0.y, by = v.z;
        double az = q0.z;

        this.w += -ax * bw - bx * ay - az * by;
        this.x +=  aw * bw + ay * by - az * bx;
        this.y +=  aw * bx - ax * by + az * bw;
        this.z +=  aw * by + ax * bx - ay * bw;
        return this;
    }

    public QuatD setAddProduct(Vec3D v, QuatD q1) {
        double aw = q1.w, bw = v.x;
        double ax = q1.x, bx = v.y;
        double ay = q1.y, by = v.z;
        double az = q1.z;

        this.w += -bw * ax - bx * ay - by * az;
        this.x +=  aw * bw + bx * az - ay * by;
        this.y += -bw * az + aw * bx + ax * by;
        this.z +=  bw * ay - bx * ax + aw * by;
        return this;
    }

    /**
     * Returns the first column of the rotation matrix, that is (1, 0, 0) rotated by this
     * quaternion. For a 90 degree turn about z, (0.7071, 0, 0, 0.7071), it gives (0, 1, 0). V2 and
     * V3 give the second and third columns.
     */
    public Vec3F getAxisV1F() {
        double qYY = y * y;
        double qZZ = z * z;
        double qXY = x * y;
        double qWZ = w * z;
        double qXZ = x * z;
        double qWY = w * y;

        double m00 = 1f - (qYY + qZZ) * 2f;
        double m01 = (qXY + qWZ) * 2f;
        double m02 = (qXZ - qWY) * 2f;

        return new Vec3F((float) m00, (float) m01, (float) m02);
    }
    
    public Vec3D getAxisV1D() {
        double qYY = y * y;
        double qZZ = z * z;
        double qXY = x * y;
        double qWZ = w * z;
        double qXZ = x * z;
        double qWY = w * y;

        double m00 = 1f - (qYY + qZZ) * 2f;
        double m01 = (qXY + qWZ) * 2f;
        double m02 = (qXZ - qWY) * 2f;
        return new Vec3D(m00, m01,m02);
    }

    public Vec3F getAxisV2F() {
        double qXX = x * x;
        double qXY = x * y;
        double qWZ = w * z;
        double qWX = w * x;
        double qZZ = z * z;
        double qYZ = y * z;

        double m10 = (qXY - qWZ) * 2f;
        double m11 = 1f - (qXX + qZZ) * 2f;
        double m12 = (qYZ + qWX) * 2f;

        return new Vec3F((float) m10, (float) m11, (float) m12);
    }
    
    public Vec3D getAxisV2D() {
        double qXX = x * x;
        double qXY = x * y;
        double qWZ = w * z;
        double qWX = w * x;
        double qZZ = z * z;
        double qYZ = y * z;

        double m10 = (qXY - qWZ) * 2f;
        double m11 = 1f - (qXX + qZZ) * 2f;
        double m12 = (qYZ + qWX) * 2f;

        return new Vec3D(m10,m11,m12);
    }

    public Vec3F getAxisV3F() {
        double qXX = x * x;
        double qXZ = x * z;
        double qWY = w * y;
        double qYZ = y * z;
        double qWX = w * x;
        double qYY = y * y;

        double m20 = (qXZ + qWY) * 2f;
        double m21 = (qYZ - qWX) * 2f;
        double m22 = 1f - (qXX + qYY) * 2f;
        
        return new Vec3F((float) m20, (float) m21, (float) m22);
    }

    public Vec3D getAxisV3D() {
        double qXX = x * x;
        double qXZ = x * z;
        double qWY = w * y;
        double qYZ = y * z;
        double qWX = w * x;
        double qYY = y * y;

        double m20 = (qXZ + qWY) * 2f;
        double m21 = (qYZ - qWX) * 2f;
        double m22 = 1f - (qXX + qYY) * 2f;
        
        return new Vec3D(m20,m21,m22);
    }
    
    /**
     * Returns the first row of the rotation matrix, which is (1, 0, 0) rotated by the conjugate.
     * For the same 90 degree turn about z it gives (0, -1, 0). H2 and H3 give the other rows.
     */
    public Vec3F getAxisH1F() {
        double qYY = y * y;
        double qZZ = z * z;
        double qXY = x * y;
        double qWZ = w * z;
        double qXZ = x * z;
        double qWY = w * y;

        double mH00 = 1f - (qYY + qZZ) * 2f;
        double mH01 = (qXY - qWZ) * 2f;
        double mH02 = (qXZ + qWY) * 2f;

        return new Vec3F((float) mH00, (float) mH01, (float) mH02);
    }
    
    public Vec3D getAxisH1D() {
        double qYY = y * y;
        double qZZ = z * z;
        double qXY = x * y;
        double qWZ = w * z;
        double qXZ = x * z;
        double qWY = w * y;

        double mH00 = 1f - (qYY + qZZ) * 2f;
        double mH01 = (qXY - qWZ) * 2f;
        double mH02 = (qXZ + qWY) * 2f;

        return new Vec3D(mH00,mH01,mH02);
    }

    public Vec3F getAxisH2F() {
        double qXX = x * x;
        double qXY = x * y;
        double qWZ = w * z;
        double qWX = w * x;
        double qZZ = z * z;
        double qYZ = y * z;

        double mH10 = (qXY + qWZ) * 2f;
        double mH11 = 1f - (qXX + qZZ) * 2f;
        double mH12 = (qYZ - qWX) * 2f;

        return new Vec3F((float) mH10, (float) mH11, (float) mH12);
    }
    
    public Vec3D getAxisH2D() {
        double qXX = x * x;
        double qXY = x * y;
        double qWZ = w * z;
        double qWX = w * x;
        double qZZ = z * z;
        double qYZ = y * z;

        double mH10 = (qXY + qWZ) * 2f;
        double mH11 = 1f - (qXX + qZZ) * 2f;
        double mH12 = (qYZ - qWX) * 2f;

        return new Vec3D(mH10,mH11,mH12);
    }

    public Vec3F getAxisH3F() {
        double qXX = x * x;
        double qXZ = x * z;
        double qWY = w * y;
        double qYZ = y * z;
        double qWX = w * x;
        double qYY = y * y;
        
        double mH20  = (qXZ - qWY) * 2f;
        double mH21  = (qYZ + qWX) * 2f;
        double mH22  = 1f - (qXX + qYY) * 2f;
        
        return new Vec3F((float) mH20, (float) mH21, (float) mH22);
    }

    public Vec3D getAxisH3D() {
        double qXX = x * x;
        double qXZ = x * z;
        double qWY = w * y;
        double qYZ = y * z;
        double qWX = w * x;
        double qYY = y * y;

        double mH20 = (qXZ - qWY) * 2f;
        double mH21 = (qYZ + qWX) * 2f;
        double mH22 = 1f - (qXX + qYY) * 2f;
        
        return new Vec3D(mH20,mH21,mH22);
    }
    
    /**
     * Same arithmetic as setInverse but leaves this untouched and returns a new object.
     */
    public QuatD inverse() {
        double n = this.w*this.w + this.x*this.x + this.y*this.y + this.z*this.z;
        double m = 1 / Math.sqrt(n);
        return new QuatD(this.w * m, -this.x * m, -this.y * m, -this.z*m);
    }

    public double dot(QuatD q) {
        return w * q.w + x * q.x + y * q.y + z * q.z;
    }
    
    /**
     * Returns inverse() * q, so that this * diff(q) equals q for unit quaternions. A null q yields
     * null rather than throwing.
     */
    public QuatD diff(QuatD q) {
        if (q==null) {
            return null;
        }
        QuatD q2 = inverse();
        q2.setMultiplyR(q);
        return q2;
    }

    /**
     * Uses |dot| to follow the shorter arc. When this and q are equal or opposite, s is 0 and the
     * weights take their limits 1 - t and t.
     */
    public QuatD slerp(QuatD q, float t) {
        double dot = dot(q);
        double omega = Math.acos(Math.min(1.0, Math.abs(dot)));
        double s = Math.sin(omega);

        return slerp(q, t, omega, dot, s);
    }

    /**
     * omega, dot and s must be the values that the two-argument form computes for this and q;
     * nothing here checks them. For dot = 0 and t = 0.5, omega = pi/2 and s = 1, so both weights
     * are sin(pi/4), about 0.7071.
     */
    public QuatD slerp(QuatD q, float t, double omega, double dot, double s) {
        double wa = (s == 0.0) ? 1 - t : Math.sin((1 - t) * omega) / s;
        double wb = (s == 0.0) ? t : Math.sin(t * omega) / s;

        // Flipping the sign of this rather than q takes the short arc. When dot < 0 the result at
        // t = 0 is -this, which is the same rotation.
        if (dot < 0) {
            wa = -wa;
        }

        return combineLinear(q, wa, wb);
    }
    
    /**
     * Plain weighted sum of the components with no normalization. The result is unit length only
     * when the weights make it so.
     */
    public QuatD combineLinear(QuatD q, double wa, double wb) {
        return new QuatD(w * wa + q.w * wb, 
                x * wa + q.x * wb, 
                y * wa + q.y * wb, 
                z * wa + q.z * wb);
        
    }

    /**
     * Only negates the vector part without scaling, so unlike inverse() it keeps the original
     * norm.
     */
    public QuatD conjugate() {
        return new QuatD(w, -x, -y, -z);
    }

    public QuatD multiply(QuatD q2) {
        double aw = this.w, bw = q2.w;
        double ax = this.x, bx = q2.x;
        double ay = this.y, by = q2.y;
        double az = this.z, bz = q2.z;

        return new QuatD(aw * bw - ax * bx - ay * by - az * bz,
                aw * bx + ax * bw + ay * bz - az * by,
                aw * by - ax * bz + ay * bw + az * bx,
                aw * bz + ax * by - ay * bx + az * bw);
    }

    /**
     * Writes into target, allocating one only when it is null. Inputs are copied to locals first,
     * so target may be this or q2.
     */
    public QuatD multiply(QuatD q2, QuatD target) {
        if (target==null) {
            target = new QuatD();
        }
        double aw = this.w, bw = q2.w;
        double ax = this.x, bx = q2.x;
        double ay = this.y, by = q2.y;
        double az = this.z, bz = q2.z;

        target.w = aw * bw - ax * bx - ay * by - az * bz;
        target.x = aw * bx + ax * bw + ay * bz - az * by;
        target.y = aw * by - ax * bz + ay * bw + az * bx;
        target.z = aw * bz + ax * by - ay * bx + az * bw;
        return target;
    }

    public QuatD normalize() {
        double n = this.w*this.w + this.x*this.x + this.y*this.y + this.z*this.z;
        
        // Norms within 0.005 of one are left as they are, so repeated calls do not keep perturbing
        // a nearly unit quaternion. For example, n = 4 gives m = 0.5. A zero quaternion turns into
        // NaNs.
        if (Math.abs(n - 1.0) > 0.005)  {
            double m = 1 / Math.sqrt(n);
            this.w *= m;
            this.x *= m;
            this.y *= m;
            this.z *= m;
        }
        return this;
    }

    @Override
    public String toString() {
        // Locale.US forces a '.' decimal point, so the output parses back with Double.parseDouble.
        // With a width of 2 and the default precision, 1 prints as "1.000000".
        return String.format(Locale.US, "%2f %2f %2f %2f", w, x, y, z);
    }
    
    public String toString(int d) {
        // "%%" escapes to a literal percent sign, so for d = 3 the pattern becomes "%2.3f %2.3f
        // %2.3f %2.3f" and 1 prints as "1.000".
        String f = String.format(Locale.US, "%%2.%df %%2.%df %%2.%df %%2.%df", d, d, d, d);
        return String.format(Locale.US, f, w, x, y, z);
    }
    
    /**
     * Throws NullPointerException on null. Fewer than four tokens leave the fields unchanged, and
     * any tokens after the fourth are ignored.
     */
    public void parseString(String str) {
        if (str.length()>0) {
            // Splits on single spaces, so doubled or leading spaces produce empty tokens, and
            // parsing an empty token throws NumberFormatException.
            String[] tmp = str.split(" ");
            if (tmp.length>=4) {
                // Fields are assigned one by one, so when a later token fails, the earlier fields
                // keep their new values. The failure is only logged and never rethrown.
                try {
                    this.w = Double.parseDouble(tmp[0]);
                    this.x = Double.parseDouble(tmp[1]);
                    this.y = Double.parseDouble(tmp[2]);
                    this.z = Double.parseDouble(tmp[3]);
                } catch (NumberFormatException nfe) {
                    Log.w(TAG, Log.getStackTraceString(nfe));
                }
            }
        }
    }

    
}
