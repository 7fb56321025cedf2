package fi.solnotec.orion360;

/**
 * Reports yaw only; pitch and roll are not passed through this interface.
 */
interface OrionOrientationListener {

    /**
     * Triggered when the viewing phi changes.
     *
     * @param phi Device orientation yaw angle.
     */
    public void orientationYaw(float phi);
}
