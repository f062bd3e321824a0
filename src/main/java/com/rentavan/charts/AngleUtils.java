package com.rentavan.charts;

/**
 * Utility functions for wrapping angles.
 * <p>
 * Input and output angles are specified in radians.
 */
final class AngleUtils {

    /**
     * Constrain an angle to the range [{@code 0}, {@code 2 PI}].
     * @param angle The angle to test.
     * @return {@code angle} if it is within the range {@literal [ 0, 2 PI ]}, otherwise, the
     * equivalent angle within that range.
     */
    static float wrapTo2Pi(float angle) {
        // Both ends are inclusive, so 2 PI is returned as is, not mapped to 0.
        return wrapAngle(angle, 0, (float) (2 * Math.PI));
    }

    /**
     * Constrain an angle to the range {@literal [ -PI, PI ]}.
     * @param angle The angle to test.
     * @return {@code angle} if it is within the range {@literal [ -PI, PI ]}, otherwise, this
     * method returns the correct equivalent.
     */
    static float wrapToPi(float angle) {
        return wrapAngle(angle, -(float) Math.PI, (float) Math.PI);
    }

    /**
     * Constrain {@code angle} to the range defined by {@code minAngle} and {@code maxAngle}.
     * @param angle The angle to wrap.
     * @param minAngle The minimum value for the range.
     * @param maxAngle The maximum value for the range.
     * @return {@code angle} shifted by whole turns until it is within the range.
     */
    static float wrapAngle(float angle, float minAngle, float maxAngle) {
        // Shifts by one whole turn per loop. For example, 7 becomes about 0.717. The range must
        // span at least one turn, or the result can land below minAngle. NaN passes through
        // unchanged.
        while (angle < minAngle) {
            angle += (float) (2 * Math.PI);
        }
        while (angle > maxAngle) {
            angle -= (float) (2 * Math.PI);
        }
        return angle;
    }
}
