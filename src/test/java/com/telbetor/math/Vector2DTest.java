/*
 * Checks Vector2D's length, normalizing, distance and signed angle on small right-angled cases
 * such as the 3-4-5 triangle.
 */
package com.telbetor.math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Vector2DTest {

    @Test
    public void lengthNormalizingDistanceAndSignedAngle() {
        Vector2D v = new Vector2D(3, 4);
        assertEquals(5f, v.getLength(), 1e-6);
        Vector2D unit = Vector2D.getNormalized(v);
        assertEquals(0.6f, unit.getX(), 1e-6);
        assertEquals(0.8f, unit.getY(), 1e-6);
        // v keeps length 5, so normalizing leaves its argument unchanged.
        assertEquals(5f, v.getLength(), 1e-6);
        // A zero vector normalizes to length 0 instead of failing.
        assertEquals(0f, Vector2D.getNormalized(new Vector2D()).getLength(), 0);
        assertEquals(5f, Vector2D.getDistance(new Vector2D(1, 1), new Vector2D(4, 5)), 1e-6);
        assertEquals(Math.PI / 2, Vector2D.getSignedAngleBetween(new Vector2D(1, 0), new Vector2D(0, 2)), 1e-6);
        // Swapping the arguments flips the sign: the angle follows the turn from first to second.
        assertEquals(-Math.PI / 2, Vector2D.getSignedAngleBetween(new Vector2D(0, 2), new Vector2D(1, 0)), 1e-6);
    }
}
