package fi.solnotec.math;

/** Vector in 3-dimensional space with double precision values. */
public class Vec3D {

    /** X component. */
    public double x;

    /** Y component. */
    public double y;

    /** Z component. */
    public double z;

    /**
     * Constructor to create a vector with given components.
     * @param x X component value
     * @param y Y component value
     * @param z Z component value
     */
    public Vec3D(double x, double y, double z) {
        // Stored as given, with no normalisation or range check; NaN and infinities are kept.
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
