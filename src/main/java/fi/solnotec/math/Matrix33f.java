package fi.solnotec.math;

/**
 * 3x3 matrix in column-major order (this matters only in code, not how you
 * build the matrix). [ 0 3 6 ] [ 1 4 7 ] [ 2 5 8 ]
 */
public class Matrix33f
{
	/**
	 * Holds 9 entries in column-major order, so element (row r, column c) is at index r + 3c.
	 */
	public float[] array = null;

	/**
	 * This is a shared mutable instance; setIdentity copies from it, so writing into
	 * IDENTITY.array would change what every later setIdentity produces.
	 */
	public static final Matrix33f IDENTITY = new Matrix33f();

	public Matrix33f()
	{
		array = new float[9];
		array[0] = 1.0f;
		array[4] = 1.0f;
		array[8] = 1.0f;
	}

	public Matrix33f(float m0, float m1, float m2, float m3, float m4, float m5,
				float m6, float m7, float m8)
	{
		array = new float[9];
		array[0] = m0;
		array[1] = m1;
		array[2] = m2;
		array[3] = m3;
		array[4] = m4;
		array[5] = m5;
		array[6] = m6;
		array[7] = m7;
		array[8] = m8;
	}

	public Matrix33f(Matrix33f mat)
	{
		array = new float[9];
		System.arraycopy(mat.array, 0, array, 0, 9);
	}

	public Matrix33f(float[] array)
	{
		this.array = new float[9];
		System.arraycopy(array, 0, this.array, 0, 9);
	}

	/**
	 * Converts a quaternion to a rotation matrix. A null quaternion gives the identity.
	 * 
	 * @param q
	 *            quaternion to get into matrix
	 * @return the converted matrix
	 */
	static public Matrix33f fromQuaternion(QuatF q)
	{
		Matrix33f mat = new Matrix33f();
		// Replaces the identity array with zeros; the null branch below restores the diagonal.
		mat.array = new float[9];

		if (q != null)
		{

			// These are the standard unit-quaternion formulas. A quaternion that is not normalised
			// gives a matrix that is scaled or not orthogonal.
			double xx = q.x * q.x;
			double yy = q.y * q.y;
			double zz = q.z * q.z;

			double xy = q.x * q.y;
			double xz = q.x * q.z;
			double yz = q.y * q.z;

			double wx = q.w * q.x;
			double wy = q.w * q.y;
			double wz = q.w * q.z;

			mat.array[0] = (float) (1.0 - 2.0 * (yy + zz));
			mat.array[1] = (float) (2.0 * (xy + wz));
			mat.array[2] = (float) (2.0 * (xz - wy));

			mat.array[3] = (float) (2.0 * (xy - wz));
			mat.array[4] = (float) (1.0 - 2.0 * (xx + zz));
			mat.array[5] = (float) (2.0 * (yz + wx));

			mat.array[6] = (float) (2.0 * (xz + wy));
			mat.array[7] = (float) (2.0 * (yz - wx));
			mat.array[8] = (float) (1.0 - 2.0 * (xx + yy));
		}
		else
		{
			mat.array[0] = 1.0f;
			mat.array[4] = 1.0f;
			mat.array[8] = 1.0f;
		}

		return mat;
	}

	public void set(float[] mat)
	{
		if (array == null)
		{
			array = new float[9];
		}

		System.arraycopy(mat, 0, array, 0, 9);
	}

	public Vec3F getColumn(int col)
	{
		Vec3F result = null;

		// An out-of-range index returns null rather than throwing.
		if (col >= 0 && col <= 2)
		{
			result = new Vec3F(array[0 + (3 * col)], array[1 + (3 * col)], array[2 + (3 * col)]);
		}

		return result;
	}

	public Vec3F getRow(int row)
	{
		Vec3F result = null;

		if (row >= 0 && row <= 2)
		{
			// A row takes one element from each column at stride 3. Row 1, for example, is indices
			// 1, 4 and 7.
			result = new Vec3F(array[0 + (row)], array[(row + 3)], array[(row + 6)]);
		}

		return result;
	}

	public Matrix33f transpose()
	{
		float[] dest = new float[9];

		dest[0] = array[0];
		dest[1] = array[3];
		dest[2] = array[6];
		dest[3] = array[1];
		dest[4] = array[4];
		dest[5] = array[7];
		dest[6] = array[2];
		dest[7] = array[5];
		dest[8] = array[8];

		return new Matrix33f(dest);
	}

	/**
	 * Calculate determinant
	 * 
	 * @return determinant of matrix
	 */
	public float determinant()
	{
		return array[0] * (array[4] * array[8] - array[7] * array[5])
					- array[3] * (array[1] * array[8] - array[7] * array[2])
					+ array[6] * (array[1] * array[5] - array[4] * array[2]);
	}

	/**
	 * Inversion
	 * 
	 * @return inverse of this matrix
	 */
	public Matrix33f inverse()
	{
		// The adjugate, that is the transposed cofactor matrix, laid out in column-major order.
		Matrix33f cofactors = new Matrix33f(array[4] * array[8] - array[7] * array[5],
					-(array[1] * array[8] - array[7] * array[2]),
					array[1] * array[5] - array[4] * array[2],
					-(array[3] * array[8] - array[6] * array[5]),
					array[0] * array[8] - array[6] * array[2],
					-(array[0] * array[5] - array[3] * array[2]),
					array[3] * array[7] - array[6] * array[4],
					-(array[0] * array[7] - array[6] * array[1]),
					array[0] * array[4] - array[3] * array[1]);

		// A singular matrix has determinant 0, and the float division then gives Infinity or NaN
		// entries; no exception is thrown.
		return cofactors.divide(determinant());
	}
	
	/**
	 * Set matrix to transpose itself
	 * 
	 * @return this matrix transposed
	 */
	public Matrix33f setTranspose()
	{
		float temp;
		temp = array[1];
		array[1] = array[3];
		array[3] = temp;

		temp = array[2];
		array[2] = array[6];
		array[6] = temp;

		temp = array[5];
		array[5] = array[7];
		array[7] = temp;

		return this;
	}

	public Matrix33f setIdentity()
	{
		// Copies the values rather than sharing IDENTITY's array.
		System.arraycopy(Matrix33f.IDENTITY.array, 0, array, 0, 9);

		return this;
	}

	/**
	 * Multiplies all elements of the matrix with scalar.
	 * 
	 * @param scalar
	 *            to multiply with
	 * @return new multiplied matrix
	 */
	public Matrix33f multiply(float scalar)
	{
		return new Matrix33f(array[0] * scalar, array[1] * scalar, array[2]
					* scalar, array[3] * scalar, array[4] * scalar,
					array[5] * scalar, array[6] * scalar, array[7] * scalar,
					array[8] * scalar);
	}

	public Matrix33f divide(float scalar)
	{
		return new Matrix33f(array[0] / scalar, array[1] / scalar, array[2]
					/ scalar, array[3] / scalar, array[4] / scalar, array[5]
					/ scalar, array[6] / scalar, array[7] / scalar, array[8]
					/ scalar);
	}

	/**
	 * Multiply this matrix by another one. This matrix times the given matrix.
	 * Rules for matrix multiplication are met in code so they need not be met
	 * beforehand.
	 * 
	 * @param m2
	 *            matrix
	 * @return the multiplied matrix
	 */
	public Matrix33f multiply(Matrix33f m2)
	{
		return new Matrix33f(array[0] * m2.array[0] + array[3] * m2.array[1]
					+ array[6] * m2.array[2], array[1] * m2.array[0]
					+ array[4] * m2.array[1] + array[7] * m2.array[2], array[2]
					* m2.array[0] + array[5] * m2.array[1] + array[8]
					* m2.array[2], array[0] * m2.array[3] + array[3]
					* m2.array[4] + array[6] * m2.array[5],
					array[1] * m2.array[3] + array[4] * m2.array[4] + array[7]
								* m2.array[5], array[2] * m2.array[3] + array[5]
								* m2.array[4] + array[8] * m2.array[5],
					array[0] * m2.array[6] + array[3] * m2.array[7] + array[6]
								* m2.array[8], array[1] * m2.array[6] + array[4]
								* m2.array[7] + array[7] * m2.array[8],
					array[2] * m2.array[6] + array[5] * m2.array[7] + array[8]
								* m2.array[8]);
	}

	/**
	 * Multiply this matrix by a vector. This matrix times the given vector.
	 * Rules for matrix multiplication are met in code so they need not be met
	 * beforehand.
	 * 
	 * @param vec
	 *            vector
	 * @return the multiplied vector
	 */
	public Vec3F multiply(Vec3F vec)
	{
		float[] array = new float[] { this.array[0] * vec.x + this.array[3]
					* vec.y + this.array[6] * vec.z,
					this.array[1] * vec.x + this.array[4] * vec.y + this.array[7]
								* vec.z,
					this.array[2] * vec.x + this.array[5] * vec.y + this.array[8]
								* vec.z };

		return new Vec3F(array);
	}

	/**
	 * Computes this = mat * this in place. Every result is held in a temporary before any entry is
	 * written, because each output needs a whole column of the old array.
	 */
	public Matrix33f setMultiplyLeft(float[] mat)
	{
		float r0, r1, r2, r3, r4, r5, r6, r7, r8;

		r0 = mat[0] * array[0] + mat[3] * array[1] + mat[6] * array[2];
		r3 = mat[0] * array[3] + mat[3] * array[4] + mat[6] * array[5];
		r6 = mat[0] * array[6] + mat[3] * array[7] + mat[6] * array[8];

		r1 = mat[1] * array[0] + mat[4] * array[1] + mat[7] * array[2];
		r4 = mat[1] * array[3] + mat[4] * array[4] + mat[7] * array[5];
		r7 = mat[1] * array[6] + mat[4] * array[7] + mat[7] * array[8];

		r2 = mat[2] * array[0] + mat[5] * array[1] + mat[8] * array[2];
		r5 = mat[2] * array[3] + mat[5] * array[4] + mat[8] * array[5];
		r8 = mat[2] * array[6] + mat[5] * array[7] + mat[8] * array[8];

		array[0] = r0;
		array[1] = r1;
		array[2] = r2;
		array[3] = r3;
		array[4] = r4;
		array[5] = r5;
		array[6] = r6;
		array[7] = r7;
		array[8] = r8;

		return this;
	}

	public Matrix33f setMultiplyRight(float[] mat)
	{
		// Computes this = this * mat in place. Every result is held in a temporary before any entry
		// is written, so mat may be this same array.
		float r0, r1, r2, r3, r4, r5, r6, r7, r8;

		r0 = array[0] * mat[0] + array[3] * mat[1] + array[6] * mat[2];
		r1 = array[1] * mat[0] + array[4] * mat[1] + array[7] * mat[2];
		r2 = array[2] * mat[0] + array[5] * mat[1] + array[8] * mat[2];

		r3 = array[0] * mat[3] + array[3] * mat[4] + array[6] * mat[5];
		r4 = array[1] * mat[3] + array[4] * mat[4] + array[7] * mat[5];
		r5 = array[2] * mat[3] + array[5] * mat[4] + array[8] * mat[5];

		r6 = array[0] * mat[6] + array[3] * mat[7] + array[6] * mat[8];
		r7 = array[1] * mat[6] + array[4] * mat[7] + array[7] * mat[8];
		r8 = array[2] * mat[6] + array[5] * mat[7] + array[8] * mat[8];

		array[0] = r0;
		array[1] = r1;
		array[2] = r2;
		array[3] = r3;
		array[4] = r4;
		array[5] = r5;
		array[6] = r6;
		array[7] = r7;
		array[8] = r8;

		return this;
	}

	/**
	 * Sets this matrix to be a multiplication of the given matrices
	 * 
	 * @param left
	 *            matrix
	 * @param right
	 *            matrix
	 * @return this matrix multiplied by given matrices
	 */
	public Matrix33f setMultiply(float[] left, float[] right)
	{
		// Optimize for case that one of the operands is this matrix
		if (array == left)
		{
			// Aliasing is detected by array identity only. A copy that holds the same values takes
			// the general path, which is correct because it does not overlap.
			return setMultiplyRight(right);
		}
		else if (array == right)
		{
			return setMultiplyLeft(left);
		}

		// Don't optimize for other arguments
		array[0] = left[0] * right[0] + left[3] * right[1] + left[6] * right[2];
		array[1] = left[1] * right[0] + left[4] * right[1] + left[7] * right[2];
		array[2] = left[2] * right[0] + left[5] * right[1] + left[8] * right[2];

		array[3] = left[0] * right[3] + left[3] * right[4] + left[6] * right[5];
		array[4] = left[1] * right[3] + left[4] * right[4] + left[7] * right[5];
		array[5] = left[2] * right[3] + left[5] * right[4] + left[8] * right[5];

		array[6] = left[0] * right[6] + left[3] * right[7] + left[6] * right[8];
		array[7] = left[1] * right[6] + left[4] * right[7] + left[7] * right[8];
		array[8] = left[2] * right[6] + left[5] * right[7] + left[8] * right[8];

		return this;
	}

	@Override
	public String toString()
	{
		return toString(1, 3);
	}
	
	public String toString(int totalWidth, int afterPeriod)
	{
		// The format has the form "% W.Pf". The space flag reserves a sign position; with the
		// defaults (1, 3), 2.5 prints as " 2.500".
		final String singleItem = "% " + totalWidth + "." + afterPeriod + "f";
		final String columnFormat = singleItem + ", " + singleItem + ", " + singleItem;
				
		// Prints each column as a braced group, so the output shows the transpose of the usual row
		// layout.
		final String r0 = "{ " + "{ " 
			+ String.format(columnFormat, array[0], array[1], array[2]) + "} ";
			
		final String r1 = "{ " 
			+ String.format(columnFormat, array[3], array[4], array[5]) + "} ";
			
		final String r2 = "{ " 
			+ String.format(columnFormat, array[6], array[7], array[8]) + "} }";
		
		return r0 + r1 + r2;
	}
}
