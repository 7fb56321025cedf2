/*
 * Implements a 4x4 float matrix kept in one 16-element array, row by row, so element (row, column)
 * sits at index row*4+column. Points are treated as row vectors multiplied on the left, so
 * translation lives in elements 12 to 14 and transformPoint computes x' = x*m00 + y*m10 + z*m20 +
 * m30. Static factories start from a copy of IDENTITY and overwrite the diagonal or the last row.
 * The setPost* methods change this matrix in place by multiplying it on the right, so the new step
 * takes effect after the existing transform. transpose, both multiply methods and divide return
 * new matrices, while set* methods mutate and return this for chaining.
 */
package fi.solnotec.math;

/**
 * Matrix of 4x4 elements stored in a flat array. Stride equals to the number of
 * columns.
 */
public class Matrix44f
{

    /** Unity matrix. */
    public final static Matrix44f IDENTITY = new Matrix44f(
            1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 1, 0,
            0, 0, 0, 1);

    /** Z rotation at 90 degrees. */
    public final static Matrix44f ROTATE_Z_90 = new Matrix44f(
             0, 1, 0, 0,
            -1, 0, 0, 0,
             0, 0, 1, 0,
             0, 0, 0, 1);

    /** Z rotation at 180 degrees. */
    public final static Matrix44f ROTATE_Z_180 = new Matrix44f(
            -1,  0, 0, 0,
             0, -1, 0, 0,
             0,  0, 1, 0,
             0,  0, 0, 1);

    /** Z rotation at 270 degrees. */
    public final static Matrix44f ROTATE_Z_270 = new Matrix44f(
             0, -1, 0, 0,
             1,  0, 0, 0,
             0,  0, 1, 0,
             0,  0, 0, 1);

    // DATA

    public float[] array = null;

    // CONSTRUCTORS

    /** Create new unit matrix. */
    public Matrix44f ()
    {
        // Only the diagonal, at indices 0, 5, 10 and 15, needs setting because Java zero-fills the
        // rest of the new array.
        array = new float[16];
        array[15] = 1;
        array[10] = 1;
        array[5] = 1;
        array[0] = 1;
    }

    /** Create new matrix. Stride is 4 elements (columns). */
    public Matrix44f (
            float m00, float m01, float m02, float m03,
            float m10, float m11, float m12, float m13,
            float m20, float m21, float m22, float m23,
            float m30, float m31, float m32, float m33)
    {
        // Arguments are named by row then column and stored row by row, so mRC lands at index
        // R*4+C; for example m31 goes to index 13.
        array = new float[16];
        array[0]  = m00;
        array[1]  = m01;
        array[2]  = m02;
        array[3]  = m03;
        array[4]  = m10;
        array[5]  = m11;
        array[6]  = m12;
        array[7]  = m13;
        array[8]  = m20;
        array[9]  = m21;
        array[10] = m22;
        array[11] = m23;
        array[12] = m30;
        array[13] = m31;
        array[14] = m32;
        array[15] = m33;
    }

    /** Create copy of matrix. */
    public Matrix44f (Matrix44f m)
    {
        array = new float[16];
        // Copies into a fresh array so later edits to either matrix stay separate; a null m throws
        // NullPointerException.
        System.arraycopy(m.array, 0, array, 0, 16);
    }
    
    /** Create new matrix by copying values in <code>array</code> to
     * the newly created matrix. */
    public Matrix44f (float[] array)
    {
        this.array = new float[16];
        // Only the first 16 values are read: a shorter source makes arraycopy throw
        // IndexOutOfBoundsException, and anything past index 15 is ignored.
        System.arraycopy(array, 0, this.array, 0, 16);
    }

    // STATIC

    /** Make scale matrix from vector. */
    public static Matrix44f fromScale (Vec3F v)
    {
        return Matrix44f.fromScale(v.x, v.y, v.z);
    }

    /** Make scale matrix at elements. */
    public static Matrix44f fromScale (float x, float y, float z)
    {
        // Starting from a copy of IDENTITY leaves the shared constant untouched and every
        // off-diagonal element zero.
        Matrix44f m = new Matrix44f(IDENTITY);
        m.array[0]  = x;
        m.array[5]  = y;
        m.array[10] = z;
        return m;
    }

    /** Make translation matrix from vector. */
    public static Matrix44f fromTranslate (Vec3F v)
    {
        return Matrix44f.fromTranslate(v.x, v.y, v.z);
    }

    /** Make translation matrix from elements. */
    public static Matrix44f fromTranslate (float x, float y, float z)
    {
        Matrix44f m = new Matrix44f(IDENTITY);
        // Translation goes in the last row because points are row vectors; transformPoint adds
        // elements 12, 13 and 14 to x, y and z.
        m.array[12] = x;
        m.array[13] = y;
        m.array[14] = z;
        return m;
    }

    /** Make rotation matrix from quaternion. */
    public static Matrix44f fromRotate (QuatF q)
    {
        // Gives a pure rotation only when q has length one; otherwise the axes are also scaled.
        // With q = (0, 0, sin 45°, cos 45°), the first row works out to (0, 1, 0) and the second
        // to (-1, 0, 0), matching ROTATE_Z_90.
        return new Matrix44f(
                1F - (q.y * q.y + q.z * q.z) * 2F,
                (q.x * q.y + q.z * q.w)      * 2F,
                (q.x * q.z - q.y * q.w)      * 2F,
                0F,
                (q.x * q.y - q.z * q.w)      * 2F,
                1F - (q.x * q.x + q.z * q.z) * 2F,
                (q.z * q.y + q.x * q.w)      * 2F,
                0F,
                (q.x * q.z + q.y * q.w)      * 2F,
                (q.y * q.z - q.x * q.w)      * 2F,
                1F - (q.x * q.x + q.y * q.y) * 2F,
                0F, 0F, 0F, 0F, 1F);
    }

    // PUBLIC

    /** Make and return transpose matrix without modifying this matrix. */
    public Matrix44f transpose ()
    {
        // Transposes a copy, so this matrix keeps its values.
        return new Matrix44f(this).setTranspose();
    }

    /** Copy elements in <code>array</code> to this matrix. */
    public Matrix44f set (float[] array)
    {
        // Overwrites the existing array in place instead of replacing the reference; the source
        // must hold at least 16 values.
        System.arraycopy(array, 0, this.array, 0, 16);
        return this;
    }

    /** Make transpose matrix of this matrix. */
    public Matrix44f setTranspose ()
    {
        // Swaps the six pairs (r,c) and (c,r) above the diagonal in place; indices 0, 5, 10 and 15
        // stay put.
        float[] e = array;
        float t;
        t = e[1];  e[1]  = e[4];  e[4]  = t;
        t = e[2];  e[2]  = e[8];  e[8]  = t;
        t = e[3];  e[3]  = e[12]; e[12] = t;
        t = e[6];  e[6]  = e[9];  e[9]  = t;
        t = e[7];  e[7]  = e[13]; e[13] = t;
        t = e[11]; e[11] = e[14]; e[14] = t;
        return this;
    }

    /** Set this matrix to be unity matrix. */
    public Matrix44f setIdentity ()
    {
        // Copies values instead of pointing array at IDENTITY.array, so later in-place edits
        // cannot alter the shared constant.
        System.arraycopy(IDENTITY.array, 0, array, 0, 16);
        return this;
    }

    /** Post-rotate. Multiply this matrix by quaternion directly without
     * making a new rotation matrix. */
    public Matrix44f setPostRotate (QuatF q)
    {
        // These nine values are the upper-left 3x3 block that fromRotate(q) builds, at the same
        // positions.
        float r00 = 1F - (q.y * q.y + q.z * q.z) * 2F;
        float r01 = (q.x * q.y + q.z * q.w)      * 2F;
        float r02 = (q.x * q.z - q.y * q.w)      * 2F;
        float r10 = (q.x * q.y - q.z * q.w)      * 2F;
        float r11 = 1F - (q.x * q.x + q.z * q.z) * 2F;
        float r12 = (q.z * q.y + q.x * q.w)      * 2F;
        float r20 = (q.x * q.z + q.y * q.w)      * 2F;
        float r21 = (q.y * q.z - q.x * q.w)      * 2F;
        float r22 = 1F - (q.x * q.x + q.y * q.y) * 2F;
        float[] e = array;
        float e00, e10, e20;
        // A row's three new values go into temporaries before writing back, because each still
        // needs that row's original e[0], e[1] and e[2]. Each row is multiplied by the 3x3 block,
        // giving this × fromRotate(q), with column 3 unchanged.
        e00 = e[0] * r00 + e[1] * r10 + e[2] * r20;
        e10 = e[0] * r01 + e[1] * r11 + e[2] * r21;
        e20 = e[0] * r02 + e[1] * r12 + e[2] * r22;
        e[0] = e00; e[1] = e10; e[2] = e20;
        e00 = e[4] * r00 + e[5] * r10 + e[6] * r20;
        e10 = e[4] * r01 + e[5] * r11 + e[6] * r21;
        e20 = e[4] * r02 + e[5] * r12 + e[6] * r22;
        e[4] = e00; e[5] = e10; e[6] = e20;
        e00 = e[8] * r00 + e[9] * r10 + e[10] * r20;
        e10 = e[8] * r01 + e[9] * r11 + e[10] * r21;
        e20 = e[8] * r02 + e[9] * r12 + e[10] * r22;
        e[8] = e00; e[9] = e10; e[10] = e20;
        // The last row holds the translation and is rotated too: translation (1, 0, 0) with a 90°
        // z rotation becomes (0, 1, 0).
        e00 = e[12] * r00 + e[13] * r10 + e[14] * r20;
        e10 = e[12] * r01 + e[13] * r11 + e[14] * r21;
        e20 = e[12] * r02 + e[13] * r12 + e[14] * r22;
        e[12] = e00; e[13] = e10; e[14] = e20;
        return this;
    }

    /** Make post-translation. */
    public Matrix44f setPostTranslate (Vec3F v)
    {
        return setPostTranslate(v.x, v.y, v.z);
    }

    /** Make post-translation. */
    public Matrix44f setPostTranslate (float x, float y, float z)
    {
        // Equals multiplying on the right by a translation matrix: each row r gains its w element
        // e[r*4+3] times (x, y, z). When e[3], e[7] and e[11] are zero and e[15] is 1, only the
        // last row changes.
        float[] e = array;
        e[0]  += e[3] * x;
        e[1]  += e[3] * y;
        e[2]  += e[3] * z;
        e[4]  += e[7] * x;
        e[5]  += e[7] * y;
        e[6]  += e[7] * z;
        e[8]  += e[11] * x;
        e[9]  += e[11] * y;
        e[10] += e[11] * z;
        e[12] += e[15] * x;
        e[13] += e[15] * y;
        e[14] += e[15] * z;
        return this;
    }

    /** Make post-scale. */
    public Matrix44f setPostScale (Vec3F v)
    {
        return setPostScale(v.x, v.y, v.z);
    }
    
    /** Make post-scale. */
    public Matrix44f setPostScale (float x, float y, float z)
    {
        // Right-multiplies by a diagonal scale, so column 0 of every row is scaled by x, column 1
        // by y and column 2 by z. Translation is scaled too: (2, 0, 0) with x = 3 becomes (6, 0,
        // 0). Column 3 stays as is.
        float[] e = array;
        e[0]  *= x;
        e[1]  *= y;
        e[2]  *= z;
        e[4]  *= x;
        e[5]  *= y;
        e[6]  *= z;
        e[8]  *= x;
        e[9]  *= y;
        e[10] *= z;
        e[12] *= x;
        e[13] *= y;
        e[14] *= z;
        return this;
    }

    /** Multiply this matrix by scalar and return a new matrix. */
    public Matrix44f multiply (float rhs)
    {
        // Scales all 16 elements, the last row and column included.
        float[] m = array;
        return new Matrix44f(
            m[0] * rhs, m[1] * rhs, m[2] * rhs, m[3] * rhs,
            m[4] * rhs, m[5] * rhs, m[6] * rhs, m[7] * rhs,
            m[8] * rhs, m[9] * rhs, m[10] * rhs, m[11] * rhs,
            m[12] * rhs, m[13] * rhs, m[14] * rhs, m[15] * rhs);
    }

    /** Divide this matrix by scalar and return a new matrix. */
    public Matrix44f divide (float rhs)
    {
        // Float division by zero does not throw: a zero rhs gives infinities, or NaN where the
        // element is itself zero.
        float[] m = array;
        return new Matrix44f(
            m[0] / rhs, m[1] / rhs, m[2] / rhs, m[3] / rhs,
            m[4] / rhs, m[5] / rhs, m[6] / rhs, m[7] / rhs,
            m[8] / rhs, m[9] / rhs, m[10] / rhs, m[11] / rhs,
            m[12] / rhs, m[13] / rhs, m[14] / rhs, m[15] / rhs);
    }
    
    /** Multiply this matrix by matrix. */
    public Matrix44f multiply (Matrix44f rhs)
    {
        // Element r*4+c of the result is the sum over k of rhs(r,k) × this(k,c), so the result is
        // rhs × this in row order, and transformPoint applies rhs first. For example, fromScale(2,
        // 2, 2).multiply(fromTranslate(1, 0, 0)) maps (1, 0, 0) to (4, 0, 0).
        float[] a = array;
        float[] b = rhs.array;
        return new Matrix44f(
            a[0] * b[0] + a[4] * b[1] + a[8] * b[2]  + a[12] * b[3],
            a[1] * b[0] + a[5] * b[1] + a[9] * b[2]  + a[13] * b[3],
            a[2] * b[0] + a[6] * b[1] + a[10] * b[2] + a[14] * b[3],
            a[3] * b[0] + a[7] * b[1] + a[11] * b[2] + a[15] * b[3],
            a[0] * b[4] + a[4] * b[5] + a[8] * b[6]  + a[12] * b[7],
            a[1] * b[4] + a[5] * b[5] + a[9] * b[6]  + a[13] * b[7],
            a[2] * b[4] + a[6] * b[5] + a[10] * b[6] + a[14] * b[7],
            a[3] * b[4] + a[7] * b[5] + a[11] * b[6] + a[15] * b[7],
            a[0] * b[8] + a[4] * b[9] + a[8] * b[10]  + a[12] * b[11],
            a[1] * b[8] + a[5] * b[9] + a[9] * b[10]  + a[13] * b[11],
            a[2] * b[8] + a[6] * b[9] + a[10] * b[10] + a[14] * b[11],
            a[3] * b[8] + a[7] * b[9] + a[11] * b[10] + a[15] * b[11],
            a[0] * b[12] + a[4] * b[13] + a[8] * b[14]  + a[12] * b[15],
            a[1] * b[12] + a[5] * b[13] + a[9] * b[14]  + a[13] * b[15],
            a[2] * b[12] + a[6] * b[13] + a[10] * b[14] + a[14] * b[15],
            a[3] * b[12] + a[7] * b[13] + a[11] * b[14] + a[15] * b[15]);
    }

    /** Transform point <code>v</code>, including translation. */
    public Vec3F transformPoint (Vec3F v)
    {
        // Takes w as 1 and ignores elements 3, 7, 11 and 15, so no perspective divide happens.
        return new Vec3F(
                array[0] * v.x + array[4] * v.y + array[8] * v.z + array[12],
                array[1] * v.x + array[5] * v.y + array[9] * v.z + array[13],
                array[2] * v.x + array[6] * v.y + array[10] * v.z + array[14]);
    }

    /** Transform direction <code>v</code>, without translation. */
    public Vec3F transformVector (Vec3F v)
    {
        // Takes w as 0, so elements 12 to 14 are skipped: (1, 0, 0) through fromTranslate(5, 5, 5)
        // stays (1, 0, 0).
        return new Vec3F(
                array[0] * v.x + array[4] * v.y + array[8] * v.z,
                array[1] * v.x + array[5] * v.y + array[9] * v.z,
                array[2] * v.x + array[6] * v.y + array[10] * v.z);
    }

    /** @see #toString(int, int) */
    @Override
    public String toString ()
    {
        return toString(1, 3);
    }

    /** Format elements with given field width and precision. */
    public String toString (int width, int precision)
    {
        // Builds a pattern such as % 1.3f, where the space flag gives positive numbers a leading
        // space so columns line up with negatives. The width is only a minimum. String.format uses
        // the default locale, so the decimal separator may be a comma.
        String col = "% " + width + "." + precision + "f";
        String str0 = "{ { " + String.format(
                col + ", " + col + ", " + col + ", " + col, 
                array[0], array[1], array[2], array[3])  + "} ";
        String str1 = "{ " + String.format(
                col + ", " + col + ", " + col + ", " + col,
                array[4], array[5], array[6], array[7])  + "} ";
        String str2 = "{ " + String.format(
                col + ", " + col + ", " + col + ", " + col,
                array[8], array[9], array[10], array[11])  + "} ";
        String str3 = "{ " + String.format( 
                col + ", " + col + ", " + col + ", " + col,
                array[12], array[13], array[14], array[15]) + "} }";
        // Each row is wrapped in braces and the four rows in an outer pair, as { { row0 } { row1 }
        // { row2 } { row3 } }.
        return str0 + str1 + str2 + str3;
    }
}
