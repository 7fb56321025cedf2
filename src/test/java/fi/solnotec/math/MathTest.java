/*
 * Checks the float and double vector, quaternion and matrix classes against hand-worked values,
 * each compared within E. The quaternion tests fix the composition order, and they check that each
 * in-place setter matches its allocating counterpart, even when an argument is the object being
 * set. Double quaternions are checked by converting results back to QuatF and comparing them with
 * the float results.
 */
package fi.solnotec.math;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MathTest {
    /**
     * Tolerance for computed floats; parsed values and exact copies are compared with 0 instead.
     */
    private static final float E = 1e-5f;

    private static void assertVec(float x, float y, float z, Vec3F v) {
        assertEquals(x, v.x, E);
        assertEquals(y, v.y, E);
        assertEquals(z, v.z, E);
    }

    private static void assertQuat(double w, double x, double y, double z, QuatF q) {
        assertEquals(w, q.w, E);
        assertEquals(x, q.x, E);
        assertEquals(y, q.y, E);
        assertEquals(z, q.z, E);
    }

    @Test
    public void vectors() {
        Vec2F v2 = new Vec2F(3, 4);
        assertEquals(5, v2.length(), E);
        // The angle between perpendicular vectors is pi / 2 whatever their lengths.
        assertEquals(Math.PI / 2, new Vec2F(1, 0).angle(new Vec2F(0, 2)), E);
        Vec2F rotated = new Vec2F(1, 0).rotateZ(Math.PI / 2);
        assertEquals(0, rotated.x, E);
        assertEquals(1, rotated.y, E);
        // Projecting (2, 3) onto the x axis keeps x = 2.
        assertEquals(2, new Vec2F(2, 3).proj(new Vec2F(5, 0)).x, E);
        assertEquals(5, new Vec2F(0, 0).dist(v2), E);
        // (6, 8) has length 10; limited to 5 it scales to (3, 4), while a limit of 20 leaves it
        // unchanged.
        assertEquals(4, new Vec2F(6, 8).setMaxLength(5).y, E);
        assertEquals(8, new Vec2F(6, 8).setMaxLength(20).y, E);
        // The unit vector of (6, 8) is (0.6, 0.8).
        assertEquals(0.8f, new Vec2F(6, 8).setUnit().y, E);
        // Serialising then parsing gives the value back exactly.
        assertEquals(0.6f, Vec2F.parseString(new Vec2F(0.6f, 0.8f).serializeString(), null).x, 0f);
        // A string with three fields is rejected for a 2D vector, leaving x at 0.
        assertEquals("too many fields", 0, new Vec2F("1 2 3").x, 0f);

        // Worked cross product: (2*5 - 3*0, 3*(-2) - 1*5, 1*0 - 2*(-2)) = (10, -11, 4); dot
        // product: 1*(-2) + 2*0 + 3*5 = 13.
        Vec3F a = new Vec3F(1, 2, 3), b = new Vec3F(-2, 0, 5);
        Vec3F cross = a.cross(b);
        assertVec(10, -11, 4, cross);
        // Both in-place forms agree with cross(), which returns a new vector.
        assertVec(10, -11, 4, new Vec3F(a).setCross(b));
        assertVec(10, -11, 4, new Vec3F().setCross(a, b));
        // The cross product is perpendicular to its inputs.
        assertEquals(0, cross.dot(a), E);
        assertEquals(13, a.dot(b), E);
        assertVec(0, 0, -1, new Vec3F(0, 0, -9).setUnit());
        // (6, 8, 0) has length 10; limited to 4 it becomes (2.4, 3.2, 0).
        assertVec(2.4f, 3.2f, 0, new Vec3F(6, 8, 0).setMaxLength(4));
        assertEquals(0, Vec3F.AXIS_FRONT.getYaw(), E);
        assertEquals(Math.PI / 2, Vec3F.AXIS_RIGHT.getYaw(), E);
        assertEquals(Math.PI / 2, Vec3F.AXIS_UP.getPitch(), E);
        // The fixed 90-degree rotation about Y agrees with rotateY(pi / 2).
        assertVec(0, 0, -1, new Vec3F(Vec3F.AXIS_RIGHT).setRotateJ90());
        assertVec(0, 0, -1, Vec3F.AXIS_RIGHT.rotateY(Math.PI / 2));
        assertVec(0, 1, 0, Vec3F.AXIS_RIGHT.rotateZ(Math.PI / 2));
        assertVec(0, 1, 0, Vec3F.AXIS_RIGHT.rotate(Vec3F.AXIS_BACK, Math.PI / 2));

        // Vec3D carries double values into the float vector.
        assertVec(1, 2, 3, new Vec3F(new Vec3D(1, 2, 3)));
        // setAddProduct(2, v) adds 2 * v: (1, 2, 3) + 2 * (1, 1, 1) = (3, 4, 5).
        assertVec(3, 4, 5, new Vec3F(1, 2, 3).setAddProduct(2, new Vec3D(1, 1, 1)));
    }

    @Test
    public void quaternionsRotateAndCompose() {
        QuatF y90 = QuatF.fromRotationAxisY(Math.PI / 2);
        QuatF x90 = QuatF.fromRotationAxisX(Math.PI / 2);
        Vec3F front = Vec3F.AXIS_FRONT;
        // A 90-degree turn about Y takes the front axis to (-1, 0, 0).
        assertVec(-1, 0, 0, front.rotate(y90));
        assertVec(-1, 0, 0, new Vec3F().setRotate(y90, front));
        // The product applies the right factor first.
        assertVec(0, 1, 0, front.rotate(x90));
        // The expected x comes from rotating front in two steps, x90 and then y90.
        assertVec(front.rotate(x90).rotate(y90).x, 1, 0, front.rotate(y90.multiply(x90)));
        // In the other order, y90 takes front to (-1, 0, 0), and x90 then leaves that vector on
        // its own axis.
        assertVec(-1, 0, 0, front.rotate(x90.multiply(y90)));
        // setMultiplyR(q) sets this to this * q, and setMultiplyL(q) below sets it to q * this.
        assertQuat(y90.multiply(x90).w, y90.multiply(x90).x, y90.multiply(x90).y, y90.multiply(x90).z,
            new QuatF(y90).setMultiplyR(x90));
        QuatF left = new QuatF(x90).setMultiplyL(y90);
        assertQuat(y90.multiply(x90).w, y90.multiply(x90).x, y90.multiply(x90).y, y90.multiply(x90).z, left);
        QuatF product = new QuatF().setMultiply(y90, x90);
        // For unit quaternions a dot product of 1 means the same quaternion, so the tests use it
        // where components could differ by rounding.
        assertEquals(left.dot(product), 1, E);
        // In place with itself as the argument: the square.
        QuatF self = new QuatF(y90);
        // The result is y90 squared only if the argument's values are all read before any field is
        // overwritten.
        assertEquals(1, self.setMultiplyR(self).dot(y90.multiply(y90)), E);

        assertQuat(1, 0, 0, 0, y90.multiply(y90.inverse()));
        assertQuat(1, 0, 0, 0, new QuatF(y90).setMultiplyR(new QuatF(y90).setInverse()));
        // diff gives the rotation that carries y90 to x90, so y90 * diff equals x90; a null
        // argument yields null.
        QuatF diff = y90.diff(x90);
        assertEquals(1, y90.multiply(diff).dot(x90), E);
        assertNull(y90.diff(null));
        // Half way from the identity to a 90-degree turn about Y is a 45-degree turn about Y.
        QuatF half = QuatF.IDENTITY.slerp(y90, 0.5f);
        assertEquals(1, half.dot(QuatF.fromRotationAxisY(Math.PI / 4)), E);
        assertQuat(1, 0, 0, 0, QuatF.IDENTITY.slerp(new QuatF(), 0.3f)); // the same rotation at both ends
        // (3, 4, 0, 0) has length 5, so it normalises to (0.6, 0.8, 0, 0).
        assertQuat(0.6, 0.8, 0, 0, new QuatF(3, 4, 0, 0).normalize());
        // Conjugation keeps w and negates x, y and z.
        assertQuat(0.5, -0.5, -0.5, -0.5, new QuatF(0.5f, 0.5f, 0.5f, 0.5f).conjugate());
        // With only the first Euler angle set to pi / 2, fromEulerRotationZXY gives the same
        // rotation as y90.
        assertEquals(1, QuatF.fromEulerRotationZXY(Math.PI / 2, 0, 0).dot(y90), E);

        // toString and create round-trip a quaternion; toString(1) writes one decimal per
        // component in w, x, y, z order.
        QuatF parsed = QuatF.create(y90.toString(), null);
        assertEquals(1, parsed.dot(y90), E);
        assertEquals("1.0 0.0 0.0 0.0", new QuatF(1, 0, 0, 0).toString(1));
        QuatF kept = new QuatF(1, 0, 0, 0);
        // Three fields are not a quaternion, so parseString leaves the values as they were.
        kept.parseString("1 2 3");
        assertQuat(1, 0, 0, 0, kept);

        // The axes of a rotation: its matrix columns, in float and in double.
        assertVec(0, 0, -1, y90.getAxisV1F());
        assertVec(0, 0, -1, new Vec3F(y90.getAxisV1D()));
        assertVec(0, 1, 0, new Vec3F(y90.getAxisV2D()));
        assertVec(1, 0, 0, new Vec3F(y90.getAxisV3D()));
        // Starting from all zeros, setAddProduct adds IDENTITY times the pure quaternion (0, 0, 2,
        // 0), which gives that quaternion back unchanged.
        QuatF rate = new QuatF(0, 0, 0, 0).setAddProduct(QuatF.IDENTITY, new Vec3D(0, 2, 0));
        assertQuat(0, 0, 2, 0, rate);
    }

    @Test
    public void doubleQuaternionsAgreeWithFloat() {
        QuatF y90 = QuatF.fromRotationAxisY(Math.PI / 2);
        QuatF x90 = QuatF.fromRotationAxisX(Math.PI / 2);
        // QuatD is built from the float quaternions, and each double result is turned back into
        // QuatF to be compared with the float product.
        QuatD dy = new QuatD(y90), dx = new QuatD(x90);
        QuatF product = new QuatF(dy.multiply(dx));
        assertEquals(1, product.dot(y90.multiply(x90)), E);
        assertEquals(1, new QuatF(dy.multiply(dx, null)).dot(product), E);
        assertEquals(1, new QuatF(new QuatD(dy).setMultiplyR(dx)).dot(product), E);
        assertEquals(1, new QuatF(new QuatD(dx).setMultiplyL(dy)).dot(product), E);
        assertEquals(1, new QuatF(new QuatD().setMultiply(dy, dx)).dot(product), E);
        assertEquals(1, new QuatF(dy.multiply(dy.inverse())).w, E);
        assertEquals(1, new QuatF(dy.multiply(dy.diff(dx))).dot(x90), E);
        // QuatD.ZERO takes the place QuatF.IDENTITY has in the float test: slerp and setAddProduct
        // from it give the same results as from the identity.
        assertEquals(1, new QuatF(QuatD.ZERO.slerp(dy, 0.5f)).dot(QuatF.fromRotationAxisY(Math.PI / 4)), E);
        assertQuat(1, 0, 0, 0, new QuatF(QuatD.ZERO.slerp(new QuatD(), 0.3f)));
        assertVec(0, 0, -1, new Vec3F(dy.getAxisV1D()));
        assertVec(0, 0, -1, dy.getAxisV1F());
        assertEquals(1, new QuatF(QuatD.create(dy.toString(), null)).dot(y90), E);
        QuatD rate = new QuatD(0, 0, 0, 0).setAddProduct(QuatD.ZERO, new Vec3D(0, 2, 0));
        assertQuat(0, 0, 2, 0, new QuatF(rate));
        // setAddProduct also accepts the vector first and the quaternion second, with the same
        // result here.
        assertQuat(0, 0, 2, 0, new QuatF(new QuatD(0, 0, 0, 0).setAddProduct(new Vec3D(0, 2, 0), QuatD.ZERO)));
    }

    @Test
    public void matrices() {
        QuatF y90 = QuatF.fromRotationAxisY(Math.PI / 2);
        Matrix33f r = Matrix33f.fromQuaternion(y90);
        // The matrix of y90 turns front as the quaternion does, and as a rotation its determinant
        // is 1.
        assertVec(-1, 0, 0, r.multiply(Vec3F.AXIS_FRONT));
        assertEquals(1, r.determinant(), E);
        assertEquals(1, new QuatF(r.transpose()).dot(y90), E);
        // The arguments fill columns: column 0 is (2, 0, 1) and row 0 is (2, 1, 0). The
        // determinant is 2*(3*4 - 1*0) - 1*(0*4 - 1*1) + 0 = 25.
        Matrix33f m = new Matrix33f(2, 0, 1, 1, 3, 0, 0, 1, 4);
        // m times its inverse matches IDENTITY element by element.
        Matrix33f identity = m.multiply(m.inverse());
        for (int i = 0; i < 9; i++) {
            assertEquals(Matrix33f.IDENTITY.array[i], identity.array[i], E);
        }
        assertEquals(25, m.determinant(), E);
        // setMultiplyRight(b) sets this to this * b, setMultiplyLeft(a) sets it to a * this, and
        // setMultiply(a, b) sets it to a * b.
        assertArrayEquals(m.multiply(r).array, new Matrix33f(m).setMultiplyRight(r.array).array, E);
        assertArrayEquals(m.multiply(r).array, new Matrix33f(r).setMultiplyLeft(m.array).array, E);
        assertArrayEquals(m.multiply(r).array, new Matrix33f().setMultiply(m.array, r.array).array, E);
        Matrix33f square = new Matrix33f(m);
        // Passing the matrix's own array as both factors still gives the square.
        assertArrayEquals(m.multiply(m).array, square.setMultiply(square.array, square.array).array, E);
        assertArrayEquals(m.transpose().array, new Matrix33f(m).setTranspose().array, 0f);
        assertVec(2, 0, 1, m.getColumn(0));
        assertVec(2, 1, 0, m.getRow(0));
        // Column index 3 is outside 0 to 2 and yields null.
        assertNull(m.getColumn(3));

        // Translate * scale applies the scale first: (1, 0, 0) becomes (2, 0, 0), then (3, 0, 0).
        // transformVector skips the translation and stops at (2, 0, 0).
        Matrix44f scaleThenMove = Matrix44f.fromTranslate(1, 0, 0).multiply(Matrix44f.fromScale(2, 2, 2));
        assertVec(3, 0, 0, scaleThenMove.transformPoint(Vec3F.AXIS_RIGHT));
        assertVec(2, 0, 0, scaleThenMove.transformVector(Vec3F.AXIS_RIGHT));
        assertVec(0, 1, 0, Matrix44f.ROTATE_Z_90.transformPoint(Vec3F.AXIS_RIGHT));
        assertArrayEquals(Matrix44f.ROTATE_Z_90.array,
            Matrix44f.fromRotate(QuatF.fromRotationAxisZ(Math.PI / 2)).array, E);
        assertArrayEquals(Matrix44f.ROTATE_Z_90.array,
            new Matrix44f().setPostRotate(QuatF.fromRotationAxisZ(Math.PI / 2)).array, E);
        // setPostScale followed by setPostTranslate builds the same translate * scale, so each
        // post step applies after the transform the matrix already holds.
        assertArrayEquals(scaleThenMove.array,
            new Matrix44f().setPostScale(2, 2, 2).setPostTranslate(1, 0, 0).array, E);
        // The transpose of the 90-degree turn is exactly the 270-degree turn.
        assertArrayEquals(Matrix44f.ROTATE_Z_270.array, Matrix44f.ROTATE_Z_90.transpose().array, 0f);
        assertArrayEquals(Matrix44f.ROTATE_Z_180.array, Matrix44f.ROTATE_Z_90.multiply(Matrix44f.ROTATE_Z_90).array, E);
    }
}
